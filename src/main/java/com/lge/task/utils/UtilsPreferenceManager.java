/*
 * Reads the task notification switch from a named shared-preferences file, treating an unset
 * switch as enabled.
 */
package com.lge.task.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UtilsPreferenceManager {
    
    public static final String PREF_NAME = "task_preference";
    public static final String KEY_NOTIFICATION = "checkbox_notification";
    
    private Context mContext;
    
    public UtilsPreferenceManager(Context context) {
        mContext = context;
    }
    
    public boolean isNotificationsEnabled() {
        return getSharedPreferences().getBoolean(KEY_NOTIFICATION, true);
    }

    /**
     * The preferences are fetched anew on every call, in multi-process mode, so a value written by
     * another process can be seen.
     */
    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
    }
}
