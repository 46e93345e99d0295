/*
 * Stand-in for the phone maker's backup framework: the failure codes an agent reports.
 */
package com.lge.bnr.framework;

public enum LGBackupErrorCode {
    DB_TRANSACTION_ERR(1),
    ETC_MEMORY_FULL(2),
    IO_ERR(3);

    private final int mValue;

    LGBackupErrorCode(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
