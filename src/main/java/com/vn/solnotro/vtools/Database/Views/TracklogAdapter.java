/*
 * Shows a list of GPS tracklogs in a RecyclerView, one row per GeoTracklog, and lets the user
 * toggle visibility, zoom, rename and delete each one. Row taps open an action sheet whose choices
 * go to private handlers. Each handler changes the in-memory GeoTracklog and persists it through
 * the optional ControlGeoTracklog. On success it sets the shared AppPreferences.flagDataChanged,
 * on failure it shows an error toast, and then it refreshes the list. Deletion removes the row at
 * once but writes to storage only when the undo snackbar goes away without its action being
 * pressed. Map actions go outward through TracklogAdapterListener, and the count badge is kept in
 * step with the list size.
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
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import de.mateware.snacky.Snacky;

import es.dmoral.toasty.Toasty;

import java.util.List;

/**
 * The list passed in is stored as the same object, so removals and undo inserts made here also
 * change the caller's list.
 */
public class TracklogAdapter extends RecyclerView.Adapter<TracklogAdapter.ViewHolderCustom> {
    private final Context context;
    /**
     * Parent view the delete snackbar attaches to; while it is null, choosing delete removes
     * nothing.
     */
    private View rootFrameView;
    /**
     * Receives zoom requests and the all-deleted signal; every call through it is guarded for
     * null, so it is optional.
     */
    private TracklogAdapterListener tracklogAdapterListener;
    /**
     * Persistence backend; when null, the per-item visibility and delete handlers keep their
     * changes in memory only and never set the data-changed flag.
     */
    private ControlGeoTracklog controlGeoTracklog;

    private List<GeoTracklog> tracklogs;
    /**
     * Optional badge showing tracklogs.size(); refreshed after every remove, undo insert or list
     * swap.
     */
    private BadgerView badgerTitle;
    /**
     * Target visibility for the next toggleShowOrHideAllTracklog call; it starts false, so the
     * first call hides everything, and then it flips.
     */
    private boolean flagShowOrHideAll;

    /**
     * Formats distances and supplies the typefaces used on rows, dialogs and the snackbar.
     */
    private final GeoUtility global;
    /**
     * Icons are built once in the constructor and shared by every row, in pairs: visible rows get
     * icShow with icZoomEnable, and hidden rows get icHide with icZoomDisable.
     */
    private final IconicsDrawable icShow;
    private final IconicsDrawable icHide;
    private final IconicsDrawable icZoomEnable;
    private final IconicsDrawable icZoomDisable;
    private final IconicsDrawable icDelete;
    private final IconicsDrawable icMore;

    /**
     * Callbacks to the hosting screen: a zoom request carries the tracklog's geometry, and
     * onTracklogAllTracklog fires once a deletion has been committed and the list is empty.
     */
    public interface TracklogAdapterListener{
        void onTracklogItemZoom(Geometry geometry);
        void onTracklogAllTracklog();
    }

    /**
     * Looks up the row's child views once per inflated row, so binding only sets content and
     * listeners.
     */
    class ViewHolderCustom extends RecyclerView.ViewHolder {
        final AppCompatImageView imgTracklogVisible,
                imgTracklogZoom,
                imgTracklogMore;
        final AppCompatTextView txtTracklogName,
                txtTracklogStartTime,
                txtTracklogEndTime,
                txtTracklogLength;
        final View rootView;

        ViewHolderCustom(@NonNull View itemView) {
            super(itemView);
            imgTracklogVisible = itemView.findViewById(R.id.imgTracklogVisible);
            imgTracklogZoom = itemView.findViewById(R.id.imgTracklogZoom);
            imgTracklogMore = itemView.findViewById(R.id.imgTracklogMore);

            txtTracklogName = itemView.findViewById(R.id.txtTracklogName);
            txtTracklogStartTime = itemView.findViewById(R.id.txtTracklogStartTime);
            txtTracklogEndTime = itemView.findViewById(R.id.txtTracklogEndTime);
            txtTracklogLength = itemView.findViewById(R.id.txtTracklogLength);
            rootView = itemView.findViewById(R.id.rootView);
        }

