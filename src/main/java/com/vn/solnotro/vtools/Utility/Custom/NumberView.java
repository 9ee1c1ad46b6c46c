/*
 * An edit box that never takes focus; each touch down opens an AlertDialog with a NumberPicker
 * over [min, max], starting at the stored value. min, max, value, title, description, icon and
 * formatter are plain fields read when the dialog opens, so changes take effect on the next
 * dialog. Accept stores the picked number and passes it to the listener together with this view;
 * cancel changes nothing. setValue only stores the number, and showing it in the box is left to
 * the listener.
 */
package com.vn.solnotro.vtools.Utility.Custom;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.shawnlin.numberpicker.NumberPicker;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.GeoUtility;

public class NumberView extends AppCompatEditText {

    /**
     * Always refers to this view, set in init, and is the view handed to the listener.
     */
    private AppCompatEditText editText;

    private GeoUtility geoUtility;

    private int min;
    private int max;
    private String title;
    private String desc;
    private Drawable icon;
    /**
     * The picker's starting number; it is replaced when the user accepts a value.
     */
    private int value;
    private NumberPicker.Formatter formatter;

    private OnPickValueListener onPickValueListener;

    public NumberView(Context context) {
        super(context);
        init();
    }

    public NumberView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private String getDesc() {
        return desc;
    }

    private NumberPicker.Formatter getFormatter() {
        return formatter;
    }

    private Drawable getIcon() {
        return icon;
    }

    private int getMax() {
        return max;
    }

    private int getMin() {
        return min;
    }

    private String getTitle() {
        return title;
    }

    private void init() {

        geoUtility = new GeoUtility();

        editText = this;

        setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // The view is not focusable, so a touch opens the picker instead of the soft keyboard.
        setFocusable(false);
        // Defaults are a range of 0 to 100 starting at 50, with the number shown as plain digits.
        setMin(0);
        setMax(100);
        setValue(50);
        setTitle("Dialog Picker");
        setDesc("...");
        setFormatter(String::valueOf);
    }

    private void showNumberPicker() {

        NumberPicker numberPicker = new NumberPicker(getContext());
        numberPicker.setDividerColorResource(R.color.green_500);
        numberPicker.setSelectedTextColorResource(R.color.green_500);
        numberPicker.setTextColorResource(R.color.secondary_text);
        numberPicker.setTextSize(R.dimen.dialog_picker_textsize);
        numberPicker.setSelectedTextSize(R.dimen.dialog_picker_textsize_selected);
        numberPicker.setMinValue(getMin());
        numberPicker.setMaxValue(getMax());
        numberPicker.setValue(getValue());
        numberPicker.setDividerThickness(1);
        // The formatter decides each row's label; with the default String::valueOf, 7 is shown as
        // "7".
        numberPicker.setFormatter(getFormatter());
        numberPicker.setBackgroundColor(getContext().getColor(R.color.item_2));
        numberPicker.setTypeface(geoUtility.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));
        numberPicker.setSelectedTypeface(geoUtility.getFontsUtil().getTypefaceRobotoCondensedBold(getContext()));

        View parentDialogTitle = View.inflate(getContext(), R.layout.item_dialog_title, null);

        AppCompatTextView txtTitleView = parentDialogTitle.findViewById(R.id.txtTitleDialog);
        txtTitleView.setText(getTitle());
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitleView);

        AppCompatTextView txtDescriptionView = parentDialogTitle.findViewById(R.id.txtDescriptionDialog);
        txtDescriptionView.setText(getDesc());
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(txtDescriptionView);

        AppCompatImageView imgTitleDialog = parentDialogTitle.findViewById(R.id.imgTitleDialog);
        // The icon is null unless setIcon was called.
        imgTitleDialog.setImageDrawable(getIcon());

        new AlertDialog.Builder(getContext())
                .setCustomTitle(parentDialogTitle)
                .setView(numberPicker)
                .setNegativeButton(getContext().getString(R.string.btn_cancel).toUpperCase(), (dialog, which) -> {
                    dialog.dismiss();
                })
                .setPositiveButton(getContext().getString(R.string.btn_accept).toUpperCase(), (dialog, which) -> {
                    // The picked number is stored first, then the same number is passed to the
                    // listener, if one is set.
                    setValue(numberPicker.getValue());

                    if (onPickValueListener != null) {
                        onPickValueListener.onPickValueChanged(editText, numberPicker.getValue());
                    }
                    dialog.dismiss();
                })
                .show();
    }

    public int getValue() {
        return value;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every ACTION_DOWN opens a new dialog, and super still gets the event so normal touch
        // handling continues.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            showNumberPicker();
        return super.onTouchEvent(event);
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFormatter(NumberPicker.Formatter formatter) {
        this.formatter = formatter;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setOnPickValueListener(OnPickValueListener onPickValueListener) {
        this.onPickValueListener = onPickValueListener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only the field changes; the box text and any open dialog are not updated.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public interface OnPickValueListener {
        void onPickValueChanged(AppCompatEditText editText, int value);
    }
}
