/*
 * Entry screen that loads a background image, then either opens the main screen or first collects
 * the permissions the app needs. The Glide listener drives the flow: once the image loads, or
 * fails to load, it checks the permission set chosen for the SDK level. If every permission is
 * granted openMain runs; otherwise a Needs dialog explains them, and its confirm button starts a
 * TedPermission request whose grant callback also calls openMain and whose denial closes the
 * activity. openMain waits SPLASH_DELAY, initialises ObjectBox, seeds three default geometry forms
 * when missing and replaces itself with Activity_Main, while back presses are ignored throughout.
 */
package com.vn.solnotro.vtools;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.LifecycleOwner;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.gun0912.tedpermission.TedPermissionBase;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.skydoves.needs.Needs;
import com.skydoves.needs.NeedsAnimation;
import com.skydoves.needs.NeedsItem;
import com.skydoves.needs.TextForm;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoForm;
import com.vn.solnotro.vtools.Database.Models.GeoForm;
import com.vn.solnotro.vtools.Database.ObjectBoxCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;

import java.util.Date;
import java.util.List;

public class Activity_Splash extends AppCompatActivity implements PermissionListener, LifecycleOwner {

    /**
     * Milliseconds openMain waits before the database work and the switch to main, about 1.1
     * seconds.
     */
    private static final int SPLASH_DELAY = 1123;
    /**
     * Filled in onCreate before the Glide load starts, so the listener and both request methods
     * see the SDK-specific list.
     */
    private String[] permissions;

    // utilities
    private GeoUtility helper;
    private AppCompatTextView appNameView;
    /**
     * Explains the permissions before the system request; built in onCreate and shown from the
     * Glide listener.
     */
    private Needs permissionDialog;

    private void openMain() {
        // The whole body runs on appNameView's message queue after SPLASH_DELAY, so initialisation
        // and leaving happen only once the splash has been visible for that long.
        appNameView.postDelayed(() -> {
            // # init ObjectBox
            helper.initObjectBox((Apps) getApplication());

            // check DB form exist or not
            if (ObjectBoxCustom.get() != null) {
                // Seeding runs only when ObjectBoxCustom returns a store, and main opens either
                // way; one field-definition JSON is built here and shared by all three default
                // forms.
                String formFields = helper.buildFormFieldsJson(getApplicationContext());

                // Each default form is saved only when its exists check returns false, and a new
                // form gets the current time for both of its dates.
                ControlGeoForm form = new ControlGeoForm();
                if (!form.isFormPointExist()) {
                    form.save(new GeoForm(
                            "FORM_POINT",
                            formFields,
                            new Date(),
                            new Date()
                    ));
                }

                if (!form.isFormPolylineExist()) {
                    form.save(new GeoForm(
                            "FORM_POLYLINE",
                            formFields,
                            new Date(),
                            new Date()
                    ));
                }

                if (!form.isFormPolygonExist()) {
                    form.save(new GeoForm(
                            "FORM_POLYGON",
                            formFields,
                            new Date(),
                            new Date()
                    ));
                }
            }

            // open next activity
            startActivity(new Intent(Activity_Splash.this, Activity_Main.class));
            // finish takes the splash off the back stack, so backing out of main does not return
            // here.
            finish();

        }, SPLASH_DELAY);
    }

    // Performs permission check and request user input if necessary
    private void requestPermissions(){
        // Plain request used after the Needs dialog has already explained the permissions; the
        // result arrives in onPermissionGranted or onPermissionDenied.
        TedPermission.with(this)
                .setPermissionListener(Activity_Splash.this)
                .setDeniedTitle(R.string.alert_title)
                .setDeniedMessage(getString(R.string.DeniedMessage))
                .setDeniedCloseButtonText(getString(R.string.DeniedCloseButtonText))
                .setGotoSettingButtonText(getString(R.string.GotoSettingButtonText))
                .setGotoSettingButton(true)
                .setPermissions(permissions)
                .check();
    }

