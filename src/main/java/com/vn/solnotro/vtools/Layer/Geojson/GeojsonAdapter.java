/*
 * Drives a draggable list of imported GeoJSON layer files, in which each row shows the file name,
 * masked path and size plus visibility and zoom-to-bounds controls, and then either a search
 * button or a menu button depending on the settings flag given to the constructor. Every change to
 * the list ends in saveLayerToPreferences: adding, resetting, removing, reordering, toggling
 * visibility and undoing a removal. That method writes all items as one JSON string to preferences
 * and raises AppPreferences.refreshImportLayer1. The row menu opens bottom sheets for properties,
 * sharing, removal with undo, and style editing. The style sheet reads and writes a per-layer
 * style file whose path comes from GeoUtility, through Storage. setActivity must run before files
 * are added or menu actions are used, because it creates the Storage instance. The sheets draw
 * their icons with the factory that the first row view holder creates, so at least one row must
 * have been built first.
 */
package com.vn.solnotro.vtools.Layer.Geojson;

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
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.task.LayerBoundsTask;
import com.vn.solnotro.vtools.Utility.task.GeojsonFieldNamesTask;
import com.woxthebox.draglistview.DragItemAdapter;

import de.mateware.snacky.Snacky;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Items are pairs of a long id and a GeojsonItem. The id is what getUniqueItemId reports for
 * stable ids and drag tracking, so every add path gives each new item a fresh id above the current
 * maximum.
 */
public class GeojsonAdapter extends DragItemAdapter<Pair<Long, GeojsonItem>, GeojsonAdapter.ViewHolder> {

    /**
     * Set only through setActivity. Toasts, dialogs, the bounds task and the sheets all check it
     * is non-null before doing anything.
     */
    private Activity                requireActivity;

    /**
     * Created together with the activity in setActivity. It deletes bound, cache and style files
     * and writes the style file, so any method that reaches it needs setActivity to have run.
     */
    private Storage                 storage;

    /**
     * Callbacks to the host screen. One zooms the map to a layer's bounds within a zoom range, and
     * the other starts a search on one layer.
     */
    public interface GeojsonAdapterListener {
        void onGeojsonLayerBounds(MapBounds mapBounds, int minZoom, int maxZoom);

        void onGeojsonLayerSearch(GeojsonItem item);
    }

    /**
     * May stay null. Both the zoom callback and the search click check it before calling.
     */
    private     GeojsonAdapterListener  geojsonAdapterListener;

    /**
     * True when the list is shown on the settings screen. In that case rows get an icon and a menu
     * button and hide the zoom and search buttons. Otherwise rows get zoom and search and no menu.
     */
    private     boolean                 inSetting;

    /**
     * Handed to LayerBoundsTask on zoom clicks. While it is null, a zoom click does nothing.
     */
    private     MapViewCustom           mapView;

    /**
     * The view that the undo snackbar attaches to after a removal that keeps files. When it is
     * null, such a removal shows no undo at all.
     */
    private     View                    rootFrameView;

    /**
     * The visibility value the next toggleShowOrHideAllGeojson applies to every item. It starts
     * false, so the first call hides all layers, the second shows all, and so on.
     */
    private     boolean                 flagShowOrHideAll;

    /**
     * Shared helper for the paths of bound, cache and style files, size and path formatting,
     * fonts, and loading a saved LayerStyleIndex.
     */
    private GeoUtility                                    global;

    //sheet detail layers properties
    private BottomSheetDialog                             sheetDetailProperties;
    /**
     * Title of the properties sheet. It is assigned when that sheet is first built, and each later
     * call only changes its text.
     */
    private AppCompatTextView                             txtSheetDetailTitle;
    /**
     * Backing adapter of the properties list. It is created once with the sheet and refilled on
     * every call.
     */
    private AttributeAdapter                              attributeAdapter;

    /**
     * The style sheet is rebuilt on every onSheetSetupStyle call. The done button dismisses
     * whichever instance this field holds at that moment.
     */
    private BottomSheetDialog                             sheetSetupStyle;
    /**
     * Panels that the zoom, label and LDLR switches open and close. The LDLR switch moves its own
     * panel and the polygon panel in opposite directions, so exactly one of the two is open.
     */
    private ExpansionLayout                               expansionZoomLayout;
    private ExpansionLayout                               expansionLabelLayout;
    private ExpansionLayout                               expansionLdlrLayout;
    private ExpansionLayout                               expansionPolygonLayout;
    /**
     * Switches whose checked states are copied into the LayerStyleIndex when the done button is
     * pressed. Their listeners drive the expansion panels above.
     */
    private SwitchCompat                                  swtZoomLevel;
    private SwitchCompat                                  swtDisplayLabel;
    private SwitchCompat                                  swtStyleLdlr;
    /**
     * Lists the layer's field names from dataFieldList. The selected entry becomes the LDLR field
     * of the saved style.
     */
    private AppCompatSpinner                              spnFieldLdlr;
    /**
     * The two tag lists hold the layer fields between them: tagLabelLayout has the fields chosen
     * as labels and tagFieldLayout has the rest. Tapping a field tag or the cross on a label tag
     * moves it to the other list.
     */
    private TagContainerLayout                            tagLabelLayout;
    private TagContainerLayout                            tagFieldLayout;
    /**
     * Font encoding of labels. It starts as "UNICODE" and is replaced by a saved encoding when one
     * exists.
     */
    private EncodingView                                  envFontEncoding;
    /**
     * rsbZoomLevel is a two-thumb range over zoom levels 1 to 24. rsbLabelSize is read only
     * through its left thumb, as a single label size from 8 to 38.
     */
    private RangeSeekBar                                  rsbZoomLevel;
    private RangeSeekBar                                  rsbLabelSize;
    /**
     * Own copy of the field names passed to the current style sheet. The restore-default action
     * resets the field tags from it.
     */
    private ArrayList<String>                             dataFieldList;
    /**
     * Text shown when the list is empty. saveLayerToPreferences shows it for zero items and hides
     * it otherwise.
     */
    private AppCompatTextView                             txtListDesc;

    /**
     * Style panels for points, polylines and polygons. Each is opened by its own show switch,
     * independently of the others.
     */
    private ExpansionLayout                               expansionStylePoint;
    private ExpansionLayout                               expansionStylePolyline;
    private ExpansionLayout                               expansionStylePolygon;
    private SwitchCompat                                  swtShowPoint;
    private SwitchCompat                                  swtShowPolyline;
    private SwitchCompat                                  swtShowPolygon;
    /**
     * Colour pickers whose integer values are wrapped in Carto Color objects on save and filled
     * from saved ARGB values on load.
     */
    private ColorView                                     covStylePoint;
    private ColorView                                     covStylePolylineStroke;
    private ColorView                                     covStylePolygonStroke;
    private ColorView                                     covStylePolygonFill;
    /**
     * Number pickers for point size and stroke widths. Their ranges are set in onSheetSetupStyle,
     * and their text uses getDpFormat.
     */
    private NumberView                                    nuvStylePointSize;
    private NumberView                                    nuvStylePolylineStrokeWidth;
    private NumberView                                    nuvStylePolygonStrokeWidth;

