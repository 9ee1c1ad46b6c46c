/*
 * Drives a drag-reorderable list of KML/KMZ layers. Each entry is a Pair of a stable long id and a
 * KmlItem, and every change to the list is saved to preferences as a JSON array. In map mode each
 * row offers visibility, zoom-to-bounds and search buttons; in settings mode (isInSetting) it
 * offers an action menu that opens sheets to edit the layer's style, view file properties, share
 * the file or remove the entry. Saving the list or a style sets AppPreferences.refreshImportLayer2
 * so the map knows to rebuild. The host must call setActivity before adding files or opening
 * sheets, and may also supply the map view, listener, count badge, empty-list hint and the root
 * view used for snackbars.
 */
package com.vn.solnotro.vtools.Layer.Kml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.util.Pair;

import com.carto.core.MapBounds;
import com.carto.graphics.Color;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.PointStyleBuilder;
import com.carto.styles.PolygonStyleBuilder;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Attribute.AttributeAdapter;
import com.vn.solnotro.vtools.Utility.Attribute.AttributeItem;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Custom.ColorView;
import com.vn.solnotro.vtools.Utility.Custom.EncodingView;
import com.vn.solnotro.vtools.Utility.Custom.NumberView;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.task.LayerBoundsTask;
import com.woxthebox.draglistview.DragItemAdapter;

import de.mateware.snacky.Snacky;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Each item's first element is the row id that backs the stable ids. The second element may be
 * null; such pairs are skipped when drawing, saving, matching paths and toggling visibility.
 */
public class KmlAdapter extends DragItemAdapter<Pair<Long, KmlItem>, KmlAdapter.ViewHolder> {
    /**
     * True in settings mode, where rows show the icon and action menu and hide the zoom and search
     * buttons; false in map mode, which does the reverse.
     */
    private final boolean inSetting;
    private final int mLayoutId;
    /**
     * The grab handle id and the long-press flag are handed to every ViewHolder's base constructor
     * and control how rows are dragged.
     */
    private final int mGrabHandleId;
    private final boolean mDragOnLongPress;
    /**
     * The visibility value that the next toggleShowOrHideAllKml call applies to every layer. It
     * starts false, so the first call hides every layer and the next shows them, no matter what
     * the layers showed before.
     */
    private boolean flagShowOrHideAll;

    /* Init object */
    private Storage storage;
    /**
     * Helper used for fonts, masking storage paths, formatting file sizes, media scans and
     * building the bound, style and cache file paths that belong to a layer.
     */
    private final GeoUtility global;
    /**
     * Host activity, null until setActivity is called. The sheets, the menu handlers and the add
     * toast check it and do nothing while it is null.
     */
    private Activity activity;
    /**
     * Map view handed to LayerBoundsTask; a zoom tap does nothing until it is set.
     */
    private MapViewCustom mapView;
    /**
     * Anchor for the undo snackbar. Without it, a removal that keeps the file on disk offers no
     * undo.
     */
    private View rootFrameView;
    /**
     * Count badge that onResetBadgerTitle refreshes after the list is added to, removed from or
     * reloaded.
     */
    private BadgerView badgerTitle;
    /**
     * Feeds the attribute list of the properties sheet. It is created together with that sheet and
     * refilled each time the sheet opens.
     */
    private AttributeAdapter attributeAdapter;
    /**
     * Icon factory, created lazily by initIcon when the first ViewHolder is built and reused for
     * every icon after that.
     */
    private IcDrawableCustom icDrawableCustom;

    /* Init object -for- [sheetStyle] */
    private RangeSeekBar rsbZoomLevel;
    private RangeSeekBar rsbLabelSize;
    private SwitchCompat swtZoomLevel;
    private SwitchCompat swtShowPoint;
    private SwitchCompat swtShowPolyline;
    private SwitchCompat swtShowPolygon;
    private SwitchCompat swtShowPointName;
    private SwitchCompat swtShowPolylineName;
    private SwitchCompat swtShowPolygonName;
    private ColorView covStylePoint;
    private ColorView covStylePolylineStroke;
    private ColorView covStylePolygonStroke;
    private ColorView covStylePolygonFill;
    private NumberView nuvStylePointSize;
    private NumberView nuvStylePolylineStrokeWidth;
    private NumberView nuvStylePolygonStrokeWidth;
    private EncodingView envFontEncoding;
    private AppCompatTextView txtPointNameWarning;
    private AppCompatTextView txtPolylineNameWarning;
    private AppCompatTextView txtPolygonNameWarning;
    private ExpansionLayout expansionZoomLayout;
    private ExpansionLayout expansionStylePoint;
    private ExpansionLayout expansionStylePolyline;
    private ExpansionLayout expansionStylePolygon;

    /* Init object - Sheet Style */
    private BottomSheetDialog sheetSetupStyle;
    /* Init object - Sheet Properties */
    private BottomSheetDialog sheetDetailProperties;

    /* Init icon */
    private AppCompatTextView txtListDesc;
    /**
     * Row icons built once by initIcon and shared by every row; icDelete is built only when the
     * first undo snackbar needs it.
     */
    private IconicsDrawable icShow;
    private IconicsDrawable icHide;
    private IconicsDrawable icMove;
    private IconicsDrawable icDelete;
    private IconicsDrawable icSearch;
    private IconicsDrawable icZoomEnable;
    private IconicsDrawable icZoomDisable;
    private IconicsDrawable icMenu;
    /**
     * Title of the properties sheet, set to the file name each time the sheet opens.
     */
    private AppCompatTextView txtSheetDetailTitle;
    /**
     * Receives zoom-to-bounds and search events; both are skipped while it is null.
     */
    private KmlAdapterListener kmlAdapterListener;
    /**
     * onKmlLayerBounds gets a layer's computed bounds together with a zoom range, which is 1 to 24
     * unless the layer's saved style turns on its own range. onKmlLayerSearch gets the item whose
     * search button was tapped.
     */
    public interface KmlAdapterListener{
        void onKmlLayerBounds(MapBounds bounds,int zmin,int zmax);
        void onKmlLayerSearch(KmlItem item);
    }

