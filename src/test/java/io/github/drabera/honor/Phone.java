/*
 * Test fixture: each boot is a new SystemUI process on the gated device, with the module loaded
 * through Hook by ModuleHost, and apps installed as the start installs them.
 */
package io.github.drabera.honor;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.robv.android.xposed.XposedBridge;

import java.util.ArrayList;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
        return ModuleHost.loadSystemUi();
    }

    static SharedPreferences prefs(Context systemUi) { return Favorites.prefs(systemUi); }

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
