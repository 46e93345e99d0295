/*
 * Backs up the tasks database by zipping its file, and restores it by unzipping the archive and
 * copying folder and task rows from the unzipped database into the tasks content provider.
 * onBackup, onRestore and onRestoreOld report progress through the bnr callback and end by passing
 * a BNRFailItem, with the package name, version and, for the first two, a fail code, to
 * setBackupComplete. Restore runs in a fixed order: prune non-Phone rows in the unzipped copy,
 * delete existing Phone rows from the provider, insert folders, then tasks, in pages of 100 rows,
 * then move the Phone folder to _id 1.
 */
package com.lge.task.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.util.Log;

import com.lge.bnr.framework.IBNRFrameworkAPI;
import com.lge.bnr.framework.LGBackupAgent;
import com.lge.bnr.framework.LGBackupErrorCode;
import com.lge.bnr.framework.LGBackupException;
import com.lge.bnr.framework.LGBackupMediaScanner;
import com.lge.bnr.model.BNRFailItem;
import com.lge.task.database.TasksProvider;
import com.lge.task.utils.UtilsCommon;

import java.io.File;
import java.util.ArrayList;

public class TaskBackupAgent extends LGBackupAgent {

    /**
     * Package name of the context, used as the key in every progress and completion call.
     */
    public String             mpkgName;
    private Context           mContext                 = null;
    /**
     * Page size for bulkInsert: a 250-row table is read as pages of 100, 100 and 50 rows, and the
     * fourth query, at OFFSET 300, returns no rows and ends the loop.
     */
    private static final int  SUB_QUERY_COUNT          = 100;

    public TaskBackupAgent(Context context, Intent intent) {
        super(context, intent);
        this.mContext = context;
        this.mpkgName = this.mContext.getPackageName();
    }

    public void onBackupCancel(IBNRFrameworkAPI bnr) {
        Log.v(TAG, "onBackupCancel");
        // isCancle is a static field, so setting it here is seen by every agent instance in the
        // process.
        LGBackupAgent.isCancle = true;
    }

    public void onBackup(IBNRFrameworkAPI bnr) {
        Log.v(TAG, "onBackup");
        BNRFailItem fail = new BNRFailItem();
        try {
            bnr.setBackupProgress(mpkgName, 0);

            bnr.setBackupProgress(mpkgName, 20);

            // zip backup file
            ArrayList<File> lFileList = new ArrayList<File>();
            // Only the database file itself, resolved by getDatabasePath from DBFILE_NAME, goes
            // into the archive.
            lFileList.add(this.mContext.getDatabasePath(DBFILE_NAME));
            // The 20 and 80 passed here lie between the progress values reported before (20) and
            // after (81) the zip.
            writeZip(mpkgName, lFileList, 20, 80);

            bnr.setBackupProgress(mpkgName, 81);
            bnr.setBackupProgress(mpkgName, 100);
            // Fail code 0 marks success; the catch below overwrites it with the exception's error
            // code value instead.
            fail.setFailCode(0);
        } catch (LGBackupException e) {
            Log.v(TAG, "Backup Exception = " + e.getErrorCode().value(), e);
            fail.setFailCode(e.getErrorCode().value());
        } finally {
            // Runs on success and after an LGBackupException, so the framework gets a completion
            // call either way; a failed version lookup is only logged and leaves the version
            // fields unset.
            fail.setPackageNm(mpkgName);
            PackageManager pm = mContext.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(mpkgName, 0);
                fail.setPackageVersion(pi.versionName);
                fail.setPackageVersionCode(pi.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                Log.v(TAG, "Backup Exception = NameNotFoundException");
            }
            bnr.setBackupComplete(mpkgName, fail);
        }
    }

