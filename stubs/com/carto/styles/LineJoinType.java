// Stand-in for the Carto Mobile SDK, not the original library: how line segments are joined.
package com.carto.styles;

public enum LineJoinType {
    LINE_JOIN_TYPE_MITER, LINE_JOIN_TYPE_ROUND
}
