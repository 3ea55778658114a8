/*
 * Tracks one stay inside a region and reports at most one horizontal flick from it as a page step.
 */
package io.github.drabera.honor;

public final class PagingGate {
    private long entered = -1;
    private float startX, startY;
    private boolean consumed;

    /** Returns -1 or +1 once per entry for an x-dominant horizontal move after 220 ms inside; otherwise 0. */
    public int move(boolean inside, float x, float y, long when, float slop) {
        if (!inside) {
            entered = -1;
            consumed = false;
            return 0;
        }
        if (entered < 0) {
            entered = when;
            startX = x;
            startY = y;
            return 0;
        }
        if (consumed) return 0;
        if (when - entered < 220) {
            // Until the dwell time has passed, the start point follows the finger.
            startX = x;
            startY = y;
            return 0;
        }
        float dx = x - startX;
        float dy = y - startY;
        // dx must reach slop and be at least 1.8 times dy. For example, dx -40 with dy 20 passes,
        // since 40 is at least 36, and returns +1.
        if (Math.abs(dx) < slop || Math.abs(dx) < Math.abs(dy) * 1.8f) return 0;
        consumed = true;
        return dx < 0 ? 1 : -1;
    }
}
