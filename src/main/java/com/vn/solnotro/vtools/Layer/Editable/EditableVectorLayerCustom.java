/*
 * Holds one vector element at a time for interactive editing: setElement puts it and a hidden
 * guide line into the shared data source and selects it, addMapPos moves or grows it tap by tap,
 * and undoElement and redoElement swap whole geometries between two stacks. Each edit made through
 * pushStackUndo saves the prior geometry and empties the redo stack, and addMapPos, undoElement
 * and redoElement pass the resulting geometry to the caller's EditableController. saveElement
 * writes an element carrying popup metadata back over its stored record and reloads that layer, or
 * hands a new polyline or polygon to the input screen through the event bus. clearElement, also
 * reached from the discard dialog, empties both stacks and the data source.
 */
package com.vn.solnotro.vtools.Layer.Editable;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.Variant;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.graphics.Color;
import com.carto.layers.EditableVectorLayer;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.vn.solnotro.vtools.Activity_Input;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoForm;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoForm;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Layer.Point.PointVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polygon.PolygonVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.Polyline.PolylineVectorLayerCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Controllers.EditableController;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.Message.GeoInputBus;
import com.vn.solnotro.vtools.Utility.task.LabelLayerTask;
import com.vn.solnotro.vtools.Utility.task.VisibleLayerLoadTask;

import es.dmoral.toasty.Toasty;

import java.util.Stack;

import org.greenrobot.eventbus.EventBus;

/**
 * Editing layer over an EditableDataSourceCustom; the element being edited is the layer's own
 * selected vector element, so every editing method reads getSelectedVectorElement instead of
 * keeping a field.
 */
public class EditableVectorLayerCustom extends EditableVectorLayer {
    /**
     * Holds both the edited element and the guide line from setElement; its context is used for
     * dialogs, toasts and launching activities.
     */
    private final EditableDataSourceCustom editableDataSource;
    /**
     * Earlier geometries of the selected element, newest on top; filled by pushStackUndo and
     * redoElement, drained by undoElement.
     */
    private final Stack<Geometry> geometryStackUndo;
    /**
     * Undone geometries available to redo; any new edit through pushStackUndo empties it, so redo
     * only follows a run of undos.
     */
    private final Stack<Geometry> geometryStackRedo;
    /**
     * Serialises geometries to GeoJSON text for storage in saveElement.
     */
    private final GeoJSONGeometryWriter geometryWriter;
    /**
     * Hidden two-point guide line created by setElement; null until then, so drawLineTemp does
     * nothing before an element is set.
     */
    private Line lineTemp;
    /**
     * Fixed start of the guide line, set from outside through setOldPointPos.
     */
    private MapPos oldPointPos;

    /**
     * Keeps a typed reference to the data source so its getContext() is reachable, and starts with
     * empty histories.
     */
    public EditableVectorLayerCustom(EditableDataSourceCustom dataSource) {
        super(dataSource);
        editableDataSource = dataSource;
        geometryStackUndo = new Stack<>();
        geometryStackRedo = new Stack<>();
        geometryWriter = new GeoJSONGeometryWriter();
        // Tells the writer which projection the element coordinates are in, so writeGeometry can
        // convert them from the map's projected units.
        geometryWriter.setSourceProjection(dataSource.getProjection());
    }

