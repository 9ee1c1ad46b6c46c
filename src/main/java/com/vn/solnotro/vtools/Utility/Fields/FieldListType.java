/*
 * Describes a pick-list field: a number flag, a required flag, a flag for multiple selection and
 * the list of choices. toJSON writes the base properties, the flags and the choices as an array
 * under the key constants, printing any JSONException and returning what was built so far. In
 * FieldAdapter the number flag picks the number icon over the text icon.
 */
package com.vn.solnotro.vtools.Utility.Fields;

import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldListType extends FieldItemType {
	private final boolean number;
	private final boolean required;
	private final boolean multiple;
	private final List<String> data;
	private final GeoUtility global;
	public final static String NUMBER = "NUMBER";
	public final static String REQUIRED = "REQUIRED";
	public final static String MULTIPLE = "MULTIPLE";
	public final static String DATA = "DATA";

	public FieldListType(String name, String alias, String view,
						 boolean isNumber, boolean isRequired, boolean isMultiple,
						 List<String> data, String value) {
		super(name, alias, view);
		setValue(value);
		this.number = isNumber;
		this.required = isRequired;
		this.multiple = isMultiple;
		// The list reference is kept as passed, so a later change to it by the caller shows up in
		// getData and toJSON.
		this.data = data;
		// Each field holds its own GeoUtility, used only to turn the choices into a JSON array.
		global = new GeoUtility();
	}

	public List<String> getData() {
		return data;
	}

	public boolean isMultiple() {
		return multiple;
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
			// FieldTextType's NUMBER and REQUIRED hold the same strings as this class's constants,
			// so the written keys are the same either way.
			jsonObject.put(FieldTextType.NUMBER, isNumber());
			jsonObject.put(FieldTextType.REQUIRED, isRequired());
			jsonObject.put(FieldListType.MULTIPLE, isMultiple());
			jsonObject.put(FieldListType.DATA, global.toJsonArray(getData()));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}
}