    /**
     * Uses itemList as the backing list. The ids in the first element of each Pair should be
     * unique, because getUniqueItemId reports them as stable ids.
     */
    public KmlAdapter(ArrayList<Pair<Long, KmlItem>> itemList,
                        int layoutId, int grabHandleId, boolean dragOnLongPress,boolean isInSetting) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        inSetting = isInSetting;
        flagShowOrHideAll = false;
        this.global = new GeoUtility();

        // Stable ids let the drag library follow a row by its Pair id while the row moves, rather
        // than by its position.
        setHasStableIds(true);
        setItemList(itemList);
    }
    /**
     * Display text for a size picker; for example, 15 becomes "15 DP".
     */
    private String getDpFormat(int value){
        return value +" DP";
    }
    /**
     * Scans every pair and keeps the largest non-null id. It returns 0 for an empty list or when
     * every id is null; for ids 3, 7 and null it returns 7. Callers number new items from this
     * value plus one, so new ids never repeat existing ones.
     */
    private long getMaxUniqueItemId(){
        long id = 0;
        int size = getItemCount();
        for (int i = 0;i < size;i++){
            if (getItemList().get(i).first != null){
                if (getItemList().get(i).first > id){
                    id = getItemList().get(i).first;
                }
            }
        }
        return id;
    }
    /**
     * Puts every style-sheet widget back to its default: UNICODE encoding, zoom 12 to 24 with the
     * zoom range off, label size 18, all geometry shown and all names hidden. It reads the sheet
     * fields, so it only works after onSheetSetupStyle has inflated a sheet.
     */
    private void initDefaultStyle(){
        envFontEncoding.setEncoding("UNICODE");
        rsbZoomLevel.setProgress(12, 24);
        swtZoomLevel.setChecked(false);
        rsbLabelSize.setProgress(18);
        swtShowPoint.setChecked(true);
        swtShowPolyline.setChecked(true);
        swtShowPolygon.setChecked(true);
        swtShowPointName.setChecked(false);
        swtShowPolylineName.setChecked(false);
        swtShowPolygonName.setChecked(false);

        // The point size default is fixed at 15, while the stroke widths and colours below come
        // from the import preferences.
        int pointSize = 15;
        nuvStylePointSize.setValue(pointSize);
        nuvStylePointSize.setText(getDpFormat(pointSize));

        // Polyline and polygon stroke widths come from preferences and default to 2, which the
        // picker shows as "2 DP".
        int polylineStrokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_WIDTH", 2);
        nuvStylePolylineStrokeWidth.setValue(polylineStrokeWidth);
        nuvStylePolylineStrokeWidth.setText(getDpFormat(polylineStrokeWidth));

        int polygonStrokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_WIDTH", 2);
        nuvStylePolygonStrokeWidth.setValue(polygonStrokeWidth);
        nuvStylePolygonStrokeWidth.setText(getDpFormat(polygonStrokeWidth));

        // Each colour falls back to an AppPreferences constant when its preference is missing.
        covStylePoint.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POINT_COLOR", AppPreferences.RED_COLOR));
        covStylePolylineStroke.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_COLOR", AppPreferences.ORANGE_COLOR));
        covStylePolygonStroke.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_COLOR", AppPreferences.LIGHT_GREEN_COLOR));
        covStylePolygonFill.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_FILL_COLOR", AppPreferences.TRANSLUCENT_BLUE_COLOR));
    }
    /**
     * Builds each drawable only if it is still null. Every ViewHolder constructor calls this, so
     * the icons are created once, with the first row's context, and every later row reuses them.
     */
    private void initIcon(Context context) {
        if (icDrawableCustom == null){
            icDrawableCustom = new IcDrawableCustom(context);
        }
        if (icShow == null) {
            icShow = icDrawableCustom.IcActionBarBlue(MaterialDesignIconic.Icon.gmi_eye);
        }
        if (icHide == null) {
            icHide = icDrawableCustom.IcActionBar(MaterialDesignIconic.Icon.gmi_eye_off,R.color.secondary_text);
        }
        if (icMove == null) {
            icMove = icDrawableCustom.IcActionBar(CommunityMaterial.Icon.cmd_drag_vertical, R.color.green_500);
        }
        if (icMenu == null) {
            icMenu = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_dots_horizontal);
        }
        if (icZoomEnable == null) {
            icZoomEnable = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_selection);
        }
        if (icZoomDisable == null) {
            icZoomDisable = icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_selection_off, R.color.secondary_text);
        }
        if (icSearch == null){
            icSearch = icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_magnify,R.color.green_500);
        }
    }

    /**
     * Returns true when any non-null item's path equals path ignoring case; for example
     * "/sd/A.kml" matches "/sd/a.KML".
     */
    private boolean isItemAvailable(String path){
        int size = getItemCount();
        KmlItem item;
        for (int i = 0;i < size;i++){
            item = getItemList().get(i).second;
            if (item != null){
                if (item.getPath().toLowerCase().equals(path.toLowerCase())){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * The badge shows the number of pairs, including pairs whose KmlItem is null. Nothing happens
     * until a badge has been supplied.
     */
    private void onResetBadgerTitle(){
        if (badgerTitle != null && mItemList != null){
            badgerTitle.setText(String.valueOf(mItemList.size()));
        }
    }
    /**
     * Builds the properties sheet on first use and keeps it for later calls; each call refills the
     * title and the attribute rows from the given pair.
     */
    private void onSheetDetailProperties(Pair<Long,KmlItem> pair){
        if (activity != null && pair.second != null){
            if (sheetDetailProperties == null){
                View view = View.inflate(activity,R.layout.bs_detail_properties,null);
                global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
                global.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtTitleLabel));
                /* Init component */
                txtSheetDetailTitle = view.findViewById(R.id.txtTitleLabel);
                final AppCompatImageView imgTitleIcon = view.findViewById(R.id.imgTitleIcon);
                imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_card_bulleted_outline));
                // Both the title icon and the close icon dismiss the sheet.
                imgTitleIcon.setOnClickListener(v -> sheetDetailProperties.dismiss());
                final AppCompatImageView imgTitleClose = view.findViewById(R.id.imgTitleClose);
                imgTitleClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
                imgTitleClose.setOnClickListener(v -> sheetDetailProperties.dismiss());
                sheetDetailProperties = new BottomSheetDialog(activity);
                sheetDetailProperties.setContentView(view);
                sheetDetailProperties.setCanceledOnTouchOutside(true);

                // When the sheet is shown, the peek height is set to the full height of its
                // content, so even the collapsed state shows the whole sheet.
                sheetDetailProperties.setOnShowListener(p -> {
                    sheetDetailProperties.getBehavior().setPeekHeight(view.getHeight());
                    sheetDetailProperties.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
                });

                // The adapter starts with no rows; the block below fills them.
                attributeAdapter = new AttributeAdapter(activity, new ArrayList<AttributeItem>());
                ((ListView) view.findViewById(R.id.lvAttributes)).setAdapter(attributeAdapter);
            }
            if (attributeAdapter != null && txtSheetDetailTitle != null){
                File file = new File(pair.second.getPath());
                txtSheetDetailTitle.setText(file.getName());
                ArrayList<AttributeItem> properties = new ArrayList<>();
                properties.add(new AttributeItem(activity.getString(R.string.layer_filename,""),file.getName()));
                properties.add(new AttributeItem(activity.getString(R.string.layer_filepath,""),global.maskStoragePath(pair.second.getPath())));
                // A missing file shows "0 byte" instead of a length read from disk.
                if (file.exists()){
                    properties.add(new AttributeItem(activity.getString(R.string.layer_filesize,""),global.formatFileSize(file.length())));
                }
                else {
                    properties.add(new AttributeItem(activity.getString(R.string.layer_filesize,""),"0 byte"));
                }
                // The projection rows are the same fixed WGS 84 text for every layer.
                properties.add(new AttributeItem(activity.getString(R.string.layer_projection_name,""),"WGS 84 (EPSG:4326)"));
                // The regex matches a space followed by "+", and the replacement writes a newline
                // followed by a literal "+". Each parameter therefore lands on its own line:
                // "+proj=longlat", "+ellps=WGS84", "+datum=WGS84", "+no_defs".
                properties.add(new AttributeItem(activity.getString(R.string.layer_proj4_code,""),"+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs".replaceAll(" \\+","\n\\+")));
                attributeAdapter.setAttributes(properties);
            }

            sheetDetailProperties.show();
        }
    }
    /**
     * Inflates a new style editor for one layer each time it is called. It wires every widget,
     * fills them from the layer's saved style or from the defaults, then shows the sheet. The Done
     * and Restore handlers use storage, so setActivity must have been called first.
     */
    private void onSheetSetupStyle(Pair<Long,KmlItem> pair) {
        if (activity != null && pair.second != null) {
            View view = View.inflate(activity, R.layout.bs_style_kml, null);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

            envFontEncoding = view.findViewById(R.id.envFontEncoding);
            envFontEncoding.setEncoding("UNICODE");
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(envFontEncoding);

            expansionZoomLayout = view.findViewById(R.id.expansionZoomLayout);
            expansionStylePoint = view.findViewById(R.id.expansionStylePoint);
            expansionStylePolyline = view.findViewById(R.id.expansionStylePolyline);
            expansionStylePolygon = view.findViewById(R.id.expansionStylePolygon);

            swtZoomLevel = view.findViewById(R.id.swtZoomLevel);
            // The switch listeners are attached before saved values are loaded. The later
            // setChecked calls therefore also expand or collapse the matching panel whenever they
            // change a switch's state.
            swtZoomLevel.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked) {
                    expansionZoomLayout.expand(true);
                } else {
                    expansionZoomLayout.collapse(true);
                }
            });
            swtShowPoint = view.findViewById(R.id.swtShowPoint);
            swtShowPoint.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked) {
                    expansionStylePoint.expand(true);
                } else {
                    expansionStylePoint.collapse(true);
                }
            });
            swtShowPolyline = view.findViewById(R.id.swtShowPolyline);
            swtShowPolyline.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked) {
                    expansionStylePolyline.expand(true);
                } else {
                    expansionStylePolyline.collapse(true);
                }
            });
            swtShowPolygon = view.findViewById(R.id.swtShowPolygon);
            swtShowPolygon.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked) {
                    expansionStylePolygon.expand(true);
                } else {
                    expansionStylePolygon.collapse(true);
                }
            });

            rsbZoomLevel = view.findViewById(R.id.rsbZoomLevel);
            // Zoom runs from 1 to 24, and the third argument keeps the two thumbs at least 3
            // levels apart.
            rsbZoomLevel.setRange(1, 24, 3);
            rsbZoomLevel.setIndicatorTextDecimalFormat("0");
            rsbZoomLevel.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbZoomLevel.getLeftSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbZoomLevel.getRightSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbZoomLevel.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    // Thumb labels show whole numbers, so a value of 12.0 is labelled "12".
                    view.getLeftSeekBar().setIndicatorText((int) leftValue+"");
                    view.getRightSeekBar().setIndicatorText((int) rightValue+"");
                }
                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

                }
                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

                }
            });
            // A provisional 12 to 24 range that the load step below replaces with saved or default
            // values.
            rsbZoomLevel.setProgress(12, 24);


            rsbLabelSize = view.findViewById(R.id.rsbLabelSize);
            // Label size runs from 8 to 38; only the left thumb is ever read or labelled.
            rsbLabelSize.setRange(8, 38, 0);
            rsbLabelSize.setIndicatorTextDecimalFormat("0");
            rsbLabelSize.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbLabelSize.getLeftSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbLabelSize.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    view.getLeftSeekBar().setIndicatorText((int) leftValue + "");
                }

                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

                }

                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

                }
            });
            rsbLabelSize.setProgress(18);


            txtPointNameWarning = view.findViewById(R.id.txtPointNameWarning);
            txtPolylineNameWarning = view.findViewById(R.id.txtPolylineNameWarning);
            txtPolygonNameWarning = view.findViewById(R.id.txtPolygonNameWarning);
            // Each name warning stays hidden until its switch is turned on; the listeners below
            // show it while the switch is on.
            txtPointNameWarning.setVisibility(View.GONE);
            txtPolylineNameWarning.setVisibility(View.GONE);
            txtPolygonNameWarning.setVisibility(View.GONE);

            swtShowPointName = view.findViewById(R.id.swtShowPointName);
            swtShowPointName.setOnCheckedChangeListener((compoundButton, aBoolean) -> {
                txtPointNameWarning.setVisibility(aBoolean ? View.VISIBLE : View.GONE);
            });
            swtShowPolylineName = view.findViewById(R.id.swtShowPolylineName);
            swtShowPolylineName.setOnCheckedChangeListener((compoundButton, aBoolean) -> {
                txtPolylineNameWarning.setVisibility(aBoolean ? View.VISIBLE : View.GONE);
            });
            swtShowPolygonName = view.findViewById(R.id.swtShowPolygonName);
            swtShowPolygonName.setOnCheckedChangeListener((compoundButton, aBoolean) -> {
                txtPolygonNameWarning.setVisibility(aBoolean ? View.VISIBLE : View.GONE);
            });

            covStylePoint = view.findViewById(R.id.covStylePoint);
            covStylePoint.setTitle(activity.getString(R.string.dialog_color_title));
            covStylePoint.setDesc(activity.getString(R.string.pref_import_point_color));
            covStylePoint.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

            covStylePolylineStroke = view.findViewById(R.id.covStylePolylineStroke);
            covStylePolylineStroke.setTitle(activity.getString(R.string.dialog_color_title));
            covStylePolylineStroke.setDesc(activity.getString(R.string.pref_import_polyline_stroke_color));
            covStylePolylineStroke.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

            covStylePolygonStroke = view.findViewById(R.id.covStylePolygonStroke);
            covStylePolygonStroke.setTitle(activity.getString(R.string.dialog_color_title));
            covStylePolygonStroke.setDesc(activity.getString(R.string.pref_import_polygon_stroke_color));
            covStylePolygonStroke.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

            covStylePolygonFill = view.findViewById(R.id.covStylePolygonFill);
            covStylePolygonFill.setTitle(activity.getString(R.string.dialog_color_title));
            covStylePolygonFill.setDesc(activity.getString(R.string.pref_import_polygon_fill_color));
            covStylePolygonFill.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

            nuvStylePointSize = view.findViewById(R.id.nuvStylePointSize);
            // The point size picker allows 1 to 30, and both stroke pickers below allow 1 to 10.
            // The formatter and the pick listener keep each value shown as "N DP".
            nuvStylePointSize.setMin(1);
            nuvStylePointSize.setMax(30);
            nuvStylePointSize.setTitle(activity.getString(R.string.dialog_picker_title));
            nuvStylePointSize.setDesc(activity.getString(R.string.pref_import_point_size));
            nuvStylePointSize.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_circle_slice_8));
            nuvStylePointSize.setFormatter(value -> getDpFormat(value));
            nuvStylePointSize.setOnPickValueListener((v, value) -> {
                v.setText(getDpFormat(value));
            });
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePointSize);

            nuvStylePolylineStrokeWidth = view.findViewById(R.id.nuvStylePolylineStrokeWidth);
            nuvStylePolylineStrokeWidth.setMin(1);
            nuvStylePolylineStrokeWidth.setMax(10);
            nuvStylePolylineStrokeWidth.setTitle(activity.getString(R.string.dialog_picker_title));
            nuvStylePolylineStrokeWidth.setDesc(activity.getString(R.string.pref_import_polyline_stroke_width));
            nuvStylePolylineStrokeWidth.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
            nuvStylePolylineStrokeWidth.setFormatter(value -> getDpFormat(value));
            nuvStylePolylineStrokeWidth.setOnPickValueListener((v, value) -> {
                v.setText(getDpFormat(value));
            });
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolylineStrokeWidth);

            nuvStylePolygonStrokeWidth = view.findViewById(R.id.nuvStylePolygonStrokeWidth);
            nuvStylePolygonStrokeWidth.setMin(1);
            nuvStylePolygonStrokeWidth.setMax(10);
            nuvStylePolygonStrokeWidth.setTitle(activity.getString(R.string.dialog_picker_title));
            nuvStylePolygonStrokeWidth.setDesc(activity.getString(R.string.pref_import_polygon_stroke_width));
            nuvStylePolygonStrokeWidth.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
            nuvStylePolygonStrokeWidth.setFormatter(value -> getDpFormat(value));
            nuvStylePolygonStrokeWidth.setOnPickValueListener((v, value) -> {
                v.setText(getDpFormat(value));
            });
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolygonStrokeWidth);

            /* Init component */
            AppCompatTextView txtTitle = view.findViewById(R.id.txtTitleLabel);
            // The sheet title is the layer's file name.
            txtTitle.setText(new File(pair.second.getPath()).getName());
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitle);

            AppCompatButton btnRestoreStyle = view.findViewById(R.id.btnRestoreDefaultStyle);
            // Restore resets the widgets and deletes the saved style and cache files, so the layer
            // falls back to its defaults, then raises the refresh flag. The sheet stays open for
            // further edits.
            btnRestoreStyle.setOnClickListener(v -> {
                initDefaultStyle();
                storage.deleteFile(global.styleFilePath(pair.second.getPath()));
                storage.deleteFile(global.cacheFilePath(pair.second.getPath()));
                AppPreferences.refreshImportLayer2 = true;
                Toasty.success(activity, activity.getString(R.string.opt_restore_default_style_msg),Toast.LENGTH_SHORT).show();
            });
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnRestoreStyle);

            final AppCompatImageView imgTitleIcon = view.findViewById(R.id.imgTitleIcon);
            imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_checkerboard));
            final AppCompatImageView imgTitleDone = view.findViewById(R.id.imgTitleDone);
            imgTitleDone.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
            // Done reads every widget into a new LayerStyleIndex, writes it as JSON to the layer's
            // style file and, if the write succeeds, closes the sheet.
            imgTitleDone.setOnClickListener(v -> {
                LayerStyleIndex layerStyleIndex = new LayerStyleIndex();

                // Thumb progress is a float and is truncated to an int zoom level; for example
                // 12.0 becomes 12.
                layerStyleIndex.setMinZoom((int) rsbZoomLevel.getLeftSeekBar().getProgress());
                layerStyleIndex.setMaxZoom((int) rsbZoomLevel.getRightSeekBar().getProgress());
                layerStyleIndex.setZoomRange(swtZoomLevel.isChecked());

                layerStyleIndex.setLabelSize((int) rsbLabelSize.getLeftSeekBar().getProgress());

                layerStyleIndex.setShowPoint(swtShowPoint.isChecked());
                layerStyleIndex.setShowPolyline(swtShowPolyline.isChecked());
                layerStyleIndex.setShowPolygon(swtShowPolygon.isChecked());

                layerStyleIndex.setShowPointName(swtShowPointName.isChecked());
                layerStyleIndex.setShowPolylineName(swtShowPolylineName.isChecked());
                layerStyleIndex.setShowPolygonName(swtShowPolygonName.isChecked());
                // Label names are prepared only when at least one kind of name is shown; otherwise
                // an empty label array is stored.
                if ((swtShowPointName.isChecked() || swtShowPolylineName.isChecked() || swtShowPolygonName.isChecked())){
                    layerStyleIndex.initLabelName();
                }
                else {
                    layerStyleIndex.setLabelArray(new ArrayList<>());
                }
                PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
                // The ColorView int becomes a Carto Color, and the load step reads it back with
                // getARGB.
                pointStyleBuilder.setColor(new Color(covStylePoint.getColorValue()));
                pointStyleBuilder.setSize(nuvStylePointSize.getValue());
                layerStyleIndex.setPointStyle(pointStyleBuilder.buildStyle());

                LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
                lineStyleBuilder.setColor(new Color(covStylePolylineStroke.getColorValue()));
                lineStyleBuilder.setWidth(nuvStylePolylineStrokeWidth.getValue());
                layerStyleIndex.setLineStyle(lineStyleBuilder.buildStyle());

                PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
                polygonStyleBuilder.setColor(new Color(covStylePolygonFill.getColorValue()));
                // The line builder is reused for the polygon outline. The polyline style was
                // already built above, so the new colour and width here only shape the polygon's
                // outline.
                lineStyleBuilder.setColor(new Color(covStylePolygonStroke.getColorValue()));
                lineStyleBuilder.setWidth(nuvStylePolygonStrokeWidth.getValue());
                polygonStyleBuilder.setLineStyle(lineStyleBuilder.buildStyle());
                layerStyleIndex.setPolygonStyle(polygonStyleBuilder.buildStyle());
                layerStyleIndex.setFontEncoding(envFontEncoding.getEncoding());
                // Only after a successful write is the cache removed and refreshImportLayer2 raised, so
                // the map rebuilds with the new style. On failure the sheet stays open and an
                // error toast is shown.
                if (storage.createFile(global.styleFilePath(pair.second.getPath()),layerStyleIndex.toJSON().toString())){
                    storage.deleteFile(global.cacheFilePath(pair.second.getPath()));
                    AppPreferences.refreshImportLayer2 = true;
                    sheetSetupStyle.dismiss();
                }
                else {
                    Toasty.error(activity, activity.getString(R.string.msg_toast_error_write_to_sdcard), Toast.LENGTH_LONG).show();
                }
            });
            // Fills the widgets from the saved style when one is found, and otherwise from the
            // defaults.
            LayerStyleIndex layerStyleIndex = global.loadLayerStyleIndex(pair.second.getPath(),storage);
            if (layerStyleIndex != null){
                // Any exception while the saved values are being applied, such as a missing
                // sub-style, falls back to the defaults; initDefaultStyle overwrites every value
                // set before the failure.
                try {
                    rsbZoomLevel.setProgress(layerStyleIndex.getMinZoom(), layerStyleIndex.getMaxZoom());
                    swtZoomLevel.setChecked(layerStyleIndex.isZoomRange());
                    rsbLabelSize.setProgress(layerStyleIndex.getLabelSize());
                    swtShowPoint.setChecked(layerStyleIndex.isShowPoint());
                    swtShowPolyline.setChecked(layerStyleIndex.isShowPolyline());
                    swtShowPolygon.setChecked(layerStyleIndex.isShowPolygon());
                    swtShowPointName.setChecked(layerStyleIndex.isShowPointName());
                    swtShowPolylineName.setChecked(layerStyleIndex.isShowPolylineName());
                    swtShowPolygonName.setChecked(layerStyleIndex.isShowPolygonName());
                    // Float sizes and widths are cut to int for the number pickers, so a saved
                    // 15.0 shows as "15 DP".
                    nuvStylePointSize.setValue((int) layerStyleIndex.getPointStyle().getSize());
                    nuvStylePointSize.setText(getDpFormat((int) layerStyleIndex.getPointStyle().getSize()));
                    nuvStylePolylineStrokeWidth.setValue((int) layerStyleIndex.getLineStyle().getWidth());
                    nuvStylePolylineStrokeWidth.setText(getDpFormat((int) layerStyleIndex.getLineStyle().getWidth()));
                    nuvStylePolygonStrokeWidth.setValue((int) layerStyleIndex.getPolygonStyle().getLineStyle().getWidth());
                    nuvStylePolygonStrokeWidth.setText(getDpFormat((int) layerStyleIndex.getPolygonStyle().getLineStyle().getWidth()));
                    covStylePoint.setColorValue(layerStyleIndex.getPointStyle().getColor().getARGB());
                    covStylePolylineStroke.setColorValue(layerStyleIndex.getLineStyle().getColor().getARGB());
                    covStylePolygonStroke.setColorValue(layerStyleIndex.getPolygonStyle().getLineStyle().getColor().getARGB());
                    covStylePolygonFill.setColorValue(layerStyleIndex.getPolygonStyle().getColor().getARGB());
                    // A missing encoding keeps the "UNICODE" value set when the widget was first
                    // wired.
                    if (layerStyleIndex.getFontEncoding() != null){
                        envFontEncoding.setEncoding(layerStyleIndex.getFontEncoding());
                    }
                }
                catch (Exception e){
                    initDefaultStyle();
                }
            }
            else {
                initDefaultStyle();
            }

            // A new dialog is made for each call and stored in the field, so the Done handler
            // dismisses the sheet that is currently open.
            sheetSetupStyle = new BottomSheetDialog(activity);
            sheetSetupStyle.setContentView(view);
            sheetSetupStyle.setCanceledOnTouchOutside(true);

            sheetSetupStyle.setOnShowListener(p -> {
                sheetSetupStyle.getBehavior().setPeekHeight(view.getHeight());
                sheetSetupStyle.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            });

            sheetSetupStyle.show();
        }
    }
    /**
     * Asks for confirmation before removing a layer. The dialog's checkbox decides whether the
     * layer's files are also deleted from disk. position is the index where an undo puts the pair
     * back.
     */
    private void removeItem(Pair<Long,KmlItem> pair, int position) {
        if (pair.second != null && activity != null){
            View view = View.inflate(activity,R.layout.item_dialog_confirm,null);
            AppCompatCheckBox chbConfirm = view.findViewById(R.id.chbConfirm);
            chbConfirm.setText(R.string.data_dialog_confirm_delete_file_base);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

            MsDialogCustom msDialogCustom = new MsDialogCustom();
            msDialogCustom.MsBuilder(activity, activity.getString(R.string.confirm_title),
                    activity.getString(R.string.data_dialog_remove_desc, global.maskStoragePath(pair.second.getPath())),
                    R.color.alert_warning, true, false, view)
                    .setNegativeText(R.string.btn_cancel)
                    .onNegative(dialog1 -> {
                        dialog1.dismiss();
                        return null;
                    })
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog1 -> {
                        // The entry is removed, the list is saved and the badge is refreshed at
                        // once, before any files are deleted or any undo is offered.
                        getItemList().remove(pair);
                        saveLayerToPreferences();
                        notifyDataSetChanged();
                        onResetBadgerTitle();
                        String path = pair.second.getPath();
                        // With the checkbox on, the layer file, its bound file and its style file
                        // are each deleted only if they exist, with a media scan after each
                        // successful delete. No undo is offered in this case.
                        if (chbConfirm.isChecked()){
                            File fileCurrent = new File(path);
                            if (fileCurrent.exists()){
                                if (fileCurrent.delete()){
                                    global.scanMediaFile(activity,fileCurrent);
                                }
                            }
                            File fileIdxLabel = new File(global.boundFilePath(path));
                            if (fileIdxLabel.exists()){
                                if (fileIdxLabel.delete()){
                                    global.scanMediaFile(activity,fileIdxLabel);
                                }
                            }
                            File fileIdxStyle = new File(global.styleFilePath(path));
                            if (fileIdxStyle.exists()){
                                if (fileIdxStyle.delete()){
                                    global.scanMediaFile(activity,fileIdxStyle);
                                }
                            }
                        }
                        else if (rootFrameView != null){
                            if (icDelete == null){
                                icDelete = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_delete_sweep);
                            }
                            Snacky.builder()
                                    .setBackgroundColor(activity.getColor(R.color.accent))
                                    .setTextColor(activity.getColor(R.color.white))
                                    .setActionTextColor(activity.getColor(R.color.yellow_500))
                                    .setTextSize(16)
                                    .setTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(activity))
                                    .setText(activity.getString(R.string.geo_delete_notify, new File(path).getName().toUpperCase()))
                                    .setMaxLines(5)
                                    .setActionText(activity.getString(R.string.geo_restore_snacky).toUpperCase())
                                    .setActionTextSize(16)
                                    .setActionTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity))
                                    .setIcon(icDelete)
                                    .setView(rootFrameView)
                                    .setDuration(Snackbar.LENGTH_LONG)
                                    .setActionClickListener(view1 -> {
                                        // Undo puts the same pair back at its old index, saves the
                                        // list again and refreshes the badge.
                                        getItemList().add(position,pair);
                                        saveLayerToPreferences();
                                        notifyDataSetChanged();
                                        onResetBadgerTitle();
                                    })
                                    .build()
                                    .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>(){
                                        @Override
                                        public void onDismissed(Snackbar transientBottomBar,int event){
                                            super.onDismissed(transientBottomBar, event);
                                            // Every dismissal except the undo action saves the
                                            // list once more; the removal itself was already saved
                                            // above.
                                            if (event != DISMISS_EVENT_ACTION){
                                                saveLayerToPreferences();
                                            }
                                        }
                                    })
                                    .show();
                        }
                        dialog1.dismiss();
                        return null;
                    }).show();
        }
    }

    /**
     * Writes every non-null KmlItem, in list order, as a JSON array under KEY_KML_ARRAY_LAYERS. It
     * raises refreshImportLayer2 and shows the empty-list hint only when no items remain.
     */
    final void saveLayerToPreferences(){
        JSONArray arrayCurrent = new JSONArray();
        int size = getItemCount();
        KmlItem item;
        for (int i = 0;i < size;i++){
            item = getItemList().get(i).second;
            if (item != null){
                // Pairs with a null KmlItem are left out, so the stored array can be shorter than
                // the list.
                arrayCurrent.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_KML_ARRAY_LAYERS", arrayCurrent.toString());
        AppPreferences.refreshImportLayer2 = true;
        if (txtListDesc != null){
            // getItemCount counts every pair, including those with a null KmlItem, so the hint
            // follows the size of the list rather than the number of entries stored.
            if (getItemCount() > 0){
                txtListDesc.setVisibility(View.GONE);
            }
            else {
                txtListDesc.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Builds the action sheet for one layer. Style, properties and share appear only when the file
     * exists, while remove is always offered. The ids "1" to "4" pick the handler in the switch
     * below.
     */
    private void showItemActionMenu(Context context, Pair<Long,KmlItem> pair, int position){
        if (pair != null && pair.second != null){
            AsDialogCustom dialogCustom = new AsDialogCustom(context)
                    .setTitle(new File(pair.second.getPath()).getName().toUpperCase(), R.color.secondary_text)
                    .setCancelText(R.string.btn_cancel,R.color.secondary_text)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true);
            File file = new File(pair.second.getPath());
            if (file.exists()){
                dialogCustom.addSheetItem("1",R.string.layer_style,R.color.green_500)
                        .addSheetItem("2",R.string.layer_properties,R.color.accent)
                        .addSheetItem("3",R.string.layer_share,R.color.accent);
            }
            dialogCustom.addSheetItem("4",R.string.layer_remove,R.color.material_orange_500)
                    .setListener((sheetItem, i) -> {
                        switch (sheetItem.getId()) {
                            case "1": {
                                onSheetSetupStyle(pair);
                                break;
                            }
                            case "2": {
                                onSheetDetailProperties(pair);
                                break;
                            }
                            case "3": {
                                onSheetShareData(pair);
                                break;
                            }
                            case "4": {
                                removeItem(pair,position);
                                break;
                            }
                        }
                    })
                    .show();
        }
    }
    private void onSheetShareData(Pair<Long,KmlItem> pair){
        if (activity != null && pair.second != null){
            File file = new File(pair.second.getPath());
            if (file.exists()){
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(activity, file));
                share.setType("*/*");
                activity.startActivity(Intent.createChooser(share, activity.getString(R.string.export_share_msg)));
            }
        }
    }

    /**
     * Replaces the whole list. The list is cleared before getMaxUniqueItemId runs, so it returns 0
     * and the ids start again at 1; three items get 1, 2 and 3. Unlike addFileList, this does not
     * save to preferences.
     */
    public void initKmlItems(ArrayList<KmlItem> importedList){
        mItemList.clear();
        long itemIdNext = getMaxUniqueItemId();
        itemIdNext+=1;
        for (KmlItem item:importedList) {
            mItemList.add(new Pair<>(itemIdNext, item));
            itemIdNext++;
        }
        notifyDataSetChanged();
        onResetBadgerTitle();
    }
    /**
     * Adds each path not already in the list, compared ignoring case, at the top of the list. Each
     * added item is in the list before the next path is checked, so a path repeated within
     * importedList is added only once. Needs storage, so setActivity must be called first.
     */
    public void addFileList(ArrayList<String> importedList) {
        long itemIdNext = getMaxUniqueItemId();
        itemIdNext+=1;
        int total = 0;
        for (String path: importedList) {
            if (!isItemAvailable(path)){
                // Inserting every new item at index 0 puts later paths above earlier ones. With a
                // current largest id of 5, importing a then b gives b with id 7 at the top,
                // followed by a with id 6.
                mItemList.add(0, new Pair<>(itemIdNext, new KmlItem(path)));
                itemIdNext++;
                total += 1;
                // The bound and cache files derived from the new path are deleted, so nothing
                // computed earlier for a file at the same path is reused.
                storage.deleteFile(global.boundFilePath(path));
                storage.deleteFile(global.cacheFilePath(path));
            }
        }
        // The list is saved and the refresh flag raised even when every path was already present;
        // the toast appears only when at least one was added.
        notifyDataSetChanged();
        saveLayerToPreferences();
        onResetBadgerTitle();

        if (activity != null){
            if (total > 0){
                Toasty.success(activity,activity.getString(R.string.layer_added_file_notify, total),Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Empties the list, refreshes the badge and saves an empty array, which also shows the
     * empty-list hint.
     */
    public void removeAllKmlItems(){
        mItemList.clear();
        notifyDataSetChanged();
        onResetBadgerTitle();
        saveLayerToPreferences();
    }
    /**
     * Applies the current flag to every non-null item, saves, then flips the flag for the next
     * call.
     */
    public void toggleShowOrHideAllKml(){
        int size = getItemCount();
        KmlItem item;
        for (int i = 0;i < size;i++){
            item = getItemList().get(i).second;
            if (item != null){
                item.setVisible(flagShowOrHideAll);
            }
        }
        notifyDataSetChanged();
        saveLayerToPreferences();
        flagShowOrHideAll = !flagShowOrHideAll;
    }

    /**
     * Also creates the Storage helper used by addFileList and by the style sheet's Done and
     * Restore handlers.
     */
    public void setActivity(Activity activity){
        this.activity = activity;
        this.storage = new Storage(activity);
    }
    public void setKmlAdapterListener(KmlAdapterListener kmlAdapterListener){
        this.kmlAdapterListener = kmlAdapterListener;
    }
    public void setMapView(MapViewCustom mapView) {
        this.mapView = mapView;
    }
    public void setRootFrameView(View frameView){
        this.rootFrameView = frameView;
    }
    /**
     * Hint view that saveLayerToPreferences shows when the list is empty and hides otherwise.
     */
    public void setTxtListDesc(AppCompatTextView txtListDesc){
        this.txtListDesc = txtListDesc;
    }
    public void setBadgerTitle(BadgerView badgerTitle){
        this.badgerTitle = badgerTitle;
    }

    /**
     * Saves the new order after the drag library has moved the item.
     */
    @Override
    public void changeItemPosition(int fromPosition, int toPosition) {
        super.changeItemPosition(fromPosition, toPosition);
        saveLayerToPreferences();
    }

    /**
     * Returns the Pair's id as the stable id, or 0 when the id is null.
     */
    @Override
    public long getUniqueItemId(int position) {
        if (mItemList.get(position).first != null){
            return mItemList.get(position).first;
        }
        return 0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The base binding runs first so the drag library's per-row state is set before the row
        // content is filled in.
        super.onBindViewHolder(holder, position);
        holder.bindItem(position);
    }

    /**
     * Holds one row's views. bindItem rewires every click listener on each bind, so a recycled row
     * always acts on its current item.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder{
        final View rootView;
        final AppCompatTextView txtName;
        final AppCompatTextView txtPath;
        final AppCompatTextView txtSize;
        final AppCompatImageView imgVisible;
        final AppCompatImageView imgZoom;
        final AppCompatImageView imgMenu;
        final AppCompatImageView imgMove;
        final AppCompatImageView imgIcon;
        final AppCompatImageView imgSearch;

        ViewHolder(View itemView){
            super(itemView, mGrabHandleId, mDragOnLongPress);
            // initIcon runs before any bind, so the shared drawables exist before the first row is
            // drawn.
            initIcon(itemView.getContext());
            rootView = itemView.findViewById(R.id.rootView);
            txtName = itemView.findViewById(R.id.txtName);
            txtPath = itemView.findViewById(R.id.txtPath);
            txtSize = itemView.findViewById(R.id.txtSize);
            imgVisible = itemView.findViewById(R.id.imgVisible);
            imgZoom = itemView.findViewById(R.id.imgZoom);
            imgMenu = itemView.findViewById(R.id.imgMenu);
            imgMove = itemView.findViewById(R.id.imgMove);
            imgIcon = itemView.findViewById(R.id.imgIcon);
            imgSearch = itemView.findViewById(R.id.imgSearch);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(itemView);
        }
        /**
         * Fills a row from the pair at position. Rows whose KmlItem is null, or whose context is
         * null, are left unchanged.
         */
        void bindItem(int position){
            Pair<Long,KmlItem> pair = mItemList.get(position);
            final KmlItem item = pair.second;
            final Context context = itemView.getContext();
            if (item != null && context != null){
                File kmlFileCurrent = new File(item.getPath());
                // The name is upper-cased and the extension removed, so "roads.kmz" is shown as
                // "ROADS".
                txtName.setText(kmlFileCurrent.getName().toUpperCase().replace(".KML","").replace(".KMZ",""));
                if (kmlFileCurrent.exists()){
                    txtPath.setText(global.maskStoragePath(item.getPath()));
                    txtPath.setTextColor(context.getColor(R.color.secondary_text));
                    txtSize.setText(global.formatFileSize(kmlFileCurrent.length()));

                    // The visibility and zoom icons follow the item's visible flag.
                    if (item.isVisible()){
                        imgVisible.setImageDrawable(icShow);
                        imgZoom.setImageDrawable(icZoomEnable);
                    }
                    else {
                        imgVisible.setImageDrawable(icHide);
                        imgZoom.setImageDrawable(icZoomDisable);
                    }

                    imgVisible.setEnabled(true);
                    // Tapping flips the item's visibility, swaps both icons, shows or hides search
                    // (map mode only), enables zoom only while the layer is visible and saves the
                    // list.
                    imgVisible.setOnClickListener(view -> {
                        if (item.isVisible()){
                            item.setVisible(false);
                            imgVisible.setImageDrawable(icHide);
                            imgZoom.setImageDrawable(icZoomDisable);
                            if (!inSetting){
                                imgSearch.setVisibility(View.GONE);
                            }
                        }
                        else {
                            item.setVisible(true);
                            imgVisible.setImageDrawable(icShow);
                            imgZoom.setImageDrawable(icZoomEnable);
                            if (!inSetting){
                                imgSearch.setVisibility(View.VISIBLE);
                            }
                        }
                        imgZoom.setEnabled(item.isVisible());

                        saveLayerToPreferences();
                    });
                    imgZoom.setEnabled(item.isVisible());
                    // Computes the layer's bounds in a LayerBoundsTask with a progress dialog. The
                    // callback picks the zoom range that it passes to the listener.
                    imgZoom.setOnClickListener(view -> {
                        if (activity != null && mapView != null){
                            LayerBoundsTask layerBoundsTask = new LayerBoundsTask(activity.getApplication(),mapView, bounds -> {
                                if (kmlAdapterListener!=null){
                                    int zmin = 1;
                                    int zmax = 24;
                                    LayerStyleIndex layerStyleIndex = global.loadLayerStyleIndex(item.getPath(),storage);
                                    // The layer's own zoom range is used only when its saved style
                                    // has one turned on; otherwise 1 to 24 is passed.
                                    if (layerStyleIndex != null && layerStyleIndex.isZoomRange()){
                                        zmin = layerStyleIndex.getMinZoom();
                                        zmax = layerStyleIndex.getMaxZoom();
                                    }
                                    kmlAdapterListener.onKmlLayerBounds(bounds,zmin,zmax);
                                }
                            });
                            layerBoundsTask.attachProgressDialog(activity);
                            layerBoundsTask.setKmlItem(item);
                            layerBoundsTask.execute();

                            // Zooming to a hidden layer also marks it visible and saves the list.
                            if (!item.isVisible()){
                                item.setVisible(true);
                                saveLayerToPreferences();
                            }
                        }
                    });
                }
                else {
                    // A missing file shows an error path in the danger colour, a size of 0 and
                    // disabled visibility and zoom buttons.
                    txtPath.setText(context.getString(R.string.layer_file_error));
                    txtPath.setTextColor(context.getColor(R.color.alert_danger));
                    txtSize.setText(global.formatFileSize(0));
                    imgVisible.setImageDrawable(icHide);
                    imgVisible.setEnabled(false);
                    imgZoom.setImageDrawable(icZoomDisable);
                    imgZoom.setEnabled(false);
                }
                // Mode-dependent buttons: settings mode shows the icon and the action menu; map
                // mode shows zoom and search, with search visible only while the layer is.
                if (inSetting){
                    imgIcon.setVisibility(View.VISIBLE);
                    imgZoom.setVisibility(View.GONE);
                    imgMenu.setVisibility(View.VISIBLE);
                    imgMenu.setImageDrawable(icMenu);
                    // getAdapterPosition is read at click time, so the position passed on reflects
                    // any drags made since the row was bound.
                    imgMenu.setOnClickListener(view -> showItemActionMenu(context,pair, getAdapterPosition()));
                    imgSearch.setVisibility(View.GONE);
                }
                else {
                    imgZoom.setVisibility(View.VISIBLE);
                    imgMenu.setVisibility(View.GONE);
                    imgIcon.setVisibility(View.GONE);
                    imgSearch.setImageDrawable(icSearch);
                    imgSearch.setOnClickListener(v -> {
                        if (kmlAdapterListener!=null){
                            kmlAdapterListener.onKmlLayerSearch(item);
                        }
                    });
                    if (item.isVisible()){
                        imgSearch.setVisibility(View.VISIBLE);
                    }
                    else {
                        imgSearch.setVisibility(View.GONE);
                    }
                }
                imgMove.setImageDrawable(icMove);

                // Even positions get item_1 and odd positions item_2, so neighbouring rows
                // alternate.
                if (position % 2 == 0){
                    rootView.setBackgroundColor(context.getColor(R.color.item_1));
                }
                else {
                    rootView.setBackgroundColor(context.getColor(R.color.item_2));
                }

                // The row's tag holds its Pair so other code can get the entry from the view.
                itemView.setTag(mItemList.get(position));
            }
        }
    }
}
