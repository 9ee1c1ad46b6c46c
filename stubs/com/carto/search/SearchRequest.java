// Stand-in for the Carto Mobile SDK, not the original library: what a search looks for.
package com.carto.search;

public class SearchRequest {
    private String regexFilter = "";

    public String getRegexFilter() {
        return regexFilter;
    }

    /** A feature matches when the pattern is found in one of its property values; empty matches all. */
    public void setRegexFilter(String regexFilter) {
        this.regexFilter = regexFilter;
    }
}
