/*
 * Lets the user edit the name, form fields and photos of one survey feature (a point, polyline or
 * polygon) and save it. onStart registers with EventBus, which delivers the sticky GeoInputBus on
 * the main thread; onGeoInputBus fills geoSurvey, formFieldViewList and uriPhotoList and builds
 * the form. The camera button posts the current photos as a PhotoInputBus and opens
 * Activity_Photo, whose PhotoOutputBus reply replaces uriPhotoList and the badge count. The done
 * button runs onCheck and, if it passes, onDone, which saves through the controller for the
 * feature's type and posts a sticky GeoOutputBus.
 */
package com.vn.solnotro.vtools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoForm;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoSurvey;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Custom.DateTimeView;
import com.vn.solnotro.vtools.Utility.Custom.FormFieldView;
import com.vn.solnotro.vtools.Utility.Custom.ListDataView;
import com.vn.solnotro.vtools.Utility.Custom.TextInputView;
import com.vn.solnotro.vtools.Utility.Fields.FieldItemType;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.Message.GeoInputBus;
import com.vn.solnotro.vtools.Utility.Message.GeoOutputBus;
import com.vn.solnotro.vtools.Utility.Message.PhotoInputBus;
import com.vn.solnotro.vtools.Utility.Message.PhotoOutputBus;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_Input extends AppCompatActivity implements View.OnClickListener {

    /**
     * Built once in onCreate and shown by every validation notice in onCheck.
     */
    private IconicsDrawable icWarning;

    private AppCompatTextView txtSubtitle;
    private TextInputView txtGeoName;

    private LinearLayout layoutFieldView;
    private BadgerView badgerPhoto;

    /**
     * Stays null until a GeoInputBus arrives; onCheck then treats the form as valid, while onDone
     * reports an init error.
     */
    private List<FormFieldView> formFieldViewList = null;
    /**
     * The feature being edited; its runtime type chooses the setters, the controller and the
     * labels.
     */
    private GeoSurvey geoSurvey = null;

    /**
     * Starts empty in onCreate and is replaced by the feature's stored photos and later by each
     * photo-screen reply; the badge always shows its size, and onDone stores it in the feature.
     */
    private ArrayList<Uri> uriPhotoList;

    private GeoUtility geoUtility;
    private EventBus eventBus;

    private ControlGeoPoint controlGeoPoint;
    private ControlGeoPolyline controlGeoPolyline;
    private ControlGeoPolygon controlGeoPolygon;

    /**
     * Stops at the first required field that is blank or whitespace-only, so only that field is
     * put in error mode. The name, marked required in its label, comes first. A null field list
     * counts as valid.
     */
    private boolean onCheck() {
        // Trimming makes a name of only spaces count as blank.
        if (txtGeoName.getFieldValue().trim().length() == 0) {
            txtGeoName.setErrorMode(true);
            new AtNotifyCustom(this)
                    .AtBuilder(R.string.alert_title, R.string.form_check_warning, R.color.alert_warning, 3000L)
                    .setIcon(icWarning).show();
            return false;
        }
        // Fields are checked in list order, the same order in which they were added to the layout,
        // so the first blank required field on screen is the one marked; views of any other
        // FormFieldView type are not checked.
        if (formFieldViewList != null) {
            for (FormFieldView formFieldView : formFieldViewList) {

                if (formFieldView instanceof TextInputView) {
                    TextInputView item = ((TextInputView) formFieldView);
                    if (item.getFieldTextType().isRequired() && item.getFieldValue().trim().length() == 0) {
                        item.setErrorMode(true);
                        new AtNotifyCustom(this)
                                .AtBuilder(R.string.alert_title, R.string.form_check_warning, R.color.alert_warning, 3000L)
                                .setIcon(icWarning).show();
                        return false;
                    }
                } else if (formFieldView instanceof ListDataView) {
                    ListDataView item = ((ListDataView) formFieldView);
                    if (item.getFieldListType().isRequired() && item.getFieldValue().trim().length() == 0) {
                        item.setErrorMode(true);
                        new AtNotifyCustom(this)
                                .AtBuilder(R.string.alert_title, R.string.form_check_warning, R.color.alert_warning, 3000L)
                                .setIcon(icWarning).show();
                        return false;
                    }
                } else if (formFieldView instanceof DateTimeView) {
                    DateTimeView item = ((DateTimeView) formFieldView);
                    if (item.getFieldDateType().isRequired() && item.getFieldValue().trim().length() == 0) {
                        item.setErrorMode(true);
                        new AtNotifyCustom(this)
                                .AtBuilder(R.string.alert_title, R.string.form_check_warning, R.color.alert_warning, 3000L)
                                .setIcon(icWarning).show();
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Expects onCheck to have passed; it finishes the screen on every path, including a failed
     * save or missing input, so edits are not kept after an error.
     */
    private void onDone() {

        if (geoSurvey != null && formFieldViewList != null) {
            List<FieldItemType> fieldItemTypes = new ArrayList<>();
            // Each view adds at most one field type, in list order, so the saved form keeps the
            // on-screen field order.
            for (FormFieldView formFieldView : formFieldViewList) {
                if (formFieldView instanceof DateTimeView) {
                    fieldItemTypes.add(((DateTimeView) formFieldView).getFieldDateType());
                } else if (formFieldView instanceof ListDataView) {
                    fieldItemTypes.add(((ListDataView) formFieldView).getFieldListType());
                } else if (formFieldView instanceof TextInputView) {
                    fieldItemTypes.add(((TextInputView) formFieldView).getFieldTextType());
                }
            }

            GeoForm geoForm = new GeoForm(fieldItemTypes);

            // A survey of none of these three types matches no branch, so nothing is saved and no
            // message shows before finish.
            if (geoSurvey instanceof GeoPoint) {
                GeoPoint geoPoint = (GeoPoint) geoSurvey;
                geoPoint.setPoint_name(txtGeoName.getFieldValue());
                geoPoint.setPoint_form(geoForm.getFormData());
                geoPoint.setField_photo(uriPhotoList);
                // A null result means the save failed; a saved feature is posted as a sticky event
                // so a subscriber that registers after this screen finishes still receives it.
                GeoPoint savePoint = controlGeoPoint.save(geoPoint);
                if (savePoint != null) {
                    eventBus.postSticky(new GeoOutputBus(savePoint));
                } else {
                    Toasty.error(this, getString(R.string.form_save_error), Toast.LENGTH_LONG).show();
                }
            } else if (geoSurvey instanceof GeoPolyline) {
                GeoPolyline geoPolyline = (GeoPolyline) geoSurvey;
                geoPolyline.setPolyline_name(txtGeoName.getFieldValue());
                geoPolyline.setPolyline_form(geoForm.getFormData());
                geoPolyline.setField_photo(uriPhotoList);
                GeoPolyline savePolyline = controlGeoPolyline.save(geoPolyline);
                if (savePolyline != null) {
                    eventBus.postSticky(new GeoOutputBus(savePolyline));
                } else {
                    Toasty.error(this, getString(R.string.form_save_error), Toast.LENGTH_LONG).show();
                }
            } else if (geoSurvey instanceof GeoPolygon) {
                GeoPolygon geoPolygon = (GeoPolygon) geoSurvey;
                geoPolygon.setPolygon_name(txtGeoName.getFieldValue());
                geoPolygon.setPolygon_form(geoForm.getFormData());
                geoPolygon.setField_photo(uriPhotoList);
                GeoPolygon savePolygon = controlGeoPolygon.save(geoPolygon);
                if (savePolygon != null) {
                    eventBus.postSticky(new GeoOutputBus(savePolygon));
                } else {
                    Toasty.error(this, getString(R.string.form_save_error), Toast.LENGTH_LONG).show();
                }
            }

        } else {
            // Reached when no GeoInputBus gave a survey, or its form view list was null.
            Toasty.error(this, getString(R.string.form_init_error), Toast.LENGTH_LONG).show();
        }

        finish();
    }

    private void onExit() {
        // The dialog content is inflated again on each call, so the checkbox always starts
        // unticked.
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        final AppCompatCheckBox chbConfirm = view.findViewById(R.id.chbConfirm);
        chbConfirm.setText(R.string.geo_input_discard_confirm);
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

        new MsDialogCustom().MsBuilder(this,
                R.string.confirm_title, R.string.geo_input_discard_msg, R.color.alert_warning,
                true, false, view)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(param -> {
                    param.dismiss();
                    return null;
                }).setPositiveText(R.string.btn_accept)
                .onPositive(param -> {
                    // Discarding only happens once the confirmation box is ticked
                    if (chbConfirm.isChecked()) {
                        param.dismiss();
                        finish();
                    }
                    return null;
                }).show();
    }

    /**
     * A copy of the list is sent, so the photo screen cannot change this list directly; its result
     * comes back only through onPhotoOutputBus.
     */
    private void onPhoto() {
        eventBus.postSticky(new PhotoInputBus(new ArrayList<>(uriPhotoList)));
        startActivity(new Intent(this, Activity_Photo.class));
    }

    /**
     * Back never leaves directly; it always goes through the discard confirmation.
     */
    @Override
    public void onBackPressed() {
        onExit();
    }

    @Override
    public void onClick(View view) {

        // The keyboard is hidden before any action, so it does not stay over the dialog or the
        // next screen.
        geoUtility.getKeyboardUtil().hide(this);

        int viewId = view.getId();
        switch (viewId) {
            case R.id.imgBack:
                onExit();
                break;
            case R.id.imgPhoto:
                onPhoto();
                break;
            case R.id.imgDone:
                // A failed check leaves the screen open with the first blank required field
                // marked.
                if (onCheck()) {
                    onDone();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must exist before onStart registers with EventBus, because the sticky GeoInputBus
        // is delivered then and writes into them.
        setContentView(R.layout.activity_input);

        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(this);

        icWarning = icDrawableCustom.IcSizeDpWhite(GoogleMaterial.Icon.gmd_warning, 48);

        AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        imgBack.setImageDrawable(icDrawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        TooltipCompat.setTooltipText(imgBack, getString(R.string.tooltip_back));

        AppCompatImageView imgPhoto = findViewById(R.id.imgPhoto);
        imgPhoto.setOnClickListener(this);
        imgPhoto.setImageDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_camera));
        TooltipCompat.setTooltipText(imgPhoto, getString(R.string.tooltip_photo));

        AppCompatImageView imgDone = findViewById(R.id.imgDone);
        imgDone.setOnClickListener(this);
        imgDone.setImageDrawable(icDrawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_done));
        TooltipCompat.setTooltipText(imgDone, getString(R.string.tooltip_save));

        geoUtility = new GeoUtility();
        eventBus = EventBus.getDefault();

        // An empty list lets the badge and onPhoto work even if no event ever arrives.
        uriPhotoList = new ArrayList<>();

        txtSubtitle = findViewById(R.id.txtSubtitle);
        txtGeoName = findViewById(R.id.txtGeoName);
        layoutFieldView = findViewById(R.id.layoutFieldView);

        badgerPhoto = new BadgerView(this, imgPhoto);
        badgerPhoto.setBadgePosition(2);
        badgerPhoto.setBadgeBackgroundColor(getColor(R.color.material_red_500));
        // Shows zero until onGeoInputBus sets the real count.
        badgerPhoto.setText("0");
        badgerPhoto.setTypeface(geoUtility.getFontsUtil().getTypefaceRobotoCondensedBold(this));
        badgerPhoto.show(true);

        // Controllers are created only when the application object is present; otherwise the
        // screen closes at once.
        if ((Apps) getApplication() != null) {
            controlGeoPoint = new ControlGeoPoint();
            controlGeoPolyline = new ControlGeoPolyline();
            controlGeoPolygon = new ControlGeoPolygon();
        } else {
            Toasty.error(this, getString(R.string.form_init_error), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Sticky delivery hands this the last posted GeoInputBus as soon as onStart registers, and the
     * MAIN thread mode lets it touch views.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onGeoInputBus(GeoInputBus geoInputBus) {

        geoSurvey = geoInputBus.getGeoSurvey();
        if (geoSurvey instanceof GeoPoint) {
            GeoPoint geoPoint = (GeoPoint) geoSurvey;
            formFieldViewList = geoPoint.toFormFieldViewList(this);
            // The feature's stored photos replace the empty list from onCreate.
            uriPhotoList = geoPoint.toPhotosData();
            txtSubtitle.setText(getString(R.string.geo_point_desc));
            // The " (*)" suffix marks the name as required, matching the name check in onCheck.
            txtGeoName.setFieldAlias(getString(R.string.geo_point_name) + " (*)");
            txtGeoName.setFieldValue(geoPoint.getPoint_name());
        } else if (geoSurvey instanceof GeoPolyline) {
            GeoPolyline geoPolyline = (GeoPolyline) geoSurvey;
            formFieldViewList = geoPolyline.toFormFieldViewList(this);
            uriPhotoList = geoPolyline.toPhotosData();
            txtSubtitle.setText(getString(R.string.geo_polyline_desc));
            txtGeoName.setFieldAlias(getString(R.string.geo_polyline_name) + " (*)");
            txtGeoName.setFieldValue(geoPolyline.getPolyline_name());
        } else if (geoSurvey instanceof GeoPolygon) {
            GeoPolygon geoPolygon = (GeoPolygon) geoSurvey;
            formFieldViewList = geoPolygon.toFormFieldViewList(this);
            uriPhotoList = geoPolygon.toPhotosData();
            txtSubtitle.setText(getString(R.string.geo_polygon_desc));
            txtGeoName.setFieldAlias(getString(R.string.geo_polygon_name) + " (*)");
            txtGeoName.setFieldValue(geoPolygon.getPolygon_name());
        }

        if (formFieldViewList != null) {
            for (FormFieldView formFieldView : formFieldViewList) {
                // Views are appended without clearing the layout. That is correct only because
                // onStop removes this sticky event, or the screen is recreated with an empty
                // layout, so the form is built once.
                layoutFieldView.addView(formFieldView);
            }
        } else {
            Toasty.error(this, getString(R.string.form_init_error), Toast.LENGTH_LONG).show();
        }

        // If the survey matched no branch, the list keeps its earlier value and the badge shows
        // that count.
        badgerPhoto.setText(String.valueOf(uriPhotoList.size()));

        // Fonts are applied after the field views are added, so the new views get the typeface
        // too.
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));
    }

    /**
     * Delivered when this screen registers again in onStart after the photo screen closes. For
     * example, three returned URIs where one file has been deleted leave two photos and a badge of
     * 2.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPhotoOutputBus(PhotoOutputBus photoOutputBus) {

        // Keep only photos whose files still exist
        uriPhotoList = new ArrayList<>();
        for (Uri uri : photoOutputBus.getUriPhotoList()) {
            // The URI path is read as a file path; a null URI or a URI with no path is dropped.
            if (uri != null && uri.getPath() != null) {
                File photoFile = new File(uri.getPath());
                if (photoFile.exists()) {
                    uriPhotoList.add(uri);
                }
            }
        }

        badgerPhoto.setText(String.valueOf(uriPhotoList.size()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so it comes before any click that can reach the save in onDone.
        geoUtility.initObjectBox((Apps) getApplication());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here delivers pending sticky events; it is paired with the unregister in
        // onStop.
        eventBus.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Without these removals, returning from the photo screen would rebuild the form a second
        // time, duplicating fields and overwriting the edited photo list. A screen recreated for a
        // configuration change, such as a rotation, still needs them to rebuild its form.
        if (!isChangingConfigurations()) {
            eventBus.removeStickyEvent(GeoInputBus.class);
            eventBus.removeStickyEvent(PhotoOutputBus.class);
        }
        eventBus.unregister(this);
    }
}
