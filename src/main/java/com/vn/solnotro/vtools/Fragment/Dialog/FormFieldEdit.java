/*
 * Shows a dialog for changing an existing form field's alias, required flag and, depending on its
 * kind, its input mode, list values or date options, then hands a newly built field object back.
 * newInstance stores the field, and onCreateView works out typeField from its subtype (1 numeric
 * text or list, 2 string text or list, 3 date) and fills the controls. The Accept button runs
 * onCheck and, only if it passes, onDone, which builds a FieldTextType, FieldListType or
 * FieldDateType from the controls, gives it to the listener and dismisses. The field name is
 * carried over unchanged, and typeField and the global helper are shared between setup and the two
 * button methods.
 */
package com.vn.solnotro.vtools.Fragment.Dialog;

import android.annotation.SuppressLint;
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
 * Holds the views read by onCheck and onDone; they and global are assigned only inside
 * onCreateView, and only when a context is present.
 */
public class FormFieldEdit extends DialogFragment {
    private AppCompatRadioButton radListData, radTextInput;
    private AppCompatCheckBox chbRequired, chbMultiple, chbTime, chbEditable;
    private AppCompatTextView txtErrorMsg;
    private MaterialEditText txtFieldAlias, txtFieldData;
    private GeoUtility global;
    private FieldItemType fieldItemType;
    private FormFieldEditListener formFieldEditListener;
    /**
     * Field kind taken from the edited object in onCreateView: 1 numeric, 2 string, 3 date; it
     * stays 0 when no field was given or its subtype is none of the three, and then onDone reports
     * nothing.
     */
    private int typeField;

    /**
     * Keeps the field in a plain member; setFormFieldEditListener must be called separately to
     * receive the result.
     */
    public static FormFieldEdit newInstance(FieldItemType fieldItemType) {
        FormFieldEdit formFieldEdit = new FormFieldEdit();
        formFieldEdit.setFieldItemType(fieldItemType);
        return formFieldEdit;
    }

