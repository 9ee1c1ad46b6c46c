/*
 * Sends a text address search to a remote autocomplete service and turns each returned suggestion
 * into a GeocoderAddressItem. When a Context is given, a cancelable progress dialog opens in
 * onPreExecute and closes in onPostExecute, and dismissing it early cancels the pending request.
 * doInBackground makes the blocking call and fills the shared results list, which onPostExecute
 * then hands to the listener.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.content.Context;
import android.os.AsyncTask;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.vn.solnotro.vtools.Layer.Geocoder.GeocoderAddressItem;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocoderSearchTask extends AsyncTask<Void, Void, Void> {

    /**
     * Written only on the background thread and read later on the UI thread. It stays empty when
     * the request fails or the response has no suggestions.
     */
    private final ArrayList<GeocoderAddressItem> results;
    private final String query;
    private final AddressSearchListener listener;
    /**
     * Set on the background thread, so it is still null if the dialog is dismissed before the
     * request is built, and the dismiss handler then cancels nothing.
     */
    private ANRequest request;
    private final DialogProgressView progressView;

    public interface AddressSearchListener {
        void onAddressSearchFinished(ArrayList<GeocoderAddressItem> results);
    }

    public GeocoderSearchTask(Context context, String query, AddressSearchListener listener) {
        this.query = query;
        this.listener = listener;
        results = new ArrayList<>();
        if (context != null) {
            progressView = new DialogProgressView(context);
            progressView.setTitleText(context.getString(R.string.dialog_loading));
            progressView.setCancelable(true);
            progressView.setDismissListener(view -> {
                if (request != null) {
                    request.cancel(true);
                }
                progressView.dismiss();
            });
        } else {
            progressView = null;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The query must be non-null because it is trimmed here.
        request = AndroidNetworking
                .get("http://autocomplete.geocoder.api.here.com/6.2/suggest.json")
                .addQueryParameter("app_id", "YOUR_HERE_APP_ID")
                .addQueryParameter("app_code", "YOUR_HERE_APP_CODE")
                .addQueryParameter("maxresults", "10")
                .addQueryParameter("query", query.trim())
                .build();
        // Blocks the background thread until the response arrives.
        ANResponse response = request.executeForJSONObject();
        if (response != null && response.isSuccess()) {
            Object result = response.getResult();
            if (result instanceof JSONObject) {
                try {
                    JSONArray jsonArray = ((JSONObject) result).getJSONArray("suggestions");
                    for (int i=0; i<jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        results.add(new GeocoderAddressItem(jsonObject.getString("label"), jsonObject.getString("locationId")));
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (progressView != null) {
            progressView.dismiss();
        }
        // This still runs after an early dismiss, because only the network request is cancelled
        // and the task itself keeps running.
        if (listener != null) {
            listener.onAddressSearchFinished(results);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressView != null) {
            progressView.show();
        }
    }
}
