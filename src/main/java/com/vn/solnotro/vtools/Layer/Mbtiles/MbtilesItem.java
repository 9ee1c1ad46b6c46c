package com.vn.solnotro.vtools.Layer.Mbtiles;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.carto.core.MapBounds;
import com.carto.core.StringMap;
import com.carto.layers.TileLayer;
import com.carto.layers.TileSubstitutionPolicy;
import com.carto.styles.CartoCSSStyleSet;
import com.carto.utils.AssetUtils;
import com.carto.utils.ZippedAssetPackage;
import com.carto.vectortiles.MBVectorTileDecoder;

import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MbtilesItem {
    public static final String MB_PATH = "MB_PATH";
    public static final String MB_VISIBLE = "MB_VISIBLE";
    public static final String MB_OPACITY = "MB_OPACITY";
    static final String MB_MBTILES_STYLE = "MBTILES_STYLE";

    private static final String FIELD_NAME_BOUNDS = "bounds";
    private static final String FIELD_NAME_NAME = "name";
    private static final String FIELD_NAME_FORMAT = "format";
    private static final String FIELD_NAME_PBF = "pbf";
    private static final String FIELD_NAME_STYLE = "style";
    private static final String FIELD_NAME_JSON = "json";
    private static final String FIELD_NAME_DESCRIPTION = "description";
    private static final String FIELD_NAME_VTOOLS_STYLE = "vtools_style";
    private static final String TABLE_METADATA = "metadata";

    private final String fileName;
    private final String filePath;
    private String layerName;
    private String layerDescription;
    private int opacityLevel;
    private boolean layerVisible;
    private int zoomMax;
    private int zoomMin;
    private MapBounds layerDataExtent;
    private StringMap layerMetaData;
    private boolean vectorTile;
    private boolean fileError;
    private MbtilesDataSourceCustom mbTilesTileDataSource;
    private JSONObject jsonData;

    public MbtilesItem(String path) {
        File file = new File(path);
        filePath = path;
        fileName = file.getName();
        layerName = "...";
        layerDescription = "...";
        opacityLevel = 0;
        layerVisible = false;
        zoomMax = 0;
        zoomMin = 0;
        layerDataExtent = null;
        layerMetaData = null;
        vectorTile = false;
        fileError = true;
        mbTilesTileDataSource = null;

        if (!file.exists()) {
            return;
        }

        if (file.length() == 0) {
            return;
        }

        if (!isValidSQLite3(path)) {
            return;
        }

        try {
            mbTilesTileDataSource = new MbtilesDataSourceCustom(path);
            zoomMax = mbTilesTileDataSource.getMaxZoom();
            zoomMin = mbTilesTileDataSource.getMinZoom();
            layerDataExtent = mbTilesTileDataSource.getOrgExtentBounds();
            layerMetaData = mbTilesTileDataSource.getMetaData();

            if (layerMetaData.has_key(FIELD_NAME_NAME)) {
                layerName = layerMetaData.get(FIELD_NAME_NAME);
            } else {
                layerName = "...";
            }

            if (TextUtils.isEmpty(layerName.trim())) {
                layerName = "...";
            }

            if (layerMetaData.has_key(FIELD_NAME_DESCRIPTION)) {
                layerDescription = layerMetaData.get(FIELD_NAME_DESCRIPTION);
            } else {
                layerDescription = "...";
            }

            if (TextUtils.isEmpty(layerDescription.trim())) {
                layerDescription = "...";
            }

            vectorTile = layerMetaData.has_key(FIELD_NAME_FORMAT) && layerMetaData.get(FIELD_NAME_FORMAT).equals(FIELD_NAME_PBF);
            layerVisible = true;
            fileError = false;
            opacityLevel = 100;

            if (vectorTile) {
                MbtilesJson mbtilesJson = getMbtilesJson();
                if (mbtilesJson != null) {
                    if (mbtilesJson.getLayerFields() != null) {
                        if (mbtilesJson.getLayerFields().size() > 0) {
                            StringBuilder order = new StringBuilder();
                            for (String field : mbtilesJson.getLayerFields()) {
                                order.append(field);
                                order.append(",");
                            }
                            mbTilesTileDataSource.setFieldOrder(order.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SQLiteDatabase getDatabase(String path) {
        try {
            return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            return null;
        }
    }

    private String getMetadataJsonValue() {
        String result = null;
        try {
            SQLiteDatabase sdb = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);
            if (sdb != null) {
                String sql = "SELECT * FROM metadata WHERE name = 'json';";
                Cursor cursor = sdb.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    result = new String(cursor.getBlob(cursor.getColumnIndex("value")));
                }
                cursor.close();
                sdb.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private float getOpacityValue() {
        return (float) opacityLevel / 100.0f;
    }

    private boolean isValidSQLite3(String path) {
        File file = new File(path);
        if (file.exists() && file.canRead()) {
            try {
                FileReader fileReader = new FileReader(file);
                char[] firstBlockData = new char[16];
                fileReader.read(firstBlockData, 0, firstBlockData.length);
                String firstBlock = String.valueOf(firstBlockData);
                fileReader.close();
                if (firstBlock.equals("SQLite format 3\u0000")) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    private String makeDefaultCartoStyle(String layerId, String geometry) {
        StringBuilder styleString = new StringBuilder();
        styleString.append("#");
        styleString.append(layerId);
        styleString.append(" {");


        if (geometry.toLowerCase().contains("point")) {
            styleString.append("marker-width:12.5;");
            styleString.append("marker-fill:#F45;");
            styleString.append("marker-line-color:#FFF;");
            styleString.append("marker-allow-overlap:false;");
            styleString.append("marker-clip:false;");
        } else if (geometry.toLowerCase().contains("line")) {
            styleString.append("line-width:2.5;");
            styleString.append("line-color:#FC8B05;");
        } else if (geometry.toLowerCase().contains("polygon")) {
            styleString.append("line-color:#0570FA;");
            styleString.append("line-width:1.5;");
            styleString.append("polygon-opacity:0.5;");
            styleString.append("polygon-fill:#AE8;");
        }

        styleString.append(" }");

        return styleString.toString();
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFormat() {
        if (isVectorTile()) {
            return "Vector tile";
        }

        return "Raster tile";
    }

    MapBounds getLayerDataExtent() {
        return layerDataExtent;
    }

    public String getLayerDescription() {
        return layerDescription;
    }

    public String getLayerName() {
        return layerName;
    }

    public CartoCSSStyleSet getMbTilesCartoCssStyle() {
        try {
            if (isVectorTile()) {
                if (layerMetaData.has_key("style")) {
                    return new CartoCSSStyleSet(new MbtilesCrypter().decryptCipherTextWithRandomIV(layerMetaData.get("style")), new ZippedAssetPackage(AssetUtils.loadAsset("pattern.zip")));
                } else {
                    if (jsonData == null) {
                        try {
                            String data = getMetadataJsonValue();
                            if (data != null) {
                                JSONObject jsonObject = new JSONObject(data);
                                jsonData = jsonObject;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (jsonData != null) {
                        try {
                            JSONArray jsonLayers = jsonData.getJSONObject("tilestats").getJSONArray("layers");
                            StringBuilder cartoStyle = new StringBuilder();
                            for (int i = 0; i < jsonLayers.length(); i++) {
                                JSONObject layerJson = jsonLayers.getJSONObject(i);
                                cartoStyle.append(makeDefaultCartoStyle(layerJson.getString("layer"), layerJson.getString("geometry")));
                                cartoStyle.append(System.lineSeparator());
                            }
                            return new CartoCSSStyleSet(cartoStyle.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public MbtilesDataSourceCustom getMbTilesTileDataSource() {
        return mbTilesTileDataSource;
    }

    public MbtilesJson getMbtilesJson() {
        try {
            if (jsonData != null) {
                return new MbtilesJson(jsonData);
            } else {
                String data = getMetadataJsonValue();
                if (data != null) {
                    jsonData = new JSONObject(data);
                    return new MbtilesJson(jsonData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    String getMetadataBounds() {
        if (layerMetaData == null) {
            return "...";
        }

        if (layerMetaData.has_key(FIELD_NAME_BOUNDS)) {
            return layerMetaData.get(FIELD_NAME_BOUNDS);
        }

        return "...";
    }

    public String getMetadataVtoolsStyle() {
        String style = null;

        try {
            SQLiteDatabase sdb = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);
            if (sdb != null) {
                String sql = "SELECT * FROM metadata WHERE name = 'vtools_style';";

                Cursor cursor = sdb.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    style = cursor.getString(cursor.getColumnIndex("value"));
                }
                cursor.close();
                sdb.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return style;
    }

    public int getOpacityLevel() {
        return opacityLevel;
    }

    public int getZoomMax() {
        return zoomMax;
    }

    public int getZoomMin() {
        return zoomMin;
    }

    public boolean isFileError() {
        return fileError;
    }

    public boolean isLayerVisible() {
        return layerVisible;
    }

    public boolean isVectorTile() {
        return vectorTile;
    }

    public void setLayerVisible(boolean layerVisible) {
        this.layerVisible = layerVisible;
    }

    public boolean setMetadataCartoStyle(String cartoStyle) {
        boolean result = false;

        try {
            SQLiteDatabase sdb = getDatabase(filePath);
            if (sdb != null) {
                ContentValues updateValues = new ContentValues();
                updateValues.put("value", cartoStyle);
                int rows = sdb.update(TABLE_METADATA, updateValues, "name = ?", new String[]{FIELD_NAME_STYLE});

                sdb.close();
                result = rows > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean setMetadataVtoolsStyle(String vtoolsStyle) {
        boolean result = false;

        try {
            SQLiteDatabase sdb = getDatabase(filePath);
            if (sdb != null) {
                sdb.delete(TABLE_METADATA, "name = ?", new String[]{FIELD_NAME_VTOOLS_STYLE});

                ContentValues newValues = new ContentValues();
                newValues.put("name", FIELD_NAME_VTOOLS_STYLE);
                newValues.put("value", vtoolsStyle);
                sdb.insert(TABLE_METADATA, null, newValues);

                sdb.close();
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void setOpacityLevel(int opacityLevel) {
        this.opacityLevel = opacityLevel;
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(MB_PATH, filePath);
            jsonObject.put(MB_VISIBLE, layerVisible);
            jsonObject.put(MB_OPACITY, opacityLevel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public TileLayer toTileLayer() {
        if (isFileError() || mbTilesTileDataSource == null || layerMetaData == null) {
            return null;
        }

        try {
            if (this.isVectorTile()) {
                if (layerMetaData.has_key("style")) {
                    CartoCSSStyleSet styleSet = new CartoCSSStyleSet(new MbtilesCrypter().decryptCipherTextWithRandomIV(layerMetaData.get("style")), new ZippedAssetPackage(AssetUtils.loadAsset("pattern.zip")));
                    MbtilesVectorTileLayer vectorTileLayer = new MbtilesVectorTileLayer(mbTilesTileDataSource, new MBVectorTileDecoder(styleSet));

                    vectorTileLayer.setTileSubstitutionPolicy(TileSubstitutionPolicy.TILE_SUBSTITUTION_POLICY_VISIBLE);
                    vectorTileLayer.setOpacity(getOpacityValue());

                    return vectorTileLayer;

                } else {
                    if (jsonData == null) {
                        try {
                            String data = getMetadataJsonValue();
                            if (data != null) {
                                JSONObject jsonObject = new JSONObject(data);
                                jsonData = jsonObject;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (jsonData != null) {
                        try {
                            JSONArray jsonLayers = jsonData.getJSONObject("tilestats").getJSONArray("layers");
                            StringBuilder cartoStyle = new StringBuilder();
                            for (int i = 0; i < jsonLayers.length(); i++) {
                                JSONObject layerJson = jsonLayers.getJSONObject(i);
                                cartoStyle.append(makeDefaultCartoStyle(layerJson.getString("layer"), layerJson.getString("geometry")));
                                cartoStyle.append(System.lineSeparator());
                            }
                            MbtilesVectorTileLayer vectorTileLayer = new MbtilesVectorTileLayer(mbTilesTileDataSource, new MBVectorTileDecoder(new CartoCSSStyleSet(cartoStyle.toString())));

                            vectorTileLayer.setTileSubstitutionPolicy(TileSubstitutionPolicy.TILE_SUBSTITUTION_POLICY_VISIBLE);
                            vectorTileLayer.setOpacity(getOpacityValue());

                            return vectorTileLayer;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                MbtilesRasterTileLayer rasterTileLayer = new MbtilesRasterTileLayer(mbTilesTileDataSource);
                rasterTileLayer.setOpacity(getOpacityValue());

                return rasterTileLayer;
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }
}
