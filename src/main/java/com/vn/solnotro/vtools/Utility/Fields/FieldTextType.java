/*
 * Describes a text input field with a number flag and a required flag, both fixed at construction.
 * toJSON writes the base properties and the two flags under the key constants, printing any
 * JSONException and returning the partial object. FieldAdapter reads the number flag to choose
 * between the number and text icons.
 */
package com.vn.solnotro.vtools.Utility.Fields;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldTextType extends FieldItemType {
	private final boolean number;
	private final boolean required;

	public final static String NUMBER = "NUMBER";
	public final static String REQUIRED = "REQUIRED";

	public FieldTextType(String name, String alias, String view, boolean isNumber, boolean isRequired, String value) {
		super(name, alias, view);
		setValue(value);
		this.number = isNumber;
		this.required = isRequired;
	}


	public boolean isNumber() {
		return number;
	}

	public boolean isRequired() {
		return required;
	}


	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put(FieldItemType.NAME, getName());
			jsonObject.put(FieldItemType.ALIAS, getAlias());
			jsonObject.put(FieldItemType.VIEW, getView());
			jsonObject.put(FieldItemType.VALUE, getValue());
			// FieldListType writes its flags under these same key constants.
			jsonObject.put(FieldTextType.NUMBER, isNumber());
			jsonObject.put(FieldTextType.REQUIRED, isRequired());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}
}
