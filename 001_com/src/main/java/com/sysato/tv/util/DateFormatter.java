/*
 * Formats the current clock time and the current date under the default locale, using patterns
 * read from the string resources time_style and date_style.
 */
package com.sysato.tv.util;

import android.content.Context;

import com.sysato.tvbox.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    private static String timeStyle;
    private static SimpleDateFormat dateFormat;

    /**
     * 当前时间
     */
    public static String getCurrentTime(Context context) {
        // The time pattern and its formatter are built on the first call and then reused, so later
        // changes to the resource or the locale are not picked up.
        if (timeStyle == null) {
            timeStyle = context.getResources().getString(R.string.time_style);
        }
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(timeStyle, Locale.getDefault());
        }

        long time = System.currentTimeMillis();
        Date date = new Date(time);

        return dateFormat.format(date);
    }

    /**
     * 当前日期
     */
    public static String getCurrentDate(Context context) {
        // Unlike getCurrentTime, this method reads the date pattern and builds a new formatter on
        // every call.
        String dateStyle = context.getResources().getString(R.string.date_style);
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateStyle, Locale.getDefault());
        Date currentTime = Calendar.getInstance().getTime();

        return dateFormat.format(currentTime);
    }
}
