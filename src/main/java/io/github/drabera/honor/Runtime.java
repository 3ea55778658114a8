/*
 * The module's side inside SystemUI. It builds one CornerHost, one NativeGesture over it and one
 * HonorBridge; a part that can't be built is remembered for probe and the rest still runs.
 * register() listens for MainActivity's commands, for screen off (collapses the menu, the corner
 * stays on) and for a user switch (turns the corner off), and turns the corner back on when it
 * was on before SystemUI restarted. Every reply carries the result text and a snapshot of the
 * saved state, all kept in SystemUI's "honor_freeform" preferences through Favorites.
 */
package io.github.drabera.honor;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import de.robv.android.xposed.XposedBridge;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the corner host unconditionally, while gesture and bridge are built separately and stay
 * null when their constructors throw; the matching error field then keeps the cause for probe and
 * for the reply texts.
 */
final class Runtime {
    private final Context context;
    private final SharedPreferences prefs;
    private final CornerHost host;
    /**
     * Null when NativeGesture's constructor threw; corner(), probe and snapshot() each check it
     * before use.
     */
    private NativeGesture gesture;
    /**
     * Null when HonorBridge's constructor threw; both launch paths then answer with bridgeError
     * instead.
     */
    private HonorBridge bridge;
    private Throwable gestureError;
    private Throwable bridgeError;
    /** Text of the last failure reported by the corner, shown by probe. */
    private String lastFailure = "";

    Runtime(Application app, ClassLoader loader) {
        context = app;
        prefs = Favorites.prefs(app);
        host = new CornerHost(app, new CornerHost.Actions() {
            // A missing KeyguardManager counts as locked, so the corner acts only when the service
            // exists and reports the keyguard unlocked.
            @Override public boolean unlocked() {
                KeyguardManager km = context.getSystemService(KeyguardManager.class);
                return km != null && !km.isKeyguardLocked();
            }

            // Called by the corner host with the picked component; every failure, including a
            // missing bridge, goes to failure() instead of being thrown back into the host's touch
            // handling.
            @Override public void launch(ComponentName component) {
                try {
                    // bridgeError is passed as the cause so the stack trace logged by failure()
                    // shows why the bridge was never built.
                    if (bridge == null) throw new IllegalStateException("小窗接口不可用", bridgeError);
                    bridge.launch(component);
                } catch (Throwable t) {
                    failure(t);
                }
            }

            @Override public void failure(Throwable error) {
                // Each failure overwrites the text, so probe shows only the latest one;
                // String.valueOf gives the exception's class name and message.
                lastFailure = String.valueOf(error);
                XposedBridge.log("HonorFreeform: corner failure");
                XposedBridge.log(error);
            }
        });
        // The gesture takes the host, so the host must exist first; separate try blocks mean a
        // failure in one part leaves the other part built.
        try { gesture = new NativeGesture(app, loader, host); } catch (Throwable t) { gestureError = t; }
        try { bridge = new HonorBridge(app, loader); } catch (Throwable t) { bridgeError = t; }
    }