    /**
     * The low-memory check comes before the database is opened, so nothing is opened or changed
     * when it throws ETC_MEMORY_FULL.
     */
    private void restoreInternal(String path, IBNRFrameworkAPI bnr) throws LGBackupException {
        SQLiteDatabase orgDB = null;
        if (UtilsCommon.isLowMemory()) {
            Log.i(TAG, "Low memory can not start LGBackup restore");
            throw new LGBackupException(LGBackupErrorCode.ETC_MEMORY_FULL);
        }

        try {
            // Opens the unzipped file read-write; the two deletes that follow change only this
            // copy, not the live database.
            orgDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            // Drops rows of every account except Phone from the copy, so bulkInsert copies only
            // Phone folders and tasks.
            orgDB.delete(FOLDER_TABLE, "faccountname <> 'Phone'", null);
            orgDB.delete(TASK_TABLE, "taccountname <> 'Phone'", null);
            // Existing Phone rows are removed from the provider first, so the inserted backup rows
            // replace them instead of sitting beside them.
            deletePreviousData();
            
            // Folders go in before tasks; progress is held at 61 during folder inserts and at 70
            // during task inserts.
            bulkInsert(orgDB, TasksProvider.CONTENT_URI_FOLDER, FOLDER_TABLE, FOLDER_COLUMNS, bnr, 61);
            bnr.setRestoreProgress(mpkgName, 70);
            
            bulkInsert(orgDB, TasksProvider.CONTENT_URI_TASK, TASK_TABLE, TASK_COLUMNS, bnr, 70);
            bnr.setRestoreProgress(mpkgName, 90);
            
            setPhoneAccountAsFirst();
            
        } catch (SQLiteCantOpenDatabaseException e) {
            Log.v(TAG, "doesn't exist db file : " + path);
            throw new LGBackupException(LGBackupErrorCode.DB_TRANSACTION_ERR);
        } catch (SQLiteException e) {
            Log.e(TAG, " SQLiteException ", e);
            // If checkSQLiteException rethrows, the error becomes DB_TRANSACTION_ERR; if it
            // returns normally, the error is reported as ETC_MEMORY_FULL.
            try {
                SqliteWrapper.checkSQLiteException(this.mContext, e);
            } catch (SQLiteException ex) {
                throw new LGBackupException(LGBackupErrorCode.DB_TRANSACTION_ERR);
            }
            throw new LGBackupException(LGBackupErrorCode.ETC_MEMORY_FULL);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, " ************Pacakge not found************ ");
            throw new LGBackupException(LGBackupErrorCode.DB_TRANSACTION_ERR);
        } finally {
            // Closes the copy on every path, including after an LGBackupException has been thrown
            // above.
            if (orgDB != null) {
                orgDB.close();
            }
        }
    }

    // moves the local phone folder to _id 1
	private void setPhoneAccountAsFirst() {
		// Any folder already holding _id 1 is deleted first, so the update below can give that id
		// to the Phone folder; if no folder matches the where clause, the update changes nothing.
		ContentResolver contRes = mContext.getContentResolver();
		// delete the record has the _id
		contRes.delete(TasksProvider.CONTENT_URI_FOLDER, "_id = 1", null);
		
		ContentValues values = new ContentValues();
	    values.put("_id",1L);

	    String where = "fserverid = 0 and\n" + "faccountname = 'Phone' and\n" + "faccounttype = 'com.lge.sync'";
	    contRes.update(TasksProvider.CONTENT_URI_FOLDER, values, where, null);
    }

    /**
     * Copies every row of tableName in origin into the provider at uri, page by page: each page is
     * read with LIMIT and OFFSET, copied into ContentValues, its cursor closed, and each row then
     * inserted on its own; the loop stops at the first empty page or null cursor, and the progress
     * argument is reported unchanged after each insert.
     */
    private void bulkInsert(SQLiteDatabase origin, Uri uri, String tableName, String column, IBNRFrameworkAPI bnr, int progress) {

        final ContentResolver current = this.mContext.getContentResolver();

        ContentValues[] cvis = null;
        boolean successState = true;

        // i is the page index, so the OFFSET is 100 times i: 0, 100, 200 and so on.
        for (int i = 0; successState; ++i) {
            // query
            String sql = "SELECT " + column + " FROM " + tableName +
                    " LIMIT " + SUB_QUERY_COUNT +
                    " OFFSET " + SUB_QUERY_COUNT * i + ";";
            Cursor cursor = null;
            try {
                cursor = origin.rawQuery(sql, null);
                if (null != cursor && cursor.getCount() > 0) {
                    cvis = new ContentValues[cursor.getCount()];
                    cursor.moveToFirst();
                    for (int k = 0; k < cursor.getCount(); ++k) {
                        cvis[k] = new ContentValues();
                        cursorRowToContentValues(cursor, cvis[k]);
                        cursor.moveToNext();
                    }
                    // Closed here and set to null so the finally block does not close it a second
                    // time.
                    cursor.close();
                    cursor = null;

                    for (ContentValues ci : cvis) {
                        // let the provider assign a new id
                        ci.remove("_id");
                        current.insert(uri, ci);
                        // round progress
                        bnr.setRestoreProgress(mpkgName, progress);
                    }

                } else {
                    // An empty or null result means all rows have been read, which ends the for
                    // loop.
                    successState = false;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Deletes the Phone account's folders and tasks through the provider, leaving rows of other
     * accounts in place.
     */
    private void deletePreviousData() {
        final ContentResolver current = this.mContext.getContentResolver();
        String folderWhere = "faccountname = 'Phone'";
        String taskWhere = "taccountname = 'Phone'";
        SqliteWrapper.delete(mContext, current, TasksProvider.CONTENT_URI_FOLDER, folderWhere, null);
        SqliteWrapper.delete(mContext, current, TasksProvider.CONTENT_URI_TASK, taskWhere, null);
    }

    /**
     * Each column of the current row is stored under its own name according to its SQLite type:
     * NULL columns are left out of values, float columns are stored as their string form, integers
     * as long and blobs as byte arrays.
     */
    private final void cursorRowToContentValues(Cursor cursor, ContentValues values) {
        String[] columnNames = cursor.getColumnNames();
        String columnName;
        for (int i = 0; i < columnNames.length; ++i) {
            columnName = columnNames[i];
            int index = cursor.getColumnIndex(columnName);
            switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_NULL:
                // don't put anything in the content values
                break;
            case Cursor.FIELD_TYPE_FLOAT:
            case Cursor.FIELD_TYPE_STRING:
                values.put(columnName, cursor.getString(index));
                break;
            case Cursor.FIELD_TYPE_BLOB:
                values.put(columnName, cursor.getBlob(index));
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                values.put(columnName, cursor.getLong(index));
                break;
            }
        }
    }

    public void onRestore(IBNRFrameworkAPI bnr, int arg1, String arg2, String arg3) {
        Log.v(TAG, "onRestore");

        BNRFailItem fail = new BNRFailItem();

        try {
            // 1 restore file
            ArrayList<String> unzippedFilePathList = writeUnzip(mpkgName, TEMP_DIRECTORY, 0, 60);
            LGBackupMediaScanner bms = new LGBackupMediaScanner(mContext, unzippedFilePathList);
            bms.runMediaScan();

            // view unzipped file path
            for (String path : unzippedFilePathList) {
                Log.d(TAG, "unzipped   = " + path);
            }

            bnr.setRestoreProgress(mpkgName, 61);

            String dbRestorePath = null;
            // The first unzipped path is taken as the database; with an empty list the code falls
            // back to TEMP_FILE.
            if (!unzippedFilePathList.isEmpty()) {
                dbRestorePath = unzippedFilePathList.get(0);
            } else {
                dbRestorePath = TEMP_FILE;
            }

            // 2. restore internal db
            restoreInternal(dbRestorePath, bnr);

            bnr.setRestoreProgress(mpkgName, 90);
            bnr.setRestoreProgress(mpkgName, 91);

            // delete restore temp file
            File file = new File(dbRestorePath);
            // The temp database is deleted only when restoreInternal returns normally; the result
            // of delete is not checked.
            file.delete();

            bnr.setRestoreProgress(mpkgName, 100);
            fail.setFailCode(0);

        } catch (LGBackupException e) {
            Log.v(TAG, "Restore Exception = " + e.getErrorCode().value(), e);
            fail.setFailCode(e.getErrorCode().value());
        } finally {
            // Same completion reporting as onBackup, through setBackupComplete, on success and on
            // LGBackupException.
            fail.setPackageNm(mpkgName);
            PackageManager pm = mContext.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(mpkgName, 0);
                fail.setPackageVersion(pi.versionName);
                fail.setPackageVersionCode(pi.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                Log.v(TAG, "Backup Exception = NameNotFoundException");
            }
            bnr.setBackupComplete(mpkgName, fail);
        }

    }

    /**
     * Only scans the given files and reports progress 60 and then 100; no fail code is set before
     * setBackupComplete.
     */
    public void onRestoreOld(IBNRFrameworkAPI bnr, ArrayList<String> filePathList) {

        BNRFailItem fail = new BNRFailItem();

        Log.v(TAG, "filePathList " + filePathList);

        LGBackupMediaScanner bms = new LGBackupMediaScanner(mContext, filePathList);
        bms.runMediaScan();

        bnr.setRestoreProgress(mpkgName, 60);
        bnr.setRestoreProgress(mpkgName, 100);

        fail.setPackageNm(mpkgName);
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(mpkgName, 0);
            fail.setPackageVersion(pi.versionName);
            fail.setPackageVersionCode(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.v(TAG, "Backup Exception = NameNotFoundException");
        }
        bnr.setBackupComplete(mpkgName, fail);
    }

    /**
     * A path with quotes is parsed as quoted names, so the input "/a b" "/c" gives /a b and /c;
     * otherwise it is split on single spaces, so /a /b gives /a and /b; each entry is then
     * expanded by getOnlyFileList.
     */
    public ArrayList<File> getFileListInDirectory(String pPath) {
        ArrayList<File> arrFileList = new ArrayList<File>();

        String[] sFileList;
        if (pPath.contains("\"")) { // multi selection
            sFileList = pPath.trim().substring(1, pPath.trim().length() - 1).split("\" \"");
        } else {
            sFileList = pPath.trim().split(" ");
        }

        for (int i = 0; i < sFileList.length; ++i) {
            arrFileList.addAll(getOnlyFileList(sFileList[i]));
        }

        return arrFileList;
    }

    /**
     * Returns every plain file under pPath, recursing into subdirectories; directories themselves
     * are never added, and a path that does not exist yields an empty list.
     */
    public ArrayList<File> getOnlyFileList(String pPath) {
        ArrayList<File> onlyFileList = new ArrayList<File>();
        
        File fRoot = new File(pPath);
        
        File[] fileList = fRoot.listFiles();
        
        // a plain file has no listing
        if (null == fileList) {
            if (fRoot.isFile()) {
                onlyFileList.add(fRoot);
            }
        } else {
            for (File f : fileList) {
                if (f.isDirectory()) {
                    onlyFileList.addAll(getOnlyFileList(f.getAbsolutePath())); // recurse into subdirectories
                } else {
                    onlyFileList.add(f);
                }
            }
        }
        return onlyFileList;
    }

    /**
     * Unzip target for restore; TEMP_FILE appends the database's own path and file name beneath
     * it.
     */
    private static final String TEMP_DIRECTORY  = "data/data/com.lge.task/backup";
    private static final String TEMP_FILE       = TEMP_DIRECTORY + "/data/data/com.lge.task/databases/" + TaskBackupAgent.DBFILE_NAME;

    private static final String TASK_TABLE      = "taskTable";
    /**
     * The order of the names does not matter, because cursorRowToContentValues keys each value by
     * column name; _id is selected but removed before insert.
     */
    private static final String TASK_COLUMNS    = "_id, tsubject, tpriority, tstartdate, tduedate,"
            + "tdatecompleted, treminder, tremindertime, tprivate, trepetition, tdescription,"
            + "titemid, tfolderid, tdstfolderid, taccountname, taccounttype, tdirty, tdeleted,"
            + "tbodysize, tbodytruncated, tisrecurring, trtf, tsensitivity, tutcduedate, tutcstartdate, "
            + "tcomplete, tdeadoccur, tregenerate, tnotified, trecurrencestart,"
            + "tcompletedhidden, tlink1, tlink2, tlink3, tlinkfrom, tcreatedTime,"
            + "tupdatedTime";

    private static final String FOLDER_TABLE    = "folderTable";
    /**
     * Every column stored in the backup's folder table is copied.
     */
    private static final String FOLDER_COLUMNS  = "*";

    private static final String TAG             = "LGBackup";

    /**
     * Also read by TaskBackupReceiver to report the database size.
     */
    public static final String DBFILE_NAME      = "tasks.db";
}
