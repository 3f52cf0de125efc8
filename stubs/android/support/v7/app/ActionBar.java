// Stand-in for the support library's ActionBar, on the framework's action bar: the title and show.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(int titleId) {
        bar.setTitle(titleId);
    }

    public void show() {
        bar.show();
    }
}
