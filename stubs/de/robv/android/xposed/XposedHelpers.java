/*
 * Stand-in for the Xposed API, which the phone's LSPosed provides at run time: hooks a method that
 * the class itself declares, found by its parameter types, with the callback as the last argument.
 */
package de.robv.android.xposed;

import java.lang.reflect.Method;

public final class XposedHelpers {
    private XposedHelpers() {}

    public static XC_MethodHook.Unhook findAndHookMethod(Class<?> type, String name,
            Object... parameterTypesAndCallback) {
        int count = parameterTypesAndCallback.length - 1;
        Class<?>[] types = new Class<?>[count];
        for (int i = 0; i < count; i++) types[i] = (Class<?>) parameterTypesAndCallback[i];
        try {
            Method method = type.getDeclaredMethod(name, types);
            return XposedBridge.hookMethod(method,
                    (XC_MethodHook) parameterTypesAndCallback[count]);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(type.getName() + "#" + name);
        }
    }
}
