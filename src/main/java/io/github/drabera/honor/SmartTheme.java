/*
 * Decides the smart panel theme from the background behind the panel. install() hooks
 * WallpaperManager.getWallpaperColors in SystemUI, which reads the colours again on every
 * wallpaper change, and keeps the last system colours it answered. backgroundIsDark() uses those,
 * asks WallpaperManager itself when none were seen, and falls back to the night mode when there
 * are no colours at all.
 */
package io.github.drabera.honor;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

final class SmartTheme {
    private static volatile WallpaperColors seen;

    static void install(ClassLoader loader) {
        XposedHelpers.findAndHookMethod(WallpaperManager.class, "getWallpaperColors", int.class,
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        Object colors = param.getResult();
                        if ((int) param.args[0] == WallpaperManager.FLAG_SYSTEM
                                && colors instanceof WallpaperColors) {
                            seen = (WallpaperColors) colors;
                        }
                    }
                });
    }

    static boolean backgroundIsDark(Context context) {
        WallpaperColors colors = seen;
        try {
            if (colors == null) {
                colors = WallpaperManager.getInstance(context)
                        .getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
            }
        } catch (RuntimeException ignored) {
            colors = null;
        }
        if (colors != null) return Color.luminance(colors.getPrimaryColor().toArgb()) < 0.5f;
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
