// Stand-in for the Carto Mobile SDK, not the original library: the options of a MapView (kept, nothing is drawn).
package com.carto.components;

import com.carto.core.MapRange;
import com.carto.graphics.Bitmap;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;

public class Options {
    private final float dpi;
    private Projection baseProjection = new EPSG3857();
    private float watermarkScale = 1;
    private boolean zoomGestures, seamlessPanning = true, rotatable = true, tiltGestureReversed;
    private int tileThreadPoolSize = 1, tileDrawSize = 256;
    private MapRange zoomRange = new MapRange(0, 24), tiltRange = new MapRange(30, 90);
    private Bitmap backgroundBitmap;
    private RenderProjectionMode renderProjectionMode = RenderProjectionMode.RENDER_PROJECTION_MODE_PLANAR;

    public Options(float dpi) {
        this.dpi = dpi;
    }

    public float getDPI() {
        return dpi;
    }

    public Projection getBaseProjection() {
        return baseProjection;
    }

    public void setBaseProjection(Projection baseProjection) {
        this.baseProjection = baseProjection;
    }

    public float getWatermarkScale() {
        return watermarkScale;
    }

    public void setWatermarkScale(float watermarkScale) {
        this.watermarkScale = watermarkScale;
    }

    public boolean isZoomGestures() {
        return zoomGestures;
    }

    public void setZoomGestures(boolean zoomGestures) {
        this.zoomGestures = zoomGestures;
    }

    public boolean isSeamlessPanning() {
        return seamlessPanning;
    }

    public void setSeamlessPanning(boolean seamlessPanning) {
        this.seamlessPanning = seamlessPanning;
    }

    public boolean isRotatable() {
        return rotatable;
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    public boolean isTiltGestureReversed() {
        return tiltGestureReversed;
    }

    public void setTiltGestureReversed(boolean tiltGestureReversed) {
        this.tiltGestureReversed = tiltGestureReversed;
    }

    public int getTileThreadPoolSize() {
        return tileThreadPoolSize;
    }

    public void setTileThreadPoolSize(int tileThreadPoolSize) {
        this.tileThreadPoolSize = tileThreadPoolSize;
    }

    public int getTileDrawSize() {
        return tileDrawSize;
    }

    public void setTileDrawSize(int tileDrawSize) {
        this.tileDrawSize = tileDrawSize;
    }

    public MapRange getZoomRange() {
        return zoomRange;
    }

    public void setZoomRange(MapRange zoomRange) {
        this.zoomRange = zoomRange;
    }

    public MapRange getTiltRange() {
        return tiltRange;
    }

    public void setTiltRange(MapRange tiltRange) {
        this.tiltRange = tiltRange;
    }

    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    public void setBackgroundBitmap(Bitmap backgroundBitmap) {
        this.backgroundBitmap = backgroundBitmap;
    }

    public RenderProjectionMode getRenderProjectionMode() {
        return renderProjectionMode;
    }

    public void setRenderProjectionMode(RenderProjectionMode renderProjectionMode) {
        this.renderProjectionMode = renderProjectionMode;
    }
}
