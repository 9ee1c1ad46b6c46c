/*
 * Writes a POINT entity: type, layer and colour index, then X, Y and Z under codes 10, 20 and 30
 * in plain decimal notation.
 */
package com.vn.solnotro.vtools.Utility.Dxf;

import android.graphics.Paint;

public class DXFPoint extends DXFEntity {
    private final RealPoint point;

    public DXFPoint(RealPoint point, Paint paint) {
        super(paint);
        this.point = point;
    }

    @Override
    void write(StringBuilder out, String layer) {
        writeStart(out, "POINT", layer);
        group(out, 10, point.x);
        group(out, 20, point.y);
        group(out, 30, point.z);
    }
}
