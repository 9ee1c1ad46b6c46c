// Stand-in for the Carto Mobile SDK, not the original library: builds an object Variant key by key.
package com.carto.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class VariantObjectBuilder {
    private final Map<String, Variant> map = new LinkedHashMap<>();

    public void setString(String key, String value) {
        map.put(key, new Variant(value));
    }

    public void setLong(String key, long value) {
        map.put(key, new Variant((Object) value));
    }

    public void setDouble(String key, double value) {
        map.put(key, new Variant((Object) value));
    }

    public void setBool(String key, boolean value) {
        map.put(key, new Variant((Object) value));
    }

    public void setVariant(String key, Variant value) {
        map.put(key, value);
    }

    public void clear() {
        map.clear();
    }

    public Variant buildVariant() {
        return new Variant(new LinkedHashMap<>(map));
    }
}
