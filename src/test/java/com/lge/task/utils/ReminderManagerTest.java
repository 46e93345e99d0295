/*
 * Checks under Robolectric that task reminders turn into exact RTC_WAKEUP alarms and that these
 * alarms follow later changes. Tasks are written through the content resolver, or straight into
 * the database before a boot broadcast. The scheduled alarms are then read back from the shadow
 * AlarmManager. Each alarm becomes a "type taskId@time" string, so a test compares the whole list
 * of alarms against the list it expects with one assertEquals. The task id, the trigger time and
 * the number of alarms are all checked at once.
 */
package com.lge.task.utils;

import static com.lge.task.database.TasksProvider.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lge.task.TaskTestCase;
import com.lge.task.database.TasksDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderManagerTest extends TaskTestCase {

    /**
     * One hour in milliseconds, as a long, so that hours * HOUR is computed in long arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;

    /** A whole second, as the stored format keeps no milliseconds. */
    private static long inHours(int hours) {
        // The current time is cut down to a whole second before the offset is added, for example
        // 12,345 ms becomes 12,000. This lets the trigger time read back from an alarm match
        // exactly. A negative count of hours gives a time in the past.
        return System.currentTimeMillis() / 1000 * 1000 + hours * HOUR;
    }

    private long insertReminder(long at) {
        // The returned value serves as the task id that the alarm's "taskId" extra must match.
        return insert(CONTENT_URI_TASK, TASK_REMINDER, 1, TASK_REMINDERTIME, dbTime(at));
    }

    /** Each scheduled alarm as "type taskId@time". */
    private List<String> alarms() {
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        List<String> result = new ArrayList<String>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Any alarm that carries another action fails the test here, before the lists are
            // compared.
            assertEquals(DefineUtils.ALARM_ALERT_ACTION, intent.getAction());
            result.add(alarm.type + " " + intent.getStringExtra("taskId") + "@" + alarm.triggerAtTime);
        }
        return result;
    }

    private static List<String> alarm(long taskId, long at) {
        // The list holds a single entry, so comparing it with alarms() also requires that exactly
        // one alarm is scheduled.
        return Collections.singletonList(AlarmManager.RTC_WAKEUP + " " + taskId + "@" + at);
    }

    private void setNotifications(boolean on) {
        // commit() writes the preference synchronously, so the setting holds for the very next
        // resolver call.
        app.getSharedPreferences(UtilsPreferenceManager.PREF_NAME, 0).edit()
                .putBoolean(UtilsPreferenceManager.KEY_NOTIFICATION, on).commit();
    }

    @Test
    public void aTaskWithAFutureReminderGetsAnExactAlarm() {
        long at = inHours(1);
        long id = insertReminder(at);
        assertEquals(alarm(id, at), alarms());
    }

    @Test
    public void updatesMoveOrCancelTheAlarmAndDeleteCancelsIt() {
        long id = insertReminder(inHours(1));
        Uri task = ContentUris.withAppendedId(CONTENT_URI_TASK, id);
        long later = inHours(2);
        // Moving the reminder time must replace the alarm, not add a second one, because the list
        // must still hold one entry at the new time.
        resolver.update(task, values(TASK_REMINDER, 1, TASK_REMINDERTIME, dbTime(later), TASK_DELETED, 0),
                null, null);
        assertEquals(alarm(id, later), alarms());
        // Switching the reminder flag off removes the task's alarm.
        resolver.update(task, values(TASK_REMINDER, 0, TASK_DELETED, 0), null, null);
        assertEquals(Collections.emptyList(), alarms());

        long other = insertReminder(inHours(1));
        resolver.delete(ContentUris.withAppendedId(CONTENT_URI_TASK, other), null, null);
        assertEquals(Collections.emptyList(), alarms());
    }

    @Test
    public void pastTimesAndSwitchedOffNotificationsChangeNoAlarm() {
        // A reminder time in the past schedules nothing.
        insertReminder(inHours(-1));
        assertEquals(Collections.emptyList(), alarms());

        long at = inHours(1);
        long id = insertReminder(at);
        setNotifications(false);
        insertReminder(inHours(3));
        resolver.delete(ContentUris.withAppendedId(CONTENT_URI_TASK, id), null, null);
        // With notifications off, the new three-hour reminder adds no alarm and the delete leaves
        // the first alarm in place.
        assertEquals(alarm(id, at), alarms());
    }

    @Test
    public void bootCompletedRegistersTheFutureAlarmsAgain() {
        // Rows written straight to the database: the alarms that a reboot lost.
        SQLiteDatabase db = TasksDatabaseHelper.getInstance(app).getWritableDatabase();
        db.insert(TABLE_FOLDER, null, values(FOLDER_ACCOUNTNAME, "Phone", FOLDER_SERVER_ID, "0"));
        db.insert(TABLE_FOLDER, null, values(FOLDER_ACCOUNTNAME, "Phone", FOLDER_SERVER_ID, "1",
                FOLDER_VISIBLE, 1));
        long at = inHours(1);
        // Each row is {folder server id, reminder time, deleted flag}. Only the first row, a
        // future time in folder "0" and not deleted, is expected to get an alarm. The past time,
        // the deleted row and the row in folder "1" are expected to get none.
        Object[][] tasks = { { "0", at, 0 }, { "0", inHours(-1), 0 }, { "0", at, 1 }, { "1", at, 0 } };
        long shown = 0;
        for (Object[] task : tasks) {
            long id = db.insert(TABLE_TASK, null, values(TASK_ACCOUNTNAME, "Phone", TASK_FOLDERID, task[0],
                    TASK_REMINDER, 1, TASK_REMINDERTIME, dbTime((Long) task[1]), TASK_DELETED, task[2]));
            // Keeps the row id of the first task inserted, the one expected to get an alarm.
            shown = shown == 0 ? id : shown;
        }
        // This row has a reminder time but no reminder flag, so it is also expected to get no
        // alarm.
        db.insert(TABLE_TASK, null, values(TASK_ACCOUNTNAME, "Phone", TASK_FOLDERID, "0",
                TASK_REMINDERTIME, dbTime(at)));

        // AsyncTasks on a thread of their own, as on a device, which sets the alarms a moment later.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                // The delay means the alarms are not set by the time the broadcast returns, so the
                // test has to wait for them.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // An interrupted sleep is turned into a test failure.
                throw new AssertionError(e);
            }
            task.run();
        }).start());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        // Waits until the most recent wake lock is no longer held, which the test takes as the
        // sign that the delayed work has finished.
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(alarm(shown, at), alarms());
    }
}
