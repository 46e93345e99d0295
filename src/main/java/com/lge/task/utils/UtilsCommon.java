/*
 * Date conversions between the stored text form (DefineUtils.DATE_DB_SAVE_FORMAT, in UTC) and
 * Date, Julian days and today's date, plus a check on the data partition's free space.
 */
package com.lge.task.utils;

import android.os.Environment;
import android.os.StatFs;
import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UtilsCommon {

    /** Below this many free bytes on the data partition, memory counts as low. */
    private static final long LOW_MEMORY_THRESHOLD_BYTES = 10L * 1024 * 1024;

    private static SimpleDateFormat dbDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DefineUtils.DATE_DB_SAVE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Null for null or for text that does not parse. */
    public static Date toDate(String dbDate) {
        if (dbDate == null) {
            return null;
        }
        try {
            return dbDateFormat().parse(dbDate);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String toDBFormat(Date date) {
        if (date == null) {
            return DefineUtils.DB_SAVE_NO_DATE;
        }
        return dbDateFormat().format(date);
    }

    /** The start of the given Julian day in local time. */
    public static String toDBFormat(int julianDay) {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(1970, Calendar.JANUARY, 1);
        day.add(Calendar.DAY_OF_MONTH, julianDay - Time.EPOCH_JULIAN_DAY);
        return toDBFormat(day.getTime());
    }

    /** Today at local midnight. */
    public static Date getInitialilzedCurrentDate() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }

    public static boolean isLowMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes() < LOW_MEMORY_THRESHOLD_BYTES;
    }
}
