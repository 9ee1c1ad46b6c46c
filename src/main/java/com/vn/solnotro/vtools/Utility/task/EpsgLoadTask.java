/*
 * Builds one list of projection definitions on a worker thread from up to three JSON array
 * sources: a Projection.db file in the app's database directory, then the assets ec.zip and
 * eg.zip. Items are appended in that order, so entries from the file come first. Each source and
 * each entry fails on its own: a bad entry is skipped, and a bad source keeps whatever was already
 * added. onPostExecute hands the list, possibly empty, to the listener.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.app.Application;
import android.os.AsyncTask;

import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class EpsgLoadTask extends AsyncTask<Void, Void, Void> {

    private final Application app;
    private final EpsgLoadListener listener;
    private final GeoUtility helper;
    /**
     * Filled only on the worker thread and read by the listener after onPostExecute, so the two
     * uses never overlap.
     */
    private final ArrayList<ProjItem> projections;

    public EpsgLoadTask(Application app, EpsgLoadListener listener) {
        this.app = app;
        this.listener = listener;

        helper = new GeoUtility();
        projections = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            File dataFile = new File(GeoUtility.defaultDbDir + File.separator + "Projection.db");
            // A missing file is silently skipped, and the assets are still read.
            if (dataFile.exists()) {
                Storage storage = new Storage(app);
                JSONArray pArray = new JSONArray(storage.readTextFile(dataFile.getAbsolutePath()));
                for (int i = 0; i < pArray.length(); i++) {
                    try {
                        // Entries are not checked against one another, so the same projection
                        // coming from two sources appears twice.
                        ProjItem item = new ProjItem(pArray.getJSONObject(i));
                        projections.add(item);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // A null text means the asset could not be read, and this source is then skipped.
        String eCode = helper.readAssetText(app, "ec.zip");
        if (eCode != null) {
            try {
                JSONArray pArray = new JSONArray(eCode);
                for (int i = 0; i < pArray.length(); i++) {
                    try {
                        ProjItem item = new ProjItem(pArray.getJSONObject(i));
                        projections.add(item);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        String epsg = helper.readAssetText(app, "eg.zip");
        if (epsg != null) {
            try {
                JSONArray pArray = new JSONArray(epsg);
                for (int i = 0; i < pArray.length(); i++) {
                    try {
                        ProjItem item = new ProjItem(pArray.getJSONObject(i));
                        projections.add(item);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // The same list instance the task filled is passed to the listener.
        if (listener != null) listener.onEpsgLoadFinished(projections);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) listener.onEpsgLoadStarted();
    }

    public interface EpsgLoadListener {
        void onEpsgLoadStarted();
        void onEpsgLoadFinished(ArrayList<ProjItem> projections);
    }
}
