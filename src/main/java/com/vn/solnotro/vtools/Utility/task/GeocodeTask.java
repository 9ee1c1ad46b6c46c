/*
 * Looks up a location identifier through a remote geocoding JSON endpoint on a background thread
 * and returns an address label and a display coordinate. onPreExecute shows an optional cancelable
 * progress dialog. doInBackground runs one blocking request and parses the first result.
 * onPostExecute dismisses the dialog and calls the callback on the UI thread. The address and
 * position fields start null and are filled one after the other while parsing, so the callback can
 * receive either or both as null.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.content.Context;
import android.os.AsyncTask;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.LatLng;

import org.json.JSONObject;

public class GeocodeTask extends AsyncTask<Void, Void, Void> {
    /**
     * Null when the constructor got no Context; every use checks for that first.
     */
    private final DialogProgressView progressView;
    private final AddressCallback listener;

    private final String locationId;
    private String address;
    private LatLng position;

    /**
     * Set on the worker thread in doInBackground and read by the dialog's dismiss listener on the
     * UI thread; it stays null until the request has been built.
     */
    private ANRequest currentRequest;

    public GeocodeTask(Context mContext, String locationId, AddressCallback listener) {
        this.locationId = locationId;
        this.listener = listener;
        this.address = null;
        this.position = null;

        if (mContext != null) {
            progressView = new DialogProgressView(mContext);
            progressView.setTitleText(mContext.getString(R.string.dialog_loading));
            progressView.setCancelable(true);
            // Dismissing the dialog cancels the network request that doInBackground stored, if it
            // exists yet, and then closes the dialog.
            progressView.setDismissListener(dialog -> {
                if (currentRequest != null) {
                    currentRequest.cancel(true);
                }
                progressView.dismiss();
            });
        }
        else {
            progressView = null;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        currentRequest = AndroidNetworking
                .get("https://geocoder.api.here.com/6.2/geocode.json")
                .addQueryParameter("app_id", "YOUR_HERE_APP_ID")
                .addQueryParameter("app_code", "YOUR_HERE_APP_CODE")
                .addQueryParameter("locationid", locationId)
                .build();
        // The call is synchronous, so this worker thread waits here until a response or an error
        // comes back.
        ANResponse<JSONObject> response = currentRequest.executeForJSONObject();
        // A missing or failed response skips parsing, which leaves both address and position null.
        if (response != null && response.isSuccess()) {
            Object responseObject = response.getResult();
            if (responseObject instanceof JSONObject) {
                try {
                    JSONObject resultObject = (JSONObject)responseObject;
                    // Only View[0] and Result[0] are read. A missing key or an empty array throws
                    // a JSONException, which the catch below handles.
                    JSONObject jsonObject = resultObject.getJSONObject("Response")
                            .getJSONArray("View")
                            .getJSONObject(0)
                            .getJSONArray("Result")
                            .getJSONObject(0)
                            .getJSONObject("Location");
                    JSONObject addressObject = jsonObject
                            .getJSONObject("Address");
                    // The address is assigned before DisplayPosition is read, so a result that has
                    // a Label but no DisplayPosition yields an address with a null position.
                    address = addressObject.getString("Label");

                    JSONObject displayPositionObject = jsonObject
                            .getJSONObject("DisplayPosition");
                    position = new LatLng(displayPositionObject.getDouble("Latitude"),
                            displayPositionObject.getDouble("Longitude"));
                }
                catch (Throwable e) {
                    // Parse errors are only logged, and the callback still runs with whatever was
                    // set before the failure.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (progressView != null) {
            progressView.dismiss();
        }
        if (listener != null) {
            // Runs on the UI thread after the dialog is closed, with null values for any part the
            // lookup could not fill.
            listener.onAddressFindFinished(address, position);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressView != null) {
            progressView.show();
        }
    }

    public interface AddressCallback {
        void onAddressFindFinished(String address, LatLng position);
    }
}
