/*
 * Checks the plain helpers behind the corner fan and the gates with literal numbers, with no
 * Robolectric runner: fan trigger, slot angle and selection, page stepping, radial paging, corner
 * admission, page planning, the device match and static-boolean reading. Each test calls a static
 * method or a fresh small object and asserts its answers, so the numbers here pin down thresholds
 * and orders the Robolectric tests rely on.
 */
package io.github.drabera.honor;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The plain rules under the corner gesture and the gates. */
public class RulesTest {
    /**
     * Converting slot 3's own angle back into x and y at distance 200 must select slot 3 again, so
     * angle() and selection() agree; points at (10, 10) or with a negative x select nothing and
     * give -1.
     */
    @Test public void fanGeometryTriggersSelectsAndSpreadsSlots() {
        assertTrue(FanGeometry.triggered(40, 95, 100));
        assertFalse(FanGeometry.triggered(30, 100, 100));
        assertFalse(FanGeometry.triggered(60, 60, 100));
        assertEquals(27d, FanGeometry.angle(1, 5), 1e-9);
        double angle = Math.toRadians(FanGeometry.angle(3, 5));
        assertEquals(3, FanGeometry.selection((float) (200 * Math.cos(angle)), (float) (200 * Math.sin(angle)), 200, 34, 5));
        assertEquals(-1, FanGeometry.selection(10, 10, 200, 34, 5));
        assertEquals(-1, FanGeometry.selection(-1, 100, 200, 34, 5));
    }

    /**
     * Twelve items make three pages; after two circular steps the last page shows 2 items from
     * offset 10, so the earlier pages hold 5 each, and a third circular step wraps to page 0.
     */
    @Test public void pagerWrapsCircularlyAndClampsSteps() {
        FanPager pager = new FanPager(12);
        assertEquals(3, pager.pages());
        pager.nextCircular();
        pager.nextCircular();
        assertEquals(2, pager.visible());
        assertEquals(10, pager.offset());
        assertFalse(pager.step(1));
        pager.nextCircular();
        assertEquals(0, pager.page());
        assertFalse(pager.step(-3));
    }

    /**
     * With 188 and 40, 228 stays quiet and 229 fires; staying out or dipping only to 180 never
     * fires again, while going in to 176 rearms it so the next move out to 240 fires once more.
     */
    @Test public void radialPagingFiresOnceAndRearmsInside() {
        RadialPaging paging = new RadialPaging();
        assertFalse(paging.move(228, 188, 40));
        assertTrue(paging.move(229, 188, 40));
        assertFalse(paging.move(240, 188, 40));
        assertFalse(paging.move(180, 188, 40));
        assertFalse(paging.move(240, 188, 40));
        assertFalse(paging.move(176, 188, 40));
        assertTrue(paging.move(240, 188, 40));
    }

    /**
     * In a 1080 by 2400 screen with 96, x 1000 is admitted but x 980 is not, y equal to the height
     * is excluded, and swapped landscape sizes are refused.
     */
    @Test public void cornerAdmitsOnlyTheBottomRightSquareInPortrait() {
        assertTrue(NativeCornerState.admits(1000, 2350, 1080, 2400, 96));
        assertFalse(NativeCornerState.admits(980, 2350, 1080, 2400, 96));
        assertFalse(NativeCornerState.admits(1000, 2400, 1080, 2400, 96));
        assertFalse(NativeCornerState.admits(2300, 1000, 2400, 1080, 96));
    }

    /**
     * Pin "a" to page 3 and its list sits at the third index, the duplicate "b" is dropped, and
     * the page between stays empty; ten unpinned items split 5, 4 and 1, and null inputs give an
     * empty plan.
     */
    @Test public void pagePlanKeepsPinsFillsHolesAndDropsTrailingPages() {
        assertEquals(List.of(List.of("b", "c"), List.of(), List.of("a")),
                PagePlan.build(List.of("a", "b", "c", "b"), Map.of("a", 3)));
        assertEquals(List.of(List.of("1", "2", "3", "4", "5"), List.of("6", "7", "8", "9"), List.of("10")),
                PagePlan.build(List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"), Map.of(), 2));
        assertEquals(List.of(), PagePlan.build(null, null));
    }

    /**
     * A static boolean field reads through, while a static int and an instance boolean both raise
     * NoSuchFieldException, which the loop expects for each name.
     */
    @Test public void gatesNeedTheExactDeviceAndStaticBooleans() throws Exception {
        assertTrue(DeviceGate.matches("honor", "PTP-AN00", "HNPLP", 37, "PTP-AN00 11.0.0.117(SP2C00E117R102P1)"));
        assertFalse(DeviceGate.matches("HONOR", "PTP-AN00", "HNPLP", 36, "PTP-AN00 11.0.0.117(SP2C00E117R102P1)"));
        assertTrue(CapabilityFields.readStaticBoolean(Flags.class, "ON"));
        for (String name : new String[] {"COUNT", "own"}) {
            try {
                CapabilityFields.readStaticBoolean(Flags.class, name);
                throw new AssertionError(name);
            } catch (NoSuchFieldException expected) {
            }
        }
    }

    /**
     * One field for each case readStaticBoolean must tell apart: static boolean, static of another
     * type, and instance field.
     */
    static final class Flags {
        static boolean ON = true;
        static int COUNT = 1;
        boolean own;
    }
}
