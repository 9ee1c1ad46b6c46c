/*
 * Filters a list of projection definitions by a text query on a worker thread, with optional
 * percent progress, and returns the matches to a listener. The query and each searched field are
 * normalized the same way, and an item matches when its name, description, tag or EPSG code
 * contains the query. Items keep their input order in the results.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.content.Context;
import android.os.AsyncTask;

import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;

import java.util.ArrayList;

public class ProjSearchTask extends AsyncTask<Void, Integer, Void> {

    private DialogProgressView progressView;
    private final SearchListener listener;
    private final String query;

    private final ArrayList<ProjItem> items;
    private final ArrayList<ProjItem> results;
    private final GeoUtility helper;

    public ProjSearchTask(String query, ArrayList<ProjItem> items, SearchListener listener) {
        this.listener = listener;
        this.items = items;

        results = new ArrayList<>();
        helper = new GeoUtility();
        // Normalized query: no diacritics, no whitespace, lower case
        this.query = helper.removeDiacritics(query).replaceAll("\\s", "").toLowerCase().trim();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        publishProgress(0);

        int total = items.size();
        int count = 0;

        // Fields are tried in order, and the chain stops at the first hit, so each item is added
        // at most once. An empty list skips the loop and its division.
        for (ProjItem item : items) {
            String name = helper.removeDiacritics(item.getName()).replaceAll("\\s", "").toLowerCase();
            if (name.contains(query)) results.add(item);
            else {
                String desc = helper.removeDiacritics(item.getDesc()).replaceAll("\\s", "").toLowerCase();
                if (desc.contains(query)) results.add(item);
                else {
                    String tag = helper.removeDiacritics(item.getTag()).replaceAll("\\s", "").toLowerCase();
                    if (tag.contains(query)) results.add(item);
                    else {
                        // The EPSG code is compared as plain digits, so the query "432" matches
                        // code 4326, and a query containing letters never matches here.
                        String epsg = String.valueOf(item.getEpsg());
                        if (epsg.contains(query)) results.add(item);
                    }
                }
            }

            count++;
            // With 4 items, progress goes 25, 50, 75, 100.
            publishProgress(count * 100 / total);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (progressView != null) progressView.dismiss();
        if (listener != null) listener.onSearchFinished(results);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        if (progressView != null && values != null && values.length > 0) {
            int progress = values[0];
            if (progress > 0) {
                progressView.setPercentText(progress + "%");
                progressView.setCpbIndeterminateMode(false);
            } else progressView.setCpbIndeterminateMode(true);
            progressView.setCpbProgress(progress);
        }
    }

    /**
     * Must be called before execute, because the dialog is shown in onPreExecute.
     */
    public void showProgress(Context context) {
        progressView = new DialogProgressView(context);
        progressView.setTitleText(context.getString(R.string.dialog_searching));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressView != null) progressView.show();
    }

    public interface SearchListener {
        void onSearchFinished(ArrayList<ProjItem> results);
    }
}
