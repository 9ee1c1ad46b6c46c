// Stand-in for the Carto Mobile SDK, not the original library: reads GeoJSON (coordinates in WGS84) into geometries,
// converted to the target projection when one is set.
package com.carto.geometry;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.Variant;
import com.carto.projections.Projection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GeoJSONGeometryReader {
    private Projection targetProjection;

    public void setTargetProjection(Projection projection) {
        targetProjection = projection;
    }

    public Geometry readGeometry(String geoJson) {
        try {
            return geometry(new JSONObject(geoJson));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Feature readFeature(String geoJson) {
        try {
            return feature(new JSONObject(geoJson));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public FeatureCollection readFeatureCollection(String geoJson) {
        try {
            JSONArray features = new JSONObject(geoJson).getJSONArray("features");
            FeatureVector vector = new FeatureVector();
            for (int i = 0; i < features.length(); i++) vector.add(feature(features.getJSONObject(i)));
            return new FeatureCollection(vector);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Feature feature(JSONObject json) throws JSONException {
        JSONObject geometry = json.optJSONObject("geometry");
        JSONObject properties = json.optJSONObject("properties");
        return new Feature(geometry == null ? null : geometry(geometry), Variant.fromJson(properties != null ? properties : new JSONObject()));
    }

    private Geometry geometry(JSONObject json) throws JSONException {
        String type = json.getString("type");
        if (type.equals("GeometryCollection")) {
            JSONArray parts = json.getJSONArray("geometries");
            List<Geometry> list = new ArrayList<>();
            for (int i = 0; i < parts.length(); i++) list.add(geometry(parts.getJSONObject(i)));
            return new MultiGeometry(list);
        }
        JSONArray c = json.getJSONArray("coordinates");
        switch (type) {
            case "Point":
                return new PointGeometry(pos(c));
            case "LineString":
                return new LineGeometry(poses(c));
            case "Polygon":
                return polygon(c);
            case "MultiPoint": {
                List<PointGeometry> list = new ArrayList<>();
                for (int i = 0; i < c.length(); i++) list.add(new PointGeometry(pos(c.getJSONArray(i))));
                return new MultiPointGeometry(list);
            }
            case "MultiLineString": {
                List<LineGeometry> list = new ArrayList<>();
                for (int i = 0; i < c.length(); i++) list.add(new LineGeometry(poses(c.getJSONArray(i))));
                return new MultiLineGeometry(list);
            }
            case "MultiPolygon": {
                List<PolygonGeometry> list = new ArrayList<>();
                for (int i = 0; i < c.length(); i++) list.add(polygon(c.getJSONArray(i)));
                return new MultiPolygonGeometry(list);
            }
            default:
                throw new JSONException("Unsupported geometry type: " + type);
        }
    }

    private PolygonGeometry polygon(JSONArray rings) throws JSONException {
        List<MapPosVector> holes = new ArrayList<>();
        for (int i = 1; i < rings.length(); i++) holes.add(ring(rings.getJSONArray(i)));
        return new PolygonGeometry(ring(rings.getJSONArray(0)), holes);
    }

    /** A GeoJSON ring ends where it starts; the polygon holds each vertex once. */
    private MapPosVector ring(JSONArray c) throws JSONException {
        MapPosVector poses = poses(c);
        if (poses.size() > 1 && poses.get(0).equals(poses.get(poses.size() - 1))) poses.remove(poses.size() - 1);
        return poses;
    }

    private MapPosVector poses(JSONArray c) throws JSONException {
        MapPosVector poses = new MapPosVector();
        for (int i = 0; i < c.length(); i++) poses.add(pos(c.getJSONArray(i)));
        return poses;
    }

    private MapPos pos(JSONArray c) throws JSONException {
        MapPos p = new MapPos(c.getDouble(0), c.getDouble(1), c.length() > 2 ? c.getDouble(2) : 0);
        return targetProjection == null ? p : targetProjection.fromWgs84(p);
    }
}
