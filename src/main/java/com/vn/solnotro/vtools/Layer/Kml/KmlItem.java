/*
 * Holds one layer file path with a visibility flag that starts as true, and serialises both into a
 * JSON object under the PATH and VISIBLE keys.
 */
package com.vn.solnotro.vtools.Layer.Kml;

import org.json.JSONException;
import org.json.JSONObject;

public class KmlItem {

    public static final String PATH = "PATH";
    public static final String VISIBLE = "VISIBLE";

    private final String path;

    private boolean visible;

    public KmlItem(String _path) {
        path = _path;
        visible = true;
    }

    public String getPath() {
        return path;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean _visible) {
        visible = _visible;
    }

    /**
     * A JSONException from put is only printed, so the caller still gets an object, possibly
     * missing keys.
     */
    public JSONObject toJSON() {

        JSONObject result = new JSONObject();

        try {
            result.put(PATH, path);
            result.put(VISIBLE, visible);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;

    }


}
