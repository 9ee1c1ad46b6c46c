/*
 * Wraps the ObjectBox box for GeoWaypoint records and mirrors the tracklog controller: counts,
 * newest-first lists, keyword search, lookup, removal and saving. The box comes from
 * ObjectBoxCustom.get() in the constructor. When no store is available, each method skips the
 * database and returns 0, an empty list, null or false. Ordering is always by gid descending, and
 * the visible flag selects the visible and invisible subsets.
 */
package com.vn.solnotro.vtools.Database.Controllers;

import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint_;
import com.vn.solnotro.vtools.Database.ObjectBoxCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.ArrayList;
import java.util.List;

public class ControlGeoWaypoint {
    /**
     * Set once in the constructor; if the store appears later this controller stays without a box,
     * so it must be recreated.
     */
    private Box<GeoWaypoint> geoWaypointBox;

    public ControlGeoWaypoint() {
        BoxStore boxStore = ObjectBoxCustom.get();
        if (boxStore != null) {
            this.geoWaypointBox = boxStore.boxFor(GeoWaypoint.class);
        }
    }

    public long countAllRecords() {
        if (this.geoWaypointBox == null) {
            return 0;
        }
        return this.geoWaypointBox.query().build().count();
    }

    public long countInvisibleRecords() {
        if (this.geoWaypointBox == null) {
            return 0;
        }
        return this.geoWaypointBox.query()
                .equal(GeoWaypoint_.visible, false)
                .build().count();
    }

    public long countVisibleRecords() {
        if (this.geoWaypointBox == null) {
            return 0;
        }
        return this.geoWaypointBox.query()
                .equal(GeoWaypoint_.visible, true)
                .build().count();
    }

    public List<GeoWaypoint> geoWaypointAllList() {
        List<GeoWaypoint> geoWaypointList = new ArrayList<>();
        if (this.geoWaypointBox == null) {
            return geoWaypointList;
        }
        // The prepared empty list is only the no-box result; the query supplies the real one.
        return this.geoWaypointBox.query().orderDesc(GeoWaypoint_.gid).build().find();
    }

    public List<GeoWaypoint> geoWaypointInvisibleList() {
        if (this.geoWaypointBox == null) {
            return new ArrayList<>();
        }
        return this.geoWaypointBox.query().equal(GeoWaypoint_.visible, false).orderDesc(GeoWaypoint_.gid).build().find();
    }

    public List<GeoWaypoint> geoWaypointRecentList(int limit) {
        List<GeoWaypoint> geoWaypointList = new ArrayList<>();
        if (this.geoWaypointBox == null) {
            return geoWaypointList;
        }
        // find(0, limit) skips nothing and returns at most limit waypoints from the top of the
        // descending gid order, so limit 3 over gids 10 to 20 gives 20, 19, 18.
        return this.geoWaypointBox.query().orderDesc(GeoWaypoint_.gid).build().find(0, limit);
    }

    public List<GeoWaypoint> geoWaypointSearchList(String keyword, GeoUtility geoUtility) {
        List<GeoWaypoint> geoWaypointList = new ArrayList<>();
        if (this.geoWaypointBox == null) {
            return geoWaypointList;
        }
        // Every waypoint is loaded before filtering, so search time grows with the number of
        // stored waypoints.
        List<GeoWaypoint> geoWaypointTempList = this.geoWaypointBox.query().orderDesc(GeoWaypoint_.gid).build().find();
        for (GeoWaypoint geoWaypoint : geoWaypointTempList) {
            // Name and attribute are normalized (diacritics removed, whitespace stripped,
            // lowercased) but the keyword is not, so it must already be lowercase and space-free
            // to match them; the first matching test adds the waypoint and later tests are
            // skipped.
            if (geoUtility.removeDiacritics(geoWaypoint.getWaypoint_name()).replaceAll("\\s", "").toLowerCase().contains(keyword)) {
                geoWaypointList.add(geoWaypoint);
            } else if (geoWaypoint.getCreatedTimeFormat().contains(keyword)) {
                geoWaypointList.add(geoWaypoint);
            } else if ((geoWaypoint.getGid() + "").contains(keyword)) {
                geoWaypointList.add(geoWaypoint);
            } else if (geoUtility.removeDiacritics(geoWaypoint.getWaypoint_attribute()).replaceAll("\\s", "").toLowerCase().contains(keyword)) {
                geoWaypointList.add(geoWaypoint);
            }
        }
        return geoWaypointList;
    }

    public List<GeoWaypoint> geoWaypointVisibleList() {
        if (this.geoWaypointBox == null) {
            return new ArrayList<>();
        }
        return this.geoWaypointBox.query().equal(GeoWaypoint_.visible, true)
                .orderDesc(GeoWaypoint_.gid).build().find();
    }

    public GeoWaypoint getById(long gid) {
        if (this.geoWaypointBox != null) {
            return this.geoWaypointBox.get(gid);
        }
        return null;
    }

    public boolean remove(long gid) {
        if (this.geoWaypointBox != null) {
            // Returns true whenever the box exists, whether or not a waypoint had this gid.
            this.geoWaypointBox.remove(gid);
            return true;
        }
        return false;
    }

    public void removeAll() {
        if (this.geoWaypointBox != null) {
            this.geoWaypointBox.removeAll();
        }
    }

    public boolean save(final GeoWaypoint geoWaypoint) {
        if (this.geoWaypointBox == null) {
            return false;
        }
        // The id returned by put is above 0 when the waypoint was stored; that is the success
        // test.
        long gid = this.geoWaypointBox.put(geoWaypoint);
        return gid > 0;
    }

    public boolean saveAll(List<GeoWaypoint> geoWaypointList) {
        if (this.geoWaypointBox != null) {
            this.geoWaypointBox.put(geoWaypointList);
            return true;
        }
        return false;
    }
}
