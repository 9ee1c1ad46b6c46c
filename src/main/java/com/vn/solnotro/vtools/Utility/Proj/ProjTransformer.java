/*
 * Converts coordinates between WGS 84 (EPSG:4326) and one projection given by a ProjItem, using
 * proj4j. The constructor builds both CRSs and the two transforms once. Positive codes are looked
 * up by name with the proj4 string as fallback, and other codes are built straight from proj4. If
 * either CRS cannot be made, the transforms stay null and the WGS 84 conversion methods return
 * null. Results of those two conversions are written into two reused coordinate fields, so each
 * call overwrites what the previous call in the same direction returned.
 */
package com.vn.solnotro.vtools.Utility.Proj;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.units.Unit;

public class ProjTransformer {
    private CoordinateReferenceSystem crsWgs84;
    private CoordinateReferenceSystem crsEpsg;
    private CoordinateTransform transformWgs84ToEpsg;
    private CoordinateTransform transformEpsgToWgs84;
    private ProjCoordinate pWgs84;
    private ProjCoordinate pEpsg;
    /**
     * Display suffix for the projection's units: " (m)", a bare degree sign, " (ft)" for US feet,
     * or empty for any other unit, when no unit is known, or when the CRS has no projection.
     */
    private String crsEpsgUnitChar;
    private boolean isUnitDegree;

    public ProjTransformer(final ProjItem projItem) {
        init(projItem.getEpsg(), projItem.getProj4());
    }

    private void init(int epsg, String proj4) {
        CRSFactory crsFactory = new CRSFactory();
        CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();

        pWgs84 = new ProjCoordinate();
        pEpsg = new ProjCoordinate();
        crsEpsgUnitChar = "";
        isUnitDegree = false;

        // Errors while creating the CRSs are only printed; the null check below then stops setup.
        try {
            crsWgs84 = crsFactory.createFromName("EPSG:4326");
            if (epsg > 0) {
                try {
                    crsEpsg = crsFactory.createFromName("EPSG:" + epsg);
                } catch (Exception e) {
                    crsEpsg = crsFactory.createFromParameters("EPSG:" + epsg, proj4);
                }
            } else {
                crsEpsg = crsFactory.createFromParameters("EPSG:" + epsg, proj4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (crsWgs84 == null || crsEpsg == null) {
            return;
        }

        transformWgs84ToEpsg = transformFactory.createTransform(crsWgs84, crsEpsg);
        transformEpsgToWgs84 = transformFactory.createTransform(crsEpsg, crsWgs84);

        if (crsEpsg.getProjection() != null) {
            Unit projUnit = crsEpsg.getProjection().getUnits();
            if (projUnit != null) {
                if (projUnit.abbreviation != null) {
                    if (projUnit.abbreviation.toLowerCase().equals("m")) {
                        crsEpsgUnitChar = " (m)";
                    } else if (projUnit.abbreviation.toLowerCase().equals("deg")) {
                        crsEpsgUnitChar = String.valueOf('\u00B0');
                        isUnitDegree = true;
                    } else if (projUnit.abbreviation.toLowerCase().equals("us-ft")) {
                        crsEpsgUnitChar = " (ft)";
                    } else
                        crsEpsgUnitChar = "";
                }
            }
        }
    }

    private ProjCoordinate transformEpsgToWgs84(ProjCoordinate p0) {
        if (transformEpsgToWgs84 == null)
            return null;
        try {
            // proj4j writes into pWgs84 and returns it, so the result is shared. A failure yields
            // null instead of throwing.
            return transformEpsgToWgs84.transform(p0, this.pWgs84);
        } catch (Exception e) {
            return null;
        }
    }

    private ProjCoordinate transformWgs84ToEpsg(ProjCoordinate p0) {
        if (transformWgs84ToEpsg == null)
            return null;
        try {
            return transformWgs84ToEpsg.transform(p0, this.pEpsg);
        } catch (Exception e) {
            return null;
        }
    }

    public String getCrsEpsgUnitChar() {
        return crsEpsgUnitChar;
    }

    public boolean isUnitDegree() {
        return isUnitDegree;
    }

    /**
     * Builds a fresh destination CRS and transform on every call and converts x and y from this
     * transformer's projection straight to item's. The result is a new coordinate, not a shared
     * field. It returns null for a null item or when a CRS or transform is missing, but an error
     * thrown by the transform itself reaches the caller.
     */
    public ProjCoordinate transformEpsgToTarget(final ProjItem item, double x, double y) {
        if (item == null) return null;

        ProjCoordinate pDest = null;
        CRSFactory crsFactory = new CRSFactory();
        CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();
        CoordinateReferenceSystem crsDest = null;

        if (item.getEpsg() > 0) {
            try {
                crsDest = crsFactory.createFromName("EPSG:" + item.getEpsg());
            } catch (Exception e) {
                crsDest = crsFactory.createFromParameters("EPSG:" + item.getEpsg(), item.getProj4());
            }
        } else {
            crsDest = crsFactory.createFromParameters("EPSG:" + item.getEpsg(), item.getProj4());
        }

        if (crsDest == null || crsEpsg == null)
            return pDest;

        CoordinateTransform transform2Des = transformFactory.createTransform(crsEpsg, crsDest);
        if (transform2Des == null)
            return pDest;

        return transform2Des.transform(new ProjCoordinate(x, y), new ProjCoordinate());
    }

    public ProjCoordinate transformEpsgToWgs84(double x, double y) {
        return transformEpsgToWgs84(new ProjCoordinate(x, y));
    }

    public ProjCoordinate transformWgs84ToEpsg(double lat, double lng) {
        // proj4j coordinates take x as longitude and y as latitude, hence the swap: lat 21.0, lng
        // 105.8 becomes x 105.8, y 21.0.
        return transformWgs84ToEpsg(new ProjCoordinate(lng, lat));
    }
}
