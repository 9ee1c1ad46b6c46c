/*
 * Backs a draggable list of MapInfo layers, each held as a Pair of a stable Long id and a TabItem
 * whose path points at a .tab file (with .dat, .id and .map siblings) or a .mif file (with a .mid
 * sibling). The host wires in the activity, views, map and listener through the setters, then
 * fills the list with initTabItems or addFileList. Every change to membership, order or visibility
 * ends in saveLayerToPreferences, which writes the whole list as one JSON array under a single
 * preferences key and raises AppPreferences.refreshImportLayer7. Rows either act on the map
 * (visibility, zoom to bounds, search through TabAdapterListener) or, when inSetting is true, open
 * an action menu that leads to bottom sheets for style, properties, sharing, reprojection and
 * removal. The style sheet reads field names through GDAL's "MapInfo File" driver and stores a
 * LayerStyleIndex as JSON in a per-layer style file.
 */
package com.vn.solnotro.vtools.Layer.Tab;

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

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;
import org.json.JSONArray;

/**
 * Item type is Pair<Long, TabItem>: the Long is the id handed to the drag library through
 * getUniqueItemId, and the TabItem carries the layer path and its visible flag.
 */
public class TabAdapter extends DragItemAdapter<Pair<Long, TabItem>, TabAdapter.ViewHolder> {
    // Resource
    private final int mLayoutId;
    /**
     * Grab handle view id and long-press flag are not used here directly; each ViewHolder passes
     * them to the DragItemAdapter.ViewHolder constructor, which decides how a drag starts.
     */
    private final int mGrabHandleId;
    private final boolean mDragOnLongPress;
    /**
     * Selects the row mode in bindItem: true shows the action menu and hides zoom and search,
     * false shows zoom and search and hides the menu.
     */
    private final boolean inSetting;
    private Activity activity;
    private View rootFrameView;
    private AppCompatTextView txtListDesc;
    private BadgerView badgerTitle;
    private MapViewCustom mapView;

    private Storage storage;
    /**
     * Built on the first properties request and then reused; only its title and attribute rows are
     * refreshed on later calls.
     */
    private BottomSheetDialog sheetDetailProperties;
    private AttributeAdapter attributeAdapter;
    private AppCompatTextView txtSheetDetailTitle;

    // Setup style & configure data
    private BottomSheetDialog sheetSetupStyle;
    /**
     * Style sheet widgets are rebuilt on every onSheetSetupStyle call, so these fields always
     * point at the sheet opened most recently; the Done button and restore button read them back
     * from there.
     */
    private ExpansionLayout expansionZoomLayout, expansionLabelLayout, expansionLdlrLayout, expansionPolygonLayout;
    /**
     * Field names of the layer being styled, read from its first GDAL layer; it feeds the Ldlr
     * spinner and the two tag lists, and is empty when the layer cannot be opened.
     */
    private ArrayList<String> dataFieldList;

    private SwitchCompat swtZoomLevel;
    private EncodingView envFontEncoding;

    private RangeSeekBar rsbZoomLevel;
    private SwitchCompat swtDisplayLabel;
    private RangeSeekBar rsbLabelSize;
    private TagContainerLayout tagLabelLayout, tagFieldLayout;
    private SwitchCompat swtStyleLdlr;
    private AppCompatSpinner spnFieldLdlr;

    private ExpansionLayout expansionStylePoint, expansionStylePolyline, expansionStylePolygon;
    private SwitchCompat swtShowPoint, swtShowPolyline, swtShowPolygon;
    private ColorView covStylePoint, covStylePolylineStroke, covStylePolygonStroke, covStylePolygonFill;
    private NumberView nuvStylePointSize, nuvStylePolylineStrokeWidth, nuvStylePolygonStrokeWidth;

    /**
     * Optional; every call through it is guarded by a null check, so with no listener the zoom,
     * search and reprojection actions do nothing visible.
     */
    private TabAdapterListener tabAdapterListener;

    private final GeoUtility global;
    /**
     * Value the next toggleShowOrHideAllTab call writes to every item; it starts false, so the
     * first call hides all layers.
     */
    private boolean flagShowOrHideAll;
    private IcDrawableCustom icDrawableCustom;

    /**
     * Created once by initIcon and shared by every row, so rows swap between the same drawable
     * instances instead of building new ones.
     */
    private IconicsDrawable icShow, icHide, icMove, icMenu, icZoomEnable, icZoomDisable, icSearch;
    private IconicsDrawable icDelete;

    /**
     * The list is adopted as the item list directly; ids must be unique because stable ids are
     * turned on.
     */
    public TabAdapter(ArrayList<Pair<Long, TabItem>> list, int layoutId, int grabHandleId,
                      boolean dragOnLongPress, boolean inSetting) {
        super();

        this.mLayoutId = layoutId;
        this.mGrabHandleId = grabHandleId;
        this.mDragOnLongPress = dragOnLongPress;
        this.inSetting = inSetting;

        flagShowOrHideAll = false;

        global = new GeoUtility();
        // Stable ids let RecyclerView and the drag library follow a row by its Pair id, which
        // getUniqueItemId returns, rather than by position.
        setHasStableIds(true);
        setItemList(list);
    }

    /**
     * A layer counts as valid only when the given file and all its siblings named fileName exist
     * in the same folder. A path ending in .mif (any case) needs only fileName.mid; any other
     * extension needs .dat, .id and .map. For example /maps/roads.tab with fileName "roads"
     * requires /maps/roads.dat, /maps/roads.id and /maps/roads.map.
     */
    private boolean checkTabLayerValid(File firstFile, String fileName) {
        if (firstFile.getAbsolutePath().toLowerCase().endsWith(".mif")) {
            final File secondFile = new File(firstFile.getParent() + File.separator + fileName + ".mid");
            return firstFile.exists() && secondFile.exists();
        } else {
            final File secondFile = new File(firstFile.getParent() + File.separator + fileName + ".dat");

            final File thirdFile = new File(firstFile.getParent() + File.separator + fileName + ".id");
            final File fourthFile = new File(firstFile.getParent() + File.separator + fileName + ".map");
            return firstFile.exists() && secondFile.exists() && thirdFile.exists() && fourthFile.exists();
        }
    }

    /**
     * Takes the base name from the file's own name, so callers holding only the path can run the
     * same check.
     */
    private boolean checkTabLayerValid(File firstFile) {
        return checkTabLayerValid(firstFile, global.removeExtension(firstFile.getName()));
    }

