/*
 * Lets the user pick a waypoint file (text, CSV, Excel, GeoJSON, Shapefile, MapInfo or DXF),
 * inspects it to fill column or field choices, and then hands the chosen settings to a
 * WaypointImportTask that produces the waypoints. Control runs from the browse button's format
 * sheet to the picker activity, then back through onActivityResult into loadFileByExtension. That
 * method resets all per-file state and calls the reader for the file's extension. The done button
 * later reads the spinner positions and starts the import for the same extension. State shared
 * between these steps lives in fields: the parsed text rows, the open Excel workbook with its
 * header cells, and the projection transformer that follows the projection picker. The finished
 * waypoints go out as a sticky EventBus event before the activity closes.
 */
package com.vn.solnotro.vtools;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.util.Pair;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Layer.Geojson.GeojsonItem;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.Custom.EncodingView;
import com.vn.solnotro.vtools.Utility.Custom.ListProjView;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Message.GeoWaypointBus;
import com.vn.solnotro.vtools.Utility.Message.LatLngsBus;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.task.WaypointImportTask;
import com.vn.solnotro.vtools.Utility.task.FileReadTask;
import com.vn.solnotro.vtools.Utility.task.GeojsonFieldNamesTask;

import de.siegmar.fastcsv.reader.CsvContainer;
import de.siegmar.fastcsv.reader.CsvReader;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.greenrobot.eventbus.EventBus;

/**
 * Serves both as the click listener for the header buttons and as the FileReadTask listener, so
 * the started, finished and error callbacks for .txt files arrive in this activity.
 */
