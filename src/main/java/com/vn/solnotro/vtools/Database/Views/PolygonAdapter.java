/*
 * Shows a list of stored polygons in a RecyclerView, one row per polygon with its name, dates,
 * perimeter and area, and turns row actions into edits of that list and of the store. Each row
 * binds its polygon's visibility icons and click handlers; a tap on the row or its "more" icon
 * opens an action sheet that leads to zoom, show, hide, rename or delete. Edits change the
 * in-memory polygon first, then are written through the optional ControlGeoPolygon, which sets
 * AppPreferences.dataChanged on success or shows an error toast on failure. Zoom requests and
 * "list became empty" events go to the registered PolygonAdapterListener, and a BadgerView shows
 * the current count.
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
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolygon;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import de.mateware.snacky.Snacky;

import es.dmoral.toasty.Toasty;

import java.util.List;

/**
 * Adapter whose collaborators (root view, badge, store controller, listener) are all set after
 * construction, so each path that uses them checks for null before use, apart from
 * toggleShowOrHideAllPolygon.
 */
public class PolygonAdapter extends RecyclerView.Adapter<PolygonAdapter.ViewHolderCustom> {

    /**
     * Used for inflating rows and dialogs, resolving colors and strings, and showing toasts.
     */
    private final Context context;
    private final GeoUtility global;
    private final IconicsDrawable icShow;
    private final IconicsDrawable icHide;
    private final IconicsDrawable icZoomEnable;
    private final IconicsDrawable icZoomDisable;
    private final IconicsDrawable icMore;
    private final IconicsDrawable icDelete;
    /**
     * Parent view the undo snackbar attaches to; until it is set, deleting does nothing at all.
     */
    private View rootFrameView;
    /**
     * Backing list, shared with the caller; delete and restore change it in place, and setPolygons
     * swaps it for another.
     */
    private List<GeoPolygon> polygons;
    private BadgerView badgerTitle;
    private ControlGeoPolygon controlGeoPolygon;
    /**
     * Visibility value the next toggleShowOrHideAllPolygon applies to every polygon; starting at
     * false means the first toggle hides them all.
     */
    private boolean flagShowOrHideAll;