    /**
     * Lists the same set of files that checkTabLayerValid tests, the given file first, without
     * checking that they exist; sharing and deletion both rely on it to cover every part.
     */
    private ArrayList<String> getTabAllPathFiles(File firstFile, String fileName) {
        final ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(firstFile.getAbsolutePath());
        if (firstFile.getAbsolutePath().toLowerCase().endsWith(".mif")) {
            arrayList.add(firstFile.getParent() + File.separator + fileName + ".mid");
        } else {
            arrayList.add(firstFile.getParent() + File.separator + fileName + ".dat");
            arrayList.add(firstFile.getParent() + File.separator + fileName + ".id");
            arrayList.add(firstFile.getParent() + File.separator + fileName + ".map");
        }
        return arrayList;
    }

    /**
     * Returns the total byte size of all parts, or 0 as soon as any part is missing, so a partial
     * layer never shows a partial size. With roads.tab at 1,000 bytes and .dat, .id and .map at
     * 5,000, 200 and 3,000 the result is 9,200.
     */
    private long getTabLayerSize(File firstFile, String fileName) {
        if (firstFile.getAbsolutePath().toLowerCase().endsWith(".mif")) {
            final File secondFile = new File(firstFile.getParent() + File.separator + fileName + ".mid");
            if (firstFile.exists() && secondFile.exists()) {
                return firstFile.length() + secondFile.length();
            } else {
                return 0;
            }
        } else {
            final File secondFile = new File(firstFile.getParent() + File.separator + fileName + ".dat");

            final File thirdFile = new File(firstFile.getParent() + File.separator + fileName + ".id");
            final File fourthFile = new File(firstFile.getParent() + File.separator + fileName + ".map");
            if (firstFile.exists() && secondFile.exists() && thirdFile.exists() && fourthFile.exists()) {
                return firstFile.length() + secondFile.length() + thirdFile.length() + fourthFile.length();
            } else {
                return 0;
            }
        }
    }

