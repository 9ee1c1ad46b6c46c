/*
 * Shows a RecyclerView list of GeoWaypoint rows, binding each row to icons for visibility, zoom
 * and a more-actions menu, and turning taps into edits that are saved through ControlGeoWaypoint.
 * A successful write sets AppPreferences.reloadWaypoint, and a failed one shows an error toast.
 * Collaborators such as the controller, the snackbar root view, the count badge and the listener
 * are supplied through setters after construction. The more-actions bottom sheet sends each choice
 * to a zoom, show, hide, rename or delete handler. A delete removes the row at once but writes to
 * the database only when the undo snackbar closes without its action being pressed.
 */
package com.vn.solnotro.vtools.Database.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.geometry.Geometry;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.LatLng;

import de.mateware.snacky.Snacky;

import es.dmoral.toasty.Toasty;

import java.util.List;

public class WaypointAdapter extends RecyclerView.Adapter<WaypointAdapter.ViewHolderCustom> {
    /**
     * Callbacks to the host: zoom receives the waypoint's geometry from toGeometryData, and
     * remove-all fires when a committed deletion leaves the list empty.
     */
    public interface WaypointAdapterListener {
        void onWaypointItemZoom(Geometry waypoint);

        void onRemoveAllWaypoint();
    }

    private final Context context;
    /**
     * The adapter edits this list in place on delete and undo, so any caller holding the same list
     * object sees those removals and reinsertions; setWaypoints replaces it entirely.
     */
    private List<GeoWaypoint> waypoints;
    private ControlGeoWaypoint controlGeoWaypoint;
    /**
     * The visibility value the next toggleShowOrHideAllWaypoint call applies to every item. It
     * starts false, so the first toggle hides all waypoints and the next shows them.
     */
    private boolean flagShowOrHideAll;
    /**
     * Badge that displays the waypoint count. onResetBadgerTitle keeps it in step after each
     * delete, undo or list replacement.
     */
    private BadgerView badgerTitle;
    private WaypointAdapterListener waypointAdapterListener;
    /**
     * The view the undo snackbar attaches to. onDeleteWaypoint does nothing while this is null.
     */
    private View rootFrameView;
    private final GeoUtility geoUtility;

    /**
     * Icons built once in the constructor and shared by every row, so binding only swaps
     * references.
     */
    private final IconicsDrawable icShow, icHide, icZoomEnable, icZoomDisable, icDelete, icMore;

