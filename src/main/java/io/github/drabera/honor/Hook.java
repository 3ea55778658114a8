/*
 * Xposed entry point that acts only in SystemUI's own process and only when DeviceGate matches. It
 * installs SmartTheme immediately, logging a failure and carrying on. It then hooks
 * Application.attach. After attach, it hooks the onCreate found for the concrete application
 * class. After that onCreate, it builds a Runtime from the application and SystemUI's class loader
 * and registers it. The static installed flag is set only after a successful register, so
 * registration succeeds at most once per process.
 */
package io.github.drabera.honor;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;

/** Xposed entry point for the SystemUI process: theme hook and command registration. */
public final class Hook implements IXposedHookLoadPackage {
    private static boolean installed;

    /**
     * Walks up from the concrete class because an Application subclass may not declare onCreate
     * itself; the first declared no-argument onCreate is used.
     */
    private static Method findOnCreate(Class<?> type) {
        while (type != null) {
            try {
                return type.getDeclaredMethod("onCreate");
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new IllegalStateException("Application lifecycle missing");
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
        // Both names must match, so other processes that load the SystemUI package are ignored.
        if (!"com.android.systemui".equals(lpparam.packageName)
            || !"com.android.systemui".equals(lpparam.processName)) return;
        XposedBridge.log("HonorFreeform: loaded SystemUI sdk=" + Build.VERSION.SDK_INT
            + " gate=" + DeviceGate.matches());
        if (!DeviceGate.matches()) return;
        try{ SmartTheme.install(lpparam.classLoader); }
        catch(Throwable t){ XposedBridge.log("HonorFreeform: smart theme install failed"); }
        // The parameter type Context selects attach(Context), followed by the callback.
        XposedHelpers.findAndHookMethod(Application.class, "attach",
                Context.class,
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam attachParam) {
                        final Application app = (Application) attachParam.thisObject;
                        // The concrete application class is only known once attach has run, which
                        // is why onCreate is hooked from inside this callback.
                        XposedBridge.hookMethod(findOnCreate(app.getClass()), new XC_MethodHook() {
                            @Override protected void afterHookedMethod(MethodHookParam createParam) {
                                // Reacts only for the same application instance that was attached;
                                // because installed stays false after a failure, a later matching
                                // onCreate would try again.
                                if (installed || createParam.thisObject != app) return;
                                try {
                                    Runtime runtime = new Runtime(app, lpparam.classLoader);
                                    runtime.register();
                                    installed = true;
                                    XposedBridge.log("HonorFreeform: command receiver registered");
                                } catch (Throwable t) {
                                    XposedBridge.log("HonorFreeform: initialization failed");
                                    XposedBridge.log(t);
                                }
                            }
                        });
                    }
                });
    }
}
