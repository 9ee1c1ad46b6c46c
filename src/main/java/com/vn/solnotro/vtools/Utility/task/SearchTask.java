package com.vn.solnotro.vtools.Utility.task;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.carto.core.StringVector;
import com.carto.core.Variant;
import com.carto.core.VariantType;
import com.carto.geometry.GeoJSONGeometryReader;
import com.carto.geometry.Geometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.VectorTileFeature;
import com.carto.geometry.VectorTileFeatureCollection;
import com.carto.projections.Projection;
import com.carto.search.SearchRequest;
import com.carto.search.VectorTileSearchService;
import com.carto.styles.CartoCSSStyleSet;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.carto.vectortiles.MBVectorTileDecoder;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Layer.Dgn.DgnItem;
import com.vn.solnotro.vtools.Layer.Dxf.DxfItem;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Layer.Gpx.GpxItem;
import com.vn.solnotro.vtools.Layer.Gtp.GtpItem;
import com.vn.solnotro.vtools.Layer.Kml.KmlItem;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesItem;
import com.vn.solnotro.vtools.Layer.Search.SearchLayerItem;
import com.vn.solnotro.vtools.Layer.Shp.ShpItem;
import com.vn.solnotro.vtools.Layer.Tab.TabItem;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.Unicode.Converter;
import com.vn.solnotro.vtools.Utility.Unicode.FileHelper;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.ConverterFactoryImpl;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.VietnameseEncoding;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;

import mil.nga.sf.geojson.FeatureConverter;
import mil.nga.sf.proj.ProjectionFactory;
import mil.nga.sf.proj.ProjectionTransform;
import mil.nga.sf.wkb.GeometryReader;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Nhiệm vụ tìm kiếm theo từ khóa trong dữ liệu thuộc tính của các lớp đối tượng.
 */
public class SearchTask extends AsyncTask<Void, Integer, Void> {

    /**
     * onResults runs on the UI thread. After a cancel it is called only when at least one item was
     * found.
     */
    public interface SearchCallback {
        void onResults(ArrayList<SearchLayerItem> results);
    }

    /**
     * Các công cụ, trình đọc không thể khởi tạo lại hoặc thực hiện lại.
     */
    // callback kết quả tìm kiếm.
    private final SearchCallback listener;
    // trình tiện ích.
    private final GeoUtility helper;
    // trình truy cập bộ nhớ.
    private final Storage storage;
    // mã tham chiếu sử dụng trong bản đồ.
    private final Projection projection;
    // trình đọc dữ liệu đối tượng dạng vector.
    private final GeoJSONGeometryReader geojsonReader;
    // cấu hình tùy chọn xuất dữ liệu vector gdal.
    private final Vector<String> gdalOptions;
    // trình chuyển đổi font tcvn.
    private final Converter tcvnConverter;
    // trình chuyển đổi font vni.
    private final Converter vniConverter;
    // trình cung cấp đối tượng vector.
    private final LayerImportTask elementProvider;

    // từ khóa tìm kiếm.
    private String keyword;
    // tùy chọn quét tệp thuộc tính trên đĩa cho lớp dgn.
    private boolean useScan;
    // danh sách chứa kết quả tìm kiếm cần trả về.
    private ArrayList<SearchLayerItem> results;

    /**
     * Các đối tượng hiển thị.
     */
    // hộp thoại thông báo tiến trình.
    private DialogProgressView progressView;

    /**
     * Các lớp đối tượng cần tìm kiếm.
     */
    private GeojsonItem geojsonItem;
    /**
     * Only the first non-null item whose file exists is searched, in the order doInBackground
     * checks them. Setting several items does not search them all.
     */
    private KmlItem kmlItem;
    private GpxItem gpxItem;
    private DxfItem dxfItem;
    private ShpItem shpItem;
    private TabItem tabItem;
    private DgnItem dgnItem;
    private GtpItem gtpItem;
    private MbtilesItem mbtilesItem;

    /**
     * Các đối tượng văn bản hiển thị.
     */
    // mô tả đang tìm kiếm.
    private final String searchingText;
    // mô tả đang dừng lại.
    private final String stoppingText;
    // văn bản mô tả phụ.
    private String subtitle;

    /**
     * Nothing is searched here; the setters and setKeyword choose the layer and keyword before
     * execute.
     */
    public SearchTask(Application application, MapViewCustom mapView, SearchCallback callback) {
        this.listener = callback;
        this.helper = new GeoUtility();
        this.storage = new Storage(mapView.getContext());

        this.projection = mapView.getProjectionBase();
        this.geojsonReader = new GeoJSONGeometryReader();
        // The target projection is set before any read, so every geometry built by this reader
        // comes out in the map's base projection.
        this.geojsonReader.setTargetProjection(projection);

        this.gdalOptions = new Vector<>();
        // This option limits exported GeoJSON coordinates to 7 decimal places.
        this.gdalOptions.add("COORDINATE_PRECISION=7");

        // Both converters are built once and reused for every field of the search.
        this.tcvnConverter = new ConverterFactoryImpl().build(VietnameseEncoding.Encoding.TCVN3);
        this.vniConverter = new ConverterFactoryImpl().build(VietnameseEncoding.Encoding.VNI);

        // results starts as an empty list, so both callbacks receive a non-null list even when
        // doInBackground returns early.
        this.results = new ArrayList<>();

        this.searchingText = mapView.getContext().getString(R.string.dialog_searching);
        this.stoppingText = mapView.getContext().getString(R.string.dialog_stopping);
        // The subtitle shows "..." until doInBackground picks a file and stores its upper-cased
        // name.
        this.subtitle = "...";

        // trình tải đối tượng vector của các lớp.
        this.elementProvider = new LayerImportTask(application, mapView);
    }

    /**
     * Đối tượng hình học dựa trên đối tượng vector gdal.
     *
     * @param ogrVector là đối tượng vector gdal.
     * @return đối tượng hình học có thể sử dụng thể hiển thị trên bản đồ hoặc null.
     */
    private Geometry toGeometry(org.gdal.ogr.Geometry ogrVector, LayerStyleIndex lStyIndex) {

        // Any type the helper does not count as point, line or polygon gives null.
        final int shapeType = ogrVector.GetGeometryType();

        // kiểm tra ký tự loại đối tượng.
        if ((helper.isLineType(shapeType) || helper.isPointType(shapeType) || helper.isPolygonType(shapeType))) {
            // kiểm tra đối tượng xuất ra là phù hợp không.
            if (isValidEnvelope(ogrVector)) {
                // Without a style index, every point, line or polygon that passes the envelope
                // check is exported.
                if (lStyIndex == null) {
                    // GDAL exports the geometry as GeoJSON with 7 decimal places. The reader then
                    // places it in the map's base projection.
                    return geojsonReader.readGeometry(ogrVector.ExportToJson(gdalOptions));
                } else {
                    if ((helper.isLineType(shapeType) && lStyIndex.isShowPolyline())
                            || (helper.isPointType(shapeType) && lStyIndex.isShowPoint())
                            || (helper.isPolygonType(shapeType) && lStyIndex.isShowPolygon())) {
                        return geojsonReader.readGeometry(ogrVector.ExportToJson(gdalOptions));
                    }
                }
            }
        }

        // Null tells the caller to skip the feature without matching its fields.
        return null;
    }

    /**
     * Tạo mã chuyển đổi hệ tọa độ sang mã wgs84.
     *
     * @param pjSourceSys là hệ tọa độ gốc.
     * @return mã chuyển đổi.
     */
    private CoordinateTransformation createTransformation(SpatialReference pjSourceSys) {

        final SpatialReference pjTargetSys = new SpatialReference();
        // The target is geographic WGS84 in longitude/latitude order, which is what
        // isValidEnvelope expects.
        pjTargetSys.ImportFromProj4("+proj=longlat +datum=WGS84 +no_defs");

        CoordinateTransformation transformation = new CoordinateTransformation(pjSourceSys, pjTargetSys);
        pjTargetSys.delete();
        return transformation;
    }

