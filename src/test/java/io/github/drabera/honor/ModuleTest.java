/*
 * Checks the module through the same routes it takes on the phone: each test boots SystemUI
 * through Phone with four installed apps, then sends command broadcasts, feeds finger events to
 * the bottom gesture strategy, or sends system broadcasts. Phone.command returns the reply as an
 * array with the result text at index 0 and the snapshot Bundle at index 1. Saved state lives in
 * SystemUI's preferences, so some tests boot SystemUI again to stand for a restart and then read
 * the state that survived it. Fixed pixel checks depend on the xhdpi 360 × 780dp screen set on the
 * class.
 */
package io.github.drabera.honor;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.hihonor.android.app.ActivityManagerEx;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class ModuleTest {
    /**
     * Tests that boot SystemUI again replace this, so later steps use the new Application.
     */
    private Application systemUi;

    @Before public void boot() throws Throwable {
        Phone.install(4);
        systemUi = Phone.boot();
    }

    /**
     * Only String and String[] values are stored; any other value, null included, gives an empty
     * Bundle, as ops such as corner need.
     */
    private static Bundle bundle(String key, Object value) {
        Bundle extras = new Bundle();
        if (value instanceof String) extras.putString(key, (String) value);
        if (value instanceof String[]) extras.putStringArray(key, (String[]) value);
        return extras;
    }

    private static String send(String op, String key, Object value) {
        return (String) Phone.command(op, bundle(key, value))[0];
    }

    private static String launch(String component) { return send("launch", "component", component); }

    private void favoritesAndCorner(int... apps) {
        for (int app : apps) send("favorite", "component", Phone.app(app));
        send("corner", null, null);
    }

    /**
     * Counts registered receivers whose filter holds MainActivity.ACTION, reading the private
     * intentFilter field of Robolectric's wrapper.
     */
    private int receivers() {
        int count = 0;
        for (Object wrapper : shadowOf(systemUi).getRegisteredReceivers()) {
            android.content.IntentFilter filter = ReflectionHelpers.getField(wrapper, "intentFilter");
            if (filter.hasAction(MainActivity.ACTION)) count++;
        }
        return count;
    }

    /**
     * A second onCreate must not add a second command receiver; afterwards, with the hook table
     * empty, both a SystemUI subprocess and a model other than the gated one must leave it empty.
     */
    @Test public void hookActsOnlyInSystemUiOnTheGatedDeviceAndRegistersOnce() throws Throwable {
        assertEquals(1, receivers());
        XposedBridge.call(Application.class.getDeclaredMethod("onCreate"), systemUi);
        assertEquals(1, receivers());

        // XposedBridge's static hook table, emptied so that only hooks added by the calls below
        // can appear in it.
        Map<?, ?> hooks = ReflectionHelpers.getStaticField(XposedBridge.class, "HOOKS");
        hooks.clear();
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = ModuleHost.SYSTEMUI;
        param.processName = ModuleHost.SYSTEMUI + ":screenshot";
        param.classLoader = getClass().getClassLoader();
        new Hook().handleLoadPackage(param);
        assertTrue(hooks.isEmpty());
        param.processName = ModuleHost.SYSTEMUI;
        // Differs from the gated PTP-AN00 model only in the model name.
        ShadowBuild.setModel("PTP-AN10");
        new Hook().handleLoadPackage(param);
        assertTrue(hooks.isEmpty());
    }

    @Test public void everyOpIsAnsweredWithTheSnapshot() {
        // Adding one favourite gives its package in the text, a single pageOf entry on page 0, the
        // corner still off because this test never turned it on, and more_blur at its default of
        // true.
        Object[] reply = Phone.command("favorite", bundle("component", Phone.app(2)));
        assertEquals("已加入常用：com.example.mail", reply[0]);
        Bundle snapshot = (Bundle) reply[1];
        assertEquals(Arrays.asList(Phone.app(2)), Arrays.asList(snapshot.getStringArray("favorites")));
        assertEquals(Arrays.asList(Phone.app(2) + "#0"), Arrays.asList(snapshot.getStringArray("pageOf")));
        assertFalse(snapshot.getBoolean("cornerEnabled"));
        assertTrue(snapshot.getBoolean("moreBlur"));
        assertEquals("不支持的命令：bogus", Phone.command("bogus", null)[0]);
        // Eleven extras are sent, but the reply counts the ten that Favorites kept.
        String[] eleven = new String[11];
        for (int i = 0; i < 11; i++) eleven[i] = "a/.A" + i;
        assertEquals("二级常用已保存：10 个", send("extras", "extras", eleven));
    }

    @Test public void cornerSwipeLaunchesThePickedAppInFreeform() throws Throwable {
        favoritesAndCorner(1, 2);
        Phone.Swipe swipe = new Phone.Swipe(systemUi).open().pause();
        assertNotNull(swipe.window(FanMenuView.class));
        swipe.over(1, 2, 1).pause().lift();
        Intent started = shadowOf(systemUi).getNextStartedActivity();
        assertEquals(ComponentName.unflattenFromString(Phone.app(2)), started.getComponent());
        // None of the swipe's events reached SystemUI's own gesture handling, and the lift closed
        // the fan.
        assertEquals(0, swipe.strategy.nativeEvents);
        assertNull(swipe.window(FanMenuView.class));
    }

    @Test public void touchesTheCornerDoesNotOwnStayNative() throws Throwable {
        favoritesAndCorner(1, 2);
        // A swipe starting at the middle of the bottom edge is not the corner's: both events go on
        // to the native strategy and no fan opens.
        Phone.Swipe swipe = new Phone.Swipe(systemUi);
        swipe.to(MotionEvent.ACTION_DOWN, swipe.width / 2, swipe.height - 8)
                .to(MotionEvent.ACTION_MOVE, swipe.width / 2 - 80, swipe.height - 90);
        assertEquals(2, swipe.strategy.nativeEvents);
        assertNull(swipe.window(FanMenuView.class));

        // With the keyguard locked, the corner swipe's two events go on to SystemUI, as they do
        // after cornerOff.
        shadowOf(systemUi.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        swipe = new Phone.Swipe(systemUi).open();
        assertEquals(2, swipe.strategy.nativeEvents);
        // Unlocked again, so only cornerOff explains the next result.
        shadowOf(systemUi.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);

        send("cornerOff", null, null);
        swipe = new Phone.Swipe(systemUi).open();
        assertEquals(2, swipe.strategy.nativeEvents);
        assertNull(swipe.window(FanMenuView.class));
    }

    /**
     * Turning the corner on without any favourites shows a hint toast instead of a fan.
     */
    @Test public void aSwipeWithoutFavoritesOpensNoFan() throws Throwable {
        send("corner", null, null);
        Phone.Swipe swipe = new Phone.Swipe(systemUi).open();
        assertNull(swipe.window(FanMenuView.class));
        assertEquals("先在轻窗设置中选择常用应用", ShadowToast.getTextOfLatestToast());
    }

    @Test public void moreOnTheSecondPageOpensTheExtrasPanel() throws Throwable {
        favoritesAndCorner(1, 2);
        Phone.Swipe swipe = new Phone.Swipe(systemUi).open().pause();
        // With no extras saved, choosing "more" shows a hint toast instead of opening the panel.
        swipe.over(0, 1, 1.4f).pause().over(0, 1, 1).pause().lift();
        assertEquals("还没有二级常用：请在轻窗设置里点“选择二级常用”添加", ShadowToast.getTextOfLatestToast());

        send("extras", "extras", new String[] {Phone.app(3), Phone.app(0)});
        swipe = new Phone.Swipe(systemUi).open().pause();
        swipe.over(0, 1, 1.4f).pause().over(0, 1, 1).pause().lift();
        MorePanelView panel = swipe.window(MorePanelView.class);
        assertEquals(Arrays.asList(ComponentName.unflattenFromString(Phone.app(3)),
                ComponentName.unflattenFromString(Phone.app(0))), ReflectionHelpers.getField(panel, "items"));
        RectF card = ReflectionHelpers.getField(panel, "panel");
        float density = panel.getResources().getDisplayMetrics().density;
        // 15dp below the card's top is the header, so nothing starts; the second tap lands 30 + 5
        // + 48 × 1.5 = 107dp below the top, the middle of row 1 if rows start at 35dp and are 48dp
        // tall, which holds Phone.app(0).
        tap(panel, card.centerX(), card.top + 15 * density);
        assertNull(shadowOf(systemUi).getNextStartedActivity());
        tap(panel, card.centerX(), card.top + 30 * density + 5 * density + 48 * density * 1.5f);
        assertEquals(ComponentName.unflattenFromString(Phone.app(0)),
                shadowOf(systemUi).getNextStartedActivity().getComponent());
        // The panel closes once the launch has started.
        assertNull(swipe.window(MorePanelView.class));
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void morePanelRowsFadeUnderTheHeaderAndIntoTheBottomEdge() {
        List<ComponentName> apps = new ArrayList<>();
        for (int i = 0; i < 10; i++) apps.add(new ComponentName("p" + i, "p" + i + ".A"));
        MorePanelView panel = new MorePanelView(systemUi, apps, new MenuIcons(systemUi), false, 1, null);
        // 720 × 1560 px is the whole 360 × 780dp screen at density 2.
        panel.layout(0, 0, 720, 1560);
        RectF card = ReflectionHelpers.getField(panel, "panel");
        float density = panel.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        float x = card.right - 20 * density;
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, card.centerY(), 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 16, MotionEvent.ACTION_MOVE, x,
                card.centerY() - 24 * density, 0));
        Bitmap shot = Bitmap.createBitmap(720, 1560, Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(shot));
        int plain = Color.red(shot.getPixel((int) x, (int) (card.top + 10 * density)));
        // At this scroll rows lie under the header line and under the top of the bottom band.
        assertTrue(plain - Color.red(shot.getPixel((int) x, (int) (card.top + 31 * density))) < 3);
        assertTrue(plain - Color.red(shot.getPixel((int) x, (int) (card.bottom - 16.6f * density))) > 8);
    }

    /**
     * Reads the panel's private night field that results from the given theme value.
     */
    private boolean darkPanel(int theme) {
        return ReflectionHelpers.getField(new MorePanelView(systemUi, List.of(), new MenuIcons(systemUi),
                false, theme, null), "night");
    }

    /**
     * 0 also means the hook is not installed yet, so the first call installs it and later calls
     * only change the colour.
     */
    private int wallpaperColor;

    private void wallpaper(int color) throws Throwable {
        Method query = WallpaperManager.class.getDeclaredMethod("getWallpaperColors", int.class);
        // The system answers SystemUI's colour query with the current wallpaper's colours.
        if (wallpaperColor == 0) XposedBridge.hookMethod(query, new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                param.setResult(new WallpaperColors(Color.valueOf(wallpaperColor), null, null));
            }
        });
        wallpaperColor = color;
        XposedBridge.call(query, WallpaperManager.getInstance(systemUi), WallpaperManager.FLAG_SYSTEM);
    }

    /**
     * Theme 0 follows the background: with no colours it uses night mode, so it is light, then
     * dark under +night; a dark wallpaper with luminance about 0.01, below 0.5, is dark. After a
     * light wallpaper of about 0.87, turning night mode off gives light, while themes 1 and 2
     * force light and dark.
     */
    @Test public void smartThemeFollowsTheBackgroundAndFixedThemesForceIt() throws Throwable {
        assertFalse(darkPanel(0));
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(darkPanel(0));
        wallpaper(0xff101820);
        assertTrue(darkPanel(0));
        assertFalse(darkPanel(1));
        wallpaper(0xfff0f0e8);
        RuntimeEnvironment.setQualifiers("+notnight");
        assertFalse(darkPanel(0));
        assertTrue(darkPanel(2));
    }

    /**
     * Screen off closes the open fan but keeps the corner on; a new boot restores both the corner
     * and the favourites order, and a user switch turns the corner off, so the next corner swipe
     * goes native.
     */
    @Test public void screenOffCollapsesUserSwitchTurnsOffRestartRestores() throws Throwable {
        favoritesAndCorner(1, 2);
        Phone.Swipe swipe = new Phone.Swipe(systemUi).open();
        systemUi.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Start.idle();
        assertNull(swipe.window(FanMenuView.class));
        assertTrue(((Bundle) Phone.command("favorites", null)[1]).getBoolean("cornerEnabled"));

        // A fresh boot stands for SystemUI restarting and reads the saved state.
        systemUi = Phone.boot();
        assertNotNull(new Phone.Swipe(systemUi).open().window(FanMenuView.class));
        assertEquals(Arrays.asList(Phone.app(1), Phone.app(2)), Favorites.order(Favorites.prefs(systemUi)));

        systemUi.sendBroadcast(new Intent(Intent.ACTION_USER_SWITCHED));
        Start.idle();
        assertFalse(((Bundle) Phone.command("favorites", null)[1]).getBoolean("cornerEnabled"));
        Phone.Swipe after = new Phone.Swipe(systemUi).open();
        assertEquals(2, after.strategy.nativeEvents);
    }

    @Test public void launchGuardsRefuseWithTheirReason() {
        // Every refusal names its guard: SystemUI's own activity, the module's own activity, an
        // activity that is not exported, one that is not a launcher entry, and one that cannot be
        // resized.
        assertEquals("拒绝：目标不允许", launch("com.android.systemui/.Recents"));
        assertEquals("拒绝：目标不允许", launch("io.github.drabera.honor/.MainActivity"));
        Start.install("com.example.hidden", "Hidden", false, true, ActivityInfo.RESIZE_MODE_RESIZEABLE);
        assertEquals("拒绝：目标不可公开启动", launch("com.example.hidden/.Main"));
        Start.install("com.example.inner", "Inner", true, false, ActivityInfo.RESIZE_MODE_RESIZEABLE);
        assertEquals("拒绝：目标不是桌面入口", launch("com.example.inner/.Main"));
        Start.install("com.example.fixed", "Fixed", true, true, ActivityInfo.RESIZE_MODE_UNRESIZEABLE);
        assertEquals("拒绝：系统判定此应用不支持小窗，不强制解锁", launch("com.example.fixed/.Main"));
        // uid 1010123 belongs to user 10, since the user id is uid / 100000, so the launch counts
        // as cross-user.
        org.robolectric.shadows.ShadowProcess.setUid(1010123);
        assertEquals("拒绝：首版仅允许主用户，拒绝跨用户/工作资料", launch(Phone.app(1)));
        // None of the refused launches started an activity.
        assertNull(shadowOf(systemUi).getNextStartedActivity());
    }

    @Test public void aClosedOneStepEntryLeavesTheBridgeUnavailable() throws Throwable {
        // With the OneStep flag off, HonorBridge's constructor throws at boot, so launch replies
        // with that exception, and probe shows the bridge unavailable while the gesture still
        // reports zero events.
        ReflectionHelpers.setStaticField(ActivityManagerEx.class, "IS_HW_MULTIWINDOW_MULTITASK_ONESTEPWIN", false);
        try {
            systemUi = Phone.boot();
            assertTrue(launch(Phone.app(1)).startsWith("不可用：java.lang.IllegalStateException: 系统未开放 OneStep 小窗入口"));
            String probe = (String) Phone.command("probe", null)[0];
            assertTrue(probe, probe.contains("小窗接口=不可用") && probe.contains("手势=手势事件=0"));
        } finally {
            // Restored in finally so that later tests find the entry open.
            ReflectionHelpers.setStaticField(ActivityManagerEx.class, "IS_HW_MULTIWINDOW_MULTITASK_ONESTEPWIN", true);
        }
    }

    @Test public void favoritesOrderAndPagesFollowTheSavedState() {
        android.content.SharedPreferences prefs = Favorites.prefs(systemUi);
        // The stored order is b, a, x, a and the stored set is {a, b, c}.
        prefs.edit().putString(Favorites.KEY_ORDER, "b/.B\na/.A\nx/.X\na/.A")
                .putStringSet(Favorites.KEY_SET, new java.util.HashSet<>(List.of("a/.A", "b/.B", "c/.C")))
                .commit();
        // x is dropped because it is not in the set, the second a is dropped as a duplicate, and
        // c, which is in the set but not in the order, is appended, giving b, a, c.
        assertEquals(List.of("b/.B", "a/.A", "c/.C"), Favorites.order(prefs));
        Favorites.setPage(prefs, "c/.C", 3);
        // Putting c on page 3 leaves page 2 empty, so the plan holds three lists and c's number is
        // 3.
        assertEquals(List.of(List.of("b/.B", "a/.A"), List.of(), List.of("c/.C")), Favorites.plan(prefs));
        assertEquals(3, Favorites.numberOf(prefs, "c/.C"));
        List<? extends List<ComponentName>> pages = Favorites.pages(systemUi);
        assertEquals(Favorites.MORE, pages.get(1).get(pages.get(1).size() - 1));
        assertEquals(3, Favorites.appCount(systemUi));
    }
}
