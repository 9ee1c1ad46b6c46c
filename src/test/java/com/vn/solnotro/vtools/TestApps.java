package com.vn.solnotro.vtools;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Robolectric creates the application anew for every test in one process, while Apps installs the
 * default EventBus once per process; Robolectric picks this class up by its name and clears the
 * previous test's bus first, and FileProvider's roots, which hold the previous test's storage folder.
 */
public class TestApps extends Apps {
    @Override
    public void onCreate() {
        try {
            Field field = EventBus.class.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            field.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
