/*
 * Stand-in for Honor's framework class on the phone: the one-step freeform start, which here
 * starts the activity in the host with the platform's freeform launch mode.
 */
package com.hihonor.android.app;

import android.app.ActivityOptions;
import android.app.WindowConfiguration;
import android.content.Context;
import android.content.Intent;

public final class ActivityManagerEx {
    public static final int HW_MULTI_WINDOWING_MODE_FREEFORM = 102;
    public static boolean HWMULTIWIN_ENABLED = true;
    public static boolean IS_HW_MULTIWINDOW_MULTITASK_ONESTEPWIN = true;

    private ActivityManagerEx() {}

    public static void startActivityOneStep(Context context, Intent intent, int mode) {
        ActivityOptions options = ActivityOptions.makeBasic();
        if (mode == HW_MULTI_WINDOWING_MODE_FREEFORM) {
            options.setLaunchWindowingMode(WindowConfiguration.WINDOWING_MODE_FREEFORM);
        }
        context.startActivity(intent, options.toBundle());
    }
}
