// Stand-in for the Carto Mobile SDK, not the original library: a map of strings.
package com.carto.core;

import java.util.HashMap;

public class StringMap extends HashMap<String, String> {
    public boolean has_key(String key) {
        return containsKey(key);
    }
}