    /**
     * Icon factory created in initIcon by the first row view holder. The sheets and the undo
     * snackbar use it later and assume it already exists.
     */
    private IcDrawableCustom                              icDrawableCustom;

    /**
     * Each icon is built once and then shared by every row, so rows only swap references instead
     * of creating drawables.
     */
    private IconicsDrawable                               icShow;
    private IconicsDrawable                               icHide;
    private IconicsDrawable                               icMove;
    private IconicsDrawable                               icMenu;
    private IconicsDrawable                               icZoomEnable;
    private IconicsDrawable                               icZoomDisable;
    private IconicsDrawable                               icSearch;
    /**
     * Built lazily, the first time an undo snackbar is shown.
     */
    private IconicsDrawable                               icDelete;

    /**
     * Badge that shows the item count. It is refreshed by onResetBadgerTitle after every add,
     * reset or removal.
     */
    private BadgerView                                    badgerTitle;

    /**
     * Row layout, drag handle view id and long-press flag, passed unchanged to every ViewHolder.
     */
    private final int                                     mLayoutId;
    private final int                                     mGrabHandleId;
    private final boolean                                 mDragOnLongPress;

    /**
     * When setting is true, rows are built for the settings screen, with a menu instead of zoom
     * and search.
     */
    public GeojsonAdapter(   ArrayList<Pair<Long, GeojsonItem>> list, int layoutId, int grabHandleId, boolean dragOnLongPress, boolean setting) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;

        inSetting = setting;
        flagShowOrHideAll = false;

        global = new GeoUtility();

