// Stand-in for GDAL/OGR's ogr class, not the original library: field type codes and the
// vector drivers this stand-in reads and writes in plain Java (see Driver).
package org.gdal.ogr;

import java.util.Arrays;
import java.util.List;

public class ogr {
    public static final int OFTInteger = 0;
    public static final int OFTReal = 2;
    public static final int OFTString = 4;
    public static final int OFTWideString = 6;
    public static final int OFTDate = 9;
    public static final int OFTTime = 10;
    public static final int OFTDateTime = 11;
    public static final int OFTInteger64 = 12;

    private static final List<String> DRIVERS = Arrays.asList("ESRI Shapefile", "GeoJSON", "MapInfo File", "DXF", "DGN");
    private static volatile boolean registered;

    public static void RegisterAll() {
        registered = true;
    }

    /** Errors are always reported through return values here, as with exceptions switched off. */
    public static void DontUseExceptions() {
    }

    /** Null until the drivers are registered, and for any driver this stand-in does not have. */
    public static Driver GetDriverByName(String name) {
        return registered && DRIVERS.contains(name) ? new Driver(name) : null;
    }
}
