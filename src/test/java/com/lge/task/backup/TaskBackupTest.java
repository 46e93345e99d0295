/*
 * Drives the backup agent with the framework's broadcasts and checks what it leaves behind: QUERY
 * is answered with the database file's size, and REQUEST_TASK with BNR_MODE 1 archives the
 * database, 2 restores it and 3 media-scans the listed old files. Each run waits for the agent's
 * log line starting with "complete" and reads the failCode at its end. The restore tests show the
 * Phone account's folders and tasks returning to the backup while another account's later task
 * stays, and a refused restore leaving every row as it was.
 */
package com.lge.task.backup;

import static com.lge.task.database.TasksProvider.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.lge.bnr.framework.LGBackupErrorCode;
import com.lge.task.TaskTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TaskBackupTest extends TaskTestCase {

    private static final String REQUEST = "com.lge.bnr.intent.action.REQUEST_TASK";

    /**
     * Takes the first "complete" line logged under the agent's tag; run clears the log first, so
     * an earlier run's line is never picked up.
     */
    private static Optional<String> completion() {
        return ShadowLog.getLogsForTag("LGBackupAgent").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("complete")).findFirst();
    }

    /** Sends the framework's request and returns the completion item the agent reports. */
    private String run(Intent request) {
        ShadowLog.clear();
        app.sendBroadcast(request);
        // Delivers the broadcast on the main looper; await then polls up to 20 seconds for the
        // completion line.
        idle(0);
        await(() -> completion().isPresent());
        return completion().get();
    }

    private String run(int mode) {
        return run(new Intent(REQUEST).putExtra("BNR_MODE", mode));
    }

    private File database() {
        return app.getDatabasePath(TaskBackupAgent.DBFILE_NAME);
    }

    /** Where the framework's stand-in keeps this package's backup. */
    private File archive() {
        return new File(app.getFilesDir(), "com.lge.task.zip");
    }

    private void insertFolderAndTask(String account, String type, String serverId, String subject) {
        insert(CONTENT_URI_FOLDER, FOLDER_ACCOUNTNAME, account, FOLDER_ACCOUNTTYPE, type,
                FOLDER_SERVER_ID, serverId, FOLDER_DISPLAY_NAME, subject);
        insert(CONTENT_URI_TASK, TASK_ACCOUNTNAME, account, TASK_FOLDERID, serverId, TASK_SUBJECT, subject);
    }

    @Test
    public void queryIsAnsweredWithTheDatabaseSize() {
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "a");
        app.sendBroadcast(new Intent("com.lge.bnr.intent.action.QUERY"));
        idle(0);
        Intent answer = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.lge.bnr.REPONSE".equals(i.getAction())).findFirst().get();
        assertEquals("com.lge.task", answer.getStringExtra("sPackageName"));
        // The reported size must equal the file's length, and the inserted task ensures the file
        // exists and is non-empty.
        assertEquals(database().length(), answer.getLongExtra("BackupSize", -1));
        assertTrue(database().length() > 0);
    }

    @Test
    public void backupArchivesTheDatabaseWithItsRows() throws Exception {
        insert(CONTENT_URI_TASK, TASK_SUBJECT, "kept");
        assertTrue(run(1).endsWith("failCode=0}"));
        File copy = new File(app.getCacheDir(), "copy.db");
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive().toPath()))) {
            ZipEntry entry = zip.getNextEntry();
            // The single entry is named by the database's absolute path; the failed-restore test
            // builds its archive the same way.
            assertEquals(database().getAbsolutePath(), entry.getName());
            // Files.copy reads the zip stream only to the end of the current entry, giving a
            // standalone database file.
            Files.copy(zip, copy.toPath());
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT tsubject FROM taskTable", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("kept", c.getString(0));
        } finally {
            db.close();
        }
    }

    /** Backs up, then changes the phone account's folders and tasks and another account's. */
    private void backUpAndChange() {
        insertFolderAndTask("Phone", "com.lge.sync", "0", "local");
        insertFolderAndTask("Phone", "com.lge.sync", "7", "second");
        insertFolderAndTask("a@x", "com.x", "0", "mail");
        // The backup holds three folders and tasks; the changes after it delete the Phone folder
        // "second", rename the Phone task "local" and add a task for a@x.
        run(1);
        resolver.delete(CONTENT_URI_FOLDER, "fdisplayname='second'", null);
        resolver.update(CONTENT_URI_TASK, values(TASK_SUBJECT, "changed"), "tsubject='local'", null);
        insert(CONTENT_URI_TASK, TASK_ACCOUNTNAME, "a@x", TASK_SUBJECT, "new mail");
    }

    @Test
    public void restoreBringsBackThePhoneAccountsFoldersAndTasks() {
        // Registers enough available space on the data directory for restore to go ahead; the
        // memory-full test registers none.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        backUpAndChange();
        assertTrue(run(2).endsWith("failCode=0}"));
        assertEquals(asList("Phone:local", "Phone:second", "a@x:mail"),
                rows(CONTENT_URI_FOLDER, null, FOLDER_ACCOUNTNAME, FOLDER_DISPLAY_NAME));
        // The folder with _id 1 is "local" again, so restore keeps the backed-up row ids.
        assertEquals(asList("local"), rows(CONTENT_URI_FOLDER, "_id=1", FOLDER_DISPLAY_NAME));
        // "second" and "local" come back for Phone, while the a@x task added after the backup is
        // kept.
        assertEquals(asList("Phone:local", "Phone:second", "a@x:mail", "a@x:new mail"),
                rows(CONTENT_URI_TASK, null, TASK_ACCOUNTNAME, TASK_SUBJECT));
        // The file at this relative path, the backup directory plus the database's absolute path,
        // does not exist after restore.
        assertFalse(new File("data/data/com.lge.task/backup" + database().getAbsolutePath()).exists());
    }

    @Test
    public void restoreChangesNothingWhenTheDataPartitionIsFull() {
        backUpAndChange();
        // No StatFs stats are registered here, which the agent treats as a full data partition;
        // the tasks still show the changes made after the backup.
        assertTrue(run(2).endsWith("failCode=" + LGBackupErrorCode.ETC_MEMORY_FULL.value() + "}"));
        assertEquals(asList("Phone:changed", "Phone:second", "a@x:mail", "a@x:new mail"),
                rows(CONTENT_URI_TASK, null, TASK_ACCOUNTNAME, TASK_SUBJECT));
    }

    @Test
    public void restoreWithoutAUsableBackupReportsAFailureAndChangesNothing() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        insert(CONTENT_URI_TASK, TASK_ACCOUNTNAME, "Phone", TASK_SUBJECT, "mine");
        // No archive exists yet, so this first restore must fail.
        assertFalse(run(2).endsWith("failCode=0}"));

        // A backup whose database holds no task tables.
        File other = new File(app.getCacheDir(), "other.db");
        SQLiteDatabase.openOrCreateDatabase(other, null).close();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive().toPath()))) {
            zip.putNextEntry(new ZipEntry(database().getAbsolutePath()));
            Files.copy(other.toPath(), zip);
        }
        // Restoring a database without the task tables reports DB_TRANSACTION_ERR, and "mine" is
        // still the only task.
        assertTrue(run(2).endsWith("failCode=" + LGBackupErrorCode.DB_TRANSACTION_ERR.value() + "}"));
        assertEquals(asList("mine"), rows(CONTENT_URI_TASK, null, TASK_SUBJECT));
    }

    @Test
    public void oldRestoreScansTheListedFiles() {
        ArrayList<String> files = new ArrayList<String>(asList("/sdcard/a.vcs", "/sdcard/b.vcs"));
        assertTrue(run(new Intent(REQUEST).putExtra("BNR_MODE", 3).putStringArrayListExtra("OLD_FILELIST", files))
                .contains("com.lge.task"));
        // Every listed path, and no other, was handed to the media scanner.
        assertEquals(new HashSet<String>(files), ShadowMediaScannerConnection.getSavedPaths());
    }
}
