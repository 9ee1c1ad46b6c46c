/*
 * One SchemaData group of a feature's ExtendedData: a list of SimpleData name and value pairs,
 * read and set whole.
 */
package com.vn.solnotro.vtools.Utility.Kml.Model;

import java.util.List;

public class SchemaData {
    private List<SimpleData> simpleDataList;

    public List<SimpleData> getSimpleDataList() {
        return simpleDataList;
    }

    public void setSimpleDataList(List<SimpleData> simpleDataList) {
        this.simpleDataList = simpleDataList;
    }
}
