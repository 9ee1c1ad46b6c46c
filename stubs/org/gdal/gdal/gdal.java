// Stand-in for GDAL's gdal class, not the original library: configuration options are plain
// process-wide state that the ogr stand-in reads; there are no raster drivers to register.
package org.gdal.gdal;

import java.util.HashMap;
import java.util.Map;

public class gdal {
    private static final Map<String, String> options = new HashMap<>();

    public static void AllRegister() {
        org.gdal.ogr.ogr.RegisterAll();
    }

    /** Errors are always reported through return values here, as with exceptions switched off. */
    public static void DontUseExceptions() {
    }

    public static synchronized void SetConfigOption(String key, String value) {
        options.put(key, value);
    }

    public static synchronized String GetConfigOption(String key, String defaultValue) {
        return options.getOrDefault(key, defaultValue);
    }
}
