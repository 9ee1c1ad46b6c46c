/*
 * Reads saved MBTiles layers from app preferences on a background thread, pairs each with a
 * position id and gives the list to a listener once done.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.os.AsyncTask;

import androidx.core.util.Pair;

import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesItem;
import com.vn.solnotro.vtools.Utility.AppPreferences;

import java.util.ArrayList;

public class MbtilesLoadTask extends AsyncTask<Void, Void, Void> {
    private final MbtilesLoadListener listener;
    private final ArrayList<Pair<Long, MbtilesItem>> items;

    public MbtilesLoadTask(MbtilesLoadListener listener) {
        this.listener = listener;
        this.items = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Starts at -1 so the first increment yields 0; ids follow list order, so three layers get
        // 0, 1 and 2.
        Long id = -1L;
        final AppPreferences prefs = new AppPreferences();
        ArrayList<MbtilesItem> mbtilesItems = prefs.loadMbtilesLayers();
        for (MbtilesItem item : mbtilesItems) {
            id++;
            final Pair<Long, MbtilesItem> pair = new Pair<>(id, item);
            items.add(pair);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (listener != null) {
            // Runs on the UI thread after doInBackground has filled items; a null listener just
            // drops the result.
            listener.onMbtilesLoadFinished(items);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onMbtilesLoadStarted();
        }
    }

    public interface MbtilesLoadListener {
        void onMbtilesLoadStarted();

        void onMbtilesLoadFinished(ArrayList<Pair<Long, MbtilesItem>> items);
    }
}