        // Makes RecyclerView and the drag library identify rows by getUniqueItemId. RecyclerView
        // only accepts this change before observers are registered, which is why it happens in the
        // constructor.
        setHasStableIds(true);
        setItemList(list);
    }

    public void setMapView(MapViewCustom mapView) {
        this.mapView = mapView;
    }

    public void setTxtListDesc(AppCompatTextView txtListDesc) {
        this.txtListDesc = txtListDesc;
    }

    public void setRootFrameView(View rootFrameView) {
        this.rootFrameView = rootFrameView;
    }

    public void setBadgerTitle(BadgerView badgerTitle) {
        this.badgerTitle = badgerTitle;
    }

    /**
     * Scans every pair and returns the largest non-null id, or 0 for an empty list. Callers start
     * new ids at this value plus one, so ids 3, 7 and 5 give 7, and the next new items get 8, 9
     * and so on.
     */
    private long getMaxUniqueItemId() {
        long maxId = 0;

        for (int i = 0; i < getItemCount(); i++) {
            Long id = mItemList.get(i).first;
            if (id != null && id > maxId) {
                maxId = id;
            }
        }

        return maxId;
    }

    /**
     * Matches paths without regard to case, so "/x/Roads.geojson" and "/x/roads.GEOJSON" count as
     * the same file and the second import is skipped. newPath and every stored path must be
     * non-null for the comparison.
     */
    private boolean isItemAvailable(String newPath) {
        for (int i = 0; i < getItemCount(); i++) {
            GeojsonItem item = mItemList.get(i).second;
            if (item != null
                    && item.getPath().toLowerCase().equals(newPath.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The badge shows the plain item count. It is skipped while either the badge or the list is
     * missing.
     */
    private void onResetBadgerTitle() {
        if (badgerTitle != null && mItemList != null)
            badgerTitle.setText(String.valueOf(mItemList.size()));
    }

    /*
    ** Method get Dp in Number View
     */
    private String getDpFormat(int value) {
        // Text for the number pickers: a value of 15 becomes "15 DP".
        return value + " DP";
    }

    /**
     * Each icon field is filled only while still null. Later view holders therefore reuse the
     * drawables made for the first one, and the factory is tied to that first row's context.
     */
    private void initIcon(Context context) {
        if (icDrawableCustom == null)
            icDrawableCustom = new IcDrawableCustom(context);
        //icon show
        if (icShow == null)
            icShow = icDrawableCustom.IcActionBarBlue(MaterialDesignIconic.Icon.gmi_eye);
        //icon hide
        if (icHide == null)
            icHide = icDrawableCustom.IcActionBar(MaterialDesignIconic.Icon.gmi_eye_off, R.color.secondary_text);
        //icon move
        if (icMove == null)
            icMove = icDrawableCustom.IcActionBar(CommunityMaterial.Icon.cmd_drag_vertical, R.color.green_500);
        //icon menu
        if (icMenu == null)
            icMenu = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_dots_horizontal);
        //icon zoom
        if (icZoomEnable == null)
            icZoomEnable = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_selection);
        if (icZoomDisable == null)
            icZoomDisable = icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_selection_off, R.color.secondary_text);
        //icon search
        if (icSearch == null)
            icSearch = icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_magnify, R.color.green_500);
    }

    /*
     ** Set activity
     **/
    public void setActivity(Activity context) {
        // Storage is bound to this activity. Calling this again replaces both, and later file
        // operations use the new activity.
        requireActivity = context;
        storage = new Storage(requireActivity);
    }
    /*
    ** Set listener
     */
    public void setGeojsonAdapterListener(GeojsonAdapterListener geojsonAdapterListener) {
        this.geojsonAdapterListener = geojsonAdapterListener;
    }
    /*
    ** Toggle show/hide all geojson
     */
    public void toggleShowOrHideAllGeojson() {
        // Applies the same flag to every item, redraws all rows and saves. Only then does it flip
        // the flag for the next call, so calls alternate between hide all and show all.
        for (int i = 0; i < getItemCount(); i++) {
            GeojsonItem item = mItemList.get(i).second;
            if (item != null) {
                item.setVisible(flagShowOrHideAll);
            }
        }
        notifyDataSetChanged();
        saveLayerToPreferences();
        // Flipping after the save means the value just applied is the one stored in preferences.
        flagShowOrHideAll = !flagShowOrHideAll;
    }
    /**
     * Add the geojson files that are not yet in the list
     **/
    public void addFileList(ArrayList<String> geojsonImportPaths) {
        int success = 0;
        // Computed once before the loop and then incremented, so ids stay unique even though the
        // list grows inside the loop.
        long newId = getMaxUniqueItemId() + 1;
        for (String newPath : geojsonImportPaths) {
            if (!isItemAvailable(newPath)) {
                mItemList.add(0, new Pair<>(newId, new GeojsonItem(newPath)));
                newId = newId + 1;
                success = success + 1;

                //check and delete file bounds
                storage.deleteFile(global.boundFilePath(newPath));
                //check and delete cache file
                storage.deleteFile(global.cacheFilePath(newPath));
            }
        }
        // The list, preferences and badge are updated once after the loop, even when no path was
        // new.
        notifyDataSetChanged();
        saveLayerToPreferences();
        onResetBadgerTitle();
        //show alert add success
        if (requireActivity != null && success > 0)
            Toasty.success(requireActivity, requireActivity.getString(R.string.layer_added_file_notify, success), Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces the whole list with the given items in their given order. Clearing first makes
     * getMaxUniqueItemId return 0, so ids run 1, 2, 3 and so on. Unlike the other list changes, it
     * does not write preferences or raise the refresh flag.
     */
    public void initGeojsonItems(ArrayList<GeojsonItem> geojsonItems) {
        mItemList.clear();

        long newId = getMaxUniqueItemId() + 1;
        for (GeojsonItem newItem : geojsonItems) {
            mItemList.add(new Pair<>(newId, newItem));
            newId = newId + 1;
        }

        notifyDataSetChanged();
        onResetBadgerTitle();
    }

    /**
     * Empties the list and saves. Because saveLayerToPreferences runs last, the empty-list text
     * becomes visible.
     */
    public void removeAllGeojsonItems() {
        mItemList.clear();

        notifyDataSetChanged();
        onResetBadgerTitle();
        saveLayerToPreferences();
    }

    @Override
    public long getUniqueItemId(int position) {
        // A pair with a null id reports 0. That id would collide with other such pairs, so every
        // add path in this class supplies a non-null id.
        Long id = mItemList.get(position).first;
        if (id != null) {
            return id;
        } else {
            return 0;
        }
    }

    /*
    ** Create view holder
     */
    @Override
    public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each row is inflated from the layout id given to the constructor, without attaching it
        // to the parent.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false));
    }
    /*
    ** Bind view holder
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Runs the drag adapter's own binding for this holder, then fills the row from the item at
        // this position.
        super.onBindViewHolder(holder, position);
        holder.bindItem(position);
    }
    /*
    ** Action change item position
     */
    @Override
    public void changeItemPosition(int fromPosition, int toPosition) {
        // The base class moves the pair in mItemList. Saving afterwards stores the new drawing
        // order.
        super.changeItemPosition(fromPosition, toPosition);
        saveLayerToPreferences();
    }

    /*
    ** Class view holder
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {
        final View              rootView;
        final AppCompatTextView txtName;
        final AppCompatTextView txtPath;
        final AppCompatTextView txtSize;
        final AppCompatImageView imgVisible;
        final AppCompatImageView imgZoom;
        final AppCompatImageView imgMenu;
        final AppCompatImageView imgMove;
        final AppCompatImageView imgIcon;
        final AppCompatImageView imgSearch;

        ViewHolder(final View itemView) {
            // The grab handle id and long-press flag decide how the drag library starts a drag
            // from this row.
            super(itemView, mGrabHandleId, mDragOnLongPress);

            // Making sure the shared icons exist here means bindItem can use them directly.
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

        /*
        ** Bind view holder item
         */
        void bindItem(final int index) {
            // The index comes straight from onBindViewHolder, so it must be a valid position in
            // mItemList.
            Pair<Long, GeojsonItem> pair = mItemList.get(index);
            GeojsonItem item = (GeojsonItem) pair.second;
            //check context
            Context context = itemView.getContext();

            // A null item leaves the row as it was, including any stale text and listeners from an
            // earlier binding.
            if (item != null && context != null) {
                File geojsonFile = new File(item.getPath());
                //format name
                txtName.setText(geojsonFile.getName().toUpperCase().replace(".GEOJSON", "").replace(".JSON", ""));
                //check file exist
                if (geojsonFile.exists()) {
                    //set path
                    txtPath.setText(global.maskStoragePath(item.getPath()));
                    txtPath.setTextColor(context.getColor(R.color.secondary_text));
                    //set size
                    txtSize.setText(global.formatFileSize(geojsonFile.length()));
                    //check visible
                    if (item.isVisible()) {
                        //true visible
                        imgVisible.setImageDrawable(icShow);
                        imgZoom.setImageDrawable(icZoomEnable);
                    } else {
                        //false hide
                        imgVisible.setImageDrawable(icHide);
                        imgZoom.setImageDrawable(icZoomDisable);
                    }
                    //set enable
                    imgVisible.setEnabled(true);
                    //bind event toggle show/hide
                    imgVisible.setOnClickListener(view -> {
                        if (item.isVisible()) {
                            item.setVisible(false);
                            imgVisible.setImageDrawable(icHide);
                            imgZoom.setImageDrawable(icZoomDisable);
                            //check fragment setting
                            if (!inSetting) {
                                imgSearch.setVisibility(View.GONE);
                            }
                        } else {
                            item.setVisible(true);
                            imgVisible.setImageDrawable(icShow);
                            imgZoom.setImageDrawable(icZoomEnable);
                            //check fragment setting
                            if (!inSetting) {
                                imgSearch.setVisibility(View.VISIBLE);
                            }
                        }
                        // Zooming is only enabled for a visible layer. The same rule is applied at
                        // bind time below.
                        imgZoom.setEnabled(item.isVisible());
                        //save
                        saveLayerToPreferences();
                    });
                    //set enabled
                    imgZoom.setEnabled(item.isVisible());
                    //on zoom bounds
                    imgZoom.setOnClickListener(view -> {
                        //check activity
                        if (requireActivity != null && mapView != null) {
                            // The callback defaults to zoom 1 to 24. A saved style with its zoom
                            // range switched on overrides that, so a style saved with 12 to 18 and
                            // the range enabled is reported as 12 and 18.
                            LayerBoundsTask layerBoundsTask = new LayerBoundsTask(requireActivity.getApplication(), mapView, bounds -> {
                                if (geojsonAdapterListener != null) {
                                    int minZoom = 1;
                                    int maxZoom = 24;
                                    LayerStyleIndex style = global.loadLayerStyleIndex(item.getPath(), storage);
                                    if (style != null && style.isZoomRange()) {
                                        minZoom = style.getMinZoom();
                                        maxZoom = style.getMaxZoom();
                                    }
                                    geojsonAdapterListener.onGeojsonLayerBounds(bounds, minZoom, maxZoom);
                                }
                            });
                            layerBoundsTask.attachProgressDialog(requireActivity);
                            layerBoundsTask.setGeojsonItem(item);
                            layerBoundsTask.execute();
                            //check visible
                            if (!item.isVisible()) {
                                item.setVisible(true);
                                //save
                                saveLayerToPreferences();
                            }
                        }
                    });
                } else {
                    //set path error
                    txtPath.setText(context.getString(R.string.layer_file_error));
                    txtPath.setTextColor(context.getColor(R.color.alert_danger));
                    //set size
                    txtSize.setText(global.formatFileSize(0));
                    //set icon
                    imgVisible.setImageDrawable(icHide);
                    //set disabled
                    imgVisible.setEnabled(false);
                    imgZoom.setImageDrawable(icZoomDisable);
                    //set disabled
                    imgZoom.setEnabled(false);
                }

                //check fragment setting
                if (inSetting) {
                    imgIcon.setVisibility(View.VISIBLE);
                    imgZoom.setVisibility(View.GONE);
                    imgMenu.setVisibility(View.VISIBLE);
                    //set icon menu
                    imgMenu.setImageDrawable(icMenu);
                    //bind event click
                    imgMenu.setOnClickListener(view -> showItemActionMenu(context, pair, getAdapterPosition()));
                    //hide button search
                    imgSearch.setVisibility(View.GONE);
                } else {
                    imgZoom.setVisibility(View.VISIBLE);
                    imgMenu.setVisibility(View.GONE);
                    imgIcon.setVisibility(View.GONE);
                    //set icon search
                    imgSearch.setImageDrawable(icSearch);
                    //on search
                    imgSearch.setOnClickListener(view -> {
                        if (geojsonAdapterListener != null) {
                            geojsonAdapterListener.onGeojsonLayerSearch(item);
                        }
                    });
                    //check visible and enable button search
                    if (item.isVisible()) {
                        imgSearch.setVisibility(View.VISIBLE);
                    } else {
                        imgSearch.setVisibility(View.GONE);
                    }
                }

                //set icon move
                imgMove.setImageDrawable(icMove);
                //color position
                if (index % 2 == 0) {
                    //color item 1
                    rootView.setBackgroundColor(context.getColor(R.color.item_1));
                } else {
                    //color item 2
                    rootView.setBackgroundColor(context.getColor(R.color.item_2));
                }
                //set object
                itemView.setTag(mItemList.get(index));
            }
        }
    }
    /*
    ** Show sheet with layer file properties
     */
    private void onSheetDetailProperties(Pair<Long, GeojsonItem> item) {
        if (requireActivity != null && item.second != null) {
            //init bottom sheet dialog
            if (sheetDetailProperties == null) {
                View view = View.inflate(requireActivity, R.layout.bs_detail_properties, null);
                global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
                global.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtTitleLabel));

                txtSheetDetailTitle = view.findViewById(R.id.txtTitleLabel);
                AppCompatImageView imgTitleIcon = view.findViewById(R.id.imgTitleIcon);
                imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_card_bulleted_outline));
                //bind action
                imgTitleIcon.setOnClickListener((v -> sheetDetailProperties.dismiss()));

                AppCompatImageView imgTitleClose = view.findViewById(R.id.imgTitleClose);
                imgTitleClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
                //bind action
                imgTitleClose.setOnClickListener(v -> sheetDetailProperties.dismiss());

                //sheet detail properties
                sheetDetailProperties = new BottomSheetDialog(requireActivity);
                sheetDetailProperties.setContentView(view);
                sheetDetailProperties.setCanceledOnTouchOutside(true);
                //add listener show layout
                sheetDetailProperties.setOnShowListener(dialog -> {
                    //set auto show
                    sheetDetailProperties.getBehavior().setPeekHeight(view.getHeight());
                    sheetDetailProperties.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
                });
                //init attribute adapter
                attributeAdapter = new AttributeAdapter(requireActivity, new ArrayList<>());
                //bind view
                ListView lvAttributes = view.findViewById(R.id.lvAttributes);
                lvAttributes.setAdapter(attributeAdapter);
            }

            // Both are set together when the sheet is built, so this check only fails if building
            // the sheet failed.
            if (attributeAdapter != null && txtSheetDetailTitle != null) {
                //init model file
                File file = new File(item.second.getPath());
                //bind title
                txtSheetDetailTitle.setText(file.getName());
                //attribute for attribute adapter
                ArrayList<AttributeItem> attributes = new ArrayList<>();
                //file attribute name
                attributes.add(new AttributeItem(requireActivity.getString(R.string.layer_filename, ""), file.getName()));
                //file attribute path
                attributes.add(new AttributeItem(requireActivity.getString(R.string.layer_filepath, ""), global.maskStoragePath(item.second.getPath())));
                //file attribute size
                if (file.exists())
                    attributes.add(new AttributeItem(requireActivity.getString(R.string.layer_filesize, ""), global.formatFileSize(file.length())));
                else
                    attributes.add(new AttributeItem(requireActivity.getString(R.string.layer_filesize, ""), "0 byte"));
                //file attribute prj name
                attributes.add(new AttributeItem(requireActivity.getString(R.string.layer_projection_name, ""),"WGS 84 (EPSG:4326)"));
                // The replaceAll puts each proj4 parameter after the first onto its own line,
                // giving "+proj=longlat", "+ellps=WGS84", "+datum=WGS84" and "+no_defs" as four
                // lines.
                attributes.add(new AttributeItem( requireActivity.getString(R.string.layer_proj4_code, ""),"+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs".replaceAll(" \\+", "\n\\+")));
                //clear and add attribute adapter
                attributeAdapter.setAttributes(attributes);
            }

            sheetDetailProperties.show();
        }
    }
    /*
    ** Show sheet to set up the layer style
     */
    private void onSheetSetupStyle(Pair<Long, GeojsonItem> item, ArrayList<String> fields) {
        if (requireActivity != null && item.second != null) {
            View view = View.inflate(requireActivity, R.layout.bs_style_geojson, null);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

            // Copied so the restore action and tag resets use the field names as they were when
            // the sheet opened.
            dataFieldList = new ArrayList<>(fields);

            expansionZoomLayout = view.findViewById(R.id.expansionZoomLayout);
            expansionLabelLayout = view.findViewById(R.id.expansionLabelLayout);
            expansionLdlrLayout = view.findViewById(R.id.expansionLdlrLayout);
            expansionPolygonLayout = view.findViewById(R.id.expansionPolygonLayout);

            swtZoomLevel = view.findViewById(R.id.swtZoomLevel);
            // Turning the zoom switch on animates the zoom range panel open, and turning it off
            // closes it.
            swtZoomLevel.setOnCheckedChangeListener((completeCell, isChecked) -> {
                if (isChecked)
                    expansionZoomLayout.expand(true);
                else
                    expansionZoomLayout.collapse(true);
            });
            swtDisplayLabel = view.findViewById(R.id.swtDisplayLabel);
            swtDisplayLabel.setOnCheckedChangeListener((completeCell, isChecked) -> {
                if (isChecked)
                    expansionLabelLayout.expand(true);
                else
                    expansionLabelLayout.collapse(true);
            });
            swtStyleLdlr = view.findViewById(R.id.swtStyleLdlr);
            swtStyleLdlr.setOnCheckedChangeListener((completeCell, isChecked) -> {
                if (isChecked) {
                    expansionLdlrLayout.expand(true);
                    expansionPolygonLayout.collapse(true);
                }
                else {
                    expansionLdlrLayout.collapse(true);
                    expansionPolygonLayout.expand(true);
                }
            });

            spnFieldLdlr = view.findViewById(R.id.spnFieldLdlr);
            spnFieldLdlr.setAdapter(new LayerFieldsAdapter(requireActivity, dataFieldList));
            // The initial selection comes from global.findLdlrIndex over the field names. A saved
            // LDLR field may replace it later.
            spnFieldLdlr.setSelection(global.findLdlrIndex(dataFieldList));

            envFontEncoding = view.findViewById(R.id.envFontEncoding);
            envFontEncoding.setEncoding("UNICODE");
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(envFontEncoding);

            rsbZoomLevel = view.findViewById(R.id.rsbZoomLevel);
            // The thumbs can cover zoom levels 1 to 24 and are kept at least 3 levels apart.
            rsbZoomLevel.setRange(1.0F, 24.0F, 3.0F);
            rsbZoomLevel.setIndicatorTextDecimalFormat("0");
            rsbZoomLevel.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(requireActivity));
            //set typeface left and right
            rsbZoomLevel.getLeftSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(requireActivity));
            rsbZoomLevel.getRightSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(requireActivity));
            //on range changed listener
            rsbZoomLevel.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftSide, float rightSide, boolean isFromUser) {
                    // The thumb labels show whole numbers, so a thumb at 12.6 reads as "12".
                    view.getLeftSeekBar().setIndicatorText(""+(int)leftSide);
                    view.getRightSeekBar().setIndicatorText(""+(int)rightSide);
                }

                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {}

                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {}
            });
            //set default progress
            rsbZoomLevel.setProgress(12, 24);

            rsbLabelSize = view.findViewById(R.id.rsbLabelSize);
            // Label sizes 8 to 38 with no minimum gap. Only the left thumb's value is used.
            rsbLabelSize.setRange(8.0F, 38.0F, 0.0F);
            rsbLabelSize.setIndicatorTextDecimalFormat("0");
            rsbLabelSize.setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(requireActivity));
            //set typeface
            rsbLabelSize.getLeftSeekBar().setTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(requireActivity));
            //on rang changed
            rsbLabelSize.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onRangeChanged(RangeSeekBar view, float leftSide, float rightSide, boolean isFromUser) {
                    // Only the left thumb is labelled, because it alone carries the label size.
                    view.getLeftSeekBar().setIndicatorText(""+(int)leftSide);
                }

                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {}

                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {}
            });
            //set default progress
            rsbLabelSize.setProgress(18);

            tagLabelLayout = view.findViewById(R.id.tagLabelLayout);
            // Label tags can be dragged, which sets their order in the list saved on done.
            tagLabelLayout.setDragEnable(true);
            tagLabelLayout.setEnableCross(true);
            //config color tag label list
            tagLabelLayout.setBackgroundColor(requireActivity.getColor(R.color.divider_transparent));
            tagLabelLayout.setBorderColor(requireActivity.getColor(R.color.divider));
            tagLabelLayout.setTagBackgroundColor(requireActivity.getColor(R.color.green_500));
            tagLabelLayout.setTagBorderColor(requireActivity.getColor(R.color.green_500));
            tagLabelLayout.setTagTextColor(requireActivity.getColor(R.color.white));
            tagLabelLayout.setCrossColor(requireActivity.getColor(R.color.white));
            tagLabelLayout.setTagTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(requireActivity));
            //action on tag label
            tagLabelLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
                @Override
                public void onTagClick(int position, String text) {}

                @Override
                public void onTagLongClick(int position, String text) {}

                @Override
                public void onSelectedTagDrag(int position, String text) {}

                // The cross on a label tag removes it from the labels and returns the field to the
                // available list, so no field appears in both.
                @Override
                public void onTagCrossClick(int position) {
                    //add tag to field list
                    tagFieldLayout.addTag(tagLabelLayout.getTagText(position));
                    //remove tag layer
                    tagLabelLayout.removeTag(position);
                }
            });

            tagFieldLayout = view.findViewById(R.id.tagFieldLayout);
            tagFieldLayout.setDragEnable(true);
            // Field tags have no cross. Tapping them is the only way to move one into the labels.
            tagFieldLayout.setEnableCross(false);
            tagFieldLayout.setTagTypeface(global.getFontsUtil().getTypefaceRobotoCondensedLight(requireActivity));
            //action on tag field
            tagFieldLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
                @Override
                public void onTagLongClick(int position, String text) {}

                @Override
                public void onSelectedTagDrag(int position, String text) {}

                @Override
                public void onTagCrossClick(int position) {}

                // Tapping a field adds it as the last label and removes it from the available
                // fields.
                @Override
                public void onTagClick(int position, String text) {
                    //add tag to label list
                    tagLabelLayout.addTag(text);
                    //remove tag field
                    tagFieldLayout.removeTag(position);
                }
            });

            expansionStylePoint = view.findViewById(R.id.expansionStylePoint);
            expansionStylePolyline = view.findViewById(R.id.expansionStylePolyline);
            expansionStylePolygon = view.findViewById(R.id.expansionStylePolygon);

            swtShowPoint = view.findViewById(R.id.swtShowPoint);
            // Each geometry type's switch opens or closes only its own style panel.
            swtShowPoint.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked)
                    expansionStylePoint.expand(true);
                else
                    expansionStylePoint.collapse(true);
            });
            swtShowPolyline = view.findViewById(R.id.swtShowPolyline);
            swtShowPolyline.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked)
                    expansionStylePolyline.expand(true);
                else
                    expansionStylePolyline.collapse(true);
            });
            swtShowPolygon = view.findViewById(R.id.swtShowPolygon);
            swtShowPolygon.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked)
                    expansionStylePolygon.expand(true);
                else
                    expansionStylePolygon.collapse(true);
            });

            covStylePoint = view.findViewById(R.id.covStylePoint);
            covStylePoint.setTitle(requireActivity.getString(R.string.dialog_color_title));
            covStylePoint.setDesc(requireActivity.getString(R.string.pref_import_point_color));
            covStylePoint.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

            covStylePolylineStroke = view.findViewById(R.id.covStylePolylineStroke);
            covStylePolylineStroke.setTitle(requireActivity.getString(R.string.dialog_color_title));
            covStylePolylineStroke.setDesc(requireActivity.getString(R.string.pref_import_polyline_stroke_color));
            covStylePolylineStroke.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

            covStylePolygonStroke = view.findViewById(R.id.covStylePolygonStroke);
            covStylePolygonStroke.setTitle(requireActivity.getString(R.string.dialog_color_title));
            covStylePolygonStroke.setDesc(requireActivity.getString(R.string.pref_import_polygon_stroke_color));
            covStylePolygonStroke.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

            covStylePolygonFill = view.findViewById(R.id.covStylePolygonFill);
            covStylePolygonFill.setTitle(requireActivity.getString(R.string.dialog_color_title));
            covStylePolygonFill.setDesc(requireActivity.getString(R.string.pref_import_polygon_fill_color));
            covStylePolygonFill.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_palette));

            nuvStylePointSize = view.findViewById(R.id.nuvStylePointSize);
            // Point size is limited to 1 to 30. Both stroke widths below are limited to 1 to 10.
            nuvStylePointSize.setMin(1);
            nuvStylePointSize.setMax(30);
            nuvStylePointSize.setTitle(requireActivity.getString(R.string.dialog_picker_title));
            nuvStylePointSize.setDesc(requireActivity.getString(R.string.pref_import_point_size));
            nuvStylePointSize.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_circle_slice_8));
            // The formatter and the pick listener both use getDpFormat, so a picked 4 shows as "4
            // DP".
            nuvStylePointSize.setFormatter(this::getDpFormat);
            nuvStylePointSize.setOnPickValueListener((v, value) -> v.setText(getDpFormat(value)));
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePointSize);

            nuvStylePolylineStrokeWidth = view.findViewById(R.id.nuvStylePolylineStrokeWidth);
            nuvStylePolylineStrokeWidth.setMin(1);
            nuvStylePolylineStrokeWidth.setMax(10);
            nuvStylePolylineStrokeWidth.setTitle(requireActivity.getString(R.string.dialog_picker_title));
            nuvStylePolylineStrokeWidth.setDesc(requireActivity.getString(R.string.pref_import_polyline_stroke_width));
            nuvStylePolylineStrokeWidth.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
            nuvStylePolylineStrokeWidth.setFormatter(this::getDpFormat);
            nuvStylePolylineStrokeWidth.setOnPickValueListener((v, value) -> v.setText(getDpFormat(value)));
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolylineStrokeWidth);

            nuvStylePolygonStrokeWidth = view.findViewById(R.id.nuvStylePolygonStrokeWidth);
            nuvStylePolygonStrokeWidth.setMin(1);
            nuvStylePolygonStrokeWidth.setMax(10);
            nuvStylePolygonStrokeWidth.setTitle(requireActivity.getString(R.string.dialog_picker_title));
            nuvStylePolygonStrokeWidth.setDesc(requireActivity.getString(R.string.pref_import_polygon_stroke_width));
            nuvStylePolygonStrokeWidth.setIcon(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse_horizontal));
            nuvStylePolygonStrokeWidth.setFormatter(this::getDpFormat);
            nuvStylePolygonStrokeWidth.setOnPickValueListener((v, value) -> v.setText(getDpFormat(value)));
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(nuvStylePolygonStrokeWidth);

            TextView txtTitleLabel = view.findViewById(R.id.txtTitleLabel);
            // The sheet title is the layer's file name with its extension.
            txtTitleLabel.setText(new File(item.second.getPath()).getName());
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitleLabel);

            Button btnRestoreDefaultStyle = view.findViewById(R.id.btnRestoreDefaultStyle);
            // Resets every control to its default, puts all fields back as available with no
            // labels, deletes the saved style and cache files, and raises the refresh flag. The
            // sheet stays open, so pressing done afterwards would save the defaults as a new style
            // file.
            btnRestoreDefaultStyle.setOnClickListener((v -> {
                //init default style
                initDefaultStyle();
                //reset field tags
                tagFieldLayout.setTags(dataFieldList);
                //remove all tags in label
                tagLabelLayout.removeAllTags();
                //delete style file
                storage.deleteFile(global.styleFilePath(item.second.getPath()));
                //check and delete cache file
                storage.deleteFile(global.cacheFilePath(item.second.getPath()));
                //mark layers changed
                AppPreferences.refreshImportLayer1 = true;
                //notify
                Toasty.success(requireActivity, requireActivity.getString(R.string.opt_restore_default_style_msg), Toast.LENGTH_SHORT).show();
            }));
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnRestoreDefaultStyle);

            AppCompatImageView imgTitleIcon = view.findViewById(R.id.imgTitleIcon);
            imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_checkerboard));

            AppCompatImageView imgTitleDone = view.findViewById(R.id.imgTitleDone);
            imgTitleDone.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
            imgTitleDone.setOnClickListener((v -> {
                //check error
                if (swtDisplayLabel.isChecked() && tagLabelLayout.getTags().size() == 0) {
                    //show alert
                    Toasty.warning(requireActivity, requireActivity.getString(R.string.layer_config_style_warning_msg), Toast.LENGTH_LONG).show();
                } else
                if (swtStyleLdlr.isChecked() && spnFieldLdlr.getAdapter().getCount() == 0) {
                    //show alert
                    Toasty.warning(requireActivity, requireActivity.getString(R.string.layer_config_style_warning_msg), Toast.LENGTH_LONG).show();
                } else {
                    //style point
                    LayerStyleIndex style = new LayerStyleIndex();
                    style.setShowPoint(swtShowPoint.isChecked());
                    style.setShowPolyline(swtShowPolyline.isChecked());
                    style.setShowPolygon(swtShowPolygon.isChecked());
                    PointStyleBuilder pointStyle = new PointStyleBuilder();
                    pointStyle.setColor(new Color(covStylePoint.getColorValue()));
                    pointStyle.setSize(nuvStylePointSize.getValue());
                    style.setPointStyle(pointStyle.buildStyle());
                    //style polyline
                    LineStyleBuilder lineStyle = new LineStyleBuilder();
                    lineStyle.setColor(new Color(covStylePolylineStroke.getColorValue()));
                    lineStyle.setWidth(nuvStylePolylineStrokeWidth.getValue());
                    style.setLineStyle(lineStyle.buildStyle());
                    //style polygon
                    PolygonStyleBuilder fillStyle = new PolygonStyleBuilder();
                    fillStyle.setColor(new Color(covStylePolygonFill.getColorValue()));
                    // buildStyle has already produced the polyline style, so changing the same
                    // builder's colour and width here affects only the polygon outline.
                    lineStyle.setColor(new Color(covStylePolygonStroke.getColorValue()));
                    lineStyle.setWidth(nuvStylePolygonStrokeWidth.getValue());
                    fillStyle.setLineStyle(lineStyle.buildStyle());
                    style.setPolygonStyle(fillStyle.buildStyle());
                    //zoom level
                    style.setMinZoom((int) rsbZoomLevel.getLeftSeekBar().getProgress());
                    style.setMaxZoom((int) rsbZoomLevel.getRightSeekBar().getProgress());
                    style.setZoomRange(swtZoomLevel.isChecked());
                    //label
                    style.setDisplayLabel(swtDisplayLabel.isChecked());
                    // Labels are saved in their current tag order.
                    style.setLabelArray(tagLabelLayout.getTags());
                    style.setLabelSize((int) rsbLabelSize.getLeftSeekBar().getProgress());
                    style.setFontEncoding(envFontEncoding.getEncoding());
                    //ldlr
                    style.setLdlrStyle(swtStyleLdlr.isChecked());
                    // The LDLR field is saved even when LDLR is off. It becomes an empty string
                    // when there are no fields or no selection.
                    if (spnFieldLdlr.getAdapter().getCount() > 0 && spnFieldLdlr.getSelectedItem() != null) {
                        style.setLdlrField(spnFieldLdlr.getSelectedItem().toString());
                    }
                    else {
                        style.setLdlrField("");
                    }

                    //save style index
                    if (storage.createFile(global.styleFilePath(item.second.getPath()), style.toJSON().toString())) {
                        //check and delete cache file
                        storage.deleteFile(global.cacheFilePath(item.second.getPath()));
                        //mark layers changed
                        AppPreferences.refreshImportLayer1 = true;
                        //dismiss sheet setting
                        sheetSetupStyle.dismiss();
                    }
                    else {
                        //show alert error save style
                        Toasty.error(requireActivity, requireActivity.getString(R.string.msg_toast_error_write_to_sdcard), Toast.LENGTH_LONG).show();
                    }
                }
            }));
            //load old style
            LayerStyleIndex oldStyle = global.loadLayerStyleIndex(item.second.getPath(), storage);
            if (oldStyle != null) {
                //init old style config
                try {
                    swtShowPoint.setChecked(oldStyle.isShowPoint());
                    swtShowPolyline.setChecked(oldStyle.isShowPolyline());
                    swtShowPolygon.setChecked(oldStyle.isShowPolygon());
                    // Each picker gets both its value and its displayed text, so the text matches
                    // the number.
                    nuvStylePointSize.setValue((int)oldStyle.getPointStyle().getSize());
                    nuvStylePointSize.setText(getDpFormat((int)oldStyle.getPointStyle().getSize()));
                    nuvStylePolylineStrokeWidth.setValue((int)oldStyle.getLineStyle().getWidth());
                    nuvStylePolylineStrokeWidth.setText(getDpFormat((int)oldStyle.getLineStyle().getWidth()));
                    nuvStylePolygonStrokeWidth.setValue((int)oldStyle.getPolygonStyle().getLineStyle().getWidth());
                    nuvStylePolygonStrokeWidth.setText(getDpFormat((int)oldStyle.getPolygonStyle().getLineStyle().getWidth()));
                    covStylePoint.setColorValue(oldStyle.getPointStyle().getColor().getARGB());
                    covStylePolylineStroke.setColorValue(oldStyle.getLineStyle().getColor().getARGB());
                    covStylePolygonStroke.setColorValue(oldStyle.getPolygonStyle().getLineStyle().getColor().getARGB());
                    covStylePolygonFill.setColorValue(oldStyle.getPolygonStyle().getColor().getARGB());
                    // The switches are set after the range and pickers. Their listeners then open
                    // the panels that match the saved state.
                    rsbZoomLevel.setProgress(oldStyle.getMinZoom(), oldStyle.getMaxZoom());
                    swtZoomLevel.setChecked(oldStyle.isZoomRange());
                    swtDisplayLabel.setChecked(oldStyle.isDisplayLabel());
                    swtStyleLdlr.setChecked(oldStyle.isLdlrStyle());
                    rsbLabelSize.setProgress(oldStyle.getLabelSize());
                    if (oldStyle.getLdlrField() != null) {
                        // global.indexOfString locates the saved field in the current field names.
                        spnFieldLdlr.setSelection(global.indexOfString(dataFieldList, oldStyle.getLdlrField()));
                    }
                    if (oldStyle.getFontEncoding() != null)
                        envFontEncoding.setEncoding(oldStyle.getFontEncoding());
                    //add saved labels that are still fields of the layer
                    if (oldStyle.getLabelArray() != null) {
                        for (String label : oldStyle.getLabelArray()) {
                            if (global.containsTrimmed(label, dataFieldList)) {
                                tagLabelLayout.addTag(label);
                            }
                        }
                    }

                    //add field tag field layout
                    List<String> labelArray = tagLabelLayout.getTags();
                    for (String field : dataFieldList) {
                        //add fields not used as labels
                        if (global.isNotInList(field, labelArray)) {
                            tagFieldLayout.addTag(field);
                        }
                    }
                } catch (Exception e) {
                    //init default style
                    initDefaultStyle();
                    //reset field tags
                    tagFieldLayout.setTags(dataFieldList);
                    //remove all tags in label
                    tagLabelLayout.removeAllTags();
                }
            } else {
                //init default style
                initDefaultStyle();
                //reset field tags
                tagFieldLayout.setTags(dataFieldList);
                //remove all tags in label
                tagLabelLayout.removeAllTags();
            }
            //sheet setting style layer
            sheetSetupStyle = new BottomSheetDialog(requireActivity);
            sheetSetupStyle.setContentView(view);
            sheetSetupStyle.setCanceledOnTouchOutside(true);
            //add listener show layout
            sheetSetupStyle.setOnShowListener(dialog -> {
                //set auto show
                sheetSetupStyle.getBehavior().setPeekHeight(view.getHeight());
                sheetSetupStyle.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
                //check style ldlr
                if (swtStyleLdlr.isChecked()) {
                    expansionLdlrLayout.expand(false);
                    expansionPolygonLayout.collapse(false);
                }
                else {
                    expansionLdlrLayout.collapse(false);
                    expansionPolygonLayout.expand(false);
                }
            });
            //show dialog
            sheetSetupStyle.show();
        }
    }
    /*
    ** Share data
     */
    private void onSheetShareData(Pair<Long, GeojsonItem> item) {
        // Nothing happens when the file no longer exists. The menu only offers sharing for
        // existing files anyway.
        if (requireActivity != null && item.second != null) {
            File file = new File(item.second.getPath());
            //check and sharing import vectors
            if (file.exists()) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(requireActivity, file));
                intent.setType("*/*");
                requireActivity.startActivity(Intent.createChooser(intent, requireActivity.getString(R.string.export_share_msg)));
            }
        }
    }

    /**
     * Asks for confirmation with a checkbox. Confirming removes the item and saves at once. If the
     * box is checked, the data, bounds and style files are also deleted and no undo is offered. If
     * it is unchecked, an undo snackbar can put the item back at index i.
     */
    private void removeItem(Pair<Long, GeojsonItem> item, int i) {
        if (item.second != null && requireActivity != null) {
            View dialogView = View.inflate(requireActivity, R.layout.item_dialog_confirm, null);
            //bind view layout
            AppCompatCheckBox chbConfirm = dialogView.findViewById(R.id.chbConfirm);
            chbConfirm.setText(R.string.data_dialog_confirm_delete_file_base);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(dialogView);

            MsDialogCustom dialog = new MsDialogCustom();
            dialog.MsBuilder(requireActivity,
                    requireActivity.getString(R.string.confirm_title),
                    requireActivity.getString(R.string.data_dialog_remove_desc, global.maskStoragePath(item.second.getPath())),
                    R.color.alert_warning,
                    true,
                    false,
                    dialogView)
                    .setNegativeText(R.string.btn_cancel)
                    .onNegative(customMessageDialog -> {
                        customMessageDialog.dismiss();
                        return null;
                    })
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(customMessageDialog -> {
                        //remove item
                        mItemList.remove(item);
                        //save preferences
                        saveLayerToPreferences();
                        //notify
                        notifyDataSetChanged();
                        onResetBadgerTitle();
                        //get path vector
                        String pathVector = item.second.getPath();
                        // The box is checked, so each of the three files is deleted only if it
                        // exists, and the media store is told about every deletion that succeeded.
                        if (chbConfirm.isChecked()) {
                            //check and delete import vectors
                            File oldFile = new File(pathVector);
                            if (oldFile.exists()) {
                                if (oldFile.delete()) {
                                    //notify file data changed
                                    global.scanMediaFile(requireActivity, oldFile);
                                }
                            }
                            //check and delete bounds vectors
                            File oldBoundsFile = new File(global.boundFilePath(pathVector));
                            if (oldBoundsFile.exists()) {
                                if (oldBoundsFile.delete()) {
                                    //notify file data changed
                                    global.scanMediaFile(requireActivity, oldBoundsFile);
                                }
                            }
                            //check and delete style vectors
                            File oldStyleFile = new File(global.styleFilePath(pathVector));
                            if (oldStyleFile.exists()) {
                                if (oldStyleFile.delete()) {
                                    //notify file data changed
                                    global.scanMediaFile(requireActivity, oldStyleFile);
                                }
                            }
                        }
                        else {
                            //notify remove item
                            if (rootFrameView != null) {
                                //init ic delete
                                if (icDelete == null)
                                    icDelete = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_delete_sweep);
                                //notify
                                Snacky.builder()
                                        .setBackgroundColor(requireActivity.getColor(R.color.accent))
                                        .setTextColor(requireActivity.getColor(R.color.white))
                                        .setActionTextColor(requireActivity.getColor(R.color.yellow_500))
                                        .setTextSize(16)
                                        .setTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(requireActivity))
                                        .setText(requireActivity.getString(R.string.geo_delete_notify, new File(pathVector).getName().toUpperCase()))
                                        .setMaxLines(5)
                                        .setActionText(requireActivity.getString(R.string.geo_restore_snacky).toUpperCase())
                                        .setActionTextSize(16)
                                        .setActionTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(requireActivity))
                                        .setIcon(icDelete)
                                        .setView(rootFrameView)
                                        .setDuration(Snackbar.LENGTH_LONG)
                                        .setActionClickListener(view1 -> {
                                            //revert data
                                            mItemList.add(i, item);

                                            //save preferences
                                            saveLayerToPreferences();
                                            //notify
                                            notifyDataSetChanged();
                                            onResetBadgerTitle();
                                        })
                                        .build()
                                        .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                            @Override
                                            public void onDismissed(Snackbar transientBottomBar, int event) {
                                                super.onDismissed(transientBottomBar, event);
                                                // Dismissals other than the undo action save the
                                                // current list once more, so the removal stays
                                                // stored.
                                                if (event != BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION) {
                                                    saveLayerToPreferences();
                                                }
                                            }
                                        })
                                        .show();
                            }
                        }
                        customMessageDialog.dismiss();
                        return null;
                    })
                    .show();
        }
    }
    /*
    ** Action show item action menu
     */
    private void showItemActionMenu(Context context, Pair<Long, GeojsonItem> item, int i) {
        if (item != null && item.second != null) {
            AsDialogCustom sheetDialogCustom =
                    new AsDialogCustom(context)
                    .setTitle(new File(item.second.getPath()).getName().toUpperCase(), R.color.secondary_text)
                    .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true);

            //check item not format error
            if (new File(item.second.getPath()).exists()) {
                sheetDialogCustom
                        .addSheetItem("1",R.string.layer_style, R.color.green_500)
                        .addSheetItem("2",R.string.layer_properties, R.color.accent)
                        .addSheetItem("3",R.string.layer_share, R.color.accent);
            }

            sheetDialogCustom
                    .addSheetItem("4",R.string.layer_remove, R.color.material_orange_500)
                    .setListener((which, position1) -> {
                        switch (which.getId()) {
                            case "1": {
                                //load field names, then open style sheet
                                new GeojsonFieldNamesTask(requireActivity, item, this::onSheetSetupStyle).execute();
                                break;
                            }
                            case "2": {
                                onSheetDetailProperties(item);
                                break;
                            }
                            case "3": {
                                onSheetShareData(item);
                                break;
                            }
                            case "4": {
                                removeItem(item, i);
                                break;
                            }
                        }
                    }).show();
        }
    }
    /*
    ** Save array geojson to preferences
     */
    void saveLayerToPreferences() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < getItemCount(); i++) {
            GeojsonItem item = mItemList.get(i).second;
            if (item != null) {
                jsonArray.put(item.toJSON());
            }
        }
        //write import geojson data
        PreferencesManager.putString("KEY_GEOJSON_ARRAY_LAYERS", jsonArray.toString());
        //mark layers changed
        AppPreferences.refreshImportLayer1 = true;

        //show text empty list
        if (txtListDesc != null) {
            if (getItemCount() > 0) {
                txtListDesc.setVisibility(View.GONE);
            } else {
                txtListDesc.setVisibility(View.VISIBLE);
            }
        }
    }
    /*
    ** Method init default style
     */
    private void initDefaultStyle() {
        //init default style layer
        envFontEncoding.setEncoding("UNICODE");
        rsbZoomLevel.setProgress(12, 24);
        swtZoomLevel.setChecked(false);
        rsbLabelSize.setProgress(18);
        swtDisplayLabel.setChecked(false);
        swtStyleLdlr.setChecked(false);
        // By default all three geometry types are shown and their panels opened, while the zoom
        // range, labels and LDLR are off.
        swtShowPoint.setChecked(true);
        swtShowPolyline.setChecked(true);
        swtShowPolygon.setChecked(true);

        nuvStylePointSize.setValue(15);
        nuvStylePointSize.setText(getDpFormat(15));

        // A stroke width missing from preferences falls back to 2, shown as "2 DP". The same holds
        // for the polygon stroke below.
        int lineWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_WIDTH", 2);
        nuvStylePolylineStrokeWidth.setValue(lineWidth);
        nuvStylePolylineStrokeWidth.setText(getDpFormat(lineWidth));

        int polygonWidth = PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_WIDTH", 2);
        nuvStylePolygonStrokeWidth.setValue(polygonWidth);
        nuvStylePolygonStrokeWidth.setText(getDpFormat(polygonWidth));

        // Each colour falls back to an AppPreferences constant when its preference key is absent.
        covStylePoint.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POINT_COLOR", AppPreferences.RED_COLOR));
        covStylePolylineStroke.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYLINE_STROKE_COLOR", AppPreferences.ORANGE_COLOR));
        covStylePolygonStroke.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_STROKE_COLOR", AppPreferences.LIGHT_GREEN_COLOR));
        covStylePolygonFill.setColorValue(PreferencesManager.getInt("KEY_PREFERENCES_IMPORT_POLYGON_FILL_COLOR", AppPreferences.TRANSLUCENT_BLUE_COLOR));
    }

}
