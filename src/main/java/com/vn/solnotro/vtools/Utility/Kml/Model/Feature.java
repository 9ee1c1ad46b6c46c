package com.vn.solnotro.vtools.Utility.Kml.Model;

/**
 * A KML feature: Document, Folder or Placemark, each with an optional name, description and
 * ExtendedData.
 */
public abstract class Feature {
    private String name;
    private String description;
    private ExtendedData extendedData;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ExtendedData getExtendedData() {
        return extendedData;
    }

    public void setExtendedData(ExtendedData extendedData) {
        this.extendedData = extendedData;
    }
}
