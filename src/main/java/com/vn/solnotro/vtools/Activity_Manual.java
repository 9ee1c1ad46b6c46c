/*
 * Collects an ordered list of coordinates for one new polyline or polygon and turns it into a
 * geometry for the input screen. Points arrive in three ways: the convert dialog appends one
 * point, the input dialog replaces the whole list, and a sticky LatLngsBus event replaces the list
 * as well. All three feed the CoordinateAdapter list, which the EditRecyclerView shows and lets
 * the user edit. On done, the geometry type is read from the launching intent and the point count
 * is checked against it. The points are then combined with the stored form data, posted as a
 * sticky GeoInputBus, and Activity_Input is started. projLast carries the last chosen projection
 * into the next dialog, and the remove-all and editor buttons are shown only while the list holds
 * points.
 */
package com.vn.solnotro.vtools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.github.clans.fab.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.southernbox.editmode.EditAdapter;
import com.southernbox.editmode.EditLayout;
import com.southernbox.editmode.EditRecyclerView;
import com.southernbox.editmode.EditViewHolder;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoForm;
import com.vn.solnotro.vtools.Database.Models.GeoForm;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateConvert;
import com.vn.solnotro.vtools.Fragment.Dialog.CoordinateInput;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Message.GeoInputBus;
import com.vn.solnotro.vtools.Utility.Message.LatLngsBus;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers itself as the listener of both coordinate dialogs in onCreate, so their results come
 * back through onCoordinateConvertFinished and onCoordinateInputFinished.
 */
