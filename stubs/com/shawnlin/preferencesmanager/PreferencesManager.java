// Stand-in for PreferencesManager (com.shawnlin.preferencesmanager), not the original library:
// static typed access to one named SharedPreferences file, chosen by setName/setMode/init.
package com.shawnlin.preferencesmanager;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

    private static SharedPreferences preferences;

    private final Context context;
    private String name;
    private int mode = Context.MODE_PRIVATE;

    public PreferencesManager(Context context) {
        this.context = context;
        this.name = context.getPackageName();
    }

    public PreferencesManager setName(String name) {
        this.name = name;
        return this;
    }

    public PreferencesManager setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public void init() {
        preferences = context.getSharedPreferences(name, mode);
    }

    public static String getString(String key) {
        return preferences.getString(key, "");
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static float getFloat(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
