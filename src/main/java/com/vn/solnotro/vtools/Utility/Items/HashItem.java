package com.vn.solnotro.vtools.Utility.Items;

/**
 * A key with the text shown for it, as held by the spinners and the stored attribute pairs.
 */
public class HashItem {
    private final String key;
    private final String value;

    public HashItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
