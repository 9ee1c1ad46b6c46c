package com.vn.solnotro.vtools.Layer.Exif;

import android.net.Uri;

/**
 * One geotagged photo. The position is fixed at construction, while direction, index and priority
 * are set afterwards and default to -9999, 0 and 0.
 */
public class ExifItem {
    /** .
     * variable
     * */
    private final Uri uriPhoto;
    private final double lat, lng;
    private int direction, index, priority;

    /** .
     * Contructor
     * */
    public ExifItem(Uri uriPhoto, double lat, double lng) {
        this.uriPhoto = uriPhoto;
        this.lat = lat;
        this.lng = lng;
        // The value -9999 means no direction. It falls outside 0 to 360, so no arrow is drawn.
        this.direction = -9999;
        // The index is drawn as the badge number and keys the geotag style cache.
        this.index = 0;
        this.priority = 0;
    }

    /** .
     * getDirection
     * @return direction
     * */
    int getDirection() {
        return direction;
    }

    /** .
     * getIndex
     * @return index
     * */
    int getIndex() {
        return index;
    }

    /** .
     * getLat
     * @return lat
     * */
    public double getLat() {
        return lat;
    }

    /** .
     * getLng
     * @return lng
     * */
    public double getLng() {
        return lng;
    }

    /** .
     * getPriority
     * @return priority
     * */
    int getPriority() {
        return priority;
    }

    /** .
     * getUriPhoto
     * @return uri photo
     * */
    public Uri getUriPhoto() {
        return uriPhoto;
    }

    /** .
     * setDirection
     * @param direction goc placemark
     * */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    /** .
     * setIndex
     * @param index chi so placemark
     * */
    public void setIndex(int index) {
        this.index = index;
    }

    /** .
     * setPriority
     * @param priority  do uu toen
     * */
    public void setPriority(int priority) {
        this.priority = priority;
    }
}
