/*
 * Constants shared by the task code: alarm broadcast actions, the local account name and type,
 * preference keys, the stored date format, and the completed status value.
 */
package com.lge.task.utils;

public class DefineUtils {

    public static final String ALARM_ALERT_ACTION = "com.android.calendar.tasks.alarm";
    public static final String ALARM_NOTIFICATION = "com.android.calendar.tasks.notification";

    public static final String LOCAL_ACCOUNT_NAME = "Phone";
    public static final String TYPE_PHONE = "com.lge.sync";

    public static final String KEY_DEFAULT_ACCOUNT = "default_account";
    public static final String KEY_DEFAULT_FOLDER = "default_folder";

    /**
     * Null is what gets stored for a task that has no date.
     */
    public static final String DB_SAVE_NO_DATE = null;
    public static final String DATE_DB_SAVE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.sss'Z'";
    
    public static final int COMPLETED = 1;
}
