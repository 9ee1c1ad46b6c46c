/*
 * Shows one stored form for point, polyline or polygon features as a list of typed fields, and
 * lets the user add, edit and reset fields and import or export the field list as JSON through a
 * QR code or a ".form" file. The owner calls setFormType first; onCreateView binds the views,
 * onViewCreated builds the three bottom sheets, and onResume loads the matching GeoForm through
 * ControlGeoForm and binds a FieldAdapter to it. Every change lands in the adapter's list, and
 * saveFrom turns that list back into a JSON array and saves it. File and QR imports both end in
 * onImportFormDialog. Background tasks report through listener callbacks that open and close one
 * shared progress dialog.
 */
package com.vn.solnotro.vtools.Fragment.Form;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.Result;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.snatik.storage.Storage;
import com.southernbox.editmode.EditRecyclerView;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Activity_Picker;
import com.vn.solnotro.vtools.Apps;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoForm;
import com.vn.solnotro.vtools.Database.Models.GeoForm;
import com.vn.solnotro.vtools.Fragment.Dialog.FormFieldEdit;
import com.vn.solnotro.vtools.Fragment.Dialog.FormFieldPlus;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.Custom.SquareImageView;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.Fields.FieldAdapter;
import com.vn.solnotro.vtools.Utility.Fields.FieldDateType;
import com.vn.solnotro.vtools.Utility.Fields.FieldItemType;
import com.vn.solnotro.vtools.Utility.Fields.FieldListType;
import com.vn.solnotro.vtools.Utility.Fields.FieldTextType;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.task.FileReadTask;
import com.vn.solnotro.vtools.Utility.task.QrCodeTask;
import com.vn.solnotro.vtools.Utility.task.StorageWriteTask;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Form
 */