    public WaypointAdapter(Context context, List<GeoWaypoint> waypointList) {
        this.context = context;
        waypoints = waypointList;
        flagShowOrHideAll = false;
        geoUtility = new GeoUtility();

        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(this.context);
        icShow = icDrawableCustom.IcActionBarBlue(MaterialDesignIconic.Icon.gmi_eye);
        icHide = icDrawableCustom.IcActionBar(MaterialDesignIconic.Icon.gmi_eye_off, R.color.secondary_text);
        icZoomEnable = icDrawableCustom.IcActionBar(CommunityMaterial.Icon2.cmd_image_filter_center_focus, R.color.green_500);
        icZoomDisable = icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_selection_off, R.color.secondary_text);
        icDelete = icDrawableCustom.IcActionBar(CommunityMaterial.Icon.cmd_delete_sweep, R.color.icons);
        icMore = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_dots_horizontal);
    }

    /**
     * Hàm xử lý khi người sử dụng xác nhận xóa Waypoint
     */
    private void onDeleteWaypoint(GeoWaypoint geoWaypoint, int position) {
        // Returns before touching the list, because the snackbar needs both a context and the root
        // view. Without this check the row would disappear with no way to undo it.
        if (context == null || rootFrameView == null) return;
        // Removes the waypoint from memory only. The database delete waits for the snackbar to
        // close, so pressing undo needs no database write.
        waypoints.remove(geoWaypoint);
        onResetBadgerTitle();
        notifyDataSetChanged();
        Snacky.builder()
                .setBackgroundColor(context.getColor(R.color.accent))
                .setTextColor(context.getColor(R.color.white))
                .setActionTextColor(context.getColor(R.color.yellow_500))
                .setTextSize(16f)
                .setTextTypeface(geoUtility.getFontsUtil().getTypefaceRobotoCondensedRegular(context))
                .setText(context.getString(R.string.geo_delete_notify, geoWaypoint.getWaypoint_name().toUpperCase())).setMaxLines(5)
                .setActionText(context.getString(R.string.geo_restore_snacky).toUpperCase())
                .setActionTextSize(16f)
                .setActionTextTypeface(geoUtility.getFontsUtil().getTypefaceRobotoCondensedBold(context))
                .setIcon(icDelete)
                .setView(rootFrameView)
                .setDuration(Snackbar.LENGTH_LONG)
                .setActionClickListener(view -> {
                    // Undo reinserts the waypoint at the position captured when its menu was
                    // opened, so the row returns to its old place. For example, a waypoint deleted
                    // from index 2 comes back at index 2.
                    waypoints.add(position, geoWaypoint);
                    onResetBadgerTitle();
                    notifyDataSetChanged();
                })
                .setDuration(Snackbar.LENGTH_LONG)
                .build()
                .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        // Chỉ xóa khỏi cơ sở dữ liệu khi người dùng không bấm khôi phục
                        if (event != DISMISS_EVENT_ACTION) {
                            if (controlGeoWaypoint != null) {
                                if (controlGeoWaypoint.remove(geoWaypoint.getGid())) {
                                    AppPreferences.reloadWaypoint = true;
                                } else {
                                    Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                            // Checked after the commit, so the listener hears about an empty list
                            // only once the last delete is final and can no longer be undone.
                            if (waypoints.size() == 0 && waypointAdapterListener != null)
                                waypointAdapterListener.onRemoveAllWaypoint();
                        }
                    }
                })
                .show();
    }

    /**
     * <h1>Hàm sự kiện khi xác nhận xóa điểm Waypoint</h1>
     */
    private void onDialogDeleteWaypoint(GeoWaypoint waypointItem, int position) {
        @SuppressLint("InflateParams")
        View contentView = View.inflate(context, R.layout.item_layer_edit, null);
        // Reuses the shared edit layout with the name field hidden, so only the confirmation
        // checkbox shows.
        contentView.findViewById(R.id.txtNameInput).setVisibility(View.GONE);
        AppCompatCheckBox chbConfirmDelete = contentView.findViewById(R.id.chbConfirmDelete);
        chbConfirmDelete.setText(R.string.waypoint_dialog_delete_confirm);

        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(contentView);

        MsDialogCustom mDialog = new MsDialogCustom();
        mDialog.MsBuilder(context, R.color.alert_warning, true, false, contentView)
                .setNegativeText(R.string.btn_cancel).onNegative((dialog) -> {
                    dialog.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive((dialog) -> {
                    // Accept leaves the dialog open and does nothing until the checkbox is ticked.
                    // Only then does the delete start and the dialog close.
                    if (chbConfirmDelete.isChecked()) {
                        onDeleteWaypoint(waypointItem, position);
                        dialog.dismiss();
                    }
                    return null;
                })
                .show();
    }

    /**
     * <h1>Hàm sự kiện khi xác nhận ẩn điểm Waypoint</h1>
     */
    @SuppressLint("NotifyDataSetChanged")
    private void onDialogHideWaypoint(GeoWaypoint waypointItem) {
        // The in-memory flag changes before the save, so the row redraws as hidden even if the
        // write fails.
        waypointItem.setVisible(false);
        if (controlGeoWaypoint != null) {
            if (controlGeoWaypoint.save(waypointItem)) {
                AppPreferences.reloadWaypoint = true;
            } else {
                Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * <h1>Hàm sự kiện lựa chọn hành động điểm Waypoint</h1>
     */
    private void onDialogMoreWaypoint(GeoWaypoint waypointItem, int position) {

        // Sheet items carry string ids that the switch below matches. Item 1 is always added, then
        // 2 or 3 depending on the current visibility, then 4 and 5.
        AsDialogCustom mBottomSheetDialog = new AsDialogCustom(context)
                .setTitle(waypointItem.getWaypointNameFormat(), R.color.primary_text)
                .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("1", R.string.waypoint_dialog_zoom, R.color.material_indigo_500);
        if (!waypointItem.isVisible()) {
            mBottomSheetDialog.addSheetItem("2", R.string.waypoint_dialog_show, R.color.material_teal_500);
        } else {
            mBottomSheetDialog.addSheetItem("3", R.string.waypoint_dialog_hide, R.color.secondary_text);
        }
        mBottomSheetDialog.addSheetItem("4", R.string.waypoint_dialog_rename, R.color.accent)
                .addSheetItem("5", R.string.waypoint_dialog_delete, R.color.material_orange_500)
                .setListener((item, position1) -> {

                    // The position passed in by the sheet is not used. Delete uses the row
                    // position captured when the row was bound.
                    switch (item.getId()) {
                        case "1":
                            onDialogZoomWaypoint(waypointItem);
                            break;
                        case "2":
                            onDialogShowWaypoint(waypointItem);
                            break;
                        case "3":
                            onDialogHideWaypoint(waypointItem);
                            break;
                        case "4": // Đổi tên Waypoint
                            onDialogRenameWaypoint(waypointItem);
                            break;
                        case "5": // Xóa Waypoint
                            onDialogDeleteWaypoint(waypointItem, position);
                            break;
                    }
                });

        mBottomSheetDialog.show();
    }

    /**
     * <h1>Hàm sự kiện khi xác nhận đổi tên điểm Waypoint</h1>
     */
    @SuppressLint("NotifyDataSetChanged")
    private void onDialogRenameWaypoint(GeoWaypoint waypointItem) {
        @SuppressLint("InflateParams")
        View contentView = View.inflate(context, R.layout.item_layer_edit, null);
        // Pre-fills the current formatted name with the cursor at its end. For example, a
        // 7-character name puts the caret at index 7.
        MaterialEditText txtNameInput = contentView.findViewById(R.id.txtNameInput);
        txtNameInput.setHint(R.string.waypoint_dialog_rename);
        txtNameInput.setFloatingLabelText(context.getString(R.string.waypoint_dialog_rename));
        txtNameInput.setText(waypointItem.getWaypointNameFormat());
        txtNameInput.setSelection(waypointItem.getWaypointNameFormat().length());
        txtNameInput.setAccentTypeface(geoUtility.getFontsUtil().getTypefaceRobotoCondensedRegular(context));

        // Hides the delete checkbox so this layout shows only the name field.
        contentView.findViewById(R.id.chbConfirmDelete).setVisibility(View.GONE);

        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(contentView);

        MsDialogCustom mDialog = new MsDialogCustom();
        mDialog.MsBuilder(context, R.color.alert_primary, true, false, contentView)
                .setNegativeText(R.string.btn_cancel).onNegative((dialog) -> {
                    dialog.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive((dialog) -> {
                    if (txtNameInput.getText() != null) {
                        // The input is trimmed, so a name of only spaces counts as empty and goes
                        // to the rejection branch below.
                        String waypoint_Name_New = txtNameInput.getText().toString().trim();
                        if (waypoint_Name_New.length() > 0) {
                            // An unchanged name closes the dialog without saving.
                            if (!waypoint_Name_New.equals(waypointItem.getWaypoint_name())) {
                                // The model is renamed and the list redrawn before the save, so a
                                // failed write still leaves the new name on screen.
                                waypointItem.setWaypoint_name(waypoint_Name_New);
                                notifyDataSetChanged();

                                if (controlGeoWaypoint != null && controlGeoWaypoint.save(waypointItem)) {
                                    AppPreferences.reloadWaypoint = true;
                                } else {
                                    Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                            dialog.dismiss();
                        } else {
                            // An empty name keeps the dialog open and turns the field red. The
                            // next line restores the accent color after 3000 ms.
                            txtNameInput.setPrimaryColor(context.getColor(R.color.material_red_500));
                            txtNameInput.postDelayed(() -> txtNameInput.setPrimaryColor(context.getColor(R.color.accent)), 3000);
                        }

                    }
                    return null;
                })
                .show();
    }

    /**
     * <h1>Hàm sự kiện khi xác nhận hiển thị điểm Waypoint</h1>
     */
    @SuppressLint("NotifyDataSetChanged")
    private void onDialogShowWaypoint(GeoWaypoint waypointItem) {
        // Mirrors the hide handler with visibility set to true: the flag changes in memory, is
        // saved, and the list redraws.
        waypointItem.setVisible(true);
        if (controlGeoWaypoint != null) {
            if (controlGeoWaypoint.save(waypointItem)) {
                AppPreferences.reloadWaypoint = true;
            } else {
                Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * <h1>Zoom waypoint tại bản đồ chính</h1>
     *
     * @param waypointItem: GeoWaypoint
     */
    private void onDialogZoomWaypoint(GeoWaypoint waypointItem) {
        // Zooming to a hidden waypoint first makes it visible and saves that, so it shows on the
        // map. With no controller set, the visibility flag is left unchanged.
        if (!waypointItem.isVisible() && controlGeoWaypoint != null) {
            waypointItem.setVisible(true);
            if (controlGeoWaypoint.save(waypointItem)) {
                AppPreferences.reloadWaypoint = true;
            } else {
                Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
            }
            notifyDataSetChanged();
        }

        if (waypointAdapterListener != null) {
            // The listener receives the item's geometry from toGeometryData and decides how to
            // zoom.
            waypointAdapterListener.onWaypointItemZoom(waypointItem.toGeometryData());
        }
    }

    /**
     * <h1>Reset BadgerView khi có thay đổi dữ liệu</h1>
     */
    private void onResetBadgerTitle() {
        // The badge text is the current list size; for example, five waypoints show "5". Nothing
        // happens until a badge has been set.
        if (badgerTitle != null && waypoints != null) {
            badgerTitle.setText(String.valueOf(waypoints.size()));
        }
    }

    @Override
    public int getItemCount() {
        return waypoints.size();
    }

    /**
     * <h1>Gán BadgerView MaterialDialog và cập nhật dữ liệu</h1>
     *
     * @param badgerView: {@link BadgerView}
     */
    public void setBadgerTitle(BadgerView badgerView) {
        // Refreshes the badge right away so it matches the list without waiting for a data change.
        badgerTitle = badgerView;
        onResetBadgerTitle();
    }

    public void setControlGeoWaypoint(ControlGeoWaypoint controlGeoWaypoint) {
        this.controlGeoWaypoint = controlGeoWaypoint;
    }

    public void setRootFrameView(View rootFrameView) {
        this.rootFrameView = rootFrameView;
    }

    public void setWaypointAdapterListener(WaypointAdapterListener waypointAdapterListener1) {
        waypointAdapterListener = waypointAdapterListener1;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setWaypoints(List<GeoWaypoint> waypoints1) {
        // Swaps the list reference, then updates the badge count and redraws every row.
        waypoints = waypoints1;
        onResetBadgerTitle();
        notifyDataSetChanged();
    }

    /**
     * <h1>Hàm hiển thị hoặc ẩn tất cả điểm Waypoint</h1>
     */
    @SuppressLint("NotifyDataSetChanged")
    public void toggleShowOrHideAllWaypoint() {
        // Every item gets the same flag, so the result does not depend on each item's previous
        // state.
        for (GeoWaypoint geoWaypoint : waypoints) {
            geoWaypoint.setVisible(flagShowOrHideAll);
        }
        // Saves all items in one call. The controller is used here without a null check, so
        // setControlGeoWaypoint must have been called before this method.
        if (controlGeoWaypoint.saveAll(waypoints)) {
            AppPreferences.reloadWaypoint = true;
        } else {
            Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
        }
        notifyDataSetChanged();

        // Flipped after the save, so successive calls alternate: hide all, show all, hide all.
        flagShowOrHideAll = !flagShowOrHideAll;
    }

    /**
     * <h1>Custom ViewHolder điểm Waypoint</h1>
     */
    class ViewHolderCustom extends RecyclerView.ViewHolder {
        /**
         * The zoom icon is enabled only while its waypoint is visible.
         */
        final AppCompatImageView imgWaypointVisible, imgWaypointZoom, imgWaypointMore;
        final AppCompatTextView txtWaypointName, txtWaypointCreateTime, txtWaypointAltitude;
        final View rootView;

        ViewHolderCustom(@NonNull View itemView) {
            super(itemView);
            imgWaypointVisible = itemView.findViewById(R.id.imgWaypointVisible);
            imgWaypointZoom = itemView.findViewById(R.id.imgWaypointZoom);
            imgWaypointMore = itemView.findViewById(R.id.imgWaypointMore);
            txtWaypointName = itemView.findViewById(R.id.txtWaypointName);
            txtWaypointCreateTime = itemView.findViewById(R.id.txtWaypointCreateTime);
            txtWaypointAltitude = itemView.findViewById(R.id.txtWaypointAltitude);
            rootView = itemView.findViewById(R.id.rootView);
        }

        void bindItem(int position) {
            // Reads the item fresh on each bind, so recycled holders always show the current list
            // contents.
            GeoWaypoint waypointItem = waypoints.get(position);
            if (waypointItem.isVisible()) {
                imgWaypointVisible.setImageDrawable(icShow);
                imgWaypointZoom.setImageDrawable(icZoomEnable);
            } else {
                imgWaypointVisible.setImageDrawable(icHide);
                imgWaypointZoom.setImageDrawable(icZoomDisable);
            }

            // The toggle flips the item in place and swaps only this row's icons instead of
            // notifying the adapter, which avoids rebinding the whole list. The zoom icon's
            // enabled state follows the new visibility.
            imgWaypointVisible.setOnClickListener(v -> {

                if (waypointItem.isVisible()) {
                    waypointItem.setVisible(false);
                    imgWaypointVisible.setImageDrawable(icHide);
                    imgWaypointZoom.setImageDrawable(icZoomDisable);
                } else {
                    waypointItem.setVisible(true);
                    imgWaypointVisible.setImageDrawable(icShow);
                    imgWaypointZoom.setImageDrawable(icZoomEnable);
                }
                imgWaypointZoom.setEnabled(waypointItem.isVisible());

                // The save runs after the icons change. On failure the error toast appears but the
                // icons keep the new state.
                if (controlGeoWaypoint != null) {
                    if (controlGeoWaypoint.save(waypointItem)) {
                        AppPreferences.reloadWaypoint = true;
                    } else {
                        Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Sets the zoom icon's initial enabled state at bind time. The toggle listener above
            // updates it on later clicks.
            imgWaypointZoom.setEnabled(waypointItem.isVisible());
            imgWaypointZoom.setOnClickListener(v -> onDialogZoomWaypoint(waypointItem));

            imgWaypointMore.setImageDrawable(icMore);
            // Both the more icon and a tap on the row itself open the same action sheet with this
            // row's position.
            imgWaypointMore.setOnClickListener(v -> onDialogMoreWaypoint(waypointItem, position));

            txtWaypointName.setText(waypointItem.getWaypointNameFormat());

            // The creation time comes already formatted from the model and is placed into a string
            // resource.
            txtWaypointCreateTime.setText(itemView.getContext().getString(R.string.waypoint_create_time, waypointItem.getCreatedTimeFormat()));

            // When the item has no coordinate data, the altitude line shows 0.0 formatted in the
            // current distance unit instead of being left blank.
            LatLng latLng = waypointItem.toLatLngData();
            if (latLng != null) {
                txtWaypointAltitude.setText(itemView.getContext().getString(R.string.waypoint_altitude, geoUtility.formatDistanceUnit(latLng.getAlt())));
            } else {
                txtWaypointAltitude.setText(itemView.getContext().getString(R.string.waypoint_altitude, geoUtility.formatDistanceUnit(0.0)));
            }

            rootView.setOnClickListener(v -> onDialogMoreWaypoint(waypointItem, position));

            // Alternates the row backgrounds by position parity. For example, rows 0 and 2 use
            // ripple_item_1 and row 1 uses ripple_item_2.
            if (position % 2 == 0) {
                rootView.setBackgroundResource(R.drawable.ripple_item_1);
            } else {
                rootView.setBackgroundResource(R.drawable.ripple_item_2);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderCustom holder, int position) {
        // Binding is delegated to the holder, which reads the waypoint at this position and wires
        // its listeners.
        holder.bindItem(position);
    }

    @NonNull
    @Override
    public ViewHolderCustom onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot set to false because RecyclerView attaches item views itself.
        ViewHolderCustom viewHolderCustom = new ViewHolderCustom(
                LayoutInflater.from(context).inflate(R.layout.item_layer_waypoint, parent, false));

        // Fonts are applied once when a holder is created, not on every bind, because recycled
        // holders keep their typefaces.
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(viewHolderCustom.txtWaypointName);
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedBold(viewHolderCustom.txtWaypointAltitude);
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedItalic(viewHolderCustom.txtWaypointCreateTime);
        return viewHolderCustom;
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the adapter position, so a waypoint's id changes when rows above it
        // are removed or restored.
        return position;
    }

}
