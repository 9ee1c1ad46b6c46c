/*
 * Writes a DXFDocument holding a point and a closed polyline to a temporary file and reads the
 * text back. It compares the ENTITIES section pair by pair with the expected group codes and
 * values. It also checks that the document's layer name is declared as a LAYER in the TABLES
 * section.
 */
package com.vn.solnotro.vtools.Utility.Dxf;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class DXFDocumentTest {

    /** The (code, value) pairs of one section of a DXF text. */
    private static List<String[]> section(String dxf, String name) {
        // DXF text alternates group-code lines and value lines. Splitting on an optional carriage
        // return accepts CRLF and LF, and stepping two lines at a time drops an unpaired last
        // line.
        String[] lines = dxf.split("\r?\n");
        List<String[]> pairs = new ArrayList<>();
        boolean inside = false;
        for (int i = 0; i + 1 < lines.length; i += 2) {
            String code = lines[i].trim(), value = lines[i + 1].trim();
            // Collecting starts after the section's own name pair. The 0/SECTION pair before it
            // and the closing 0/ENDSEC pair are not returned, and a missing section or end fails
            // the test with an AssertionError.
            if (code.equals("2") && value.equals(name) && pairs.isEmpty()) {
                inside = true;
            } else if (inside && code.equals("0") && value.equals("ENDSEC")) {
                return pairs;
            } else if (inside) {
                pairs.add(new String[]{code, value});
            }
        }
        throw new AssertionError("No section " + name);
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    @Test
    public void pointAndClosedPolylineAreReadBackFromTheFile() throws Exception {
        DXFDocument document = new DXFDocument("vTools_Test");
        // 585000.5 and 2322147.5 are below 2^22 with a single binary fraction digit, so both are
        // exact as floats and their written text can be compared exactly.
        document.addEntity(new DXFPoint(new RealPoint(585000.5f, 2322147.5f, 12.5f), paint(Color.RED)));
        Vector<RealPoint> ring = new Vector<>();
        ring.add(new RealPoint(0f, 0f, 0f));
        ring.add(new RealPoint(10f, 0f, 0f));
        // The expected text has 20=10000000, so a large coordinate must be written in plain digits
        // rather than exponent form.
        ring.add(new RealPoint(10f, 10000000f, 0f));
        ring.add(ring.get(0));
        // The four-entry ring, with its closing repeat, and closed=true give 90=4 and 70=1. In the
        // AutoCAD colour index, 62=1 is red and 62=3 is green.
        document.addEntity(new DXFLWPolyline(ring.size(), ring, true, paint(Color.GREEN)));

        File file = File.createTempFile("export", ".dxf");
        Files.write(file.toPath(), document.toDXFString().getBytes(StandardCharsets.US_ASCII));
        String dxf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);

        // Trimming drops the trailing line break, so the last three characters must be the EOF
        // marker.
        assertEquals("EOF", dxf.trim().substring(dxf.trim().length() - 3));
        List<String[]> entities = section(dxf, "ENTITIES");
        String expected = "0=POINT 8=vTools_Test 62=1 10=585000.5 20=2322147.5 30=12.5 "
                + "0=LWPOLYLINE 8=vTools_Test 62=3 90=4 70=1 10=0.0 20=0.0 10=10.0 20=0.0 "
                + "10=10.0 20=10000000 10=0.0 20=0.0 ";
        StringBuilder actual = new StringBuilder();
        for (String[] pair : entities) {
            actual.append(pair[0]).append('=').append(pair[1]).append(' ');
        }
        assertEquals(expected, actual.toString());

        // The entities' layer is declared in the layer table.
        StringBuilder tables = new StringBuilder();
        for (String[] pair : section(dxf, "TABLES")) {
            tables.append(pair[0]).append('=').append(pair[1]).append(' ');
        }
        assertEquals(true, tables.toString().contains("0=LAYER 2=vTools_Test "));
    }
}
