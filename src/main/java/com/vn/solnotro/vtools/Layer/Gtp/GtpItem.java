/*
 * Holds one list entry's file path and visibility flag, with new entries starting visible. toJSON
 * writes both under the PATH and VISIBLE keys.
 */
package com.vn.solnotro.vtools.Layer.Gtp;

import org.json.JSONException;
import org.json.JSONObject;

public class GtpItem {
    public static final String PATH = "PATH", VISIBLE = "VISIBLE";

    private final String path;
    private boolean visible;

    public GtpItem(String path) {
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
        JSONObject object = new JSONObject();
        try {
            object.put(PATH, path);
            object.put(VISIBLE, visible);
        } catch (JSONException e) {
            // A JSONException is only printed, so the returned object may lack one or both keys.
            e.printStackTrace();
        }
        return object;
    }
}
