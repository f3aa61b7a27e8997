package com.rendario.tyjfjy;

/** Formats a time in seconds as m:ss, or h:mm:ss from an hour on: 0:00, 1:05, 1:02:03. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }
}
