// Stand-in for KProgressHUD (com.kaopiz.kprogresshud), not the original library: a dialog with a
// dark rounded box of the given size in the middle of the screen, holding the caller's view.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

public class KProgressHUD {
    private final Context context;
    private final float density;
    private Dialog dialog;
    private View customView;
    private int widthDp, heightDp;
    private float cornerRadiusDp = 10, dimAmount;
    private boolean cancellable = true;

    public KProgressHUD(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
    }

    public KProgressHUD setCustomView(View view) {
        customView = view;
        return this;
    }

    /** Size of the box in dp. */
    public KProgressHUD setSize(int width, int height) {
        widthDp = width;
        heightDp = height;
        return this;
    }

    public KProgressHUD setCornerRadius(float radius) {
        cornerRadiusDp = radius;
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        return this;
    }

    public KProgressHUD show() {
        if (dialog == null) {
            GradientDrawable box = new GradientDrawable();
            // The box colour is fixed in this stub, unlike the library's KProgressHUD, where the
            // caller can set it through setWindowColor or setBackgroundColor.
            box.setColor(0xCC000000);
            box.setCornerRadius(cornerRadiusDp * density);
            FrameLayout frame = new FrameLayout(context);
            frame.setBackground(box);
            if (customView != null) {
                frame.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            }
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(frame, new ViewGroup.LayoutParams(
                    widthDp > 0 ? (int) (widthDp * density) : ViewGroup.LayoutParams.WRAP_CONTENT,
                    heightDp > 0 ? (int) (heightDp * density) : ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setCancelable(cancellable);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setDimAmount(dimAmount);
            }
        }
        dialog.show();
        return this;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
