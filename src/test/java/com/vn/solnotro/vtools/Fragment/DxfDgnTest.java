/*
 * Adds a DXF drawing and a DGN drawing through their Options tabs and checks that the layer list
 * and refresh flag were saved. It then runs the map's import for that format's group and counts
 * the vector elements drawn. FileLayers handles writing the file, accepting the projection dialog,
 * importing and counting. dgnLine builds the DGN file byte by byte.
 */
package com.vn.solnotro.vtools.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.carto.vectorelements.Line;
import com.carto.vectorelements.VectorElement;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Activity_Options;
import com.vn.solnotro.vtools.Layer.Dgn.DgnVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Dxf.DxfVectorLayerCustom;
import com.vn.solnotro.vtools.Screens;
import com.vn.solnotro.vtools.Utility.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DxfDgnTest {

    @Before
    public void setUp() {
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void aDxfDrawingAddedInItsTabIsDrawnOnTheMap() throws Exception {
        // A minimal DXF entity section. Group 0 starts an entity, 8 names its layer, and 10/20 and
        // 11/21 give the coordinates. It holds one LINE and one POINT, hence the two elements
        // expected below.
        File dxf = FileLayers.write("site.dxf", String.join("\n", "0", "SECTION", "2", "ENTITIES",
                "0", "LINE", "8", "ROADS", "10", "105.8", "20", "21.0", "11", "105.9", "21", "21.1",
                "0", "POINT", "8", "WELLS", "10", "105.85", "20", "21.05", "0", "ENDSEC", "0", "EOF", ""));
        Dxf tab = FileLayers.tab(Activity_Options.TAB_INDEX_DXF);
        // Cleared first, so the later assertion shows that adding the file set the flag.
        AppPreferences.refreshImportLayer4 = false;
        // requireSelect is true for both drawing formats here; the dialog is accepted as it opens.
        FileLayers.pickProjection(tab, tab, dxf, true);
        assertTrue(PreferencesManager.getString("KEY_DXF_ARRAY_LAYERS").contains("site.dxf"));
        assertTrue(AppPreferences.refreshImportLayer4);

        // Only import group 4 runs, and only DxfVectorLayerCustom layers are counted.
        List<VectorElement> drawn = FileLayers.elements(FileLayers.imported(task -> task.includeImportGroup4()), DxfVectorLayerCustom.class);
        assertEquals(2, drawn.size());
    }

    @Test
    public void aDgnDrawingAddedInItsTabIsDrawnOnTheMap() throws Exception {
        File dgn = dgnLine();
        Dgn tab = FileLayers.tab(Activity_Options.TAB_INDEX_DGN);
        AppPreferences.refreshImportLayer5 = false;
        FileLayers.pickProjection(tab, tab, dgn, true);
        assertTrue(PreferencesManager.getString("KEY_DGN_ARRAY_LAYERS").contains("site.dgn"));
        assertTrue(AppPreferences.refreshImportLayer5);

        List<VectorElement> drawn = FileLayers.elements(FileLayers.imported(task -> task.includeImportGroup5()), DgnVectorLayerCustom.class);
        assertEquals(1, drawn.size());
        assertTrue(drawn.get(0) instanceof Line);
    }

    @Test
    public void aDgnLayerStyledToShowLinesOnlyDrawsTheLine() throws Exception {
        File dgn = dgnLine();
        Dgn tab = FileLayers.tab(Activity_Options.TAB_INDEX_DGN);
        FileLayers.pickProjection(tab, tab, dgn, true);
        // The style is written after the add, with labels and points off and lines on; since the
        // drawing holds only a line, the count stays 1.
        FileLayers.styled(dgn, false, false, true);

        List<VectorElement> drawn = FileLayers.elements(FileLayers.imported(task -> task.includeImportGroup5()), DgnVectorLayerCustom.class);
        assertEquals(1, drawn.size());
    }

    /**
     * A V7 design file: the control block (type 9, no units set) and one line (type 3) on level 1
     * from (105, 21) to (106, 22); long values are stored with their high word first.
     */
    private static File dgnLine() throws Exception {
        // 1256 bytes of control element, 52 bytes of line element and a 2-byte end marker.
        ByteBuffer b = ByteBuffer.allocate(1256 + 52 + 2).order(ByteOrder.LITTLE_ENDIAN);
        // The second byte is the element type 9. The short at offset 2 counts the words after the
        // 4-byte header: (1256 - 4) / 2 = 626.
        b.put(0, (byte) 8).put(1, (byte) 9).putShort(2, (short) ((1256 - 4) / 2));
        // Line element: level 1, type 3, and (52 - 4) / 2 = 24 words after its header.
        b.put(1256, (byte) 1).put(1257, (byte) 3).putShort(1258, (short) ((52 - 4) / 2));
        int[] xy = {105, 21, 106, 22};
        // X1, Y1, X2 and Y2 start 36 bytes into the element, 4 bytes apart. Each 32-bit value
        // stores its high word first, so the small integer goes into the low word at offset +2.
        for (int i = 0; i < 4; i++) b.putShort(1256 + 36 + 4 * i + 2, (short) xy[i]);
        // Two 0xFF bytes end the file.
        b.putShort(1256 + 52, (short) -1);
        // FileLayers.write creates the empty file in the Download folder, and the bytes then
        // overwrite it.
        File dgn = new File(FileLayers.write("site.dgn", "").getPath());
        try (FileOutputStream out = new FileOutputStream(dgn)) {
            out.write(b.array());
        }
        return dgn;
    }
}
