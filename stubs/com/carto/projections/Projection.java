// Stand-in for the Carto Mobile SDK, not the original library: a map projection between WGS84 (x = longitude,
// y = latitude) and map units.
package com.carto.projections;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

public abstract class Projection {
    public abstract MapPos fromWgs84(MapPos wgs84Pos);

    public abstract MapPos toWgs84(MapPos mapPos);

    public abstract MapBounds getBounds();

    public MapPos fromLatLong(double lat, double lng) {
        return fromWgs84(new MapPos(lng, lat));
    }
}
