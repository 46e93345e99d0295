/*
 * Stand-in for the phone maker's backup framework: hands restored files to Android's media
 * scanner.
 */
package com.lge.bnr.framework;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.util.ArrayList;

public class LGBackupMediaScanner {

    private final Context mContext;
    private final ArrayList<String> mPaths;

    public LGBackupMediaScanner(Context context, ArrayList<String> paths) {
        mContext = context;
        mPaths = paths;
    }

    public void runMediaScan() {
        MediaScannerConnection.scanFile(mContext, mPaths.toArray(new String[0]), null, null);
    }
}
