/*
 * Base for the Robolectric provider tests. startProvider forces the provider to start with a
 * category query, waits for its worker threads and runs the main looper. It then clears recorded
 * broadcasts and service starts and stops, so each test sees only its own; closeDatabase closes
 * the helper and nulls its singleton by reflection. The helpers insert from key/value pairs and
 * read query results back as sorted strings, so assertions do not depend on row order.
 */
package com.lge.task;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.lge.task.database.TasksDatabaseHelper;
import com.lge.task.database.TasksProvider;
import com.lge.task.utils.UtilsCommon;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts each test on a new, empty provider that the manifest declares, after its start-up
 * thread and its start-up broadcast, and runs AsyncTasks on the calling thread.
 */
public abstract class TaskTestCase {

    protected Application app;
    protected ContentResolver resolver;

    @Before
    public void startProvider() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // AsyncTask work then runs inline on the thread that executes it, so it has finished by
        // the time execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        resolver.query(TasksProvider.CONTENT_URI_CATEGORY, null, null, null, null).close();
        awaitProviderThreads();
        // Threads are awaited first; then two seconds of main-looper time let posted and delayed
        // start-up work, such as the start-up broadcast, run before the records are cleared.
        idle(2000);
        shadowOf(app).clearBroadcastIntents();
        shadowOf(app).clearStartedServices();
        while (shadowOf(app).getNextStoppedService() != null) {
            // drops the start-up broadcast's stop
        }
    }

    /** The database helper serves one process; each test has a process of its own. */
    @After
    public void closeDatabase() throws Exception {
        awaitProviderThreads();
        Field singleton = TasksDatabaseHelper.class.getDeclaredField("sSingleton");
        singleton.setAccessible(true);
        TasksDatabaseHelper helper = (TasksDatabaseHelper) singleton.get(null);
        if (helper != null) {
            helper.close();
        }
        // With the field null, the next getInstance builds a helper for the next test's
        // application.
        singleton.set(null, null);
    }

    /** Waits for the provider's start-up and account threads. */
    protected static void awaitProviderThreads() {
        // Only threads whose class is declared under com.lge.task count; a plain java.lang.Thread
        // running a Runnable is not waited for.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith("com.lge.task")));
    }

    protected static void await(BooleanSupplier condition) {
        // Polls every 10 ms and fails the test with "timed out" after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static ContentValues values(Object... keysAndValues) {
        ContentValues values = new ContentValues();
        // Even positions are column names and odd ones values; only Integer and String values fit,
        // and an odd number of arguments throws once i + 1 passes the end.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Integer) {
                values.put((String) keysAndValues[i], (Integer) value);
            } else {
                values.put((String) keysAndValues[i], (String) value);
            }
        }
        return values;
    }

    protected long insert(Uri uri, Object... keysAndValues) {
        return ContentUris.parseId(resolver.insert(uri, values(keysAndValues)));
    }

    /** Each row's columns joined by ':', sorted. */
    protected List<String> rows(Uri uri, String selection, String... columns) {
        List<String> result = new ArrayList<String>();
        try (Cursor c = resolver.query(uri, columns, selection, null, null)) {
            while (c.moveToNext()) {
                // String.valueOf and append both turn a NULL column into "null", so a row reads
                // like "b2:0:null".
                StringBuilder row = new StringBuilder(String.valueOf(c.getString(0)));
                for (int i = 1; i < columns.length; i++) {
                    row.append(':').append(c.getString(i));
                }
                result.add(row.toString());
            }
        }
        Collections.sort(result);
        return result;
    }

    protected static String dbTime(long millis) {
        return UtilsCommon.toDBFormat(new Date(millis));
    }
}
