/*
 * Turns raw touch events into a corner swipe gesture that opens a fan menu overlay and launches
 * the picked component when the finger lifts. ACTION_DOWN starts tracking, and every later event
 * is ignored until that happens. Tracking, claimed and fan are shared state, and cancel() resets
 * all three. Before the swipe opens the fan it must pass the trigger distance within 1.2 s. A 30 s
 * timeout, a second pointer, ACTION_CANCEL or a locked device all abort the gesture. Choosing the
 * MORE entry shows the secondary panel instead of launching.
 */
package io.github.drabera.honor;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

final class CornerHost {
  /**
   * Callbacks supplied by the owner: a lock check, a launch of a chosen component, and error
   * reporting.
   */
  interface Actions {
    boolean unlocked();
    void launch(ComponentName component);
    void failure(Throwable error);
  }

  private final Context context;
  private final Actions actions;
  private final WindowManager wm;
  private final MenuIcons icons;
  private final MorePanel more;
  // 缓存解锁状态，200ms 内复用上次结果。
  private final class KeyguardManagerCache {
    long checked;
    boolean allowed;

    boolean unlocked() {
      long now = SystemClock.uptimeMillis();
      // checked starts at 0, so the first call queries the owner. Example: a query at 1000 ms is
      // reused at 1150 ms and refreshed at 1200 ms.
      if (now - checked >= 200) {
        allowed = actions.unlocked();
        checked = now;
      }
      return allowed;
    }
  }

  private final KeyguardManagerCache security = new KeyguardManagerCache();
  /**
   * The handler is bound to the main looper, so the timeout runs cancel() on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable timeout = () -> cancel();
  private FanMenuView fan;
  private float sx;
  private float sy;
  /**
   * Trigger distance in pixels, reread from preferences on each ACTION_DOWN.
   */
  private float triggerPx;
  private long start;
  private boolean tracking;
  /**
   * Set once the fan has been added for the current gesture. Until then the gesture expires 1.2 s
   * after the down event.
   */
  private boolean claimed;
  /**
   * Holds the text of the last failure inside open(); the shown code never clears it.
   */
  String lastError = "";

  CornerHost(Context context, Actions actions) {
    this.context = context;
    this.actions = actions;
    wm = context.getSystemService(WindowManager.class);
    icons = new MenuIcons(context);
    more = new MorePanel(context, icons);
  }

