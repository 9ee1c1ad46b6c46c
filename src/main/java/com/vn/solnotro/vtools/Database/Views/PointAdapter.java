/*
 * Binds a list of GeoPoint records to RecyclerView rows and turns row taps into edits of those
 * points: show or hide, zoom, rename and delete. Each edit first changes the in-memory GeoPoint.
 * When a ControlGeoPoint has been supplied, it then writes through that controller, setting
 * AppPreferences.flagP on success and showing an error toast on failure, and finally refreshes the
 * rows. A BadgerView, if set, shows the list size after every replace, delete or undo. Deletes are
 * deferred: the row leaves the list at once, but the database removal runs only when the undo
 * snackbar is dismissed without its action. Zoom requests and the list becoming empty are reported
 * through PointAdapterListener.
 */
package com.vn.solnotro.vtools.Database.Views;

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
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.AppPreferences;

import de.mateware.snacky.Snacky;

import es.dmoral.toasty.Toasty;

import java.util.List;

/**
 * PointAdapter : Called by RecyclerView to display the data.
 */
public class PointAdapter extends RecyclerView.Adapter<PointAdapter.ViewHolderCustom> {

    /**
     * Used to inflate layouts, resolve strings and colors, and show dialogs, toasts and the
     * snackbar; every dialog in this adapter is built on it.
     */
    private final Context context;
    /**
     * Supplies the font helpers and the distance formatter used for the altitude text.
     */
    private final GeoUtility global;
    /**
     * Held by reference as passed in: deletes and undos call remove and add on it directly, so the
     * caller's list object changes too.
     */
    private List<GeoPoint> points;
    /**
     * Target visibility for the next toggleShowOrHideAllPoint call; it starts false, so the first
     * toggle hides every point.
     */
    private boolean flagShowOrHideAll;

    /**
     * Optional persistence; while null, visibility and delete changes stay in memory only, and
     * rename shows the write-error toast.
     */
    private ControlGeoPoint controlGeoPoint;

    // Badger Title.
    private BadgerView badgerTitle;

    // Snacky View & Listener
    private PointAdapterListener pointAdapterListener;
    /**
     * Anchor for the delete snackbar; onDeletePoint does nothing at all until this is set.
     */
    private View rootFrameView;

    // Icons
    private final IconicsDrawable icShow;
    private final IconicsDrawable icHide;
    private final IconicsDrawable icZoomEnable;
    private final IconicsDrawable icZoomDisable;
    private final IconicsDrawable icDelete;
    private final IconicsDrawable icMore;

