/*
 * Shows live measurements of a geometry being edited in an expandable info panel and keeps an
 * optional segment overlay in step with it. A caller sets the reference geometry with
 * setGeometryOld, may wire the segment toggle button and layer, then passes each edited shape to
 * updateGeometry. Readouts are computed only while the panel is expanded and only when the
 * reference and edited geometries are both points, both lines or both polygons. Expanding the
 * panel recomputes from the last edited geometry. Positions are read as EPSG3857 map coordinates
 * and turned into LatLng values for the length, perimeter and area helpers.
 */
package com.vn.solnotro.vtools.Utility.Controllers;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.vn.solnotro.vtools.Layer.Segment.SegmentVectorLayerCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolygon;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolyline;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.ArrayList;
import java.util.Locale;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.locationtech.jts.algorithm.Angle;
import org.locationtech.jts.geom.Coordinate;

public class EditableController {
    private final Context context;
    private final ExpandableLayout expandLayout;
    private final AppCompatImageView imgInfo;
    private final IconicsDrawable icLabelOn;
    private final IconicsDrawable icLabelOff;
    private final IconicsDrawable icSegOn;
    private final IconicsDrawable icSegOff;
    private final AppCompatTextView txtInfo_1;
    private final AppCompatTextView txtInfo_2;

    private final GeoUtility global;
    private final Projection projectionBase = new EPSG3857();

    /**
     * Reference geometry from setGeometryOld; its type decides which readout branch runs, and
     * nothing is computed while it is null.
     */
    private Geometry geometryOld;
    /**
     * Latest geometry given to updateGeometry; the posted readout task and the toggle click
     * handler read this field when they run, not the value at the time of the call.
     */
    private Geometry geometryNew;
    private AppCompatImageView imgSegmentToggle;
    private SegmentVectorLayerCustom segmentVectorLayer;
    /**
     * Whether segments are currently drawn; it starts false, so no segments appear until
     * setImageSegmentToggle is called with true.
     */
    private boolean isShownSegment;
    /**
     * Keeps the flag given to setImageSegmentToggle so updateGeometry can tell whether the toggle
     * button may be shown at all.
     */
    private boolean isSegmentToggleEnabled;


