/*
 * Draws a quarter-circle fan menu anchored at its bottom-right corner, with up to five slots per
 * page. CornerHost feeds raw screen coordinates into pointer(), which converts them to distances
 * from the fan center. There it flips pages via RadialPaging when the pointer is pulled outward
 * and selects the nearest slot, which picked() then returns. Icons and labels arrive
 * asynchronously from MenuIcons, and pageGeneration drops callbacks meant for an earlier page or
 * arriving after release(). Drawing animates the opening over 190 ms and a page crossfade over 220
 * ms.
 */
package io.github.drabera.honor;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class FanMenuView extends View {
  /**
   * Fill color of the highlight disc behind the selected slot.
   */
  private static final int RIM = 0x2effffff;

  private static final int TITLE = 0xffffffff;
  private static final int HINT = 0xb3dde4f0;
  private final List<List<ComponentName>> pages;
  private final List<String> labels = new ArrayList<>();
  /**
   * Reused buffer for getLocationOnScreen, avoiding an allocation per pointer event.
   */
  private final int[] location = new int[2];
  private final MenuIcons store;
  private final float density;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final TextPaint textPaint = new TextPaint(
      Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final RadialPaging paging = new RadialPaging();
  private final FanPager pager;
  private final List<Drawable> icons = new ArrayList<>();
  private final List<Drawable> oldIcons = new ArrayList<>();
  private float x;
  private float y;
  private float r;
  private int selected = -1;
  /**
   * Incremented by every loadPage() and release(); an icon callback applies only if it still
   * matches.
   */
  private int pageGeneration;
  private final long opened = SystemClock.uptimeMillis();
  /**
   * Starts far in the past, so at opening the page animation already counts as finished and
   * selection is allowed immediately.
   */
  private long pageStart = -1_000;
  /**
   * Cached background gradient, rebuilt only when the radius changes.
   */
  private Shader glass;

  FanMenuView(Context context, List<List<ComponentName>> pages, MenuIcons store) {
    super(context);
    this.store = store;
    this.pages = new ArrayList<>();
    // Copies each page. An empty input becomes one empty page, because FanPager rejects an empty
    // size array. A page longer than FanPager.SLOTS makes its constructor throw, which
    // CornerHost.open() catches.
    for (List<ComponentName> page : pages) this.pages.add(new ArrayList<>(page));
    if (this.pages.isEmpty()) this.pages.add(new ArrayList<>());
    int[] sizes = new int[this.pages.size()];
    for (int i = 0; i < sizes.length; i++) {
      sizes[i] = this.pages.get(i).size();
    }
    pager = new FanPager(sizes);
    density = getResources().getDisplayMetrics().density;
    loadPage();
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  private List<ComponentName> current() { return pages.get(pager.page()); }

  private void loadPage() {
    icons.clear();
    labels.clear();
    selected = -1;
    // Placeholders are added first so each async result can be set by slot index.
    int generation = ++pageGeneration;
    int count = pager.visible();
    for (int i = 0; i < count; i++) {
      icons.add(null);
      labels.add("");
    }
    for (int i = 0; i < count; i++) {
      ComponentName component = current().get(i);
      // The MORE slot gets a fixed label and no icon request; drawIcons paints it as four dots.
      if (Favorites.MORE.equals(component)) {
        labels.set(i, "更多应用");
        continue;
      }
      final int slot = i;
      // A weak reference keeps a pending request from holding the view after it has been removed.
      WeakReference<FanMenuView> view = new WeakReference<>(this);
      store.request(component, (bitmap, label) -> {
        FanMenuView owner = view.get();
        // Ignores results from an earlier page or after release(), and slots that no longer exist.
        if (owner != null && owner.pageGeneration == generation
            && slot < owner.icons.size()) {
          owner.icons.set(slot, bitmap == null ? null :
              new BitmapDrawable(owner.getResources(), bitmap));
          owner.labels.set(slot, label == null ? "" : label);
          owner.invalidate();
        }
      });
    }
  }

  private void geometry() {
    float old = r;
    // The fan center sits 14 dp in from the view's bottom-right corner.
    x = getWidth() - 14 * density;
    y = getHeight() - 14 * density;
    // Example: at density 3 in a 1008 px square, 188 dp is 564 px and 57% of the side is 574.56
    // px, so r is 564. r is never below 1.
    r = Math.max(1f, Math.min(188 * density, Math.min(getWidth(), getHeight()) * .57f));
    if (glass == null || old != r) {
      float radius = r + 28 * density;
      glass = new RadialGradient(x, y, radius,
          new int[]{0xf42a3142, 0xf0202633, 0x00202633},
          new float[]{0f, .80f, 1f}, Shader.TileMode.CLAMP);
    }
  }

  void pointer(float rawX, float rawY, boolean down) {
    geometry();
    getLocationOnScreen(location);
    // Distances left of and above the fan center, matching FanGeometry; they are negative when the
    // pointer lies right of or below the center.
    float local_x = x - (rawX - location[0]);
    float local_y = y - (rawY - location[1]);
    float distance = (float) Math.hypot(local_x, local_y);
    long now = SystemClock.uptimeMillis();
    boolean changed = false;
    // Paging is tried only while the finger is down, with more than one page, and with the pointer
    // inside the quadrant. RadialPaging decides from values in dp. On a flip the old icons are
    // kept for the crossfade, and the page advances, wrapping from the last page to the first.
    if (down && pager.pages() > 1 && local_x >= 0 && local_y >= 0
        && paging.move(distance / density, r / density, 40)) {
      oldIcons.clear();
      oldIcons.addAll(icons);
      pager.nextCircular();
      loadPage();
      pageStart = now;
      changed = true;
      performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }
    // No slot is selected on the event that flips the page or for 220 ms after it, so a release
    // during the page animation picks nothing. The selection radius around each slot is 34 dp.
    int next = !changed && now - pageStart >= 220 ? FanGeometry.selection(
        local_x, local_y, r, 34 * density, pager.visible()) : -1;
    // Redraws only when the selection changes or the page flipped.
    if (next != selected || changed) {
      selected = next;
      invalidate();
    }
  }

  ComponentName picked() {
    // Returns null when no slot is selected; loadPage() resets the selection on every page change.
    return selected < 0 ? null : current().get(selected);
  }

  /**
   * Smoothstep on a value clamped to [0, 1]: 0.25 maps to 0.15625, 0.5 to 0.5, and 1 to 1.
   */
  private float ease(float value) {
    float pos = Math.max(0f, Math.min(1f, value));
    return pos * pos * (3f - 2f * pos);
  }

  private void drawIcons(Canvas canvas, List<Drawable> source, float layer,
      float shift, boolean allowSelection) {
    if (layer <= 0 || source.isEmpty()) return;
    // 半透明时使用离屏图层，完全不透明时仅 save。
    int restore = layer < .999f ? canvas.saveLayerAlpha(
        0, 0, getWidth(), getHeight(), Math.round(255 * layer)) : canvas.save();
    for (int i = 0; i < source.size(); i++) {
      double angle = Math.toRadians(FanGeometry.angle(i, source.size()));
      float ax = x - r * (float) Math.cos(angle);
      float ay = y - r * (float) Math.sin(angle) - shift;
      // The selected slot is drawn at 45 dp instead of 37 dp, inside a filled disc and a thin ring
      // 11 dp wider than the icon.
      float size = (allowSelection && selected == i ? 45 : 37) * density;
      if (allowSelection && selected == i) {
        paint.setColor(RIM);
        canvas.drawCircle(ax, ay, size / 2 + 11 * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f * density);
        paint.setColor(0x8cffffff);
        canvas.drawCircle(ax, ay, size / 2 + 11 * density, paint);
        paint.setStyle(Paint.Style.FILL);
      }
      // The index is checked against the current page, so a source list longer than that page
      // draws no MORE marker for the extra slots.
      ComponentName component = i < current().size() ? current().get(i) : null;
      if (Favorites.MORE.equals(component)) {
        paint.setColor(0xffeff2f8);
        float dot = size * .12f;
        for (int dx = -1; dx <= 1; dx += 2) {
          for (int dy = -1; dy <= 1; dy += 2) {
            canvas.drawCircle(ax + dx * size * .18f, ay + dy * size * .18f,
                dot, paint);
          }
        }
        continue;
      }
      Drawable image = source.get(i);
      if (image == null) continue;
      // The icon's own bounds are restored after each draw, even if drawing throws.
      Rect saved = new Rect(image.getBounds());
      try {
        image.setBounds((int) (ax - size / 2), (int) (ay - size / 2),
            (int) (ax + size / 2), (int) (ay + size / 2));
        image.draw(canvas);
      } finally {
        image.setBounds(saved);
      }
    }
    canvas.restoreToCount(restore);
  }

  @Override protected void onDraw(Canvas canvas) {
    try {
      drawInner(canvas);
    } catch (Throwable ignored) {
      // 渲染异常不向外抛出。
    }
  }

  private void drawInner(Canvas canvas) {
    super.onDraw(canvas);
    geometry();
    long now = SystemClock.uptimeMillis();
    // Both progress values use the same easing. The page crossfade reaches 1 when 220 ms have
    // passed since the last flip.
    float open = ease((now - opened) / 190f);
    float page = ease((now - pageStart) / 220f);
    if (open <= 0) return;
    int restore = canvas.save();
    // The whole fan grows from 94% to full size around the corner center while opening.
    float scale = .94f + .06f * open;
    canvas.scale(scale, scale, x, y);
    float radius = r + 28 * density;
    paint.setShader(glass);
    canvas.drawCircle(x, y, radius, paint);
    paint.setShader(null);
    // During a page change the old icons fade out and rise up to 8 px, while the new ones fade in
    // from 8 px higher and settle. Old icons are dropped once the change completes.
    if (page < 1f) {
      drawIcons(canvas, oldIcons, 1f - page, page * 8f, false);
    } else {
      oldIcons.clear();
    }
    drawIcons(canvas, icons, page, (1f - page) * 8f, true);
    paint.setTextAlign(Paint.Align.RIGHT);
    paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    paint.setTextSize(12.5f * density);
    paint.setColor(TITLE);
    // Shows the selected app's label, or a prompt when nothing is selected, cut to 1.5 r with an
    // ellipsis.
    canvas.drawText(
        TextUtils.ellipsize(
            selected < 0 ? "选择应用" : labels.get(selected),
            new TextPaint(paint), Math.max(1f, r * 1.5f),
            TextUtils.TruncateAt.END).toString(),
        x - 14 * density, y - 30 * density, paint);
    paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    paint.setTextSize(10f * density);
    paint.setColor(HINT);
    // With several pages, shows a 1-based "page/total" counter and a paging hint; otherwise a
    // release prompt.
    canvas.drawText(pager.pages() > 1 ? pager.page() + 1 + "/" + pager.pages() + " · 划出翻页" : "松手启动",
        x - 14 * density, y - 14 * density, paint);
    canvas.restoreToCount(restore);
    if (open < 1 || page < 1) {
      // 只在动画中续约逐帧重绘，完成后交还 VSYNC。
      postInvalidateOnAnimation();
    }
  }

  /**
   * Bumping the generation makes every outstanding icon callback a no-op before the lists are
   * cleared.
   */
  void release() {
    pageGeneration++;
    icons.clear();
    oldIcons.clear();
    labels.clear();
  }
}
