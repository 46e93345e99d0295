/*
 * Constants for call-reminder tasks, plus a check on where a task was linked from.
 */
package com.lge.task.utils;

import android.text.TextUtils;

public class PhoneCall {
    public static final String PHONE_CALL_VOICE = "voicecall";
    public static final String PHONE_CALL_VIDEO = "videocall";
    public static final String ACTION_PHONE_CALL_ALARM = "com.lge.task.receiver.phonecallalarm";

    /**
     * True only when linkfrom is exactly "voicecall" or "videocall"; null or empty gives false.
     */
    public static boolean isCallReminderTasks(String linkfrom) {
        return !TextUtils.isEmpty(linkfrom) && (PHONE_CALL_VOICE.equals(linkfrom) || PHONE_CALL_VIDEO
                .equals(linkfrom));
    }
}
