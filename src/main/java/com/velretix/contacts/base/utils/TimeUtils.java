/*
 * Date helpers on one pattern. Each call builds its own formatter, so no SimpleDateFormat instance
 * is shared between threads.
 */
package com.velretix.contacts.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the server writes them, yyyy-MM-dd.
 */
public class TimeUtils {

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    }

    public static Date getNowDate() {
        return new Date();
    }

    public static String formatDate(Date date) {
        return format().format(date);
    }

    public static String addDays(String date, int days) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(format().parse(date));
            // Calendar carries overflow into the next month or year: day 30 of a 31-day month plus
            // 3 gives day 2 of the next month. A negative value subtracts days.
            c.add(Calendar.DAY_OF_MONTH, days);
            return formatDate(c.getTime());
        } catch (ParseException e) {
            // When the text cannot be parsed, the result counts from today instead of failing.
            return addDaysFromNow(days);
        }
    }

    public static String addDaysFromNow(int days) {
        // Today's date is formatted and then parsed back with the same pattern, so it reaches
        // addDays's normal path.
        return addDays(formatDate(getNowDate()), days);
    }

    public static String formatTime(long millis) {
        return TimeFormatUtils.formatDateTime(millis);
    }
}
