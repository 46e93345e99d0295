/*
 * Stand-in for the phone maker's backup framework, which is not available outside its phones:
 * the callbacks through which a backup agent reports progress and completion.
 */
package com.lge.bnr.framework;

import com.lge.bnr.model.BNRFailItem;

public interface IBNRFrameworkAPI {
    void setBackupProgress(String packageName, int percent);

    void setRestoreProgress(String packageName, int percent);

    void setBackupComplete(String packageName, BNRFailItem result);
}