public class Activity_Import extends AppCompatActivity
        implements View.OnClickListener, FileReadTask.FileReadListener {

    /**
     * Intent extra key. When the boolean stored under it is true, the imported waypoints are
     * posted as plain coordinates and the field setup panels stay hidden.
     */
    public static final String MANUAL_INPUT_EXTRA = "KEY_MANUAL_INPUT";

    /**
     * Non-static so that getView can reach the activity's settings for fonts. One instance is
     * often shared by several spinners at once, so equal positions in those spinners refer to the
     * same item.
     */
    class StringListAdapter extends BaseAdapter {

        final Context context;
        final ArrayList<String> items;

        StringListAdapter(@NonNull Context context, @NonNull ArrayList<String> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when the spinner has no recycled one. Text and typeface are set
            // on every call because a recycled row still shows its previous item.
            if (convertView == null)
                convertView = View.inflate(context, R.layout.item_string, null);
            ((AppCompatTextView)convertView.findViewById(R.id.txtItemValue))
                    .setText(items.get(position));
            settings.getFontsUtil().applyTypefaceRobotoCondensedRegular(convertView);
            return convertView;
        }
    }

    /**
     * Pairs a header text from the first sheet row with the position at which the cell iterator
     * returned it. The list of these goes to the import task together with the chosen column
     * positions.
     */
    public static class SheetCell {
        final int     index;
        final String  value;
        SheetCell(int index, String value) {
            this.index = index;
            this.value = value;
        }
        public int getIndex() {
            return index;
        }
        public String getValue() {
            return value;
        }
    }



    private EventBus eventBus;
    private GeoUtility settings;
    private DialogProgressView progressDialog;
    private AppCompatImageView doneButton;
    private AppCompatTextView filePathText;
    private AppCompatTextView noteFormatText;
    private EncodingView encodingView;
    private AppCompatCheckBox autoProjectionCheck;
    private ListProjView projListView;
    /**
     * Last projection reported by the picker; applyProjSelection restores it whenever a new file
     * is loaded.
     */
    private ProjItem selectedProj;
    /**
     * Rebuilt in applyProjItem on every projection change and handed to each WaypointImportTask.
     */
    private ProjTransformer projTransformer;

    private AppCompatTextView fileContentText;
    private AppCompatTextView lineCountText;
    /**
     * Rows of a .txt file, each already split on ';'. It is rebuilt by onFileReadFinished and read
     * by the done button.
     */
    private ArrayList<String[]> csvLines;
    private View setupLayout;
    private View setupFieldLayout;
    private View configLayout;
    private View contentLayout;
    private View csvLayout;

    private AppCompatSpinner sheetSpinner;
    private AppCompatSpinner columnNameSpinner;
    private AppCompatSpinner columnNameSetupSpinner;
    private AppCompatSpinner columnXSpinner;
    private AppCompatSpinner columnYSpinner;
    private AppCompatTextView columnXLabel;
    private AppCompatTextView columnYLabel;
    private AppCompatSpinner csvColumnNameSpinner;
    private AppCompatSpinner csvColumnXSpinner;
    private AppCompatSpinner csvColumnYSpinner;
    private AppCompatTextView csvColumnXLabel;
    private AppCompatTextView csvColumnYLabel;
    /**
     * Stays open from the moment an Excel file is loaded until another file is loaded or the
     * activity is destroyed, because both the sheet selection and the import read from it.
     */
    private Workbook workbook;
    /**
     * Runs parallel to the column spinner items: element n describes the header shown at spinner
     * position n.
     */
    private ArrayList<SheetCell> sheetCells;

    private IconicsDrawable warningIcon;
    /**
     * Set once in onCreate from the intent and read by every reader and by finishWithWaypoints.
     */
    private boolean manualInput;

    /**
     * Prefers the user's last choice and falls back to the app's current projection; if both are
     * null, the picker keeps what it showed. It always re-enables the picker, which GeoJSON
     * loading disables.
     */
    private void applyProjSelection() {
        if (selectedProj != null) {
            projListView.setProjSelected(selectedProj);
        } else if (settings.getCurrentProjection() != null) {
            projListView.setProjSelected(settings.getCurrentProjection());
        }
        projListView.setEnabledView(true);
    }

    /**
     * Opens the file with the GDAL Shapefile driver and collects the field names of the first
     * layer only. A missing driver, data source, layer or definition, or any thrown error, ends
     * the walk and returns what was gathered so far. That is often an empty list, which callers
     * treat as a read failure.
     */
    private ArrayList<String> readShapefileFields(@NonNull  String filename) {
        ArrayList<String> fields = new ArrayList<>();
        DataSource dataSource = null;
        try {
            // GDAL has to be set up before any driver can be looked up by name.
            GeoUtility.initGdal();
            Driver driver = ogr.GetDriverByName("ESRI Shapefile");
            if (driver == null)
                return fields;
            dataSource = driver.Open(filename);
            if ((dataSource == null)||(dataSource.GetLayerCount() <= 0))
                return fields;
            Layer layer = dataSource.GetLayerByIndex(0);
            if (layer == null)
                return fields;
            FeatureDefn defn = layer.GetLayerDefn();
            if (defn == null)
                return fields;
            for (int i=0; i<defn.GetFieldCount(); i++) {
                fields.add(defn.GetFieldDefn(i).GetName());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Releases the native data source on every path, including the early returns inside
            // the try.
            if (dataSource != null)
                dataSource.delete();
        }
        return fields;
    }

    /**
     * Performs the same walk as readShapefileFields but through the MapInfo driver, so .tab and
     * .mif files yield the field names of their first layer. An empty list again signals failure.
     */
    private ArrayList<String> readMapInfoFields(@NonNull  String filename) {
        ArrayList<String> fields = new ArrayList<>();
        DataSource dataSource = null;
        try {
            GeoUtility.initGdal();
            Driver driver = ogr.GetDriverByName("MapInfo File");
            if (driver == null)
                return fields;
            dataSource = driver.Open(filename);
            if ((dataSource == null)||(dataSource.GetLayerCount() <= 0))
                return fields;
            Layer layer = dataSource.GetLayerByIndex(0);
            if (layer == null)
                return fields;
            FeatureDefn defn = layer.GetLayerDefn();
            if (defn == null)
                return fields;
            for (int i=0; i<defn.GetFieldCount(); i++) {
                fields.add(defn.GetFieldDefn(i).GetName());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (dataSource != null)
                dataSource.delete();
        }
        return fields;
    }

    /**
     * Receives the import task's result. With no waypoints it shows a five-second warning and
     * leaves the activity open so the user can change the settings. Otherwise it posts a sticky
     * event, so a subscriber that registers after this activity has closed still receives it.
     */
    private void finishWithWaypoints(List<GeoWaypoint> waypoints) {
        if (waypoints.size() == 0) {
            new AtNotifyCustom(this).AtBuilder(
                    R.string.alert_title, R.string.import_import_zezo_warning, R.color.alert_warning, 5000)
                    .setIcon(warningIcon).show();
        } else {
            // In manual input mode only coordinates are sent, and waypoints whose toLatLngData
            // returns null are dropped. If none remain, nothing is posted, yet the activity still
            // finishes.
            if (manualInput) {
                List<LatLng> latLngs = new ArrayList<>();
                LatLng ll;
                for (GeoWaypoint waypoint : waypoints) {
                    ll = waypoint.toLatLngData();
                    if (ll != null)
                        latLngs.add(ll);
                }
                if (latLngs.size() > 0) {
                    eventBus.postSticky(new LatLngsBus(latLngs));
                }
            } else {
                eventBus.postSticky(new GeoWaypointBus(waypoints));
            }
            this.finish();
        }
    }

    /**
     * Fills the sheet spinner, and on each sheet choice rebuilds the column spinners from that
     * sheet's first row. An empty name list means the workbook had no sheets, and only an error
     * toast is shown.
     */
    private void loadSheetNames(@NonNull ArrayList<String> names) {
        if (names.size() == 0) {
            Toasty.error(this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
            return;
        }
        configLayout.setVisibility(View.VISIBLE);
        sheetSpinner.setAdapter(new StringListAdapter(this, names));
        sheetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Looks the sheet up by the spinner's displayed name, so the field workbook
                    // must still be the one the names came from.
                    Sheet sheet = workbook.getSheet(parent.getSelectedItem().toString());
                    if (sheet != null) {
                        ArrayList<String>   columnNames  = new ArrayList<>();
                        sheetCells = new ArrayList<>();
                        // Column headers come from the first row of the sheet
                        Iterator<Cell> cells = sheet.getRow(sheet.getFirstRowNum()).cellIterator();
                        Cell   cell;
                        int    cellIndex = 0;
                        // Only text and numeric header cells become columns, but cellIndex
                        // advances for every cell the iterator returns. Example: header cells
                        // "Name", a boolean and "X" give columnNames ["Name","X"] and sheetCells
                        // [(0,"Name"),(2,"X")]. Spinner position 1 therefore maps to cell index 2
                        // through sheetCells.
                        while (cells.hasNext())  {
                            cell = cells.next();
                            switch (cell.getCellTypeEnum()) {
                                case STRING: {
                                    columnNames.add(cell.getStringCellValue());
                                    sheetCells.add(new SheetCell(cellIndex, cell.getStringCellValue()));
                                    break;
                                }
                                case NUMERIC: {
                                    // Numeric headers pass through String.valueOf on a double, so
                                    // a cell holding 5 is listed as "5.0".
                                    columnNames.add(String.valueOf(cell.getNumericCellValue()));
                                    sheetCells.add(new SheetCell(cellIndex, String.valueOf(cell.getNumericCellValue())));
                                    break;
                                }
                            }
                            cellIndex++;
                        }
                        // One adapter backs all three column spinners, so equal positions mean the
                        // same column. The done button relies on this when it rejects X equal to
                        // Y.
                        StringListAdapter spnColumnAdapter = new StringListAdapter(Activity_Import.this, columnNames);
                        columnNameSpinner.setAdapter(spnColumnAdapter);
                        columnXSpinner.setAdapter(spnColumnAdapter);
                        columnYSpinner.setAdapter(spnColumnAdapter);
                    }
                } catch (Throwable e) {
                    Toasty.error(Activity_Import.this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Called from the projection picker listener and once in onCreate. If the transformer's unit
     * is degrees, the X and Y column choices in both the Excel and the CSV panels are relabelled
     * as latitude and longitude; otherwise they read X and Y.
     */
    private void applyProjItem(ProjItem proj) {
        selectedProj = proj;
        projTransformer = new ProjTransformer(selectedProj);
        if (projTransformer.isUnitDegree()) {
            columnXLabel.setText(R.string.import_column_lat);
            columnYLabel.setText(R.string.import_column_lng);
            csvColumnXLabel.setText(R.string.import_column_lat);
            csvColumnYLabel.setText(R.string.import_column_lng);
        } else {
            columnXLabel.setText(R.string.import_column_x);
            columnYLabel.setText(R.string.import_column_y);
            csvColumnXLabel.setText(R.string.import_column_x);
            csvColumnYLabel.setText(R.string.import_column_y);
        }
    }

    /**
     * Asks the picker for a single file. A filter joined with '|', such as "xls|xlsx", allows
     * several types. The answer comes back in onActivityResult.
     */
    private void openFilePicker(@NonNull String extension) {
        Intent intent = new Intent(this, Activity_Picker.class);
        intent.putExtra("REQUEST_KEY_FILE_EXTENSION", extension);
        intent.putExtra("REQUEST_KEY_SINGLE_CHOICE", true);
        startActivityForResult(intent, 1010);
    }

    /**
     * Clears the text rows, the workbook, the header cells and every per-file panel before the
     * extension switch, so nothing from a previously picked file leaks into the next import. The
     * extension is lowercased, so ".SHP" takes the ".shp" branch. An extension with no case leaves
     * all panels hidden.
     */
    private void loadFileByExtension(@NonNull String path) {
        csvLines.clear();
        closeWorkbook();
        sheetCells = null;
        contentLayout.setVisibility(View.GONE);
        configLayout.setVisibility(View.GONE);
        setupLayout.setVisibility(View.GONE);
        setupFieldLayout.setVisibility(View.GONE);
        csvLayout.setVisibility(View.GONE);
        noteFormatText.setVisibility(View.GONE);
        autoProjectionCheck.setVisibility(View.GONE);
        autoProjectionCheck.setChecked(false);
        // Each branch sets the encoding and the projection picker state before reading, because
        // the later import takes both from those views.
        switch (settings.getFileExtension(path).toLowerCase()) {
            case ".txt": {
                applyProjSelection();
                // Text files are read off the UI thread; the outcome arrives in onFileReadStarted,
                // onFileReadFinished or onFileReadError.
                new FileReadTask(new Storage(this), path, this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }
            case ".csv": {
                applyProjSelection();
                try {
                    readCsvFile(path);
                } catch (Throwable e) {
                    Toasty.error(this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case ".xls": {
                applyProjSelection();
                try {
                    readXlsFile(path);
                } catch (Throwable e) {
                    Toasty.error(this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case ".xlsx": {
                applyProjSelection();
                try {
                    readXlsxFile(path);
                } catch (Throwable e) {
                    Toasty.error(this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case ".shp": {
                encodingView.setEncoding("UNICODE");
                autoProjectionCheck.setVisibility(View.VISIBLE);
                applyProjSelection();
                // Shapefile and MapInfo fields are read directly on the calling thread through
                // GDAL.
                readShapeFile(path);
                break;
            }
            case ".geojson":
            case ".json": {
                encodingView.setEncoding("UNICODE");
                noteFormatText.setVisibility(View.VISIBLE);
                // For GeoJSON the picker is set to the WGS84 projection and disabled. The next
                // file of another type re-enables it through applyProjSelection.
                applyDefaultProjLocked();
                readGeojsonFile(path);
                break;
            }
            case ".tab":
            case ".mif": {
                // MapInfo files start from the "TCVN3" encoding, while the other vector formats
                // start from "UNICODE". The user can still change it in the encoding view before
                // importing.
                encodingView.setEncoding("TCVN3");
                autoProjectionCheck.setVisibility(View.VISIBLE);
                applyProjSelection();
                readMapInfoFile(path);
                break;
            }
            // DXF has no field list to read. Only the setup panel is shown, without the field row,
            // and nothing is read until the import.
            case ".dxf": {
                encodingView.setEncoding("UNICODE");
                if (!manualInput)
                    setupLayout.setVisibility(View.VISIBLE);
                applyProjSelection();
                break;
            }
        }
    }

    /**
     * Reads the file as UTF-8 with the first row as header and uses only the header names. The
     * import task reads the rows again from the file path. A file without header names shows an
     * error instead of the CSV panel.
     */
    private void readCsvFile(@NonNull String path) {
        try {
            CsvReader csvReader = new CsvReader();
            csvReader.setContainsHeader(true);
            CsvContainer csv = csvReader.read(new File(path), StandardCharsets.UTF_8);
            ArrayList<String> columnNames = new ArrayList<>(csv.getHeader());
            if (columnNames.size() > 0) {
                StringListAdapter spnColumnAdapter = new StringListAdapter(this, columnNames);
                csvColumnNameSpinner.setAdapter(spnColumnAdapter);
                csvColumnXSpinner.setAdapter(spnColumnAdapter);
                csvColumnYSpinner.setAdapter(spnColumnAdapter);
                csvLayout.setVisibility(View.VISIBLE);
            } else {
                Toasty.error(this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
            }
        } catch (Throwable e) {
            Toasty.error(this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gathers the field names on a background task. The callback fills the label field spinner,
     * and an empty result is shown as a warning.
     */
    private void readGeojsonFile(@NonNull String path) {
        GeojsonFieldNamesTask task = new GeojsonFieldNamesTask(this, new Pair<>(0L, new GeojsonItem(path)),
                (pair, columnNames) -> {
                    if (columnNames.size() > 0) {
                        StringListAdapter spnColumnAdapter = new StringListAdapter(this, columnNames);
                        columnNameSetupSpinner.setAdapter(spnColumnAdapter);
                        if (!manualInput) {
                            setupLayout.setVisibility(View.VISIBLE);
                            setupFieldLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toasty.warning(this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
                    }
                });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Works like readGeojsonFile but runs synchronously for Shapefiles: the first layer's field
     * names become the label field choices, and the panels are shown only outside manual input
     * mode.
     */
    private void readShapeFile(@NonNull String path) {
        ArrayList<String> fields = readShapefileFields(path);
        if (fields.size() > 0) {
            StringListAdapter spnColumnAdapter = new StringListAdapter(this, fields);
            columnNameSetupSpinner.setAdapter(spnColumnAdapter);
            if (!manualInput) {
                setupLayout.setVisibility(View.VISIBLE);
                setupFieldLayout.setVisibility(View.VISIBLE);
            }
        } else {
            Toasty.warning(this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
        }
    }

    private void readMapInfoFile(@NonNull String path) {
        ArrayList<String> fields = readMapInfoFields(path);
        if (fields.size() > 0) {
            StringListAdapter spnColumnAdapter = new StringListAdapter(this, fields);
            columnNameSetupSpinner.setAdapter(spnColumnAdapter);
            if (!manualInput) {
                setupLayout.setVisibility(View.VISIBLE);
                setupFieldLayout.setVisibility(View.VISIBLE);
            }
        } else {
            Toasty.warning(this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens .xls files through HSSFWorkbook. Try-with-resources closes the input stream once the
     * workbook is built, while the workbook itself stays in the field for the sheet and import
     * steps.
     */
    private void readXlsFile(@NonNull String path) {
        try {
            try (FileInputStream stream = new FileInputStream(path)) {
                workbook = new HSSFWorkbook(stream);
            }
            ArrayList<String> sheetNames = new ArrayList<>();
            for (int i=0; i<workbook.getNumberOfSheets(); i++) {
                sheetNames.add(workbook.getSheetName(i));
            }
            loadSheetNames(sheetNames);
        } catch (Throwable e) {
            Toasty.error(this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same steps as readXlsFile but with XSSFWorkbook for .xlsx files; the StAX factory properties
     * from onCreate are already set by the time a file can be picked.
     */
    private void readXlsxFile(@NonNull String path) {
        try {
            try (FileInputStream stream = new FileInputStream(path)) {
                workbook = new XSSFWorkbook(stream);
            }
            ArrayList<String> sheetNames = new ArrayList<>();
            for (int i=0; i<workbook.getNumberOfSheets(); i++) {
                sheetNames.add(workbook.getSheetName(i));
            }
            loadSheetNames(sheetNames);
        } catch (Throwable e) {
            Toasty.error(this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Errors on close are only logged. The field is cleared either way, so a second call does
     * nothing.
     */
    private void closeWorkbook() {
        if (workbook != null) {
            try {
                workbook.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            workbook = null;
        }
    }

    /**
     * Leaves the field set; onShowWaitDialogTaskStarted dismisses any earlier dialog before
     * showing a new one.
     */
    private void onDismissWaitDialogTaskFinished() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Dismisses the earlier dialog first, so at most one loading dialog from this activity is
     * showing.
     */
    private void onShowWaitDialogTaskStarted() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new DialogProgressView(this);
        progressDialog.setTitleText(getString(R.string.dialog_loading));
        progressDialog.show();
    }

    /**
     * If no WGS84 projection is available, the picker keeps its current choice but is still
     * disabled.
     */
    private void applyDefaultProjLocked() {
        if (settings.getWgs84Projection() != null)
            projListView.setProjSelected(settings.getWgs84Projection());
        projListView.setEnabledView(false);
    }

    /**
     * The request code is not checked: any result with code 1208 and non-null data is taken as the
     * picker's answer. Only the first picked path is used. The full path is kept as the text
     * view's tag while a masked form is displayed, because the done button reads the tag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == 1208)&&(data != null)) {
            ArrayList<String> pickedFiles =
                    data.getStringArrayListExtra("REQUEST_KEY_FILES_OUTPUT");
            if ((pickedFiles != null)&&(pickedFiles.size() > 0)) {
                File file = new File(pickedFiles.get(0));
                if ((file.exists())&&(!file.isDirectory())) {
                    filePathText.setText(settings.maskStoragePath(file.getAbsolutePath()));
                    filePathText.setTag(file.getAbsolutePath());
                    filePathText.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.VISIBLE);
                    loadFileByExtension(file.getAbsolutePath());
                } else {
                    // A missing file or a directory hides the path and the done button, so no
                    // import can start for it.
                    filePathText.setVisibility(View.GONE);
                    doneButton.setVisibility(View.GONE);
                    Toasty.error(this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
                }
            } else {
                filePathText.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each sheet item id maps to the extension filter passed to openFilePicker. The chosen
            // file returns through onActivityResult.
            case R.id.btnBrowser: {
                (new AsDialogCustom(this))
                        .setTitle(getString(R.string.import_select_file).toUpperCase(), R.color.primary_text)
                        .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                        .setCancelable(true).setCanceledOnTouchOutside(true)
                        .addSheetItem("1", "TEXT file (*.txt)",
                                R.color.material_aqua_500)
                        .addSheetItem("2", "CSV file (*.csv)",
                                R.color.material_aqua_500)
                        .addSheetItem("3", "Microsoft Excel (*.xls, *.xlsx)",
                                R.color.material_aqua_500)
                        .addSheetItem("4", "GeoJSON (*.geojson, *.json)",
                                R.color.material_aqua_500)
                        .addSheetItem("5", "ESRI Shapefile (*.shp)",
                                R.color.material_aqua_500)
                        .addSheetItem("6", "MapInfo TAB/MIF (*.tab, *.mif)",
                                R.color.material_aqua_500)
                        .addSheetItem("7", "AutoCAD DXF (*.dxf)",
                                R.color.material_aqua_500)
                        .setListener((sheetItem, position) -> {
                            switch (sheetItem.getId()) {
                                case "1": {
                                    openFilePicker("txt");
                                    break;
                                }
                                case "2": {
                                    openFilePicker("csv");
                                    break;
                                }
                                case "3": {
                                    openFilePicker("xls|xlsx");
                                    break;
                                }
                                case "4": {
                                    openFilePicker("geojson|json");
                                    break;
                                }
                                case "5": {
                                    openFilePicker("shp");
                                    break;
                                }
                                case "6": {
                                    openFilePicker("tab|mif");
                                    break;
                                }
                                case "7": {
                                    openFilePicker("dxf");
                                    break;
                                }
                            }
                        }).show();
                break;
            }
            case R.id.imgBack: {
                this.finish();
                break;
            }
            case R.id.imgHelp: {
                startActivity(new Intent(this, Activity_Tutorial.class));
                break;
            }
            // The path comes from the tag set in onActivityResult, not from the displayed text.
            // The task gets the current transformer and the extension and reports back to
            // finishWithWaypoints. Each branch adds only the inputs its format needs before
            // executing.
            case R.id.imgDone: {
                if ((filePathText.getTag() != null)&&(filePathText.getTag() instanceof String)) {
                    String path = ((String) filePathText.getTag()).trim();
                    String ext  = settings.getFileExtension(path).toLowerCase();
                    WaypointImportTask task = new WaypointImportTask(projTransformer, ext);
                    task.initProgressDialog(this);
                    task.setListener(this::finishWithWaypoints);
                    switch (ext) {
                        case ".txt": {
                            // Uses the rows already split by onFileReadFinished instead of reading
                            // the file again.
                            task.setTabularData(csvLines, getString(R.string.import_txt_alt), getString(R.string.import_txt_note));
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        }
                        case ".xls":
                        case ".xlsx": {
                            // Both are set only after an Excel file was loaded and a sheet choice
                            // built its header cells; without them there is nothing to import.
                            if ((workbook == null)||(sheetCells == null)) {
                                Toasty.error(this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
                                return;
                            }
                            String sheetName = sheetSpinner.getSelectedItem().toString();
                            int    colName   = columnNameSpinner.getSelectedItemPosition();
                            int    colX      = columnXSpinner.getSelectedItemPosition();
                            int    colY      = columnYSpinner.getSelectedItemPosition();
                            // Positions can be compared because all three spinners share one
                            // adapter. The name column may still equal either coordinate column.
                            if (colX == colY) {
                                Toasty.warning(this, getString(R.string.import_column_warning), Toast.LENGTH_LONG).show();
                                return;
                            }
                            task.setExcelConfig(sheetName, colName, colX, colY, workbook, sheetCells);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        }
                        // CSV passes only the column positions and the path, since readCsvFile
                        // kept no rows.
                        case ".csv": {
                            int colName = csvColumnNameSpinner.getSelectedItemPosition();
                            int colX    = csvColumnXSpinner.getSelectedItemPosition();
                            int colY    = csvColumnYSpinner.getSelectedItemPosition();
                            if (colX == colY) {
                                Toasty.warning(this, getString(R.string.import_column_warning), Toast.LENGTH_LONG).show();
                                return;
                            }
                            task.setFilePath(path);
                            task.setCsvColumns(colName, colX, colY);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        }
                        case ".shp":
                        case ".dxf":
                        case ".tab":
                        case ".mif":
                        case ".geojson":
                        case ".json":
                        // Vector formats and any unlisted extension share this branch. Only
                        // formats with a field list get a label field, and only Shapefile and
                        // MapInfo can use the layer's own projection. All of them get the picker's
                        // projection and the chosen encoding.
                        default: {
                            if ((ext.equals(".shp"))||(ext.equals(".tab"))
                                    ||(ext.equals(".mif"))||(ext.equals(".geojson"))||(ext.equals(".json"))) {
                                Object columnName = columnNameSetupSpinner.getSelectedItem();
                                // getSelectedItem returns null when the spinner has no selection,
                                // and then no label field is set.
                                if (columnName instanceof String) {
                                    task.setLabelField((String)columnName);
                                }
                            }
                            if ((ext.equals(".shp"))||(ext.equals(".tab"))||(ext.equals(".mif"))) {
                                task.setUseLayerSrs(autoProjectionCheck.isChecked());
                            }
                            task.setProjection(projListView.getProjSelected());
                            task.setEncoding(encodingView.getEncoding());
                            task.setFilePath(path);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        }
                    }
                } else {
                    Toasty.error(this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Builds the UI, hides every per-file panel and the done button until a file is picked, and
     * ties the projection picker to applyProjItem.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        // Let POI use the Aalto StAX implementation when reading XLSX files
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");

        eventBus = EventBus.getDefault();
        settings = new GeoUtility();
        settings.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));
        IcDrawableCustom IcDrawable = new IcDrawableCustom(this);

        // This icon is reused for the zero-waypoint notice in finishWithWaypoints.
        warningIcon = IcDrawable.IcSizeDpWhite(GoogleMaterial.Icon.gmd_warning, 48);

        AppCompatImageView backButton = findViewById(R.id.imgBack);
        backButton.setOnClickListener(this);
        backButton.setImageDrawable(IcDrawable.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        TooltipCompat.setTooltipText(backButton, getString(R.string.tooltip_back));

        doneButton = findViewById(R.id.imgDone);
        doneButton.setOnClickListener(this);
        doneButton.setImageDrawable(IcDrawable.IcActionBarWhite(GoogleMaterial.Icon.gmd_done));
        doneButton.setVisibility(View.GONE);
        TooltipCompat.setTooltipText(doneButton, getString(R.string.tooltip_save));

        AppCompatImageView helpButton = findViewById(R.id.imgHelp);
        helpButton.setOnClickListener(this);
        helpButton.setImageDrawable(IcDrawable.IcActionBar(CommunityMaterial.Icon3.cmd_message_alert, R.color.material_orange_500));

        AppCompatButton browserButton = findViewById(R.id.btnBrowser);
        browserButton.setOnClickListener(this);
        settings.getFontsUtil().applyTypefaceRobotoCondensedBold(browserButton);

        filePathText        = findViewById(R.id.txtFilePath);
        filePathText.setVisibility(View.GONE);

        noteFormatText      = findViewById(R.id.txtNoteFormat);
        noteFormatText.setVisibility(View.GONE);

        encodingView        = findViewById(R.id.envFontEncoding);
        encodingView.setEncoding("UNICODE");
        settings.getFontsUtil().applyTypefaceRobotoCondensedBold(encodingView);

        autoProjectionCheck = findViewById(R.id.chbAutoProjection);
        autoProjectionCheck.setVisibility(View.GONE);
        // Hide the projection picker when the layer's own projection is used
        autoProjectionCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // projListView is assigned later in onCreate, so the listener checks it before use.
            if (projListView != null) {
                if (isChecked)
                    projListView.setVisibility(View.GONE);
                else
                    projListView.setVisibility(View.VISIBLE);
            }
        });

        fileContentText = findViewById(R.id.txtFileContent);
        lineCountText   = findViewById(R.id.txtLineCount);
        // Starts empty so that loadFileByExtension can clear it even before any text file has been
        // read.
        csvLines        = new ArrayList<>();

        configLayout    = findViewById(R.id.layoutConfig);
        configLayout.setVisibility(View.GONE);
        contentLayout   = findViewById(R.id.layoutContent);
        contentLayout.setVisibility(View.GONE);
        setupLayout     = findViewById(R.id.layoutSetup);
        setupLayout.setVisibility(View.GONE);
        setupFieldLayout= findViewById(R.id.layoutSetupField);
        setupFieldLayout.setVisibility(View.GONE);
        csvLayout       = findViewById(R.id.layoutCsv);
        csvLayout.setVisibility(View.GONE);

        sheetSpinner        = findViewById(R.id.spnSheet);
        columnXSpinner      = findViewById(R.id.spnColumnX);
        columnYSpinner      = findViewById(R.id.spnColumnY);
        columnNameSpinner   = findViewById(R.id.spnColumnName);
        columnNameSetupSpinner  = findViewById(R.id.spnColumnNameSetup);
        columnXLabel        = findViewById(R.id.txtColumnX);
        columnYLabel        = findViewById(R.id.txtColumnY);

        csvColumnNameSpinner= findViewById(R.id.spnCsvColumnName);
        csvColumnXSpinner   = findViewById(R.id.spnCsvColumnX);
        csvColumnYSpinner   = findViewById(R.id.spnCsvColumnY);
        csvColumnXLabel     = findViewById(R.id.txtCsvColumnX);
        csvColumnYLabel     = findViewById(R.id.txtCsvColumnY);

        projListView = findViewById(R.id.lpvInput);
        projListView.setActivity(this);
        projListView.setTextAliasVisible(false);
        projListView.setProjSelected(settings.getCurrentProjection());
        projListView.setListProjViewListener(projItem -> {
            applyProjItem(projItem);
        });
        // Gives projTransformer and the column labels a value right away, so an import works even
        // if the user never changes the projection.
        applyProjItem(projListView.getProjSelected());

        manualInput = false;
        // A missing or false extra keeps the normal mode, in which full waypoints are posted.
        if (getIntent().hasExtra(MANUAL_INPUT_EXTRA)) {
            manualInput = getIntent().getBooleanExtra(MANUAL_INPUT_EXTRA, false);
        }
    }

    /**
     * Called by FileReadTask on failure; it closes the loading dialog before reporting the error.
     */
    @Override
    public void onFileReadError() {
        onDismissWaitDialogTaskFinished();
        Toasty.error(this, getString(R.string.import_read_file_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Splits on '\n' and keeps non-blank lines that have at least four ';' columns. Example:
     * "P1;105.8;21.0;12" gives four columns and is kept, and "P1;105.8;21.0" is dropped.
     * "P1;105.8;21.0;" is dropped too, because String.split discards trailing empty fields. The
     * full text is still displayed, while the count shows only the kept rows.
     */
    @Override
    public void onFileReadFinished(@NonNull String content) {
        onDismissWaitDialogTaskFinished();
        // A fresh list replaces the one that loadFileByExtension cleared.
        csvLines = new ArrayList<>();
        String[] lines = content.split("\n");
        // Keep only non-empty lines with at least four ';'-separated columns
        for (String line: lines) {
            if (line.trim().length() > 0) {
                String[] columns = line.split(";");
                if (columns.length >= 4)
                    csvLines.add(columns);
            }
        }
        fileContentText.setText(content);
        lineCountText.setText(getString(R.string.import_txt_line_count, csvLines.size()));
        contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFileReadStarted() {
        onShowWaitDialogTaskStarted();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application object is cast to Apps, so this activity has to run under that
        // application class.
        settings.initObjectBox((Apps)this.getApplication());
    }

    @Override
    protected void onDestroy() {
        // Closes any workbook still open when the activity goes away.
        closeWorkbook();
        super.onDestroy();
    }
}
