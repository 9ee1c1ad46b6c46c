// Part of the stand-in for GDAL/OGR, not the original library: the MicroStation DGN (V7, ISFF)
// reader. Lines, line strings, curves, shapes (polygons) and text (points) become one
// layer "elements" with the Type, Level, GraphicGroup, ColorIndex, Weight, Style and Text fields;
// coordinates are scaled by the TCB's units of resolution and global origin. Text keeps its bytes.
package org.gdal.ogr;

import org.locationtech.jts.geom.Coordinate;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class Dgn {
    /**
     * GDAL's DGN driver also gives each feature EntityNum, MSLink and ULink fields; this stub
     * defines only these seven, so those names are not found here.
     */
    private static final String[] FIELDS = {"Type", "Level", "GraphicGroup", "ColorIndex", "Weight", "Style", "Text"};

    private Dgn() {
    }

    static Layer read(String path) throws IOException {
        ByteBuffer b = Io.bytes(new File(path));
        if (b.limit() < 4 || (b.get(1) & 0x7f) != 9) throw new IOException("Not a DGN file: " + path);
        Layer layer = new Layer("elements", null, 0, null);
        for (String f : FIELDS) layer.defn.fields.add(new FieldDefn(f, f.equals("Text") ? ogr.OFTString : ogr.OFTInteger, 0, 0));
        int dimension = 2;
        double scale = 1, originX = 0, originY = 0;
        boolean tcb = false;
        for (int p = 0, id = 0; p + 4 <= b.limit() && (b.getShort(p) & 0xffff) != 0xffff; p += ((b.getShort(p + 2) & 0xffff) + 2) * 2, id++) {
            int type = b.get(p + 1) & 0x7f;
            if (type == 9 && !tcb) {
                tcb = true;
                dimension = (b.get(p + 1214) & 0x40) != 0 ? 3 : 2;
                long units = (long) int32(b, p + 1112) * int32(b, p + 1116);
                if (units != 0) scale = 1.0 / units;
                originX = vax(b, p + 1240) * scale;
                originY = vax(b, p + 1248) * scale;
                continue;
            }
            if ((b.get(p + 1) & 0x80) != 0) continue;
            List<Coordinate> c = new ArrayList<>();
            int v = dimension * 4;
            if (type == 3) {
                c.add(new Coordinate(int32(b, p + 36) * scale - originX, int32(b, p + 40) * scale - originY));
                c.add(new Coordinate(int32(b, p + 36 + v) * scale - originX, int32(b, p + 40 + v) * scale - originY));
            } else if (type == 4 || type == 6 || type == 11 || type == 21) {
                for (int i = 0; i < (b.getShort(p + 36) & 0xffff); i++) {
                    c.add(new Coordinate(int32(b, p + 38 + v * i) * scale - originX, int32(b, p + 42 + v * i) * scale - originY));
                }
            } else if (type != 17) {
                // Every other element type, arcs and ellipses among them, gives no feature in this
                // stub, whereas GDAL's DGN driver also turns arcs and ellipses into line geometry.
                continue;
            }
            int at = dimension == 2 ? 50 : 62;
            Feature f = new Feature(layer.defn);
            int symbology = b.getShort(p + 34) & 0xffff;
            Object[] values = {(long) type, (long) (b.get(p) & 0x3f), (long) (b.getShort(p + 28) & 0xffff),
                    (long) (symbology >> 8), (long) ((symbology >> 3) & 0x1f), (long) (symbology & 7), null};
            System.arraycopy(values, 0, f.values, 0, values.length);
            if (type == 17) {
                int chars = b.get(p + at + 4 * dimension) & 0xff;
                f.values[6] = Arrays.copyOfRange(b.array(), p + at + 4 * dimension + 2, p + at + 4 * dimension + 2 + chars);
                c.add(new Coordinate(int32(b, p + at) * scale - originX, int32(b, p + at + 4) * scale - originY));
            }
            try {
                f.geometry = new Geometry(c.size() == 1 ? Io.GF.createPoint(c.get(0))
                        : type == 6 ? Io.polygons(Collections.singletonList(c)) : Io.line(c));
            } catch (RuntimeException e) {
                f.geometry = null;
            }
            f.fid = id;
            layer.features.add(f);
        }
        return layer;
    }

    /** DGN long integers are stored middle-endian: the high 16-bit word first. */
    private static int int32(ByteBuffer b, int p) {
        return (b.getShort(p) & 0xffff) << 16 | (b.getShort(p + 2) & 0xffff);
    }

    /** A VAX D-float: 16-bit words, most significant first; exponent bias 129 against IEEE's 1023. */
    private static double vax(ByteBuffer b, int p) {
        long bits = 0;
        for (int i = 0; i < 4; i++) bits = bits << 16 | (b.getShort(p + 2 * i) & 0xffff);
        long exponent = (bits >>> 55) & 0xff;
        if (exponent == 0) return 0;
        return Double.longBitsToDouble((bits & 0x8000000000000000L) | (exponent + 894) << 52 | (bits & 0x7fffffffffffffL) >>> 3);
    }
}
