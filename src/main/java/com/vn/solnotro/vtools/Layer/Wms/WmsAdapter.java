/*
 * Holds WMS map layers as (id, layer) pairs in a drag-reorderable list adapter and keeps them in
 * step with stored preferences. Adding, removing, reordering, editing, changing visibility and
 * releasing the opacity slider each end in saveLayerToPreferences, which writes the whole list as
 * a JSON array and raises AppPreferences.wmsChanged. The inSetting flag picks between two row
 * layouts: one with a per-row action menu (edit, properties, delete cache, remove) and one with an
 * opacity slider. The host wires in views, the activity and a listener through setters; without an
 * activity, removal, the property sheet and the duplicate warning do nothing.
 */
package com.vn.solnotro.vtools.Layer.Wms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.util.Pair;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Attribute.AttributeAdapter;
import com.vn.solnotro.vtools.Utility.Attribute.AttributeItem;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.woxthebox.draglistview.DragItemAdapter;

import de.mateware.snacky.Snacky;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Rows are keyed by the Long in each Pair, which serves as the stable item id for the drag
 * library.
 */
public class WmsAdapter extends DragItemAdapter<Pair<Long, WmsItem>, WmsAdapter.ViewHolder> {

    /**
     * Row layout resource inflated for each holder; the grab handle id and long-press flag below
     * are passed to every ViewHolder for drag handling.
     */
    private final int mLayoutId;
    private final int mGrabHandleId;
    private final boolean mDragOnLongPress;
    /**
     * Chosen once at construction: true shows the action menu per row, false shows the opacity
     * slider instead.
     */
    private final boolean inSetting;
    /**
     * Visibility value applied to every layer on the next toggleShowOrHideAllWms call; it starts
     * false, so the first toggle hides all layers.
     */
    private boolean flagShowOrHideAll;

    private Activity activity;
    private AttributeAdapter attributeAdapter;
    private BadgerView badgerTitle;
    private View rootFrameView;
    private AppCompatTextView txtSheetDetailTitle, txtListDesc;
    private BottomSheetDialog sheetDetailProperties;
    /**
     * Supplies font setup and file size formatting for rows, the property sheet and the snackbar.
     */
    private final GeoUtility global;
    private WmsAdapterListener wmsAdapterListener;

    //Khai bao cac THUOC TINH ve icon
    private IconicsDrawable icShow, icHide, icMove, icMenu, icDelete;
    /**
     * Icons are built once, on the first ViewHolder, and the same drawables are shared by all
     * rows.
     */
    private IcDrawableCustom icDrawableCustom;

    /**
     * The list passed in becomes the adapter's item list, so its Long values must be unique.
     */
    public WmsAdapter(ArrayList<Pair<Long, WmsItem>> list, int layoutId, int grabHandleId,
                      boolean dragOnLongPress, boolean inSetting) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        this.inSetting = inSetting;
        this.flagShowOrHideAll = false;
        this.global = new GeoUtility();

