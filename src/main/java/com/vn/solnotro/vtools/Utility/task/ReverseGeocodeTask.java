/*
 * Finds an address label for a coordinate through a remote reverse-geocoding JSON endpoint on a
 * background thread. onPreExecute shows an optional cancelable progress dialog. doInBackground
 * runs one blocking request whose mode depends on the map zoom. onPostExecute closes the dialog
 * and passes the address and the original coordinate to the callback on the UI thread. The address
 * stays null whenever the request or parsing fails.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ReverseGeocodeTask extends AsyncTask<Void, Void, Void> {
    private final DialogProgressView progressView;
    private final AddressCallback listener;

    /**
     * Only compared with 15 to choose the lookup mode.
     */
    private final int zoom;
    private final LatLng position;
    private String address;

    /**
     * Written on the worker thread when the request is built and read by the dismiss listener to
     * cancel it; null before then.
     */
    private ANRequest currentRequest;

    public ReverseGeocodeTask(Context mContext, int zoom, LatLng position, AddressCallback listener) {
        this.zoom = zoom;
        this.position = position;
        this.listener = listener;
        this.address = null;

        if (mContext != null) {
            progressView = new DialogProgressView(mContext);
            progressView.setTitleText(mContext.getString(R.string.dialog_loading));
            progressView.setCancelable(true);
            // Dismissing the dialog cancels the stored request, if it exists yet, and then closes
            // the dialog.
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
        // Coordinates go in as decimal text. For lat 21.03 and lng 105.85, pos becomes
        // "21.03,105.85,0" and prox becomes "21.03,105.85,100". maxresults asks the service for a
        // single result.
        ANRequest.GetRequestBuilder getRequestBuilder = AndroidNetworking
                .get("https://reverse.geocoder.api.here.com/6.2/reversegeocode.json")
                .addQueryParameter("app_id", "YOUR_HERE_APP_ID")
                .addQueryParameter("app_code", "YOUR_HERE_APP_CODE")
                .addQueryParameter("maxresults", "1")
                .addQueryParameter("pos", position.getLat() + "," + position.getLng() + ",0")
                .addQueryParameter("prox", position.getLat() + "," + position.getLng() + ",100");
        // Zoom 16 or more uses retrieveAddresses, while 15 or less, including exactly 15, uses
        // retrieveAll.
        if (zoom > 15) {
            getRequestBuilder.addQueryParameter("mode", "retrieveAddresses");
        }
        else {
            getRequestBuilder.addQueryParameter("mode", "retrieveAll");
        }
        currentRequest = getRequestBuilder.build();
        // Blocks this worker thread until the service answers or the request fails or is
        // cancelled.
        ANResponse<JSONObject> response = currentRequest.executeForJSONObject();
        if (response != null && response.isSuccess()) {
            Object responseObject = response.getResult();
            if (responseObject instanceof JSONObject) {
                try {
                    JSONObject resultObject = (JSONObject)responseObject;
                    // Only View[0] is read. An empty View or Result array makes getJSONObject(0)
                    // throw, which the catch below handles, and address stays null.
                    JSONArray jsonArrayResult = resultObject.getJSONObject("Response")
                            .getJSONArray("View")
                            .getJSONObject(0)
                            .getJSONArray("Result");
                    address = jsonArrayResult.getJSONObject(0)
                            .getJSONObject("Location")
                            .getJSONObject("Address")
                            .getString("Label");
                }
                catch (Throwable e) {
                    // Errors are only logged, and the callback still runs with a null address.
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
            // The position passed back is the input coordinate, not one taken from the response,
            // so the caller gets its query point even when the address is null.
            listener.onAddressFound(address, position);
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
        void onAddressFound(String address, LatLng position);
    }
}
