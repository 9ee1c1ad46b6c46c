package com.vn.solnotro.vtools.Utility.Kml.Model;

import java.util.List;

/**
 * Attribute data of a feature: untyped Data pairs and SchemaData groups of SimpleData.
 */
public class ExtendedData {
    private List<Data> dataList;
    private List<SchemaData> schemaDataList;

    public List<Data> getDataList() {
        return dataList;
    }

    public void setDataList(List<Data> dataList) {
        this.dataList = dataList;
    }

    public List<SchemaData> getSchemaDataList() {
        return schemaDataList;
    }

    public void setSchemaDataList(List<SchemaData> schemaDataList) {
        this.schemaDataList = schemaDataList;
    }
}
