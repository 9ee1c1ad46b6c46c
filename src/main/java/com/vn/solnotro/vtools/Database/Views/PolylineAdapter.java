/*
 * Lists stored polylines in a RecyclerView, one row each with name, created and updated times,
 * length, and buttons for visibility, zoom and a "more" action sheet. The sheet leads to zoom,
 * show or hide, rename and delete actions. Each action edits the GeoPolyline object in the shared
 * list, persists it through ControlGeoPolyline when one has been set, and on a successful write
 * sets AppPreferences.reloadPolyline. Delete removes the row at once and writes to the database
 * only after its undo snackbar closes. The setters wire in the controller, snackbar anchor, count
 * badge and listener after construction.
 */
package com.vn.solnotro.vtools.Database.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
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

public class PolylineAdapter extends RecyclerView.Adapter<PolylineAdapter.ViewHolderCustom> {
    private final Context context;
    /**
     * The caller's list is stored as given rather than copied, so removals and restores here
     * change the caller's list too; it must be non-null because getItemCount reads its size.
     */
    private List<GeoPolyline> polylines;
    /**
     * Optional count badge; whenever it is set, its text is kept equal to the list size.
     */
    private BadgerView badgerTitle;

    private PolylineAdapterListener polylineAdapterListener;
    /**
     * Anchor view for the delete snackbar; while it is null, deletion does nothing at all.
     */
    private View rootFrameView;
    /**
     * Persistence layer for visibility, names and deletions; when null, most edits stay in memory
     * only, but toggleShowOrHideAllPolyline needs it set before it is called.
     */
    private ControlGeoPolyline controlGeoPolyline;

    /**
     * Visibility value that the next toggleShowOrHideAllPolyline call applies to every row;
     * starting at false means the first call hides all, the second shows all, and so on.
     */
    private boolean flagShowOrHideAll;
    private final GeoUtility global;

    /**
     * Icons are built once here and shared by every row rather than rebuilt on each bind.
     */
    private final IconicsDrawable icShow;
    private final IconicsDrawable icHide;
    private final IconicsDrawable icZoomEnable;
    private final IconicsDrawable icZoomDisable;
    private final IconicsDrawable icDelete;
    private final IconicsDrawable icMore;

    public PolylineAdapter(Context context, List<GeoPolyline> polylines) {
        this.context = context;
        this.polylines = polylines;
        this.flagShowOrHideAll = false;
        this.global = new GeoUtility();

        IcDrawableCustom drawable = new IcDrawableCustom(this.context);
        icShow = drawable.IcActionBarBlue(MaterialDesignIconic.Icon.gmi_eye);
        icHide =
            drawable.IcActionBar(MaterialDesignIconic.Icon.gmi_eye_off, R.color.secondary_text);
        icZoomEnable = drawable.IcActionBar(CommunityMaterial.Icon2.cmd_image_filter_center_focus,
            R.color.green_500);
        icZoomDisable =
            drawable.IcActionBar(CommunityMaterial.Icon3.cmd_selection_off, R.color.secondary_text);
        icDelete = drawable.IcActionBar(CommunityMaterial.Icon.cmd_delete_sweep, R.color.icons);
        icMore = drawable.IcActionBarBlue(CommunityMaterial.Icon.cmd_dots_horizontal);
    }

    @Override
    @NonNull
    public PolylineAdapter.ViewHolderCustom onCreateViewHolder(@NonNull ViewGroup parent,
                                                               int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only so the layout params resolve.
        View itemView = LayoutInflater.from(context)
                                      .inflate(R.layout.item_layer_polyline, parent, false);
        ViewHolderCustom viewHolder = new ViewHolderCustom(itemView);
        // Fonts are applied once per created holder, so recycled rows keep them without repeating
        // this work in bindItem.
        global.getFontsUtil()
              .applyTypefaceRobotoCondensedRegular(viewHolder.txtPolylineName);
        global.getFontsUtil()
              .applyTypefaceRobotoCondensedBold(viewHolder.txtPolylineLength);
        global.getFontsUtil()
              .applyTypefaceRobotoCondensedItalic(viewHolder.txtPolylineCreatedTime);
        global.getFontsUtil()
              .applyTypefaceRobotoCondensedItalic(viewHolder.txtPolylineUpdatedTime);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull PolylineAdapter.ViewHolderCustom holder, int position) {
        holder.bindItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever rows before it are removed or
        // restored.
        return position;
    }

