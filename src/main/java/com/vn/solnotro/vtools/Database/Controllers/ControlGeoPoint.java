/*
 * Reads and writes GeoPoint records for counting, listing, searching, saving and deleting. One
 * box, obtained in the constructor, is shared by all methods; when it is null they return 0, an
 * empty list, null or false without touching the store. Lists are sorted by gid in descending
 * order, and the visible flag splits records into visible and invisible sets. save sets the dates
 * according to whether the point is new, while saveVisible and saveAll write objects exactly as
 * given.
 */
package com.vn.solnotro.vtools.Database.Controllers;

import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint_;
import com.vn.solnotro.vtools.Database.ObjectBoxCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ControlGeoPoint {
    // Box for geo points
    private Box<GeoPoint> geoPointBox;
    // Constructor
    public ControlGeoPoint() {
        // The box is fetched only here, so ObjectBoxCustom.init has to run first; a controller
        // built earlier keeps a null box.
        BoxStore boxStore = ObjectBoxCustom.get();
        if (boxStore != null) {
            geoPointBox = boxStore.boxFor(GeoPoint.class);
        }
    }

    // Count total records
    public long countAllRecords() {
        if (geoPointBox == null) return 0;

        Query<GeoPoint> selectPoints = geoPointBox.query().build();
        return selectPoints.count();
    }
    // Count total invisible records
    public long countInvisibleRecords() {
        if (geoPointBox == null) return 0;
        // The count runs in the store on the visible flag, without building a list of points.
        Query<GeoPoint> selectPoints = geoPointBox.query().equal(GeoPoint_.visible, false).build();
        return selectPoints.count();
    }
    // Count total record visible records
    public long countVisibleRecords() {
        if (geoPointBox == null) return 0;
        Query<GeoPoint> selectPoints = geoPointBox.query().equal(GeoPoint_.visible, true).build();
        return selectPoints.count();
    }

    // Get geo point list
    public List<GeoPoint> geoPointAllList() {
        List<GeoPoint> records = new ArrayList<>();
        if (geoPointBox == null) {
            return records;
        }
        QueryBuilder<GeoPoint> queryBuilder = geoPointBox.query();
        Query<GeoPoint> query = queryBuilder
                .orderDesc(GeoPoint_.gid)
                .build();
        return query.find();
    }

    // Get invisible record list
    public List<GeoPoint> geoPointInvisibleList() {
        if (geoPointBox == null) return new ArrayList<>();
        QueryBuilder<GeoPoint> queryBuilder = geoPointBox.query();
        // Get query
        Query<GeoPoint> query = queryBuilder
                .equal(GeoPoint_.visible, false)
                .orderDesc(GeoPoint_.gid)
                .build();
        return query.find();
    }

    // Get geo point recent list
    public List<GeoPoint> geoPointRecentList(int limit) {
        List<GeoPoint> records = new ArrayList<>();
        if (geoPointBox == null) {
            return records;
        }
        QueryBuilder<GeoPoint> queryBuilder = geoPointBox.query();
        // Get query
        Query<GeoPoint> query = queryBuilder
                .orderDesc(GeoPoint_.gid)
                .build();
        // This uses offset 0 and at most limit rows of the gid-descending order; for example,
        // limit 5 returns the five points with the highest gids.
        return query.find(0, limit);
    }

    // Search geo point
    public List<GeoPoint> geoPointSearchList(String term, GeoUtility geoUtility) {
        List<GeoPoint> points = new ArrayList<>();
        if (geoPointBox == null) {
            return points;
        }
        // Search and show result
        QueryBuilder<GeoPoint> queryBuilder = geoPointBox.query();
        Query<GeoPoint> query = queryBuilder.orderDesc(GeoPoint_.gid).build();
        // Every point is loaded and matched in Java with the highest gid first, so the result
        // keeps that order.
        List<GeoPoint> result = query.find();
        // Each point is added at most once, because the else-if chain stops at the first field
        // that matches.
        for (GeoPoint geoPoint: result) {
            // The name passes through removeDiacritics, loses every whitespace character and is
            // lowercased before the test. A term with a space or an uppercase letter therefore
            // never matches this field, so the caller must normalise the term the same way.
            if (geoUtility.removeDiacritics(geoPoint.getPoint_name())
                    .replaceAll("\\s", "").toLowerCase().contains(term)) {
                points.add(geoPoint);
            }
            else if (geoPoint.getCreatedDateFormat().contains(term)) {
                points.add(geoPoint);
            }
            else if (geoPoint.getUpdatedDateFormat().contains(term)) {
                points.add(geoPoint);
            }
            else if (("" + geoPoint.getGid()).contains(term)) {
                points.add(geoPoint);
            }
            else if (geoUtility.removeDiacritics(geoPoint.getPoint_form())
                    .replaceAll("\\s", "").toLowerCase().contains(term)) {
                points.add(geoPoint);
            }
        }
        return points;
    }

    // Get visible record list
    public List<GeoPoint> geoPointVisibleList() {
        if (geoPointBox == null) return new ArrayList<>();
        QueryBuilder<GeoPoint> queryBuilder = geoPointBox.query();
        // Get query
        Query<GeoPoint> query = queryBuilder
                .equal(GeoPoint_.visible, true)
                .orderDesc(GeoPoint_.gid)
                .build();
        return query.find();
    }

    // Get geo point by id
    public GeoPoint getById(long id) {
        if (geoPointBox != null) {
            return geoPointBox.get(id);
        }
        else {
            return null;
        }
    }

    // Remove geo point
    public boolean remove(long id) {
        if (geoPointBox != null) {
            geoPointBox.remove(id);
        }
        else {
            return false;
        }
        // True only means the box was available; it is returned whether or not a point had that
        // id.
        return true;
    }

    // Remove all geo points
    public void removeAll() {
        if (geoPointBox != null) {
            geoPointBox.removeAll();
        }
    }

    // Save point
    public GeoPoint save(GeoPoint geoPoint) {
        if (geoPointBox == null) {
            return null;
        }
        // Check point id
        if (geoPoint.getGid() < 1) {
            // Insert new point
            geoPoint.setCreated_date(new Date());
            // The updated date gets the very Date object used as the created date, so a new point
            // starts with both equal.
            geoPoint.setUpdated_date(geoPoint.getCreated_date());
        }
        else {
            // Update exist point
            geoPoint.setUpdated_date(new Date());
        }
        long id = geoPointBox.put(geoPoint);
        if (id > 0) {
            // Writing the id back lets the caller reuse the object, and a later save then takes
            // the update branch.
            geoPoint.setGid(id);
            return geoPoint;
        }
        return null;
    }

    // Save all records
    public boolean saveAll(List<GeoPoint> points) {
        if (geoPointBox != null) {
            // The list is written in one call with no dates set, so each object must already carry
            // the dates it should keep.
            geoPointBox.put(points);
            return true;
        }
        return false;
    }

    // Save point without touching its dates
    public GeoPoint saveVisible(GeoPoint geoPoint) {
        if (geoPointBox == null) {
            return null;
        }
        // Unlike save, neither date is changed here, so a record rewritten this way keeps its old
        // updated date.
        long id = geoPointBox.put(geoPoint);
        if (id > 0) {
            geoPoint.setGid(id);
            return geoPoint;
        }
        return null;
    }
}
