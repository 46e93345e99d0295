/*
 * Stand-in for the phone maker's backup framework: a backup or restore failure with its code.
 */
package com.lge.bnr.framework;

public class LGBackupException extends Exception {

    private final LGBackupErrorCode mErrorCode;

    public LGBackupException(LGBackupErrorCode errorCode) {
        super(errorCode.name());
        mErrorCode = errorCode;
    }

    public LGBackupErrorCode getErrorCode() {
        return mErrorCode;
    }
}
