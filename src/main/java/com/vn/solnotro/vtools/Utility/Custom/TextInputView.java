/*
 * Vertical form field made of a label above a text input; it is filled from a FieldTextType and
 * read back as trimmed text. setFieldTextType sets the keyboard type, label and initial value. For
 * required fields it also registers this view as a text watcher, so emptying the input switches to
 * the error colors and typing again clears them. getFieldTextType writes the current trimmed input
 * back into the stored FieldTextType, so setFieldTextType must have been called first. Focus
 * changes trim the input in place.
 */
package com.vn.solnotro.vtools.Utility.Custom;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Fields.FieldTextType;
import com.vn.solnotro.vtools.Utility.GeoUtility;

public class TextInputView extends FormFieldView implements TextWatcher, View.OnFocusChangeListener {
    private AppCompatTextView textView;
    private AppCompatEditText editText;

    /**
     * Tracks the current coloring, so afterTextChanged resets to the normal style only once
     * instead of on every keystroke.
     */
    private boolean errorMode;

    private FieldTextType fieldTextType;

    private int colorNormal;
    private int colorError;

    /**
     * Padding values are in dp and converted with dpToPx, while font sizes are in sp; the label
     * gets 10dp of padding above it and 5dp below.
     */
    private final int TEXT_VIEW_PADDING = 5;
    private final int TEXT_VIEW_FONT_SIZE = 16;
    private final int EDIT_VIEW_PADDING = 10;
    private final int EDIT_VIEW_FONT_SIZE = 18;

    public TextInputView(Context context) {
        super(context);
        init();
    }

    public TextInputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        GeoUtility geoUtility = new GeoUtility();
        setOrientation(LinearLayout.VERTICAL);

        colorNormal = getContext().getColor(R.color.material_indigo_500);
        colorError = getContext().getColor(R.color.material_red_500);

        //View Layout Param
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        //Tạo View chứa nguồn dữ liệu input
        textView = new AppCompatTextView(getContext());
        textView.setLayoutParams(params);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_VIEW_FONT_SIZE);
        textView.setPaddingRelative(0, geoUtility.dpToPx(EDIT_VIEW_PADDING), 0, geoUtility.dpToPx(TEXT_VIEW_PADDING));
        textView.setText("...");

        //Tạo View input dữ liệu
        int editPadding = geoUtility.dpToPx(EDIT_VIEW_PADDING);
        // The input gets 10dp of padding at the sides and 15dp at the top and bottom.
        int editPaddingTopBottom = geoUtility.dpToPx(EDIT_VIEW_PADDING + 5);
        editText = new AppCompatEditText(getContext());
        editText.setLayoutParams(params);
        editText.setPaddingRelative(editPadding, editPaddingTopBottom, editPadding, editPaddingTopBottom);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, EDIT_VIEW_FONT_SIZE);
        editText.setMaxLines(1);
        editText.setSingleLine(true);
        editText.setOnFocusChangeListener(this);

        // The field starts in the normal style with a sentence-capitalized text keyboard until
        // setFieldTextType changes it.
        setErrorMode(false);
        setNumberMode(false);

        //Add Views
        addView(textView);
        addView(editText);
    }

    private void setNumberMode(boolean isNumber) {
        if (isNumber) {
            // This allows digits and a decimal point; no sign flag is set.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
    }

    public void setTextAreaMode(boolean isTextArea) {
        if (isTextArea) {
            // This allows up to five lines with wrapping; passing false restores the single-line
            // setup from init.
            editText.setMaxLines(5);
            editText.setSingleLine(false);
        } else {
            editText.setMaxLines(1);
            editText.setSingleLine(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Whitespace-only input counts as empty, matching the trimmed value that getFieldValue
        // returns.
        if (editable.toString().trim().length() > 0) {
            if (errorMode) {
                setErrorMode(false);
                errorMode = false;
            }
        } else {
            setErrorMode(true);
        }
    }

    public String getFieldAlias() {
        return textView.getText().toString();
    }

    public FieldTextType getFieldTextType() {
        // Copies the trimmed input into the held object and returns that same instance.
        fieldTextType.setValue(getFieldValue());
        return fieldTextType;
    }

    public String getFieldValue() {
        if (editText != null && editText.getText() != null) {
            return editText.getText().toString().trim();
        }
        return "";
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (editText != null && editText.getText() != null) {
            // This runs both when the field gains focus and when it loses it. For required fields,
            // this setText also fires afterTextChanged, so a whitespace-only entry turns to the
            // error style.
            editText.setText(editText.getText().toString().trim());
        }
    }

    public void setErrorMode(boolean isError) {
        errorMode = isError;
        if (isError) {
            textView.setTextColor(colorError);
            editText.setBackgroundResource(R.drawable.bg_view_error);
        } else {
            textView.setTextColor(colorNormal);
            editText.setBackgroundResource(R.drawable.bg_view_normal);
        }
    }

    public void setFieldAlias(String alias) {
        textView.setText(alias);
    }

    public void setFieldTextType(FieldTextType fieldTextType) {
        this.fieldTextType = fieldTextType;
        setNumberMode(fieldTextType.isNumber());
        setFieldAlias(fieldTextType.getAlias());
        // The value is set before the watcher is attached, so an empty initial value does not show
        // the error style until the user edits the field.
        setFieldValue(fieldTextType.getValue());
        if (fieldTextType.isRequired()) {
            editText.addTextChangedListener(TextInputView.this);
        }
    }

    public void setFieldValue(String fieldValue) {
        editText.setText(fieldValue);
    }
}
