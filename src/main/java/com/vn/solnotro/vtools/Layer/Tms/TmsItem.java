/*
 * Holds one tile layer's settings: tile URL, name, description, visibility, zoom range and
 * opacity, plus a hash id that names its cache file. A new item gets a fresh id from the
 * lowercased URL and the current time, so two items with the same URL still get different ids.
 * Changing the URL makes a new id and so a new cache file name. toJSON and the JSONObject
 * constructor round-trip every field under the constant keys, and restoring from JSON keeps the
 * stored id instead of making a new one.
 */
package com.vn.solnotro.vtools.Layer.Tms;

import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TmsItem {
    /**
     * These JSON keys are shared by toJSON and the JSONObject constructor; renaming one stops
     * previously saved items from loading.
     */
    private static final String HASH_ID = "HASH_ID";
    private static final String TILE_URL = "TILE_URL";
    private static final String LAYER_NAME = "LAYER_NAME";
    private static final String LAYER_DESC = "LAYER_DESC";
    private static final String VISIBLE = "VISIBLE";
    private static final String MIN_ZOOM = "MIN_ZOOM";
    private static final String MAX_ZOOM = "MAX_ZOOM";
    private static final String OPACITY = "OPACITY";

    private String hashId;
    private String tileUrl;
    private String layerName;
    private String layerDesc;
    private boolean visible;
    private int minZoom;
    private int maxZoom;
    private float opacity;

    public TmsItem(String tileUrl, String layerName, String layerDesc, float opacity, int minZoom, int maxZoom) {
        this.tileUrl = tileUrl;
        this.layerName = layerName;
        this.layerDesc = layerDesc;
        this.opacity = opacity;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;

        // New layers start visible.
        this.visible = true;
        initHashId();
    }

    private void initHashId() {
        try {
            // The millisecond time makes the id unique per creation; tileUrl must not be null
            // here.
            String hashItem = tileUrl.toLowerCase() + Calendar.getInstance().getTime().getTime();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(hashItem.getBytes());
            // A positive BigInteger in base 16 drops leading zeros, so the id can be shorter than
            // 32 characters; for example, a digest starting with byte 0x0a gives text starting
            // with "a".
            hashId = new BigInteger(1, messageDigest.digest()).toString(16).toLowerCase();
        } catch (NoSuchAlgorithmException ignored) {
            // An empty id makes getCacheFileName return null.
            hashId = "";
        }
    }

    /**
     * Returns "<hashId>.db", or null when the id is null or empty.
     */
    public String getCacheFileName() {
        if (hashId != null && hashId.length() > 0) {
            return hashId + ".db";
        } else {
            return null;
        }
    }

    public String getLayerDesc() {
        return layerDesc;
    }

    public String getLayerName() {
        return layerName;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public float getOpacity() {
        return opacity;
    }

    public String getTileUrl() {
        return tileUrl;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setLayerDesc(String layerDesc) {
        this.layerDesc = layerDesc;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setTileUrl(String tileUrl) {
        this.tileUrl = tileUrl;

        // A new URL gives a new id, so tiles cached under the old file name are no longer reached
        // through this item.
        initHashId();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(HASH_ID, hashId);
            jsonObj.put(TILE_URL, tileUrl);
            jsonObj.put(LAYER_NAME, layerName);
            jsonObj.put(LAYER_DESC, layerDesc);
            jsonObj.put(VISIBLE, visible);
            jsonObj.put(MIN_ZOOM, minZoom);
            jsonObj.put(MAX_ZOOM, maxZoom);
            // Opacity is stored after the number utility's rounding with 2, so a value read back
            // can differ slightly from the one held in memory.
            jsonObj.put(OPACITY, new GeoUtility().getNumberUtil().rounding(opacity, 2));
        } catch (JSONException e) {
            // On a JSON error the object is still returned, holding only the fields put so far.
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Every key must be present with a matching type, or JSONException propagates to the caller;
     * the hash id is taken as stored, not recomputed.
     */
    public TmsItem(JSONObject tms) throws JSONException {
        this.hashId = tms.getString(HASH_ID);
        this.tileUrl = tms.getString(TILE_URL);
        this.layerName = tms.getString(LAYER_NAME);
        this.layerDesc = tms.getString(LAYER_DESC);
        this.visible = tms.getBoolean(VISIBLE);
        this.minZoom = tms.getInt(MIN_ZOOM);
        this.maxZoom = tms.getInt(MAX_ZOOM);
        this.opacity = (float) tms.getDouble(OPACITY);
    }
}
