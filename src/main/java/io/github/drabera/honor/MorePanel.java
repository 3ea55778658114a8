/*
 * Shows the extra apps as a full-screen overlay window hosting a MorePanelView. show() always
 * dismisses any previous panel first, so only one window is held at a time. Picking an item
 * dismisses the panel and then calls Actions.launch. The panel also closes on a touch-down that
 * reaches the container, or after 15 s. An empty list shows a toast instead of a window.
 */
package io.github.drabera.honor;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.List;

final class MorePanel {
    interface Actions { void launch(ComponentName c); }

    private final Context c;
    private final MenuIcons icons;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that removeCallbacks in dismiss() can cancel exactly
     * this timeout.
     */
    private final Runnable timeout = () -> dismiss();
    private final WindowManager wm;
    private View root;
    private MorePanelView content;

    MorePanel(Context c, MenuIcons icons) {
        this.c = c; this.icons = icons;
        wm = c.getSystemService(WindowManager.class);
    }

    private int dp(int v){ return Math.round(v * c.getResources().getDisplayMetrics().density); }

    void show(List<ComponentName> apps, boolean freeform, int count, Actions actions) {
        dismiss();
        if (apps.isEmpty()) {
            Toast.makeText(c, "还没有二级常用：请在「荣耀轻窗 → 更多设置 → 二级常用」里添加", Toast.LENGTH_LONG).show();
            return;
        }
        FrameLayout full = new FrameLayout(c);
        content = new MorePanelView(c, apps, icons, freeform, count,
            item -> { dismiss(); actions.launch(item); });
        full.addView(content, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        full.setOnTouchListener((v, event) -> {
            // Every event reaching the container is consumed; ACTION_DOWN also closes the panel.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { dismiss(); return true; }
            return true;
        });
        // Full-size window that is not focusable, laid out in screen coordinates, with a
        // translucent pixel format so areas outside the content stay see-through.
        WindowManager.LayoutParams wp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT);
        wp.setTitle("HonorFreeform more apps");
        // Zero inset types let the window extend under the system bars instead of being shrunk to
        // avoid them.
        wp.setFitInsetsTypes(0);
        // The timeout is scheduled only after addView succeeds; on failure, both references are
        // cleared so dismiss() has nothing to remove.
        try { wm.addView(full, wp); root = full; handler.postDelayed(timeout, 15000); }
        catch (Throwable ignored) { root=null; content=null; }
    }

    void dismiss() {
        handler.removeCallbacks(timeout);
        // The content is released before the window is removed; removal errors are swallowed and
        // root is cleared either way.
        if (content != null) { content.release(); content = null; }
        if (root != null) { try { wm.removeView(root); } catch (Throwable ignored) {} root=null; }
    }
}
