/*
 * Stand-in for the Xposed API, which the phone's LSPosed provides at run time: a callback around a
 * hooked method. Higher priorities run their before-callback first and their after-callback last.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {
    public static final int PRIORITY_DEFAULT = 50;
    public static final int PRIORITY_HIGHEST = 10000;
    final int priority;

    public XC_MethodHook() { this(PRIORITY_DEFAULT); }

    public XC_MethodHook(int priority) { this.priority = priority; }

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        Object result;
        Throwable throwable;
        boolean returnEarly;

        public Object getResult() { return result; }

        /** Before the original runs, this skips it and answers with the given result. */
        public void setResult(Object result) {
            this.result = result;
            throwable = null;
            returnEarly = true;
        }
    }

    public final class Unhook {
        final Member method;

        Unhook(Member method) { this.method = method; }
    }
}
