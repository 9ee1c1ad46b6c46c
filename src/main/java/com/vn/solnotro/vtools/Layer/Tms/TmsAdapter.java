/*
 * Backs a drag-reorderable list of TMS tile layers, each held as a pair of a long id and a
 * TmsItem, and shows every row either with an action menu (settings mode) or with an opacity
 * slider. Adding, reordering, toggling visibility, releasing the slider, editing, removing and
 * restoring each serialize the list to a JSON array in preferences and raise
 * AppPreferences.tmsLayerChanged. The host wires in the activity, root view, badge and empty-list
 * text through setters; without an activity the duplicate warning, detail sheet and remove
 * confirmation do nothing. Cache files named by each item sit under GeoUtility.dataDir and are
 * deleted on remove-all, on the per-item menu action, and after a removal's undo bar closes
 * without undo.
 */
package com.vn.solnotro.vtools.Layer.Tms;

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
 * Row ids come from the Long half of each pair, so the list type stays Pair rather than TmsItem;
 * the TmsItem half may be null and every loop skips such entries.
 */
public class TmsAdapter extends DragItemAdapter<Pair<Long, TmsItem>, TmsAdapter.ViewHolder> {

    /* ------------------------------------------------------------------------------------------ */
    private final GeoUtility global;
    /**
     * Layout resource inflated for every row in onCreateViewHolder.
     */
    private final int mLayoutId;
    /**
     * View id handed to the drag library's ViewHolder as the grab handle.
     */
    private final int mGrabHandleId;
    private final boolean mDragOnLongPress;
    /**
     * Chooses the row mode in bindItem: true shows the icon and menu and hides opacity controls,
     * false does the reverse.
     */
    private final boolean inSetting;
    /* ------------------------------------------------------------------------------------------ */
    private AppCompatTextView txtListDesc;
    /* ------------------------------------------------------------------------------------------ */
    private BottomSheetDialog sheetDetailProperties;
    /**
     * Created together with the detail sheet on its first opening and reused afterwards.
     */
    private AppCompatTextView txtSheetDetailTitle;
    /* ------------------------------------------------------------------------------------------ */
    private AttributeAdapter attributeAdapter;
    /* ------------------------------------------------------------------------------------------ */
    private BadgerView badgerTitle;
    /* ------------------------------------------------------------------------------------------ */
    private View rootFrameView;
    /* ------------------------------------------------------------------------------------------ */
    private Activity activity;
    /* ------------------------------------------------------------------------------------------ */
    private IcDrawableCustom icDrawableCustom;
    /* ------------------------------------------------------------------------------------------ */
    private IconicsDrawable icHide;    // Eye_Off
    /**
     * These drawables are shared by all rows and built once in initIcon, so each holder reuses the
     * same instances.
     */
    private IconicsDrawable icShow;    // Eye
    private IconicsDrawable icMove;    // CmdDragVertical
    private IconicsDrawable icMenu;    // Cmd_dots_horizontal
    /**
     * Not built in initIcon; removeItem creates it on first use.
     */
    private IconicsDrawable icDelete;
    /* ------------------------------------------------------------------------------------------ */
    private TmsAdapterListener tmsAdapterListener;
    /* ------------------------------------------------------------------------------------------ */
    private boolean flagShowOrHideAll;
    /* ------------------------------------------------------------------------------------------ */

    public interface TmsAdapterListener {
        /**
         * Invoked by the "edit" menu entry with the row's TmsItem; editCommitted is the adapter
         * call that refreshes and persists after an item is changed in place.
         */
        void onTmsLayerEdit(TmsItem item);
    }

    /* ------------------------------------------------------------------------------------------ */

    public TmsAdapter(ArrayList<Pair<Long, TmsItem>> list, int layoutId, int grabHandleId,
                       boolean dragOnLongPress, boolean inSetting) {
        // The list passed in becomes the adapter's item list through setItemList below, so later
        // add and remove calls act on that same list.
        super();

        this.mLayoutId          = layoutId;
        this.mGrabHandleId      = grabHandleId;
        this.mDragOnLongPress   = dragOnLongPress;
        this.inSetting          = inSetting;
        // Starts false, so the first toggleShowOrHideAllTms call hides every layer.
        this.flagShowOrHideAll  = false;
        this.global             = new GeoUtility();

        // Stable ids come from getUniqueItemId, so each pair must carry a distinct id; new ids are
        // always max plus one to keep that true.
        setHasStableIds(true);
        setItemList(list);
    }

