/*
 * Opens tasks.db, the file the backup agent zips and measures, and creates its four tables:
 * tasks, folders, colours and categories. Every id is AUTOINCREMENT, so a deleted id is never
 * given out again. One instance serves the whole process.
 */
package com.lge.task.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lge.task.backup.TaskBackupAgent;

/**
 * The constructor is private, so getInstance is the only way to obtain an instance.
 */
public class TasksDatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it runs
     * onUpgrade, which as written changes nothing, so existing databases would keep their old
     * tables.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Created on the first getInstance call; TaskTestCase reads and clears this field by
     * reflection under this exact name, so renaming it breaks those tests.
     */
    private static TasksDatabaseHelper sSingleton = null;

    /**
     * Synchronized so two threads arriving before the first instance exists cannot each create a
     * helper.
     */
    public static synchronized TasksDatabaseHelper getInstance(Context context) {
        if (sSingleton == null) {
            // The application context outlives any Activity or Service passed in, so the
            // process-wide helper does not keep a short-lived context alive.
            sSingleton = new TasksDatabaseHelper(context.getApplicationContext());
        }
        return sSingleton;
    }

    private TasksDatabaseHelper(Context context) {
        // Uses the backup agent's file-name constant, so the agent archives the same file this
        // helper opens; the null cursor factory gives default cursors.
        super(context, TaskBackupAgent.DBFILE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist. Integer flag columns default to 0,
        // so a task inserted without TASK_DELETED reads 0, as insertedTaskIsReadBack checks; dates
        // are TEXT, written in the tests with UtilsCommon.toDBFormat.
        db.execSQL("CREATE TABLE " + TasksProvider.TABLE_TASK + " ("
                + TasksProvider.TASK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TasksProvider.TASK_SUBJECT + " TEXT,"
                + TasksProvider.TASK_PRIORITY + " INTEGER DEFAULT 0,"
                + TasksProvider.TASK_STARTDATE + " TEXT,"
                + TasksProvider.TASK_DUEDATE + " TEXT,"
                + TasksProvider.TASK_DATECOMPLETED + " TEXT,"
                + TasksProvider.TASK_REMINDER + " INTEGER DEFAULT 0,"
                + TasksProvider.TASK_REMINDERTIME + " TEXT,"
                + TasksProvider.TASK_PRIVATE + " INTEGER DEFAULT 0,"
                + TasksProvider.TASK_REPETITION + " TEXT,"
                + TasksProvider.TASK_DESCRIPTION + " TEXT,"
                + TasksProvider.TASK_ITEMID + " TEXT,"
                + TasksProvider.TASK_FOLDERID + " TEXT,"
                + TasksProvider.TASK_DST_FOLDERID + " TEXT,"
                + TasksProvider.TASK_ACCOUNTNAME + " TEXT,"
                + TasksProvider.TASK_ACCOUNTTYPE + " TEXT,"
                + TasksProvider.TASK_DIRTY + " INTEGER DEFAULT 0,"
                + TasksProvider.TASK_DELETED + " INTEGER DEFAULT 0,"
                + TasksProvider.TASK_BODYSIZE + " INTEGER DEFAULT 0,"
                + TasksProvider.TASK_BODYTRUNCATED + " INTEGER DEFAULT 0,"
                + TasksProvider.TASK_ISRECURRING + " INTEGER DEFAULT 0,"
                + TasksProvider.TASK_RTF + " TEXT,"
                + TasksProvider.TASK_SENSITIVITY + " INTEGER DEFAULT 0,"
                + TasksProvider.TASK_UTCDUEDATE + " TEXT,"
                + TasksProvider.TASK_UTCSTARTDATE + " TEXT,"
                + TasksProvider.TASK_COMPLETE + " INTEGER DEFAULT 0,"
                + TasksProvider.TASK_DEADOCCUR + " INTEGER DEFAULT 0,"
                + TasksProvider.TASK_REGENERATE + " INTEGER DEFAULT 0,"
                + TasksProvider.TASK_NOTIFIED + " INTEGER DEFAULT 0,"
                + TasksProvider.TASK_RECURRENCE_START + " TEXT,"
                + TasksProvider.TASK_COMPLETEDHIDDEN + " TEXT,"
                + TasksProvider.TASK_LINK_1 + " TEXT,"
                + TasksProvider.TASK_LINK_2 + " TEXT,"
                + TasksProvider.TASK_LINK_3 + " TEXT,"
                + TasksProvider.TASK_LINK_FROM + " TEXT,"
                + TasksProvider.TASK_CREATED_TIME + " TEXT,"
                + TasksProvider.TASK_UPDATED_TIME + " TEXT);");

        // Tasks refer to a folder through the TEXT column TASK_FOLDERID matched against
        // FOLDER_SERVER_ID, not against this integer id. FOLDER_COLOR has no default, so an unset
        // colour reads as NULL.
        db.execSQL("CREATE TABLE " + TasksProvider.TABLE_FOLDER + " ("
                + TasksProvider.FOLDER_UNIQUE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TasksProvider.FOLDER_ACCOUNTNAME + " TEXT,"
                + TasksProvider.FOLDER_PARENT_ID + " TEXT,"
                + TasksProvider.FOLDER_SERVER_ID + " TEXT,"
                + TasksProvider.FOLDER_DISPLAY_NAME + " TEXT,"
                + TasksProvider.FOLDER_DIRTY + " INTEGER DEFAULT 0,"
                + TasksProvider.FOLDER_TOBE_SYNCED + " INTEGER DEFAULT 0,"
                + TasksProvider.FOLDER_ACCOUNTTYPE + " TEXT,"
                + TasksProvider.FOLDER_SYNCCHOICE + " INTEGER DEFAULT 0,"
                + TasksProvider.FOLDER_VISIBLE + " INTEGER DEFAULT 0,"
                + TasksProvider.FOLDER_SYNC_KEY + " TEXT,"
                + TasksProvider.FOLDER_COLOR + " INTEGER,"
                + TasksProvider.FOLDER_COLOR_KEY + " TEXT);");

        // Every column except the id and COLORS_DATA is NOT NULL, so SQLite rejects a row that
        // lacks an account name, account type, colour type, key or colour.
        db.execSQL("CREATE TABLE " + TasksProvider.TABLE_COLORS + " ("
                + TasksProvider.COLORS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TasksProvider.COLORS_ACCOUNT_NAME + " TEXT NOT NULL,"
                + TasksProvider.COLORS_ACCOUNT_TYPE + " TEXT NOT NULL,"
                + TasksProvider.COLORS_DATA + " TEXT,"
                + TasksProvider.COLORS_COLOR_TYPE + " INTEGER NOT NULL,"
                + TasksProvider.COLORS_COLOR_KEY + " TEXT NOT NULL,"
                + TasksProvider.COLORS_COLOR + " INTEGER NOT NULL);");

        // CATEGORY_TASK_ID carries no foreign-key constraint, so SQLite does not check it against
        // the tasks table.
        db.execSQL("CREATE TABLE " + TasksProvider.TABLE_CATEGORY + " ("
                + TasksProvider.CATEGORY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TasksProvider.CATEGORY_ACCOUNTNAME + " TEXT,"
                + TasksProvider.CATEGORY_CATEGORYNAME + " TEXT,"
                + TasksProvider.CATEGORY_TASK_ID + " INTEGER);");
    }

    /**
     * SQLiteOpenHelper calls this only when DATABASE_VERSION is higher than the version recorded
     * in the file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
