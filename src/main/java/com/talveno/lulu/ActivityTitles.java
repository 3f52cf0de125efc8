package com.talveno.lulu;

import android.content.Context;

/** Titles of the app's screens, by their index in the activity_000_classes array. */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /** The string "<class>_activity_title" of the screen at the index, or "" when there is none. */
    static String get(Context context, int index) {
        // An index outside the array, negative included, gives "" instead of an exception.
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        // getIdentifier returns 0 when no such string resource exists, which also gives "".
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
