/*
 * Shows the live length of a line, or the perimeter and area of a polygon, being measured in an
 * expandable info panel, and keeps an optional segment overlay in step with it. setGeometryOld
 * sets the reference shape and runs a first update; each later shape goes through updateGeometry,
 * which computes readouts only while the panel is expanded and only when reference and current
 * shapes are both lines or both polygons. Expanding the panel recomputes from the last shape. Once
 * wired, the segment toggle button flips a shared flag that updateGeometry checks before redrawing
 * segments.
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

import net.cachapa.expandablelayout.ExpandableLayout;

public class MeasureController {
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
     * Reference shape; its type must match the current shape's for any readout to appear.
     */
    private Geometry geometryOld;
    /**
     * Current shape; read when the posted task or a toggle tap runs, so it may be newer than the
     * shape passed to the call that posted the task.
     */
    private Geometry geometryNew;
    private AppCompatImageView imgSegmentToggle;
    private SegmentVectorLayerCustom segmentVectorLayer;
    /**
     * True while segments are drawn; stays false unless setImageSegmentToggle is given true.
     */
    private boolean isShownSegment;

    public MeasureController(ExpandableLayout expandLayout, AppCompatImageView imgInfo) {
        this.expandLayout = expandLayout;
        this.imgInfo = imgInfo;
        this.context = this.expandLayout.getContext();
        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(this.context);
        this.icLabelOn = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_label_outline);
        this.icLabelOff = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_label_off_outline);
        this.icSegOn = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_link);
        this.icSegOff = icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_link_off);
        this.imgInfo.setImageDrawable(this.icLabelOff);
        this.imgInfo.setOnClickListener(view -> this.expandLayout.toggle(true));
        TooltipCompat.setTooltipText(this.imgInfo, this.context.getString(R.string.tooltip_info));

        // Intermediate animation states are ignored; on full expansion the readout is rebuilt from
        // the current shape, since updates made while collapsed skip the calculation.
        this.expandLayout.setOnExpansionUpdateListener((expansionFraction, state) -> {
            if (state == ExpandableLayout.State.COLLAPSED) {
                this.imgInfo.setImageDrawable(this.icLabelOn);
            } else if (state == ExpandableLayout.State.EXPANDED) {
                this.imgInfo.setImageDrawable(this.icLabelOff);
                updateGeometry(this.geometryNew);
            }
        });

        // These ids must exist inside the expandable panel's layout.
        this.txtInfo_1 = expandLayout.findViewById(R.id.txtMeasureInfo_1);
        this.txtInfo_2 = expandLayout.findViewById(R.id.txtMeasureInfo_2);
        this.global = new GeoUtility();
        this.global.getFontsUtil().applyTypefaceRobotoCondensedBold(expandLayout);
    }

    /**
     * One LatLng per map position, same order, converted with the given projection; empty input
     * yields an empty list.
     */
    private ArrayList<LatLng> mapPosVectorToLatLngs(MapPosVector mapPoses, Projection projection) {
        ArrayList<LatLng> latLngs = new ArrayList<>();
        for (int i = 0; i < mapPoses.size(); i++) {
            latLngs.add(new LatLng(projection, mapPoses.get(i)));
        }
        return latLngs;
    }

    /**
     * The current shape starts as the reference itself, so a line shows its own length right away
     * when the panel is open.
     */
    public void setGeometryOld(Geometry geometryOld) {
        this.geometryOld = geometryOld;
        this.updateGeometry(this.geometryOld);
    }

    /**
     * With true, segments start visible with the link-off icon and each tap toggles them, clearing
     * the layer or redrawing it from the current line or polygon. With false the button is hidden;
     * nothing here or in updateGeometry shows it again.
     */
    public void setImageSegmentToggle(AppCompatImageView imgSegmentToggle, boolean isShownSegment) {
        this.imgSegmentToggle = imgSegmentToggle;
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
     * Saves the shape, posts a readout refresh when the panel is open and both shapes are set,
     * then redraws segments if they are shown. Other type pairs leave the text unchanged.
     */
    public void updateGeometry(Geometry geometryNew) {
        this.geometryNew = geometryNew;
        if (this.expandLayout.isExpanded() && (this.geometryOld != null) && (this.geometryNew != null)) {
            // Deferred to the panel's message queue, so text is set on the UI thread after this
            // call returns.
            this.expandLayout.post(() -> {
                try {
                    if (this.geometryOld instanceof LineGeometry && this.geometryNew instanceof LineGeometry) {
                        MapPosVector mapPoses = ((LineGeometry) this.geometryNew).getPoses();
                        // A line needs two vertices for a length; with fewer, zero is shown.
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
                        // Only a length applies to lines, so the second text line is hidden.
                        if (this.txtInfo_2.getVisibility() != View.GONE)
                            this.txtInfo_2.setVisibility(View.GONE);
                    } else if (this.geometryOld instanceof PolygonGeometry && this.geometryNew instanceof PolygonGeometry) {
                        MapPosVector mapPoses = ((PolygonGeometry) this.geometryNew).getPoses();
                        // Fewer than three vertices cannot form a ring, so perimeter and area show
                        // zero.
                        if (mapPoses.size() > 2) {
                            mapPoses.add(new MapPos(mapPoses.get(0).getX(), mapPoses.get(0).getY()));     // -> Add point to close polygon
                            ArrayList<LatLng> latLngs = this.mapPosVectorToLatLngs(mapPoses, this.projectionBase);
                            if (latLngs.size() > 3) {
                                // Perimeter and area are computed on the closed vertex list, e.g.
                                // a square as 4 corners plus the first corner again.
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
                        // Polygons need both lines, so the second is shown again if a line readout
                        // hid it.
                        if (this.txtInfo_2.getVisibility() != View.VISIBLE)
                            this.txtInfo_2.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    // Any failure in either branch shows markers in the perimeter and area
                    // strings.
                    this.txtInfo_1.setText(this.context.getString(R.string.geo_editing_perimeter, "!!!"));
                    this.txtInfo_2.setText(this.context.getString(R.string.geo_editing_area, "!!!"));
                }
            });
        }
        // Runs on every update whether or not the panel is expanded; only lines and polygons are
        // sent to the layer.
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
    }
}