    /**
     * Removes the row at once and shows a snackbar with a restore action; the database delete
     * happens only when the snackbar closes without that action. Example: list [A, B, C], delete B
     * at position 1 gives [A, C] and badge 2; tapping restore re-inserts B at index 1, back to [A,
     * B, C].
     */
    private void onDeletePolyline(GeoPolyline polyline, int position) {
        if (context != null && rootFrameView != null) {
            // Removes by object rather than by index, so the captured position is only used for a
            // later restore.
            polylines.remove(polyline);
            onResetBadgerTitle();
            notifyDataSetChanged();

            Snacky.builder()
                  .setBackgroundColor(context.getColor(R.color.accent))
                  .setTextColor(context.getColor(R.color.white))
                  .setActionTextColor(context.getColor(R.color.yellow_500))
                  .setTextSize(16)
                  .setTextTypeface(global.getFontsUtil()
                                         .getTypefaceRobotoCondensedRegular(context))
                  .setText(context.getString(R.string.geo_delete_notify,
                      polyline.getPolylineNameFormat()
                              .toUpperCase()))
                  .setMaxLines(5)
                  .setActionText(context.getString(R.string.geo_restore_snacky)
                                        .toUpperCase())
                  .setActionTextSize(16)
                  .setActionTextTypeface(global.getFontsUtil()
                                               .getTypefaceRobotoCondensedBold(context))
                  .setIcon(icDelete)
                  .setView(rootFrameView)
                  .setDuration(BaseTransientBottomBar.LENGTH_LONG)
                  .setActionClickListener(view -> {
                      polylines.add(position, polyline);
                      onResetBadgerTitle();
                      notifyDataSetChanged();
                  })
                  .setDuration(BaseTransientBottomBar.LENGTH_LONG)
                  .build()
                  .addCallback(new Snackbar.Callback() {
                      @Override
                      public void onDismissed(Snackbar transientBottomBar, int event) {
                          super.onDismissed(transientBottomBar, event);
                          // DISMISS_EVENT_ACTION means restore was tapped; every other close, such
                          // as timeout, swipe or replacement by another snackbar, commits the
                          // deletion.
                          if (event != DISMISS_EVENT_ACTION) {
                              if (controlGeoPolyline != null) {
                                  // Polyline was not restored ---> delete it from the database
                                  if (controlGeoPolyline.remove(polyline.getGid()))
                                      AppPreferences.reloadPolyline = true;
                                  else
                                      Toasty.error(context,
                                          context.getString(R.string.gs_dialog_write_error),
                                          Toast.LENGTH_SHORT)
                                            .show();
                              }
                              // Runs after the commit attempt whether or not a controller is set,
                              // so the listener hears about an empty list even when nothing was
                              // written.
                              if (polylines.size() == 0 && polylineAdapterListener != null)
                                  polylineAdapterListener.onRemoveAllPolyline();
                          }
                      }
                  })
                  .show();
        }
    }

    /**
     * Reuses the item_layer_edit layout with the name field hidden, so only the confirm checkbox
     * shows. Accept deletes only when the box is ticked; otherwise the dialog stays open and
     * nothing happens.
     */
    private void onDialogDeletePolyline(GeoPolyline polyline, int position) {
        View view = View.inflate(context, R.layout.item_layer_edit, null);
        view.findViewById(R.id.txtNameInput)
            .setVisibility(View.GONE);
        AppCompatCheckBox chbConfirmDelete = view.findViewById(R.id.chbConfirmDelete);
        chbConfirmDelete.setText(R.string.polyline_dialog_delete_confirm);
        global.getFontsUtil()
              .applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(context, R.color.alert_warning, true, false, view)
                            .setNegativeText(R.string.btn_cancel)
                            .onNegative(dialog -> {
                                dialog.dismiss();
                                return null;
                            })
                            .setPositiveText(R.string.btn_accept)
                            .onPositive(dialog -> {
                                if (chbConfirmDelete.isChecked()) {
                                    onDeletePolyline(polyline, position);
                                    dialog.dismiss();
                                }
                                return null;
                            })
                            .show();
    }

