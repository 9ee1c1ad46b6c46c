/*
 * Gathers the helpers that the app's map and data screens share. It formats lengths, distances,
 * speeds and areas using unit codes held in static fields. It builds and loads the sidecar files
 * that sit next to a layer file. It sets up GDAL and the ObjectBox store, and holds projection
 * defaults. It also covers small Android UI, JSON, text and file tasks. Static fields (data
 * directories, current projection, unit codes, satellite list) are shared by every instance, while
 * each instance lazily builds and then reuses its own formatters and utility objects. initGdal
 * must run before any GDAL/OGR work, and initObjectBox calls apps.initWorkspace() before it reads
 * the database directory fields.
 */
package com.vn.solnotro.vtools.Utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.geometry.Geometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.ui.MapView;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.Billboard;
import com.carto.vectorelements.VectorElement;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.raywenderlich.android.validatetor.ValidateTor;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.snatik.storage.Storage;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Activity_About;
import com.vn.solnotro.vtools.Activity_Price;
import com.vn.solnotro.vtools.Apps;
import com.vn.solnotro.vtools.Database.ObjectBoxCustom;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateGeocoder;
import com.vn.solnotro.vtools.Layer.LayerBoundIndex;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteImage;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Custom.Scroller.RecyclerFastScroller;
import com.vn.solnotro.vtools.Utility.Extent.FontsUtil;
import com.vn.solnotro.vtools.Utility.Extent.KeyboardUtil;
import com.vn.solnotro.vtools.Utility.Extent.NetworkUtils;
import com.vn.solnotro.vtools.Utility.Extent.NumberUtil;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.Extent.WordUtil;
import com.vn.solnotro.vtools.Utility.Extent.ZipUtil;
import com.vn.solnotro.vtools.Utility.Fields.FieldDateType;
import com.vn.solnotro.vtools.Utility.Fields.FieldTextType;
import com.vn.solnotro.vtools.Utility.Items.FileItem;
import com.vn.solnotro.vtools.Utility.Items.HashItem;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Manager.ProjectItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Unicode.FileHelper;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.ConverterFactoryImpl;
import com.vn.solnotro.vtools.Utility.Unicode.vietnamese.VietnameseEncoding;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.yanzhenjie.mediascanner.MediaScanner;

import es.dmoral.toasty.Toasty;

import io.objectbox.BoxStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.gdal.gdal.gdal;
import org.gdal.ogr.ogr;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is no constructor state, so an instance is cheap to create. Anything set on the static
 * fields is visible to all instances, but the cached formatters and utility objects belong to one
 * instance only.
 */
public class GeoUtility {

    /**
     * Driver names handed to GDAL/OGR when opening or writing datasets; they are looked up by
     * exact string among the drivers that initGdal registers.
     */
    public static final String shapefileDriver = "ESRI Shapefile";
    public static final String geoJsonDriver = "GeoJSON";
    public static final String mapInfoDriver = "MapInfo File";
    public static final String dxfDriver = "DXF";
    public static final String dgnDriver = "DGN";
    /**
     * Created on first call to getFontsUtil and then shared by every instance because the field is
     * static.
     */
    public static FontsUtil fontsUtil;
    /**
     * Directory paths assigned elsewhere; initObjectBox reads defaultDbDir and projectDbDir only
     * after apps.initWorkspace() has run.
     */
    public static String defaultDbDir;
    public static String dataDir;
    public static String tempDir;
    public static String exportDir;
    public static String importDir;
    public static String projectDbDir;
    /**
     * Cache for getCurrentProjection; once non-null it is returned as is and the stored preference
     * is not read again.
     */
    public static ProjItem currentProjection;

    /**
     * Lazily built by getWgs84Projection from the same proj4 text as wgs84Proj4.
     */
    private static ProjItem wgs84Projection;

    /**
     * Shared list handed out by getSatelliteImages; it is created empty on first request and never
     * replaced afterwards.
     */
    public static ArrayList<SatelliteImage> satelliteImages;
    /**
     * Read on every format call, so a change applies to the next formatted value. 2 = m, 3 = km, 4
     * = mi, 5 = yd, 6 = ft, and any other value picks m or km automatically. Length and speed
     * formatting honour only 5 and 6 and fall back to metres otherwise.
     */
    public static int distanceUnit;
    /**
     * 2 = m², 3 = km², 4 = ha, 5 = mi², 6 = yd², 7 = ft², and any other value selects m², ha or
     * km² by size in formatArea.
     */
    public static int areaUnit;

    public static final String wgs84Proj4 = "+proj=longlat +datum=WGS84 +no_defs";

    /**
     * Per-instance caches filled on first use by their getters or by the format methods below.
     */
    private NumberUtil numberUtil;
    private KeyboardUtil keyboardUtil;
    private SimpleDateFormat dateTimeFormat;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat fileStampFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat isoDateFormat;
    private SimpleDateFormat vnIsoDateFormat;
    /**
     * Built from the Locale.US number instance, so the decimal point is always a dot whatever the
     * device locale. integerFormat is shared by the length, distance, speed and coordinate
     * methods.
     */
    private DecimalFormat sizeFormat;
    private DecimalFormat altitudeFormat;
    private DecimalFormat integerFormat;
    private DecimalFormat speedFormat;
    private DecimalFormat lengthFormat;
    private DecimalFormat distanceFormat;
    private DecimalFormat coordFormat;
    private DecimalFormat latLonFormat;
    private DecimalFormat unitDistanceFormat;
    private DecimalFormat areaFormat;
    /**
     * Looked up once in vibrate and kept; it stays null on devices without the service, which
     * makes vibrate a no-op.
     */
    private Vibrator vibrator;
    private ValidateTor validator;
    private NetworkUtils networkUtils;
    private ZipUtil zipUtil;
    private MediaScanner mediaScanner;
    private WordUtil wordUtil;
    /**
     * Created on first use by the system-config methods and reused by all three of them.
     */
    private Storage storage;

    /**
     * Does nothing when the activity is null. The alert has no timeout because of
     * enableInfiniteDuration, so it stays up until one of its three buttons is pressed.
     */
    public static void showFreeLimitFullDialog(Activity context) {
        if (context != null) {
            new AtNotifyCustom(context)
                    .AtBuilder(R.string.alert_title, R.string.lic_has_plan_free_limited_geojson_kml_gpx, R.color.alert_primary)
                    .enableInfiniteDuration(true)
                    .addButton(context.getString(R.string.btn_help).toUpperCase(), R.style.AlertButton, v -> {
                        // Hiding first is needed because the infinite-duration alert would
                        // otherwise stay over the screen that the button opens.
                        Alerter.hide();
                        context.startActivity(new Intent(context, Activity_About.class));
                    })
                    .addButton(context.getString(R.string.btn_buy).toUpperCase(), R.style.AlertButton, v -> {
                        Alerter.hide();
                        // Opens the listing through an implicit ACTION_VIEW intent, so the system
                        // chooses which installed app handles the URI.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.vn.solnotro.vtools.pro")));
                    })
                    .addButton(context.getString(R.string.btn_license).toUpperCase(), R.style.AlertButton, v -> {
                        Alerter.hide();
                        context.startActivity(new Intent(context, Activity_Price.class));
                    })
                    .show();
        }
    }

