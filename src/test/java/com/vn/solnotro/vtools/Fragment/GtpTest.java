/*
 * Builds a small SQLite cadastral file with parcel, registration and owner tables, then adds it
 * through the GTP tab with a projection chosen. The test checks three things: the saved layer list
 * names the file, the group 8 refresh flag is set, and the imported map draws both parcels as
 * polygons. Screens.started and Screens.stopped run around each test.
 */
package com.vn.solnotro.vtools.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Activity_Options;
import com.vn.solnotro.vtools.Layer.Gtp.GtpVectorLayerCustom;
import com.vn.solnotro.vtools.Screens;
import com.vn.solnotro.vtools.Utility.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.List;

import mil.nga.sf.LineString;
import mil.nga.sf.MultiPolygon;
import mil.nga.sf.Point;
import mil.nga.sf.wkb.GeometryWriter;

@RunWith(RobolectricTestRunner.class)
public class GtpTest {

    @Before
    public void setUp() {
        Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void aCadastralFileAddedInItsTabIsDrawnParcelByParcel() throws Exception {
        // Only the path of the written file is kept. Deleting the file lets openOrCreateDatabase
        // create the database itself at that path.
        File gtp = new File(FileLayers.write("commune.gtp", "").getPath());
        gtp.delete();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(gtp, null)) {
            db.execSQL("CREATE TABLE ThuaDat (thuaDatId INTEGER, diaChi TEXT, soHieuToBanDo INTEGER, soThuTuThua INTEGER,"
                    + " soHieuToBanDoCu TEXT, soThuTuThuaCu TEXT, dienTichCu REAL, loaiDatCu TEXT, mucDichSuDungCu TEXT, dienTich REAL,"
                    + " dienTichPhapLy REAL, nguonGocHinhThanh TEXT, dienTichTrongQuyHoach REAL, dienTichNgoaiQuyHoach REAL,"
                    + " dienTichTrenGiayTo REAL, ghiChu TEXT, TamX REAL, TamY REAL, geom BLOB)");
            db.execSQL("CREATE TABLE DangKyThua (thuaDatId INTEGER, nguoiId INTEGER)");
            db.execSQL("CREATE TABLE Nguoi (nguoiId INTEGER, hoTen TEXT, namSinh TEXT, diaChi TEXT, hoTen2 TEXT, namSinh2 TEXT, diaChi2 TEXT)");
            // Two parcels are written, with ids 1 and 2.
            for (int id = 1; id <= 2; id++) {
                // For id 1, x is 105.81 and for id 2 it is 105.82. Each triangle is 0.005 wide, so
                // the two stay apart.
                double x = 105.80 + id * 0.01;
                mil.nga.sf.Polygon parcel = new mil.nga.sf.Polygon();
                LineString ring = new LineString();
                ring.addPoint(new Point(x, 21.0));
                ring.addPoint(new Point(x + 0.005, 21.0));
                ring.addPoint(new Point(x + 0.005, 21.005));
                // The ring closes on its first point, so each parcel is a triangle with three
                // distinct corners.
                ring.addPoint(new Point(x, 21.0));
                parcel.addRing(ring);
                ContentValues row = new ContentValues();
                row.put("thuaDatId", id);
                row.put("soThuTuThua", 10 + id);
                row.put("dienTich", 250.5);
                // The second parcel is stored as a one-part multipolygon.
                row.put("geom", GeometryWriter.writeGeometry(id == 2 ? new MultiPolygon(Collections.singletonList(parcel)) : parcel));
                db.insert("ThuaDat", null, row);
                // Each parcel is registered to the owner with the same id, named "Owner 1" or
                // "Owner 2".
                db.execSQL("INSERT INTO DangKyThua VALUES (?, ?)", new Object[]{id, id});
                db.execSQL("INSERT INTO Nguoi (nguoiId, hoTen) VALUES (?, ?)", new Object[]{id, "Owner " + id});
            }
        }
        Gtp tab = FileLayers.tab(Activity_Options.TAB_INDEX_GTP);
        // The flag is cleared first, so the later assertion shows that the add itself set it.
        AppPreferences.refreshImportLayer8 = false;
        FileLayers.pickProjection(tab, tab, gtp, true);
        assertTrue(PreferencesManager.getString("KEY_GTP_ARRAY_LAYERS").contains("commune.gtp"));
        assertTrue(AppPreferences.refreshImportLayer8);

        // Group 8 layers are imported and the elements of GtpVectorLayerCustom layers are
        // collected. A count of two means both the plain polygon and the one-part multipolygon
        // were drawn.
        List<VectorElement> drawn = FileLayers.elements(FileLayers.imported(task -> task.includeImportGroup8()), GtpVectorLayerCustom.class);
        assertEquals(2, drawn.size());
        assertTrue(drawn.get(0) instanceof Polygon);
    }
}
