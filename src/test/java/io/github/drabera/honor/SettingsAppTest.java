/*
 * Drives MainActivity under Robolectric against a SystemUI booted fresh for each test, after four
 * sample apps are installed. Tests tap rows, buttons and dialog items, then check shown text, the
 * favorites preferences held by the SystemUI application, started activities, the clipboard,
 * toasts and the process kill. Most actions reach SystemUI through a broadcast round trip, so each
 * tap is followed by idling the looper before anything is asserted.
 */
package io.github.drabera.honor;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tall xhdpi portrait screen, which the tests below share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
public class SettingsAppTest {
    /**
     * The Application from Phone.boot; it owns the favorites preferences that prefs() reads.
     */
    private Application systemUi;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View screen;
    /**
     * The app catalog list; its header views shift every adapter position, which row() and
     * tapRow() correct for.
     */
    private ListView list;

    /**
     * Apps are installed before the boot and before the activity starts, so the catalog the
     * activity loads already holds them.
     */
    @Before public void open() throws Throwable {
        Phone.install(4);
        systemUi = Phone.boot();
        start();
    }

    /**
     * Also used to rebuild the activity after more apps are installed; settle comes before the
     * list lookup so its rows exist when tests read them.
     */
    private void start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        screen = activity.getWindow().getDecorView();
        Start.settle();
        list = Start.find(screen, ListView.class);
    }

    /**
     * Index 0 is the first catalog row, not a header; the item's key field is the flattened
     * component string, as the asserts against Phone.app show.
     */
    private String row(int i) {
        Object item = list.getAdapter().getItem(list.getHeaderViewsCount() + i);
        return ReflectionHelpers.getField(item, "key");
    }

    /**
     * The click is passed with no view; idling afterwards lets the reply to the resulting command
     * arrive before the caller checks anything.
     */
    private void tapRow(int i) {
        list.performItemClick(null, list.getHeaderViewsCount() + i, i);
        Start.idle();
    }

    private SharedPreferences prefs() { return Favorites.prefs(systemUi); }

    /**
     * Only the latest alert dialog is seen, so press() must come after the dialog it targets has
     * opened.
     */
    private AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private void press(int button) {
        alert().getButton(button).performClick();
        Start.idle();
    }

    /**
     * The expected row order Camera, Mail, Maps, Notes (indices 1, 2, 3, 0) is the catalog sorted
     * by name.
     */
    @Test public void screenOpensWithCardsAndTheSortedCatalog() {
        for (String text : new String[] {"荣耀轻窗", "○ 角落已关闭", "开启角落", "一级常用", "更多设置",
                "排序与分页", "二级常用", "面板外观", "更多面板更浓玻璃", "已选 0 · 显示 4"}) {
            assertTrue(text, Phone.shows(screen, text));
        }
        assertNotNull(Start.find(screen, ImageView.class).getDrawable());
        assertEquals(activity.getResources().getIdentifier("HonorSettingsLight", "style",
                activity.getPackageName()), (int) shadowOf(activity).callGetThemeResId());
        assertEquals(Arrays.asList(Phone.app(1), Phone.app(2), Phone.app(3), Phone.app(0)),
                Arrays.asList(row(0), row(1), row(2), row(3)));
    }

    /**
     * The +night qualifier is added before setup runs, so the activity must choose the dark style
     * when it is created.
     */
    @Config(qualifiers = "+night")
    @Test public void nightModeTakesTheDarkTheme() {
        assertEquals(activity.getResources().getIdentifier("HonorSettingsDark", "style",
                activity.getPackageName()), (int) shadowOf(activity).callGetThemeResId());
    }

    /**
     * "  MA" still matches Mail and Maps, so the query is trimmed and compared ignoring case;
     * "example.notes" matches through the package alone. Tapping row 1 favors Mail, and the filter
     * then leaves one row.
     */
    @Test public void searchMatchesNameOrPackageAndTheFilterKeepsFavorites() {
        Start.find(screen, EditText.class).setText("  MA");
        assertEquals(Arrays.asList(Phone.app(2), Phone.app(3)), Arrays.asList(row(0), row(1)));
        assertTrue(Phone.shows(screen, "已选 0 · 显示 2"));
        Start.find(screen, EditText.class).setText("example.notes");
        assertTrue(Phone.shows(screen, "已选 0 · 显示 1"));
        Start.find(screen, EditText.class).setText("");
        tapRow(1);
        Start.tap(screen, "仅显示已加入");
        assertTrue(Phone.shows(screen, "已选 1 · 显示 1"));
        assertEquals(Phone.app(2), row(0));
    }

    /**
     * Tapping the same row twice adds Camera to the SystemUI-side order and then removes it, and
     * the count line follows each reply.
     */
    @Test public void tapTogglesTheFavoriteThroughSystemUi() {
        tapRow(0);
        assertEquals(Arrays.asList(Phone.app(1)), Favorites.order(prefs()));
        assertTrue(Phone.shows(screen, "已选 1 · 显示 4"));
        assertTrue(Phone.shows(screen, "已加入常用：com.example.camera"));
        tapRow(0);
        assertTrue(Favorites.order(prefs()).isEmpty());
        assertTrue(Phone.shows(screen, "已选 0 · 显示 4"));
    }

    /**
     * Writing the set straight into the preferences leaves the count at 0 until pause and resume
     * ask SystemUI again, so shown favorites come only from a reply.
     */
    @Test public void favoritesComeOnlyFromTheReply() {
        prefs().edit().putStringSet(Favorites.KEY_SET, new java.util.HashSet<>(
                Arrays.asList(Phone.app(0), Phone.app(3)))).commit();
        assertTrue(Phone.shows(screen, "已选 0 · 显示 4"));
        controller.pause().resume();
        Start.idle();
        assertTrue(Phone.shows(screen, "已选 2 · 显示 4"));
    }

    /**
     * A long press on the first row (Camera) asks first; confirming makes SystemUI, not the
     * activity, start Camera's component.
     */
    @Test public void longPressAsksForATrialLaunch() {
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        assertEquals("试开小窗 · Camera", shadowOf(alert()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.shows(screen, "已请求荣耀原生小窗；请目视确认，尚未验证窗口状态"));
        assertEquals(ComponentName.unflattenFromString(Phone.app(1)),
                shadowOf(systemUi).getNextStartedActivity().getComponent());
    }

    /**
     * With the keyguard locked the confirmed launch is refused, and the refusal comes back as a
     * new result dialog.
     */
    @Test public void aRefusedLaunchPopsADialog() {
        shadowOf(systemUi.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("拒绝：锁屏时不可启动", shadowOf(alert()).getMessage().toString());
        assertEquals("轻窗检测结果", shadowOf(alert()).getTitle().toString());
    }

    /**
     * The neutral button copies the probe message unchanged to the clipboard.
     */
    @Test public void probeReportsAndCopies() {
        Start.tap(screen, "检测连接");
        String message = shadowOf(alert()).getMessage().toString();
        assertTrue(message, message.contains("设备=已核对") && message.contains("小窗接口=就绪")
                && message.contains("手势=手势事件=0"));
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(message, activity.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Each tap writes corner_enabled on the SystemUI side and swaps the button label and state
     * line to the other choice.
     */
    @Test public void cornerButtonFollowsTheReply() {
        Start.tap(screen, "开启角落");
        assertTrue(Phone.shows(screen, "● 角落已开启"));
        assertTrue(Phone.shows(screen, "关闭角落"));
        assertTrue(prefs().getBoolean("corner_enabled", false));
        Start.tap(screen, "关闭角落");
        assertTrue(Phone.shows(screen, "○ 角落已关闭"));
        assertFalse(prefs().getBoolean("corner_enabled", true));
    }

    /**
     * Camera and Mail are favorites in that order; only clickable page-plus views are kept, so the
     * second belongs to Mail, and two clicks move it from automatic to page 2. Applying saves the
     * page and a two-page plan, with the dialog left open.
     */
    @Test public void arrangeSavesOrderAndPinnedPages() {
        tapRow(0);
        tapRow(1);
        Start.tap(screen, "排序与分页");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Phone.shows(dialog, "Camera  ·  自动"));
        java.util.ArrayList<View> plus = new java.util.ArrayList<>();
        dialog.findViewsWithText(plus, "页+", View.FIND_VIEWS_WITH_TEXT);
        plus.removeIf(view -> !view.hasOnClickListeners());
        View mailPlus = plus.get(1);
        mailPlus.performClick();
        mailPlus.performClick();
        assertTrue(Phone.shows(dialog, "Mail  ·  第2页"));
        Start.tap(dialog, "立即生效");
        assertEquals(2, Favorites.pageOf(prefs(), Phone.app(2)));
        assertEquals(Arrays.asList(Arrays.asList(Phone.app(1)), Arrays.asList(Phone.app(2))),
                Favorites.plan(prefs()));
        assertTrue(Phone.shows(dialog, "Mail  ·  第2页"));
    }

    /**
     * The activity is rebuilt so the catalog holds all twelve apps; the eleventh pick shows the
     * limit toast and is not kept, so only ten are saved and row(10), the eleventh entry, is
     * absent.
     */
    @Test public void extrasPickerStopsAtTen() throws InterruptedException {
        Phone.install(12);
        controller.pause().stop().destroy();
        start();
        Start.tap(screen, "二级常用");
        for (int i = 0; i < 11; i++) shadowOf(alert()).clickOnItem(i);
        assertEquals("最多 10 个", ShadowToast.getTextOfLatestToast());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(10, Favorites.extraOrder(prefs()).size());
        assertFalse(Favorites.extraOrder(prefs()).contains(row(10)));
    }

    /**
     * The kill is delayed: it has not happened right after confirming, but has after one second of
     * idling.
     */
    @Test public void reloadRestartsSystemUiAfterAnswering() {
        Start.tap(screen, "重启以加载模块");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.shows(screen, "正在重启 SystemUI…"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Choosing item 2 saves panel_theme 2, and one tap turns more_blur from its default true to
     * false.
     */
    @Test public void panelThemeAndBlurAreSaved() {
        Start.tap(screen, "面板外观");
        shadowOf(alert()).clickOnItem(2);
        Start.idle();
        assertEquals(2, prefs().getInt("panel_theme", 0));
        assertTrue(Phone.shows(screen, "深色 ›"));
        Start.tap(screen, "更多面板更浓玻璃");
        assertFalse(prefs().getBoolean("more_blur", true));
        assertTrue(Phone.shows(screen, "关 ›"));
    }

    /**
     * With no probe run yet, the help dialog's neutral button shows the empty diagnostic. Sending
     * an unknown op through the private send method gets a reply whose text is shown, starting
     * with the given phrase.
     */
    @Test public void helpShowsTheLastDiagnosticAndUnknownOpsAdviseARestart() {
        Start.tap(screen, "使用帮助");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("尚未检测", shadowOf(alert()).getMessage().toString());
        ReflectionHelpers.callInstanceMethod(activity, "send", ClassParameter.from(String.class, "bogus"),
                ClassParameter.from(ComponentName.class, null), ClassParameter.from(boolean.class, false));
        Start.idle();
        assertTrue(Phone.textOf(screen, "当前运行的仍是旧版模块代码").startsWith("当前运行的仍是旧版模块代码"));
    }

    /**
     * Changing only the model makes the gate refuse, and the thrown IllegalStateException is shown
     * as the send failure message.
     */
    @Test public void aWrongDeviceSendsNothing() {
        org.robolectric.shadows.ShadowBuild.setModel("PTP-AN10");
        Start.tap(screen, "检测连接");
        String message = shadowOf(alert()).getMessage().toString();
        assertTrue(message, message.startsWith("发送失败：IllegalStateException · 设备/固件不匹配"));
    }
}
