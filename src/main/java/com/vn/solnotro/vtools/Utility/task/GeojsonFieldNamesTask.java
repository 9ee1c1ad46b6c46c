/*
 * Reads the attribute field names of a GeoJSON file off the main thread with GDAL/OGR and hands
 * them back together with the item they came from. The constructor builds a loading dialog only
 * when a context is given. onPreExecute shows that dialog and doInBackground fills fieldNames from
 * the path of item.second. onPostExecute then dismisses the dialog and passes the original pair
 * plus the list to the listener. The delivered list is never null, but it is empty when the pair
 * holds no GeojsonItem or reading fails.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.util.Pair;

import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.ArrayList;

public class GeojsonFieldNamesTask extends AsyncTask<Void, Void, Void> {

    private final Pair<Long, GeojsonItem> item;
    private ArrayList<String> fieldNames;
    private final GeojsonFieldNamesListener listener;
    /**
     * Null when no context was passed, which is why every use below checks it first.
     */
    private final DialogProgressView progressView;

    public GeojsonFieldNamesTask(Context context, Pair<Long, GeojsonItem> item, GeojsonFieldNamesListener listener) {
        this.item = item;
        this.listener = listener;
        if (context != null) {
            this.progressView = new DialogProgressView(context);
            this.progressView.setTitleText(context.getString(R.string.dialog_loading));
        } else {
            this.progressView = null;
        }
    }

    /**
     * Returns the field names defined on the first layer only. A missing driver, an unreadable
     * file or a source with no layers yields an empty list, and a failure partway through keeps
     * the names already added.
     */
    private ArrayList<String> readFieldNames(String filePath) {
        ArrayList<String> names = new ArrayList<>();
        try {
            // GDAL drivers must be registered before GetDriverByName can find the GeoJSON driver.
            GeoUtility.initGdal();
            org.gdal.ogr.Driver driver = org.gdal.ogr.ogr.GetDriverByName("GeoJSON");
            if (driver != null) {
                org.gdal.ogr.DataSource dataSource = driver.Open(filePath);
                try {
                    if (dataSource != null && dataSource.GetLayerCount() > 0) {
                        org.gdal.ogr.Layer layer = dataSource.GetLayerByIndex(0);
                        if (layer != null) {
                            org.gdal.ogr.FeatureDefn defn = layer.GetLayerDefn();
                            if (defn != null) {
                                for (int i = 0; i < defn.GetFieldCount(); i++) {
                                    names.add(defn.GetFieldDefn(i).GetName());
                                }
                            }
                        }
                    }
                } finally {
                    if (dataSource != null) {
                        // Frees the native data source even when reading the layer definition
                        // throws.
                        dataSource.delete();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return names;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (this.item.second != null) {
            this.fieldNames = readFieldNames(this.item.second.getPath());
        } else {
            this.fieldNames = new ArrayList<>();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.progressView != null) {
            this.progressView.show();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (this.progressView != null) {
            this.progressView.dismiss();
        }
        if (this.listener != null) {
            // The same pair is passed back so the caller can tell which item the names belong to.
            this.listener.onFieldNamesLoaded(this.item, this.fieldNames);
        }
    }

    public interface GeojsonFieldNamesListener {

        void onFieldNamesLoaded(Pair<Long, GeojsonItem> item, ArrayList<String> fieldNames);

    }

}
