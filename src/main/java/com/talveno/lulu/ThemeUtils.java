package com.talveno.lulu;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads colours and theme references from a context's theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour of the theme attribute, or the fallback when the theme has none. */
    private static int getColor(Context context, int attr, int fallback) {
        // The TypedArray is recycled in finally, so it is returned even when getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }

    static int getColor(Context context, int attr) {
        // With no colour in the theme this gives 0, which as a colour is fully transparent.
        return getColor(context, attr, 0);
    }

    /** The theme (style) that the attribute refers to, or 0. */
    static int getThemeResId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }
}
