// Stand-in for the Carto Mobile SDK, not the original library: spherical (web) Mercator.
package com.carto.projections;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

public class EPSG3857 extends Projection {
    static final double R = 6378137.0;
    static final double HALF = Math.PI * R;

    @Override
    public MapPos fromWgs84(MapPos p) {
        double lat = Math.max(-85.0511287798, Math.min(85.0511287798, p.getY()));
        return new MapPos(Math.toRadians(p.getX()) * R, Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * R, p.getZ());
    }

    @Override
    public MapPos toWgs84(MapPos p) {
        return new MapPos(Math.toDegrees(p.getX() / R), Math.toDegrees(2 * Math.atan(Math.exp(p.getY() / R)) - Math.PI / 2), p.getZ());
    }

    @Override
    public MapBounds getBounds() {
        return new MapBounds(new MapPos(-HALF, -HALF), new MapPos(HALF, HALF));
    }
}
