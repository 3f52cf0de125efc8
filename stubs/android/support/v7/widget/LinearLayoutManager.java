// Stand-in for the support library's LinearLayoutManager: scrolls the stand-in RecyclerView to a
// row and finds the first row shown whole.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        final RecyclerView list = recyclerView;
        if (list != null) {
            // Posted, so the rows are laid out before their positions are read.
            list.post(new Runnable() {
                @Override
                public void run() {
                    if (position >= 0 && position < list.rows.getChildCount()) {
                        list.scrollTo(0, list.rows.getChildAt(position).getTop());
                    }
                }
            });
        }
    }

    /** Returns -1 when no row is shown whole. */
    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView list = recyclerView;
        if (list != null) {
            int top = list.getScrollY();
            int bottom = top + list.getHeight();
            for (int position = 0; position < list.rows.getChildCount(); position++) {
                View row = list.rows.getChildAt(position);
                if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
                    return position;
                }
            }
        }
        return -1;
    }
}
