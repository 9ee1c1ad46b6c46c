/*
 * Records a DXF file path with a visibility flag that starts as visible, and turns both into a
 * JSON object under the PATH and VISIBLE keys.
 */
package com.vn.solnotro.vtools.Layer.Dxf;

import org.json.JSONException;
import org.json.JSONObject;

public class DxfItem {
    private final String path;
    private boolean visible;
    public static final String PATH = "PATH";
    public static final String VISIBLE = "VISIBLE";
    public DxfItem(String path){
        this.path = path;
        this.visible = true;
    }

    public String getPath() {
        return path;
    }

    public boolean isVisible(){
        return visible;
    }
    public void setVisible(boolean enable){
        visible = enable;
    }

    /**
     * A JSONException is only printed, so an incomplete object can still be returned; with a null
     * path Android's put removes PATH, leaving only VISIBLE.
     */
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PATH, this.path);
            jsonObject.put(VISIBLE, this.visible);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
