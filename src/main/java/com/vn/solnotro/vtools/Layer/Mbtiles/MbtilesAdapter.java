/*
 * Backs a drag-reorderable list of MBTiles layers. Each entry is a pair of a numeric id and an
 * MbtilesItem, and the list is written as a JSON array to preferences after most changes. Rows are
 * bound in one of two modes fixed at construction: a settings mode with a per-row action menu, and
 * a map mode with inline zoom, opacity and search controls that report through
 * MbtilesAdapterListener. The action menu opens bottom sheets for properties and vector style, an
 * opacity dialog, a share chooser and a removal dialog with undo. setActivity must be called
 * before any of these can open, and icons are created by the first view holder.
 */
package com.vn.solnotro.vtools.Layer.Mbtiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.util.Pair;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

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
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Layer.LayerFieldsAdapter;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Attribute.AttributeAdapter;
import com.vn.solnotro.vtools.Utility.Attribute.AttributeItem;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Custom.ColorView;
import com.vn.solnotro.vtools.Utility.Custom.NumberView;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.woxthebox.draglistview.DragItemAdapter;

import de.mateware.snacky.Snacky;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter's mItemList holds the pairs. The Long in each pair serves as the stable RecyclerView
 * id, and the MbtilesItem carries the layer's state. The dialog widgets live in fields so that
 * helpers such as initDefaultStyle and the done handler can read the sheet that onSheetSetupStyle
 * built most recently.
 */
public class MbtilesAdapter extends DragItemAdapter<Pair<Long, MbtilesItem>, MbtilesAdapter.ViewHolder> {
    // Interface
    private MbtilesAdapterListener mbtilesAdapterListener;

    // Layout
    private final int mLayoutId;
    /**
     * View id of the drag handle and the long-press setting, both passed to the base constructor
     * of every ViewHolder.
     */
    private final int mGrabHandleId;
    private final boolean mDragOnLongPress;
    /**
     * Set through setActivity. Every dialog, sheet and share method checks it for null and does
     * nothing without it.
     */
    private Activity activity;
    /**
     * Host view for the undo snackbar after a removal. When it is null, a removal without file
     * deletion shows no undo.
     */
    private View rootFrameView;
    /**
     * Visibility value that the next toggleShowOrHideAllMbtiles call applies. It starts false, so
     * the first call hides every layer.
     */
    private boolean flagShowOrHideAll;
    /**
     * Selects the settings row layout or the map row layout in bindItem, and whether the search
     * button may appear.
     */
    private final boolean inSetting;

    // Sheet Dialog
    private RangeSeekBar rsbLabelSize;
    /**
     * Built once on first use and then reused, whereas sheetSetupStyle is rebuilt each time it
     * opens.
     */
    private BottomSheetDialog sheetDetailProperties;
    private BottomSheetDialog sheetSetupStyle;
    private ExpansionLayout expansionLabelLayout;
    private ExpansionLayout expansionLdlrLayout;
    private ExpansionLayout expansionPolygonLayout;
    private SwitchCompat swtDisplayLabel;
    private SwitchCompat swtStyleLdlr;
    private TagContainerLayout tagFieldLayout;
    private TagContainerLayout tagLabelLayout;
    private AppCompatSpinner spnFieldLdlr;
    private AppCompatTextView txtSheetDetailTitle;
    private BadgerView badgerTitle;
    private AppCompatTextView txtListDesc;
    private AttributeAdapter attributeAdapter;
    /**
     * Pickers and color views of the style sheet. initDefaultStyle and the done button read and
     * write them, so onSheetSetupStyle must bind them first.
     */
    private NumberView nuvStylePointSize, nuvStylePolylineStrokeWidth, nuvStylePolygonStrokeWidth;
    private ColorView covStylePoint, covStylePolylineStroke, covStylePolygonStroke, covStylePolygonFill;

    // Util
    private final GeoUtility global;
    /**
     * Icon factory and cached drawables, filled by initIcon when the first ViewHolder is created
     * and shared by all rows and sheets.
     */
    private IcDrawableCustom icDrawableCustom;
    private IconicsDrawable icMenu, icSearch;
    private IconicsDrawable icShow, icHide, icZoomEnable, icZoomDisable;
    private IconicsDrawable icMove, icDelete;

    /**
     * Stable ids are switched on before the list is set, so RecyclerView keys rows by
     * getUniqueItemId. No badge is set yet, so the badge reset inside setItemList has no effect
     * until setBadgerTitle is called.
     */
    public MbtilesAdapter(ArrayList<Pair<Long, MbtilesItem>> list, int layout_id, int handle_id, boolean drag_on_long_press, boolean in_setting) {
        mLayoutId = layout_id;
        mGrabHandleId = handle_id;
        mDragOnLongPress = drag_on_long_press;
        inSetting = in_setting;
        flagShowOrHideAll = false;
        global = new GeoUtility();
        setHasStableIds(true);
        setItemList(list);
    }

    /**
     * Formats a size for pickers and labels; for example, 15 gives "15 DP".
     */
    private String getDpFormat(int value) {
        return value + " DP";
    }

    /**
     * Resets every style control: label size 18, both switches off, and point size 15. Stroke
     * widths come from the import preferences with a fallback of 2, and colors come from
     * preferences with the AppPreferences defaults as fallbacks. It writes directly into the style
     * sheet fields, so it only works once onSheetSetupStyle has assigned them.
     */
    private void initDefaultStyle() {
        // Label
        rsbLabelSize.setProgress(18);
        // Unchecking the switches also fires their listeners, which collapse the label section and
        // swap the LDLR section for the polygon section.
        swtDisplayLabel.setChecked(false);
        swtStyleLdlr.setChecked(false);
        // Point
        nuvStylePointSize.setValue(15);
        nuvStylePointSize.setText(getDpFormat(15));
        // Line width
        int lineWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_WIDTH", 2);
        nuvStylePolylineStrokeWidth.setValue(lineWidth);
        nuvStylePolylineStrokeWidth.setText(getDpFormat(lineWidth));
        int polygonWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_WIDTH", 2);
        nuvStylePolygonStrokeWidth.setValue(polygonWidth);
        nuvStylePolygonStrokeWidth.setText(getDpFormat(polygonWidth));
        // Color Value
        covStylePoint.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POINT_COLOR", AppPreferences.DEFAULT_IMPORT_POINT_COLOR));
        covStylePolylineStroke.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_COLOR", AppPreferences.DEFAULT_IMPORT_POLYLINE_STROKE_COLOR));
        covStylePolygonStroke.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_COLOR", AppPreferences.DEFAULT_IMPORT_POLYGON_STROKE_COLOR));
        covStylePolygonFill.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_FILL_COLOR", AppPreferences.DEFAULT_IMPORT_POLYGON_FILL_COLOR));
    }

