/*
 * Shows the imported GPX layer list in a drag-sortable RecyclerView and keeps a JSON copy of it in
 * preferences. Each row pairs a stable id with a GpxItem, and its buttons show or hide the layer,
 * zoom to it, search it, or open a menu for style, properties, share and remove. Every change to
 * the list or to an item's visibility goes through saveLayerToPreferences, which rewrites the
 * stored array and raises AppPreferences.refreshImportLayer3 so the map reloads imported layers.
 * Side files next to each GPX (bounds, style, cache) are created or deleted through the Storage
 * set in setActivity. The host must call setActivity and the other setters before the row buttons
 * or addFileList are used.
 */
package com.vn.solnotro.vtools.Layer.Gpx;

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
 * Each entry is a Pair of a unique id and a GpxItem. New ids are always one above the current
 * maximum, so they stay distinct within the list and back the stable ids reported by
 * getUniqueItemId.
 */
public class GpxAdapter extends DragItemAdapter<Pair<Long, GpxItem>, GpxAdapter.ViewHolder> {
    /**
     * Layout resource inflated for every row in onCreateViewHolder.
     */
    private final int mLayoutId;
    /**
     * View id of the drag handle inside a row. It is passed with mDragOnLongPress to every
     * ViewHolder so the drag library knows what starts a drag.
     */
    private final int mGrabHandleId;
    private final boolean mDragOnLongPress;
    /**
     * In setting mode rows show the leading icon and the action menu. Otherwise they show the zoom
     * and search buttons.
     */
    private final boolean inSetting;
    private final GeoUtility global;
    /**
     * Visibility that the next toggleShowOrHideAllGpx call applies to every item. It starts false,
     * so the first call hides everything.
     */
    private boolean flagShowOrHideAll;

    // FOR ACTION: OPEN STYLE BUTTON SHEET
    private Activity activity;
    /**
     * Created in setActivity. addFileList, the style sheet, zoom-to-layer and remove use it to
     * read, write or delete the side files of a GPX path.
     */
    private Storage storage;

    // TOOLBAR'S TITLE
    private BadgerView badgerTitle;

    // FOR ACTION: SHOW OR HIDE FILE
    private AppCompatTextView txtListDesc;
    /**
     * Map the LayerBoundsTask measures against when a row's zoom button is pressed. The zoom
     * button does nothing while it is null.
     */
    private MapViewCustom mapView;

    // FOR ACTION: MOVE TO GPX
    private GpxAdapterListener gpxAdapterListener;

    // DRAWABLE ICON CUSTOM
    private IcDrawableCustom icDrawableCustom;
    /**
     * Icons shared by all rows: initIcon builds them once, except icDelete, which removeItem
     * creates when first needed.
     */
    private IconicsDrawable icShow, icHide, icMove, icMenu, icZoomEnable, icZoomDisable, icSearch, icDelete;

    // FOR ACTION: LAYER PROPERTIES & SHARE DATA
    private BottomSheetDialog sheetDetailProperties, sheetSetupStyle;
    /**
     * View the undo snackbar attaches to in removeItem. While it is null, removing a row offers no
     * undo.
     */
    private View rootFrameView;
    private AppCompatTextView txtSheetDetailTitle;
    /**
     * Together with txtSheetDetailTitle, it is created with the properties sheet on its first
     * opening and refilled on every later opening.
     */
    private AttributeAdapter attributeAdapter;

    // FOR ACTION: SETUP STYLE (NOT INITIAL VIEW WHEN INIT!)
    private ExpansionLayout expansionZoomLayout, expansionStylePoint, expansionStylePolyline;
    /**
     * The style-sheet controls are reassigned every time onSheetSetupStyle inflates a new sheet.
     * initDefaultStyle and the done button read them, so they are null until that sheet has been
     * opened once.
     */
    private SwitchCompat swtZoomLevel, swtShowPoint, swtShowPolyline, swtShowPointName, swtShowPolylineName;
    private RangeSeekBar rsbZoomLevel, rsbLabelSize;
    private AppCompatTextView txtPointNameWarning, txtPolylineNameWarning;
    private ColorView covStylePoint, covStylePolylineStroke;
    private NumberView nuvStylePointSize, nuvStylePolylineStrokeWidth;

    // FOR UNIQUE ITEM ID
    private long getMaxUniqueItemId() {
        // Returns the largest non-null id in the list, or 0 when the list is empty. For ids 3, 7
        // and 5 it returns 7, so the next added item gets 8.
        long maxId = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (mItemList.get(i).first != null) {
                long itemId = mItemList.get(i).first;
                if (itemId > maxId) maxId = itemId;
            }
        }

