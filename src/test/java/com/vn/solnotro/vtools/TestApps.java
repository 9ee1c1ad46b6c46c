package com.vn.solnotro.vtools;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;

/**
 * Robolectric creates the application anew for every test in one process, while Apps installs the
 * default EventBus once per process; Robolectric picks this class up by its name and clears the
 * previous test's bus first.
 */
public class TestApps extends Apps {
    @Override
    public void onCreate() {
        try {
            Field field = EventBus.class.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