    /**
     * Each call registers two more receivers, so it must run once per Runtime for one command to
     * get one reply.
     */
    void register() {
        IntentFilter commands = new IntentFilter(MainActivity.ACTION);
        // The reply travels back through setResultData and getResultExtras, which reach the sender
        // only for an ordered broadcast; the receiver is exported so MainActivity, in another
        // process, can reach it.
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                // answer() runs before snapshot(), so the snapshot already holds the state the
                // command just changed, for example a favourite that was just added;
                // getResultExtras(true) creates the Bundle when the sender passed none.
                setResultData(answer(intent));
                getResultExtras(true).putAll(snapshot());
            }
        }, commands, Context.RECEIVER_EXPORTED);
        IntentFilter system = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        system.addAction(Intent.ACTION_USER_SWITCHED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                // Screen off only collapses the menu and leaves corner_enabled alone, so the
                // corner still works after the screen comes back on; a user switch goes through
                // corner(false), which also saves false, so a later restart does not turn it back
                // on.
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) host.hide();
                else corner(false);
            }
        }, system, Context.RECEIVER_NOT_EXPORTED);
        // Restores the corner after a SystemUI restart; the false default means a fresh install
        // starts with the corner off.
        if (prefs.getBoolean("corner_enabled", false)) corner(true);
    }

    /**
     * Returns the reply text; when the gesture is missing nothing is saved, so the stored flag
     * keeps whatever value it had before.
     */
    private String corner(boolean on) {
        if (gesture == null) return "不可用：底部手势接管失败 " + gestureError;
        if (on) gesture.enable(); else gesture.disable();
        // apply() updates the in-memory preferences at once, so the snapshot built right after
        // this already reads the new value.
        prefs.edit().putBoolean("corner_enabled", on).apply();
        return on ? "角落已开启：从右下角向左上滑" : "角落已关闭";
    }

    private String answer(Intent intent) {
        // String.valueOf turns a missing op into the text "null", which reaches the default reply
        // instead of a switch on a null String, which would throw NullPointerException.
        String op = String.valueOf(intent.getStringExtra("op"));
        String flat = intent.getStringExtra("component");
        // Malformed text unflattens to null; favorite refuses a null component.
        ComponentName component = flat == null ? null : ComponentName.unflattenFromString(flat);
        switch (op) {
            case "probe":
                // Collects the device check, bridge and gesture state, and the corner's error text
                // taken from both host.lastError and the failures reported through
                // Actions.failure.
                return "设备=" + (DeviceGate.matches() ? "已核对" : "不匹配")
                        + "\n小窗接口=" + (bridge != null ? "就绪" : "不可用 " + bridgeError)
                        + "\n手势=" + (gesture != null ? gesture.stats() : "不可用 " + gestureError)
                        + "\n最近错误=" + host.lastError + lastFailure;
            case "favorites":
                // No result text; the sender still gets the snapshot, so this op only reads the
                // saved state.
                return null;
            case "favorite": {
                if (component == null) return "拒绝：组件无效";
                // Works on a copy because a set returned by getStringSet must not be modified; the
                // toggle adds a new entry and removes one already present, so sending the same
                // component twice leaves it out.
                Set<String> set = new HashSet<>(prefs.getStringSet(Favorites.KEY_SET, new HashSet<>()));
                boolean added = set.add(component.flattenToString());
                if (!added) set.remove(component.flattenToString());
                prefs.edit().putStringSet(Favorites.KEY_SET, set).apply();
                return (added ? "已加入常用：" : "已移出常用：") + component.getPackageName();
            }
            case "launch":
                if (bridge == null) return "不可用：" + bridgeError;
                try {
                    return bridge.launch(component);
                } catch (ReflectiveOperationException e) {
                    // Reflection failures report their cause as "unavailable"; any other exception
                    // counts as a refusal and shows only its message, such as "拒绝：目标不允许".
                    return "不可用：" + (e.getCause() != null ? e.getCause() : e);
                } catch (Exception e) {
                    return "拒绝：" + e.getMessage();
                }
            case "corner":
                return corner(true);
            case "cornerOff":
                return corner(false);
            case "order": {
                String[] list = intent.getStringArrayExtra("list");
                int[] pages = intent.getIntArrayExtra("pages");
                if (list == null) return "拒绝：没有排序";
                Favorites.saveOrder(prefs, Arrays.asList(list));
                // Pages pair with list entries by index, and a missing or short pages array gives
                // page 0; for example, three entries with pages {2} get pages 2, 0 and 0.
                for (int i = 0; i < list.length; i++) {
                    Favorites.setPage(prefs, list[i], pages != null && i < pages.length ? pages[i] : 0);
                }
                return "排序与分页已生效";
            }
            case "extras": {
                String[] extras = intent.getStringArrayExtra("extras");
                // The reply counts what Favorites kept after saving, not the number of entries
                // sent.
                Favorites.saveExtras(prefs, extras == null ? List.of() : Arrays.asList(extras));
                return "二级常用已保存：" + Favorites.extraOrder(prefs).size() + " 个";
            }
            case "panelTheme":
                // A missing mode is saved as 0, the same default snapshot() reads.
                prefs.edit().putInt("panel_theme", intent.getIntExtra("mode", 0)).apply();
                return "面板外观已保存";
            case "moreBlur":
                // A missing flag counts as on, matching the default snapshot() reads.
                prefs.edit().putBoolean("more_blur", intent.getBooleanExtra("on", true)).apply();
                return "更多面板玻璃已保存";
            case "reload":
                // The reply goes out first; SystemUI is restarted by the system once it exits.
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> Process.killProcess(Process.myPid()), 500);
                // The process is killed 500 ms later on the main looper, which leaves time for
                // this text to reach the sender.
                return "正在重启 SystemUI…";
            default:
                return "不支持的命令：" + op;
        }
    }

    /**
     * pageOf runs parallel to favorites, each entry as "component#page", for example
     * "com.example.mail/…#0".
     */
    private Bundle snapshot() {
        Bundle out = new Bundle();
        List<String> order = Favorites.order(prefs);
        String[] pageOf = new String[order.size()];
        for (int i = 0; i < pageOf.length; i++) {
            pageOf[i] = order.get(i) + "#" + Favorites.pageOf(prefs, order.get(i));
        }
        out.putStringArray("favorites", order.toArray(new String[0]));
        out.putStringArray("extras", Favorites.extraOrder(prefs).toArray(new String[0]));
        out.putStringArray("pageOf", pageOf);
        out.putInt("panelTheme", prefs.getInt("panel_theme", 0));
        out.putBoolean("moreBlur", prefs.getBoolean("more_blur", true));
        // A saved true flag is reported as off when the gesture could not be built, because the
        // corner cannot work then.
        out.putBoolean("cornerEnabled", gesture != null && prefs.getBoolean("corner_enabled", false));
        return out;
    }
}
