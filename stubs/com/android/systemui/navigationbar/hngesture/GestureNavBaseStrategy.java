/*
 * Stand-in for SystemUI's gesture-navigation strategy on the phone: its native handling only
 * counts the touches that reach it. Touches are fed through XposedBridge.call, as the phone's
 * input pipeline would call the hooked method.
 */
package com.android.systemui.navigationbar.hngesture;

import android.view.MotionEvent;

public class GestureNavBaseStrategy {
    /** Touches that native handling received. */
    public int nativeEvents;

    public boolean onTouchEvent(MotionEvent event) {
        nativeEvents++;
        return true;
    }
}