    /**
     * The flag is set in memory before saving, so a failed save leaves the row hidden on screen
     * with only an error toast; notifyDataSetChanged then redraws every row.
     */
    private void onDialogHidePolyline(GeoPolyline polyline) {
        polyline.setVisible(false);
        if (controlGeoPolyline != null) {
            if (controlGeoPolyline.saveVisible(polyline) != null)
                AppPreferences.reloadPolyline = true;
            else
                Toasty.error(context,
                    context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG)
                      .show();
        }
        notifyDataSetChanged();
    }

    /**
     * Builds an action sheet of four items: zoom, one of show or hide chosen by current
     * visibility, rename and delete. The listener dispatches on the string ids "1" to "5".
     */
    private void onDialogMorePolyline(GeoPolyline polyline, int position) {
        AsDialogCustom dialogCustom = new AsDialogCustom(context).setTitle(polyline.getPolylineNameFormat(), R.color.primary_text)
                                                                 .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                                                                 .setCancelable(true)
                                                                 .setCanceledOnTouchOutside(true)
                                                                 .addSheetItem("1", R.string.polyline_dialog_zoom, R.color.material_indigo_500);
        if (!polyline.isVisible()) dialogCustom.addSheetItem("2", R.string.polyline_dialog_show, R.color.material_teal_500);
        else dialogCustom.addSheetItem("3", R.string.polyline_dialog_hide, R.color.secondary_text);
        dialogCustom.addSheetItem("4", R.string.polyline_dialog_rename, R.color.accent)
            .addSheetItem("5", R.string.polyline_dialog_delete, R.color.material_orange_500)
            .setListener((item, i) -> {
            // Ids "2" and "3" are never both in one sheet, so at most one visibility action can be
            // picked.
            switch (item.getId()) {
                case "1":
                    onDialogZoomPolyline(polyline);
                    break;
                case "2":
                    onDialogShowPolyline(polyline);
                    break;
                case "3":
                    onDialogHidePolyline(polyline);
                    break;
                case "4":
                    onDialogRenamePolyline(polyline);
                    break;
                case "5":
                    onDialogDeletePolyline(polyline, position);
                    break;
            }
        });

        dialogCustom.show();
    }

    /**
     * Opens an edit dialog prefilled with the formatted name and the cursor placed at its end,
     * hiding the delete checkbox that shares the layout.
     */
    private void onDialogRenamePolyline(GeoPolyline polyline) {
        View view = View.inflate(context, R.layout.item_layer_edit, null);
        MaterialEditText txtNameInput = view.findViewById(R.id.txtNameInput);
        txtNameInput.setHint(R.string.polyline_dialog_rename);
        txtNameInput.setFloatingLabelText(context.getString(R.string.polyline_dialog_rename));
        txtNameInput.setText(polyline.getPolylineNameFormat());
        txtNameInput.setSelection(polyline.getPolylineNameFormat()
                                         .length());
        txtNameInput.setAccentTypeface(global.getFontsUtil()
                                             .getTypefaceRobotoCondensedRegular(this.context));

        view.findViewById(R.id.chbConfirmDelete)
            .setVisibility(View.GONE);
        global.getFontsUtil()
              .applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(context, R.color.alert_primary, true, false, view)
                            .setNegativeText(R.string.btn_cancel)
                            .onNegative(dialog -> {
                                dialog.dismiss();
                                return null;
                            })
                            .setPositiveText(R.string.btn_accept)
                            .onPositive(dialog -> {
                                // Accept trims the input; an empty result flashes the field red
                                // and keeps the dialog open, while a name equal to the stored one
                                // just closes it without saving.
                                if (txtNameInput.getText() != null) {
                                    String polylineName = txtNameInput.getText()
                                                                      .toString()
                                                                      .trim();
                                    if (polylineName.length() > 0) {
                                        // Compares against the stored raw name, not the formatted
                                        // one: stored "Road" and typed "  Road " trims to "Road",
                                        // so no save occurs.
                                        if (!polylineName.equals(polyline.getPolyline_name())) {
                                            polyline.setPolyline_name(polylineName);
                                            notifyDataSetChanged();
                                            // A null controller takes the else branch as well, so
                                            // the new name stays in memory only and the error
                                            // toast appears.
                                            if (controlGeoPolyline != null && controlGeoPolyline.save(polyline) != null)
                                                AppPreferences.reloadPolyline = true;
                                            else
                                                Toasty.error(context,
                                                    context.getString(R.string.gs_dialog_write_error
                                                    ), Toast.LENGTH_SHORT)
                                                      .show();
                                        }
                                        dialog.dismiss();
                                    } else {
                                        txtNameInput.setPrimaryColor(context.getColor(R.color.material_red_500));
                                        // Restores the accent color after 3000 ms so the red only
                                        // marks the failed attempt.
                                        txtNameInput.postDelayed(() -> txtNameInput.setPrimaryColor(context.getColor(R.color.accent)), 3000);
                                    }
                                }
                                return null;
                            })
                            .show();
    }

