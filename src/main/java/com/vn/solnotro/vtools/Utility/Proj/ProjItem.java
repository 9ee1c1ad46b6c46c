/*
 * Holds one projection definition: its EPSG code, proj4 string, name, group and description, plus
 * an index string and tag string derived from the code and name. The JSON constructor fills in
 * defaults and derives index and tag, while toJSON writes back only the five stored keys, so index
 * and tag are recomputed on each reload. The getters replace a null string with empty text, or
 * with "#" for the index, and store that default.
 */
package com.vn.solnotro.vtools.Utility.Proj;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjItem {
    private static final String KEY_EPSG = "epsg";
    private static final String KEY_PROJ4 = "proj4";
    private static final String KEY_NAME = "name";
    private static final String KEY_GROUP = "group";
    private static final String KEY_DESC = "desc";

    private int epsg;
    private String proj4;
    private String name;
    private String group;
    private String desc;
    private String index;
    private String tag;

    /**
     * Sets group to the full name, unlike the JSON constructor, which keeps only the part before
     * the first slash. The tag starts empty.
     */
    public ProjItem(int epsg, String index, String name, String proj4, String desc) {
        this.epsg = epsg;
        this.proj4 = proj4;
        this.name = name;
        this.group = name;
        this.desc = desc;
        this.index = index;
        this.tag = "";
    }

    public String getDesc() {
        if (this.desc == null) {
            this.desc = "";
        }
        return this.desc;
    }

    public int getEpsg() {
        return this.epsg;
    }

    public String getGroup() {
        return this.group;
    }

    public String getIndex() {
        if (this.index == null) {
            this.index = "#";
        }
        return this.index;
    }

    public String getName() {
        if (this.name == null) {
            this.name = "";
        }
        return this.name;
    }

    public String getProj4() {
        if (this.proj4 == null) {
            this.proj4 = "";
        }
        return this.proj4;
    }

    public String getTag() {
        if (this.tag == null) {
            this.tag = "";
        }
        return this.tag;
    }

    /**
     * Omits index and tag. A JSONException during put is printed and the partly filled object is
     * still returned.
     */
    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_EPSG, this.epsg);
            object.put(KEY_PROJ4, this.proj4);
            object.put(KEY_NAME, this.name);
            object.put(KEY_GROUP, this.group);
            object.put(KEY_DESC, this.desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @NonNull
    @Override
    public String toString() {
        return toJSON().toString();
    }

    /**
     * epsg, proj4 and name are required and throw JSONException when absent.
     */
    public ProjItem(JSONObject jObj) throws JSONException {
        this.epsg = jObj.getInt(KEY_EPSG);
        this.proj4 = jObj.getString(KEY_PROJ4);
        this.name = jObj.getString(KEY_NAME);

        // Without a group key, the group is the name up to the first slash, trimmed; the name "WGS
        // 84 / UTM zone 48N" gives "WGS 84".
        if (jObj.has(KEY_GROUP))
            this.group = jObj.getString(KEY_GROUP);
        else
            this.group = name.split("/")[0].trim();

        // A missing description falls back to "EPSG:" plus the code, for example "EPSG:3857".
        if (jObj.has(KEY_DESC))
            this.desc = jObj.getString(KEY_DESC);
        else
            this.desc = "EPSG:" + epsg;

        // Positive codes are indexed by the uppercased first letter of the name, codes below
        // -10000 by "@", and zero through -10000 by "#". Among the negative codes in that last
        // range, codes below -1066 get one alias list and the rest get another, while zero gets
        // none.
        if (this.epsg > 0) {
            this.index = String.valueOf(this.name.charAt(0)).toUpperCase();
            this.tag = "";
            if (this.epsg == 4326)
                this.tag = "GOOGLE MAPS, BING MAPS, HERE MAPS";
            else if (this.epsg == 3857)
                this.tag = "WEB MERCATOR, SPHERICAL MERCATOR, WGS 84 WEB MERCATOR, 900913";
        } else {
            this.tag = "";
            if (this.epsg < -10000)
                this.index = "@";
            else {
                this.index = "#";
                if (this.epsg < 0) {
                    if (this.epsg < -1066)
                        this.tag = "HN72, HN 72, HA NOI 72, HANOI 72, HANOI72, HN 1972, HN1972, HA NOI 1972, HANOI 1972, HANOI1972, 1972";
                    else
                        this.tag = "VN2000, VN 2000, VIET NAM 2000, VIETNAM 2000, VIETNAM2000, HOI NHAP, HOINHAP";
                }
            }
        }
    }
}
