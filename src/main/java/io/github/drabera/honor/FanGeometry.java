/*
 * Pure math for the corner fan. It decides whether a swipe passes the trigger, which slot a point
 * selects, and each slot's angle, with slots spread evenly over a 90-degree quarter circle.
 * Coordinates are distances from the corner, positive leftward and upward.
 */
package io.github.drabera.honor;

/** Pure fan/start geometry. */
public final class FanGeometry {
  public static boolean triggered(float dx, float dy, float arm) {
    // Both components must be at least 35% of arm and the length at least arm. With arm 100, (40,
    // 95) passes (length about 103), while (30, 100) fails because 30 < 35.
    return Float.isFinite(dx) && Float.isFinite(dy) && arm > 0f
        && dx >= arm * .35f && dy >= arm * .35f && Math.hypot(dx, dy) >= arm;
  }

  /** Returns the slot nearest to (x, y) within hole, or -1. */
  public static int selection(float x, float y, float r, float hole,
      int slots) {
    if (slots < 1 || slots > 5 || !Float.isFinite(x) || !Float.isFinite(y)
        || r <= 0f || hole <= 0f || x < 0f || y < 0f) return -1;
    int best = -1;
    // Starting from hole means only slots within hole count. Because the test is <=, a tie goes to
    // the later index.
    double bestDistance = hole;
    for (int i = 0; i < slots; i++) {
      double radians = Math.toRadians(angle(i, slots));
      double distance = Math.hypot(
          x - r * Math.cos(radians), y - r * Math.sin(radians));
      if (distance <= bestDistance) {
        bestDistance = distance;
        best = i;
      }
    }
    return best;
  }

  public static double angle(int index, int slots) {
    if (slots < 1 || slots > 5 || index < 0 || index >= slots) {
      throw new IllegalArgumentException();
    }
    // Centers each slot in an equal share of 90 degrees; with 5 slots the angles are 9, 27, 45, 63
    // and 81.
    return (index + .5d) * 90d / slots;
  }
}
