/*
 * Handles incoming broadcasts on a background thread while a partial wake lock keeps the CPU
 * running. onReceive acquires the lock, calls goAsync so the broadcast stays open after returning,
 * and hands the work to the executor. On boot completed, the worker runs ReminderManager's
 * AsyncAlarmTask to re-register task alarms and waits for it. It then finishes the pending result
 * and releases the lock.
 */
package com.lge.task.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.lge.task.utils.ReminderManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TasksReceiver extends BroadcastReceiver {
    
    private static final String TAG = "TasksReceiver";
    
    /**
     * Created on the first broadcast this instance receives and reused afterwards.
     */
    private PowerManager.WakeLock mWakeLock = null;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "[onReceive] intent = " + intent.toString());      
        
        if (mWakeLock == null) {
            mWakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TasksReceiver_Provider");
            // Reference counting pairs each acquire in onReceive with exactly one release in the
            // worker, so overlapping broadcasts keep the lock held until the last one ends.
            mWakeLock.setReferenceCounted(true);
            Log.d(TAG, "[onReceive] WakeLock new : " + TAG + ", ReferenceCounted = true");
        }
        mWakeLock.acquire();
        Log.d(TAG, "[onReceive] WakeLock acquire : " + TAG);
        final String action = intent.getAction();
        // Must be taken before onReceive returns; the worker's finish call closes it.
        final PendingResult result = goAsync();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "[onReceive] " + action);
                // Any other action only acquires and releases the lock.
                if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
                    ReminderManager reminderManager = new ReminderManager();
                    try {
                        reminderManager.new AsyncAlarmTask(context).execute().get();
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                }
                result.finish();
                mWakeLock.release();
                Log.d(TAG, "[onReceive] WakeLock release : " + TAG + "_Provider");
            }
        });
 
    }
}