    /**
     * Mirror of onDialogHidePolyline with visibility set to true: the in-memory change stands even
     * if the save fails.
     */
    private void onDialogShowPolyline(GeoPolyline polyline) {
        polyline.setVisible(true);
        if (controlGeoPolyline != null) {
            if (controlGeoPolyline.saveVisible(polyline) != null)
                AppPreferences.reloadPolyline = true;
            else
                Toasty.error(context,
                    context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG)
                      .show();
        }
        notifyDataSetChanged();
    }

    /**
     * Makes a hidden polyline visible and saves that before asking the listener to zoom, so the
     * map can show what it zooms to. With no controller the polyline stays hidden, yet the zoom
     * request is still sent.
     */
    private void onDialogZoomPolyline(GeoPolyline polyline) {
        if (!polyline.isVisible()) {
            if (controlGeoPolyline != null) {
                polyline.setVisible(true);
                if (controlGeoPolyline.saveVisible(polyline) != null)
                    AppPreferences.reloadPolyline = true;
                else
                    Toasty.error(context,
                        context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG)
                          .show();
                notifyDataSetChanged();
            }
        }
        if (polylineAdapterListener != null)
            polylineAdapterListener.onPolylineItemZoom(polyline.toGeometryData());
    }

    /**
     * Needs both the badge and the list; if either is missing it leaves the badge unchanged.
     */
    private void onResetBadgerTitle() {
        if (badgerTitle != null) {
            if (polylines != null) badgerTitle.setText(String.valueOf(polylines.size()));
        }
    }

    @Override
    public int getItemCount() {
        return polylines.size();
    }

    public void setBadgerTitle(BadgerView badgerTitle) {
        this.badgerTitle = badgerTitle;
        onResetBadgerTitle();
    }

    public void setControlGeoPolyline(ControlGeoPolyline controlGeoPolyline) {
        this.controlGeoPolyline = controlGeoPolyline;
    }

    public void setPolylineAdapterListener(PolylineAdapterListener polylineAdapterListener) {
        this.polylineAdapterListener = polylineAdapterListener;
    }

    /**
     * Replaces the list reference, so later deletions act on the new list; the badge and every row
     * are refreshed to match.
     */
    public void setPolylines(List<GeoPolyline> polylines) {
        this.polylines = polylines;
        onResetBadgerTitle();
        notifyDataSetChanged();
    }

    public void setRootFrameView(View rootFrameView) {
        this.rootFrameView = rootFrameView;
    }

    /**
     * Sets every polyline to the current flag, saves them in one saveAll call, then inverts the
     * flag for the next call. On a failed save the in-memory change stands and only a toast
     * reports it.
     */
    public void toggleShowOrHideAllPolyline() {
        for (GeoPolyline item : polylines) item.setVisible(flagShowOrHideAll);

        if (controlGeoPolyline.saveAll(polylines)) // Save all Polyline
            AppPreferences.reloadPolyline = true;
        else Toasty.error(context, context.getString(R.string.gs_dialog_write_error),
            Toast.LENGTH_LONG)
                  .show();

        notifyDataSetChanged();
        // The flip comes after the save whether or not it succeeded, so the next call always
        // applies the opposite value.
        flagShowOrHideAll = !flagShowOrHideAll;
    }

    /**
     * Caches the row's views once so bindItem does no view lookups.
     */
    class ViewHolderCustom extends RecyclerView.ViewHolder {
        final AppCompatImageView imgPolylineVisible;
        final AppCompatImageView imgPolylineZoom;
        final AppCompatImageView imgPolylineMore;
        final AppCompatTextView txtPolylineName;
        final AppCompatTextView txtPolylineCreatedTime;
        final AppCompatTextView txtPolylineUpdatedTime;
        final AppCompatTextView txtPolylineLength;
        final View rootView;

