// Stand-in for Needs (com.skydoves.needs), not the original library: the DSL marker that the
// in-tree TextForm carries.
package com.skydoves.needs;

@kotlin.DslMarker
public @interface TextFormDsl {
}
