/*
 * Shows and edits a user-ordered list of imported layer files in a drag-and-drop RecyclerView,
 * where each element pairs a stable Long id with a GtpItem holding a file path and a visibility
 * flag. Rows show the file name, masked path and size, with a visibility toggle, and then either a
 * zoom and search pair or an action menu, depending on the inSetting flag. The action menu opens
 * bottom sheets for style, properties and sharing, hands reprojection to the listener, or removes
 * the layer. Every change to the list or to visibility is written to preferences as a JSON array
 * and raises AppPreferences.refreshImportLayer8 so the map side rebuilds. Storage is created only
 * in setActivity, so that call must come before adding files, zooming or any sheet action; the
 * listener, map view, badge, root frame and empty-list text are optional hooks set through their
 * setters.
 */
package com.vn.solnotro.vtools.Layer.Gtp;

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
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Layer.LayerStyleIndex;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Attribute.AttributeAdapter;
import com.vn.solnotro.vtools.Utility.Attribute.AttributeItem;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Custom.ColorView;
import com.vn.solnotro.vtools.Utility.Custom.NumberView;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.task.LayerBoundsTask;
import com.vn.solnotro.vtools.Utility.task.SqliteColumnNamesTask;
import com.woxthebox.draglistview.DragItemAdapter;

import de.mateware.snacky.Snacky;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Each list element is a Pair whose first value is the stable id returned by getUniqueItemId and
 * whose second value is the layer item; either value may be null, and most methods skip pairs
 * whose item is null.
 */
public class GtpAdapter extends DragItemAdapter<Pair<Long, GtpItem>, GtpAdapter.ViewHolder> {

    /**
     * The layout id, grab handle id and long-press flag are fixed at construction; every
     * ViewHolder passes the last two to the DragItemAdapter.ViewHolder constructor.
     */
    private final int mLayoutId;
    private final int mGrabHandleId;
    private final boolean mDragOnLongPress;
    /**
     * When true, rows show an icon and an action menu; when false, they show zoom and search
     * buttons instead, and search is visible only for visible layers.
     */
    private final boolean inSetting;
    /**
     * The visibility applied to every item on the next toggleShowOrHideAllGtp call, which then
     * inverts it; because it starts false, the first toggle hides all layers.
     */
    private boolean flagShowOrHideAll;
    private final GeoUtility global;
    /**
     * Null until setActivity; the sheet, share, remove and toast paths check it and do nothing
     * without it.
     */
    private Activity activity;
    private GtpAdapterListener gtpAdapterListener;
    private MapViewCustom mapView;
    /**
     * Optional badge that onResetBadgerTitle sets to the current item count.
     */
    private BadgerView badgerTitle;
    private IcDrawableCustom icDrawableCustom;
    private Storage storage;
    /**
     * Drawables created once by initIcon and shared by every row, so binding never rebuilds them;
     * icDelete is built on first use in the remove undo bar.
     */
    private IconicsDrawable icShow, icHide, icDelete, icMove, icMenu;
    private IconicsDrawable icZoomEnable, icZoomDisable, icSearch;
    /**
     * Parent view for the undo snackbar in removeItem; when it is null, removal without file
     * deletion shows no undo bar.
     */
    private View rootFrameView;
    /**
     * Built on the first properties request and reused afterwards, so its header and list views
     * are created once and only the attribute list is refilled.
     */
    private BottomSheetDialog sheetDetailProperties;
    private ExpansionLayout expansionZoomLayout, expansionLabelLayout;
    private AppCompatTextView txtListDesc, txtSheetDetailTitle;
    private AttributeAdapter attributeAdapter;
    /**
     * Callbacks the host implements for actions the adapter cannot perform on its own map and
     * screens.
     */
    public interface GtpAdapterListener {
        /**
         * Receives the bounds computed by LayerBoundsTask and a zoom range, which is 1 to 24
         * unless the layer's saved style enables its own zoom range.
         */
        void onGtpLayerBounds(MapBounds layerBounds, int minZoom, int maxZoom);
        void onGtpLayerSearch(GtpItem gtpItem);
        void onGtpLayerReprojection(GtpItem gtpItem);
    }

    /**
     * The given list becomes the adapter's item list directly; callers should give each pair a
     * distinct id, because stable ids are enabled here.
     */
    public GtpAdapter(ArrayList<Pair<Long, GtpItem>> list, int layoutId, int grabHandleId, boolean dragOnLongPress, boolean isSetting) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        inSetting = isSetting;
        flagShowOrHideAll = false;
        global = new GeoUtility();

