// Stand-in for the Carto Mobile SDK, not the original library: reads files from the app's assets (through the
// context the first MapView registered).
package com.carto.utils;

import android.content.Context;

import com.carto.core.BinaryData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {
    private static Context context;

    public static void setContext(Context context) {
        AssetUtils.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The asset's bytes, or null when it cannot be read. */
    public static BinaryData loadAsset(String path) {
        if (context == null) return null;
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new BinaryData(out.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }
}
