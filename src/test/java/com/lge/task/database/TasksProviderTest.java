/*
 * Exercises TasksProvider through the ContentResolver on the empty database TaskTestCase prepares.
 * Besides inserting, updating, deleting and querying tasks, folders, categories and account-scoped
 * colours, it checks the provider's side effects: completion stamps, cleared notifications, folder
 * visibility following sync choice, colour changes reaching folders, and removal of data for
 * accounts that leave the device. It also covers the joined and per-day task views, due-date
 * grouping, text and global search, MIME types, and the delayed PROVIDER_CHANGED broadcast with
 * its service start and stop.
 */
package com.lge.task.database;

import static com.lge.task.database.TasksProvider.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;

import com.lge.task.TaskTestCase;
import com.lge.task.utils.DefineUtils;
import com.lge.task.utils.UtilsCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TasksProviderTest extends TaskTestCase {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Uri colors = account("a@x");

    /**
     * The column-name constants serve as query-parameter names; the provider uses these parameters
     * to limit colour rows to one account, as colorsAreKeptPerAccount shows.
     */
    private static Uri account(String name) {
        return CONTENT_URI_COLORS.buildUpon().appendQueryParameter(COLORS_ACCOUNT_NAME, name)
                .appendQueryParameter(COLORS_ACCOUNT_TYPE, "com.x").build();
    }

    private static Uri task(long id) {
        return ContentUris.withAppendedId(CONTENT_URI_TASK, id);
    }

    /**
     * Noon local time on the day the given number of days after today, as database text; for
     * example -1 gives yesterday at 12:00. Noon sits half a day from either midnight, so a
     * one-hour daylight-saving shift cannot move it to another day.
     */
    private static String noonIn(int days) {
        return dbTime(UtilsCommon.getInitialilzedCurrentDate().getTime() + days * DAY + DAY / 2);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> result = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    @Test
    public void insertedTaskIsReadBack() {
        long id = insert(CONTENT_URI_TASK, TASK_SUBJECT, "Buy milk", TASK_PRIORITY, 2);
        try (Cursor c = resolver.query(CONTENT_URI_TASK, null, "_id=" + id, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Buy milk", c.getString(c.getColumnIndexOrThrow(TASK_SUBJECT)));
            assertEquals(2, c.getInt(c.getColumnIndexOrThrow(TASK_PRIORITY)));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(TASK_DELETED)));
        }
    }

    @Test
    public void updatesBySelectionAndByIdChangeOnlyThoseTasks() {
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "a", TASK_LINK_FROM, "voicecall");
        long b = insert(CONTENT_URI_TASK, TASK_SUBJECT, "b");
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "c", TASK_LINK_FROM, "memo");
        // "tsubject<>?" with "b" matches a and c, so 2 rows change and their tlinkfrom values
        // stay.
        assertEquals(2, resolver.update(CONTENT_URI_TASK, values(TASK_PRIORITY, 2), "tsubject<>?",
                new String[] { "b" }));
        // An id appended to the tasks URI limits the update to that one row.
        assertEquals(1, resolver.update(task(b), values(TASK_SUBJECT, "b2"), null, null));
        assertEquals(asList("a:2:voicecall", "b2:0:null", "c:2:memo"),
                rows(CONTENT_URI_TASK, null, "tsubject", "tpriority", "tlinkfrom"));
    }

    @Test
    public void completingATaskStampsCompletedHidden() {
        // A task inserted already complete is stamped at insert; c, inserted with 0, must stay
        // unstamped, and b is stamped by the update.
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "a", TASK_COMPLETE, 1);
        long b = insert(CONTENT_URI_TASK, TASK_SUBJECT, "b");
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "c", TASK_COMPLETE, 0);
        resolver.update(task(b), values(TASK_COMPLETE, 1), null, null);
        assertEquals(asList("a", "b"), rows(CONTENT_URI_TASK, "tcompletedhidden IS NOT NULL", TASK_SUBJECT));
        String stamp = rows(CONTENT_URI_TASK, "_id=" + b, TASK_COMPLETEDHIDDEN).get(0);
        // The stamp parses with UtilsCommon.toDate and lies within a minute of now.
        assertTrue(System.currentTimeMillis() - UtilsCommon.toDate(stamp).getTime() < 60000);
    }

    @Test
    public void deletesByIdAndBySelectionRemoveOnlyThoseTasks() {
        long a = insert(CONTENT_URI_TASK, TASK_SUBJECT, "a");
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "b");
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "c");
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "d");
        assertEquals(1, resolver.delete(task(a), null, null));
        assertEquals(2, resolver.delete(CONTENT_URI_TASK, "tsubject IN ('b', 'c')", null));
        assertEquals(asList("d"), rows(CONTENT_URI_TASK, null, TASK_SUBJECT));
    }

    @Test
    public void deletingANotifiedTaskClearsItsNotificationUnlessItIsACallReminder() {
        long call = insert(CONTENT_URI_TASK, TASK_NOTIFIED, 1, TASK_LINK_FROM, "voicecall");
        long plain = insert(CONTENT_URI_TASK, TASK_NOTIFIED, 1);
        // Deleting a notified task linked from "voicecall" sends no ALARM_NOTIFICATION broadcast;
        // deleting the plain one sends exactly one.
        resolver.delete(task(call), null, null);
        assertEquals(0, broadcasts(DefineUtils.ALARM_NOTIFICATION).size());
        resolver.delete(task(plain), null, null);
        assertEquals(1, broadcasts(DefineUtils.ALARM_NOTIFICATION).size());
    }

    @Test
    public void folderInsertFillsSyncChoiceAndVisibility() {
        insert(CONTENT_URI_FOLDER, FOLDER_DISPLAY_NAME, "shown");
        insert(CONTENT_URI_FOLDER, FOLDER_DISPLAY_NAME, "hidden", FOLDER_SYNCCHOICE, 1);
        // fvisible follows fsyncchoic: 0 when no sync choice is given, 1 when it is 1.
        assertEquals(asList("hidden:1:1", "shown:0:0"),
                rows(CONTENT_URI_FOLDER, null, "fdisplayname", "fsyncchoic", "fvisible"));
    }

    @Test
    public void folderUpdateAndDeleteWithTheIdParameterTouchOnlyThatFolder() {
        long a = insert(CONTENT_URI_FOLDER, FOLDER_DISPLAY_NAME, "a");
        insert(CONTENT_URI_FOLDER, FOLDER_DISPLAY_NAME, "b");
        // The folder id travels as a query parameter named FOLDER_UNIQUE_ID, not as a path
        // segment.
        Uri onlyA = CONTENT_URI_FOLDER.buildUpon()
                .appendQueryParameter(FOLDER_UNIQUE_ID, String.valueOf(a)).build();
        assertEquals(1, resolver.update(onlyA, values(FOLDER_SYNCCHOICE, 1), null, null));
        // Setting sync choice 1 made folder a visible, as on insert.
        assertEquals(asList("a:1", "b:0"), rows(CONTENT_URI_FOLDER, null, "fdisplayname", "fvisible"));
        assertEquals(1, resolver.delete(onlyA, null, null));
        assertEquals(asList("b"), rows(CONTENT_URI_FOLDER, null, FOLDER_DISPLAY_NAME));
    }

    @Test
    public void taskListsJoinTasksToTheFolderOfTheirAccount() {
        insert(CONTENT_URI_FOLDER, FOLDER_ACCOUNTNAME, "Phone", FOLDER_SERVER_ID, "0", FOLDER_DISPLAY_NAME, "Home");
        insert(CONTENT_URI_FOLDER, FOLDER_ACCOUNTNAME, "a@x", FOLDER_SERVER_ID, "0", FOLDER_DISPLAY_NAME, "Work",
                FOLDER_SYNCCHOICE, 1);
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "home", TASK_ACCOUNTNAME, "Phone", TASK_FOLDERID, "0");
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "work", TASK_ACCOUNTNAME, "a@x", TASK_FOLDERID, "0");
        // Folder "9" does not exist for Phone, so "lost" joins nothing and is missing from both
        // views.
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "lost", TASK_ACCOUNTNAME, "Phone", TASK_FOLDERID, "9");
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "gone", TASK_ACCOUNTNAME, "Phone", TASK_FOLDERID, "0",
                TASK_DELETED, 1);
        // The tasklist view pairs each task with the folder of the same account and server id, and
        // still lists the deleted "gone".
        assertEquals(asList("gone:Home", "home:Home", "work:Work"),
                rows(CONTENT_URI_TASKLIST, null, "tsubject", "fdisplayname"));
        try (Cursor c = resolver.query(CONTENT_URI_TASKFOLDER_JOIN, null, null, null, null)) {
            assertEquals(asList("_id", "tsubject", "tpriority", "tduedate", "treminder", "tremindertime",
                    "tdescription", "trepetition", "tcomplete", "tdeadoccur", "tregenerate"),
                    asList(c.getColumnNames()));
            // The taskfolderjoin view has only these eleven columns and returns "home" alone:
            // neither the deleted "gone" nor "work", whose folder has sync choice 1.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("home", c.getString(1));
        }
    }

    @Test
    public void byDayQueriesReturnTheTasksDueOnThoseDays() {
        insert(CONTENT_URI_FOLDER, FOLDER_ACCOUNTNAME, "Phone", FOLDER_SERVER_ID, "0");
        String[] names = { "yesterday", "today", "tomorrow", "later" };
        int[] days = { -1, 0, 1, 3 };
        for (int i = 0; i < names.length; i++) {
            insert(CONTENT_URI_TASK, TASK_SUBJECT, names[i], TASK_DUEDATE, noonIn(days[i]),
                    TASK_ACCOUNTNAME, "Phone", TASK_FOLDERID, "0");
        }
        // An undated task, with no account or folder, must not appear in any day range.
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "undated");
        long now = System.currentTimeMillis();
        // Today's Julian day in local time; getJulianDay takes the zone offset in seconds, hence
        // the division by 1000.
        int today = Time.getJulianDay(now, TimeZone.getDefault().getOffset(now) / 1000);
        // The range runs from today to tomorrow and includes both ends; yesterday (-1) and later
        // (+3) fall outside it.
        String days01 = "/whenbyday/" + today + "/" + (today + 1);
        assertEquals(asList("today", "tomorrow"),
                rows(Uri.parse(CONTENT_URI_TASK + days01), null, TASK_SUBJECT));
        assertEquals(asList("today", "tomorrow"),
                rows(Uri.parse(CONTENT_URI_TASKLIST + days01), null, TASK_SUBJECT));
    }

    @Test
    public void dueDateGroupTellsNoneOverdueTodayAndUpcoming() {
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "0 none");
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "1 overdue", TASK_DUEDATE, noonIn(-1));
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "2 today", TASK_DUEDATE, noonIn(0));
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "3 upcoming", TASK_DUEDATE, noonIn(2));
        // TASK_DUEDATE_GROUP() yields a column expression; each subject starts with the group
        // expected for it, so "2 today" must read 2.
        try (Cursor c = resolver.query(CONTENT_URI_TASK,
                new String[] { TASK_SUBJECT, TASK_DUEDATE_GROUP() }, null, null, null)) {
            while (c.moveToNext()) {
                // The subject serves as the failure message, naming the row whose group is wrong.
                assertEquals(c.getString(0), c.getString(0).substring(0, 1), c.getString(1));
            }
            // Checks that all four rows were read, so the loop asserted each one.
            assertEquals(4, c.getCount());
        }
    }

    @Test
    public void searchMatchesSubjectOrDescriptionLiterallyAndSkipsDeletedTasks() {
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "50% off");
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "500 apples");
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "Bob's list");
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "call", TASK_DESCRIPTION, "ring Bob");
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "Bob old", TASK_DELETED, 1);
        // Matches come from subject or description, and the deleted "Bob old" is left out.
        assertEquals(asList("Bob's list", "call"), search("Bob"));
        // "50%" does not match "500 apples", so % is taken literally rather than as a LIKE
        // wildcard.
        assertEquals(asList("50% off"), search("50%"));
        // A quote in the text finds "Bob's list" instead of breaking the query.
        assertEquals(asList("Bob's list"), search("Bob's"));
    }

    private List<String> search(String text) {
        // Uri.encode keeps characters such as % and ' intact within one path segment.
        return rows(Uri.withAppendedPath(CONTENT_URI_SEARCH, Uri.encode(text)), null, TASK_SUBJECT);
    }

    @Test
    public void globalSearchSuggestsMatchingTasks() {
        long id = insert(CONTENT_URI_TASK, TASK_SUBJECT, "Dentist", TASK_DESCRIPTION, "at five");
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "Other");
        try (Cursor c = resolver.query(Uri.withAppendedPath(CONTENT_URI_GLOBAL_SEARCH, "dent"),
                null, null, null, null)) {
            assertEquals(1, c.getCount());
            assertEquals("Dentist", c.getString(c.getColumnIndexOrThrow("suggest_text_1")));
            assertEquals("at five", c.getString(c.getColumnIndexOrThrow("suggest_text_2")));
            // The suggestion's intent data is the task's row id.
            assertEquals(id, c.getLong(c.getColumnIndexOrThrow("suggest_intent_data")));
        }
    }

    @Test
    public void categoriesAreInsertedQueriedUpdatedAndDeleted() {
        insert(CONTENT_URI_CATEGORY, CATEGORY_ACCOUNTNAME, "Phone", CATEGORY_CATEGORYNAME, "home");
        insert(CONTENT_URI_CATEGORY, CATEGORY_ACCOUNTNAME, "Phone", CATEGORY_CATEGORYNAME, "work");
        assertEquals(1, resolver.update(CONTENT_URI_CATEGORY, values(CATEGORY_CATEGORYNAME, "office"),
                "tcategory='work'", null));
        assertEquals(asList("home", "office"), rows(CONTENT_URI_CATEGORY, null, CATEGORY_CATEGORYNAME));
        assertEquals(1, resolver.delete(CONTENT_URI_CATEGORY, "tcategory='home'", null));
        assertEquals(asList("office"), rows(CONTENT_URI_CATEGORY, null, CATEGORY_CATEGORYNAME));
    }

    private void insertColor(Uri uri, Object... keysAndValues) {
        // Ignores the result, since several calls in these tests are meant to be refused.
        resolver.insert(uri, values(keysAndValues));
    }

    @Test
    public void colorsAreKeptPerAccount() {
        insertColor(colors, COLORS_COLOR_TYPE, 0, COLORS_COLOR_KEY, "1", COLORS_COLOR, 0xff0000);
        insertColor(account("b@x"), COLORS_COLOR_TYPE, 0, COLORS_COLOR_KEY, "1", COLORS_COLOR, 0x00ff00);
        assertEquals(asList("a@x:1:" + 0xff0000), rows(colors, null, "account_name", "color_index", "color"));
        // Delete through the a@x URI removes only a@x's colour; b@x's row remains.
        assertEquals(1, resolver.delete(colors, null, null));
        assertEquals(Collections.emptyList(), rows(colors, null, COLORS_COLOR));
        assertEquals(1, rows(account("b@x"), null, COLORS_COLOR).size());
    }

    @Test
    public void colorInsertRefusesIncompleteOrRepeatedColors() {
        insertColor(colors, COLORS_COLOR_TYPE, 0, COLORS_COLOR_KEY, "1", COLORS_COLOR, 1);
        // Without account parameters the insert is refused.
        insertColor(CONTENT_URI_COLORS, COLORS_COLOR_TYPE, 0, COLORS_COLOR_KEY, "2", COLORS_COLOR, 1);
        // Each of these lacks the key, the colour type or the colour, and none is stored.
        insertColor(colors, COLORS_COLOR_TYPE, 0, COLORS_COLOR, 1);
        insertColor(colors, COLORS_COLOR_KEY, "3", COLORS_COLOR, 1);
        insertColor(colors, COLORS_COLOR_TYPE, 0, COLORS_COLOR_KEY, "4");
        // Same account, colour type and key as the first row: insert returns null and the first
        // colour stays 1.
        assertNull(resolver.insert(colors, values(COLORS_COLOR_TYPE, 0, COLORS_COLOR_KEY, "1", COLORS_COLOR, 2)));
        // The same key with another colour type counts as a different colour and is stored.
        insertColor(colors, COLORS_COLOR_TYPE, 1, COLORS_COLOR_KEY, "1", COLORS_COLOR, 3);
        assertEquals(asList("0:1:1", "1:1:3"),
                rows(CONTENT_URI_COLORS, null, "color_type", "color_index", "color"));
    }

    @Test
    public void colorUpdateRecolorsItsFoldersAndDeleteWaitsUntilNoFolderUsesIt() {
        insertColor(colors, COLORS_COLOR_TYPE, 0, COLORS_COLOR_KEY, "1", COLORS_COLOR, 1);
        long folder = insert(CONTENT_URI_FOLDER, FOLDER_ACCOUNTNAME, "a@x", FOLDER_ACCOUNTTYPE, "com.x",
                FOLDER_COLOR_KEY, "1", FOLDER_COLOR, 1);
        insert(CONTENT_URI_FOLDER, FOLDER_ACCOUNTNAME, "b@x", FOLDER_ACCOUNTTYPE, "com.x",
                FOLDER_COLOR_KEY, "1", FOLDER_COLOR, 1);
        // Changing a colour's key is refused with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.update(colors, values(COLORS_COLOR_KEY, "2"), null, null));
        // Recolouring key 1 for a@x reaches only a@x's folder; b@x's folder with the same key
        // keeps colour 1.
        assertEquals(1, resolver.update(colors, values(COLORS_COLOR, 7), "color_index='1'", null));
        assertEquals(asList("a@x:7", "b@x:1"),
                rows(CONTENT_URI_FOLDER, null, "faccountname", "folder_color"));
        // Deleting the colour fails while a@x's folder still uses it; after that folder goes, the
        // delete succeeds even though b@x's folder has the same key.
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(colors, null, null));
        resolver.delete(CONTENT_URI_FOLDER, "_id=" + folder, null);
        assertEquals(1, resolver.delete(colors, null, null));
    }

    @Test
    public void getTypeNamesTheMimeTypesAndRefusesUnknownUris() {
        String[][] types = {
                { "tasks", "vnd.android.cursor.dir/vnd.lge.task" },
                { "tasklist", "vnd.android.cursor.dir/vnd.lge.tasklist" },
                { "folders", "vnd.android.cursor.dir/vnd.lge.folder" },
                { "taskfolderjoin", "vnd.android.cursor.dir/vnd.lge.taskfolderjoin" },
                { "tasksearch/x", "vnd.android.cursor.dir/vnd.lge.tasksearch" },
                { "category", "vnd.android.cursor.dir/vnd.lge.category" },
                { "search_suggest_query/x", "vnd.android.cursor.dir/" + SearchManager.SUGGEST_MIME_TYPE },
                { "search_suggest_shortcut", "vnd.android.cursor.item/" + SearchManager.SUGGEST_MIME_TYPE } };
        for (String[] type : types) {
            // Each path appended to CONTENT_URI must map to the paired MIME type; the search paths
            // take trailing query text, here x.
            assertEquals(type[1], resolver.getType(Uri.withAppendedPath(CONTENT_URI, type[0])));
        }
        // An unknown path throws IllegalArgumentException rather than returning null.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.getType(Uri.withAppendedPath(CONTENT_URI, "nothing")));
    }

    @Test
    public void dataOfAccountsThatLeaveTheDeviceIsRemoved() {
        AccountManager accounts = AccountManager.get(app);
        Account gone = new Account("gone@x", "com.x");
        shadowOf(accounts).addAccount(gone);
        shadowOf(accounts).addAccount(new Account("kept@x", "com.x"));
        idle(0);
        // Idling, then waiting, lets the provider's handling of the added accounts finish before
        // any rows are inserted.
        awaitProviderThreads();
        for (String[] account : new String[][] { { "gone@x", "com.x" }, { "kept@x", "com.x" },
                { "Phone", "com.lge.sync" } }) {
            insert(CONTENT_URI_FOLDER, FOLDER_ACCOUNTNAME, account[0], FOLDER_ACCOUNTTYPE, account[1]);
            insert(CONTENT_URI_TASK, TASK_ACCOUNTNAME, account[0], TASK_ACCOUNTTYPE, account[1]);
        }
        accounts.removeAccountExplicitly(gone);
        idle(0);
        // Removal is handled on a provider thread, so the test idles the looper and waits again
        // before reading.
        awaitProviderThreads();
        // Rows of the removed account are gone; Phone's survive although Phone was never added to
        // AccountManager.
        assertEquals(asList("Phone", "kept@x"), rows(CONTENT_URI_FOLDER, null, FOLDER_ACCOUNTNAME));
        assertEquals(asList("Phone", "kept@x"), rows(CONTENT_URI_TASK, null, TASK_ACCOUNTNAME));
    }

    @Test
    public void writesAreAnnouncedOnceAfterAPause() {
        insert(CONTENT_URI_CATEGORY, CATEGORY_CATEGORYNAME, "a");
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "b");
        // The two writes start one service between them.
        assertEquals(EmptyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        idle(900);
        // No announcement 900 ms after the writes, and the service is still running.
        assertEquals(0, broadcasts(Intent.ACTION_PROVIDER_CHANGED).size());
        assertNull(shadowOf(app).getNextStoppedService());
        idle(200);
        List<Intent> changed = broadcasts(Intent.ACTION_PROVIDER_CHANGED);
        // By 1100 ms exactly one PROVIDER_CHANGED has been sent for both writes, carrying
        // CONTENT_URI, and the service has been stopped.
        assertEquals(1, changed.size());
        assertEquals(CONTENT_URI, changed.get(0).getData());
        assertNotNull(shadowOf(app).getNextStoppedService());

        insert(Uri.parse(CONTENT_URI_CATEGORY + "?caller_is_syncadapter=true"), CATEGORY_CATEGORYNAME, "c");
        idle(29000);
        // A sync-adapter write is still unannounced after 29 seconds and announced by 31.
        assertEquals(1, broadcasts(Intent.ACTION_PROVIDER_CHANGED).size());
        idle(2000);
        assertEquals(2, broadcasts(Intent.ACTION_PROVIDER_CHANGED).size());
    }
}
