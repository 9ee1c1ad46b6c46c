/*
 * Adapter for a drag-sortable list of shapefile layers, where each row pairs a stable numeric id
 * with a ShpItem. A row shows the layer name, path, combined file size and visibility, plus either
 * zoom and search buttons or an action menu depending on inSetting. Every change to the list (add,
 * remove, reorder, visibility) is written back by saveLayerToPreferences as one JSON array, so the
 * stored layer order follows the list order. The menu opens a style sheet, a properties sheet,
 * sharing, removal with confirm and undo, or reprojection through ShpAdapterListener, and GDAL
 * supplies field names, projection and geometry type. setActivity must run before any action that
 * touches storage or dialogs.
 */
package com.vn.solnotro.vtools.Layer.Shp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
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
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Layer.LayerFieldsAdapter;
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
import java.util.List;

import org.json.JSONArray;

/**
 * Items are Pair<Long, ShpItem>: first is the stable id that getUniqueItemId returns, second is
 * the layer, which every method checks for null before use.
 */
public class ShpAdapter extends DragItemAdapter<Pair<Long, ShpItem>, ShpAdapter.ViewHolder> {

    /**
     * Row layout to inflate, id of the view that starts a drag, and whether a long press starts
     * the drag; the last two are handed to every ViewHolder.
     */
    private final int mLayoutId;
    private final int mGrabHandleId;
    private final boolean mDragOnLongPress;

    /**
     * Optional; each call site checks it for null, so with no listener the zoom, search and
     * reprojection actions do nothing visible.
     */
    private ShpAdapterListener shpAdapterListener;
    private IcDrawableCustom icDrawableCustom;

    /**
     * Built lazily by initIcon on the first ViewHolder and then shared by every row, so all rows
     * show the same drawable instances.
     */
    private IconicsDrawable icShow, icHide, icMove, icZoomEnable, icZoomDisable, icMenu, icDelete, icSearch;

    /**
     * Shows the item count; onResetBadgerTitle refreshes it after adds, removals and resets.
     */
    private BadgerView badgerTitle;
    private AppCompatTextView txtListDesc, txtSheetDetailTitle;

    private AttributeAdapter attributeAdapter;
    /**
     * sheetDetailProperties is built once and reused across calls, while sheetSetupStyle is
     * rebuilt every time onSheetSetupStyle runs.
     */
    private BottomSheetDialog sheetDetailProperties, sheetSetupStyle;
    /**
     * Style sheet widgets; onSheetSetupStyle reassigns all of them on each open, and
     * initDefaultStyle and the done handler read whatever set is current.
     */
    private ExpansionLayout expansionZoomLayout, expansionLabelLayout, expansionLdlrLayout, expansionPolygonLayout;
    private ArrayList<String> dataFieldList;
    private SwitchCompat swtZoomLevel, swtDisplayLabel, swtStyleLdlr;
    private EncodingView envFontEncoding;
    private RangeSeekBar rsbZoomLevel, rsbLabelSize;
    private TagContainerLayout tagLabelLayout, tagFieldLayout;
    private ColorView covStylePoint, covStylePolylineStroke, covStylePolygonStroke, covStylePolygonFill;
    private NumberView nuvStylePointSize, nuvStylePolylineStrokeWidth, nuvStylePolygonStrokeWidth;
    private AppCompatSpinner spnFieldLdlr;

    /**
     * Created in setActivity; the zoom, style, properties and addFileList paths all use it, so
     * setActivity has to come first.
     */
    private Storage storage;
    private MapViewCustom mapView;
    private Activity activity;
    private View rootFrameView;

    private final GeoUtility global;
    /**
     * Fixed at construction: true shows the menu and icon and hides zoom and search, false does
     * the opposite.
     */
    private final boolean inSetting;
    /**
     * The visibility that the next toggleShowOrHideAllShp call applies to every layer; it starts
     * false, so the first toggle hides everything.
     */
    private boolean flagShowOrHideAll;

    /**
     * Stores the row settings, then hands the list to DragItemAdapter. The list object is owned by
     * the adapter from here on, because every later change edits mItemList in place.
     */
    public ShpAdapter(ArrayList<Pair<Long, ShpItem>> shpItems, int layoutId, int grabHandleId, boolean dragOnLongPress, boolean inSetting) {

        this.mLayoutId = layoutId;
        this.mGrabHandleId = grabHandleId;
        this.mDragOnLongPress = dragOnLongPress;
        this.inSetting = inSetting;

        flagShowOrHideAll = false;
        global = new GeoUtility();
        // Needed so RecyclerView keys rows by getUniqueItemId rather than by position, which keeps
        // drag animations steady while items move.
        setHasStableIds(true);
        setItemList(shpItems);
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves attaching the row to RecyclerView, which requires
        // that.
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // The base call must come first so DragItemAdapter can apply its own per-row binding
        // before the row content is filled.
        super.onBindViewHolder(holder, position);
        holder.bindItem(position);
    }

    @Override
    public long getUniqueItemId(int position) {
        // Returns the Long stored in the pair, or 0 when it is null; ids come from
        // getMaxUniqueItemId + 1, so a real item never has 0.
        Object _id = mItemList.get(position).first;
        if (_id != null) {
            return (long) _id;
        } else {
            return 0;
        }
    }

    @Override
    public void changeItemPosition(int fromPosition, int toPosition) {
        // Runs when a drag drops a row at a new place; saving right after keeps the stored layer
        // order the same as the order on screen.
        super.changeItemPosition(fromPosition, toPosition);
        saveLayerToPreferences();
    }

