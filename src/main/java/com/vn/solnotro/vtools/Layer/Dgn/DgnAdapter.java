/*
 * Manages a drag-reorderable list of DGN layer files and keeps it saved. Each row is a Pair of a
 * stable long id and a DgnItem. After every add, remove, reorder, visibility change or clear, the
 * whole list is written as a JSON array into preferences, and AppPreferences.refreshImportLayer5
 * is raised. In settings mode each row has a menu that opens bottom sheets for style setup, file
 * details, sharing and removal. In map mode each row instead offers zoom-to-bounds and search
 * through DgnAdapterListener. setActivity must be called before any action that touches files,
 * because it creates the Storage those actions use.
 */
package com.vn.solnotro.vtools.Layer.Dgn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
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
import com.vn.solnotro.vtools.Utility.task.DgnFileReadTask;
import com.woxthebox.draglistview.DragItemAdapter;

import de.mateware.snacky.Snacky;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * The items are pairs whose first value is the id reported to the drag list, and whose second
 * value is the layer. Many paths skip a pair whose second value is null, so such entries stay in
 * the list but are never drawn, saved or matched.
 */
public class DgnAdapter extends DragItemAdapter<Pair<Long, DgnItem>, DgnAdapter.ViewHolder> {
    /**
     * These three values are fixed at construction. The layout id is inflated for every row, and
     * the grab handle id and the long-press flag are passed to each ViewHolder, which uses them to
     * set up dragging.
     */
    private final int mLayoutId;
    private final int mGrabHandleId;
    private final boolean mDragOnLongPress;

    /**
     * Used only as an argument to LayerBoundsTask. While it is null, tapping a row's zoom icon
     * does nothing.
     */
    private MapViewCustom mapView;
    /**
     * May be null. Each call through it is guarded, so reprojection, bounds and search requests
     * are dropped silently until a listener is set.
     */
    private DgnAdapterListener dgnAdapterListener;
    /**
     * When null, the detail sheet, style sheet, share and remove actions return without doing
     * anything, and addFileList shows no toast.
     */
    private Activity activity;
    /**
     * Shows the current item count after every change to the list. rootFrameView hosts the undo
     * snackbar, and when it is null a removal made without the delete box checked offers no undo.
     */
    private BadgerView badgerTitle;
    private View rootFrameView;
    /**
     * Hidden while the list has items and shown when it is empty; this is updated only inside
     * saveLayerToPreferences.
     */
    private AppCompatTextView txtListDesc;
    /**
     * Created lazily in initIcon and shared by every row, so each row reuses the same drawable
     * objects. icDelete is built only when the first undo snackbar is shown.
     */
    private IconicsDrawable icShow, icHide, icMove, icMenu, icDelete;

    private IconicsDrawable icZoomDisable, icZoomEnable, icSearch;

    /**
     * Supplies the fonts, file-size formatting, masked paths and the companion file paths (style,
     * cache, bound, proj4, txt) that are derived from a layer path.
     */
    private final GeoUtility global;
    /**
     * True shows the row menu and hides zoom and search. False shows zoom and search and hides the
     * menu and icon.
     */
    private final boolean inSetting;
    private IcDrawableCustom icDrawableCustom;
    /**
     * Stays null until setActivity. addFileList and the style and restore actions call it without
     * a null check.
     */
    private Storage storage;

    /**
     * These widget fields are reassigned every time onSheetSetupStyle inflates a new sheet. The
     * done, restore and default-style code always reads whichever sheet was built most recently.
     */
    private ExpansionLayout expansionZoomLayout, expansionLabelLayout, expansionLabelLayoutFamis,
            expansionLabelLayoutLevel, expansionReadLevelSelected;
    private ExpansionLayout expansionStylePoint, expansionStylePolyline, expansionStylePolygon;
    private SwitchCompat swtZoomLevel, swtDisplayLabel, swtShowPoint, swtShowPolyline, swtShowPolygon;
    private RangeSeekBar rsbZoomLevel, rsbLabelSize;
    private TagContainerLayout tagLabelLayoutFamis, tagFieldLayoutFamis;
    private TagContainerLayout tagLabelLayoutLevel, tagFieldLayoutLevel;
    private AppCompatRadioButton radDisplayLabelByFamis, radDisplayLabelByLevel;
    private AppCompatRadioButton radReadLevelAll, radReadLevelSelected;
    private TagContainerLayout tagReadLevelSelected, tagReadLevelAll;

    private ColorView covStylePoint, covStylePolylineStroke;
    private ColorView covStylePolygonStroke, covStylePolygonFill;
    private NumberView nuvStylePolylineStrokeWidth, nuvStylePolygonStrokeWidth, nuvStylePointSize;
    private AppCompatTextView txtSheetDetailTitle;
    /**
     * The detail sheet is built once and reused for every item. The style sheet is replaced by a
     * new dialog each time it is opened.
     */
    private BottomSheetDialog sheetDetailProperties, sheetSetupStyle;
    private AttributeAdapter attributeAdapter;

    /**
     * Holds the visibility that the next toggle will apply. It starts false, so the first toggle
     * hides every layer.
     */
    private boolean flagShowOrHideAll;

