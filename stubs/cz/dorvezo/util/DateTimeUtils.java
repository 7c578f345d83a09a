// Stand-in for the maker's util library: day comparison and call-duration formatting.
package cz.dorvezo.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    public enum FormatType {
        /** "m:ss" below an hour, "h:mm:ss" from an hour on. */
        Number
    }

    /** Whether both dates fall on the same calendar day in the default time zone. */
    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatDuration(long seconds, FormatType type) {
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        return hours > 0
                ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.getDefault(), "%d:%02d", minutes, secs);
    }
}
