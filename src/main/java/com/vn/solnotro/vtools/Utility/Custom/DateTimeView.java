/*
 * Form field that pairs a label with a read-only text box holding a date, or a date and time,
 * chosen through picker dialogs. setFieldDateType supplies the label, editability, whether time is
 * included and the initial value, and it must run before any click, since onClick, setFieldValue
 * and getFieldDateType all read that object. A click opens a date picker seeded from the current
 * text. In time mode onDateSet then opens a time picker and onTimeSet writes the combined result;
 * otherwise onDateSet writes the date alone. Writing a picked value also leaves error mode, and
 * cancelling a dialog clears the text.
 */
package com.vn.solnotro.vtools.Utility.Custom;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Fields.FieldDateType;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeView
    extends FormFieldView
    implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, DialogInterface.OnCancelListener {
  private final int TEXT_VIEW_PADDING = 5;
  private final int TEXT_VIEW_FONT_SIZE = 16;
  private final int EDIT_VIEW_PADDING = 10;
  private final int EDIT_VIEW_FONT_SIZE = 18;

  /**
   * Kept in fields because a background change can replace the view's padding with the drawable's,
   * so setEditable and setErrorMode reapply these values after each swap.
   */
  private int paddingStartEnd;

  private int paddingTopBottom;

  /**
   * Records whether setErrorMode(true) is in effect, so a successful pick restores the normal look
   * only when needed.
   */
  private boolean errorMode;

  private int colorError;
  private int colorNormal;

  /**
   * Shared between the two pickers: onDateSet stores the chosen day here and onTimeSet adds hour,
   * minute and second to the same instance. The locals of the same name in onClick and onDateSet
   * shadow it.
   */
  private Calendar calendar;

  private AppCompatEditText editText;
  private AppCompatTextView textView;

  private FieldDateType fieldDateType;
  private AppCompatActivity activity;
  private SimpleDateFormat dateOnlyFormat;
  private SimpleDateFormat dateTimeFormat;

  public DateTimeView(Context context) {
    super(context);
    init();
  }

  public DateTimeView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private AppCompatActivity getActivity() {
    return activity;
  }

  private AppCompatEditText getEditText() {
    return editText;
  }

  /**
   * Returns the current moment as text, in the date-time format when hasTime is true and in the
   * date-only format otherwise.
   */
  private String getTimeNowStringFormat(boolean hasTime) {
    if (hasTime) {
      return dateTimeFormat.format(Calendar.getInstance().getTime());
    }
    return dateOnlyFormat.format(Calendar.getInstance().getTime());
  }

  private void init() {
    GeoUtility geoUtility = new GeoUtility();
    paddingStartEnd = geoUtility.dpToPx(EDIT_VIEW_PADDING);
    paddingTopBottom = geoUtility.dpToPx(EDIT_VIEW_PADDING + 5);
    colorNormal = getContext().getColor(R.color.material_indigo_500);
    colorError = getContext().getColor(R.color.material_red_500);
    dateOnlyFormat = geoUtility.getSlashDateFormat();
    dateTimeFormat = geoUtility.getDateTimeFormat();
    setOrientation(VERTICAL);
    LayoutParams linlayParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    /// TEXT VIEW
    textView = new AppCompatTextView(getContext());
    textView.setLayoutParams(linlayParams);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_VIEW_FONT_SIZE);
    textView.setPaddingRelative(0, geoUtility.dpToPx(EDIT_VIEW_PADDING), 0,
        geoUtility.dpToPx(TEXT_VIEW_PADDING));
    textView.setTextColor(colorNormal);
    textView.setText("...");

    /// EDIT TEXT
    editText = new AppCompatEditText(getContext());
    editText.setLayoutParams(linlayParams);
    editText.setBackgroundResource(R.drawable.field_view_selector);
    editText.setPaddingRelative(paddingStartEnd, paddingTopBottom, paddingStartEnd,
        paddingTopBottom);
    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, EDIT_VIEW_FONT_SIZE);
    editText.setMaxLines(1);
    editText.setSingleLine(true);
    editText.setFocusable(false);
    editText.setKeyListener(null);
    editText.setOnClickListener(this);
    // add view
    addView(textView);
    addView(editText);
  }

  private void setEditable(boolean isEditable) {
    if (isEditable) {
      editText.setBackgroundResource(R.drawable.field_view_selector);
    } else {
      editText.setBackgroundResource(R.drawable.field_view_readonly);
    }
    editText.setPaddingRelative(paddingStartEnd, paddingTopBottom, paddingStartEnd,
            paddingTopBottom);
  }

  private void setFieldAlias(String field_alias) {
    textView.setText(field_alias);
  }

  /**
   * A null or blank value is replaced by the current moment, so this method never leaves the box
   * empty; only onCancel empties it. It reads fieldDateType, so that field has to be set first.
   */
  private void setFieldValue(String value) {
    editText.setText(value);
    if (value == null || value.trim().length() == 0) {
      editText.setText(getTimeNowStringFormat(fieldDateType.isTime()));
    }
  }

  private void setHasTime(boolean hasTime) {
    editText.setText(getTimeNowStringFormat(hasTime));
  }

  /**
   * Copies the trimmed text into the field type before returning it, so callers get the value
   * currently shown.
   */
  public FieldDateType getFieldDateType() {
    fieldDateType.setValue(getFieldValue());
    return fieldDateType;
  }

  public String getFieldValue() {
    if (editText != null && editText.getText() != null) {
      return editText.getText().toString().trim();
    }
    return "";
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Cancelling either picker empties the field. The dialogs can only be cancelled when the field
    // is not required, so a required field is never cleared this way.
    editText.setText("");
  }

  @Override
  public void onClick(View v) {
    // Read-only fields ignore clicks, and without an activity there is no fragment manager to show
    // the dialog.
    if (!fieldDateType.isEditable()) return;
    if (getActivity() == null) return;
    Date date;
    try {
      if (getEditText() != null && getEditText().getText() != null) {
        // The text is parsed with the same format it was written in. Empty or mismatched text
        // throws, and the picker then starts at the current date.
        if (fieldDateType.isTime()) {
          date = dateTimeFormat.parse(getEditText().getText().toString());
        } else {
          date = dateOnlyFormat.parse(getEditText().getText().toString());
        }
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
    // Required fields get a dialog that cannot be cancelled, which keeps onCancel from clearing
    // them.
    datePickerDialog.setCancelable(!fieldDateType.isRequired());
    datePickerDialog.setOnCancelListener(this);
    datePickerDialog.show(getActivity().getSupportFragmentManager(),
        DateTimeView.class.getSimpleName());
  }

  @Override
  public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
    if (calendar == null) {
      calendar = Calendar.getInstance(Locale.getDefault());
    }
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, monthOfYear);
    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    // In time mode the date is only stored in the calendar field and the text stays unchanged
    // until onTimeSet. The time picker is seeded from the time in the current text, or from now
    // when that text does not parse.
    if (fieldDateType.isTime()) {
      Date date;
      try {
        if (getEditText() != null && getEditText().getText() != null) {
          date = dateTimeFormat.parse(getEditText().getText().toString());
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
      TimePickerDialog timePickerDialog =
          TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY),
              calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), true);
      timePickerDialog.setCancelText(
          getResources().getString(R.string.btn_cancel).toUpperCase());
      timePickerDialog.setOkText(
          getResources().getString(R.string.btn_accept).toUpperCase());
      timePickerDialog.setLocale(Locale.getDefault());
      timePickerDialog.setCancelable(!fieldDateType.isRequired());
      timePickerDialog.setOnCancelListener(this);
      timePickerDialog.show(getActivity().getSupportFragmentManager(),
          DateTimeView.class.getSimpleName());
    } else {
      // Date-only mode writes the result at once. Because the formatted text is never blank,
      // setFieldValue keeps it rather than substituting the current moment.
      setFieldValue(dateOnlyFormat.format(calendar.getTime()));
      if (errorMode) {
        setErrorMode(false);
      }
    }
  }

  @Override
  public void onTimeSet(
      TimePickerDialog dialog, int hourOfDay, int minute, int second) {
    // Hour, minute and second are applied to the day that onDateSet stored. The null check skips a
    // time that arrives with no stored date.
    if (calendar != null) {
      calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
      calendar.set(Calendar.MINUTE, minute);
      calendar.set(Calendar.SECOND, second);
      setFieldValue(dateTimeFormat.format(calendar.getTime()));
      if (errorMode) {
        setErrorMode(false);
      }
    }
  }

  public void setActivity(AppCompatActivity activity) {
    this.activity = activity;
  }

  /**
   * Swaps the label color and the box background between the error look and the normal look, then
   * reapplies the saved padding that the new background may have replaced.
   */
  public void setErrorMode(boolean errorMode) {
    this.errorMode = errorMode;
    if (errorMode) {
      textView.setTextColor(colorError);
      editText.setBackgroundResource(R.drawable.field_view_errormode);
    } else {
        textView.setTextColor(colorNormal);
        editText.setBackgroundResource(R.drawable.field_view_selector);
    }
    editText.setPaddingRelative(paddingStartEnd, paddingTopBottom, paddingStartEnd,
            paddingTopBottom);
  }

  public void setFieldDateType(FieldDateType fieldDateType) {
    this.fieldDateType = fieldDateType;
    // Order matters here. fieldDateType is assigned first because setFieldValue reads it, and the
    // placeholder text from setHasTime is then overwritten by the stored value, or by the current
    // moment when that value is blank.
    setHasTime(fieldDateType.isTime());
    setEditable(fieldDateType.isEditable());
    setFieldAlias(fieldDateType.getAlias());
    setFieldValue(fieldDateType.getValue());
  }
}
