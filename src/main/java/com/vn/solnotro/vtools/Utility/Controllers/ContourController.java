/*
 * Drives a collapsible panel for a contour tile layer. It has a visibility switch, an opacity
 * slider that is enabled only while the switch is on, a reset button, a close button and a button
 * that opens the offline screen. The constructor wires every view; the layer and the listener
 * arrive later through setters. Switch changes are passed to ContourControllerListener, which
 * decides how to show or hide the layer. isActivated is cleared only by the close button and is
 * otherwise changed through setActivated.
 */
package com.vn.solnotro.vtools.Utility.Controllers;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.TooltipCompat;

import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.rm.rmswitch.RMSwitch;
import com.vn.solnotro.vtools.Activity_Offline;
import com.vn.solnotro.vtools.Layer.Contour.ContourTileLayerCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import net.cachapa.expandablelayout.ExpandableLayout;

public class ContourController {

    private final ExpandableLayout expandLayout;
    private final AppCompatSeekBar seekBarContourLayerOpacity;
    private final AppCompatImageView imgContourReset;

    private ContourControllerListener contourControllerListener;
    private ContourTileLayerCustom contourTileLayer;
    private boolean isActivated;
    /**
     * Kept so that the offline button can start an activity after construction.
     */
    private final Context context;

    public ContourController(ExpandableLayout expandLayout) {
        this.expandLayout = expandLayout;
        isActivated = expandLayout.isExpanded();
        context = expandLayout.getContext();

        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(context);

        AppCompatImageView imgContourTitle = expandLayout.findViewById(R.id.imgContourTitle);
        imgContourTitle.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon2.cmd_fingerprint, R.color.material_orange_500));

        AppCompatImageView imgContourClose = expandLayout.findViewById(R.id.imgContourClose);
        imgContourClose.setImageDrawable(icDrawableCustom.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.secondary_text));
        imgContourClose.setOnClickListener(view -> {
            this.expandLayout.collapse(true);
            isActivated = false;
        });

        AppCompatImageView imgContourOffline = expandLayout.findViewById(R.id.imgContourOffline);
        imgContourOffline.setImageDrawable(icDrawableCustom.IcActionBarBlue(GoogleMaterial.Icon.gmd_cloud_download));
        // Starts Activity_Offline from the context of the panel's layout.
        imgContourOffline.setOnClickListener(view -> {
            // Open Activity Offline
            context.startActivity(new Intent(context, Activity_Offline.class));
        });

        seekBarContourLayerOpacity = expandLayout.findViewById(R.id.seekBarContourLayerOpacity);
        // Starts disabled and becomes usable only once the visibility switch is turned on.
        seekBarContourLayerOpacity.setEnabled(false);
        // Range 0..100 maps to layer opacity 0..1; it starts at full opacity.
        seekBarContourLayerOpacity.setMax(100);
        seekBarContourLayerOpacity.setProgress(100);
        seekBarContourLayerOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Applies only to user drags while a layer is set: for example, progress 25
                // becomes opacity 0.25f.
                if (fromUser && contourTileLayer != null) {
                    contourTileLayer.setOpacity((float) progress / 100);

                    // The reset button appears on the first user change and stays visible until it
                    // is pressed.
                    if (imgContourReset.getVisibility() != View.VISIBLE) {
                        imgContourReset.setVisibility(View.VISIBLE);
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

        // The slider listener reads this field only when it fires, which is after this assignment.
        imgContourReset = expandLayout.findViewById(R.id.imgContourReset);
        imgContourReset.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_refresh, R.color.green_500));
        imgContourReset.setVisibility(View.GONE);
        imgContourReset.setOnClickListener(view -> {
            imgContourReset.setVisibility(View.GONE);
            // This programmatic change is not fromUser, so the listener ignores it; opacity is set
            // directly below.
            seekBarContourLayerOpacity.setProgress(100);

            if (contourTileLayer != null) {
                contourTileLayer.setOpacity(1f);
            }
        });
        TooltipCompat.setTooltipText(imgContourReset, context.getString(R.string.opt_restore_default));

        RMSwitch swtContourLayerOnOff = expandLayout.findViewById(R.id.swtContourLayerOnOff);
        swtContourLayerOnOff.setSwitchToggleCheckedDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_eye));
        swtContourLayerOnOff.setSwitchToggleNotCheckedDrawable(icDrawableCustom.IcActionBar(MaterialDesignIconic.Icon.gmi_eye_off, R.color.secondary_text));
        // Enables or disables the slider before calling the listener, so the listener receives a
        // slider whose enabled state already matches isChecked. Without a listener, the switch
        // only toggles the slider.
        swtContourLayerOnOff.addSwitchObserver((switchView, isChecked) -> {
            seekBarContourLayerOpacity.setEnabled(isChecked);

            if (contourControllerListener != null) {
                contourControllerListener.onChangeContourLayerVisible(isChecked, switchView, seekBarContourLayerOpacity);
            }
        });

        // A null listener still makes the panel clickable, so taps on its background are used up
        // here instead of reaching the views behind it.
        expandLayout.setOnClickListener(null);

        GeoUtility geoUtility = new GeoUtility();
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(expandLayout);
        // The title text is set in bold after the regular typeface has been applied to the whole
        // panel.
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedBold(expandLayout.findViewById(R.id.txtBsTitle));
    }

    public void collapse(boolean animate) {
        expandLayout.collapse(animate);
    }

    public void expand(boolean animate) {
        expandLayout.expand(animate);
    }

    public boolean isActivated() {
        return isActivated;
    }

    public boolean isExpanded() {
        return expandLayout.isExpanded();
    }

    public void setActivated(boolean activated) {
        isActivated = activated;
    }

    public void setContourControllerListener(ContourControllerListener contourControllerListener) {
        this.contourControllerListener = contourControllerListener;
    }

    /**
     * Until this is set, the slider and reset button don't change any layer.
     */
    public void setContourTileLayer(ContourTileLayerCustom contourTileLayer) {
        this.contourTileLayer = contourTileLayer;
    }

    /**
     * Implemented by the owner to show or hide the contour layer when the switch changes. The
     * callback also receives the switch and the slider, so the implementation can adjust them.
     */
    public interface ContourControllerListener {

        void onChangeContourLayerVisible(boolean visible, RMSwitch swtContourLayerOnOff, AppCompatSeekBar seekBarContourLayerOpacity);

    }

}
