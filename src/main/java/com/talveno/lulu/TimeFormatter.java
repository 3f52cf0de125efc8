package com.talveno.lulu;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, e.g. 83000 gives "1:23"; a negative time gives "0:00". */
    static String format(int millis) {
        // Integer division drops part-seconds, so 1999 gives "0:01". Minutes do not roll over into
        // hours: 3725000 gives "62:05". Locale.US keeps the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
