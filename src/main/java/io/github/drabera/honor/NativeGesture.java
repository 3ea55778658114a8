/*
 * Hooks the onTouchEvent method of SystemUI gesture-navigation strategy classes through Xposed and
 * hands gestures that start in the bottom-right corner to a CornerHost. A down is admitted only
 * while enabled, and only for one finger on the default display, inside a corner heat_dp wide, and
 * when the host allows it. The hooked instance, down time and device id then identify the owned
 * gesture. Each of its events is copied to the host on the main thread, and the native method is
 * skipped by forcing a true result.
 */
package io.github.drabera.honor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Method;

/** Owns whole vendor gestures only after their down is accepted and bars native input. */
final class NativeGesture {
    private static final String BASE =
            "com.android.systemui.navigationbar.hngesture.GestureNavBaseStrategy";
    private static final String BOTTOM =
            "com.android.systemui.navigationbar.hngesture.GestureNavBottomStrategy";

    private final Context context;
    private final CornerHost host;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Object owner;
    private long downTime;
    private int deviceId;
    private boolean owning;
    private boolean enabled;
    /**
     * Diagnostic counters reported by stats and zeroed by enable.
     */
    long received, admitted, processed, errors;

    NativeGesture(Context context, ClassLoader loader, CornerHost host) throws Exception {
        this.context = context;
        this.host = host;
        prefs = context.getSharedPreferences("honor_freeform", Context.MODE_PRIVATE);
        XC_MethodHook.Unhook base = null;
        // Each class is hooked on its own; construction fails only when neither hook installs.
        try { base = hook(loader, BASE); } catch (Throwable t) {
            XposedBridge.log("HonorFreeform: base strategy unavailable: " + t.getClass().getSimpleName());
        }
        XC_MethodHook.Unhook bottom = null;
        try { bottom = hook(loader, BOTTOM); } catch (Throwable t) {
            XposedBridge.log("HonorFreeform: bottom strategy unavailable: " + t.getClass().getSimpleName());
        }
        if (base == null && bottom == null) throw new IllegalStateException("no gesture strategy hook installed");
    }

    private XC_MethodHook.Unhook hook(ClassLoader loader, String name) throws Exception {
        // Passing false to forName loads the class without running its static initialisers.
        Method m = Class.forName(name, false, loader)
                .getDeclaredMethod("onTouchEvent", MotionEvent.class);
        // The hook supplies the return value through setResult(true), so only a boolean method is
        // accepted.
        if (m.getReturnType() != boolean.class)
            throw new NoSuchMethodException(name + " return type");
        // With the highest Xposed priority this before-callback runs ahead of other hooks on the
        // method.
        return XposedBridge.hookMethod(m, new XC_MethodHook(XC_MethodHook.PRIORITY_HIGHEST) {
            @Override
            protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
                MotionEvent event = (MotionEvent) param.args[0];
                int action = event.getActionMasked();
                try {
                    if (action == MotionEvent.ACTION_DOWN) {
                        received++;
                        // A new down ends any gesture still owned, for example when its UP was
                        // never seen, and cancels the host.
                        if (owning) { host.cancel(); owning = false; }
                        if (!enabled) return;
                        if (event.getPointerCount() != 1 || event.getDisplayId() != Display.DEFAULT_DISPLAY)
                            return;
                        int tool = event.getToolType(0);
                        if (tool != MotionEvent.TOOL_TYPE_FINGER) return;
                        float dp = prefs.getInt("heat_dp", 48);
                        WindowManager wm = context.getSystemService(WindowManager.class);
                        if (wm == null) return;
                        DisplayMetrics metrics = new DisplayMetrics();
                        // Uses the real metrics, covering the full panel, because the check
                        // compares raw screen coordinates.
                        wm.getDefaultDisplay().getRealMetrics(metrics);
                        // only a down inside the bottom-right corner region is taken over
                        if (!NativeCornerState.admits(event.getRawX(), event.getRawY(), metrics.widthPixels,
                                metrics.heightPixels, dp * metrics.density)) return;
                        if (!host.allowed()) return;
                        admitted++;
                        owner = param.thisObject;
                        downTime = event.getDownTime();
                        deviceId = event.getDeviceId();
                        owning = true;
                    }
                    // Events that are not part of the owned gesture, including those reaching the
                    // other strategy instance, fall through to native handling.
                    if (!owning || owner != param.thisObject || downTime != event.getDownTime()
                            || deviceId != event.getDeviceId()) return;
                    // handle a copy on the main thread; the copy is recycled afterwards
                    MotionEvent copy = MotionEvent.obtain(event);
                    main.post(() -> {
                        try {
                            // enabled is checked again when the post runs, since disable may
                            // happen between posting and running.
                            if (enabled) {
                                processed++;
                                host.nativeTouch(copy);
                            } else {
                                host.cancel();
                            }
                        } catch (Throwable t) {
                            errors++;
                            host.cancel();
                        } finally {
                            copy.recycle();
                        }
                    });
                    // setResult before the original runs skips the native handler and returns true
                    // to its caller.
                    param.setResult(true);
                    // Ownership ends only after the UP or CANCEL has been posted, so the host
                    // still receives the final event.
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        owning = false; owner = null;
                    }
                } catch (Throwable t) {
                    errors++;
                    host.cancel();
                    // An error during an owned gesture still keeps the event from the native
                    // handler.
                    if (owning) param.setResult(true);
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        owning = false; owner = null;
                    }
                    XposedBridge.log("HonorFreeform native gesture error");
                    XposedBridge.log(t);
                }
            }
        });
    }

    void enable() { enabled = true; received = processed = admitted = errors = 0; }
    /**
     * Does not clear owning, so the rest of a gesture in progress stays consumed; each posted
     * event sees enabled false and cancels the host.
     */
    void disable() { enabled = false; host.cancel(); }
    /**
     * Formats the four counters, followed by a marker when the entry is off.
     */
    String stats() { return "手势事件=" + received + " 接纳=" + admitted
            + " 处理=" + processed + " 异常=" + errors + (enabled ? "" : "（入口关闭）"); }
}
