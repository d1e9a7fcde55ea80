/*
 * Converts between date-time strings and epoch milliseconds with SimpleDateFormat, building a new
 * formatter on each call.
 */
package com.sysato.tv.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 1、提供通用时间方法；
 * 2、借助SimpleDateFormat实现；
 */
public class TimeUtil {

    // yyyy-MM-dd HH:mm:ss
    public static long parseDefaultDateTime(String dateTime) throws ParseException {
        // Uses the default locale and time zone, and throws ParseException on unparsable input
        // instead of returning 0.
        String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
        Date date = sdf.parse(dateTime);

        return date.getTime();
    }

    /**
     * 默认带有本地格式化；解析失败时返回 0
     */
    public static long parseTimeMillis(String dateTime, String format)  {
        Date date = parseDate(dateTime, format);

        // A failed parse yields null from parseDate, which maps to 0L here.
        return date == null ? 0L : toMillis(date);
    }

    public static long toMillis(Date date) {
        return date.getTime();
    }

    public static String formatTime(long millis, String format) {
        Date date = new Date(millis);
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(date);
    }

    public static Date parseDate(String value, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        Date date =  null;
        try {
            // parse reads from the start of the string and may ignore trailing text; a
            // ParseException is printed and null is returned.
            date = sdf.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

}
