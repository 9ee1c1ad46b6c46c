/*
 * A form field that shows a label above a read-only, single-line box and lets the user fill the
 * box by picking from a popup list. setFieldListType loads the list, label and starting value from
 * a FieldListType. setActivity must also be called before a tap. On tap, onClick opens a
 * multi-select popup when the type says isMultiple(), and a single-select popup otherwise. The
 * confirmed choice is written into the box and clears error mode; getFieldListType copies the box
 * text back into the same FieldListType.
 */
package com.vn.solnotro.vtools.Utility.Custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.Selector.Multiple.MultiSelectPopWindow;
import com.vn.solnotro.vtools.Utility.Custom.Selector.Single.SingleSelectPopWindow;
import com.vn.solnotro.vtools.Utility.Fields.FieldListType;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.ArrayList;
import java.util.List;

public class ListDataView extends FormFieldView implements View.OnClickListener {

    /**
     * Paddings are in dp and go through dpToPx; font sizes are in sp and are applied with
     * COMPLEX_UNIT_SP.
     */
    private final int      TEXT_VIEW_PADDING      = 5;
    private final int      TEXT_VIEW_FONT_SIZE    = 16;
    private final int      EDIT_VIEW_PADDING      = 10;
    private final int      EDIT_VIEW_FONT_SIZE    = 18;

    private Activity       activity;

    private AppCompatTextView textView;
    private AppCompatEditText editText;

    private int            colorNormal;
    private int            colorError;

    private int            paddingStartEnd;
    private int            paddingTopBottom;

    /**
     * Records whether error styling is on, so that a confirmed non-empty choice in onClick knows
     * to switch it off.
     */
    private boolean        errorMode;

    private FieldListType  fieldListType;
    private List<String>   listData;

    public ListDataView(Context context) {
        super(context);
        init();
    }

    public ListDataView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private Activity getActivity() {
        return activity;
    }

    private List<String> getListData() {
        return listData;
    }

    private void init() {

        GeoUtility geoUtility        = new GeoUtility();

        colorNormal                  = getContext().getColor(R.color.material_indigo_500);
        colorError                   = getContext().getColor(R.color.material_red_500);

        paddingStartEnd              = geoUtility.dpToPx(EDIT_VIEW_PADDING);
        // The box gets 10 dp start/end padding and 10 + 5 = 15 dp top/bottom padding.
        paddingTopBottom             = geoUtility.dpToPx(EDIT_VIEW_PADDING + TEXT_VIEW_PADDING);

        setOrientation(LinearLayout.VERTICAL);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Init TextView
        textView = new AppCompatTextView(getContext());
        textView.setLayoutParams(layoutParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_VIEW_FONT_SIZE);
        textView.setPaddingRelative(0, geoUtility.dpToPx(EDIT_VIEW_PADDING), 0, geoUtility.dpToPx(TEXT_VIEW_PADDING));
        textView.setTextColor(colorNormal);
        textView.setText("...");

        // Init Edit Text
        editText = new AppCompatEditText(getContext());
        editText.setLayoutParams(layoutParams);
        editText.setBackgroundResource(R.drawable.field_view_selector);
        editText.setPaddingRelative(paddingStartEnd, paddingTopBottom, paddingStartEnd, paddingTopBottom);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, EDIT_VIEW_FONT_SIZE);
        editText.setMaxLines(1);
        editText.setSingleLine(true);
        // With no focus and no key listener the box cannot be typed into, so its text changes only
        // through setFieldValue.
        editText.setFocusable(false);
        editText.setKeyListener(null);
        editText.setOnClickListener(this);

        // Stays empty until setFieldListType replaces it with the type's data.
        listData = new ArrayList<>();

        addView(textView);
        addView(editText);
    }

    private void setFieldAlias(String fieldAlias) {
        textView.setText(fieldAlias);
    }

    private void setFieldValue(String fieldValue) {
        // fieldValue must be non-null because it is trimmed; the trimmed text is what
        // getFieldValue later returns.
        editText.setText(fieldValue.trim());
    }

    private void setListData(List<String> listData) {
        this.listData = listData;
    }

    /**
     * The box's current text is written into fieldListType before it is returned, so callers get
     * the user's choice. fieldListType is null until setFieldListType has run.
     */
    public FieldListType getFieldListType() {
        fieldListType.setValue(getFieldValue());
        return fieldListType;
    }

    public String getFieldValue() {
        // Returns "" when the box or its text is null, so callers never get null.
        return editText != null && editText.getText() != null ? editText.getText().toString().trim() : "";
    }

    @Override
    public void onClick(View v) {

        // When no activity has been set through setActivity, a tap opens nothing.
        if (getActivity() != null) {
            if (fieldListType.isMultiple()) {
                new MultiSelectPopWindow.Builder(getActivity())
                        .setNameArray(getListData())
                        .setOutsideTouchable(true)
                        .setCancel(getResources().getString(R.string.btn_cancel).toUpperCase())
                        .setConfirm(getResources().getString(R.string.btn_accept).toUpperCase())
                        .setTitle(fieldListType.getAlias())
                        .setConfirmListener((index, listStr) -> {
                            // An empty confirmed selection clears the box but leaves error mode as
                            // it is.
                            if (listStr.size() > 0) {
                                // Choices are joined with ", " and then trimmed. For example,
                                // ["A", "B"] becomes "A, B".
                                StringBuilder strFolders = new StringBuilder();
                                for (String s : listStr) {
                                    if (strFolders.length() > 0)
                                        strFolders.append(", ");
                                    strFolders.append(s);
                                }
                                setFieldValue(strFolders.toString().trim());
                                if (errorMode)
                                    setErrorMode(false);
                            } else {
                                setFieldValue("");
                            }
                        })
                        .build()
                        .show();
            } else {
                new SingleSelectPopWindow.Builder(getActivity())
                        .setNameArray(getListData())
                        .setOutsideTouchable(true)
                        .setCancel(getResources().getString(R.string.btn_cancel).toUpperCase())
                        .setConfirm(getResources().getString(R.string.btn_accept).toUpperCase())
                        .setTitle(fieldListType.getAlias())
                        .setConfirmListener((index, str) -> {
                            // Any confirmed string is written to the box, but error mode is
                            // cleared only when the string is not blank.
                            setFieldValue(str);
                            if (str.trim().length() > 0)
                                if (errorMode)
                                    setErrorMode(false);
                        })
                        .build()
                        .show();
            }
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setErrorMode(boolean errorMode) {

        // Padding is set again after the background swap because setting a background resource can
        // replace the view's padding with the drawable's own padding.
        this.errorMode = errorMode;
        if (errorMode) {
            textView.setTextColor(colorError);
            editText.setBackgroundResource(R.drawable.field_view_errormode);
        } else {
            textView.setTextColor(colorNormal);
            editText.setBackgroundResource(R.drawable.field_view_selector);
        }
        editText.setPaddingRelative(paddingStartEnd, paddingTopBottom, paddingStartEnd, paddingTopBottom);
    }

    /**
     * fieldListType must be non-null here, and so must its value, since setFieldValue trims it;
     * the list, the label and then the value are copied into the view.
     */
    public void setFieldListType(FieldListType fieldListType) {

        this.fieldListType = fieldListType;

        setListData(this.fieldListType.getData());
        setFieldAlias(this.fieldListType.getAlias());
        setFieldValue(this.fieldListType.getValue());
    }
}
