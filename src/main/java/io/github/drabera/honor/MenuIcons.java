/*
 * Loads activity icons and labels for menu entries. request() answers immediately from an LRU
 * cache when it can. Otherwise it queues the load on a single worker thread, renders the icon into
 * a density-scaled bitmap, caches the result and posts the callback to the main thread. When the
 * queue is full, the callback runs at once with no icon and the package name as its label, and
 * nothing is cached.
 */
package io.github.drabera.honor;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class MenuIcons {
    interface Callback { void ready(Bitmap icon, String label); }

    static final class Entry {
        final Bitmap image; final String label;
        Entry(Bitmap i, String l){ image=i; label=l; }
    }

    private final Context c;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * No core threads, at most one worker, idle timeout of 15 s, queue of 10: with one load
     * running and ten queued, the next request is rejected by AbortPolicy.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
        0, 1, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10),
        new ThreadPoolExecutor.AbortPolicy());
    /**
     * Budget of 1 MiB measured by sizeOf; for example, a 144 px ARGB_8888 icon costs 144*144*4+128
     * = 83072 units, so about twelve such entries fit.
     */
    private final LruCache<String, Entry> cache = new LruCache<String, Entry>(1048576) {
        @Override protected int sizeOf(String key, Entry value) {
            return value.image != null ? 128 + value.image.getAllocationByteCount() : 128;
        }
    };

    MenuIcons(Context c){ this.c=c; }

    void request(final ComponentName component, final Callback callback) {
        final String key = component.flattenToString();
        final Entry hit = cache.get(key);
        // A hit calls back synchronously on the caller's thread, while a miss calls back later on
        // the main thread.
        if (hit != null) { callback.ready(hit.image, hit.label); return; }
        try {
            worker.execute(() -> {
                Entry loaded;
                try {
                    ActivityInfo info = c.getPackageManager().getActivityInfo(component, 0);
                    Drawable d = info.loadIcon(c.getPackageManager());
                    // 48 dp clamped to 48..144 px; for example, density 2.75 gives round(132.0) =
                    // 132 px.
                    int size = Math.min(144, Math.max(48,
                        Math.round(48f * c.getResources().getDisplayMetrics().density)));
                    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    d.setBounds(0, 0, size, size); d.draw(canvas);
                    loaded = new Entry(bitmap,
                        info.loadLabel(c.getPackageManager()).toString());
                } catch (Exception e) {
                    // Failures are cached as well, so an unavailable component shows the fallback
                    // label without retrying until it is evicted or trim() runs.
                    loaded = new Entry(null, "应用不可用");
                }
                cache.put(key, loaded);
                final Entry result = loaded;
                main.post(() -> callback.ready(result.image, result.label));
            });
        } catch (RejectedExecutionException e) {
            callback.ready(null, component.getPackageName());
        }
    }

    /**
     * Pending loads are dropped and their callbacks never fire; a load already running still
     * completes and puts its entry back.
     */
    void trim() { worker.getQueue().clear(); cache.evictAll(); }
}
