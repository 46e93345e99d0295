/*
 * Service that does nothing; binding always returns null, so nothing can bind to it.
 */
package com.lge.task.database;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EmptyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
