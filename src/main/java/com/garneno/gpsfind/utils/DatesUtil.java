package com.garneno.gpsfind.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date ranges for the history pickers, in the default time zone. A day begins at 00:00:00 and
 * ends at 23:59:59; weeks run Monday to Sunday.
 */
public class DatesUtil {

    /**
     * Whole days from first to second (second minus first), e.g. 2099-08-08 to 2099-08-10 is 2.
     */
    public static long getDiffDays(Date first, Date second) {
        return (second.getTime() - first.getTime()) / (1000L * 60 * 60 * 24);
    }

    /**
     * The moment days days ago, at the current time of day, as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getPreDateByDate(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
    }

    /**
     * Milliseconds from a to b (b minus a).
     */
    public static long dateDiff(Date a, Date b) {
        return b.getTime() - a.getTime();
    }

    public static Date getDayBegin() {
        return begin(Calendar.getInstance());
    }

    public static Date getDayEnd() {
        return end(Calendar.getInstance());
    }

    public static Date getBeginDayOfYesterday() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return begin(calendar);
    }

    public static Date getEndDayOfYesterDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return end(calendar);
    }

    /**
     * Monday 00:00:00 of this week.
     */
    public static Date getBeginDayOfWeek() {
        return begin(monday(0));
    }

    /**
     * Sunday 23:59:59 of this week.
     */
    public static Date getEndDayOfWeek() {
        Calendar calendar = monday(0);
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        return end(calendar);
    }

    public static Date getBeginDayOfLastWeek() {
        return begin(monday(-1));
    }

    public static Date getEndDayOfLastWeek() {
        Calendar calendar = monday(-1);
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        return end(calendar);
    }

    /**
     * The Monday of the week weeks weeks from the current one (0 this week, -1 last week).
     */
    private static Calendar monday(int weeks) {
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs Sunday=1 .. Saturday=7, so Sunday is 6 days after Monday.
        int sinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -sinceMonday + 7 * weeks);
        return calendar;
    }

    private static Date begin(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date end(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
