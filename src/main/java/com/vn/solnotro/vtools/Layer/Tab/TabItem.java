/*
 * Holds one entry of the Tab list as a fixed path plus a visibility flag that starts as true. It
 * turns both into a JSON object under the PATH and VISIBLE keys.
 */
package com.vn.solnotro.vtools.Layer.Tab;

import org.json.JSONException;
import org.json.JSONObject;

public class TabItem {
    private final String path;
    public static final String PATH = "PATH";
    public static final String VISIBLE = "VISIBLE";
    private boolean visible;

    public TabItem(String path) {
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

    /**
     * A JSONException is only printed, so the caller still gets an object, which may then lack
     * keys.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(PATH, path);
            json.put(VISIBLE, visible);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