    /**
     * Builds the six row icons once here so each bind reuses the same drawables rather than
     * creating new ones.
     */
    public PolygonAdapter(Context applicationContext, List<GeoPolygon> data) {
        this.context = applicationContext;
        this.polygons = data;
        this.flagShowOrHideAll = false;
        this.global = new GeoUtility();

        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(this.context);
        this.icShow = icDrawableCustom.IcActionBarBlue(MaterialDesignIconic.Icon.gmi_eye);
        this.icHide = icDrawableCustom.IcActionBar(MaterialDesignIconic.Icon.gmi_eye_off, R.color.secondary_text);
        this.icZoomEnable = icDrawableCustom.IcActionBar(CommunityMaterial.Icon2.cmd_image_filter_center_focus, R.color.green_500);
        this.icZoomDisable = icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_selection_off, R.color.secondary_text);
        this.icDelete = icDrawableCustom.IcActionBar(CommunityMaterial.Icon.cmd_delete_sweep, R.color.icons);
        this.icMore = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_dots_horizontal);
    }

    /**
     * Removes the polygon from the list at once but writes the removal to the store only when the
     * snackbar closes without its restore action being pressed. The position is the row index
     * captured when the row was bound, so restore puts the polygon back at that index.
     */
    private void onDeletePolygon(final GeoPolygon geoPolygon, final int position) {
        if (context == null || rootFrameView == null) {
            return;
        }

        // Removed by object, not by index, so the row index only matters for where a restore
        // reinserts it.
        polygons.remove(geoPolygon);
        onResetBadgerTitle();
        notifyDataSetChanged();

        // Snackbar with a restore action; its dismiss callback decides whether the removal becomes
        // permanent.
        Snacky.builder()
                .setBackgroundColor(context.getColor(R.color.accent))
                .setTextColor(context.getColor(R.color.white))
                .setActionTextColor(context.getColor(R.color.yellow_500))
                .setTextSize(16f)
                .setTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(context))
                .setText(context.getString(R.string.geo_delete_notify, geoPolygon.getPolygonNameFormat().toUpperCase()))
                .setMaxLines(5)
                .setActionText(context.getString(R.string.geo_restore_snacky).toUpperCase())
                .setActionTextSize(16f)
                .setActionTextTypeface(global.getFontsUtil().getTypefaceRobotoCondensedBold(context))
                .setIcon(icDelete)
                .setView(rootFrameView)
                .setDuration(0)
                .setActionClickListener(v -> {
                    // Reinserting at the captured index undoes the removal in memory; nothing was
                    // written to the store yet, so the store needs no change.
                    polygons.add(position, geoPolygon);
                    onResetBadgerTitle();
                    notifyDataSetChanged();
                })
                .setDuration(0)
                .build()
                .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        // Any dismissal other than the restore action (timeout, swipe, being
                        // replaced) commits the deletion.
                        super.onDismissed(transientBottomBar, event);
                        // The deletion is only persisted when the user did not press "restore"
                        if (event != DISMISS_EVENT_ACTION) {
                            // With no controller set, the polygon leaves only the in-memory list
                            // and stays in the store.
                            if (controlGeoPolygon != null) {
                                if (controlGeoPolygon.remove(geoPolygon.getGid())) {
                                    AppPreferences.dataChanged = true;
                                } else {
                                    Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                            // Reported only after the removal is committed, so a restore never
                            // triggers the empty-list event.
                            if (polygons.size() == 0 && polygonAdapterListener != null) {
                                polygonAdapterListener.onRemoveAllPolygon();
                            }
                        }
                    }
                }).show();
    }

    /**
     * Reuses the shared edit layout with the name field hidden, leaving only the confirm checkbox.
     */
    private void onDialogDeletePolygon(final GeoPolygon geoPolygon, final int removePosition) {
        View view = View.inflate(context, R.layout.item_layer_edit, null);
        final AppCompatCheckBox chbConfirmDelete = (AppCompatCheckBox) view.findViewById(R.id.chbConfirmDelete);

        view.findViewById(R.id.txtNameInput).setVisibility(View.GONE);
        chbConfirmDelete.setText(R.string.polygon_dialog_delete_confirm);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

        new MsDialogCustom().MsBuilder(context, R.color.alert_warning, true, false, view)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(dialog -> {
                    // Accept does nothing while the box is unticked and the dialog stays open; a
                    // ticked box starts the undoable delete and closes it.
                    if (chbConfirmDelete.isChecked()) {
                        onDeletePolygon(geoPolygon, removePosition);
                        dialog.dismiss();
                    }
                    return null;
                }).show();
    }

    /**
     * Sets the flag before saving, so the row shows the polygon hidden even if the write fails;
     * without a controller the change lives only in memory.
     */
    private void onDialogHidePolygon(final GeoPolygon geoPolygon) {
        geoPolygon.setVisible(false);
        if (controlGeoPolygon != null) {
            if (controlGeoPolygon.saveVisible(geoPolygon) != null) {
                AppPreferences.dataChanged = true;
            } else {
                Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Action sheet whose items carry string ids "1" to "5"; only one of show ("2") or hide ("3")
     * is added, chosen by the current visibility, so the sheet never offers both.
     */
    private void onDialogMorePolygon(final GeoPolygon geoPolygon, final int removePosition) {
        AsDialogCustom asDialog = new AsDialogCustom(context)
                .setTitle(geoPolygon.getPolygonNameFormat(), R.color.primary_text)
                .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("1", R.string.polygon_dialog_zoom, R.color.material_indigo_500);
        if (!geoPolygon.isVisible()) {
            asDialog.addSheetItem("2", R.string.polygon_dialog_show, R.color.material_teal_500);
        } else {
            asDialog.addSheetItem("3", R.string.polygon_dialog_hide, R.color.secondary_text);
        }
        asDialog.addSheetItem("4", R.string.polygon_dialog_rename, R.color.accent)
                .addSheetItem("5", R.string.polygon_dialog_delete, R.color.material_orange_500)
                .setListener((sheetItem, position) -> {
                    // Dispatches on the item id, not on the sheet position, since position shifts
                    // depending on whether show or hide was added.
                    switch (sheetItem.getId()) {
                        case "1"://zoom
                            onDialogZoomPolygon(geoPolygon);
                            break;
                        case "2"://show
                            onDialogShowPolygon(geoPolygon);
                            break;
                        case "3"://hide
                            onDialogHidePolygon(geoPolygon);
                            break;
                        case "4"://rename
                            onDialogRenamePolygon(geoPolygon);
                            break;
                        case "5"://delete
                            onDialogDeletePolygon(geoPolygon, removePosition);
                            break;
                    }
                });
        asDialog.show();
    }

    /**
     * Reuses the shared edit layout with the checkbox hidden, prefilled with the formatted name
     * and the cursor at its end.
     */
    private void onDialogRenamePolygon(final GeoPolygon geoPolygon) {
        View view = View.inflate(context, R.layout.item_layer_edit, null);
        final MaterialEditText txtNameInput = (MaterialEditText) view.findViewById(R.id.txtNameInput);

        txtNameInput.setHint(R.string.polygon_dialog_rename);
        txtNameInput.setFloatingLabelText(context.getString(R.string.polygon_dialog_rename));
        txtNameInput.setText(geoPolygon.getPolygonNameFormat());
        txtNameInput.setSelection(geoPolygon.getPolygonNameFormat().length());
        txtNameInput.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(context));
        view.findViewById(R.id.chbConfirmDelete).setVisibility(View.GONE);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

        new MsDialogCustom().MsBuilder(context, R.color.alert_primary, true, false, view)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(dialog -> {
                    // A blank or all-space name is refused: the field flashes red for 3000 ms,
                    // then goes back to the accent color, and the dialog stays open.
                    if (txtNameInput.getText() != null) {
                        String name = txtNameInput.getText().toString().trim();
                        if (name.length() > 0) {
                            // Compared with the stored name, not the formatted display name, so an
                            // unchanged name skips the save but still closes the dialog.
                            if (!name.equals(geoPolygon.getPolygon_name())) {
                                geoPolygon.setPolygon_name(name);
                                notifyDataSetChanged();
                                // Here the error toast also appears when no controller is set,
                                // unlike show, hide and zoom, which skip saving silently in that
                                // case.
                                if (controlGeoPolygon != null && controlGeoPolygon.save(geoPolygon) != null) {
                                    AppPreferences.dataChanged = true;
                                } else {
                                    Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                            dialog.dismiss();
                        } else {
                            txtNameInput.setPrimaryColor(context.getColor(R.color.material_red_500));
                            txtNameInput.postDelayed(() -> txtNameInput.setPrimaryColor(context.getColor(R.color.accent)), 3000);
                        }
                    }
                    return null;
                })
                .show();
    }

    /**
     * Mirror of the hide path: flag first, then save, then redraw regardless of the save result.
     */
    private void onDialogShowPolygon(final GeoPolygon geoPolygon) {
        geoPolygon.setVisible(true);
        if (controlGeoPolygon != null) {
            if (controlGeoPolygon.saveVisible(geoPolygon) != null) {
                AppPreferences.dataChanged = true;
            } else {
                Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Makes a hidden polygon visible before zooming, but only when a controller can store that
     * change; without one the polygon stays hidden. The listener gets the zoom request in either
     * case.
     */
    private void onDialogZoomPolygon(final GeoPolygon geoPolygon) {
        if (!geoPolygon.isVisible() && controlGeoPolygon != null) {
            geoPolygon.setVisible(true);
            if (controlGeoPolygon.saveVisible(geoPolygon) != null) {
                AppPreferences.dataChanged = true;
            } else {
                Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
            }
            notifyDataSetChanged();
        }
        // The map side receives the polygon's geometry; the adapter does no zooming itself.
        if (polygonAdapterListener != null) {
            polygonAdapterListener.onPolygonItemZoom(geoPolygon.toGeometryData());
        }
    }

    /**
     * Skipped until both the badge and a list exist; for example, a list of 3 polygons shows "3".
     */
    private void onResetBadgerTitle() {
        if (badgerTitle != null && polygons != null) {
            badgerTitle.setText(String.valueOf(polygons.size()));
        }
    }

    @Override
    public int getItemCount() {
        return polygons.size();
    }

    public void setBadgerTitle(BadgerView badgerTitle) {
        this.badgerTitle = badgerTitle;
        onResetBadgerTitle();
    }

    public void setControlGeoPolygon(ControlGeoPolygon controlGeoPolygon) {
        this.controlGeoPolygon = controlGeoPolygon;
    }

    /**
     * Replaces the shared list reference and refreshes the count and all rows.
     */
    public void setPolygons(List<GeoPolygon> polygons) {
        this.polygons = polygons;
        onResetBadgerTitle();
        notifyDataSetChanged();
    }

    public void setRootFrameView(View rootFrameView) {
        this.rootFrameView = rootFrameView;
    }

    /**
     * Applies the same flag to every polygon, writes them with one saveAll call, then flips the
     * flag so calls alternate: the first hides all, the second shows all. The flag flips even when
     * the save fails.
     */
    public void toggleShowOrHideAllPolygon() {
        for (GeoPolygon geoPolygon : polygons) {
            geoPolygon.setVisible(flagShowOrHideAll);
        }
        // Unlike the other save paths, this call does not check whether a controller is set.
        if (controlGeoPolygon.saveAll(polygons)) {
            AppPreferences.dataChanged = true;
        } else {
            Toasty.error(context, context.getString(R.string.gs_dialog_write_error), Toast.LENGTH_LONG).show();
        }
        notifyDataSetChanged();
        flagShowOrHideAll = !flagShowOrHideAll;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderCustom holder, int position) {
        // All binding happens in the holder so its click handlers can reach the adapter's dialogs
        // and fields.
        holder.bindItem(position);
    }

    @NonNull
    @Override
    public ViewHolderCustom onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Fonts are applied once per created view; rebinding only changes text and icons.
        ViewHolderCustom viewHolderCustom = new ViewHolderCustom(
                LayoutInflater.from(context).inflate(R.layout.item_layer_polygon, parent, false));
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(viewHolderCustom.txtPolygonName);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(viewHolderCustom.txtPolygonPerimeter);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(viewHolderCustom.txtPolygonArea);
        global.getFontsUtil().applyTypefaceRobotoCondensedItalic(viewHolderCustom.txtPolygonCreatedTime);
        global.getFontsUtil().applyTypefaceRobotoCondensedItalic(viewHolderCustom.txtPolygonUpdatedTime);
        return viewHolderCustom;
    }

    public void setPolygonAdapterListener(PolygonAdapterListener polygonAdapterListener) {
        this.polygonAdapterListener = polygonAdapterListener;
    }

    private PolygonAdapterListener polygonAdapterListener;

    /**
     * Ids equal the position, so an item's id changes when rows above it are removed or inserted.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Callbacks to the screen hosting the list: zooming the map to a geometry and reacting when
     * the last polygon was deleted.
     */
    public interface PolygonAdapterListener {
        void onPolygonItemZoom(Geometry geometry);

        void onRemoveAllPolygon();
    }

    /**
     * Holds one row's views; an inner class so it can read the adapter's list, icons and
     * controller directly.
     */
    class ViewHolderCustom extends RecyclerView.ViewHolder {
        final View rootView;
        final AppCompatImageView imgPolygonVisible;
        final AppCompatImageView imgPolygonZoom;
        final AppCompatImageView imgPolygonMore;
        final AppCompatTextView txtPolygonName;
        final AppCompatTextView txtPolygonCreatedTime;
        final AppCompatTextView txtPolygonUpdatedTime;
        final AppCompatTextView txtPolygonPerimeter;
        final AppCompatTextView txtPolygonArea;

        ViewHolderCustom(@NonNull View itemView) {
            super(itemView);
            imgPolygonVisible = (AppCompatImageView) itemView.findViewById(R.id.imgPolygonVisible);
            imgPolygonZoom = (AppCompatImageView) itemView.findViewById(R.id.imgPolygonZoom);
            imgPolygonMore = (AppCompatImageView) itemView.findViewById(R.id.imgPolygonMore);
            txtPolygonName = (AppCompatTextView) itemView.findViewById(R.id.txtPolygonName);
            txtPolygonCreatedTime = (AppCompatTextView) itemView.findViewById(R.id.txtPolygonCreatedTime);
            txtPolygonUpdatedTime = (AppCompatTextView) itemView.findViewById(R.id.txtPolygonUpdatedTime);
            txtPolygonPerimeter = (AppCompatTextView) itemView.findViewById(R.id.txtPolygonPerimeter);
            txtPolygonArea = (AppCompatTextView) itemView.findViewById(R.id.txtPolygonArea);
            rootView = itemView.findViewById(R.id.rootView);
        }

        /**
         * Fills the row from polygons.get(position) and sets new click handlers that capture this
         * polygon and position, replacing the ones from any earlier bind of the recycled view.
         */
        void bindItem(final int position) {
            GeoPolygon geoPolygon = polygons.get(position);

            if (geoPolygon.isVisible()) {
                imgPolygonVisible.setImageDrawable(icShow);
                imgPolygonZoom.setImageDrawable(icZoomEnable);
            } else {
                imgPolygonVisible.setImageDrawable(icHide);
                imgPolygonZoom.setImageDrawable(icZoomDisable);
            }

            // Toggles visibility and swaps both icons directly on this row without
            // notifyDataSetChanged, so no other row is redrawn.
            imgPolygonVisible.setOnClickListener(v -> {
                if (geoPolygon.isVisible()) {
                    geoPolygon.setVisible(false);
                    imgPolygonVisible.setImageDrawable(icHide);
                    imgPolygonZoom.setImageDrawable(icZoomDisable);
                } else {
                    geoPolygon.setVisible(true);
                    imgPolygonVisible.setImageDrawable(icShow);
                    imgPolygonZoom.setImageDrawable(icZoomEnable);
                }
                // Zoom stays clickable only while the polygon is visible, matching the enable done
                // at bind time.
                imgPolygonZoom.setEnabled(geoPolygon.isVisible());
                if (controlGeoPolygon != null) {
                    if (controlGeoPolygon.saveVisible(geoPolygon) != null) {
                        AppPreferences.dataChanged = true;
                    } else {
                        // Duration 1 is Toast.LENGTH_LONG.
                        Toasty.error(context, context.getString(R.string.gs_dialog_write_error), 1).show();
                    }
                }
            });
            // Set at every bind because recycled views keep the enabled state of the row they
            // showed before.
            imgPolygonZoom.setEnabled(geoPolygon.isVisible());
            imgPolygonZoom.setOnClickListener(v -> onDialogZoomPolygon(geoPolygon));

            imgPolygonMore.setImageDrawable(icMore);
            // The captured position is later used by delete to choose where a restore reinserts
            // the polygon.
            imgPolygonMore.setOnClickListener(v -> onDialogMorePolygon(geoPolygon, position));

            txtPolygonName.setText(geoPolygon.getPolygonNameFormat());
            txtPolygonCreatedTime.setText(itemView.getContext().getString(R.string.polygon_created_time, geoPolygon.getCreatedDateFormat()));
            txtPolygonUpdatedTime.setText(itemView.getContext().getString(R.string.polygon_updated_time, geoPolygon.getUpdatedDateFormat()));
            // Perimeter and area come from the computed polygon; when it cannot be built, -1 is
            // passed to both formatters instead.
            ComputerPolygon computerPolygon = geoPolygon.toComputerPolygon();
            if (computerPolygon != null) {
                txtPolygonPerimeter.setText(itemView.getContext().getString(R.string.polygon_perimeter, global.formatDistanceUnit(computerPolygon.getPerimeter())));
                txtPolygonArea.setText(itemView.getContext().getString(R.string.polygon_area, global.formatArea(computerPolygon.getArea())));
            } else {
                txtPolygonPerimeter.setText(itemView.getContext().getString(R.string.polygon_perimeter, global.formatDistanceUnit(-1D)));
                txtPolygonArea.setText(itemView.getContext().getString(R.string.polygon_area, global.formatArea(-1D)));
            }

            rootView.setOnClickListener(v -> onDialogMorePolygon(geoPolygon, position));
            // Alternates row backgrounds by parity: positions 0, 2, 4 get ripple_item_1, and 1, 3,
            // 5 get ripple_item_2.
            if (position % 2 == 0) {
                rootView.setBackgroundResource(R.drawable.ripple_item_1);
            } else {
                rootView.setBackgroundResource(R.drawable.ripple_item_2);
            }
        }
    }
}
