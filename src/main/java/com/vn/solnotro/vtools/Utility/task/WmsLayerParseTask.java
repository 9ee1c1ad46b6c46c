/*
 * Reads the layer list of a WMS service at a URL on a worker thread and returns the layer names to
 * a listener. Parsing happens in WmsParse; this task only collects each layer's name in the order
 * given.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.os.AsyncTask;

import com.vn.solnotro.vtools.Layer.Wms.WmsLayer;
import com.vn.solnotro.vtools.Layer.Wms.WmsParse;

import java.util.ArrayList;
import java.util.List;

public class WmsLayerParseTask extends AsyncTask<Void, Void, Void> {

    private final String url;
    private final WmsLayerListener listener;

    private final List<String> layerNames;

    public WmsLayerParseTask(String url, WmsLayerListener listener) {
        this.url = url;
        this.listener = listener;

        layerNames = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            WmsParse parse = new WmsParse(url);
            for (WmsLayer layer : parse.getLayers()) {
                String layerName = layer.getLayerName();
                // Names are added one by one, so a failure partway through leaves the names
                // gathered so far.
                layerNames.add(layerName);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // This callback runs on the worker thread, not the UI thread. When the exception has
            // no message, its description is passed instead.
            if (listener != null) {
                listener.onWmsParseLayerError(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Called even after an error, so a listener first gets onWmsParseLayerError and then this
        // call with an empty or partial list.
        if (listener != null) listener.onWmsParseLayerFinished(layerNames);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (listener != null) listener.onWmsParseLayerStarted();
    }

    public interface WmsLayerListener {
        void onWmsParseLayerStarted();
        void onWmsParseLayerFinished(List<String> layerNames);
        void onWmsParseLayerError(String error);
    }
}