    /**
     * Used only when no root view is available for the Needs dialog, so TedPermission shows its
     * own rationale text before asking.
     */
    private void requestPermissionsWithRationale() {
        TedPermission.with(Activity_Splash.this)
                .setPermissionListener(Activity_Splash.this)
                .setDeniedTitle(R.string.alert_title)
                .setDeniedMessage(getString(R.string.DeniedMessage))
                .setDeniedCloseButtonText(getString(R.string.DeniedCloseButtonText))
                .setRationaleTitle(getString(R.string.alert_title))
                .setRationaleMessage(getString(R.string.RationaleMessage))
                .setRationaleConfirmText(getString(R.string.RationaleConfirmText))
                .setGotoSettingButtonText(getString(R.string.GotoSettingButtonText))
                .setGotoSettingButton(true)
                .setPermissions(permissions)
                .check();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        helper = new GeoUtility();

        // Controls
        appNameView = findViewById(R.id.txtAppName);
        appNameView.setTypeface(helper.getFontsUtil().getTypefaceRobotoCondensedThin(this));

        final IcDrawableCustom mIcon = new IcDrawableCustom(this);

        // The dialog lists location, storage and camera, and below Android Q the branch after this
        // adds a phone row.
        Needs.Builder needBuilder = new Needs.Builder(this)
                .setTitleIconResource(R.drawable.logo_square)
                .setTitle(getString(R.string.PermissionDialogTitle))
                .setDescription(getString(R.string.PermissionDialogDescription))
                .setConfirm(getString(R.string.RationaleConfirmText).toUpperCase())
                .setConfirmVisible(true)
                .setConfirmTextForm(
                        new TextForm.Builder()
                        .setTextColor(getColor(R.color.white))
                        .setTextSize(16)
                        .setTextStyle(Typeface.BOLD)
                        .build()
                )
                .setConfirmBackgroundColor(getColor(R.color.accent))
                .setBackgroundAlpha(0.6f)
                .setNeedsAnimation(NeedsAnimation.ELASTIC)
                .setLifecycleOwner(this)
                .addNeedsItem(new NeedsItem(mIcon.IcSizeDpBlue(CommunityMaterial.Icon.cmd_crosshairs_gps, 32), getString(R.string.PermissionLocationTitle), getString(R.string.PermissionRequire), getString(R.string.PermissionLocationDescription)))
                .addNeedsItem(new NeedsItem(mIcon.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_sd, 32), getString(R.string.PermissionSdcardTitle), getString(R.string.PermissionRequire), getString(R.string.PermissionSdcardDescription)))
                .addNeedsItem(new NeedsItem(mIcon.IcSizeDpBlue(CommunityMaterial.Icon.cmd_camera, 32), getString(R.string.PermissionCameraTitle), getString(R.string.PermissionRequire), getString(R.string.PermissionCameraDescription)));

        // From Q on, READ_PHONE_STATE is not requested and the list has three rows at height 240;
        // earlier versions add the phone row and permission and grow the list to 320, 80 more for
        // the fourth row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            needBuilder.setListHeight(240);
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
        } else {
            needBuilder.addNeedsItem(new NeedsItem(mIcon.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_phone, 32), getString(R.string.PermissionPhoneTitle), getString(R.string.PermissionRequire), getString(R.string.PermissionPhoneDescription)));
            needBuilder.setListHeight(320);
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE
            };
        }

        // permission needs dialog builder
        permissionDialog = needBuilder.build();

        // Dismisses the explainer before the system permission request appears on top.
        permissionDialog.setOnConfirmListener(() -> {
            permissionDialog.dismiss();
            // request permission
            requestPermissions();
        });

        //Get certain drawable
        final AppCompatImageView imgBackground = findViewById(R.id.imgBackground);
        // The permission flow starts from this listener, so nothing proceeds until the image load
        // finishes one way or the other.
        Glide.with(this)
                .load(R.drawable.splash_screen)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // continue with the permission check even without the background image
                        onResourceReady(null, model, target, null, isFirstResource);
                        // Returning false lets Glide still handle the failure on its target, after
                        // the permission check has already run.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // check required permissions
                        if (TedPermissionBase.isGranted(Activity_Splash.this, permissions)) {
                            // open Main
                            openMain();
                        } else {
                            // show the permission dialog, or request directly without a root view
                            View decor = getWindow().getDecorView();
                            // The Needs dialog is shown against the window's root view; with no
                            // root view TedPermission asks directly with its rationale.
                            View rootView = decor.getRootView();
                            if (rootView != null) {
                                permissionDialog.show(rootView);
                            } else {
                                requestPermissionsWithRationale();
                            }
                        }
                        // Returning false leaves Glide to set the drawable on imgBackground as
                        // usual.
                        return false;
                    }
                }).into(imgBackground);
    }

    @Override
    public void onPermissionGranted() {
        // open Main
        openMain();
    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions) {
        // Called when the request ends with denied permissions; the splash closes without opening
        // main.
        finish();
    }

    /**
     * Left empty so the back key cannot leave the screen during the delay or the permission flow.
     */
    @Override
    public void onBackPressed() {
        // prevent go back splash screen
    }
}
