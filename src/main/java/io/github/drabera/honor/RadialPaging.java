/*
 * Fires once when the finger passes deadZone beyond pageEdge, and rearms only after it returns to
 * 12 units inside the edge.
 */
package io.github.drabera.honor;

public final class RadialPaging {
    private boolean outside;
    public boolean move(float finger, float pageEdge, float deadZone) {
        if (!Float.isFinite(finger) || pageEdge <= 0 || deadZone <= 0) return false;
        if (finger <= pageEdge - 12) {
            outside = false;
            return false;
        }
        if (outside || !(finger > pageEdge + deadZone)) return false;
        outside = true;
        return true;
    }
}