    /**
     * Returns true only when the trimmed alias has 1 to 300 characters and, if list mode is
     * selected, the value box is non-empty and splits into at least one unique value; each failure
     * shows its own message and returns false.
     */
    private boolean onCheck() {
        if (txtFieldAlias.getText() != null &&
                txtFieldData.getText() != null) {

            // A blank or over-long alias shows the message and then falls through to the final
            // return false.
            if (txtFieldAlias.getText().toString().trim().length() > 300 ||
                    txtFieldAlias.getText().toString().trim().length() < 1) {
                showErrorMsg(getString(R.string.field_alias_err_msg));
            } else {
                if (radListData.isChecked()) {
                    if (txtFieldData.getText().toString().trim().length() < 1) {
                        showErrorMsg(getString(R.string.field_data_err_msg));
                        return false;
                    } else {
                        // The numeric option is true only for typeField 1, matching the flag
                        // onDone passes when it rebuilds the list.
                        List<String> arrayTmp = global.splitUniqueValues(txtFieldData.getText().toString().trim(), typeField == 1);
                        if (arrayTmp.size() < 1) {
                            showErrorMsg(getString(R.string.field_data_empty_msg));
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
                // Text mode needs no values, so the value box is not checked.
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh object of the chosen kind instead of changing fieldItemType, reusing its name
     * so the field keeps its identity. The dialog is dismissed even when no listener is set or
     * typeField is 0, and in those cases nothing is reported.
     */
    private void onDone() {
        if (txtFieldAlias.getText() != null && txtFieldData.getText() != null) {
            // format values
            String fieldName = fieldItemType != null ? fieldItemType.getName() : null;
            String fieldAlias = txtFieldAlias.getText().toString().trim();
            // new Item
            if (formFieldEditListener != null && fieldItemType != null) {

                // The boolean after the view name is the numeric flag: true here for typeField 1,
                // false in the typeField 2 branch.
                if (typeField == 1) {
                    if (radTextInput.isChecked()) {
                        FieldTextType fieldTextType = new FieldTextType(fieldName, fieldAlias, "TextInputView", true, chbRequired.isChecked(), "");
                        formFieldEditListener.onFormFieldEditFinished(fieldTextType);
                    } else {
                        // Rebuilds the value list with the numeric option on, the same split that
                        // onCheck already validated.
                        List<String> arrayTmp = global.splitUniqueValues(txtFieldData.getText().toString(), true);
                        FieldListType fieldListType = new FieldListType(fieldName, fieldAlias, "ListDataView", true, chbRequired.isChecked(), chbMultiple.isChecked(), arrayTmp, "");
                        formFieldEditListener.onFormFieldEditFinished(fieldListType);
                    }
                } else if (typeField == 2) {
                    if (radTextInput.isChecked()) {
                        FieldTextType fieldTextType = new FieldTextType(fieldName, fieldAlias, "TextInputView", false, chbRequired.isChecked(), "");
                        formFieldEditListener.onFormFieldEditFinished(fieldTextType);
                    } else {
                        List<String> arrayTmp = global.splitUniqueValues(txtFieldData.getText().toString(), false);
                        FieldListType fieldListType = new FieldListType(fieldName, fieldAlias, "ListDataView", false, chbRequired.isChecked(), chbMultiple.isChecked(), arrayTmp, "");
                        formFieldEditListener.onFormFieldEditFinished(fieldListType);
                    }
                } else if (typeField == 3) {
                    // The editable argument is the negation of chbEditable, the same inversion
                    // used when the checkbox was loaded, so a checked box means a non-editable
                    // date.
                    FieldDateType fieldDateType = new FieldDateType(fieldName, fieldAlias, "DateTimeView", chbTime.isChecked(), !chbEditable.isChecked(), chbRequired.isChecked(), "");
                    formFieldEditListener.onFormFieldEditFinished(fieldDateType);
                }
            }
            // close the form
            this.dismiss();
        }
    }

    private void setFieldItemType(FieldItemType fieldItemType) {
        this.fieldItemType = fieldItemType;
    }

    /**
     * Hides the message again after 3000 ms; INVISIBLE rather than GONE keeps its space in the
     * layout, so the form does not shift.
     */
    private void showErrorMsg(String message) {
        txtErrorMsg.setText(message);
        txtErrorMsg.setVisibility(View.VISIBLE);
        txtErrorMsg.postDelayed(() -> txtErrorMsg.setVisibility(View.INVISIBLE), 3000);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_dialog_form_field_edit, container, false);

        if (getContext() != null) {

            // Created here, so onCheck and onDone work only after this method has run with a
            // context.
            global = new GeoUtility();
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(rootView);
            IcDrawableCustom icDrawableCustom = new IcDrawableCustom(getContext());

            // Init VIEWS
            AppCompatTextView txtTitleLabel = rootView.findViewById(R.id.txtTitleLabel);
            AppCompatTextView txtSubTitleLabel = rootView.findViewById(R.id.txtSubTitleLabel);
            AppCompatImageView imgTitleIcon = rootView.findViewById(R.id.imgTitleIcon);
            AppCompatImageView imgTitleClose = rootView.findViewById(R.id.imgTitleClose);
            imgTitleClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_close));
            // Closing dismisses without calling the listener.
            imgTitleClose.setOnClickListener(view -> {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            });
            txtFieldAlias = rootView.findViewById(R.id.txtFieldAlias);
            txtFieldData = rootView.findViewById(R.id.txtFieldData);
            // Update Colors
            txtFieldAlias.setFloatingLabelTextColor(getContext().getColor(R.color.accent));
            txtFieldData.setFloatingLabelTextColor(getContext().getColor(R.color.accent));
            // Update Fonts
            txtFieldAlias.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));
            txtFieldData.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));
            txtFieldAlias.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            txtFieldData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

            radTextInput = rootView.findViewById(R.id.radTextInput);
            radListData = rootView.findViewById(R.id.radListData);

            chbRequired = rootView.findViewById(R.id.chbRequired);
            chbMultiple = rootView.findViewById(R.id.chbMultiple);

            chbTime = rootView.findViewById(R.id.chbTime);
            chbEditable = rootView.findViewById(R.id.chbEditable);
            // Checking chbEditable, which marks a date as non-editable, forces chbRequired on;
            // unchecking it leaves chbRequired as it is.
            chbEditable.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) chbRequired.setChecked(true);
            });

            View radGroupView = rootView.findViewById(R.id.radGroupView);

            txtErrorMsg = rootView.findViewById(R.id.txtErrorMsg);
            txtErrorMsg.setVisibility(View.INVISIBLE);

            // Eventing Views
            radTextInput.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    txtFieldData.setVisibility(View.GONE);
                    chbMultiple.setVisibility(View.GONE);
                } else {
                    txtFieldData.setVisibility(View.VISIBLE);
                    chbMultiple.setVisibility(View.VISIBLE);
                }
            });

            // Check FieldItemType
            if (fieldItemType != null) {
                txtTitleLabel.setText(getString(R.string.form_edit_field_title));
                txtSubTitleLabel.setText("(" + fieldItemType.getName() + ")");
                txtFieldAlias.setText(fieldItemType.getAlias());
                // check Object Type
                if (fieldItemType instanceof FieldDateType) {
                    FieldDateType fieldDateType = (FieldDateType) fieldItemType;
                    chbTime.setChecked(fieldDateType.isTime());
                    // Set before chbRequired so that the stored required flag on the next line
                    // overrides the forced check the chbEditable listener applies to a
                    // non-editable date.
                    chbEditable.setChecked(!fieldDateType.isEditable());
                    chbRequired.setChecked(fieldDateType.isRequired());
                    // update visibility UI
                    typeField = 3;
                    // Dates have no input mode or value list, so the radio group, value box and
                    // multiple box are hidden.
                    radGroupView.setVisibility(View.GONE);
                    txtFieldData.setVisibility(View.GONE);
                    chbMultiple.setVisibility(View.GONE);
                } else {
                    // hide special UI
                    chbTime.setVisibility(View.GONE);
                    chbEditable.setVisibility(View.GONE);
                    // checking others
                    if (fieldItemType instanceof FieldTextType) {
                        FieldTextType fieldTextType = (FieldTextType) fieldItemType;
                        if (fieldTextType.isNumber()) {
                            typeField = 1;
                        } else {
                            typeField = 2;
                        }
                        chbRequired.setChecked(fieldTextType.isRequired());
                        radTextInput.setChecked(true);
                        radListData.setChecked(false);
                        txtFieldData.setVisibility(View.GONE);
                        chbMultiple.setVisibility(View.GONE);
                    } else if (fieldItemType instanceof FieldListType) {
                        FieldListType fieldListType = (FieldListType) fieldItemType;
                        if (fieldListType.isNumber()) {
                            typeField = 1;
                        } else {
                            typeField = 2;
                        }
                        chbRequired.setChecked(fieldListType.isRequired());
                        chbMultiple.setChecked(fieldListType.isMultiple());
                        // The stored values are shown joined with commas, so the user edits them
                        // as one line and onCheck and onDone split them again.
                        txtFieldData.setText(global.joinWithComma(fieldListType.getData()));
                        chbMultiple.setVisibility(View.VISIBLE);
                        txtFieldData.setVisibility(View.VISIBLE);
                        radTextInput.setChecked(false);
                        radListData.setChecked(true);
                    }
                }

                // update UI
                if (typeField == 1) {
                    // number
                    imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_numeric_1_box));
                    // For numeric fields, the value box accepts only digits, '.' and ','.
                    txtFieldData.setKeyListener(DigitsKeyListener.getInstance("1234567890.,"));
                } else if (typeField == 2) {
                    // string
                    imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_text_format));
                } else if (typeField == 3) {
                    // date
                    imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_calendar_clock));
                }
            }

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
                // Requested while the view is being built, before it is placed in the dialog,
                // because a window feature cannot be requested after content is set. Touches
                // outside no longer close the dialog, which leaves the close icon as the on-screen
                // exit.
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
        // each time the fragment resumes.
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            Window window = getDialog().getWindow();
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
        }
    }

    public void setFormFieldEditListener(FormFieldEditListener formFieldEditListener) {
        this.formFieldEditListener = formFieldEditListener;
    }

    /**
     * Called once per successful Accept with the rebuilt field; it is not called on close or when
     * a check fails.
     */
    public interface FormFieldEditListener {
        void onFormFieldEditFinished(FieldItemType fieldItemType);
    }

}
