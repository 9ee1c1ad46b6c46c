/*
 * Stores and looks up GeoForm records that are keyed by one of three fixed form names. All methods
 * share one box, taken from ObjectBoxCustom in the constructor. If the store was not yet
 * initialised at that point, every method returns null or false. Lookups match the name exactly,
 * the existence checks also delete duplicate entries, and save stamps the update date before
 * writing.
 */
package com.vn.solnotro.vtools.Database.Controllers;

import com.vn.solnotro.vtools.Database.Models.GeoForm;
import com.vn.solnotro.vtools.Database.ObjectBoxCustom;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryFilter;

import java.util.Date;
import java.util.List;

public class ControlGeoForm {
    /**
     * These are the values held in the form name field. They are compared with case-sensitive
     * equals, so a stored name that differs only in case is never found.
     */
    public static final String FORM_NAME_POINT = "FORM_POINT";
    public static final String FORM_NAME_POLYLINE = "FORM_POLYLINE";
    public static final String FORM_NAME_POLYGON = "FORM_POLYGON";
    // Box for geo forms
    private Box<GeoForm> geoFormBox;
    // Constructor
    public ControlGeoForm() {
        // The box is fetched only here, so ObjectBoxCustom.init must run before this controller is
        // built; a controller made earlier keeps a null box for its whole lifetime.
        BoxStore boxStore = ObjectBoxCustom.get();
        if (boxStore != null) {
            geoFormBox = boxStore.boxFor(GeoForm.class);
        }
    }
    // Query geo form
    private GeoForm getForm(String formName) {
        if (geoFormBox == null) {
            return null;
        }
        // The filter runs in Java on each candidate GeoForm and compares the whole name, not a
        // prefix or part.
        QueryFilter<GeoForm> filter = form -> form.getFormName().equals(formName);
        List<GeoForm> forms = geoFormBox.query()
                .filter(filter)
                .build().find();
        if (forms.size() == 0) {
            return null;
        }
        else {
            // When duplicates exist, the first element of the list that find returned is used; the
            // existence checks are what clear such duplicates.
            return forms.get(0);
        }
    }

    // Get form point if is exist
    public GeoForm getFormPoint() {
        return getForm(ControlGeoForm.FORM_NAME_POINT);
    }
    // Get form polygon if is exist
    public GeoForm getFormPolygon() {
        return getForm(ControlGeoForm.FORM_NAME_POLYGON);
    }
    // Get form polyline if is exist
    public GeoForm getFormPolyline() {
        return getForm(ControlGeoForm.FORM_NAME_POLYLINE);
    }
    // Check if form point exist
    public boolean isFormPointExist() {
        if (geoFormBox == null) {
            return false;
        }
        QueryFilter<GeoForm> filter = form -> form.getFormName().equals(ControlGeoForm.FORM_NAME_POINT);
        List<GeoForm> formPoint = geoFormBox.query()
                .filter(filter)
                .build().find();
        if (formPoint.size() == 0) {
            return false;
        }
        else if(formPoint.size() > 1) {
            // Two or more records with this name count as no form: all of them are deleted and
            // false is returned, so the next check finds none.
            geoFormBox.remove(formPoint);
            return false;
        }
        else {
            return true;
        }
    }
    // Check if form polygon exist
    public boolean isFormPolygonExist() {
        if (geoFormBox == null) {
            return false;
        }
        QueryFilter<GeoForm> filter = form -> form.getFormName().equals(ControlGeoForm.FORM_NAME_POLYGON);
        List<GeoForm> formPolygon = geoFormBox.query()
                .filter(filter)
                .build().find();
        if (formPolygon.size() == 0) {
            return false;
        }
        else if(formPolygon.size() > 1) {
            geoFormBox.remove(formPolygon);
            return false;
        }
        else {
            return true;
        }
    }
    // Check if form polyline exist
    public boolean isFormPolylineExist() {
        if (geoFormBox == null) {
            return false;
        }
        QueryFilter<GeoForm> filter = form -> form.getFormName().equals(ControlGeoForm.FORM_NAME_POLYLINE);
        List<GeoForm> formPolyline = geoFormBox.query()
                .filter(filter)
                .build().find();
        if (formPolyline.size() == 0) {
            return false;
        }
        else if(formPolyline.size() > 1) {
            geoFormBox.remove(formPolyline);
            return false;
        }
        else {
            return true;
        }
    }

    // Save and update geoForm
    public boolean save(GeoForm geoForm) {
        if (geoFormBox == null) {
            return false;
        }
        // The date is set on the caller's object before put, so it changes even when put does not
        // return a positive id.
        geoForm.setFormUpdated(new Date());
        if (geoFormBox.put(geoForm) > 0) {
            return true;
        }
        return false;
    }
}