        // Stable ids make RecyclerView key rows by getUniqueItemId, which lets drag animations
        // follow an item rather than a position.
        setHasStableIds(true);
        setItemList(list);
    }
    /**
     * Formats a stroke width for display, for example 3 becomes "3 DP".
     */
    private String getDpFormat(int number) {
        return number + " DP";
    }
    /**
     * Scans every pair for the largest non-null id, giving 0 for an empty list; callers start new
     * ids at this value plus one, so ids 1, 4 and 2 lead to the next id being 5.
     */
    private long getMaxUniqueItemId() {
        long maxId = 0;
        for (int i = 0; i < getItemCount(); i++) {
            Pair<Long, GtpItem> item = getItemList().get(i);
            if (item.first != null) {
                long itemId = item.first;
                if (itemId > maxId) {
                    maxId = itemId;
                }
            }
        }
        return maxId;
    }
    /**
     * These style widgets are reassigned each time onSheetSetupStyle inflates a new sheet, so
     * initDefaultStyle and the done handler always act on the sheet most recently opened.
     */
    private TagContainerLayout tagLabelLayout, tagFieldLayout;
    private SwitchCompat swtZoomLevel, swtDisplayLabel;
    private RangeSeekBar rsbZoomLevel, rsbLabelSize;
    private ColorView covStylePolygonStroke, covStylePolygonFill;
    private NumberView nuvStylePolygonStrokeWidth;
    private BottomSheetDialog sheetSetupStyle;
    /**
     * Resets the style sheet widgets to defaults: a 12 to 24 zoom range that is switched off,
     * label size 18 with labels off, and polygon stroke width and colours read from the import
     * preferences. It needs onSheetSetupStyle to have assigned the widgets first.
     */
    private void initDefaultStyle() {
        rsbZoomLevel.setProgress(12, 24);
        swtZoomLevel.setChecked(false);
        rsbLabelSize.setProgress(18);
        swtDisplayLabel.setChecked(false);
        // A preference that was never set falls back to a stroke width of 2, which is displayed as
        // "2 DP".
        int strokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_WIDTH", 2);
        nuvStylePolygonStrokeWidth.setValue(strokeWidth);
        nuvStylePolygonStrokeWidth.setText(getDpFormat(strokeWidth));
        covStylePolygonStroke.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_COLOR", AppPreferences.LIGHT_GREEN_COLOR));
        covStylePolygonFill.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_FILL_COLOR", AppPreferences.TRANSLUCENT_BLUE_COLOR));
    }
    /**
     * Runs from every ViewHolder constructor, but the null checks mean only the first call builds
     * the drawables. The sheets and undo bar also use icDrawableCustom, and they are opened only
     * from row views, by which point it exists.
     */
    private void initIcon(@NonNull Context context) {
        if (icDrawableCustom == null) icDrawableCustom = new IcDrawableCustom(context);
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
     * Compares paths without regard to case, so "/maps/Roads.gtp" matches "/MAPS/roads.GTP";
     * addFileList uses this to skip files already in the list.
     */
    private boolean isItemAvailable(@NonNull String filePath) {
        for (int i = 0; i < getItemCount(); i++) {
            GtpItem item = getItemList().get(i).second;
            if (item != null) {
                if (item.getPath().toLowerCase().equals(filePath.toLowerCase())) return true;
            }
        }
        return false;
    }
    /**
     * Call after every insert or removal so the badge count matches mItemList.
     */
    private void onResetBadgerTitle() {
        if (badgerTitle != null) {
            if (mItemList != null) {
                badgerTitle.setText(String.valueOf(mItemList.size()));
            }
        }
    }
    /**
     * Shows a sheet listing the layer's file name, masked path, size and projection. A missing
     * file reports "0 byte", and a missing projection shows "..." for both projection fields.
     */
    private void onSheetDetailProperties(Pair<Long, GtpItem> itemPair) {
        if (activity == null) return;
        if (itemPair.second == null) return;

        // The sheet and its views are created only once; later calls fall through to the binding
        // step below.
        if (sheetDetailProperties == null) {
            View view = View.inflate(activity, R.layout.bs_detail_properties, null);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtTitleLabel));

            txtSheetDetailTitle = view.findViewById(R.id.txtTitleLabel);

            //init header of bottom sheet
            AppCompatImageView imgIcon = view.findViewById(R.id.imgTitleIcon);
            imgIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_card_bulleted_outline));
            AppCompatImageView imgClose = view.findViewById(R.id.imgTitleClose);
            imgClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
            // The lambda reads the field when it is clicked, and by then the dialog has been
            // assigned.
            imgClose.setOnClickListener(v -> sheetDetailProperties.dismiss());

            sheetDetailProperties = new BottomSheetDialog(activity);
            sheetDetailProperties.setContentView(view);
            sheetDetailProperties.setCanceledOnTouchOutside(true);
            // Setting the peek height to the full content height makes the collapsed state show
            // the whole sheet instead of a partial peek.
            sheetDetailProperties.setOnShowListener(dialog -> {
                sheetDetailProperties.getBehavior().setPeekHeight(view.getHeight());
                sheetDetailProperties.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            });

            //init list view of gtp attributes
            attributeAdapter = new AttributeAdapter(activity, new ArrayList<>());
            ListView listView = view.findViewById(R.id.lvAttributes);
            listView.setAdapter(attributeAdapter);
            listView.setNestedScrollingEnabled(true);
        }
        //bind to view
        if (attributeAdapter != null && txtSheetDetailTitle != null) {
            File layerFile = new File(itemPair.second.getPath());
            txtSheetDetailTitle.setText(layerFile.getName());

            //list of attributes
            ArrayList<AttributeItem> attributeItems = new ArrayList<>();
            // item file name
            attributeItems.add(new AttributeItem(activity.getString(R.string.layer_filename,""), layerFile.getName()));
            // item file path
            attributeItems.add(new AttributeItem(activity.getString(R.string.layer_filepath, ""), global.maskStoragePath(itemPair.second.getPath())));
            // item file size
            if (layerFile.exists()) {
                attributeItems.add(new AttributeItem(activity.getString(R.string.layer_filesize, ""), global.formatFileSize(layerFile.length())));
            } else {
                attributeItems.add(new AttributeItem(activity.getString(R.string.layer_filesize,""), "0 byte"));
            }
            //item projection
            ProjItem projItem = global.loadProjItem(itemPair.second.getPath(), storage);
            if (projItem != null) {
                attributeItems.add(new AttributeItem(activity.getString(R.string.layer_projection_name, ""), projItem.getName()));
                // Puts each parameter on its own line by turning every " +" into a newline plus
                // "+", so "+proj=utm +zone=48" becomes "+proj=utm" then "+zone=48" on the next
                // line.
                String proj4Code = projItem.getProj4().replaceAll(" \\+", "\n\\+");
                attributeItems.add(new AttributeItem(activity.getString(R.string.layer_proj4_code, ""), proj4Code));
            } else {
                attributeItems.add(new AttributeItem(activity.getString(R.string.layer_projection_name, ""), "..."));
                attributeItems.add(new AttributeItem(activity.getString(R.string.layer_proj4_code, ""), "..."));
            }
            attributeAdapter.setAttributes(attributeItems);
        }
        sheetDetailProperties.show();
    }
    /**
     * Called back by SqliteColumnNamesTask with the layer's column names. It inflates a fresh
     * sheet each time, loads any saved style into it, and writes a new style file when the user
     * confirms.
     */
    private void onSheetSetupStyle(@NonNull Pair<Long, GtpItem> itemPair, final ArrayList<String> fieldNames) {
        if (activity == null) return;
        if (itemPair.second == null) return;

        View view = View.inflate(activity, R.layout.bs_style_gtp, null);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        //----------------------------------------------------------------------------------------//
        //init expansionZoomLayout, expansionLabelLayout
        expansionZoomLayout = view.findViewById(R.id.expansionZoomLayout);
        expansionLabelLayout = view.findViewById(R.id.expansionLabelLayout);
        AppCompatTextView txtPerformanceWarningLabel = expansionLabelLayout.findViewById(R.id.txtPerformanceWarningLabel);
        // An empty column list replaces the performance warning with a message saying the fields
        // are missing, since there is then nothing to label.
        if (fieldNames.size() == 0) {
            txtPerformanceWarningLabel.setText(activity.getString(R.string.pref_style_gcadas_gtp_missing));
        } else {
            txtPerformanceWarningLabel.setText(activity.getString(R.string.pref_style_show_performance_warning_msg));
        }
        //----------------------------------------------------------------------------------------//
        //init expansionZoomLayout
        swtZoomLevel = view.findViewById(R.id.swtZoomLevel);
        // The switch only expands or collapses the zoom panel; its checked state is what is saved
        // as the zoom range flag.
        swtZoomLevel.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                expansionZoomLayout.expand(true);
            } else {
                expansionZoomLayout.collapse(true);
            }
        });
        //init expansionLabelLayout
        swtDisplayLabel = view.findViewById(R.id.swtDisplayLabel);
        swtDisplayLabel.setOnCheckedChangeListener(((compoundButton, b) -> {
            if (b) {
                expansionLabelLayout.expand(true);
            } else {
                expansionLabelLayout.collapse(true);
            }
        }));
        //----------------------------------------------------------------------------------------//
        //init rsbZoomLevel
        rsbZoomLevel = view.findViewById(R.id.rsbZoomLevel);
        // Zoom levels are limited to 1 through 24, the same span the zoom button uses when no
        // style range applies.
        rsbZoomLevel.setRange(1, 24, 3);
        rsbZoomLevel.setIndicatorTextDecimalFormat("0");
        rsbZoomLevel.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
        rsbZoomLevel.getLeftSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
        rsbZoomLevel.getRightSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
        rsbZoomLevel.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Thumb values are cast to int for display, so 12.7 shows as "12".
                view.getLeftSeekBar().setIndicatorText((int) leftValue + "");
                view.getRightSeekBar().setIndicatorText((int) rightValue + "");
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }
        });
        // A provisional default that the saved configuration or initDefaultStyle overwrites
        // further down.
        rsbZoomLevel.setProgress(12, 24);
        //----------------------------------------------------------------------------------------//
        //init rsbLabelSize
        rsbLabelSize = view.findViewById(R.id.rsbLabelSize);
        // Label sizes run from 8 to 38, and only the left thumb is used as a single value.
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
        //----------------------------------------------------------------------------------------//
        //init tagLabelLayout
        tagLabelLayout = view.findViewById(R.id.tagLabelLayout);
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
            public void onTagCrossClick(int position) {
                // The tag text must be read before it is removed, because after removal the
                // position no longer refers to that tag.
                tagFieldLayout.addTag(tagLabelLayout.getTagText(position));
                tagLabelLayout.removeTag(position);
            }

            @Override
            public void onTagLongClick(int position, String text) {
            }

            @Override
            public void onSelectedTagDrag(int position, String text) {
            }
        });
        tagFieldLayout = view.findViewById(R.id.tagFieldLayout);
        tagFieldLayout.setDragEnable(true);
        tagFieldLayout.setEnableCross(false);
        tagFieldLayout.setTagTypeface(global.getFontsUtil().getTypefaceRobotoCondensedLight(activity));
        tagFieldLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                // Clicking an available field moves it into the label list, the reverse of the
                // cross action above.
                tagLabelLayout.addTag(text);
                tagFieldLayout.removeTag(position);
            }

            @Override
            public void onTagCrossClick(int position) {
            }

            @Override
            public void onTagLongClick(int position, String text) {
            }

            @Override
            public void onSelectedTagDrag(int position, String text) {
            }
        });
        //----------------------------------------------------------------------------------------//
        //init covStylePolygonStroke
        covStylePolygonStroke = view.findViewById(R.id.covStylePolygonStroke);
        covStylePolygonStroke.setTitle(activity.getString(R.string.dialog_color_title));
        covStylePolygonStroke.setDesc(activity.getString(R.string.pref_import_polygon_stroke_color));
        covStylePolygonStroke.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));
        //init covStylePolygonFill
        covStylePolygonFill = view.findViewById(R.id.covStylePolygonFill);
        covStylePolygonFill.setTitle(activity.getString(R.string.dialog_color_title));
        covStylePolygonFill.setDesc(activity.getString(R.string.pref_import_polygon_fill_color));
        covStylePolygonFill.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));
        //----------------------------------------------------------------------------------------//
        //init nuvStylePolygonStrokeWidth
        nuvStylePolygonStrokeWidth = view.findViewById(R.id.nuvStylePolygonStrokeWidth);
        nuvStylePolygonStrokeWidth.setMin(1);
        nuvStylePolygonStrokeWidth.setMax(10);
        nuvStylePolygonStrokeWidth.setTitle(activity.getString(R.string.dialog_picker_title));
        nuvStylePolygonStrokeWidth.setDesc(activity.getString(R.string.pref_import_polygon_stroke_width));
        nuvStylePolygonStrokeWidth.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
        nuvStylePolygonStrokeWidth.setFormatter(this::getDpFormat);
        nuvStylePolygonStrokeWidth.setOnPickValueListener((view1, value) -> view1.setText(getDpFormat(value)));
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolygonStrokeWidth);
        //----------------------------------------------------------------------------------------//
        //init txtTitleLabel
        AppCompatTextView txtTitleLabel = view.findViewById(R.id.txtTitleLabel);
        txtTitleLabel.setText(new File(itemPair.second.getPath()).getName());
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitleLabel);
        //init btnRestoreDefaultStyle
        AppCompatButton btnRestoreDefaultStyle = view.findViewById(R.id.btnRestoreDefaultStyle);
        // Restores defaults in the widgets and deletes the saved style and cache files. Setting
        // refreshImportLayer8 makes the map side rebuild the layer.
        btnRestoreDefaultStyle.setOnClickListener(view1 -> {
            initDefaultStyle();
            storage.deleteFile(global.styleFilePath(itemPair.second.getPath()));
            storage.deleteFile(global.cacheFilePath(itemPair.second.getPath()));
            AppPreferences.refreshImportLayer8 = true;
            Toasty.success(activity, activity.getString(R.string.opt_restore_default_style_msg), Toast.LENGTH_SHORT).show();
        });
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnRestoreDefaultStyle);
        //----------------------------------------------------------------------------------------//
        //init header of bottom sheet
        AppCompatImageView imgIcon = view.findViewById(R.id.imgTitleIcon);
        imgIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_checkerboard));
        AppCompatImageView imgDone = view.findViewById(R.id.imgTitleDone);
        imgDone.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
        // Confirms the sheet, but refuses while labels are switched on with no label field chosen,
        // because that combination has nothing to display.
        imgDone.setOnClickListener(view1 -> {
            if (swtDisplayLabel.isChecked() && tagLabelLayout.getTags().size() == 0) {
                Toasty.warning(activity, activity.getString(R.string.layer_config_style_warning_msg), Toast.LENGTH_LONG).show();
            } else {
                // Only polygons are drawn for this layer; point and line styles are still filled
                // with builder defaults so the saved index has every style set.
                LayerStyleIndex layerStyleIndex = new LayerStyleIndex();
                layerStyleIndex.setShowPoint(false);
                layerStyleIndex.setShowPolyline(false);
                layerStyleIndex.setShowPolygon(true);
                layerStyleIndex.setPointStyle(new PointStyleBuilder().buildStyle());
                layerStyleIndex.setLineStyle(new LineStyleBuilder().buildStyle());

                // The stroke is built as a line style and nested inside the polygon style, so the
                // outline colour and width travel with the fill.
                LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
                lineStyleBuilder.setColor(new Color(covStylePolygonStroke.getColorValue()));
                lineStyleBuilder.setWidth(nuvStylePolygonStrokeWidth.getValue());

                PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
                polygonStyleBuilder.setColor(new Color(covStylePolygonFill.getColorValue()));
                polygonStyleBuilder.setLineStyle(lineStyleBuilder.buildStyle());
                layerStyleIndex.setPolygonStyle(polygonStyleBuilder.buildStyle());

                // Thumb progress values are floats and are truncated to whole zoom levels.
                layerStyleIndex.setMinZoom((int)rsbZoomLevel.getLeftSeekBar().getProgress());
                layerStyleIndex.setMaxZoom((int)rsbZoomLevel.getRightSeekBar().getProgress());
                layerStyleIndex.setZoomRange(swtZoomLevel.isChecked());
                layerStyleIndex.setDisplayLabel(swtDisplayLabel.isChecked());
                layerStyleIndex.setLabelArray(tagLabelLayout.getTags());
                layerStyleIndex.setLabelSize((int)rsbLabelSize.getLeftSeekBar().getProgress());

                // When the style file is written, the cache is deleted and the refresh flag raised
                // so the layer is redrawn with the new style; when writing fails, the sheet stays
                // open and an error toast is shown.
                if (storage.createFile(global.styleFilePath(itemPair.second.getPath()), layerStyleIndex.toJSON().toString())) {
                    storage.deleteFile(global.cacheFilePath(itemPair.second.getPath()));
                    AppPreferences.refreshImportLayer8 = true;
                    sheetSetupStyle.dismiss();
                } else {
                    Toasty.error(activity, activity.getString(R.string.msg_toast_error_write_to_sdcard), Toast.LENGTH_LONG).show();
                }
            }
        });
        //----------------------------------------------------------------------------------------//
        //load configuration
        LayerStyleIndex layerStyleIndex = global.loadLayerStyleIndex(itemPair.second.getPath(), storage);
        if (layerStyleIndex != null) {
            try {
                // The stored width is a float and is cast to int for the number picker, so 2.6
                // becomes 2.
                nuvStylePolygonStrokeWidth.setValue((int)layerStyleIndex.getPolygonStyle().getLineStyle().getWidth());
                nuvStylePolygonStrokeWidth.setText(getDpFormat((int)layerStyleIndex.getPolygonStyle().getLineStyle().getWidth()));
                covStylePolygonStroke.setColorValue(layerStyleIndex.getPolygonStyle().getLineStyle().getColor().getARGB());
                covStylePolygonFill.setColorValue(layerStyleIndex.getPolygonStyle().getColor().getARGB());
                rsbZoomLevel.setProgress(layerStyleIndex.getMinZoom(), layerStyleIndex.getMaxZoom());
                swtZoomLevel.setChecked(layerStyleIndex.isZoomRange());
                swtDisplayLabel.setChecked(layerStyleIndex.isDisplayLabel());
                rsbLabelSize.setProgress(layerStyleIndex.getLabelSize());
                if (layerStyleIndex.getLabelArray() != null) {
                    // Only saved labels that still match a current column, compared trimmed, are
                    // restored, so labels for columns that no longer exist are dropped.
                    for (String tagLabel: layerStyleIndex.getLabelArray()) {
                        if (global.containsTrimmed(tagLabel, fieldNames)) tagLabelLayout.addTag(tagLabel);
                    }
                }
                List<String> tagLabels = tagLabelLayout.getTags();
                // Every column not already used as a label is listed as available, which keeps the
                // two containers disjoint.
                for (String tagField: fieldNames) {
                    if (global.isNotInList(tagField, tagLabels)) tagFieldLayout.addTag(tagField);
                }
            } catch (Exception e) {
                initDefaultStyle();
                tagFieldLayout.setTags(fieldNames);
                tagLabelLayout.removeAllTags();
            }
        } else {
            initDefaultStyle();
            tagFieldLayout.setTags(fieldNames);
            tagLabelLayout.removeAllTags();
        }
        //----------------------------------------------------------------------------------------//
        //init sheetSetupStyle
        sheetSetupStyle = new BottomSheetDialog(activity);
        sheetSetupStyle.setContentView(view);
        sheetSetupStyle.setCanceledOnTouchOutside(true);
        sheetSetupStyle.setOnShowListener(dialog -> {
            sheetSetupStyle.getBehavior().setPeekHeight(view.getHeight());
            sheetSetupStyle.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
        sheetSetupStyle.show();
    }
    /**
     * Sends the layer file through a share chooser using a URI from GeoUtility.getFileUri with a
     * wildcard MIME type; it does nothing when the file no longer exists.
     */
    private void onSheetShareData(Pair<Long, GtpItem> itemPair) {
        if (activity == null) return;
        if (itemPair.second == null) return;
        File gtpFile = new File(itemPair.second.getPath());
        if (gtpFile.exists()) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(activity, gtpFile));
            sendIntent.setType("*/*");
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.export_share_msg)));
        }
    }
    /**
     * Asks for confirmation before taking the item out of the list and saving. If the checkbox is
     * ticked, the layer file and its bounds, style and projection files are deleted; otherwise the
     * files are kept and an undo bar can put the item back at its old position.
     */
    private void removeItem(Pair<Long, GtpItem> itemRemove, int position) {
        if (itemRemove.second == null) return;
        if (activity == null) return;

        View viewConfirm = View.inflate(activity, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox chbConfirm = viewConfirm.findViewById(R.id.chbConfirm);
        chbConfirm.setText(R.string.data_dialog_confirm_delete_file_base);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(viewConfirm);

        // Dialog
        new MsDialogCustom().MsBuilder(activity,
                activity.getString(R.string.confirm_title),
                activity.getString(R.string.data_dialog_remove_desc, global.maskStoragePath(itemRemove.second.getPath())),
                R.color.alert_warning,
                true, false,
                viewConfirm)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(msDialog -> {
                    msDialog.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(msDialog -> {
                    //remove item
                    getItemList().remove(itemRemove);
                    //save to preferences
                    saveLayerToPreferences();
                    notifyDataSetChanged();
                    onResetBadgerTitle();
                    //delete file
                    String gtpPath = itemRemove.second.getPath();
                    if (chbConfirm.isChecked()) {
                        File gtpFile = new File(gtpPath);
                        if (gtpFile.exists()) {
                            // Each file is reported to the media scanner only when its deletion
                            // succeeded.
                            if (gtpFile.delete()) global.scanMediaFile(activity, gtpFile);
                        }
                        File boundsFile = new File(global.boundFilePath(gtpPath));
                        if (boundsFile.exists()) {
                            if (boundsFile.delete()) global.scanMediaFile(activity, boundsFile);
                        }
                        File styleFile = new File(global.styleFilePath(gtpPath));
                        if (styleFile.exists()) {
                            if (styleFile.delete()) global.scanMediaFile(activity, styleFile);
                        }
                        File proj4File = new File(global.proj4FilePath(gtpPath));
                        if (proj4File.exists()) {
                            if (proj4File.delete()) global.scanMediaFile(activity, proj4File);
                        }
                    } else {
                        // Without a root frame view there is no undo bar, and the removal already
                        // saved above stands.
                        if (rootFrameView != null) {
                            if (icDelete == null) icDelete = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_delete_sweep);
                            Snacky
                                    .builder()
                                    .setBackgroundColor(activity.getColor(R.color.accent))
                                    .setTextColor(activity.getColor(R.color.white))
                                    .setActionTextColor(activity.getColor(R.color.yellow_500))
                                    .setTextSize(16)
                                    .setTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(activity))
                                    .setText(activity.getString(R.string.geo_delete_notify, new File(gtpPath).getName().toUpperCase()))
                                    .setMaxLines(5)
                                    .setActionText(activity.getString(R.string.geo_restore_snacky).toUpperCase())
                                    .setActionTextSize(16)
                                    .setActionTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity))
                                    .setIcon(icDelete)
                                    .setView(rootFrameView)
                                    .setDuration(Snackbar.LENGTH_LONG)
                                    .setActionClickListener(view -> {
                                        // Undo reinserts the same pair at the position captured
                                        // when the menu was opened, then saves and updates the
                                        // badge just as the removal did.
                                        getItemList().add(position, itemRemove);
                                        saveLayerToPreferences();
                                        notifyDataSetChanged();
                                        onResetBadgerTitle();
                                    })
                                    .build()
                                    .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                        @Override
                                        public void onDismissed(Snackbar snackbar, int event) {
                                            super.onDismissed(snackbar, event);
                                            // An undo click dismisses with DISMISS_EVENT_ACTION
                                            // and has already saved, so only the other dismiss
                                            // events save again here.
                                            if (event != DISMISS_EVENT_ACTION) {
                                                saveLayerToPreferences();
                                            }
                                        }
                                    })
                                    .show();
                        }
                    }
                    msDialog.dismiss();
                    return null;
                })
                .show();
    }
    /**
     * Builds the row's action menu; style, reprojection, properties and share are offered only
     * while the file exists, and remove is always offered. The string ids "1" to "5" link each
     * entry to its case in the listener.
     */
    private void showItemActionMenu(Context context, Pair<Long, GtpItem> itemPair, int position) {
        if (itemPair == null) return;
        if (itemPair.second == null) return;
        AsDialogCustom actionMenu = new AsDialogCustom(context)
                .setTitle(new File(itemPair.second.getPath()).getName().toUpperCase(), R.color.secondary_text)
                .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);
        if (new File(itemPair.second.getPath()).exists()) {
            actionMenu
                    .addSheetItem("1", R.string.layer_style, R.color.green_500)
                    .addSheetItem("2", R.string.layer_reprojection, R.color.green_500)
                    .addSheetItem("3", R.string.layer_properties, R.color.accent)
                    .addSheetItem("4", R.string.layer_share, R.color.accent);
        }
        actionMenu
                .addSheetItem("5", R.string.layer_remove, R.color.material_orange_500)
                .setListener((dialog, which) -> {
                    switch (dialog.getId()) {
                        case "1":
                            // Column names are read in a background task, which then calls
                            // onSheetSetupStyle with the item and the names.
                            new SqliteColumnNamesTask(activity, itemPair, this::onSheetSetupStyle).execute();
                            break;
                        case "2":
                            if (gtpAdapterListener != null) gtpAdapterListener.onGtpLayerReprojection(itemPair.second);
                            break;
                        case"3":
                            onSheetDetailProperties(itemPair);
                            break;
                        case "4":
                            onSheetShareData(itemPair);
                            break;
                        case "5":
                            removeItem(itemPair, position);
                            break;
                    }
                })
                .show();
    }
    /**
     * Writes every non-null item as JSON, in display order, under KEY_GTP_ARRAY_LAYERS, raises the
     * map refresh flag, and shows the empty-list text only when the list has no items. Every
     * mutating method calls it, so the saved order always follows the screen order.
     */
    void saveLayerToPreferences() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < getItemCount(); i++) {
            GtpItem gtpItem = getItemList().get(i).second;
            if (gtpItem != null) jsonArray.put(gtpItem.toJSON());
        }
        PreferencesManager.putString("KEY_GTP_ARRAY_LAYERS", jsonArray.toString());
        AppPreferences.refreshImportLayer8 = true;
        if (txtListDesc != null) {
            if (getItemCount() > 0) {
                txtListDesc.setVisibility(View.GONE);
            } else {
                txtListDesc.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Prepends each new path with an id above the current maximum and skips paths already present.
     * With a maximum id of 3 and new files a then b, a gets id 4 and b gets id 5, and b ends up
     * above a because each is inserted at index 0.
     */
    public void addFileList(ArrayList<String> files) {
        long uniqueItemId = getMaxUniqueItemId() + 1;
        int cntFileAdded = 0;
        for (String path : files) {
            if (!isItemAvailable(path)) {
                mItemList.add(0, new Pair<>(uniqueItemId, new GtpItem(path)));
                uniqueItemId += 1;
                cntFileAdded = cntFileAdded + 1;
                // Stale bounds and cache files for a newly added path are removed so they are
                // rebuilt from the current file.
                storage.deleteFile(global.boundFilePath(path));
                storage.deleteFile(global.cacheFilePath(path));
            }
        }
        notifyDataSetChanged();
        saveLayerToPreferences();
        onResetBadgerTitle();
        // The toast needs an activity and appears only when at least one file was actually added.
        if (activity != null) if (cntFileAdded > 0) {
            Toasty.success(activity, activity.getString(R.string.layer_added_file_notify, cntFileAdded), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Persists the order after every drag move so preferences follow the displayed order.
     */
    @Override
    public void changeItemPosition(int fromPosition, int toPosition) {
        super.changeItemPosition(fromPosition, toPosition);
        saveLayerToPreferences();
    }


    /**
     * Uses the id stored in the pair; a null id maps to 0, and that 0 can clash with another null
     * id.
     */
    @Override
    public long getUniqueItemId(int position) {
        Pair<Long, GtpItem> item = mItemList.get(position);
        if (item.first != null) {
            return item.first;
        }
        return 0;
    }
    /**
     * Clearing first makes getMaxUniqueItemId return 0, so the items get ids 1, 2, 3 and so on in
     * the given order. This method does not write to preferences.
     */
    public void initGtpItems(ArrayList<GtpItem> gtpItems) {
        mItemList.clear();
        long uniqueItemId = getMaxUniqueItemId() + 1;
        for (GtpItem gtpItem: gtpItems) {
            mItemList.add(new Pair<>(uniqueItemId, gtpItem));
            uniqueItemId += 1;
        }
        notifyDataSetChanged();
        onResetBadgerTitle();
    }
    /**
     * Clears the list, then saves the empty array, which also shows the empty-list text.
     */
    public void removeAllGtpItems() {
        mItemList.clear();
        notifyDataSetChanged();
        onResetBadgerTitle();
        saveLayerToPreferences();
    }
    /**
     * Storage is bound to the given activity here and nowhere else.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        this.storage = new Storage(activity);
    }
    public void setBadgerTitle(BadgerView badgerTitle) {
        this.badgerTitle = badgerTitle;
    }
    public void setGtpAdapterListener(GtpAdapterListener gtpAdapterListener) {
        this.gtpAdapterListener = gtpAdapterListener;
    }
    public void setMapView(MapViewCustom mapView) {
        this.mapView = mapView;
    }
    public void setRootFrameView(View view) {
        this.rootFrameView = view;
    }
    public void setTxtListDesc(AppCompatTextView txtListDesc) {
        this.txtListDesc = txtListDesc;
    }
    /**
     * Applies the current flag to every item, saves, then inverts it, so calls alternate between
     * hiding all and showing all, whatever each item's own state was.
     */
    public void toggleShowOrHideAllGtp() {
        for (int i = 0; i < getItemCount(); i++) {
            GtpItem gtpItem = getItemList().get(i).second;
            if (gtpItem != null) {
                gtpItem.setVisible(flagShowOrHideAll);
            }
        }
        notifyDataSetChanged();
        saveLayerToPreferences();
        flagShowOrHideAll = !flagShowOrHideAll;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false));
    }

    /**
     * The superclass bind runs first so the drag library can set up the row's drag state before
     * the row content is filled in.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bindItem(position);
    }


    /**
     * Holds one row's views; all row behaviour is wired in bindItem, because it depends on the
     * item and on whether its file exists.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {
        final AppCompatImageView imgIcon, imgVisible, imgZoom, imgMenu, imgMove, imgSearch;
        final AppCompatTextView txtName, txtPath, txtSize;
        final View rootView;

        ViewHolder(final View itemView) {
            // The grab handle id and long-press flag tell the drag library how a drag starts on
            // this row.
            super(itemView, mGrabHandleId, mDragOnLongPress);
            // Makes sure the shared icons exist before any row is bound.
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
         * Fills one row from the pair at the given position. A missing file shows an error path,
         * zero size and disabled visibility and zoom buttons; an existing file gets working toggle
         * and zoom handlers.
         */
        void bindItem(int position) {
            Pair<Long, GtpItem> itemPair = mItemList.get(position);
            GtpItem gtpItem = itemPair.second;
            Context context = itemView.getContext();
            if (gtpItem == null || context == null) return;

            File gtpFile = new File(gtpItem.getPath());
            // Upper-cases the file name and drops ".GTP", so "roads.gtp" displays as "ROADS".
            txtName.setText(gtpFile.getName().toUpperCase().replace(".GTP", ""));
            if (gtpFile.exists()) {
                //path
                txtPath.setText(global.maskStoragePath(gtpItem.getPath()));
                txtPath.setTextColor(context.getColor(R.color.secondary_text));
                //size
                txtSize.setText(global.formatFileSize(gtpFile.length()));
                //visible
                if (gtpItem.isVisible()) {
                    imgVisible.setImageDrawable(icShow);
                    imgZoom.setImageDrawable(icZoomEnable);
                } else {
                    imgVisible.setImageDrawable(icHide);
                    imgZoom.setImageDrawable(icZoomDisable);
                }
                imgVisible.setEnabled(true);
                // Flips visibility, swaps both icons, shows or hides search outside settings,
                // enables zoom only while visible, and saves, all without rebinding the row.
                imgVisible.setOnClickListener(view -> {
                    if (gtpItem.isVisible()) {
                        gtpItem.setVisible(false);
                        imgVisible.setImageDrawable(icHide);
                        imgZoom.setImageDrawable(icZoomDisable);
                        if (!inSetting) imgSearch.setVisibility(View.GONE);
                    } else {
                        gtpItem.setVisible(true);
                        imgVisible.setImageDrawable(icShow);
                        imgZoom.setImageDrawable(icZoomEnable);
                        if (!inSetting) imgSearch.setVisibility(View.VISIBLE);
                    }
                    imgZoom.setEnabled(gtpItem.isVisible());
                    saveLayerToPreferences();
                });
                //zoom
                imgZoom.setEnabled(gtpItem.isVisible());
                // LayerBoundsTask computes the layer bounds with a progress dialog; its callback
                // picks the zoom range from the saved style only when that style enables it,
                // otherwise using 1 to 24. A hidden layer is made visible and saved at the same
                // time.
                imgZoom.setOnClickListener(view -> {
                    if (activity != null && mapView != null) {
                        LayerBoundsTask task = new LayerBoundsTask(activity.getApplication(), mapView, bounds -> {
                            if (gtpAdapterListener != null) {
                                int minZoom = 1;
                                int maxZoom = 24;
                                //style file
                                LayerStyleIndex styleIndex = global.loadLayerStyleIndex(gtpItem.getPath(), storage);
                                if (styleIndex != null) {
                                    if (styleIndex.isZoomRange()) {
                                        minZoom = styleIndex.getMinZoom();
                                        maxZoom = styleIndex.getMaxZoom();
                                    }
                                }
                                gtpAdapterListener.onGtpLayerBounds(bounds, minZoom, maxZoom);
                            }
                        });
                        task.attachProgressDialog(activity);
                        task.setGtpItem(gtpItem);
                        task.execute();
                        //save if layer hidden
                        if (!gtpItem.isVisible()) {
                            gtpItem.setVisible(true);
                            saveLayerToPreferences();
                        }
                    }
                });
            } else {
                txtPath.setText(context.getString(R.string.layer_file_error));
                txtPath.setTextColor(context.getColor(R.color.alert_danger));
                //size
                txtSize.setText(global.formatFileSize(0));
                //visible
                imgVisible.setImageDrawable(icHide);
                imgVisible.setEnabled(false);
                //zoom
                imgZoom.setImageDrawable(icZoomDisable);
                imgZoom.setEnabled(false);
            }
            // Settings mode hides zoom and search and shows the menu; map mode does the reverse.
            if (inSetting) {
                imgIcon.setVisibility(View.VISIBLE);
                imgZoom.setVisibility(View.GONE);
                imgMenu.setVisibility(View.VISIBLE);
                imgMenu.setImageDrawable(icMenu);
                // The position is read when the menu is clicked, because drags can move the row
                // after it was bound.
                imgMenu.setOnClickListener(view -> showItemActionMenu(context, itemPair, getAdapterPosition()));
                imgSearch.setVisibility(View.GONE);
            } else {
                imgZoom.setVisibility(View.VISIBLE);
                imgMenu.setVisibility(View.GONE);
                imgIcon.setVisibility(View.GONE);
                imgSearch.setImageDrawable(icSearch);
                imgSearch.setOnClickListener(view -> {
                    if (gtpAdapterListener != null) {
                        gtpAdapterListener.onGtpLayerSearch(gtpItem);
                    }
                });
                // Search is offered only for visible layers, matching what the visibility toggle
                // does.
                if (gtpItem.isVisible()) {
                    imgSearch.setVisibility(View.VISIBLE);
                } else {
                    imgSearch.setVisibility(View.GONE);
                }
            }
            imgMove.setImageDrawable(icMove);
            // zebra
            if (position % 2 == 0) {
                rootView.setBackgroundColor(context.getColor(R.color.item_1));
            } else {
                rootView.setBackgroundColor(context.getColor(R.color.item_2));
            }
            // The row view carries its current pair as a tag so code holding the view can find the
            // item.
            itemView.setTag(mItemList.get(position));
        }
    }
}