    /**
     * Reads the projection of the first layer through GDAL and exports it as a PROJ.4 string.
     * Every failure along the way (no driver, unopenable file, no layers, no spatial reference, or
     * any exception) yields the placeholder "..." instead of throwing.
     */
    private String getProj4FromTabDatasource(String pathFile) {
        try {
            // GDAL drivers have to be registered before GetDriverByName can find the MapInfo
            // driver.
            GeoUtility.initGdal();

            final Driver drv = ogr.GetDriverByName("MapInfo File");
            if (drv == null) {
                return "...";
            }

            final DataSource ds = drv.Open(pathFile);
            if (ds == null) {
                return "...";
            }
            // The finally block releases the native datasource even on the early returns inside
            // it, so the file is not left open when a check fails.
            try {

            if (ds.GetLayerCount() <= 0) {
                return "...";
            }

            final Layer layer = ds.GetLayerByIndex(0);
            if (layer == null) {
                return "...";
            }

            final SpatialReference spatialRef = layer.GetSpatialRef();
            if (spatialRef == null) {
                return "...";
            }
            return spatialRef.ExportToProj4();
            } finally {
                ds.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "...";
    }

    /**
     * Serialises the items in their current list order, so the order saved is the order the user
     * dragged; items whose TabItem is null are skipped.
     */
    final void saveLayerToPreferences() {
        final JSONArray array = new JSONArray();
        for (int i = 0; i < getItemCount(); i++) {
            final TabItem item = mItemList.get(i).second;
            if (item != null) {
                array.put(item.toJSON());
            }
        }
        PreferencesManager.putString("KEY_TAB_ARRAY_LAYERS", array.toString());
        // Raising this flag is how the rest of the app learns the imported layer set changed;
        // every path that edits the list or a style goes through here or sets it directly.
        AppPreferences.refreshImportLayer7 = true;

        // The description text acts as the empty-list hint: shown when no items remain, hidden
        // otherwise.
        if (txtListDesc != null) {
            if (getItemCount() > 0) {
                txtListDesc.setVisibility(View.GONE);
            } else {
                txtListDesc.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each icon is built only if still null, so calling this from every ViewHolder constructor
     * creates the drawables once per adapter.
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
     * Duplicate check compares paths case-insensitively, so "/Maps/A.TAB" and "/maps/a.tab" count
     * as the same layer.
     */
    private boolean isItemAvailable(String pathUrl) {
        for (int i = 0; i < getItemCount(); i++) {
            TabItem item = mItemList.get(i).second;
            if (item != null && item.getPath().toLowerCase().equals(pathUrl.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the largest id present, or 0 for an empty list; callers add 1 so new ids never
     * collide. With ids 3, 7 and 5 it returns 7 and the next item gets 8.
     */
    private long getMaxUniqueItemId() {
        long max = 0;
        for (int i = 0; i < this.getItemCount(); i++) {
            Long id = mItemList.get(i).first;
            if (id != null) {
                if (id > max) {
                    max = id;
                }
            }
        }
        return max;
    }

    /**
     * Asks for confirmation, with a checkbox choosing whether the files themselves are deleted. On
     * accept the item leaves the list and the list is saved at once; then either every part file
     * plus the bound, style and proj4 files are deleted, or, when the box is unchecked and
     * rootFrameView is set, an undo snackbar is offered. Nothing happens without an activity or a
     * TabItem.
     */
    private void removeItem(Pair<Long, TabItem> pair, int position) {
        if (pair.second == null || activity == null) return;

        View dialogView = View.inflate(activity, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox appCompatCheckBox = dialogView.findViewById(R.id.chbConfirm);
        appCompatCheckBox.setText(R.string.data_dialog_confirm_delete_file_base);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(dialogView);

        MsDialogCustom msDialog = new MsDialogCustom();
        msDialog.MsBuilder(activity,
                activity.getString(R.string.confirm_title),
                activity.getString(R.string.data_dialog_remove_desc, global.maskStoragePath(pair.second.getPath())),
                R.color.alert_warning, true, false, dialogView
        ).setNegativeText(R.string.btn_cancel).onNegative(dialog1 -> {
            dialog1.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog1 -> {
            // Removal goes by the Pair object, not the stored position, so it still removes the
            // right entry if rows moved after the menu opened.
            getItemList().remove(pair);
            saveLayerToPreferences();
            notifyDataSetChanged();
            onResetBadgerTitle();
            // ----
            final String pathUrl = pair.second.getPath();
            final boolean flagDelete = appCompatCheckBox.isChecked();
            // Deletion covers every path from getTabAllPathFiles, so all parts go together; each
            // successfully deleted file is passed to scanMediaFile.
            if (flagDelete) {
                final File firstFile = new File(pathUrl);
                final ArrayList<String> allFiles = getTabAllPathFiles(firstFile, global.removeExtension(firstFile.getName()));
                for (String path : allFiles) {
                    final File tabFile = new File(path);
                    if (tabFile.exists()) {
                        final boolean result = tabFile.delete();
                        if (result) {
                            global.scanMediaFile(activity, tabFile);
                        }
                    }
                }

                // Delete bound file
                final File boundFile = new File(global.boundFilePath(pathUrl));
                if (boundFile.exists()) {
                    final boolean result = boundFile.delete();
                    if (result) {
                        global.scanMediaFile(activity, boundFile);
                    }
                }

                // Delete style file
                final File styleFile = new File(global.styleFilePath(pathUrl));
                if (styleFile.exists()) {
                    final boolean result = styleFile.delete();
                    if (result) {
                        global.scanMediaFile(activity, styleFile);
                    }
                }

                // Delete proj 4 file
                final File proj4File = new File(global.proj4FilePath(pathUrl));
                if (proj4File.exists()) {
                    final boolean result = proj4File.delete();
                    if (result) {
                        global.scanMediaFile(activity, proj4File);
                    }
                }
            } else {
                // The snackbar needs a host view; with no rootFrameView set the item is removed
                // without any undo.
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
                            .setText(activity.getString(R.string.geo_delete_notify, new File(pathUrl).getName().toUpperCase()))
                            .setMaxLines(5)
                            .setActionText(activity.getString(R.string.geo_restore_snacky).toUpperCase())
                            .setActionTextSize(16)
                            .setActionTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity))
                            .setIcon(icDelete)
                            .setView(rootFrameView)
                            .setDuration(Snackbar.LENGTH_LONG)
                            .setActionClickListener(view12 -> {
                                // Undo puts the same Pair back at its former position, so the id
                                // and TabItem are unchanged, and the list is saved again.
                                getItemList().add(position, pair);
                                saveLayerToPreferences();
                                notifyDataSetChanged();
                                onResetBadgerTitle();
                            }).build().addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        @Override
                        public void onDismissed(Snackbar transientBottomBar, int event) {
                            super.onDismissed(transientBottomBar, event);
                            // The list was already saved when the item was removed; this saves
                            // once more whenever the snackbar closes by any route other than its
                            // undo action.
                            if (event != DISMISS_EVENT_ACTION) {
                                saveLayerToPreferences();
                            }
                        }
                    }).show();
                }
            }
            // ----
            dialog1.dismiss();
            return null;
        }).show();
    }

    /**
     * Builds the per-layer action sheet. When the layer file no longer exists only the remove
     * entry ("5") is offered, since style, reprojection, properties and sharing all need the file.
     * The entry ids "1" to "5" drive the switch in the listener.
     */
    private void showItemActionMenu(Context context, Pair<Long, TabItem> pair, int position) {
        if (pair == null || pair.second == null) return;
        final AsDialogCustom asSheetDialog = new AsDialogCustom(context)
                .setTitle(new File(pair.second.getPath()).getName().toUpperCase(), R.color.secondary_text)
                .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);
        if (new File(pair.second.getPath()).exists()) {
            asSheetDialog.addSheetItem("1", R.string.layer_style, R.color.green_500)
                    .addSheetItem("2", R.string.layer_reprojection, R.color.green_500)
                    .addSheetItem("3", R.string.layer_properties, R.color.accent)
                    .addSheetItem("4", R.string.layer_share, R.color.accent);
        }
        asSheetDialog.addSheetItem("5", R.string.layer_remove, R.color.material_orange_500).setListener((sheetItem, index) -> {
            switch (sheetItem.getId()) {
                case "1" -> onSheetSetupStyle(pair);
                case "2" -> {
                    if (tabAdapterListener != null) {
                        tabAdapterListener.onTabLayerReprojection(pair.second);
                    }
                }
                case "3" -> onSheetDetailProperties(pair);
                case "4" -> onSheetShareData(pair);
                // The adapter position captured when the menu opened is passed on so undo can
                // restore the item to that place.
                case "5" -> removeItem(pair, position);
            }
        }).show();
    }

    /**
     * Fills a reusable bottom sheet with file name, masked path, total size of all parts and
     * projection details. The projection comes from the ProjItem that loadProjItem finds for the
     * path, or, when none exists, from the layer itself through getProj4FromTabDatasource under
     * the default projection label.
     */
    private void onSheetDetailProperties(Pair<Long, TabItem> pair) {
        if (activity == null || pair.second == null) return;

        // The view, dialog and adapter are built on the first call only; later calls just refresh
        // the rows below.
        if (sheetDetailProperties == null) {
            final View view = View.inflate(activity, R.layout.bs_detail_properties, null);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
            // Setup for title
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtTitleLabel));
            txtSheetDetailTitle = view.findViewById(R.id.txtTitleLabel);
            //---
            final AppCompatImageView imgTitleIcon = view.findViewById(R.id.imgTitleIcon);
            imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_card_bulleted_outline));
            imgTitleIcon.setOnClickListener(v -> {
                sheetDetailProperties.dismiss();
            });
            //---
            final AppCompatImageView imgTitleClose = view.findViewById(R.id.imgTitleClose);
            imgTitleClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
            imgTitleClose.setOnClickListener(v -> {
                sheetDetailProperties.dismiss();
            });

            // Setup layer properties sheet
            sheetDetailProperties = new BottomSheetDialog(activity);
            sheetDetailProperties.setContentView(view);
            sheetDetailProperties.setCanceledOnTouchOutside(true);
            sheetDetailProperties.setOnShowListener(dialog -> {
                // full size bottom sheet
                sheetDetailProperties.getBehavior().setPeekHeight(view.getHeight());
                sheetDetailProperties.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            });

            // Setup attribute adapter
            attributeAdapter = new AttributeAdapter(activity, new ArrayList<>());
            final ListView lvAttributes = view.findViewById(R.id.lvAttributes);
            lvAttributes.setAdapter(attributeAdapter);
        }

        if (attributeAdapter != null && txtSheetDetailTitle != null) {
            // Data adapter
            final File tabFile = new File(pair.second.getPath());
            txtSheetDetailTitle.setText(tabFile.getName());

            ArrayList<AttributeItem> items = new ArrayList<>();
            items.add(new AttributeItem(activity.getString(R.string.layer_filename, ""), tabFile.getName()));
            items.add(new AttributeItem(activity.getString(R.string.layer_filepath, ""), global.maskStoragePath(pair.second.getPath())));
            if (tabFile.exists()) {
                // Size is the combined size of all parts, or 0 when any part is missing.
                items.add(new AttributeItem(activity.getString(R.string.layer_filesize, ""), global.formatFileSize(getTabLayerSize(tabFile, global.removeExtension(tabFile.getName())))));
            } else {
                items.add(new AttributeItem(activity.getString(R.string.layer_filesize, ""), "0 byte"));
            }

            // Get projection Name
            final ProjItem projItem = global.loadProjItem(pair.second.getPath(), storage);
            if (projItem != null) {
                items.add(new AttributeItem(activity.getString(R.string.layer_projection_name, ""), projItem.getName()));
                // The regex puts every parameter after the first on its own line: "+proj=utm
                // +zone=48 +datum=WGS84" becomes three lines starting with "+". The replacement
                // escapes "+" so it is inserted literally.
                items.add(new AttributeItem(activity.getString(R.string.layer_proj4_code, ""), projItem.getProj4().replaceAll(" \\+", "\n\\+")));
            } else {
                items.add(new AttributeItem(activity.getString(R.string.layer_projection_name, ""), activity.getString(R.string.proj_selector_default)));
                items.add(new AttributeItem(activity.getString(R.string.layer_proj4_code, ""), getProj4FromTabDatasource(pair.second.getPath()).replaceAll(" \\+", "\n\\+")));
            }

            attributeAdapter.setAttributes(items);
        }
        sheetDetailProperties.show();
    }

    /**
     * Formats picker values for display, for example 15 becomes "15 DP".
     */
    private String getDpFormat(int value) {
        return value + " DP";
    }

    /**
     * Resets only the widgets to the defaults: TCVN3 encoding, zoom range 12 to 24 turned off,
     * label size 18 with labels off, Ldlr style off, all three geometry types shown, point size
     * 15. Stroke widths (default 2) and colours come from the import preferences. The style file
     * and the tag lists are left for the caller.
     */
    private void initDefaultStyle() {
        envFontEncoding.setEncoding("TCVN3");
        //--
        rsbZoomLevel.setProgress(12.0F, 24.0F);
        swtZoomLevel.setChecked(false);
        rsbLabelSize.setProgress(18.0F);
        swtDisplayLabel.setChecked(false);
        swtStyleLdlr.setChecked(false);
        //--
        swtShowPoint.setChecked(true);
        swtShowPolyline.setChecked(true);
        swtShowPolygon.setChecked(true);
        nuvStylePointSize.setValue(15);
        nuvStylePointSize.setText(getDpFormat(15));
        int value = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_WIDTH", 2);
        nuvStylePolylineStrokeWidth.setValue(value);
        nuvStylePolylineStrokeWidth.setText(getDpFormat(value));
        value = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_WIDTH", 2);
        nuvStylePolygonStrokeWidth.setValue(value);
        nuvStylePolygonStrokeWidth.setText(getDpFormat(value));
        //--
        covStylePoint.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POINT_COLOR", AppPreferences.RED_COLOR));
        covStylePolylineStroke.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_COLOR", AppPreferences.ORANGE_COLOR));
        covStylePolygonStroke.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_COLOR", AppPreferences.LIGHT_GREEN_COLOR));
        covStylePolygonFill.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_FILL_COLOR", AppPreferences.TRANSLUCENT_BLUE_COLOR));
    }

    /**
     * Builds a fresh style sheet for one layer, fills it from its saved LayerStyleIndex or from
     * defaults, and on Done writes a new LayerStyleIndex as JSON to the layer's style file.
     * Nothing is persisted until Done passes its checks, apart from the restore button, which
     * deletes the style and cache files at once.
     */
    private void onSheetSetupStyle(Pair<Long, TabItem> pair) {
        if (activity == null || pair.second == null) return;

        final View view = View.inflate(activity, R.layout.bs_style_tab, null);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

        // Get all field name
        dataFieldList = getFieldsFromTabDatasource(pair.second.getPath());

        //--
        expansionZoomLayout = view.findViewById(R.id.expansionZoomLayout);
        expansionLabelLayout = view.findViewById(R.id.expansionLabelLayout);
        expansionLdlrLayout = view.findViewById(R.id.expansionLdlrLayout);
        expansionPolygonLayout = view.findViewById(R.id.expansionPolygonLayout);
        //--

        swtZoomLevel = view.findViewById(R.id.swtZoomLevel);
        swtZoomLevel.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                expansionZoomLayout.expand(true);
            } else {
                expansionZoomLayout.collapse(true);
            }
        });
        swtDisplayLabel = view.findViewById(R.id.swtDisplayLabel);
        swtDisplayLabel.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                expansionLabelLayout.expand(true);
            } else {
                expansionLabelLayout.collapse(true);
            }
        });
        swtStyleLdlr = view.findViewById(R.id.swtStyleLdlr);
        // Ldlr style and the polygon style panel are mutually exclusive: turning the switch on
        // opens the Ldlr panel and closes the polygon one, and off does the reverse.
        swtStyleLdlr.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                expansionLdlrLayout.expand(true);
                expansionPolygonLayout.collapse(true);
            } else {
                expansionLdlrLayout.collapse(true);
                expansionPolygonLayout.expand(true);
            }
        });
        spnFieldLdlr = view.findViewById(R.id.spnFieldLdlr);
        spnFieldLdlr.setAdapter(new LayerFieldsAdapter(activity, dataFieldList));
        // The initial selection comes from findLdlrIndex over the field names; a saved Ldlr field
        // further down overrides it.
        spnFieldLdlr.setSelection(global.findLdlrIndex(dataFieldList));

        //--
        envFontEncoding = view.findViewById(R.id.envFontEncoding);
        envFontEncoding.setEncoding("TCVN3");
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(envFontEncoding);
        //---
        rsbZoomLevel = view.findViewById(R.id.rsbZoomLevel);
        rsbZoomLevel.setRange(1.0F, 24.0F, 3.0F);
        rsbZoomLevel.setIndicatorTextDecimalFormat("0");
        rsbZoomLevel.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
        rsbZoomLevel.getLeftSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
        rsbZoomLevel.getRightSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity));
        rsbZoomLevel.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Indicator text is the integer part of the thumb value, so 12.7 shows as "12";
                // the Done handler truncates the same way when it saves.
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
        rsbZoomLevel.setProgress(12.0F, 24.0F);
        //--
        rsbLabelSize = view.findViewById(R.id.rsbLabelSize);
        // Label size uses only the left thumb of this range bar, between 8 and 38; its value is
        // read back from getLeftSeekBar.
        rsbLabelSize.setRange(8.0F, 38.0F, 0.0F);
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
        rsbLabelSize.setProgress(18.0F);
        //---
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
            public void onTagLongClick(int position, String text) {

            }

            @Override
            public void onSelectedTagDrag(int position, String text) {

            }

            // Tags move between two lists: crossing out a label tag returns the field to the
            // available fields, and clicking an available field (below) moves it into the labels.
            // A field sits in one list at a time, and the label list's order becomes the saved
            // label order.
            @Override
            public void onTagCrossClick(int position) {
                tagFieldLayout.addTag(tagLabelLayout.getTagText(position));
                tagLabelLayout.removeTag(position);
            }
        });
        //---
        tagFieldLayout = view.findViewById(R.id.tagFieldLayout);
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
        //--
        expansionStylePoint = view.findViewById(R.id.expansionStylePoint);
        expansionStylePolyline = view.findViewById(R.id.expansionStylePolyline);
        expansionStylePolygon = view.findViewById(R.id.expansionStylePolygon);
        //--
        swtShowPoint = view.findViewById(R.id.swtShowPoint);
        swtShowPoint.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                expansionStylePoint.expand(true);
            } else {
                expansionStylePoint.collapse(true);
            }
        });
        swtShowPolyline = view.findViewById(R.id.swtShowPolyline);
        swtShowPolyline.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                expansionStylePolyline.expand(true);
            } else {
                expansionStylePolyline.collapse(true);
            }
        });
        swtShowPolygon = view.findViewById(R.id.swtShowPolygon);
        swtShowPolygon.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                expansionStylePolygon.expand(true);
            } else {
                expansionStylePolygon.collapse(true);
            }
        });
        //---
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
        //--
        nuvStylePointSize = view.findViewById(R.id.nuvStylePointSize);
        // Point size may range from 1 to 30, while both stroke widths below range from 1 to 10.
        nuvStylePointSize.setMin(1);
        nuvStylePointSize.setMax(30);
        nuvStylePointSize.setTitle(activity.getString(R.string.dialog_picker_title));
        nuvStylePointSize.setDesc(activity.getString(R.string.pref_import_point_size));
        nuvStylePointSize.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_circle_slice_8));
        nuvStylePointSize.setFormatter(this::getDpFormat);
        nuvStylePointSize.setOnPickValueListener((text, value) -> text.setText(getDpFormat(value)));
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePointSize);
        //--
        nuvStylePolylineStrokeWidth = view.findViewById(R.id.nuvStylePolylineStrokeWidth);
        nuvStylePolylineStrokeWidth.setMin(1);
        nuvStylePolylineStrokeWidth.setMax(10);
        nuvStylePolylineStrokeWidth.setTitle(activity.getString(R.string.dialog_picker_title));
        nuvStylePolylineStrokeWidth.setDesc(activity.getString(R.string.pref_import_polyline_stroke_width));
        nuvStylePolylineStrokeWidth.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
        nuvStylePolylineStrokeWidth.setFormatter(this::getDpFormat);
        nuvStylePolylineStrokeWidth.setOnPickValueListener((text, value) -> text.setText(getDpFormat(value)));
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolylineStrokeWidth);
        //--
        nuvStylePolygonStrokeWidth = view.findViewById(R.id.nuvStylePolygonStrokeWidth);
        nuvStylePolygonStrokeWidth.setMin(1);
        nuvStylePolygonStrokeWidth.setMax(10);
        nuvStylePolygonStrokeWidth.setTitle(activity.getString(R.string.dialog_picker_title));
        nuvStylePolygonStrokeWidth.setDesc(activity.getString(R.string.pref_import_polygon_stroke_width));
        nuvStylePolygonStrokeWidth.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
        nuvStylePolygonStrokeWidth.setFormatter(this::getDpFormat);
        nuvStylePolygonStrokeWidth.setOnPickValueListener((text, value) -> text.setText(getDpFormat(value)));
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolygonStrokeWidth);
        //--
        final AppCompatTextView txtShpTitle = view.findViewById(R.id.txtTitleLabel);
        txtShpTitle.setText(new File(pair.second.getPath()).getName());
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtShpTitle);
        //--
        final AppCompatButton btnRestoreDefaultStyle = view.findViewById(R.id.btnRestoreDefaultStyle);
        // Restoring puts the widgets back to defaults, returns every field to the available list,
        // and removes the style and cache files right away, without waiting for Done, then raises
        // the refresh flag.
        btnRestoreDefaultStyle.setOnClickListener(v -> {
            initDefaultStyle();
            //--
            tagFieldLayout.setTags(dataFieldList);
            tagLabelLayout.removeAllTags();
            //--
            storage.deleteFile(global.styleFilePath(pair.second.getPath()));
            storage.deleteFile(global.cacheFilePath(pair.second.getPath()));
            //--
            AppPreferences.refreshImportLayer7 = true;
            Toasty.success(activity, activity.getString(R.string.opt_restore_default_style_msg), Toast.LENGTH_SHORT).show();
        });
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnRestoreDefaultStyle);
        final AppCompatImageView imgTitleIcon = view.findViewById(R.id.imgTitleIcon);
        imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_checkerboard));
        final AppCompatImageView imgTitleDone = view.findViewById(R.id.imgTitleDone);
        imgTitleDone.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
        imgTitleDone.setOnClickListener(v1 -> {
            // Validate
            if (swtDisplayLabel.isChecked() && tagLabelLayout.getTags().size() == 0) {
                Toasty.warning(activity, activity.getString(R.string.layer_config_style_warning_msg), Toast.LENGTH_LONG).show();
                return;
            }
            if (swtStyleLdlr.isChecked() && spnFieldLdlr.getAdapter().getCount() == 0) {
                Toasty.warning(activity, activity.getString(R.string.layer_config_style_warning_msg), Toast.LENGTH_LONG).show();
                return;
            }
            //--
            LayerStyleIndex layerStyleIndex = new LayerStyleIndex();
            layerStyleIndex.setShowPoint(swtShowPoint.isChecked());
            layerStyleIndex.setShowPolyline(swtShowPolyline.isChecked());
            layerStyleIndex.setShowPolygon(swtShowPolygon.isChecked());
            //--
            PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
            pointStyleBuilder.setColor(new Color(covStylePoint.getColorValue()));
            pointStyleBuilder.setSize(nuvStylePointSize.getValue());
            layerStyleIndex.setPointStyle(pointStyleBuilder.buildStyle());
            //--
            LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
            lineStyleBuilder.setColor(new Color(covStylePolylineStroke.getColorValue()));
            lineStyleBuilder.setWidth(nuvStylePolylineStrokeWidth.getValue());
            layerStyleIndex.setLineStyle(lineStyleBuilder.buildStyle());
            //--
            PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
            polygonStyleBuilder.setColor(new Color(covStylePolygonFill.getColorValue()));
            //--
            lineStyleBuilder.setColor(new Color(covStylePolygonStroke.getColorValue()));
            lineStyleBuilder.setWidth(nuvStylePolygonStrokeWidth.getValue());
            polygonStyleBuilder.setLineStyle(lineStyleBuilder.buildStyle());
            layerStyleIndex.setPolygonStyle(polygonStyleBuilder.buildStyle());
            //---
            layerStyleIndex.setMinZoom((int) rsbZoomLevel.getLeftSeekBar().getProgress());
            layerStyleIndex.setMaxZoom((int) rsbZoomLevel.getRightSeekBar().getProgress());
            layerStyleIndex.setZoomRange(swtZoomLevel.isChecked());
            //--
            layerStyleIndex.setDisplayLabel(swtDisplayLabel.isChecked());
            layerStyleIndex.setLabelArray(tagLabelLayout.getTags());
            layerStyleIndex.setLabelSize((int) rsbLabelSize.getLeftSeekBar().getProgress());
            layerStyleIndex.setFontEncoding(envFontEncoding.getEncoding());
            //--
            layerStyleIndex.setLdlrStyle(swtStyleLdlr.isChecked());
            // An empty string stands for no Ldlr field when the layer has no fields or nothing is
            // selected.
            if (spnFieldLdlr.getAdapter().getCount() > 0 && spnFieldLdlr.getSelectedItem() != null) {
                layerStyleIndex.setLdlrField(spnFieldLdlr.getSelectedItem().toString());
            } else {
                layerStyleIndex.setLdlrField("");
            }
            //---
            if (storage.createFile(global.styleFilePath(pair.second.getPath()), layerStyleIndex.toJSON().toString())) {
                // Delete cache file
                storage.deleteFile(global.cacheFilePath(pair.second.getPath()));
                AppPreferences.refreshImportLayer7 = true;
                sheetSetupStyle.dismiss();
            } else {
                Toasty.error(activity, activity.getString(R.string.msg_toast_error_write_to_sdcard), Toast.LENGTH_LONG).show();
            }
        });
        // ----------
        // Load layer style index
        // ----------
        final LayerStyleIndex layerStyleIndex = global.loadLayerStyleIndex(pair.second.getPath(), storage);
        // Restoring a saved style sets each widget from the LayerStyleIndex; any exception, such
        // as a missing nested style, falls back to the defaults and the full field list.
        if (layerStyleIndex != null) {
            try {
                swtShowPoint.setChecked(layerStyleIndex.isShowPoint());
                swtShowPolyline.setChecked(layerStyleIndex.isShowPolyline());
                swtShowPolygon.setChecked(layerStyleIndex.isShowPolygon());
                //--
                nuvStylePointSize.setValue((int) layerStyleIndex.getPointStyle().getSize());
                nuvStylePointSize.setText(getDpFormat((int) layerStyleIndex.getPointStyle().getSize()));
                nuvStylePolylineStrokeWidth.setValue((int) layerStyleIndex.getLineStyle().getWidth());
                nuvStylePolylineStrokeWidth.setText(getDpFormat((int) layerStyleIndex.getLineStyle().getWidth()));
                nuvStylePolygonStrokeWidth.setValue((int) layerStyleIndex.getPolygonStyle().getLineStyle().getWidth());
                nuvStylePolygonStrokeWidth.setText(getDpFormat((int) layerStyleIndex.getPolygonStyle().getLineStyle().getWidth()));
                //--
                covStylePoint.setColorValue(layerStyleIndex.getPointStyle().getColor().getARGB());
                covStylePolylineStroke.setColorValue(layerStyleIndex.getLineStyle().getColor().getARGB());
                covStylePolygonStroke.setColorValue(layerStyleIndex.getPolygonStyle().getLineStyle().getColor().getARGB());
                covStylePolygonFill.setColorValue(layerStyleIndex.getPolygonStyle().getColor().getARGB());
                //--
                rsbZoomLevel.setProgress(layerStyleIndex.getMinZoom(), layerStyleIndex.getMaxZoom());
                swtZoomLevel.setChecked(layerStyleIndex.isZoomRange());
                swtDisplayLabel.setChecked(layerStyleIndex.isDisplayLabel());
                swtStyleLdlr.setChecked(layerStyleIndex.isLdlrStyle());
                rsbLabelSize.setProgress(layerStyleIndex.getLabelSize());
                if (layerStyleIndex.getLdlrField() != null) {
                    spnFieldLdlr.setSelection(global.indexOfString(dataFieldList, layerStyleIndex.getLdlrField()));
                }
                if (layerStyleIndex.getFontEncoding() != null) {
                    envFontEncoding.setEncoding(layerStyleIndex.getFontEncoding());
                }
                //--
                if (layerStyleIndex.getLabelArray() != null) {
                    //--
                    for (String value : layerStyleIndex.getLabelArray()) {
                        // Saved labels are restored only for fields that containsTrimmed still
                        // finds in the layer, so labels naming removed fields are dropped.
                        if (global.containsTrimmed(value, dataFieldList)) {
                            tagLabelLayout.addTag(value);
                        }
                    }
                }
                //--
                List<String> labelValues = tagLabelLayout.getTags();
                // Every field not already used as a label goes to the available list, so the two
                // tag lists together hold each field once.
                for (String value : dataFieldList) {
                    if (global.isNotInList(value, labelValues)) {
                        tagFieldLayout.addTag(value);
                    }
                }
            } catch (Exception ex) {
                initDefaultStyle();
                //--
                tagFieldLayout.setTags(dataFieldList);
                tagLabelLayout.removeAllTags();
            }
        } else {
            initDefaultStyle();
            //--
            tagFieldLayout.setTags(dataFieldList);
            tagLabelLayout.removeAllTags();
        }

        sheetSetupStyle = new BottomSheetDialog(activity);
        sheetSetupStyle.setContentView(view);
        sheetSetupStyle.setCanceledOnTouchOutside(true);
        sheetSetupStyle.setOnShowListener(dialog -> {
            // full size bottom sheet
            sheetSetupStyle.getBehavior().setPeekHeight(view.getHeight());
            sheetSetupStyle.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);

            // The panel pair is set again without animation when the sheet appears. setChecked
            // fires the change listener only when the value actually changes, so a saved or
            // default value of false would otherwise leave the two panels in their layout state.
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
     * Sends every part of the layer in one ACTION_SEND_MULTIPLE chooser; nothing happens unless
     * all parts exist, so a share never carries a partial layer.
     */
    private void onSheetShareData(Pair<Long, TabItem> pair) {
        if (activity == null || pair.second == null) return;

        File tabFile = new File(pair.second.getPath());
        if (checkTabLayerValid(tabFile)) {
            Intent sendFileIntent = new Intent();
            sendFileIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            sendFileIntent.setType("*/*");
            ArrayList<Uri> uris = new ArrayList<>();

            ArrayList<String> allFiles = getTabAllPathFiles(tabFile, global.removeExtension(tabFile.getName()));
            for (String path : allFiles) {
                uris.add(GeoUtility.getFileUri(activity, new File(path)));
            }
            sendFileIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            activity.startActivity(Intent.createChooser(sendFileIntent, activity.getString(R.string.export_share_msg)));
        }
    }

    /**
     * Replaces the whole list. Because the list is cleared before getMaxUniqueItemId runs, ids
     * restart at 1 and follow the given order: three items get ids 1, 2 and 3. The list is not
     * saved here.
     */
    public void initTabItems(ArrayList<TabItem> tabItems) {
        mItemList.clear();
        long MAX_ITEM_ID = getMaxUniqueItemId() + 1;
        for (TabItem mTabItem : tabItems) {
            mItemList.add(new Pair<>(MAX_ITEM_ID, mTabItem));
            MAX_ITEM_ID++;
        }
        notifyDataSetChanged();
        onResetBadgerTitle();
    }

    /**
     * Adds only paths not already listed (case-insensitive), each at the top, so the last new path
     * ends up first: adding [a, b] to [x] gives [b, a, x]. Needs setActivity to have run first,
     * because storage is used to delete the new layer's bound and cache files so stale ones are
     * not reused.
     */
    public void addFileList(ArrayList<String> pathUrls) {
        long MAX_ITEM_ID = getMaxUniqueItemId() + 1;
        int numItemAdded = 0;
        for (String pathUrl : pathUrls) {
            if (!isItemAvailable(pathUrl)) {
                mItemList.add(0, new Pair<>(MAX_ITEM_ID, new TabItem(pathUrl)));
                MAX_ITEM_ID++;
                numItemAdded++;

                // Delete and reset old bound index file
                storage.deleteFile(global.boundFilePath(pathUrl));
                // Delete cache file
                storage.deleteFile(global.cacheFilePath(pathUrl));
            }
        }
        // Views are refreshed, the list saved and the badge updated even when every path was a
        // duplicate; only the success toast depends on something being added.
        notifyDataSetChanged();
        // Save layer to preferences
        saveLayerToPreferences();
        // Reset badger title
        onResetBadgerTitle();
        if (activity != null && numItemAdded > 0) {
            Toasty.success(activity, activity.getString(R.string.layer_added_file_notify, numItemAdded), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the list and saves the empty array, which also shows the empty-list hint.
     */
    public void removeAllTabItems() {
        mItemList.clear();
        notifyDataSetChanged();
        // Reset badger title
        onResetBadgerTitle();
        saveLayerToPreferences();
    }

    /**
     * Writes the same visibility to every item, then flips the flag, so calls alternate: first
     * hide all, then show all, and so on, regardless of each item's own state beforehand.
     */
    public void toggleShowOrHideAllTab() {
        for (int i = 0; i < getItemCount(); i++) {
            TabItem item = mItemList.get(i).second;
            if (item != null) {
                item.setVisible(flagShowOrHideAll);
            }
        }
        notifyDataSetChanged();
        saveLayerToPreferences();
        // Set flag to toggle action next click
        flagShowOrHideAll ^= true;
    }

    public void setBadgerTitle(BadgerView badgerTitle) {
        this.badgerTitle = badgerTitle;
    }

    //--

    private void onResetBadgerTitle() {
        // The badge shows the number of items in the list, including any whose TabItem is null.
        if (badgerTitle != null && mItemList != null) {
            badgerTitle.setText(String.valueOf(mItemList.size()));
        }
    }

    public void setTxtListDesc(AppCompatTextView txtListDesc) {
        this.txtListDesc = txtListDesc;
    }

    /**
     * Besides keeping the activity for dialogs and toasts, this creates the Storage used for
     * style, bound and cache files, so it must run before any call that touches storage.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        this.storage = new Storage(activity);
    }

    public void setRootFrameView(View rootFrameView) {
        this.rootFrameView = rootFrameView;
    }

    @NonNull
    @Override
    public TabAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(mLayoutId, viewGroup, false);
        return new TabAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TabAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The super call lets the drag library set up the row before bindItem fills it from the
        // item at this position.
        holder.bindItem(position);
    }

    @Override
    public long getUniqueItemId(int position) {
        Long id = mItemList.get(position).first;
        // A null id is reported as 0, which can clash with another item reporting 0.
        return id != null ? id : 0L;
    }

    @Override
    public void changeItemPosition(int fromPosition, int toPosition) {
        // Saves after every move so the stored layer order always follows the on-screen order.
        super.changeItemPosition(fromPosition, toPosition);
        saveLayerToPreferences();
    }

    public void setTabAdapterListener(TabAdapterListener tabAdapterListener) {
        this.tabAdapterListener = tabAdapterListener;
    }

    public void setMapView(MapViewCustom mapView) {
        this.mapView = mapView;
    }

    /**
     * Implemented by the host. onTabLayerBounds receives the computed layer bounds and the zoom
     * limits to apply; the other two hand over the layer chosen for search or reprojection.
     */
    public interface TabAdapterListener {
        void onTabLayerBounds(MapBounds mapBounds, int minZoom, int maxZoom);

        void onTabLayerSearch(TabItem tabItem);

        void onTabLayerReprojection(TabItem tabItem);
    }

    /**
     * Collects the field names of the first GDAL layer in definition order. Any failure returns
     * whatever was collected so far, usually an empty list, and the datasource is released in
     * finally as in getProj4FromTabDatasource.
     */
    private ArrayList<String> getFieldsFromTabDatasource(String pathFile) {
        ArrayList<String> values = new ArrayList<>();
        try {
            GeoUtility.initGdal();

            final Driver drv = ogr.GetDriverByName("MapInfo File");
            if (drv == null) {
                return values;
            }

            final DataSource ds = drv.Open(pathFile);
            if (ds == null) {
                return values;
            }
            try {

            if (ds.GetLayerCount() <= 0) {
                return values;
            }

            final Layer layer = ds.GetLayerByIndex(0);
            if (layer == null) {
                return values;
            }

            final FeatureDefn featureDefn = layer.GetLayerDefn();
            if (featureDefn == null) {
                return values;
            }

            for (int i = 0; i < featureDefn.GetFieldCount(); i++) {
                FieldDefn fieldDefn = featureDefn.GetFieldDefn(i);
                values.add(fieldDefn.GetName());
            }
            } finally {
                ds.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return values;
    }

    /**
     * Inner class so it can reach the adapter's shared icons, item list and helpers; the grab
     * handle id and long-press flag go straight to the drag library.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {
        final View rootView;
        final AppCompatTextView txtName, txtPath, txtSize;
        final AppCompatImageView imgVisible, imgZoom, imgMenu, imgMove, imgIcon, imgSearch;

        ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);

            // Icons are made on demand here because the adapter has no Context until the first row
            // view exists.
            initIcon(itemView.getContext());

            rootView = itemView.findViewById(R.id.rootView);
            //--
            txtName = itemView.findViewById(R.id.txtName);
            txtPath = itemView.findViewById(R.id.txtPath);
            txtSize = itemView.findViewById(R.id.txtSize);
            //--
            imgVisible = itemView.findViewById(R.id.imgVisible);
            imgZoom = itemView.findViewById(R.id.imgZoom);
            imgMenu = itemView.findViewById(R.id.imgMenu);
            imgMove = itemView.findViewById(R.id.imgMove);
            imgIcon = itemView.findViewById(R.id.imgIcon);
            imgSearch = itemView.findViewById(R.id.imgSearch);
            //--
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(itemView);
        }

        /**
         * Fills one row. A layer with any part missing shows the error text, a size of 0 and
         * disabled visibility and zoom buttons; a valid one gets live buttons. The inSetting
         * branch then decides which of menu, zoom and search are shown.
         */
        void bindItem(int position) {
            final Pair item = mItemList.get(position);
            //--
            final TabItem tabItem = (TabItem) item.second;
            final Context context = itemView.getContext();
            if (tabItem == null || context == null) return;
            // Set item name and path
            final File tabFile = new File(tabItem.getPath());
            final String fileName = global.removeExtension(tabFile.getName());
            //--
            txtName.setText(fileName.toUpperCase());
            if (checkTabLayerValid(tabFile, fileName)) {
                txtPath.setText(global.maskStoragePath(tabItem.getPath()));
                txtPath.setTextColor(context.getColor(R.color.secondary_text));
                //--
                txtSize.setText(global.formatFileSize(getTabLayerSize(tabFile, fileName)));
                // The zoom icon follows visibility, and the zoom button is enabled only while the
                // layer is visible.
                if (tabItem.isVisible()) {
                    imgVisible.setImageDrawable(icShow);
                    imgZoom.setImageDrawable(icZoomEnable);
                } else {
                    imgVisible.setImageDrawable(icHide);
                    imgZoom.setImageDrawable(icZoomDisable);
                }
                imgVisible.setEnabled(true);
                // Flipping visibility updates the icons and search button in place, without
                // rebinding the row, and saves the list.
                imgVisible.setOnClickListener(v -> {
                    if (tabItem.isVisible()) {
                        tabItem.setVisible(false);
                        imgVisible.setImageDrawable(icHide);
                        imgZoom.setImageDrawable(icZoomDisable);
                        if (!inSetting) {
                            imgSearch.setVisibility(View.GONE);
                        }
                    } else {
                        tabItem.setVisible(true);
                        imgVisible.setImageDrawable(icShow);
                        imgZoom.setImageDrawable(icZoomEnable);
                        if (!inSetting) {
                            imgSearch.setVisibility(View.VISIBLE);
                        }
                    }
                    imgZoom.setEnabled(tabItem.isVisible());
                    saveLayerToPreferences();
                });
                imgZoom.setEnabled(tabItem.isVisible());
                imgZoom.setOnClickListener(v -> {
                    if (activity == null || mapView == null) return;
                    // Bounds are computed in a LayerBoundsTask; the callback passes them on with
                    // the zoom limits 1 to 24, or the saved min and max zoom when the layer's
                    // style has its zoom range turned on.
                    LayerBoundsTask task = new LayerBoundsTask(activity.getApplication(), mapView, mapBounds -> {
                        if (tabAdapterListener != null) {
                            int minZoom = 1;
                            int maxZoom = 24;
                            final LayerStyleIndex layerStyleIndex = global.loadLayerStyleIndex(tabItem.getPath(), storage);
                            if (layerStyleIndex != null && layerStyleIndex.isZoomRange()) {
                                minZoom = layerStyleIndex.getMinZoom();
                                maxZoom = layerStyleIndex.getMaxZoom();
                            }
                            tabAdapterListener.onTabLayerBounds(mapBounds, minZoom, maxZoom);
                        }
                    });
                    task.attachProgressDialog(activity);
                    task.setTabItem(tabItem);
                    task.execute();

                    // Make the layer visible again if it was hidden
                    if (!tabItem.isVisible()) {
                        tabItem.setVisible(true);
                        saveLayerToPreferences();
                    }
                });
            } else {
                txtPath.setText(context.getString(R.string.layer_file_error));
                txtPath.setTextColor(context.getColor(R.color.alert_danger));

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
                // getAdapterPosition is read at click time so the position passed on is current
                // even after rows moved.
                imgMenu.setOnClickListener(view -> showItemActionMenu(context, item, getAdapterPosition()));

                imgSearch.setVisibility(View.GONE);
            } else {
                imgZoom.setVisibility(View.VISIBLE);

                imgMenu.setVisibility(View.GONE);
                imgIcon.setVisibility(View.GONE);

                imgSearch.setImageDrawable(icSearch);
                imgSearch.setOnClickListener(v -> {
                    if (tabAdapterListener != null) {
                        tabAdapterListener.onTabLayerSearch(tabItem);
                    }
                });
                if (tabItem.isVisible()) {
                    imgSearch.setVisibility(View.VISIBLE);
                } else {
                    imgSearch.setVisibility(View.GONE);
                }
            }
            //--
            imgMove.setImageDrawable(icMove);
            //--
            if (position % 2 == 0) {
                rootView.setBackgroundColor(context.getColor(R.color.item_1));
            } else {
                rootView.setBackgroundColor(context.getColor(R.color.item_2));
            }
            //---
            itemView.setTag(mItemList.get(position));
        }

    }
}
