/*
 * Drives a collapsible panel for comparing two satellite tile layers. It has an opacity slider and
 * a date label for each layer, plus reset, close and settings buttons; settings opens a bottom
 * sheet. The constructor looks up every child view and wires its listeners. The layers, the bottom
 * sheet and the date texts arrive later through setters, and until they are set the sliders and
 * the settings button do nothing. isActivated records whether the panel is meant to be in use: the
 * panel's own close and settings buttons clear it, but outside collapse or expand calls leave it
 * unchanged.
 */
package com.vn.solnotro.vtools.Utility.Controllers;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.vn.solnotro.vtools.Layer.Satellite.SatelliteTileLayerCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import net.cachapa.expandablelayout.ExpandableLayout;

public class CompareController {

    /**
     * Null until setBottomSheetSatellite is called; the settings button ignores taps while it is
     * null.
     */
    private BottomSheetDialog bsSatellite;
    private final ExpandableLayout expandLayout;
    private final AppCompatSeekBar seekBarSatelliteFirstOpacity;
    private final AppCompatSeekBar seekBarSatelliteSecondOpacity;
    private final AppCompatTextView txtSatelliteFirstDate;
    private final AppCompatTextView txtSatelliteSecondDate;

    private final AppCompatImageView imgCompareReset;

    private SatelliteTileLayerCustom satelliteTileLayerFirst;
    private SatelliteTileLayerCustom satelliteTileLayerSecond;
    private boolean isActivated;

    public CompareController(ExpandableLayout expandLayout) {
        this.expandLayout = expandLayout;
        // The initial activation state follows whether the layout starts expanded.
        isActivated = expandLayout.isExpanded();

        Context context = expandLayout.getContext();
        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(context);

        AppCompatImageView imgCompareClose = expandLayout.findViewById(R.id.imgCompareClose);
        imgCompareClose.setImageDrawable(icDrawableCustom.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.secondary_text));
        imgCompareClose.setOnClickListener(view -> {
            this.expandLayout.collapse(true);
            isActivated = false;
        });

        AppCompatImageView imgCompareSetting = expandLayout.findViewById(R.id.imgCompareSetting);
        imgCompareSetting.setImageDrawable(icDrawableCustom.IcActionBarBlue(GoogleMaterial.Icon.gmd_settings));
        imgCompareSetting.setOnClickListener(view -> {
            if (bsSatellite != null) {
                bsSatellite.show();

                // Opening the sheet also folds the panel away and marks it inactive, so the two
                // don't overlap.
                this.expandLayout.collapse(true);
                isActivated = false;
            }
        });
        TooltipCompat.setTooltipText(imgCompareSetting, context.getString(R.string.earth_config_scenes));

        txtSatelliteFirstDate = expandLayout.findViewById(R.id.txtSatelliteFirstDate);
        // Shows "..." as a placeholder until setSatelliteFirstDate supplies the real text.
        txtSatelliteFirstDate.setText(context.getString(R.string.earth_opacity_scene_date_first, "..."));

        txtSatelliteSecondDate = expandLayout.findViewById(R.id.txtSatelliteSecondDate);
        txtSatelliteSecondDate.setText(context.getString(R.string.earth_opacity_scene_date_second, "..."));

        seekBarSatelliteFirstOpacity = expandLayout.findViewById(R.id.seekBarSatelliteFirstOpacity);
        // Slider range 0..100 maps to opacity 0..1, and it starts at fully opaque.
        seekBarSatelliteFirstOpacity.setMax(100);
        seekBarSatelliteFirstOpacity.setProgress(100);
        seekBarSatelliteFirstOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change opacity, for example progress 40 becomes 0.4f. The
                // fromUser guard keeps the reset button's own setProgress calls from showing the
                // button again.
                if (fromUser && satelliteTileLayerFirst != null) {
                    satelliteTileLayerFirst.setOpacity((float) progress / 100);

                    // The reset button appears on the first user change and stays visible until it
                    // is pressed.
                    if (imgCompareReset.getVisibility() != View.VISIBLE) {
                        imgCompareReset.setVisibility(View.VISIBLE);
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

        seekBarSatelliteSecondOpacity = expandLayout.findViewById(R.id.seekBarSatelliteSecondOpacity);
        seekBarSatelliteSecondOpacity.setMax(100);
        seekBarSatelliteSecondOpacity.setProgress(100);
        seekBarSatelliteSecondOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && satelliteTileLayerSecond != null) {
                    // Same mapping as the first slider, applied to the second layer.
                    satelliteTileLayerSecond.setOpacity((float) progress / 100);

                    if (imgCompareReset.getVisibility() != View.VISIBLE) {
                        imgCompareReset.setVisibility(View.VISIBLE);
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

        // The slider listeners above read this field only when they fire, which is after the
        // constructor has assigned it.
        imgCompareReset = expandLayout.findViewById(R.id.imgCompareReset);
        imgCompareReset.setImageDrawable(icDrawableCustom.IcActionBar(CommunityMaterial.Icon3.cmd_refresh, R.color.green_500));
        imgCompareReset.setVisibility(View.GONE);
        imgCompareReset.setOnClickListener(view -> {
            imgCompareReset.setVisibility(View.GONE);
            // These programmatic setProgress calls are not fromUser, so the listeners skip them;
            // opacity is restored directly below instead.
            seekBarSatelliteFirstOpacity.setProgress(100);
            seekBarSatelliteSecondOpacity.setProgress(100);

            if (satelliteTileLayerFirst != null) {
                satelliteTileLayerFirst.setOpacity(1);
            }
            if (satelliteTileLayerSecond != null) {
                satelliteTileLayerSecond.setOpacity(1);
            }
        });
        TooltipCompat.setTooltipText(imgCompareReset, context.getString(R.string.opt_restore_default));

        // A null listener still makes the panel clickable, so taps on its background are used up
        // here and don't reach the views behind it.
        expandLayout.setOnClickListener(null);

        GeoUtility geoUtility = new GeoUtility();
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(expandLayout);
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

    /**
     * If the panel is open but either layer, or that layer's tile URL, is missing, the panel
     * collapses. isActivated is left unchanged.
     */
    public void onCheckResume() {
        if (expandLayout != null && expandLayout.isExpanded()) {
            if (satelliteTileLayerFirst == null || satelliteTileLayerFirst.getTileUrl() == null ||
                    satelliteTileLayerSecond == null || satelliteTileLayerSecond.getTileUrl() == null) {
                expandLayout.collapse(true);
            }
        }
    }

    public void setActivated(boolean activated) {
        isActivated = activated;
    }

    public void setBottomSheetSatellite(BottomSheetDialog bsSatellite) {
        this.bsSatellite = bsSatellite;
    }

    /**
     * Replaces the "..." placeholder set in the constructor.
     */
    public void setSatelliteFirstDate(String text) {
        txtSatelliteFirstDate.setText(text);
    }

    public void setSatelliteSecondDate(String text) {
        txtSatelliteSecondDate.setText(text);
    }

    /**
     * Until this is set, the first slider moves without changing any layer.
     */
    public void setSatelliteTileLayerFirst(SatelliteTileLayerCustom satelliteTileLayerFirst) {
        this.satelliteTileLayerFirst = satelliteTileLayerFirst;
    }

    public void setSatelliteTileLayerSecond(SatelliteTileLayerCustom satelliteTileLayerSecond) {
        this.satelliteTileLayerSecond = satelliteTileLayerSecond;
    }

}
