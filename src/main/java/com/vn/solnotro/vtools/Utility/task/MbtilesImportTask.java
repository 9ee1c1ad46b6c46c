/*
 * Creates MbtilesItem entries for names the adapter does not already hold, numbering them upward
 * from the adapter's current maximum id. It reports the new entries to a listener between start
 * and finish callbacks.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.os.AsyncTask;

import androidx.core.util.Pair;

import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesAdapter;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesItem;

import java.util.ArrayList;

public class MbtilesImportTask extends AsyncTask<Void, Void, Void> {

    private final MbtilesImportListener listener;
    private final MbtilesAdapter adapter;
    private final ArrayList<String> itemNames;
    private final ArrayList<Pair<Long, MbtilesItem>> importedItems;

    public MbtilesImportTask(MbtilesAdapter adapter, ArrayList<String> itemNames, MbtilesImportListener listener) {
        this.adapter = adapter;
        this.itemNames = itemNames;
        this.listener = listener;
        this.importedItems = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Ids continue from the maximum: with a maximum of 5 and names a, b, c where b is already
        // available, a gets 6 and c gets 7.
        long maxUniqueId = adapter.getMaxUniqueItemId();
        for (String itemName : itemNames) {
            // Names are checked only against the adapter, which nothing here updates, so a name
            // repeated in itemNames yields two entries.
            if (!adapter.isItemAvailable(itemName)) {
                maxUniqueId++;
                importedItems.add(new Pair<>(maxUniqueId, new MbtilesItem(itemName)));
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (listener != null) {
            listener.onMbtilesImportFinished(importedItems);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onMbtilesImportStarted();
        }
    }

    public interface MbtilesImportListener {
        void onMbtilesImportStarted();

        void onMbtilesImportFinished(ArrayList<Pair<Long, MbtilesItem>> importedItems);
    }
}
