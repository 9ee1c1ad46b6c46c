package com.vn.solnotro.vtools.Utility.Attribute;

/**
 * One attribute row: a field name and its value as text.
 */
public class AttributeItem {
    private final String key;
    private final String val;

    public AttributeItem(String key, String val) {
        this.key = key;
        this.val = val;
    }

    public String getKey() {
        return key;
    }

    public String getVal() {
        return val;
    }
}