    /**
     * Same three-button infinite alert as showFreeLimitFullDialog; only the message resource
     * differs.
     */
    public static void showFreeLimitDialog(Activity context) {
        if (context != null) {
            new AtNotifyCustom(context)
                    .AtBuilder(R.string.alert_title, R.string.lic_has_plan_free_limited, R.color.alert_primary)
                    .enableInfiniteDuration(true)
                    .addButton(context.getString(R.string.btn_help).toUpperCase(), R.style.AlertButton, v -> {
                        // Same reason as the other dialog: the alert must be dismissed by hand
                        // before the next screen opens.
                        Alerter.hide();
                        context.startActivity(new Intent(context, Activity_About.class));
                    })
                    .addButton(context.getString(R.string.btn_buy).toUpperCase(), R.style.AlertButton, v -> {
                        Alerter.hide();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.vn.solnotro.vtools.pro")));
                    })
                    .addButton(context.getString(R.string.btn_license).toUpperCase(), R.style.AlertButton, v -> {
                        Alerter.hide();
                        context.startActivity(new Intent(context, Activity_Price.class));
                    })
                    .show();
        }
    }

    /**
     * Built once with the first context passed in; later calls reuse it even if they pass a
     * different context.
     */
    private MediaScanner getMediaScanner(Context context) {
        if (mediaScanner == null)
            mediaScanner = new MediaScanner(context);
        return mediaScanner;
    }

    /**
     * Input is in metres. Unit 5 divides by 0.9144 (metres per yard) and unit 6 by 0.3048 (metres
     * per foot). For example, 10 m with unit 6 gives 10 / 0.3048 = 32.808…, shown as "32.81 (ft)"
     * with the two-decimal format.
     */
    private String formatLength(double length, int unit, DecimalFormat numberFormat) {
        if (unit == 5)
            return numberFormat.format(length / 0.9144) + " (yd)";
        else if (unit == 6)
            return numberFormat.format(length / 0.3048) + " (ft)";
        else
            return numberFormat.format(length) + " (m)";
    }

    /**
     * Input is in metres and the unit codes follow distanceUnit. For example, 5000 m with unit 4
     * gives 5000 / 1609.344 = 3.106…, shown as "3.11 (mi)".
     */
    private String formatDistance(double distance, int unit, DecimalFormat numberFormat) {
        if (unit == 2)
            return numberFormat.format(distance) + " (m)";
        else if (unit == 3)
            return numberFormat.format(distance / 1000.0) + " (km)";
        else if (unit == 4)
            return numberFormat.format(distance / 1609.344) + " (mi)";
        else if (unit == 5)
            return numberFormat.format(distance / 0.9144) + " (yd)";
        else if (unit == 6)
            return numberFormat.format(distance / 0.3048) + " (ft)";
        else {
            // Automatic mode switches at exactly 1000 m. 999 gives "999.00 (m)", while 1500 gives
            // 1500 / 1000 = "1.50 (km)".
            if (distance < 1000.0)
                return numberFormat.format(distance) + " (m)";
            else
                return numberFormat.format(distance / 1000.0) + " (km)";
        }
    }

    /**
     * Input is taken as metres per second; only yards and feet convert, and every other unit code
     * leaves the value in m/s.
     */
    private String formatSpeed(double speed, int unit, DecimalFormat numberFormat) {
        if (unit == 5)
            return numberFormat.format(speed / 0.9144) + " (yd/s)";
        else if (unit == 6)
            return numberFormat.format(speed / 0.3048) + " (ft/s)";
        else
            return numberFormat.format(speed) + " (m/s)";
    }

    /**
     * The authority is the package name plus ".provider". FileProvider.getUriForFile throws
     * IllegalArgumentException when no provider with that authority is configured for the file's
     * location.
     */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    private ValidateTor getValidator() {
        if (validator == null) {
            validator = new ValidateTor();
        }
        return validator;
    }

    /**
     * Registers every OGR vector driver and GDAL raster driver so the driver-name constants above
     * can be resolved. It also sets the config options before any dataset is opened, because GDAL
     * reads them at open time.
     */
    public static void initGdal() {
        ogr.RegisterAll();
        gdal.AllRegister();
        // Makes GDAL treat path strings as UTF-8, so file names with non-ASCII characters open
        // correctly.
        gdal.SetConfigOption("GDAL_FILENAME_IS_UTF8", "YES");
        gdal.SetConfigOption("SHAPE_ENCODING", "");
        // With exceptions off, GDAL/OGR failures come back as null results or error codes instead
        // of thrown Java exceptions, so callers must check return values.
        ogr.DontUseExceptions();
        gdal.DontUseExceptions();
    }

    private String formatNumber(double value, DecimalFormat numberFormat) {
        return numberFormat.format(value);
    }

    /**
     * A string counts as numeric if any one of the three ValidateTor checks accepts it;
     * splitUniqueValues uses this to filter entries.
     */
    private boolean isNumericString(String text) {
        return getValidator().isNumeric(text) || getValidator().isDecimal(text) || getValidator().isInteger(text);
    }

    /**
     * Turns every key of one JSON object into a key/value HashItem, in the object's key iteration
     * order.
     */
    private List<HashItem> parseHashItems(JSONObject jObject) {
        Iterator<String> iteratorObjKeys = jObject.keys();
        List<HashItem> hashItems = new ArrayList<>();
        while (iteratorObjKeys.hasNext()) {
            String jsonKey = iteratorObjKeys.next();
            // The try is per key, so a value that getString rejects drops only that key and the
            // loop goes on with the rest.
            try {
                String value = jObject.getString(jsonKey);
                HashItem hashItem = new HashItem(jsonKey, value);
                hashItems.add(hashItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hashItems;
    }

    /**
     * Builds the default form definition as a JSON array of four entries: name, info and note as
     * text inputs, plus a time entry of the date type. Labels come from string resources, so the
     * output follows the app's language.
     */
    public String buildFormFieldsJson(Context context) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(new FieldTextType(
                context.getString(R.string.form_field_name),
                context.getString(R.string.form_field_name_alias),
                "TextInputView",
                false,
                false, "").toJSON());
        jsonArray.put(new FieldTextType(
                context.getString(R.string.form_field_info),
                context.getString(R.string.form_field_info_alias),
                "TextInputView",
                false,
                false, "").toJSON());
        jsonArray.put(new FieldDateType(context.getString(R.string.form_field_time),
                context.getString(R.string.form_field_time_alias),
                "DateTimeView",
                true,
                true,
                true, "").toJSON());
        jsonArray.put(new FieldTextType(
                context.getString(R.string.form_field_note),
                context.getString(R.string.form_field_note_alias),
                "TextInputView",
                false,
                false, "").toJSON());
        // Returns the serialized array rather than the JSONArray object.
        return jsonArray.toString();
    }

    public KeyboardUtil getKeyboardUtil() {
        if (keyboardUtil == null) {
            keyboardUtil = new KeyboardUtil();
        }
        return keyboardUtil;
    }

    /**
     * Compares with equals, so case and spaces matter. When nothing matches it returns 0, the same
     * value as a match at the first position.
     */
    public int indexOfString(ArrayList<String> list, String item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(item)) {
                return i;
            }
        }
        return 0;
    }

