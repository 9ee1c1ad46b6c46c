/*
 * Copies a TextForm onto a TextView; the size is read as sp, and the style is applied to the
 * view's current typeface.
 */
package com.skydoves.needs

import android.widget.TextView

fun TextView.applyTextForm(textForm: TextForm) {
  textSize = textForm.textSize.toFloat()
  setTextColor(textForm.textColor)
  setTypeface(typeface, textForm.textStyle)
}
