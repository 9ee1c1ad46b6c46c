/*
 * Wraps the ObjectBox box for GeoTracklog records with counting, listing, keyword search, lookup
 * by id, removal and saving. The constructor fetches the shared BoxStore from ObjectBoxCustom
 * once. If that returns null, the box field stays null and every method returns a fallback (0, an
 * empty list, null, false or -1) without touching the database. Lists come back newest first by
 * sorting on gid in descending order, and the visible flag splits records into visible and
 * invisible sets.
 */
package com.vn.solnotro.vtools.Database.Controllers;

import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog_;
import com.vn.solnotro.vtools.Database.ObjectBoxCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.ArrayList;
import java.util.List;

public class ControlGeoTracklog {
    /**
     * Assigned only in the constructor, so a controller created before the store exists never
     * picks it up later; a new controller has to be created once the store is ready.
     */
    private Box<GeoTracklog> geoTracklogBox;

    public ControlGeoTracklog() {
        BoxStore boxStore = ObjectBoxCustom.get();
        if (boxStore != null) {
            this.geoTracklogBox = boxStore.boxFor(GeoTracklog.class);
        }
    }

    public long countAllRecords() {
        if (this.geoTracklogBox == null) {
            return 0;
        }
        return this.geoTracklogBox.query().build().count();
    }

    public long countInvisibleRecords() {
        if (this.geoTracklogBox == null) {
            return 0;
        }
        return this.geoTracklogBox.query().equal(GeoTracklog_.visible, false).build().count();
    }

    public long countVisibleRecords() {
        if (this.geoTracklogBox == null) {
            return 0;
        }
        return this.geoTracklogBox.query().equal(GeoTracklog_.visible, true).build().count();
    }

    public List<GeoTracklog> geoTracklogAllList() {
        List<GeoTracklog> geoTracklogList = new ArrayList<>();
        if (this.geoTracklogBox == null) {
            return geoTracklogList;
        }
        // The empty list built above is returned only when there is no box; otherwise the query
        // result is returned instead.
        return this.geoTracklogBox.query().orderDesc(GeoTracklog_.gid).build().find();
    }

    public List<GeoTracklog> geoTracklogInvisibleList() {
        if (this.geoTracklogBox == null) {
            return new ArrayList<>();
        }
        return this.geoTracklogBox.query().equal(GeoTracklog_.visible, false).orderDesc(GeoTracklog_.gid).build().find();
    }

    public List<GeoTracklog> geoTracklogRecentList(int limit) {
        List<GeoTracklog> geoTracklogList = new ArrayList<>();
        if (this.geoTracklogBox == null) {
            return geoTracklogList;
        }
        // Offset 0 with the given limit keeps the first rows of the descending order, i.e. the
        // highest gids: with limit 5 and gids 1 to 8 this returns 8, 7, 6, 5, 4.
        return this.geoTracklogBox.query().orderDesc(GeoTracklog_.gid).build().find(0, limit);
    }

    public List<GeoTracklog> geoTracklogSearchList(String keyword, GeoUtility geoUtility) {
        List<GeoTracklog> geoTracklogList = new ArrayList<>();
        if (this.geoTracklogBox == null) {
            return geoTracklogList;
        }
        // Loads every tracklog and filters in memory, so the cost grows with the table size;
        // matches keep the newest-first order.
        List<GeoTracklog> geoTracklogTempList = this.geoTracklogBox.query().orderDesc(GeoTracklog_.gid).build().find();
        for (GeoTracklog geoTracklog : geoTracklogTempList) {
            // The name is run through removeDiacritics, stripped of all whitespace and lowercased,
            // but the keyword is used as given, so callers must pass it already lowercase and
            // without spaces for name matches; the else-if chain adds each record at most once
            // even when several fields match.
            if (geoUtility.removeDiacritics(geoTracklog.getTrack_name()).replaceAll("\\s", "").toLowerCase().contains(keyword)) {
                geoTracklogList.add(geoTracklog);
            } else if (geoTracklog.getStartTimeFormat().contains(keyword)) {
                geoTracklogList.add(geoTracklog);
            } else if (geoTracklog.getEndTimeFormat().contains(keyword)) {
                geoTracklogList.add(geoTracklog);
            } else if ((geoTracklog.getGid() + "").contains(keyword)) {
                geoTracklogList.add(geoTracklog);
            }
        }
        return geoTracklogList;
    }

    public List<GeoTracklog> geoTracklogVisibleList() {
        if (this.geoTracklogBox == null) {
            return new ArrayList<>();
        }
        return this.geoTracklogBox.query().equal(GeoTracklog_.visible, true).orderDesc(GeoTracklog_.gid).build().find();
    }

    public GeoTracklog getById(long gid) {
        if (this.geoTracklogBox != null) {
            return this.geoTracklogBox.get(gid);
        }
        return null;
    }

    public long getMaxId() {
        if (this.geoTracklogBox == null) {
            return -1;
        }
        long maxId = this.geoTracklogBox.query().build().property(GeoTracklog_.gid).max();
        // A negative max is clamped to 0, so -1 comes back only when there is no box.
        return maxId < 0 ? 0 : maxId;
    }

    public boolean remove(long gid) {
        if (this.geoTracklogBox != null) {
            // true only means the box was available, not that a record with this gid existed.
            this.geoTracklogBox.remove(gid);
            return true;
        }
        return false;
    }

    public void removeAll() {
        if (this.geoTracklogBox != null) {
            this.geoTracklogBox.removeAll();
        }
    }

    public boolean save(final GeoTracklog geoTracklog) {
        if (this.geoTracklogBox == null) {
            return false;
        }
        // put inserts or updates and returns the record's id; any value above 0 is taken as
        // success.
        long gid = this.geoTracklogBox.put(geoTracklog);
        return gid > 0;
    }

    public boolean saveAll(List<GeoTracklog> geoTracklogList) {
        if (this.geoTracklogBox != null) {
            // As with remove, true only reports that the box was available.
            this.geoTracklogBox.put(geoTracklogList);
            return true;
        }
        return false;
    }
}