  private int dp(int value) {
    // Converts dp to pixels, e.g. 36 dp at density 2.75 gives 99 px.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Builds an overlay window anchored to the bottom-right corner. It is not focusable, and
   * FLAG_NOT_TOUCH_MODAL lets touches outside it pass through. It ignores insets and extends into
   * the cutout so it can sit flush in the corner.
   */
  private LayoutParams params(int width, int height) {
    LayoutParams params = new LayoutParams(width, height,
        LayoutParams.TYPE_APPLICATION_OVERLAY,
        LayoutParams.FLAG_NOT_TOUCH_MODAL
            | LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    params.setFitInsetsTypes(0);
    params.layoutInDisplayCutoutMode =
        LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    params.setTitle("HonorFreeform corner experimental");
    return params;
  }

  /**
   * Asks the owner directly, bypassing the 200 ms cache.
   */
  boolean allowed() { return actions.unlocked(); }

  void nativeTouch(MotionEvent event) { touch(event); }

  void show() {}

  private boolean touch(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // Clears any fan or tracking left over from a previous gesture before starting a new one.
      cancel();
      // When locked, tracking stays false, so every later event of this gesture returns at the
      // !tracking check.
      if (!actions.unlocked()) return true;
      sx = event.getRawX();
      sy = event.getRawY();
      start = event.getEventTime();
      triggerPx = dp(context.getSharedPreferences("honor_freeform", Context.MODE_PRIVATE)
          .getInt("trigger_dp", 36));
      tracking = true;
      // Safety net: cancels the gesture after 30 s even if no further events arrive.
      handler.postDelayed(timeout, 30_000);
      return true;
    }
    if (!tracking) return true;
    // A second finger or a system cancel aborts the gesture and closes any open fan.
    if (action == MotionEvent.ACTION_CANCEL || event.getPointerCount() != 1) {
      cancel();
      return true;
    }
    // Rechecks the lock during the gesture through the cache, so the owner is queried at most once
    // every 200 ms.
    if (!security.unlocked()) {
      cancel();
      return true;
    }

    if (action == MotionEvent.ACTION_MOVE) {
      if (event.getEventTime() - start > 30_000) {
        cancel();
        return true;
      }
      if (!claimed && event.getEventTime() - start > 1_200) {
        cancel();
        return true;
      }
      // The offsets are positive when the finger moves left and up from where it went down.
      // claimed is true only if open() actually attached a fan; otherwise the gesture ends here.
      if (!claimed && FanGeometry.triggered(
          sx - event.getRawX(), sy - event.getRawY(), triggerPx)) {
        open();
        claimed = fan != null;
        if (!claimed) cancel();
      }
      if (fan != null) {
        // Passes down=true so the fan can change page and update its selection while the finger
        // moves.
        fan.pointer(event.getRawX(), event.getRawY(), true);
      }
      return true;
    }
    if (action == MotionEvent.ACTION_UP) {
      // The final pointer call uses down=false, so the selection updates without flipping the
      // page.
      if (fan != null) fan.pointer(event.getRawX(), event.getRawY(), false);
      // Read the pick before cancel(), because cancel() releases the fan and sets it to null.
      ComponentName component = claimed && fan != null ? fan.picked() : null;
      cancel();
      if (component == null) return true;
      // The MORE entry is not launched itself; it opens the panel of secondary favorites, or shows
      // a hint when that list is empty.
      if (Favorites.MORE.equals(component)) {
        vibrate();
        List<ComponentName> extras = Favorites.extras(context);
        if (extras.isEmpty()) {
          Toast.makeText(context,
              "还没有二级常用：请在轻窗设置里点“选择二级常用”添加",
              Toast.LENGTH_LONG).show();
        } else {
          SharedPreferences prefs = context.getSharedPreferences(
              "honor_freeform", Context.MODE_PRIVATE);
          more.show(extras, prefs.getBoolean("more_blur", true),
              prefs.getInt("panel_theme", 0), actions::launch);
        }
        return true;
      }
      actions.launch(component);
      return true;
    }
    return true;
  }

  private void open() {
    List<List<ComponentName>> pages;
    // If Favorites.pages throws, falls back to a single page built from the saved order, skipping
    // strings that do not parse as components.
    try {
      pages = new ArrayList<>(Favorites.pages(context));
    } catch (Throwable error) {
      lastError = "分页数据异常：" + error;
      pages = new ArrayList<>();
      List<ComponentName> one = new ArrayList<>();
      SharedPreferences prefs = Favorites.prefs(context);
      for (String value : Favorites.order(prefs)) {
        ComponentName parsed = ComponentName.unflattenFromString(value);
        if (parsed != null) one.add(parsed);
      }
      pages.add(one);
    }
    // Counts only real apps. A page holding just the MORE entry gives total 0, so no fan is shown.
    int total = 0;
    for (List<ComponentName> page : pages) {
      for (ComponentName component : page) {
        if (!Favorites.MORE.equals(component)) total++;
      }
    }
    if (total == 0) {
      Toast.makeText(context, "先在轻窗设置中选择常用应用", Toast.LENGTH_LONG).show();
      return;
    }
    FanMenuView next;
    try {
      next = new FanMenuView(context, pages, icons);
    } catch (Throwable error) {
      lastError = "菜单构建失败：" + error;
      Toast.makeText(context, "菜单构建失败：" + error.getClass().getSimpleName(),
          Toast.LENGTH_LONG).show();
      return;
    }
    vibrate();
    // The fan window is a square of 336 dp, shrunk to the screen width on narrow displays.
    int size = Math.min(dp(336),
        context.getResources().getDisplayMetrics().widthPixels);
    LayoutParams params = params(size, size);
    params.y = 0;
    // The overlay takes no touches itself; it is driven by pointer() calls from touch().
    params.flags |= LayoutParams.FLAG_NOT_TOUCHABLE;
    wm.addView(next, params);
    // fan is assigned only after addView returns, so claimed reflects whether the overlay was
    // attached.
    fan = next;
  }

  /**
   * Plays a 22 ms one-shot pulse and swallows any error from the vibrator service.
   */
  void vibrate() {
    try {
      Vibrator vibrator = (Vibrator) context.getSystemService(
          Context.VIBRATOR_SERVICE);
      if (vibrator != null && vibrator.hasVibrator()) {
        vibrator.vibrate(VibrationEffect.createOneShot(
            22, VibrationEffect.DEFAULT_AMPLITUDE));
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Can be called repeatedly. release() invalidates pending icon callbacks before the view is
   * removed, and removeView errors are ignored.
   */
  void cancel() {
    handler.removeCallbacks(timeout);
    tracking = false;
    claimed = false;
    if (fan != null) {
      fan.release();
      try { wm.removeView(fan); } catch (Exception ignored) {}
      fan = null;
    }
  }

  /**
   * Besides ending the gesture, also closes the secondary panel and asks the icon cache to trim.
   */
  void hide() {
    cancel();
    more.dismiss();
    icons.trim();
  }
}
