/*
 * Decides by geometry alone whether a touch-down starts a corner gesture.
 */
package io.github.drabera.honor;

public final class NativeCornerState {
    /** True when the point lies in the bottom-right square of side {@code margin} on a portrait display. */
    public static boolean admits(float downX, float downY, float width, float height, float margin) {
        // Rejects NaN or infinite points, and any display whose height does not exceed its width.
        return Float.isFinite(downX) && Float.isFinite(downY)
                && width > 0 && height > width && downX >= width - margin
                && downX < width && downY >= height - margin && downY < height;
    }
}
