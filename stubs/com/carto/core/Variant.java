// Stand-in for the Carto Mobile SDK, not the original library: a JSON value (null, string, boolean, integer, double,
// array or object); toString gives its JSON text.
package com.carto.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Variant {
    final Object value;

    public Variant() {
        this((Object) null);
    }

    public Variant(String value) {
        this((Object) value);
    }

    Variant(Object value) {
        this.value = value;
    }

    /** Converts a value parsed by org.json. */
    public static Variant fromJson(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Variant> map = new LinkedHashMap<>();
            for (Iterator<String> it = ((JSONObject) json).keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, fromJson(((JSONObject) json).opt(key)));
            }
            return new Variant(map);
        }
        if (json instanceof JSONArray) {
            List<Variant> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).opt(i)));
            return new Variant(list);
        }
        if (json instanceof Integer || json instanceof Long) return new Variant((Object) ((Number) json).longValue());
        if (json instanceof Number) return new Variant((Object) ((Number) json).doubleValue());
        return new Variant(json == JSONObject.NULL ? null : json);
    }

    public VariantType getType() {
        if (value == null) return VariantType.VARIANT_TYPE_NULL;
        if (value instanceof String) return VariantType.VARIANT_TYPE_STRING;
        if (value instanceof Boolean) return VariantType.VARIANT_TYPE_BOOL;
        if (value instanceof Long) return VariantType.VARIANT_TYPE_INTEGER;
        if (value instanceof Double) return VariantType.VARIANT_TYPE_DOUBLE;
        return value instanceof List ? VariantType.VARIANT_TYPE_ARRAY : VariantType.VARIANT_TYPE_OBJECT;
    }

    /** The string itself; other values give their JSON text, null gives "". */
    public String getString() {
        return value instanceof String ? (String) value : value == null ? "" : toString();
    }

    public boolean getBool() {
        return value instanceof Boolean && (Boolean) value;
    }

    public long getLong() {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public double getDouble() {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    @SuppressWarnings("unchecked")
    private List<Variant> list() {
        return value instanceof List ? (List<Variant>) value : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Variant> map() {
        return value instanceof Map ? (Map<String, Variant>) value : new LinkedHashMap<>();
    }

    public int getArraySize() {
        return list().size();
    }

    public Variant getArrayElement(int i) {
        return i >= 0 && i < list().size() ? list().get(i) : new Variant();
    }

    public StringVector getObjectKeys() {
        StringVector keys = new StringVector();
        keys.addAll(map().keySet());
        return keys;
    }

    public boolean containsObjectKey(String key) {
        return map().containsKey(key);
    }

    public Variant getObjectElement(String key) {
        Variant v = map().get(key);
        return v != null ? v : new Variant();
    }

    /** The value as an org.json value. */
    public Object toJson() {
        if (value instanceof List) {
            JSONArray a = new JSONArray();
            for (Variant v : list()) a.put(v.toJson());
            return a;
        }
        if (value instanceof Map) {
            JSONObject o = new JSONObject();
            try {
                for (Map.Entry<String, Variant> e : map().entrySet()) o.put(e.getKey(), e.getValue().toJson());
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            return o;
        }
        return value == null ? JSONObject.NULL : value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Variant && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        Object json = toJson();
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }
}
