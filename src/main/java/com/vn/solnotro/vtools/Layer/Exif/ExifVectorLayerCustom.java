package com.vn.solnotro.vtools.Layer.Exif;

import com.carto.layers.VectorLayer;
import com.vn.solnotro.vtools.Database.Models.GeoSurvey;
import com.vn.solnotro.vtools.Layer.MapViewCustom;

import java.io.File;

/**
 * A layer that passes the staged marker workflow through to its data source: clear first, then
 * add, then draw to show.
 */
public class ExifVectorLayerCustom extends VectorLayer {
    /** .
     * exif data source
     * */
    private final ExifDataSourceCustom exifDataSourceCustom;

    /** .
     * Contructor
     * @param exifDataSource exif data source
     * */
    public ExifVectorLayerCustom(ExifDataSourceCustom exifDataSource) {
        super(exifDataSource);
        // The same source object is kept typed, so the package-level marker methods can be
        // reached.
        this.exifDataSourceCustom = exifDataSource;
    }

    /** .
     * addMarkerGeotag : them marker geotag
     * @param exifItem dinh dang exif
     * */
    public void addMarkerGeotag(ExifItem exifItem){
        exifDataSourceCustom.addMarkerGeotag(exifItem);
    }

    /** .
     * addMarkerThumbnail : them marker thumbnail
     * @param exifItem dinh dang exif
     * */
    public void addMarkerThumbnail(ExifItem exifItem){
        exifDataSourceCustom.addMarkerThumbnail(exifItem);
    }

    /** .
     * clearMarkerGeotag : xoa marker geotag
     * */
    public void clearMarkerGeotag(){
        // This must be called before the first addMarkerGeotag, because that method needs the
        // vector it creates.
        exifDataSourceCustom.clearMarkerGeotag();
    }

    /** .
     * clearMarkerThumbnail : xoa marker thumbnail
     * */
    public void clearMarkerThumbnail(){
        // This must be called before the first addMarkerThumbnail, because that method needs the
        // vector it creates.
        exifDataSourceCustom.clearMarkerThumbnail();
    }

    /** .
     * countElement : tinh toan so luong phan tu trong data source
     * @return long so luong element trong data source
     * */
    public long countElement(){
        // This counts everything currently in the source, including arrows and survey shapes, but
        // not markers that are staged and not drawn.
        return exifDataSourceCustom.getAll().size();
    }

    /** .
     * drawMarkerGeotag : ve markers geotag len
     * */
    public void drawMarkerGeotag(){
        exifDataSourceCustom.drawMarkerGeotag();
    }

    /** .
     * drawMarkerThumbnail : ve marker thumbnail
     * */
    public void drawMarkerThumbnail(){
        exifDataSourceCustom.drawMarkerThumbnail();
    }

    /** .
     * getMapView
     * @return map view
     * */
    public MapViewCustom getMapView() {
        return exifDataSourceCustom.getMapView();
    }

    /** .
     * removeMarkerGeotag : xoa marker geotag
     * @param fileImage file image
     * */
    public void removeMarkerGeotag(File fileImage){
        exifDataSourceCustom.removeMarkerGeotag(fileImage);
    }

    /** .
     * removeMarkerThumbnail : xoa marker thumbnail
     * @param fileImage file image
     * */
    public void removeMarkerThumbnail(File fileImage){
        exifDataSourceCustom.removeMarkerThumbnail(fileImage);
    }

    /** .
     * setGeoSurveyObject : dat doi tuong geo survey
     * @param geoSurvey  doi tuong geo survey
     * */
    public void setGeoSurveyObject(GeoSurvey geoSurvey){
        // Survey shapes added here are shown at once and are not affected by the clear methods.
        exifDataSourceCustom.setGeoSurveyObject(geoSurvey);
    }

    /** .
     * zoomToMainElement : zoom to main element
     * */
    public void zoomToMainElement(){
        // This has no effect unless the source holds at least two elements.
        exifDataSourceCustom.zoomToMainElement();
    }
}