    /**
     * Creates the factory and each drawable only while it is still null, so later view holders
     * reuse the same objects. The sheets also call icDrawableCustom, so they depend on this having
     * run at least once.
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

        if (icZoomEnable == null) {
            icZoomEnable = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_selection);
        }

        if (icZoomDisable == null) {
            icZoomDisable = icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_selection_off, R.color.secondary_text);
        }

        if (icMenu == null) {
            icMenu = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_dots_horizontal);
        }

        if (icMove == null) {
            icMove = icDrawableCustom.IcActionBar(CommunityMaterial.Icon.cmd_drag_vertical, R.color.green_500);
        }

        if (icSearch == null) {
            icSearch = icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_magnify, R.color.green_500);
        }
    }

    /**
     * Reset layer item count in badger
     */
    public void setBadgerTitle(BadgerView badger) {
        // Stores the badge and fills it right away with the current item count. Later updates come
        // from setItemList, removeAllMbtilesItems and the removal of one item or its undo.
        badgerTitle = badger;
        onResetBadgerTitle();
    }

    /**
     * Writes the current count, so three layers show "3". It does nothing until a badge is set, or
     * while the list is null.
     */
    private void onResetBadgerTitle() {
        if (badgerTitle != null && mItemList != null) {
            badgerTitle.setText(String.valueOf(mItemList.size()));
        }
    }

