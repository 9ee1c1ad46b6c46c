// Stand-in for the Carto Mobile SDK, not the original library: builds an array Variant element by element.
package com.carto.core;

import java.util.ArrayList;
import java.util.List;

public class VariantArrayBuilder {
    private final List<Variant> list = new ArrayList<>();

    public void addVariant(Variant value) {
        list.add(value);
    }

    public Variant buildVariant() {
        return new Variant(new ArrayList<>(list));
    }
}
