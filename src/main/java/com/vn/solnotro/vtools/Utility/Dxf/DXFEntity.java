package com.vn.solnotro.vtools.Utility.Dxf;

import android.graphics.Color;
import android.graphics.Paint;

import java.math.BigDecimal;

/**
 * An entity of the ENTITIES section. Its colour is the AutoCAD colour index nearest to the
 * paint's colour; black maps to 7, the colour drawn black on a light background.
 */
public abstract class DXFEntity {

    // Index, red, green, blue
    private static final int[][] COLORS = {
            {1, 255, 0, 0}, {2, 255, 255, 0}, {3, 0, 255, 0}, {4, 0, 255, 255}, {5, 0, 0, 255},
            {6, 255, 0, 255}, {7, 255, 255, 255}, {7, 0, 0, 0}, {8, 128, 128, 128}, {9, 192, 192, 192}};

    private final int colorIndex;

    DXFEntity(Paint paint) {
        int color = paint.getColor();
        int best = 7;
        long bestDistance = Long.MAX_VALUE;
        for (int[] c : COLORS) {
            long dr = Color.red(color) - c[1], dg = Color.green(color) - c[2], db = Color.blue(color) - c[3];
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = c[0];
            }
        }
        this.colorIndex = best;
    }

    /**
     * Writes the entity's group codes, starting with its type, on the given layer.
     */
    abstract void write(StringBuilder out, String layer);

    void writeStart(StringBuilder out, String type, String layer) {
        group(out, 0, type);
        group(out, 8, layer);
        group(out, 62, String.valueOf(colorIndex));
    }

    static void group(StringBuilder out, int code, String value) {
        out.append(code).append('\n').append(value).append('\n');
    }

    static void group(StringBuilder out, int code, float value) {
        // Plain notation: some readers do not take exponents such as 1.0E7.
        group(out, code, new BigDecimal(Float.toString(value)).toPlainString());
    }
}