    /**
     * Stable ids are turned on here, which relies on getUniqueItemId returning the Long stored in
     * each pair. The given list becomes the item list directly.
     */
    public DgnAdapter(ArrayList<Pair<Long, DgnItem>> list, int layoutId, int grabHandleId,
                      boolean dragOnLongPress, boolean inSetting) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        this.inSetting = inSetting;
        flagShowOrHideAll = false;
        global = new GeoUtility();
        setHasStableIds(true);
        setItemList(list);
    }

    public void setDgnAdapterListener(DgnAdapterListener listener) {
        this.dgnAdapterListener = listener;
    }

    /**
     * Builds the strings "0" through "63", one per DGN level, 64 in total. These fill the level
     * pickers.
     */
    private List<String> getAllLevelDgnNames() {
        List<String> levels = new ArrayList<>();
        for (int i = 0; i < 64; i++)
            levels.add(String.valueOf(i));
        return levels;
    }

    /**
     * Formats a size or width for display, for example 15 becomes "15 DP". Number views use it
     * both as their formatter and when a value is picked.
     */
    private String getDpFormat(int value) {
        return value + " DP";
    }

    /**
     * Returns the largest non-null id in the list, or 0 when the list is empty or every id is
     * null. Callers add 1, so with ids 3 and 7 present the next new id is 8.
     */
    private long getMaxUniqueItemId() {
        long id = 0;
        for (int i = 0; i < getItemCount(); i++) {
            Long currentId = mItemList.get(i).first;
            if (currentId != null && currentId > id) id = currentId;
        }
        return id;
    }

    /**
     * Resets the style sheet widgets to defaults: zoom 12 to 24 with the range switch off, label
     * size 18 with labels off, all three geometry kinds shown, and all levels read. It needs a
     * sheet already built by onSheetSetupStyle and leaves every tag container unchanged.
     */
    private void initDefaultStyle() {
        rsbZoomLevel.setProgress(12f, 24f);
        swtZoomLevel.setChecked(false);

        rsbLabelSize.setProgress(18f);
        swtDisplayLabel.setChecked(false);

        swtShowPoint.setChecked(true);
        swtShowPolyline.setChecked(true);
        swtShowPolygon.setChecked(true);
        radReadLevelAll.setChecked(true);

        // Both the numeric value and the shown text are set, using the same format as the pick
        // listener, so the label agrees with the value.
        nuvStylePointSize.setValue(15);
        nuvStylePointSize.setText(getDpFormat(15));

        // Stroke widths and colours come from the import preferences, with a fallback when none is
        // stored. For example, no saved polyline width gives 2, shown as "2 DP".
        int defPolylineWidth = PreferencesManager.getInt(
                "KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_WIDTH", 2);
        nuvStylePolylineStrokeWidth.setValue(defPolylineWidth);
        nuvStylePolylineStrokeWidth.setText(getDpFormat(defPolylineWidth));

        int defPolygonWidth = PreferencesManager.getInt(
                "KEY_PREFERENCES_IMPORT_POLYGON_STROKE_WIDTH", 2);
        nuvStylePolygonStrokeWidth.setValue(defPolygonWidth);
        nuvStylePolygonStrokeWidth.setText(getDpFormat(defPolygonWidth));

        covStylePoint.setColorValue(PreferencesManager.getInt(
                "KEY_PREFERENCES_IMPORT_POINT_COLOR", AppPreferences.RED_COLOR));

        covStylePolylineStroke.setColorValue(PreferencesManager.getInt(
                "KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_COLOR", AppPreferences.ORANGE_COLOR));

        covStylePolygonStroke.setColorValue(PreferencesManager.getInt(
                "KEY_PREFERENCES_IMPORT_POLYGON_STROKE_COLOR", AppPreferences.LIGHT_GREEN_COLOR));

        covStylePolygonFill.setColorValue(PreferencesManager.getInt(
                "KEY_PREFERENCES_IMPORT_POLYGON_FILL_COLOR", AppPreferences.TRANSLUCENT_BLUE_COLOR));
    }

    /**
     * Each drawable is built only while its field is null. Every ViewHolder calls this, but only
     * the first call creates anything. icDrawableCustom made here is also used later by the bottom
     * sheets.
     */
    private void initIcon(Context ctx) {
        if (icDrawableCustom == null) icDrawableCustom = new IcDrawableCustom(ctx);

        if (icShow == null)
            icShow = icDrawableCustom.IcActionBarBlue(MaterialDesignIconic.Icon.gmi_eye);

        if (icHide == null)
            icHide = icDrawableCustom.IcActionBar(MaterialDesignIconic.Icon.gmi_eye_off,
                    R.color.secondary_text);

        if (icMove == null) icMove = icDrawableCustom.IcActionBar(
                CommunityMaterial.Icon.cmd_drag_vertical, R.color.green_500);


        if (icMenu == null)
            icMenu = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_dots_horizontal);

        if (icZoomEnable == null)
            icZoomEnable = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_selection);

        if (icZoomDisable == null)
            icZoomDisable = icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_selection_off,
                    R.color.secondary_text);

        if (icSearch == null)
            icSearch = icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_magnify,
                    R.color.green_500);
    }

    /**
     * Compares paths without regard to case, so "/x/Road.DGN" counts as already present when
     * "/x/road.dgn" is in the list. Pairs with a null layer are skipped.
     */
    private boolean isItemAvailable(String path) {
        for (int i = 0; i < getItemCount(); i++) {
            Pair<Long, DgnItem> it = mItemList.get(i);
            if (it.second != null &&
                    it.second.getPath().toLowerCase().equals(path.toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * Writes the raw list size, which includes any pairs whose layer is null.
     */
    private void onResetBadgerTitle() {
        if (badgerTitle != null && mItemList != null) {
            badgerTitle.setText(String.valueOf(mItemList.size()));
        }
    }

    /**
     * Shows read-only facts about one layer: file name, masked path, size, projection name and
     * proj4 string. The sheet is built on the first call and reused after that; only the attribute
     * rows change on each call.
     */
    private void onSheetDetailProperties(Pair<Long, DgnItem> item) {

        if (activity != null && item.second != null) {

            if (sheetDetailProperties == null) {
                View contentView = View.inflate(activity, R.layout.bs_detail_properties, null);

                /** Init Font */
                global.getFontsUtil().applyTypefaceRobotoCondensedRegular(contentView);
                global.getFontsUtil().applyTypefaceRobotoCondensedBold(contentView.findViewById(
                        R.id.txtTitleLabel));

                /** End Init Font */

                /** Init Title */
                txtSheetDetailTitle = contentView.findViewById(R.id.txtTitleLabel);
                AppCompatImageView imgTitleIcon = contentView.findViewById(R.id.imgTitleIcon);
                imgTitleIcon.setImageDrawable(
                        icDrawableCustom.IcActionBarWhite(
                                CommunityMaterial.Icon.cmd_card_bulleted_outline));
                AppCompatImageView imgTitleClose = contentView.findViewById(R.id.imgTitleClose);
                imgTitleClose.setImageDrawable(
                        icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
                // The close icon refers to the field, which is assigned just below. This works
                // because the listener runs only on a click, after construction.
                imgTitleClose.setOnClickListener(v -> sheetDetailProperties.dismiss());
                /** End Init Title */

                /** Init Bottom Sheet */
                sheetDetailProperties = new BottomSheetDialog(activity);
                sheetDetailProperties.setContentView(contentView);
                sheetDetailProperties.setCanceledOnTouchOutside(true);
                // When the sheet is shown, its peek height is set to the measured content height
                // and it is put in the collapsed state, so it opens at the full height of its
                // content.
                sheetDetailProperties.setOnShowListener(dialog -> {
                    sheetDetailProperties.getBehavior().setPeekHeight(
                            contentView.getHeight());
                    sheetDetailProperties.getBehavior().setState(
                            BottomSheetBehavior.STATE_COLLAPSED);
                });
                attributeAdapter = new AttributeAdapter(activity, new ArrayList<>());
                ListView lvAttributes = contentView.findViewById(R.id.lvAttributes);
                lvAttributes.setAdapter(attributeAdapter);
                lvAttributes.setNestedScrollingEnabled(true);
                /** End Init Bottom Sheet */
            }

            // The attribute rows are rebuilt on every call, so the reused sheet always describes
            // the item passed in, not the previous one.
            if (attributeAdapter != null && txtSheetDetailTitle != null) {
                File file = new File(item.second.getPath());
                txtSheetDetailTitle.setText(file.getName());
                ArrayList<AttributeItem> attributes = new ArrayList<>();
                attributes.add(new AttributeItem(activity.getString(R.string.layer_filename,
                        ""), file.getName()));
                attributes.add(new AttributeItem(activity.getString(R.string.layer_filepath,
                        ""), global.maskStoragePath(item.second.getPath())));
                // A missing file is reported as "0 byte" instead of reading its length.
                if (file.exists())
                    attributes.add(new AttributeItem(activity.getString(R.string.layer_filesize,
                            ""), global.formatFileSize(file.length())));
                else
                    attributes.add(new AttributeItem(activity.getString(R.string.layer_filesize,
                            ""), "0 byte"));

                // The projection is loaded from the layer path through storage. When nothing is
                // found, both rows show "..." so the list keeps the same shape.
                ProjItem proj = global.loadProjItem(item.second.getPath(), storage);
                if (proj != null) {
                    attributes.add(new AttributeItem(activity.getString(R.string.layer_projection_name,
                            ""), proj.getName()));
                    // Puts each proj4 parameter on its own line: the regex matches a space
                    // followed by '+', and the replacement puts a newline before the '+'. For
                    // example "+proj=utm +zone=48" becomes "+proj=utm", newline, "+zone=48".
                    attributes.add(new AttributeItem(activity.getString(R.string.layer_proj4_code,
                            ""), proj.getProj4().replaceAll(" \\+", "\n\\+")));
                } else {
                    attributes.add(new AttributeItem(activity.getString(R.string.layer_projection_name,
                            ""), "..."));
                    attributes.add(new AttributeItem(activity.getString(R.string.layer_proj4_code,
                            ""), "..."));
                }

                attributeAdapter.setAttributes(attributes);
            }
            sheetDetailProperties.show();
        }
    }

    /**
     * Builds a new style editor for one layer. famisList holds the field names read by
     * DgnFileReadTask. It wires up every control, loads the saved style or the defaults, and shows
     * the sheet. Pressing done checks the input and writes a LayerStyleIndex as JSON to the
     * layer's style file path.
     */
    private void onSheetSetupStyle(Pair<Long, DgnItem> item, ArrayList<String> famisList) {

        if (activity != null && item.second != null) {
            View contentView = View.inflate(activity, R.layout.bs_style_dgn, null);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(contentView);

            /** Init Zoom level select */

            expansionZoomLayout = contentView.findViewById(R.id.expansionZoomLayout);
            expansionLabelLayout = contentView.findViewById(R.id.expansionLabelLayout);
            expansionLabelLayoutFamis = contentView.findViewById(R.id.expansionLabelLayoutFamis);
            expansionLabelLayoutLevel = contentView.findViewById(R.id.expansionLabelLayoutLevel);
            expansionReadLevelSelected = contentView.findViewById(R.id.expansionReadLevelSelected);

            AppCompatTextView txtFamisInfoLabel =
                    expansionLabelLayout.findViewById(R.id.txtFamisInfoLabel);

            // An empty famis list means no companion TXT file was read. The hint names the file
            // expected: the base name returned by removeExtension, upper-cased, with ".TXT"
            // appended.
            if (famisList.size() == 0) {
                File file = new File(item.second.getPath());
                String massi = global.removeExtension(file.getName()).toUpperCase() + ".TXT";
                String dgn = file.getName().toUpperCase();
                txtFamisInfoLabel.setText(
                        activity.getString(R.string.pref_style_famis_txt_missing, massi.toUpperCase(),
                                dgn.toUpperCase()));
                txtFamisInfoLabel.setTextColor(activity.getColor(R.color.material_purple_500));
            } else {
                txtFamisInfoLabel.setText(activity.getString(R.string.pref_style_famis_txt_label));
                txtFamisInfoLabel.setTextColor(activity.getColor(R.color.secondary_text));
            }

            // Each switch only expands or collapses its panel. The saved value is read from the
            // switch itself when done is pressed.
            swtZoomLevel = contentView.findViewById(R.id.swtZoomLevel);
            swtZoomLevel.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) expansionZoomLayout.expand(true);
                else expansionZoomLayout.collapse(true);
            });

            swtDisplayLabel = contentView.findViewById(R.id.swtDisplayLabel);
            swtDisplayLabel.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) expansionLabelLayout.expand(true);
                else expansionLabelLayout.collapse(true);
            });

            // The zoom range runs from 1 to 24 and starts at 12 to 24. Its indicators show whole
            // numbers only.
            rsbZoomLevel = contentView.findViewById(R.id.rsbZoomLevel);
            rsbZoomLevel.setRange(1, 24, 3);
            rsbZoomLevel.setIndicatorTextDecimalFormat("0");
            rsbZoomLevel.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbZoomLevel.getLeftSeekBar().setTypeface(
                    global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbZoomLevel.getRightSeekBar().setTypeface(
                    global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbZoomLevel.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    // The thumb value is cast to int for display, so 12.7 is shown as "12". The
                    // same truncation is applied when the style is saved.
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
            rsbZoomLevel.setProgress(12f, 24f);
            /** End Init Zoom Level */


            /** Setup dgn Label */
            rsbLabelSize = contentView.findViewById(R.id.rsbLabelSize);
            // The label size is a single thumb from 8 to 38 with a default of 18. Only the left
            // seek bar is read, both here and when saving.
            rsbLabelSize.setRange(8, 38, 0);
            rsbLabelSize.setIndicatorTextDecimalFormat("0");
            rsbLabelSize.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbLabelSize.getLeftSeekBar().setTypeface(
                    global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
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
            rsbLabelSize.setProgress(18f);

            // The famis label container holds the fields chosen as labels. Tapping a tag's cross
            // moves that tag back to the field container, where it is appended at the end without
            // sorting.
            tagLabelLayoutFamis = contentView.findViewById(R.id.tagLabelLayoutFamis);
            tagLabelLayoutFamis.setDragEnable(true);
            tagLabelLayoutFamis.setEnableCross(true);
            tagLabelLayoutFamis.setBackgroundColor(activity.getColor(R.color.divider_transparent));
            tagLabelLayoutFamis.setBorderColor(activity.getColor(R.color.divider));
            tagLabelLayoutFamis.setTagBackgroundColor(activity.getColor(R.color.green_500));
            tagLabelLayoutFamis.setTagBorderColor(activity.getColor(R.color.green_500));
            tagLabelLayoutFamis.setTagTextColor(activity.getColor(R.color.white));
            tagLabelLayoutFamis.setCrossColor(activity.getColor(R.color.white));
            tagLabelLayoutFamis.setTagTypeface(
                    global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            tagLabelLayoutFamis.setOnTagClickListener(new TagView.OnTagClickListener() {
                @Override
                public void onTagClick(int position, String text) {

                }

                @Override
                public void onTagLongClick(int position, String text) {

                }

                @Override
                public void onTagCrossClick(int position) {
                    // The tag text is read before the tag is removed, because after removal the
                    // position would no longer point to the same tag.
                    tagFieldLayoutFamis.addTag(tagLabelLayoutFamis.getTagText(position));
                    tagLabelLayoutFamis.removeTag(position);
                }

                @Override
                public void onSelectedTagDrag(int position, String text) {

                }
            });

            // The famis field container lists the fields not yet chosen. Tapping a tag moves it to
            // the label container and removes it here.
            tagFieldLayoutFamis = contentView.findViewById(R.id.tagFieldLayoutFamis);
            tagFieldLayoutFamis.setDragEnable(true);
            tagFieldLayoutFamis.setEnableCross(false);
            tagFieldLayoutFamis.setTagTypeface(
                    global.getFontsUtil().getTypefaceRobotoCondensedLight(activity));
            tagFieldLayoutFamis.setOnTagClickListener(new TagView.OnTagClickListener() {
                @Override
                public void onTagClick(int position, String text) {
                    tagLabelLayoutFamis.addTag(text);
                    tagFieldLayoutFamis.removeTag(position);
                }

                @Override
                public void onTagLongClick(int position, String text) {

                }

                @Override
                public void onTagCrossClick(int position) {

                }

                @Override
                public void onSelectedTagDrag(int position, String text) {

                }
            });

            // Setup level

            tagLabelLayoutLevel = contentView.findViewById(R.id.tagLabelLayoutLevel);
            tagLabelLayoutLevel.setDragEnable(true);
            tagLabelLayoutLevel.setEnableCross(true);
            tagLabelLayoutLevel.setBackgroundColor(activity.getColor(R.color.divider_transparent));
            tagLabelLayoutLevel.setBorderColor(activity.getColor(R.color.divider));
            tagLabelLayoutLevel.setTagBackgroundColor(activity.getColor(R.color.green_500));
            tagLabelLayoutLevel.setTagBorderColor(activity.getColor(R.color.green_500));
            tagLabelLayoutLevel.setTagTextColor(activity.getColor(R.color.white));
            tagLabelLayoutLevel.setCrossColor(activity.getColor(R.color.white));
            tagLabelLayoutLevel.setTagTypeface(
                    global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            tagLabelLayoutLevel.setOnTagClickListener(new TagView.OnTagClickListener() {
                @Override
                public void onTagClick(int position, String text) {

                }

                @Override
                public void onTagLongClick(int position, String text) {

                }

                // The returned level joins the field list and the list is re-sorted by number. For
                // example, fields [1, 5, 9] plus crossed "3" give [1, 3, 5, 9]. The comparator
                // returns 0 when a tag is not numeric; for numeric tags, l minus r is enough for
                // values 0 to 63.
                @Override
                public void onTagCrossClick(int position) {
                    List<String> list = new ArrayList(tagFieldLayoutLevel.getTags());
                    list.add(tagLabelLayoutLevel.getTagText(position));
                    Collections.sort(list, (left, right) -> {
                        int l, r;
                        try {
                            l = Integer.parseInt(left);
                            r = Integer.parseInt(right);
                        } catch (Exception e) {
                            return 0;
                        }
                        return l - r;
                    });
                    tagFieldLayoutLevel.setTags(list);
                    tagLabelLayoutLevel.removeTag(position);
                }

                @Override
                public void onSelectedTagDrag(int position, String text) {

                }
            });

            // Level fields cannot be dragged or crossed out. Tapping a level moves it into the
            // label levels, which are then re-sorted by number in the same way.
            tagFieldLayoutLevel = contentView.findViewById(R.id.tagFieldLayoutLevel);
            tagFieldLayoutLevel.setDragEnable(false);
            tagFieldLayoutLevel.setEnableCross(false);
            tagFieldLayoutLevel.setTagTypeface(
                    global.getFontsUtil().getTypefaceRobotoCondensedLight(activity));
            tagFieldLayoutLevel.setOnTagClickListener(new TagView.OnTagClickListener() {
                @Override
                public void onTagClick(int position, String text) {
                    List<String> list = new ArrayList(tagLabelLayoutLevel.getTags());
                    list.add(text);
                    Collections.sort(list, (left, right) -> {
                        int l, r;
                        try {
                            l = Integer.parseInt(left);
                            r = Integer.parseInt(right);
                        } catch (Exception e) {
                            return 0;
                        }
                        return l - r;
                    });
                    tagLabelLayoutLevel.setTags(list);
                    tagFieldLayoutLevel.removeTag(position);
                }

                @Override
                public void onTagLongClick(int position, String text) {

                }

                @Override
                public void onTagCrossClick(int position) {

                }

                @Override
                public void onSelectedTagDrag(int position, String text) {

                }
            });

            AppCompatImageView imgSwapLabelLevel = contentView.findViewById(R.id.imgSwapLabelLevel);
            imgSwapLabelLevel.setImageDrawable(icDrawableCustom.IcActionBar(
                    CommunityMaterial.Icon3.cmd_swap_vertical, R.color.material_indigo_500));
            // Swaps the full contents of the two level containers, so the chosen and unchosen
            // levels trade places.
            imgSwapLabelLevel.setOnClickListener(view -> {
                List<String> labels = new ArrayList<>(tagLabelLayoutLevel.getTags());
                List<String> fields = new ArrayList<>(tagFieldLayoutLevel.getTags());
                tagFieldLayoutLevel.setTags(labels);
                tagLabelLayoutLevel.setTags(fields);
            });
            // End Level Tag

            // Setup Read Level

            tagReadLevelSelected = contentView.findViewById(R.id.tagReadLevelSelected);
            tagReadLevelSelected.setDragEnable(true);
            tagReadLevelSelected.setEnableCross(true);
            tagReadLevelSelected.setBackgroundColor(activity.getColor(R.color.divider_transparent));
            tagReadLevelSelected.setBorderColor(activity.getColor(R.color.divider));
            tagReadLevelSelected.setTagBackgroundColor(activity.getColor(R.color.green_500));
            tagReadLevelSelected.setTagBorderColor(activity.getColor(R.color.green_500));
            tagReadLevelSelected.setTagTextColor(activity.getColor(R.color.white));
            tagReadLevelSelected.setCrossColor(activity.getColor(R.color.white));
            tagReadLevelSelected.setTagTypeface(
                    global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            tagReadLevelSelected.setOnTagClickListener(new TagView.OnTagClickListener() {
                @Override
                public void onTagClick(int position, String text) {

                }

                @Override
                public void onTagLongClick(int position, String text) {

                }

                @Override
                public void onTagCrossClick(int position) {
                    List<String> list = new ArrayList(tagReadLevelAll.getTags());
                    list.add(tagReadLevelSelected.getTagText(position));
                    Collections.sort(list, (left, right) -> {
                        int l, r;
                        try {
                            l = Integer.parseInt(left);
                            r = Integer.parseInt(right);
                        } catch (Exception e) {
                            return 0;
                        }
                        return l - r;
                    });
                    tagReadLevelAll.setTags(list);
                    tagReadLevelSelected.removeTag(position);
                }

                @Override
                public void onSelectedTagDrag(int position, String text) {

                }
            });

            tagReadLevelAll = contentView.findViewById(R.id.tagReadLevelAll);
            tagReadLevelAll.setDragEnable(false);
            tagReadLevelAll.setEnableCross(false);
            tagReadLevelAll.setTagTypeface(
                    global.getFontsUtil().getTypefaceRobotoCondensedLight(activity));
            tagReadLevelAll.setOnTagClickListener(new TagView.OnTagClickListener() {
                @Override
                public void onTagClick(int position, String text) {
                    // The tag is added first and then the whole selected list is re-sorted, so
                    // adding "7" to [2, 10] gives [2, 7, 10].
                    tagReadLevelSelected.addTag(text);
                    List<String> list = new ArrayList(tagReadLevelSelected.getTags());
                    Collections.sort(list, (left, right) -> {
                        int l, r;
                        try {
                            l = Integer.parseInt(left);
                            r = Integer.parseInt(right);
                        } catch (Exception e) {
                            return 0;
                        }
                        return l - r;
                    });
                    tagReadLevelSelected.setTags(list);
                    tagReadLevelAll.removeTag(position);
                }

                @Override
                public void onTagLongClick(int position, String text) {

                }

                @Override
                public void onTagCrossClick(int position) {

                }

                @Override
                public void onSelectedTagDrag(int position, String text) {

                }
            });

            AppCompatImageView imgSwapReadLevel = contentView.findViewById(R.id.imgSwapReadLevel);
            imgSwapReadLevel.setImageDrawable(icDrawableCustom.IcActionBar(
                    CommunityMaterial.Icon3.cmd_swap_vertical, R.color.material_indigo_500));
            // Swapping inverts the selection: every level that was unselected becomes selected and
            // every selected level becomes unselected.
            imgSwapReadLevel.setOnClickListener(view -> {
                List<String> listSelected = new ArrayList<>(tagReadLevelSelected.getTags());
                List<String> listAll = new ArrayList<>(tagReadLevelAll.getTags());
                tagReadLevelAll.setTags(listSelected);
                tagReadLevelSelected.setTags(listAll);
            });
            // End Read Level Tag

            /** End Setup */

            /** Init Geometry Style */
            expansionStylePoint = contentView.findViewById(R.id.expansionStylePoint);
            expansionStylePolyline = contentView.findViewById(R.id.expansionStylePolyline);
            expansionStylePolygon = contentView.findViewById(R.id.expansionStylePolygon);

            // Each geometry switch opens or closes the panel that holds that geometry's colour and
            // size controls.
            swtShowPoint = contentView.findViewById(R.id.swtShowPoint);
            swtShowPoint.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) expansionStylePoint.expand(true);
                else expansionStylePoint.collapse(true);
            });

            swtShowPolyline = contentView.findViewById(R.id.swtShowPolyline);
            swtShowPolyline.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    expansionStylePolyline.expand(true);
                } else {
                    expansionStylePolyline.collapse(true);
                }
            });

            swtShowPolygon = contentView.findViewById(R.id.swtShowPolygon);
            swtShowPolygon.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    expansionStylePolygon.expand(true);
                } else {
                    expansionStylePolygon.collapse(true);
                }
            });

            radDisplayLabelByFamis = contentView.findViewById(R.id.radDisplayLabelByFamis);
            radDisplayLabelByLevel = contentView.findViewById(R.id.radDisplayLabelByLevel);
            RadioGroup radDisplayLabelGroupBy = contentView.findViewById(R.id.radDisplayLabelGroupBy);
            // Only one label source panel is open at a time: famis fields when the famis button is
            // checked, levels otherwise.
            radDisplayLabelGroupBy.setOnCheckedChangeListener((radioGroup, i) -> {
                if (i == R.id.radDisplayLabelByFamis) {
                    expansionLabelLayoutFamis.expand(true);
                    expansionLabelLayoutLevel.collapse(true);
                } else {
                    expansionLabelLayoutFamis.collapse(true);
                    expansionLabelLayoutLevel.expand(true);
                }
            });

            radReadLevelAll = contentView.findViewById(R.id.radReadLevelAll);
            radReadLevelSelected = contentView.findViewById(R.id.radReadLevelSelected);
            RadioGroup radReadLevelGroupBy = contentView.findViewById(R.id.radReadLevelGroupBy);
            radReadLevelGroupBy.setOnCheckedChangeListener((radioGroup, i) -> {
                if (i == R.id.radReadLevelAll) {
                    expansionReadLevelSelected.collapse(true);
                } else {
                    expansionReadLevelSelected.expand(true);
                }
            });

            // Each colour view is given a title, a description and an icon. Their colour values
            // are set later, from the saved style or from the defaults.
            covStylePoint = contentView.findViewById(R.id.covStylePoint);
            covStylePoint.setTitle(activity.getString(R.string.dialog_color_title));
            covStylePoint.setDesc(activity.getString(R.string.pref_import_point_color));
            covStylePoint.setIcon(
                    icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

            covStylePolylineStroke = contentView.findViewById(R.id.covStylePolylineStroke);
            covStylePolylineStroke.setTitle(activity.getString(R.string.dialog_color_title));
            covStylePolylineStroke.setDesc(activity.getString(R.string.pref_import_polyline_stroke_color));
            covStylePolylineStroke.setIcon(
                    icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

            covStylePolygonStroke = contentView.findViewById(R.id.covStylePolygonStroke);
            covStylePolygonStroke.setTitle(activity.getString(R.string.dialog_color_title));
            covStylePolygonStroke.setDesc(activity.getString(R.string.pref_import_polygon_stroke_color));
            covStylePolygonStroke.setIcon(
                    icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

            covStylePolygonFill = contentView.findViewById(R.id.covStylePolygonFill);
            covStylePolygonFill.setTitle(activity.getString(R.string.dialog_color_title));
            covStylePolygonFill.setDesc(activity.getString(R.string.pref_import_polygon_fill_color));
            covStylePolygonFill.setIcon(
                    icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));


            // Point size can be 1 to 30; both stroke widths below can be 1 to 10. All three show
            // their value as "n DP".
            nuvStylePointSize = contentView.findViewById(R.id.nuvStylePointSize);
            nuvStylePointSize.setMin(1);
            nuvStylePointSize.setMax(30);
            nuvStylePointSize.setTitle(activity.getString(R.string.dialog_picker_title));
            nuvStylePointSize.setDesc(activity.getString(R.string.pref_import_point_size));
            nuvStylePointSize.setIcon(
                    icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_circle_slice_8));
            nuvStylePointSize.setFormatter(this::getDpFormat);
            nuvStylePointSize.setOnPickValueListener((view, value) -> view.setText(getDpFormat(value)));
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePointSize);

            nuvStylePolylineStrokeWidth = contentView.findViewById(R.id.nuvStylePolylineStrokeWidth);
            nuvStylePolylineStrokeWidth.setMin(1);
            nuvStylePolylineStrokeWidth.setMax(10);
            nuvStylePolylineStrokeWidth.setTitle(activity.getString(R.string.dialog_picker_title));
            nuvStylePolylineStrokeWidth.setDesc(activity.getString(R.string.pref_import_polyline_stroke_width));
            nuvStylePolylineStrokeWidth.setIcon(
                    icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
            nuvStylePolylineStrokeWidth.setFormatter(this::getDpFormat);
            nuvStylePolylineStrokeWidth.setOnPickValueListener((view, value) -> view.setText(getDpFormat(value)));
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolylineStrokeWidth);

            nuvStylePolygonStrokeWidth = contentView.findViewById(R.id.nuvStylePolygonStrokeWidth);
            nuvStylePolygonStrokeWidth.setMin(1);
            nuvStylePolygonStrokeWidth.setMax(10);
            nuvStylePolygonStrokeWidth.setTitle(activity.getString(R.string.dialog_picker_title));
            nuvStylePolygonStrokeWidth.setDesc(activity.getString(R.string.pref_import_polygon_stroke_width));
            nuvStylePolygonStrokeWidth.setIcon(
                    icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
            nuvStylePolygonStrokeWidth.setFormatter(this::getDpFormat);
            nuvStylePolygonStrokeWidth.setOnPickValueListener((view, value) -> view.setText(getDpFormat(value)));
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolygonStrokeWidth);
            /** End Init Geometry Style */

            /** Init Title */
            AppCompatTextView txtTitleLabel = contentView.findViewById(R.id.txtTitleLabel);
            txtTitleLabel.setText(new File(item.second.getPath()).getName());
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitleLabel);

            AppCompatButton btnRestoreDefaultStyle = contentView.findViewById(
                    R.id.btnRestoreDefaultStyle);
            // Restoring resets the non-tag widgets, deletes the layer's style and cache files, and
            // raises the refresh flag. The sheet stays open and the tag containers keep their
            // current contents.
            btnRestoreDefaultStyle.setOnClickListener(view -> {
                initDefaultStyle();
                storage.deleteFile(global.styleFilePath(item.second.getPath()));
                storage.deleteFile(global.cacheFilePath(item.second.getPath()));
                AppPreferences.refreshImportLayer5 = true;
                Toasty.success(activity,
                        activity.getString(R.string.opt_restore_default_style_msg), Toast.LENGTH_SHORT).show();

            });
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnRestoreDefaultStyle);

            AppCompatImageView imgTitleIcon = contentView.findViewById(R.id.imgTitleIcon);
            imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_checkerboard));

            AppCompatImageView imgTitleDone = contentView.findViewById(R.id.imgTitleDone);
            imgTitleDone.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
            imgTitleDone.setOnClickListener(view -> {

                // With labels switched on, the active label source must have at least one tag;
                // otherwise a warning is shown and nothing is saved. The level check applies only
                // when the level button is checked.
                if (swtDisplayLabel.isChecked()) {
                    if (radDisplayLabelByFamis.isChecked()) {
                        if (tagLabelLayoutFamis.getTags().size() == 0) {
                            Toasty.warning(activity,
                                    activity.getString(R.string.layer_config_style_warning_msg),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else if (radDisplayLabelByLevel.isChecked()) {
                        if (tagLabelLayoutLevel.getTags().size() == 0) {
                            Toasty.warning(activity,
                                    activity.getString(R.string.layer_config_style_warning_msg),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }

                // Reading only selected levels requires at least one selected level; otherwise a
                // warning is shown and nothing is saved.
                if (radReadLevelSelected.isChecked()) {
                    if (tagReadLevelSelected.getTags().size() == 0) {
                        Toasty.warning(activity,
                                activity.getString(R.string.layer_config_style_dgn_level_emtpy_warning_msg),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                LayerStyleIndex index = new LayerStyleIndex();
                // Float thumb progress is truncated to int, so a range of 11.9 to 24.0 is saved as
                // 11 to 24.
                index.setMinZoom((int) rsbZoomLevel.getLeftSeekBar().getProgress());
                index.setMaxZoom((int) rsbZoomLevel.getRightSeekBar().getProgress());
                index.setZoomRange(swtZoomLevel.isChecked());

                index.setLabelSize((int) rsbLabelSize.getLeftSeekBar().getProgress());

                index.setShowPoint(swtShowPoint.isChecked());
                index.setShowPolyline(swtShowPolyline.isChecked());
                index.setShowPolygon(swtShowPolygon.isChecked());

                PointStyleBuilder pointStyle = new PointStyleBuilder();
                pointStyle.setColor(new Color(covStylePoint.getColorValue()));
                pointStyle.setSize(nuvStylePointSize.getValue());
                index.setPointStyle(pointStyle.buildStyle());

                LineStyleBuilder lineStyle = new LineStyleBuilder();
                lineStyle.setColor(new Color(covStylePolylineStroke.getColorValue()));
                lineStyle.setWidth(nuvStylePolylineStrokeWidth.getValue());
                index.setLineStyle(lineStyle.buildStyle());

                // The polygon outline reuses the polyline builder. The polyline style was already
                // built into the index above; the builder then takes the polygon stroke colour and
                // width and is built a second time, for the polygon.
                PolygonStyleBuilder polygonStyle = new PolygonStyleBuilder();
                polygonStyle.setColor(new Color(covStylePolygonFill.getColorValue()));
                lineStyle.setColor(new Color(covStylePolygonStroke.getColorValue()));
                lineStyle.setWidth(nuvStylePolygonStrokeWidth.getValue());
                polygonStyle.setLineStyle(lineStyle.buildStyle());
                index.setPolygonStyle(polygonStyle.buildStyle());

                // The label and level tag lists are saved even when labels are off or all levels
                // are read, so they come back the next time the sheet opens.
                index.setDisplayLabel(swtDisplayLabel.isChecked());
                index.setLabelArray(tagLabelLayoutFamis.getTags());
                index.setDgnLabelByFamis(radDisplayLabelByFamis.isChecked());
                index.setDgnLabelLevelArray(tagLabelLayoutLevel.getTags());
                index.setDgnReadAllLevel(radReadLevelAll.isChecked());
                index.setDgnReadLevelArray(tagReadLevelSelected.getTags());


                String path = global.styleFilePath(item.second.getPath());
                // On a successful write, the cache file is deleted, the refresh flag is raised and
                // the sheet closes. If the write fails, an error toast is shown and the sheet
                // stays open with its edits.
                if (storage.createFile(path, index.toJSON().toString())) {
                    storage.deleteFile(global.cacheFilePath(item.second.getPath()));
                    AppPreferences.refreshImportLayer5 = true;
                    sheetSetupStyle.dismiss();
                } else {
                    Toasty.error(activity, activity.getString(R.string.msg_toast_error_write_to_sdcard),
                            Toast.LENGTH_LONG).show();
                }


            });

            // Render style otherwise Default
            LayerStyleIndex index = global.loadLayerStyleIndex(item.second.getPath(), storage);
            // Restoring a saved style runs inside a try block. Any exception, such as a missing
            // nested style, falls back to the same defaults used when there is no style file.
            if (index != null) {
                try {
                    rsbZoomLevel.setProgress(index.getMinZoom(), index.getMaxZoom());
                    swtZoomLevel.setChecked(index.isZoomRange());

                    rsbLabelSize.setProgress(index.getLabelSize());

                    swtShowPoint.setChecked(index.isShowPoint());
                    swtShowPolyline.setChecked(index.isShowPolyline());
                    swtShowPolygon.setChecked(index.isShowPolygon());

                    nuvStylePointSize.setValue((int) index.getPointStyle().getSize());
                    nuvStylePointSize.setText(getDpFormat(
                            (int) index.getPointStyle().getSize()));
                    nuvStylePolylineStrokeWidth.setValue((int) index.getLineStyle().getWidth());
                    nuvStylePolylineStrokeWidth.setText(getDpFormat(
                            (int) index.getLineStyle().getWidth()));
                    nuvStylePolygonStrokeWidth.setValue((int) index.getPolygonStyle().getLineStyle().
                            getWidth());
                    nuvStylePolygonStrokeWidth.setText(getDpFormat(
                            (int) index.getPolygonStyle().getLineStyle().getWidth()));

                    covStylePoint.setColorValue(index.getPointStyle().getColor().getARGB());
                    covStylePolylineStroke.setColorValue(
                            index.getLineStyle().getColor().getARGB());
                    covStylePolygonStroke.setColorValue(
                            index.getPolygonStyle().getLineStyle().getColor().getARGB());
                    covStylePolygonFill.setColorValue(
                            index.getPolygonStyle().getColor().getARGB());

                    swtDisplayLabel.setChecked(index.isDisplayLabel());

                    if (index.isDgnLabelByFamis())
                        radDisplayLabelByFamis.setChecked(true);
                    else radDisplayLabelByLevel.setChecked(true);

                    // A saved label is kept only if global.containsTrimmed finds it in famisList.
                    // For example, saved labels [A, B] with a TXT listing [A, C] restore only A.
                    if (index.getLabelArray() != null) {
                        for (String tText : index.getLabelArray()) {
                            if (global.containsTrimmed(tText, famisList))
                                tagLabelLayoutFamis.addTag(tText);
                        }
                    }

                    // The famis field container gets every field from famisList that is not
                    // already a label. With labels [A] and fields [A, C], only C is added.
                    List<String> tagsLabelFamis = tagLabelLayoutFamis.getTags();
                    for (String tText : famisList) {
                        if (global.isNotInList(tText, tagsLabelFamis))
                            tagFieldLayoutFamis.addTag(tText);
                    }

                    if (index.getDgnLabelLevelArray() != null) {
                        tagLabelLayoutLevel.setTags(index.getDgnLabelLevelArray());
                    }

                    // Levels 0 to 63 that are not label levels fill the level field container, so
                    // together the two containers cover all 64 levels.
                    List<String> tagsLabelLevel = tagLabelLayoutLevel.getTags();
                    for (String tText : getAllLevelDgnNames()) {
                        if (global.isNotInList(tText, tagsLabelLevel))
                            tagFieldLayoutLevel.addTag(tText);
                    }

                    if (index.isDgnReadAllLevel())
                        radReadLevelAll.setChecked(true);
                    else radReadLevelSelected.setChecked(true);

                    if (index.getDgnReadLevelArray() != null) {
                        tagReadLevelSelected.setTags(index.getDgnReadLevelArray());
                    }

                    // In the same way, every level not saved as selected goes into the "all"
                    // container.
                    List<String> tagsReadLevelSelected = tagReadLevelSelected.getTags();
                    for (String tText : getAllLevelDgnNames()) {
                        if (global.isNotInList(tText, tagsReadLevelSelected))
                            tagReadLevelAll.addTag(tText);
                    }
                } catch (Exception ex) {
                    initDefaultStyle();

                    // Defaults: all famis fields are available and none are labels, all 64 levels
                    // are unchosen in both pickers, labels come from famis, and all levels are
                    // read.
                    tagFieldLayoutFamis.setTags(famisList);
                    tagLabelLayoutFamis.removeAllTags();

                    tagFieldLayoutLevel.setTags(getAllLevelDgnNames());
                    tagLabelLayoutLevel.removeAllTags();

                    tagReadLevelAll.setTags(getAllLevelDgnNames());

                    radDisplayLabelByFamis.setChecked(true);
                    radReadLevelAll.setChecked(true);
                }
            } else {
                initDefaultStyle();

                tagFieldLayoutFamis.setTags(famisList);
                tagLabelLayoutFamis.removeAllTags();

                tagFieldLayoutLevel.setTags(getAllLevelDgnNames());
                tagLabelLayoutLevel.removeAllTags();

                tagReadLevelAll.setTags(getAllLevelDgnNames());

                radDisplayLabelByFamis.setChecked(true);
                radReadLevelAll.setChecked(true);
            }

            /** End Init Setup */

            /** Init Bottom Sheet */
            sheetSetupStyle = new BottomSheetDialog(activity);
            sheetSetupStyle.setContentView(contentView);
            sheetSetupStyle.setCanceledOnTouchOutside(true);
            sheetSetupStyle.setOnShowListener(dialog -> {
                sheetSetupStyle.getBehavior().setPeekHeight(
                        contentView.getHeight());
                sheetSetupStyle.getBehavior().setState(
                        BottomSheetBehavior.STATE_COLLAPSED);
            });
            /** End Init Bottom Sheet */

            sheetSetupStyle.show();
        }
    }

    private void onSheetShareData(Pair<Long, DgnItem> item) {
        if (activity == null) return;
        if (item.second != null) {
            File file = new File(item.second.getPath());
            if (file.exists()) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(activity,
                        file));
                shareIntent.setType("*/*");
                activity.startActivity(Intent.createChooser(shareIntent,
                        activity.getString(R.string.export_share_msg)));
            }
        }
    }

    /**
     * Asks for confirmation before removing an item. The checkbox decides between deleting the
     * files from disk and removing the entry only, which can be undone. position is the adapter
     * position captured when the menu was opened, and it is used to put the item back on undo.
     */
    private void removeItem(Pair<Long, DgnItem> item, int position) {
        if (item.second != null) {
            if (activity == null) return;
            View contentView = View.inflate(activity, R.layout.item_dialog_confirm, null);
            AppCompatCheckBox chbConfirm = contentView.findViewById(R.id.chbConfirm);
            chbConfirm.setText(R.string.data_dialog_confirm_delete_file_base);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(contentView);

            MsDialogCustom msDialogCustom = new MsDialogCustom();
            msDialogCustom.MsBuilder(activity, activity.getString(R.string.confirm_title),
                    activity.getString(R.string.data_dialog_remove_desc, global.maskStoragePath(item.second.getPath())),
                    R.color.alert_warning, true, false, contentView)
                    .setNegativeText(R.string.btn_cancel)
                    .onNegative(dialog -> {
                        dialog.dismiss();
                        return null;
                    }).setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        // The pair is removed by equality, then the list is saved and the view and
                        // badge are refreshed, all before any file is deleted.
                        mItemList.remove(item);
                        saveLayerToPreferences();
                        notifyDataSetChanged();
                        onResetBadgerTitle();

                        String dgnFilePath = item.second.getPath();
                        // With the box checked, the DGN file and its bound, style, proj4 and txt
                        // companion files are deleted. Each one that is deleted successfully is
                        // passed to scanMediaFile.
                        if (chbConfirm.isChecked()) {
                            File file = new File(dgnFilePath);
                            if (file.exists()) {
                                if (file.delete())
                                    global.scanMediaFile(activity, file);
                            }

                            file = new File(global.boundFilePath(dgnFilePath));
                            if (file.exists()) {
                                if (file.delete())
                                    global.scanMediaFile(activity, file);
                            }

                            file = new File(global.styleFilePath(dgnFilePath));
                            if (file.exists()) {
                                if (file.delete())
                                    global.scanMediaFile(activity, file);
                            }

                            file = new File(global.proj4FilePath(dgnFilePath));
                            if (file.exists()) {
                                if (file.delete())
                                    global.scanMediaFile(activity, file);
                            }

                            file = new File(global.txtFilePath(dgnFilePath));
                            if (file.exists()) {
                                if (file.delete())
                                    global.scanMediaFile(activity, file);
                            }

                        } else {
                            // Without the box checked, the files stay on disk and an undo snackbar
                            // is shown, but only when a root view has been set.
                            if (rootFrameView != null) {
                                if (icDelete == null)
                                    icDelete = icDrawableCustom.IcActionBarWhite(
                                            CommunityMaterial.Icon.cmd_delete_sweep);

                                Snacky.builder()
                                        .setBackgroundColor(
                                                activity.getColor(R.color.accent))
                                        .setTextColor(
                                                activity.getColor(R.color.white))
                                        .setActionTextColor(
                                                activity.getColor(R.color.yellow_500))
                                        .setTextSize(16)
                                        .setTextTypeface(
                                                global.getFontsUtil().getTypefaceRobotoCondensedRegular(activity))
                                        .setText(activity.getString(R.string.geo_delete_notify,
                                                new File(dgnFilePath).getName().toUpperCase()))
                                        .setMaxLines(5)
                                        .setActionText(
                                                activity.getString(R.string.geo_restore_snacky)
                                                        .toUpperCase())
                                        .setActionTextSize(16)
                                        .setActionTextTypeface(
                                                global.getFontsUtil().getTypefaceRobotoCondensedBold(activity))
                                        .setIcon(icDelete)
                                        .setView(rootFrameView)
                                        .setDuration(Snackbar.LENGTH_LONG)
                                        .setActionClickListener(snackyView -> {
                                            // Undo puts the pair back at its old position, saves
                                            // the list again and refreshes the view and badge.
                                            mItemList.add(position, item);
                                            saveLayerToPreferences();
                                            notifyDataSetChanged();
                                            onResetBadgerTitle();
                                        }).build()
                                        .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                            @Override
                                            public void onDismissed(Snackbar transientBottomBar, int event) {
                                                super.onDismissed(transientBottomBar, event);
                                                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION)
                                                    saveLayerToPreferences();
                                            }
                                        }).show();
                            }
                        }
                        dialog.dismiss();
                        return null;
                    }).show();

        }
    }

    /**
     * Serialises every non-null layer with toJSON into one array under "KEY_DGN_ARRAY_LAYERS" and
     * raises the refresh flag. It also shows the empty-list text when there are no items. The
     * array keeps list order, so reordering also changes the saved order.
     */
    final void saveLayerToPreferences() {
        JSONArray arrayDgnLayers = new JSONArray();
        for (int i = 0; i < getItemCount(); i++) {
            Pair<Long, DgnItem> s = mItemList.get(i);
            if (s.second != null)
                arrayDgnLayers.put(s.second.toJSON());
        }
        PreferencesManager.putString("KEY_DGN_ARRAY_LAYERS",
                arrayDgnLayers.toString());
        AppPreferences.refreshImportLayer5 = true;

        if (txtListDesc != null) {
            if (getItemCount() > 0)
                txtListDesc.setVisibility(View.GONE);
            else txtListDesc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the per-layer action sheet. Style, reprojection, properties and share are offered
     * only when the file exists, while remove is always offered. index is passed on to removeItem
     * for undo.
     */
    private void showItemActionMenu(Context ctx, Pair<Long, DgnItem> item, int index) {
        if (item != null && item.second != null) {

            AsDialogCustom asDialogCustom = new AsDialogCustom(ctx)
                    .setTitle(new File(item.second.getPath()).getName().toUpperCase(),
                            R.color.secondary_text)
                    .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true);
            if (new File(item.second.getPath()).exists())
                asDialogCustom.addSheetItem("1", R.string.layer_style,
                        R.color.green_500)
                        .addSheetItem("2", R.string.layer_reprojection,
                                R.color.green_500)
                        .addSheetItem("3", R.string.layer_properties,
                                R.color.accent)
                        .addSheetItem("4", R.string.layer_share,
                                R.color.accent);
            asDialogCustom.addSheetItem("5", R.string.layer_remove,
                    R.color.material_orange_500)
                    .setListener((sheetItem, itemId) -> {
                        // The string ids match those given to addSheetItem above. An unknown id
                        // does nothing.
                        switch (sheetItem.getId()) {
                            case "1":
                                // The style sheet opens only after DgnFileReadTask returns, since
                                // it passes back the famis field list the sheet needs.
                                new DgnFileReadTask(activity, item,
                                        (dgnItemPair, list) ->
                                                onSheetSetupStyle(dgnItemPair, list))
                                        .execute();
                                break;
                            case "2":
                                if (dgnAdapterListener != null)
                                    dgnAdapterListener.onDgnLayerReprojection(item.second);
                                break;
                            case "3":
                                onSheetDetailProperties(item);
                                break;
                            case "4":
                                onSheetShareData(item);
                                break;
                            case "5":
                                removeItem(item, index);
                                break;
                        }
                    }).show();
        }

    }

    /**
     * Adds each path not already listed, comparing without case, at the top of the list with ids
     * that count up from the current maximum. Adding [a, b] to a list whose highest id is 4 puts b
     * (id 6) above a (id 5). For each new path, any bound and cache file at the derived paths is
     * deleted.
     */
    public void addFileList(ArrayList<String> paths) {
        long currentId = getMaxUniqueItemId() + 1;
        int count = 0;
        for (String path : paths) {
            if (!isItemAvailable(path)) {
                mItemList.add(0, new Pair<>(currentId, new DgnItem(path)));
                currentId++;
                count++;

                storage.deleteFile(global.boundFilePath(path));
                storage.deleteFile(global.cacheFilePath(path));
            }
        }
        // The list is saved and the badge refreshed even when every path was a duplicate. The
        // success toast appears only when count is above 0.
        notifyDataSetChanged();
        saveLayerToPreferences();

        onResetBadgerTitle();
        if (activity != null && count > 0) {
            Toasty.success(activity,
                    activity.getString(R.string.layer_added_file_notify,
                            count),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves after every drag move, so the stored order always matches the list shown.
     */
    @Override
    public void changeItemPosition(int fromPosition, int toPosition) {
        super.changeItemPosition(fromPosition, toPosition);
        saveLayerToPreferences();
    }

    /**
     * Returns the id stored in the pair, or 0 when it is null.
     */
    @Override
    public long getUniqueItemId(int position) {
        Pair<Long, DgnItem> item = mItemList.get(position);
        if (item.first != null)
            return item.first;
        else return 0;
    }

    /**
     * Replaces the list with the given layers. Because the list is cleared first,
     * getMaxUniqueItemId returns 0 and ids restart at 1. This does not save to preferences.
     */
    public void initDgnItems(ArrayList<DgnItem> list) {
        mItemList.clear();
        long currentId = getMaxUniqueItemId() + 1;
        for (DgnItem item : list) {
            mItemList.add(new Pair<>(currentId, item));
            currentId++;
        }
        notifyDataSetChanged();
        onResetBadgerTitle();
    }

    /**
     * Clears the list and saves an empty array, which also shows the empty-list text.
     */
    public void removeAllDgnItems() {
        mItemList.clear();
        notifyDataSetChanged();
        onResetBadgerTitle();
        saveLayerToPreferences();
    }

    /**
     * Storage is created from the activity here, so file actions work only after this call.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        storage = new Storage(activity);
    }

    public void setBadgerTitle(BadgerView badgerTitle) {
        this.badgerTitle = badgerTitle;
    }

    public void setMapView(MapViewCustom mapView) {
        this.mapView = mapView;
    }

    public void setRootFrameView(View rootFrameView) {
        this.rootFrameView = rootFrameView;
    }

    public void setTxtListDesc(AppCompatTextView txtListDesc) {
        this.txtListDesc = txtListDesc;
    }

    /**
     * Applies the flag to every layer, saves, and then inverts the flag. The first call hides all
     * layers, the next shows all, and so on, whatever the layers' own states were.
     */
    public void toggleShowOrHideAllDgn() {
        for (int i = 0; i < getItemCount(); i++) {
            Pair<Long, DgnItem> s = mItemList.get(i);
            if (s.second != null)
                s.second.setVisible(flagShowOrHideAll);
        }
        notifyDataSetChanged();
        saveLayerToPreferences();
        flagShowOrHideAll = !flagShowOrHideAll;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId,
                parent, false);
        return new ViewHolder(view);
    }

    /**
     * The base class binds first, and then the row fields are filled in.
     */
    @Override
    public void onBindViewHolder(@NonNull DgnAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bindItem(position);
    }

    /**
     * One row. It shares the adapter's icons, helper and item list, and reads the item at bind
     * time from mItemList.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {

        final AppCompatImageView imgVisible, imgZoom, imgMenu, imgMove, imgIcon, imgSearch;
        final AppCompatTextView txtName, txtPath, txtSize;
        final View rootView;

        /**
         * The drag handle id and the long-press flag come from the adapter. initIcon makes sure
         * the shared icons exist before any bind uses them.
         */
        ViewHolder(View itemView) {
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
         * Fills one row from the layer at position. A missing file gives an error row with
         * visibility and zoom disabled. Whether the file exists or not, the mode branch below then
         * chooses between the menu and the zoom and search controls.
         */
        void bindItem(int position) {
            Pair<Long, DgnItem> item = mItemList.get(position);
            DgnItem dgnItem = item.second;
            Context ctx = itemView.getContext();
            if (dgnItem != null && ctx != null) {
                File file = new File(dgnItem.getPath());
                // The name is upper-cased and every ".DGN" is removed, so "road.dgn" is shown as
                // "ROAD".
                txtName.setText(file.getName().toUpperCase()
                        .replace(".DGN", ""));
                if (file.exists()) {
                    txtPath.setText(global.maskStoragePath(dgnItem.getPath()));
                    txtPath.setTextColor(ctx.getColor(R.color.secondary_text));
                    txtSize.setText(global.formatFileSize(file.length()));
                    if (dgnItem.isVisible()) {
                        imgVisible.setImageDrawable(icShow);
                        imgZoom.setImageDrawable(icZoomEnable);
                    } else {
                        imgVisible.setImageDrawable(icHide);
                        imgZoom.setImageDrawable(icZoomDisable);
                    }
                    imgVisible.setEnabled(true);
                    // Each tap flips the layer's visibility, updates both icons and enables zoom
                    // only while the layer is visible. In map mode it also shows or hides search.
                    // The new state is saved at once.
                    imgVisible.setOnClickListener(view -> {
                        if (dgnItem.isVisible()) {
                            dgnItem.setVisible(false);
                            imgVisible.setImageDrawable(icHide);
                            imgZoom.setImageDrawable(icZoomDisable);
                            if (!inSetting) {
                                imgSearch.setVisibility(View.GONE);
                            }
                        } else {
                            dgnItem.setVisible(true);
                            imgVisible.setImageDrawable(icShow);
                            imgZoom.setImageDrawable(icZoomEnable);
                            if (!inSetting) {
                                imgSearch.setVisibility(View.VISIBLE);
                            }
                        }
                        imgZoom.setEnabled(dgnItem.isVisible());
                        saveLayerToPreferences();
                    });

                    imgZoom.setEnabled(dgnItem.isVisible());
                    // Works out the layer bounds in a task with a progress dialog, then reports
                    // the bounds with a zoom range to the listener. A hidden layer is made visible
                    // and saved as part of the zoom.
                    imgZoom.setOnClickListener(view -> {
                        if (activity != null && mapView != null) {
                            LayerBoundsTask layerBoundsTask = new LayerBoundsTask
                                    (activity.getApplication(), mapView,
                                            bounds -> {
                                                if (dgnAdapterListener != null) {
                                                    // Uses 1 to 24 unless the layer's saved style has
                                                    // its zoom range switched on. For example, a style
                                                    // with the range on and 10 to 18 reports 10 and 18,
                                                    // and with the range off reports 1 and 24.
                                                    int minZoom = 1;
                                                    int maxZoom = 24;

                                                    LayerStyleIndex index = global.loadLayerStyleIndex(dgnItem.getPath(),
                                                            storage);
                                                    if (index != null) {
                                                        if (index.isZoomRange()) {
                                                            minZoom = index.getMinZoom();
                                                            maxZoom = index.getMaxZoom();
                                                        }
                                                    }
                                                    dgnAdapterListener.onDgnLayerBounds(bounds, minZoom, maxZoom);
                                                }
                                            });

                            layerBoundsTask.attachProgressDialog(activity);
                            layerBoundsTask.setDgnItem(dgnItem);
                            layerBoundsTask.execute();
                            if (!dgnItem.isVisible()) {
                                dgnItem.setVisible(true);
                                saveLayerToPreferences();
                            }
                        }
                    });
                } else {
                    // A missing file shows an error path, a formatted size of 0, and disabled,
                    // hidden-state visibility and zoom icons.
                    txtPath.setText(ctx.getString(R.string.layer_file_error));
                    txtPath.setTextColor(ctx.getColor(R.color.alert_danger));
                    txtSize.setText(global.formatFileSize(0));
                    imgVisible.setImageDrawable(icHide);

                    imgVisible.setEnabled(false);
                    imgZoom.setImageDrawable(icZoomDisable);
                    imgZoom.setEnabled(false);
                }

                if (inSetting) {
                    imgIcon.setVisibility(View.VISIBLE);
                    imgZoom.setVisibility(View.GONE);
                    imgMenu.setVisibility(View.VISIBLE);
                    imgMenu.setImageDrawable(icMenu);
                    // The position is read when the menu is tapped, not at bind time, so it
                    // reflects any drags made since the row was bound.
                    imgMenu.setOnClickListener(view ->
                            showItemActionMenu(ctx, item, getAdapterPosition()));
                    imgSearch.setVisibility(View.GONE);
                } else {
                    imgZoom.setVisibility(View.VISIBLE);
                    imgMenu.setVisibility(View.GONE);
                    imgIcon.setVisibility(View.GONE);
                    imgSearch.setImageDrawable(icSearch);
                    imgSearch.setOnClickListener(view -> {
                        if (dgnAdapterListener != null)
                            dgnAdapterListener.onDgnLayerSearch(dgnItem);
                    });

                    // In map mode, search is offered only for visible layers, which matches what
                    // the visibility toggle does.
                    if (dgnItem.isVisible())
                        imgSearch.setVisibility(View.VISIBLE);
                    else imgSearch.setVisibility(View.GONE);
                }

                imgMove.setImageDrawable(icMove);
                // Rows alternate background colours by even and odd position.
                if (position % 2 == 0)
                    rootView.setBackgroundColor(ctx.getColor(R.color.item_1));
                else
                    rootView.setBackgroundColor(ctx.getColor(R.color.item_2));
                itemView.setTag(mItemList.get(position));
            }
        }
    }

    /**
     * Callbacks to the host screen. Each one is made only from a row or menu action, and only
     * while a listener is set.
     */
    public interface DgnAdapterListener {

        /**
         * Asked for from the settings menu when the layer file exists.
         */
        void onDgnLayerReprojection(DgnItem dgnItem);

        /**
         * Receives the layer bounds with the zoom range worked out in bindItem: 1 to 24, or the
         * style's range when that range is switched on.
         */
        void onDgnLayerBounds(MapBounds bounds, int minZoom, int maxZoom);

        /**
         * Sent from the search icon, which is shown only in map mode and only for visible layers.
         */
        void onDgnLayerSearch(DgnItem dgnItem);
    }
}
