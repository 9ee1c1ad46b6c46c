/*
 * Runs MapPosSimplify.getSimplify on one nine-position walk at tolerances of 5, 50 and 1 metres
 * and compares which input positions remain.
 */
package com.vn.solnotro.vtools.Utility.Simplify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.carto.core.MapPos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MapPosSimplifyTest {

    // A surveyed walk east along y = 0 with sideways GPS jitter, a 40 m detour north at x = 50,
    // then back to y = 0 (map units are metres).
    private static ArrayList<MapPos> walk() {
        double[][] xy = {{0, 0}, {10, 1.5}, {20, -2}, {30, 1}, {40, 0.5}, {50, 40}, {60, 1}, {70, -1.5}, {80, 0}};
        ArrayList<MapPos> positions = new ArrayList<>();
        for (double[] p : xy) {
            positions.add(new MapPos(p[0], p[1], 0));
        }
        return positions;
    }

    @Test
    public void positionsWithinTheToleranceAreDroppedAndTheDetourIsKept() {
        ArrayList<MapPos> walk = walk();
        MapPos[] simplified = new MapPosSimplify(walk).getSimplify(5);
        // The expected result follows from splitting at the position farthest from the chord.
        // (50,40) is 40 from the end-to-end chord. On (0,0)-(50,40), (40,0.5) is farthest at about
        // 24.6. On (0,0)-(40,0.5) everything lies within 2.3, so it all drops. On (50,40)-(80,0),
        // (60,1) is 15.4 away, and (70,-1.5) is only about 2 from (60,1)-(80,0).
        assertArrayEquals(new MapPos[]{walk.get(0), walk.get(4), walk.get(5), walk.get(6), walk.get(8)}, simplified);
    }

    @Test
    public void aToleranceAboveTheDetourLeavesTheEnds() {
        ArrayList<MapPos> walk = walk();
        MapPos[] simplified = new MapPosSimplify(walk).getSimplify(50);
        // The detour's 40 is under 50, so only the two ends remain.
        assertArrayEquals(new MapPos[]{walk.get(0), walk.get(8)}, simplified);
    }

    @Test
    public void aToleranceBelowTheJitterKeepsEveryPosition() {
        // With a tolerance of 1, every jitter position lies more than 1 from its chord (the
        // smallest is about 1.74), so all 9 remain.
        assertEquals(9, new MapPosSimplify(walk()).getSimplify(1).length);
    }
}
