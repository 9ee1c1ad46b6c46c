// Stand-in for the Carto Mobile SDK, not the original library: a layer of vector elements; a click is offered for
// each visible element under it, topmost first.
package com.carto.layers;

import com.carto.core.MapPos;
import com.carto.datasources.VectorDataSource;
import com.carto.ui.ClickType;
import com.carto.ui.VectorElementClickInfo;
import com.carto.vectorelements.VectorElement;

import java.util.List;

public class VectorLayer extends Layer {
    private final VectorDataSource dataSource;
    private VectorElementEventListener listener;

    public VectorLayer(VectorDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public VectorDataSource getDataSource() {
        return dataSource;
    }

    public VectorElementEventListener getVectorElementEventListener() {
        return listener;
    }

    public void setVectorElementEventListener(VectorElementEventListener listener) {
        this.listener = listener;
    }

    /** The elements as shown at a zoom level. */
    List<VectorElement> shownElements(float zoom, double unitsPerPixel) {
        return dataSource.getAll();
    }

    /** The topmost visible element under a position, or null. */
    VectorElement elementAt(MapPos pos, float zoom, double unitsPerPixel) {
        List<VectorElement> elements = shownElements(zoom, unitsPerPixel);
        for (int i = elements.size() - 1; i >= 0; i--) {
            VectorElement e = elements.get(i);
            if (e.isVisible() && e.getGeometry() != null && hit(e.getGeometry(), pos, CLICK_TOLERANCE_PX * unitsPerPixel)) return e;
        }
        return null;
    }

    @Override
    public boolean processClick(ClickType type, MapPos pos, float zoom, double unitsPerPixel) {
        if (listener == null) return false;
        List<VectorElement> elements = shownElements(zoom, unitsPerPixel);
        for (int i = elements.size() - 1; i >= 0; i--) {
            VectorElement e = elements.get(i);
            if (e.isVisible() && e.getGeometry() != null && hit(e.getGeometry(), pos, CLICK_TOLERANCE_PX * unitsPerPixel)
                    && listener.onVectorElementClicked(new VectorElementClickInfo(type, pos, e, this))) return true;
        }
        return false;
    }
}
