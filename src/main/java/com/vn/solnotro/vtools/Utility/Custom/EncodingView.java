/*
 * Text field that holds one of three encoding names and lets the user change it only through a
 * bottom sheet of choices. The displayed text is the value itself: setEncoding writes it and
 * getEncoding reads it back, and after construction it reads UNICODE.
 */
package com.vn.solnotro.vtools.Utility.Custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.evvilio.msdialog.SheetItem;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;

public class EncodingView extends AppCompatEditText {
  public EncodingView(Context context) {
    super(context);
    init();
  }

  public EncodingView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    // With focus off, typing is blocked and touches go to onTouchEvent, which opens the picker.
    setFocusable(false);
    setEncoding("UNICODE");
  }

  private void showEncodingPicker() {
    new AsDialogCustom(getContext())
        .setTitle(getContext()
                      .getString(R.string.pref_style_font_encoding)
                      .toUpperCase(),
            R.color.secondary_text)
        .setCancelText(R.string.btn_cancel, R.color.secondary_text)
        .setCancelable(true)
        .setCanceledOnTouchOutside(true)
        .addSheetItem("1", "UNICODE", R.color.accent)
        .addSheetItem("2", "TCVN3", R.color.accent)
        .addSheetItem("3", "VNI", R.color.accent)
        .setListener((SheetItem sheetItem, int which) -> {
          // Sheet ids are mapped first to an index and then to a name. An unknown id gives -1,
          // which matches no case and leaves the encoding unchanged.
          int selectedIndex;
          switch (sheetItem.getId()) {
            case "1":
              selectedIndex = 0;
              break;
            case "2":
              selectedIndex = 1;
              break;
            case "3":
              selectedIndex = 2;
              break;
            default:
              selectedIndex = -1;
              break;
          }
          switch (selectedIndex) {
            case 0:
              setEncoding("UNICODE");
              break;
            case 1:
              setEncoding("TCVN3");
              break;
            case 2:
              setEncoding("VNI");
              break;
          }
        })
        .show();
  }

  public String getEncoding() {
    if (getText() != null) {
      return getText().toString();
    } else {
      // Falls back to UNICODE, the same value set at construction, when the text is null.
      return "UNICODE";
    }
  }

  @SuppressLint("ClickableViewAccessibility") @Override public boolean onTouchEvent(
      MotionEvent event) {
    // Opens the picker on every press-down, then still lets the base class handle the event.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      showEncodingPicker();
    }
    return super.onTouchEvent(event);
  }

  public void setEncoding(String encoding) {
    setText(encoding);
  }
}
