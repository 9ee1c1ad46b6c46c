/*
 * Holds a single static BoxStore that every controller reads through get. init builds that store
 * once, and destroy only clears the reference so that a later init can build a new one.
 */
package com.vn.solnotro.vtools.Database;

import android.content.Context;

import com.vn.solnotro.vtools.Database.Models.MyObjectBox;

import io.objectbox.BoxStore;

import java.io.File;

public class ObjectBoxCustom {
    private static BoxStore boxStore;

    // Drop the reference to the object box
    public static void destroy() {
        boxStore = null;
    }
    // Get object box
    public static BoxStore get() {
        return boxStore;
    }
    // Initialize object box
    public static void init(Context context, File baseDir) {
        // Only the first init builds a store; later calls keep the existing one, whatever name or
        // directory they pass, until destroy sets it back to null.
        if (boxStore == null) {
            // The application context is passed so the store does not keep a reference to the
            // caller's own context.
            boxStore = MyObjectBox.builder()
                    .androidContext(context.getApplicationContext())
                    .baseDirectory(baseDir)
                    .name("Database")
                    .build();
        }
    }
    public static void init(Context context, File baseDir, String database) {
        if (boxStore == null) {
            boxStore = MyObjectBox.builder()
                    .androidContext(context.getApplicationContext())
                    .baseDirectory(baseDir)
                    .name(database)
                    .build();
        }
    }
}
