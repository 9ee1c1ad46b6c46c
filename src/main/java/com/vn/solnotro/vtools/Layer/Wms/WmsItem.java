/*
 * Holds the settings of one WMS layer and converts them to and from JSON for storage. A hash id
 * computed at creation names the layer's tile cache database. The JSON constructor restores the
 * stored id instead of computing a new one, so a reloaded layer keeps pointing at the same cache
 * file.
 */
package com.vn.solnotro.vtools.Layer.Wms;

import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class WmsItem {

	private static final String HASH_ID = "HASH_ID";
	private static final String BASE_URL = "BASE_URL";
	private static final String LAYER_NAME = "LAYER_NAME";
	private static final String LAYER_DESC = "LAYER_DESC";
	private static final String VISIBLE = "VISIBLE";
	private static final String MIN_ZOOM = "MIN_ZOOM";
	private static final String MAX_ZOOM = "MAX_ZOOM";
	private static final String OPACITY = "OPACITY";

	private String hashId;
	private String baseUrl;
	private String layerName;
	private String layerDesc;
	private float  opacity;
	private int minZoom;
	private int maxZoom;
	private boolean visible;

	public WmsItem(String baseUrl, String layerName, String layerDesc, float opacity, int minZoom, int maxZoom) {
		this.baseUrl = baseUrl;
		this.layerName = layerName;
		this.layerDesc = layerDesc;
		this.opacity = opacity;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		this.visible = true;

		initHashId();
	}

	/**
	 * The id is the lowercase hex MD5 of the lowercased URL, the layer name and the current time
	 * in milliseconds, so two items with the same URL and layer normally get different ids.
	 * BigInteger drops leading zeros, so the hex text can be shorter than 32 characters.
	 */
	private void initHashId() {
		try {
			String hashWmsTxt = this.baseUrl.toLowerCase() + this.layerName + Calendar.getInstance().getTime().getTime();

			MessageDigest m = MessageDigest.getInstance("MD5");
			byte[] hashWmsBytes = hashWmsTxt.getBytes();
			m.update(hashWmsBytes, 0, hashWmsBytes.length);
			this.hashId = new BigInteger(1, m.digest()).toString(16).toLowerCase();

		} catch (NoSuchAlgorithmException e) {
			// An empty id makes getCacheFileName return null.
			this.hashId = "";
		}
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getCacheFileName() {
		if(this.hashId != null && this.hashId.length() > 0) {
			return this.hashId + ".db";
		}
		return null;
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

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Changing the URL or layer name computes a fresh id, so the item then names a different cache
	 * file.
	 */
	public void setBaseUrlLayerName(String baseUrl, String layerName) {
		this.baseUrl = baseUrl;
		this.layerName = layerName;
		initHashId();
	}

	public void setLayerDesc(String layerDesc) {
		this.layerDesc = layerDesc;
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

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(HASH_ID, this.hashId);
			jsonObject.put(BASE_URL, this.baseUrl);
			jsonObject.put(LAYER_NAME, this.layerName);
			jsonObject.put(LAYER_DESC, this.layerDesc);
			jsonObject.put(VISIBLE, this.visible);
			jsonObject.put(MIN_ZOOM, this.minZoom);
			jsonObject.put(MAX_ZOOM, this.maxZoom);
			// Opacity is stored after passing through the number utility's rounding, with 2 as its
			// second argument.
			jsonObject.put(OPACITY, new GeoUtility().getNumberUtil().rounding(this.opacity, 2));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Throws JSONException if any of the eight keys is missing or cannot be converted, so an
	 * incomplete record produces no item.
	 */
	public WmsItem(JSONObject jsonObject) throws JSONException {
		this.hashId = jsonObject.getString(HASH_ID);
		this.baseUrl = jsonObject.getString(BASE_URL);
		this.layerName = jsonObject.getString(LAYER_NAME);
		this.layerDesc = jsonObject.getString(LAYER_DESC);
		this.visible = jsonObject.getBoolean(VISIBLE);
		this.minZoom = jsonObject.getInt(MIN_ZOOM);
		this.maxZoom = jsonObject.getInt(MAX_ZOOM);
		this.opacity = (float) jsonObject.getDouble(OPACITY);
	}

}
