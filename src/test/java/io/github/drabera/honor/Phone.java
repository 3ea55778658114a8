/*
 * Test fixture: each boot is a new SystemUI process on the gated device, with the module loaded
 * through Hook by ModuleHost, and apps installed as the start installs them.
 */
package io.github.drabera.honor;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.systemui.navigationbar.hngesture.GestureNavBottomStrategy;

import de.robv.android.xposed.XposedBridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

final class Phone {
    static final String[] NAMES = {"Notes", "Camera", "Mail", "Maps", "Clock", "Files", "Music",
            "Photos", "Radio", "Store", "Tasks", "Video"};

    static String app(int i) {
        String pkg = "com.example." + NAMES[i].toLowerCase();
        return pkg + "/" + pkg + ".Main";
    }

    static void install(int apps) {
        for (int i = 0; i < apps; i++) {
            Start.install("com.example." + NAMES[i].toLowerCase(), NAMES[i]);
        }
    }

    /** A fresh SystemUI process: the statics a process restart clears, then the module's load. */
    static Application boot() throws Throwable {
        ReflectionHelpers.setStaticField(Hook.class, "installed", false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(XposedBridge.class, "HOOKS")).clear();
        ReflectionHelpers.setStaticField(SmartTheme.class, "seen", null);
        ModuleHost.gate();
        Application systemUi = ModuleHost.loadSystemUi();
        // SystemUI has been up a while before anyone swipes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return systemUi;
    }

    /** Sends one command as MainActivity does and returns {result text, result extras}. */
    static Object[] command(String op, Bundle extras) {
        Intent intent = new Intent(MainActivity.ACTION).setPackage(ModuleHost.SYSTEMUI).putExtra("op", op);
        if (extras != null) intent.putExtras(extras);
        Object[] reply = new Object[2];
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                reply[0] = getResultData();
                reply[1] = getResultExtras(false);
            }
        }, null, 0, null, null);
        Start.idle();
        return reply;
    }

    /** One finger on SystemUI's bottom gesture strategy, as the input pipeline hands it on. */
    static final class Swipe {
        final GestureNavBottomStrategy strategy = new GestureNavBottomStrategy();
        final WindowManager wm;
        final float width, height;
        final long down = SystemClock.uptimeMillis();
        long when = down;
        float x, y;

        Swipe(Context systemUi) {
            wm = systemUi.getSystemService(WindowManager.class);
            width = wm.getCurrentWindowMetrics().getBounds().width();
            height = wm.getCurrentWindowMetrics().getBounds().height();
        }

        Swipe to(int action, float x, float y) throws Throwable {
            ModuleHost.touch(strategy, down, when += 16, action, x, y);
            Start.idle();
            this.x = x;
            this.y = y;
            return this;
        }

        Swipe lift() throws Throwable { return to(MotionEvent.ACTION_UP, x, y); }

        /** Down in the corner, then past the trigger distance. */
        Swipe open() throws Throwable {
            return to(MotionEvent.ACTION_DOWN, width - 8, height - 8).to(MotionEvent.ACTION_MOVE, width - 80, height - 80);
        }

        Swipe pause() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            when += 300;
            return this;
        }

        /** The topmost overlay window of the given type, or null. */
        <T extends View> T window(Class<T> type) {
            List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
            return views.isEmpty() ? null : Start.find(views.get(views.size() - 1), type);
        }

        /** Moves onto slot index of count, at the given share of the fan's radius, as the fan draws it. */
        Swipe over(int index, int count, float share) throws Throwable {
            View fan = window(FanMenuView.class);
            int[] at = new int[2];
            fan.getLocationOnScreen(at);
            float density = fan.getResources().getDisplayMetrics().density;
            float radius = Math.min(188 * density, fan.getWidth() * .57f) * share;
            double angle = Math.toRadians(FanGeometry.angle(index, count));
            return to(MotionEvent.ACTION_MOVE,
                    at[0] + fan.getWidth() - 14 * density - radius * (float) Math.cos(angle),
                    at[1] + fan.getHeight() - 14 * density - radius * (float) Math.sin(angle));
        }
    }

    static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (view.isShown()) return true;
        return false;
    }

    static String textOf(View root, String start) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, start, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : ((TextView) found.get(0)).getText().toString();
    }
}
