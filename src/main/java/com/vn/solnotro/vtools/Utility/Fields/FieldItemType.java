/*
 * Base for every field type, holding a name, an alias, a view identifier and a value that can
 * change later. The constructor and getView are package-private, so only classes in this package
 * create fields or read the view. The view names and type numbers are constants for callers to
 * share.
 */
package com.vn.solnotro.vtools.Utility.Fields;

public class FieldItemType {
	private final String name;
	private final String alias;
	/**
	 * Not final, unlike the other fields, so it can be set after construction through setValue.
	 */
	private String value;

	private final String view;
	public final static String NAME = "NAME";
	public final static String ALIAS = "ALIAS";
	public final static String VALUE = "VALUE";
	public final static String VIEW = "VIEW";
	public final static String DATE_TIME_VIEW = "DateTimeView";
	public final static String LIST_DATA_VIEW = "ListDataView";
	public final static String TEXT_INPUT_VIEW = "TextInputView";
	public final static int TYPE_FIELD_NUMBER = 1;
	public final static int TYPE_FIELD_STRING = 2;
	public final static int TYPE_FIELD_DATE = 3;

	FieldItemType(String name, String alias, String view) {
		this.name = name;
		this.alias = alias;
		this.view = view;
	}

	public String getAlias() {
		return alias;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	String getView() {
		return view;
	}
}