        return maxId;
    }

    // >> CALL WHEN RESET STYLE TO DEFAULT
    private void initDefaultStyle() {
        // Precondition: onSheetSetupStyle must already have bound every control, because they are
        // null before that. The defaults are a zoom range of 12 to 24 with the range switch off,
        // label size 18, points and polylines shown, and point and polyline names hidden.
        rsbZoomLevel.setProgress(12, 24);
        swtZoomLevel.setChecked(false);
        rsbLabelSize.setProgress(18);
        swtShowPoint.setChecked(true);
        swtShowPolyline.setChecked(true);

        // LABEL STYLE
        swtShowPointName.setChecked(false);
        swtShowPolylineName.setChecked(false);

        // POINT STYLE
        nuvStylePointSize.setValue(15);
        nuvStylePointSize.setText(getDpFormat(15));
        // Point colour and polyline width and colour come from the import preferences, falling
        // back to red, 2 and orange. A reset therefore matches the user's import defaults rather
        // than fixed values.
        covStylePoint.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POINT_COLOR", AppPreferences.RED_COLOR));

        // POLYLINE STYLE
        int polylineWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_WIDTH", 2);
        nuvStylePolylineStrokeWidth.setValue(polylineWidth);
        nuvStylePolylineStrokeWidth.setText(getDpFormat(polylineWidth));
        covStylePolylineStroke.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_COLOR", AppPreferences.ORANGE_COLOR));
    }

    // >> CALL WHEN INIT ICON
    private void initIcon(Context context) {
        // Each drawable is built only while its field is still null. Every ViewHolder constructor
        // calls this, but only the first row to be created actually builds the icons.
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
     * Takes the initial list as is. Ids already in the pairs are kept, and later additions
     * continue above the highest of them.
     */
    public GpxAdapter(ArrayList<Pair<Long, GpxItem>> list, int layoutId, int gripId, boolean dragOnLongPress, boolean inSetting) {
        mLayoutId = layoutId;
        mGrabHandleId = gripId;
        mDragOnLongPress = dragOnLongPress;
        this.inSetting = inSetting;
        flagShowOrHideAll = false;
        this.global = new GeoUtility();
        // Stable ids rely on getUniqueItemId. They let the RecyclerView match rows across drags
        // and across the frequent notifyDataSetChanged calls.
        setHasStableIds(true);
        setItemList(list);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        // The Storage is bound to this activity. addFileList uses storage without a null check, so
        // this setter must run before files are added.
        storage = new Storage(activity);
    }

    public void setTxtListDesc(AppCompatTextView txtListDesc) {
        this.txtListDesc = txtListDesc;
    }

    public void setMapView(MapViewCustom mapView) {
        this.mapView = mapView;
    }

    public void setGpxAdapterListener(GpxAdapterListener gpxAdapterListener) {
        this.gpxAdapterListener = gpxAdapterListener;
    }

    public void setBadgerTitle(BadgerView badgerTitle) {
        this.badgerTitle = badgerTitle;
    }

    public void setRootFrameView(View rootFrameView) {
        this.rootFrameView = rootFrameView;
    }

    /**
     * Puts the entry count on the toolbar badge, e.g. "3" for three layers. It does nothing until
     * both the badge and the list exist.
     */
    private void onResetBadgerTitle() {
        if (badgerTitle != null && mItemList != null) {
            badgerTitle.setText(String.valueOf(mItemList.size()));
        }
    }

    // FOR ACTION: INIT GPX LIST
    public void initGpxItems(ArrayList<GpxItem> data) {
        // The list is cleared first, so getMaxUniqueItemId returns 0 and ids restart at 1: three
        // items get 1, 2 and 3. Unlike the other list changes, this one does not write to
        // preferences.
        mItemList.clear();
        long id = getMaxUniqueItemId() + 1;

        for (GpxItem item : data) {
            mItemList.add(new Pair<>(id, item));
            id += 1;
        }

        notifyDataSetChanged();
        onResetBadgerTitle();
    }

    /**
     * ACTION: REMOVE ALL
     */
    public void removeAllGpxItems() {
        // Saving after the clear stores an empty JSON array and makes saveLayerToPreferences show
        // the empty-list description.
        mItemList.clear();
        notifyDataSetChanged();
        onResetBadgerTitle();
        saveLayerToPreferences();
    }

    // FOR ACTION: UPDATE GPX FILE LIST
    private boolean isItemAvailable(String path) {
        for (int i = 0; i < getItemCount(); i++) {
            // Both paths are lowercased before comparing, so "/a/Track.gpx" and "/A/track.GPX"
            // count as the same file and the second is not added again.
            if (mItemList.get(i).second != null && mItemList.get(i).second.getPath().toLowerCase().equals(path.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public void addFileList(ArrayList<String> list) {
        int countAdded = 0;

        // Ids continue above the current maximum, so new pairs never reuse an id still in the
        // list.
        long id = getMaxUniqueItemId() + 1;
        for (String path : list) {
            if (!isItemAvailable(path)) {
                GpxItem item = new GpxItem(path);
                // Each new file is inserted at index 0. Adding [a, b] to a list [x] whose id is 1
                // gives [b, a, x], with a = 2 and b = 3.
                mItemList.add(0, new Pair<>(id, item));
                id += 1;
                countAdded += 1;

                // FORCE TO UPDATE INFO GPX
                storage.deleteFile(global.boundFilePath(path));
                storage.deleteFile(global.cacheFilePath(path));
            }
        }

        // The whole list is redrawn and saved once after the loop, not after each file.
        notifyDataSetChanged();
        saveLayerToPreferences();
        onResetBadgerTitle();

        // The toast reports only newly added files, e.g. 2 of 3 paths when one was already listed.
        // When nothing is new, no toast appears.
        if (activity != null && countAdded > 0) {
            Toasty.success(activity, activity.getString(R.string.layer_added_file_notify, countAdded), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public long getUniqueItemId(int position) {
        // A null id is reported as 0.
        return mItemList.get(position).first != null ? mItemList.get(position).first : 0;
    }

    // FOR ACTION: CHANGE PLACED FILE GPX (DRAG ON LONG PRESS)
    @Override
    public void changeItemPosition(int fromPosition, int toPosition) {
        // After the library moves the item, the new order is persisted so the stored array and the
        // map's layer order follow the drag.
        super.changeItemPosition(fromPosition, toPosition);
        saveLayerToPreferences();
    }

    /**
     * Holds the row views. bindItem rewires every listener on each bind because holders are
     * recycled between items.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {
        final View rootView;
        final AppCompatTextView txtName, txtPath, txtSize;
        final AppCompatImageView imgVisible, imgZoom, imgMenu, imgMove, imgIcon, imgSearch;

        ViewHolder(final View itemView) {
            // The grab handle id and the long-press flag decide whether a drag starts from the
            // handle or from a long press.
            super(itemView, mGrabHandleId, mDragOnLongPress);
            // Safe to call for every holder: only the first call creates the shared icons.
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
         * Reads the pair at the given adapter position and fills the row. When the item or context
         * is null, the row keeps whatever it showed before.
         */
        void bindItem(final int position) {
            final Pair<Long, GpxItem> pair = mItemList.get(position);
            final GpxItem item = pair.second;

            final Context context = itemView.getContext();

            if (item != null && context != null) {
                final File file = new File(item.getPath());
                // The uppercased file name has every ".GPX" removed, not only the suffix:
                // "/sd/Track.gpx" shows "TRACK".
                txtName.setText(file.getName().toUpperCase().replace(".GPX", ""));
                if (file.exists()) {
                    txtPath.setText(global.maskStoragePath(item.getPath()));
                    txtPath.setTextColor(context.getColor(R.color.secondary_text));
                    txtSize.setText(global.formatFileSize(file.length()));

                    // FOR ACTION: SHOW/HIDE FILE & ENABLE/DISABLE ZOOM TO LAYER
                    if (item.isVisible()) {
                        imgVisible.setImageDrawable(icShow);
                        imgZoom.setImageDrawable(icZoomEnable);
                    } else {
                        imgVisible.setImageDrawable(icHide);
                        imgZoom.setImageDrawable(icZoomDisable);
                    }
                    imgVisible.setEnabled(true);
                    // A click flips the item's visibility in memory and updates the icons in place
                    // without rebinding. Outside setting mode it also shows or hides the search
                    // button. The zoom enable state and the saved list are then updated to match.
                    imgVisible.setOnClickListener(view -> {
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
                        saveLayerToPreferences();
                    });

                    // FOR ACTION: ZOOM TO LAYER
                    imgZoom.setEnabled(item.isVisible());
                    imgZoom.setOnClickListener(view -> {
                        // The click does nothing unless both activity and mapView have been
                        // supplied.
                        if (activity != null && mapView != null) {
                            // LayerBoundsTask works out the layer's extent while a progress dialog
                            // is shown, then calls the lambda with the bounds.
                            LayerBoundsTask task = new LayerBoundsTask(activity.getApplication(), mapView, bounds -> {
                                if (gpxAdapterListener != null) {
                                    // The zoom range is 1 to 24 unless the saved style has its
                                    // zoom range switched on. A style with range 12 to 18 leads to
                                    // onGpxLayerBounds(bounds, 12, 18).
                                    int minZoom = 1, maxZoom = 24;
                                    LayerStyleIndex styleIndex = global.loadLayerStyleIndex(item.getPath(), storage);
                                    if (styleIndex != null && styleIndex.isZoomRange()) {
                                        minZoom = styleIndex.getMinZoom();
                                        maxZoom = styleIndex.getMaxZoom();
                                    }
                                    gpxAdapterListener.onGpxLayerBounds(bounds, minZoom, maxZoom);
                                }
                            });
                            task.attachProgressDialog(activity);
                            task.setGpxItem(item);
                            task.execute();

                            // A hidden layer is marked visible and saved, so the map draws the
                            // layer it is zooming to.
                            if (!item.isVisible()) {
                                item.setVisible(true);
                                saveLayerToPreferences();
                            }
                        }
                    });
                } else {
                    // FILE PATH EXISTED IN PREFERENCES NOT FOUND!
                    txtPath.setText(context.getString(R.string.layer_file_error));
                    txtPath.setTextColor(context.getColor(R.color.alert_danger));
                    txtSize.setText(global.formatFileSize(0));
                    // SHOW HIDDEN ICON -> LOCK ACTION INTERACT
                    imgVisible.setImageDrawable(icHide);
                    imgVisible.setEnabled(false);
                    imgZoom.setImageDrawable(icZoomDisable);
                    imgZoom.setEnabled(false);
                }

                // SETTING MODE: MENU; OTHERWISE: ZOOM & SEARCH
                if (inSetting) {
                    imgIcon.setVisibility(View.VISIBLE);

                    imgZoom.setVisibility(View.GONE);
                    imgMenu.setVisibility(View.VISIBLE);
                    imgMenu.setImageDrawable(icMenu);
                    // The position is read at click time with getAdapterPosition, so a row that
                    // has since been dragged is removed from its current index.
                    imgMenu.setOnClickListener(view -> showItemActionMenu(context, pair, getAdapterPosition()));

                    imgSearch.setVisibility(View.GONE);
                } else {
                    imgZoom.setVisibility(View.VISIBLE);

                    imgMenu.setVisibility(View.GONE);

                    imgIcon.setVisibility(View.GONE);

                    // SETUP IMAGE SEARCH
                    imgSearch.setImageDrawable(icSearch);
                    imgSearch.setOnClickListener(v -> {
                        if (gpxAdapterListener != null) {
                            gpxAdapterListener.onGpxLayerSearch(item);
                        }
                    });

                    // Search is offered only for visible layers, matching what the visibility
                    // toggle does on click.
                    if (item.isVisible()) {
                        imgSearch.setVisibility(View.VISIBLE);
                    } else {
                        imgSearch.setVisibility(View.GONE);
                    }
                }

                imgMove.setImageDrawable(icMove);

                // Rows alternate colours by position parity: rows 0, 2 and 4 use item_1, and rows
                // 1, 3 and 5 use item_2.
                if (position % 2 == 0) {
                    rootView.setBackgroundColor(context.getColor(R.color.item_1));
                } else {
                    rootView.setBackgroundColor(context.getColor(R.color.item_2));
                }
                // The row view's tag carries its pair.
                itemView.setTag(mItemList.get(position));
            }
        }
    }

    // CALL IT TO SAVE MY LAYER LIST TO JSON STRING
    final void saveLayerToPreferences() {
        // Serialises every non-null item with toJSON, in adapter order, so the stored array
        // mirrors the on-screen order.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < getItemCount(); i++) {
            GpxItem item = mItemList.get(i).second;
            if (item != null) {
                jsonArray.put(item.toJSON());
            }
        }

        // The whole array is rewritten on every call, under the same key each time.
        PreferencesManager.putString("KEY_GPX_ARRAY_LAYERS", jsonArray.toString());

        // FOR ACTION: FORCE UPDATE LAYER ON MAP
        AppPreferences.refreshImportLayer3 = true;

        // The empty-list description is shown only when there are no entries, and hidden as soon
        // as one exists.
        if (txtListDesc != null) {
            if (getItemCount() > 0) {
                txtListDesc.setVisibility(View.GONE);
            } else {
                txtListDesc.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public @NonNull
    GpxAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent so layout params apply, but without attaching, as the
        // RecyclerView adds the view itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new GpxAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final @NonNull GpxAdapter.ViewHolder holder, final int position) {
        // The drag library binds its own holder state first, then bindItem fills in the data.
        super.onBindViewHolder(holder, position);
        holder.bindItem(position);
    }

    // FORMAT FUNCTIONS
    private String getDpFormat(int number) {
        // Appends the unit used by the size and width pickers: 15 becomes "15 DP".
        return number + " DP";
    }

    /**
     * Style, properties and share are offered only when the file exists, while remove is always
     * offered. Item ids "1" to "4" are matched in the listener below.
     */
    private void showItemActionMenu(Context context, Pair<Long, GpxItem> pair, int position) {
        // >> AS BOTTOM SHEET
        if (pair != null && pair.second != null) {
            // The sheet title is the file name in upper case, and tapping outside the sheet
            // cancels it.
            AsDialogCustom asDialogCustom = new AsDialogCustom(context).setTitle(new File(pair.second.getPath()).getName().toUpperCase(), R.color.secondary_text).setCancelText(R.string.btn_cancel, R.color.secondary_text).setCancelable(true).setCanceledOnTouchOutside(true);
            if (new File(pair.second.getPath()).exists()) {
                asDialogCustom.addSheetItem("1", R.string.layer_style, R.color.green_500)
                        .addSheetItem("2", R.string.layer_properties, R.color.accent)
                        .addSheetItem("3", R.string.layer_share, R.color.accent);
            }

            asDialogCustom.addSheetItem("4", R.string.layer_remove, R.color.material_orange_500).setListener((item, which) -> {
                switch (item.getId()) {
                    case "1":
                        onSheetSetupStyle(pair);
                        break;
                    case "2":
                        onSheetDetailProperties(pair);
                        break;
                    case "3":
                        onSheetShareData(pair);
                        break;
                    case "4":
                        removeItem(pair, position);
                        break;
                }
            }).show();
        }
    }

    // >> STYLE SETTING SHEET
    private void onSheetSetupStyle(Pair<Long, GpxItem> pair) {
        // Every call inflates a fresh view and a fresh BottomSheetDialog and reassigns the control
        // fields. Only the most recently opened sheet is therefore wired to those fields.
        if (activity != null && pair.second != null) {
            final View view = View.inflate(activity, R.layout.bs_style_gpx, null);

            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

            // EXPANSION LAYOUT
            expansionZoomLayout = view.findViewById(R.id.expansionZoomLayout);
            expansionStylePoint = view.findViewById(R.id.expansionStylePoint);
            expansionStylePolyline = view.findViewById(R.id.expansionStylePolyline);

            // >> ZOOM LAYER
            swtZoomLevel = view.findViewById(R.id.swtZoomLevel);
            // Each section switch expands or collapses its section with animation. The switches
            // are set again below when saved or default values load, so the sections open to
            // match.
            swtZoomLevel.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    expansionZoomLayout.expand(true);
                } else {
                    expansionZoomLayout.collapse(true);
                }
            });

            // >> POINT STYLE
            swtShowPoint = view.findViewById(R.id.swtShowPoint);
            swtShowPoint.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    expansionStylePoint.expand(true);
                } else {
                    expansionStylePoint.collapse(true);
                }
            });

            // >> POLYLINE STYLE
            swtShowPolyline = view.findViewById(R.id.swtShowPolyline);
            swtShowPolyline.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    expansionStylePolyline.expand(true);
                } else {
                    expansionStylePolyline.collapse(true);
                }
            });

            // ZOOM RANGE LAYER
            rsbZoomLevel = view.findViewById(R.id.rsbZoomLevel);
            // The zoom slider covers 1 to 24, the same span zoom-to-layer uses when no zoom range
            // is saved.
            rsbZoomLevel.setRange(1, 24, 3);
            rsbZoomLevel.setIndicatorTextDecimalFormat("0");
            rsbZoomLevel.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbZoomLevel.getLeftSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbZoomLevel.getRightSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
            rsbZoomLevel.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                    // The thumb labels show whole numbers: a value of 12.0 is shown as "12".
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
            // This 12 to 24 range is only a starting point. The saved style or the defaults below
            // replace it.
            rsbZoomLevel.setProgress(12, 24);

            // ZOOM LABEL SIZE
            rsbLabelSize = view.findViewById(R.id.rsbLabelSize);
            // Label size runs from 8 to 38 on a single thumb, so only the left seek bar is read or
            // labelled.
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

            // LABEL STYLE
            txtPointNameWarning = view.findViewById(R.id.txtPointNameWarning);
            txtPolylineNameWarning = view.findViewById(R.id.txtPolylineNameWarning);
            // The name warnings start hidden. Each is shown only while its name switch is on.
            txtPointNameWarning.setVisibility(View.GONE);
            txtPolylineNameWarning.setVisibility(View.GONE);

            swtShowPointName = view.findViewById(R.id.swtShowPointName);
            swtShowPointName.setOnCheckedChangeListener((buttonView, isChecked) -> txtPointNameWarning.setVisibility(isChecked ? View.VISIBLE : View.GONE));
            swtShowPolylineName = view.findViewById(R.id.swtShowPolylineName);
            swtShowPolylineName.setOnCheckedChangeListener((buttonView, isChecked) -> txtPolylineNameWarning.setVisibility(isChecked ? View.VISIBLE : View.GONE));

            // POINT STYLE
            covStylePoint = view.findViewById(R.id.covStylePoint);
            covStylePoint.setTitle(activity.getString(R.string.dialog_color_title));
            covStylePoint.setDesc(activity.getString(R.string.pref_import_point_color));
            covStylePoint.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

            // POLYLINE STYLE
            covStylePolylineStroke = view.findViewById(R.id.covStylePolylineStroke);
            covStylePolylineStroke.setTitle(activity.getString(R.string.dialog_color_title));
            covStylePolylineStroke.setDesc(activity.getString(R.string.pref_import_polyline_stroke_color));
            covStylePolylineStroke.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

            // POINT STYLE
            nuvStylePointSize = view.findViewById(R.id.nuvStylePointSize);
            // Point size is limited to 1 to 30 and polyline width to 1 to 10, both shown with the
            // " DP" suffix.
            nuvStylePointSize.setMin(1);
            nuvStylePointSize.setMax(30);
            nuvStylePointSize.setTitle(activity.getString(R.string.dialog_picker_title));
            nuvStylePointSize.setDesc(activity.getString(R.string.pref_import_point_size));
            nuvStylePointSize.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_circle_slice_8));
            nuvStylePointSize.setFormatter(this::getDpFormat);
            nuvStylePointSize.setOnPickValueListener((pickedView, newValue) -> pickedView.setText(getDpFormat(newValue)));
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePointSize);

            // POLYLINE STYLE
            nuvStylePolylineStrokeWidth = view.findViewById(R.id.nuvStylePolylineStrokeWidth);
            nuvStylePolylineStrokeWidth.setMin(1);
            nuvStylePolylineStrokeWidth.setMax(10);
            nuvStylePolylineStrokeWidth.setTitle(activity.getString(R.string.dialog_picker_title));
            nuvStylePolylineStrokeWidth.setDesc(activity.getString(R.string.pref_import_polyline_stroke_width));
            nuvStylePolylineStrokeWidth.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
            nuvStylePolylineStrokeWidth.setFormatter(this::getDpFormat);
            nuvStylePolylineStrokeWidth.setOnPickValueListener((pickedView, newValue) -> pickedView.setText(getDpFormat(newValue)));
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolylineStrokeWidth);

            // TOOLBAR'S COMPONENT
            AppCompatTextView txtTitle = view.findViewById(R.id.txtTitleLabel);
            txtTitle.setText(new File(pair.second.getPath()).getName());
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitle);

            AppCompatButton btnRestoreDefault = view.findViewById(R.id.btnRestoreDefaultStyle);
            // Restore resets the controls and at once deletes the style and cache files. The map
            // therefore returns to defaults even if the sheet is closed without pressing done.
            btnRestoreDefault.setOnClickListener(v -> {
                initDefaultStyle();

                // DELETE STYLE & CACHE FILE (IF EXISTED) --> CONSIDERED AS RESET
                storage.deleteFile(global.styleFilePath(pair.second.getPath()));
                storage.deleteFile(global.cacheFilePath(pair.second.getPath()));
                AppPreferences.refreshImportLayer3 = true;
                Toasty.success(activity, activity.getString(R.string.opt_restore_default_style_msg), Toast.LENGTH_SHORT).show();
            });
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnRestoreDefault);

            AppCompatImageView imgTitleIcon = view.findViewById(R.id.imgTitleIcon);
            imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_checkerboard));

            AppCompatImageView imgTitleDone = view.findViewById(R.id.imgTitleDone);
            imgTitleDone.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
            imgTitleDone.setOnClickListener(v -> {
                // Done builds a new LayerStyleIndex entirely from the current controls, so any
                // earlier saved style is fully replaced rather than merged.
                LayerStyleIndex styleIndex = new LayerStyleIndex();

                // ZOOM & LABEL & VISIBILITY
                styleIndex.setMinZoom((int) rsbZoomLevel.getLeftSeekBar().getProgress());
                styleIndex.setMaxZoom((int) rsbZoomLevel.getRightSeekBar().getProgress());
                styleIndex.setZoomRange(swtZoomLevel.isChecked());
                styleIndex.setLabelSize((int) rsbLabelSize.getLeftSeekBar().getProgress());
                styleIndex.setShowPoint(swtShowPoint.isChecked());
                styleIndex.setShowPolyline(swtShowPolyline.isChecked());
                // Polygons and polygon names are always off for GPX layers.
                styleIndex.setShowPolygon(false);
                styleIndex.setShowPointName(swtShowPointName.isChecked());
                styleIndex.setShowPolylineName(swtShowPolylineName.isChecked());
                styleIndex.setShowPolygonName(false);
                // The label array is initialised only when point or polyline names are shown.
                // Otherwise an empty array is stored.
                if (swtShowPointName.isChecked() || swtShowPolylineName.isChecked()) {
                    styleIndex.initLabelName();
                } else {
                    styleIndex.setLabelArray(new ArrayList<>());
                }

                // >> INIT POINT STYLE FOR GPX FILE
                PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
                // The colour int from the picker is passed straight to the map library's Color.
                pointStyleBuilder.setColor(new Color(covStylePoint.getColorValue()));
                pointStyleBuilder.setSize(nuvStylePointSize.getValue());
                styleIndex.setPointStyle(pointStyleBuilder.buildStyle());

                // >> INIT POLYLINE STYLE FOR GPX FILE
                LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
                lineStyleBuilder.setColor(new Color(covStylePolylineStroke.getColorValue()));
                lineStyleBuilder.setWidth(nuvStylePolylineStrokeWidth.getValue());
                styleIndex.setLineStyle(lineStyleBuilder.buildStyle());

                // >> DUMMY POLYGON STYLE
                PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
                polygonStyleBuilder.setLineStyle(lineStyleBuilder.buildStyle());
                styleIndex.setPolygonStyle(polygonStyleBuilder.buildStyle());

                // The style JSON is written to the path's style file. On success the cache is
                // deleted so the layer is parsed again with the new style, and the sheet closes.
                if (storage.createFile(global.styleFilePath(pair.second.getPath()), styleIndex.toJSON().toString())) {
                    // >> Forced to reparse layer (style)
                    storage.deleteFile(global.cacheFilePath(pair.second.getPath()));
                    AppPreferences.refreshImportLayer3 = true; // made change to update map!
                    sheetSetupStyle.dismiss();
                } else {
                    // On a failed write the sheet stays open and an error toast is shown.
                    Toasty.error(activity, activity.getString(R.string.msg_toast_error_write_to_sdcard), Toast.LENGTH_LONG).show();
                }
            });

            // >> LOAD SAVED STYLE, FALL BACK TO DEFAULT
            LayerStyleIndex styleIndex = global.loadLayerStyleIndex(pair.second.getPath(), storage);
            if (styleIndex != null) {
                try {
                    rsbZoomLevel.setProgress(styleIndex.getMinZoom(), styleIndex.getMaxZoom());
                    swtZoomLevel.setChecked(styleIndex.isZoomRange());
                    rsbLabelSize.setProgress(styleIndex.getLabelSize());
                    swtShowPoint.setChecked(styleIndex.isShowPoint());
                    swtShowPolyline.setChecked(styleIndex.isShowPolyline());
                    swtShowPointName.setChecked(styleIndex.isShowPointName());
                    swtShowPolylineName.setChecked(styleIndex.isShowPolylineName());

                    // POINT STYLE
                    nuvStylePointSize.setValue((int) styleIndex.getPointStyle().getSize());
                    nuvStylePointSize.setText(getDpFormat((int) styleIndex.getPointStyle().getSize()));
                    nuvStylePolylineStrokeWidth.setValue((int) styleIndex.getLineStyle().getWidth());
                    nuvStylePolylineStrokeWidth.setText(getDpFormat((int) styleIndex.getLineStyle().getWidth()));
                    covStylePoint.setColorValue(styleIndex.getPointStyle().getColor().getARGB());
                    covStylePolylineStroke.setColorValue(styleIndex.getLineStyle().getColor().getARGB());
                } catch (Exception e) {
                    initDefaultStyle();
                }
            } else {
                initDefaultStyle();
            }

            // The dialog is built after all controls are set, so it opens already showing the
            // loaded values.
            sheetSetupStyle = new BottomSheetDialog(activity);
            sheetSetupStyle.setContentView(view);
            sheetSetupStyle.setCanceledOnTouchOutside(true);
            sheetSetupStyle.setOnShowListener(dialog -> {
                // The view's height is known only once the dialog is shown. Using it as the peek
                // height lets the collapsed sheet show all of its content.
                sheetSetupStyle.getBehavior().setPeekHeight(view.getHeight());
                sheetSetupStyle.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            sheetSetupStyle.show();
        }
    }

    private void onSheetDetailProperties(Pair<Long, GpxItem> pair) {
        // The properties sheet is built only on the first call. Later calls reuse the same dialog
        // and only refill the title and rows.
        if (activity != null && pair.second != null) {
            if (sheetDetailProperties == null) {
                final View view = View.inflate(activity, R.layout.bs_detail_properties, null);

                global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
                global.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtTitleLabel));

                // >> DETAIL PROPERTIES
                txtSheetDetailTitle = view.findViewById(R.id.txtTitleLabel);
                AppCompatImageView imgTitleIcon = view.findViewById(R.id.imgTitleIcon);
                imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_card_bulleted_outline));
                // Both the title icon and the close icon dismiss the sheet.
                imgTitleIcon.setOnClickListener(v -> sheetDetailProperties.dismiss());
                AppCompatImageView imgTitleClose = view.findViewById(R.id.imgTitleClose);
                imgTitleClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
                imgTitleClose.setOnClickListener(v -> sheetDetailProperties.dismiss());

                // >> INIT SheetBottom when first click --> After that, it will be always alive!
                sheetDetailProperties = new BottomSheetDialog(activity);
                sheetDetailProperties.setContentView(view);
                sheetDetailProperties.setCanceledOnTouchOutside(true);
                sheetDetailProperties.setOnShowListener(dialog -> {
                    sheetDetailProperties.getBehavior().setPeekHeight(view.getHeight());
                    sheetDetailProperties.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
                });

                // >> INIT ATTRIBUTE LISTVIEW
                attributeAdapter = new AttributeAdapter(activity, new ArrayList<>());
                final ListView listViewAttributes = view.findViewById(R.id.lvAttributes);
                listViewAttributes.setAdapter(attributeAdapter);
            }

            // Both fields are set in the first-call block, so this refill runs on every opening
            // after the sheet exists.
            if (attributeAdapter != null && txtSheetDetailTitle != null) {
                File file = new File(pair.second.getPath());
                txtSheetDetailTitle.setText(file.getName());

                // >> ATTRIBUTE LIST
                ArrayList<AttributeItem> attributes = new ArrayList<>();
                // Each label string is formatted with an empty argument to fill its placeholder.
                attributes.add(new AttributeItem(activity.getString(R.string.layer_filename, ""), file.getName()));
                attributes.add(new AttributeItem(activity.getString(R.string.layer_filepath, ""), global.maskStoragePath(pair.second.getPath())));
                // A missing file is listed with a size of "0 byte".
                if (file.exists()) {
                    attributes.add(new AttributeItem(activity.getString(R.string.layer_filesize, ""), global.formatFileSize(file.length())));
                } else {
                    attributes.add(new AttributeItem(activity.getString(R.string.layer_filesize, ""), "0 byte"));
                }

                // The projection rows are fixed text, because GPX coordinates are WGS 84 longitude
                // and latitude.
                attributes.add(new AttributeItem(activity.getString(R.string.layer_projection_name, ""), "WGS 84 (EPSG:4326)"));
                // replaceAll puts a line break before each " +", so every proj4 parameter gets its
                // own line: "+proj=longlat +ellps=WGS84" becomes two lines.
                attributes.add(new AttributeItem(activity.getString(R.string.layer_proj4_code, ""), "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs".replaceAll(" \\+", "\n\\+")));

                attributeAdapter.setAttributes(attributes);
            }

            sheetDetailProperties.show();
        }
    }

    // >> FOR ACTION TO SHARE DATA TO ANOTHER APP
    private void onSheetShareData(Pair<Long, GpxItem> pair) {
        // Nothing happens unless the activity is set and the file still exists.
        if (activity != null && pair.second != null) {
            File file = new File(pair.second.getPath());
            if (file.exists()) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(activity, file));
                share.setType("*/*");
                activity.startActivity(Intent.createChooser(share, activity.getString(R.string.export_share_msg)));
            }
        }
    }

    /**
     * Asks for confirmation first. With the checkbox off, the entry only leaves the list and can
     * be restored; with it on, the GPX and its bounds and style files are deleted too.
     */
    private void removeItem(Pair<Long, GpxItem> pair, int position) {
        if (pair.second != null && activity != null) {
            final View view = View.inflate(activity, R.layout.item_dialog_confirm, null);
            final AppCompatCheckBox chb = view.findViewById(R.id.chbConfirm);
            chb.setText(R.string.data_dialog_confirm_delete_file_base);

            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

            MsDialogCustom msDialogCustom = new MsDialogCustom();
            msDialogCustom.MsBuilder(activity, activity.getString(R.string.confirm_title),
                    activity.getString(R.string.data_dialog_remove_desc, global.maskStoragePath(pair.second.getPath())), R.color.alert_warning,
                    true, false, view)
                    .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
                dialog.dismiss();
                return null;
            }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                // click OK
                mItemList.remove(pair);
                saveLayerToPreferences();
                notifyDataSetChanged();
                onResetBadgerTitle();

                String path = pair.second.getPath();

                // Each file is deleted only if it exists, and the media scan runs only after a
                // deletion that succeeds.
                if (chb.isChecked()) {
                    // DELETE FILE GPX ACTION
                    File file = new File(path);
                    if (file.exists()) {
                        if (file.delete()) {
                            global.scanMediaFile(activity, file); // UPDATE MEDIA PLAYER
                        }
                    }

                    // DELETE FILE BOUND ACTION
                    file = new File(global.boundFilePath(path));
                    if (file.exists()) {
                        if (file.delete()) {
                            global.scanMediaFile(activity, file); // UPDATE MEDIA PLAYER
                        }
                    }

                    // DELETE FILE STYLE ACTION
                    file = new File(global.styleFilePath(path));
                    if (file.exists()) {
                        if (file.delete()) {
                            global.scanMediaFile(activity, file); // UPDATE MEDIA PLAYER
                        }
                    }
                } else {
                    // With the checkbox off and a root view set, a snackbar offers to restore the
                    // entry.
                    if (rootFrameView != null) {
                        if (icDelete == null) {
                            icDelete = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_delete_sweep);
                        }

                        Snacky.builder()
                                .setBackgroundColor(activity.getColor(R.color.accent))
                                .setTextColor(activity.getColor(R.color.white))
                                .setActionTextColor(activity.getColor(R.color.yellow_500))
                                .setTextSize(16.0f)
                                .setTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(activity))
                                .setText(activity.getString(R.string.geo_delete_notify, new File(path).getName().toUpperCase()))
                                .setMaxLines(5)
                                .setActionText(activity.getString(R.string.geo_restore_snacky).toUpperCase())
                                .setActionTextSize(16.0f)
                                .setActionTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity))
                                .setIcon(icDelete)
                                .setView(rootFrameView)
                                .setDuration(0)
                                .setActionClickListener(v -> {
                                    // Undo puts the same pair back at the index the menu was
                                    // opened with, then saves and redraws.
                                    mItemList.add(position, pair);
                                    saveLayerToPreferences();
                                    notifyDataSetChanged();
                                    onResetBadgerTitle();
                                }).build().addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                            @Override
                            public void onDismissed(Snackbar transientBottomBar, int event) {
                                super.onDismissed(transientBottomBar, event);
                                // Every dismissal except the undo action saves again. After undo,
                                // the action handler has already saved.
                                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                    saveLayerToPreferences();
                                }
                            }
                        }).show();
                    }

                }
                dialog.dismiss();
                return null;
            }).show();
        }
    }

    // >> TOGGLE VISIBILITY OF ALL GPX
    public void toggleShowOrHideAllGpx() {
        // Applies the current flag to every item, then flips it. The first call hides all layers
        // and the next shows all.
        for (int i = 0; i < getItemCount(); i++) {
            GpxItem item = mItemList.get(i).second;
            if (item != null) {
                item.setVisible(flagShowOrHideAll);
            }
        }

        // Rows are redrawn and the list saved once, after every item has been set.
        notifyDataSetChanged();
        saveLayerToPreferences();

        flagShowOrHideAll = !flagShowOrHideAll;
    }

    /**
     * The host receives the computed bounds with the zoom range to use, and the item whose layer
     * should be searched.
     */
    public interface GpxAdapterListener {
        void onGpxLayerBounds(MapBounds bounds, int minZoom, int maxZoom);

        void onGpxLayerSearch(GpxItem item);
    }
}
