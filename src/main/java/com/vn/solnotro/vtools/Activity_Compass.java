/*
 * Shows a compass screen that starts on a looping tutorial GIF and, after the 2D button is
 * pressed, switches to a dial image that rotates with the smoothed heading and a label showing the
 * whole-degree azimuth. The activity is both the click listener for its four buttons and the
 * listener that CompassAssistant reports readings to. The assistant is built once in onCreate,
 * then started in onResume and stopped in onPause, so readings only arrive while the screen is in
 * the foreground. The help button reopens the tutorial panel and, on its first use, swaps the GIF
 * for a calibration animation.
 */
package com.vn.solnotro.vtools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;

import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Sensor.CompassAssistant;
import com.vn.solnotro.vtools.Utility.GeoUtility;

public class Activity_Compass extends AppCompatActivity implements View.OnClickListener, CompassAssistant.CompassAssistantListener {
    private View tutorialViewLayout, compassViewLayout;
    private AppCompatImageView imgTutorial;
    private AppCompatImageView imgHelp;
    private AppCompatTextView txtTutorial, txtDegreeAzimuth;
    /**
     * Stays false until the help button is first pressed; it makes the calibration GIF load and
     * the panel recolor happen only once.
     */
    private boolean hasViewCalibration;

    private AppCompatImageView imgCompassView;
    private CompassAssistant compassAssistant;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);
        new GeoUtility().getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));
        final IcDrawableCustom icDrawableCustom = new IcDrawableCustom(this);
        // Back button
        final AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        imgBack.setImageDrawable(icDrawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        TooltipCompat.setTooltipText(imgBack, getString(R.string.tooltip_back));
        // helpButton
        imgHelp = findViewById(R.id.imgHelp);
        imgHelp.setOnClickListener(this);
        // Hidden while the tutorial panel is showing; it only becomes visible after the user
        // leaves the tutorial through the 2D button.
        imgHelp.setVisibility(View.GONE);
        imgHelp.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_auto_fix));
        TooltipCompat.setTooltipText(imgHelp, getString(R.string.tooltip_compass_tutorial));
        final FloatingActionButton btnNextToCompass2D = findViewById(R.id.fabNextToCompass2D);
        btnNextToCompass2D.setOnClickListener(this);
        btnNextToCompass2D.setImageDrawable(icDrawableCustom.IcSizeDpWhite(CommunityMaterial.Icon.cmd_check, 20));
        final FloatingActionButton btnNextToCompass3D = findViewById(R.id.fabNextToCompass3D);
        btnNextToCompass3D.setOnClickListener(this);
        btnNextToCompass3D.setImageDrawable(icDrawableCustom.IcActionBarBlue(MaterialDesignIconic.Icon.gmi_3d_rotation));
        txtTutorial = findViewById(R.id.txtTutorial);
        tutorialViewLayout = findViewById(R.id.tutorialViewLayout);
        compassViewLayout = findViewById(R.id.compassViewLayout);
        imgTutorial = findViewById(R.id.imgTutorial);
        // The same image view is reused later for the calibration GIF, which replaces this
        // tutorial animation.
        Glide.with(this)
                .asGif()
                .load(R.raw.compass_tutorial)
                .into(imgTutorial);
        hasViewCalibration = false;
        // Init Compass Activity
        imgCompassView = findViewById(R.id.imgCompassView);
        txtDegreeAzimuth = findViewById(R.id.txtDegreeAzimuth);
        // Created here rather than in onResume so that onResume and onPause start and stop the
        // same instance; onCreate always runs before the first onResume, so the field is set when
        // start is called.
        compassAssistant = new CompassAssistant(this, this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view; a click from any other view falls through
        // every case and is ignored.
        switch (v.getId()) {
            case R.id.imgBack: {
                finish();
                break;
            }
            case R.id.imgHelp: {
                imgHelp.setVisibility(View.GONE);
                tutorialViewLayout.setVisibility(View.VISIBLE);
                compassViewLayout.setVisibility(View.GONE);
                // On the first help press this loads the calibration GIF and switches to a light
                // background with dark text. Later presses only show the panel again, with that
                // content still in place.
                if (!hasViewCalibration) {
                    Glide.with(this)
                            .asGif()
                            .load(R.raw.compass_calibration)
                            .into(imgTutorial);
                    tutorialViewLayout.setBackgroundResource(R.color.icons);
                    txtTutorial.setTextColor(getColor(R.color.compass_background));
                    hasViewCalibration = true;
                }
                break;
            }
            case R.id.fabNextToCompass2D: {
                // To Compass Activity
                imgHelp.setVisibility(View.VISIBLE);
                tutorialViewLayout.setVisibility(View.GONE);
                compassViewLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.toolbarTop).setBackgroundColor(getColor(R.color.primary_text));
                break;
            }
            case R.id.fabNextToCompass3D: {
                // Opens the 3D view on top of this one; this activity's onPause then stops the
                // compass while it is covered.
                startActivity(new Intent(this, Activity_Sphere.class));
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        compassAssistant.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        compassAssistant.start();
    }

    @Override
    public void onNewDegreesToNorth(float degrees) {
    }

    @Override
    public void onNewSmoothedDegreesToNorth(float degrees) {
        // Use new Smoothed Degrees to North
        imgCompassView.setRotation(degrees);
    }

    @Override
    public void onCompassStarted() {
    }

    @Override
    public void onCompassStopped() {
    }

    @Override
    public void onAzimuthChanged(int azimuthDegrees) {
        // Display String Azimuth
        final String degreeAzimuth = azimuthDegrees + "°";
        txtDegreeAzimuth.setText(degreeAzimuth);
    }
}
