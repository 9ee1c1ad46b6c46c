/*
 * Manages GeoPolyline records: it counts them, returns them in gid-descending lists, searches them
 * by text, saves them and deletes them. The box these methods work on is taken once from
 * ObjectBoxCustom when the controller is created. If that box is null, each method returns 0, an
 * empty list, null or false instead of querying. The visible flag divides polylines into visible
 * and invisible lists and counts. save stamps the dates, while saveVisible and saveAll keep
 * whatever dates the objects already hold.
 */
package com.vn.solnotro.vtools.Database.Controllers;

import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline_;
import com.vn.solnotro.vtools.Database.ObjectBoxCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ControlGeoPolyline {
    // Box for geo polylines
    private Box<GeoPolyline> geoPolylineBox;

    public ControlGeoPolyline() {
        // This is the only place the box is fetched, so a controller created before
        // ObjectBoxCustom.init never gets one.
        BoxStore boxStore = ObjectBoxCustom.get();
        if (boxStore != null) {
            geoPolylineBox = boxStore.boxFor(GeoPolyline.class);
        }
    }

    // Count total records
    public long countAllRecords() {
        if (geoPolylineBox == null) return 0;

        Query<GeoPolyline> selectPoints = geoPolylineBox.query().build();
        return selectPoints.count();
    }

    // Count total invisible records
    public long countInvisibleRecords() {
        if (geoPolylineBox == null) return 0;
        // The count is evaluated in the store on the visible flag, without materialising any
        // polylines.
        Query<GeoPolyline> selectPoints = geoPolylineBox.query().equal(GeoPolyline_.visible, false).build();
        return selectPoints.count();
    }

    // Count total record visible records
    public long countVisibleRecords() {
        if (geoPolylineBox == null) return 0;
        Query<GeoPolyline> selectPoints = geoPolylineBox.query().equal(GeoPolyline_.visible, true).build();
        return selectPoints.count();
    }

    // Get geo polyline list
    public List<GeoPolyline> geoPolylineAllList() {
        List<GeoPolyline> records = new ArrayList<>();
        if (geoPolylineBox == null) {
            return records;
        }
        QueryBuilder<GeoPolyline> queryBuilder = geoPolylineBox.query();
        Query<GeoPolyline> query = queryBuilder
                .orderDesc(GeoPolyline_.gid)
                .build();
        // The list is ordered with the highest gid first, and all polylines are loaded together.
        return query.find();
    }

    // Get invisible record list
    public List<GeoPolyline> geoPolylineInvisibleList() {
        if (geoPolylineBox == null) return new ArrayList<>();
        QueryBuilder<GeoPolyline> queryBuilder = geoPolylineBox.query();
        // Get query
        Query<GeoPolyline> query = queryBuilder
                .equal(GeoPolyline_.visible, false)
                .orderDesc(GeoPolyline_.gid)
                .build();
        return query.find();
    }

    // Get geo polyline recent list
    public List<GeoPolyline> geoPolylineRecentList(int limit) {
        List<GeoPolyline> records = new ArrayList<>();
        if (geoPolylineBox == null) {
            return records;
        }
        QueryBuilder<GeoPolyline> queryBuilder = geoPolylineBox.query();
        // Get query
        Query<GeoPolyline> query = queryBuilder
                .orderDesc(GeoPolyline_.gid)
                .build();
        // The query starts at offset 0 and returns no more than limit rows; for example, limit 2
        // gives the two polylines with the highest gids.
        return query.find(0, limit);
    }

    // Search geo line
    public List<GeoPolyline> geoPolylineSearchList(String term, GeoUtility geoUtility) {
        List<GeoPolyline> polylines = new ArrayList<>();
        if (geoPolylineBox == null) {
            return polylines;
        }
        // Search and show result
        QueryBuilder<GeoPolyline> queryBuilder = geoPolylineBox.query();
        Query<GeoPolyline> query = queryBuilder.orderDesc(GeoPolyline_.gid).build();
        // Every polyline is loaded and tested in Java, so the matches stay in descending gid
        // order.
        List<GeoPolyline> result = query.find();
        // Because the checks are chained with else-if, a polyline that matches several fields is
        // still added only once.
        for (GeoPolyline polyline: result) {
            // The name is run through removeDiacritics, has every whitespace character removed and
            // is lowercased before the test. A term keeping spaces or uppercase letters can
            // therefore only match the date or gid fields.
            if (geoUtility.removeDiacritics(polyline.getPolyline_name())
                    .replaceAll("\\s", "").toLowerCase().contains(term)) {
                polylines.add(polyline);
            }
            else if (polyline.getCreatedDateFormat().contains(term)) {
                polylines.add(polyline);
            }
            else if (polyline.getUpdatedDateFormat().contains(term)) {
                polylines.add(polyline);
            }
            else if (("" + polyline.getGid()).contains(term)) {
                polylines.add(polyline);
            }
            else if (geoUtility.removeDiacritics(polyline.getPolyline_form())
                    .replaceAll("\\s", "").toLowerCase().contains(term)) {
                polylines.add(polyline);
            }
        }
        return polylines;
    }

    // Get visible record list
    public List<GeoPolyline> geoPolylineVisibleList() {
        if (geoPolylineBox == null) return new ArrayList<>();
        QueryBuilder<GeoPolyline> queryBuilder = geoPolylineBox.query();
        // Get query
        Query<GeoPolyline> query = queryBuilder
                .equal(GeoPolyline_.visible, true)
                .orderDesc(GeoPolyline_.gid)
                .build();
        return query.find();
    }

    // Get geo polyline by id
    public GeoPolyline getById(long id) {
        if (geoPolylineBox != null) {
            // Null is returned either when the box is absent or when no polyline carries this id.
            return geoPolylineBox.get(id);
        }
        else {
            return null;
        }
    }

    // Remove geo polyline
    public boolean remove(long id) {
        if (geoPolylineBox != null) {
            geoPolylineBox.remove(id);
        }
        else {
            return false;
        }
        // Returning true means only that the box was present; a missing id gives the same answer.
        return true;
    }

    // Remove all geo polylines
    public void removeAll() {
        if (geoPolylineBox != null) {
            geoPolylineBox.removeAll();
        }
    }

    // Save polyline
    public GeoPolyline save(GeoPolyline geoPolyline) {
        if (geoPolylineBox == null) {
            return null;
        }
        // Check polyline id
        if (geoPolyline.getGid() < 1) {
            // Insert new polyline
            geoPolyline.setCreated_date(new Date());
            // Both dates refer to one Date object, so a new polyline starts with equal created and
            // updated values.
            geoPolyline.setUpdated_date(geoPolyline.getCreated_date());
        }
        else {
            // Update exist polyline
            geoPolyline.setUpdated_date(new Date());
        }
        // Only a positive id from put counts as success; any other value leads to null being
        // returned.
        long id = geoPolylineBox.put(geoPolyline);
        if (id > 0) {
            // The gid is set to the stored id so that a later save of this object updates it
            // instead of inserting it.
            geoPolyline.setGid(id);
            return geoPolyline;
        }
        return null;
    }

    // Save all records
    public boolean saveAll(List<GeoPolyline> polylines) {
        if (geoPolylineBox != null) {
            // All polylines go into the store in one put with their dates untouched, and true is
            // returned as long as the box exists.
            geoPolylineBox.put(polylines);
            return true;
        }
        return false;
    }

    // Save polyline without touching its dates
    public GeoPolyline saveVisible(GeoPolyline geoPolyline) {
        if (geoPolylineBox == null) {
            return null;
        }
        // This writes the polyline without updating either date, in contrast to save.
        long id = geoPolylineBox.put(geoPolyline);
        if (id > 0) {
            geoPolyline.setGid(id);
            return geoPolyline;
        }
        return null;
    }
}
