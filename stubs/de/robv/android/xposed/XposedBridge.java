/*
 * Stand-in for the Xposed API, which the phone's LSPosed provides at run time. Hooks are recorded
 * per method; call() plays the part of the phone calling a hooked method: the before-callbacks
 * run by priority, a result set by one of them skips the original, else the original runs, then
 * the after-callbacks of those that ran, in reverse.
 */
package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new HashMap<>();

    private XposedBridge() {}

    public static void log(String text) { System.out.println("[Xposed] " + text); }

    public static void log(Throwable error) {
        System.out.print("[Xposed] ");
        error.printStackTrace(System.out);
    }

    public static synchronized XC_MethodHook.Unhook hookMethod(Member method, XC_MethodHook callback) {
        List<XC_MethodHook> list = HOOKS.computeIfAbsent(method, m -> new ArrayList<>());
        int at = 0;
        while (at < list.size() && list.get(at).priority >= callback.priority) at++;
        list.add(at, callback);
        return callback.new Unhook(method);
    }

    private static synchronized XC_MethodHook[] hooks(Member method) {
        List<XC_MethodHook> list = HOOKS.get(method);
        return list == null ? new XC_MethodHook[0] : list.toArray(new XC_MethodHook[0]);
    }

    /** Calls a method the way the phone does once it is hooked. */
    public static Object call(Method method, Object thisObject, Object... args) throws Throwable {
        XC_MethodHook[] hooks = hooks(method);
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        int ran = 0;
        while (ran < hooks.length && !param.returnEarly) hooks[ran++].beforeHookedMethod(param);
        if (!param.returnEarly) {
            try {
                method.setAccessible(true);
                param.result = method.invoke(thisObject, param.args);
            } catch (InvocationTargetException e) {
                param.throwable = e.getCause();
            }
        }
        while (ran > 0) hooks[--ran].afterHookedMethod(param);
        if (param.throwable != null) throw param.throwable;
        return param.result;
    }
}
