/*
 * Holds one GeoJSON file entry, made of a fixed path and a visibility flag that starts true, and
 * writes both to a JSONObject under the PATH and VISIBLE keys.
 */
package com.vn.solnotro.vtools.Layer.Geojson;

import org.json.JSONException;
import org.json.JSONObject;

public class GeojsonItem {
    /**
     * These are the JSON keys toJSON writes; code that reads the object back must use the same
     * strings.
     */
    public static final String PATH = "PATH";
    public static final String VISIBLE = "VISIBLE";

    private final String path;
    private boolean visible;

    public GeojsonItem(String path) {
        this.path = path;
        this.visible = true;
    }

    public String getPath() {
        return path;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        // If put throws, the error is only printed and the object is returned with whatever was
        // added before the failure.
        try {
            jsonObject.put(PATH, path);
            jsonObject.put(VISIBLE, visible);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
