/*
 * Reads the MBTiles "json" metadata object, looking only at the first entry of "vector_layers" for
 * its id and field names. It then finds the "tilestats" layer with the same id to get a geometry
 * string and maps that string to a layer type. A missing key makes the constructor throw
 * JSONException.
 */
package com.vn.solnotro.vtools.Layer.Mbtiles;

import com.vn.solnotro.vtools.Layer.LayerStyleIndex;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MbtilesJson {
    private String layerId;
    private String layerGeometry;
    private LayerStyleIndex.LayerType layerType;
    private ArrayList<String> layerFields;

    MbtilesJson(JSONObject jsonData) throws JSONException {
        JSONArray jsonLayers = jsonData.getJSONArray("vector_layers");
        // With an empty "vector_layers" array nothing is set, so all three getters return null.
        if (jsonLayers.length() > 0) {
            JSONObject jsonObject = jsonLayers.getJSONObject(0);
            layerId = jsonObject.getString("id");

            layerFields = new ArrayList<>();
            Iterator keys = jsonObject.getJSONObject("fields").keys();
            while (keys.hasNext()) {
                layerFields.add((String) keys.next());
            }

            JSONArray jsonStats = jsonData.getJSONObject("tilestats").getJSONArray("layers");
            for (int i = 0; i < jsonStats.length(); i++) {
                JSONObject jsonStat = jsonStats.getJSONObject(i);
                // The first matching stats entry wins; if none matches, the geometry stays null
                // and the type becomes UNKNOWN.
                if (jsonStat.getString("layer").equals(layerId)) {
                    layerGeometry = jsonStat.getString("geometry");
                    break;
                }
            }

            layerType = initLayerType();
        }
    }

    private LayerStyleIndex.LayerType initLayerType() {
        if (layerGeometry == null) {
            return LayerStyleIndex.LayerType.UNKNOWN;
        }

        // The order of checks decides mixed names: "MultiPoint" gives POINT, "MultiLineString"
        // gives LINE and "MultiPolygon" gives POLYGON.
        if (layerGeometry.toLowerCase().contains("point")) {
            return LayerStyleIndex.LayerType.POINT;
        } else if (layerGeometry.toLowerCase().contains("line")) {
            return LayerStyleIndex.LayerType.LINE;
        } else if (layerGeometry.toLowerCase().contains("polygon")) {
            return LayerStyleIndex.LayerType.POLYGON;
        } else {
            return LayerStyleIndex.LayerType.UNKNOWN;
        }
    }

    ArrayList<String> getLayerFields() {
        return layerFields;
    }

    String getLayerId() {
        return layerId;
    }

    LayerStyleIndex.LayerType getLayerType() {
        return layerType;
    }
}
