/*
 * Produces timestamp strings for the current time, in local time or GMT, and formats a seconds
 * count as a clock-style duration.
 */
package app.dialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    public static String getCurrentDateTime() {
        try {
            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "" + System.currentTimeMillis();
    }

    public static String getGmtDateTime() {
        // Locale.US keeps the digits ASCII whatever the device locale, and the zone is forced to
        // GMT to match the literal suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    /**
     * Hours appear only when nonzero and are unpadded; minutes and seconds are always two digits,
     * so 3725 gives 1:02:05, 59 gives 00:59, and negative input gives an empty string.
     */
    public static String formatDuration(int seconds) {
        String result = "";
        String formatted = "";

        if (seconds < 0) {
            return result;
        }

        int hours = seconds / 3600;
        if (hours > 0) {
            formatted = hours + ":";
        }
        int remaining = seconds % 3600;
        int minutes = remaining / 60;
        int secs = remaining % 60;

        if (minutes < 10) {
            formatted += "0" + minutes;
        } else {
            formatted += minutes;
        }
        if (secs < 10) {
            formatted += ":0" + secs;
        } else {
            formatted += ":" + secs;
        }
        return formatted;
    }
}
