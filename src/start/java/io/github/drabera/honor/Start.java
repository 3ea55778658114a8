/*
 * The README's start: loads the module into SystemUI through ModuleHost, opens MainActivity with a
 * few launchable apps installed, turns the corner on and picks two favourites from the screen,
 * then swipes from the bottom-right corner into the bottom strategy stand-in and lifts over the
 * first app. Screenshots go to target/start/settings.png and target/start/fan.png.
 */
package io.github.drabera.honor;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.android.systemui.navigationbar.hngesture.GestureNavBottomStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes the screenshots hold real drawing; the tall xhdpi screen (density 2)
 * leaves room for the settings list and the fan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Package and label pairs; install() turns each into an activity named package + ".Main".
     */
    static final String[][] APPS = {
            {"com.example.notes", "Notes"}, {"com.example.camera", "Camera"},
            {"com.example.mail", "Mail"}, {"com.example.maps", "Maps"}};

    /**
     * Exported, in the launcher category and resizeable together form the case the launch guards
     * accept; ModuleTest changes one flag at a time to get each refusal.
     */
    static void install(String pkg, String name) {
        install(pkg, name, true, true, ActivityInfo.RESIZE_MODE_RESIZEABLE);
    }

    static void install(String pkg, String name, boolean exported, boolean launcher, int resizeMode) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = pkg + ".Main";
        info.exported = exported;
        info.resizeMode = resizeMode;
        info.nonLocalizedLabel = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = name;
        pm.addOrUpdateActivity(info);
        // MAIN always, LAUNCHER only on request; without it the activity is not a launcher entry.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        if (launcher) filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(new ComponentName(pkg, info.name), filter);
    }

    /**
     * The view must already be laid out, since createBitmap throws on a width or height of zero.
     */
    static void shoot(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/start on the first run, before the file is opened.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + new File(path).getAbsolutePath());
    }

    /**
     * Runs every main-looper task that is due now without moving the clock forward.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Searches depth-first in child order and returns the first match, or null when the tree has
     * none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Clicks only the first matching view, then runs what the click posted.
     */
    static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // findViewsWithText matches any part of the text, so this keeps only labels that start
            // with the text.
            if (!((android.widget.TextView) view).getText().toString().startsWith(text)) continue;
            // A label may not be clickable itself, so the click goes to its nearest clickable
            // ancestor; a view without one is skipped.
            while (view != null && !view.isClickable()) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view != null) {
                view.performClick();
                break;
            }
        }
        idle();
    }

    /** Lets the worker thread finish the catalog and icons, then runs what it posted. */
    static void settle() throws InterruptedException {
        // Fifty rounds of 20 ms give the worker about one second of real time, and each round runs
        // whatever it has posted by then.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test public void start() throws Throwable {
        ModuleHost.gate();
        for (String[] app : APPS) install(app[0], app[1]);
        Application systemUi = ModuleHost.loadSystemUi();
        // setup() carries the activity through creation, resume and first layout, so the decor
        // view has a size for shoot().
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // Waits before the first shot so the list shows the installed apps with their icons.
        settle();
        shoot(decor, "target/start/settings.png");

        // The user turns the corner on and taps two apps of the list into the favourites.
        tap(decor, "开启角落");
        ListView list = find(decor, ListView.class);
        for (int row = 0; row < 2; row++) {
            // Positions are offset by the header count, so rows 0 and 1 are the first two apps.
            list.performItemClick(null, list.getHeaderViewsCount() + row, row);
            idle();
        }

        // A swipe from the bottom-right corner, fed to the bottom strategy stand-in.
        GestureNavBottomStrategy strategy = new GestureNavBottomStrategy();
        WindowManager wm = systemUi.getSystemService(WindowManager.class);
        // Bounds are in pixels: 360dp × 1400dp at density 2 gives 720 × 2800, so the finger lands
        // at (712, 2792), 8 px inside the corner, then moves to (640, 2720).
        float w = wm.getCurrentWindowMetrics().getBounds().width();
        float h = wm.getCurrentWindowMetrics().getBounds().height();
        long down = SystemClock.uptimeMillis();
        ModuleHost.touch(strategy, down, down, MotionEvent.ACTION_DOWN, w - 8, h - 8);
        idle();
        ModuleHost.touch(strategy, down, down + 16, MotionEvent.ACTION_MOVE, w - 80, h - 80);
        idle();
        ShadowWindowManagerImpl windows = org.robolectric.shadow.api.Shadow.extract(wm);
        // The fan is taken to be the window added last.
        View fan = windows.getViews().get(windows.getViews().size() - 1);
        // The finger moves over the first slot, where the host draws it, and lifts there.
        int[] at = new int[2];
        fan.getLocationOnScreen(at);
        float density = fan.getResources().getDisplayMetrics().density;
        // Works out where slot 0 is drawn: the radius is 188dp, capped at 57% of the fan's width;
        // at density 2 that is 376 px unless the fan is narrower than about 660 px.
        float radius = Math.min(188 * density, fan.getWidth() * .57f);
        // The centre sits 14dp in from the fan's bottom-right corner, and the slot's angle is in
        // degrees, converted here, measured up and to the left from that centre.
        double angle = Math.toRadians(FanGeometry.angle(0, 2));
        float x = at[0] + fan.getWidth() - 14 * density - radius * (float) Math.cos(angle);
        float y = at[1] + fan.getHeight() - 14 * density - radius * (float) Math.sin(angle);
        // Advances the clock 300 ms so that tasks posted with a delay while the fan opened run
        // before the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ModuleHost.touch(strategy, down, down + 320, MotionEvent.ACTION_MOVE, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        settle();
        // Taken while the finger is still down over the slot, before the lift.
        shoot(fan, "target/start/fan.png");
        ModuleHost.touch(strategy, down, down + 640, MotionEvent.ACTION_UP, x, y);
        idle();
        // Both lines print results without asserting anything: how many events went on to
        // SystemUI's own handling, and which activity the lift started, if any.
        System.out.println("native touches seen by SystemUI: " + strategy.nativeEvents);
        System.out.println("started: " + shadowOf(systemUi).getNextStartedActivity());
    }
}