    /**
     * Dialog show mbtiles properties
     */
    private void onSheetDetailProperties(Pair<Long, MbtilesItem> item) {
        // The sheet view and its adapter are created on the first call only. Later calls refresh
        // the title and rows for the chosen item and show the same dialog again.
        if (activity != null && item.second != null) {
            // Create dialog
            if (sheetDetailProperties == null) {
                View sheetDetailLayout = View.inflate(activity, R.layout.bs_detail_properties, null);
                // Applies regular text to the whole sheet, then bold to the title view.
                global.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetDetailLayout);
                global.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetDetailLayout.findViewById(R.id.txtTitleLabel));
                txtSheetDetailTitle = sheetDetailLayout.findViewById(R.id.txtTitleLabel);

                AppCompatImageView imgSheetDetailMenu = sheetDetailLayout.findViewById(R.id.imgTitleIcon);
                imgSheetDetailMenu.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_card_bulleted_outline));
                // Both header icons only close the sheet.
                imgSheetDetailMenu.setOnClickListener(v -> sheetDetailProperties.dismiss());

                AppCompatImageView imgSheetDetailClose = sheetDetailLayout.findViewById(R.id.imgTitleClose);
                imgSheetDetailClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
                imgSheetDetailClose.setOnClickListener(v -> sheetDetailProperties.dismiss());

                sheetDetailProperties = new BottomSheetDialog(activity);
                sheetDetailProperties.setContentView(sheetDetailLayout);
                sheetDetailProperties.setCanceledOnTouchOutside(true);
                // When shown, the peek height is set to the measured content height, so the
                // collapsed state already reveals the whole sheet.
                sheetDetailProperties.setOnShowListener(dialog -> {
                    sheetDetailProperties.getBehavior().setPeekHeight(sheetDetailLayout.getHeight());
                    sheetDetailProperties.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
                });

                // List
                attributeAdapter = new AttributeAdapter(activity, new ArrayList<>());
                ListView listView = sheetDetailLayout.findViewById(R.id.lvAttributes);
                listView.setAdapter(attributeAdapter);
            }

            // Update sheet sheetDetailProperties
            if (attributeAdapter != null && txtSheetDetailTitle != null) {
                txtSheetDetailTitle.setText(item.second.getFileName()); // Filename

                // The row list is rebuilt for every item. Each label resource is read with an
                // empty string as its format argument.
                ArrayList<AttributeItem> attributeItems = new ArrayList<>();
                attributeItems.add(new AttributeItem(activity.getString(R.string.layer_filename, ""), item.second.getFileName())); // MBTiles
                attributeItems.add(new AttributeItem(activity.getString(R.string.layer_name, ""), item.second.getLayerName())); // Layer name
                attributeItems.add(new AttributeItem(activity.getString(R.string.layer_filedesc, ""), item.second.getLayerDescription())); // Description
                // The path passes through global.maskStoragePath before display.
                attributeItems.add(new AttributeItem(activity.getString(R.string.layer_filepath, ""), global.maskStoragePath(item.second.getFilePath()))); // File path

                File file = new File(item.second.getFilePath());
                // A file that does not exist still gets a size row, reading "0 byte" instead of a
                // formatted length.
                if (file.exists()) {
                    attributeItems.add(new AttributeItem(activity.getString(R.string.layer_filesize, ""), global.formatFileSize(file.length())));
                } else {
                    attributeItems.add(new AttributeItem(activity.getString(R.string.layer_filesize, ""), "0 byte"));
                }

                attributeItems.add(new AttributeItem(activity.getString(R.string.layer_format, ""), item.second.getFormat())); // Format
                // A line break follows every comma in the bounds text, so "a,b,c,d" spreads over
                // four lines.
                attributeItems.add(new AttributeItem(activity.getString(R.string.layer_extent_bound, ""), item.second.getMetadataBounds().replaceAll(",", "," + System.lineSeparator()))); // Extent
                attributeItems.add(new AttributeItem(activity.getString(R.string.layer_zoom_levels, ""), item.second.getZoomMin() + " -> " + item.second.getZoomMax())); // Zoom
                attributeItems.add(new AttributeItem(activity.getString(R.string.layer_opacity, ""), item.second.getOpacityLevel() + " %")); // Opacity

                // The status row follows the item's own error flag, not the existence check above.
                if (item.second.isFileError()) {
                    attributeItems.add(new AttributeItem(activity.getString(R.string.layer_status, ""), activity.getString(R.string.layer_file_error)));// File Error
                } else {
                    attributeItems.add(new AttributeItem(activity.getString(R.string.layer_status, ""), "OK")); // File OK
                }
                attributeAdapter.setAttributes(attributeItems);
            }
            sheetDetailProperties.show();
        }
    }

    /**
     * Dialog configure the style of a vector tile layer
     */
    private void onSheetSetupStyle(Pair<Long, MbtilesItem> item) {
        // The style sheet is built only when the item's MbtilesJson has a layer id, a layer type
        // other than UNKNOWN, and a field list. Otherwise the else branch at the end shows a
        // read-error warning.
        if (activity != null && item.second != null) {
            final MbtilesJson mbtilesJson = item.second.getMbtilesJson();
            if (mbtilesJson != null && mbtilesJson.getLayerId() != null && mbtilesJson.getLayerType() != null
                    && mbtilesJson.getLayerType() != LayerStyleIndex.LayerType.UNKNOWN && mbtilesJson.getLayerFields() != null) {
                // A new layout is inflated on every call, and all the control fields are
                // reassigned to views of this new layout.
                View sheetStyleLayout = View.inflate(activity, R.layout.bs_style_mbtiles, null);
                global.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetStyleLayout);

                expansionLabelLayout = sheetStyleLayout.findViewById(R.id.expansionLabelLayout);
                expansionLdlrLayout = sheetStyleLayout.findViewById(R.id.expansionLdlrLayout);
                expansionPolygonLayout = sheetStyleLayout.findViewById(R.id.expansionPolygonLayout);

                // Label switch
                swtDisplayLabel = sheetStyleLayout.findViewById(R.id.swtDisplayLabel);
                // The label section opens and closes with the switch, animated.
                swtDisplayLabel.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        expansionLabelLayout.expand(true);
                    } else {
                        expansionLabelLayout.collapse(true);
                    }
                });
                // LDLR switch
                swtStyleLdlr = sheetStyleLayout.findViewById(R.id.swtStyleLdlr);
                // The LDLR section and the polygon section exclude each other: switching on opens
                // the first and closes the second, and switching off does the reverse.
                swtStyleLdlr.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        expansionLdlrLayout.expand(true);
                        expansionPolygonLayout.collapse(true);
                    } else {
                        expansionLdlrLayout.collapse(true);
                        expansionPolygonLayout.expand(true);
                    }
                });
                // LDLR Spinner
                spnFieldLdlr = sheetStyleLayout.findViewById(R.id.spnFieldLdlr);
                // Lists every layer field and preselects the index chosen by global.findLdlrIndex.
                // A saved style can override this selection further down.
                spnFieldLdlr.setAdapter(new LayerFieldsAdapter(activity, mbtilesJson.getLayerFields()));
                spnFieldLdlr.setSelection(global.findLdlrIndex(mbtilesJson.getLayerFields()));

                // Tag label
                tagLabelLayout = sheetStyleLayout.findViewById(R.id.tagLabelLayout);
                tagLabelLayout.setDragEnable(true);
                tagLabelLayout.setEnableCross(true);
                tagLabelLayout.setBackgroundColor(activity.getColor(R.color.divider_transparent));
                tagLabelLayout.setBorderColor(activity.getColor(R.color.divider));
                tagLabelLayout.setTagBackgroundColor(activity.getColor(R.color.green_500));
                tagLabelLayout.setTagBorderColor(activity.getColor(R.color.green_500));
                tagLabelLayout.setTagTextColor(activity.getColor(R.color.white));
                tagLabelLayout.setCrossColor(activity.getColor(R.color.white));
                tagLabelLayout.setTagTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
                tagLabelLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
                    @Override
                    public void onTagClick(int position, String text) {
                    }

                    @Override
                    public void onTagLongClick(int position, String text) {
                    }

                    @Override
                    public void onSelectedTagDrag(int position, String text) {
                    }

                    @Override
                    public void onTagCrossClick(int position) {
                        // The text is read before the tag is removed, because the position no
                        // longer refers to it afterward.
                        tagFieldLayout.addTag(tagLabelLayout.getTagText(position));
                        tagLabelLayout.removeTag(position);
                    }
                });

                // Tag field
                tagFieldLayout = sheetStyleLayout.findViewById(R.id.tagFieldLayout);
                tagFieldLayout.setDragEnable(true);
                tagFieldLayout.setEnableCross(false);
                tagFieldLayout.setTagTypeface(global.getFontsUtil().getTypefaceRobotoCondensedLight(activity));
                tagFieldLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
                    @Override
                    public void onTagClick(int position, String text) {
                        tagLabelLayout.addTag(text);
                        tagFieldLayout.removeTag(position);
                    }

                    @Override
                    public void onTagLongClick(int position, String text) {
                    }

                    @Override
                    public void onSelectedTagDrag(int position, String text) {
                    }

                    @Override
                    public void onTagCrossClick(int position) {
                    }
                });

                // Warning label
                View txtPerformanceWarningLabel = sheetStyleLayout.findViewById(R.id.txtPerformanceWarningLabel);
                // Both performance warnings stay hidden in this sheet.
                txtPerformanceWarningLabel.setVisibility(View.GONE);
                // Warning ldlr
                View txtPerformanceWarningLdlr = sheetStyleLayout.findViewById(R.id.txtPerformanceWarningLdlr);
                txtPerformanceWarningLdlr.setVisibility(View.GONE);

                // RSB label size
                rsbLabelSize = sheetStyleLayout.findViewById(R.id.rsbLabelSize);
                // Label size runs from 8 to 38 with no minimum gap. The indicator shows the left
                // thumb truncated to a whole number, so 18.6 reads "18".
                rsbLabelSize.setRange(8f, 38f, 0f);
                rsbLabelSize.setIndicatorTextDecimalFormat("0");
                rsbLabelSize.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
                rsbLabelSize.getLeftSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
                rsbLabelSize.setOnRangeChangedListener(new OnRangeChangedListener() {
                    @Override
                    public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                        view.getLeftSeekBar().setIndicatorText(((int) leftValue) + "");
                    }

                    @Override
                    public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                    }

                    @Override
                    public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                    }
                });
                // Default label size, replaced below if a saved style is read.
                rsbLabelSize.setProgress(18f);

                //----------------------------Style Preferences----------------------------//
                View viewStylePoint = sheetStyleLayout.findViewById(R.id.viewStylePoint);
                // All three style groups start hidden. Only the group matching POINT, LINE or
                // POLYGON is then made visible.
                viewStylePoint.setVisibility(View.GONE);
                View viewStylePolyline = sheetStyleLayout.findViewById(R.id.viewStylePolyline);
                viewStylePolyline.setVisibility(View.GONE);
                View viewStylePolygon = sheetStyleLayout.findViewById(R.id.viewStylePolygon);
                viewStylePolygon.setVisibility(View.GONE);
                if (mbtilesJson.getLayerType() != null) {
                    if (mbtilesJson.getLayerType() == LayerStyleIndex.LayerType.POINT) {
                        viewStylePoint.setVisibility(View.VISIBLE);
                    } else if (mbtilesJson.getLayerType() == LayerStyleIndex.LayerType.LINE) {
                        viewStylePolyline.setVisibility(View.VISIBLE);
                    } else if (mbtilesJson.getLayerType() == LayerStyleIndex.LayerType.POLYGON) {
                        viewStylePolygon.setVisibility(View.VISIBLE);
                    }
                }

                // CovStylePoint
                covStylePoint = sheetStyleLayout.findViewById(R.id.covStylePoint);
                covStylePoint.setTitle(activity.getString(R.string.dialog_color_title));
                covStylePoint.setDesc(activity.getString(R.string.pref_import_point_color));
                covStylePoint.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

                // CovStylePolyline
                covStylePolylineStroke = sheetStyleLayout.findViewById(R.id.covStylePolylineStroke);
                covStylePolylineStroke.setTitle(activity.getString(R.string.dialog_color_title));
                covStylePolylineStroke.setDesc(activity.getString(R.string.pref_import_polyline_stroke_color));
                covStylePolylineStroke.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

                // CovStylePolygon
                covStylePolygonStroke = sheetStyleLayout.findViewById(R.id.covStylePolygonStroke);
                covStylePolygonStroke.setTitle(activity.getString(R.string.dialog_color_title));
                covStylePolygonStroke.setDesc(activity.getString(R.string.pref_import_polygon_stroke_color));
                covStylePolygonStroke.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));
                covStylePolygonFill = sheetStyleLayout.findViewById(R.id.covStylePolygonFill);
                covStylePolygonFill.setTitle(activity.getString(R.string.dialog_color_title));
                covStylePolygonFill.setDesc(activity.getString(R.string.pref_import_polygon_fill_color));
                covStylePolygonFill.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

                // NuvStylePointSize
                nuvStylePointSize = sheetStyleLayout.findViewById(R.id.nuvStylePointSize);
                // Point size is limited to 1 through 30. The formatter and the pick listener keep
                // the shown text in the "n DP" form.
                nuvStylePointSize.setMin(1);
                nuvStylePointSize.setMax(30);
                nuvStylePointSize.setTitle(activity.getString(R.string.dialog_picker_title));
                nuvStylePointSize.setDesc(activity.getString(R.string.pref_import_point_size));
                nuvStylePointSize.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_circle_slice_8));
                nuvStylePointSize.setFormatter(MbtilesAdapter.this::getDpFormat);
                nuvStylePointSize.setOnPickValueListener((view, value) -> view.setText(getDpFormat(value)));
                global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePointSize);

                // NuvStylePolylineWidth
                nuvStylePolylineStrokeWidth = sheetStyleLayout.findViewById(R.id.nuvStylePolylineStrokeWidth);
                // Line stroke width, like the polygon outline width below, is limited to 1 through
                // 10.
                nuvStylePolylineStrokeWidth.setMin(1);
                nuvStylePolylineStrokeWidth.setMax(10);
                nuvStylePolylineStrokeWidth.setTitle(activity.getString(R.string.dialog_picker_title));
                nuvStylePolylineStrokeWidth.setDesc(activity.getString(R.string.pref_import_polyline_stroke_width));
                nuvStylePolylineStrokeWidth.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
                nuvStylePolylineStrokeWidth.setFormatter(MbtilesAdapter.this::getDpFormat);
                nuvStylePolylineStrokeWidth.setOnPickValueListener((view, value) -> view.setText(getDpFormat(value)));
                global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolylineStrokeWidth);

                // NuvStylePolygonWidth
                nuvStylePolygonStrokeWidth = sheetStyleLayout.findViewById(R.id.nuvStylePolygonStrokeWidth);
                nuvStylePolygonStrokeWidth.setMin(1);
                nuvStylePolygonStrokeWidth.setMax(10);
                nuvStylePolygonStrokeWidth.setTitle(activity.getString(R.string.dialog_picker_title));
                nuvStylePolygonStrokeWidth.setDesc(activity.getString(R.string.pref_import_polygon_stroke_width));
                nuvStylePolygonStrokeWidth.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
                nuvStylePolygonStrokeWidth.setFormatter(MbtilesAdapter.this::getDpFormat);
                nuvStylePolygonStrokeWidth.setOnPickValueListener((view, value) -> view.setText(getDpFormat(value)));
                global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolygonStrokeWidth);

                // Title show filename
                AppCompatTextView txtTitle = sheetStyleLayout.findViewById(R.id.txtTitleLabel);
                txtTitle.setText(item.second.getFileName());
                global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitle);

                // Default Style
                Button btnRestoreDefaultStyle = sheetStyleLayout.findViewById(R.id.btnRestoreDefaultStyle);
                // Restoring defaults also puts every layer field back into the field list and
                // empties the label list.
                btnRestoreDefaultStyle.setOnClickListener(v -> {
                    initDefaultStyle();
                    tagFieldLayout.setTags(mbtilesJson.getLayerFields());
                    tagLabelLayout.removeAllTags();
                });
                global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnRestoreDefaultStyle);

                // Logo top
                AppCompatImageView imgTitleIcon = sheetStyleLayout.findViewById(R.id.imgTitleIcon);
                imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_checkerboard));

                // Logo right
                AppCompatImageView imgTitleDone = sheetStyleLayout.findViewById(R.id.imgTitleDone);
                imgTitleDone.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
                // Validates the controls, builds a LayerStyleIndex from them and writes it to the
                // item's metadata. The sheet stays open after a validation failure or a failed
                // first write.
                imgTitleDone.setOnClickListener(v -> {
                    // Empty label
                    if (swtDisplayLabel.isChecked() && tagLabelLayout.getTags().size() == 0) {
                        Toasty.warning(activity, activity.getString(R.string.layer_config_style_warning_msg), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ldlr empty field
                    if (swtStyleLdlr.isChecked() && spnFieldLdlr.getAdapter().getCount() == 0) {
                        Toasty.warning(activity, activity.getString(R.string.layer_config_style_warning_msg), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Entity layer style
                    LayerStyleIndex layerStyle = new LayerStyleIndex();

                    // Only this layer's geometry type is flagged as shown. The other two styles
                    // are still built from the controls, but flagged off.
                    layerStyle.setShowPoint(false);
                    layerStyle.setShowPolyline(false);
                    layerStyle.setShowPolygon(false);

                    if (mbtilesJson.getLayerType() != null) {
                        if (mbtilesJson.getLayerType() == LayerStyleIndex.LayerType.POINT) {
                            layerStyle.setShowPoint(true);
                        } else if (mbtilesJson.getLayerType() == LayerStyleIndex.LayerType.LINE) {
                            layerStyle.setShowPolyline(true);
                        } else if (mbtilesJson.getLayerType() == LayerStyleIndex.LayerType.POLYGON) {
                            layerStyle.setShowPolygon(true);
                        }
                    }

                    // Colors are taken as the ARGB ints held by the color views, and sizes as the
                    // picker values.
                    PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
                    pointStyleBuilder.setColor(new Color(covStylePoint.getColorValue()));
                    pointStyleBuilder.setSize(nuvStylePointSize.getValue());
                    layerStyle.setPointStyle(pointStyleBuilder.buildStyle());

                    LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
                    lineStyleBuilder.setColor(new Color(covStylePolylineStroke.getColorValue()));
                    lineStyleBuilder.setWidth(nuvStylePolylineStrokeWidth.getValue());
                    layerStyle.setLineStyle(lineStyleBuilder.buildStyle());

                    // The polygon gets the fill color. The line builder used above is then loaded
                    // with the polygon stroke color and width to build the polygon's outline
                    // style.
                    PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
                    polygonStyleBuilder.setColor(new Color(covStylePolygonFill.getColorValue()));

                    lineStyleBuilder.setColor(new Color(covStylePolygonStroke.getColorValue()));
                    lineStyleBuilder.setWidth(nuvStylePolygonStrokeWidth.getValue());
                    polygonStyleBuilder.setLineStyle(lineStyleBuilder.buildStyle());

                    layerStyle.setPolygonStyle(polygonStyleBuilder.buildStyle());

                    // Display label
                    layerStyle.setDisplayLabel(swtDisplayLabel.isChecked());
                    layerStyle.setLabelArray(tagLabelLayout.getTags());
                    // The left thumb value is cast to int, so 18.9 is stored as 18.
                    layerStyle.setLabelSize((int) rsbLabelSize.getLeftSeekBar().getProgress());

                    // Display ldlr
                    layerStyle.setLdlrStyle(swtStyleLdlr.isChecked());
                    // An empty field list, or no selection, stores an empty field name.
                    if (spnFieldLdlr.getAdapter().getCount() > 0 && spnFieldLdlr.getSelectedItem() != null) {
                        layerStyle.setLdlrField(spnFieldLdlr.getSelectedItem().toString());
                    } else {
                        layerStyle.setLdlrField("");
                    }

                    // Save style to metadata and notify layer change
                    if (item.second.setMetadataVtoolsStyle(layerStyle.toJSON().toString())) {
                        try {
                            String cipher = new MbtilesCrypter().encryptPlainTextWithRandomIV(layerStyle.toCartoStyle(mbtilesJson.getLayerId(), mbtilesJson.getLayerType()));
                            if (item.second.setMetadataCartoStyle(cipher)) {
                                AppPreferences.flagN = true;
                            } else {
                                Toasty.error(activity, activity.getString(R.string.layer_config_style_save_error_msg), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toasty.error(activity, activity.getString(R.string.layer_config_style_save_error_msg), Toast.LENGTH_LONG).show();
                        }
                        // Once the first write has succeeded, the sheet closes even if the second
                        // step failed; that failure only shows an error toast.
                        sheetSetupStyle.dismiss();
                    } else {
                        Toasty.error(activity, activity.getString(R.string.layer_config_style_save_error_msg), Toast.LENGTH_LONG).show();
                    }
                });

                // Get metadata and convert to json
                String metadataConfigStyle = item.second.getMetadataVtoolsStyle();
                if (metadataConfigStyle == null) {
                    initDefaultStyle();
                    tagFieldLayout.setTags(mbtilesJson.getLayerFields());
                    tagLabelLayout.removeAllTags();
                } else {
                    try {
                        LayerStyleIndex layerStyle = new LayerStyleIndex(new JSONObject(metadataConfigStyle));
                        // Sizes and widths are cast to int for the pickers, so a stored width of
                        // 2.5 shows as 2.
                        nuvStylePointSize.setValue((int) layerStyle.getPointStyle().getSize());
                        nuvStylePointSize.setText(getDpFormat((int) layerStyle.getPointStyle().getSize()));
                        nuvStylePolylineStrokeWidth.setValue((int) layerStyle.getLineStyle().getWidth());
                        nuvStylePolylineStrokeWidth.setText(getDpFormat((int) layerStyle.getLineStyle().getWidth()));
                        nuvStylePolygonStrokeWidth.setValue((int) layerStyle.getPolygonStyle().getLineStyle().getWidth());
                        nuvStylePolygonStrokeWidth.setText(getDpFormat((int) layerStyle.getPolygonStyle().getLineStyle().getWidth()));

                        covStylePoint.setColorValue(layerStyle.getPointStyle().getColor().getARGB());
                        covStylePolylineStroke.setColorValue(layerStyle.getLineStyle().getColor().getARGB());
                        covStylePolygonStroke.setColorValue(layerStyle.getPolygonStyle().getLineStyle().getColor().getARGB());
                        covStylePolygonFill.setColorValue(layerStyle.getPolygonStyle().getColor().getARGB());

                        swtDisplayLabel.setChecked(layerStyle.isDisplayLabel());
                        swtStyleLdlr.setChecked(layerStyle.isLdlrStyle());
                        rsbLabelSize.setProgress(layerStyle.getLabelSize());

                        // The saved field name is looked up in the current field list through
                        // global.indexOfString.
                        if (layerStyle.getLdlrField() != null) {
                            spnFieldLdlr.setSelection(global.indexOfString(mbtilesJson.getLayerFields(), layerStyle.getLdlrField()));
                        }

                        // A saved label is kept only if global.containsTrimmed finds it among the
                        // current layer fields. Labels naming fields the layer no longer has are
                        // therefore dropped.
                        if (layerStyle.getLabelArray() != null) {
                            for (String t : layerStyle.getLabelArray()) {
                                if (global.containsTrimmed(t, mbtilesJson.getLayerFields())) {
                                    tagLabelLayout.addTag(t);
                                }
                            }
                        }

                        // Every layer field that global.isNotInList reports as absent from the
                        // labels goes into the field list.
                        List<String> tagOuts = tagLabelLayout.getTags();
                        for (String t : mbtilesJson.getLayerFields()) {
                            if (global.isNotInList(t, tagOuts)) {
                                tagFieldLayout.addTag(t);
                            }
                        }
                    } catch (Exception e) {
                        initDefaultStyle();
                        tagFieldLayout.setTags(mbtilesJson.getLayerFields());
                        tagLabelLayout.removeAllTags();
                    }
                }

                // The dialog is created last, once every control holds its value.
                sheetSetupStyle = new BottomSheetDialog(activity);
                sheetSetupStyle.setContentView(sheetStyleLayout);
                sheetSetupStyle.setCanceledOnTouchOutside(true);
                // When the sheet appears, the expansion states are set without animation to match
                // the LDLR switch as loaded.
                sheetSetupStyle.setOnShowListener(dialog -> {
                    sheetSetupStyle.getBehavior().setPeekHeight(sheetStyleLayout.getHeight());
                    sheetSetupStyle.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
                    if (swtStyleLdlr.isChecked()) {
                        expansionLdlrLayout.expand(false);
                        expansionPolygonLayout.collapse(false);
                    } else {
                        expansionLdlrLayout.collapse(false);
                        expansionPolygonLayout.expand(false);
                    }
                });
                sheetSetupStyle.show();
            } else {
                Toasty.warning(activity, activity.getString(R.string.layer_config_style_read_error_msg), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Share layer file
     */
    private void onSheetShareData(Pair<Long, MbtilesItem> item) {
        // Does nothing if the file no longer exists. Otherwise it sends the file's Uri from
        // GeoUtility.getFileUri through a chooser with a wildcard MIME type.
        if (activity != null && item.second != null) {
            File file = new File(item.second.getFilePath());
            if (file.exists()) {
                Intent servicesIntent = new Intent();
                servicesIntent.setAction(Intent.ACTION_SEND);
                servicesIntent.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(activity, file));
                servicesIntent.setType("*/*");
                activity.startActivity(Intent.createChooser(servicesIntent, activity.getString(R.string.export_share_msg)));
            }
        }
    }

    /**
     * Remove layer item, optionally deleting its file
     */
    private void removeItem(final Pair<Long, MbtilesItem> item, final int itemPosition) {
        // Asks for confirmation, with a checkbox that also deletes the file. On accept, the item
        // leaves the list and preferences at once. With deletion, no undo is offered. Without
        // deletion, an undo snackbar appears when rootFrameView is set.
        if (item.second != null && activity != null) {
            // Create view
            View checkBoxView = View.inflate(activity, R.layout.item_dialog_confirm, null);
            // The checkbox is read only when the user accepts, so ticking it and then cancelling
            // deletes nothing.
            AppCompatCheckBox chbConfirm = checkBoxView.findViewById(R.id.chbConfirm);
            chbConfirm.setText(R.string.data_dialog_confirm_delete_file_base);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(checkBoxView);

            // Create dialog
            new MsDialogCustom()
                    .MsBuilder(activity, activity.getString(R.string.confirm_title), activity.getString(R.string.data_dialog_remove_desc, global.maskStoragePath(item.second.getFilePath())), R.color.alert_warning, true, false, checkBoxView)
                    .setNegativeText(R.string.btn_cancel)
                    .onNegative(materialDialog -> {
                        materialDialog.dismiss();
                        return null;
                    })
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(materialDialog -> {
                        // Removes by equality with the pair rather than by index, so the right
                        // entry goes even if rows moved after the menu opened.
                        getItemList().remove(item);
                        saveLayerToPreferences();
                        notifyDataSetChanged();
                        onResetBadgerTitle();

                        if (chbConfirm.isChecked()) {
                            // Delete file
                            File file = new File(item.second.getFilePath());
                            if (file.exists()) {
                                // A media scan is requested only when the delete actually
                                // succeeds.
                                if (file.delete()) {
                                    // Broadcast
                                    global.scanMediaFile(activity, file);
                                }
                            }
                        } else {
                            // Notify layer
                            if (rootFrameView != null) {
                                // Create drawable
                                if (icDelete == null) {
                                    // The delete icon is created on first use and kept for later
                                    // snackbars.
                                    icDelete = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_delete_sweep);
                                }
                                // Notify
                                Snacky.builder()
                                        .setBackgroundColor(activity.getColor(R.color.accent))
                                        .setTextColor(activity.getColor(R.color.white))
                                        .setActionTextColor(activity.getColor(R.color.yellow_500))
                                        .setTextSize(16)
                                        .setTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(activity))
                                        .setText(activity.getString(R.string.geo_delete_notify, item.second.getFileName().toUpperCase()))
                                        .setMaxLines(5)
                                        .setActionText(activity.getString(R.string.geo_restore_snacky).toUpperCase())
                                        .setActionTextSize(16)
                                        .setActionTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity))
                                        .setIcon(icDelete)
                                        .setView(rootFrameView)
                                        .setDuration(Snackbar.LENGTH_LONG)
                                        .setActionClickListener(view -> {
                                            // Undo reinserts the pair at the position it had when
                                            // the menu opened, then saves and refreshes the count.
                                            getItemList().add(itemPosition, item);
                                            saveLayerToPreferences();
                                            notifyDataSetChanged();
                                            onResetBadgerTitle();
                                        })
                                        .build()
                                        .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                            @Override
                                            public void onDismissed(Snackbar transientBottomBar, int event) {
                                                super.onDismissed(transientBottomBar, event);
                                                // Any dismissal other than tapping undo saves the
                                                // list once more.
                                                if (event != BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION) {
                                                    saveLayerToPreferences();
                                                }
                                            }
                                        })
                                        .show();
                            }
                        }
                        materialDialog.dismiss();
                        return null;
                    })
                    .show();
        }
    }

    /**
     * Apply opacity level to all mbtiles
     */
    private void setOpacityLevelAllMbtiles(int level) {
        // Sets the level on every entry whose MbtilesItem is non-null. The caller refreshes the
        // rows and saves.
        for (int i = 0; i < getItemCount(); i++) {
            MbtilesItem mbtilesItem = getItemList().get(i).second;
            if (mbtilesItem != null) {
                mbtilesItem.setOpacityLevel(level);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void showOpacity(Pair<Long, MbtilesItem> item) {
        // The dialog starts at the item's current level and shows the slider value live, but
        // nothing changes until the user accepts.
        if (activity != null && item.second != null) {
            View opacityCustomView = View.inflate(activity, R.layout.item_mbtiles_opacity, null);
            AppCompatCheckBox chbMbOpacityApplyAll = opacityCustomView.findViewById(R.id.chbMbOpacityApplyAll);
            AppCompatTextView txtHeading = opacityCustomView.findViewById(R.id.txtMbOpacityHeading);
            txtHeading.setText(activity.getString(R.string.layer_setting_desc));
            AppCompatTextView txtMbOpacityLevel = opacityCustomView.findViewById(R.id.txtMbOpacityLevel);
            txtMbOpacityLevel.setText(item.second.getOpacityLevel() + " %");
            AppCompatSeekBar seekBarMbOpacity = opacityCustomView.findViewById(R.id.seekBarMbOpacity);
            seekBarMbOpacity.setProgress(item.second.getOpacityLevel());
            seekBarMbOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the label follows the slider; the item is untouched until accept.
                    txtMbOpacityLevel.setText(progress + " %");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(opacityCustomView);

            // MS
            new MsDialogCustom()
                    .MsBuilder(activity, R.color.alert_primary, true, true, opacityCustomView)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        // Accept applies the slider value to this item, or to every item when the
                        // checkbox is ticked, then refreshes the rows and saves.
                        if (chbMbOpacityApplyAll.isChecked()) {
                            setOpacityLevelAllMbtiles(seekBarMbOpacity.getProgress());
                        } else {
                            item.second.setOpacityLevel(seekBarMbOpacity.getProgress());
                        }
                        notifyDataSetChanged();
                        saveLayerToPreferences();
                        return null;
                    })
                    .show();
        }
    }

    /**
     * Show item menu config style
     */
    private void showItemActionMenu(final Context context, final Pair<Long, MbtilesItem> item, final int currentItemPosition) {
        // Builds an action sheet whose entries are keyed by string ids: 1 style, 2 opacity, 3
        // properties, 4 share and 5 remove.
        if (item != null && item.second != null) {
            AsDialogCustom actionDialog = new AsDialogCustom(context)
                    .setTitle(item.second.getFileName().toUpperCase(), R.color.secondary_text)
                    .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true);
            // Items flagged as file errors are offered only the remove entry.
            if (!item.second.isFileError()) {
                // Style
                actionDialog.addSheetItem("1", R.string.layer_style, R.color.green_500)
                        // MBTiles Opacity
                        .addSheetItem("2", R.string.layer_opacity_setting, R.color.green_500)
                        // Detail
                        .addSheetItem("3", R.string.layer_properties, R.color.accent)
                        // Share
                        .addSheetItem("4", R.string.layer_share, R.color.accent);
            }
            // Remove
            actionDialog.addSheetItem("5", R.string.layer_remove, R.color.material_orange_500)
                    .setListener((sheetItem, which) -> {
                        final String actionValue = sheetItem.getId();
                        switch (actionValue) {
                            case "1":
                                // Style editing is opened only for vector tiles. Other layers get
                                // an alert with a cancel button and a button that opens the
                                // link_mbtiles string in a view intent.
                                if (item.second.isVectorTile()) {
                                    onSheetSetupStyle(item);
                                } else {
                                    if (activity != null) {
                                        new AtNotifyCustom(activity)
                                                .AtBuilder(R.string.alert_title, R.string.layer_style_mbtiles_msg, R.color.alert_primary)
                                                .enableInfiniteDuration(true)
                                                .addButton(activity.getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, btn -> Alerter.hide())
                                                .addButton(activity.getString(R.string.layer_download_tools).toUpperCase(), R.style.AlertButton, btn -> {
                                                    Alerter.hide();
                                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.link_mbtiles))));
                                                })
                                                .show();
                                    }
                                }
                                break;
                            case "2":
                                showOpacity(item);
                                break;
                            case "3":
                                onSheetDetailProperties(item);
                                break;
                            case "4":
                                onSheetShareData(item);
                                break;
                            case "5":
                                removeItem(item, currentItemPosition);
                                break;
                        }
                    })
                    .show();
        }
    }

    @Override
    public void changeItemPosition(int fromPosition, int toPosition) {
        super.changeItemPosition(fromPosition, toPosition);
        saveLayerToPreferences();
    }

    /**
     * Scans for the largest non-null id, starting from 0. Ids 3, null and 7 give 7, and an empty
     * list gives 0.
     */
    public long getMaxUniqueItemId() {
        long maxId = 0;
        for (int i = 0; i < getItemCount(); i++) {
            Long itemId = getItemList().get(i).first;
            if (itemId != null) {
                if (itemId > maxId) {
                    maxId = itemId;
                }
            }
        }
        return maxId;
    }

    @Override
    public long getUniqueItemId(int position) {
        // Entries without an id report 0, so with stable ids switched on, several such entries
        // share that id.
        Long mbtilesId = mItemList.get(position).first;
        if (mbtilesId != null) {
            return mbtilesId;
        }
        return 0;
    }

    /**
     * Compares file paths without regard to case, so "/A/x.mbtiles" matches "/a/X.MBTILES". The
     * argument is lowercased directly, so it must not be null.
     */
    public boolean isItemAvailable(String fileNamePath) {
        for (int i = 0; i < getItemCount(); i++) {
            final MbtilesItem mbtilesItem = getItemList().get(i).second;
            if (mbtilesItem != null && mbtilesItem.getFilePath().toLowerCase().equals(fileNamePath.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove all mbtiles
     */
    public void removeAllMbtilesItems() {
        // The save after clearing writes an empty JSON array and shows the empty-list text.
        mItemList.clear();
        notifyDataSetChanged();
        onResetBadgerTitle();
        saveLayerToPreferences();
    }

    /**
     * Save layer list to preferences
     */
    public void saveLayerToPreferences() {
        // Serializes each non-null MbtilesItem in list order, so the stored order matches the
        // order on screen.
        JSONArray mbtilesJsonArray = new JSONArray();
        for (int i = 0; i < getItemCount(); i++) {
            final MbtilesItem mbtilesItem = getItemList().get(i).second;
            if (mbtilesItem != null) {
                mbtilesJsonArray.put(mbtilesItem.toJSON());
            }
        }
        // On every call, the whole array replaces the previous value under this key.
        PreferencesManager.putString("KEY_MBTILES_ARRAY_LAYERS", mbtilesJsonArray.toString());
        // Flag notify
        AppPreferences.flagN = true;

        // Check and gone textview description list layout
        if (txtListDesc != null) {
            // The empty-list description shows only while there are no rows.
            if (getItemCount() > 0) {
                txtListDesc.setVisibility(View.GONE);
            } else {
                txtListDesc.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Must be called before any dialog, sheet or share action can open.
     */
    public void setActivity(Activity context) {
        activity = context;
    }

    @Override
    public void setItemList(List<Pair<Long, MbtilesItem>> list) {
        // Refreshes the badge after the base class has stored the new list.
        super.setItemList(list);
        // Reset badge title
        onResetBadgerTitle();
    }

    public void setMbtilesAdapterListener(MbtilesAdapterListener listener) {
        mbtilesAdapterListener = listener;
    }

    /**
     * Anchor view for the undo snackbar in removeItem.
     */
    public void setRootFrameView(View rootView) {
        rootFrameView = rootView;
    }

    /**
     * Display textview instead layerlist when os not have layer
     */
    public void setTxtListDesc(AppCompatTextView view) {
        txtListDesc = view;
    }

    /**
     * Button All Mbtiles Show Or Hide
     */
    public void toggleShowOrHideAllMbtiles() {
        // Applies the current flag to every item and then flips it, so calls alternate: the first
        // hides all, the second shows all, and so on.
        for (int i = 0; i < getItemCount(); i++) {
            MbtilesItem mbtilesItem = getItemList().get(i).second;
            if (mbtilesItem != null) {
                mbtilesItem.setLayerVisible(flagShowOrHideAll);
            }
        }
        notifyDataSetChanged();
        saveLayerToPreferences();
        flagShowOrHideAll = !flagShowOrHideAll;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates the row layout given at construction without attaching it to the parent.
        final View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Lets the base drag adapter bind first, then fills in the row contents.
        super.onBindViewHolder(holder, position);
        holder.bindItem(position);
    }

    /**
     * MB item list
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {
        final View rootView;
        final AppCompatImageView imgMbIcon, imgMbMenu;
        final AppCompatImageView imgMbVisible, imgMbZoom, imgMbMove, imgMbSearch;
        final AppCompatSeekBar seekBarOpacity;
        final AppCompatTextView txtMbName, txtMbFormat, txtMbZoomDescription, txtMbOpacityDescription;

        ViewHolder(@NonNull View view) {
            // Passes the grab handle id and long-press setting so that the base class can start
            // drags. initIcon runs here, so bindItem always finds the drawables.
            super(view, mGrabHandleId, mDragOnLongPress);
            initIcon(view.getContext());
            // View
            rootView = view.findViewById(R.id.rootView);
            // Text
            txtMbName = view.findViewById(R.id.txtMbName);
            txtMbZoomDescription = view.findViewById(R.id.txtMbZoomDescription);
            txtMbOpacityDescription = view.findViewById(R.id.txtMbOpacityDescription);
            txtMbFormat = view.findViewById(R.id.txtMbFormat);
            // Image
            imgMbIcon = view.findViewById(R.id.imgMbIcon);
            imgMbVisible = view.findViewById(R.id.imgMbVisible);
            imgMbZoom = view.findViewById(R.id.imgMbZoom);
            imgMbMenu = view.findViewById(R.id.imgMbMenu);
            imgMbMove = view.findViewById(R.id.imgMbMove);
            imgMbSearch = view.findViewById(R.id.imgMbSearch);
            // Seekbar
            seekBarOpacity = view.findViewById(R.id.seekBarOpacity);
            // Apply font
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        }

        void bindItem(int position) {
            final Pair<Long, MbtilesItem> item = mItemList.get(position);
            final MbtilesItem mbtilesItem = item.second;
            final Context context = itemView.getContext();
            // Rows whose item or context is null are left exactly as they were.
            if (mbtilesItem != null && context != null) {
                // Show the mbtiles name
                txtMbName.setText(mbtilesItem.getFileName().toUpperCase().replace(".MBTILES", ""));
                // Show format
                txtMbFormat.setText(context.getString(R.string.layer_format, mbtilesItem.getFormat()));

                // Zoom Description
                if (mbtilesItem.isFileError()) {
                    // Error rows show the error text in both description lines, hide the format,
                    // and disable the visibility and zoom buttons.
                    txtMbZoomDescription.setText(context.getString(R.string.layer_file_error));
                    txtMbZoomDescription.setTextColor(context.getColor(R.color.alert_danger));
                    txtMbOpacityDescription.setText(context.getString(R.string.layer_file_error));
                    txtMbOpacityDescription.setTextColor(context.getColor(R.color.alert_danger));
                    txtMbFormat.setVisibility(View.GONE);
                    imgMbVisible.setEnabled(false);
                    imgMbZoom.setEnabled(false);
                    imgMbZoom.setImageDrawable(icZoomDisable);
                } else {
                    txtMbZoomDescription.setText(context.getString(R.string.layer_zoom_levels, mbtilesItem.getZoomMin() + " -> " + mbtilesItem.getZoomMax()));
                    txtMbZoomDescription.setTextColor(context.getColor(R.color.secondary_text));
                    txtMbOpacityDescription.setText(context.getString(R.string.layer_opacity, mbtilesItem.getOpacityLevel() + " %"));
                    txtMbOpacityDescription.setTextColor(context.getColor(R.color.secondary_text));
                    txtMbFormat.setVisibility(View.VISIBLE);
                    imgMbVisible.setEnabled(true);
                    imgMbZoom.setEnabled(true);
                    imgMbZoom.setImageDrawable(icZoomEnable);
                }

                // Enable / Disable zoom
                if (mbtilesItem.isLayerVisible() && !mbtilesItem.isFileError()) {
                    imgMbVisible.setImageDrawable(icShow);
                    imgMbZoom.setImageDrawable(icZoomEnable);
                    imgMbZoom.setEnabled(true);
                    seekBarOpacity.setEnabled(true);
                } else {
                    imgMbVisible.setImageDrawable(icHide);
                    imgMbZoom.setImageDrawable(icZoomDisable);
                    imgMbZoom.setEnabled(false);
                    seekBarOpacity.setEnabled(false);
                }

                // Show layer or hide layer
                imgMbVisible.setOnClickListener(view -> {
                    // Toggles visibility in place without a full rebind, swaps the icons, and in
                    // map mode shows or hides search for vector tiles. The change is then saved.
                    if (mbtilesItem.isLayerVisible()) {
                        mbtilesItem.setLayerVisible(false);
                        seekBarOpacity.setEnabled(false);
                        imgMbVisible.setImageDrawable(icHide);
                        imgMbZoom.setImageDrawable(icZoomDisable);
                        if (mbtilesItem.isVectorTile() && !inSetting) {
                            imgMbSearch.setVisibility(View.GONE);
                        }
                    } else {
                        mbtilesItem.setLayerVisible(true);
                        seekBarOpacity.setEnabled(true);
                        imgMbVisible.setImageDrawable(icShow);
                        imgMbZoom.setImageDrawable(icZoomEnable);
                        if (mbtilesItem.isVectorTile() && !inSetting) {
                            imgMbSearch.setVisibility(View.VISIBLE);
                        }
                    }
                    // Zoom is enabled to match the new visibility.
                    imgMbZoom.setEnabled(mbtilesItem.isLayerVisible());
                    saveLayerToPreferences();
                });

                // Settings mode shows the icon, the zoom-level text and the action menu, and hides
                // zoom, the opacity slider and search.
                if (inSetting) {
                    // Show format
                    if (!mbtilesItem.isFileError()) {
                        txtMbFormat.setVisibility(View.VISIBLE);
                    }
                    // Show layout when open geo setting
                    imgMbZoom.setVisibility(View.GONE);
                    txtMbZoomDescription.setVisibility(View.VISIBLE);
                    txtMbOpacityDescription.setVisibility(View.GONE);
                    imgMbIcon.setVisibility(View.VISIBLE);
                    imgMbMenu.setVisibility(View.VISIBLE);
                    imgMbMenu.setImageDrawable(icMenu);
                    // The position is read when the menu is clicked, so after drags the menu gets
                    // the row's current position.
                    imgMbMenu.setOnClickListener(v -> showItemActionMenu(context, item, getAdapterPosition()));
                    seekBarOpacity.setVisibility(View.GONE);
                    imgMbSearch.setVisibility(View.GONE);
                } else {
                    txtMbFormat.setVisibility(View.GONE);
                    imgMbMenu.setVisibility(View.GONE);
                    imgMbIcon.setVisibility(View.GONE);
                    txtMbZoomDescription.setVisibility(View.GONE);
                    txtMbOpacityDescription.setVisibility(View.VISIBLE);
                    // Zoom layer
                    imgMbZoom.setVisibility(View.VISIBLE);
                    // Zoom asks the listener to show the layer's extent. If the layer was hidden,
                    // it also marks the layer visible and saves. Without a listener, nothing
                    // happens.
                    imgMbZoom.setOnClickListener(v -> {
                        if (mbtilesAdapterListener != null) {
                            mbtilesAdapterListener.onMbtilesLayerBounds(mbtilesItem.getLayerDataExtent());
                            if (!mbtilesItem.isLayerVisible()) {
                                // Flag true
                                mbtilesItem.setLayerVisible(true);
                                saveLayerToPreferences();
                            }
                        }
                    });
                    // Change opacity layer
                    seekBarOpacity.setVisibility(View.VISIBLE);
                    // The old listener is removed before the progress is set. A recycled row still
                    // carries its previous item's listener, which would otherwise write this level
                    // into that other item.
                    seekBarOpacity.setOnSeekBarChangeListener(null);
                    seekBarOpacity.setProgress(mbtilesItem.getOpacityLevel());
                    seekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // An opacity change applies to the item immediately, while saving
                            // waits until the drag ends.
                            mbtilesItem.setOpacityLevel(progress);
                            txtMbOpacityDescription.setText(context.getString(R.string.layer_opacity, progress + " %"));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            saveLayerToPreferences();
                        }
                    });

                    // Search
                    imgMbSearch.setImageDrawable(icSearch);
                    // Search hands the item to the listener, if one is set.
                    imgMbSearch.setOnClickListener(v -> {
                        if (mbtilesAdapterListener != null) {
                            mbtilesAdapterListener.onMbtilesLayerSearch(mbtilesItem);
                        }
                    });
                    // Search is offered only for vector tile layers that are visible.
                    if (mbtilesItem.isLayerVisible() && mbtilesItem.isVectorTile()) {
                        imgMbSearch.setVisibility(View.VISIBLE);
                    } else {
                        imgMbSearch.setVisibility(View.GONE);
                    }
                }

                // Move layer
                imgMbMove.setImageDrawable(icMove);

                // Background color
                if (position % 2 == 0) {
                    rootView.setBackgroundColor(context.getColor(R.color.item_1));
                } else {
                    rootView.setBackgroundColor(context.getColor(R.color.item_2));
                }
                // Tags the row view with its pair.
                itemView.setTag(mItemList.get(position));
            }
        }
    }

    /**
     * Implemented by the owner of the list to react to the zoom and search buttons shown in map
     * mode.
     */
    public interface MbtilesAdapterListener {
        /**
         * Receives the extent that the item's getLayerDataExtent returns.
         */
        void onMbtilesLayerBounds(MapBounds bounds);

        void onMbtilesLayerSearch(MbtilesItem mbtilesItem);
    }
}
