/*
 * Backs a draggable list of DXF map layers, each held as a pair of a numeric id and a DxfItem, and
 * keeps that list stored as one JSON array in preferences. Binding a row shows the file name,
 * masked path and size, and wires visibility, zoom, search or menu buttons depending on whether
 * the list is in the settings screen. The row menu opens bottom sheets for style setup and file
 * properties, a share chooser, a reprojection callback and a remove dialog with undo. Most edits
 * end in saveLayerToPreferences, which rewrites the stored array and raises the shared refresh
 * flag. setActivity should run before addFileList or any sheet, because it creates the Storage
 * those paths call.
 */
package com.vn.solnotro.vtools.Layer.Dxf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.util.Pair;

import com.carto.core.MapBounds;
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
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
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
 * Items are Pair<Long, DxfItem>. The Long is the id reported by getUniqueItemId with stable ids
 * on, so each id in the list has to be distinct for rows to be tracked correctly across drags.
 */
public class DxfAdapter extends DragItemAdapter<Pair<Long, DxfItem>, DxfAdapter.ViewHolder> {

    /*
     * constant setting value
     * */
    private final int mLayoutId;
    /**
     * View id of the drag handle, handed to each ViewHolder together with the long-press flag
     * below.
     */
    private final int mGrabHandleId;
    private final boolean mDragOnLongPress;
    /**
     * True when the list is shown in the settings screen: rows then show the icon and menu button
     * and hide zoom and search; otherwise zoom and search are shown and the menu is hidden.
     */
    private final boolean inSetting;
    /**
     * One helper shared by all methods for fonts, path masking, file-size text and the derived
     * style, cache, bound and projection file paths of a layer.
     */
    private final GeoUtility global;
    /*
     * major control define var
     * */
    private boolean flagShowOrHideAll;
    /*
     * icon ActionBar
     * */
    private IconicsDrawable icShow;
    /**
     * Row icons are created once by initIcon and shared by every row; icDelete is created lazily
     * the first time the undo snackbar is built.
     */
    private IconicsDrawable icHide;
    private IconicsDrawable icMenu;
    private IconicsDrawable icMove;
    private IconicsDrawable icZoomEnable;
    private IconicsDrawable icZoomDisable;
    private IconicsDrawable icSearch;
    private IconicsDrawable icDelete;
    private IcDrawableCustom icDrawableCustom;
    /*
     * android object design variable
     * */
    private DxfAdapterListener dxfAdapterListener;
    /**
     * Set by setActivity. While it is null, the sheets, share, remove dialog, zoom task and
     * added-file toast all do nothing.
     */
    private Activity activity;
    /**
     * Needed by the zoom button; while null, a zoom click does nothing.
     */
    private MapViewCustom mapView;
    /**
     * Created together with the properties sheet and refilled with new attribute rows on every
     * opening.
     */
    private AttributeAdapter attributeAdapter;
    /**
     * Empty-list message; saveLayerToPreferences shows it only when no rows remain.
     */
    private AppCompatTextView txtListDesc;
    /**
     * Badge showing the number of pairs, reset after add, remove, undo and initDxfItems.
     */
    private BadgerView badgerTitle;
    /**
     * Replaced by a new dialog on each style opening; the Done handler dismisses whichever dialog
     * the field holds at that moment.
     */
    private BottomSheetDialog sheetSetupStyle;
    /**
     * Built once, on the first properties request, and reused afterwards.
     */
    private BottomSheetDialog sheetDetailProperties;
    /**
     * Anchor view for the undo snackbar; when null, removing a layer without deleting its files
     * offers no undo.
     */
    private View rootFrameView;
    /*
     * bottom sheet setup style variable
     * */
    private ExpansionLayout expansionZoomLayout;
    private ExpansionLayout expansionStylePoint;
    private ExpansionLayout expansionStylePolyline;
    private ExpansionLayout expansionStylePolygon;
    private SwitchCompat swtZoomLevel;
    private SwitchCompat swtShowPoint;
    private SwitchCompat swtShowPolyline;
    private SwitchCompat swtShowPolygon;
    private SwitchCompat swtShowPointName;
    private SwitchCompat swtShowPolylineName;
    private SwitchCompat swtShowPolygonName;
    private AppCompatTextView txtPointNameWarning;
    private AppCompatTextView txtPolylineNameWarning;
    private AppCompatTextView txtPolygonNameWarning;
    private RangeSeekBar rsbZoomLevel;
    private RangeSeekBar rsbLabelSize;
    private NumberView nuvStylePointSize;
    private NumberView nuvStylePolylineStrokeWidth;
    private NumberView nuvStylePolygonStrokeWidth;
    private ColorView covStylePoint;
    private ColorView covStylePolylineStroke;
    private ColorView covStylePolygonStroke;
    private ColorView covStylePolygonFill;

    /**
     * Font encoding picked for the layer's labels, saved into the style and restored from it.
     */
    private EncodingView envFontEncoding;
    /**
     * Created in setActivity; used to delete cache, bound and style files and to write the style
     * JSON.
     */
    private Storage storage;
    /**
     * Title of the reused properties sheet, rewritten with the file name on every opening.
     */
    private AppCompatTextView txtSheetDetailTitle;

