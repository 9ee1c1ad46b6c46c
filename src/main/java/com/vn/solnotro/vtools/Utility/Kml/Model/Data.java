/*
 * One named ExtendedData entry. The name is written as an attribute, and displayName and value as
 * child elements, with a null value written as an empty element.
 */
package com.vn.solnotro.vtools.Utility.Kml.Model;

public class Data {
    private String name;
    private String displayName;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
