/*
 * Describes a date field: a name, alias, view and value, plus flags for whether a time is included
 * and whether the field is editable and required. The flags are fixed at construction, and toJSON
 * writes the base properties and the flags under the key constants. A JSONException is printed and
 * the object built so far is returned.
 */
package com.vn.solnotro.vtools.Utility.Fields;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldDateType extends FieldItemType {
	private final boolean time;
	private final boolean editable;
	private final boolean required;
	public final static String TIME = "TIME";
	public final static String EDITABLE = "EDITABLE";
	public final static String REQUIRED = "REQUIRED";

	public FieldDateType(String name, String alias, String view,
						 boolean isTime, boolean isEdit, boolean isRequired, String value) {
		super(name, alias,view);
		// The value is the only mutable part; the flags below are final.
		setValue(value);
		this.time = isTime;
		this.editable = isEdit;
		this.required = isRequired;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isTime() {
		return time;
	}


	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();

		// If a put fails, the keys after it are missing from the returned object.
		try {
			jsonObject.put(FieldItemType.NAME, getName());
			jsonObject.put(FieldItemType.ALIAS, getAlias());
			jsonObject.put(FieldItemType.VIEW, getView());
			jsonObject.put(FieldItemType.VALUE, getValue());
			jsonObject.put(FieldDateType.TIME, isTime());
			jsonObject.put(FieldDateType.EDITABLE, isEditable());
			jsonObject.put(FieldDateType.REQUIRED, isRequired());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}
}
