/*
 * Wraps reflective access to Honor's freeform launch API. The constructor first requires
 * DeviceGate, then resolves the freeform mode constant, startActivityOneStep, two capability flags
 * and isResizableApp, throwing if any of them differs from what is expected. As a result, an
 * instance exists only when every check passed. launch() then applies a series of guards before
 * invoking the one-step start with that mode: current user, keyguard, target package,
 * exported/enabled/permission state, launcher presence and resizability.
 */
package io.github.drabera.honor;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/** Launches apps into Honor's native freeform window through reflection. */
final class HonorBridge {
    private final Context context;
    /**
     * Must equal 102 or construction fails; it is passed as the mode argument of every launch
     * call.
     */
    private final int mode;
    private final Method launch;
    private final Method resizable;

    HonorBridge(Context context, ClassLoader loader) throws Exception {
        if (!DeviceGate.matches()) {
            throw new IllegalStateException("固件不在已核对列表，已安全停用");
        }
        this.context = context;
        Class<?> ex = Class.forName("com.hihonor.android.app.ActivityManagerEx", false, loader);
        mode = ex.getField("HW_MULTI_WINDOWING_MODE_FREEFORM").getInt(null);
        if (mode != 102) throw new IllegalStateException("原生窗口模式不匹配");
        launch = ex.getDeclaredMethod("startActivityOneStep",
            Context.class, Intent.class, int.class);
        // The method must be static and void because it is invoked with a null receiver and its
        // result is ignored.
        if (launch.getReturnType() != void.class || !Modifier.isStatic(launch.getModifiers())) {
            throw new NoSuchMethodException("启动签名变动");
        }
        if (!CapabilityFields.readStaticBoolean(ex, "HWMULTIWIN_ENABLED")
            || !CapabilityFields.readStaticBoolean(ex, "IS_HW_MULTIWINDOW_MULTITASK_ONESTEPWIN")) {
            throw new IllegalStateException("系统未开放 OneStep 小窗入口；不回退全屏");
        }
        Class<?> task = Class.forName("com.hihonor.android.app.HwActivityTaskManager", false, loader);
        resizable = task.getDeclaredMethod("isResizableApp", ActivityInfo.class);
        if (resizable.getReturnType() != boolean.class || !Modifier.isStatic(resizable.getModifiers())) {
            throw new NoSuchMethodException("资格签名变动");
        }
    }

    String launch(ComponentName target) throws Exception {
        // Only user 0 is accepted, both as the current user and as this process's user, which is
        // derived from the uid by dividing by the 100000 per-user range; for example, uid 1010123
        // gives user 10 and is refused.
        int user = (int) ActivityManager.class.getDeclaredMethod("getCurrentUser").invoke(null);
        if (user != 0 || android.os.Process.myUid() / 100000 != 0) {
            throw new SecurityException("首版仅允许主用户，拒绝跨用户/工作资料");
        }
        KeyguardManager km = context.getSystemService(KeyguardManager.class);
        if (km == null || km.isKeyguardLocked()) throw new SecurityException("锁屏时不可启动");
        if (target == null || "com.android.systemui".equals(target.getPackageName())
            || target.getPackageName().equals("io.github.drabera.honor")) {
            throw new SecurityException("目标不允许");
        }
        PackageManager pm = context.getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(target);
        // Throws NameNotFoundException for an uninstalled or unknown component, which propagates
        // to the caller.
        ActivityInfo info = pm.getActivityInfo(target, 0);
        // The target must be exported, enabled in an enabled application, and not guarded by a
        // permission.
        if (!info.exported || !info.enabled || !info.applicationInfo.enabled
            || info.permission != null) {
            throw new SecurityException("目标不可公开启动");
        }
        List<ResolveInfo> entries = pm.queryIntentActivities(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(target.getPackageName()), 0);
        // The exact activity must also appear among its package's launcher entries; matching the
        // package alone is not enough.
        boolean onDesktop = false;
        for (ResolveInfo entry : entries) {
            if (info.name.equals(entry.activityInfo.name)
                && info.packageName.equals(entry.activityInfo.packageName)) onDesktop = true;
        }
        if (!onDesktop) throw new SecurityException("目标不是桌面入口");
        // The invoke result is boxed, so a null or false result is both treated as not resizable.
        if (!Boolean.TRUE.equals(resizable.invoke(null, info))) {
            throw new IllegalStateException("系统判定此应用不支持小窗，不强制解锁");
        }
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.invoke(null, context, launcherIntent, mode);
        // The message only reports that the request was sent; the window state is not checked
        // here.
        return "已请求荣耀原生小窗；请目视确认，尚未验证窗口状态";
    }
}
