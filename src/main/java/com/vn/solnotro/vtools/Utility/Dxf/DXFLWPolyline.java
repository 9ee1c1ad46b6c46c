package com.vn.solnotro.vtools.Utility.Dxf;

import android.graphics.Paint;

import java.util.Vector;

/**
 * A lightweight polyline through the first vertexCount points. It is flat: only X and Y of the
 * vertices are written.
 */
public class DXFLWPolyline extends DXFEntity {
    private final int vertexCount;
    private final Vector<RealPoint> vertices;
    private final boolean closed;

    public DXFLWPolyline(int vertexCount, Vector<RealPoint> vertices, boolean closed, Paint paint) {
        super(paint);
        this.vertexCount = vertexCount;
        this.vertices = vertices;
        this.closed = closed;
    }

    @Override
    void write(StringBuilder out, String layer) {
        writeStart(out, "LWPOLYLINE", layer);
        group(out, 90, String.valueOf(vertexCount));
        group(out, 70, closed ? "1" : "0");
        for (int i = 0; i < vertexCount; i++) {
            group(out, 10, vertices.get(i).x);
            group(out, 20, vertices.get(i).y);
        }
    }
}