    /**
     * Adds a tap position to the selected element, which must already be set through setElement
     * since its geometry is read before any check. The prior geometry is pushed for undo before
     * anything changes. A marker simply moves to the tap. For lines and polygons the first tap is
     * stored twice so the shape has two vertices at once; taps A, B, C give [A, A], then [A, B],
     * then [A, B, C].
     */
    public void addMapPos(MapPos mapPos, EditableController editableController) {
        Geometry geometry = getSelectedVectorElement().getGeometry();
        pushStackUndo(geometry);
        VectorElement vectorElement = getSelectedVectorElement();
        if (vectorElement instanceof Marker) {
            ((Marker) vectorElement).setPos(mapPos);
        } else if (vectorElement instanceof Line) {
            Line polyline = (Line) vectorElement;
            MapPosVector mapPosVector = polyline.getPoses();
            if (mapPosVector.size() == 0) {
                mapPosVector.add(mapPos);
                mapPosVector.add(mapPos);
            } else if (mapPosVector.size() == 2) {
                MapPos temp1 = mapPosVector.get(0);
                MapPos temp2 = mapPosVector.get(1);
                // Two equal vertices mean only the first tap exists, so the placeholder copy is
                // replaced instead of appended; tapping A again on [A, A] leaves [A, A].
                if (temp1.getX() - temp2.getX() == 0 && temp1.getY() - temp2.getY() == 0) {
                    mapPosVector.set(1, mapPos);
                } else {
                    mapPosVector.add(mapPos);
                }
            } else {
                mapPosVector.add(mapPos);
            }
            polyline.setPoses(mapPosVector);
        } else if (vectorElement instanceof Polygon) {
            Polygon polygon = (Polygon) vectorElement;
            // Same vertex rules as the line branch.
            MapPosVector mapPosVector = polygon.getPoses();
            if (mapPosVector.size() == 0) {
                mapPosVector.add(mapPos);
                mapPosVector.add(mapPos);
            } else if (mapPosVector.size() == 2) {
                MapPos temp1 = mapPosVector.get(0);
                MapPos temp2 = mapPosVector.get(1);
                if (temp1.getX() - temp2.getX() == 0 && temp1.getY() - temp2.getY() == 0) {
                    mapPosVector.set(1, mapPos);
                } else {
                    mapPosVector.add(mapPos);
                }
            } else {
                mapPosVector.add(mapPos);
            }
            polygon.setPoses(mapPosVector);
        }
        // Hands the edited geometry to the controller; undoElement and redoElement end the same
        // way.
        editableController.updateGeometry(getSelectedVectorElement().getGeometry());
    }

    /**
     * Drops both histories and empties the data source, which removes the guide line as well as
     * the element, then clears the selection.
     */
    public void clearElement() {
        geometryStackUndo.clear();
        geometryStackRedo.clear();
        editableDataSource.clear();
        setSelectedVectorElement(null);
    }

    public void discardElement() {
        // Confirmation view whose checkbox must be ticked before the discard takes effect.
        View view = View.inflate(editableDataSource.getContext(), R.layout.item_dialog_confirm, null);
        AppCompatCheckBox chbConfirm = view.findViewById(R.id.chbConfirm);
        chbConfirm.setText(R.string.geo_editing_discard_confirm);
        GeoUtility geoUtility = new GeoUtility();
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        MsDialogCustom msDialogCustom = new MsDialogCustom();
        msDialogCustom.MsBuilder(editableDataSource.getContext(),
                R.string.confirm_title,
                R.string.geo_editing_discard_msg,
                R.color.alert_warning,
                true,
                false,
                view
        ).setNegativeText(R.string.btn_cancel).onNegative(dialog1 -> {
            dialog1.dismiss();
            return null;
        }).setPositiveText(R.string.btn_accept).onPositive(dialog1 -> {
            // With the box unticked, accept does nothing and the dialog stays open; only a ticked
            // box dismisses it and clears the element.
            if (chbConfirm.isChecked()) {
                dialog1.dismiss();
                clearElement();
            }
            return null;
        }).show();
    }

    /**
     * Stretches the guide line from oldPointPos to mapPos and shows it the first time. Both
     * setElement, which creates lineTemp, and setOldPointPos must have run; missing either makes
     * the call a no-op.
     */
    public void drawLineTemp(MapPos mapPos) {
        if (lineTemp != null && oldPointPos != null) {
            MapPosVector mapPosVector = new MapPosVector();
            mapPosVector.add(oldPointPos);
            mapPosVector.add(mapPos);
            lineTemp.setPoses(mapPosVector);
            if (!lineTemp.isVisible()) {
                lineTemp.setVisible(true);
            }
        }
    }

