// Stand-in for the Carto Mobile SDK, not the original library: the map view. Nothing is drawn: it is a plain
// Android View that keeps its layers, options and view state (focus, zoom, rotation, tilt),
// converts between screen and map positions (zoom z shows the world 256 dp wide times 2^z),
// pans on a one-finger drag and hands a tap or a long press to its layers, topmost first, and
// then to its MapEventListener.
package com.carto.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.carto.components.Layers;
import com.carto.components.Options;
import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.layers.EditableVectorLayer;
import com.carto.layers.Layer;
import com.carto.utils.AssetUtils;

import java.util.List;

public class MapView extends View {
    private final Options options = new Options(getResources().getDisplayMetrics().densityDpi);
    private final Layers layers = new Layers();
    private MapEventListener mapEventListener;
    private MapPos focusPos = new MapPos(0, 0);
    private float zoom, rotation, tilt = 90;
    private ScreenPos downPos;
    private long downTime;
    private boolean moving;
    private EditableVectorLayer dragLayer;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AssetUtils.setContext(context);
    }

    public Options getOptions() {
        return options;
    }

    public Layers getLayers() {
        return layers;
    }

    public MapEventListener getMapEventListener() {
        return mapEventListener;
    }

    public void setMapEventListener(MapEventListener mapEventListener) {
        this.mapEventListener = mapEventListener;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public MapPos getFocusPos() {
        return focusPos;
    }

    public float getZoom() {
        return zoom;
    }

    public float getMapRotation() {
        return rotation;
    }

    public float getTilt() {
        return tilt;
    }

    /** Changes take effect at once; the duration (seconds) of an animation is not used. */
    public void setFocusPos(MapPos pos, float durationSeconds) {
        focusPos = pos;
        moved();
    }

    public void setZoom(float zoom, float durationSeconds) {
        this.zoom = options.getZoomRange().clamp(zoom);
        moved();
    }

    public void setTilt(float tilt, float durationSeconds) {
        this.tilt = options.getTiltRange().clamp(tilt);
        moved();
    }

    /** Ignored when the options make the map not rotatable. */
    public void setMapRotation(float rotation, float durationSeconds) {
        setMapRotation(rotation, focusPos, durationSeconds);
    }

    /** Turns the map about a pivot, which keeps its place on the screen. */
    public void setMapRotation(float rotation, MapPos pivot, float durationSeconds) {
        if (!options.isRotatable()) return;
        double a = Math.toRadians(rotation - this.rotation);
        double dx = focusPos.getX() - pivot.getX(), dy = focusPos.getY() - pivot.getY();
        focusPos = new MapPos(pivot.getX() + dx * Math.cos(a) + dy * Math.sin(a), pivot.getY() - dx * Math.sin(a) + dy * Math.cos(a), focusPos.getZ());
        this.rotation = ((rotation % 360) + 540) % 360 - 180;
        moved();
    }

    /** Shows the bounds as large as they fit in the screen bounds, centred in them. */
    public void moveToFitBounds(MapBounds mapBounds, ScreenBounds screenBounds, boolean integerZoom, float durationSeconds) {
        double w = Math.max(1, screenBounds.getMax().getX() - screenBounds.getMin().getX());
        double h = Math.max(1, screenBounds.getMax().getY() - screenBounds.getMin().getY());
        double upp = Math.max(mapBounds.getDelta().getX() / w, mapBounds.getDelta().getY() / h);
        float z = upp > 0 ? (float) (Math.log(unitsPerPixel() * Math.pow(2, zoom) / upp) / Math.log(2)) : options.getZoomRange().getMax();
        zoom = options.getZoomRange().clamp(integerZoom ? (float) Math.floor(z) : z);
        focusPos = mapBounds.getCenter();
        MapPos inBounds = screenToMap(new ScreenPos((screenBounds.getMin().getX() + screenBounds.getMax().getX()) / 2,
                (screenBounds.getMin().getY() + screenBounds.getMax().getY()) / 2));
        focusPos = new MapPos(2 * focusPos.getX() - inBounds.getX(), 2 * focusPos.getY() - inBounds.getY());
        moved();
    }

    /** Map units per pixel at the current zoom. */
    private double unitsPerPixel() {
        return options.getBaseProjection().getBounds().getDelta().getX() / (256 * getResources().getDisplayMetrics().density * Math.pow(2, zoom));
    }

    public MapPos screenToMap(ScreenPos screenPos) {
        double dx = (screenPos.getX() - getWidth() / 2.0) * unitsPerPixel(), dy = (getHeight() / 2.0 - screenPos.getY()) * unitsPerPixel();
        double a = Math.toRadians(-rotation);
        return new MapPos(focusPos.getX() + dx * Math.cos(a) - dy * Math.sin(a), focusPos.getY() + dx * Math.sin(a) + dy * Math.cos(a));
    }

    public ScreenPos mapToScreen(MapPos mapPos) {
        double dx = (mapPos.getX() - focusPos.getX()) / unitsPerPixel(), dy = (mapPos.getY() - focusPos.getY()) / unitsPerPixel();
        double a = Math.toRadians(rotation);
        return new ScreenPos((float) (getWidth() / 2.0 + dx * Math.cos(a) - dy * Math.sin(a)), (float) (getHeight() / 2.0 - dx * Math.sin(a) - dy * Math.cos(a)));
    }

    private void moved() {
        if (mapEventListener != null) {
            mapEventListener.onMapMoved();
            mapEventListener.onMapStable();
        }
    }

    /** Offers a click to the visible layers, topmost first, and then to the map listener. */
    private void click(ScreenPos screenPos, ClickType type) {
        MapPos pos = screenToMap(screenPos);
        List<Layer> all = layers.getAll();
        for (int i = all.size() - 1; i >= 0; i--) {
            Layer layer = all.get(i);
            if (layer.isVisible() && layer.getVisibleZoomRange().inRange(zoom) && layer.processClick(type, pos, zoom, unitsPerPixel())) return;
        }
        if (mapEventListener != null) mapEventListener.onMapClicked(new MapClickInfo(type, pos));
    }

    /** A drag that starts on the selected element of an editable layer edits it; any other drag pans. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ScreenPos pos = new ScreenPos(event.getX(), event.getY());
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downPos = pos;
            downTime = event.getEventTime();
            moving = false;
            dragLayer = null;
        } else if (downPos == null) {
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (!moving && Math.hypot(pos.getX() - downPos.getX(), pos.getY() - downPos.getY()) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) return true;
            if (!moving) {
                moving = true;
                List<Layer> all = layers.getAll();
                for (int i = all.size() - 1; i >= 0 && dragLayer == null; i--) {
                    if (all.get(i) instanceof EditableVectorLayer
                            && ((EditableVectorLayer) all.get(i)).startDrag(downPos, screenToMap(downPos), unitsPerPixel())) dragLayer = (EditableVectorLayer) all.get(i);
                }
            }
            if (dragLayer != null) {
                dragLayer.drag(pos, screenToMap(pos));
            } else {
                MapPos from = screenToMap(downPos), to = screenToMap(pos);
                focusPos = new MapPos(focusPos.getX() + from.getX() - to.getX(), focusPos.getY() + from.getY() - to.getY());
                downPos = pos;
                moved();
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (dragLayer != null) dragLayer.endDrag(pos, screenToMap(pos));
            else if (!moving) click(pos, event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout() ? ClickType.CLICK_TYPE_LONG : ClickType.CLICK_TYPE_SINGLE);
            downPos = null;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            downPos = null;
        }
        return true;
    }
}
