/*
 * Shows a dialog for adding a new form field of a fixed kind, chosen by one of three factories (1
 * number, 2 string, 3 date), with a user-entered name and alias and, for number and string kinds,
 * a text or list input mode. onCreateView sets the title, icon and visible controls for that kind.
 * The Accept button runs onCheck, which also rejects names already present in the list given to
 * the factory, and on success runs onDone, which builds a FieldTextType, FieldListType or
 * FieldDateType, passes it to the listener and dismisses. The name is run through toTitleCase and
 * then normalizeAlphanumeric both when the name box loses focus and when the field is built.
 */
package com.vn.solnotro.vtools.Fragment.Dialog;

import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Fields.FieldDateType;
import com.vn.solnotro.vtools.Utility.Fields.FieldItemType;
import com.vn.solnotro.vtools.Utility.Fields.FieldListType;
import com.vn.solnotro.vtools.Utility.Fields.FieldTextType;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.List;

/**
 * typeField and the existing-field list are set by the factory before the dialog is shown; the
 * views and global are assigned in onCreateView when a context is present.
 */
public class FormFieldPlus extends DialogFragment {
    private MaterialEditText txtFieldName, txtFieldAlias, txtFieldData;
    private AppCompatRadioButton radListData, radTextInput;
    private AppCompatCheckBox chbRequired, chbMultiple, chbTime, chbEditable;
    private AppCompatTextView txtErrorMsg;
    private GeoUtility global;
    private int typeField;
    /**
     * Existing fields, used only by the duplicate-name check; the reference is kept as given, and
     * null means no name counts as a duplicate.
     */
    private List<FieldItemType> fieldItemTypeList;
    private FormFieldPlusListener formFieldPlusListener;

    /**
     * Matches case-insensitively after trimming both sides and stops at the first hit; for
     * example, " Depth" against an existing "depth" counts as a duplicate.
     */
    private boolean checkFieldNameExist(String fieldName) {
        boolean exist = false;
        if (fieldItemTypeList != null) {
            for (FieldItemType fieldItem : fieldItemTypeList) {
                if (fieldItem.getName().trim().toLowerCase().equals(fieldName.trim().toLowerCase())) {
                    exist = true;
                    break;
                }
            }
        }
        return exist;
    }

    /**
     * Private, so callers must pick a kind through the three named factories below.
     */
    private static FormFieldPlus newInstance(int typeField, List<FieldItemType> fieldItemTypeList) {
        FormFieldPlus formFieldPlus = new FormFieldPlus();
        formFieldPlus.setFieldItemTypeList(fieldItemTypeList);
        formFieldPlus.setTypeField(typeField);
        return formFieldPlus;
    }

    public static FormFieldPlus newInstanceForDate(List<FieldItemType> fieldItemTypeList) {
        return newInstance(3, fieldItemTypeList);
    }

    public static FormFieldPlus newInstanceForNumber(List<FieldItemType> fieldItemTypeList) {
        return newInstance(1, fieldItemTypeList);
    }

    public static FormFieldPlus newInstanceForString(List<FieldItemType> fieldItemTypeList) {
        return newInstance(2, fieldItemTypeList);
    }

