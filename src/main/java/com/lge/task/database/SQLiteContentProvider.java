/*
 * A ContentProvider over one SQLite database. insert, update and delete each run their
 * *InTransaction counterpart inside one transaction on the writable database, which they leave
 * in mDb, and call notifyChange after a change. A URI carrying caller_is_syncadapter=true marks
 * the call as coming from a sync adapter.
 */
package com.lge.task.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Subclasses supply the helper and the work of each write; query and getType stay abstract from
 * ContentProvider, so each concrete provider still implements them.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    private static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    /**
     * Set only in onCreate, which the platform runs before any insert, update or delete reaches
     * inTransaction.
     */
    private SQLiteOpenHelper mOpenHelper;

    /**
     * Reassigned to the writable database at the start of every write so the *InTransaction
     * methods can use it; it keeps that value after the transaction ends.
     */
    protected SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // Only the helper is fetched here; the database file is opened at the first write, in
        // inTransaction.
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values,
            boolean callerIsSyncAdapter);

    protected abstract int updateInTransaction(Uri uri, ContentValues values,
            String selection, String[] selectionArgs, boolean callerIsSyncAdapter);

    protected abstract int deleteInTransaction(Uri uri, String selection,
            String[] selectionArgs, boolean callerIsSyncAdapter);

    protected abstract void notifyChange(boolean syncToNetwork);

    protected abstract boolean shouldSyncFor(Uri uri);

    /**
     * Lets the three writes share one transaction wrapper, which hands in the sync-adapter flag
     * read from the URI.
     */
    private interface Work<T> {
        T run(boolean callerIsSyncAdapter);
    }

    /**
     * If work throws, setTransactionSuccessful is skipped and endTransaction in finally rolls the
     * writes back before the exception reaches the caller.
     */
    private <T> T inTransaction(Uri uri, Work<T> work) {
        boolean callerIsSyncAdapter =
                QueryParameterUtils.readBooleanQueryParameter(uri, CALLER_IS_SYNCADAPTER, false);
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            T result = work.run(callerIsSyncAdapter);
            mDb.setTransactionSuccessful();
            return result;
        } finally {
            mDb.endTransaction();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = inTransaction(uri,
                callerIsSyncAdapter -> insertInTransaction(uri, values, callerIsSyncAdapter));
        // Runs after inTransaction has committed; a null URI means nothing was inserted, so
        // listeners are not told.
        if (result != null) {
            notifyChange(shouldSyncFor(uri));
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = inTransaction(uri, callerIsSyncAdapter -> updateInTransaction(uri, values,
                selection, selectionArgs, callerIsSyncAdapter));
        // A count of 0, such as an update whose selection matches no row, sends no notification.
        if (count > 0) {
            notifyChange(shouldSyncFor(uri));
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = inTransaction(uri, callerIsSyncAdapter -> deleteInTransaction(uri,
                selection, selectionArgs, callerIsSyncAdapter));
        if (count > 0) {
            notifyChange(shouldSyncFor(uri));
        }
        return count;
    }
}