    /**
     * Returns null when nothing is selected or a line or polygon has fewer than two vertices.
     * After one tap a line holds [A, A], so the bounds returned then cover a single point.
     */
    public MapBounds getSelectedVectorBounds() {
        MapBounds mapBounds = null;
        VectorElement vectorElement = getSelectedVectorElement();
        if (vectorElement == null) {
            return null;
        }
        if (vectorElement instanceof Line) {
            MapPosVector mapPosVector = ((Line) vectorElement).getPoses();
            if (mapPosVector.size() < 2) {
                return null;
            } else {
                mapBounds = vectorElement.getBounds();
            }
        } else if (vectorElement instanceof Polygon) {
            MapPosVector mapPosVector = ((Polygon) vectorElement).getPoses();
            if (mapPosVector.size() < 2) {
                return null;
            } else {
                mapBounds = vectorElement.getBounds();
            }
        } else {
            // Markers, and any other element type, report their bounds without a vertex check.
            mapBounds = vectorElement.getBounds();
        }
        return mapBounds;
    }

    /**
     * Records a geometry to undo back to. Clearing redo means a fresh edit after some undos
     * discards the undone steps, keeping the two stacks one linear history.
     */
    public void pushStackUndo(Geometry geometry) {
        geometryStackUndo.push(geometry);
        geometryStackRedo.clear();
    }

    /**
     * Reapplies the most recently undone geometry after saving the current one for undo; an empty
     * redo stack makes this a no-op.
     */
    public void redoElement(EditableController editableController) {
        if (!geometryStackRedo.isEmpty()) {
            VectorElement vectorElement = getSelectedVectorElement();
            // push current geometry into stackUndo
            geometryStackUndo.push(vectorElement.getGeometry());
            // pop the next geometry from stackRedo
            Geometry geometry = geometryStackRedo.pop();
            // The popped geometry is applied only when its type matches the element; for a marker
            // the guide line is also redrawn to end at the restored point.
            if (vectorElement instanceof Marker && geometry instanceof PointGeometry) {
                ((Marker) vectorElement).setGeometry(geometry);
                drawLineTemp(((PointGeometry) geometry).getPos());
            } else if (vectorElement instanceof Line && geometry instanceof LineGeometry) {
                ((Line) vectorElement).setGeometry((LineGeometry) geometry);
            } else if (vectorElement instanceof Polygon && geometry instanceof PolygonGeometry) {
                ((Polygon) vectorElement).setGeometry((PolygonGeometry) geometry);
            }
            editableController.updateGeometry(getSelectedVectorElement().getGeometry());
        }
    }

