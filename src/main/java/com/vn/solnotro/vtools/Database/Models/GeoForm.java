/*
 * Stores a user-defined form as one ObjectBox entity whose formData holds a JSON array of field
 * definitions, next to a name and created and updated dates. Field definitions flow two ways. The
 * list constructor serializes FieldDateType, FieldListType and FieldTextType items into that JSON
 * through each item's toJSON. getFieldList parses the JSON back into those types, keyed on each
 * element's VIEW string. getFormFieldViewList goes one step further and turns the parsed fields
 * into DateTimeView, ListDataView or TextInputView widgets bound to an activity.
 */
package com.vn.solnotro.vtools.Database.Models;

import androidx.appcompat.app.AppCompatActivity;

import com.vn.solnotro.vtools.Utility.Custom.DateTimeView;
import com.vn.solnotro.vtools.Utility.Custom.FormFieldView;
import com.vn.solnotro.vtools.Utility.Custom.ListDataView;
import com.vn.solnotro.vtools.Utility.Custom.TextInputView;
import com.vn.solnotro.vtools.Utility.Fields.FieldDateType;
import com.vn.solnotro.vtools.Utility.Fields.FieldItemType;
import com.vn.solnotro.vtools.Utility.Fields.FieldListType;
import com.vn.solnotro.vtools.Utility.Fields.FieldTextType;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are package-private so GeoFormCursor and GeoForm_ in this package can read and write them
 * directly.
 */
@Entity
public class GeoForm {
    /**
     * 0 until the form is first put; GeoFormCursor.put then writes the assigned id here, and later
     * puts with that id update the same record.
     */
    @Id long formId;
    String formName;
    /**
     * JSON array text, one object per field, read back by getFieldList.
     */
    String formData;
    Date formCreated;
    Date formUpdated;

    /**
     * No-argument constructor available for ObjectBox to create instances before filling their
     * fields.
     */
    public GeoForm() {
        // Empty Constructor
    }

    /**
     * Only formData is set; the name and both dates stay null, and GeoFormCursor.put leaves null
     * properties out of the stored record.
     */
    public GeoForm(List<FieldItemType> geoFormList) {
        setFormData(geoFormList);
    }

    public GeoForm(String geoFormName, String geoFormData, Date geoFormCreated, Date geoFormUpdated) {
        this.formName = geoFormName;
        this.formData = geoFormData;
        this.formCreated = geoFormCreated;
        this.formUpdated = geoFormUpdated;
    }

    private Date getFormCreated() {
        return this.formCreated;
    }

    private Date getFormUpdated() {
        return this.formUpdated;
    }

    private String toDateFormatter(final Date geoFormDate) {
        // A new GeoUtility is created on each call just to obtain the date-time format.
        return new GeoUtility().getDateTimeFormat().format(geoFormDate);
    }

