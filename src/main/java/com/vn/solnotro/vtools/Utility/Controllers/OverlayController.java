/*
 * Drives a collapsible opacity panel over the map and a bottom sheet of per-layer opacity
 * switches. The open button expands the panel, its close button collapses it, and both update the
 * `isActivated` flag. The two sliders run from 0 to 100 and are divided by 100 to give the opacity
 * handed to the map manager. Any user drag reveals the reset button, which sets both sliders and
 * both opacities back to full and may notify the listener. The settings button builds the bottom
 * sheet on first use; each time it is shown, its switches are loaded from stored booleans and
 * write changes back. `onCheckResume` re-syncs the open button and the base-map row with current
 * state.
 */
package com.vn.solnotro.vtools.Utility.Controllers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.TooltipCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import net.cachapa.expandablelayout.ExpandableLayout;

public class OverlayController {
    private final Context context;
    private final MapViewCustom mapViewCustom;
    private final ExpandableLayout expandLayout;
    /**
     * Set only by the open and close buttons and by setActivated; collapse, expand and the panel's
     * own state changes leave it untouched, so it can differ from isExpanded.
     */
    private boolean isActivated;
    /**
     * Supplies the font helper used to style the bottom sheet built in
     * onInitSheetLayersPreferences.
     */
    private final GeoUtility global;
    /**
     * Not final because onInitSheetLayersPreferences recreates it if it is null.
     */
    private IcDrawableCustom icDrawableCustom;
    private final AppCompatImageView imgOverlayOpen;
    /**
     * Row holding the base-map opacity control; onCheckResume shows or hides it from the stored
     * map base type.
     */
    private final View viewOpacityBasemap;
    private final AppCompatSeekBar seekBarOverlayLayerOpacity, seekBarBaseLayerOpacity;
    private final AppCompatImageView imgOpacityReset;
    /**
     * Created lazily on the first settings tap and reused afterwards; stays null if creation
     * bailed out early.
     */
    private BottomSheetDialog bsLayersPreferences;
    /**
     * Single optional receiver of reset events; null means reset still restores opacity but tells
     * no one.
     */
    private OverlayControllerListener overlayControllerListener;
    //Constructor
    public OverlayController(MapViewCustom mapViewCustom, ExpandableLayout expandLayout, AppCompatImageView imgOverlayOpen) {
        this.mapViewCustom = mapViewCustom;

        this.expandLayout = expandLayout;
        this.context = expandLayout.getContext();
        // Starts the flag from the panel's current expanded state, so a panel already open at
        // construction counts as activated.
        this.isActivated = expandLayout.isExpanded();

        global = new GeoUtility();
        icDrawableCustom = new IcDrawableCustom(this.context);

        this.imgOverlayOpen = imgOverlayOpen;
        this.imgOverlayOpen.setImageDrawable(icDrawableCustom.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_opacity, 35));
        // Expands with animation and marks the controller activated; the button itself is hidden
        // by the expansion listener once the panel is fully expanded.
        this.imgOverlayOpen.setOnClickListener(v -> {
            this.expandLayout.expand(true);
            this.isActivated = true;
        });
        TooltipCompat.setTooltipText(this.imgOverlayOpen, this.context.getString(R.string.action_set_opacity));

