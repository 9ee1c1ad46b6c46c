/*
 * Loads a JSON array asset named by key on a background thread, turns each element into a
 * LookupItem and passes the list to a listener. AsyncTask runs onPreExecute (the start callback),
 * then doInBackground (which fills items), then onPostExecute (which hands items over); both
 * callbacks run on the UI thread.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.app.Application;
import android.os.AsyncTask;

import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Items.LookupItem;

import java.util.ArrayList;

import org.json.JSONArray;

public class LookupLoadTask extends AsyncTask<Void, Void, Void> {
    private final GeoUtility dataSource;
    private final Application application;
    private final LookupLoadListener listener;
    private final String key;
    private final ArrayList<LookupItem> items;

    public LookupLoadTask(Application application, String key, LookupLoadListener listener) {
        this.application = application;
        this.key = key;
        this.listener = listener;
        this.items = new ArrayList<>();
        this.dataSource = new GeoUtility();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Null asset text skips parsing, so the listener receives an empty list.
        final String jsonText = dataSource.readAssetText(application, key);
        if (jsonText != null) {
            try {
                final JSONArray array = new JSONArray(jsonText);
                for (int i = 0; i < array.length(); i++) {
                    // The per-element catch skips a malformed entry and lets the rest still load.
                    try {
                        final LookupItem item = new LookupItem(array.getJSONObject(i));
                        items.add(item);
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
        if (listener != null) {
            // The listener gets the task's own list object, not a copy.
            listener.onLookupLoadFinished(items);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onLookupLoadStarted();
        }
    }

    public interface LookupLoadListener {
        void onLookupLoadStarted();

        void onLookupLoadFinished(ArrayList<LookupItem> items);
    }
}
