/*
 * Keeps GeoPolygon records in the ObjectBox store and serves counts, sorted lists, text search,
 * saves and deletions over them. All methods use one box fetched in the constructor. When the
 * store was missing at construction, they fall back to 0, an empty list, null or false. Lists sort
 * by gid from highest to lowest, and the visible flag separates the visible and invisible queries.
 * save manages the created and updated dates, whereas saveVisible and saveAll store the objects
 * unchanged.
 */
package com.vn.solnotro.vtools.Database.Controllers;

import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon_;
import com.vn.solnotro.vtools.Database.ObjectBoxCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ControlGeoPolygon {
    // Box for geo polygons
    private Box<GeoPolygon> geoPolygonBox;

    public ControlGeoPolygon() {
        // The box is obtained here and never again, so ObjectBoxCustom.init must come before
        // construction or the controller stays without a box.
        BoxStore boxStore = ObjectBoxCustom.get();
        if (boxStore != null) {
            geoPolygonBox = boxStore.boxFor(GeoPolygon.class);
        }
    }

    // Count total records
    public long countAllRecords() {
        if (geoPolygonBox == null) return 0;

        Query<GeoPolygon> selectPoints = geoPolygonBox.query().build();
        return selectPoints.count();
    }

    // Count total invisible records
    public long countInvisibleRecords() {
        if (geoPolygonBox == null) return 0;
        // The count runs in the store as a query on the visible flag; no polygons are loaded into
        // memory.
        Query<GeoPolygon> selectPoints = geoPolygonBox.query().equal(GeoPolygon_.visible, false).build();
        return selectPoints.count();
    }

    // Count total record visible records
    public long countVisibleRecords() {
        if (geoPolygonBox == null) return 0;
        Query<GeoPolygon> selectPoints = geoPolygonBox.query().equal(GeoPolygon_.visible, true).build();
        return selectPoints.count();
    }

    // Get geo polygon list
    public List<GeoPolygon> geoPolygonAllList() {
        List<GeoPolygon> records = new ArrayList<>();
        if (geoPolygonBox == null) {
            return records;
        }
        QueryBuilder<GeoPolygon> queryBuilder = geoPolygonBox.query();
        Query<GeoPolygon> query = queryBuilder
                .orderDesc(GeoPolygon_.gid)
                .build();
        // The highest gid comes first, and every polygon is loaded at once.
        return query.find();
    }

    // Get invisible record list
    public List<GeoPolygon> geoPolygonInvisibleList() {
        if (geoPolygonBox == null) return new ArrayList<>();
        QueryBuilder<GeoPolygon> queryBuilder = geoPolygonBox.query();
        // Get query
        Query<GeoPolygon> query = queryBuilder
                .equal(GeoPolygon_.visible, false)
                .orderDesc(GeoPolygon_.gid)
                .build();
        return query.find();
    }

    // Get geo polygon recent list
    public List<GeoPolygon> geoPolygonRecentList(int limit) {
        List<GeoPolygon> records = new ArrayList<>();
        if (geoPolygonBox == null) {
            return records;
        }
        QueryBuilder<GeoPolygon> queryBuilder = geoPolygonBox.query();
        // Get query
        Query<GeoPolygon> query = queryBuilder
                .orderDesc(GeoPolygon_.gid)
                .build();
        // The result is at most limit polygons starting at offset 0 of the descending gid order;
        // for example, limit 3 yields the three with the highest gids.
        return query.find(0, limit);
    }

    // Search geo polygon
    public List<GeoPolygon> geoPolygonSearchList(String term, GeoUtility geoUtility) {
        List<GeoPolygon> polygons = new ArrayList<>();
        if (geoPolygonBox == null) {
            return polygons;
        }
        // Search and show result
        QueryBuilder<GeoPolygon> queryBuilder = geoPolygonBox.query();
        Query<GeoPolygon> query = queryBuilder.orderDesc(GeoPolygon_.gid).build();
        // The search loads all polygons and filters them in Java, so the matches keep the
        // highest-gid-first order.
        List<GeoPolygon> result = query.find();
        // The else-if chain stops at the first matching field, so no polygon appears twice in the
        // result.
        for (GeoPolygon polygon: result) {
            // Names and form names are passed through removeDiacritics, stripped of all whitespace
            // and lowercased before contains is checked. A term that still holds spaces or
            // capitals cannot match these two fields.
            if (geoUtility.removeDiacritics(polygon.getPolygon_name())
                    .replaceAll("\\s", "").toLowerCase().contains(term)) {
                polygons.add(polygon);
            }
            else if (polygon.getCreatedDateFormat().contains(term)) {
                polygons.add(polygon);
            }
            else if (polygon.getUpdatedDateFormat().contains(term)) {
                polygons.add(polygon);
            }
            else if (("" + polygon.getGid()).contains(term)) {
                polygons.add(polygon);
            }
            else if (geoUtility.removeDiacritics(polygon.getPolygon_form())
                    .replaceAll("\\s", "").toLowerCase().contains(term)) {
                polygons.add(polygon);
            }
        }
        return polygons;
    }

    // Get visible record list
    public List<GeoPolygon> geoPolygonVisibleList() {
        if (geoPolygonBox == null) return new ArrayList<>();
        QueryBuilder<GeoPolygon> queryBuilder = geoPolygonBox.query();
        // Get query
        Query<GeoPolygon> query = queryBuilder
                .equal(GeoPolygon_.visible, true)
                .orderDesc(GeoPolygon_.gid)
                .build();
        return query.find();
    }

    // Get geo polygon by id
    public GeoPolygon getById(long id) {
        if (geoPolygonBox != null) {
            // The result is null both when the box is missing and when no polygon has this id.
            return geoPolygonBox.get(id);
        }
        else {
            return null;
        }
    }

    // Remove geo polygon
    public boolean remove(long id) {
        if (geoPolygonBox != null) {
            geoPolygonBox.remove(id);
        }
        else {
            return false;
        }
        // The result is true whenever the box exists, even if the id matched no polygon.
        return true;
    }

    // Remove all geo polygon
    public void removeAll() {
        if (geoPolygonBox != null) {
            geoPolygonBox.removeAll();
        }
    }

    // Save polygon
    public GeoPolygon save(GeoPolygon geoPolygon) {
        if (geoPolygonBox == null) {
            return null;
        }
        // Check polygon id
        if (geoPolygon.getGid() < 1) {
            // Insert new polygon
            geoPolygon.setCreated_date(new Date());
            // The created and updated dates share the same Date instance, so the two are equal for
            // a freshly inserted polygon.
            geoPolygon.setUpdated_date(geoPolygon.getCreated_date());
        }
        else {
            // Update exist polygon
            geoPolygon.setUpdated_date(new Date());
        }
        // The id that put reports is treated as success only when it is positive; otherwise null
        // is returned.
        long id = geoPolygonBox.put(geoPolygon);
        if (id > 0) {
            // The stored id is copied into gid so that the returned object can be saved again as
            // an update.
            geoPolygon.setGid(id);
            return geoPolygon;
        }
        return null;
    }

    // Save all records
    public boolean saveAll(List<GeoPolygon> polygons) {
        if (geoPolygonBox != null) {
            // The whole list is written in one put without setting any dates; true reflects only
            // that the box existed.
            geoPolygonBox.put(polygons);
            return true;
        }
        return false;
    }

    // Save polygon without touching its dates
    public GeoPolygon saveVisible(GeoPolygon geoPolygon) {
        if (geoPolygonBox == null) {
            return null;
        }
        // No date is set before this put, so the polygon's stored dates stay as they were on the
        // object.
        long id = geoPolygonBox.put(geoPolygon);
        if (id > 0) {
            geoPolygon.setGid(id);
            return geoPolygon;
        }
        return null;
    }
}
