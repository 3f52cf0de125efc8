// Stand-in for the support library's menu-item helper under its shortened name: b(item) shows an
// indeterminate progress bar (the app's refresh_progress layout) in place of the item, a(item)
// puts the item back.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    public static void b(MenuItem item) {
        item.setActionView(com.talveno.lulu.R.layout.refresh_progress);
    }
}
