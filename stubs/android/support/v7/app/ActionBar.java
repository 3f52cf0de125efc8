// Stand-in for the support library's ActionBar under its shortened member names, on the
// framework's action bar: a(int) sets the title, b() shows the bar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a(int titleId) {
        bar.setTitle(titleId);
    }

    public void b() {
        bar.show();
    }
}
