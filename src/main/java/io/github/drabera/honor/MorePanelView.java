/*
 * Draws a scrollable list of app components inside a rounded card anchored to the view's
 * bottom-right corner, and launches the row that is tapped. The constructor copies the list and
 * asks MenuIcons for each entry's icon and label. Each callback fills its slot by index and
 * schedules a redraw. onTouchEvent turns drags into the shared scroll offset. On release it either
 * launches the pressed row through Actions or starts a fling animator that keeps moving scroll.
 * onDraw reads scroll and pressed to place the rows, enlarging those near the list's middle, and
 * release cancels a running fling.
 */
package io.github.drabera.honor;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MorePanelView extends View {
    /**
     * Receives the component of the row that was tapped without dragging.
     */
    interface Actions { void launch(ComponentName component); }

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final List<ComponentName> items;
    private final List<Bitmap> bitmaps;
    private final List<String> labels;
    private final MenuIcons store;
    private final Actions actions;
    private final boolean night;
    private final float density;
    /**
     * Chosen once in the constructor from night, and for panelColor also from pageNight, so a
     * theme change needs a new view.
     */
    private final int panelColor, panelEdge, outlineColor, textColor, rowColor, accent;
    private final float rowH, pad, headerH, iconSize;
    private final RectF panel = new RectF();

    /**
     * scroll is the pixel offset of the list, kept between 0 and maxScroll by clamp; velocity
     * comes from the last drag step and sets the fling distance.
     */
    private float scroll, velocity, lastY, downY;
    /**
     * Index of the row under the finger, or -1 when no row is pressed.
     */
    private int pressed = -1;
    private boolean dragging, moved;
    private ValueAnimator fling;

    MorePanelView(Context context, List<ComponentName> input, MenuIcons icons, boolean pageNight,
                  int materialMode, Actions launcher) {
        super(context);
        items = new ArrayList<>(input);
        store = icons;
        actions = launcher;
        density = getResources().getDisplayMetrics().density;
        // materialMode 2 forces dark; 0 follows the background
        night = materialMode == 2
                || materialMode == 0
                && SmartTheme.backgroundIsDark(context);
        panelColor = pageNight ? (night ? 0xff232936 : 0xfff7f9fc)
                : night ? 0xfa252b38 : 0xfffbfcfe;
        panelEdge = night ? 0x4dffffff : 0x33ffffff;
        outlineColor = night ? 0x1fffffff : 0x14000000;
        textColor = night ? 0xfff2f5fa : 0xff161a22;
        rowColor = night ? 0x2effffff : 0x1a000000;
        accent = night ? 0xffb9b4ff : 0xff5c55cc;
        rowH = 48 * density;
        pad = 10 * density;
        headerH = 30 * density;
        iconSize = 32 * density;
        // nCopies returns a fixed list that cannot be changed, so it is copied into an ArrayList
        // that the icon callbacks can set by index in any order.
        bitmaps = new ArrayList<>(Collections.nCopies(items.size(), null));
        labels = new ArrayList<>(Collections.nCopies(items.size(), ""));
        for (int i = 0; i < items.size(); i++) {
            int itemIndex = i;
            icons.request(items.get(i), (bitmap, label) -> {
                if (bitmap != null) bitmaps.set(itemIndex, bitmap);
                if (label != null) labels.set(itemIndex, label);
                // postInvalidateOnAnimation may be called from any thread, so the callback does
                // not need to run on the UI thread.
                postInvalidateOnAnimation();
            });
        }
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private void layoutPanel() {
        // The width is capped at 238dp and at the view width less 24dp; the height is capped at
        // the content height and at 52% of the view. For example, at density 2 on a 1080x2000 view
        // with 12 items, the content is 60+1152+40=1252 px, so the height becomes 1040 px.
        float width = Math.min(238 * density, getWidth() - 24 * density);
        float height = Math.min(getHeight() * 0.52f, headerH + items.size() * rowH + pad * 2);
        panel.set(getWidth() - 14 * density - width, getHeight() - 14 * density - height,
                getWidth() - 14 * density, getHeight() - 14 * density);
    }

    private float maxScroll() {
        // Repeats layoutPanel's height formula rather than reading panel, so it is valid before
        // layout. In the 12-item example, the viewport is 1040-60-20=960 px and the rows take 1152
        // px, giving a maximum scroll of 192 px.
        float viewport = Math.min(getHeight() * 0.52f, headerH + items.size() * rowH + pad * 2)
                - headerH - pad;
        return Math.max(0, items.size() * rowH - viewport);
    }

    private float clamp(float value) { return Math.max(0, Math.min(maxScroll(), value)); }

    /**
     * Gives 1 at the middle of the list area and falls linearly to 0 at 2.1 rows away. With rowH
     * 96, a row centre 100 px off gets 1-100/201.6, about 0.50.
     */
    private float centerFactor(float center) {
        float listCenter = panel.top + headerH + pad * 0.5f + (panel.height() - headerH - pad) / 2f;
        float distance = Math.abs(center - listCenter);
        return Math.max(0, 1 - distance / (rowH * 2.1f));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        layoutPanel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Covers a first draw that happens before onSizeChanged has laid out the panel.
        if (panel.width() <= 0) layoutPanel();
        float radius = 18 * density;
        // Four translucent layers are drawn, widest first, and overlap toward the centre. They
        // reach further below the panel than above it (3.2 against 1.4 per layer), which offsets
        // the shadow downward.
        for (int layer = 4; layer >= 1; layer--) {
            p.setColor(night ? 0x1e000000 : 0x12000000);
            canvas.drawRoundRect(panel.left - layer * 2.4f * density,
                    panel.top - layer * 1.4f * density,
                    panel.right + layer * 2.4f * density,
                    panel.bottom + layer * 3.2f * density, radius, radius, p);
        }
        p.setColor(panelColor);
        canvas.drawRoundRect(panel, radius, radius, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(density);
        p.setColor(outlineColor);
        // The outline is inset by half the stroke width so the 1px line stays inside the filled
        // shape.
        canvas.drawRoundRect(panel.left + density * 0.5f, panel.top + density * 0.5f,
                panel.right - density * 0.5f, panel.bottom - density * 0.5f, radius, radius, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(textColor);
        p.setTextSize(12.5f * density);
        p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // setAlpha must follow setColor, which replaces the alpha.
        p.setAlpha(220);
        canvas.drawText("更多应用 · " + items.size(), panel.left + pad,
                panel.top + headerH * 0.72f, p);
        p.setAlpha(255);

        // Rows are clipped to the rounded area below the header, so a partly scrolled row is cut
        // at the list edge.
        int clipped = canvas.save();
        Path clip = new Path();
        RectF listBounds = new RectF(panel.left, panel.top + headerH,
                panel.right, panel.bottom - pad * 0.4f);
        clip.addRoundRect(listBounds, radius * 0.7f, radius * 0.7f, Path.Direction.CW);
        canvas.clipPath(clip);
        float start = panel.top + headerH + pad * 0.5f - scroll;
        for (int i = 0; i < items.size(); i++) {
            float top = start + i * rowH;
            // Skips rows lying wholly above or below the panel; rows that are partly visible are
            // still drawn and clipped.
            if (top + rowH < panel.top || top > panel.bottom) continue;
            float factor = centerFactor(top + rowH / 2f);
            float scale = 1f + 0.05f * factor;
            float insetX = pad - 3f * factor * density;
            RectF row = new RectF(panel.left + insetX, top + 2 * density,
                    panel.right - insetX, top + rowH - 4 * density);
            // Scales rowColor's own alpha to between 55% and 100% by factor. With the night alpha
            // of 46, factor 0 gives 25 and factor 1 gives 46.
            int alpha = Math.round(((rowColor >>> 24) * (0.55f + 0.45f * factor)));
            p.setColor((alpha << 24) | (rowColor & 0x00ffffff));
            canvas.drawRoundRect(row, 14 * density, 14 * density, p);
            if (pressed == i) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(1.6f * density);
                p.setColor(accent);
                canvas.drawRoundRect(row, 14 * density, 14 * density, p);
                p.setStyle(Paint.Style.FILL);
            }
            float size = iconSize * scale;
            float centerX = row.left + 12 * density + size / 2f;
            float centerY = row.centerY();
            Bitmap icon = bitmaps.get(i);
            if (icon != null) {
                Rect destination = new Rect(Math.round(centerX - size / 2f),
                        Math.round(centerY - size / 2f), Math.round(centerX + size / 2f),
                        Math.round(centerY + size / 2f));
                // The icon fades from 78% opacity at the edges to full opacity at the centre.
                p.setAlpha(Math.round(255 * (0.78f + 0.22f * factor)));
                canvas.drawBitmap(icon, null, destination, p);
                p.setAlpha(255);
            } else {
                // A filled circle stands in until the icon callback supplies a bitmap.
                p.setColor(panelEdge);
                canvas.drawCircle(centerX, centerY, size / 2f, p);
            }
            String title = labels.get(i);
            // Labels start as empty strings and are replaced only by non-null ones, so the package
            // name shows until a label arrives.
            if (title == null || title.isEmpty()) title = items.get(i).getPackageName();
            p.setColor(textColor);
            p.setAlpha(Math.round(255 * (0.72f + 0.28f * factor)));
            p.setTextSize((13f + 1.1f * factor) * density);
            p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            // Copies the size and typeface just set, so ellipsize measures with the same font that
            // drawText uses.
            tp.set(p);
            String clippedLabel = TextUtils.ellipsize(title, tp,
                    row.width() - iconSize - 34 * density, TextUtils.TruncateAt.END).toString();
            canvas.drawText(clippedLabel, row.left + 12 * density + size + 12 * density,
                    centerY + 5 * density, p);
            p.setAlpha(255);
        }
        canvas.restoreToCount(clipped);

        // panelColor & 0x00ffffff is the same colour at zero alpha, so the rows fade in under the
        // header and fade out at the bottom edge.
        p.setShader(new LinearGradient(0, panel.top + headerH, 0,
                panel.top + headerH + 16 * density, panelColor, panelColor & 0x00ffffff,
                Shader.TileMode.CLAMP));
        canvas.drawRect(panel.left, panel.top + headerH, panel.right,
                panel.top + headerH + 16 * density, p);
        p.setShader(new LinearGradient(0, panel.bottom - 18 * density, 0, panel.bottom,
                panelColor & 0x00ffffff, panelColor, Shader.TileMode.CLAMP));
        canvas.drawRect(panel.left, panel.bottom - 18 * density, panel.right, panel.bottom, p);
        // The shader would otherwise override setColor on the next fills.
        p.setShader(null);
    }

    private int rowAt(float rawY) {
        float listTop = panel.top + headerH + pad * 0.5f;
        // Reverses the row placement used in onDraw. For example, with listTop 1000, scroll 50,
        // rowH 96 and y 1150, the value is 200/96, which rounds down to row 2; above the list it
        // rounds down to a negative row.
        int row = (int) Math.floor((rawY - listTop + scroll) / rowH);
        if (row < 0 || row >= items.size()) return -1;
        return row;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down outside the card returns false, so the gesture is not taken; later events of a
        // gesture begun inside are handled even outside the card.
        if (!panel.contains(event.getX(), event.getY())
                && event.getActionMasked() == MotionEvent.ACTION_DOWN) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touching the list stops a running fling at its current position.
                stopFling();
                dragging = true;
                moved = false;
                velocity = 0;
                downY = lastY = event.getY();
                pressed = rowAt(event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float deltaY = event.getY() - lastY;
                lastY = event.getY();
                // The slop is measured from the down point; once moved is set it stays set until
                // the next down.
                if (Math.abs(event.getY() - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    moved = true;
                }
                if (moved) {
                    // Sign-flipped so that finger-up gives positive velocity. A last step of -32
                    // px gives 2, which startFling turns into 440 px.
                    velocity = -deltaY / 16f;
                    scroll = clamp(scroll - deltaY);
                    // Dragging clears the press, so lifting the finger after a scroll launches
                    // nothing.
                    pressed = -1;
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                dragging = false;
                if (!moved && pressed >= 0 && pressed < items.size()) {
                    ComponentName item = items.get(pressed);
                    pressed = -1;
                    invalidate();
                    // The press is cleared and a redraw requested before the launch callback runs.
                    actions.launch(item);
                    return true;
                }
                pressed = -1;
                // Flings only when the last step exceeded 6.4 px, since 0.4 times 16 is 6.4.
                if (Math.abs(velocity) > 0.4f) startFling();
                else invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                pressed = -1;
                // Setting moved keeps any later UP from treating the cancelled gesture as a tap.
                moved = true;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void stopFling() {
        if (fling != null) {
            fling.cancel();
            fling = null;
        }
    }

    private void startFling() {
        stopFling();
        float start = scroll;
        // The fling always runs 420 ms; DecelerateInterpolator eases the fraction, and clamp stops
        // scroll at either end while the animation continues.
        float distance = velocity * 220f;
        fling = ValueAnimator.ofFloat(0, 1);
        fling.setDuration(420);
        fling.setInterpolator(new DecelerateInterpolator());
        fling.addUpdateListener(animator -> {
            scroll = clamp(start + distance * animator.getAnimatedFraction());
            invalidate();
        });
        fling.start();
    }

    /**
     * Cancels the fling animator, whose listener holds the view.
     */
    void release() { stopFling(); }
}
