/*
 * Builds a buffer polygon around a single point, line or polygon given as a GeoJSON string, in a
 * background task, and reports the result as a Carto geometry. The string is read with a GeoJSON
 * reader targeted at the given projection, and its coordinates are copied into a JTS geometry. JTS
 * buffers it by bufferDistance, and the buffer's WKT text is parsed back into a Carto Geometry.
 * Callers set the listener, and may call createProgressView, before execute, because onPreExecute
 * and onPostExecute read those fields. The listener receives null when the input type is
 * unsupported, has too few vertices, or buffers to bounds outside WGS84 ranges.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.content.Context;
import android.os.AsyncTask;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.Geometry;
import com.carto.geometry.WKTGeometryReader;
import com.carto.projections.Projection;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;

public class GeometryBufferTask extends AsyncTask<Void, Void, Void> {

    private final Projection projection;
    /**
     * Holds GeoJSON text; doInBackground hands it to the GeoJSON reader, not to a WKT reader.
     */
    private final String wkt;
    /**
     * Measured in the projected coordinate units, because buffering runs on coordinates already
     * converted into the target projection.
     */
    private final double bufferDistance;
    private final GeoJSONGeometryReader reader;
    private DialogProgressView progressView;
    private Geometry result;
    private GeometryBufferListener listener;

    public GeometryBufferTask(Projection projection, String wkt, double bufferDistance) {
        this.projection = projection;
        this.wkt = wkt;
        this.bufferDistance = bufferDistance;
        this.reader = new GeoJSONGeometryReader();
        // With a target projection set, coordinates read from the GeoJSON are converted into that
        // projection before any buffering happens.
        this.reader.setTargetProjection(this.projection);
    }

    /**
     * Converts both bound corners from the projection to WGS84 and accepts them only if both
     * latitudes lie in -90..90 and both longitudes in -180..180. For example, a max corner that
     * converts to latitude 91 makes this return false. A null projection, null bounds or any
     * exception also gives false.
     */
    private boolean isWithinBounds(MapBounds mapBounds) {
        try {
            if (this.projection != null && mapBounds != null) {

                MapPos maxPos = this.projection.toWgs84(mapBounds.getMax());
                MapPos minPos = this.projection.toWgs84(mapBounds.getMin());

                double minX = minPos.getX();
                double maxX = maxPos.getX();
                double minY = minPos.getY();
                double maxY = maxPos.getY();

                if (!(minY > 90.0) && !(minY < -90.0) && !(maxY > 90.0) && !(maxY < -90.0) && !(minX > 180.0) && !(minX < -180.0) && !(maxX > 180.0) && !(maxX < -180.0)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {

        org.locationtech.jts.operation.buffer.BufferParameters bufferParameters = new org.locationtech.jts.operation.buffer.BufferParameters();
        // Eighteen segments per quarter circle, so a point's buffer and rounded line ends are
        // approximated with 72 segments per full circle.
        bufferParameters.setQuadrantSegments(18);

        // A null or multi-part geometry matches none of the branches below, so result stays null.
        com.carto.geometry.Geometry geom = this.reader.readGeometry(this.wkt);

        if (geom instanceof com.carto.geometry.PointGeometry) {

            MapPos pos1 = ((com.carto.geometry.PointGeometry) geom).getPos();

            org.locationtech.jts.geom.GeometryFactory geometryFactory = new org.locationtech.jts.geom.GeometryFactory();
            org.locationtech.jts.geom.Geometry jtsGeom = geometryFactory.createPoint(new org.locationtech.jts.geom.Coordinate(pos1.getX(), pos1.getY()));

            org.locationtech.jts.operation.buffer.BufferOp buffer = new org.locationtech.jts.operation.buffer.BufferOp(jtsGeom, bufferParameters);
            org.locationtech.jts.geom.Geometry jtsBuffer = buffer.getResultGeometry(bufferDistance);

            WKTGeometryReader wktReader = new WKTGeometryReader();
            // The JTS result travels as WKT text to become a Carto geometry. This reader has no
            // target projection, so its coordinates stay in the projected units used for
            // buffering.
            this.result = wktReader.readGeometry(jtsBuffer.toText());

        } else if (geom instanceof com.carto.geometry.LineGeometry) {

            MapPosVector pos1 = ((com.carto.geometry.LineGeometry) geom).getPoses();
            int size = (int) pos1.size();

            // Lines with fewer than two vertices are not buffered, so result stays null.
            if (size >= 2) {

                org.locationtech.jts.geom.Coordinate[] jtsCoordArr = new org.locationtech.jts.geom.Coordinate[size];

                for (int i = 0; i < size; i++) {
                    MapPos pos2 = pos1.get(i);
                    org.locationtech.jts.geom.Coordinate coord = new org.locationtech.jts.geom.Coordinate(pos2.getX(), pos2.getY());
                    jtsCoordArr[i] = coord;
                }

                org.locationtech.jts.geom.GeometryFactory geometryFactory = new org.locationtech.jts.geom.GeometryFactory();
                org.locationtech.jts.geom.Geometry jtsGeom = geometryFactory.createLineString(jtsCoordArr);

                org.locationtech.jts.operation.buffer.BufferOp buffer = new org.locationtech.jts.operation.buffer.BufferOp(jtsGeom, bufferParameters);
                org.locationtech.jts.geom.Geometry jtsBuffer = buffer.getResultGeometry(bufferDistance);

                WKTGeometryReader wktReader = new WKTGeometryReader();
                this.result = wktReader.readGeometry(jtsBuffer.toText());

            }

        } else if (geom instanceof com.carto.geometry.PolygonGeometry) {

            MapPosVector pos1 = ((com.carto.geometry.PolygonGeometry) geom).getPoses();
            int size1 = (int) pos1.size();

            // Three vertices is the smallest polygon accepted here; after the ring is closed they
            // become four points, the minimum JTS accepts for a LinearRing.
            if (size1 >= 3) {

                MapPos mp = pos1.get(0);
                // JTS needs a closed ring, so the first vertex is appended again at the end; a
                // triangle A, B, C becomes A, B, C, A.
                pos1.add(mp);

                int size2 = (int) pos1.size();
                org.locationtech.jts.geom.Coordinate[] jtsCoordArr = new org.locationtech.jts.geom.Coordinate[size2];

                for (int i = 0; i < size2; i++) {
                    MapPos pos2 = pos1.get(i);
                    org.locationtech.jts.geom.Coordinate coord = new org.locationtech.jts.geom.Coordinate(pos2.getX(), pos2.getY());
                    jtsCoordArr[i] = coord;
                }

                org.locationtech.jts.geom.GeometryFactory geometryFactory = new org.locationtech.jts.geom.GeometryFactory();
                org.locationtech.jts.geom.LinearRing linearRing = new org.locationtech.jts.geom.GeometryFactory().createLinearRing(jtsCoordArr);
                org.locationtech.jts.geom.Geometry jtsGeom = geometryFactory.createPolygon(linearRing);

                org.locationtech.jts.operation.buffer.BufferOp buffer = new org.locationtech.jts.operation.buffer.BufferOp(jtsGeom, bufferParameters);
                org.locationtech.jts.geom.Geometry jtsBuffer = buffer.getResultGeometry(bufferDistance);

                WKTGeometryReader wktReader = new WKTGeometryReader();
                this.result = wktReader.readGeometry(jtsBuffer.toText());

            }

        }

        // Discard results lying outside valid WGS84 coordinates
        if (this.result != null && !isWithinBounds(this.result.getBounds())) {
            // The result's bounds are in projected coordinates; isWithinBounds converts them to
            // WGS84 before testing them.
            this.result = null;
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.progressView != null) {
            this.progressView.show();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (this.progressView != null) {
            this.progressView.dismiss();
        }
        if (this.listener != null) {
            this.listener.onGeometryBuffered(this.result);
        }
    }

    /**
     * Must be called before execute for the result to reach anyone, since onPostExecute reads this
     * field once.
     */
    public void setListener(GeometryBufferListener listener) {
        this.listener = listener;
    }

    /**
     * Optional, and only effective before execute; without it onPreExecute finds no dialog and
     * none is shown.
     */
    public void createProgressView(Context context) {
        if (context != null) {
            this.progressView = new DialogProgressView(context);
            this.progressView.setTitleText(context.getString(R.string.dialog_loading));
        }
    }

    public interface GeometryBufferListener {

        void onGeometryBuffered(Geometry geometry);

    }

}