public class FormBase extends Fragment implements
        View.OnClickListener,
        FloatingActionMenu.OnMenuToggleListener,
        FormFieldPlus.FormFieldPlusListener,
        FormFieldEdit.FormFieldEditListener,
        FieldAdapter.FieldAdapterListener,
        QrCodeTask.QrCodeListener,
        FileReadTask.FileReadListener,
        StorageWriteTask.StorageWriteListener,
        ZXingScannerView.ResultHandler {
    /**
     * Created in onCreateView and used for fonts, bottom sheet expansion, export paths, media
     * scanning and the database setup in onResume.
     */
    private GeoUtility global = null;

    /**
     * Set only through setFormType; initFrom accepts only "FORM_POINT", "FORM_POLYLINE" or
     * "FORM_POLYGON", and any other value or null leaves no form loaded.
     */
    private String formType = null;
    /**
     * The loaded form record; import and reset overwrite its form data before saveFrom saves it.
     */
    private GeoForm geoForm = null;
    /**
     * Replaced on each initFrom call; saveFrom uses whichever instance was last created.
     */
    private ControlGeoForm controlGeoForm = null;

    private EditRecyclerView lvForm = null;
    /**
     * Its list is what saveFrom writes, so any change to the form must go into this list first.
     */
    private FieldAdapter fieldAdapter = null;

    /**
     * Menu of add, reset and import/export buttons; it is hidden while the adapter is in edit
     * mode.
     */
    private FloatingActionMenu fabFormMenus = null;
    /**
     * Overlay shown only while the menu is open; tapping it closes the menu.
     */
    private View fabFormMenusBackground = null;
    /**
     * Toggles edit mode; its icon switches between icEdit and icSave to show which mode is active.
     */
    private FloatingActionButton fabFormEditor = null;

    /**
     * Built once in onViewCreated but only shown by onFormExportFinished once a bitmap exists.
     */
    private BottomSheetDialog bottomSheetExportQRCode = null;
    private SquareImageView imgQRCode = null;

    /**
     * Holds the four import/export actions; onClick dismisses it before running any action.
     */
    private BottomSheetDialog bottomSheetImportExport = null;
    /**
     * The camera in scannerView runs only while this sheet is showing: it starts on show or resume
     * and stops on dismiss or pause.
     */
    private BottomSheetDialog bottomSheetImportQRCode = null;
    private ZXingScannerView scannerView = null;

    private IcDrawableCustom icDrawableCustom = null;

    /**
     * The three icons are built once in onCreateView and reused, so the editor button can swap
     * icons without building new drawables.
     */
    private IconicsDrawable icEdit = null;
    private IconicsDrawable icSave = null;
    private IconicsDrawable icDone = null;

    /**
     * Only one progress dialog is kept; a new start dismisses the old one first.
     */
    private DialogProgressView dialogProgressView = null;
    private AppCompatTextView txtCountFields = null;

    private AppCompatTextView txtFormUpdated = null;

    private AppCompatTextView txtFormCreated = null;

    /**
     * Init View ================================================================================================
     *
     * @param v View
     */
    private void initFrom(View v) {
        // onResume passes getView(), so this returns early if the view is gone or setFormType was
        // never called.
        if (getContext() == null || v == null || formType == null) return;
        controlGeoForm = new ControlGeoForm();
        // An unknown type returns before the adapter is touched, so any adapter from an earlier
        // call stays bound.
        switch (formType) {
            case "FORM_POINT":
                geoForm = controlGeoForm.getFormPoint();
                break;
            case "FORM_POLYLINE":
                geoForm = controlGeoForm.getFormPolyline();
                break;
            case "FORM_POLYGON":
                geoForm = controlGeoForm.getFormPolygon();
                break;
            default:
                return;
        }
        // Only a form that the controller found gets an adapter and header text; otherwise the
        // user sees a warning.
        if (geoForm != null) {
            // The adapter receives the fields parsed from the form's stored JSON data, and this
            // fragment listens for item taps.
            fieldAdapter = new FieldAdapter(getContext(), geoForm.toFieldList());
            fieldAdapter.setFieldAdapterListener(this);
            lvForm.setAdapter(fieldAdapter);
            txtCountFields.setText(String.valueOf(fieldAdapter.getItemCount()));
            // The formatted dates fill the format arguments of the string resources.
            txtFormUpdated.setText(getString(R.string.form_date_updated, geoForm.toUpdatedFormatter()));
            txtFormCreated.setText(getString(R.string.form_date_created, geoForm.toCreatedFormatter()));
        } else
            Toasty.warning(getContext(), getString(R.string.form_init_warning), Toast.LENGTH_LONG).show();
    }

    /**
     * Export QR Code ===========================================================================================
     */
    private void onBottomSheetExportQRCode() {
        // Builds the sheet that shows an exported QR code; onFormExportFinished fills and shows it
        // later.
        if (getContext() == null) return;
        View v = View.inflate(getContext(), R.layout.bs_qr_code_export_form, null);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(v);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(v.findViewById(R.id.txtTitle));
        ((AppCompatImageView) v.findViewById(R.id.imgTitle)).setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_qrcode_scan));
        AppCompatImageView imgClose = v.findViewById(R.id.imgClose);
        imgClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
        // Closing clears the image before dismissing, so the bitmap is not held while the sheet is
        // hidden.
        imgClose.setOnClickListener(view -> {
            if (bottomSheetExportQRCode != null) {
                imgQRCode.setImageBitmap(null);
                bottomSheetExportQRCode.dismiss();
            }
        });
        imgQRCode = v.findViewById(R.id.imgQRCode);
        bottomSheetExportQRCode = new BottomSheetDialog(getContext());
        bottomSheetExportQRCode.setContentView(v);
        // Also clears the image when the sheet is swiped away or dismissed in some other way than
        // the close button.
        bottomSheetExportQRCode.setOnDismissListener(dialog -> imgQRCode.setImageBitmap(null));
        // Called after setContentView, so the view already has the dialog's container as its
        // parent.
        global.expandBottomSheet(v.getParent());
    }

    /**
     * Export & Import ==========================================================================================
     */
    private void onBottomSheetImportExport() {
        // Builds the import/export sheet once; each action, including close, goes to onClick.
        if (getContext() == null) return;
        View v = View.inflate(getContext(), R.layout.bs_import_export, null);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(v);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(v.findViewById(R.id.txtImportTitle));
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(v.findViewById(R.id.txtExportTitle));
        ((AppCompatImageView) v.findViewById(R.id.imgImportTitle)).setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_database_import));
        ((AppCompatImageView) v.findViewById(R.id.imgExportTitle)).setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_database_export));
        ((AppCompatImageView) v.findViewById(R.id.imgActionFromQR)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_qrcode_scan));
        ((AppCompatImageView) v.findViewById(R.id.imgActionFromFile)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon2.cmd_file_import));
        ((AppCompatImageView) v.findViewById(R.id.imgActionToQR)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_qrcode_scan));
        ((AppCompatImageView) v.findViewById(R.id.imgActionToFile)).setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon2.cmd_file_export));
        ((AppCompatImageView) v.findViewById(R.id.imgActionClose)).setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
        v.findViewById(R.id.actionFromQR).setOnClickListener(this);
        v.findViewById(R.id.actionFromFile).setOnClickListener(this);
        v.findViewById(R.id.actionToQR).setOnClickListener(this);
        v.findViewById(R.id.actionToFile).setOnClickListener(this);
        // The close icon has no case in onClick's switch, so it only triggers the sheet dismissal
        // that onClick does for every click.
        v.findViewById(R.id.imgActionClose).setOnClickListener(this);
        bottomSheetImportExport = new BottomSheetDialog(getContext());
        bottomSheetImportExport.setContentView(v);
        global.expandBottomSheet(v.getParent());
    }

    /**
     * Import QR Code ===========================================================================================
     */
    private void onBottomSheetImportQRCode() {
        // Builds the scanner sheet; scanning results arrive in handleResult.
        if (getContext() == null) return;
        View v = View.inflate(getContext(), R.layout.bs_qr_code_import_form, null);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(v);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(v.findViewById(R.id.txtTitle));
        ((AppCompatImageView) v.findViewById(R.id.imgTitle)).setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_qrcode_scan));
        AppCompatImageView imgClose = v.findViewById(R.id.imgClose);
        imgClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
        imgClose.setOnClickListener(view -> {
            if (bottomSheetImportQRCode != null) bottomSheetImportQRCode.dismiss();
        });
        scannerView = v.findViewById(R.id.scannerView);
        bottomSheetImportQRCode = new BottomSheetDialog(getContext());
        bottomSheetImportQRCode.setContentView(v);
        // The camera starts only when the sheet appears, and the handler is set first so the first
        // scan reaches handleResult.
        bottomSheetImportQRCode.setOnShowListener(dialog -> {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        });
        // Any dismissal, including the one in handleResult, stops the camera.
        bottomSheetImportQRCode.setOnDismissListener(dialogInterface -> scannerView.stopCamera());
        global.expandBottomSheet(v.getParent());
    }

    /**
     * Show Dialog ==============================================================================================
     */
    private void onShowWaitDialogTaskStarted() {
        // Needs an activity to host the dialog; without one no dialog is shown and the finish
        // callbacks simply find nothing new to dismiss.
        if (getActivity() == null) return;
        if (dialogProgressView != null) dialogProgressView.dismiss();
        dialogProgressView = new DialogProgressView(getActivity());
        dialogProgressView.setTitleText(getActivity().getString(R.string.dialog_loading));
        dialogProgressView.show();
    }

    /**
     * Hide Dialog ==============================================================================================
     */
    private void onDismissWaitDialogTaskFinished() {
        // Dismisses but keeps the reference, so the next start dismisses it again before creating
        // a new one.
        if (dialogProgressView != null) dialogProgressView.dismiss();
    }

    /**
     * FileReadListener ========================================================================================================================
     */
    @Override
    public void onFileReadError() {
        // Read failures close the progress dialog and show an error; the current form is left
        // unchanged.
        onDismissWaitDialogTaskFinished();
        if (getContext() != null)
            Toasty.error(getContext(), getString(R.string.form_file_import_error_msg), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFileReadFinished(String jsonData) {
        // The raw file text is handed on without checks; onImportFormDialog parses it and rejects
        // anything that is not a JSON array.
        onDismissWaitDialogTaskFinished();
        onImportFormDialog(jsonData);
    }

    @Override
    public void onFileReadStarted() {
        onShowWaitDialogTaskStarted();
    }

    /**
     * StorageWriteListener ====================================================================================================================
     */
    @Override
    public void onFileWriteError() {
        onDismissWaitDialogTaskFinished();
        if (getContext() != null)
            Toasty.error(getContext(), getString(R.string.form_file_export_error_msg), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFileWriteFinished(String filePath) {
        // The progress dialog is closed before the context check, so it still closes if the
        // fragment has been detached.
        onDismissWaitDialogTaskFinished();
        if (getContext() == null || getActivity() == null) return;
        File file = new File(filePath);
        // Registers the new file with the media scanner so other apps can see it.
        global.scanMediaFile(getContext(), file);
        // A success alert offers cancel or share; the share button sends the same file path that
        // was written.
        new AtNotifyCustom(getActivity())
                .AtBuilder(
                        getString(R.string.alert_title),
                        getString(R.string.form_export_success_msg) + "\n\n" + file.getName(),
                        R.color.alert_success, 12321L)
                .setIcon(icDone)
                .addButton(getString(R.string.btn_cancel).toUpperCase(), R.style.AlertButton, view -> Alerter.hide())
                .addButton(getString(R.string.btn_share).toUpperCase(), R.style.AlertButton, view -> {
                    Alerter.hide();
                    // Shares the file through a URI from GeoUtility.getFileUri, with a wildcard
                    // MIME type since ".form" has no standard type.
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(getContext(), new File(filePath)));
                    shareIntent.setType("*/*");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.form_export_share_msg)));
                }).show();
    }

    @Override
    public void onFileWriteStarted() {
        onShowWaitDialogTaskStarted();
    }

    /**
     * QrCodeListener ==========================================================================================================================
     */
    @Override
    public void onFormExportFinished(Bitmap bitmap) {
        // Called when the QR task finishes; a null bitmap, or a sheet that was never built, gives
        // a warning instead.
        onDismissWaitDialogTaskFinished();
        if (getContext() == null) return;
        if (bitmap != null && bottomSheetExportQRCode != null) {
            // Glide loads the bitmap into the sheet's image view, with a placeholder image if
            // loading fails, before the sheet is shown.
            Glide.with(getContext())
                    .load(bitmap)
                    .apply(new RequestOptions().error(R.drawable.no_photo_available).fitCenter())
                    .into(imgQRCode);
            bottomSheetExportQRCode.show();
        } else Toasty.warning(getContext(), getString(R.string.form_qr_error_msg), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFormExportStarted() {
        onShowWaitDialogTaskStarted();
    }

    /**
     * ZXingScannerView ========================================================================================================================
     */
    @Override
    public void handleResult(Result rawResult) {
        // Dismissing first stops the camera through the sheet's dismiss listener; the decoded text
        // then goes through the same import path as a file.
        bottomSheetImportQRCode.dismiss();
        onImportFormDialog(rawResult.getText());
    }

    /**
     * Action Export QR =========================================================================================================================
     */
    private void onExportToQRCode() {
        // Needs a loaded form; the QR code encodes the form's whole JSON data string.
        if (geoForm == null) return;
        // QR Code
        QrCodeTask qrCodeTask = new QrCodeTask(geoForm.getFormData(), global.dpToPx(512), FormBase.this);
        qrCodeTask.execute();
    }

    /**
     * Action Import QR =========================================================================================================================
     */
    private void onImportFromQRCode() {
        // Showing the sheet starts the camera through its show listener.
        if (bottomSheetImportQRCode != null) bottomSheetImportQRCode.show();
    }

    /**
     * Action Export File =======================================================================================================================
     */
    private void onExportToFile() {
        if (getContext() == null) return;
        // The folder is shown to the user only in masked form; the real path is built again when
        // the user confirms.
        String folderPath = GeoUtility.exportDir + File.separator;
        // The default name is "vTools_Form_" followed by the current time in the utility's file
        // stamp format.
        String fileName = "vTools_Form_" + global.getFileStampFormat().format(new Date());
        View v = View.inflate(getContext(), R.layout.item_export_form, null);
        AppCompatTextView txtFormFileLocationDir = v.findViewById(R.id.txtFormFileLocationDir);
        txtFormFileLocationDir.setText(getString(R.string.form_file_export_location, global.maskStoragePath(folderPath)));
        MaterialEditText txtFormFileNameInput = v.findViewById(R.id.txtFormFileNameInput);
        txtFormFileNameInput.setText(fileName);
        // Puts the cursor at the end so the user can extend the suggested name.
        txtFormFileNameInput.setSelection(fileName.length());
        txtFormFileNameInput.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(v);
        new MsDialogCustom()
                .MsBuilder(
                        getContext(),
                        R.color.alert_primary,
                        true, false,
                        v)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(dialogInterface -> {
                    dialogInterface.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(dialogInterface -> {
                    if (txtFormFileNameInput.getText() != null) {
                        // Removes diacritics and surrounding spaces, then turns spaces and slashes
                        // into underscores, so the name can't add folders; for example "my
                        // form/v2" becomes "my_form_v2".
                        String inputText = global.removeDiacritics(txtFormFileNameInput.getText().toString().trim()).replaceAll(" ", "_").replaceAll("/", "_");
                        // Writes the cleaned name back so the user sees what will be used, also
                        // when the name turns out empty.
                        txtFormFileNameInput.setText(inputText);
                        // An empty name keeps the dialog open and turns the field red for 3000 ms,
                        // after which the accent color returns.
                        if (inputText.length() > 0) {
                            // The ".form" extension matches the extension filter that
                            // onImportFromFile gives the picker, so exported files can be picked
                            // again.
                            String filePath = GeoUtility.exportDir + File.separator + inputText + ".form";
                            // The write runs as a task and reports through onFileWriteStarted,
                            // onFileWriteFinished or onFileWriteError.
                            new StorageWriteTask(
                                    new Storage(getContext()),
                                    geoForm.getFormData(),
                                    filePath,
                                    FormBase.this).execute();
                            dialogInterface.dismiss();
                        } else {
                            txtFormFileNameInput.setPrimaryColor(getContext().getColor(R.color.material_red_500));
                            txtFormFileNameInput.postDelayed(() -> txtFormFileNameInput.setPrimaryColor(getContext().getColor(R.color.accent)), 3000);
                        }
                    }
                    // The dialog callbacks must return a value, so null is returned on every path.
                    return null;
                })
                .show();
    }

    /**
     * onImportForm ============================================================================================================================
     */
    private void onImportFormDialog(String jsonData) {
        // Parsing up front means text that is not a JSON array ends in the catch and never reaches
        // the confirm dialog.
        if (getContext() == null) return;
        try {
            JSONArray data = new JSONArray(jsonData);
            // This local GeoForm hides the field and exists only to count the incoming fields for
            // the confirm message.
            GeoForm geoForm = new GeoForm();
            geoForm.setFormData(data.toString());
            new MsDialogCustom()
                    .MsBuilder(
                            getContext(),
                            getString(R.string.confirm_title),
                            getString(R.string.form_import_confirm_msg, geoForm.toFieldList().size()),
                            R.color.alert_warning)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialogInterface -> {
                        dialogInterface.dismiss();
                        // Applies the data to the loaded form held in the field, not to the local
                        // copy.
                        this.geoForm.setFormData(data.toString());
                        // saveFrom re-serializes from the adapter's list, so only text, list and
                        // date fields from the import end up stored.
                        fieldAdapter.setList(this.geoForm.toFieldList());
                        saveFrom();
                        Toasty.success(getContext(), getString(R.string.form_import_success_msg), Toast.LENGTH_LONG).show();
                        return null;
                    })
                    .show();
        } catch (JSONException e) {
            // Malformed text only shows a warning; the current form stays as it was.
            Toasty.warning(getContext(), getString(R.string.form_import_error_msg), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * onImportFormFromFile ====================================================================================================================
     */
    private void onImportFromFile() {
        if (getContext() == null) return;
        // Opens the file picker limited to one ".form" file; the chosen path comes back in
        // onActivityResult.
        Intent intent = new Intent(getContext(), Activity_Picker.class);
        intent.putExtra("REQUEST_KEY_FILE_EXTENSION", "form");
        intent.putExtra("REQUEST_KEY_SINGLE_CHOICE", true);
        startActivityForResult(intent, 1010);
    }

    /**
     * onResetForm =============================================================================================================================
     */
    private void onResetFormDialog() {
        // Resetting needs both the accept button and a ticked checkbox; accepting without the tick
        // keeps the dialog open and changes nothing.
        if (getContext() == null) return;
        View v = View.inflate(getContext(), R.layout.item_dialog_confirm, null);
        AppCompatCheckBox chbConfirm = v.findViewById(R.id.chbConfirm);
        chbConfirm.setText(R.string.form_reset_confirm_checkbox);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(v);
        new MsDialogCustom()
                .MsBuilder(
                        getContext(),
                        R.string.confirm_title,
                        R.string.form_reset_confirm_msg,
                        R.color.alert_warning, true, false,
                        v)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(dialogInterface -> {
                    dialogInterface.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(dialogInterface -> {
                    if (chbConfirm.isChecked()) {
                        try {
                            // The default field set comes from buildFormFieldsJson and is parsed
                            // as a JSON array first, so bad defaults end in the warning.
                            geoForm.setFormData(new JSONArray(global.buildFormFieldsJson(getContext())).toString());
                            fieldAdapter.setList(geoForm.toFieldList());
                            saveFrom();
                            Toasty.success(getContext(), getString(R.string.form_import_success_msg), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            Toasty.warning(getContext(), getString(R.string.form_import_error_msg), Toast.LENGTH_LONG).show();
                        }
                        // Closes the dialog after both success and failure, but only once the
                        // checkbox was ticked.
                        dialogInterface.dismiss();
                    }
                    return null;
                })
                .show();
    }

    /**
     * Save Form ===============================================================================================================================
     */
    private void updateField(FieldItemType itemType) {
        // Fields are matched by name, and only the first match is replaced; an unknown name leaves
        // the list unchanged.
        for (int i = 0; i < fieldAdapter.getList().size(); i++) {
            if (fieldAdapter.getList().get(i).getName().equals(itemType.getName())) {
                fieldAdapter.getList().set(i, itemType);
                break;
            }
        }
    }

    /**
     * Refreshes the count, rebuilds the form data from the adapter list and saves it; a failed
     * save shows an error and keeps the old update date on screen.
     */
    private void saveFrom() {
        txtCountFields.setText(String.valueOf(fieldAdapter.getItemCount()));
        JSONArray fieldsJson = new JSONArray();
        // Each field writes itself through toJSON; a field of any other subclass is left out of
        // the saved array.
        for (FieldItemType fieldItemType : fieldAdapter.getList()) {
            if (fieldItemType instanceof FieldTextType) {
                FieldTextType fieldTextType = (FieldTextType) fieldItemType;
                fieldsJson.put(fieldTextType.toJSON());
            } else if (fieldItemType instanceof FieldListType) {
                FieldListType fieldTextType = (FieldListType) fieldItemType;
                fieldsJson.put(fieldTextType.toJSON());
            } else if (fieldItemType instanceof FieldDateType) {
                FieldDateType fieldTextType = (FieldDateType) fieldItemType;
                fieldsJson.put(fieldTextType.toJSON());
            }
        }
        // The form data is replaced before the save, so after a failed save the in-memory form
        // still holds the new data.
        geoForm.setFormData(fieldsJson.toString());
        // The update date is read back from geoForm after the save.
        if (controlGeoForm.save(geoForm)) {
            txtFormUpdated.setText(getString(R.string.form_date_updated, geoForm.toUpdatedFormatter()));
        } else if (getContext() != null)
            Toasty.error(getContext(), getString(R.string.form_save_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Result ===================================================================================================
     *
     * @param requestCode Request
     * @param resultCode  Result
     * @param data        Data
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            @Nullable Intent data) {
        // Only the result code is checked; the request code sent in onImportFromFile is not
        // compared.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1208 && data != null) {
            ArrayList<String> selectedFileNames = data.getStringArrayListExtra("REQUEST_KEY_FILES_OUTPUT");
            // A missing or empty selection is ignored; only the first path is read, since the
            // picker was asked for a single choice.
            if (selectedFileNames != null && selectedFileNames.size() > 0 && getContext() != null) {
                new FileReadTask(
                        new Storage(getContext()),
                        selectedFileNames.get(0),
                        FormBase.this).execute();
            }
        }
    }

    /**
     * View Click ===============================================================================================
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {
        // Close fab menu
        if (fabFormMenus.isOpened()) fabFormMenus.close(true);
        // Close sheet menu
        if (bottomSheetImportExport.isShowing()) bottomSheetImportExport.dismiss();
        // Every click first closes the add menu and the import/export sheet, so actions launched
        // from either never open on top of them.
        switch (v.getId()) {
            // FAB
            case R.id.fabFormEditor:
                // Leaving edit mode restores the edit icon, shows the add menu again and saves
                // whatever the adapter list now holds.
                if (fieldAdapter.isEdit()) {
                    fieldAdapter.setEdit(false);
                    fabFormEditor.setImageDrawable(icEdit);
                    fabFormEditor.setColorNormalResId(R.color.fab_location_bg);
                    fabFormMenus.setVisibility(View.VISIBLE);
                    saveFrom();
                } else {
                    // Entering edit mode hides the add menu, so no field can be added until the
                    // form is saved.
                    fieldAdapter.setEdit(true);
                    fabFormEditor.setImageDrawable(icSave);
                    fabFormEditor.setColorNormalResId(R.color.accent_transparent);
                    fabFormMenus.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.fabResetForm:
                onResetFormDialog();
                break;
            case R.id.fabImportExportForm:
                if (bottomSheetImportExport != null) bottomSheetImportExport.show();
                break;
            // Each add dialog gets the current field list; its result comes back through
            // onFormFieldPlusFinished.
            case R.id.fabAddFieldNumber:
                if (getFragmentManager() != null) {
                    FormFieldPlus formFieldPlus = FormFieldPlus.newInstanceForNumber(fieldAdapter.getList());
                    formFieldPlus.setFormFieldPlusListener(this);
                    formFieldPlus.show(getFragmentManager(), FormFieldPlus.class.getSimpleName());
                }
                break;
            case R.id.fabAddFieldString:
                if (getFragmentManager() != null) {
                    FormFieldPlus formFieldPlus = FormFieldPlus.newInstanceForString(fieldAdapter.getList());
                    formFieldPlus.setFormFieldPlusListener(this);
                    formFieldPlus.show(getFragmentManager(), FormFieldPlus.class.getSimpleName());
                }
                break;
            case R.id.fabAddFieldDate:
                if (getFragmentManager() != null) {
                    FormFieldPlus formFieldPlus = FormFieldPlus.newInstanceForDate(fieldAdapter.getList());
                    formFieldPlus.setFormFieldPlusListener(this);
                    formFieldPlus.show(getFragmentManager(), FormFieldPlus.class.getSimpleName());
                }
                break;
            // Bottom sheet Import & Export
            case R.id.actionFromQR:
                onImportFromQRCode();
                break;
            case R.id.actionFromFile:
                onImportFromFile();
                break;
            case R.id.actionToQR:
                onExportToQRCode();
                break;
            case R.id.actionToFile:
                onExportToFile();
                break;
        }
    }

    /**
     * Create View ==============================================================================================
     *
     * @param inflater  Layout inflater
     * @param container View group
     * @param saved     Bundle
     * @return View
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle saved) {
        // The layout is always inflated, but the views are bound only when a context and an
        // activity exist.
        View view = inflater.inflate(R.layout.fm_form, container, false);
        // Created before the guard, since onResume and the bottom sheet builders use it
        // regardless.
        global = new GeoUtility();
        if (getContext() != null && getActivity() != null) {

            /*
             * Iconics  -----------------------------------------------------------------------------------
             */
            icDrawableCustom = new IcDrawableCustom(getContext());
            // Icon sizes are given in dp; the editor icons are 20 and the done icon for the export
            // alert is 48.
            icEdit = icDrawableCustom.IcSizeDp(CommunityMaterial.Icon3.cmd_square_edit_outline, R.color.material_red_500, 20);
            icSave = icDrawableCustom.IcSizeDpWhite(CommunityMaterial.Icon.cmd_checkbox_marked_outline , 20);
            icDone = icDrawableCustom.IcSizeDpWhite(CommunityMaterial.Icon.cmd_check_circle_outline, 48);

            /*
             * FAB menu  ----------------------------------------------------------------------------------
             */
            fabFormEditor = view.findViewById(R.id.fabFormEditor);
            // The editor button and the five menu buttons all go to onClick, where their ids
            // choose the action.
            fabFormEditor.setOnClickListener(this);
            fabFormEditor.setImageDrawable(icEdit);
            fabFormMenus = view.findViewById(R.id.fabFormMenus);
            fabFormMenus.setOnMenuToggleListener(this);
            // Init Views
            fabFormMenus.getMenuIconView().setImageDrawable(icDrawableCustom.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_plus, 12));
            FloatingActionButton fabAddFieldNumber = view.findViewById(R.id.fabAddFieldNumber);
            fabAddFieldNumber.setImageDrawable(icDrawableCustom.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_numeric_1_box, 18));
            fabAddFieldNumber.setOnClickListener(this);
            FloatingActionButton fabAddFieldString = view.findViewById(R.id.fabAddFieldString);
            fabAddFieldString.setImageDrawable(icDrawableCustom.IcSizeDpBlue(MaterialDesignIconic.Icon.gmi_text_format, 18));
            fabAddFieldString.setOnClickListener(this);
            FloatingActionButton fabAddFieldDate = view.findViewById(R.id.fabAddFieldDate);
            fabAddFieldDate.setImageDrawable(icDrawableCustom.IcSizeDpBlue(CommunityMaterial.Icon.cmd_calendar_clock, 20));
            fabAddFieldDate.setOnClickListener(this);
            FloatingActionButton fabImportExportForm = view.findViewById(R.id.fabImportExportForm);
            fabImportExportForm.setImageDrawable(icDrawableCustom.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_swap_vertical, 20));
            fabImportExportForm.setOnClickListener(this);
            FloatingActionButton fabResetForm = view.findViewById(R.id.fabResetForm);
            fabResetForm.setImageDrawable(icDrawableCustom.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_undo_variant, 20));
            fabResetForm.setOnClickListener(this);
            // Apply font
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(fabFormMenus);
            // The background overlay is shown and hidden by onMenuToggle.
            fabFormMenusBackground = view.findViewById(R.id.fabFormMenusBackground);
            fabFormMenusBackground.setOnClickListener(view1 -> {
                if (fabFormMenus != null && fabFormMenus.isOpened())
                    fabFormMenus.close(true);
            });

            /*
             * Form Info  ---------------------------------------------------------------------------------
             */
            txtCountFields = view.findViewById(R.id.txtCountFields);
            txtFormCreated = view.findViewById(R.id.txtFormCreated);
            txtFormUpdated = view.findViewById(R.id.txtFormUpdated);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(txtFormCreated);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(txtFormUpdated);
            global.getFontsUtil().applyTypefaceRobotoCondensedThin(txtCountFields);

            /*
             * EditRecyclerView  --------------------------------------------------------------------------
             */
            lvForm = view.findViewById(R.id.lvForm);
            lvForm.setLayoutManager(new LinearLayoutManager(getContext()));
            lvForm.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
            SnapUtil snapUtil = new SnapUtil();
            snapUtil.attachToRecyclerView(lvForm);
        }
        return view;
    }

    /**
     * Field item select ========================================================================================
     *
     * @param fieldItemType FieldItemType
     * @param index         int
     */
    @Override
    public void onFieldAdapterSelectedItem(FieldItemType fieldItemType, int index) {
        // Opens the edit dialog for the tapped field; the index is not used, since
        // onFormFieldEditFinished finds the field by name.
        if (getFragmentManager() != null) {
            FormFieldEdit formFieldEdit = FormFieldEdit.newInstance(fieldItemType);
            formFieldEdit.setFormFieldEditListener(this);
            formFieldEdit.show(getFragmentManager(), FormFieldEdit.class.getSimpleName());
        }
    }

    /**
     * Menu Toggle ==============================================================================================
     *
     * @param opened boolean
     */
    @Override
    public void onMenuToggle(boolean opened) {
        // Keeps the overlay in step with the menu, so a tap outside can close it.
        if (opened) fabFormMenusBackground.setVisibility(View.VISIBLE);
        else fabFormMenusBackground.setVisibility(View.GONE);

    }

    /**
     * FormFieldPlus ============================================================================================
     *
     * @param fieldItemType FieldItemType
     */
    @Override
    public void onFormFieldPlusFinished(FieldItemType fieldItemType) {
        // New fields go to the end of the list, and the form is saved at once.
        fieldAdapter.getList().add(fieldItemType);
        fieldAdapter.notifyDataSetChanged();
        saveFrom();
    }

    /**
     * FormFieldEdit ============================================================================================
     *
     * @param fieldItemType FieldItemType
     */
    @Override
    public void onFormFieldEditFinished(FieldItemType fieldItemType) {
        // The edited field replaces the list entry with the same name before the form is saved.
        updateField(fieldItemType);
        fieldAdapter.notifyDataSetChanged();
        saveFrom();
    }

    /**
     * Other ====================================================================================================
     */
    @Override
    public void onPause() {
        // The camera is stopped on pause only if the scanner sheet is open; onResume restarts it
        // in that case.
        super.onPause();
        if (bottomSheetImportQRCode.isShowing()) scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        // Sets up the database layer before initFrom makes a ControlGeoForm and reloads the form,
        // so each resume rebinds a fresh adapter from stored data.
        super.onResume();
        if (getActivity() != null) {
            global.initObjectBox(((Apps) getActivity().getApplication()));
            initFrom(getView());
            // If the adapter is not in edit mode, the editor button and add menu are set back to
            // their normal look.
            if (fieldAdapter != null && !fieldAdapter.isEdit() && fabFormEditor != null) {
                fabFormEditor.setImageDrawable(icEdit);
                fabFormEditor.setColorNormalResId(R.color.fab_location_bg);
                fabFormMenus.setVisibility(View.VISIBLE);
            }
        }
        // Restarts scanning that onPause stopped while the scanner sheet stayed open.
        if (bottomSheetImportQRCode.isShowing()) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle saved) {
        // The three sheets are built after onCreateView, once per view; onClick, onPause and
        // onResume use them afterward.
        super.onViewCreated(view, saved);
        onBottomSheetImportExport();
        onBottomSheetExportQRCode();
        onBottomSheetImportQRCode();
    }

    /**
     * Must be called before the fragment resumes, since initFrom uses this value to choose which
     * form to load.
     */
    void setFormType(String typeName) {
        formType = typeName;
    }
}
