/*
 * Reads the text lines that belong to a DGN item on a background thread and returns them along
 * with the same item pair. The constructor builds an optional progress dialog, and onPreExecute
 * shows it. doInBackground maps the item's path to a companion text file through GeoUtility and
 * reads it. onPostExecute dismisses the dialog and then calls the callback on the UI thread. If
 * the item is null or the text file does not exist, the callback still runs.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.util.Pair;

import com.vn.solnotro.vtools.Layer.Dgn.DgnItem;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.io.File;
import java.util.ArrayList;

public class DgnFileReadTask extends AsyncTask<Void, Void, Void> {
    private final Pair<Long, DgnItem> dgnItemPair;
    private final LineListCallback callback;
    private final GeoUtility utils;
    /**
     * Starts as an empty list, so the callback gets an empty list rather than null when no text
     * file is read.
     */
    private ArrayList<String> lines;
    private final DialogProgressView progressDialog;

    public DgnFileReadTask(Context context, Pair<Long, DgnItem> dgnItemPair, LineListCallback callback) {
        this.dgnItemPair = dgnItemPair;
        this.callback = callback;
        this.utils = new GeoUtility();
        this.lines = new ArrayList<>();
        // Without a context no dialog is built, and the show and dismiss calls below skip it.
        if (context != null) {
            progressDialog = new DialogProgressView(context);
            progressDialog.setTitleText(context.getString(R.string.dialog_loading));
        } else {
            progressDialog = null;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (dgnItemPair.second != null) {
            File file = new File(utils.txtFilePath(dgnItemPair.second.getPath()));
            if (file.exists()) {
                lines = utils.readVietnameseKeywords(file);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if (progressDialog != null) progressDialog.dismiss();
        if (callback != null) {
            // The pair is passed back unchanged so the receiver can match the lines to the item it
            // asked for.
            callback.onNamesLoaded(dgnItemPair, lines);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) progressDialog.show();
    }

    public interface LineListCallback {
        void onNamesLoaded(Pair<Long, DgnItem> dwgItemPair, ArrayList<String> lines);
    }
}