    // Constructor
    public PointAdapter(Context context, List<GeoPoint> points) {
        this.context = context;
        this.points = points;

        flagShowOrHideAll = false;

        global = new GeoUtility();

        /*
            Load Icon
         */
        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(this.context);
        // Each row state has a paired icon, eye or eye-off for visibility and focus or
        // selection-off for zoom, so bindItem only swaps these prebuilt drawables, shared by every
        // row.
        icShow = icDrawableCustom.IcActionBarBlue(MaterialDesignIconic.Icon.gmi_eye);
        icHide = icDrawableCustom.IcActionBar(MaterialDesignIconic.Icon.gmi_eye_off, R.color.secondary_text);
        icZoomEnable = icDrawableCustom.IcActionBar(CommunityMaterial.Icon2.cmd_image_filter_center_focus, R.color.green_500);
        icZoomDisable = icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_selection_off, R.color.secondary_text);
        icDelete = icDrawableCustom.IcActionBar(CommunityMaterial.Icon.cmd_delete_sweep, R.color.icons);
        icMore = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_dots_horizontal);
    }

    /**
     * Ids are the row positions, so they shift when a point is deleted or restored and do not
     * identify a GeoPoint.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return points.size();
    }

    @NonNull
    @Override
    public ViewHolderCustom onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolderCustom viewHolderCustom = new ViewHolderCustom(LayoutInflater.from(context).inflate(R.layout.item_layer_point, parent, false));
        // Typefaces are applied once per created holder rather than on each bind, since a recycled
        // holder keeps its text views.
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(viewHolderCustom.txtPointName);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(viewHolderCustom.txtPointAltitude);
        global.getFontsUtil().applyTypefaceRobotoCondensedItalic(viewHolderCustom.txtPointCreatedTime);
        global.getFontsUtil().applyTypefaceRobotoCondensedItalic(viewHolderCustom.txtPointUpdatedTime);
        return viewHolderCustom;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderCustom holder, int position) {
        // Binding is delegated to the holder, which reads the point by position and wires all of
        // the row's click listeners.
        holder.bindItem(position);
    }

    /**
     * Set new data list.
     */
    public void setPoints(List<GeoPoint> points) {
        // Replacing the list refreshes the badge before notifying, so the count matches the new
        // rows.
        this.points = points;
        onResetBadgerTitle();
        notifyDataSetChanged();
    }

    /**
     * Set Badger Title.
     */
    public void setBadgerTitle(BadgerView badgerTitle) {
        this.badgerTitle = badgerTitle;
        // The badge is filled at once so it is correct even when it is attached after the data.
        onResetBadgerTitle();
    }

    /**
     * Reset Badger Title.
     */
    private void onResetBadgerTitle() {
        // Either the badge or the list may still be unset; if one is missing the badge text is
        // left unchanged.
        if (badgerTitle != null) {
            if (points != null) {
                badgerTitle.setText(String.valueOf(points.size()));
            }
        }
    }

    /**
     * Set root view for Snacky Message.
     */
    public void setRootFrameView(View rootFrameView) {
        this.rootFrameView = rootFrameView;
    }

    public void setControlGeoPoint(ControlGeoPoint controlGeoPoint) {
        this.controlGeoPoint = controlGeoPoint;
    }

    /**
     * Set Point Listener.
     */
    public void setPointAdapterListener(PointAdapterListener pointAdapterListener) {
        this.pointAdapterListener = pointAdapterListener;
    }

    /**
     * Delete a Point, with an option to restore it.
     */
    private void onDeletePoint(final GeoPoint pointObject, final int position) {
        // Without a context and root view there is nowhere to show the undo snackbar, so the point
        // is removed neither from the list nor from the database.
        if (context != null && rootFrameView != null) {
            // Removal from the list is immediate; the stored record is removed only later in
            // onDismissed, which lets undo work without any database write.
            points.remove(pointObject);
            onResetBadgerTitle();
            notifyDataSetChanged();
            Snacky.builder()
                    .setBackgroundColor(context.getColor(R.color.accent))
                    .setTextColor(context.getColor(R.color.white))
                    .setActionTextColor(context.getColor(R.color.yellow_500))
                    .setTextSize(16)
                    .setTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(context))
                    .setText(context.getString(R.string.geo_delete_notify, pointObject.getPointNameFormat().toUpperCase()))
                    .setMaxLines(5)
                    .setActionText(context.getString(R.string.geo_restore_snacky).toUpperCase())
                    .setActionTextSize(16)
                    .setActionTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(context))
                    .setIcon(icDelete)
                    .setView(rootFrameView)
                    .setDuration(0)
                    .setActionClickListener(v -> {
                        // Undo reinserts at the row index captured at bind time, e.g. deleting row
                        // 2 of 5 and undoing puts the point back as row 2.
                        points.add(position, pointObject);
                        onResetBadgerTitle();
                        notifyDataSetChanged();
                    })
                    .setDuration(0)
                    .build()
                    .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            switch (event) {
                                // Pressing the restore action dismisses with this event; the list
                                // was already restored in the click listener, so nothing is
                                // written.
                                case DISMISS_EVENT_ACTION:
                                    // Undo
                                    break;
                                // Any other dismissal, such as timeout, swipe or replacement by
                                // another snackbar, commits the delete by the point's gid.
                                default:
                                    // Update & Delete Features on Database.
                                    if (controlGeoPoint != null) {
                                        boolean b = controlGeoPoint.remove(pointObject.getGid());
                                        if (b)
                                            AppPreferences.flagP = true;
                                        else
                                            Toasty.error(
                                                    context,
                                                    context.getString(R.string.gs_dialog_write_error),
                                                    Toast.LENGTH_SHORT)
                                                    .show();
                                    }
                                    // Notify the listener when no points remain.
                                    if (points.size() == 0 && pointAdapterListener != null) {
                                        pointAdapterListener.onRemoveAllPoint();
                                    }
                                    break;
                            }
                        }
                    }).show();
        }
    }

    /**
     * Delete Warning Dialog.
     */
    private void onDialogDeletePoint(GeoPoint point, int position) {
        // The edit layout is reused for confirmation: its name field is hidden and its checkbox
        // carries the delete confirmation text.
        View v = View.inflate(context, R.layout.item_layer_edit, null);
        v.findViewById(R.id.txtNameInput).setVisibility(View.GONE);
        final AppCompatCheckBox chbConfirmDelete = v.findViewById(R.id.chbConfirmDelete);
        chbConfirmDelete.setText(R.string.point_dialog_delete_confirm);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(v);
        new MsDialogCustom()
                .MsBuilder(context, R.color.alert_warning, true, false, v)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(dialogAction -> {
                    dialogAction.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(dialogAction -> {
                    // Accept does nothing until the box is checked, and the dialog then stays
                    // open; only a checked box leads to onDeletePoint.
                    if (chbConfirmDelete.isChecked()) {
                        onDeletePoint(point, position);
                        dialogAction.dismiss();
                    }
                    return null;
                })
                .show();
    }

    /**
     * Hide this point.
     */
    private void onDialogHidePoint(GeoPoint point) {
        // The change is made in memory first, so the row shows the point as hidden even if saving
        // fails.
        point.setVisible(false);
        if (controlGeoPoint != null) {
            boolean b = controlGeoPoint.saveVisible(point) != null;
            if (b)
                AppPreferences.flagP = true;
            else
                Toasty.error(
                        context,
                        context.getString(R.string.gs_dialog_write_error),
                        Toast.LENGTH_LONG)
                        .show();
        }
        // Rebinding swaps the row's icons to the hidden pair and disables its zoom button.
        notifyDataSetChanged();
    }

    /**
     * Bottom Sheet Dialog = Zoom, Hide, Show, Rename, Delete.
     */
    private void onDialogMorePoint(GeoPoint point, int position) {
        // Inflate Menu
        AsDialogCustom asDialog = new AsDialogCustom(context);
        // The sheet title is the formatted point name, the same text shown in the row.
        asDialog.setTitle(point.getPointNameFormat(), R.color.primary_text);
        asDialog.setCancelText(R.string.btn_cancel, R.color.secondary_text);
        asDialog.setCancelable(true);
        asDialog.setCanceledOnTouchOutside(true);
        asDialog.addSheetItem("1", R.string.point_dialog_zoom, R.color.material_indigo_500);
        // Only one of show ("2") or hide ("3") is offered, chosen by the current visibility.
        if (!point.isVisible()) {
            asDialog.addSheetItem("2", R.string.point_dialog_show, R.color.material_teal_500);
        } else {
            asDialog.addSheetItem("3", R.string.point_dialog_hide, R.color.secondary_text);
        }
        asDialog.addSheetItem("4", R.string.point_dialog_rename, R.color.accent);
        asDialog.addSheetItem("5", R.string.point_dialog_delete, R.color.material_orange_500);
        // position1 is the index within the sheet and is ignored; the captured adapter position is
        // what reaches the delete dialog.
        asDialog.setListener((item, position1) -> {
            switch (item.getId()) {
                case "1":
                    onDialogZoomPoint(point);
                    break;
                case "2":
                    onDialogShowPoint(point);
                    break;
                case "3":
                    onDialogHidePoint(point);
                    break;
                case "4":
                    onDialogRenamePoint(point);
                    break;
                case "5":
                    onDialogDeletePoint(point, position);
                    break;
            }
        });
        asDialog.show();
    }

    /**
     * Rename Dialog.
     */
    private void onDialogRenamePoint(GeoPoint point) {
        View v = View.inflate(context, R.layout.item_layer_edit, null);
        MaterialEditText txtNameInput = v.findViewById(R.id.txtNameInput);
        txtNameInput.setHint(R.string.point_dialog_rename);
        txtNameInput.setFloatingLabelText(context.getString(R.string.point_dialog_rename));
        // Prefilled with the formatted name, with the cursor placed at its end for editing.
        txtNameInput.setText(point.getPointNameFormat());
        txtNameInput.setSelection(point.getPointNameFormat().length());
        txtNameInput.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(context));
        v.findViewById(R.id.chbConfirmDelete).setVisibility(View.GONE);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(v);
        new MsDialogCustom()
                .MsBuilder(context, R.color.alert_primary, true, false, v)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(dialogAction -> {
                    dialogAction.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(dialogAction -> {
                    // The input is trimmed; a name equal to the stored one closes the dialog
                    // without writing anything.
                    if (txtNameInput.getText() != null) {
                        String name = txtNameInput.getText().toString().trim();
                        if (name.length() > 0) {
                            // Compared with getPoint_name; a different value is set on the point,
                            // the rows refresh, and then the point is saved.
                            if (!name.equals(point.getPoint_name())) {
                                point.setPoint_name(name);
                                notifyDataSetChanged();
                                // With no controller b is false, so the write-error toast appears
                                // although the name has already changed in memory.
                                boolean b = controlGeoPoint != null && controlGeoPoint.save(point) != null;
                                if (b)
                                    AppPreferences.flagP = true;
                                else
                                    Toasty.error(
                                            context,
                                            context.getString(R.string.gs_dialog_write_error),
                                            Toast.LENGTH_SHORT)
                                            .show();
                            }
                            dialogAction.dismiss();
                        } else {
                            // An empty name keeps the dialog open and flashes the field red for
                            // 3000 ms before restoring the accent color.
                            txtNameInput.setPrimaryColor(context.getColor(R.color.material_red_500));
                            txtNameInput.postDelayed(() -> {
                                txtNameInput.setPrimaryColor(context.getColor(R.color.accent));
                            }, 3000);
                        }
                    }
                    return null;
                })
                .show();
    }

    /**
     * Show this point.
     */
    private void onDialogShowPoint(GeoPoint point) {
        // Same steps as onDialogHidePoint with visible set to true, showing a long toast on
        // failure.
        point.setVisible(true);
        if (controlGeoPoint != null) {
            boolean b = controlGeoPoint.saveVisible(point) != null;
            if (b)
                AppPreferences.flagP = true;
            else
                Toasty.error(
                        context,
                        context.getString(R.string.gs_dialog_write_error),
                        Toast.LENGTH_LONG)
                        .show();
        }
        notifyDataSetChanged();
    }

    /**
     * Zoom to location.
     */
    private void onDialogZoomPoint(GeoPoint point) {
        /*
        If "Point is not visible", make them visible when they zoom.
         */
        if (!point.isVisible() && controlGeoPoint != null) {
            // A hidden point is made visible before zooming only when a controller exists; with
            // none, the zoom request is still sent and the point stays hidden.
            point.setVisible(true);
            boolean b = controlGeoPoint.saveVisible(point) != null;
            if (b)
                AppPreferences.flagP = true;
            else
                Toasty.error(
                        context,
                        context.getString(R.string.gs_dialog_write_error),
                        Toast.LENGTH_LONG)
                        .show();
            notifyDataSetChanged();
        }

        // The listener receives the point's geometry; this adapter performs no zoom itself.
        if (pointAdapterListener != null)
            pointAdapterListener.onPointItemZoom(point.toGeometryData());
    }

    /**
     * Listener for point item events.
     */
    public interface PointAdapterListener {

        /**
         * Called from the snackbar dismissal when a committed delete leaves the list empty.
         */
        void onRemoveAllPoint(); // When delete all object.

        /**
         * Receives the geometry of the point to zoom to, after it has been made visible if a
         * controller allowed it.
         */
        void onPointItemZoom(Geometry geometry);
    }

    /**
     * Show or hide all current point data object.
     */
    public void toggleShowOrHideAllPoint() {
        // Update feature on list.
        for (GeoPoint point : points) {
            // Every point gets the same value whatever its current state: with the flag false, two
            // visible points and one hidden point become three hidden.
            point.setVisible(flagShowOrHideAll);
        }

        // Write this to the database.
        if (controlGeoPoint != null) {
            // All points are written in one saveAll call, and a single boolean reports the whole
            // batch.
            boolean b = controlGeoPoint.saveAll(points);
            if (b)
                AppPreferences.flagP = true;
            else
                Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
        }

        notifyDataSetChanged(); // Call RecyclerView update row display.
        // The flag flips after the update, so calls alternate hide all, show all, hide all;
        // single-row toggles in between do not reset it.
        flagShowOrHideAll = !flagShowOrHideAll;
    }

    /**
     * ViewHolderCustom : Supply information for each row in the RecyclerView.
     */
    class ViewHolderCustom extends RecyclerView.ViewHolder {

        // item point layout metadata
        final AppCompatImageView imgPointVisible, imgPointZoom, imgPointMore;
        final AppCompatTextView txtPointName, txtPointCreatedTime, txtPointUpdatedTime, txtPointAltitude;

        // RootView for item layer root event.
        final View rootView;

        /**
         * Views are looked up once per holder and reused across binds.
         */
        ViewHolderCustom(@NonNull View itemView) {
            super(itemView);
            imgPointVisible = itemView.findViewById(R.id.imgPointVisible);
            imgPointZoom = itemView.findViewById(R.id.imgPointZoom);
            imgPointMore = itemView.findViewById(R.id.imgPointMore);
            txtPointName = itemView.findViewById(R.id.txtPointName);
            txtPointCreatedTime = itemView.findViewById(R.id.txtPointCreatedTime);
            txtPointUpdatedTime = itemView.findViewById(R.id.txtPointUpdatedTime);
            txtPointAltitude = itemView.findViewById(R.id.txtPointAltitude);
            rootView = itemView.findViewById(R.id.rootView);
        }

        /**
         * The listeners set below capture this position and point until the row is bound again.
         */
        void bindItem(final int position) {
            final GeoPoint point = points.get(position);

            // Check status and set icon.
            if (point.isVisible()) {
                imgPointVisible.setImageDrawable(icShow);
                imgPointZoom.setImageDrawable(icZoomEnable);
            } else {
                imgPointVisible.setImageDrawable(icHide);
                imgPointZoom.setImageDrawable(icZoomDisable);
            }

            // Show or Hide Features.
            imgPointVisible.setOnClickListener(v -> {
                // Toggling updates this row's own icons directly instead of notifying the adapter,
                // so only this row redraws.
                if (point.isVisible()) {
                    point.setVisible(false);
                    imgPointVisible.setImageDrawable(icHide);
                    imgPointZoom.setImageDrawable(icZoomDisable);
                } else {
                    point.setVisible(true);
                    imgPointVisible.setImageDrawable(icShow);
                    imgPointZoom.setImageDrawable(icZoomEnable);
                }
                // Zoom is enabled only for visible points; hidden points can still be zoomed
                // through the sheet menu, which unhides them when a controller exists.
                imgPointZoom.setEnabled(point.isVisible());
                if (controlGeoPoint != null) {
                    boolean b = controlGeoPoint.saveVisible(point) != null;
                    if (b)
                        AppPreferences.flagP = true;
                    else
                        Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
                }
            });

            // Set on every bind because a recycled holder keeps the enabled state of the point it
            // showed before.
            imgPointZoom.setEnabled(point.isVisible());

            // Set Zoom Onclick.
            imgPointZoom.setOnClickListener(v -> onDialogZoomPoint(point));

            imgPointMore.setImageDrawable(icMore);
            imgPointMore.setOnClickListener(v -> onDialogMorePoint(point, position));

            txtPointName.setText(point.getPointNameFormat());
            txtPointCreatedTime.setText(itemView.getContext().getString(R.string.point_created_time, point.getCreatedDateFormat()));
            txtPointUpdatedTime.setText(itemView.getContext().getString(R.string.point_updated_time, point.getUpdatedDateFormat()));
            // Altitude comes from the point's lat/lng data and is formatted with GeoUtility's
            // distance unit.
            txtPointAltitude.setText(itemView.getContext().getString(R.string.point_altitude, global.formatDistanceUnit(point.toLatLngData().getAlt())));

            // Tapping anywhere on the row opens the same sheet as the more button.
            rootView.setOnClickListener(v -> onDialogMorePoint(point, position));

            // Set Ripple Item Backgrounds.
            if (position % 2 == 0) {
                rootView.setBackgroundResource(R.drawable.ripple_item_1);
            } else {
                rootView.setBackgroundResource(R.drawable.ripple_item_2);
            }
        }
    }
}
