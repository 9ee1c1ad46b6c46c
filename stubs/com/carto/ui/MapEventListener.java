// Stand-in for the Carto Mobile SDK, not the original library: receives map clicks and moves.
package com.carto.ui;

public class MapEventListener {
    public void onMapMoved() {
    }

    public void onMapStable() {
    }

    public void onMapClicked(MapClickInfo mapClickInfo) {
    }
}