    /**
     * Holds the views of one row. Listeners are reattached in bindItem on every bind because
     * recycled rows must not keep a previous item's handlers.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {

        final View rootView;
        final AppCompatTextView txtName, txtPath, txtSize;
        final AppCompatImageView imgVisible, imgZoom, imgMenu, imgMove, imgIcon, imgSearch;

        ViewHolder(View itemView) {
            // Passes the grab handle id and long-press mode so the base holder knows which touch
            // starts a drag.
            super(itemView, mGrabHandleId, mDragOnLongPress);

            // Only the first call builds the drawables; later calls find the fields set and return
            // without work.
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
         * Fills one row from mItemList at position. A row whose .shp, .shx or .dbf is missing gets
         * an error path text, size 0 and disabled visibility and zoom buttons. Valid rows get live
         * toggles that write to preferences.
         */
        void bindItem(int position) {
            Pair<Long, ShpItem> item = mItemList.get(position);

            ShpItem shpItem = item.second;
            Context context = itemView.getContext();

            // A null layer or context leaves the row as it was, including any text from a recycled
            // holder.
            if (shpItem != null && context != null) {
                File fileItem = new File(shpItem.getPath());
                // Example: /maps/roads.shp gives the name ROADS, provided removeExtension strips
                // ".shp".
                String fileNameWithOutExt = global.removeExtension(fileItem.getName());
                txtName.setText(fileNameWithOutExt.toUpperCase());

                // The three sibling files must share the base name and sit in the same folder; see
                // checkShpLayerValid.
                if (checkShpLayerValid(fileItem, fileNameWithOutExt)) {
                    txtPath.setText(global.maskStoragePath(shpItem.getPath()));
                    txtPath.setTextColor(context.getColor(R.color.secondary_text));
                    txtSize.setText(global.formatFileSize(getShpLayerSize(fileItem, fileNameWithOutExt)));

                    // Icon pairs follow visibility: eye with zoom enabled when shown, crossed eye
                    // with zoom disabled when hidden.
                    if (shpItem.isVisible()) {
                        imgVisible.setImageDrawable(icShow);
                        imgZoom.setImageDrawable(icZoomEnable);
                    } else {
                        imgVisible.setImageDrawable(icHide);
                        imgZoom.setImageDrawable(icZoomDisable);
                    }

                    imgVisible.setEnabled(true);
                    // Flips visibility, swaps both icons and, outside settings mode, shows or
                    // hides the search button to match, then persists. Search is only offered for
                    // visible layers.
                    imgVisible.setOnClickListener(view -> {
                        if (shpItem.isVisible()) {
                            shpItem.setVisible(false);

                            imgVisible.setImageDrawable(icHide);
                            imgZoom.setImageDrawable(icZoomDisable);

                            if (!inSetting) {
                                imgSearch.setVisibility(View.GONE);
                            }
                        } else {
                            shpItem.setVisible(true);

                            imgVisible.setImageDrawable(icShow);
                            imgZoom.setImageDrawable(icZoomEnable);

                            if (!inSetting) {
                                imgSearch.setVisibility(View.VISIBLE);
                            }
                        }

                        // Zoom stays clickable only while the layer is visible, in both directions
                        // of the toggle.
                        imgZoom.setEnabled(shpItem.isVisible());

                        saveLayerToPreferences();
                    });

                    imgZoom.setEnabled(shpItem.isVisible());
                    imgZoom.setOnClickListener(view -> {
                        if (activity != null && mapView != null) {
                            // LayerBoundsTask computes the bounds and calls back with them; the
                            // zoom range is read from the style file inside that callback, so it
                            // reflects the style saved at that moment.
                            LayerBoundsTask layerBoundsTask = new LayerBoundsTask(activity.getApplication(), mapView, bounds -> {
                                if (shpAdapterListener != null) {
                                    // Defaults cover the full 1 to 24 range that the style sheet's
                                    // zoom slider also uses; a style file only narrows it when its
                                    // zoom range switch was on.
                                    int minZoomValue = 1;
                                    int maxZoomValue = 24;

                                    LayerStyleIndex layerStyleIndex = global.loadLayerStyleIndex(shpItem.getPath(), storage);

                                    if (layerStyleIndex != null) {
                                        if (layerStyleIndex.isZoomRange()) {
                                            minZoomValue = layerStyleIndex.getMinZoom();
                                            maxZoomValue = layerStyleIndex.getMaxZoom();
                                        }
                                    }

                                    shpAdapterListener.onShpLayerBounds(bounds, minZoomValue, maxZoomValue);
                                }
                            });
                            layerBoundsTask.attachProgressDialog(activity);
                            layerBoundsTask.setShpItem(shpItem);
                            layerBoundsTask.execute();

                            // Zooming to a hidden layer marks it visible and saves, so the layer
                            // shows up at the bounds being zoomed to.
                            if (!shpItem.isVisible()) {
                                shpItem.setVisible(true);
                                saveLayerToPreferences();
                            }
                        }
                    });
                } else {
                    // Invalid layers show an error text in the danger color and no click handlers
                    // are set in this branch.
                    txtPath.setText(context.getString(R.string.layer_file_error));
                    txtPath.setTextColor(context.getColor(R.color.alert_danger));
                    txtSize.setText(global.formatFileSize(0));
                    imgVisible.setImageDrawable(icHide);
                    imgVisible.setEnabled(false);
                    imgZoom.setImageDrawable(icZoomDisable);
                    imgZoom.setEnabled(false);
                }

                // Settings mode: the icon and menu are shown and zoom and search are hidden; the
                // menu gets the current adapter position when clicked, not the bind position.
                if (inSetting) {
                    imgIcon.setVisibility(View.VISIBLE);
                    imgZoom.setVisibility(View.GONE);
                    imgMenu.setVisibility(View.VISIBLE);
                    imgMenu.setImageDrawable(icMenu);
                    // getAdapterPosition is read at click time, so a row moved by dragging since
                    // binding still reports its current index.
                    imgMenu.setOnClickListener(view -> showItemActionMenu(context, item, getAdapterPosition()));

                    imgSearch.setVisibility(View.GONE);
                } else {
                    imgZoom.setVisibility(View.VISIBLE);
                    imgMenu.setVisibility(View.GONE);
                    imgIcon.setVisibility(View.GONE);

                    imgSearch.setImageDrawable(icSearch);
                    imgSearch.setOnClickListener(view -> {
                        if (shpAdapterListener != null) {
                            shpAdapterListener.onShpLayerSearch(shpItem);
                        }
                    });

                    // Outside settings mode the search button mirrors visibility, the same rule
                    // the eye toggle applies.
                    if (shpItem.isVisible()) {
                        imgSearch.setVisibility(View.VISIBLE);
                    } else {
                        imgSearch.setVisibility(View.GONE);
                    }
                }

                imgMove.setImageDrawable(icMove);

                // Alternating background by position parity: even rows item_1, odd rows item_2, so
                // row 0 and row 2 share a color.
                if (position % 2 == 0) {
                    rootView.setBackgroundColor(context.getColor(R.color.item_1));
                } else {
                    rootView.setBackgroundColor(context.getColor(R.color.item_2));
                }

                // Tags the row view with its pair so code holding only the view can reach the
                // item.
                itemView.setTag(mItemList.get(position));
            }
        }

    }

    /**
     * Each icon is built once and cached on the adapter. The context of the first row is used for
     * all of them, so every row shares these drawables.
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
     * Asks for confirmation with a checkbox. On accept the item leaves the list and preferences at
     * once; if the box is checked its files are deleted from disk, otherwise an undo snackbar is
     * offered. Nothing happens without an activity or a layer.
     */
    private void removeItem(final Pair<Long, ShpItem> item, final int position) {
        if (item.second == null || activity == null) {
            return;
        }

        // The checkbox in the confirm dialog decides whether accepting also deletes the layer's
        // files from storage.
        View view = View.inflate(activity, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox chbConfirm = view.findViewById(R.id.chbConfirm);
        chbConfirm.setText(R.string.data_dialog_confirm_delete_file_base);

        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

        new MsDialogCustom().MsBuilder(activity,
                activity.getString(R.string.confirm_title),
                activity.getString(R.string.data_dialog_remove_desc, global.maskStoragePath(item.second.getPath())),
                R.color.alert_warning, true, false, view)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(negative -> {
                    negative.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(positive -> {
                    // The list and preferences are updated before the file choice, so the layer is
                    // gone from the list in both branches.
                    mItemList.remove(item);

                    saveLayerToPreferences();
                    notifyDataSetChanged();
                    onResetBadgerTitle();

                    String shpFilePath = item.second.getPath();

                    // Deletes .shp, .shx, .dbf and .prj when present, then the bound, style and
                    // proj4 side files derived from the .shp path. Each deleted file is passed to
                    // scanMediaFile; files that are missing or fail to delete are skipped.
                    if (chbConfirm.isChecked()) {
                        File fileShp = new File(shpFilePath);
                        String fileNameWithOutExt = global.removeExtension(fileShp.getName());

                        ArrayList<String> deleteFiles = getShpAllPathFiles(fileShp, fileNameWithOutExt);
                        for (String deleteFile : deleteFiles) {
                            File file = new File(deleteFile);
                            if (file.exists()) {
                                if (file.delete()) {
                                    global.scanMediaFile(activity, file);
                                }
                            }
                        }

                        File fileBound = new File(global.boundFilePath(shpFilePath));
                        if (fileBound.exists()) {
                            if (fileBound.delete()) {
                                global.scanMediaFile(activity, fileBound);
                            }
                        }

                        File fileStyle = new File(global.styleFilePath(shpFilePath));
                        if (fileStyle.exists()) {
                            if (fileStyle.delete()) {
                                global.scanMediaFile(activity, fileStyle);
                            }
                        }

                        File fileProj4 = new File(global.proj4FilePath(shpFilePath));
                        if (fileProj4.exists()) {
                            if (fileProj4.delete()) {
                                global.scanMediaFile(activity, fileProj4);
                            }
                        }
                    } else {
                        // Without the box checked, files stay on disk and a long snackbar offers
                        // to put the item back; with no rootFrameView there is no snackbar and no
                        // undo.
                        if (rootFrameView != null) {
                            if (icDelete == null) {
                                icDelete = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_delete_sweep);
                            }

                            Snacky.builder()
                                    .setBackgroundColor(activity.getColor(R.color.accent))
                                    .setTextColor(activity.getColor(R.color.white))
                                    .setActionTextColor(activity.getColor(R.color.yellow_500))
                                    .setTextSize(16)
                                    .setTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(activity))
                                    .setText(activity.getString(R.string.geo_delete_notify, new File(shpFilePath).getName().toUpperCase()))
                                    .setMaxLines(5)
                                    .setActionText(activity.getString(R.string.geo_restore_snacky).toUpperCase())
                                    .setActionTextSize(16)
                                    .setActionTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity))
                                    .setIcon(icDelete)
                                    .setView(rootFrameView)
                                    .setDuration(Snackbar.LENGTH_LONG)
                                    .setActionClickListener(v -> {
                                        // Undo: put the layer back where it was
                                        mItemList.add(position, item);
                                        saveLayerToPreferences();
                                        notifyDataSetChanged();
                                        onResetBadgerTitle();
                                    })
                                    .build()
                                    .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                        @Override
                                        public void onDismissed(Snackbar snackbar, int event) {
                                            super.onDismissed(snackbar, event);

                                            // Any dismissal other than the undo action (timeout,
                                            // swipe, replacement) saves once more; the undo path
                                            // already saves in its own handler.
                                            if (event != DISMISS_EVENT_ACTION) {
                                                saveLayerToPreferences();
                                            }
                                        }
                                    }).show();
                        }
                    }

                    positive.dismiss();
                    return null;
                })
                .show();
    }

    /**
     * Builds the action sheet for one layer. Style, reprojection, properties and share are listed
     * only while the .shp file exists; remove is always listed. The ids "1" to "5" link the sheet
     * entries to the switch below.
     */
    private void showItemActionMenu(Context context, Pair<Long, ShpItem> item, int position) {
        if (item == null || item.second == null) {
            return;
        }

        AsDialogCustom asDialogCustom = new AsDialogCustom(context)
                .setTitle(new File(item.second.getPath()).getName().toUpperCase(), R.color.secondary_text)
                .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);

        File fileCheck = new File(item.second.getPath());
        if (fileCheck.exists()) {
            asDialogCustom.addSheetItem("1", R.string.layer_style, R.color.green_500)
                    .addSheetItem("2", R.string.layer_reprojection, R.color.green_500)
                    .addSheetItem("3", R.string.layer_properties, R.color.accent)
                    .addSheetItem("4", R.string.layer_share, R.color.accent);
        }

        // setListener is attached to the builder returned here, so the switch covers every entry
        // added above, including the ones under the exists check.
        asDialogCustom.addSheetItem("5", R.string.layer_remove, R.color.material_orange_500).setListener((sheetItem, which) -> {
            switch (sheetItem.getId()) {
                case "1":
                    onSheetSetupStyle(item);
                    break;
                case "2":
                    if (shpAdapterListener != null) {
                        shpAdapterListener.onShpLayerReprojection(item.second);
                    }
                    break;
                case "3":
                    onSheetDetailProperties(item);
                    break;
                case "4":
                    onSheetShareData(item);
                    break;
                case "5":
                    removeItem(item, position);
                    break;
                default:
            }
        }).show();
    }

    /**
     * The whole list is written as one JSON array in current list order, so list order is the
     * stored layer order. Null items are skipped. refreshImportLayer6 is raised on every save.
     */
    final void saveLayerToPreferences() {
        // Runs after every list change so preferences always hold the latest order and visibility.
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < getItemCount(); i++) {
            Pair<Long, ShpItem> item = mItemList.get(i);

            ShpItem shpItem = item.second;

            if (shpItem != null) {
                jsonArray.put(shpItem.toJSON());
            }
        }

        PreferencesManager.putString("KEY_SHP_ARRAY_LAYERS", jsonArray.toString());
        AppPreferences.refreshImportLayer6 = true;

        // The empty-list text is shown only when no items remain, for example after
        // removeAllShpItems.
        if (txtListDesc != null) {
            if (getItemCount() > 0) {
                txtListDesc.setVisibility(View.GONE);
            } else {
                txtListDesc.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows file name, masked path, size, projection name and PROJ.4 text. The sheet and its
     * AttributeAdapter are built on the first call and reused; the title and rows are refreshed on
     * every call.
     */
    private void onSheetDetailProperties(Pair<Long, ShpItem> item) {
        if (activity == null || item.second == null) {
            return;
        }

        // Built only once, so the close listeners always refer to this same dialog.
        if (sheetDetailProperties == null) {
            View sheetView = View.inflate(activity, R.layout.bs_detail_properties, null);

            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(sheetView.findViewById(R.id.txtTitleLabel));

            txtSheetDetailTitle = sheetView.findViewById(R.id.txtTitleLabel);

            AppCompatImageView imgTitleIcon = sheetView.findViewById(R.id.imgTitleIcon);
            imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_card_bulleted_outline));
            imgTitleIcon.setOnClickListener(view -> sheetDetailProperties.dismiss());

            AppCompatImageView imgTitleClose = sheetView.findViewById(R.id.imgTitleClose);
            imgTitleClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
            imgTitleClose.setOnClickListener(view -> sheetDetailProperties.dismiss());

            sheetDetailProperties = new BottomSheetDialog(activity);
            sheetDetailProperties.setContentView(sheetView);
            sheetDetailProperties.setCanceledOnTouchOutside(true);
            // Peek height is set to the content height once the sheet is shown, so it opens
            // collapsed but showing all rows.
            sheetDetailProperties.setOnShowListener(dialog -> {
                sheetDetailProperties.getBehavior().setPeekHeight(sheetView.getHeight());
                sheetDetailProperties.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            });

            attributeAdapter = new AttributeAdapter(activity, new ArrayList<>());
            ((ListView) sheetView.findViewById(R.id.lvAttributes)).setAdapter(attributeAdapter);
        }

        if (attributeAdapter != null && txtSheetDetailTitle != null) {
            File file = new File(item.second.getPath());
            txtSheetDetailTitle.setText(file.getName());

            ArrayList<AttributeItem> items = new ArrayList<>();
            items.add(new AttributeItem(activity.getString(R.string.layer_filename, ""), file.getName()));
            items.add(new AttributeItem(activity.getString(R.string.layer_filepath, ""), global.maskStoragePath(item.second.getPath())));

            // A missing .shp shows "0 byte"; otherwise the size is .shp + .shx + .dbf, and 0 if
            // either sibling is missing.
            if (file.exists()) {
                items.add(new AttributeItem(activity.getString(R.string.layer_filesize, ""), global.formatFileSize(getShpLayerSize(file, global.removeExtension(file.getName())))));
            } else {
                items.add(new AttributeItem(activity.getString(R.string.layer_filesize, ""), "0 byte"));
            }

            // A projection stored for the layer wins; without one, the name falls back to the
            // default label and the PROJ.4 text is read from the shapefile through GDAL.
            ProjItem projItem = global.loadProjItem(item.second.getPath(), storage);

            if (projItem != null) {
                items.add(new AttributeItem(activity.getString(R.string.layer_projection_name, ""), projItem.getName()));
                // Breaks the PROJ.4 string before each " +", so "+proj=utm +zone=48" is shown as
                // two lines.
                items.add(new AttributeItem(activity.getString(R.string.layer_proj4_code, ""), projItem.getProj4().replaceAll(" \\+", "\n\\+")));
            } else {
                items.add(new AttributeItem(activity.getString(R.string.layer_projection_name, ""), activity.getString(R.string.proj_selector_default)));

                // On any GDAL failure this is "...", which has no " +" to split.
                String proj4Code = getProj4FromShpDatasource(item.second.getPath());
                items.add(new AttributeItem(activity.getString(R.string.layer_proj4_code, ""), proj4Code.replaceAll(" \\+", "\n\\+")));
            }

            attributeAdapter.setAttributes(items);
        }

        sheetDetailProperties.show();
    }

    /**
     * Builds a new style sheet each time it opens. It reads field names and geometry type via
     * GDAL, wires the switches, sliders and tag lists, then loads the saved style or the defaults.
     * The done button validates and writes a LayerStyleIndex to the style file.
     */
    private void onSheetSetupStyle(Pair<Long, ShpItem> item) {
        if (activity == null || item.second == null) {
            return;
        }

        View sheetView = View.inflate(activity, R.layout.bs_style_shp, null);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(sheetView);

        // Fields of the first layer; empty when GDAL cannot open the file, which leaves both tag
        // lists and the Ldlr spinner empty.
        dataFieldList = getFieldsFromShpDatasource(item.second.getPath());

        expansionZoomLayout = sheetView.findViewById(R.id.expansionZoomLayout);
        expansionLabelLayout = sheetView.findViewById(R.id.expansionLabelLayout);
        expansionLdlrLayout = sheetView.findViewById(R.id.expansionLdlrLayout);
        expansionPolygonLayout = sheetView.findViewById(R.id.expansionPolygonLayout);

        swtZoomLevel = sheetView.findViewById(R.id.swtZoomLevel);
        // The zoom and label switches only expand or collapse their panels with animation; their
        // checked state is read when done is pressed.
        swtZoomLevel.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                expansionZoomLayout.expand(true);
            } else {
                expansionZoomLayout.collapse(true);
            }
        });

        swtDisplayLabel = sheetView.findViewById(R.id.swtDisplayLabel);
        swtDisplayLabel.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                expansionLabelLayout.expand(true);
            } else {
                expansionLabelLayout.collapse(true);
            }
        });

        // Ldlr and polygon panels are exclusive: turning Ldlr on shows its panel and hides the
        // polygon panel, and turning it off does the reverse.
        swtStyleLdlr = sheetView.findViewById(R.id.swtStyleLdlr);
        swtStyleLdlr.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                expansionLdlrLayout.expand(true);
                expansionPolygonLayout.collapse(true);
            } else {
                expansionLdlrLayout.collapse(true);
                expansionPolygonLayout.expand(true);
            }
        });

        spnFieldLdlr = sheetView.findViewById(R.id.spnFieldLdlr);
        spnFieldLdlr.setAdapter(new LayerFieldsAdapter(activity, dataFieldList));
        // Initial spinner choice comes from findLdlrIndex; a saved Ldlr field later replaces it
        // during restore.
        spnFieldLdlr.setSelection(global.findLdlrIndex(dataFieldList));

        envFontEncoding = sheetView.findViewById(R.id.envFontEncoding);
        envFontEncoding.setEncoding("UNICODE");

        global.getFontsUtil().applyTypefaceRobotoCondensedBold(envFontEncoding);

        rsbZoomLevel = sheetView.findViewById(R.id.rsbZoomLevel);
        // Zoom slider spans 1 to 24, the same range the zoom button falls back to when no zoom
        // range is saved.
        rsbZoomLevel.setRange(1, 24, 3);
        rsbZoomLevel.setIndicatorTextDecimalFormat("0");

        rsbZoomLevel.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
        rsbZoomLevel.getLeftSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
        rsbZoomLevel.getRightSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));

        rsbZoomLevel.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                // Thumb labels show whole numbers, so a thumb at 12.0 shows "12".
                view.getLeftSeekBar().setIndicatorText("" + (int) min);
                view.getRightSeekBar().setIndicatorText("" + (int) max);
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isFromUser) {
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isFromUser) {
            }
        });

        // Default zoom range 12 to 24; initDefaultStyle uses the same pair.
        rsbZoomLevel.setProgress(12, 24);

        rsbLabelSize = sheetView.findViewById(R.id.rsbLabelSize);
        // Label size slider runs from 8 to 38, and only its left thumb is read, as the single size
        // value.
        rsbLabelSize.setRange(8, 38, 0);
        rsbLabelSize.setIndicatorTextDecimalFormat("0");

        rsbLabelSize.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
        rsbLabelSize.getLeftSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));

        rsbLabelSize.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                view.getLeftSeekBar().setIndicatorText("" + (int) min);
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isFromUser) {
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isFromUser) {
            }
        });

        rsbLabelSize.setProgress(18);

        // Labels chosen for display. Tags move between the two layouts, so each field sits in
        // exactly one of them while the sheet is in use.
        tagLabelLayout = sheetView.findViewById(R.id.tagLabelLayout);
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
                // Move the removed label back to the available fields
                tagFieldLayout.addTag(tagLabelLayout.getTagText(position));
                tagLabelLayout.removeTag(position);
            }
        });

        tagFieldLayout = sheetView.findViewById(R.id.tagFieldLayout);
        tagFieldLayout.setDragEnable(true);
        tagFieldLayout.setEnableCross(false);
        tagFieldLayout.setTagTypeface(global.getFontsUtil().getTypefaceRobotoCondensedLight(activity));

        tagFieldLayout.setOnTagClickListener(new TagView.OnTagClickListener() {

            @Override
            public void onTagClick(int position, String text) {
                // Tapping an available field moves it into the label list; the cross on a label
                // moves it back.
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

        // All three style panels start hidden; at most one is shown after the geometry type check.
        View viewStylePoint = sheetView.findViewById(R.id.viewStylePoint);
        viewStylePoint.setVisibility(View.GONE);

        View viewStylePolyline = sheetView.findViewById(R.id.viewStylePolyline);
        viewStylePolyline.setVisibility(View.GONE);

        View viewStylePolygon = sheetView.findViewById(R.id.viewStylePolygon);
        viewStylePolygon.setVisibility(View.GONE);

        // Geometry type of the first feature only; when the file cannot be read or has no features
        // this is 0 and the same chain decides what is shown.
        int geometryType = getGeoTypeFromShpDatasource(item.second.getPath());

        if (global.isLineType(geometryType)) {
            viewStylePolyline.setVisibility(View.VISIBLE);
        } else if (global.isPointType(geometryType)) {
            viewStylePoint.setVisibility(View.VISIBLE);
        } else if (global.isPolygonType(geometryType)) {
            viewStylePolygon.setVisibility(View.VISIBLE);
        }

        covStylePoint = sheetView.findViewById(R.id.covStylePoint);
        covStylePoint.setTitle(activity.getString(R.string.dialog_color_title));
        covStylePoint.setDesc(activity.getString(R.string.pref_import_point_color));
        covStylePoint.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

        covStylePolylineStroke = sheetView.findViewById(R.id.covStylePolylineStroke);
        covStylePolylineStroke.setTitle(activity.getString(R.string.dialog_color_title));
        covStylePolylineStroke.setDesc(activity.getString(R.string.pref_import_polyline_stroke_color));
        covStylePolylineStroke.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

        covStylePolygonStroke = sheetView.findViewById(R.id.covStylePolygonStroke);
        covStylePolygonStroke.setTitle(activity.getString(R.string.dialog_color_title));
        covStylePolygonStroke.setDesc(activity.getString(R.string.pref_import_polygon_stroke_color));
        covStylePolygonStroke.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

        covStylePolygonFill = sheetView.findViewById(R.id.covStylePolygonFill);
        covStylePolygonFill.setTitle(activity.getString(R.string.dialog_color_title));
        covStylePolygonFill.setDesc(activity.getString(R.string.pref_import_polygon_fill_color));
        covStylePolygonFill.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

        nuvStylePointSize = sheetView.findViewById(R.id.nuvStylePointSize);
        nuvStylePointSize.setMin(1);
        nuvStylePointSize.setMax(30);
        nuvStylePointSize.setTitle(activity.getString(R.string.dialog_picker_title));
        nuvStylePointSize.setDesc(activity.getString(R.string.pref_import_point_size));
        nuvStylePointSize.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_circle_slice_8));
        nuvStylePointSize.setFormatter(this::getDpFormat);
        nuvStylePointSize.setOnPickValueListener((view, newValue) -> view.setText(getDpFormat(newValue)));
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePointSize);

        nuvStylePolylineStrokeWidth = sheetView.findViewById(R.id.nuvStylePolylineStrokeWidth);
        nuvStylePolylineStrokeWidth.setMin(1);
        nuvStylePolylineStrokeWidth.setMax(10);
        nuvStylePolylineStrokeWidth.setTitle(activity.getString(R.string.dialog_picker_title));
        nuvStylePolylineStrokeWidth.setDesc(activity.getString(R.string.pref_import_polyline_stroke_width));
        nuvStylePolylineStrokeWidth.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
        nuvStylePolylineStrokeWidth.setFormatter(this::getDpFormat);
        nuvStylePolylineStrokeWidth.setOnPickValueListener((view, newValue) -> view.setText(getDpFormat(newValue)));
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolylineStrokeWidth);

        nuvStylePolygonStrokeWidth = sheetView.findViewById(R.id.nuvStylePolygonStrokeWidth);
        nuvStylePolygonStrokeWidth.setMin(1);
        nuvStylePolygonStrokeWidth.setMax(10);
        nuvStylePolygonStrokeWidth.setTitle(activity.getString(R.string.dialog_picker_title));
        nuvStylePolygonStrokeWidth.setDesc(activity.getString(R.string.pref_import_polygon_stroke_width));
        nuvStylePolygonStrokeWidth.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
        nuvStylePolygonStrokeWidth.setFormatter(this::getDpFormat);
        nuvStylePolygonStrokeWidth.setOnPickValueListener((view, newValue) -> view.setText(getDpFormat(newValue)));
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolygonStrokeWidth);

        AppCompatTextView txtTitle = sheetView.findViewById(R.id.txtTitleLabel);
        txtTitle.setText(new File(item.second.getPath()).getName());
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitle);

        AppCompatButton btnRestoreDefaultStyle = sheetView.findViewById(R.id.btnRestoreDefaultStyle);
        // Resets the widgets and tags, deletes the style and cache files and raises the refresh
        // flag. The sheet stays open, and a later done press writes a new style file.
        btnRestoreDefaultStyle.setOnClickListener(view -> {
            initDefaultStyle();
            tagFieldLayout.setTags(dataFieldList);
            tagLabelLayout.removeAllTags();

            storage.deleteFile(global.styleFilePath(item.second.getPath()));
            storage.deleteFile(global.cacheFilePath(item.second.getPath()));

            AppPreferences.refreshImportLayer6 = true;

            Toasty.success(activity, activity.getString(R.string.opt_restore_default_style_msg), Toast.LENGTH_SHORT).show();
        });

        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnRestoreDefaultStyle);

        AppCompatImageView imgTitleIcon = sheetView.findViewById(R.id.imgTitleIcon);
        imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_checkerboard));

        AppCompatImageView imgTitleDone = sheetView.findViewById(R.id.imgTitleDone);
        imgTitleDone.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
        // Refuses to save when labels are on with no label tag chosen, or Ldlr is on with no field
        // to pick; both show the same warning and keep the sheet open.
        imgTitleDone.setOnClickListener(view -> {
            if (swtDisplayLabel.isChecked() && tagLabelLayout.getTags().size() == 0) {
                Toasty.warning(activity, activity.getString(R.string.layer_config_style_warning_msg), Toast.LENGTH_LONG).show();
            } else if (swtStyleLdlr.isChecked() && spnFieldLdlr.getAdapter().getCount() == 0) {
                Toasty.warning(activity, activity.getString(R.string.layer_config_style_warning_msg), Toast.LENGTH_LONG).show();
            } else {
                // Show flags follow the same geometry chain as the panels, so only the matching
                // geometry kind is flagged, and none when the type fits no branch.
                LayerStyleIndex layerStyleIndex = new LayerStyleIndex();

                layerStyleIndex.setShowPoint(false);
                layerStyleIndex.setShowPolyline(false);
                layerStyleIndex.setShowPolygon(false);

                if (global.isLineType(geometryType)) {
                    layerStyleIndex.setShowPolyline(true);
                } else if (global.isPointType(geometryType)) {
                    layerStyleIndex.setShowPoint(true);
                } else if (global.isPolygonType(geometryType)) {
                    layerStyleIndex.setShowPolygon(true);
                }

                PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
                // Colors go in as ARGB ints and come back through getARGB on restore, so they
                // survive a save and reload unchanged.
                pointStyleBuilder.setColor(new Color(covStylePoint.getColorValue()));
                pointStyleBuilder.setSize(nuvStylePointSize.getValue());

                layerStyleIndex.setPointStyle(pointStyleBuilder.buildStyle());

                LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
                lineStyleBuilder.setColor(new Color(covStylePolylineStroke.getColorValue()));
                lineStyleBuilder.setWidth(nuvStylePolylineStrokeWidth.getValue());

                layerStyleIndex.setLineStyle(lineStyleBuilder.buildStyle());

                PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
                polygonStyleBuilder.setColor(new Color(covStylePolygonFill.getColorValue()));

                // The line builder is reused for the polygon outline
                lineStyleBuilder.setColor(new Color(covStylePolygonStroke.getColorValue()));
                lineStyleBuilder.setWidth(nuvStylePolygonStrokeWidth.getValue());
                polygonStyleBuilder.setLineStyle(lineStyleBuilder.buildStyle());

                layerStyleIndex.setPolygonStyle(polygonStyleBuilder.buildStyle());
                // Casting the float progress truncates: a thumb at 12.7 is stored as 12.
                layerStyleIndex.setMinZoom((int) rsbZoomLevel.getLeftSeekBar().getProgress());
                layerStyleIndex.setMaxZoom((int) rsbZoomLevel.getRightSeekBar().getProgress());
                layerStyleIndex.setZoomRange(swtZoomLevel.isChecked());
                layerStyleIndex.setDisplayLabel(swtDisplayLabel.isChecked());
                layerStyleIndex.setLabelArray(tagLabelLayout.getTags());
                layerStyleIndex.setLabelSize((int) rsbLabelSize.getLeftSeekBar().getProgress());
                layerStyleIndex.setFontEncoding(envFontEncoding.getEncoding());
                layerStyleIndex.setLdlrStyle(swtStyleLdlr.isChecked());

                // The selected field name is stored as text; with no fields the Ldlr field is the
                // empty string.
                if (spnFieldLdlr.getAdapter().getCount() > 0 && spnFieldLdlr.getSelectedItem() != null) {
                    layerStyleIndex.setLdlrField(spnFieldLdlr.getSelectedItem().toString());
                } else {
                    layerStyleIndex.setLdlrField("");
                }

                // A successful write also drops the cache file and raises refreshImportLayer6 so the
                // layer is rebuilt with the new style. On a failed write the sheet stays open and
                // shows an error.
                if (storage.createFile(global.styleFilePath(item.second.getPath()), layerStyleIndex.toJSON().toString())) {
                    storage.deleteFile(global.cacheFilePath(item.second.getPath()));

                    AppPreferences.refreshImportLayer6 = true;

                    sheetSetupStyle.dismiss();
                } else {
                    Toasty.error(activity, activity.getString(R.string.msg_toast_error_write_to_sdcard), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Restoring from a saved style. A missing style leaves the defaults in place. Each
        // setChecked call below also runs the panel listeners set above.
        LayerStyleIndex layerStyleIndex = global.loadLayerStyleIndex(item.second.getPath(), storage);
        if (layerStyleIndex != null) {
            try {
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

                rsbZoomLevel.setProgress(layerStyleIndex.getMinZoom(), layerStyleIndex.getMaxZoom());
                swtZoomLevel.setChecked(layerStyleIndex.isZoomRange());
                swtDisplayLabel.setChecked(layerStyleIndex.isDisplayLabel());
                swtStyleLdlr.setChecked(layerStyleIndex.isLdlrStyle());
                rsbLabelSize.setProgress(layerStyleIndex.getLabelSize());

                if (layerStyleIndex.getLdlrField() != null) {
                    // The saved field name is looked up in the current fields, so the spinner
                    // lands on it only if the file still has that field.
                    spnFieldLdlr.setSelection(global.indexOfString(dataFieldList, layerStyleIndex.getLdlrField()));
                }

                if (layerStyleIndex.getFontEncoding() != null) {
                    envFontEncoding.setEncoding(layerStyleIndex.getFontEncoding());
                }

                // Saved labels are kept only if the current fields contain them via
                // containsTrimmed, so a renamed or dropped field quietly leaves the label list.
                if (layerStyleIndex.getLabelArray() != null) {
                    for (String str : layerStyleIndex.getLabelArray()) {
                        if (global.containsTrimmed(str, dataFieldList)) {
                            tagLabelLayout.addTag(str);
                        }
                    }
                }

                List<String> labelList = tagLabelLayout.getTags();

                // Every field not already in the label list becomes available, keeping each field
                // in one list only.
                for (String str : dataFieldList) {
                    if (global.isNotInList(str, labelList)) {
                        tagFieldLayout.addTag(str);
                    }
                }
            } catch (Exception e) {
                initDefaultStyle();
                tagFieldLayout.setTags(dataFieldList);
                tagLabelLayout.removeAllTags();
            }
        } else {
            initDefaultStyle();
            tagFieldLayout.setTags(dataFieldList);
            tagLabelLayout.removeAllTags();
        }

        sheetSetupStyle = new BottomSheetDialog(activity);
        sheetSetupStyle.setContentView(sheetView);
        sheetSetupStyle.setCanceledOnTouchOutside(true);
        // Re-applies the Ldlr and polygon panel state without animation when the sheet appears, so
        // it matches the switch value set during restore.
        sheetSetupStyle.setOnShowListener(dialog -> {
            sheetSetupStyle.getBehavior().setPeekHeight(sheetView.getHeight());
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
    }

    /**
     * Sets every style widget to its default. Must run after onSheetSetupStyle has assigned the
     * widget fields. Point size is fixed at 15, while the widths and colors come from preferences
     * with width 2 and the AppPreferences colors as fallbacks.
     */
    private void initDefaultStyle() {
        envFontEncoding.setEncoding("UNICODE");

        rsbZoomLevel.setProgress(12, 24);
        swtZoomLevel.setChecked(false);

        rsbLabelSize.setProgress(18);
        swtDisplayLabel.setChecked(false);
        swtStyleLdlr.setChecked(false);

        nuvStylePointSize.setValue(15);
        nuvStylePointSize.setText(getDpFormat(15));

        int polylineStrokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_WIDTH", 2);
        nuvStylePolylineStrokeWidth.setValue(polylineStrokeWidth);
        nuvStylePolylineStrokeWidth.setText(getDpFormat(polylineStrokeWidth));

        int polygonStrokeWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_WIDTH", 2);
        nuvStylePolygonStrokeWidth.setValue(polygonStrokeWidth);
        nuvStylePolygonStrokeWidth.setText(getDpFormat(polygonStrokeWidth));

        covStylePoint.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POINT_COLOR", AppPreferences.RED_COLOR));
        covStylePolylineStroke.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_COLOR", AppPreferences.ORANGE_COLOR));
        covStylePolygonStroke.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_COLOR", AppPreferences.LIGHT_GREEN_COLOR));
        covStylePolygonFill.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_FILL_COLOR", AppPreferences.TRANSLUCENT_BLUE_COLOR));
    }

    /**
     * Label text for size pickers: 15 becomes "15 DP".
     */
    private String getDpFormat(int newValue) {
        return newValue + " DP";
    }

    /**
     * Sends the layer's files through a chooser with ACTION_SEND_MULTIPLE. Only runs when .shp,
     * .shx and .dbf all exist; the .prj is included when present.
     */
    private void onSheetShareData(Pair<Long, ShpItem> item) {
        if (activity == null || item.second == null) {
            return;
        }

        File fileShp = new File(item.second.getPath());

        if (checkShpLayerValid(fileShp)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("*/*");

            ArrayList<Uri> files = new ArrayList<>();

            String fileNameWithOutExt = global.removeExtension(fileShp.getName());
            ArrayList<String> shareFiles = getShpAllPathFiles(fileShp, fileNameWithOutExt);
            for (String shareFile : shareFiles) {
                // Each file is turned into a Uri by GeoUtility.getFileUri for the receiving app.
                files.add(GeoUtility.getFileUri(activity, new File(shareFile)));
            }

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.export_share_msg)));
        }
    }

    /**
     * Adds each path not yet in the list at the top, with new ids starting at the current highest
     * id + 1. Because each goes in at index 0, the last path ends up first: with max id 5, adding
     * a then b gives b (id 7) above a (id 6). Stale bound and cache files of each added path are
     * deleted.
     */
    public void addFileList(ArrayList<String> fileList) {
        long index = getMaxUniqueItemId() + 1;
        int count = 0;

        for (String file : fileList) {
            // New items join mItemList as they are added, so a path repeated within fileList is
            // added once.
            if (!isItemAvailable(file)) {
                mItemList.add(0, new Pair<>(index, new ShpItem(file)));
                index++;
                count++;

                // Needs storage, so setActivity must have run before files are added.
                storage.deleteFile(global.boundFilePath(file));
                storage.deleteFile(global.cacheFilePath(file));
            }
        }

        notifyDataSetChanged();
        saveLayerToPreferences();
        onResetBadgerTitle();

        if (activity != null) {
            // The success toast appears only when at least one path was new; all-duplicate input
            // saves and refreshes silently.
            if (count > 0) {
                Toasty.success(activity, activity.getString(R.string.layer_added_file_notify, count), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Compares paths ignoring case, so "/Maps/Roads.shp" and "/maps/roads.shp" count as the same
     * layer.
     */
    private boolean isItemAvailable(String file) {
        for (int i = 0; i < getItemCount(); i++) {
            ShpItem shpItem = mItemList.get(i).second;

            if (shpItem != null) {
                if (shpItem.getPath().toLowerCase().equals(file.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Replaces the whole list. After clear, getMaxUniqueItemId returns 0, so ids run 1, 2, 3 in
     * the given order. Preferences are not written here.
     */
    public void initShpItems(ArrayList<ShpItem> items) {
        mItemList.clear();

        long index = getMaxUniqueItemId() + 1;

        for (ShpItem item : items) {
            mItemList.add(new Pair<>(index, item));
            index++;
        }

        notifyDataSetChanged();
        onResetBadgerTitle();
    }

    /**
     * Highest id in the list, or 0 when the list is empty or every id is null.
     */
    private long getMaxUniqueItemId() {
        long uniqueItemId = 0;

        for (int i = 0; i < getItemCount(); i++) {
            Pair<Long, ShpItem> item = mItemList.get(i);

            Object _id = item.first;
            if (_id != null) {
                if ((long) _id > uniqueItemId) {
                    uniqueItemId = (long) _id;
                }
            }
        }

        return uniqueItemId;
    }

    /**
     * Clears the list and saves, which stores an empty JSON array "[]".
     */
    public void removeAllShpItems() {
        mItemList.clear();

        notifyDataSetChanged();

        onResetBadgerTitle();
        saveLayerToPreferences();
    }

    /**
     * Applies flagShowOrHideAll to every layer, then flips it, so calls alternate: first call
     * hides all, second shows all, and so on.
     */
    public void toggleShowOrHideAllShp() {
        for (int i = 0; i < getItemCount(); i++) {
            Pair<Long, ShpItem> item = getItemList().get(i);

            ShpItem shpItem = item.second;

            if (shpItem != null) {
                shpItem.setVisible(flagShowOrHideAll);
            }
        }

        notifyDataSetChanged();
        saveLayerToPreferences();

        flagShowOrHideAll = !flagShowOrHideAll;
    }

    /**
     * Convenience form that derives the base name from the .shp file before checking.
     */
    private boolean checkShpLayerValid(File fileShp) {
        String fileNameWithOutExt = global.removeExtension(fileShp.getName());
        return checkShpLayerValid(fileShp, fileNameWithOutExt);
    }

    /**
     * Valid only if the .shp and its .shx and .dbf siblings, with the same base name and lowercase
     * extensions, exist in the same folder; .prj is not required.
     */
    private boolean checkShpLayerValid(File fileShp, String fileNameWithOutExt) {
        File fileShx = new File(fileShp.getParent() + File.separator + fileNameWithOutExt + ".shx");
        File fileDbf = new File(fileShp.getParent() + File.separator + fileNameWithOutExt + ".dbf");

        return fileShp.exists() && fileShx.exists() && fileDbf.exists();
    }

    /**
     * Sum of the .shp, .shx and .dbf lengths, or 0 if any of them is missing; the .prj is not
     * counted.
     */
    private long getShpLayerSize(File fileShp, String fileNameWithOutExt) {
        File fileShx = new File(fileShp.getParent() + File.separator + fileNameWithOutExt + ".shx");
        File fileDbf = new File(fileShp.getParent() + File.separator + fileNameWithOutExt + ".dbf");

        boolean shpValid = fileShp.exists() && fileShx.exists() && fileDbf.exists();

        if (shpValid) {
            return (fileShp.length() + fileShx.length() + fileDbf.length());
        }

        return 0;
    }

    /**
     * The .shp, .shx and .dbf paths are always listed whether or not they exist; the .prj is
     * listed only when present. Callers that delete check each path again.
     */
    private ArrayList<String> getShpAllPathFiles(File fileShp, String fileNameWithOutExt) {
        ArrayList<String> shpFiles = new ArrayList<>();
        shpFiles.add(fileShp.getAbsolutePath());
        shpFiles.add(fileShp.getParent() + File.separator + fileNameWithOutExt + ".shx");
        shpFiles.add(fileShp.getParent() + File.separator + fileNameWithOutExt + ".dbf");

        File filePrj = new File(fileShp.getParent() + File.separator + fileNameWithOutExt + ".prj");

        if (filePrj.exists()) {
            shpFiles.add(filePrj.getAbsolutePath());
        }

        return shpFiles;
    }

    /**
     * Opens the shapefile with GDAL's ESRI Shapefile driver and lists the first layer's field
     * names in definition order. Any failure or exception gives an empty or partial list rather
     * than throwing.
     */
    private ArrayList<String> getFieldsFromShpDatasource(String shpPath) {
        ArrayList<String> dataFieldList = new ArrayList<>();
        org.gdal.ogr.DataSource dataSource = null;

        try {
            GeoUtility.initGdal();

            org.gdal.ogr.Driver shpDriver = org.gdal.ogr.ogr.GetDriverByName("ESRI Shapefile");

            if (shpDriver == null) {
                return dataFieldList;
            }

            dataSource = shpDriver.Open(shpPath);

            if (dataSource == null) {
                return dataFieldList;
            }

            if (dataSource.GetLayerCount() > 0) {
                org.gdal.ogr.Layer layer = dataSource.GetLayerByIndex(0);
                if (layer == null) {
                    return dataFieldList;
                }

                org.gdal.ogr.FeatureDefn defn = layer.GetLayerDefn();
                if (defn == null) {
                    return dataFieldList;
                }

                for (int i = 0; i < defn.GetFieldCount(); i++) {
                    dataFieldList.add(defn.GetFieldDefn(i).GetName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The data source is released in finally so native GDAL memory is freed on every exit,
            // early returns included.
            if (dataSource != null) {
                dataSource.delete();
            }
        }

        return dataFieldList;
    }

    /**
     * PROJ.4 text of the first layer's spatial reference via GDAL, or "..." when the driver, file,
     * layer or reference is missing, or an exception occurs.
     */
    private String getProj4FromShpDatasource(String shpPath) {
        org.gdal.ogr.DataSource dataSource = null;
        try {
            GeoUtility.initGdal();

            org.gdal.ogr.Driver shpDriver = org.gdal.ogr.ogr.GetDriverByName("ESRI Shapefile");

            if (shpDriver == null) {
                return "...";
            }

            dataSource = shpDriver.Open(shpPath);

            if (dataSource == null) {
                return "...";
            }

            if (dataSource.GetLayerCount() > 0) {
                org.gdal.ogr.Layer layer = dataSource.GetLayerByIndex(0);

                if (layer == null) {
                    return "...";
                }

                org.gdal.osr.SpatialReference spatialReference = layer.GetSpatialRef();
                if (spatialReference == null) {
                    return "...";
                }

                return spatialReference.ExportToProj4();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataSource != null) {
                dataSource.delete();
            }
        }

        return "...";
    }

    /**
     * Geometry type code of the first feature's geometry, read through GDAL; every failure, empty
     * layer or null geometry returns 0.
     */
    private int getGeoTypeFromShpDatasource(String shpPath) {
        org.gdal.ogr.DataSource dataSource = null;
        org.gdal.ogr.Feature feature = null;
        try {
            GeoUtility.initGdal();

            org.gdal.ogr.Driver shpDriver = org.gdal.ogr.ogr.GetDriverByName("ESRI Shapefile");
            if (shpDriver == null) {
                return 0;
            }

            dataSource = shpDriver.Open(shpPath);
            if (dataSource == null) {
                return 0;
            }

            if (dataSource.GetLayerCount() > 0) {
                org.gdal.ogr.Layer layer = dataSource.GetLayerByIndex(0);
                if (layer == null) {
                    return 0;
                }

                // Only the first feature is read, so a file mixing geometry kinds is typed by
                // whatever comes first.
                feature = layer.GetNextFeature();
                if (feature == null) {
                    return 0;
                }

                org.gdal.ogr.Geometry geometry = feature.GetGeometryRef();
                if (geometry == null) {
                    return 0;
                }

                return geometry.GetGeometryType();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The feature and data source are released in finally, in that order, so native
            // objects are freed on every path.
            if (feature != null) {
                feature.delete();
            }
            if (dataSource != null) {
                dataSource.delete();
            }
        }

        return 0;
    }

    /**
     * Shows the current item count; does nothing until a badge is set.
     */
    private void onResetBadgerTitle() {
        if (badgerTitle != null && mItemList != null) {
            badgerTitle.setText(String.valueOf(mItemList.size()));
        }
    }

    public void setTxtListDesc(AppCompatTextView txtListDesc) {
        this.txtListDesc = txtListDesc;
    }

    /**
     * Also creates the Storage used for style, cache and bound files, so this must be called
     * before those features are used.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        storage = new Storage(activity);
    }

    public void setBadgerTitle(BadgerView badgerTitle) {
        this.badgerTitle = badgerTitle;
    }

    public void setRootFrameView(View rootFrameView) {
        this.rootFrameView = rootFrameView;
    }

    public void setShpAdapterListener(ShpAdapterListener shpAdapterListener) {
        this.shpAdapterListener = shpAdapterListener;
    }

    public void setMapView(MapViewCustom mapView) {
        this.mapView = mapView;
    }

    /**
     * Callbacks to the host screen for actions that need the map or another screen.
     */
    public interface ShpAdapterListener {

        void onShpLayerReprojection(ShpItem shpItem);

        /**
         * Receives the bounds from LayerBoundsTask with the layer's zoom range, 1 to 24 unless the
         * saved style narrows it.
         */
        void onShpLayerBounds(MapBounds mapBounds, int minZoom, int maxZoom);

        void onShpLayerSearch(ShpItem shpItem);

    }

}