        AppCompatImageView imgOverlayClose = expandLayout.findViewById(R.id.imgOpacityClose);
        imgOverlayClose.setImageDrawable(icDrawableCustom.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.secondary_text));
        imgOverlayClose.setOnClickListener(v -> {
            this.expandLayout.collapse(true);
            this.isActivated = false;
        });

        AppCompatImageView imgOpacitySetting = expandLayout.findViewById(R.id.imgOpacitySetting);
        imgOpacitySetting.setImageDrawable(icDrawableCustom.IcActionBarBlue(GoogleMaterial.Icon.gmd_settings));
        imgOpacitySetting.setOnClickListener(v -> {
            // The sheet is built at most once. The second null check is needed because
            // onInitSheetLayersPreferences returns without building anything when the context is
            // null.
            if (bsLayersPreferences == null){
                onInitSheetLayersPreferences();
            }
            if (bsLayersPreferences != null) {
                bsLayersPreferences.show();
            }
        });
        TooltipCompat.setTooltipText(imgOpacitySetting, this.context.getString(R.string.set_opacity_config_layer));

        // Only the two end states change the open button's visibility; while the panel is
        // expanding or collapsing it keeps whatever visibility it had.
        this.expandLayout.setOnExpansionUpdateListener((expansionFraction, state) -> {
            if (state == ExpandableLayout.State.COLLAPSED){
                this.imgOverlayOpen.setVisibility(View.VISIBLE);
            }
            else if (state == ExpandableLayout.State.EXPANDED){
                this.imgOverlayOpen.setVisibility(View.GONE);
            }
        });
        //init seekbars opacity
        seekBarOverlayLayerOpacity = expandLayout.findViewById(R.id.seekBarOverlayLayerOpacity);
        // Range 0 to 100 with full opacity as the start; the progress is set before the listener
        // is attached, so this initial value never reaches the map.
        seekBarOverlayLayerOpacity.setMax(100);
        seekBarOverlayLayerOpacity.setProgress(100);
        seekBarOverlayLayerOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls pass fromUser as false, so only real drags change
                // the map. For example, a drag to 45 applies 45 / 100F = 0.45 to the overlay
                // layers.
                if (fromUser){
                    OverlayController.this.mapViewCustom.getMapManager().applyLayerOpacities(progress / 100F);
                    // imgOpacityReset is assigned further down in the constructor, but this
                    // callback only runs for user drags, which can only happen after construction
                    // completes.
                    if (imgOpacityReset.getVisibility() != View.VISIBLE){
                        imgOpacityReset.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarBaseLayerOpacity = expandLayout.findViewById(R.id.seekBarBaseLayerOpacity);
        seekBarBaseLayerOpacity.setMax(100);
        seekBarBaseLayerOpacity.setProgress(100);
        seekBarBaseLayerOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same scheme as the overlay slider, but the fraction goes to the base layer. A
                // drag to 0 gives 0.0 and a drag to 100 gives 1.0.
                if (fromUser){
                    OverlayController.this.mapViewCustom.getMapManager().setBaseLayerOpacity(progress / 100F);
                    if (imgOpacityReset.getVisibility() != View.VISIBLE){
                        imgOpacityReset.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        imgOpacityReset = expandLayout.findViewById(R.id.imgOpacityReset);
        imgOpacityReset.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_refresh, R.color.green_500));
        // Hidden at first and shown only after a user drag, so it appears only once some opacity
        // has been moved away from the default.
        imgOpacityReset.setVisibility(View.GONE);
        imgOpacityReset.setOnClickListener(v -> {
            imgOpacityReset.setVisibility(View.GONE);

            // These setProgress calls are programmatic, so the slider listeners ignore them; that
            // is why full base opacity and the layer reset are applied explicitly right after.
            seekBarOverlayLayerOpacity.setProgress(100);
            seekBarBaseLayerOpacity.setProgress(100);

            mapViewCustom.getMapManager().setBaseLayerOpacity(1F);
            mapViewCustom.getMapManager().resetLayerOpacities();
            // The listener hears about a reset only if one of these three preference flags is set
            // and a listener has been registered; otherwise the reset stays local to the map
            // manager.
            if (AppPreferences.flagN || AppPreferences.wmsChanged || AppPreferences.tmsLayerChanged){
                if (overlayControllerListener != null){
                    overlayControllerListener.onResetOverlayLayerOpacity();
                }
            }
        });
        TooltipCompat.setTooltipText(imgOpacityReset, this.context.getString(R.string.opt_restore_default));

        viewOpacityBasemap = expandLayout.findViewById(R.id.viewOpacityBasemap);

        // On Android this call also marks the panel clickable, so taps on the panel's background
        // are consumed by it rather than reaching views beneath it.
        expandLayout.setOnClickListener(null);

        // A local instance that shadows the field, used only to apply the regular typeface to
        // every view inside the panel.
        GeoUtility global = new GeoUtility();
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(expandLayout);
    }

    /**
     * Changes only the panel's expansion; isActivated keeps its value, so callers that need both
     * in step must also call setActivated.
     */
    public void collapse(boolean animate){
        expandLayout.collapse(animate);
    }
    public void expand(boolean animate){
        expandLayout.expand(animate);
    }
    /**
     * Reports the flag set by the buttons and setActivated, not the live layout state; use
     * isExpanded for the latter.
     */
    public boolean isActivated(){
        return isActivated;
    }
    public void setActivated(boolean activated){
        this.isActivated = activated;
    }
    public boolean isExpanded(){
        return expandLayout.isExpanded();
    }

    /**
     * Meant to re-sync views with current state, for example after the screen returns. The open
     * button is gone while the panel is expanded and visible otherwise. The base-map opacity row
     * is shown for every stored base type except 8, and a missing value counts as 0, so the row
     * shows.
     */
    public void onCheckResume(){
        if (expandLayout != null && imgOverlayOpen != null){
            if (expandLayout.isExpanded()){
                imgOverlayOpen.setVisibility(View.GONE);
            }
            else {
                imgOverlayOpen.setVisibility(View.VISIBLE);
            }
        }
        if (viewOpacityBasemap != null){
            if (PreferencesManager.getInt("KEY_MAP_BASE_TYPE", 0) != 8){
                viewOpacityBasemap.setVisibility(View.VISIBLE);
            }
            else {
                viewOpacityBasemap.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Moves only the slider. The change is programmatic, so the base-layer opacity and the reset
     * button's visibility stay as they were.
     */
    public void setSeekBarDefaultValueBaseOpacity(){
        seekBarBaseLayerOpacity.setProgress(100);
    }
    /**
     * Moves only the overlay slider; no opacity is applied and the reset button is not hidden.
     */
    public void setSeekBarDefaultValueOverlayOpacity(){
        seekBarOverlayLayerOpacity.setProgress(100);
    }

    /**
     * Walks the view tree depth first. Each SwitchCompat found is checked from its stored
     * preference, with true when nothing is stored, and then gets the shared listener. Other leaf
     * views are skipped, and a switch whose id matches no case keeps its state but still gets the
     * listener.
     */
    private void applySwitchView(View v, CompoundButton.OnCheckedChangeListener listener) {
        if (v == null) return;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                applySwitchView(((ViewGroup)v).getChildAt(i), listener);
            }
        }
        else if(v instanceof SwitchCompat) {
            SwitchCompat switchView = ((SwitchCompat)v);
            // The ids and keys here must match the write side in onInitSheetLayersPreferences one
            // for one; a layer added to only one of the two switches would either never load or
            // never save.
            switch(switchView.getId()) {
                case R.id.swtOpacityContour:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_CONTOUR", true));
                    break;
                case R.id.swtOpacityDgn:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_DGN", true));
                    break;
                case R.id.swtOpacityDxf:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_DXF", true));
                    break;
                case R.id.swtOpacityGeojson:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_GEOJSON", true));
                    break;
                case R.id.swtOpacityGpx:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_GPX", true));
                    break;
                case R.id.swtOpacityGtp:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_GTP", true));
                    break;
                case R.id.swtOpacityKml:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_KML", true));
                    break;
                case R.id.swtOpacityMbtiles:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_MBTILES", true));
                    break;
                case R.id.swtOpacityPhoto:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_PHOTO", true));
                    break;
                case R.id.swtOpacityPoint:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_POINT", true));
                    break;
                case R.id.swtOpacityPolygon:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_POLYGON", true));
                    break;
                case R.id.swtOpacityPolyline:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_POLYLINE", true));
                    break;
                case R.id.swtOpacitySatellite:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_SATELLITE", true));
                    break;
                case R.id.swtOpacityShp:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_SHP", true));
                    break;
                case R.id.swtOpacityTab:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_TAB", true));
                    break;
                case R.id.swtOpacityTms:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_TMS", true));
                    break;
                case R.id.swtOpacityTracklog:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_TRACKLOG", true));
                    break;
                case R.id.swtOpacityWaypoint:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_WAYPOINT", true));
                    break;
                case R.id.swtOpacityWms:
                    switchView.setChecked(PreferencesManager.getBoolean("KEY_PREFERENCES_OPACITY_WMS", true));
                    break;
            }
            // On the first show no listener is attached yet, so loading writes nothing. On later
            // shows the listener from the previous show is still attached, so setChecked writes
            // back the value just read, which leaves the store unchanged.
            switchView.setOnCheckedChangeListener(listener);
        }
    }

    /**
     * Builds the sheet once: it inflates the layout, styles it, sets all icons and wires the
     * switches to preferences. If the context is null it returns before assigning
     * bsLayersPreferences.
     */
    private void onInitSheetLayersPreferences() {
        if (this.context == null) return;
        // Rebuilds the icon helper if it is missing, since every icon below depends on it.
        if (icDrawableCustom == null) icDrawableCustom = new IcDrawableCustom(this.context);

        final View dialogView = View.inflate(this.context, R.layout.bs_layers_opacity, null);

        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(dialogView);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(dialogView.findViewById(R.id.txtBsTitle));

        AppCompatImageView imgTitle = dialogView.findViewById(R.id.imgTitle);
        imgTitle.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_opacity));

        AppCompatImageView imgClose = dialogView.findViewById(R.id.imgClose);
        imgClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
        // bsLayersPreferences is assigned later in this method, but a tap can only occur after the
        // sheet is shown, by which time the field is set.
        imgClose.setOnClickListener(v -> bsLayersPreferences.dismiss());

        AppCompatImageView imgLayerPhoto = dialogView.findViewById(R.id.imgLayerPhoto);
        imgLayerPhoto.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon2.cmd_google_photos, R.color.material_purple_500));

        AppCompatImageView imgLayerWaypoint = dialogView.findViewById(R.id.imgLayerWaypoint);
        imgLayerWaypoint.setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon2.cmd_flag_variant));

        AppCompatImageView imgLayerPoint = dialogView.findViewById(R.id.imgLayerPoint);
        imgLayerPoint.setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_marker));

        AppCompatImageView imgLayerPolyline = dialogView.findViewById(R.id.imgLayerPolyline);
        imgLayerPolyline.setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_chart_line_variant));

        AppCompatImageView imgLayerPolygon = dialogView.findViewById(R.id.imgLayerPolygon);
        imgLayerPolygon.setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_pentagon_outline));

        AppCompatImageView imgLayerTracklog = dialogView.findViewById(R.id.imgLayerTracklog);
        imgLayerTracklog.setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_run_fast));

        AppCompatImageView imgLayerContour = dialogView.findViewById(R.id.imgLayerContour);
        imgLayerContour.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon2.cmd_fingerprint, R.color.material_orange_500));

        AppCompatImageView imgLayerGtp = dialogView.findViewById(R.id.imgLayerGtp);
        imgLayerGtp.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon2.cmd_hexagon_multiple, R.color.green_500));

        AppCompatImageView imgLayerTab = dialogView.findViewById(R.id.imgLayerTab);
        imgLayerTab.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_text_box_multiple_outline, R.color.green_500));

        AppCompatImageView imgLayerShp = dialogView.findViewById(R.id.imgLayerShp);
        imgLayerShp.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_text_box_multiple, R.color.green_500));

        AppCompatImageView imgLayerDgn = dialogView.findViewById(R.id.imgLayerDgn);
        imgLayerDgn.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_text_box_outline, R.color.green_500));

        AppCompatImageView imgLayerDxf = dialogView.findViewById(R.id.imgLayerDxf);
        imgLayerDxf.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_text_box, R.color.green_500));

        AppCompatImageView imgLayerGpx = dialogView.findViewById(R.id.imgLayerGpx);
        imgLayerGpx.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_xml, R.color.green_500));

        AppCompatImageView imgLayerKml = dialogView.findViewById(R.id.imgLayerKml);
        imgLayerKml.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_xml, R.color.green_500));

        AppCompatImageView imgLayerGeojson = dialogView.findViewById(R.id.imgLayerGeojson);
        imgLayerGeojson.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon.cmd_code_json, R.color.green_500));

        AppCompatImageView imgLayerMbtiles = dialogView.findViewById(R.id.imgLayerMbtiles);
        imgLayerMbtiles.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_map, R.color.green_500));

        AppCompatImageView imgLayerSatellite = dialogView.findViewById(R.id.imgLayerSatellite);
        imgLayerSatellite.setImageDrawable(icDrawableCustom.IcActionBar(GoogleMaterial.Icon.gmd_satellite, R.color.material_aqua_500));

        AppCompatImageView imgLayerTms = dialogView.findViewById(R.id.imgLayerTms);
        imgLayerTms.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_wan, R.color.material_aqua_500));

        AppCompatImageView imgLayerWms = dialogView.findViewById(R.id.imgLayerWms);
        imgLayerWms.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_wan, R.color.material_aqua_500));

        // One listener shared by every switch: it stores the new checked state under the key that
        // matches the switch id, so each toggle is saved at once with no separate save step.
        CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> {
            switch(buttonView.getId()) {
                case R.id.swtOpacityContour:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_CONTOUR", isChecked);
                    break;
                case R.id.swtOpacityDgn:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_DGN", isChecked);
                    break;
                case R.id.swtOpacityDxf:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_DXF", isChecked);
                    break;
                case R.id.swtOpacityGeojson:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_GEOJSON", isChecked);
                    break;
                case R.id.swtOpacityGpx:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_GPX", isChecked);
                    break;
                case R.id.swtOpacityGtp:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_GTP", isChecked);
                    break;
                case R.id.swtOpacityKml:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_KML", isChecked);
                    break;
                case R.id.swtOpacityMbtiles:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_MBTILES", isChecked);
                    break;
                case R.id.swtOpacityPhoto:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_PHOTO", isChecked);
                    break;
                case R.id.swtOpacityPoint:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_POINT", isChecked);
                    break;
                case R.id.swtOpacityPolygon:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_POLYGON", isChecked);
                    break;
                case R.id.swtOpacityPolyline:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_POLYLINE", isChecked);
                    break;
                case R.id.swtOpacitySatellite:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_SATELLITE", isChecked);
                    break;
                case R.id.swtOpacityShp:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_SHP", isChecked);
                    break;
                case R.id.swtOpacityTab:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_TAB", isChecked);
                    break;
                case R.id.swtOpacityTms:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_TMS", isChecked);
                    break;
                case R.id.swtOpacityTracklog:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_TRACKLOG", isChecked);
                    break;
                case R.id.swtOpacityWaypoint:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_WAYPOINT", isChecked);
                    break;
                case R.id.swtOpacityWms:
                    PreferencesManager.putBoolean("KEY_PREFERENCES_OPACITY_WMS", isChecked);
                    break;
            }
        };

        // The sheet can be dismissed by touching outside it. It is kept in the field and shown
        // again on later settings taps without rebuilding.
        this.bsLayersPreferences = new BottomSheetDialog(this.context);
        bsLayersPreferences.setContentView(dialogView);
        bsLayersPreferences.setCanceledOnTouchOutside(true);
        bsLayersPreferences.setOnShowListener(dialog -> {
            // Runs on every show. The peek height is set to the content's measured height and the
            // state to collapsed, which is the peek state, so the whole sheet is visible when it
            // opens.
            bsLayersPreferences.getBehavior().setPeekHeight(dialogView.getHeight());
            bsLayersPreferences.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
            // Switches are re-read from preferences on each show, so values changed elsewhere
            // since the last show are reflected.
            applySwitchView(dialogView, listener);
        });
    }

    //region Listener
    public void setOverlayControllerListener(OverlayControllerListener listener) {
        // Replaces any earlier listener; passing null turns reset notification off.
        this.overlayControllerListener = listener;
    }
    /**
     * Callback fired by the reset button after both opacities are restored, and only when one of
     * the three preference flags checked there is set.
     */
    public interface OverlayControllerListener {
        void onResetOverlayLayerOpacity();
    }
    //endregion
}