    List<FieldItemType> getFieldList(String geoFormData) {
        List<FieldItemType> geoFormDataList = new ArrayList<>();
        try {
            // A string that is not a JSON array throws here and the method returns an empty list.
            JSONArray jsonArray = new JSONArray(geoFormData);
            GeoUtility geoUtility = new GeoUtility();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Elements without VIEW, or whose trimmed VIEW is none of the three names below,
                // are skipped silently.
                if (jsonObject.has("VIEW")) {
                    String fieldViewData = jsonObject.getString("VIEW").trim();
                    switch (fieldViewData) {
                        case "DateTimeView": {
                            // Every key read in these cases must exist with the right type; a
                            // missing or mistyped key throws JSONException, which ends the whole
                            // loop, so the result holds only the fields parsed before the bad
                            // element. For example, if the second of three elements lacks ALIAS,
                            // one field is returned.
                            String fieldDateName = jsonObject.getString("NAME");
                            String fieldDateAlias = jsonObject.getString("ALIAS");
                            // The switch matched the trimmed VIEW, but the field receives the
                            // value as stored, including any surrounding spaces.
                            String fieldDataView = jsonObject.getString("VIEW");
                            boolean fieldTimeFormat = jsonObject.getBoolean("TIME");
                            boolean fieldEditable = jsonObject.getBoolean("EDITABLE");
                            boolean fieldRequired = jsonObject.getBoolean("REQUIRED");
                            String fieldDateValue = jsonObject.getString("VALUE");
                            FieldDateType fieldDate = new FieldDateType(fieldDateName, fieldDateAlias, fieldDataView, fieldTimeFormat, fieldEditable, fieldRequired, fieldDateValue);
                            geoFormDataList.add(fieldDate);
                            break;
                        }
                        case "ListDataView": {
                            String fieldListName = jsonObject.getString("NAME");
                            String fieldListAlias = jsonObject.getString("ALIAS");
                            String fieldListView = jsonObject.getString("VIEW");
                            boolean fieldListNumber = jsonObject.getBoolean("NUMBER");
                            boolean fieldListRequired = jsonObject.getBoolean("REQUIRED");
                            boolean fieldListMultiple = jsonObject.getBoolean("MULTIPLE");
                            JSONArray jsonDataArray = jsonObject.getJSONArray("DATA");
                            // DATA must be a JSON array; GeoUtility turns it into the list of
                            // choices for the field.
                            List<String> fieldListData = geoUtility.parseStringArray(jsonDataArray);
                            String fieldListValue = jsonObject.getString("VALUE");
                            FieldListType fieldList = new FieldListType(fieldListName, fieldListAlias, fieldListView, fieldListNumber, fieldListRequired, fieldListMultiple, fieldListData, fieldListValue);
                            geoFormDataList.add(fieldList);
                            break;
                        }
                        case "TextInputView": {
                            String fieldTextName = jsonObject.getString("NAME");
                            String fieldTextAlias = jsonObject.getString("ALIAS");
                            String fieldTextView = jsonObject.getString("VIEW");
                            boolean fieldTextNumber = jsonObject.getBoolean("NUMBER");
                            boolean fieldListRequired = jsonObject.getBoolean("REQUIRED");
                            String fieldTextValue = jsonObject.getString("VALUE");
                            FieldTextType fieldText = new FieldTextType(fieldTextName, fieldTextAlias, fieldTextView, fieldTextNumber, fieldListRequired, fieldTextValue);
                            geoFormDataList.add(fieldText);
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // The error is only printed, so a partial parse returns normally and looks the same to
            // callers as a complete one.
            e.printStackTrace();
        }
        return geoFormDataList;
    }

    public String getFormData() {
        return this.formData;
    }

    /**
     * Parses the geoFormData argument rather than this.formData, so any JSON string can be
     * rendered; each parsed field becomes one widget, in the same order.
     */
    List<FormFieldView> getFormFieldViewList(AppCompatActivity geoForm, final String geoFormData) {
        List<FormFieldView> geoFormDataList = new ArrayList<>();
        List<FieldItemType> fieldItemTypeList = getFieldList(geoFormData);
        for (FieldItemType itemType : fieldItemTypeList) {
            if (itemType instanceof FieldDateType) {
                FieldDateType fieldDateType = (FieldDateType) itemType;
                DateTimeView geoFormFieldView = new DateTimeView(geoForm);
                // Date and list widgets get the activity through setActivity as well as the
                // constructor; the text widget below gets it only through its constructor.
                geoFormFieldView.setActivity(geoForm);
                geoFormFieldView.setFieldDateType(fieldDateType);
                geoFormDataList.add(geoFormFieldView);
            } else if (itemType instanceof FieldListType) {
                FieldListType fieldListType = (FieldListType) itemType;
                ListDataView geoFormFieldView = new ListDataView(geoForm);
                geoFormFieldView.setActivity(geoForm);
                geoFormFieldView.setFieldListType(fieldListType);
                geoFormDataList.add(geoFormFieldView);
            } else if (itemType instanceof FieldTextType) {
                FieldTextType fieldTextType = (FieldTextType) itemType;
                TextInputView geoFormFieldView = new TextInputView(geoForm);
                geoFormFieldView.setFieldTextType(fieldTextType);
                geoFormDataList.add(geoFormFieldView);
            }
        }
        return geoFormDataList;
    }

    public String getFormName() {
        return this.formName;
    }

    public void setFormData(String formData) {
        this.formData = formData;
    }

    public void setFormUpdated(Date formUpdated) {
        this.formUpdated = formUpdated;
    }

    public String toCreatedFormatter() {
        Date geoFormDate = getFormCreated();
        return toDateFormatter(geoFormDate);
    }

    /**
     * Parses the stored formData on every call, so each call returns new field objects.
     */
    public List<FieldItemType> toFieldList() {
        return getFieldList(getFormData());
    }

    public String toUpdatedFormatter() {
        Date geoFormDate = getFormUpdated();
        return toDateFormatter(geoFormDate);
    }

    /**
     * Items of any other FieldItemType subtype are left out, and the resulting JSON replaces
     * formData completely.
     */
    private void setFormData(List<FieldItemType> itemTypeList) {
        JSONArray jsonArray = new JSONArray();
        for (FieldItemType item : itemTypeList) {
            if (item instanceof FieldDateType) {
                FieldDateType fieldDateItem = (FieldDateType) item;
                jsonArray.put(fieldDateItem.toJSON());
            } else if (item instanceof FieldListType) {
                FieldListType fieldListItem = (FieldListType) item;
                jsonArray.put(fieldListItem.toJSON());
            } else if (item instanceof FieldTextType) {
                FieldTextType fieldTextItem = (FieldTextType) item;
                jsonArray.put(fieldTextItem.toJSON());
            }
        }
        this.formData = jsonArray.toString();
    }
}
