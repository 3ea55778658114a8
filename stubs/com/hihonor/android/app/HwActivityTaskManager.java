/*
 * Stand-in for Honor's framework class on the phone: answers freeform eligibility from the
 * activity's own resize mode.
 */
package com.hihonor.android.app;

import android.content.pm.ActivityInfo;

public final class HwActivityTaskManager {
    private HwActivityTaskManager() {}

    public static boolean isResizableApp(ActivityInfo info) {
        return ActivityInfo.isResizeableMode(info.resizeMode);
    }
}
