package com.mivorio.dev546104.app980709;

import java.util.Locale;

/**
 * Formats a playback time for the time labels: 65000 ms gives "1:05", an hour and more
 * "1:01:05".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative values show "0:00". Milliseconds are dropped, not rounded: 65999 gives "1:05".
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        // Minutes wrap at 60 because hours are shown separately: 3665000 ms gives "1:01:05".
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
