/*
 * Checks ProjTransformer built from a ProjItem that carries a proj4 definition. A WGS84 point is
 * projected to UTM zone 48N with known results, and a shifted point is transformed back. An
 * unparseable definition must not throw on construction; instead it yields null transforms and an
 * empty unit suffix.
 */
package com.vn.solnotro.vtools.Utility.Proj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.proj4j.ProjCoordinate;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjTransformerTest {

    private static final String UTM_48N = "+proj=utm +zone=48 +datum=WGS84 +units=m +no_defs";

    @Test
    public void wgs84ToUtmOnTheCentralMeridianAndBack() {
        ProjTransformer transformer = new ProjTransformer(new ProjItem(32648, "W", "WGS 84 / UTM zone 48N", UTM_48N, ""));
        // The " (m)" suffix goes with the +units=m in the definition.
        assertEquals(" (m)", transformer.getCrsEpsgUnitChar());

        // 105 E is zone 48's central meridian: easting 500 000 m, northing k0 times the meridian arc to 21 N.
        ProjCoordinate utm = transformer.transformWgs84ToEpsg(21.0, 105.0);
        // Zone 48 spans 102 E to 108 E, so its central meridian is 105 E. The call takes latitude
        // then longitude and returns easting in x and northing in y.
        assertEquals(500000.0, utm.x, 0.01);
        assertEquals(2322147.64, utm.y, 0.05);

        // A point 1000 m east of the central meridian maps back east of 105 at nearly the same
        // latitude, within 1e-3 degrees of 21.
        ProjCoordinate back = transformer.transformEpsgToWgs84(utm.x + 1000, utm.y);
        assertEquals(21.0, back.y, 1e-3);
        assertTrue(back.x > 105.0);
    }

    @Test
    public void unknownProjectionLeavesTheTransformsNull() {
        ProjTransformer transformer = new ProjTransformer(new ProjItem(-1, "X", "broken", "+proj=nonsense", ""));
        assertNull(transformer.transformWgs84ToEpsg(21.0, 105.0));
        assertEquals("", transformer.getCrsEpsgUnitChar());
    }
}
