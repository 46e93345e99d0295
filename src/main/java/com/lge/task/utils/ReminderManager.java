/*
 * Schedules and cancels exact wake-up alarms for task reminders. setTaskReminderInProvider handles
 * one task from its content values, either setting a future alarm or cancelling it. AsyncAlarmTask
 * queries the provider for every task with a reminder and re-registers the alarms still in the
 * future. Both go through alarmSet and disableAlert, which build the same broadcast PendingIntent
 * keyed by the task id. A later set therefore replaces an earlier one, and a cancel matches it.
 * The task classes are inner, non-static classes, so callers need a ReminderManager instance to
 * create them.
 */
package com.lge.task.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.lge.task.database.TasksProvider;

import java.util.Calendar;
import java.util.Date;

public class ReminderManager {

    /**
     * Starts the single-task work on a background thread and returns at once.
     */
    public void executeSetTaskReminder(boolean setAlarm, Context context, ContentValues contentValues, long taskId) {
        new setTaskReminderInProvider(setAlarm, context, contentValues, taskId).execute();
    }

    public class setTaskReminderInProvider extends AsyncTask<Void, Integer, Boolean> {
        private boolean mIsAlarm = false;
        private Context mContext;
        private ContentValues mContentValues;
        private UtilsPreferenceManager mPreferenceManager;
        private long mTaskID = 0;

        public setTaskReminderInProvider(boolean setAlarm, Context context, ContentValues contentValues, long taskId) {
            mIsAlarm = setAlarm;
            mContext = context;
            mContentValues = contentValues;
            mTaskID = taskId;
            mPreferenceManager = new UtilsPreferenceManager(context);
        }

        /**
         * Returns false when notifications are off or when the alarm is being cancelled, and true
         * otherwise. If the notification preference is off, nothing is scheduled or cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            String time = null;
            int reminder = 0;
            Calendar n = Calendar.getInstance();
            if (mPreferenceManager.isNotificationsEnabled()) {
                if (mIsAlarm) {
                    // Values without a reminder time leave any existing alarm untouched.
                    if (mContentValues.containsKey("tremindertime")) {
                        time = (String) mContentValues.get("tremindertime");
                        reminder = (Integer) mContentValues.get("treminder");
                        Date date = UtilsCommon.toDate(time);
                        // Nothing is scheduled unless the reminder flag is 1 and the time parses
                        // to a date.
                        if (time == null || reminder != 1 || date == null) {
                            return true;
                        }
                        Calendar c = Calendar.getInstance();
                        c.setTime(date);

                        // Only future times are scheduled: at 10:00, a 10:30 reminder is set, but
                        // a 09:00 one is skipped.
                        if (n.compareTo(c) < 0 && c.getTime() != null) {
                            alarmSet(c.getTimeInMillis(), mContext, String.valueOf(mTaskID), true);
                        }
                    }
                } else {
                    // When mIsAlarm is false, the alarm is cancelled whatever the content values
                    // hold.
                    disableAlert(mContext, String.valueOf(mTaskID));
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }
    }

    public class AsyncAlarmTask extends AsyncTask<Void, Integer, Boolean> {
        private static final String TAG = "AsyncAlarmTask";
        private Context mContext;

        public AsyncAlarmTask(Context context) {
            Log.d(TAG, "[AsyncAlarmTask]");
            mContext = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Selects tasks that are not deleted, have fvisible 0 and have the reminder flag on.
            String selection = "tdeleted = 0" + " AND " + "fvisible = 0" + " AND "
                    + "treminder = '1'";
            Cursor cursor = mContext.getContentResolver().query(
                    TasksProvider.CONTENT_URI_TASKLIST, new String[] { "taskTable._id",
                            "tremindertime" }, selection, null, null);
            if (cursor == null) {
                Log.d(TAG, "[doInBackground] cursor null");
                return false;
            }
            try {
                long remindertime = 0;
                Log.d(TAG, "[doInBackground] cursor.getCount() = " + cursor.getCount());
                cursor.moveToFirst();
                // On an empty cursor the loop body never runs.
                while (!cursor.isAfterLast()) {
                    Date date = UtilsCommon.toDate(cursor.getString(
                            cursor.getColumnIndexOrThrow("tremindertime")));
                    if (date != null) {
                        remindertime = date.getTime();
                    } else {
                        // An unparseable time becomes 0, which never passes the future-time check
                        // below.
                        remindertime = 0;
                    }
                    Calendar n = Calendar.getInstance();
                    if (remindertime > n.getTimeInMillis()) {
                        String currentTaskId = Long.toString(cursor.getLong(cursor
                                .getColumnIndexOrThrow("_id")));
                        alarmSet(remindertime, mContext, currentTaskId, false);
                    }
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return true;
        }
    }

    /**
     * Static and synchronized, so calls from both background tasks are serialized on the class.
     */
    public static synchronized void alarmSet(long time, Context context, String id, boolean multiYN) {
        Intent intent = new Intent(DefineUtils.ALARM_ALERT_ACTION);
        intent.putExtra("taskId", id);
        intent.putExtra("time", time);
        // The task id is parsed as the request code, so it must be a decimal string in int range;
        // id "42" gives code 42. FLAG_UPDATE_CURRENT replaces the extras of an existing
        // PendingIntent with the same code.
        PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(id),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires at the wall-clock time, wakes the device, and is allowed to fire even when the
        // device is idle.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, sender);
    }

    public static synchronized void disableAlert(Context context, String id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(DefineUtils.ALARM_ALERT_ACTION);
        intent.putExtra("taskId", id);
        // Matches alarmSet's intent by action and request code; extras play no part in the match,
        // so the cancel finds the alarm set for this id.
        PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(id),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(sender);
    }
}
