package net.valnerel.cmapi.util;

import java.util.Calendar;

/**
 * Date helpers for the log files of CLogUtils.
 */
public class DateUtil {

    /**
     * True when time (ms) is not before the start of the day that lies days days before today,
     * e.g. days 6 keeps today and the six days before it.
     */
    public static boolean duringThePastSomeDays(long time, int days) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.DAY_OF_MONTH, -days);
        return time >= start.getTimeInMillis();
    }
}