public class Activity_Manual extends AppCompatActivity implements
        View.OnClickListener,
        CoordinateConvert.CoordinateConvertListener,
        CoordinateInput.CoordinateInputListener {

    // =========================================Private Variables=========================================

    private EventBus eventBus;

    /**
     * Supplies the font helpers used on every inflated view and the current projection that seeds
     * projLast.
     */
    private GeoUtility global;

    /**
     * Projection used by the latest dialog result, starting from the current projection; it is
     * handed to each dialog before it is shown so the user keeps the same coordinate system
     * between entries.
     */
    private ProjItem projLast;

    /**
     * Created once in onCreate and shown again on every add click, so its initial projection must
     * be refreshed before each show.
     */
    private CoordinateConvert coordinateConvert;

    /**
     * Reused in the same way as coordinateConvert, but its result replaces the list instead of
     * appending to it.
     */
    private CoordinateInput coordinateInput;

    /**
     * Shown on the editor button while the list is not in edit mode; swapped with icSave when the
     * mode toggles.
     */
    private IconicsDrawable icEdit;

    /**
     * Shown on the editor button while edit mode is on, with a white tint so it stands out on the
     * transparent accent background.
     */
    private IconicsDrawable icSave;

    /**
     * Kept INVISIBLE rather than GONE, so the layout keeps its slot even while the list is empty
     * and edit mode is off.
     */
    private FloatingActionButton fabCoordinateEditor;

    /**
     * GONE whenever the list is empty; it becomes visible again each time points are added.
     */
    private AppCompatImageView imgRemoveAll;

    /**
     * Holds the only copy of the working coordinate list; the done, exit and remove-all paths all
     * read its size.
     */
    private CoordinateAdapter coordinateAdapter;

    // ==========================================Public Constant==========================================

    public static final String GEOTYPE_POLYLINE = "GEOTYPE_POLYLINE";
    /**
     * Accepted values of the REQUEST_KEY_GEOSURVEY_TYPE extra; onDone chooses the geometry to
     * build by matching against them.
     */
    public static final String GEOTYPE_POLYGON = "GEOTYPE_POLYGON";
    /**
     * Extra key the caller must set on the launching intent; if it is missing, the empty default
     * matches no case and only an error toast is shown.
     */
    public static final String REQUEST_KEY_GEOSURVEY_TYPE = "REQUEST_KEY_GEOSURVEY_TYPE";

    // =========================================Public Overrides=========================================

    @Override
    public void onBackPressed() {
        // Sends the hardware back key through the same discard confirmation as the toolbar back
        // icon, so a non-empty list is never dropped silently.
        onExit();
    }

    /**
     * Bind action click listener..
     *
     * @param view The view click event.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBack:
                onExit();
                break;
            case R.id.imgDone:
                onConfirmDone();
                break;
            case R.id.imgRemoveAll:
                onConfirmRemoveAll();
                break;
            case R.id.fabAddCoordinate:
                // The convert dialog instance is reused, so the last-used projection is pushed in
                // before every show.
                this.coordinateConvert.setProjInit(this.projLast);
                this.coordinateConvert.show(getSupportFragmentManager(), CoordinateConvert.class.getSimpleName());
                break;
            case R.id.fabCoordinateEditor: {
                // Toggles edit mode and keeps the icon and background color in step with it.
                if (this.coordinateAdapter.isEdit()) {
                    this.coordinateAdapter.setEdit(false);
                    this.fabCoordinateEditor.setImageDrawable(this.icEdit);
                    this.fabCoordinateEditor.setColorNormalResId(R.color.fab_location_bg);
                    // After edit mode ends with every row deleted, the button is hidden; while
                    // edit mode is on it stays visible so the user can leave the mode.
                    if (this.coordinateAdapter.getItemCount() == 0) this.fabCoordinateEditor.setVisibility(View.INVISIBLE);
                } else {
                    this.coordinateAdapter.setEdit(true);
                    this.fabCoordinateEditor.setImageDrawable(this.icSave);
                    this.fabCoordinateEditor.setColorNormalResId(R.color.accent_transparent);
                }
                break;
            }
            case R.id.fabInputCoordinate: {
                // The sheet item ids "1" and "2" are the keys the listener below switches on.
                new AsDialogCustom(this)
                        .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("1", R.string.fnd_coodinate_menu_manual_input, R.color.accent)
                        .addSheetItem("2", getString(R.string.fnd_coodinate_menu_file_input), R.color.material_aqua_500)
                        .setListener((item, position) -> {
                            switch (item.getId()) {
                                case "1":
                                    // Preselects the last-used projection for bulk input, in the
                                    // same way as the single-point dialog.
                                    this.coordinateInput.setProjInit(this.projLast);
                                    this.coordinateInput.show(getSupportFragmentManager(), CoordinateInput.class.getSimpleName());
                                    break;
                                case "2":
                                    // Opens the import screen with KEY_MANUAL_INPUT set;
                                    // coordinates delivered back as a sticky LatLngsBus are picked
                                    // up by onLatLngsBusBus once this activity registers again.
                                    Intent importIntent = new Intent(Activity_Manual.this, Activity_Import.class);
                                    importIntent.putExtra("KEY_MANUAL_INPUT", true);
                                    startActivity(importIntent);
                                    break;
                            }
                        })
                        .show();
                break;
            }
        }
    }

    // ========================================Interface Override========================================

    /**
     * Add coordinate to adapter..
     *
     * @param latLng     LatLng object converted.
     * @param projActive The coordinate projection active.
     */
    @Override
    public void onCoordinateConvertFinished(LatLng latLng, ProjItem projActive) {
        // Appends one converted point, remembers its projection for the next entry, and reveals
        // the list controls.
        if (this.coordinateAdapter != null) {
            this.projLast = projActive;
            this.coordinateAdapter.addCoordinate(latLng);
            this.fabCoordinateEditor.setVisibility(View.VISIBLE);
            this.imgRemoveAll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the single-point callback, this clears the list first, so a bulk input replaces every
     * existing point.
     */
    @Override
    public void onCoordinateInputFinished(List<LatLng> latLngList, ProjItem projActive) {
        if (this.coordinateAdapter != null) {
            this.projLast = projActive;
            this.coordinateAdapter.clearCoordinates();
            this.coordinateAdapter.addCoordinates(latLngList);
            this.fabCoordinateEditor.setVisibility(View.VISIBLE);
            this.imgRemoveAll.setVisibility(View.VISIBLE);
        }
    }

    // =========================================Controller================================================

    /**
     * Overrides onCreate event..
     *
     * @param savedInstanceState A mapping from String keys to various Parcelable values.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);

        // Only the field is set here; registration happens in onStart and is undone in onStop.
        this.eventBus = EventBus.getDefault();

        this.global = new GeoUtility();

        this.global.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));

        IcDrawableCustom icCustom = new IcDrawableCustom(this);

        // Both icons are built once, so the editor button can switch between them without
        // rebuilding drawables.
        this.icEdit = icCustom.IcSizeDp(CommunityMaterial.Icon3.cmd_square_edit_outline, R.color.material_red_500, 18);
        this.icSave = icCustom.IcSizeDpWhite(CommunityMaterial.Icon.cmd_checkbox_marked_outline, 18);

        AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        imgBack.setImageDrawable(icCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        TooltipCompat.setTooltipText(imgBack, this.getString(R.string.tooltip_back));

        AppCompatImageView imgDone = findViewById(R.id.imgDone);
        imgDone.setOnClickListener(this);
        imgDone.setImageDrawable(icCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_done));
        TooltipCompat.setTooltipText(imgDone, this.getString(R.string.tooltip_save));

        this.imgRemoveAll = findViewById(R.id.imgRemoveAll);
        this.imgRemoveAll.setOnClickListener(this);
        this.imgRemoveAll.setImageDrawable(icCustom.IcActionBar(CommunityMaterial.Icon.cmd_delete_forever, R.color.yellow_500));
        // Starts hidden because the adapter begins with an empty list.
        this.imgRemoveAll.setVisibility(View.GONE);
        TooltipCompat.setTooltipText(this.imgRemoveAll, this.getString(R.string.tooltip_remove));

        FloatingActionButton fabAdd = findViewById(R.id.fabAddCoordinate);
        fabAdd.setImageDrawable(icCustom.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_map_marker_plus, 18));
        fabAdd.setOnClickListener(this);

        FloatingActionButton fabInput = findViewById(R.id.fabInputCoordinate);
        fabInput.setImageDrawable(icCustom.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_playlist_plus, 18));
        fabInput.setOnClickListener(this);

        this.fabCoordinateEditor = findViewById(R.id.fabCoordinateEditor);
        this.fabCoordinateEditor.setOnClickListener(this);
        this.fabCoordinateEditor.setImageDrawable(this.icEdit);
        // Hidden for the same reason as imgRemoveAll; it becomes visible with the first added
        // point.
        this.fabCoordinateEditor.setVisibility(View.INVISIBLE);

        // Must be set before the dialogs below receive it as their initial projection.
        this.projLast = this.global.getCurrentProjection();

        this.coordinateConvert = new CoordinateConvert();
        this.coordinateConvert.setProjInit(this.projLast);
        this.coordinateConvert.setCoordinateConvertListener(this);

        this.coordinateInput = new CoordinateInput();
        this.coordinateInput.setProjInit(this.projLast);
        this.coordinateInput.setCoordinateInputListener(this);

        // Starts with an empty mutable list; the add methods write into the adapter's list.
        this.coordinateAdapter = new CoordinateAdapter(this, new ArrayList<LatLng>());

        EditRecyclerView recyclerView = findViewById(R.id.lvCoordinate);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(this.coordinateAdapter);
        // Snaps list scrolling to rows.
        new SnapUtil().attachToRecyclerView(recyclerView);
    }

    /**
     * Register eventBus EventBus.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // On registration, EventBus delivers any pending sticky LatLngsBus right away, which is
        // how imported points reach the list after returning from the import screen.
        this.eventBus.register(this);
    }

    /**
     * Unregister EventBus.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here stops events from reaching the activity while it is not visible.
        this.eventBus.unregister(this);
    }

    // ========================================Private Function=========================================

    private void onConfirmDone() {
        // An empty list skips the confirmation and goes straight to onDone, which then shows a
        // point-count warning or a geometry-type error instead of saving.
        if (this.coordinateAdapter.getList().size() == 0) {
            onDone();
        } else {
            new MsDialogCustom()
                    .MsBuilder(this, R.string.confirm_title, R.string.geo_input_save_confirm, R.color.alert_success)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        dialog.dismiss();
                        onDone();
                        return null;
                    })
                    .show();
        }
    }

    /**
     * A function that confirm remove all coordinates..
     */
    private void onConfirmRemoveAll() {
        if (this.coordinateAdapter != null && this.coordinateAdapter.getList().size() != 0) {
            new MsDialogCustom()
                    .MsBuilder(this, R.string.confirm_title, R.string.fnd_remove_all_confirm_msg, R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        dialog.dismiss();
                        // Checked again because the dialog callback runs later, after the user
                        // presses accept.
                        if (this.coordinateAdapter != null) {
                            this.coordinateAdapter.clearCoordinates();
                            this.imgRemoveAll.setVisibility(View.GONE);
                            // Resets both controls to their empty-list state, the same state
                            // onCreate sets up.
                            this.fabCoordinateEditor.setVisibility(View.INVISIBLE);
                        }
                        return null;
                    })
                    .show();
        }
    }

    private void onDone() {
        // If there are no extras at all, nothing happens and the screen stays open.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            List<LatLng> coordinates = this.coordinateAdapter.getList();
            String geoType = extras.getString(REQUEST_KEY_GEOSURVEY_TYPE, "");
            switch (geoType) {
                case GEOTYPE_POLYLINE:
                    // A polyline needs at least two points; with fewer, a warning is shown and the
                    // list is kept for more entry.
                    if (coordinates.size() < 2) {
                        Toasty.warning(this, getString(R.string.manual_init_error_polyline), Toast.LENGTH_LONG).show();
                    } else {
                        ControlGeoForm mControlForm = new ControlGeoForm();
                        // Without a stored polyline form, nothing is posted and the user stays on
                        // this screen with an error toast.
                        GeoForm geoForm = mControlForm.getFormPolyline();
                        if (geoForm != null) {
                            GeoPolyline geoPolyline = new GeoPolyline();
                            geoPolyline.setPolyline_data(coordinates);
                            geoPolyline.setPolyline_form(geoForm.getFormData());
                            // Posted as sticky so that Activity_Input can still receive it after
                            // it starts, even though it registers after this call.
                            eventBus.postSticky(new GeoInputBus(geoPolyline));
                            Intent intentInput = new Intent(this, Activity_Input.class);
                            startActivity(intentInput);
                            // Finishing here means pressing back from the input screen does not
                            // return to this list.
                            finish();
                        } else {
                            Toasty.error(this, getString(R.string.manual_init_error_form), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case GEOTYPE_POLYGON:
                    // A polygon needs at least three distinct points before the ring is closed.
                    if (coordinates.size() < 3) {
                        Toasty.warning(this, getString(R.string.manual_init_error_polygon), Toast.LENGTH_LONG).show();
                    } else {
                        // Close the ring by repeating the first vertex.
                        coordinates = new ArrayList<>(coordinates);
                        // The copy made just above keeps the closing point out of the adapter's
                        // list, so the shown rows stay unchanged; for example A, B, C becomes A,
                        // B, C, A, with four entries.
                        coordinates.add(coordinates.get(0));
                        ControlGeoForm mControlForm = new ControlGeoForm();
                        GeoForm geoForm = mControlForm.getFormPolygon();
                        if (geoForm != null) {
                            GeoPolygon geoPolygon = new GeoPolygon();
                            geoPolygon.setPolygon_data(coordinates);
                            geoPolygon.setPolygon_form(geoForm.getFormData());
                            eventBus.postSticky(new GeoInputBus(geoPolygon));
                            Intent intentInput = new Intent(this, Activity_Input.class);
                            startActivity(intentInput);
                            finish();
                        } else {
                            Toasty.error(this, getString(R.string.manual_init_error_form), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    // Reached for any geometry type other than the two constants, including the
                    // empty default.
                    Toasty.error(this, getString(R.string.manual_init_error_geotype), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onExit() {
        // Nothing to lose, so the activity closes without asking.
        if (this.coordinateAdapter.getList().size() == 0) {
            finish();
        } else {
            // The dialog body carries a checkbox the user must tick to confirm the discard.
            View view = View.inflate(this, R.layout.item_dialog_confirm, null);
            AppCompatCheckBox chb = view.findViewById(R.id.chbConfirm);
            chb.setText(R.string.geo_input_discard_confirm);
            this.global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
            new MsDialogCustom()
                    .MsBuilder(this, R.string.confirm_title, R.string.geo_input_discard_msg, R.color.alert_warning, true, false, view)
                    .setNegativeText(R.string.btn_cancel)
                    .onNegative(dialog -> {
                        dialog.dismiss();
                        return null;
                    })
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        // Accept only finishes the activity when the checkbox is ticked; otherwise
                        // this handler neither dismisses the dialog nor finishes.
                        if (chb.isChecked()) {
                            dialog.dismiss();
                            finish();
                        }
                        return null;
                    }).show();
        }
    }

    // =========================================Event Bus==========================================

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLatLngsBusBus(LatLngsBus latLngsBus) {
        // Null or empty payloads leave the current list untouched.
        if (latLngsBus != null && latLngsBus.getLatLngList() != null && latLngsBus.getLatLngList().size() > 0) {
            if (this.coordinateAdapter != null) {
                this.coordinateAdapter.clearCoordinates();
                // Copies the event's list into the adapter so later edits here do not write into
                // the event's list.
                this.coordinateAdapter.addCoordinates(new ArrayList<>(latLngsBus.getLatLngList()));
                this.fabCoordinateEditor.setVisibility(View.VISIBLE);
                this.imgRemoveAll.setVisibility(View.VISIBLE);
            }
        }
        // Removed in every case, even when ignored, so the same sticky event is not delivered
        // again on the next onStart.
        eventBus.removeStickyEvent(LatLngsBus.class);
    }

    // ========================================Coordinate Adapter Class=========================================

    class CoordinateAdapter extends EditAdapter<LatLng> {

        /**
         * Row icons are built once per adapter and shared by every bound row, instead of being
         * rebuilt on each bind.
         */
        private final IconicsDrawable iconDelete;

        private final IconicsDrawable iconDrag;

        private final IconicsDrawable iconMarker;

        CoordinateAdapter(Context context, List<LatLng> data) {
            super(context, data);
            IcDrawableCustom icCustom = new IcDrawableCustom(context);
            this.iconDelete = icCustom.IcSizeDp(CommunityMaterial.Icon3.cmd_minus_circle, R.color.material_red_500, 22);
            this.iconDrag = icCustom.IcSizeDpBlue(CommunityMaterial.Icon.cmd_drag_vertical, 22);
            this.iconMarker = icCustom.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_map_marker_outline, 20);
        }

        @Override
        public void onBindEditViewHolder(EditViewHolder editViewHolder, int position) {
            // The cast holds because onCreateEditViewHolder only ever returns
            // CoordinateViewHolder.
            CoordinateViewHolder holder = (CoordinateViewHolder) editViewHolder;
            holder.bindItem(position);
        }

        @Override
        public EditViewHolder onCreateEditViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(this.mContext).inflate(R.layout.item_coordinate, parent, false);
            // Fonts are applied once when the row is inflated, not on every bind, since recycled
            // rows keep them.
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtFieldDeleteText));
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(view.findViewById(R.id.txtFieldId));
            return new CoordinateViewHolder(view);
        }

        /**
         * A null point is ignored; otherwise the whole list is refreshed, not just the new row.
         */
        void addCoordinate(LatLng latLng) {
            if (latLng != null) {
                mList.add(latLng);
                notifyDataSetChanged();
            }
        }

        /**
         * A null list is ignored; the points are appended in order after any existing ones.
         */
        void addCoordinates(List<LatLng> coordinates) {
            if (coordinates != null) {
                mList.addAll(coordinates);
                notifyDataSetChanged();
            }
        }

        /**
         * Used before bulk replacement and by remove-all; it also triggers a full refresh.
         */
        void clearCoordinates() {
            mList.clear();
            notifyDataSetChanged();
        }

        class CoordinateViewHolder extends EditViewHolder {

            final AppCompatTextView nameText;

            final AppCompatTextView aliasText;

            final AppCompatTextView idText;

            final AppCompatImageView typeIcon;

            final AppCompatImageView deleteIcon;

            final AppCompatImageView dragIcon;

            CoordinateViewHolder(View itemView) {
                super(itemView);
                this.nameText = itemView.findViewById(R.id.txtFieldName);
                this.aliasText = itemView.findViewById(R.id.txtFieldAlias);
                this.idText = itemView.findViewById(R.id.txtFieldId);
                this.typeIcon = itemView.findViewById(R.id.imgFieldType);
                this.deleteIcon = itemView.findViewById(R.id.imgFieldDelete);
                this.dragIcon = itemView.findViewById(R.id.imgFieldDrag);
            }

            @SuppressLint("SetTextI18n")
            void bindItem(int position) {
                // The row number is 1-based, so position 0 shows "#1", and the name line shows
                // latitude and longitude separated by a comma.
                LatLng latLng = mList.get(position);
                this.idText.setText("#" + (position + 1));
                this.nameText.setText(latLng.getLat() + ", " + latLng.getLng());
                // Elevation is passed to the string resource with a " (m)" suffix added, for
                // example "12.5 (m)".
                this.aliasText.setText(getString(R.string.prj_elevation, latLng.getAlt() + " (m)"));
                this.typeIcon.setImageDrawable(iconMarker);
                this.deleteIcon.setImageDrawable(iconDelete);
                this.dragIcon.setImageDrawable(iconDrag);
            }

            /**
             * These overrides give the edit-mode base class the row's child views by id: the
             * pre-delete and delete areas, the edit layout, the sort handle and the content view.
             */
            @Override
            public View setPreDelete(View view) {
                return view.findViewById(R.id.fl_pre_delete);
            }

            @Override
            public View setDelete(View view) {
                return view.findViewById(R.id.fl_delete);
            }

            @Override
            public EditLayout setEditLayout(View view) {
                return view.findViewById(R.id.edit_layout);
            }

            @Override
            public View setSort(View view) {
                return view.findViewById(R.id.fl_sort);
            }

            @Override
            public View setContent(View view) {
                return view.findViewById(R.id.txtFieldName);
            }

        }

    }

}
