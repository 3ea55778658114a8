/*
 * Host gap, not project code: Robolectric 4.18.1's WallpaperManager shadow names this Android 16
 * class, which the SDK 35 host lacks, so WallpaperManager can't load without it. Empty on purpose.
 */
package android.app.wallpaper;

public final class WallpaperDescription {}
