/*
 * Serves an Android content provider over an SQLite database of tasks, folders, categories and
 * colors. Each incoming URI goes through one UriMatcher to its query, insert, update or delete
 * branch. Writes arrive through the superclass's insertInTransaction, updateInTransaction and
 * deleteInTransaction hooks. After a change, the provider notifies content observers and schedules
 * a debounced ACTION_PROVIDER_CHANGED broadcast through a Handler, starting EmptyService while
 * that broadcast is pending. Task writes also drive ReminderManager to set or clear reminders, and
 * can broadcast an alarm-notification intent. At startup, and whenever the device account list
 * changes, a background thread deletes folders and tasks of accounts that are no longer present.
 */
package com.lge.task.database;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.annotations.VisibleForTesting;
import com.lge.task.utils.DefineUtils;
import com.lge.task.utils.PhoneCall;
import com.lge.task.utils.ReminderManager;
import com.lge.task.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Provider for the Task database.
 * 
 */
public class TasksProvider extends SQLiteContentProvider implements
        OnAccountsUpdateListener {
    private static final String TAG = TasksProvider.class
            .getSimpleName();

    /**
     * Authority that every URI in sURI_MATCHER is registered under. All the CONTENT_URI constants
     * below are built from it, so changing it changes every URI clients use.
     */
    public static final String AUTHORITY = "com.lge.task";
    /**
     * Main URI used to query Task database
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
            + "/");

    /**
     * URI used to query Tasks table
     */
    public static final Uri CONTENT_URI_TASK = Uri.parse("content://"
            + AUTHORITY + "/tasks");

    /**
     * URI used to query Tasks table based on date
     */
    public static final Uri CONTENT_URI_TASK_BY_DAY = Uri.parse("content://"
            + AUTHORITY + "/tasks/whenbyday");

    /**
     * URI used to query Folders table
     */
    public static final Uri CONTENT_URI_FOLDER = Uri.parse("content://"
            + AUTHORITY + "/folders");

    /**
     * URI used to join Tasks and Folders on TASK_FOLDERID and FOLDER_SERVER_ID
     */
    public static final Uri CONTENT_URI_TASKFOLDER_JOIN = Uri.parse("content://"
            + AUTHORITY + "/taskfolderjoin");

    /**
     * URI used in joined query of Tasks and Folders table.
     */
    public static final Uri CONTENT_URI_TASKLIST = Uri.parse("content://"
            + AUTHORITY + "/tasklist");

    /**
     * Uses the same joined task-and-folder query as CONTENT_URI_TASKLIST. It is narrowed by two
     * extra path segments after whenbyday, which handleTasksQuery turns into a due-date window.
     */
    public static final Uri CONTENT_URI_TASKLIST_BY_DAY = Uri.parse("content://"
            + AUTHORITY + "/tasklist/whenbyday");

    /**
     * URI notified when the Account list changes.
     */
    public static final Uri CONTENT_URI_ACCOUNT = Uri.parse("content://"
            + AUTHORITY + "/accounts");

    /** URI used to query Category table */
    public static final Uri CONTENT_URI_CATEGORY = Uri.parse("content://"
            + AUTHORITY + "/category");

    /** URI for accessing Tasks Search functionality */
    public static final Uri CONTENT_URI_SEARCH = Uri.parse("content://"
            + AUTHORITY + "/tasksearch");

    /**
     * Column names of the category table. CATEGORY_ACCOUNTNAME has the same value as
     * TASK_ACCOUNTNAME, and CATEGORY_TASK_ID the same as TASK_ID.
     */
    public static final String CATEGORY_ID = "_caid";
    public static final String CATEGORY_ACCOUNTNAME = "taccountname";
    public static final String CATEGORY_CATEGORYNAME = "tcategory";
    public static final String CATEGORY_TASK_ID = "_id";

    /**
     * Account type and name of the default local account. removeStaleAccounts skips folder rows
     * whose type column equals either value, so that account's data is never removed when the
     * device account list changes.
     */
    public static final String DEFAULT_CALENDAR_ACCOUNT_TYPE = "com.lge.sync";
    public static final String DEFAULT_CALENDAR_ACCOUNT_NAME = "Phone";

    /** URI to find out much Task data */
    public static final Uri CONTENT_URI_GLOBAL_SEARCH = Uri
            .parse("content://" + AUTHORITY + "/search_suggest_query");

    /** URI used to query Colors table */
    public static final Uri CONTENT_URI_COLORS = Uri.parse("content://"
            + AUTHORITY + "/colors");

    public static HashMap<String, String> tempServerId = new HashMap<String, String>();

    /**
     * Integer encodings for boolean columns such as TASK_COMPLETE, TASK_DELETED, TASK_REMINDER,
     * TASK_NOTIFIED and FOLDER_SYNCCHOICE.
     */
    public static final int FALSE = 0;
    public static final int TRUE = 1;

    public static final String TABLE_TASK = "taskTable";
    public static final String TABLE_FOLDER = "folderTable";
    public static final String TABLE_COLORS = "Colors";

    public static final String TABLE_CATEGORY = "categoryTable";

    public static final String TASK_ID = "_id";
    public static final String TASK_ITEMID = "titemid";
    public static final String TASK_ACCOUNTNAME = "taccountname";
    public static final String TASK_ACCOUNTTYPE = "taccounttype";
    public static final String TASK_FOLDERID = "tfolderid";
    public static final String TASK_DST_FOLDERID = "tdstfolderid";
    public static final String TASK_SUBJECT = "tsubject";
    /**
     * An SQL expression rather than a column: the first character of the upper-cased subject. For
     * example, a subject of buy milk yields B, so rows can be grouped or sorted by initial.
     */
    public static final String TASK_SUBJECT_GROUP = "SUBSTR(UPPER("
            + TASK_SUBJECT + "),1,1)";
    public static final String TASK_STARTDATE = "tstartdate";
    public static final String TASK_DUEDATE = "tduedate";
    public static final String TASK_COMPLETE = "tcomplete";
    public static final String TASK_DATECOMPLETED = "tdatecompleted";
    public static final String TASK_PRIORITY = "tpriority";
    public static final String TASK_DESCRIPTION = "tdescription";
    public static final String TASK_BODYSIZE = "tbodysize";
    public static final String TASK_BODYTRUNCATED = "tbodytruncated";
    public static final String TASK_CREATED_TIME = "tcreatedTime";
    public static final String TASK_UPDATED_TIME = "tupdatedTime";

    public static final String TASK_DELETED = "tdeleted";
    public static final String TASK_SENSITIVITY = "tsensitivity";
    public static final String TASK_REMINDER = "treminder";
    public static final String TASK_REPETITION = "trepetition";
    public static final String TASK_ISRECURRING = "tisrecurring";
    public static final String TASK_UTCSTARTDATE = "tutcstartdate";
    public static final String TASK_UTCDUEDATE = "tutcduedate";
    public static final String TASK_REMINDERTIME = "tremindertime";
    public static final String TASK_GROUP = "tgroup";
    /**
     * Set to the current time, formatted by UtilsCommon.toDBFormat, whenever a task is inserted or
     * updated with TASK_COMPLETE equal to TRUE.
     */
    public static final String TASK_COMPLETEDHIDDEN = "tcompletedhidden";
    public static final String TASK_DIRTY = "tdirty";
    public static final String TASK_NOTIFIED = "tnotified";
    public static final String TASK_PRIVATE = "tprivate";
    public static final String TASK_RTF = "trtf";
    // repetition handling
    public static final String TASK_COUNT = "tcount";
    public static final String TASK_RECURRENCE_START = "trecurrencestart";
    public static final String TASK_REGENERATE = "tregenerate";
    public static final String TASK_DEADOCCUR = "tdeadoccur";

    public static final String TASK_LINK_1 = "tlink1";
    public static final String TASK_LINK_2 = "tlink2";
    public static final String TASK_LINK_3 = "tlink3";
    /**
     * Its value is passed to PhoneCall.isCallReminderTasks. That call decides whether updating or
     * deleting a notified task sends the alarm-notification broadcast.
     */
    public static final String TASK_LINK_FROM = "tlinkfrom";

    // Start of Folder Table Column names
    public static final String FOLDER_UNIQUE_ID = "_id";
    public static final String FOLDER_ACCOUNTNAME = "faccountname";
    public static final String FOLDER_PARENT_ID = "fparentid";
    public static final String FOLDER_SERVER_ID = "fserverid";
    public static final String FOLDER_DISPLAY_NAME = "fdisplayname";
    public static final String FOLDER_DIRTY = "fdirty";
    public static final String FOLDER_TOBE_SYNCED = "ftobesynced";
    public static final String FOLDER_ACCOUNTTYPE = "faccounttype";
    /**
     * Defaults to 0 on folder insert, and is copied into FOLDER_VISIBLE on insert and on update.
     * The TASKFOLDERJOIN query keeps only folders where it equals FALSE.
     */
    public static final String FOLDER_SYNCCHOICE = "fsyncchoic";
    public static final String FOLDER_VISIBLE = "fvisible";
    public static final String FOLDER_SYNC_KEY = "fsynckey";
    /**
     * handleUpdateColors copies a group color into FOLDER_COLOR for folders whose FOLDER_COLOR_KEY
     * equals that color's index. deleteMatchingColors refuses to delete a group color that is
     * still referenced this way.
     */
    public static final String FOLDER_COLOR = "folder_color";
    public static final String FOLDER_COLOR_KEY = "folder_color_index";

    public static final String COLORS_ID = "_id";
    public static final String COLORS_ACCOUNT_NAME = "account_name";
    public static final String COLORS_ACCOUNT_TYPE = "account_type";
    public static final String COLORS_COLOR_TYPE = "color_type";
    public static final String COLORS_COLOR_KEY = "color_index";
    public static final String COLORS_COLOR = "color";
    public static final String COLORS_DATA = "data";

    /**
     * Selects exactly one color entry. getColorByTypeIndex fills the four placeholders in this
     * order: account name, account type, color type, color index.
     */
    private static final String COLOR_FULL_SELECTION = COLORS_ACCOUNT_NAME
            + "=? AND " + COLORS_ACCOUNT_TYPE + "=? AND " + COLORS_COLOR_TYPE
            + "=? AND " + COLORS_COLOR_KEY + "=?";

    /**
     * Column positions within COLORS_PROJECTION; they must stay in step with that array's order.
     * COLORS_COLOR_INDEX_INDEX reads the color_index column, while COLORS_COLOR_INDEX reads the
     * color value itself.
     */
    private static final int COLORS_ACCOUNT_NAME_INDEX = 0;
    private static final int COLORS_ACCOUNT_TYPE_INDEX = 1;
    private static final int COLORS_COLOR_TYPE_INDEX = 2;
    private static final int COLORS_COLOR_INDEX_INDEX = 3;
    private static final int COLORS_COLOR_INDEX = 4;

    private static final String[] COLORS_PROJECTION = new String[] {
            COLORS_ACCOUNT_NAME, COLORS_ACCOUNT_TYPE,
            COLORS_COLOR_TYPE, COLORS_COLOR_KEY, COLORS_COLOR };

    /**
     * deleteMatchingColors only needs to count the folders that still use a color, so the folder
     * id is the only column fetched.
     */
    private static final String[] ID_ONLY_FOLDER_PROJECTION = new String[] {
            FOLDER_UNIQUE_ID };

    /**
     * Parameterized deletes used by removeStaleAccounts. Each takes the account name first and the
     * account type second.
     */
    private static final String SQL_DELETE_FROM_FOLDER = "DELETE FROM "
            + TABLE_FOLDER + " WHERE " + FOLDER_ACCOUNTNAME + "=? AND "
            + FOLDER_ACCOUNTTYPE + "=?";
    private static final String SQL_DELETE_FROM_TASKS = "DELETE FROM "
            + TABLE_TASK + " WHERE " + TASK_ACCOUNTNAME + "=? AND "
            + TASK_ACCOUNTTYPE + "=?";

    private static final String SQL_WHERE_ID = TASK_ID + "=?";
    /**
     * Matches folders by account name, account type and color index; the arguments go in that
     * order.
     */
    private static final String SQL_WHERE_FOLDER_COLOR = FOLDER_ACCOUNTNAME
            + "=? AND " + FOLDER_ACCOUNTTYPE + "=? AND " + FOLDER_COLOR_KEY
            + "=?";

    // end of Folder Table Colus names
    public static final String JOIN_FOLDER_ID = TABLE_FOLDER + "."
            + FOLDER_UNIQUE_ID;
    /**
     * Qualified id column. TASKFOLDERJOIN needs it because both joined tables have an _id column.
     */
    public static final String JOIN_TASK_ID = TABLE_TASK + "." + TASK_ID;
    /**
     * Aliases the folder id as fid, so a joined projection can carry both the task id and the
     * folder id without a name clash.
     */
    public static final String JOIN_FOLDER_AS_FID = TABLE_FOLDER + "."
            + FOLDER_UNIQUE_ID + " AS " + "fid";

    public static final String JOIN_FID = "fid";

    // End
    private SQLiteDatabase mDB;
    /**
     * Shared helper obtained from TasksDatabaseHelper.getInstance. shutdown closes it and drops
     * the reference.
     */
    private TasksDatabaseHelper mDbHelper;

    /**
     * Delay before the debounced provider-changed broadcast. It is 30 seconds when the write came
     * from a sync adapter and 1 second otherwise, and every further write restarts it.
     */
    private static final long SYNC_UPDATE_BROADCAST_TIMEOUT_MILLIS = 30 * 1000;

    private static final long UPDATE_BROADCAST_TIMEOUT_MILLIS = 1000;
    private static final int UPDATE_BROADCAST_MSG = 1;
    /**
     * Created without a Looper argument, so it runs on the thread that constructed the provider.
     * When the delayed UPDATE_BROADCAST_MSG fires, it sends the broadcast and stops EmptyService.
     */
    private final Handler mBroadcastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Context context = getContext();
            if (msg.what == UPDATE_BROADCAST_MSG) {
                doSendUpdateNotification();
                // This stop pairs with the startService call that sendUpdateNotification makes
                // when the first message of a burst is queued.
                context.stopService(new Intent(context, EmptyService.class));
            }
        }
    };

    /**
     * Protected and assigned in initReminderManager, so a subclass can supply its own instance.
     * Every use in this class first checks it for null.
     */
    @VisibleForTesting
    protected ReminderManager mReminderManager;

    /**
     * deleteTasks reads only the ids, then deletes each row through deleteTasksInternal.
     */
    private final String[] TASKS_ONLY_ID_PROJECTION = new String[] { TASK_ID, };

    /**
     * Positions within TASKS_PROJECTION. TASK_LINK_FROM has no index constant and is looked up by
     * name instead.
     */
    private static final int TASK_ID_INDEX = 0;
    private static final int TASK_NOTIFIED_INDEX = 1;
    private static final int TASK_DELETED_INDEX = 2;
    /**
     * Columns deleteTasksInternal needs before removing a row: the id, whether the task was
     * notified, whether it is marked deleted, and its link-from value.
     */
    private final String[] TASKS_PROJECTION = new String[] { TASK_ID,
            TASK_NOTIFIED, TASK_DELETED, TASK_LINK_FROM };

    // // Constants defining each task_flag URI
    private static final int TASKS = 1;
    private static final int TASKS_ID = 2;
    private static final int TASKS_BY_DAY = 3;
    private static final int FOLDERS = 4;
    private static final int TASKFOLDERJOIN = 5;
    private static final int TASKLIST = 6;
    private static final int TASKLIST_BY_DAY = 7;
    private static final int CATEGORY = 8;
    private static final int TASKSEARCH = 9;
    private static final int GLOBALTASKSEARCH = 10;
    private static final int SHORTCUT_REFRESH = 11;
    /**
     * COLORS does not follow on from 11. The switch statements only need it to differ from the
     * other codes.
     */
    private static final int COLORS = 32;
    /**
     * In these patterns # matches one numeric segment and * matches any single segment. A
     * whenbyday URI therefore needs exactly two more segments, for example
     * tasks/whenbyday/100/102.
     */
    private static final UriMatcher sURI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        // Matches all tasks
        sURI_MATCHER.addURI(AUTHORITY, "tasks", TASKS);
        // Matches task with _id=?
        sURI_MATCHER.addURI(AUTHORITY, "tasks/#", TASKS_ID);
        // Matches tasks between two dates
        sURI_MATCHER.addURI(AUTHORITY, "tasks/whenbyday/*/*", TASKS_BY_DAY);
        // Matches all folders
        sURI_MATCHER.addURI(AUTHORITY, "folders", FOLDERS);
        // Matches joined tasks and folders; sophisticated filter criteria,
        // join
        sURI_MATCHER.addURI(AUTHORITY, "taskfolderjoin", TASKFOLDERJOIN);
        // Matches simple filter and sort criteria on joined tasks and folders
        sURI_MATCHER.addURI(AUTHORITY, "tasklist", TASKLIST);
        sURI_MATCHER.addURI(AUTHORITY, "tasklist/whenbyday/*/*",
                TASKLIST_BY_DAY);
        // Matches tasks by searchKey
        sURI_MATCHER.addURI(AUTHORITY, "tasksearch/*", TASKSEARCH);
        // category added
        sURI_MATCHER.addURI(AUTHORITY, "category", CATEGORY);
        // Matches tasks by search_suggest_query (Global Search)
        sURI_MATCHER.addURI(AUTHORITY, "search_suggest_query/*",
                GLOBALTASKSEARCH);
        // Matches to shortcut URI (Global Search)
        sURI_MATCHER.addURI(AUTHORITY, "search_suggest_shortcut", SHORTCUT_REFRESH);
        // Both the bare shortcut path and the one with a trailing segment map to the same code.
        // getType answers that code as a single suggestion item.
        sURI_MATCHER.addURI(AUTHORITY, "search_suggest_shortcut/*", SHORTCUT_REFRESH);

        sURI_MATCHER.addURI(AUTHORITY, "colors", COLORS);
    }

    /**
     * Identity mapping for the colors query. Once a projection map is set, SQLiteQueryBuilder
     * rejects any requested column that is not listed here.
     */
    private static final HashMap<String, String> sColorsProjectionMap;
    static {
        sColorsProjectionMap = new HashMap<String, String>();
        sColorsProjectionMap.put(COLORS_ID, COLORS_ID); // _id is a long
        sColorsProjectionMap.put(COLORS_DATA, COLORS_DATA);
        sColorsProjectionMap.put(COLORS_ACCOUNT_NAME, COLORS_ACCOUNT_NAME);
        sColorsProjectionMap.put(COLORS_ACCOUNT_TYPE, COLORS_ACCOUNT_TYPE);
        sColorsProjectionMap.put(COLORS_COLOR_KEY, COLORS_COLOR_KEY);
        sColorsProjectionMap.put(COLORS_COLOR_TYPE, COLORS_COLOR_TYPE);
        sColorsProjectionMap.put(COLORS_COLOR, COLORS_COLOR);
    }

    /**
     * Releases the database helper. The null check makes a second call do nothing.
     */
    @Override
    public void shutdown() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDb = null;
        }
    }

    /**
     * The order matters: the reminder manager comes first, then the helper, then a writable
     * database. Returning false when opening throws or yields null reports that the provider could
     * not start. The account cleanup thread starts only after a usable database exists.
     */
    @Override
    public boolean onCreate() {
        super.onCreate();
        Log.d(TAG, "[onCreate]");
        initReminderManager();
        mDbHelper = TasksDatabaseHelper.getInstance(getContext());

        try {
            mDB = mDbHelper.getWritableDatabase();
        } catch (Exception e) {
            return false;
        }

        if (mDB != null) {
            postInitialize();
        } else {
            return false;
        }
        return true;
    }

    protected void initReminderManager() {
        mReminderManager = new ReminderManager();
    }

    /**
     * Runs verifyAccounts on a background thread, so onCreate does not wait on AccountManager or
     * on the cleanup queries.
     */
    protected void postInitialize() {
        Thread thread = new PostInitializeThread();
        thread.start();
    }

    private class PostInitializeThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            verifyAccounts();
        }
    }

    /**
     * Overload for changes that do not concern a single row; -1 stands for no task id.
     */
    private void sendUpdateNotification(boolean callerIsSyncAdapter) {
        sendUpdateNotification(-1, callerIsSyncAdapter);
    }

    /**
     * Debounces broadcasts. If a message is already pending, it is removed and posted again, which
     * pushes the send back; otherwise EmptyService is started first. For example, three inserts
     * 200 ms apart from a normal caller produce one broadcast about 1 s after the last insert,
     * with one service start and one stop.
     */
    private void sendUpdateNotification(long taskId, boolean callerIsSyncAdapter) {
        if (mBroadcastHandler.hasMessages(UPDATE_BROADCAST_MSG)) {
            mBroadcastHandler.removeMessages(UPDATE_BROADCAST_MSG);
        } else {
            getContext().startService(
                    new Intent(getContext(), EmptyService.class));
        }
        long timeOut = UPDATE_BROADCAST_TIMEOUT_MILLIS;
        if (callerIsSyncAdapter) {
            timeOut = SYNC_UPDATE_BROADCAST_TIMEOUT_MILLIS;
        }
        Message msg = mBroadcastHandler.obtainMessage(UPDATE_BROADCAST_MSG);
        mBroadcastHandler.sendMessageDelayed(msg, timeOut);
    }

    /**
     * Broadcasts ACTION_PROVIDER_CHANGED with the root CONTENT_URI as data and no receiver
     * permission. Receivers learn only that something changed, not what changed.
     */
    private void doSendUpdateNotification() {
        Intent intent = new Intent(Intent.ACTION_PROVIDER_CHANGED, CONTENT_URI);
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Sending task notification intent: " + intent);
        }
        getContext().sendBroadcast(intent, null);
    }

    // Registers for account changes and drops data of accounts that are gone
    private void verifyAccounts() {
        // The false argument means the listener is not called at once with the current accounts.
        // The explicit removeStaleAccounts call on the next line covers the current state instead.
        AccountManager.get(getContext()).addOnAccountsUpdatedListener(this, null, false);
        removeStaleAccounts(AccountManager.get(getContext()).getAccounts());
    }

    /**
     * Maps match codes to MIME types. Codes not listed here, such as TASKS_ID, the two by-day
     * codes and COLORS, reach the default branch and throw IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        String retVal;
        int match = sURI_MATCHER.match(uri);
        switch (match) {
        case TASKS:
            retVal = "vnd.android.cursor.dir/vnd.lge.task";
            break;
        case TASKLIST:
            retVal = "vnd.android.cursor.dir/vnd.lge.tasklist";
            break;
        case FOLDERS:
            retVal = "vnd.android.cursor.dir/vnd.lge.folder";
            break;
        case TASKFOLDERJOIN:
            retVal = "vnd.android.cursor.dir/vnd.lge.taskfolderjoin";
            break;
        case TASKSEARCH:
            // Matches tasks by searchKey
            retVal = "vnd.android.cursor.dir/vnd.lge.tasksearch";
            break;
        case CATEGORY:
            retVal = "vnd.android.cursor.dir/vnd.lge.category";
            break;
        case GLOBALTASKSEARCH:
            // Global search results are a directory of suggestions, while a shortcut refresh
            // returns a single suggestion item.
            retVal = "vnd.android.cursor.dir/" + SearchManager.SUGGEST_MIME_TYPE;
            break;
        case SHORTCUT_REFRESH:
            retVal = "vnd.android.cursor.item/" + SearchManager.SUGGEST_MIME_TYPE;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return retVal;
    }

    // for sqlite3
    public static final String TASK_DUEDATE_GROUP() {
        return TASK_DUEDATE_GROUP(UtilsCommon
                .toDBFormat(UtilsCommon.getInitialilzedCurrentDate()));
    }

    /**
     * Returns an SQL CASE expression that ranks each task by due date against now, both compared
     * as local calendar dates. The values are: 0 for no due date, 1 for overdue, 2 for due today,
     * 3 for upcoming. For example, with now on the 10th, a task due the 9th gets 1, the 10th gets
     * 2, the 12th gets 3. The now string is spliced between quotes, so it must be a format
     * SQLite's DATE() accepts.
     */
    public static final String TASK_DUEDATE_GROUP(String now) {
        StringBuffer buf = new StringBuffer();
        buf.append("CASE ")
                .append("WHEN DATE(").append(TASK_DUEDATE)
                .append(",'localtime') IS NULL THEN 0 ")

                // already expired tasks.
                .append("WHEN DATE('").append(now)
                .append("','localtime') > DATE(").append(TASK_DUEDATE)
                .append(",'localtime') THEN 1 ")

                // tasks due today.
                .append("WHEN DATE(").append(TASK_DUEDATE)
                .append(",'localtime') LIKE DATE('").append(now)
                .append("','localtime') THEN 2 ")

                // upcoming tasks.
                .append("WHEN DATE(").append(TASK_DUEDATE)
                .append(",'localtime') > DATE('").append(now)
                .append("','localtime') THEN 3 ").append("END");

        return buf.toString();
    }

    /**
     * Dispatches on the match code. Most branches catch SQLiteException, pass it to
     * SqliteWrapper.checkSQLiteException and yield a null cursor. A non-null cursor from the
     * switch is registered for change notifications on the requested URI before it is returned.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;
        String limit = null;
        int match = sURI_MATCHER.match(uri);
        switch (match) {
        // Queries the Tasks table
        case TASKS_BY_DAY:
        // Plain and by-day task queries share handleTasksQuery; the boolean flag adds the date
        // window only for by-day URIs.
        case TASKS:
            qb.setTables(TABLE_TASK);
            try {
                c = handleTasksQuery(qb, uri, projection, selection,
                       selectionArgs, sortOrder, match == TASKS_BY_DAY);
            } catch (SQLiteException e) {
                SqliteWrapper.checkSQLiteException(getContext(), e);
                c = null;
            }
            break;
        // Queries the Folders table
        case FOLDERS:
            qb.setTables(TABLE_FOLDER);
            try {
                c = qb.query(mDB, projection, selection, selectionArgs, null,
                        null, sortOrder);
            } catch (SQLiteException e) {
                SqliteWrapper.checkSQLiteException(getContext(), e);
                c = null;
            }
            break;
        // Fixed implicit join that ignores the caller's projection, selection, arguments and sort
        // order. It returns non-deleted tasks whose account name and folder id match a folder with
        // FOLDER_SYNCCHOICE equal to FALSE. The WHERE clause can use bare column names because
        // task columns start with t and folder columns with f; only _id needs qualifying.
        case TASKFOLDERJOIN:
            String taskJoinfolderQuery = new StringBuilder()
                    .append("SELECT ")
                    .append(JOIN_TASK_ID)
                    .append(", ")
                    .append(TABLE_TASK + "." + TASK_SUBJECT)
                    .append(", ")
                    .append(TABLE_TASK + "." + TASK_PRIORITY)
                    .append(", ")
                    .append(TABLE_TASK + "." + TASK_DUEDATE)
                    .append(", ")
                    .append(TABLE_TASK + "." + TASK_REMINDER)
                    .append(", ")
                    .append(TABLE_TASK + "." + TASK_REMINDERTIME)
                    .append(", ")
                    .append(TABLE_TASK + "." + TASK_DESCRIPTION)
                    .append(", ")
                    .append(TABLE_TASK + "." + TASK_REPETITION)
                    .append(", ")
                    .append(TABLE_TASK + "." + TASK_COMPLETE)
                    .append(", ")
                    .append(TABLE_TASK + "." + TASK_DEADOCCUR)
                    .append(", ")
                    .append(TABLE_TASK + "." + TASK_REGENERATE)
                    .append(" FROM ")
                    .append(TABLE_FOLDER).append(",").append(TABLE_TASK)
                    .append(" WHERE ").append(FOLDER_SYNCCHOICE)
                    .append(" = ").append(FALSE)
                    .append(" AND ").append(TASK_ACCOUNTNAME)
                    .append("=").append(FOLDER_ACCOUNTNAME).append(" AND ")
                    .append(TASK_FOLDERID).append("=")
                    .append(FOLDER_SERVER_ID).append(" AND ")
                    .append(TASK_DELETED).append("=").append(FALSE)
                    .toString();

            try {
                c = mDB.rawQuery(taskJoinfolderQuery, null);
            } catch (SQLiteException e) {
                SqliteWrapper.checkSQLiteException(getContext(), e);
                c = null;
            }
            break;
        case TASKLIST_BY_DAY:
        case TASKLIST:
            // Inner join on account name and folder server id, so task list results leave out
            // tasks with no matching folder for their account. Caller projections must qualify
            // _id, since both tables have one.
            qb.setTables(TABLE_TASK + " JOIN " + TABLE_FOLDER + " ON (" +
                    TASK_ACCOUNTNAME + "=" + FOLDER_ACCOUNTNAME + " AND " +
                    TASK_FOLDERID + "=" + FOLDER_SERVER_ID + ")");
            try {
                c = handleTasksQuery(qb, uri, projection, selection,
                        selectionArgs, sortOrder, match == TASKLIST_BY_DAY);
            } catch (SQLiteException e) {
                SqliteWrapper.checkSQLiteException(getContext(), e);
                c = null;
            }
            break;
        // Builds a LIKE filter over subject and description from the last path segment. If the
        // term contains % or ', appendEscapedSQLString escapes those characters and adds ESCAPE
        // '#'; otherwise the term is appended as it is. For example, 50% becomes LIKE '%50#%%'
        // ESCAPE '#', and O'Neil becomes LIKE '%O''Neil%' ESCAPE '#'.
        case TASKSEARCH:
            String filter = uri.getLastPathSegment();
            // A null segment becomes an empty term. Between the two wildcards, that matches every
            // non-deleted task whose subject or description is not null.
            if (filter == null) {
                filter = "";
            }
            StringBuilder where = new StringBuilder();
            where.append("(" + TASK_SUBJECT + " LIKE '%");
            if (filter.contains("%")) {
                appendEscapedSQLString(where, filter);
            } else if (filter.contains("'")) {
                appendEscapedSQLString(where, filter);
            } else {
                where.append(filter + "%'");
            }
            where.append(" OR " + TASK_DESCRIPTION + " LIKE '%");
            if (filter.contains("%")) {
                appendEscapedSQLString(where, filter);
            } else if (filter.contains("'")) {
                appendEscapedSQLString(where, filter);
            } else {
                where.append(filter + "%'");
            }
            where.append(")");

            // Leave out deleted tasks
            where.append(" AND " + TASK_DELETED + " = " + FALSE);

            // appendWhere combines this fixed clause with the caller's selection using AND, so a
            // caller can narrow the search but not widen it past deleted tasks.
            qb.appendWhere(where);
            qb.setTables(TABLE_TASK);

            try {
                c = qb.query(mDB, projection, selection, selectionArgs, null,
                        null, sortOrder);
            } catch (SQLiteException e) {
                SqliteWrapper.checkSQLiteException(getContext(), e);
                c = null;
            }
            break;
        case CATEGORY:
            qb.setTables(TABLE_CATEGORY);

            try {
                c = qb.query(mDB, projection, selection, selectionArgs, null,
                        null, sortOrder);
            } catch (SQLiteException e) {
                SqliteWrapper.checkSQLiteException(getContext(), e);
                c = null;
            }
            break;
        // Answers the search framework. Path segment 1 is the typed query, matched with bound LIKE
        // arguments against subject and description. Each hit is copied into a MatrixCursor that
        // carries the suggestion columns.
        case GLOBALTASKSEARCH:
            qb.setTables(TABLE_TASK);
            String searchString = uri.getPathSegments().get(1);
            String selectionClause = getGlobalSearchSelection();
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    BaseColumns._ID,
                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                    SearchManager.SUGGEST_COLUMN_TEXT_2,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA
            });
            try {
                // The term is bound as an argument without escaping, so % or _ typed by the user
                // still act as LIKE wildcards. For example, searching a_c also matches abc.
                c = qb.query(mDB, new String[] {
                        TASK_ID,
                        TASK_SUBJECT,
                        TASK_DESCRIPTION
                }, selectionClause, new String[] {
                        "%" + searchString + "%",
                        "%" + searchString + "%"
                }, null, null, sortOrder);
            } catch (SQLiteException e) {
                SqliteWrapper.checkSQLiteException(getContext(), e);
                Log.e("TASKS", "qweryError");
                // On a query error, global search returns null at once instead of an empty
                // suggestion cursor.
                return null;
            }

            try {
                if (c != null && c.getCount() != 0) {
                    long globalid;
                    String title;
                    String description;
                    // The suggestion _ID is a running row counter starting at 0. The real task id
                    // goes into SUGGEST_COLUMN_INTENT_DATA, so selecting a suggestion identifies
                    // the task.
                    int id_idx = 0;

                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        globalid = Long.valueOf(getStringFromColumn(c,
                                TASK_ID));
                        title = getStringFromColumn(c, TASK_SUBJECT);
                        description = getStringFromColumn(c,
                                TASK_DESCRIPTION);
                        cursor.addRow(new Object[] {
                                id_idx++, title, description, globalid
                        });
                        c.moveToNext();
                    }
                }
                if (c != null) c.close();

                // Returned directly, so the notification URI set after the switch is not applied
                // to suggestion cursors.
                cursor.moveToFirst();
                return cursor;
            } catch (Exception e) {
                Log.e("TASKS", "GLOBALTASKSEARCH ERROR");
            }
            break;
        // When the URI has both an account name and an account type parameter, they are ANDed onto
        // the selection. This branch does not catch SQLiteException, so errors reach the caller.
        case COLORS:
            qb.setTables(TABLE_COLORS);
            qb.setProjectionMap(sColorsProjectionMap);

            selection = appendAccountToSelection(uri,
                    selection, COLORS_ACCOUNT_NAME, COLORS_ACCOUNT_TYPE);

            // Goes through the private overload with groupBy and limit both null.
            c = query(mDB, qb, projection, selection, selectionArgs, sortOrder,
                    groupBy, limit);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Make sure that potential listeners are getting notified
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    /**
     * Logs the full request at VERBOSE level, then runs it with no HAVING clause.
     */
    private Cursor query(SQLiteDatabase db, SQLiteQueryBuilder qb, String[] projection,
            String selection, String[] selectionArgs, String sortOrder,
            String groupBy, String limit) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "query sql - projection: " + Arrays.toString(projection)
                    + " selection: " + selection + " selectionArgs: "
                    + Arrays.toString(selectionArgs) + " sortOrder: "
                    + sortOrder + " groupBy: " + groupBy + " limit: " + limit);
        }
        return qb.query(db, projection, selection, selectionArgs, groupBy, null,
                sortOrder, limit);
    }

    /**
     * For by-day URIs, path segments 2 and 3 give start and end values, which are formatted
     * through UtilsCommon.toDBFormat. The end plus one is an exclusive bound: start 100 and end
     * 102 keep due dates from the date for 100 up to, but not including, the date for 103. A
     * missing or unparseable segment counts as 0. The date test is appended after any caller
     * selection.
     */
    private Cursor handleTasksQuery(SQLiteQueryBuilder qb, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String sortOrder, boolean isForCalendar) {
        if (isForCalendar) {
            List<String> path = uri.getPathSegments();

            long dateStart = 0;
            long dateEnd = 0;
            // Segments 0 and 1 are the fixed prefix, for example tasks and whenbyday, so the two
            // values sit at 2 and 3.
            if (path.size() > 3) {
                dateStart = getSafeLongValue(path.get(2));
                dateEnd = getSafeLongValue(path.get(3));
            }

            // Add DateCondition
            String dateStartString =
                    UtilsCommon.toDBFormat((int) dateStart);
            String dateEndString = UtilsCommon.toDBFormat((int) dateEnd
                    + 1);

            StringBuffer buf = new StringBuffer();
            if (!TextUtils.isEmpty(selection)) {
                buf.append(selection).append(" AND ");
            }
            buf.append("DATE(").append(TASK_DUEDATE).append(",'localtime')")
                    .append(" >= ").append("DATE('").append(dateStartString)
                    .append("','localtime')").append(" AND ")
                    .append("DATE('").append(dateEndString)
                    .append("','localtime')").append(" > ")
                    .append("DATE(").append(TASK_DUEDATE)
                    .append(",'localtime')");

            selection = buf.toString();

        }

        return qb.query(mDB, projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    /**
     * Parses a decimal long. Text that is not a number gives 0 after printing the stack trace: for
     * example, abc gives 0 and 42 gives 42.
     */
    private long getSafeLongValue(String value) {
        long retValue = 0;

        try {
            retValue = Long.valueOf(value);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        return retValue;
    }

    /**
     * Reads a column by name from the current row. The column must be in the cursor's projection,
     * or the lookup index is -1.
     */
    public String getStringFromColumn(Cursor cur, String columnName) {
        return cur.getString(cur.getColumnIndex(columnName));
    }

    /**
     * Has two placeholders, which the global search branch fills with the same %term% value for
     * subject and description.
     */
    private String getGlobalSearchSelection() {
        return new StringBuilder()
                .append("(")
                .append(TASK_SUBJECT).append(" LIKE ? OR ")
                .append(TASK_DESCRIPTION).append(" LIKE ? ")
                .append(") ").toString();
    }

    /**
     * Doubles each single quote and puts # before each %, then closes the pattern with a trailing
     * wildcard, the closing quote and ESCAPE '#'. The caller must already have written the opening
     * quote and the leading % wildcard.
     */
    private void appendEscapedSQLString(StringBuilder sqlString, String filter) {
        int count = filter.length();
        for (int index = 0; index < count; index++) {
            if (filter.charAt(index) == '%') {
                sqlString.append("#%");
            } else if (filter.charAt(index) == '\'') {
                sqlString.append("''");
            } else {
                sqlString.append(filter.charAt(index));
            }
        }
        sqlString.append("%' ESCAPE '#'");
    }

    /**
     * Inserts according to the match code. Any exception, including the IllegalArgumentException
     * thrown for bad color input, is logged and becomes rowId -1, which gives a null result URI. A
     * positive row id produces a row URI plus notifications. A row id of 0, including a URI that
     * matched no case, returns the request URI unchanged.
     */
    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values,
            boolean callerIsSyncAdapter) {
        long rowId = 0;
        int match = 0;
        try {
            match = sURI_MATCHER.match(uri);
            switch (match) {
            case TASKS:
                // A task inserted already complete gets its TASK_COMPLETEDHIDDEN time at once.
                if (values.getAsInteger(TASK_COMPLETE) != null
                        && values.getAsInteger(TASK_COMPLETE) == TRUE) {
                    values.put(TASK_COMPLETEDHIDDEN,
                            UtilsCommon.toDBFormat(Calendar.getInstance().getTime()));
                }

                // The insert comes before the reminder is scheduled, because the reminder needs
                // the new row id.
                rowId = mDB.insert(TABLE_TASK, null, values);

                // A reminder is scheduled whenever the values carry a reminder time, whatever the
                // TASK_REMINDER flag says.
                if ((values.containsKey(TASK_REMINDERTIME))
                        && (mReminderManager != null)) {
                    mReminderManager.executeSetTaskReminder(true,
                            getContext(), values, rowId);
                }
                break;
            case FOLDERS:
                // Because FOLDER_SYNCCHOICE is given a default first, it is always present when
                // FOLDER_VISIBLE is filled in. For example, an insert with sync choice 1 and no
                // visibility gets visible set to 1.
                if (!values.containsKey(FOLDER_SYNCCHOICE)) {
                    values.put(FOLDER_SYNCCHOICE, 0);
                }

                if (!values.containsKey(FOLDER_VISIBLE)) {
                    values.put(FOLDER_VISIBLE,
                          (values.containsKey(FOLDER_SYNCCHOICE)) ?
                          values.getAsInteger(FOLDER_SYNCCHOICE) : 0);
                }

                rowId = mDB.insert(TABLE_FOLDER, null, values);
                // Account observers are notified right after the insert, and again below if the
                // row id is positive.
                getContext().getContentResolver().notifyChange(CONTENT_URI_ACCOUNT, null);
                break;
            case CATEGORY:
                rowId = mDB.insert(TABLE_CATEGORY, null, values);
                break;
            case COLORS:
                // A color's account comes from the URI query parameters, not from the values. Any
                // account columns in the values are overwritten with the parameters.
                String accountName = uri.getQueryParameter(COLORS_ACCOUNT_NAME);
                String accountType = uri.getQueryParameter(COLORS_ACCOUNT_TYPE);
                String colorIndex = values.getAsString(COLORS_COLOR_KEY);

                if (TextUtils.isEmpty(accountName)
                        || TextUtils.isEmpty(accountType)) {
                    throw new IllegalArgumentException(
                            "Account name and type must be non empty parameters for " + uri);
                }

                if (TextUtils.isEmpty(colorIndex)) {
                    throw new IllegalArgumentException("COLOR_INDEX must be non empty for " + uri);
                }

                if (!values.containsKey(COLORS_COLOR_TYPE)
                        || !values.containsKey(COLORS_COLOR)) {
                    throw new IllegalArgumentException("New colors must contain COLOR_TYPE and COLOR");
                }

                values.put(COLORS_ACCOUNT_NAME, accountName);
                values.put(COLORS_ACCOUNT_TYPE, accountType);

                Cursor c = null;
                try {
                    long colorType = values.getAsLong(COLORS_COLOR_TYPE);
                    // Rejects a second entry with the same account, account type, color type and
                    // index. The exception is caught by the outer handler, so the caller only sees
                    // a null URI.
                    c = getColorByTypeIndex(accountName, accountType, colorType, colorIndex);
                    if (c != null && c.getCount() != 0) {
                        throw new IllegalArgumentException("color type " + colorType
                                + " and index " + colorIndex
                                + " already exists for account and type provided");
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

                rowId = mDB.insert(TABLE_COLORS, null, values);
                break;
            }
        } catch (Exception e) {
            Log.e("TASKS", "INSERT Exception:" + e.getMessage());
            rowId = -1;
        }
        // rowId below zero covers both a failed insert and a caught exception.
        Uri resultUri = null;
        if (rowId > 0) {
            switch (match) {
            case TASKS:
                resultUri = ContentUris.withAppendedId(CONTENT_URI_TASK, rowId);
                break;
            case FOLDERS:
                resultUri = ContentUris.withAppendedId(CONTENT_URI_FOLDER, rowId);
                getContext().getContentResolver().notifyChange(CONTENT_URI_ACCOUNT, null);
                break;
            case CATEGORY:
                resultUri = ContentUris.withAppendedId(CONTENT_URI_CATEGORY, rowId);
                break;
            case COLORS:
                resultUri = ContentUris.withAppendedId(CONTENT_URI_COLORS, rowId);
                break;
            default:
                resultUri = ContentUris.withAppendedId(CONTENT_URI_TASK, rowId);
            }

            // Every successful insert schedules the debounced broadcast, then notifies the new
            // row's URI and the task list URI.
            sendUpdateNotification(rowId, callerIsSyncAdapter);
            getContext().getContentResolver().notifyChange(resultUri, null);
            getContext().getContentResolver().notifyChange(CONTENT_URI_TASKLIST, null);
        } else if (rowId < 0) {
            resultUri = null;
        } else {
            resultUri = uri;
        }
        return resultUri;
    }

    /**
     * The color type is bound as its decimal string; for example, 0 becomes the argument 0.
     */
    private Cursor getColorByTypeIndex(String accountName,
            String accountType, long colorType, String colorIndex) {
        return mDB.query(TABLE_COLORS, COLORS_PROJECTION, COLOR_FULL_SELECTION,
                new String[] { accountName, accountType, Long.toString(colorType), colorIndex },
                null, null, null);
    }

    /**
     * For tasks, it reads the affected rows first to adjust reminders per row, then runs the
     * update, then may broadcast an alarm-notification intent. Folder and category updates are
     * plain, and folder updates also notify account observers. Color updates may change only COLOR
     * and DATA, and they return early, skipping the broadcast and notifications at the end.
     */
    @Override
    protected int updateInTransaction(Uri uri, ContentValues values,
            String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        Log.d(TAG, "[updateInTransaction]");
        int count = 0;
        long taskId = -1;
        int match = sURI_MATCHER.match(uri);
        switch (match) {
        case TASKS_ID:
        case TASKS:
            // Run query to handle related records
            String[] columns = {
                    TASK_ID, TASK_REMINDER, TASK_REMINDERTIME, TASK_DELETED,
                    TASK_NOTIFIED, TASK_LINK_FROM
            };
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(TABLE_TASK);
            Cursor c = null;

            // For a single-task URI, the caller's selection is replaced by an id match, so the
            // pre-query and the later update both touch only that row. For example, tasks/42
            // becomes _id=? with the argument 42.
            if (match == TASKS_ID) {
                taskId = ContentUris.parseId(uri);
                selection = SQL_WHERE_ID;
                selectionArgs = new String[] { String.valueOf(taskId) };
            }
            c = qb.query(mDB, columns, selection, selectionArgs, null, null, null);

            // An explicit TASK_NOTIFIED value in the update takes precedence over each row's
            // stored value. Only the notified value and link-from from the last row visited reach
            // the broadcast check after the update.
            long taskNotified = 0;
            String linkFrom = values.getAsString(TASK_LINK_FROM);
            boolean isNotified = false;
            if (values.getAsInteger(TASK_NOTIFIED) != null) {
                taskNotified = values.getAsInteger(TASK_NOTIFIED);
                isNotified = true;
            }

            // Step through records one by one, executing Reminder operations
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // keep the current task's link-from for the notification check
                    int id = c.getInt(c.getColumnIndexOrThrow(TASK_ID));

                    linkFrom = c.getString(c.getColumnIndexOrThrow(TASK_LINK_FROM));

                    if (!isNotified) {
                        taskNotified = c.getInt(c.getColumnIndexOrThrow(TASK_NOTIFIED));
                    }
                    // Reminder changes happen only when the update carries TASK_DELETED with a
                    // value other than TRUE; without that key, alarms are left alone.
                    // TASK_REMINDER of FALSE clears the alarm. TRUE with a reminder time clears
                    // and then sets it, so an edited time replaces the old one.
                    if (values.getAsInteger(TASK_DELETED) != null
                            && values.getAsInteger(TASK_DELETED) != TRUE) {
                        if (values.getAsInteger(TASK_REMINDER) != null) {
                            // Delete reminder if exists
                            if (values.getAsInteger(TASK_REMINDER) == FALSE) {
                                // Delete previous alarms/notifications
                                if (mReminderManager != null) {
                                    mReminderManager.executeSetTaskReminder(false, getContext(),
                                            values, id);
                                }
                            }
                        }
                        if (values.getAsInteger(TASK_DELETED) != null
                                && values.getAsInteger(TASK_DELETED) != TRUE
                                && values.getAsInteger(TASK_REMINDER) != null
                                && values.getAsInteger(TASK_REMINDER) == TRUE) {
                            if (values.getAsString(TASK_REMINDERTIME) != null) {
                                if (mReminderManager != null) {
                                    // reset reminder
                                    mReminderManager.executeSetTaskReminder(false, getContext(),
                                            values, id);

                                    // set new reminder
                                    mReminderManager.executeSetTaskReminder(true, getContext(),
                                            values, id);
                                }
                            }
                        }
                    }
                    c.moveToNext();
                }
            } catch (Exception e) {
                // A failure while walking the cursor is only logged, and the update still goes
                // ahead.
                Log.e(TAG, "Error occurred while update");
            } finally {
                if (c != null) c.close();
            }

            // for completedhidden
            if (values.getAsInteger(TASK_COMPLETE) != null &&
                  values.getAsInteger(TASK_COMPLETE) == TRUE) {
                values.put(TASK_COMPLETEDHIDDEN,
                        UtilsCommon.toDBFormat(Calendar.getInstance().getTime()));
            }

            try {
                // On an SQLite error it returns -1 at once, skipping the broadcasts and
                // notifications.
                count = mDB.update(TABLE_TASK, values, selection, selectionArgs);
            } catch (SQLiteException e) {
                SqliteWrapper.checkSQLiteException(getContext(), e);
                count = -1;
                return count;
            }

            // Sends the alarm-notification broadcast when the notified flag is TRUE, unless
            // PhoneCall.isCallReminderTasks reports that the link-from value marks a call-reminder
            // task.
            if (taskNotified == TRUE && !PhoneCall.isCallReminderTasks(linkFrom)) {
                Intent intent = new Intent(DefineUtils.ALARM_NOTIFICATION);
                getContext().sendBroadcast(intent);
            }
            break;
        case FOLDERS:
            // A folder _id query parameter becomes an escaped id match, ANDed with the caller's
            // selection.
            String where = appendQueryParametersToSelection(uri, selection);

            try {
                // Keeps FOLDER_VISIBLE in step with FOLDER_SYNCCHOICE whenever the latter is
                // updated.
                if (values.containsKey(FOLDER_SYNCCHOICE)) {
                    values.put(FOLDER_VISIBLE, values.getAsInteger(FOLDER_SYNCCHOICE));
                }
                count = mDB.update(TABLE_FOLDER, values, where, selectionArgs);
            } catch (SQLiteException e) {
                SqliteWrapper.checkSQLiteException(getContext(), e);
                count = -1;
                return count;
            }

            getContext().getContentResolver().notifyChange(CONTENT_URI_ACCOUNT, null);
            break;
        case CATEGORY:
            try {
                count = mDB.update(TABLE_CATEGORY, values, selection, selectionArgs);
            } catch (SQLiteException e) {
                SqliteWrapper.checkSQLiteException(getContext(), e);
                count = -1;
                return count;
            }
            break;
        case COLORS:
            // Counts only the allowed keys whose values convert. Any other key, or an allowed key
            // whose value cannot be read as the expected type, makes the counts differ. For
            // example, color 5 and data x give 2, which equals the size and passes; adding
            // color_type makes the size 3 and throws.
            int valueCount = 0;
            if (values.getAsInteger(COLORS_COLOR) != null) {
                valueCount++;
            }
            if (values.getAsString(COLORS_DATA) != null) {
                valueCount++;
            }
            if (values.size() != valueCount) {
                throw new UnsupportedOperationException(
                        "You may only change the COLOR and DATA columns " + "for an existing Colors entry.");
            }
            // The account filter from the URI is added before the colors are updated.
            selection = appendAccountToSelection(uri, selection, COLORS_ACCOUNT_NAME, COLORS_ACCOUNT_TYPE);
            count = handleUpdateColors(values, selection, selectionArgs);
            return count;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // taskId is the parsed id for tasks/# URIs and -1 for every other URI.
        sendUpdateNotification(taskId, callerIsSyncAdapter);
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(CONTENT_URI_TASKLIST, null);
        return count;
    }

    /**
     * Updates the matching color rows. If a new color value was given, it reads the same rows
     * again and copies each group-type color into FOLDER_COLOR of folders with the same account
     * and color index. Non-group types change only the colors table. It returns the row count from
     * the first update.
     */
    private int handleUpdateColors(ContentValues updateColorValues,
            String selection, String[] selectionArgs) {
        Cursor c = null;
        int result = mDB.update(TABLE_COLORS, updateColorValues, selection, selectionArgs);
        if (updateColorValues.containsKey(COLORS_COLOR)) {
            // At least one Color was updated
            // Update all folders for the Color at the same time
            try {
                c = mDB.query(TABLE_COLORS, COLORS_PROJECTION, selection,
                        selectionArgs, null, null, null);
                if (c == null) {
                    // Nothing to update
                    return result;
                }
                // Reads by position, so this relies on the COLORS_PROJECTION order described by
                // the index constants.
                while (c.moveToNext()) {
                    String colorKey = c.getString(COLORS_COLOR_INDEX_INDEX);
                    String accountName = c.getString(COLORS_ACCOUNT_NAME_INDEX);
                    String accountType = c.getString(COLORS_ACCOUNT_TYPE_INDEX);
                    // 0 is group
                    boolean isGroup = c.getInt(COLORS_COLOR_TYPE_INDEX) == 0;
                    int color = c.getInt(COLORS_COLOR_INDEX);
                    String[] args = new String[] {
                            accountName, accountType, colorKey
                    };
                    ContentValues values = new ContentValues();
                    if (isGroup) {
                        values.put(FOLDER_COLOR, color);
                        mDB.update(TABLE_FOLDER, values, SQL_WHERE_FOLDER_COLOR, args);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * AccountManager calls this with the current accounts on the main thread, because the listener
     * was registered with a null handler, so the cleanup moves to a background thread.
     */
    @Override
    public void onAccountsUpdated(Account[] accounts) {
        Thread thread = new AccountsUpdatedThread(accounts);
        thread.start();
    }

    private class AccountsUpdatedThread extends Thread {
        private Account[] mAccounts;

        AccountsUpdatedThread(Account[] accounts) {
            mAccounts = accounts;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            removeStaleAccounts(mAccounts);
        }
    }

    /**
     * Collects distinct account name and type pairs from the folder table, skipping rows with a
     * null part and the default local account. It deletes the folders and tasks of any pair no
     * longer on the device, all in one transaction. Tasks are removed only for accounts found
     * through folders. Observers and the debounced broadcast fire even when nothing was deleted.
     */
    private void removeStaleAccounts(Account[] accounts) {
        TasksDatabaseHelper dbHelper = TasksDatabaseHelper
                .getInstance(getContext());
        // Opens the database here if onCreate has not set it, since this method can run on the
        // account listener's thread.
        if (mDB == null) {
            mDB = dbHelper.getWritableDatabase();
        }
        if (mDB == null) {
            return;
        }
        HashSet<Account> validAccounts = new HashSet<Account>();
        for (Account account : accounts) {
            // Accounts are rebuilt from name and type, so set membership depends only on those two
            // fields.
            validAccounts.add(new Account(account.name, account.type));
        }
        ArrayList<Account> accountsToDelete = new ArrayList<Account>();
        mDB.beginTransaction();
        Cursor c = null;
        try {
            // Only the folder table is scanned. The loop would also work for another table with
            // the same two column names.
            String[] tablesToCheck = new String[] { TABLE_FOLDER, };

            for (String table : tablesToCheck) {
                String[] columns = { FOLDER_ACCOUNTNAME, FOLDER_ACCOUNTTYPE };
                c = mDB.rawQuery("SELECT DISTINCT " + columns[0] + "," + columns[1] + " FROM " +
                        table,
                        null);
                if (c != null) {
                    while (c.moveToNext()) {
                        if (c.getString(0) == null || c.getString(1) == null) {
                            continue;
                        }

                        // folder account & type can be both 'Phone' and
                        // 'com.lge.sync'.
                        // So, filter one of them.
                        if (TextUtils.equals(c.getString(1), TasksProvider.DEFAULT_CALENDAR_ACCOUNT_NAME) || TextUtils.equals(c.getString(1), TasksProvider.DEFAULT_CALENDAR_ACCOUNT_TYPE)) {
                            continue;
                        }

                        Account currAccount = new Account(c.getString(0), c.getString(1));
                        if (!validAccounts.contains(currAccount)) {
                            accountsToDelete.add(currAccount);
                        }
                    }
                    // Closed and set to null inside the loop, so the finally block does not close
                    // it a second time.
                    c.close();
                    c = null;
                }
            }
            for (Account account : accountsToDelete) {
                Log.d(TAG, "removing date for removed account " + account);
                String[] params = new String[] { account.name, account.type };
                mDB.execSQL(SQL_DELETE_FROM_FOLDER, params);
                mDB.execSQL(SQL_DELETE_FROM_TASKS, params);
            }
            // Marking the transaction successful only after every delete means an exception rolls
            // all the account deletions back together.
            mDB.setTransactionSuccessful();
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
            mDB.endTransaction();
            // Runs in finally, so listeners hear about the account pass even if it throws.
            getContext().getContentResolver().notifyChange(CONTENT_URI_ACCOUNT, null);
            sendUpdateNotification(false);
        }
    }

    /**
     * Gives the superclass the same singleton helper that onCreate uses.
     */
    @Override
    protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        return TasksDatabaseHelper.getInstance(context);
    }

    /**
     * Task deletes go row by row so each task's reminder is cleared. Color deletes return early,
     * skipping the broadcast and notifications.
     */
    @Override
    protected int deleteInTransaction(Uri uri, String selection,
            String[] selectionArgs, boolean callerIsSyncAdapter) {
        Log.d(TAG, "[deleteInTransaction]");
        int match = sURI_MATCHER.match(uri);
        // Starts at -1, so an SQLite error in a folder or category delete, caught before the count
        // is assigned, returns -1.
        int count = -1;
        long taskId = -1;
        switch (match) {
        case TASKS:
            count = deleteTasks(uri, selection, selectionArgs);
            break;
        case TASKS_ID:
            taskId = ContentUris.parseId(uri);
            count = deleteTasksInternal(taskId);
            break;
        case FOLDERS:
            String where = appendQueryParametersToSelection(uri, selection);
            try {
                count = mDB.delete(TABLE_FOLDER, where, selectionArgs);
            } catch (SQLiteException e) {
                SqliteWrapper.checkSQLiteException(getContext(), e);
                return count;
            }
            getContext().getContentResolver().notifyChange(CONTENT_URI_ACCOUNT, null);
            break;
        case CATEGORY:
            try {
                count = mDB.delete(TABLE_CATEGORY, selection, selectionArgs);
            } catch (SQLiteException e) {
                SqliteWrapper.checkSQLiteException(getContext(), e);
                return count;
            }
            break;
        case COLORS:
            selection = appendAccountToSelection(uri, selection, COLORS_ACCOUNT_NAME, COLORS_ACCOUNT_TYPE);
            count = deleteMatchingColors(selection, selectionArgs);
            return count;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        sendUpdateNotification(taskId, callerIsSyncAdapter);
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(CONTENT_URI_TASKLIST, null);
        return count;
    }

    /**
     * Only the first _id parameter is used. For example, with the parameter 7 and the selection
     * fdirty=1, the result is _id='7' AND (fdirty=1). With no parameter, the selection is returned
     * unchanged.
     */
    private String appendQueryParametersToSelection(Uri uri, String selection) {

        List<String> parameters = uri.getQueryParameters(FOLDER_UNIQUE_ID);

        if (parameters.size() >= 1) {
            Log.d(TAG, "parameters.size() : " + parameters.size());
            StringBuilder selectionSb = new StringBuilder(FOLDER_UNIQUE_ID + "=");
            selectionSb.append(DatabaseUtils.sqlEscapeString(parameters.get(0)));

            if (!TextUtils.isEmpty(selection)) {
                selectionSb.append(" AND (");
                selectionSb.append(selection);
                selectionSb.append(')');
            }

            selection = selectionSb.toString();
        }

        return selection;
    }

    /**
     * The URI parameters are always read through QueryParameterUtils.getQueryParameter under
     * COLORS_ACCOUNT_NAME and COLORS_ACCOUNT_TYPE; the given column names are used only in the
     * generated clause. Both must be non-empty. For example, a and b with selection x=1 give
     * account_name='a' AND account_type='b' AND (x=1).
     */
    private String appendAccountToSelection(Uri uri, String selection,
            String accountNameColumn, String accountTypeColumn) {
        final String accountName = QueryParameterUtils.getQueryParameter(uri,
                COLORS_ACCOUNT_NAME);
        final String accountType = QueryParameterUtils.getQueryParameter(uri,
                COLORS_ACCOUNT_TYPE);

        if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
            StringBuilder selectionSb = new StringBuilder(accountNameColumn + "=")
                    .append(DatabaseUtils.sqlEscapeString(accountName)).append(" AND ").append(
                            accountTypeColumn + "=").append(
                            DatabaseUtils.sqlEscapeString(accountType));

            selection = appendSelection(selectionSb, selection);
        }
        return selection;
    }

    /**
     * Wraps the caller's selection in parentheses, so an OR inside it cannot escape the AND with
     * the prefix. An empty selection leaves the prefix alone.
     */
    private String appendSelection(StringBuilder sb, String selection) {
        if (!TextUtils.isEmpty(selection)) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * Throws UnsupportedOperationException before deleting anything if any matching group color is
     * still used by a folder. Otherwise it deletes every matching row and returns that count.
     */
    private int deleteMatchingColors(String selection, String[] selectionArgs) {
        // First, we need to get the Colors for the account
        Cursor c = mDB.query(TABLE_COLORS, COLORS_PROJECTION, selection, selectionArgs,
                null, null, null);
        if (c == null) {
            // Nothing to delete
            return 0;
        }

        // We do this as a read followed by delete because we need to
        // make sure that there are no folders referencing the color
        try {
            Cursor groupCursor = null;
            while (c.moveToNext()) {
                // 0 is group
                String colorKey = c.getString(COLORS_COLOR_INDEX_INDEX);
                String accountName = c.getString(COLORS_ACCOUNT_NAME_INDEX);
                String accountType = c.getString(COLORS_ACCOUNT_TYPE_INDEX);
                boolean isGroup = c.getInt(COLORS_COLOR_TYPE_INDEX) == 0;
                if (isGroup) {
                    try {
                        groupCursor = mDB.query(TABLE_FOLDER, ID_ONLY_FOLDER_PROJECTION,
                                SQL_WHERE_FOLDER_COLOR, new String[] {
                                        accountName, accountType, colorKey
                                }, null, null, null);

                        // continue still runs the finally block, so the folder cursor is closed on
                        // every path.
                        if (groupCursor == null || groupCursor.getCount() == 0) {
                            continue;
                        }
                        throw new UnsupportedOperationException("Cannot delete color " + colorKey
                                + ". Referenced by " + groupCursor.getCount() + " folders.");
                    } finally {
                        if (groupCursor != null) {
                            groupCursor.close();
                        }
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Reached only after every matching group color was found unused, with the same selection
        // as the read above.
        return mDB.delete(TABLE_COLORS, selection, selectionArgs);
    }

    /**
     * Reuses query with the caller's URI to find ids, then deletes each through
     * deleteTasksInternal, so reminders are cleared per task. An error partway through is logged,
     * and the count of tasks already deleted is returned.
     */
    protected int deleteTasks(Uri uri, String userWhere, String[] whereArgs) {
        Log.d(TAG, "[deleteTasks]");
        int count = 0;
        Cursor c = query(uri, TASKS_ONLY_ID_PROJECTION, userWhere,
                whereArgs, null);
        try {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                long taskId = c.getLong(TASK_ID_INDEX);
                count += deleteTasksInternal(taskId);
                c.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error occurred while delete");
        } finally {
            if (c != null) c.close();
        }
        return count;
    }

    /**
     * Looks the task up first; if no row has that id, nothing is deleted and 0 is returned.
     * Otherwise it cancels the reminder, then broadcasts an alarm-notification intent if the task
     * was notified, not marked deleted, and not a call reminder. It then deletes the row; an
     * SQLite error gives -1.
     */
    protected int deleteTasksInternal(long id) {
        Log.d(TAG, "[deleteTasksInternal]");
        int count = 0;
        String[] idStr = {
                String.valueOf(id)
        };
        Cursor cur = mDb.query(TABLE_TASK, TASKS_PROJECTION, SQL_WHERE_ID,
                idStr, null, null, null);
        try {
            if (cur.moveToNext()) {
                // Delete associated alarms & notifications
                int taskID = cur.getInt(TASK_ID_INDEX);
                int taskNotified = cur.getInt(TASK_NOTIFIED_INDEX);
                int taskDeleted = cur.getInt(TASK_DELETED_INDEX);
                String linkFrom = cur.getString(cur.getColumnIndexOrThrow(TASK_LINK_FROM));

                // Only TASK_LINK_FROM is passed in the values used to cancel the reminder.
                ContentValues values = new ContentValues();
                values.put(TASK_LINK_FROM, linkFrom);

                if (mReminderManager != null) {
                    mReminderManager.executeSetTaskReminder(false, getContext(),
                          values, taskID);
                }
                // Check if need to remove from notification bar
                if (taskNotified == TRUE && taskDeleted != TRUE
                        && !PhoneCall.isCallReminderTasks(linkFrom)) {
                    Intent intent = new Intent(DefineUtils.ALARM_NOTIFICATION);
                    getContext().sendBroadcast(intent);
                }

                // Delete the task
                try {
                    count = mDB.delete(TABLE_TASK, SQL_WHERE_ID, idStr);
                } catch (SQLiteException e) {
                    SqliteWrapper.checkSQLiteException(getContext(), e);
                    count = -1;
                }

            }
        } finally {
            cur.close();
        }
        return count;
    }

    /**
     * Empty body. Notifications come from the explicit notifyChange calls in the insert, update
     * and delete paths of this class.
     */
    @Override
    protected void notifyChange(boolean syncToNetwork) {
    }

    /**
     * Reports that no URI needs a network sync.
     */
    @Override
    protected boolean shouldSyncFor(Uri uri) {
        return false;
    }
}
