/*
 * Plays LSPosed's part under Robolectric, and no more: on the gated device it reads
 * assets/xposed_init, instantiates that class and calls handleLoadPackage for SystemUI's package
 * and process, then creates SystemUI's Application and runs its attach and onCreate through the
 * Xposed stand-in, as the phone would. touch() feeds one finger's event to a gesture strategy the
 * way SystemUI's input pipeline calls it.
 */
package io.github.drabera.honor;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public final class ModuleHost {
    static final String SYSTEMUI = "com.android.systemui";

    private ModuleHost() {}

    /** Sets the Build fields to the device and firmware that DeviceGate checks. */
    public static void gate() {
        ShadowBuild.setManufacturer("HONOR");
        ShadowBuild.setModel("PTP-AN00");
        ShadowBuild.setDevice("HNPLP");
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "PTP-AN00 11.0.0.117(SP2C00E117R102P1)");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 37);
    }

    /** Loads the module into SystemUI and returns SystemUI's Application once it is created. */
    public static Application loadSystemUi() throws Throwable {
        Application self = RuntimeEnvironment.getApplication();
        String entry;
        try (InputStream in = self.getAssets().open("xposed_init")) {
            entry = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        IXposedHookLoadPackage module = (IXposedHookLoadPackage)
                Class.forName(entry).getDeclaredConstructor().newInstance();
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = SYSTEMUI;
        param.processName = SYSTEMUI;
        param.classLoader = ModuleHost.class.getClassLoader();
        module.handleLoadPackage(param);

        PackageInfo info = new PackageInfo();
        info.packageName = SYSTEMUI;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SYSTEMUI;
        info.applicationInfo.dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists(SYSTEMUI).toString();
        shadowOf(self.getPackageManager()).installPackage(info);
        Context base = self.createPackageContext(SYSTEMUI, 0);
        Application systemUi = new Application();
        XposedBridge.call(Application.class.getDeclaredMethod("attach", Context.class), systemUi, base);
        XposedBridge.call(Application.class.getDeclaredMethod("onCreate"), systemUi);
        return systemUi;
    }

    /** One finger's touch at screen point (x, y), handed to the strategy's onTouchEvent. */
    public static Object touch(Object strategy, long down, long when, int action, float x, float y)
            throws Throwable {
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        finger.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = x;
        at.y = y;
        at.pressure = 1;
        MotionEvent event = MotionEvent.obtain(down, when, action, 1,
                new MotionEvent.PointerProperties[] {finger}, new MotionEvent.PointerCoords[] {at},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        return XposedBridge.call(strategy.getClass().getDeclaredMethod("onTouchEvent",
                MotionEvent.class), strategy, event);
    }
}
