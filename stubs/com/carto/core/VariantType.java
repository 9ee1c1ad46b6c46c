// Stand-in for the Carto Mobile SDK, not the original library: the kind of value a Variant holds.
package com.carto.core;

public enum VariantType {
    VARIANT_TYPE_NULL, VARIANT_TYPE_STRING, VARIANT_TYPE_BOOL, VARIANT_TYPE_INTEGER, VARIANT_TYPE_DOUBLE, VARIANT_TYPE_ARRAY, VARIANT_TYPE_OBJECT
}
