// Stand-in for the Carto Mobile SDK, not the original library: receives the progress of a tile area download.
package com.carto.datasources;

import com.carto.core.MapTile;

public class TileDownloadListener {
    public void onDownloadStarting(int tileCount) {
    }

    public void onDownloadProgress(float progress) {
    }

    public void onDownloadFailed(MapTile tile) {
    }

    public void onDownloadCompleted() {
    }
}