    /**
     * An element with popup metadata is an existing record and is updated by id; otherwise a new
     * polyline or polygon is checked, paired with its form and sent to the input screen. A marker
     * without that metadata, or a record whose type code and element class disagree, matches no
     * branch, so nothing is saved and the element stays selected.
     */
    public void saveElement(MapViewCustom mapViewCustom,
                            PointVectorLayerCustom pointLayer,
                            PolylineVectorLayerCustom polylineLayer,
                            PolygonVectorLayerCustom polygonLayer,
                            EventBus eventBus
    ) {
        VectorElement vectorElement = getSelectedVectorElement();
        if (vectorElement.containsMetaDataKey("KEY_POPUP_METADATA")) {
            Variant popupMetaData = vectorElement.getMetaDataElement("KEY_POPUP_METADATA");
            // Type code and record id come from the popup metadata object; they choose the
            // controller and the row to load.
            long object_type = popupMetaData.getObjectElement("KEY_PROPERTIES_OBJECT_TYPE").getLong();
            long object_gid = popupMetaData.getObjectElement("KEY_PROPERTIES_OBJECT_GID").getLong();
            // object type: 3 = point, 4 = polyline, 5 = polygon
            if (object_type == 3L && vectorElement instanceof Marker) {
                ControlGeoPoint controlGeoPoint = new ControlGeoPoint();
                // Loads the stored point by id and replaces only its point data here with the
                // GeoJSON of the edited marker.
                GeoPoint geoPoint = controlGeoPoint.getById(object_gid);
                geoPoint.setPoint_data(geometryWriter.writeGeometry(vectorElement.getGeometry()));
                // A null result from save is treated as failure and reported with an error toast.
                if (controlGeoPoint.save(geoPoint) != null) {
                    // Load data
                    mapViewCustom.getMapManager().zoomToGeometry(geoPoint.getPoint_data());

                    // load and reload layer
                    VisibleLayerLoadTask visibleLayerLoadTask = new VisibleLayerLoadTask();
                    // After a successful save the map zooms to the new geometry and only the point
                    // layer is handed to the reload task.
                    visibleLayerLoadTask.createProgressDialog(mapViewCustom.getContext());
                    visibleLayerLoadTask.setPointLayer(pointLayer);
                    // The five label flags delivered to this listener are copied onto a new
                    // LabelLayerTask, which is then started on the thread pool.
                    visibleLayerLoadTask.setListener((isShowPointLabel, isShowPointLabel1, isShowPolylineLabel, isShowPolygonLabel, isShowTracklogLabel) -> {
                        LabelLayerTask labelLayerTask = new LabelLayerTask(mapViewCustom);
                        labelLayerTask.initProgress(mapViewCustom.getContext());
                        labelLayerTask.setWaypointLabelEnabled(isShowPointLabel);
                        labelLayerTask.setPointLabelEnabled(isShowPointLabel1);
                        labelLayerTask.setPolylineLabelEnabled(isShowPolylineLabel);
                        labelLayerTask.setPolygonLabelEnabled(isShowPolygonLabel);
                        labelLayerTask.setTracklogLabelEnabled(isShowTracklogLabel);
                        labelLayerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    });
                    // Runs on the thread pool executor rather than AsyncTask's default serial
                    // executor.
                    visibleLayerLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toasty.error(editableDataSource.getContext(),
                                    editableDataSource.getContext().getString(R.string.gs_msg_update_error),
                                    Toast.LENGTH_LONG)
                            .show();
                }
                // Editing ends whether or not the save succeeded.
                clearElement();
            } else if (object_type == 4L && vectorElement instanceof Line) {
                // Same update flow as for points, using the polyline controller and the polyline
                // layer.
                ControlGeoPolyline controlGeoPolyline = new ControlGeoPolyline();
                GeoPolyline geoPolyline = controlGeoPolyline.getById(object_gid);
                geoPolyline.setPolyline_data(geometryWriter.writeGeometry(vectorElement.getGeometry()));
                if (controlGeoPolyline.save(geoPolyline) != null) {
                    // Load data
                    mapViewCustom.getMapManager().zoomToGeometry(geoPolyline.getPolyline_data());

                    VisibleLayerLoadTask visibleLayerLoadTask = new VisibleLayerLoadTask();
                    visibleLayerLoadTask.createProgressDialog(mapViewCustom.getContext());
                    visibleLayerLoadTask.setPolylineLayer(polylineLayer);
                    visibleLayerLoadTask.setListener((isShowPointLabel, isShowPointLabel1, isShowPolylineLabel, isShowPolygonLabel, isShowTracklogLabel) -> {
                        LabelLayerTask labelLayerTask = new LabelLayerTask(mapViewCustom);
                        labelLayerTask.initProgress(mapViewCustom.getContext());
                        labelLayerTask.setWaypointLabelEnabled(isShowPointLabel);
                        labelLayerTask.setPointLabelEnabled(isShowPointLabel1);
                        labelLayerTask.setPolylineLabelEnabled(isShowPolylineLabel);
                        labelLayerTask.setPolygonLabelEnabled(isShowPolygonLabel);
                        labelLayerTask.setTracklogLabelEnabled(isShowTracklogLabel);
                        labelLayerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    });
                    visibleLayerLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toasty.error(editableDataSource.getContext(),
                                    editableDataSource.getContext().getString(R.string.gs_msg_update_error),
                                    Toast.LENGTH_LONG)
                            .show();
                }
                clearElement();
            } else if (object_type == 5L && vectorElement instanceof Polygon) {
                // Same update flow again for polygons with the polygon layer.
                ControlGeoPolygon controlGeoPolygon = new ControlGeoPolygon();
                GeoPolygon geoPolygon = controlGeoPolygon.getById(object_gid);
                geoPolygon.setPolygon_data(geometryWriter.writeGeometry(vectorElement.getGeometry()));
                if (controlGeoPolygon.save(geoPolygon) != null) {
                    // Load data
                    mapViewCustom.getMapManager().zoomToGeometry(geoPolygon.getPolygon_data());

                    VisibleLayerLoadTask visibleLayerLoadTask = new VisibleLayerLoadTask();
                    visibleLayerLoadTask.createProgressDialog(mapViewCustom.getContext());
                    visibleLayerLoadTask.setPolygonLayer(polygonLayer);
                    visibleLayerLoadTask.setListener((isShowPointLabel, isShowPointLabel1, isShowPolylineLabel, isShowPolygonLabel, isShowTracklogLabel) -> {
                        LabelLayerTask labelLayerTask = new LabelLayerTask(mapViewCustom);
                        labelLayerTask.initProgress(mapViewCustom.getContext());
                        labelLayerTask.setWaypointLabelEnabled(isShowPointLabel);
                        labelLayerTask.setPointLabelEnabled(isShowPointLabel1);
                        labelLayerTask.setPolylineLabelEnabled(isShowPolylineLabel);
                        labelLayerTask.setPolygonLabelEnabled(isShowPolygonLabel);
                        labelLayerTask.setTracklogLabelEnabled(isShowTracklogLabel);
                        labelLayerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    });
                    visibleLayerLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toasty.error(editableDataSource.getContext(),
                                    editableDataSource.getContext().getString(R.string.gs_msg_update_error),
                                    Toast.LENGTH_LONG)
                            .show();
                }
                clearElement();
            }
        } else {
            // Without popup metadata the element is new and needs a form before it can be stored.
            ControlGeoForm controlGeoForm = new ControlGeoForm();
            if (vectorElement instanceof Line) {
                // Returns without clearing, so the user can keep adding vertices. After one tap
                // the line holds that tap twice, which is refused like a single vertex.
                MapPosVector linePoses = ((Line) vectorElement).getPoses();
                if (linePoses.size() < 2 || (linePoses.size() == 2 && linePoses.get(0).getX() == linePoses.get(1).getX() && linePoses.get(0).getY() == linePoses.get(1).getY())) {
                    Toasty.warning(editableDataSource.getContext(),
                                    editableDataSource.getContext().getString(R.string.geo_editing_save_polyline_warning),
                                    Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // Without a polyline form the geometry cannot be handed on, so an error toast is
                // shown instead.
                GeoForm geoForm = controlGeoForm.getFormPolyline();
                if (geoForm != null) {
                    GeoPolyline geoPolyline = new GeoPolyline();
                    geoPolyline.setPolyline_data(geometryWriter.writeGeometry(vectorElement.getGeometry()));
                    geoPolyline.setPolyline_form(geoForm.getFormData());
                    // EventBus keeps a sticky event for subscribers that register afterwards, so
                    // the geometry stays available once Activity_Input has started.
                    eventBus.postSticky(new GeoInputBus(geoPolyline));
                    Intent intent = new Intent(editableDataSource.getContext(), Activity_Input.class);
                    editableDataSource.getContext().startActivity(intent);
                } else {
                    Toasty.error(editableDataSource.getContext(),
                                    editableDataSource.getContext().getString(R.string.form_init_error),
                                    Toast.LENGTH_LONG)
                            .show();
                }
                // Reached after either outcome, so a missing form also discards the drawn line.
                clearElement();
            } else if (vectorElement instanceof Polygon) {
                // A polygon needs three vertices; two taps give [A, B] and are refused, leaving
                // the element selected for more taps.
                if (((Polygon) vectorElement).getPoses().size() < 3) {
                    Toasty.warning(editableDataSource.getContext(),
                                    editableDataSource.getContext().getString(R.string.geo_editing_save_polygon_warning),
                                    Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                GeoForm geoForm = controlGeoForm.getFormPolygon();
                if (geoForm != null) {
                    GeoPolygon geoPolygon = new GeoPolygon();
                    geoPolygon.setPolygon_data(geometryWriter.writeGeometry(vectorElement.getGeometry()));
                    geoPolygon.setPolygon_form(geoForm.getFormData());
                    // Posted sticky for the same reason as the polyline.
                    eventBus.postSticky(new GeoInputBus(geoPolygon));
                    Intent intent = new Intent(editableDataSource.getContext(), Activity_Input.class);
                    editableDataSource.getContext().startActivity(intent);
                } else {
                    Toasty.error(editableDataSource.getContext(),
                                    editableDataSource.getContext().getString(R.string.form_init_error),
                                    Toast.LENGTH_LONG)
                            .show();
                }
                // As with lines, the drawn shape is cleared even when no form was found.
                clearElement();
            }
        }
    }

    /**
     * Starts editing an element: all history and earlier content are dropped, the element is added
     * and selected, and a fresh hidden guide line is added after it to the same source.
     */
    public void setElement(VectorElement vectorElement) {
        geometryStackUndo.clear();
        geometryStackRedo.clear();
        editableDataSource.clear();
        // Deselecting before the add leaves no selection while the source is empty.
        setSelectedVectorElement(null);
        editableDataSource.add(vectorElement);
        setSelectedVectorElement(vectorElement);
        // create line temp
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        // Guide line style: width 2, round joins, colour from red, green, blue and alpha
        // components.
        lineStyleBuilder.setWidth(2f);
        lineStyleBuilder.setColor(new Color((short) 100, (short) 255, (short) 128, (short) 222));
        lineStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        lineStyleBuilder.setStretchFactor(2);
        lineTemp = new Line(new MapPosVector(), lineStyleBuilder.buildStyle());
        // Kept hidden until drawLineTemp has both ends to draw.
        lineTemp.setVisible(false);
        editableDataSource.add(lineTemp);
    }

    /**
     * Sets the fixed start used by drawLineTemp.
     */
    public void setOldPointPos(MapPos mapPos) {
        oldPointPos = mapPos;
    }

    /**
     * Mirror of redoElement: the current geometry goes to the redo stack and the newest undo entry
     * is applied, with the same type matching and marker guide-line redraw. An empty undo stack
     * makes this a no-op.
     */
    public void undoElement(EditableController editableController) {
        if (!geometryStackUndo.isEmpty()) {
            VectorElement vectorElement = getSelectedVectorElement();
            // push current geometry into stackRedo
            geometryStackRedo.push(vectorElement.getGeometry());
            // pop the previous geometry from stackUndo
            Geometry geometry = geometryStackUndo.pop();
            if (vectorElement instanceof Marker && geometry instanceof PointGeometry) {
                ((Marker) vectorElement).setGeometry(geometry);
                drawLineTemp(((PointGeometry) geometry).getPos());
            } else if (vectorElement instanceof Line && geometry instanceof LineGeometry) {
                ((Line) vectorElement).setGeometry((LineGeometry) geometry);
            } else if (vectorElement instanceof Polygon && geometry instanceof PolygonGeometry) {
                ((Polygon) vectorElement).setGeometry((PolygonGeometry) geometry);
            }
            editableController.updateGeometry(getSelectedVectorElement().getGeometry());
        }
    }
}