    /* ------------------------------------------------------------------------------------------ */

    private long getMaxUniqueItemId() {
        // Starting at 0 means an empty list, or one whose ids are all null, yields 0 and the next
        // id is 1. Example: ids 3, 7, 5 return 7, so the next added item gets 8.
        long max = 0;

        for (int i = 0; i < getItemCount(); i++) {
            Long itemId = mItemList.get(i).first;
            if (itemId != null && itemId > max){
                max = itemId;
            }
        }

        return max;
    }

    /* ------------------------------------------------------------------------------------------ */

    private boolean isItemAvailable(String tileUrl) {
        for (int i = 0; i < getItemCount(); i++) {
            TmsItem tmsItem = mItemList.get(i).second;
            if (tmsItem != null){
                String tmsUrl = tmsItem.getTileUrl();
                if (tmsUrl.toLowerCase().equals(tileUrl.toLowerCase())){
                    return true;
                }
            }
        }

        return false;
    }

    /* ------------------------------------------------------------------------------------------ */

    private void initIcon(Context context) {
        // Each drawable is built only while its field is null, so repeated holder creation costs
        // nothing after the first. The detail sheet and removal snackbar also use
        // icDrawableCustom, so they rely on at least one row holder having been created first.
        if (icDrawableCustom == null){
            this.icDrawableCustom = new IcDrawableCustom(context);
        }

        if (icShow == null){
            icShow = icDrawableCustom.IcActionBarBlue(MaterialDesignIconic.Icon.gmi_eye);
        }

        if (icHide == null){
            icHide = icDrawableCustom.IcActionBar(MaterialDesignIconic.Icon.gmi_eye_off, R.color.secondary_text);
        }

        if (icMove == null){
            icMove = icDrawableCustom.IcActionBar(CommunityMaterial.Icon.cmd_drag_vertical, R.color.green_500);
        }

        if (icMenu == null){
            icMenu =icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_dots_horizontal);
        }
    }

    /* ********************************************************************************************* */
    /* PUBLICS                                                                                       */
    /* ********************************************************************************************* */

    public boolean addTmsItem(TmsItem tmsItem) {
        // A new layer goes to the top (index 0) with a fresh id, then the list is redrawn,
        // persisted and the badge count refreshed; true reports it was added.
        if (!isItemAvailable(tmsItem.getTileUrl())) {
            mItemList.add(0, new Pair<>(getMaxUniqueItemId() + 1, tmsItem));
            notifyDataSetChanged();
            saveLayerToPreferences();
            onResetBadgerTitle();
            return true;
        }

        // On a duplicate URL the list is left unchanged and false is returned; the warning toast
        // appears only when an activity was supplied.
        if (activity != null) {
            Toasty.warning(activity,
                    R.string.layer_add_warning_duplicate_msg,
                    Toast.LENGTH_LONG).show();
        }
        return false;
    }

    @Override
    public void changeItemPosition(int fromPosition, int toPosition) {
        // The base class moves the item first, so the saved JSON array follows the new order.
        super.changeItemPosition(fromPosition, toPosition);
        saveLayerToPreferences();
    }

    /**
     * For use after a TmsItem was changed in place: redraws rows, persists the list and refreshes
     * the badge count.
     */
    public void editCommitted() {
        notifyDataSetChanged();
        saveLayerToPreferences();
        onResetBadgerTitle();
    }

    @Override
    public long getUniqueItemId(int position) {
        // A null id is reported as 0.
        Long id = mItemList.get(position).first;
        return id != null ? id : 0L;
    }

    public void initTmsItems(ArrayList<TmsItem> list) {
        // Clearing first makes getMaxUniqueItemId return 0, so ids restart at 1; three layers get
        // 1, 2 and 3. Unlike the other mutators, this neither saves to preferences nor sets
        // tmsLayerChanged.
        mItemList.clear();

        long id = getMaxUniqueItemId() + 1;
        for (TmsItem item : list) {
            mItemList.add(new Pair<>(id, item));
            id++;
        }

        notifyDataSetChanged();
        onResetBadgerTitle();
    }

    public void removeAllTmsItems() {
        // Delete all cache files
        if (GeoUtility.dataDir != null) {
            // Cache files are removed before the list is cleared, since the file names are read
            // from the items; delete results are ignored.
            for (int i = 0; i < getItemCount(); i++) {
                TmsItem item = getItemList().get(i).second;
                if (item != null && item.getCacheFileName() != null) {
                    File cacheFile = new File(GeoUtility.dataDir + File.separator + item.getCacheFileName());
                    if (cacheFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        cacheFile.delete();
                    }
                }
            }
        }

        // Clearing and then saving stores an empty JSON array and makes the empty-list text
        // visible.
        mItemList.clear();
        notifyDataSetChanged();
        onResetBadgerTitle();
        saveLayerToPreferences();
    }

    /**
     * Required for the duplicate toast, detail sheet, remove confirmation and snackbar colours and
     * strings.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Badge receives the layer count through onResetBadgerTitle.
     */
    public void setBadgerTitle(BadgerView badgerTitle) {
        this.badgerTitle = badgerTitle;
    }

    /**
     * Host view for the undo snackbar; without it, removeItem shows no snackbar and never reaches
     * the cache cleanup in its dismiss callback.
     */
    public void setRootFrameView(View rootFrameView) {
        this.rootFrameView = rootFrameView;
    }

    public void setTmsAdapterListener(TmsAdapterListener listener) {
        this.tmsAdapterListener = listener;
    }

    /**
     * Shown only while the list is empty, updated on each save.
     */
    public void setTxtListDesc(AppCompatTextView view) {
        txtListDesc = view;
    }

    public void toggleShowOrHideAllTms() {
        // Every layer is set to the current flag, not toggled individually, so mixed states become
        // uniform: flag false hides all, then the flag flips and the next call shows all.
        for (int i = 0; i < getItemCount(); i++) {
            TmsItem item = getItemList().get(i).second;
            if (item != null) {
                item.setVisible(flagShowOrHideAll);
            }
        }

        notifyDataSetChanged();
        saveLayerToPreferences();

        // Flipped after saving so the next call applies the opposite state.
        flagShowOrHideAll = !flagShowOrHideAll;
    }

    /* ********************************************************************************************* */
    /* PRIVATES                                                                                      */
    /* ********************************************************************************************* */

    private void onResetBadgerTitle() {
        // Update badger
        if (badgerTitle != null && mItemList != null){
            // Badge text is the number of pairs, including any whose item is null.
            badgerTitle.setText(String.valueOf(mItemList.size()));
        }
    }

    /**
     * Builds the bottom sheet once and reuses it; each call only refills the title and attribute
     * rows for the chosen layer.
     */
    private void onSheetDetailProperties(Pair<Long, TmsItem> tmsItem) {
        if (activity == null){
            return;
        }

        if (tmsItem.second == null){
            return;
        }

        if (sheetDetailProperties == null){
            @SuppressLint("InflateParams")
            final View view = View.inflate(activity, R.layout.bs_detail_properties, null);

            // region Init view
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtTitleLabel));

            txtSheetDetailTitle = view.findViewById(R.id.txtTitleLabel);

            final AppCompatImageView imgTitleIcon = view.findViewById(R.id.imgTitleIcon);
            imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_card_bulleted_outline));

            final AppCompatImageView imgTitleClose = view.findViewById(R.id.imgTitleClose);
            imgTitleClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
            // Reads the field at click time, which is set by then because the sheet is assigned
            // just below.
            imgTitleClose.setOnClickListener(view1 -> sheetDetailProperties.dismiss());
            // endregion

            // region BottomSheetDialog
            sheetDetailProperties = new BottomSheetDialog(activity);
            sheetDetailProperties.setContentView(view);
            sheetDetailProperties.setCanceledOnTouchOutside(true);
            // Peek height is set to the content's measured height on show, so the collapsed state
            // already reveals the whole sheet.
            sheetDetailProperties.setOnShowListener(dialog -> {
                sheetDetailProperties.getBehavior().setPeekHeight(view.getHeight());
                sheetDetailProperties.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            });

            // Adapter for List View
            attributeAdapter = new AttributeAdapter(activity, new ArrayList<AttributeItem>());
            ListView lvAttributes = view.findViewById(R.id.lvAttributes);
            lvAttributes.setAdapter(attributeAdapter);
            // Lets the attribute list scroll inside the bottom sheet.
            lvAttributes.setNestedScrollingEnabled(true);
            // endregion
        }

        // Both views exist once the sheet has been built above, so this fills the rows on every
        // opening.
        if (attributeAdapter != null && txtSheetDetailTitle != null){
            txtSheetDetailTitle.setText(tmsItem.second.getLayerName());

            // Set list data to view
            ArrayList<AttributeItem> items = new ArrayList<>();
            items.add(new AttributeItem(activity.getString(R.string.layer_url_hind), tmsItem.second.getTileUrl()));
            items.add(new AttributeItem(activity.getString(R.string.layer_name_hind), tmsItem.second.getLayerName()));
            items.add(new AttributeItem(activity.getString(R.string.layer_desc_hind), tmsItem.second.getLayerDesc()));
            // Opacity is a 0 to 1 fraction shown as a truncated percent; 0.755 becomes 75%.
            items.add(new AttributeItem(activity.getString(R.string.layer_capacity_hind), (int) (tmsItem.second.getOpacity() * 100.0F) + "%"));
            items.add(new AttributeItem(activity.getString(R.string.layer_zoom_levels_range), tmsItem.second.getMinZoom() + " -> " + tmsItem.second.getMaxZoom()));

            // The cache size row appears only when both the data directory and a cache file name
            // are set; a name with no file on disk shows a formatted size of zero.
            if (GeoUtility.dataDir != null && tmsItem.second.getCacheFileName() != null){
                File cacheFile = new File(GeoUtility.dataDir + File.separator + tmsItem.second.getCacheFileName());

                if (cacheFile.exists()){
                    String fileSize = global.formatFileSize(cacheFile.length());
                    items.add(new AttributeItem(activity.getString(R.string.layer_cache_size), fileSize));
                }else {
                    items.add(new AttributeItem(activity.getString(R.string.layer_cache_size), global.formatFileSize(0L)));
                }
            }
            attributeAdapter.setAttributes(items);
        }

        // Show dialog
        sheetDetailProperties.show();
    }

    /**
     * Asks for confirmation, then removes the entry; position is the row index kept so undo can
     * put the entry back where it was.
     */
    private void removeItem(Pair<Long, TmsItem> entry, int position) {
        if (entry.second == null || activity == null){
            return;
        }

        new MsDialogCustom().MsBuilder(activity, activity.getString(R.string.confirm_title),
                activity.getString(R.string.layer_data_dialog_remove_desc, "\"" + entry.second.getLayerName().toUpperCase() + "\""),
                R.color.alert_warning)
                .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                    // Removes by pair equality rather than by index, so the entry goes even if
                    // rows moved since the menu opened.
                    getItemList().remove(entry);
                    onResetBadgerTitle();
                    saveLayerToPreferences();
                    notifyDataSetChanged();

                    // The cache file is not deleted at once; it waits for the undo bar to close
                    // without undo.
                    if (rootFrameView != null) {
                        if (icDelete == null){
                            icDelete = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_delete_sweep);
                        }

                        Snacky.builder()
                                .setBackgroundColor(activity.getColor(R.color.accent))
                                .setTextColor(activity.getColor(R.color.white))
                                .setActionTextColor(activity.getColor(R.color.yellow_500))
                                .setTextSize(16F)
                                .setTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(activity))
                                .setText(activity.getString(R.string.geo_delete_notify, entry.second.getLayerName().toUpperCase()))
                                .setMaxLines(5)
                                .setActionText(activity.getString(R.string.geo_restore_snacky).toUpperCase())
                                .setActionTextSize(16F)
                                .setActionTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(activity))
                                .setIcon(icDelete)
                                .setView(rootFrameView)
                                .setDuration(Snackbar.LENGTH_LONG)
                                .setActionClickListener(v -> {
                                    // Restore item
                                    getItemList().add(position, entry);
                                    // Restoring re-adds the same pair object and id at its old
                                    // index, then saves again.
                                    onResetBadgerTitle();
                                    saveLayerToPreferences();
                                    notifyDataSetChanged();
                                })
                                .build()
                                .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>(){
                                    @Override
                                    public void onDismissed(Snackbar transientBottomBar, int event) {
                                        super.onDismissed(transientBottomBar, event);

                                        // Dismissal through the undo action keeps the cache file;
                                        // any other dismissal (timeout, swipe, replacement) saves
                                        // again and deletes the removed layer's cache file.
                                        switch (event){
                                            case DISMISS_EVENT_ACTION:
                                                break;
                                            default:

                                                // Saves the current list again when the undo bar
                                                // closes without undo.
                                                saveLayerToPreferences();

                                                // Delete cache
                                                if (GeoUtility.dataDir != null && entry.second.getCacheFileName() != null){
                                                    File cacheFile = new File(GeoUtility.dataDir + File.separator + entry.second.getCacheFileName());
                                                    if (cacheFile.exists()){
                                                        //noinspection ResultOfMethodCallIgnored
                                                        cacheFile.delete();
                                                    }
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
     * Writes every non-null item's JSON, in list order, under one preferences key, so the stored
     * array always mirrors the adapter order.
     */
    final void saveLayerToPreferences() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < getItemCount(); i++) {
            TmsItem item = getItemList().get(i).second;
            if (item != null) {
                jsonArray.put(item.toJSON());
            }
        }

        PreferencesManager.putString("KEY_TMS_ARRAY_LAYERS", jsonArray.toString());
        // Set on every save and never cleared here; it signals that stored layers changed.
        AppPreferences.tmsLayerChanged = true;

        // The empty-list text is visible only when the count is zero.
        if (txtListDesc != null) {
            if (getItemCount() > 0) {
                txtListDesc.setVisibility(View.GONE);
            } else {
                txtListDesc.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Menu ids: "1" edit, "2" properties, "3" delete cache, "4" remove; "3" is offered only when
     * the cache file currently exists.
     */
    private void showItemActionMenu(Context context, Pair<Long, TmsItem> entry, int position) {
        if ((entry == null) || (entry.second == null)){
            return;
        }

        AsDialogCustom asCreateDialog = new AsDialogCustom(context)
                .setTitle(entry.second.getLayerName().toUpperCase(), R.color.secondary_text)
                .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("1", R.string.layer_edit, R.color.accent)
                .addSheetItem("2", R.string.layer_properties, R.color.material_aqua_500);

        if (GeoUtility.dataDir != null && entry.second.getCacheFileName() != null){
            File cacheFile = new File(GeoUtility.dataDir + File.separator + entry.second.getCacheFileName());
            if (cacheFile.exists()){
                asCreateDialog.addSheetItem("3", R.string.layer_cache_delete, R.color.material_orange_500);
            }
        }

        asCreateDialog.addSheetItem("4", R.string.layer_remove, R.color.material_red_500)
        .setListener((item, position1) -> {
            switch (item.getId()) {
                case "1":
                    if (tmsAdapterListener != null){
                        tmsAdapterListener.onTmsLayerEdit(entry.second);
                    }
                    break;
                case "2":
                    onSheetDetailProperties(entry);
                    break;
                case "3":
                    // The data directory and cache name were non-null when option "3" was added,
                    // so the same path is rebuilt here.
                    File delCacheFile = new File(GeoUtility.dataDir + File.separator + entry.second.getCacheFileName());
                    if (delCacheFile.exists()){
                        //noinspection ResultOfMethodCallIgnored
                        delCacheFile.delete();
                    }

                    // Force re-load
                    AppPreferences.tmsLayerChanged = true;
                    break;
                case "4":
                    // The position passed in is the adapter position at click time, so undo
                    // restores to that slot.
                    removeItem(entry, position);
                    break;
            }
        }).show();
    }

    /* ------------------------------------------------------------------------------------------ */
    /* ANDROIDS                                                                                   */
    /* ------------------------------------------------------------------------------------------ */

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates without attaching, so the RecyclerView can attach the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayoutId, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Base class binding runs before the row content is filled in.
        super.onBindViewHolder(holder, position);
        holder.bindItem(position);
    }

    /* ********************************************************************************************* */
    /* PRIVATE CLASS                                                                                 */
    /* ********************************************************************************************* */

    class ViewHolder extends DragItemAdapter.ViewHolder {
        /**
         * Row root whose background alternates by position in bindItem.
         */
        final View rootView;
        final AppCompatTextView txtLayerName;
        final AppCompatTextView txtLayerDesc;
        final AppCompatTextView txtOpacity;

        final AppCompatSeekBar seekBarOpacity;

        final AppCompatImageView imgVisible;
        final AppCompatImageView imgMenu;
        final AppCompatImageView imgMove;
        final AppCompatImageView imgIcon;

        /* ------------------------------------------------------------------------------------------ */

        ViewHolder(final View itemView) {
            // Grab handle id and long-press flag decide how the drag library starts a drag from
            // this row; drawables are ensured here because the first holder is the first place a
            // context is available.
            super(itemView, mGrabHandleId, mDragOnLongPress);

            //noinspection ConstantConditions
            initIcon(itemView.getContext());

            rootView = itemView.findViewById(R.id.rootView);
            txtLayerName = itemView.findViewById(R.id.txtLayerName);
            txtLayerDesc = itemView.findViewById(R.id.txtLayerDesc);
            txtOpacity = itemView.findViewById(R.id.txtOpacity);

            seekBarOpacity = itemView.findViewById(R.id.seekBarOpacity);

            imgVisible = itemView.findViewById(R.id.imgVisible);
            imgMenu = itemView.findViewById(R.id.imgMenu);
            imgMove = itemView.findViewById(R.id.imgMove);

            imgIcon = itemView.findViewById(R.id.imgIcon);

            // Set fonts
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(itemView);
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtOpacity);
        }

        /* ------------------------------------------------------------------------------------------ */

        @SuppressLint("SetTextI18n")
        void bindItem(int position) {
            // Get data at position
            Pair<Long, TmsItem> entry = mItemList.get(position);

            // Get layer item
            TmsItem tmsItem = entry.second;

            // Get context
            Context context = itemView.getContext();

            if (tmsItem == null || context == null){
                return;
            }

            // Layer names are always shown upper-cased.
            txtLayerName.setText(tmsItem.getLayerName().toUpperCase());

            // Check desc or not
            if (tmsItem.getLayerDesc().trim().length() == 0){
                // A blank or whitespace-only description is shown as "...".
                txtLayerDesc.setText("...");
            }else {
                txtLayerDesc.setText(tmsItem.getLayerDesc());
            }

            // Check visible or not
            if (tmsItem.isVisible()){
                // A hidden layer's slider is disabled but keeps its value.
                seekBarOpacity.setEnabled(true);
                imgVisible.setImageDrawable(icShow);
            }else {
                seekBarOpacity.setEnabled(false);
                imgVisible.setImageDrawable(icHide);
            }

            // The click flips the item in place and updates only this holder's views, without
            // notifying the adapter, then persists the whole list.
            imgVisible.setOnClickListener(view -> {
                if (tmsItem.isVisible()) {
                    tmsItem.setVisible(false);
                    seekBarOpacity.setEnabled(false);
                    imgVisible.setImageDrawable(icHide);
                } else {
                    tmsItem.setVisible(true);
                    seekBarOpacity.setEnabled(true);
                    imgVisible.setImageDrawable(icShow);
                }

                saveLayerToPreferences();
            });

            // Check inSetting or not
            if (inSetting){
                // Settings mode: menu and icon shown, opacity controls hidden.
                imgIcon.setVisibility(View.VISIBLE);
                imgMenu.setVisibility(View.VISIBLE);
                imgMenu.setImageDrawable(icMenu);
                // Position is read when the menu is tapped, not captured at bind, because dragging
                // can move the row without rebinding it.
                imgMenu.setOnClickListener(view ->
                        showItemActionMenu(context, entry, getAdapterPosition()));

                txtOpacity.setVisibility(View.GONE);
                seekBarOpacity.setVisibility(View.GONE);
            }else {
                imgMenu.setVisibility(View.GONE);
                imgIcon.setVisibility(View.GONE);

                txtOpacity.setVisibility(View.VISIBLE);
                txtOpacity.setText((int) (tmsItem.getOpacity() * 100.0F) + "%");

                seekBarOpacity.setVisibility(View.VISIBLE);
                // Dropping the old listener first stops setProgress from firing it on a recycled
                // holder, which would write this value into the previous row's TmsItem.
                seekBarOpacity.setOnSeekBarChangeListener(null);
                seekBarOpacity.setProgress((int) (tmsItem.getOpacity() * 100.0F));
                seekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Each slider step updates the item live; e.g. 40 sets opacity 0.4 and
                        // shows "40%", but nothing is saved until the touch ends.
                        txtOpacity.setText(i +"%");
                        tmsItem.setOpacity(i / 100.0F);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Saving once on release avoids a preferences write for every slider step.
                        saveLayerToPreferences();
                    }
                });
            }

            imgMove.setImageDrawable(icMove);

            // Even positions use item_1 and odd positions item_2, giving striped rows.
            if (position % 2 == 0){
                rootView.setBackgroundColor(context.getColor(R.color.item_1));
            }else {
                rootView.setBackgroundColor(context.getColor(R.color.item_2));
            }

            // Bind tag
            itemView.setTag(mItemList.get(position));
        }
    }
}
