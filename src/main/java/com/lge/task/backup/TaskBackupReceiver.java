/*
 * Receives backup framework broadcasts. A QUERY action is answered with a broadcast carrying the
 * current size of the tasks database file. A REQUEST_TASK action starts a backup when BNR_MODE is
 * 1, or a restore when it is 2 or 3, each on a new thread. Each worker builds its own
 * TaskBackupAgent from the application context and the received intent.
 */
package com.lge.task.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class TaskBackupReceiver extends BroadcastReceiver {

    private static final String TAG = "LGBackup";

    public void onReceive(Context context, Intent intent) {

        Log.v(TAG, "receiver ~~~~~~~~~~~~~~~~" + intent.getAction());

        String action = intent.getAction();

        // backup task db size
        File dbFile = context.getDatabasePath(TaskBackupAgent.DBFILE_NAME);
        long size = 0;
        if (dbFile.exists()) {
            size = dbFile.length();
        }
        Log.v(TAG, "task db file size=" + size);

        if (intent.getAction().equals("com.lge.bnr.intent.action.QUERY")) {
            // notify backup db size to BNR Framework
            Intent i = new Intent();
            i.setAction("com.lge.bnr.REPONSE");
            i.putExtra("sPackageName", context.getPackageName());
            i.putExtra("BackupSize", size);
            context.sendBroadcast(i);
            return;
        } else if ("com.lge.bnr.intent.action.REQUEST_TASK".equals(action)) {
            // case start backup
            int bnrMode = intent.getExtras().getInt("BNR_MODE");

            if (bnrMode == 1) {
                // The application context is used because the worker keeps running after onReceive
                // returns.
                BackupThread backup = new BackupThread(context.getApplicationContext(), intent);
                new Thread(backup).start();
                return;
                // case start restore
            } else if ((bnrMode == 2) || (bnrMode == 3)) {
                RestoreThread restore = new RestoreThread(context.getApplicationContext(), intent);
                new Thread(restore).start();
                return;
            }
        }
    }

    class BackupThread implements Runnable {

        private Context           mContext = null;
        private Intent            mIntent;
        private TaskBackupAgent   bnr;

        public BackupThread(Context context, Intent intent) {
            mContext = context;
            mIntent = intent;
        }

        public void run() {
            bnr = new TaskBackupAgent(mContext, mIntent);
            bnr.startBackup();
        }
    }

    class RestoreThread implements Runnable {

        private Context                mContext = null;
        private Intent                 mIntent;
        private TaskBackupAgent        bnr;

        public RestoreThread(Context context, Intent intent) {
            mContext = context;
            mIntent = intent;
        }

        public void run() {
            bnr = new TaskBackupAgent(mContext, mIntent);

            // Mode 2 runs startRestore; any other mode, in practice 3, runs startRestoreOld with
            // the OLD_FILELIST paths.
            int mode = mIntent.getIntExtra("BNR_MODE", 2); // defaults to new restore
            ArrayList<String> filePathList = mIntent
                    .getStringArrayListExtra("OLD_FILELIST");

            if (2 == mode) {
                // start new restore
                bnr.startRestore();
            } else {
                // start old restore
                bnr.startRestoreOld(filePathList);
            }
        }
    }
}
