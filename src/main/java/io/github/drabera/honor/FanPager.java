/*
 * Tracks which fan page is showing within a fixed array of page sizes, each between 0 and SLOTS.
 * The sizes are either given directly or derived by splitting a favorite count into chunks of
 * five. nextCircular() wraps from the last page to the first, while step() and pointer() clamp at
 * both ends. pointer() is stateful: an inactive call resets the drag, the first active call
 * records a baseline, and later calls accumulate movement.
 */
package io.github.drabera.honor;

/** Splits favorites into fan pages of at most SLOTS entries. */
public final class FanPager {
  public static final int SLOTS = 5;
  private final int[] sizes;
  private int page;
  private float lastX;
  private float drag;
  private boolean scrolling;

  public FanPager(int favoriteCount) {
    this(sizesFor(favoriteCount));
  }

  public FanPager(int[] pageSizes) {
    if (pageSizes == null || pageSizes.length == 0) {
      throw new IllegalArgumentException();
    }
    // The array is cloned, so later changes to the caller's array cannot change the pages.
    sizes = pageSizes.clone();
    for (int size : sizes) {
      if (size < 0 || size > SLOTS) throw new IllegalArgumentException("page size");
    }
  }

  private static int[] sizesFor(int favoriteCount) {
    if (favoriteCount < 1) throw new IllegalArgumentException();
    // Example: 12 favorites give 3 pages with sizes 5, 5 and 2.
    int count = (favoriteCount - 1) / SLOTS + 1;
    int[] result = new int[count];
    for (int i = 0; i < count; i++) {
      result[i] = Math.min(SLOTS, favoriteCount - i * SLOTS);
    }
    return result;
  }

  public int page() { return page; }
  public int pages() { return sizes.length; }
  public int visible() { return sizes[page]; }
  /**
   * Number of entries on the pages before the current one; with sizes 5, 5, 2 on page 2 it is 10.
   */
  public int offset() {
    int result = 0;
    for (int i = 0; i < page; i++) result += sizes[i];
    return result;
  }

  public void nextCircular() { page = (page + 1) % pages(); }

  public boolean step(int signedTurns) {
    // Only the sign matters, so this moves at most one page and returns false at either end.
    int value = Math.max(0, Math.min(pages() - 1, page + Integer.signum(signedTurns)));
    if (value == page) return false;
    page = value;
    return true;
  }

  /** Horizontal drag paging, clamped to the first and last page. */
  public boolean pointer(boolean active, float x, float stepPx) {
    if (!Float.isFinite(x) || stepPx <= 0) return false;
    if (!active) {
      scrolling = false;
      drag = 0;
      return false;
    }
    if (!scrolling) {
      scrolling = true;
      lastX = x;
      drag = 0;
      return false;
    }
    // drag grows as x decreases. Example with stepPx 50: x going 300, 260, 240 gives drag 40 and
    // then 60, so the page advances by one. drag resets even when clamped at the last page.
    drag += lastX - x;
    lastX = x;
    if (Math.abs(drag) < stepPx) return false;
    int turns = drag > 0 ? 1 : -1;
    int target = Math.max(0, Math.min(pages() - 1, page + turns));
    drag = 0;
    if (target == page) return false;
    page = target;
    return true;
  }
}
