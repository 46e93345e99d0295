/*
 * Stand-in for the phone maker's backup framework, which is not available outside its phones.
 * It starts an agent's backup and restores, hands it a framework that logs progress and the
 * completion item, and keeps one zip archive per package in the app's files folder, each entry
 * named by its file's absolute path.
 */
package com.lge.bnr.framework;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lge.bnr.model.BNRFailItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public abstract class LGBackupAgent {

    private static final String TAG = "LGBackupAgent";

    public static boolean isCancle = false;

    private final Context mContext;

    private final IBNRFrameworkAPI mFramework = new IBNRFrameworkAPI() {
        @Override
        public void setBackupProgress(String packageName, int percent) {
            Log.d(TAG, "backup progress " + packageName + " " + percent);
        }

        @Override
        public void setRestoreProgress(String packageName, int percent) {
            Log.d(TAG, "restore progress " + packageName + " " + percent);
        }

        @Override
        public void setBackupComplete(String packageName, BNRFailItem result) {
            Log.i(TAG, "complete " + packageName + " " + result);
        }
    };

    public LGBackupAgent(Context context, Intent intent) {
        mContext = context;
    }

    public abstract void onBackup(IBNRFrameworkAPI bnr);

    public abstract void onRestore(IBNRFrameworkAPI bnr, int arg1, String arg2, String arg3);

    public abstract void onRestoreOld(IBNRFrameworkAPI bnr, ArrayList<String> filePathList);

    public void startBackup() {
        onBackup(mFramework);
    }

    public void startRestore() {
        // The real framework's extra arguments are unknown here; the agent does not read them.
        onRestore(mFramework, 0, null, null);
    }

    public void startRestoreOld(ArrayList<String> filePathList) {
        onRestoreOld(mFramework, filePathList);
    }

    private File archive(String packageName) {
        return new File(mContext.getFilesDir(), packageName + ".zip");
    }

    public void writeZip(String packageName, ArrayList<File> files, int from, int to)
            throws LGBackupException {
        File archive = archive(packageName);
        archive.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getAbsolutePath()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "writeZip failed", e);
            throw new LGBackupException(LGBackupErrorCode.IO_ERR);
        }
        mFramework.setBackupProgress(packageName, to);
    }

    public ArrayList<String> writeUnzip(String packageName, String directory, int from, int to)
            throws LGBackupException {
        ArrayList<String> paths = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive(packageName)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File out = new File(directory, entry.getName());
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    copy(zip, os);
                }
                paths.add(out.getPath());
            }
        } catch (IOException e) {
            Log.e(TAG, "writeUnzip failed", e);
            throw new LGBackupException(LGBackupErrorCode.IO_ERR);
        }
        mFramework.setRestoreProgress(packageName, to);
        return paths;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }
}
