/*
 * Shows one read-only text box that holds a date in the slash date format from GeoUtility, and
 * lets the user change it only through a date picker dialog. A click parses the current text to
 * seed the picker, falling back to the current time, and the picker's callback writes the chosen
 * date back as formatted text. The text box is the only store of the value, so getDateValue and
 * setDateValue both go through the same format. setActivity must be called before clicks do
 * anything, because the dialog is shown through the activity's fragment manager.
 */
package com.vn.solnotro.vtools.Utility.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateOnlyView
    extends FormFieldView
    implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
  private final int    EDIT_VIEW_PADDING   = 10;
  private final int    EDIT_VIEW_FONT_SIZE = 18;
  /**
   * Reused across picks and created on the first onDateSet; only its year, month and day are
   * overwritten, so its time fields keep whatever that first instance held.
   */
  private Calendar     calendar;
  private AppCompatEditText editText;

  private AppCompatActivity activity;
  private SimpleDateFormat  dateOnlyFormat;

  public DateOnlyView(Context context) {
    super(context);
    init();
  }

  public DateOnlyView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private AppCompatActivity getActivity() {
    return activity;
  }

  private AppCompatEditText getEditText() {
    return editText;
  }

  private void init() {
    GeoUtility geoUtility = new GeoUtility();
    int        padStartEnd = geoUtility.dpToPx(EDIT_VIEW_PADDING);
    // Vertical padding is 5 dp more than horizontal padding: dpToPx(15) against dpToPx(10).
    int        padTopBottom = geoUtility.dpToPx(EDIT_VIEW_PADDING + 5);
    dateOnlyFormat = geoUtility.getSlashDateFormat();
    setOrientation(VERTICAL);
    LayoutParams linlayParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    /// EDIT TEXT
    editText = new AppCompatEditText(getContext());
    editText.setLayoutParams(linlayParams);
    editText.setBackgroundResource(R.drawable.field_view_selector);
    editText.setPaddingRelative(padStartEnd, padTopBottom, padStartEnd,
        padTopBottom);
    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, EDIT_VIEW_FONT_SIZE);
    editText.setMaxLines(1);
    editText.setSingleLine(true);
    // With focus off and no key listener the keyboard never opens, so the text changes only
    // through the picker or setDateValue.
    editText.setFocusable(false);
    editText.setKeyListener(null);
    editText.setOnClickListener(this);
    addView(editText);
  }

  public Date getDateValue() {
    try {
      if (getEditText() != null && getEditText().getText() != null) {
        // Empty or badly formed text makes parse throw, so the stack trace is logged and the
        // method returns null.
        return dateOnlyFormat.parse(getEditText().getText().toString());
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override public void onClick(View v) {
    // Without an activity there is no fragment manager to show the dialog, so the click is
    // ignored.
    if (getActivity() == null) return;
    Date date;
    try {
      if (getEditText() != null && getEditText().getText() != null) {
        date = dateOnlyFormat.parse(getEditText().getText().toString());
      } else {
        date = Calendar.getInstance().getTime();
      }
    } catch (ParseException ignored) {
      date = Calendar.getInstance().getTime();
    }
    if (date == null) {
      date = new Date();
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    DatePickerDialog datePickerDialog =
        DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    datePickerDialog.setCancelText(
        getResources().getString(R.string.btn_cancel).toUpperCase());
    datePickerDialog.setOkText(
        getResources().getString(R.string.btn_accept).toUpperCase());
    datePickerDialog.setLocale(Locale.getDefault());
    datePickerDialog.show(getActivity().getSupportFragmentManager(),
        DateOnlyView.class.getSimpleName());
  }

  @Override
  public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
    if (calendar == null) {
      calendar = Calendar.getInstance(Locale.getDefault());
    }
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, monthOfYear);
    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    editText.setText(dateOnlyFormat.format(calendar.getTime()));
  }

  public void setActivity(AppCompatActivity activity) {
    this.activity = activity;
  }

  public void setDateValue(Date dateValue) {
    editText.setText(dateOnlyFormat.format(dateValue));
  }
}
