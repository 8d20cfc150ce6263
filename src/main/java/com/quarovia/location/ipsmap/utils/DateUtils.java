/*
 * Date helpers: add whole days as fixed 24-hour spans, format a time or a date with a new
 * SimpleDateFormat on each call, and count minutes between two dates.
 */
package com.quarovia.location.ipsmap.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static Date addDays(Date now, int days)
    {
        return new Date(now.getTime() + (1000L * 60 * 60 * 24 * days));
    }

    public static String formatTime(Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(date);
    }

    public static String formatDate(Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    public static int minutesBetween(Date start, Date end)
    {
        // The result is positive when start is later than end; integer division truncates, so 90
        // seconds gives 1.
        return (int) ((start.getTime() - end.getTime()) / (1000 * 60));
    }
}