        // Stable ids come from getUniqueItemId, letting dragged rows keep their identity while
        // they move.
        setHasStableIds(true);
        setItemList(list);
    }

    /**
     * Returns the largest id in the list, or 0 when it is empty or all ids are null. With ids 3
     * and 7 present, a new item gets 8; an empty list gives 1.
     */
    private long getMaxUniqueItemId() {
        long maxId = 0;
        for (int i = 0; i < getItemCount(); i++) {
            final Pair<Long, WmsItem> item = getItemList().get(i);
            if (item.first != null && (item.first) > maxId) maxId = item.first;
        }
        return maxId;
    }

    /*Khoi tao icons*/
    private void initIcon(Context context) {
        // Each field is filled only when null, so repeated calls from new holders reuse the
        // existing drawables.
        if (icDrawableCustom == null) this.icDrawableCustom = new IcDrawableCustom(context);

        if (icShow == null) this.icShow = icDrawableCustom.IcActionBarBlue(MaterialDesignIconic.Icon.gmi_eye);
        if (icHide == null) this.icHide = icDrawableCustom.IcActionBar(MaterialDesignIconic.Icon.gmi_eye_off, R.color.secondary_text);

        if (icMove == null) this.icMove = icDrawableCustom.IcActionBar(CommunityMaterial.Icon.cmd_drag_vertical, R.color.green_500);
        if (icMenu == null) this.icMenu = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_dots_horizontal);
    }

    /**
     * A layer counts as already present when both its base URL and layer name match an entry
     * ignoring case, so "Roads" on the same server is a duplicate of "ROADS".
     */
    private boolean isItemAvailable(String baseUrl, String layerName) {
        boolean flag = false;
        for (int i = 0; i < getItemCount(); i++) {
            final WmsItem item = getItemList().get(i).second;
            if (item != null && item.getBaseUrl().toLowerCase().equals(baseUrl.toLowerCase())
                    && item.getLayerName().toLowerCase().equals(layerName.toLowerCase())) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Shows the current number of layers on the badge, when one has been set.
     */
    private void onResetBadgerTitle() {
        if (badgerTitle != null && mItemList != null)
            badgerTitle.setText(String.valueOf(mItemList.size()));
    }

    /**
     * Builds the bottom sheet once and reuses it; each call only refills the title and the
     * attribute rows for the chosen layer.
     */
    private void onSheetDetailProperties(final Pair<Long, WmsItem> wmsItemPair) {
        if (activity == null || wmsItemPair.second == null) return;

        if (sheetDetailProperties == null) {
            final View bottomSheetView = View.inflate(activity, R.layout.bs_detail_properties, null);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(bottomSheetView);//Setup font
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(bottomSheetView.findViewById(R.id.txtTitleLabel));

            this.txtSheetDetailTitle = bottomSheetView.findViewById(R.id.txtTitleLabel);

            final AppCompatImageView imgIcon = bottomSheetView.findViewById(R.id.imgTitleIcon);
            imgIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_card_bulleted_outline));

            final AppCompatImageView imgClose = bottomSheetView.findViewById(R.id.imgTitleClose);
            imgClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
            // The listener reads the field when clicked, by which time the dialog has been
            // assigned below.
            imgClose.setOnClickListener(v -> sheetDetailProperties.dismiss());

            sheetDetailProperties = new BottomSheetDialog(this.activity);
            sheetDetailProperties.setContentView(bottomSheetView);
            sheetDetailProperties.setCanceledOnTouchOutside(true);
            // The peek height is set to the whole content height on each show, so the collapsed
            // sheet opens fully instead of half way.
            sheetDetailProperties.setOnShowListener(dialog -> {
                sheetDetailProperties.getBehavior().setPeekHeight(bottomSheetView.getHeight());
                sheetDetailProperties.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            });

            attributeAdapter = new AttributeAdapter(activity, new ArrayList<>());
            final ListView lvAttributes = bottomSheetView.findViewById(R.id.lvAttributes);
            lvAttributes.setAdapter(attributeAdapter);
            lvAttributes.setNestedScrollingEnabled(true);
        }

        if (attributeAdapter != null && txtSheetDetailTitle != null) {
            txtSheetDetailTitle.setText(wmsItemPair.second.getLayerName());
            final ArrayList<AttributeItem> attributeItems = new ArrayList<>();

            attributeItems.add(new AttributeItem(activity.getString(R.string.layer_url_hind), wmsItemPair.second.getBaseUrl()));
            attributeItems.add(new AttributeItem(activity.getString(R.string.layer_name_hind), wmsItemPair.second.getLayerName()));
            attributeItems.add(new AttributeItem(activity.getString(R.string.layer_desc_hind), wmsItemPair.second.getLayerDesc()));
            // Opacity is stored as a fraction and shown as a truncated percent: 0.755 becomes 75%.
            attributeItems.add(new AttributeItem(activity.getString(R.string.layer_capacity_hind), ((int) (wmsItemPair.second.getOpacity() * 100)) + "%"));
            attributeItems.add(new AttributeItem(activity.getString(R.string.layer_zoom_levels_range), wmsItemPair.second.getMinZoom() + " -> " + wmsItemPair.second.getMaxZoom()));
            // The cache size row appears only when a data directory and cache file name exist; a
            // named but missing file shows a size of zero.
            if (GeoUtility.dataDir != null && wmsItemPair.second.getCacheFileName() != null) {
                final File cacheFile = new File(GeoUtility.dataDir + File.separator + wmsItemPair.second.getCacheFileName());
                if (cacheFile.exists())
                    attributeItems.add(new AttributeItem(activity.getString(R.string.layer_cache_size), global.formatFileSize(cacheFile.length())));
                else
                    attributeItems.add(new AttributeItem(activity.getString(R.string.layer_cache_size), global.formatFileSize(0)));
            }
            attributeAdapter.setAttributes(attributeItems);
        }
        sheetDetailProperties.show();
    }

    /**
     * After confirmation the layer is removed and saved at once, and an undo snackbar reinserts it
     * at the given position, which is the index captured when the menu was opened.
     */
    private void removeItem(final Pair<Long, WmsItem> wmsItemPair, final int position) {
        if (wmsItemPair.second == null || this.activity == null) return;

        final MsDialogCustom msDialogCustom = new MsDialogCustom();
        msDialogCustom.MsBuilder(this.activity,
                        this.activity.getString(R.string.confirm_title),
                        this.activity.getString(R.string.layer_data_dialog_remove_desc,
                                "\"" + wmsItemPair.second.getLayerName().toUpperCase() + "\""),
                        R.color.alert_warning)
                .setNegativeText(R.string.btn_cancel)
                .setPositiveText(R.string.btn_accept)
                .onPositive(dialog -> {
                    // Pair equality compares both parts, so this removes the first entry with the
                    // same id and layer.
                    getItemList().remove(wmsItemPair);
                    saveLayerToPreferences();
                    notifyDataSetChanged();
                    onResetBadgerTitle();

                    // The snackbar, its undo action and the cache file cleanup are all tied to
                    // rootFrameView being set.
                    if (rootFrameView != null) {
                        if (icDelete == null)
                            icDelete = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_delete_sweep);

                        Snacky.builder()
                                .setBackgroundColor(this.activity.getColor(R.color.accent))
                                .setTextColor(this.activity.getColor(R.color.white))
                                .setActionTextColor(this.activity.getColor(R.color.yellow_500))
                                .setTextSize(16)
                                .setTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(this.activity))
                                .setText(this.activity.getString(R.string.geo_delete_notify, wmsItemPair.second.getLayerName().toUpperCase()))
                                .setMaxLines(5)
                                .setActionText(this.activity.getString(R.string.geo_restore_snacky).toUpperCase())
                                .setActionTextSize(16)
                                .setActionTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(this.activity))
                                .setIcon(icDelete)
                                .setView(rootFrameView)
                                .setDuration(Snackbar.LENGTH_LONG)
                                .setActionClickListener(view -> {
                                    // Undo puts the same pair back, keeping its original id, then
                                    // saves and refreshes as the removal did.
                                    getItemList().add(position, wmsItemPair);
                                    saveLayerToPreferences();
                                    notifyDataSetChanged();
                                    onResetBadgerTitle();
                                })
                                .build()
                                .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                    @Override
                                    public void onDismissed(Snackbar transientBottomBar, int event) {
                                        super.onDismissed(transientBottomBar, event);

                                        // Any dismissal other than pressing undo (timeout, swipe,
                                        // another snackbar) makes the removal final: the list is
                                        // saved again and the layer's cache file is deleted.
                                        if (event != BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION) {
                                            saveLayerToPreferences();
                                            if (GeoUtility.dataDir != null && wmsItemPair.second.getCacheFileName() != null) {//Xóa file trong ngoại vi
                                                final File cacheFile = new File(GeoUtility.dataDir + File.separator + wmsItemPair.second.getCacheFileName());
                                                if (cacheFile.exists()) cacheFile.delete();
                                            }
                                        }
                                    }
                                })
                                .show();
                    }

                    dialog.dismiss();
                    return null;
                })
                .show();
    }

    /**
     * Serialises each non-null layer via toJSON in list order, so stored order matches the
     * on-screen order. Also shows the empty-list hint when no items remain and hides it otherwise.
     */
    final void saveLayerToPreferences() {
        final JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemList().get(i).second != null) jsonArray.put(getItemList().get(i).second.toJSON());
        }
        PreferencesManager.putString("KEY_WMS_ARRAY_LAYERS", jsonArray.toString());
        AppPreferences.wmsChanged = true;

        if (txtListDesc != null) {
            if (getItemCount() > 0)
                txtListDesc.setVisibility(View.GONE);
            else
                txtListDesc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Menu entries carry string ids "1" to "4"; "3", delete cache, is only offered when the
     * layer's cache file exists at the moment the menu opens.
     */
    private void showItemActionMenu(Context context, Pair<Long, WmsItem> wmsPair, int position) {
        if (wmsPair == null || wmsPair.second == null) return;
        final AsDialogCustom sheet = new AsDialogCustom(context)
                .setTitle(wmsPair.second.getLayerName().toUpperCase(), R.color.secondary_text)
                .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("1", R.string.layer_edit, R.color.accent)
                .addSheetItem("2", R.string.layer_properties, R.color.material_aqua_500);

        if (GeoUtility.dataDir != null && wmsPair.second.getCacheFileName() != null) {
            final File cacheFile = new File(GeoUtility.dataDir + File.separator + wmsPair.second.getCacheFileName());
            if (cacheFile.exists()) sheet.addSheetItem("3", R.string.layer_cache_delete, R.color.material_orange_500);
        }

        sheet.addSheetItem("4", R.string.layer_remove, R.color.material_red_500)
                .setListener((item, id) -> {
                    /*
                      0: //=====Sửa lớp
                      1: //=====Chi tiết lớp
                      2: //=====Xóa ảnh offline
                      3: //=====Xóa lớp
                     */
                    int ident = -1;
                    // Translates the sheet item id into the action index listed above; an unknown
                    // id leaves -1 and no action runs.
                    switch (item.getId()) {
                        case "1":
                            ident = 0;
                            break;
                        case "2":
                            ident = 1;
                            break;
                        case "3":
                            ident = 2;
                            break;
                        case "4":
                            ident = 3;
                            break;
                    }
                    switch (ident) {
                        case 0:
                            // Editing is handed to the host listener; once it has changed the
                            // layer, the host is expected to call editCommitted to refresh and
                            // persist.
                            if (this.wmsAdapterListener != null) this.wmsAdapterListener.onWmsLayerEdit(wmsPair.second);
                            break;

                        case 1:
                            onSheetDetailProperties(wmsPair);
                            break;

                        case 2:
                            // Only the cached file is removed; the layer stays in the list, and
                            // wmsChanged is raised so the change is noticed.
                            final File cacheFile = new File(GeoUtility.dataDir + File.separator + wmsPair.second.getCacheFileName());
                            if (cacheFile.exists()) cacheFile.delete();
                            AppPreferences.wmsChanged = true;
                            break;

                        case 3:
                            removeItem(wmsPair, position);
                            break;
                    }
                })
                .show();
    }

    /**
     * Returns false and warns with a toast when a layer with the same URL and name exists;
     * otherwise inserts the new layer at the top with id max+1, saves it and returns true.
     */
    public boolean addWmsItem(WmsItem wmsItem) {
        //Check exists
        boolean flag = false;
        if (isItemAvailable(wmsItem.getBaseUrl(), wmsItem.getLayerName()))
            flag = false;
        else {
            // Index 0 puts the newest layer first, which is also the first entry written to
            // preferences.
            mItemList.add(0, new Pair<>(getMaxUniqueItemId() + 1, wmsItem));
            notifyDataSetChanged();
            saveLayerToPreferences();
            onResetBadgerTitle();
            flag = true;
        }

        if (!flag && activity != null)
            Toasty.warning(activity, R.string.layer_add_warning_duplicate_msg, Toast.LENGTH_LONG).show();
        return flag;
    }

    /**
     * Persists the new order after every drag move handled by the base adapter.
     */
    @Override
    public void changeItemPosition(int fromPosition, int toPosition) {
        super.changeItemPosition(fromPosition, toPosition);
        saveLayerToPreferences();
    }

    /**
     * Changes no list content itself; it refreshes rows, saves and resets the badge after a held
     * WmsItem has been changed in place.
     */
    public void editCommitted() {
        notifyDataSetChanged();
        saveLayerToPreferences();
        onResetBadgerTitle();
    }

    /**
     * A null id maps to 0, which could collide with another item at id 0, so ids from this class
     * start at 1.
     */
    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).first != null ? mItemList.get(position).first : 0;
    }

    /**
     * Replaces the whole list; because it is cleared first, getMaxUniqueItemId returns 0 and the
     * new items get ids 1, 2, 3 and so on in input order. Unlike the other mutators it does not
     * write preferences or raise wmsChanged.
     */
    public void initWmsItems(ArrayList<WmsItem> items) {
        mItemList.clear();

        long id = getMaxUniqueItemId() + 1;
        for (WmsItem wmsItem : items) {
            mItemList.add(new Pair<>(id, wmsItem));
            ++id;
        }
        notifyDataSetChanged();
        onResetBadgerTitle();
    }

    /**
     * Xóa toàn bộ các lớp của adapter WmsAdapter
     */
    public void removeAllWmsItems() {
        //Xóa file trong ngoại vi
        if (GeoUtility.dataDir != null) {
            // Cache files must be deleted before the list is cleared, since their names are read
            // from the items.
            for (int i = 0; i < getItemCount(); i++) {
                final WmsItem item = getItemList().get(i).second;
                if (item != null && item.getCacheFileName() != null) {
                    final File cacheFile = new File(GeoUtility.dataDir + File.separator + item.getCacheFileName());
                    if (cacheFile.exists()) cacheFile.delete();
                }
            }
        }
        mItemList.clear();
        notifyDataSetChanged();
        onResetBadgerTitle();
        // Saving after the clear stores an empty JSON array and shows the empty-list hint.
        saveLayerToPreferences();
    }

    /**
     * Needed before removal, the property sheet or duplicate warnings can show anything; each of
     * them returns early or stays silent while this is null.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setBadgerTitle(BadgerView badgerTitle) {
        this.badgerTitle = badgerTitle;
    }

    /**
     * The view the undo snackbar attaches to; while null, removal skips the snackbar and its cache
     * cleanup.
     */
    public void setRootFrameView(View rootFrameView) {
        this.rootFrameView = rootFrameView;
    }

    public void setTxtListDesc(AppCompatTextView txtListDesc) {
        this.txtListDesc = txtListDesc;
    }

    public void setWmsAdapterListener(WmsAdapterListener wmsAdapterListener) {
        this.wmsAdapterListener = wmsAdapterListener;
    }

    /**
     * Applies the stored flag to every layer, then flips it, so calls alternate hide all, show
     * all, hide all.
     */
    public void toggleShowOrHideAllWms() {
        for (int i = 0; i < getItemCount(); i++) {
            final WmsItem item = getItemList().get(i).second;
            if (item != null) item.setVisible(flagShowOrHideAll);
        }

        notifyDataSetChanged();
        saveLayerToPreferences();
        flagShowOrHideAll = !(flagShowOrHideAll);
    }

    @Override
    @NonNull
    public WmsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WmsAdapter.ViewHolder holder, int position) {
        // The base call runs before bindItem so the drag library prepares the holder first.
        super.onBindViewHolder(holder, position);
        holder.bindItem(position);
    }

    /**
     * Implemented by the host to open an editor for a layer chosen from the action menu.
     */
    public interface WmsAdapterListener {
        void onWmsLayerEdit(WmsItem wmsItemInput);
    }

    /**
     * Holds one row's views; bindItem reassigns every listener on each bind because holders are
     * recycled across layers.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {

        final View rootView;
        final AppCompatTextView txtLayerName, txtLayerDesc, txtOpacity;
        final AppCompatSeekBar seekBarOpacity;
        final AppCompatImageView imgVisible, imgMenu, imgMove, imgIcon;

        ViewHolder(@NonNull View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);

            //Khoi tao cac bien toan cuc ve icons
            initIcon(itemView.getContext());

            this.rootView = itemView.findViewById(R.id.rootView);

            this.txtLayerName = itemView.findViewById(R.id.txtLayerName);
            this.txtLayerDesc = itemView.findViewById(R.id.txtLayerDesc);
            this.txtOpacity = itemView.findViewById(R.id.txtOpacity);
            this.seekBarOpacity = itemView.findViewById(R.id.seekBarOpacity);

            this.imgVisible = itemView.findViewById(R.id.imgVisible);
            this.imgMenu = itemView.findViewById(R.id.imgMenu);
            this.imgMove = itemView.findViewById(R.id.imgMove);
            this.imgIcon = itemView.findViewById(R.id.imgIcon);

            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(itemView);//Setup font
        }

        @SuppressLint("SetTextI18n")
        void bindItem(int position) {
            // The pair is captured here so click handlers below act on this layer even if the list
            // changes later.
            final Pair<Long, WmsItem> wmsItemPair = mItemList.get(position);
            final WmsItem wmsItem = wmsItemPair.second;
            final Context context = itemView.getContext();

            if (wmsItem == null || context == null) return;

            this.txtLayerName.setText(wmsItem.getLayerName().toUpperCase());
            // Blank or whitespace-only descriptions show "..." so the row keeps its height.
            if (wmsItem.getLayerDesc().trim().length() == 0) txtLayerDesc.setText("...");
            else this.txtLayerDesc.setText(wmsItem.getLayerDesc());

            //Kiem tra visible
            if (wmsItem.isVisible()) {
                seekBarOpacity.setEnabled(true);
                imgVisible.setImageDrawable(icShow);
            } else {
                seekBarOpacity.setEnabled(false);
                imgVisible.setImageDrawable(icHide);
            }
            // Toggles the layer and saves at once; the row is updated directly without notifying
            // the adapter.
            this.imgVisible.setOnClickListener(v -> {
                if (wmsItem.isVisible()) {
                    wmsItem.setVisible(false);
                    seekBarOpacity.setEnabled(false);
                    imgVisible.setImageDrawable(icHide);
                } else {
                    wmsItem.setVisible(true);
                    seekBarOpacity.setEnabled(true);
                    imgVisible.setImageDrawable(icShow);
                }
                saveLayerToPreferences();
            });

            // Settings mode shows the icon and action menu and hides the opacity controls; the
            // other mode does the reverse.
            if (inSetting) {
                this.imgIcon.setVisibility(View.VISIBLE);

                this.imgMenu.setVisibility(View.VISIBLE);
                this.imgMenu.setImageDrawable(icMenu);
                // Uses the holder's position at click time, not the bound one, so the menu and any
                // undo index reflect moves made after binding.
                this.imgMenu.setOnClickListener(v -> showItemActionMenu(context, wmsItemPair, getAdapterPosition()));

                this.txtOpacity.setVisibility(View.GONE);
                seekBarOpacity.setVisibility(View.GONE);
            } else {
                this.imgMenu.setVisibility(View.GONE);
                this.imgIcon.setVisibility(View.GONE);

                this.txtOpacity.setVisibility(View.VISIBLE);
                txtOpacity.setText(((int) (wmsItem.getOpacity() * 100)) + "%");

                seekBarOpacity.setVisibility(View.VISIBLE);
                // The old listener is removed first, otherwise setProgress would fire it and write
                // this row's opacity into the layer previously bound to this holder.
                seekBarOpacity.setOnSeekBarChangeListener(null);
                // Opacity 0.4 gives progress 40; the slider is assumed to run from 0 to 100.
                seekBarOpacity.setProgress((int) (wmsItem.getOpacity() * 100));
                seekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        txtOpacity.setText(progress + "%");
                        wmsItem.setOpacity(progress / 100f);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Writing preferences only when the thumb is released avoids one save per
                        // slider step.
                        saveLayerToPreferences();
                    }
                });
            }

            this.imgMove.setImageDrawable(icMove);

            //Cai dat mau cho hang gian cach
            if (position % 2 == 0)
                rootView.setBackgroundColor(context.getColor(R.color.item_1));
            else
                rootView.setBackgroundColor(context.getColor(R.color.item_2));

            // The tag holds the row's pair, so code with only the view can reach its layer.
            itemView.setTag(mItemList.get(position));
        }
    }


}