    /**
     * Kiểm tra đối tượng hình học ogr là phù hợp với bản đồ dựa trên
     * môi trường bao của hình học đó.
     *
     * @param ogrVector là đối tượng gdal vector.
     * @return True là phù hợp, False là không.
     */
    private boolean isValidEnvelope(org.gdal.ogr.Geometry ogrVector) {

        // trong kinh độ: [-180 -> 180] và vĩ độ: [-90 -> 90].
        // đôi khi tọa độ trong hình học bị sai lệch.

        // có khả năng ngoại lệ biên khi đọc hoặc chuyển đổi dữ liệu sau.

        try {
            final double[] indexes = new double[4];
            ogrVector.GetEnvelope(indexes);
            // GetEnvelope fills the array as minX, maxX, minY, maxY. Indexes 0 and 1 are
            // longitudes and 2 and 3 are latitudes. Projected coordinates fail this test: a metre
            // value such as x = 580000 is above 180. Data must already be in lon/lat degrees when
            // it reaches here.
            if (indexes[2] > 90 || indexes[2] < -90
                    || indexes[3] > 90 || indexes[3] < -90
                    || indexes[0] > 180 || indexes[0] < -180
                    || indexes[1] > 180 || indexes[1] < -180) {

                // bỏ qua hình học không phù hợp.
                return false;
            }
        } catch (Throwable e) {
            // Any error while reading the envelope counts as unsuitable, so the feature is
            // skipped.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Tìm kiếm trong danh sách đối tượng có trong lớp đối tượng định dạng dgn,
     * quét từng dòng của tệp thuộc tính trên đĩa.
     *
     * @param dgnItem là đường dẫn lớp đối tượng.
     * @param keyword là từ khóa.
     * @return Mảng đối tượng tìm thấy.
     */
    private ArrayList<SearchLayerItem> searchDgnByScan(DgnItem dgnItem, String keyword) {

        // kết quả tìm kiếm.
        final ArrayList<SearchLayerItem> intentItems = new ArrayList<>();

        try {
            // trình chuyển hệ tọa độ.
            final ProjItem projItem = helper.loadProjItem(dgnItem.getPath(), storage);
            // The points cannot be placed without a saved projection setting for the layer, so an
            // empty list is returned.
            final ProjTransformer pjTransformer = (projItem != null) ? new ProjTransformer(projItem) : null;

            if (pjTransformer == null) return intentItems;

            // file thuộc tính.
            final File dataFile = new File(helper.txtFilePath(dgnItem.getPath()));
            // A missing attribute file gives an empty result.
            if (!dataFile.exists()) return intentItems;

            // danh sách các từ khóa.
            final ArrayList<String> keywords = helper.readVietnameseKeywords(dataFile);

            // đọc file thuộc tính từng dòng.
            int lineIndex = 0;
            // The file is read as windows-1252, and each data line is converted from TCVN3 before
            // it is split on pipes.
            final Scanner scanner = new Scanner(dataFile, FileHelper.CHARSET_WINDOW_1252.toString());
            // This scan publishes no counted progress. The dialog stays indeterminate after the
            // initial 0 update.
            while (scanner.hasNextLine()) {
                // Cancelling stops the reading, but the items matched so far are still returned.
                if (isCancelled()) break;

                final String currentLine = scanner.nextLine();

                if (lineIndex > 2) {
                    // bỏ qua 3 dòng đầu tiên.
                    final String lineDecoded = tcvnConverter.convert(currentLine);

                    // tiến hành tách giá trị của từng dòng.
                    final ArrayList<String> values = helper.splitPipeValues(lineDecoded);
                    // A row is used only when it has more values than there are keyword headers.
                    // Header i is paired with value i + 1, so value 0 is never searched.
                    if (keywords.size() < values.size()) {
                        long intentId;
                        try {
                            // Column 1 is read as the object id, with a comma turned into a point.
                            // Any text Long.parseLong rejects, such as "12.0", falls back to the
                            // row position.
                            intentId = Long.parseLong(values.get(1).trim().replace(",", "."));
                        } catch (Throwable e) {
                            // lineIndex - 3 is the zero-based position among data lines. The
                            // fourth line of the file, lineIndex 3, gets id 0.
                            intentId = lineIndex - 3;
                        }

                        // Columns 2 and 3 are x and y in the layer's saved coordinate system.
                        // After the WGS84 transform they go to fromLatLong with y as latitude and
                        // x as longitude.
                        try {
                            // chuyển tọa độ sang wgs84.
                            final ProjCoordinate pjCoordinate = pjTransformer.transformEpsgToWgs84(
                                    Double.parseDouble(values.get(2).trim().replace(",", ".")),
                                    Double.parseDouble(values.get(3).trim().replace(",", ".")));

                            // khởi tạo đối tượng point.
                            final PointGeometry pointGeometry = new PointGeometry(projection.fromLatLong(
                                    pjCoordinate.y, pjCoordinate.x));

                            // Every matching column adds its own item. One row can therefore yield
                            // several items that share the same id and point.
                            for (int i = 0; i < keywords.size(); i++) {
                                try {
                                    final String tagKey = keywords.get(i);
                                    final String tagValue = values.get(i + 1).trim();

                                    // so khớp từ khóa tìm kiếm với giá trị của dòng thuộc tính.
                                    // xóa bỏ khoảng trắng và chữ hoa, tiếp tục xóa bỏ dấu trong văn bản.
                                    if (helper.removeDiacritics(tagValue)
                                            .toLowerCase()
                                            .replaceAll("\\s", "").contains(keyword)) {

                                        // tạo ý định đối tượng tìm thấy.
                                        final SearchLayerItem intentItem = new SearchLayerItem(intentId,
                                                pointGeometry, tagKey, tagValue);

                                        // thêm vào danh sách trả về.
                                        intentItems.add(intentItem);
                                    }
                                } catch (Throwable e) {
                                    // A bad column only skips that column; the rest of the row is
                                    // still matched.
                                    e.printStackTrace();
                                }
                            }
                        } catch (Throwable e) {
                            // If a coordinate fails to parse or transform, the whole row is
                            // dropped.
                            e.printStackTrace();
                        }
                    }
                }

                lineIndex++;
            }
            // dừng đọc dòng.
            scanner.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return intentItems;
    }

    /**
     * Tìm kiếm trong danh sách đối tượng có trong lớp đối tượng định dạng dgn,
     * quét bằng thuật toán dựa trên đối tượng vector đã tạo trước.
     *
     * @param dgnItem là đường dẫn lớp đối tượng.
     * @param keyword là từ khóa.
     * @return Mảng đối tượng tìm thấy.
     */
    private ArrayList<SearchLayerItem> searchDgnByVectors(DgnItem dgnItem, String keyword) {

        // kết quả tìm kiếm.
        final ArrayList<SearchLayerItem> intentItems = new ArrayList<>();

        try {
            // tải lớp đối tượng vector.
            final VectorElementVector elementVector;

            // kiểm tra cài đặt ẩn hiện kiểu đối tượng trong lớp.
            final LayerStyleIndex layerStyle = helper.loadLayerStyleIndex(dgnItem.getPath(), storage);
            // With no style index the whole layer is loaded. With one that hides point, polyline
            // and polygon, the layer is not loaded and the result is empty.
            if (layerStyle == null) {
                // hiển thị mặc định.
                elementVector = elementProvider.loadDgn(dgnItem, null);
            } else {
                // kiểm tra kiểu đối tượng hiển thị.
                if (!layerStyle.isShowPoint() && !layerStyle.isShowPolyline() && !layerStyle.isShowPolygon()) {
                    // bỏ qua thực hiện.
                    elementVector = null;
                } else {
                    // hiển thị có lựa chọn.
                    elementVector = elementProvider.loadDgn(dgnItem, layerStyle);
                }
            }

            if (elementVector != null) {
                // An empty vector skips the loop, so total is never used as a divisor when it is
                // 0.
                final int total = (int) elementVector.size();
                int completed = 0;

                for (int i = 0; i < elementVector.size(); i++) {
                    if (isCancelled()) break;

                    final VectorElement vectorElement = elementVector.get(i);

                    // khóa dữ liệu.
                    final String metaKey = "KEY_POPUP_METADATA";
                    // Attributes are expected under KEY_POPUP_METADATA. That is an object whose
                    // KEY_PROPERTIES_ATTRIBUTE_ARRAY entry is an array of objects. Elements
                    // without this layout are counted for progress but not searched.
                    if (vectorElement.containsMetaDataKey(metaKey)) {
                        final Variant metaElement = vectorElement.getMetaDataElement(metaKey);
                        final String attrKey = "KEY_PROPERTIES_ATTRIBUTE_ARRAY";
                        if (metaElement.containsObjectKey(attrKey)) {
                            final Variant arrayElement = metaElement.getObjectElement(attrKey);
                            if (arrayElement.getType() == VariantType.VARIANT_TYPE_ARRAY && arrayElement.getArraySize() > 0) {

                                for (int j = 0; j < arrayElement.getArraySize(); j++) {
                                    final Variant objectElement = arrayElement.getArrayElement(j);
                                    // lấy các đối tượng giá trị.
                                    if (objectElement.getType() == VariantType.VARIANT_TYPE_OBJECT) {

                                        final StringVector attributeKeys = objectElement.getObjectKeys();
                                        // Each key of each attribute object is matched on its own.
                                        // A hit's id is i + 1, the one-based position in the
                                        // loaded vector, so element 0 gets id 1.
                                        for (int k = 0; k < attributeKeys.size(); k++) {

                                            final String tagKey = attributeKeys.get(k);
                                            // getString is used for every value whatever its
                                            // variant type, and the text is trimmed before
                                            // matching.
                                            final String tagValue = objectElement.getObjectElement(tagKey).getString().trim();

                                            // so khớp từ khóa tìm kiếm với giá trị của dòng thuộc tính.
                                            // xóa bỏ khoảng trắng và chữ hoa, tiếp tục xóa bỏ dấu trong văn bản.
                                            if (helper.removeDiacritics(tagValue)
                                                    .toLowerCase()
                                                    .replaceAll("\\s", "").contains(keyword)) {

                                                // định danh đối tượng.
                                                final long intentId = i + 1L;

                                                // tạo ý định đối tượng tìm thấy.
                                                final SearchLayerItem intentItem = new SearchLayerItem(intentId,
                                                        vectorElement.getGeometry(), tagKey, tagValue);

                                                // thêm vào danh sách trả về.
                                                intentItems.add(intentItem);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Progress is completed * 100 / total in integer arithmetic, so 3 of 8 gives
                    // 37. Three values are sent, so the dialog also shows "3 / 8".
                    completed++;

                    // cập nhật tiến trình.
                    publishProgress(completed * 100 / total, completed, total);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return intentItems;
    }

    /**
     * Tìm kiếm trong danh sách đối tượng có trong lớp đối tượng định dạng dxf.
     *
     * @param dxfItem là đường dẫn lớp đối tượng.
     * @param keyword là từ khóa.
     * @return Mảng đối tượng tìm thấy.
     */
    private ArrayList<SearchLayerItem> searchDxf(DxfItem dxfItem, String keyword) {

        // kết quả tìm kiếm.
        final ArrayList<SearchLayerItem> intentItems = new ArrayList<>();

        try {
            // tải lớp đối tượng vector.
            final VectorElementVector elementVector;

            // kiểm tra cài đặt ẩn hiện kiểu đối tượng trong lớp.
            final LayerStyleIndex layerStyle = helper.loadLayerStyleIndex(dxfItem.getPath(), storage);
            // With a style index, only the point and polyline flags decide whether the dxf layer
            // is loaded. When both are off the result is empty.
            if (layerStyle == null) {
                // hiển thị mặc định.
                elementVector = elementProvider.loadDxf(dxfItem, null);
            } else {
                // kiểm tra kiểu đối tượng hiển thị.
                if (!layerStyle.isShowPoint() && !layerStyle.isShowPolyline()) {
                    // bỏ qua thực hiện.
                    elementVector = null;
                } else {
                    // hiển thị có lựa chọn.
                    elementVector = elementProvider.loadDxf(dxfItem, layerStyle);
                }
            }

            if (elementVector != null) {
                // An empty vector skips the loop, so total is never used as a divisor when it is
                // 0.
                final int total = (int) elementVector.size();
                int completed = 0;

                for (int i = 0; i < elementVector.size(); i++) {
                    if (isCancelled()) break;

                    final VectorElement vectorElement = elementVector.get(i);

                    // khóa dữ liệu.
                    final String metaKey = "KEY_POPUP_METADATA";
                    // Attributes are expected under KEY_POPUP_METADATA. That is an object whose
                    // KEY_PROPERTIES_ATTRIBUTE_ARRAY entry is an array of objects. Other elements
                    // are only counted.
                    if (vectorElement.containsMetaDataKey(metaKey)) {
                        final Variant metaElement = vectorElement.getMetaDataElement(metaKey);
                        final String attrKey = "KEY_PROPERTIES_ATTRIBUTE_ARRAY";
                        if (metaElement.containsObjectKey(attrKey)) {
                            final Variant arrayElement = metaElement.getObjectElement(attrKey);
                            if (arrayElement.getType() == VariantType.VARIANT_TYPE_ARRAY && arrayElement.getArraySize() > 0) {

                                for (int j = 0; j < arrayElement.getArraySize(); j++) {
                                    final Variant objectElement = arrayElement.getArrayElement(j);
                                    // lấy các đối tượng giá trị.
                                    if (objectElement.getType() == VariantType.VARIANT_TYPE_OBJECT) {

                                        final StringVector attributeKeys = objectElement.getObjectKeys();
                                        for (int k = 0; k < attributeKeys.size(); k++) {

                                            final String tagKey = attributeKeys.get(k);
                                            final String tagValue = objectElement.getObjectElement(tagKey).getString().trim();

                                            // so khớp từ khóa tìm kiếm với giá trị của dòng thuộc tính.
                                            // xóa bỏ khoảng trắng và chữ hoa, tiếp tục xóa bỏ dấu trong văn bản.
                                            if (helper.removeDiacritics(tagValue)
                                                    .toLowerCase()
                                                    .replaceAll("\\s", "").contains(keyword)) {

                                                // định danh đối tượng.
                                                final long intentId = i + 1L;

                                                // tạo ý định đối tượng tìm thấy.
                                                final SearchLayerItem intentItem = new SearchLayerItem(intentId,
                                                        vectorElement.getGeometry(), tagKey, tagValue);

                                                // thêm vào danh sách trả về.
                                                intentItems.add(intentItem);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    completed++;

                    // cập nhật tiến trình.
                    publishProgress(completed * 100 / total, completed, total);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return intentItems;
    }

    /**
     * Tìm kiếm trong danh sách đối tượng có trong lớp đối tượng định dạng geojson.
     *
     * @param geojsonItem là đường dẫn lớp đối tượng.
     * @param keyword     là từ khóa.
     * @return Mảng đối tượng tìm thấy.
     */
    private ArrayList<SearchLayerItem> searchGeojson(GeojsonItem geojsonItem, String keyword) {

        // kết quả tìm kiếm.
        final ArrayList<SearchLayerItem> intentItems = new ArrayList<>();

        // GDAL is initialised before the driver lookup. A missing driver or any error returns the
        // matches collected so far.
        try {
            // khởi chạy gdal.
            GeoUtility.initGdal();

            final Driver driver = ogr.GetDriverByName("GeoJSON");
            if (driver == null) return intentItems;

            // A null data source or one with no layers is skipped.
            final DataSource dataSource = driver.Open(geojsonItem.getPath());

            // duyệt hết số lớp có trong tệp.
            if (dataSource != null && dataSource.GetLayerCount() > 0) {
                for (int i = 0; i < dataSource.GetLayerCount(); i++) {
                    final Layer layer = dataSource.GetLayerByIndex(i);
                    if (layer == null) continue;

                    // trình đọc cài đặt hiển thị của lớp đối tượng.
                    final LayerStyleIndex layerStyle = helper.loadLayerStyleIndex(geojsonItem.getPath(), storage);

                    // The style index is loaded once per layer from the same path, so every layer
                    // of the file uses the same display settings.
                    final int total = (int) layer.GetFeatureCount();
                    int completedIndex = 0;

                    Feature feature; // đối tượng gdal feature.
                    org.gdal.ogr.Geometry geometry; // đối tượng vector ogr.
                    Geometry location; // đối tượng hình học định vị.
                    FieldDefn fieldDefn; // trình đọc khóa.

                    feature = layer.GetNextFeature();
                    while (feature != null) {
                        if (isCancelled()) break;

                        try {
                            geometry = feature.GetGeometryRef();
                            // A continue here still runs the finally block below, which counts the
                            // feature and fetches the next one. If GetNextFeature were moved out
                            // of finally, a skipped feature would be read again and again forever.
                            if (geometry == null) continue;

                            // The geojson path applies no coordinate transform. Only features
                            // whose coordinates are already longitude and latitude degrees get
                            // past the envelope check inside toGeometry.
                            location = toGeometry(geometry, layerStyle);
                            if (location == null) continue;

                            // duyệt các khóa.
                            for (int j = 0; j < feature.GetFieldCount(); j++) {
                                // trình đọc khóa hiện tại.
                                fieldDefn = feature.GetFieldDefnRef(j);
                                final String tagKey = fieldDefn.GetName();
                                final int tagType = feature.GetFieldType(j);

                                // kiểu giá trị khóa.
                                switch (tagType) {
                                    // String fields are read as raw bytes and first decoded with
                                    // the platform default charset. Only if that text does not
                                    // match is it retried as TCVN3 and then as VNI.
                                    case ogr.OFTString:
                                    case ogr.OFTWideString:
                                        // đọc dạng byte để thử so khớp với các bảng mã.
                                        final String tagValues = new String(feature.GetFieldAsBinary(j));

                                        // so khớp từ khóa tìm kiếm với giá trị của dòng thuộc tính.
                                        // xóa bỏ khoảng trắng và chữ hoa, tiếp tục xóa bỏ dấu trong văn bản.
                                        if (helper.removeDiacritics(tagValues)
                                                .toLowerCase()
                                                .replaceAll("\\s", "").contains(keyword)) {

                                            // tạo ý định đối tượng tìm thấy.
                                            final SearchLayerItem intentItem = new SearchLayerItem(
                                                    feature.GetFID() + 1, location, tagKey, tagValues);

                                            // thêm vào danh sách trả về.
                                            intentItems.add(intentItem);

                                        } else {
                                            // tìm kiếm trong các trường hợp mã hóa khác.
                                            // chuyển đổi sang tcvn3 để so sánh.
                                            final String tcvnTagValues = tcvnConverter.convert(tagValues);
                                            // Each fallback runs only when the previous form
                                            // failed, so a field adds at most one item. The stored
                                            // value is the converted text that matched.
                                            if (helper.removeDiacritics(tcvnTagValues)
                                                    .toLowerCase()
                                                    .replaceAll("\\s", "").contains(keyword)) {

                                                // tạo ý định đối tượng tìm thấy.
                                                final SearchLayerItem intentItem = new SearchLayerItem(
                                                        feature.GetFID() + 1, location, tagKey, tcvnTagValues);

                                                // thêm vào danh sách trả về.
                                                intentItems.add(intentItem);

                                            } else {
                                                // chuyển đổi sang vni để so sánh.
                                                final String vinTagValues = vniConverter.convert(tagValues);
                                                if (helper.removeDiacritics(vinTagValues)
                                                        .toLowerCase()
                                                        .replaceAll("\\s", "")
                                                        .contains(keyword)) {

                                                    // tạo ý định đối tượng tìm thấy.
                                                    final SearchLayerItem intentItem = new SearchLayerItem(
                                                            feature.GetFID() + 1, location, tagKey, vinTagValues);

                                                    // thêm vào danh sách trả về.
                                                    intentItems.add(intentItem);

                                                }
                                            }
                                        }
                                        break;

                                    // Non-string values are matched without normalization against
                                    // the already normalized keyword. The keyword "12 5" becomes
                                    // "125" and matches an integer 1250.
                                    default:

                                        // tagValue luôn là kiểu chuỗi ký tự, rỗng với kiểu không hỗ trợ.
                                        String tagValue = "";
                                        // Other field types such as lists or binary leave tagValue
                                        // empty and are skipped.
                                        if (tagType == ogr.OFTInteger) {
                                            tagValue = String.valueOf(feature.GetFieldAsInteger(j));
                                        } else if (tagType == ogr.OFTInteger64) {
                                            tagValue = String.valueOf(feature.GetFieldAsInteger64(j));
                                        } else if (tagType == ogr.OFTReal) {
                                            tagValue = String.valueOf(feature.GetFieldAsDouble(j));
                                        } else if (tagType == ogr.OFTDate || tagType == ogr.OFTTime
                                                || tagType == ogr.OFTDateTime) {
                                            tagValue = feature.GetFieldAsString(j);
                                        }

                                        // The id stored for every match in this method is the
                                        // feature's FID plus one.
                                        if (!tagValue.isEmpty()) {
                                            // so khớp từ khóa tìm kiếm với giá trị của dòng thuộc tính.
                                            if (tagValue.contains(keyword)) {

                                                // tạo ý định đối tượng tìm thấy.
                                                final SearchLayerItem intentItem = new SearchLayerItem(
                                                        feature.GetFID() + 1, location, tagKey, tagValue);

                                                // thêm vào danh sách trả về.
                                                intentItems.add(intentItem);
                                            }
                                        }
                                        break;
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            // luôn cập nhật tiến trình và chuyển sang đối tượng kế tiếp.
                            completedIndex++;
                            publishProgress(completedIndex * 100 / total, completedIndex, total);
                            // Advancing in finally moves every exit from the try to the next
                            // feature, whether it ends in continue, an exception or a normal
                            // finish.
                            feature = layer.GetNextFeature();
                        }
                    }
                }

            }

            // xóa bỏ nguồn dữ liệu.
            if (dataSource != null) dataSource.delete();

            // xóa bỏ đối tượng.
            driver.delete();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return intentItems;
    }

    /**
     * Tìm kiếm trong danh sách đối tượng có trong lớp đối tượng định dạng gpx.
     *
     * @param gpxItem là đường dẫn lớp đối tượng.
     * @param keyword là từ khóa.
     * @return Mảng đối tượng tìm thấy.
     */
    private ArrayList<SearchLayerItem> searchGpx(GpxItem gpxItem, String keyword) {

        // kết quả tìm kiếm.
        final ArrayList<SearchLayerItem> intentItems = new ArrayList<>();

        try {
            // tải lớp đối tượng vector.
            final VectorElementVector elementVector;

            // kiểm tra cài đặt ẩn hiện kiểu đối tượng trong lớp.
            final LayerStyleIndex layerStyle = helper.loadLayerStyleIndex(gpxItem.getPath(), storage);

            // With a style index, only the point and polyline flags decide whether the gpx layer
            // is loaded. When both are off the result is empty.
            if (layerStyle == null) {
                // hiển thị mặc định.
                elementVector = elementProvider.loadGpx(gpxItem, null);
            } else {
                // kiểm tra kiểu đối tượng hiển thị.
                if (!layerStyle.isShowPoint() && !layerStyle.isShowPolyline()) {
                    // bỏ qua thực hiện.
                    elementVector = null;
                } else {
                    // hiển thị có lựa chọn.
                    elementVector = elementProvider.loadGpx(gpxItem, layerStyle);
                }
            }

            if (elementVector != null) {
                // An empty vector skips the loop, so total is never used as a divisor when it is
                // 0.
                final int total = (int) elementVector.size();
                int completed = 0;

                for (int i = 0; i < elementVector.size(); i++) {
                    if (isCancelled()) break;

                    final VectorElement vectorElement = elementVector.get(i);

                    // khóa dữ liệu.
                    final String metaKey = "KEY_POPUP_METADATA";
                    // Attributes are expected under KEY_POPUP_METADATA. That is an object whose
                    // KEY_PROPERTIES_ATTRIBUTE_ARRAY entry is an array of objects. Other elements
                    // are only counted.
                    if (vectorElement.containsMetaDataKey(metaKey)) {
                        final Variant metaElement = vectorElement.getMetaDataElement(metaKey);
                        final String attrKey = "KEY_PROPERTIES_ATTRIBUTE_ARRAY";
                        if (metaElement.containsObjectKey(attrKey)) {
                            final Variant arrayElement = metaElement.getObjectElement(attrKey);
                            if (arrayElement.getType() == VariantType.VARIANT_TYPE_ARRAY && arrayElement.getArraySize() > 0) {

                                for (int j = 0; j < arrayElement.getArraySize(); j++) {
                                    final Variant objectElement = arrayElement.getArrayElement(j);
                                    // lấy các đối tượng giá trị.
                                    if (objectElement.getType() == VariantType.VARIANT_TYPE_OBJECT) {

                                        final StringVector attributeKeys = objectElement.getObjectKeys();
                                        for (int k = 0; k < attributeKeys.size(); k++) {

                                            final String tagKey = attributeKeys.get(k);
                                            final String tagValue = objectElement.getObjectElement(tagKey).getString().trim();

                                            // so khớp từ khóa tìm kiếm với giá trị của dòng thuộc tính.
                                            // xóa bỏ khoảng trắng và chữ hoa, tiếp tục xóa bỏ dấu trong văn bản.
                                            if (helper.removeDiacritics(tagValue)
                                                    .toLowerCase()
                                                    .replaceAll("\\s", "")
                                                    .contains(keyword)) {

                                                // định danh đối tượng.
                                                final long intentId = i + 1L;

                                                // tạo ý định đối tượng tìm thấy.
                                                final SearchLayerItem intentItem = new SearchLayerItem(
                                                        intentId, vectorElement.getGeometry(), tagKey, tagValue);

                                                // thêm vào danh sách trả về.
                                                intentItems.add(intentItem);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    completed++;

                    // cập nhật tiến trình.
                    publishProgress(completed * 100 / total, completed, total);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return intentItems;
    }

    /**
     * Tìm kiếm trong danh sách đối tượng có trong lớp đối tượng định dạng gtp.
     *
     * @param gtpItem là đường dẫn lớp đối tượng.
     * @param keyword là từ khóa.
     * @return Mảng đối tượng tìm thấy.
     */
    private ArrayList<SearchLayerItem> searchGtp(GtpItem gtpItem, String keyword) {

        // kết quả tìm kiếm.
        final ArrayList<SearchLayerItem> intentItems = new ArrayList<>();

        final File sqliteFile = new File(gtpItem.getPath());

        // thông tin tọa độ bên trong lớp.
        final ProjItem projItem = helper.loadProjItem(gtpItem.getPath(), storage);

        // Without the file or a saved projection setting nothing is read and the result is empty.
        if (sqliteFile.exists() && projItem != null) {
            // The source system is the layer's saved EPSG code and proj4 text, and the target is
            // EPSG 4326. Any failure in setup or reading ends the search with what was found so
            // far.
            SQLiteDatabase dataBase = null;
            Cursor cursor = null;
            try {
                // trình chuyển hệ quy chiếu.
                final ProjectionTransform projectionTransform =
                        ProjectionFactory.getProjection("EPSG", projItem.getEpsg(), projItem.getProj4())
                                .getTransformation(ProjectionFactory.getProjection("EPSG", 4326L));
                // The database is opened read-only, so the search never writes to the layer file.
                dataBase = SQLiteDatabase.openDatabase(
                        sqliteFile.getAbsolutePath(),
                        null,
                        SQLiteDatabase.OPEN_READONLY);
                cursor = dataBase.rawQuery(helper.getParcelQuery(), null);

                // An empty query result sends no progress and returns an empty list.
                if (cursor.moveToFirst()) {
                    // A single value puts the dialog in indeterminate mode and hides the detail
                    // text until the first counted update.
                    publishProgress(0);

                    final int total = cursor.getCount();
                    int completed = 0;

                    do {
                        if (isCancelled()) break;

                        try {
                            // The Geometry column holds WKB bytes. They are read, transformed to
                            // EPSG 4326, written as GeoJSON text, and read into the map projection
                            // by geojsonReader.
                            final byte[] geometryAsBytes = cursor
                                    .getBlob(cursor.getColumnIndex("Geometry"));

                            if (geometryAsBytes != null) {
                                // đọc đối tượng hình học sau khi chuyển sang wgs84.
                                final com.carto.geometry.Geometry geometry = geojsonReader.readGeometry(
                                        FeatureConverter.toStringValue(projectionTransform
                                                .transform(GeometryReader.readGeometry(geometryAsBytes))));

                                if (geometry != null) {
                                    // định danh vị trí đối tượng khi thêm vào lớp.
                                    long id = completed;

                                    // kiểm tra id của thửa đất có tồn tại không
                                    final int thuaDatIdIndex = cursor.getColumnIndex("ThuaDatId");

                                    // id starts as completed, the zero-based row position. It is
                                    // replaced by ThuaDatId only when that column holds an integer
                                    // in this row.
                                    if (cursor.getType(thuaDatIdIndex) == Cursor.FIELD_TYPE_INTEGER) {
                                        id = cursor.getLong(thuaDatIdIndex);
                                    }

                                    // duyệt qua tất cả các thẻ có trong đối tượng.
                                    for (int i = 0; i < cursor.getColumnCount(); ++i) {
                                        // Every column is tested, including ThuaDatId and the
                                        // geometry blob. Blob and null values leave tagValue empty
                                        // and are skipped.
                                        final String tagKey = cursor.getColumnName(i);
                                        String tagValue = "";
                                        final int tagType = cursor.getType(i);

                                        // tùy chọn hiển thị nội dung tùy theo kiểu dữ liệu của thẻ.
                                        if (tagType == Cursor.FIELD_TYPE_STRING) {
                                            tagValue = cursor.getString(i);
                                        } else if (tagType == Cursor.FIELD_TYPE_INTEGER) {
                                            tagValue = String.valueOf(cursor.getInt(i));
                                        } else if (tagType == Cursor.FIELD_TYPE_FLOAT) {
                                            // Floats are rounded by the helper to 2 places before
                                            // matching, so the rounded text is what gets compared.
                                            tagValue = String.valueOf(helper.getNumberUtil().rounding(cursor.getFloat(i), 2));
                                        }

                                        if (tagValue.length() > 0) {
                                            // so khớp từ khóa tìm kiếm với giá trị của dòng thuộc tính.
                                            // xóa bỏ khoảng trắng và chữ hoa, tiếp tục xóa bỏ dấu trong văn bản.
                                            if (helper.removeDiacritics(tagValue)
                                                    .toLowerCase()
                                                    .replaceAll("\\s", "").contains(keyword)) {

                                                // tạo ý định đối tượng tìm thấy.
                                                final SearchLayerItem intentItem = new SearchLayerItem(id,
                                                        geometry, tagKey, tagValue);

                                                // thêm vào danh sách trả về.
                                                intentItems.add(intentItem);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // Rows that fail or have no geometry are still counted, so completed
                        // reaches total.
                        completed++;

                        // cập nhật tiến trình.
                        publishProgress(completed * 100 / total, completed, total);

                    } while (cursor.moveToNext());
                }

                // đóng tiến trình đọc.
                cursor.close();
                dataBase.close();
            } catch (Throwable e) {
                e.printStackTrace();
                if (cursor != null) cursor.close();
                if (dataBase != null) dataBase.close();
            }
        }

        return intentItems;
    }

    /**
     * Tìm kiếm trong danh sách đối tượng có trong lớp đối tượng định dạng kml.
     *
     * @param kmlItem là đường dẫn lớp đối tượng.
     * @param keyword là từ khóa.
     * @return Mảng đối tượng tìm thấy.
     */
    private ArrayList<SearchLayerItem> searchKml(KmlItem kmlItem, String keyword) {

        // kết quả tìm kiếm.
        final ArrayList<SearchLayerItem> intentItems = new ArrayList<>();

        try {
            // tải lớp đối tượng vector.
            final VectorElementVector elementVector;

            // kiểm tra cài đặt ẩn hiện kiểu đối tượng trong lớp.
            final LayerStyleIndex layerStyle = helper.loadLayerStyleIndex(kmlItem.getPath(), storage);
            // With a style index that hides point, polyline and polygon, the kml layer is not
            // loaded and the result is empty.
            if (layerStyle == null) {
                // hiển thị mặc định.
                elementVector = elementProvider.loadKml(kmlItem, null);
            } else {
                // kiểm tra kiểu đối tượng hiển thị.
                if (!layerStyle.isShowPoint() && !layerStyle.isShowPolyline() && !layerStyle.isShowPolygon()) {
                    // bỏ qua thực hiện.
                    elementVector = null;
                } else {
                    // hiển thị có lựa chọn.
                    elementVector = elementProvider.loadKml(kmlItem, layerStyle);
                }
            }

            if (elementVector != null) {
                // An empty vector skips the loop, so total is never used as a divisor when it is
                // 0.
                final int total = (int) elementVector.size();
                int completed = 0;

                for (int i = 0; i < elementVector.size(); i++) {
                    if (isCancelled()) break;

                    final VectorElement vectorElement = elementVector.get(i);

                    // khóa dữ liệu.
                    final String metaKey = "KEY_POPUP_METADATA";
                    // Attributes are expected under KEY_POPUP_METADATA. That is an object whose
                    // KEY_PROPERTIES_ATTRIBUTE_ARRAY entry is an array of objects. Other elements
                    // are only counted.
                    if (vectorElement.containsMetaDataKey(metaKey)) {
                        final Variant metaElement = vectorElement.getMetaDataElement(metaKey);
                        final String attrKey = "KEY_PROPERTIES_ATTRIBUTE_ARRAY";
                        if (metaElement.containsObjectKey(attrKey)) {
                            final Variant arrayElement = metaElement.getObjectElement(attrKey);
                            if (arrayElement.getType() == VariantType.VARIANT_TYPE_ARRAY && arrayElement.getArraySize() > 0) {

                                for (int j = 0; j < arrayElement.getArraySize(); j++) {
                                    final Variant objectElement = arrayElement.getArrayElement(j);
                                    // lấy các đối tượng giá trị.
                                    if (objectElement.getType() == VariantType.VARIANT_TYPE_OBJECT) {

                                        final StringVector attributeKeys = objectElement.getObjectKeys();
                                        for (int k = 0; k < attributeKeys.size(); k++) {

                                            final String tagKey = attributeKeys.get(k);
                                            final String tagValue = objectElement.getObjectElement(tagKey).getString().trim();

                                            // so khớp từ khóa tìm kiếm với giá trị của dòng thuộc tính.
                                            // xóa bỏ khoảng trắng và chữ hoa, tiếp tục xóa bỏ dấu trong văn bản.
                                            if (helper.removeDiacritics(tagValue)
                                                    .toLowerCase()
                                                    .replaceAll("\\s", "")
                                                    .contains(keyword)) {

                                                // định danh đối tượng.
                                                final long intentId = i + 1L;

                                                // tạo ý định đối tượng tìm thấy.
                                                final SearchLayerItem intentItem = new SearchLayerItem(intentId,
                                                        vectorElement.getGeometry(), tagKey, tagValue);

                                                // thêm vào danh sách trả về.
                                                intentItems.add(intentItem);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    completed++;

                    // cập nhật tiến trình.
                    publishProgress(completed * 100 / total, completed, total);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return intentItems;
    }

    /**
     * Tìm kiếm trong danh sách đối tượng có trong lớp đối tượng định dạng mbtiles.
     *
     * @param mbtilesItem là đường dẫn lớp đối tượng.
     * @param keyword     là từ khóa.
     * @return Mảng đối tượng tìm thấy.
     */
    private ArrayList<SearchLayerItem> searchMbtiles(MbtilesItem mbtilesItem, String keyword) {

        // Matches are keyed by getKey() joined with getFid(). When a later match produces the same
        // key string it is discarded, so the first one wins. The returned list follows HashMap
        // iteration order, not feature order.
        final HashMap<String, SearchLayerItem> intentItems = new HashMap<>();

        // bộ tạo kiểu cartocss.
        final CartoCSSStyleSet styleSet = mbtilesItem.getMbTilesCartoCssStyle();
        if (styleSet == null) {
            return new ArrayList<>();
        }

        // tạo yêu cầu tìm kiếm.
        SearchRequest searchRequest = new SearchRequest();
        // This first pass passes the keyword unnormalized as a regex filter. Characters with regex
        // meaning are not escaped here.
        searchRequest.setRegexFilter(keyword);

        // tìm kiếm có giá trị với key.
        VectorTileFeatureCollection vectorTileFeatures =
                new VectorTileSearchService(mbtilesItem.getMbTilesTileDataSource(), new MBVectorTileDecoder(styleSet))
                        .findFeatures(searchRequest);

        // Every feature is scanned with the normalized keyword and the TCVN3/VNI fallbacks only
        // when the regex search returns nothing.
        if (vectorTileFeatures.getFeatureCount() > 0) {
            final int total = (int) vectorTileFeatures.getFeatureCount();

            // Progress is sent with i before it advances. The first update is 0, which shows as
            // indeterminate. The last is (total - 1) * 100 / total, for example 75 when total is
            // 4, so 100 is never sent from here.
            for (int i = 0; i < total; i++) {
                if (isCancelled()) break;

                VectorTileFeature vectorTileFeature = vectorTileFeatures.getFeature(i);

                final Variant objectElement = vectorTileFeature.getProperties();

                // lấy các đối tượng giá trị.
                final StringVector attributeKeys = objectElement.getObjectKeys();

                for (int k = 0; k < attributeKeys.size(); k++) {

                    final String tagKey = attributeKeys.get(k);
                    // This pass reads every property with getString and compares the raw keyword
                    // case-sensitively. There is no diacritic, whitespace or encoding
                    // normalization.
                    final String tagValue = objectElement.getObjectElement(tagKey).getString();

                    // so khớp từ khóa trong thuộc tính.
                    if (tagValue.contains(keyword)) {

                        // tạo ý định đối tượng tìm thấy.
                        final SearchLayerItem intentItem = new SearchLayerItem(vectorTileFeature.hashCode(),
                                vectorTileFeature.getGeometry(), tagKey, tagValue);

                        // thêm vào danh sách trả về.
                        if (!intentItems.containsKey(intentItem.getKey() + intentItem.getFid())) {
                            // The fid here is the feature object's hashCode. Together with
                            // getKey() it forms the duplicate-check key.
                            intentItems.put(intentItem.getKey() + intentItem.getFid(), intentItem);
                        }
                    }
                }

                // cập nhật tiến trình.
                publishProgress(i * 100 / total, i, total);
            }
        } else {
            // giải pháp dự phòng: duyệt tất cả đối tượng.
            final String alternativeKeyword = helper.removeDiacritics(keyword)
                    .replaceAll("\\s", "").toLowerCase();

            // tạo yêu cầu tìm kiếm.
            SearchRequest searchRequest1 = new SearchRequest();
            // The fallback request uses an empty filter. The keyword matching is then done per
            // property below.
            searchRequest1.setRegexFilter("");

            // tìm kiếm có giá trị với key.
            VectorTileFeatureCollection vectorTileFeatures1 =
                    new VectorTileSearchService(mbtilesItem.getMbTilesTileDataSource(), new MBVectorTileDecoder(styleSet))
                            .findFeatures(searchRequest1);
            // With no features total is 0 and the loop does not run, so the result is empty.
            final int total = (int) vectorTileFeatures1.getFeatureCount();

            for (int i = 0; i < total; i++) {
                if (isCancelled()) break;

                VectorTileFeature vectorTileFeature = vectorTileFeatures1.getFeature(i);

                final Variant objectElement = vectorTileFeature.getProperties();

                // lấy các đối tượng giá trị.
                final StringVector attributeKeys = objectElement.getObjectKeys();

                for (int k = 0; k < attributeKeys.size(); k++) {

                    final String tagKey = attributeKeys.get(k);
                    final Variant tagElement = objectElement.getObjectElement(tagKey);

                    // Property types other than string, integer and double keep the empty value
                    // and are skipped below.
                    String tagValue = "";
                    if (tagElement.getType() == VariantType.VARIANT_TYPE_STRING) {
                        tagValue = tagElement.getString();
                    } else if (tagElement.getType() == VariantType.VARIANT_TYPE_INTEGER) {
                        tagValue = String.valueOf(tagElement.getLong());
                    } else if (tagElement.getType() == VariantType.VARIANT_TYPE_DOUBLE) {
                        tagValue = String.valueOf(tagElement.getDouble());
                    }

                    // Only string properties go through diacritic removal and the TCVN3 and VNI
                    // retries. Numbers are compared by their Java string form.
                    if (tagElement.getType() == VariantType.VARIANT_TYPE_STRING) {
                        // so khớp từ khóa tìm kiếm với giá trị của dòng thuộc tính.
                        // xóa bỏ khoảng trắng và chữ hoa, tiếp tục xóa bỏ dấu trong văn bản.
                        if (helper.removeDiacritics(tagValue)
                                .toLowerCase()
                                .replaceAll("\\s", "")
                                .contains(alternativeKeyword)) {

                            // tạo ý định đối tượng tìm thấy.
                            final SearchLayerItem intentItem = new SearchLayerItem(vectorTileFeature.hashCode(),
                                    vectorTileFeature.getGeometry(), tagKey, tagValue);

                            // thêm vào danh sách trả về.
                            if (!intentItems.containsKey(intentItem.getKey() + intentItem.getFid())) {
                                intentItems.put(intentItem.getKey() + intentItem.getFid(), intentItem);
                            }

                        } else {
                            // tìm kiếm trong các trường hợp mã hóa khác.
                            // chuyển đổi sang tcvn3 để so sánh.
                            final String tcvnTagValues = tcvnConverter.convert(tagValue);
                            if (helper.removeDiacritics(tcvnTagValues)
                                    .toLowerCase()
                                    .replaceAll("\\s", "")
                                    .contains(alternativeKeyword)) {

                                // tạo ý định đối tượng tìm thấy.
                                final SearchLayerItem intentItem = new SearchLayerItem(vectorTileFeature.hashCode(),
                                        vectorTileFeature.getGeometry(), tagKey, tcvnTagValues);

                                // thêm vào danh sách trả về.
                                if (!intentItems.containsKey(intentItem.getKey() + intentItem.getFid())) {
                                    intentItems.put(intentItem.getKey() + intentItem.getFid(), intentItem);
                                }

                            } else {
                                // chuyển đổi sang vni để so sánh.
                                final String vinTagValues = vniConverter.convert(tagValue);
                                if (helper.removeDiacritics(vinTagValues)
                                        .toLowerCase()
                                        .replaceAll("\\s", "")
                                        .contains(alternativeKeyword)) {

                                    // tạo ý định đối tượng tìm thấy.
                                    final SearchLayerItem intentItem = new SearchLayerItem(vectorTileFeature.hashCode(),
                                            vectorTileFeature.getGeometry(), tagKey, vinTagValues);

                                    // thêm vào danh sách trả về.
                                    if (!intentItems.containsKey(intentItem.getKey() + intentItem.getFid())) {
                                        intentItems.put(intentItem.getKey() + intentItem.getFid(), intentItem);
                                    }
                                }
                            }
                        }
                    } else {
                        // Numeric text is matched as is against the normalized keyword. For
                        // example, 1250 matches the keyword "25".
                        if (!tagValue.isEmpty()) {
                            // so khớp từ khóa tìm kiếm với giá trị số.
                            if (tagValue.contains(alternativeKeyword)) {

                                // tạo ý định đối tượng tìm thấy.
                                final SearchLayerItem intentItem = new SearchLayerItem(vectorTileFeature.hashCode(),
                                        vectorTileFeature.getGeometry(), tagKey, tagValue);

                                // thêm vào danh sách trả về.
                                if (!intentItems.containsKey(intentItem.getKey() + intentItem.getFid())) {
                                    intentItems.put(intentItem.getKey() + intentItem.getFid(), intentItem);
                                }
                            }
                        }
                    }
                }

                // cập nhật tiến trình.
                publishProgress(i * 100 / total, i, total);
            }
        }

        // dữ liệu trả về.
        final ArrayList<SearchLayerItem> tempItems = new ArrayList<>();

        for (Map.Entry<String, SearchLayerItem> entry : intentItems.entrySet()) {
            SearchLayerItem intentItem = entry.getValue();
            if (intentItem != null) {
                tempItems.add(intentItem);
            }
        }

        return tempItems;
    }

    /**
     * Tìm kiếm trong danh sách đối tượng có trong lớp đối tượng định dạng shp.
     *
     * @param shpItem là đường dẫn lớp đối tượng.
     * @param keyword là từ khóa.
     * @return Mảng đối tượng tìm thấy.
     */
    private ArrayList<SearchLayerItem> searchShp(ShpItem shpItem, String keyword) {

        // kết quả tìm kiếm.
        final ArrayList<SearchLayerItem> intentItems = new ArrayList<>();

        try {
            // khởi chạy gdal.
            GeoUtility.initGdal();

            final Driver driver = ogr.GetDriverByName("ESRI Shapefile");
            if (driver == null) return intentItems;

            final DataSource dataSource = driver.Open(shpItem.getPath());

            // duyệt hết số lớp có trong tệp.
            if (dataSource != null && dataSource.GetLayerCount() > 0) {
                for (int i = 0; i < dataSource.GetLayerCount(); i++) {
                    final Layer layer = dataSource.GetLayerByIndex(i);
                    if (layer == null) continue;

                    // trình đọc cài đặt hiển thị của lớp đối tượng.
                    final LayerStyleIndex layerStyle = helper.loadLayerStyleIndex(shpItem.getPath(), storage);

                    // hệ tọa độ đã cài đặt cho lớp.
                    final ProjItem projItem = helper.loadProjItem(shpItem.getPath(), storage);

                    // ưu tiên hệ tọa độ đã cài đặt, nếu không thì lấy trong dữ liệu.
                    SpatialReference pjSourceSys = null;
                    // A saved projection setting is preferred. If importing its proj4 text throws,
                    // the layer's own spatial reference is used instead.
                    if (projItem != null) {
                        try {
                            pjSourceSys = new SpatialReference();
                            pjSourceSys.ImportFromProj4(projItem.getProj4());
                        } catch (Throwable e) {
                            // lấy trong dữ liệu.
                            pjSourceSys = layer.GetSpatialRef();
                        }
                    } else {
                        // lấy trong dữ liệu.
                        pjSourceSys = layer.GetSpatialRef();
                    }

                    // A layer with no usable spatial reference is skipped entirely and sends no
                    // progress.
                    if (pjSourceSys != null) {
                        // trình chuyển đổi tọa độ dạng vector.
                        final CoordinateTransformation ogrCoordinateTransformation = createTransformation(pjSourceSys);

                        final int total = (int) layer.GetFeatureCount();
                        int completedIndex = 0;

                        Feature feature; // đối tượng gdal feature.
                        org.gdal.ogr.Geometry geometry; // đối tượng vector ogr.
                        Geometry location; // đối tượng hình học định vị.
                        FieldDefn fieldDefn; // trình đọc khóa.

                        feature = layer.GetNextFeature();
                        while (feature != null) {
                            if (isCancelled()) break;

                            try {
                                geometry = feature.GetGeometryRef();
                                // As in the geojson search, this continue still runs the finally
                                // block, so the feature is counted and the next one is fetched.
                                if (geometry == null) continue;

                                // kiểm tra ký tự loại đối tượng.
                                int shapeType = geometry.GetGeometryType();
                                // Unsupported types are skipped before the in-place Transform
                                // below. That Transform must run before isValidEnvelope, because
                                // the check only accepts degree ranges.
                                if (!(helper.isLineType(shapeType) || helper.isPointType(shapeType) || helper.isPolygonType(shapeType))) {
                                    // khác loại đối tượng.
                                    continue;
                                }

                                // chuyển đổi tọa độ sang wgs84.
                                geometry.Transform(ogrCoordinateTransformation);

                                // kiểm tra đối tượng xuất ra là phù hợp không.
                                if (!isValidEnvelope(geometry)) continue;

                                // toGeometry repeats the type and envelope checks and also applies
                                // the style index.
                                location = toGeometry(geometry, layerStyle);
                                if (location == null) continue;

                                // duyệt các khóa.
                                for (int j = 0; j < feature.GetFieldCount(); j++) {
                                    // trình đọc khóa hiện tại.
                                    fieldDefn = feature.GetFieldDefnRef(j);
                                    final String tagKey = fieldDefn.GetName();
                                    final int tagType = feature.GetFieldType(j);

                                    // kiểu giá trị khóa.
                                    switch (tagType) {
                                        case ogr.OFTString:
                                        case ogr.OFTWideString:
                                            // đọc dạng byte để thử so khớp với các bảng mã.
                                            final byte[] tagValueArray = feature.GetFieldAsBinary(j);
                                            // The default-charset text is tried first. The
                                            // windows-1252 re-decoding is only reached when it
                                            // does not match.
                                            final String tagValues = new String(tagValueArray);

                                            // so khớp từ khóa tìm kiếm với giá trị của dòng thuộc tính.
                                            // xóa bỏ khoảng trắng và chữ hoa, tiếp tục xóa bỏ dấu trong văn bản.
                                            if (helper.removeDiacritics(tagValues)
                                                    .toLowerCase()
                                                    .replaceAll("\\s", "").contains(keyword)) {

                                                // tạo ý định đối tượng tìm thấy.
                                                final SearchLayerItem intentItem = new SearchLayerItem(
                                                        feature.GetFID() + 1, location, tagKey, tagValues);

                                                // thêm vào danh sách trả về.
                                                intentItems.add(intentItem);

                                            } else {
                                                // The same raw bytes are decoded again as
                                                // windows-1252 before the TCVN3 and VNI conversions.
                                                // The geojson and tab searches differ here: they
                                                // convert the default-charset string.
                                                try {
                                                    // tìm kiếm trong các trường hợp mã hóa khác.
                                                    // chuyển đổi sang tcvn3 để so sánh.
                                                    final String tagValuesWIN1252 = new String(
                                                            tagValueArray,
                                                            FileHelper.CHARSET_WINDOW_1252.toString());

                                                    final String tcvnTagValues =
                                                            tcvnConverter.convert(tagValuesWIN1252);

                                                    if (helper.removeDiacritics(tcvnTagValues)
                                                            .toLowerCase()
                                                            .replaceAll("\\s", "")
                                                            .contains(keyword)) {

                                                        // tạo ý định đối tượng tìm thấy.
                                                        final SearchLayerItem intentItem = new SearchLayerItem(
                                                                feature.GetFID() + 1, location, tagKey, tcvnTagValues);

                                                        // thêm vào danh sách trả về.
                                                        intentItems.add(intentItem);

                                                    } else {
                                                        // chuyển đổi sang vni để so sánh.
                                                        final String vinTagValues =
                                                                vniConverter.convert(tagValuesWIN1252);

                                                        if (helper.removeDiacritics(vinTagValues)
                                                                .toLowerCase()
                                                                .replaceAll("\\s", "")
                                                                .contains(keyword)) {

                                                            // tạo ý định đối tượng tìm thấy.
                                                            final SearchLayerItem intentItem = new SearchLayerItem(
                                                                    feature.GetFID() + 1, location, tagKey, vinTagValues);

                                                            // thêm vào danh sách trả về.
                                                            intentItems.add(intentItem);
                                                        }
                                                    }
                                                } catch (Throwable e) {
                                                    // A failure while decoding or converting only drops
                                                    // the fallback match for this field. The other
                                                    // fields of the feature are still searched.
                                                    e.printStackTrace();
                                                }
                                            }
                                            break;

                                        default:

                                            // tagValue luôn là kiểu chuỗi ký tự, rỗng với kiểu không hỗ trợ.
                                            String tagValue = "";
                                            if (tagType == ogr.OFTInteger) {
                                                tagValue = String.valueOf(feature.GetFieldAsInteger(j));
                                            } else if (tagType == ogr.OFTInteger64) {
                                                tagValue = String.valueOf(feature.GetFieldAsInteger64(j));
                                            } else if (tagType == ogr.OFTReal) {
                                                tagValue = String.valueOf(feature.GetFieldAsDouble(j));
                                            } else if (tagType == ogr.OFTDate || tagType == ogr.OFTTime
                                                    || tagType == ogr.OFTDateTime) {
                                                tagValue = feature.GetFieldAsString(j);
                                            }

                                            if (!tagValue.isEmpty()) {
                                                // so khớp từ khóa tìm kiếm với giá trị của dòng thuộc tính.
                                                if (tagValue.contains(keyword)) {

                                                    // tạo ý định đối tượng tìm thấy.
                                                    final SearchLayerItem intentItem = new SearchLayerItem(
                                                            feature.GetFID() + 1, location, tagKey, tagValue);

                                                    // thêm vào danh sách trả về.
                                                    intentItems.add(intentItem);
                                                }
                                            }
                                            break;
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                // luôn cập nhật tiến trình và chuyển sang đối tượng kế tiếp.
                                completedIndex++;
                                publishProgress(completedIndex * 100 / total, completedIndex, total);
                                feature = layer.GetNextFeature();
                            }
                        }
                    }
                }

            }

            // xóa bỏ nguồn dữ liệu.
            if (dataSource != null) dataSource.delete();

            // xóa bỏ đối tượng.
            driver.delete();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return intentItems;
    }

    /**
     * Tìm kiếm trong danh sách đối tượng có trong lớp đối tượng định dạng tab.
     *
     * @param tabItem là đường dẫn lớp đối tượng.
     * @param keyword là từ khóa.
     * @return Mảng đối tượng tìm thấy.
     */
    private ArrayList<SearchLayerItem> searchTab(TabItem tabItem, String keyword) {

        // kết quả tìm kiếm.
        final ArrayList<SearchLayerItem> intentItems = new ArrayList<>();

        try {
            // khởi chạy gdal.
            GeoUtility.initGdal();

            final Driver driver = ogr.GetDriverByName("MapInfo File");
            if (driver == null) return intentItems;

            final DataSource dataSource = driver.Open(tabItem.getPath());

            // duyệt hết số lớp có trong tệp.
            if (dataSource != null && dataSource.GetLayerCount() > 0) {
                for (int i = 0; i < dataSource.GetLayerCount(); i++) {
                    final Layer layer = dataSource.GetLayerByIndex(i);
                    if (layer == null) continue;

                    // trình đọc cài đặt hiển thị của lớp đối tượng.
                    final LayerStyleIndex layerStyle = helper.loadLayerStyleIndex(tabItem.getPath(), storage);

                    // hệ tọa độ đã cài đặt cho lớp.
                    final ProjItem projItem = helper.loadProjItem(tabItem.getPath(), storage);

                    // ưu tiên hệ tọa độ đã cài đặt, nếu không thì lấy trong dữ liệu.
                    SpatialReference pjSourceSys = null;
                    // A saved projection setting is preferred. If importing its proj4 text throws,
                    // the layer's own spatial reference is used instead.
                    if (projItem != null) {
                        try {
                            pjSourceSys = new SpatialReference();
                            pjSourceSys.ImportFromProj4(projItem.getProj4());
                        } catch (Throwable e) {
                            // lấy trong dữ liệu.
                            pjSourceSys = layer.GetSpatialRef();
                        }
                    } else {
                        // lấy trong dữ liệu.
                        pjSourceSys = layer.GetSpatialRef();
                    }

                    // A layer with no usable spatial reference is skipped entirely and sends no
                    // progress.
                    if (pjSourceSys != null) {
                        // trình chuyển đổi tọa độ dạng vector.
                        final CoordinateTransformation ogrCoordinateTransformation = createTransformation(pjSourceSys);

                        final int total = (int) layer.GetFeatureCount();
                        int completedIndex = 0;

                        Feature feature; // đối tượng gdal feature.
                        org.gdal.ogr.Geometry geometry; // đối tượng vector ogr.
                        Geometry location; // đối tượng hình học định vị.
                        FieldDefn fieldDefn; // trình đọc khóa.

                        feature = layer.GetNextFeature();
                        while (feature != null) {
                            if (isCancelled()) break;

                            try {
                                geometry = feature.GetGeometryRef();
                                // As in the geojson search, this continue still runs the finally
                                // block, so the feature is counted and the next one is fetched.
                                if (geometry == null) continue;

                                // kiểm tra ký tự loại đối tượng.
                                int shapeType = geometry.GetGeometryType();
                                // Unsupported types are skipped before the in-place Transform
                                // below. That Transform must run before isValidEnvelope, because
                                // the check only accepts degree ranges.
                                if (!(helper.isLineType(shapeType) || helper.isPointType(shapeType) || helper.isPolygonType(shapeType))) {
                                    // khác loại đối tượng.
                                    continue;
                                }

                                // chuyển đổi tọa độ sang wgs84.
                                geometry.Transform(ogrCoordinateTransformation);

                                // kiểm tra đối tượng xuất ra là phù hợp không.
                                if (!isValidEnvelope(geometry)) continue;

                                // toGeometry repeats the type and envelope checks and also applies
                                // the style index.
                                location = toGeometry(geometry, layerStyle);
                                if (location == null) continue;

                                // duyệt các khóa.
                                for (int j = 0; j < feature.GetFieldCount(); j++) {
                                    // trình đọc khóa hiện tại.
                                    fieldDefn = feature.GetFieldDefnRef(j);
                                    final String tagKey = fieldDefn.GetName();
                                    final int tagType = feature.GetFieldType(j);

                                    // kiểu giá trị khóa.
                                    switch (tagType) {
                                        case ogr.OFTString:
                                        case ogr.OFTWideString:
                                            // đọc dạng byte để thử so khớp với các bảng mã.
                                            final byte[] tagValueArray = feature.GetFieldAsBinary(j);
                                            // The default-charset text is tried first, then TCVN3
                                            // and VNI conversions of that same string.
                                            final String tagValues = new String(tagValueArray);

                                            // so khớp từ khóa tìm kiếm với giá trị của dòng thuộc tính.
                                            // xóa bỏ khoảng trắng và chữ hoa, tiếp tục xóa bỏ dấu trong văn bản.
                                            if (helper.removeDiacritics(tagValues)
                                                    .toLowerCase()
                                                    .replaceAll("\\s", "").contains(keyword)) {

                                                // tạo ý định đối tượng tìm thấy.
                                                final SearchLayerItem intentItem = new SearchLayerItem(
                                                        feature.GetFID() + 1, location, tagKey, tagValues);

                                                // thêm vào danh sách trả về.
                                                intentItems.add(intentItem);

                                            } else {
                                                // tìm kiếm trong các trường hợp mã hóa khác.
                                                // chuyển đổi sang tcvn3 để so sánh.
                                                final String tcvnTagValues =
                                                        tcvnConverter.convert(tagValues);

                                                if (helper.removeDiacritics(tcvnTagValues)
                                                        .toLowerCase()
                                                        .replaceAll("\\s", "")
                                                        .contains(keyword)) {

                                                    // tạo ý định đối tượng tìm thấy.
                                                    final SearchLayerItem intentItem = new SearchLayerItem(
                                                            feature.GetFID() + 1, location, tagKey, tcvnTagValues);

                                                    // thêm vào danh sách trả về.
                                                    intentItems.add(intentItem);

                                                } else {
                                                    // chuyển đổi sang vni để so sánh.
                                                    final String vinTagValues =
                                                            vniConverter.convert(tagValues);

                                                    if (helper.removeDiacritics(vinTagValues)
                                                            .toLowerCase()
                                                            .replaceAll("\\s", "")
                                                            .contains(keyword)) {

                                                        // tạo ý định đối tượng tìm thấy.
                                                        final SearchLayerItem intentItem = new SearchLayerItem(
                                                                feature.GetFID() + 1, location, tagKey, vinTagValues);

                                                        // thêm vào danh sách trả về.
                                                        intentItems.add(intentItem);
                                                    }
                                                }
                                            }
                                            break;

                                        default:

                                            // tagValue luôn là kiểu chuỗi ký tự, rỗng với kiểu không hỗ trợ.
                                            String tagValue = "";
                                            if (tagType == ogr.OFTInteger) {
                                                tagValue = String.valueOf(feature.GetFieldAsInteger(j));
                                            } else if (tagType == ogr.OFTInteger64) {
                                                tagValue = String.valueOf(feature.GetFieldAsInteger64(j));
                                            } else if (tagType == ogr.OFTReal) {
                                                tagValue = String.valueOf(feature.GetFieldAsDouble(j));
                                            } else if (tagType == ogr.OFTDate || tagType == ogr.OFTTime
                                                    || tagType == ogr.OFTDateTime) {
                                                tagValue = feature.GetFieldAsString(j);
                                            }

                                            if (!tagValue.isEmpty()) {
                                                // so khớp từ khóa tìm kiếm với giá trị của dòng thuộc tính.
                                                if (tagValue.contains(keyword)) {

                                                    // tạo ý định đối tượng tìm thấy.
                                                    final SearchLayerItem intentItem = new SearchLayerItem(
                                                            feature.GetFID() + 1, location, tagKey, tagValue);

                                                    // thêm vào danh sách trả về.
                                                    intentItems.add(intentItem);
                                                }
                                            }
                                            break;
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                // luôn cập nhật tiến trình và chuyển sang đối tượng kế tiếp.
                                completedIndex++;
                                publishProgress(completedIndex * 100 / total, completedIndex, total);
                                feature = layer.GetNextFeature();
                            }
                        }
                    }
                }

            }

            // xóa bỏ nguồn dữ liệu.
            if (dataSource != null) dataSource.delete();

            // xóa bỏ đối tượng.
            driver.delete();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return intentItems;
    }

    /*
     *  Quá trình chính mỗi nhiệm vụ tìm kiếm.
     */

    /**
     * Hiển thị tiến trình tìm kiếm.
     *
     * @param context là ngữ cảnh môi trường.
     */
    public void showProgress(Context context) {

        // hiển thị hộp thoại tiến hành.
        this.progressView = new DialogProgressView(context);
        // showProgress must be called before execute, since onPreExecute only shows a dialog that
        // already exists.
        progressView.setTitleText(searchingText);
        progressView.setCancelable(true);
        // Dismissing the dialog is how the user cancels. cancel(true) also interrupts the thread,
        // and the loops stop at their next isCancelled check, so the stopping text stays until
        // onCancelled dismisses the dialog.
        progressView.setDismissListener(view -> {
            // dừng tiến trình đang hoạt động nền.
            cancel(true);

            // đưa ứng dụng thông báo đang dừng nhiệm vụ.
            progressView.setTitleText(stoppingText);
            progressView.setStoppingTask();
        });
    }
    /*
     *  Thao tác với các đối tượng nguồn.
     */

    /**
     * Thiết lập từ khóa cần tìm kiếm.
     *
     * @param keyword là văn bản từ khóa.
     */
    public void setKeyword(String keyword) {
        // A null or blank keyword makes doInBackground return at once, leaving results empty.
        this.keyword = keyword;
    }

    public void setKmlItem(KmlItem kmlItem) {
        this.kmlItem = kmlItem;
    }

    public void setGeojsonItem(GeojsonItem geojsonItem) {
        this.geojsonItem = geojsonItem;
    }

    public void setMbtilesItem(MbtilesItem mbtilesItem) {
        this.mbtilesItem = mbtilesItem;
    }

    public void setGpxItem(GpxItem gpxItem) {
        this.gpxItem = gpxItem;
    }

    public void setDxfItem(DxfItem dxfItem) {
        this.dxfItem = dxfItem;
    }

    public void setShpItem(ShpItem shpItem) {
        this.shpItem = shpItem;
    }

    public void setTabItem(TabItem tabItem) {
        this.tabItem = tabItem;
    }

    public void setDgnItem(DgnItem dgnItem, boolean useScan) {
        this.dgnItem = dgnItem;
        // When useScan is true the attribute text file is read line by line; otherwise the loaded
        // vector elements are searched.
        this.useScan = useScan;
    }

    public void setGtpItem(GtpItem gtpItem) {
        this.gtpItem = gtpItem;
    }

    /*
     *  Thay đổi trạng thái trả về các kết quả đã tìm thấy.
     */

    @Override
    protected Void doInBackground(Void... voids) {
        // bắt đầu hiển thị tiến trình.
        publishProgress(0);

        // This check comes after the initial progress update, so the dialog briefly shows
        // indeterminate progress even for an empty keyword.
        if (keyword == null || keyword.trim().length() == 0) {
            return null;
        }

        // Items are checked in the order geojson, kml, gpx, dxf, shp, tab, dgn, gtp, mbtiles. An
        // item whose file is missing falls through to the next.
        if (geojsonItem != null) {
            final File inFile = new File(geojsonItem.getPath());
            if (inFile.exists()) {
                // The keyword is normalized once before the search. Removing whitespace and
                // lowercasing turn "Lot 12 A" into "lot12a", matching how field values are
                // normalized.
                subtitle = inFile.getName().toUpperCase();
                // lọc từ khóa và đối chiếu chúng.
                results = searchGeojson(geojsonItem,
                        helper.removeDiacritics(keyword).replaceAll("\\s", "").toLowerCase());
                return null;
            }
        }

        if (kmlItem != null) {
            final File inFile = new File(kmlItem.getPath());
            if (inFile.exists()) {
                subtitle = inFile.getName().toUpperCase();
                // lọc từ khóa và đối chiếu chúng.
                results = searchKml(kmlItem,
                        helper.removeDiacritics(keyword).replaceAll("\\s", "").toLowerCase());
                return null;
            }
        }

        if (gpxItem != null) {
            final File inFile = new File(gpxItem.getPath());
            if (inFile.exists()) {
                subtitle = inFile.getName().toUpperCase();
                // lọc từ khóa và đối chiếu chúng.
                results = searchGpx(gpxItem,
                        helper.removeDiacritics(keyword).replaceAll("\\s", "").toLowerCase());
                return null;
            }
        }

        if (dxfItem != null) {
            final File inFile = new File(dxfItem.getPath());
            if (inFile.exists()) {
                subtitle = inFile.getName().toUpperCase();
                // lọc từ khóa và đối chiếu chúng.
                results = searchDxf(dxfItem,
                        helper.removeDiacritics(keyword).replaceAll("\\s", "").toLowerCase());
                return null;
            }
        }

        if (shpItem != null) {
            final File inFile = new File(shpItem.getPath());
            if (inFile.exists()) {
                subtitle = inFile.getName().toUpperCase();
                // lọc từ khóa và đối chiếu chúng.
                results = searchShp(shpItem,
                        helper.removeDiacritics(keyword).replaceAll("\\s", "").toLowerCase());
                return null;
            }
        }

        if (tabItem != null) {
            final File inFile = new File(tabItem.getPath());
            if (inFile.exists()) {
                subtitle = inFile.getName().toUpperCase();
                // lọc từ khóa và đối chiếu chúng.
                results = searchTab(tabItem,
                        helper.removeDiacritics(keyword).replaceAll("\\s", "").toLowerCase());
                return null;
            }
        }

        if (dgnItem != null) {
            final File inFile = new File(dgnItem.getPath());
            if (inFile.exists()) {
                subtitle = inFile.getName().toUpperCase();
                // lọc từ khóa và đối chiếu chúng.
                if (useScan) {
                    // The same normalized keyword goes to whichever dgn search useScan selects.
                    results = searchDgnByScan(dgnItem,
                            helper.removeDiacritics(keyword).replaceAll("\\s", "").toLowerCase());
                } else {
                    results = searchDgnByVectors(dgnItem,
                            helper.removeDiacritics(keyword).replaceAll("\\s", "").toLowerCase());
                }
                return null;
            }
        }

        if (gtpItem != null) {
            final File inFile = new File(gtpItem.getPath());
            if (inFile.exists()) {
                subtitle = inFile.getName().toUpperCase();
                // lọc từ khóa và đối chiếu chúng.
                results = searchGtp(gtpItem,
                        helper.removeDiacritics(keyword).replaceAll("\\s", "").toLowerCase());
                return null;
            }
        }

        if (mbtilesItem != null) {
            // The existence check uses getFilePath. The raw keyword is passed because
            // searchMbtiles normalizes it itself for its fallback.
            final File inFile = new File(mbtilesItem.getFilePath());
            if (inFile.exists()) {
                subtitle = inFile.getName().toUpperCase();
                // lọc từ khóa và đối chiếu chúng.
                results = searchMbtiles(mbtilesItem, keyword);
                return null;
            }
        }

        // When nothing is set or no file exists, results stays the empty list.
        return null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        // This runs instead of onPostExecute after a cancel, and delivers the partial results only
        // when there are any.
        super.onCancelled(aVoid);

        // xóa bỏ hộp thoại chờ.
        if (progressView != null) progressView.dismiss();

        // trả về kết quả đang tìm thấy.
        if (listener != null && results.size() > 0) listener.onResults(results);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The listener is always called here, even with an empty list.
        super.onPostExecute(aVoid);

        // xóa bỏ hộp thoại chờ.
        if (progressView != null) progressView.dismiss();

        // trả về kết quả đã tìm thấy.
        if (listener != null) listener.onResults(results);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        // cập nhật tiến trình.
        if (progressView != null && progress != null && progress.length > 0) {
            // Index 0 is the percent, and indexes 1 and 2, when present, are completed and total.
            final int percentCompleted = progress[0];

            // hiển thị có phần trăm (từ 0 -> 100%) hoặc không rõ ràng.
            if (percentCompleted > 0) {
                // Any percent above 0 switches to determinate mode with a text label.
                progressView.setPercentText(percentCompleted + "%");
                progressView.setCpbIndeterminateMode(false);
            } else {
                // A percent of 0 means no counted progress yet, so the bar spins.
                progressView.setCpbIndeterminateMode(true);
            }

            progressView.setCpbProgress(percentCompleted);

            // Only three-value updates carry counts. Single-value updates hide the detail line.
            if (progress.length > 2) {
                progressView.setDetailText(progress[1] + " / " + progress[2]);
            } else {
                progressView.setHideDetailText();
            }

            // The subtitle is read at update time, so it can still be "..." before a file has been
            // chosen.
            progressView.setSubtitleText(subtitle);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // No dialog is shown unless showProgress was called before execute.
        if (progressView != null) {
            progressView.show();
        }
    }
}