    /*
     * init dxf adapter variable
     * */
    public DxfAdapter(@NonNull ArrayList<Pair<Long, DxfItem>> list, int layoutId, int grabHandleId, boolean dragOnLongPress, boolean inSetting) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        this.inSetting = inSetting;
        // Starts false, so the first show-or-hide-all call hides every layer.
        flagShowOrHideAll = false;
        global = new GeoUtility();
        // Stable ids let the view track rows by the pair's Long rather than by position while
        // items are dragged.
        setHasStableIds(true);
        setItemList(list);
    }

    /**
     * Text for the number pickers and their labels; for example 15 becomes "15 DP".
     */
    private String getDpFormat(int dpValue) {
        return "" + dpValue + " DP";
    }

    /**
     * Scans all pairs and returns the largest non-null id, or 0 when the list is empty or every id
     * is null. Callers add 1 to get a fresh id: with ids 3 and 7 present it returns 7, so the next
     * new item gets 8.
     */
    private long getMaxUniqueItemId() {
        long maxItemId = 0;
        for (int i = 0; i < getItemCount(); i++) {
            Pair<Long, DxfItem> pair = mItemList.get(i);
            if (pair.first != null) {
                long tempItemId = pair.first;
                if (tempItemId > maxItemId) {
                    maxItemId = tempItemId;
                }
            }
        }
        return maxItemId;
    }

    /**
     * Resets every style control to defaults: Unicode encoding, zoom range 12 to 24 with the
     * switch off, label size 18, all three shape types shown with names hidden, point size 15, and
     * stroke widths and colors from the import preferences. It changes only the controls; stored
     * style and cache files are untouched here.
     */
    private void initDefaultStyle() {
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
        nuvStylePointSize.setValue(15);
        nuvStylePointSize.setText(getDpFormat(15));

        // Stroke widths fall back to 2 when the import preference was never set; the label text is
        // set beside the value so it reads as "2 DP".
        int polylineWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_WIDTH", 2);
        nuvStylePolylineStrokeWidth.setValue(polylineWidth);
        nuvStylePolylineStrokeWidth.setText(getDpFormat(polylineWidth));

        int polygonStroke = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_WIDTH", 2);
        nuvStylePolygonStrokeWidth.setValue(polygonStroke);
        nuvStylePolygonStrokeWidth.setText(getDpFormat(polygonStroke));

        // Each color comes from its import preference, with an AppPreferences constant when that
        // preference is missing.
        covStylePoint.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POINT_COLOR", AppPreferences.RED_COLOR));
        covStylePolylineStroke.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_COLOR", AppPreferences.ORANGE_COLOR));
        covStylePolygonStroke.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_COLOR", AppPreferences.LIGHT_GREEN_COLOR));
        covStylePolygonFill.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_FILL_COLOR", AppPreferences.TRANSLUCENT_BLUE_COLOR));
    }

    /**
     * Creates the shared row icons on the first ViewHolder and skips each one already made, so
     * later holders reuse the same drawables. Disabled states use the secondary text color; drag
     * and search use green.
     */
    private void initIcon(Context context) {
        if (icDrawableCustom == null) {
            icDrawableCustom = new IcDrawableCustom(context);
        }
        if (icShow == null) {
            icShow = icDrawableCustom.IcActionBarBlue(MaterialDesignIconic.Icon.gmi_eye);
        }
        if (icHide == null) {
            icHide = icDrawableCustom.IcActionBar(MaterialDesignIconic.Icon.gmi_eye_off, R.color.secondary_text);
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
        if (icSearch == null) {
            icSearch = icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_magnify, R.color.green_500);
        }
    }

    /**
     * Compares paths case-insensitively, so "/maps/Site.DXF" and "/maps/site.dxf" count as the
     * same layer; pairs whose DxfItem is null are skipped. Returns false on an empty list.
     */
    private boolean isItemAvailable(String dxfPath) {
        for (int i = 0; i < getItemCount(); i++) {
            DxfItem item = mItemList.get(i).second;
            if (item != null) {
                if (item.getPath().toLowerCase().equals(dxfPath.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows the count of pairs in the list, including any whose DxfItem is null.
     */
    private void onResetBadgerTitle() {
        if (badgerTitle != null && mItemList != null) {
            badgerTitle.setText(String.valueOf(mItemList.size()));
        }
    }

    /**
     * Builds the properties sheet once, on first use, and on every call refills its title and
     * attribute rows for the chosen file: name, masked path, size ("0 byte" when the file is
     * missing), and projection name and proj4 text, or "..." for both when no projection is
     * loaded.
     */
    private void onSheetDetailProperties(Pair<Long, DxfItem> pair) {
        if (activity != null && pair.second != null) {
            if (sheetDetailProperties == null) {
                View bsDetailDialog = View.inflate(activity, R.layout.bs_detail_properties, null);
                global.getFontsUtil().applyTypefaceRobotoCondensedRegular(bsDetailDialog);

                /*
                 * header layout
                 * */
                global.getFontsUtil().applyTypefaceRobotoCondensedBold(bsDetailDialog.findViewById(R.id.txtTitleLabel));
                txtSheetDetailTitle = bsDetailDialog.findViewById(R.id.txtTitleLabel);
                AppCompatImageView imgTitleIcon = bsDetailDialog.findViewById(R.id.imgTitleIcon);
                imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_card_bulleted_outline));
                // These listeners read the sheetDetailProperties field, which is assigned a few
                // lines below, and can only fire after the sheet is shown.
                imgTitleIcon.setOnClickListener(v -> {
                    sheetDetailProperties.dismiss();
                });
                AppCompatImageView imgTitleClose = bsDetailDialog.findViewById(R.id.imgTitleClose);
                imgTitleClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
                imgTitleClose.setOnClickListener(v -> {
                    sheetDetailProperties.dismiss();
                });

                /*
                 * content body layout
                 * */
                sheetDetailProperties = new BottomSheetDialog(activity);
                sheetDetailProperties.setContentView(bsDetailDialog);
                sheetDetailProperties.setCanceledOnTouchOutside(true);
                // On show, the peek height is set to the whole content height, so the collapsed
                // state already shows the full sheet.
                sheetDetailProperties.setOnShowListener(dialog -> {
                    sheetDetailProperties.getBehavior().setPeekHeight(bsDetailDialog.getHeight());
                    sheetDetailProperties.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
                });
                attributeAdapter = new AttributeAdapter(activity, new ArrayList<>());
                ListView lvAttributes = bsDetailDialog.findViewById(R.id.lvAttributes);
                lvAttributes.setAdapter(attributeAdapter);
            }
            // Runs on every opening, not only the first, so the rows always describe the file just
            // chosen.
            if (attributeAdapter != null && txtSheetDetailTitle != null) {
                File file = new File(pair.second.getPath());
                txtSheetDetailTitle.setText(file.getName());
                ArrayList<AttributeItem> attributes = new ArrayList<>();
                attributes.add(new AttributeItem(activity.getString(R.string.layer_filename, ""), file.getName()));
                attributes.add(new AttributeItem(activity.getString(R.string.layer_filepath, ""), global.maskStoragePath(pair.second.getPath())));
                if (file.exists()) {
                    attributes.add(new AttributeItem(activity.getString(R.string.layer_filesize, ""), global.formatFileSize(file.length())));
                } else {
                    attributes.add(new AttributeItem(activity.getString(R.string.layer_filesize, ""), "0 byte"));
                }
                /* projection information */
                ProjItem proj4 = global.loadProjItem(pair.second.getPath(), storage);
                if (proj4 != null) {
                    attributes.add(new AttributeItem(activity.getString(R.string.layer_projection_name, ""), proj4.getName()));
                    // Each " +" in the proj4 text becomes a newline, so "+proj=utm +zone=48" shows
                    // as "+proj=utm" and "+zone=48" on two lines.
                    attributes.add(new AttributeItem(activity.getString(R.string.layer_proj4_code, ""), proj4.getProj4().replaceAll(" \\+", "\n\\+")));
                } else {
                    attributes.add(new AttributeItem(activity.getString(R.string.layer_projection_name, ""), "..."));
                    attributes.add(new AttributeItem(activity.getString(R.string.layer_proj4_code, ""), "..."));
                }
                attributeAdapter.setAttributes(attributes);
            }
            // The sheet is shown even when the attribute block was skipped because a view was
            // missing.
            sheetDetailProperties.show();
        }
    }

    /**
     * Inflates a fresh style sheet on every call and rebinds all control fields to it. Listeners
     * are attached before values are loaded, so loading a saved or default style also expands or
     * collapses the matching panels and shows or hides the name warnings.
     */
    private void onSheetSetupStyle(Pair<Long, DxfItem> pair) {
        if (activity != null && pair.second != null) {
            View bsSetupDialog = View.inflate(activity, R.layout.bs_style_dxf, null);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(bsSetupDialog);

            /*
             * init encoding code helper
             * */
            envFontEncoding = bsSetupDialog.findViewById(R.id.envFontEncoding);
            // Unicode is the starting encoding; a stored encoding, when present, replaces it
            // further down.
            envFontEncoding.setEncoding("UNICODE");
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(envFontEncoding);

            /*
             * create initialize common variable
             * */
            expansionZoomLayout = bsSetupDialog.findViewById(R.id.expansionZoomLayout);
            expansionStylePoint = bsSetupDialog.findViewById(R.id.expansionStylePoint);
            expansionStylePolyline = bsSetupDialog.findViewById(R.id.expansionStylePolyline);
            expansionStylePolygon = bsSetupDialog.findViewById(R.id.expansionStylePolygon);

            /*
             * create for show/hide zoom range and shape style controls
             * */
            swtZoomLevel = bsSetupDialog.findViewById(R.id.swtZoomLevel);
            // Each show switch drives its panel: checked expands it with animation, unchecked
            // collapses it, so panel state always follows the switch, including when values are
            // loaded programmatically.
            swtZoomLevel.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    expansionZoomLayout.expand(true);
                } else {
                    expansionZoomLayout.collapse(true);
                }
            });
            swtShowPoint = bsSetupDialog.findViewById(R.id.swtShowPoint);
            swtShowPoint.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    expansionStylePoint.expand(true);
                } else {
                    expansionStylePoint.collapse(true);
                }
            });
            swtShowPolyline = bsSetupDialog.findViewById(R.id.swtShowPolyline);
            swtShowPolyline.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    expansionStylePolyline.expand(true);
                } else {
                    expansionStylePolyline.collapse(true);
                }
            });
            swtShowPolygon = bsSetupDialog.findViewById(R.id.swtShowPolygon);
            swtShowPolygon.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    expansionStylePolygon.expand(true);
                } else {
                    expansionStylePolygon.collapse(true);
                }
            });

            /*
             * create for zoom level value range
             * */
            rsbZoomLevel = bsSetupDialog.findViewById(R.id.rsbZoomLevel);
            // Zoom thumbs span levels 1 to 24 and are kept at least 3 apart; 12 to 24 is the
            // starting range until a saved style or the defaults are applied.
            rsbZoomLevel.setRange(1, 24, 3);
            rsbZoomLevel.setIndicatorTextDecimalFormat("0");
            rsbZoomLevel.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbZoomLevel.getLeftSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbZoomLevel.getRightSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbZoomLevel.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    // Indicators show whole levels, so a thumb at 12.0 reads "12".
                    view.getLeftSeekBar().setIndicatorText("" + (int) leftValue);
                    view.getRightSeekBar().setIndicatorText("" + (int) rightValue);
                }

                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

                }

                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

                }
            });
            rsbZoomLevel.setProgress(12, 24);

            /*
             * create for label size of shape
             * */
            rsbLabelSize = bsSetupDialog.findViewById(R.id.rsbLabelSize);
            // Label size uses a single thumb from 8 to 38, starting at 18.
            rsbLabelSize.setRange(8, 38, 0);
            rsbLabelSize.setIndicatorTextDecimalFormat("0");
            rsbLabelSize.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbLabelSize.getLeftSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbLabelSize.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    view.getLeftSeekBar().setIndicatorText("" + (int) leftValue);
                }

                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

                }

                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

                }
            });
            rsbLabelSize.setProgress(18);
            /*
             * create for show/hide label name
             * */
            txtPointNameWarning = bsSetupDialog.findViewById(R.id.txtPointNameWarning);
            txtPolylineNameWarning = bsSetupDialog.findViewById(R.id.txtPolylineNameWarning);
            txtPolygonNameWarning = bsSetupDialog.findViewById(R.id.txtPolygonNameWarning);
            // Name warnings stay hidden until the matching name switch is turned on.
            txtPointNameWarning.setVisibility(View.GONE);
            txtPolylineNameWarning.setVisibility(View.GONE);
            txtPolygonNameWarning.setVisibility(View.GONE);

            swtShowPointName = bsSetupDialog.findViewById(R.id.swtShowPointName);
            // Turning a name switch on shows its warning text; turning it off hides it again.
            swtShowPointName.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    txtPointNameWarning.setVisibility(View.VISIBLE);
                } else {
                    txtPointNameWarning.setVisibility(View.GONE);
                }
            });
            swtShowPolylineName = bsSetupDialog.findViewById(R.id.swtShowPolylineName);
            swtShowPolylineName.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    txtPolylineNameWarning.setVisibility(View.VISIBLE);
                } else {
                    txtPolylineNameWarning.setVisibility(View.GONE);
                }
            });
            swtShowPolygonName = bsSetupDialog.findViewById(R.id.swtShowPolygonName);
            swtShowPolygonName.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    txtPolygonNameWarning.setVisibility(View.VISIBLE);
                } else {
                    txtPolygonNameWarning.setVisibility(View.GONE);
                }
            });

            /*
             * create color picker style for list item
             * */
            covStylePoint = bsSetupDialog.findViewById(R.id.covStylePoint);
            covStylePoint.setTitle(activity.getString(R.string.dialog_color_title));
            covStylePoint.setDesc(activity.getString(R.string.pref_import_point_color));
            covStylePoint.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));
            covStylePolylineStroke = bsSetupDialog.findViewById(R.id.covStylePolylineStroke);
            covStylePolylineStroke.setTitle(activity.getString(R.string.dialog_color_title));
            covStylePolylineStroke.setDesc(activity.getString(R.string.pref_import_polyline_stroke_color));
            covStylePolylineStroke.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));
            covStylePolygonStroke = bsSetupDialog.findViewById(R.id.covStylePolygonStroke);
            covStylePolygonStroke.setTitle(activity.getString(R.string.dialog_color_title));
            covStylePolygonStroke.setDesc(activity.getString(R.string.pref_import_polygon_stroke_color));
            covStylePolygonStroke.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));
            covStylePolygonFill = bsSetupDialog.findViewById(R.id.covStylePolygonFill);
            covStylePolygonFill.setTitle(activity.getString(R.string.dialog_color_title));
            covStylePolygonFill.setDesc(activity.getString(R.string.pref_import_polygon_fill_color));
            covStylePolygonFill.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

            /*
             * create point, line number picker style for list item
             * */
            nuvStylePointSize = bsSetupDialog.findViewById(R.id.nuvStylePointSize);
            // Point size is limited to 1 to 30; both stroke widths below are limited to 1 to 10.
            nuvStylePointSize.setMin(1);
            nuvStylePointSize.setMax(30);
            nuvStylePointSize.setTitle(activity.getString(R.string.dialog_picker_title));
            nuvStylePointSize.setDesc(activity.getString(R.string.pref_import_point_size));
            nuvStylePointSize.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_circle_slice_8));
            // The formatter and the pick listener both use getDpFormat, so the picker and the
            // shown label use the same "N DP" text.
            nuvStylePointSize.setFormatter(value -> getDpFormat(value));
            nuvStylePointSize.setOnPickValueListener((textView, value) -> {
                textView.setText(getDpFormat(value));
            });
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePointSize);

            nuvStylePolylineStrokeWidth = bsSetupDialog.findViewById(R.id.nuvStylePolylineStrokeWidth);
            nuvStylePolylineStrokeWidth.setMin(1);
            nuvStylePolylineStrokeWidth.setMax(10);
            nuvStylePolylineStrokeWidth.setTitle(activity.getString(R.string.dialog_picker_title));
            nuvStylePolylineStrokeWidth.setDesc(activity.getString(R.string.pref_import_polyline_stroke_width));
            nuvStylePolylineStrokeWidth.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
            nuvStylePolylineStrokeWidth.setFormatter(value -> getDpFormat(value));
            nuvStylePolylineStrokeWidth.setOnPickValueListener((textView, value) -> {
                textView.setText(getDpFormat(value));
            });
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolylineStrokeWidth);

            nuvStylePolygonStrokeWidth = bsSetupDialog.findViewById(R.id.nuvStylePolygonStrokeWidth);
            nuvStylePolygonStrokeWidth.setMin(1);
            nuvStylePolygonStrokeWidth.setMax(10);
            nuvStylePolygonStrokeWidth.setTitle(activity.getString(R.string.dialog_picker_title));
            nuvStylePolygonStrokeWidth.setDesc(activity.getString(R.string.pref_import_polygon_stroke_width));
            nuvStylePolygonStrokeWidth.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
            nuvStylePolygonStrokeWidth.setFormatter(value -> getDpFormat(value));
            nuvStylePolygonStrokeWidth.setOnPickValueListener((textView, value) -> {
                textView.setText(getDpFormat(value));
            });
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolygonStrokeWidth);

            /* set layer title */
            TextView txtTitleLabel = bsSetupDialog.findViewById(R.id.txtTitleLabel);
            // The sheet title is the bare file name taken from the layer path.
            txtTitleLabel.setText(new File(pair.second.getPath()).getName());
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitleLabel);

            /* create restore button */
            Button btnRestoreDefaultStyle = bsSetupDialog.findViewById(R.id.btnRestoreDefaultStyle);
            // Restore resets the controls, deletes this layer's style and cache files and raises
            // the refresh flag. The sheet stays open, so pressing Done afterwards writes the
            // default values back as a new style file.
            btnRestoreDefaultStyle.setOnClickListener(v -> {
                initDefaultStyle();
                // delete dxf style file and cache file
                storage.deleteFile(global.styleFilePath(pair.second.getPath()));
                storage.deleteFile(global.cacheFilePath(pair.second.getPath()));
                AppPreferences.refreshImportLayer4 = true;
                Toasty.success(activity, activity.getString(R.string.opt_restore_default_style_msg), Toast.LENGTH_SHORT).show();
            });
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnRestoreDefaultStyle);

            /*
             * header layout
             * */
            AppCompatImageView imgTitleIcon = bsSetupDialog.findViewById(R.id.imgTitleIcon);
            imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_checkerboard));

            AppCompatImageView imgTitleDone = bsSetupDialog.findViewById(R.id.imgTitleDone);
            imgTitleDone.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
            // Done collects every control into a LayerStyleIndex. Zoom and label values are float
            // thumb progress cast to int, and the min and max zoom are saved even when the zoom
            // switch is off.
            imgTitleDone.setOnClickListener(v -> {
                LayerStyleIndex index = new LayerStyleIndex();
                index.setMinZoom((int) rsbZoomLevel.getLeftSeekBar().getProgress());
                index.setMaxZoom((int) rsbZoomLevel.getRightSeekBar().getProgress());
                index.setZoomRange(swtZoomLevel.isChecked());
                index.setLabelSize((int) rsbLabelSize.getLeftSeekBar().getProgress());
                index.setShowPoint(swtShowPoint.isChecked());
                index.setShowPolyline(swtShowPolyline.isChecked());
                index.setShowPolygon(swtShowPolygon.isChecked());

                index.setShowPointName(swtShowPointName.isChecked());
                index.setShowPolylineName(swtShowPolylineName.isChecked());
                index.setShowPolygonName(swtShowPolygonName.isChecked());
                // Label names are built only when at least one name switch is on; otherwise the
                // label array is set empty.
                if (swtShowPointName.isChecked() || swtShowPolylineName.isChecked() || swtShowPolygonName.isChecked()) {
                    index.initLabelName(); // build label names
                } else {
                    index.setLabelArray(new ArrayList<>()); // clear label names array
                }

                PointStyleBuilder pointStylBuilder = new PointStyleBuilder();
                // Colors are passed as the picker's int value into a Carto Color; point size and
                // line width come straight from the number pickers.
                pointStylBuilder.setColor(new com.carto.graphics.Color(covStylePoint.getColorValue()));
                pointStylBuilder.setSize(nuvStylePointSize.getValue());
                index.setPointStyle(pointStylBuilder.buildStyle());

                LineStyleBuilder polylineStylBuilder = new LineStyleBuilder();
                polylineStylBuilder.setColor(new com.carto.graphics.Color(covStylePolylineStroke.getColorValue()));
                polylineStylBuilder.setWidth(nuvStylePolylineStrokeWidth.getValue());
                index.setLineStyle(polylineStylBuilder.buildStyle());

                // The polygon fill uses the fill color, and its outline is built by setting the
                // line builder to the polygon stroke color and width after the polyline style was
                // already built from it.
                PolygonStyleBuilder polygonStylBuilder = new PolygonStyleBuilder();
                polygonStylBuilder.setColor(new com.carto.graphics.Color(covStylePolygonFill.getColorValue()));
                polylineStylBuilder.setColor(new com.carto.graphics.Color(covStylePolygonStroke.getColorValue()));
                polylineStylBuilder.setWidth(nuvStylePolygonStrokeWidth.getValue());
                polygonStylBuilder.setLineStyle(polylineStylBuilder.buildStyle());
                index.setPolygonStyle(polygonStylBuilder.buildStyle());
                index.setFontEncoding(envFontEncoding.getEncoding());
                // Writes the style JSON to the layer's style file. Only on success is the render
                // cache deleted, the refresh flag raised and the sheet closed; on failure an error
                // toast is shown and the sheet stays open.
                if (storage.createFile(global.styleFilePath(pair.second.getPath()), index.toJSON().toString())) {
                    storage.deleteFile(global.cacheFilePath(pair.second.getPath()));
                    AppPreferences.refreshImportLayer4 = true;
                    sheetSetupStyle.dismiss();
                } else {
                    Toasty.error(activity, activity.getString(R.string.msg_toast_error_write_to_sdcard), Toast.LENGTH_LONG).show();
                }
            });

            // Applies any saved style to the controls. An exception while reading it resets every
            // control to defaults, replacing any values already applied before the failure.
            LayerStyleIndex index = global.loadLayerStyleIndex(pair.second.getPath(), storage);
            if (index != null) {
                try {
                    rsbZoomLevel.setProgress(index.getMinZoom(), index.getMaxZoom());
                    swtZoomLevel.setChecked(index.isZoomRange());
                    rsbLabelSize.setProgress(index.getLabelSize());
                    swtShowPoint.setChecked(index.isShowPoint());
                    swtShowPolyline.setChecked(index.isShowPolyline());
                    swtShowPolygon.setChecked(index.isShowPolygon());
                    swtShowPointName.setChecked(index.isShowPointName());
                    swtShowPolylineName.setChecked(index.isShowPolylineName());
                    swtShowPolygonName.setChecked(index.isShowPolygonName());
                    nuvStylePointSize.setValue((int) index.getPointStyle().getSize());
                    nuvStylePointSize.setText(getDpFormat((int) index.getPointStyle().getSize()));
                    nuvStylePolylineStrokeWidth.setValue((int) index.getLineStyle().getWidth());
                    nuvStylePolylineStrokeWidth.setText(getDpFormat((int) index.getLineStyle().getWidth()));
                    nuvStylePolygonStrokeWidth.setValue((int) index.getPolygonStyle().getLineStyle().getWidth());
                    nuvStylePolygonStrokeWidth.setText(getDpFormat((int) index.getPolygonStyle().getLineStyle().getWidth()));
                    covStylePoint.setColorValue(index.getPointStyle().getColor().getARGB());
                    covStylePolylineStroke.setColorValue(index.getLineStyle().getColor().getARGB());
                    covStylePolygonStroke.setColorValue(index.getPolygonStyle().getLineStyle().getColor().getARGB());
                    covStylePolygonFill.setColorValue(index.getPolygonStyle().getColor().getARGB());
                    // A stored null encoding leaves the Unicode value set when the sheet was
                    // inflated.
                    if (index.getFontEncoding() != null) {
                        envFontEncoding.setEncoding(index.getFontEncoding());
                    }
                } catch (Exception ex) {
                    initDefaultStyle();
                }
            } else {
                initDefaultStyle();
            }

            /*
             * content body layout
             * */
            sheetSetupStyle = new BottomSheetDialog(activity);
            sheetSetupStyle.setContentView(bsSetupDialog);
            sheetSetupStyle.setCanceledOnTouchOutside(true);
            // Same peek handling as the properties sheet: on show the full content height is
            // visible in the collapsed state.
            sheetSetupStyle.setOnShowListener(dialog -> {
                sheetSetupStyle.getBehavior().setPeekHeight(bsSetupDialog.getHeight());
                sheetSetupStyle.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            sheetSetupStyle.show();
        }
    }

    /**
     * Shares the layer file through the system chooser, using a file Uri from GeoUtility and a
     * wildcard MIME type; nothing happens when the file no longer exists.
     */
    private void onSheetShareData(Pair<Long, DxfItem> pair) {
        if (activity != null && pair.second != null) {
            File shareFile = new File(pair.second.getPath());
            if (shareFile.exists()) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(activity, shareFile));
                share.setType("*/*");
                activity.startActivity(Intent.createChooser(share, activity.getString(R.string.export_share_msg)));
            }
        }
    }

    /**
     * Asks for confirmation with a checkbox. Accepting removes the pair and saves at once. With
     * the box checked, the DXF and its bound, style and projection files are deleted, and each
     * successful delete is passed to a media scan. Otherwise the files stay and an undo snackbar
     * can put the pair back.
     */
    private void removeItem(Pair<Long, DxfItem> pair, int position) {
        if (pair.second != null && activity != null) {
            View removePlusView = View.inflate(activity, R.layout.item_dialog_confirm, null);
            AppCompatCheckBox confirmBox = removePlusView.findViewById(R.id.chbConfirm);
            confirmBox.setText(R.string.data_dialog_confirm_delete_file_base);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(removePlusView);

            new MsDialogCustom().MsBuilder(
                    activity,
                    activity.getString(R.string.confirm_title),
                    activity.getString(R.string.data_dialog_remove_desc, global.maskStoragePath(pair.second.getPath())),
                    R.color.alert_warning,
                    true,
                    false,
                    removePlusView
            ).setNegativeText(R.string.btn_cancel).onNegative(materialDialog -> {
                // dismiss dialog
                materialDialog.dismiss();
                return null;
            }).setPositiveText(R.string.btn_accept).onPositive(materialDialog -> {
                // Removal is by the pair object, not by index, so it matches the item that opened
                // the menu even if rows moved.
                getItemList().remove(pair);
                saveLayerToPreferences();
                notifyDataSetChanged();
                onResetBadgerTitle();
                String filePath = pair.second.getPath();
                // Each file is deleted only if it exists, and a media scan follows only a delete
                // that returned true.
                if (confirmBox.isChecked()) {
                    File originFile = new File(filePath);
                    if (originFile.exists()) {
                        if (originFile.delete()) {
                            global.scanMediaFile(activity, originFile);
                        }
                    }
                    File boundFile = new File(global.boundFilePath(filePath));
                    if (boundFile.exists()) {
                        if (boundFile.delete()) {
                            global.scanMediaFile(activity, boundFile);
                        }
                    }
                    File styleFile = new File(global.styleFilePath(filePath));
                    if (styleFile.exists()) {
                        if (styleFile.delete()) {
                            global.scanMediaFile(activity, styleFile);
                        }
                    }
                    File proj4File = new File(global.proj4FilePath(filePath));
                    if (proj4File.exists()) {
                        if (proj4File.delete()) {
                            global.scanMediaFile(activity, proj4File);
                        }
                    }
                } else {
                    // Without a root view no snackbar is built, and the removal stands with the
                    // files kept on disk.
                    if (rootFrameView != null) {
                        if (icDelete == null) {
                            icDelete = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_delete_sweep);
                        }
                        Snacky.Builder builder = Snacky.builder()
                                .setBackgroundColor(activity.getColor(R.color.accent))
                                .setTextColor(activity.getColor(R.color.white))
                                .setActionTextColor(activity.getColor(R.color.yellow_500))
                                .setTextSize(16)
                                .setTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(activity))
                                .setText(activity.getString(R.string.geo_delete_notify, new File(filePath).getName().toUpperCase()))
                                .setMaxLines(5)
                                .setActionText(activity.getString(R.string.geo_restore_snacky).toUpperCase())
                                .setActionTextSize(16)
                                .setActionTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity))
                                .setIcon(icDelete)
                                .setView(rootFrameView)
                                .setDuration(Snackbar.LENGTH_LONG)
                                .setActionClickListener(view -> {
                                    // Undo inserts the pair back at the position captured when the
                                    // menu was opened, then saves, refreshes the rows and resets
                                    // the badge.
                                    getItemList().add(position, pair);
                                    saveLayerToPreferences();
                                    notifyDataSetChanged();
                                    onResetBadgerTitle();
                                });
                        builder.build().addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                            @Override
                            public void onDismissed(Snackbar transientBottomBar, int event) {
                                super.onDismissed(transientBottomBar, event);
                                // Every dismissal other than the undo action saves once more;
                                // after undo the list was already saved inside the action handler.
                                if (event != BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION) {
                                    saveLayerToPreferences();
                                }
                            }
                        }).show();
                    }
                }
                // dismiss dialog
                materialDialog.dismiss();
                return null;
            }).show();
        }
    }

    /**
     * Serializes every non-null item, in current list order, into one JSON array under a single
     * preferences key, so the order from dragging is what gets stored. It also raises the shared
     * refresh flag and shows the empty-list text only when the list has no rows.
     */
    final void saveLayerToPreferences() {
        JSONArray dxfArray = new JSONArray();
        for (int i = 0; i < getItemCount(); i++) {
            DxfItem dxfItem = getItemList().get(i).second;
            if (dxfItem != null) {
                dxfArray.put(dxfItem.toJSON());
            }
        }
        PreferencesManager.putString("KEY_DXF_ARRAY_LAYERS", dxfArray.toString());
        AppPreferences.refreshImportLayer4 = true;
        if (txtListDesc != null) {
            if (getItemCount() > 0) {
                txtListDesc.setVisibility(View.GONE);
            } else {
                txtListDesc.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Style, reprojection, properties and share are offered only when the layer file exists;
     * remove is always offered. The string ids "1" to "5" map to indexes 0 to 4, and any other id
     * maps to -1 and does nothing.
     */
    private void showItemActionMenu(Context context, Pair<Long, DxfItem> pair, int position) {
        if (pair != null && pair.second != null) {
            AsDialogCustom asBuilder = new AsDialogCustom(context)
                    .setTitle(new File(pair.second.getPath()).getName().toUpperCase(), R.color.secondary_text)
                    .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true);
            /*
             * add normal action menu
             * */
            if (new File(pair.second.getPath()).exists()) {
                asBuilder.addSheetItem("1", R.string.layer_style, R.color.green_500)
                        .addSheetItem("2", R.string.layer_reprojection, R.color.green_500)
                        .addSheetItem("3", R.string.layer_properties, R.color.accent)
                        .addSheetItem("4", R.string.layer_share, R.color.accent);
            }
            /*
             * add remove action menu
             * */
            asBuilder.addSheetItem("5", R.string.layer_remove, R.color.material_orange_500).setListener((sheetItem, sheetIndex) -> {
                int index;
                switch (sheetItem.getId()) {
                    case "1":
                        index = 0;
                        break;
                    case "2":
                        index = 1;
                        break;
                    case "3":
                        index = 2;
                        break;
                    case "4":
                        index = 3;
                        break;
                    case "5":
                        index = 4;
                        break;
                    default:
                        index = -1;
                        break;
                }
                switch (index) {
                    case 0:
                        onSheetSetupStyle(pair);
                        break;
                    case 1:
                        // Reprojection is handed to the host through the listener; with no
                        // listener set the choice is ignored.
                        if (dxfAdapterListener != null)
                            dxfAdapterListener.onDxfLayerReprojection(pair.second);
                        break;
                    case 2:
                        onSheetDetailProperties(pair);
                        break;
                    case 3:
                        onSheetShareData(pair);
                        break;
                    case 4:
                        removeItem(pair, position);
                        break;
                }
            }).show();
        }
    }

    /**
     * Callbacks to the hosting screen: reproject an item, move the map to a layer's bounds within
     * zoom limits, and search within a layer.
     */
    public interface DxfAdapterListener {
        void onDxfLayerReprojection(DxfItem proj4);

        /**
         * mMin and mMax are 1 and 24 unless the layer's saved style has its zoom range switched
         * on, in which case the style's min and max are passed.
         */
        void onDxfLayerBounds(MapBounds bounds, int mMin, int mMax);

        void onDxfLayerSearch(DxfItem item);
    }

    /**
     * Row holder whose drag handle and long-press mode come from the adapter's settings; it also
     * reads the adapter's shared icons and helper.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {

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

        /**
         * initIcon runs before any bind, so the shared icons are ready when bindItem assigns them.
         */
        ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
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
         * Fills the row for the pair at this position and wires its buttons. A pair with a null
         * DxfItem leaves the recycled row exactly as it was.
         */
        void bindItem(int position) {
            Pair<Long, DxfItem> pair = getItemList().get(position);
            DxfItem item = pair.second;
            Context context = itemView.getContext();
            // check item exist and context
            if (item != null && context != null) {
                File file = new File(item.getPath());
                // The shown name is the file name upper-cased with ".DXF" removed, so "roads.dxf"
                // becomes "ROADS".
                txtName.setText(file.getName().toUpperCase().replace(".DXF", ""));
                // An existing file shows its masked path, size and current visibility; zoom is
                // enabled only while the layer is visible.
                if (file.exists()) {
                    txtPath.setText(global.maskStoragePath(item.getPath()));
                    txtPath.setTextColor(context.getColor(R.color.secondary_text));
                    txtSize.setText(global.formatFileSize(file.length()));
                    if (item.isVisible()) {
                        imgVisible.setImageDrawable(icShow);
                        imgZoom.setImageDrawable(icZoomEnable);
                    } else {
                        imgVisible.setImageDrawable(icHide);
                        imgZoom.setImageDrawable(icZoomDisable);
                    }
                    imgVisible.setEnabled(true);
                    // Toggles visibility, swaps the eye and zoom icons, shows or hides search
                    // outside settings, keeps zoom enabled only while visible, then saves.
                    imgVisible.setOnClickListener(v -> {
                        // update view
                        if (item.isVisible()) {
                            item.setVisible(false);
                            imgVisible.setImageDrawable(icHide);
                            imgZoom.setImageDrawable(icZoomDisable);
                            if (!inSetting) {
                                imgSearch.setVisibility(View.GONE);
                            }
                        } else {
                            item.setVisible(true);
                            imgVisible.setImageDrawable(icShow);
                            imgZoom.setImageDrawable(icZoomEnable);
                            if (!inSetting) {
                                imgSearch.setVisibility(View.VISIBLE);
                            }
                        }
                        imgZoom.setEnabled(item.isVisible());
                        // save to preference
                        saveLayerToPreferences();
                    });
                    imgZoom.setEnabled(item.isVisible());
                    // Starts a bounds task for this layer with a progress dialog; its callback
                    // reads the saved style to pick the zoom limits passed to the listener.
                    imgZoom.setOnClickListener(v -> {
                        if (activity != null && mapView != null) {
                            LayerBoundsTask zoomTask = new LayerBoundsTask(activity.getApplication(), mapView, bounds -> {
                                if (dxfAdapterListener != null) {
                                    int min = 1;
                                    int max = 24;
                                    LayerStyleIndex index = global.loadLayerStyleIndex(item.getPath(), storage);
                                    if (index != null) {
                                        if (index.isZoomRange()) {
                                            min = index.getMinZoom();
                                            max = index.getMaxZoom();
                                        }
                                    }
                                    dxfAdapterListener.onDxfLayerBounds(bounds, min, max);
                                }
                            });
                            zoomTask.attachProgressDialog(activity);
                            zoomTask.setDxfItem(item);
                            zoomTask.execute();
                            // Zooming to a hidden layer also switches it visible and saves that
                            // choice.
                            if (!item.isVisible()) {
                                item.setVisible(true);
                                saveLayerToPreferences();
                            }
                        }
                    });
                } else {
                    // A missing file shows the error text in red, size 0, and disables both the
                    // visibility and zoom buttons.
                    txtPath.setText(context.getString(R.string.layer_file_error));
                    txtPath.setTextColor(context.getColor(R.color.alert_danger));
                    txtSize.setText(global.formatFileSize(0));
                    imgVisible.setImageDrawable(icHide);
                    imgVisible.setEnabled(false);
                    imgZoom.setImageDrawable(icZoomDisable);
                    imgZoom.setEnabled(false);
                }
                /*
                 * config button in setting and main activity
                 * */
                if (inSetting) {
                    // In settings the menu replaces zoom and search; outside settings search
                    // follows the item's visibility.
                    imgIcon.setVisibility(View.VISIBLE);
                    imgZoom.setVisibility(View.GONE);
                    imgMenu.setVisibility(View.VISIBLE);
                    imgMenu.setImageDrawable(icMenu);
                    imgMenu.setOnClickListener(v -> {
                        // The position is read at click time, so it reflects any drag made since
                        // the row was bound.
                        showItemActionMenu(context, pair, getAdapterPosition());
                    });
                    imgSearch.setVisibility(View.GONE);
                } else {
                    imgZoom.setVisibility(View.VISIBLE);
                    imgMenu.setVisibility(View.GONE);
                    imgIcon.setVisibility(View.GONE);
                    imgSearch.setImageDrawable(icSearch);
                    imgSearch.setOnClickListener(v -> {
                        if (dxfAdapterListener != null) {
                            dxfAdapterListener.onDxfLayerSearch(item);
                        }
                    });
                    if (item.isVisible()) {
                        imgSearch.setVisibility(View.VISIBLE);
                    } else {
                        imgSearch.setVisibility(View.GONE);
                    }
                }
                imgMove.setImageDrawable(icMove);
                // Rows alternate backgrounds by even and odd position.
                if (position % 2 == 0) {
                    rootView.setBackgroundColor(context.getColor(R.color.item_1));
                } else {
                    rootView.setBackgroundColor(context.getColor(R.color.item_2));
                }
                // The row's tag holds the pair for this position.
                itemView.setTag(mItemList.get(position));
            }
        }

    }

    /*
     * dragging adapter function
     * */
    @Override
    public void changeItemPosition(int fromPosition, int toPosition) {
        // After a drag move the new order is saved, so the stored array follows the list on
        // screen.
        super.changeItemPosition(fromPosition, toPosition);
        saveLayerToPreferences();
    }

    @Override
    public long getUniqueItemId(int position) {
        // A pair with a null id reports 0.
        Pair<Long, DxfItem> pair = mItemList.get(position);
        if (pair.first != null) {
            return pair.first;
        } else {
            return 0;
        }
    }

    @NonNull
    @Override
    public DxfAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DxfAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DxfAdapter.ViewHolder holder, final int position) {
        // The parent bind runs first for drag handling, then the row is filled.
        super.onBindViewHolder(holder, position);
        holder.bindItem(position);
    }

    /*
     * common adapter function
     * */
    public void addFileList(ArrayList<String> files) {
        // Adds each path not already listed, case-insensitively, at the top of the list with a new
        // id. With a highest id of 7 and two new files, they get 8 and 9, and the later file ends
        // up first since each is inserted at index 0. Stale bound and cache files of added paths
        // are deleted.
        int count = 0;
        long lastId = getMaxUniqueItemId() + 1;
        for (String file : files) {
            if (!isItemAvailable(file)) {
                mItemList.add(0, new Pair<>(lastId, new DxfItem(file)));
                count++;
                lastId++;
                // Bound and cache files are deleted so an added layer is measured and rendered
                // afresh.
                storage.deleteFile(global.boundFilePath(file));
                storage.deleteFile(global.cacheFilePath(file));
            }
        }
        notifyDataSetChanged();
        saveLayerToPreferences();
        onResetBadgerTitle();
        if (activity != null) {
            // The success toast appears only when at least one new file was added; duplicates
            // alone produce no message.
            if (count > 0) {
                Toasty.success(activity, activity.getString(R.string.layer_added_file_notify, count), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces the list with the given items. Clearing first makes getMaxUniqueItemId return 0, so
     * ids restart at 1 and follow the input order. Unlike other edits, this does not save to
     * preferences.
     */
    public void initDxfItems(ArrayList<DxfItem> items) {
        mItemList.clear();
        long lastId = getMaxUniqueItemId() + 1;
        for (DxfItem item : items) {
            mItemList.add(new Pair<>(lastId, item));
            lastId++;
        }
        notifyDataSetChanged();
        onResetBadgerTitle();
    }

    /**
     * Empties the list, refreshes rows and badge, and saves an empty array, which also shows the
     * empty-list text.
     */
    public void removeAllDxfItems() {
        mItemList.clear();
        notifyDataSetChanged();
        onResetBadgerTitle();
        saveLayerToPreferences();
    }

    /**
     * Sets every item to the current flag value, saves, then flips the flag, so calls alternate
     * between hide all and show all whatever each item's state was before.
     */
    public void toggleShowOrHideAllDxf() {
        for (int i = 0; i < getItemCount(); i++) {
            DxfItem dxfItem = getItemList().get(i).second;
            if (dxfItem != null) {
                dxfItem.setVisible(flagShowOrHideAll);
            }
        }
        notifyDataSetChanged();
        saveLayerToPreferences();
        flagShowOrHideAll = !flagShowOrHideAll;
    }

    /*
     * set adapter function
     * */
    public void setActivity(Activity activity) {
        // The Storage is created from the same activity, so style, cache and bound file work
        // depends on this call.
        this.activity = activity;
        this.storage = new Storage(activity);
    }

    public void setMapView(MapViewCustom mapView) {
        this.mapView = mapView;
    }

    public void setBadgerTitle(BadgerView badgerTitle) {
        this.badgerTitle = badgerTitle;
    }

    public void setDxfAdapterListener(DxfAdapter.DxfAdapterListener listener) {
        this.dxfAdapterListener = listener;
    }

    public void setTxtListDesc(AppCompatTextView txtListDesc) {
        this.txtListDesc = txtListDesc;
    }

    public void setRootFrameView(View rootFrameView) {
        this.rootFrameView = rootFrameView;
    }

}