    /**
     * Checks run in this order: name length 1 to 30 after trimming, duplicate name, alias length 1
     * to 300, and then, in list mode only, a non-empty value box that yields at least one unique
     * value. The first failure shows its message and returns false.
     */
    private boolean onCheck() {
        if (txtFieldName.getText() != null &&
                txtFieldAlias.getText() != null &&
                txtFieldData.getText() != null) {

            // A bad name length shows its message and then falls through to the final return
            // false.
            if (txtFieldName.getText().toString().trim().length() > 30 ||
                    txtFieldName.getText().toString().trim().length() < 1) {
                showErrorMsg(getString(R.string.field_name_err_msg));

            } else if (checkFieldNameExist(txtFieldName.getText().toString().trim())) {
                showErrorMsg(getString(R.string.field_name_err_exist_msg));
                return false;
            } else {
                if (txtFieldAlias.getText().toString().trim().length() > 300 ||
                        txtFieldAlias.getText().toString().trim().length() < 1) {
                    showErrorMsg(getString(R.string.field_alias_err_msg));
                    return false;
                } else {
                    if (radListData.isChecked()) {
                        if (txtFieldData.getText().toString().trim().length() < 1) {
                            showErrorMsg(getString(R.string.field_data_err_msg));
                            return false;
                        } else {
                            // The numeric option is true only for typeField 1, as in onDone.
                            List<String> arrayTmp = global.splitUniqueValues(txtFieldData.getText().toString().trim(), typeField == 1);
                            if (arrayTmp.size() < 1) {
                                showErrorMsg(getString(R.string.field_data_empty_msg));
                                return false;
                            } else {
                                return true;
                            }
                        }
                    }
                    // Text mode needs no values, so the value box is ignored.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the new field from the controls only when a listener is set, but dismisses the dialog
     * either way; typeField outside 1 to 3 reports nothing.
     */
    private void onDone() {
        if (txtFieldName.getText() != null && txtFieldAlias.getText() != null && txtFieldData.getText() != null) {
            // new Item
            if (formFieldPlusListener != null) {
                // format values
                String fieldName = global.normalizeAlphanumeric(global.toTitleCase(txtFieldName.getText().toString()));
                String fieldAlias = txtFieldAlias.getText().toString().trim();
                // others
                if (typeField == 1) {
                    if (radTextInput.isChecked()) {
                        FieldTextType fieldTextType = new FieldTextType(fieldName, fieldAlias, "TextInputView", true, chbRequired.isChecked(), "");
                        formFieldPlusListener.onFormFieldPlusFinished(fieldTextType);
                    } else {
                        // The split repeats the one onCheck validated, with the numeric option on.
                        List<String> arrayTmp = global.splitUniqueValues(txtFieldData.getText().toString(), true);
                        FieldListType fieldListType = new FieldListType(fieldName, fieldAlias, "ListDataView", true, chbRequired.isChecked(), chbMultiple.isChecked(), arrayTmp, "");
                        formFieldPlusListener.onFormFieldPlusFinished(fieldListType);
                    }
                } else if (typeField == 2) {
                    if (radTextInput.isChecked()) {
                        FieldTextType fieldTextType = new FieldTextType(fieldName, fieldAlias, "TextInputView", false, chbRequired.isChecked(), "");
                        formFieldPlusListener.onFormFieldPlusFinished(fieldTextType);
                    } else {
                        List<String> arrayTmp = global.splitUniqueValues(txtFieldData.getText().toString(), false);
                        FieldListType fieldListType = new FieldListType(fieldName, fieldAlias, "ListDataView", false, chbRequired.isChecked(), chbMultiple.isChecked(), arrayTmp, "");
                        formFieldPlusListener.onFormFieldPlusFinished(fieldListType);
                    }
                } else if (typeField == 3) {
                    // The editable argument is the negation of chbEditable, so a checked box
                    // creates a non-editable date.
                    FieldDateType fieldDateType = new FieldDateType(fieldName, fieldAlias, "DateTimeView", chbTime.isChecked(), !chbEditable.isChecked(), chbRequired.isChecked(), "");
                    formFieldPlusListener.onFormFieldPlusFinished(fieldDateType);
                }
            }
            // close the form
            this.dismiss();
        }
    }

    private void setFieldItemTypeList(List<FieldItemType> fieldItemTypeList) {
        this.fieldItemTypeList = fieldItemTypeList;
    }

    private void setTypeField(int typeField) {
        this.typeField = typeField;
    }

    private void showErrorMsg(String message) {
        txtErrorMsg.setText(message);
        txtErrorMsg.setVisibility(View.VISIBLE);
        // Hides the message after 3000 ms; INVISIBLE keeps its space, so the form does not shift.
        txtErrorMsg.postDelayed(() -> txtErrorMsg.setVisibility(View.INVISIBLE), 3000);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_dialog_form_field_plus, container, false);

        if (getContext() != null) {

            // onCheck and onDone call this helper, so they depend on this method having run.
            global = new GeoUtility();
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(rootView);
            IcDrawableCustom icDrawableCustom = new IcDrawableCustom(getContext());

            // Init VIEWS
            AppCompatTextView txtTitleLabel = rootView.findViewById(R.id.txtTitleLabel);
            AppCompatImageView imgTitleIcon = rootView.findViewById(R.id.imgTitleIcon);
            AppCompatImageView imgTitleClose = rootView.findViewById(R.id.imgTitleClose);
            imgTitleClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_close));
            imgTitleClose.setOnClickListener(view -> {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            });
            txtFieldName = rootView.findViewById(R.id.txtFieldName);
            txtFieldAlias = rootView.findViewById(R.id.txtFieldAlias);
            txtFieldData = rootView.findViewById(R.id.txtFieldData);
            // Update Colors
            txtFieldName.setFloatingLabelTextColor(getContext().getColor(R.color.accent));
            txtFieldAlias.setFloatingLabelTextColor(getContext().getColor(R.color.accent));
            txtFieldData.setFloatingLabelTextColor(getContext().getColor(R.color.accent));
            // Update Fonts
            txtFieldName.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));
            txtFieldAlias.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));
            txtFieldData.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));
            txtFieldName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // Eventing views
            txtFieldName.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    if (txtFieldName.getText() != null) {
                        txtFieldName.setText(global.normalizeAlphanumeric(global.toTitleCase(txtFieldName.getText().toString())));
                    }
                }
            });
            txtFieldAlias.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            txtFieldData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

            radTextInput = rootView.findViewById(R.id.radTextInput);
            radListData = rootView.findViewById(R.id.radListData);

            chbRequired = rootView.findViewById(R.id.chbRequired);
            chbMultiple = rootView.findViewById(R.id.chbMultiple);

            chbTime = rootView.findViewById(R.id.chbTime);
            chbEditable = rootView.findViewById(R.id.chbEditable);

            // Marking a date as non-editable forces chbRequired on; unchecking leaves chbRequired
            // unchanged.
            chbEditable.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) chbRequired.setChecked(true);
            });

            View radGroupView = rootView.findViewById(R.id.radGroupView);

            txtErrorMsg = rootView.findViewById(R.id.txtErrorMsg);
            txtErrorMsg.setVisibility(View.INVISIBLE);

            // update UI
            if (typeField == 1) {
                // number
                txtTitleLabel.setText(R.string.form_add_field_number);
                imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_numeric_1_box));
                chbTime.setVisibility(View.GONE);
                chbEditable.setVisibility(View.GONE);
                txtFieldData.setVisibility(View.GONE);
                txtFieldData.setKeyListener(DigitsKeyListener.getInstance("1234567890.,"));
                chbMultiple.setVisibility(View.GONE);
            } else if (typeField == 2) {
                // string
                txtTitleLabel.setText(R.string.form_add_field_string);
                imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_text_format));
                chbTime.setVisibility(View.GONE);
                chbEditable.setVisibility(View.GONE);
                txtFieldData.setVisibility(View.GONE);
                chbMultiple.setVisibility(View.GONE);
            } else if (typeField == 3) {
                // date
                txtTitleLabel.setText(R.string.form_add_field_date);
                imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_calendar_clock));
                // Dates have no input mode or values, so the radio group is hidden along with the
                // list controls.
                radGroupView.setVisibility(View.GONE);
                txtFieldData.setVisibility(View.GONE);
                chbMultiple.setVisibility(View.GONE);
            } else {
                // default: string title and icon
                txtTitleLabel.setText(R.string.form_add_field_string);
                imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_text_format));
            }

            // Registered after the initial hiding, so it only reacts to later mode changes: text
            // mode hides the value and multiple boxes, and list mode shows them.
            radTextInput.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    txtFieldData.setVisibility(View.GONE);
                    chbMultiple.setVisibility(View.GONE);
                } else {
                    txtFieldData.setVisibility(View.VISIBLE);
                    chbMultiple.setVisibility(View.VISIBLE);
                }
            });

            // Buttons
            AppCompatButton btnAccept = rootView.findViewById(R.id.btnAccept);
            btnAccept.setOnClickListener(v -> {
                // onDone runs only after onCheck passes; on failure the dialog stays open with the
                // error shown.
                if (onCheck()) onDone(); // FINISH
            });
            // Update Fonts Button
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnAccept);

            // Dialog
            if (getDialog() != null && getDialog().getWindow() != null) {
                // Requested before the view is placed in the dialog, because a window feature
                // cannot be added after content is set; taps outside no longer close the dialog.
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                getDialog().setCanceledOnTouchOutside(false);
            }

        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies full width, content height and centring once the dialog window exists, and again
        // on each resume.
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            Window window = getDialog().getWindow();
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
        }
    }

    public void setFormFieldPlusListener(FormFieldPlusListener formFieldPlusListener) {
        this.formFieldPlusListener = formFieldPlusListener;
    }

    /**
     * Called once per successful Accept with the new field; it is not called on close or when a
     * check fails.
     */
    public interface FormFieldPlusListener {
        void onFormFieldPlusFinished(FieldItemType fieldItemType);
    }

}