        /**
         * Rebinds every listener on each call because rows are recycled; the captured tracklog and
         * index i belong to the item bound now, and i is later used as the undo position for
         * delete.
         */
        void bindItem(int i) {
            final GeoTracklog tracklog = tracklogs.get(i);
            // The zoom icon follows visibility, since zooming is tied to the track being shown.
            if (tracklog.isVisible()) {
                imgTracklogVisible.setImageDrawable(icShow);
                imgTracklogZoom.setImageDrawable(icZoomEnable);
            } else {
                imgTracklogVisible.setImageDrawable(icHide);
                imgTracklogZoom.setImageDrawable(icZoomDisable);
            }
            // Flips visibility in place and updates only this row's icons instead of refreshing
            // the whole list; the change is then saved if a controller exists.
            imgTracklogVisible.setOnClickListener(view -> {
                if (tracklog.isVisible()) {
                    tracklog.setVisible(false);
                    imgTracklogVisible.setImageDrawable(icHide);
                    imgTracklogZoom.setImageDrawable(icZoomDisable);
                } else {
                    tracklog.setVisible(true);
                    imgTracklogVisible.setImageDrawable(icShow);
                    imgTracklogZoom.setImageDrawable(icZoomEnable);
                }
                // Keeps the zoom button enabled only while the track is visible, matching the icon
                // just set.
                imgTracklogZoom.setEnabled(tracklog.isVisible());
                if (controlGeoTracklog != null) {
                    if (controlGeoTracklog.save(tracklog)) {
                        AppPreferences.flagDataChanged = true;
                    } else {
                        Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Set at bind time too, because a recycled row may still carry the enabled state of
            // the item it showed before.
            imgTracklogZoom.setEnabled(tracklog.isVisible());
            imgTracklogZoom.setOnClickListener(view -> onDialogZoomTracklog(tracklog));
            imgTracklogMore.setImageDrawable(icMore);
            imgTracklogMore.setOnClickListener(view -> onDialogMoreTrachlog(tracklog, i));

            txtTracklogName.setText(tracklog.getTrack_name());
            txtTracklogStartTime.setText(itemView.getContext().getString(R.string.tracklog_start_time, tracklog.getStartTimeFormat()));
            txtTracklogEndTime.setText(itemView.getContext().getString(R.string.tracklog_end_time, tracklog.getEndTimeFormat()));
            txtTracklogLength.setText(itemView.getContext().getString(R.string.tracklog_length, global.formatDistanceUnit(tracklog.toLengthData())));
            // Tapping anywhere on the row opens the same action sheet as the more button.
            rootView.setOnClickListener(view -> onDialogMoreTrachlog(tracklog, i));
            // Alternates backgrounds by index: rows 0, 2 and 4 use ripple_item_1, and rows 1, 3
            // and 5 use ripple_item_2.
            if(i%2==0){
                rootView.setBackgroundResource(R.drawable.ripple_item_1);
            }
            else {
                rootView.setBackgroundResource(R.drawable.ripple_item_2);
            }
        }
    }

    /**
     * Only the context and list are required; the controller, listener, root view and badge are
     * attached later through setters, and the handlers that use them mostly check for null first.
     */
    public TracklogAdapter(Context context, List<GeoTracklog> tracklogs) {
        this.context = context;
        this.tracklogs = tracklogs;
        this.flagShowOrHideAll = false;

        global = new GeoUtility();
        IcDrawableCustom icDrawable = new IcDrawableCustom(this.context);
        icShow = icDrawable.IcActionBarBlue(MaterialDesignIconic.Icon.gmi_eye);
        icHide = icDrawable.IcActionBar(MaterialDesignIconic.Icon.gmi_eye_off, R.color.secondary_text);
        icZoomEnable = icDrawable.IcActionBar(CommunityMaterial.Icon2.cmd_image_filter_center_focus, R.color.green_500);
        icZoomDisable = icDrawable.IcActionBar(CommunityMaterial.Icon3.cmd_selection_off, R.color.secondary_text);
        icDelete = icDrawable.IcActionBar(CommunityMaterial.Icon.cmd_delete_sweep, R.color.icons);
        icMore = icDrawable.IcActionBarBlue(CommunityMaterial.Icon.cmd_dots_horizontal);
    }

    /**
     * Removes the row from the list immediately and offers an undo; the database removal waits for
     * the snackbar's dismissal callback.
     */
    private void onDeleteTracklog(final GeoTracklog tracklog, final int position) {
        // Without a context or an anchor view for the snackbar, nothing is removed at all.
        if (context != null && rootFrameView != null) {
            tracklogs.remove(tracklog);
            onResetBadgerTitle();
            notifyDataSetChanged();

            // A duration of 0 equals Snackbar.LENGTH_LONG; the action button restores the item,
            // and the callback below decides whether the deletion is written.
            Snacky.builder()
                    .setBackgroundColor(context.getColor(R.color.accent))
                    .setTextColor(context.getColor(R.color.white))
                    .setActionTextColor(context.getColor(R.color.yellow_500))
                    .setTextSize(16)
                    .setTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(context))
                    .setText(context.getString(R.string.geo_delete_notify, tracklog.getTrack_name().toUpperCase()))
                    .setMaxLines(5)
                    .setActionText(context.getString(R.string.geo_restore_snacky).toUpperCase())
                    .setActionTextSize(16)
                    .setActionTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(context))
                    .setIcon(icDelete)
                    .setView(rootFrameView)
                    .setDuration(0)
                    .setActionClickListener(view -> {
                        // Undo reinserts the same object at its old index; since the storage
                        // removal runs only on non-action dismissals, nothing needs to be written
                        // back.
                        tracklogs.add(position, tracklog);
                        onResetBadgerTitle();
                        notifyDataSetChanged();
                    })
                    .setDuration(0)
                    .build()
                    .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        @Override
                        public void onDismissed(Snackbar transientBottomBar, int event) {
                            super.onDismissed(transientBottomBar, event);
                            // Any dismissal other than pressing the restore action, such as a
                            // timeout, a swipe or being replaced by another snackbar, commits the
                            // deletion by gid.
                            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                if (controlGeoTracklog != null) {
                                    if (controlGeoTracklog.remove(tracklog.getGid())) {
                                        AppPreferences.flagDataChanged = true;
                                    } else {
                                        Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // Checked after the commit, so the host learns the list became
                                // empty only when the removal is final; an undo never reaches this
                                // point.
                                if (tracklogs.size() == 0 && tracklogAdapterListener != null) {
                                    tracklogAdapterListener.onTracklogAllTracklog();
                                }
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Reuses the layer edit layout with the name field hidden, so only the confirmation checkbox
     * remains.
     */
    private void onDialogDeleteTracklog(final GeoTracklog tracklog, final int position) {
        View contentView = View.inflate(context, R.layout.item_layer_edit, null);

        contentView.findViewById(R.id.txtNameInput).setVisibility(View.GONE);
        final AppCompatCheckBox chbConfirmDelete = contentView.findViewById(R.id.chbConfirmDelete);
        chbConfirmDelete.setText(R.string.tracklog_dialog_delete_confirm);

        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(contentView);

        new MsDialogCustom().MsBuilder(context, R.color.alert_warning, true, false, contentView)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(alertDialog -> {
                    alertDialog.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(alertDialog -> {
                    // Pressing accept with the checkbox unticked neither deletes nor calls
                    // dismiss, so the user must confirm explicitly.
                    if (chbConfirmDelete.isChecked()) {
                        onDeleteTracklog(tracklog, position);
                        alertDialog.dismiss();
                    }
                    return null;
                })
                .show();
    }

    /**
     * Hides the track, saves it if a controller is set, and redraws all rows so their icons and
     * the action sheet match.
     */
    private void onDialogHideTracklog(GeoTracklog tracklog) {
        tracklog.setVisible(false);
        if (controlGeoTracklog != null) {
            if (controlGeoTracklog.save(tracklog)) {
                AppPreferences.flagDataChanged = true;
            } else {
                Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Builds a bottom action sheet whose items are tagged "1" to "5" and dispatched by that id in
     * the listener; position is passed through to delete for the undo.
     */
    private void onDialogMoreTrachlog(final GeoTracklog tracklog, final int position) {
        AsDialogCustom msDialog = new AsDialogCustom(context)
                .setTitle(tracklog.getTrackNameFormat(), R.color.primary_text)
                .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("1", R.string.tracklog_dialog_zoom, R.color.material_indigo_500);
        // Only one of show ("2") or hide ("3") is offered, chosen from current visibility, so the
        // switch never sees both for the same tracklog.
        if (!tracklog.isVisible()) {
            msDialog.addSheetItem("2", R.string.tracklog_dialog_show, R.color.material_teal_500);
        } else {
            msDialog.addSheetItem("3", R.string.tracklog_dialog_hide, R.color.secondary_text);
        }
        msDialog.addSheetItem("4", R.string.tracklog_dialog_rename, R.color.material_aqua_500)
                .addSheetItem("5", R.string.tracklog_dialog_delete, R.color.material_orange_500)
                .setListener((which, tag) -> {
                    switch (which.getId()) {
                        case "1":
                            onDialogZoomTracklog(tracklog);
                            break;
                        case "2":
                            onDialogShowTracklog(tracklog);
                            break;
                        case "3":
                            onDialogHideTracklog(tracklog);
                            break;
                        case "4":
                            onDialogRenameTracklog(tracklog);
                            break;
                        case "5":
                            onDialogDeleteTracklog(tracklog, position);
                            break;
                    }
                });
        msDialog.show();
    }

    /**
     * Reuses the layer edit layout with the delete checkbox hidden; the input is prefilled with
     * the formatted name, and the cursor is placed at its end.
     */
    private void onDialogRenameTracklog(GeoTracklog tracklog) {
        View contentView = View.inflate(context, R.layout.item_layer_edit, null);
        final MaterialEditText txtNameInput = contentView.findViewById(R.id.txtNameInput);
        txtNameInput.setHint(R.string.tracklog_dialog_rename);
        txtNameInput.setFloatingLabelText(context.getString(R.string.tracklog_dialog_rename));
        txtNameInput.setText(tracklog.getTrackNameFormat());
        txtNameInput.setSelection(tracklog.getTrackNameFormat().length());
        txtNameInput.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(context));

        contentView.findViewById(R.id.chbConfirmDelete).setVisibility(View.GONE);

        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(contentView);

        new MsDialogCustom().MsBuilder(context, R.color.alert_primary, true, false, contentView)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(alertDialog -> {
                    alertDialog.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(alertDialog -> {
                    if (txtNameInput.getText() != null) {
                        final String name = txtNameInput.getText().toString().trim();
                        // Input is trimmed first, so a name of only spaces counts as empty and
                        // keeps the dialog open.
                        if (name.length() > 0) {
                            // An unchanged name skips the save but still closes the dialog.
                            if (!name.equals(tracklog.getTrack_name())) {
                                tracklog.setTrack_name(name);
                                notifyDataSetChanged();
                                // Both a failed save and a missing controller lead to the same
                                // else branch, which shows the error toast.
                                if (controlGeoTracklog != null && controlGeoTracklog.save(tracklog)) {
                                    AppPreferences.flagDataChanged = true;
                                } else {
                                    Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                            alertDialog.dismiss();
                        } else {
                            // Flash the input red for a moment when the name is empty
                            txtNameInput.setPrimaryColor(context.getColor(R.color.material_red_500));
                            // After 3000 ms the field's primary color returns to the accent color.
                            txtNameInput.postDelayed(() -> txtNameInput.setPrimaryColor(context.getColor(R.color.accent)), 3000);
                        }
                    }
                    return null;
                })
                .show();
    }

    /**
     * Mirrors onDialogHideTracklog with visibility set to true.
     */
    private void onDialogShowTracklog(GeoTracklog tracklog) {
        tracklog.setVisible(true);
        if (controlGeoTracklog != null) {
            if (controlGeoTracklog.save(tracklog)) {
                AppPreferences.flagDataChanged = true;
            } else {
                Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Makes a hidden tracklog visible and saves it before zooming, so the zoomed track is drawn;
     * with no controller the visibility is left as it is, but the zoom is still requested.
     */
    private void onDialogZoomTracklog(GeoTracklog tracklog) {
        if (!tracklog.isVisible() && controlGeoTracklog != null) {
            tracklog.setVisible(true);
            if (controlGeoTracklog.save(tracklog)) {
                AppPreferences.flagDataChanged = true;
            } else {
                Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
            }
            notifyDataSetChanged();
        }
        // The geometry is taken from tracklog.toGeometryData() at the moment of the click.
        if (tracklogAdapterListener != null) {
            tracklogAdapterListener.onTracklogItemZoom(tracklog.toGeometryData());
        }
    }

    /**
     * Does nothing until both a badge and a list exist.
     */
    private void onResetBadgerTitle() {
        if (badgerTitle != null && tracklogs != null) {
            badgerTitle.setText(String.valueOf(tracklogs.size()));
        }
    }

    @Override
    public int getItemCount() {
        return tracklogs.size();
    }

    /**
     * Setting the badge shows the current count right away.
     */
    public void setBadgerTitle(BadgerView badgerTitle) {
        this.badgerTitle = badgerTitle;
        onResetBadgerTitle();
    }

    public void setControlGeoTracklog(ControlGeoTracklog controlGeoTracklog) {
        this.controlGeoTracklog = controlGeoTracklog;
    }

    public void setRootFrameView(View rootFrameView) {
        this.rootFrameView = rootFrameView;
    }

    public void setTracklogAdapterListener(TracklogAdapterListener tracklogAdapterListener) {
        this.tracklogAdapterListener = tracklogAdapterListener;
    }

    /**
     * Swaps in a new list, then refreshes the badge and all rows.
     */
    public void setTracklogs(List<GeoTracklog> tracklogs) {
        this.tracklogs = tracklogs;
        onResetBadgerTitle();
        notifyDataSetChanged();
    }

    /**
     * Applies the same visibility to every tracklog and saves them in one saveAll call. Example:
     * with the flag false, all tracks are hidden and the flag becomes true, so the next call shows
     * them all.
     */
    public void toggleShowOrHideAllTracklog() {
        for (GeoTracklog tracklog : tracklogs) {
            tracklog.setVisible(flagShowOrHideAll);
        }
        if (controlGeoTracklog.saveAll(tracklogs)) {
            AppPreferences.flagDataChanged = true;
        } else {
            Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
        }
        notifyDataSetChanged();
        // Flipped last, so the next call does the opposite of this one whatever each track's state
        // was before.
        flagShowOrHideAll = !flagShowOrHideAll;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderCustom holder, int position) {
        holder.bindItem(position);
    }

    @NonNull
    @Override
    public ViewHolderCustom onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Typefaces are applied once when the row is created, since they do not depend on the
        // bound item.
        ViewHolderCustom rootView = new ViewHolderCustom(LayoutInflater.from(context).inflate(R.layout.item_layer_tracklog, parent, false));
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(rootView.txtTracklogName);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(rootView.txtTracklogLength);
        global.getFontsUtil().applyTypefaceRobotoCondensedItalic(rootView.txtTracklogStartTime);
        global.getFontsUtil().applyTypefaceRobotoCondensedItalic(rootView.txtTracklogEndTime);
        return rootView;
    }

    /**
     * Uses the position itself as the id, so an item's id changes whenever rows above it are
     * removed or inserted.
     */
    @Override
    public long getItemId(int position) {
        long id = position;
        return id;
    }
}