    public EditableController(ExpandableLayout expandLayout, AppCompatImageView imgInfo) {
        this.expandLayout = expandLayout;
        this.imgInfo = imgInfo;
        this.context = this.expandLayout.getContext();
        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(this.context);
        this.icLabelOn = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_label_outline);
        this.icLabelOff = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_label_off_outline);
        this.icSegOn = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_link);
        this.icSegOff = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_link_off);
        // The info icon is swapped on each collapse and expand: the label glyph while collapsed,
        // the label-off glyph while open.
        this.imgInfo.setImageDrawable(this.icLabelOff);
        this.imgInfo.setOnClickListener(view -> this.expandLayout.toggle(true));
        TooltipCompat.setTooltipText(this.imgInfo, this.context.getString(R.string.tooltip_info));

        // Only the fully collapsed and fully expanded states act; on expansion the readout is
        // rebuilt, because updateGeometry skips the calculation while the panel is closed.
        this.expandLayout.setOnExpansionUpdateListener((expansionFraction, state) -> {
            if (state == ExpandableLayout.State.COLLAPSED) {
                this.imgInfo.setImageDrawable(this.icLabelOn);
            } else if (state == ExpandableLayout.State.EXPANDED) {
                this.imgInfo.setImageDrawable(this.icLabelOff);
                updateGeometry(this.geometryNew);
            }
        });
        // Both text views are looked up inside the expandable panel, so its layout must contain
        // these ids.
        this.txtInfo_1 = expandLayout.findViewById(R.id.txtEditableInfo_1);
        this.txtInfo_2 = expandLayout.findViewById(R.id.txtEditableInfo_2);
        this.global = new GeoUtility();
        this.global.getFontsUtil().applyTypefaceRobotoCondensedBold(expandLayout);
    }

    /**
     * Converts each map position, in order, to a LatLng with the given projection; an empty vector
     * gives an empty list.
     */
    private ArrayList<LatLng> mapPosVectorToLatLngs(MapPosVector mapPoses, Projection projection) {
        ArrayList<LatLng> latLngs = new ArrayList<>();
        for (int i = 0; i < mapPoses.size(); i++) {
            latLngs.add(new LatLng(projection, mapPoses.get(i)));
        }
        return latLngs;
    }

    /**
     * The edited geometry starts equal to the reference; for two equal points that shows a
     * distance of zero and, since atan2(0, 0) is 0, an azimuth of 90.00°.
     */
    public void setGeometryOld(Geometry geometryOld) {
        this.geometryOld = geometryOld;
        this.updateGeometry(this.geometryOld);
    }

    /**
     * When enabled, segments start shown and each tap flips them: hiding clears the layer, showing
     * redraws from the current edited geometry if it is a line or polygon. When disabled the
     * button is hidden and no listener is set.
     */
    public void setImageSegmentToggle(AppCompatImageView imgSegmentToggle, boolean isShownSegment) {
        this.imgSegmentToggle = imgSegmentToggle;
        this.isSegmentToggleEnabled = isShownSegment;
        if (isShownSegment) {
            this.isShownSegment = true;
            this.imgSegmentToggle.setImageDrawable(this.icSegOff);
            this.imgSegmentToggle.setOnClickListener(view -> {
                if (this.isShownSegment) {
                    this.isShownSegment = false;
                    this.imgSegmentToggle.setImageDrawable(this.icSegOn);
                    if (segmentVectorLayer != null)
                        this.segmentVectorLayer.clearElementSegments();
                } else {
                    this.isShownSegment = true;
                    this.imgSegmentToggle.setImageDrawable(this.icSegOff);
                    if (this.segmentVectorLayer != null) {
                        if (this.geometryNew instanceof LineGeometry
                                || this.geometryNew instanceof PolygonGeometry) {
                            this.segmentVectorLayer.setGeometry(
                                    this.geometryNew,
                                    false,
                                    false,
                                    false
                            );
                        }
                    }
                }
            });
        } else {
            this.imgSegmentToggle.setVisibility(View.GONE);
        }
    }

    public void setSegmentVectorLayer(SegmentVectorLayerCustom segmentVectorLayer) {
        this.segmentVectorLayer = segmentVectorLayer;
    }

    /**
     * Stores the edited geometry, then posts a readout update if the panel is open and both
     * geometries exist, redraws segments if they are shown, and sets the toggle button's
     * visibility. Mismatched geometry types leave the text as it was.
     */
    public void updateGeometry(Geometry geometryNew) {
        this.geometryNew = geometryNew;
        if (this.expandLayout.isExpanded() && (this.geometryOld != null) && (this.geometryNew != null)) {
            // Runs later through the panel's message queue, on the UI thread.
            this.expandLayout.post(() -> {
                try {
                    if (this.geometryOld instanceof PointGeometry && this.geometryNew instanceof PointGeometry) {
                        try {
                            MapPos Pos1 = ((PointGeometry) this.geometryOld).getPos();
                            MapPos Pos2 = ((PointGeometry) this.geometryNew).getPos();
                            // Angle.angle gives the direction from Pos1 to Pos2 counterclockwise
                            // from +x in (-180°, 180°]; 90 minus it is a clockwise bearing from
                            // +y, and adding 360 then subtracting once above 360 keeps it in (0,
                            // 360]. Example: due east gives 0° → 450 → 90; due north gives 90° →
                            // 360, which stays 360. The bearing uses the projected x/y values.
                            double angle = 90 - Angle.toDegrees(Angle.angle(new Coordinate(Pos1.getX(), Pos1.getY()), new Coordinate(Pos2.getX(), Pos2.getY()))) + 360;
                            if (angle > 360) {
                                angle = angle - 360;
                            }
                            // Distance is the length of the two-point polyline between the
                            // converted positions.
                            double distance = new ComputerPolyline(new LatLng(this.projectionBase, Pos1), new LatLng(this.projectionBase, Pos2)).getLength();
                            this.txtInfo_1.setText(this.context.getString(R.string.geo_editing_distance, this.global.formatDistanceUnit(distance)));
                            this.txtInfo_2.setText(this.context.getString(R.string.geo_editing_azimuth, String.format(Locale.ENGLISH, "%.02f", angle) + "°"));
                            // The point readout uses both lines, so the second may need showing
                            // again after a line readout hid it.
                            if (this.txtInfo_2.getVisibility() != View.VISIBLE)
                                this.txtInfo_2.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            this.txtInfo_1.setText(this.context.getString(R.string.geo_editing_distance, "!!!"));
                            this.txtInfo_2.setText(this.context.getString(R.string.geo_editing_azimuth, "!!!"));
                        }
                    } else if (this.geometryOld instanceof LineGeometry && this.geometryNew instanceof LineGeometry) {
                        MapPosVector mapPoses = ((LineGeometry) this.geometryNew).getPoses();
                        // Fewer than two vertices has no length, so zero is formatted instead.
                        if (mapPoses.size() > 1) {
                            ArrayList<LatLng> latLngs = this.mapPosVectorToLatLngs(mapPoses, this.projectionBase);
                            if (latLngs.size() > 1) {
                                double length = new ComputerPolyline(latLngs).getLength();
                                this.txtInfo_1.setText(this.context.getString(R.string.geo_editing_length, this.global.formatDistanceUnit(length)));
                            } else {
                                this.txtInfo_1.setText(this.context.getString(R.string.geo_editing_length, this.global.formatDistanceUnit(0f)));
                            }
                        } else {
                            this.txtInfo_1.setText(this.context.getString(R.string.geo_editing_length, this.global.formatDistanceUnit(0f)));
                        }
                        // Lines have only a length, so the second line is hidden.
                        if (this.txtInfo_2.getVisibility() != View.GONE)
                            this.txtInfo_2.setVisibility(View.GONE);
                    } else if (this.geometryOld instanceof PolygonGeometry && this.geometryNew instanceof PolygonGeometry) {
                        MapPosVector mapPoses = ((PolygonGeometry) this.geometryNew).getPoses();
                        // A ring needs at least three vertices; fewer are shown as zero perimeter
                        // and area.
                        if (mapPoses.size() > 2) {
                            mapPoses.add(new MapPos(mapPoses.get(0).getX(), mapPoses.get(0).getY()));     // -> Add point to close polygon
                            ArrayList<LatLng> latLngs = this.mapPosVectorToLatLngs(mapPoses, this.projectionBase);
                            if (latLngs.size() > 3) {
                                // Perimeter and area come from the closed list, e.g. a triangle
                                // given as its 3 vertices plus the repeated first one.
                                ComputerPolygon polygon = new ComputerPolygon(latLngs);
                                double perimeter = polygon.getPerimeter();
                                this.txtInfo_1.setText(this.context.getString(R.string.geo_editing_perimeter, this.global.formatDistanceUnit(perimeter)));
                                double area = polygon.getArea();
                                this.txtInfo_2.setText(this.context.getString(R.string.geo_editing_area, this.global.formatArea(area)));
                            } else {
                                this.txtInfo_1.setText(this.context.getString(R.string.geo_editing_perimeter, this.global.formatDistanceUnit(0f)));
                                this.txtInfo_2.setText(this.context.getString(R.string.geo_editing_area, this.global.formatArea(0f)));
                            }
                        } else {
                            this.txtInfo_1.setText(this.context.getString(R.string.geo_editing_perimeter, this.global.formatDistanceUnit(0f)));
                            this.txtInfo_2.setText(this.context.getString(R.string.geo_editing_area, this.global.formatArea(0f)));
                        }
                        if (this.txtInfo_2.getVisibility() != View.VISIBLE)
                            this.txtInfo_2.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    this.txtInfo_1.setText(this.context.getString(R.string.geo_editing_perimeter, "!!!"));
                    this.txtInfo_2.setText(this.context.getString(R.string.geo_editing_area, "!!!"));
                }
            });
        }
        // Segments are redrawn on every update, even while the panel is collapsed, and only for
        // lines and polygons; a point leaves the layer unchanged.
        if (this.isShownSegment && (this.segmentVectorLayer != null)) {
            if (this.geometryNew instanceof LineGeometry
                    || this.geometryNew instanceof PolygonGeometry) {
                this.segmentVectorLayer.setGeometry(
                        this.geometryNew,
                        false,
                        false,
                        false
                );
            }
        }
        // Toggle visibility is recalculated on every update: shown only for lines and polygons
        // when the toggle was enabled.
        if (this.imgSegmentToggle != null) {
            if (this.isSegmentToggleEnabled
                    && ((this.geometryNew instanceof LineGeometry) || (this.geometryNew instanceof PolygonGeometry))) {
                this.imgSegmentToggle.setVisibility(View.VISIBLE);
            } else {
                this.imgSegmentToggle.setVisibility(View.GONE);
            }

        }
    }
}
