// Stand-in for the Carto Mobile SDK, not the original library: a map layer: visibility, opacity, visible zoom range
// and update settings; processClick is how the MapView hands it a click.
package com.carto.layers;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapRange;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.MultiGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.ui.ClickType;

import java.util.List;

public abstract class Layer {
    /** How far from a geometry, in pixels, a click still hits it. */
    static final double CLICK_TOLERANCE_PX = 16;
    private boolean visible = true;
    private float opacity = 1;
    private int cullDelay = 200, updatePriority;
    private MapRange visibleZoomRange = new MapRange(0, 24);

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public int getCullDelay() {
        return cullDelay;
    }

    public void setCullDelay(int cullDelay) {
        this.cullDelay = cullDelay;
    }

    public int getUpdatePriority() {
        return updatePriority;
    }

    public void setUpdatePriority(int updatePriority) {
        this.updatePriority = updatePriority;
    }

    public MapRange getVisibleZoomRange() {
        return visibleZoomRange;
    }

    public void setVisibleZoomRange(MapRange visibleZoomRange) {
        this.visibleZoomRange = visibleZoomRange;
    }

    /** Offers a click at a map position to the layer's listener; true when it was consumed. */
    public abstract boolean processClick(ClickType type, MapPos pos, float zoom, double unitsPerPixel);

    static boolean hit(Geometry g, MapPos p, double tolerance) {
        if (g instanceof PointGeometry) return dist(p, ((PointGeometry) g).getPos(), ((PointGeometry) g).getPos()) <= tolerance;
        if (g instanceof LineGeometry) return near(((LineGeometry) g).getPoses(), p, tolerance, false);
        if (g instanceof PolygonGeometry) {
            PolygonGeometry polygon = (PolygonGeometry) g;
            if (near(polygon.getPoses(), p, tolerance, true)) return true;
            if (!inside(polygon.getPoses(), p)) return false;
            for (MapPosVector hole : polygon.getHoles()) if (inside(hole, p)) return false;
            return true;
        }
        if (g instanceof MultiGeometry) {
            for (int i = 0; i < ((MultiGeometry) g).getGeometryCount(); i++) if (hit(((MultiGeometry) g).getGeometry(i), p, tolerance)) return true;
        }
        return false;
    }

    private static boolean near(List<MapPos> poses, MapPos p, double tolerance, boolean closed) {
        int n = poses.size();
        for (int i = 0; i < (closed ? n : n - 1); i++) if (dist(p, poses.get(i), poses.get((i + 1) % n)) <= tolerance) return true;
        return n == 1 && dist(p, poses.get(0), poses.get(0)) <= tolerance;
    }

    private static boolean inside(List<MapPos> ring, MapPos p) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            MapPos a = ring.get(i), b = ring.get(j);
            if ((a.getY() > p.getY()) != (b.getY() > p.getY())
                    && p.getX() < (b.getX() - a.getX()) * (p.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX()) in = !in;
        }
        return in;
    }

    /** Distance from p to the segment a-b. */
    static double dist(MapPos p, MapPos a, MapPos b) {
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY(), len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / len));
        return Math.hypot(p.getX() - a.getX() - t * dx, p.getY() - a.getY() - t * dy);
    }
}