        ViewHolderCustom(@NonNull View itemView) {
            super(itemView);
            imgPolylineVisible = itemView.findViewById(R.id.imgPolylineVisible);
            imgPolylineZoom = itemView.findViewById(R.id.imgPolylineZoom);
            imgPolylineMore = itemView.findViewById(R.id.imgPolylineMore);
            txtPolylineName = itemView.findViewById(R.id.txtPolylineName);
            txtPolylineCreatedTime = itemView.findViewById(R.id.txtPolylineCreatedTime);
            txtPolylineUpdatedTime = itemView.findViewById(R.id.txtPolylineUpdatedTime);
            txtPolylineLength = itemView.findViewById(R.id.txtPolylineLength);
            rootView = itemView.findViewById(R.id.rootView);
        }

        /**
         * Listeners capture this polyline and position, so actions from a row refer to the item
         * bound at that moment.
         */
        void bindItem(int position) {
            GeoPolyline polyline = polylines.get(position);

            if (polyline.isVisible()) {
                imgPolylineVisible.setImageDrawable(icShow);
                imgPolylineZoom.setImageDrawable(icZoomEnable);
            } else {
                imgPolylineVisible.setImageDrawable(icHide);
                imgPolylineZoom.setImageDrawable(icZoomDisable);
            }

            // Updates only this row's icons directly instead of calling notifyDataSetChanged, then
            // persists the new visibility when a controller is set.
            imgPolylineVisible.setOnClickListener(v -> {
                if (polyline.isVisible()) {
                    polyline.setVisible(false);
                    imgPolylineVisible.setImageDrawable(icHide);
                    imgPolylineZoom.setImageDrawable(icZoomDisable);
                } else {
                    polyline.setVisible(true);
                    imgPolylineVisible.setImageDrawable(icShow);
                    imgPolylineZoom.setImageDrawable(icZoomEnable);
                }
                // Zoom is clickable only while the polyline is visible, matching the enabled and
                // disabled zoom icons.
                imgPolylineZoom.setEnabled(polyline.isVisible());

                if (controlGeoPolyline != null) {
                    if (controlGeoPolyline.saveVisible(polyline) != null)
                        AppPreferences.reloadPolyline = true;
                    else
                        Toasty.error(context,
                            context.getString(R.string.gs_dialog_write_error),
                                  Toast.LENGTH_LONG)
                              .show();
                    }
            }); // Polyline - Toggle Visible Item

            // Set on every bind because recycled holders keep the enabled state of their previous
            // item.
            imgPolylineZoom.setEnabled(polyline.isVisible());
            imgPolylineZoom.setOnClickListener(v -> onDialogZoomPolyline(polyline));

            imgPolylineMore.setImageDrawable(icMore);
            imgPolylineMore.setOnClickListener(v -> onDialogMorePolyline(polyline, position));

            txtPolylineName.setText(polyline.getPolylineNameFormat());
            txtPolylineCreatedTime.setText(itemView.getContext()
                                                   .getString(R.string.polyline_created_time,
                                                       polyline.getCreatedDateFormat()));
            txtPolylineUpdatedTime.setText(itemView.getContext()
                                                   .getString(R.string.polyline_updated_time,
                                                       polyline.getUpdatedDateFormat()));
            txtPolylineLength.setText(itemView.getContext()
                                              .getString(R.string.polyline_length, "..."));
            // Length is computed during the bind from the polyline's length data and formatted
            // with distance units.
            txtPolylineLength.setText(itemView.getContext()
                                              .getString(R.string.polyline_length,
                                                  global.formatDistanceUnit(polyline.toLengthData())));
            // Alternates backgrounds by parity: position 0 gets ripple_item_1, position 1 gets
            // ripple_item_2, and so on.
            if (position % 2 == 0) rootView.setBackgroundResource(R.drawable.ripple_item_1);
            else rootView.setBackgroundResource(R.drawable.ripple_item_2);
            // Tapping anywhere on the row opens the same action sheet as the more button.
            rootView.setOnClickListener(v -> onDialogMorePolyline(polyline, position));
        }
    }

    /**
     * Callbacks to the host: a zoom request carrying the polyline's geometry, and notice once a
     * committed deletion leaves the list empty.
     */
    public interface PolylineAdapterListener {
        void onPolylineItemZoom(Geometry source);

        void onRemoveAllPolyline();
    }
}