    public ArrayList<Uri> toUriList(ArrayList<FileItem> fileItems) {
        ArrayList<Uri> imageUris = new ArrayList<>();
        if (fileItems != null) {
            for (FileItem fileItem : fileItems) {
                imageUris.add(Uri.fromFile(new File(fileItem.getPath())));
            }
        }
        return imageUris;
    }

    /**
     * Reads the ".bound" sidecar of a layer file and parses it as JSON. It returns null when the
     * file is missing, when storage is null, or when reading or parsing throws.
     */
    public LayerBoundIndex loadLayerBoundIndex(String path, Storage storage) {
        File boundFile = new File(boundFilePath(path));
        if (boundFile.exists() && storage != null) {
            try {
                return new LayerBoundIndex(new JSONObject(storage.readTextFile(boundFile.getAbsolutePath())));
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A null list yields an empty array instead of null, so callers can serialize the result
     * without checking.
     */
    public JSONArray toJsonArray(List<String> list) {
        if (list == null) {
            return new JSONArray();
        }
        JSONArray result = new JSONArray();
        for (String s : list) {
            result.put(s);
        }
        return result;
    }

    /**
     * Appends the suffix to the full name and keeps the existing extension, e.g. "/d/a.shp" gives
     * "/d/a.shp.bound".
     */
    public String boundFilePath(String localGeometryPath) {
        return localGeometryPath + ".bound";
    }

    /**
     * Every element is followed by a comma, so the result ends with one: ["a","b"] gives "a,b,".
     * An empty list gives "".
     */
    public String joinWithComma(List<String> list) {
        StringBuilder s = new StringBuilder();
        for (String s1 : list) {
            s.append(s1).append(",");
        }
        return s.toString();
    }

    /**
     * Suffix-appending sidecar path like boundFilePath, e.g. "/d/a.shp" gives "/d/a.shp.cache".
     */
    public String cacheFilePath(String localGeometryPath) {
        return localGeometryPath + ".cache";
    }

    /**
     * Duration is in milliseconds. On API 26 and later it uses a one-shot effect with amplitude
     * 100 out of the 1–255 range; older versions use the plain duration call.
     */
    public void vibrate(Context context, int duration) {
        if (vibrator == null)
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(duration, 100));
            else
                vibrator.vibrate(duration);
        }
    }

    /**
     * Unlike the other sidecar paths, this replaces the extension instead of appending:
     * "/d/parcels.shp" gives "/d/parcels.txt", placed in the same folder.
     */
    public String txtFilePath(String localGeometryPath) {
        File fileObj = new File(localGeometryPath);
        String folder = fileObj.getParent();
        return folder + File.separator + removeExtension(fileObj.getName()) + ".txt";
    }

    /**
     * Builds a closed rectangle ring in the order min corner, (maxX, minY), max corner, (minX,
     * maxY), then back to the min corner.
     */
    public PolygonGeometry boundsToPolygon(MapBounds bounds) {
        MapPos corner1 = bounds.getMin();
        MapPos corner2 = bounds.getMax();
        MapPos corner3 = new MapPos(corner2.getX(), corner1.getY());
        MapPos corner4 = new MapPos(corner1.getX(), corner2.getY());
        MapPosVector positions = new MapPosVector();
        positions.add(corner1);
        positions.add(corner3);
        positions.add(corner2);
        positions.add(corner4);
        // Repeating the first corner closes the ring explicitly.
        positions.add(corner1);
        return new PolygonGeometry(positions);
    }

    /**
     * Same load pattern as loadLayerBoundIndex, reading the ".proj4" sidecar; any missing file,
     * null storage or parse failure gives null.
     */
    public ProjItem loadProjItem(String path, Storage storage) {
        File projFile = new File(proj4FilePath(path));
        if (projFile.exists() && storage != null) {
            try {
                return new ProjItem(new JSONObject(storage.readTextFile(projFile.getAbsolutePath())));
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * e.g. "/d/a.shp" gives "/d/a.shp.proj4".
     */
    public String proj4FilePath(String localGeometryPath) {
        return localGeometryPath + ".proj4";
    }

    /**
     * Same load pattern for the ".style" sidecar; returns null on any missing file, null storage
     * or read/parse failure.
     */
    public LayerStyleIndex loadLayerStyleIndex(String path, Storage storage) {
        File styleFile = new File(styleFilePath(path));
        if (styleFile.exists() && storage != null) {
            try {
                return new LayerStyleIndex(new JSONObject(storage.readTextFile(styleFile.getAbsolutePath())));
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Fits the map to the bounds, then clamps the resulting zoom into the range minZoom to
     * maxZoom. If the map view or bounds are null, it shows a 5000-duration warning alert instead,
     * provided the activity is not null.
     */
    public void zoomToBounds(MapViewCustom mapView, MapBounds bounds, int minZoom, int maxZoom, Activity context) {
        if (mapView != null && bounds != null) {
            mapView.getMapManager().zoomToBounds(bounds);
            // The clamp runs 1500 ms later so it reads the zoom after the fit has been applied. A
            // zoom already within range is left as is; one outside the range is set to the nearest
            // limit with the second argument 1.
            mapView.postDelayed(() -> {
                if (mapView.getZoom() < minZoom) {
                    mapView.setZoom(minZoom, 1);
                } else if (mapView.getZoom() > maxZoom) {
                    mapView.setZoom(maxZoom, 1);
                }
            }, 1500);
        } else if (context != null) {
            new AtNotifyCustom(context)
                    .AtBuilder(R.string.alert_title,
                            R.string.layer_bounding_error,
                            R.color.alert_warning,
                            5000)
                    .show();
        }
    }

    /**
     * e.g. "/d/a.shp" gives "/d/a.shp.style".
     */
    public String styleFilePath(String localGeometryPath) {
        return localGeometryPath + ".style";
    }

    /**
     * Goes through the lazily created scanner, which is bound to the context of the first call.
     */
    public void scanMediaFile(Context context, File file) {
        getMediaScanner(context).scan(file.getAbsolutePath());
    }

    /**
     * Case-insensitive substring match on "ldlr". It returns the first hit, or 0 when none
     * matches, which is the same value as a hit at position 0.
     */
    public int findLdlrIndex(ArrayList<String> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).toLowerCase().contains("ldlr")) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Reads <external storage>/.System/.Data/.xsys as text, or returns null when the file does not
     * exist. The same path is rebuilt in writeSystemConfig and deleteSystemConfig, so all three
     * must change together.
     */
    public String readSystemConfig(Context context) {
        if (storage == null) {
            storage = new Storage(context);
        }
        String externalStorageDirectory = storage.getExternalStorageDirectory();
        String baseDir = externalStorageDirectory + File.separator + ".System";
        String dataDir = baseDir + File.separator + ".Data";
        String filePath = dataDir + File.separator + ".xsys";
        if (storage.isFileExist(filePath)) {
            return storage.readTextFile(filePath);
        }
        return null;
    }

    /**
     * The element must be a BalloonPopup or the cast throws ClassCastException. The popup's own
     * geometry is used first; if it has none, the base billboard's geometry is used. The result is
     * null only when both are absent.
     */
    public MapPos getElementCenter(VectorElement element) {
        BalloonPopup balloonPopup = (BalloonPopup) element;
        Geometry geometry = balloonPopup.getGeometry();
        if (geometry == null) {
            Billboard basePopup = balloonPopup.getBaseBillboard();
            if (basePopup != null) {
                geometry = basePopup.getGeometry();
                return geometry.getCenterPos();
            }
        } else {
            return geometry.getCenterPos();
        }
        return null;
    }

    /**
     * Sets or clears the keep-screen-on window flag from the stored boolean, which defaults to
     * false. Unlike keepScreenOn, this can also turn the flag off.
     */
    public void applyKeepScreenOnPreference(Window window) {
        if (window != null) {
            boolean keepOn = PreferencesManager.getBoolean("KEY_PREFERENCES_KEEP_ON_SCREEN", false);
            if (keepOn)
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Strips only when the first dot is past position 0, so hidden names such as ".x.y" stay
     * unchanged. The cut is at the last dot: "a.b.c" gives "a.b".
     */
    public String removeExtension(String filename) {
        if (filename.indexOf(".") > 0) {
            return filename.substring(0, filename.lastIndexOf("."));
        }
        return filename;
    }

    public NetworkUtils getNetworkUtils() {
        if (networkUtils == null) {
            networkUtils = new NetworkUtils();
        }
        return networkUtils;
    }

    /**
     * Deletes the .xsys file at the shared system-config path. It returns false when the file is
     * absent, otherwise the result of the delete.
     */
    public boolean deleteSystemConfig(Context context) {
        if (storage == null) {
            storage = new Storage(context);
        }
        String externalStorageDirectory = storage.getExternalStorageDirectory();
        String baseDir = externalStorageDirectory + File.separator + ".System";
        String dataDir = baseDir + File.separator + ".Data";
        String filePath = dataDir + File.separator + ".xsys";
        if (storage.isFileExist(filePath)) {
            return storage.deleteFile(filePath);
        }
        return false;
    }

    public NumberUtil getNumberUtil() {
        if (numberUtil == null) {
            numberUtil = new NumberUtil();
        }
        return numberUtil;
    }

    /**
     * Decomposes the text with NFD and removes the combining marks, e.g. "Hà Nội" gives "Ha Noi".
     * The two letters replaced after that have no decomposition under NFD, so they are mapped to D
     * and d explicitly.
     */
    public String removeDiacritics(String text) {
        String result = text;
        try {
            result = Normalizer.normalize(text, Normalizer.Form.NFD);
            Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
            result = pattern.matcher(result).replaceAll("");
            result = result.replaceAll("\u0110", "D");
            result = result.replace("\u0111", "d");
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Parses the JSON stored under the default-projection preference and caches it in the shared
     * static field. Only when that parse throws JSONException does it fall back to a built-in
     * projection.
     */
    public ProjItem getCurrentProjection() {
        if (currentProjection == null) {
            JSONObject projJson;
            try {
                projJson = new JSONObject(PreferencesManager.getString("KEY_PROJECTION_SET_DEFAULT"));
                currentProjection = new ProjItem(projJson);
            } catch (JSONException e) {
                try {
                    // The fallback depends on the edition: 0 gets the built-in UTM zone 48
                    // definition, any other value gets WGS 84.
                    if (ClientSidCrypto.getEdition() == 0) {
                        projJson = new JSONObject("{\"epsg\":-1001,\"proj4\":\"+proj=utm +zone=48 +ellps=WGS84 +towgs84=-191.90441429,-39.30318279,-111.45032835,-0.00928836,0.01975479,-0.00427372,0.252906278 +units=m +no_defs\",\"name\":\"VN-2000 / UTM Zone 48N\",\"desc\":\"Hệ chiếu toàn quốc, kinh tuyến trục 105.0, múi 6 độ\"}");
                        currentProjection = new ProjItem(projJson);
                    } else {
                        projJson = new JSONObject("{\"epsg\":4326,\"proj4\":\"+proj=longlat +datum=WGS84 +no_defs\",\"name\":\"WGS 84\"}");
                        currentProjection = new ProjItem(projJson);
                    }
                } catch (JSONException ex) {
                    // Returns null without caching, so the next call tries again.
                    return null;
                }
            }
        }
        return currentProjection;
    }

    /**
     * Removes diacritics and then every character outside ASCII letters and digits, e.g. "Hà Nội
     * 2" gives "HaNoi2".
     */
    public String normalizeAlphanumeric(String text) {
        return removeDiacritics(text).replaceAll("[^a-zA-Z0-9]", "");
    }

    /**
     * Builds the WGS 84 projection once and caches it statically; it uses the same proj4 string as
     * wgs84Proj4.
     */
    public ProjItem getWgs84Projection() {
        if (wgs84Projection == null) {
            JSONObject projJson;
            try {
                projJson = new JSONObject("{\"epsg\":4326,\"proj4\":\"+proj=longlat +datum=WGS84 +no_defs\",\"name\":\"WGS 84\"}");
                wgs84Projection = new ProjItem(projJson);
            } catch (JSONException e) {
                return null;
            }
        }
        return wgs84Projection;
    }

    /**
     * Setting the peek height to the full screen height in pixels makes even the collapsed state
     * show the whole sheet before it is expanded.
     */
    public void expandBottomSheet(ViewParent parent) {
        if (parent instanceof View) {
            try {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(((View) parent));
                int maxHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                behavior.setPeekHeight(maxHeight);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<SatelliteImage> getSatelliteImages() {
        if (satelliteImages == null) {
            satelliteImages = new ArrayList<>();
        }
        return satelliteImages;
    }

    /**
     * Looks only at HashItem entries and selects the first one whose key equals the given key. If
     * none matches, the current selection stays as it was.
     */
    public void selectSpinnerItem(AppCompatSpinner spinner, String key) {
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            if (item instanceof HashItem) {
                HashItem hashItem = (HashItem) item;
                if (hashItem.getKey().equals(key)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns a badge fixed at position 1 with a red background and the bold condensed typeface.
     * It starts with the text "0", and show(false) is called before returning.
     */
    public BadgerView createBadge(Context context, AppCompatImageView anchor) {
        BadgerView result = new BadgerView(context, anchor);
        result.setBadgePosition(1);
        result.setBadgeBackgroundColor(context.getColor(R.color.material_red_500));
        result.setText("0");
        result.setTypeface(getFontsUtil().getTypefaceRobotoCondensedBold(context));
        result.show(false);
        return result;
    }

    /**
     * Splits on commas, trims each part and drops empty or repeated values. With numericOnly,
     * non-numeric parts are also dropped. For example, "1, 2,x,2" with numericOnly gives
     * ["1","2"].
     */
    public List<String> splitUniqueValues(String input, boolean numericOnly) {
        List<String> values = new ArrayList<>();
        String[] splits = input.split(",");
        for (String split : splits) {
            // The duplicate check compares trimmed values, so " 2" and "2" count as the same
            // entry.
            if (split.trim().length() > 0 && isNotInList(split, values)) {
                if (numericOnly) {
                    if (isNumericString(split.trim()))
                        values.add(split.trim());
                } else
                    values.add(split.trim());
            }
        }
        return values;
    }

    /**
     * Upper-cases the first letter after the start and after every space character; other
     * characters are left as they are. For example, "hello wORLD" gives "Hello WORLD".
     */
    public String toTitleCase(String str) {
        StringBuilder s = new StringBuilder();
        boolean nextTitleCase = true;
        for (char c : str.toCharArray()) {
            if (Character.isSpaceChar(c)) nextTitleCase = true;
            else if (nextTitleCase) {
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            }
            s.append(c);
        }
        return s.toString();
    }

    /**
     * Creates the .xsys file with the given text, creating .System and .Data first if needed. It
     * never overwrites: when the file already exists it returns false without writing.
     */
    public boolean writeSystemConfig(Context context, String s) {
        if (storage == null) {
            storage = new Storage(context);
        }
        String externalStorageDirectory = storage.getExternalStorageDirectory();
        String baseDir = externalStorageDirectory + File.separator + ".System";
        String dataDir = baseDir + File.separator + ".Data";
        String filePath = dataDir + File.separator + ".xsys";
        if (storage.isFileExist(filePath)) {
            return false;
        } else {
            if (!storage.isDirectoryExists(baseDir)) {
                storage.createDirectory(baseDir);
            }
            if (!storage.isDirectoryExists(dataDir)) {
                storage.createDirectory(dataDir);
            }
            return storage.createFile(filePath, s);
        }
    }

    /**
     * Chooses the shared whole-number format or this method's two-decimal format, then converts
     * with formatLength using the static distanceUnit.
     */
    public String formatLengthValue(double length, boolean withoutDecimal) {
        if (withoutDecimal) {
            if (integerFormat == null) {
                integerFormat = new DecimalFormat("0");
            }
            return formatLength(length, distanceUnit, integerFormat);
        }
        if (lengthFormat == null) {
            // Taking the Locale.US instance and applying the pattern keeps the dot as decimal
            // separator and drops grouping separators.
            NumberFormat localeFormat = NumberFormat.getNumberInstance(Locale.US);
            if (localeFormat instanceof DecimalFormat) {
                lengthFormat = (DecimalFormat) localeFormat;
                lengthFormat.applyLocalizedPattern("0.00");
            } else {
                lengthFormat = new DecimalFormat("0.00");
            }
        }
        return formatLength(length, distanceUnit, lengthFormat);
    }

    /**
     * Input is in square metres, formatted with two decimals. The divisors are the square-metre
     * sizes of each unit, e.g. 4047 m² with areaUnit 4 gives "0.40 (ha)".
     */
    public String formatArea(double area) {
        if (areaFormat == null) {
            NumberFormat localeFormat = NumberFormat.getNumberInstance(Locale.US);
            if (localeFormat instanceof DecimalFormat) {
                areaFormat = (DecimalFormat) localeFormat;
                areaFormat.applyLocalizedPattern("0.00");
            } else {
                areaFormat = new DecimalFormat("0.00");
            }
        }
        if (areaUnit == 2)
            return areaFormat.format(area) + " (m²)";
        else if (areaUnit == 3)
            return areaFormat.format(area / 1000000.0) + " (km²)";
        else if (areaUnit == 4)
            return areaFormat.format(area / 10000.0) + " (ha)";
        else if (areaUnit == 5)
            return areaFormat.format(area / 2589988.1103) + " (mi²)";
        else if (areaUnit == 6)
            return areaFormat.format(area / 0.83612736) + " (yd²)";
        else if (areaUnit == 7)
            return areaFormat.format(area / 0.09290304) + " (ft²)";
        else {
            // Automatic mode: below 5000 m² stays in m², below 10,000,000 m² uses hectares, and
            // anything larger uses km². For example, 12000 gives 12000 / 10000 = "1.20 (ha)".
            if (area < 5000.0)
                return areaFormat.format(area) + " (m²)";
            else if (area < 10000000.0)
                return areaFormat.format(area / 10000.0) + " (ha)";
            else
                return areaFormat.format(area / 1000000.0) + " (km²)";
        }
    }

    /**
     * Same selection as formatLengthValue, but it goes through formatDistance, so km, mi and the
     * automatic m/km switch are honoured.
     */
    public String formatDistanceValue(double distance, boolean withoutDecimal) {
        if (withoutDecimal) {
            if (integerFormat == null) {
                integerFormat = new DecimalFormat("0");
            }
            return formatDistance(distance, distanceUnit, integerFormat);
        }
        if (distanceFormat == null) {
            NumberFormat localeFormat = NumberFormat.getNumberInstance(Locale.US);
            if (localeFormat instanceof DecimalFormat) {
                distanceFormat = (DecimalFormat) localeFormat;
                distanceFormat.applyLocalizedPattern("0.00");
            } else {
                distanceFormat = new DecimalFormat("0.00");
            }
        }
        return formatDistance(distance, distanceUnit, distanceFormat);
    }

    /**
     * Does nothing for a null view. Snapping and the fast scroller are attached independently of
     * each other.
     */
    public void setupRecyclerScroll(RecyclerView recyclerView, boolean enableSnap, RecyclerFastScroller fastScroller) {
        if (recyclerView != null) {
            if (enableSnap) {
                SnapUtil snapHelper = new SnapUtil();
                snapHelper.attachToRecyclerView(recyclerView);
            }
            if (fastScroller != null) {
                fastScroller.attachRecyclerView(recyclerView);
            }
        }
    }

    /**
     * Always reports at least Kb, so 512 bytes gives "0.50 Kb". From 1,048,576 bytes it reports
     * Mb, and from 1024³ bytes it reports Gb.
     */
    public String formatFileSize(long size) {
        if (sizeFormat == null) {
            NumberFormat localeFormat = NumberFormat.getNumberInstance(Locale.US);
            if (localeFormat instanceof DecimalFormat) {
                sizeFormat = (DecimalFormat) localeFormat;
                sizeFormat.applyLocalizedPattern("0.00");
            } else {
                sizeFormat = new DecimalFormat("0.00");
            }
        }
        // The size is converted to float before comparing, so very large sizes are compared and
        // divided with float precision.
        float value = size;
        if (value < 1024f * 1024f) {
            return sizeFormat.format(value / 1024f) + " Kb";
        } else if (value < 1024f * 1024f * 1024f) {
            return sizeFormat.format(value / (1024f * 1024f)) + " Mb";
        } else if (value < 1024f * 1024f * 1024f * 1024f) {
            return sizeFormat.format(value / (1024f * 1024f * 1024f)) + " Gb";
        } else {
            // Sizes of 1024⁴ bytes and above are not scaled and read as "N/A".
            return "N/A";
        }
    }

    /**
     * Acts only when a store exists and is open, so repeated calls are harmless.
     */
    public void closeObjectBox() {
        BoxStore boxStore = ObjectBoxCustom.get();
        if (boxStore != null && !boxStore.isClosed()) {
            boxStore.close();
            // Clears the holder after closing, which lets a later initObjectBox open a fresh
            // store.
            ObjectBoxCustom.destroy();
        }
    }

    /**
     * Same conversions as formatDistance with two decimals, but written out here with its own
     * cached formatter and always using the static distanceUnit.
     */
    public String formatDistanceUnit(double distance) {
        if (unitDistanceFormat == null) {
            NumberFormat localeFormat = NumberFormat.getNumberInstance(Locale.US);
            if (localeFormat instanceof DecimalFormat) {
                unitDistanceFormat = (DecimalFormat) localeFormat;
                unitDistanceFormat.applyLocalizedPattern("0.00");
            } else {
                unitDistanceFormat = new DecimalFormat("0.00");
            }
        }
        if (distanceUnit == 2)
            return unitDistanceFormat.format(distance) + " (m)";
        else if (distanceUnit == 3)
            return unitDistanceFormat.format(distance / 1000.0) + " (km)";
        else if (distanceUnit == 4)
            return unitDistanceFormat.format(distance / 1609.344) + " (mi)";
        else if (distanceUnit == 5)
            return unitDistanceFormat.format(distance / 0.9144) + " (yd)";
        else if (distanceUnit == 6)
            return unitDistanceFormat.format(distance / 0.3048) + " (ft)";
        else {
            if (distance < 1000.0)
                return unitDistanceFormat.format(distance) + " (m)";
            else
                return unitDistanceFormat.format(distance / 1000.0) + " (km)";
        }
    }

    /**
     * Runs only when no store is open yet. A project id below zero, or a preference that fails to
     * parse, opens the default database directory. Any other id opens a store in the project
     * directory, with the id passed as text.
     */
    public void initObjectBox(Apps apps) {
        if (ObjectBoxCustom.get() == null) {
            // Must come first, since the database directory fields read below are not set anywhere
            // in this class.
            apps.initWorkspace();
            try {
                ProjectItem currentProjectItem = new ProjectItem(new JSONObject(PreferencesManager.getString("KEY_PROJECT_CURRENT", "{}")));
                if (currentProjectItem.getProjectId() < 0) {
                    ObjectBoxCustom.init(apps.getApplicationContext(), new File(GeoUtility.defaultDbDir));
                } else {
                    ObjectBoxCustom.init(apps.getApplicationContext(), new File(GeoUtility.projectDbDir), String.valueOf(currentProjectItem.getProjectId()));
                }
            } catch (JSONException e) {
                ObjectBoxCustom.init(apps.getApplicationContext(), new File(GeoUtility.defaultDbDir));
            }
        }
    }

    /**
     * Returns false if any other file has the same absolute path or just the same name, compared
     * case-insensitively. So "/a/X.shp" clashes with "/b/x.SHP" even though they are in different
     * folders.
     */
    public boolean isUniqueFile(File file, List<File> others) {
        for (File otherFile : others) {
            String otherPathLowerCase = otherFile.getAbsolutePath().toLowerCase();
            String otherNameLowerCase = otherFile.getName().toLowerCase();
            String pathLowerCase = file.getAbsolutePath().toLowerCase();
            String nameLowerCase = file.getName().toLowerCase();
            if (otherPathLowerCase.equals(pathLowerCase) || otherNameLowerCase.equals(nameLowerCase)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same formatter choice as formatLengthValue, then converts with formatSpeed, so only yards
     * and feet change the unit.
     */
    public String formatSpeedValue(double speed, boolean withoutDecimal) {
        if (withoutDecimal) {
            if (integerFormat == null) {
                integerFormat = new DecimalFormat("0");
            }
            return formatSpeed(speed, distanceUnit, integerFormat);
        }
        if (speedFormat == null) {
            NumberFormat localeFormat = NumberFormat.getNumberInstance(Locale.US);
            if (localeFormat instanceof DecimalFormat) {
                speedFormat = (DecimalFormat) localeFormat;
                speedFormat.applyLocalizedPattern("0.00");
            } else {
                speedFormat = new DecimalFormat("0.00");
            }
        }
        return formatSpeed(speed, distanceUnit, speedFormat);
    }

    /**
     * True when any entry equals the value after both are trimmed; it is the exact negation of
     * isNotInList.
     */
    public boolean containsTrimmed(String value, List<String> list) {
        for (String item : list) {
            if (item.trim().equals(value.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * One decimal with a "Z" prefix, e.g. 12.36 gives "Z12.4".
     */
    public String formatAltitude(float altitude) {
        if (altitudeFormat == null) {
            NumberFormat localeFormat = NumberFormat.getNumberInstance(Locale.US);
            if (localeFormat instanceof DecimalFormat) {
                altitudeFormat = (DecimalFormat) localeFormat;
                altitudeFormat.applyLocalizedPattern("0.0");
            } else {
                altitudeFormat = new DecimalFormat("0.0");
            }
        }
        return "Z" + altitudeFormat.format(altitude);
    }

    public boolean isNotInList(String value, List<String> list) {
        for (String item : list) {
            if (item.trim().equals(value.trim())) {
                return false;
            }
        }
        return true;
    }

    public SimpleDateFormat getTimeFormat() {
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        }
        return timeFormat;
    }

    /**
     * Parses both strings as yyyy-MM-dd in the Asia/Ho_Chi_Minh zone and returns the usual
     * negative, zero or positive comparison. Text that does not start with a date in that pattern
     * throws ParseException.
     */
    public int compareDates(String dateText1, String dateText2) throws ParseException {
        Date date1 = getVnDateFormat().parse(dateText1);
        Date date2 = getVnDateFormat().parse(dateText2);
        // The null check treats an unparsed value as equal and returns 0.
        if (date1 == null || date2 == null) return 0;
        return date1.compareTo(date2);
    }

    /**
     * Compresses at the highest JPEG quality, 100, and returns the bytes.
     */
    public byte[] bitmapToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            return stream.toByteArray();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when the whole asset has been written to toPath. A missing asset, or any
     * error while writing or closing, returns false.
     */
    public boolean copyAsset(Context context, String assetPath, String toPath) {
        InputStream in;
        try {
            AssetManager assetManager = context.getAssets();
            try {
                in = assetManager.open(assetPath);
            } catch (Exception e) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(toPath)) {
                // Fixed-size buffer: available() may be 0, which would never reach end of stream
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.close();
                if (in != null) {
                    in.close();
                }
                return true;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Splits on "|" and keeps all fields only when there are at least three; otherwise the result
     * is empty. For example, "a|b" gives [] and "a|b|c" gives [a, b, c].
     */
    public ArrayList<String> splitPipeValues(String input) {
        ArrayList<String> values = new ArrayList<>();
        String[] splits = input.split("\\|");
        if (splits.length > 2) {
            values.addAll(Arrays.asList(splits));
        }
        return values;
    }

    /**
     * The text is used as both the clip label and its content. The confirmation toast appears only
     * when the clipboard service exists.
     */
    public void copyToClipboard(Context context, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            ClipData clip = ClipData.newPlainText(text, text);
            clipboardManager.setPrimaryClip(clip);
            Toasty.info(context, context.getString(R.string.copy_to_clipboard), Toast.LENGTH_SHORT).show();
        }
    }

    public WordUtil getWordUtil() {
        if (wordUtil == null) {
            wordUtil = new WordUtil();
        }
        return wordUtil;
    }

    /**
     * Uses the system display density and truncates, e.g. 10 dp at density 2.75 gives (int) 27.5 =
     * 27.
     */
    public int dpToPx(int sizeDp) {
        return (int) ((float) sizeDp * Resources.getSystem().getDisplayMetrics().density);
    }

    public ZipUtil getZipUtil() {
        if (zipUtil == null) {
            zipUtil = new ZipUtil();
        }
        return zipUtil;
    }

    public void keepScreenOn(Window window) {
        if (window != null)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Computes log₂(dpi / 98), which depends only on the view's DPI setting, not on the current
     * zoom. For example, DPI 392 gives log₂(4) = 2. A null view gives 0.
     */
    public float getZoomLevel(MapView mapView) {
        if (mapView == null) return 0;
        float dpi = mapView.getOptions().getDPI();
        float calculatedZoom = (float) (Math.log(dpi / 98.0f) / Math.log(2));
        return calculatedZoom;
    }

    /**
     * Replaces the external-storage root wherever it appears with "/..." for display. If that
     * lookup throws, the path is returned unchanged.
     */
    public String maskStoragePath(String path) {
        try {
            return path.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "/...");
        } catch (Exception e) {
            return path;
        }
    }

    /**
     * Decodes the asset as UTF-8. An IOException is printed and null is returned.
     */
    public String readAssetText(Context context, String asset) {
        try {
            InputStream inputStream = context.getAssets().open(asset);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills in the position and map view on the new dialog before returning it, so it can be shown
     * right away.
     */
    public CoordinateGeocoder createGeocoder(LatLng latLng, MapViewCustom mapViewCustom) {
        CoordinateGeocoder result = new CoordinateGeocoder();
        result.setPosition(latLng);
        result.setMapView(mapViewCustom);
        return result;
    }

    /**
     * Eight decimal places with a dot separator, e.g. 105.5 gives "105.50000000".
     */
    public String formatLatLon(double value) {
        if (latLonFormat == null) {
            NumberFormat localeFormat = NumberFormat.getNumberInstance(Locale.US);
            if (localeFormat instanceof DecimalFormat) {
                latLonFormat = (DecimalFormat) localeFormat;
                latLonFormat.applyLocalizedPattern("0.00000000");
            } else {
                latLonFormat = new DecimalFormat("0.00000000");
            }
        }
        return latLonFormat.format(value);
    }

    /**
     * With integer set it uses the shared whole-number format; otherwise it uses three decimals,
     * e.g. 583214.56789 gives "583214.568".
     */
    public String formatCoordinate(double value, boolean integer) {
        if (integer) {
            if (integerFormat == null) {
                integerFormat = new DecimalFormat("0");
            }
            return formatNumber(value, integerFormat);
        }
        if (coordFormat == null) {
            NumberFormat localeFormat = NumberFormat.getNumberInstance(Locale.US);
            if (localeFormat instanceof DecimalFormat) {
                coordFormat = (DecimalFormat) localeFormat;
                coordFormat.applyLocalizedPattern("0.000");
            } else {
                coordFormat = new DecimalFormat("0.000");
            }
        }
        return formatNumber(value, coordFormat);
    }

    /**
     * Compares fully qualified class names against every running service the system reports. Any
     * exception is printed and the method returns false.
     */
    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClass.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same pattern as getIsoDateFormat but pinned to the Asia/Ho_Chi_Minh zone, so the two can
     * give different days for the same instant. compareDates parses with this one.
     */
    public SimpleDateFormat getVnDateFormat() {
        if (vnIsoDateFormat == null) {
            vnIsoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            vnIsoDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        }
        return vnIsoDateFormat;
    }

    /**
     * Flattens the pairs of every object into one list in array order, keeping duplicate keys.
     * Elements that are not objects are skipped.
     */
    public List<HashItem> parseHashItemArray(JSONArray jsonObjects) {
        List<HashItem> hashItems = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                JSONObject jsonObject = jsonObjects.getJSONObject(i);
                List<HashItem> items = parseHashItems(jsonObject);
                hashItems.addAll(items);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hashItems;
    }

    public SimpleDateFormat getSlashDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        }
        return dateFormat;
    }

    /**
     * A null array gives an empty list. Elements that getString rejects are printed and skipped,
     * so the result can be shorter than the array.
     */
    public List<String> parseStringArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<>();
        }
        List<String> values = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                values.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Uses the device default time zone, unlike getVnDateFormat.
     */
    public SimpleDateFormat getIsoDateFormat() {
        if (isoDateFormat == null) {
            isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        }
        return isoDateFormat;
    }

    /**
     * Digits with an underscore between date and time, so stamps made with it sort in time order
     * as plain text.
     */
    public SimpleDateFormat getFileStampFormat() {
        if (fileStampFormat == null) {
            fileStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        }
        return fileStampFormat;
    }

    public SimpleDateFormat getDateTimeFormat() {
        if (dateTimeFormat == null) {
            dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        }
        return dateTimeFormat;
    }

    /**
     * Returns the text from the last dot on, including the dot: "a.tar.gz" gives ".gz", and a name
     * without a dot gives "".
     */
    public String getFileExtension(String fileName) {
        int i = fileName.lastIndexOf('.');
        if (i == -1) {
            return "";
        }
        return fileName.substring(i);
    }

    /**
     * Reads the file in the charset named by FileHelper.CHARSET_WINDOW_1252, converts one line
     * from TCVN3 and splits it on "|". Each field is normalized to upper-case ASCII letters and
     * digits, and empty fields are dropped. A missing file gives an empty list.
     */
    public ArrayList<String> readVietnameseKeywords(File file) {
        ArrayList<String> keywords = new ArrayList<>();
        try {
            Scanner scanner = new Scanner(file, FileHelper.CHARSET_WINDOW_1252.toString());
            String line = "";
            int i = 0;
            // Reads at most two lines and keeps the last one read: the second line, or the first
            // if the file has only one.
            while (scanner.hasNextLine() && i <= 1) {
                line = scanner.nextLine();
                i++;
            }
            scanner.close();
            ConverterFactoryImpl converterFactory = new ConverterFactoryImpl();
            String output = converterFactory.build(VietnameseEncoding.Encoding.TCVN3).convert(line);
            String[] splits = output.split("\\|");
            // As in splitPipeValues, fewer than three fields yields no keywords.
            if (splits.length > 2) {
                for (String item : splits) {
                    String cleanedItem = normalizeAlphanumeric(item.trim()).toUpperCase();
                    if (cleanedItem.length() > 0) {
                        keywords.add(cleanedItem);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return keywords;
    }

    public FontsUtil getFontsUtil() {
        if (fontsUtil == null) {
            fontsUtil = new FontsUtil();
        }
        return fontsUtil;
    }

    // SQL query joining land parcels with their registered owners
    public String getParcelQuery() {
        // The inner query pairs each registration with its person on nguoiId, and DISTINCT drops
        // repeated pairs. The outer join on thuaDatId gives one row per parcel–owner pair: a
        // parcel with two owners appears twice, and one with no registration does not appear at
        // all. Rows come sorted by parcel id.
        return "SELECT" + "\n" +
                "\tThuaDat.thuaDatId AS ThuaDatId," + "\n" +
                "\tThuaDat.diaChi AS DiaChiThuaDat," + "\n" +
                "\tThongTin.nguoiId AS NguoiId," + "\n" +
                "\tThongTin.hoTen AS HoTen," + "\n" +
                "\tThongTin.namSinh AS NamSinh," + "\n" +
                "\tThongTin.diaChi AS DiaChi," + "\n" +
                "\tThongTin.hoTen2 AS HoTen2," + "\n" +
                "\tThongTin.namSinh2 AS NamSinh2," + "\n" +
                "\tThongTin.diaChi2 AS DiaChi2," + "\n" +
                "\tThuaDat.soHieuToBanDo AS SoHieuToBanDo," + "\n" +
                "\tThuaDat.soThuTuThua AS SoThuTuThua," + "\n" +
                "\tThuaDat.soHieuToBanDoCu AS SoHieuToBanDoCu," + "\n" +
                "\tThuaDat.soThuTuThuaCu AS SoThuTuThuaCu," + "\n" +
                "\tThuaDat.dienTichCu AS DienTichCu," + "\n" +
                "\tThuaDat.loaiDatCu AS LoaiDatCu," + "\n" +
                "\tThuaDat.mucDichSuDungCu AS MucDichSuDungCu," + "\n" +
                "\tThuaDat.dienTich AS DienTich," + "\n" +
                "\tThuaDat.dienTichPhapLy AS DienTichPhapLy," + "\n" +
                "\tThuaDat.nguonGocHinhThanh AS NguonGocHinhThanh," + "\n" +
                "\tThuaDat.dienTichTrongQuyHoach AS DienTichTrongQuyHoach," + "\n" +
                "\tThuaDat.dienTichNgoaiQuyHoach AS DienTichNgoaiQuyHoach," + "\n" +
                "\tThuaDat.dienTichTrenGiayTo AS DienTichTrenGiayTo," + "\n" +
                "\tThuaDat.ghiChu AS GhiChu," + "\n" +
                "\tThuaDat.TamX AS TamThuaX," + "\n" +
                "\tThuaDat.TamY AS TamThuaY," + "\n" +
                "\tThuaDat.geom AS Geometry " + "\n" +
                "FROM" + "\n" +
                "\tThuaDat," + "\n" +
                "\t(" + "\n" +
                "\t\tSELECT DISTINCT" + "\n" +
                "\t\t\tDangKyThua.thuaDatId AS thuaDatId," + "\n" +
                "\t\t\tDangKyThua.nguoiId AS nguoiId," + "\n" +
                "\t\t\tNguoi.hoTen AS hoTen," + "\n" +
                "\t\t\tNguoi.namSinh AS namSinh," + "\n" +
                "\t\t\tNguoi.diaChi AS diaChi," + "\n" +
                "\t\t\tNguoi.hoTen2 AS hoTen2," + "\n" +
                "\t\t\tNguoi.namSinh2 AS namSinh2," + "\n" +
                "\t\t\tNguoi.diaChi2 AS diaChi2 " + "\n" +
                "\t\tFROM" + "\n" +
                "\t\t\tDangKyThua," + "\n" +
                "\t\t\tNguoi " + "\n" +
                "\t\tWHERE" + "\n" +
                "\t\t\tDangKyThua.nguoiId == Nguoi.nguoiId " + "\n" +
                "\t) AS ThongTin " + "\n" +
                "WHERE" + "\n" +
                "\tThuaDat.thuaDatId = ThongTin.thuaDatId " + "\n" +
                "ORDER BY" + "\n" +
                "\tThuaDat.thuaDatId;";
    }

    // OGR line and multi-line geometry type codes (2D, 25D, M, ZM)
    public boolean isLineType(int typeId) {
        // Exact match against the eight listed codes; any other value returns false.
        return typeId == 2 ||
                typeId == -2147483646 ||
                typeId == 2002 ||
                typeId == 3002 ||
                typeId == 5 ||
                typeId == -2147483643 ||
                typeId == 2005 ||
                typeId == 3005;
    }

    // OGR point and multi-point geometry type codes (2D, 25D, M, ZM)
    public boolean isPointType(int typeId) {
        // Exact match against the eight listed codes; any other value returns false.
        return typeId == 1 ||
                typeId == -2147483647 ||
                typeId == 2001 ||
                typeId == 3001 ||
                typeId == 4 ||
                typeId == -2147483644 ||
                typeId == 2004 ||
                typeId == 3004;
    }

    // OGR polygon and multi-polygon geometry type codes (2D, 25D, M, ZM)
    public boolean isPolygonType(int typeId) {
        // Exact match against the eight listed codes; any other value returns false.
        return typeId == 3 ||
                typeId == -2147483645 ||
                typeId == 2003 ||
                typeId == 3003 ||
                typeId == 6 ||
                typeId == -2147483642 ||
                typeId == 2006 ||
                typeId == 3006;
    }

}
