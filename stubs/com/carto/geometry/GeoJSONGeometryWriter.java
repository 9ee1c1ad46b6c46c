// Stand-in for the Carto Mobile SDK, not the original library: writes geometries as GeoJSON, converted from the
// source projection to WGS84 when one is set.
package com.carto.geometry;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.projections.Projection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJSONGeometryWriter {
    private Projection sourceProjection;
    private boolean z;

    public void setSourceProjection(Projection projection) {
        sourceProjection = projection;
    }

    public void setZ(boolean z) {
        this.z = z;
    }

    public String writeGeometry(Geometry geometry) {
        try {
            return geometry(geometry).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String writeFeature(Feature feature) {
        try {
            return feature(feature).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String writeFeatureCollection(FeatureCollection collection) {
        try {
            JSONArray features = new JSONArray();
            for (int i = 0; i < collection.getFeatureCount(); i++) features.put(feature(collection.getFeature(i)));
            return new JSONObject().put("type", "FeatureCollection").put("features", features).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private JSONObject feature(Feature feature) throws JSONException {
        return new JSONObject().put("type", "Feature")
                .put("geometry", feature.getGeometry() == null ? JSONObject.NULL : geometry(feature.getGeometry()))
                .put("properties", feature.getProperties() == null ? new JSONObject() : feature.getProperties().toJson());
    }

    private JSONObject geometry(Geometry g) throws JSONException {
        JSONObject json = new JSONObject();
        if (g instanceof PointGeometry) return json.put("type", "Point").put("coordinates", pos(((PointGeometry) g).getPos()));
        if (g instanceof LineGeometry) return json.put("type", "LineString").put("coordinates", poses(((LineGeometry) g).getPoses()));
        if (g instanceof PolygonGeometry) return json.put("type", "Polygon").put("coordinates", rings((PolygonGeometry) g));
        MultiGeometry multi = (MultiGeometry) g;
        JSONArray parts = new JSONArray();
        for (int i = 0; i < multi.getGeometryCount(); i++) {
            Geometry part = multi.getGeometry(i);
            parts.put(g instanceof MultiPointGeometry ? pos(((PointGeometry) part).getPos())
                    : g instanceof MultiLineGeometry ? poses(((LineGeometry) part).getPoses())
                    : g instanceof MultiPolygonGeometry ? rings((PolygonGeometry) part) : geometry(part));
        }
        if (g instanceof MultiPointGeometry) return json.put("type", "MultiPoint").put("coordinates", parts);
        if (g instanceof MultiLineGeometry) return json.put("type", "MultiLineString").put("coordinates", parts);
        if (g instanceof MultiPolygonGeometry) return json.put("type", "MultiPolygon").put("coordinates", parts);
        return json.put("type", "GeometryCollection").put("geometries", parts);
    }

    private JSONArray rings(PolygonGeometry polygon) throws JSONException {
        JSONArray rings = new JSONArray().put(poses(closed(polygon.getPoses())));
        for (MapPosVector hole : polygon.getHoles()) rings.put(poses(closed(hole)));
        return rings;
    }

    /** GeoJSON rings end where they start. */
    private static MapPosVector closed(MapPosVector ring) {
        MapPosVector copy = new MapPosVector();
        copy.addAll(ring);
        if (!ring.isEmpty() && !ring.get(0).equals(ring.get(ring.size() - 1))) copy.add(ring.get(0));
        return copy;
    }

    private JSONArray poses(MapPosVector poses) throws JSONException {
        JSONArray array = new JSONArray();
        for (MapPos p : poses) array.put(pos(p));
        return array;
    }

    private JSONArray pos(MapPos p) throws JSONException {
        if (sourceProjection != null) p = sourceProjection.toWgs84(p);
        JSONArray array = new JSONArray().put(p.getX()).put(p.getY());
        return z ? array.put(p.getZ()) : array;
    }
}
