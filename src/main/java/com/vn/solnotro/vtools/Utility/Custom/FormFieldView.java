/*
 * Common LinearLayout base for the form field views; it adds nothing beyond passing both
 * constructors to LinearLayout.
 */
package com.vn.solnotro.vtools.Utility.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class FormFieldView extends LinearLayout {
  public FormFieldView(Context context) {
    super(context);
  }

  public FormFieldView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }
}
