/*
 * A plain view that paints itself in its current color and works as a color swatch. A touch opens
 * an AlertDialog holding a ColorPickerView, seeded with the current color and topped by a custom
 * title built from the title, description and icon. Accepting stores the picked color, repaints
 * the background and calls the optional OnPickValueListener; cancelling changes nothing. The
 * title, description and icon are read only when a dialog opens, so setting them later affects the
 * next dialog.
 */
package com.vn.solnotro.vtools.Utility.Custom;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.jaredrummler.android.colorpicker.ColorPickerView;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.GeoUtility;

public class ColorView extends View {

    /**
     * A new picker is built on every showColorPicker call, so each dialog starts from
     * getColorValue rather than from a choice left in an earlier, cancelled dialog.
     */
    private ColorPickerView colorPickerView;
    private String desc;
    private int colorValue;
    private Drawable icon;
    private GeoUtility global;
    private String title;
    private boolean showAlpha;
    private OnPickValueListener onPickValueListener;

    public ColorView(Context context) {
        super(context);
        init();
    }

    public ColorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private String getDesc() {
        return desc;
    }

    private Drawable getIcon() {
        return icon;
    }

    private String getTitle() {
        return title;
    }

    /**
     * Defaults are a black swatch, a visible alpha slider, the title "Color Picker" and the
     * description "...". The icon stays null, so the title image shows nothing until setIcon is
     * called.
     */
    private void init() {
        global = new GeoUtility();
        setShowAlpha(true);
        setColorValue(Color.BLACK);
        setBackgroundColor(getColorValue());
        setTitle("Color Picker");
        setDesc("...");
    }

    private boolean isShowAlpha() {
        return showAlpha;
    }

    private void setShowAlpha(boolean showAlpha) {
        this.showAlpha = showAlpha;
    }

    private void showColorPicker() {
        colorPickerView = new ColorPickerView(getContext());
        // With alpha shown, the picker can return translucent colors, and the swatch background
        // then shows them as translucent too.
        colorPickerView.setAlphaSliderVisible(isShowAlpha());
        colorPickerView.setBorderColor(Color.TRANSPARENT);
        colorPickerView.setColor(getColorValue(), false);
        colorPickerView.setBackgroundColor(getContext().getColor(R.color.item_2));

        View titleDialog = View.inflate(getContext(), R.layout.item_dialog_title, null);
        AppCompatTextView appCompatTextView = titleDialog.findViewById(R.id.txtTitleDialog);
        appCompatTextView.setText(getTitle());
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(appCompatTextView);
        AppCompatTextView appCompatDescView = titleDialog.findViewById(R.id.txtDescriptionDialog);
        appCompatDescView.setText(getDesc());
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(appCompatDescView);
        AppCompatImageView appCompatImageView = titleDialog.findViewById(R.id.imgTitleDialog);
        appCompatImageView.setImageDrawable(getIcon());

        new AlertDialog.Builder(getContext())
                .setCustomTitle(titleDialog)
                .setView(colorPickerView)
                .setNegativeButton(getContext().getString(R.string.btn_cancel).toUpperCase(), (dialog, which) -> dialog.dismiss())
                .setPositiveButton(getContext().getString(R.string.btn_accept).toUpperCase(), (dialog, which) -> {
                    // The color is stored and painted before the listener runs, so a listener that
                    // calls getColorValue already sees the new value.
                    setColorValue(colorPickerView.getColor());
                    if (onPickValueListener != null) {
                        onPickValueListener.onColorValueChanged(colorPickerView.getColor());
                    }
                    dialog.dismiss();
                })
                .show();
    }

    public int getColorValue() {
        return colorValue;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The dialog opens on the press itself, not on release. The event still goes to the base
        // View handling afterwards.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            showColorPicker();
        }
        return super.onTouchEvent(event);
    }

    public void setColorValue(int color) {
        // Each update repaints the background at once, whether it comes from code or from the
        // dialog.
        colorValue = color;
        setBackgroundColor(getColorValue());
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setOnPickValueListener(OnPickValueListener listener) {
        onPickValueListener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Called only from the dialog's accept button, with the picked ARGB int. Calls to
     * setColorValue from code do not trigger it.
     */
    public interface OnPickValueListener {
        void onColorValueChanged(int colorValue);
    }
}
