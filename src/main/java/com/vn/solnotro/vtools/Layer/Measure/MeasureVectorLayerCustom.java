/*
 * Manages one editable measurement shape (a line or a polygon) kept in MeasureDataSourceCustom,
 * with undo and redo stacks of geometry snapshots. setElement places the shape and selects it, and
 * addMapPos, undo, redo and save all need that selected element. Each addMapPos saves the current
 * geometry to the undo stack, which empties redo, then adds the tapped position and passes the new
 * geometry to the MeasureController. undoElement and redoElement move snapshots between the two
 * stacks. saveElement checks there are enough distinct vertices and asks for confirmation, then
 * posts a sticky GeoInputBus event with the GeoJSON geometry and form data, opens Activity_Input
 * and clears the layer.
 */
package com.vn.solnotro.vtools.Layer.Measure;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.geometry.GeoJSONGeometryWriter;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.layers.EditableVectorLayer;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.vn.solnotro.vtools.Activity_Input;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoForm;
import com.vn.solnotro.vtools.Database.Models.GeoForm;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Controllers.MeasureController;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.Message.GeoInputBus;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import es.dmoral.toasty.Toasty;

import java.util.Stack;

import org.greenrobot.eventbus.EventBus;

public class MeasureVectorLayerCustom extends EditableVectorLayer {

  private final MeasureDataSourceCustom measureDataSource;
  /**
   * Holds the geometry as it was before each edit, with the latest change on top; undoElement pops
   * from here and redoElement pushes back.
   */
  private final Stack<Geometry> geometryStackUndo;
  /**
   * Only undoElement pushes here, and any new edit through pushStackUndo empties it, so redo works
   * only straight after one or more undos.
   */
  private final Stack<Geometry> geometryStackRedo;
  /**
   * The source projection is set so geometries in the data source's projection are converted when
   * they are written out as GeoJSON.
   */
  private final GeoJSONGeometryWriter geometryWriter;

  public MeasureVectorLayerCustom(MeasureDataSourceCustom measureDataSource) {
    super(measureDataSource);
    this.measureDataSource = measureDataSource;
    this.geometryStackUndo = new Stack<>();
    this.geometryStackRedo = new Stack<>();
    this.geometryWriter = new GeoJSONGeometryWriter();
    this.geometryWriter.setSourceProjection(measureDataSource.getProjection());
  }

  /**
   * Nothing is saved until the user accepts. On accept, the element's geometry becomes GeoJSON in
   * a GeoPolygon together with the polygon form's data.
   */
  private void saveToPolygon(final VectorElement element, final GeoForm geoForm, final EventBus eventBus) {
    new MsDialogCustom()
        .MsBuilder(measureDataSource.getContext(), R.string.alert_title, R.string.measure_dialog_save_to_polygon, R.color.alert_primary)
        .setNegativeText(R.string.btn_cancel)
        .setPositiveText(R.string.btn_accept)
        .onPositive(dialog -> {
          dialog.dismiss();
          final GeoPolygon geoPolygon = new GeoPolygon();
          geoPolygon.setPolygon_data(geometryWriter.writeGeometry(element.getGeometry()));
          geoPolygon.setPolygon_form(geoForm.getFormData());
          // Posted sticky because Activity_Input is started only after this call, and EventBus
          // keeps sticky events for subscribers that register later.
          eventBus.postSticky(new GeoInputBus(geoPolygon));
          measureDataSource.getContext().startActivity(new Intent(measureDataSource.getContext(), Activity_Input.class));
          // The GeoJSON string is already in the posted event, so emptying the layer does not
          // change what is passed on.
          clearElement();
          return null;
        })
        .show();
  }

  /**
   * Same flow as saveToPolygon, but it builds a GeoPolyline from the polyline form.
   */
  private void saveToPolyline(final VectorElement element, final GeoForm geoForm, final EventBus eventBus) {
    new MsDialogCustom()
        .MsBuilder(measureDataSource.getContext(), R.string.alert_title, R.string.measure_dialog_save_to_polyline, R.color.alert_primary)
        .setNegativeText(R.string.btn_cancel)
        .setPositiveText(R.string.btn_accept)
        .onPositive(dialog -> {
          dialog.dismiss();
          final GeoPolyline geoPolyline = new GeoPolyline();
          geoPolyline.setPolyline_data(geometryWriter.writeGeometry(element.getGeometry()));
          geoPolyline.setPolyline_form(geoForm.getFormData());
          eventBus.postSticky(new GeoInputBus(geoPolyline));
          measureDataSource.getContext().startActivity(new Intent(measureDataSource.getContext(), Activity_Input.class));
          clearElement();
          return null;
        })
        .show();
  }

  /**
   * Needs a selected element. Example for a line or polygon: tap A on an empty shape gives [A, A],
   * tap B gives [A, B], and tap C gives [A, B, C].
   */
  public void addMapPos(final MapPos mapPos, final MeasureController measureController) {
    // The snapshot is taken before the edit, so undo goes back to the shape without this position;
    // pushing also drops any redo history.
    pushStackUndo(getSelectedVectorElement().getGeometry());
    final VectorElement vectorElement = getSelectedVectorElement();
    if (vectorElement instanceof Line) {
      final Line line = (Line) vectorElement;
      final MapPosVector mapPosVector = line.getPoses();
      // The first tap stores the position twice, so the shape has two points at once, though they
      // are zero length apart.
      if (mapPosVector.size() == 0) {// Clear
        mapPosVector.add(mapPos);
        mapPosVector.add(mapPos);
      } else if (mapPosVector.size() == 2) {// Init
        final MapPos pos0 = mapPosVector.get(0);
        final MapPos pos1 = mapPosVector.get(1);
        // Two equal points mean only the first tap exists, so the copy is replaced, giving [A, B]
        // rather than [A, A, B].
        if (pos0.getX() - pos1.getX() == 0 && pos0.getY() - pos1.getY() == 0) {// Chưa có điểm nào vẽ dc
          mapPosVector.set(1, mapPos);
        } else {// Có điểm vẽ đc
          mapPosVector.add(mapPos);
        }
      } else {
        mapPosVector.add(mapPos);
      }
      // The edited vector is set back on the line so the element takes the new positions.
      line.setPoses(mapPosVector);
    } else if (vectorElement instanceof Polygon) {
      final Polygon polygon = (Polygon) vectorElement;
      final MapPosVector mapPosVector = polygon.getPoses();
      if (mapPosVector.size() == 0) {// Clear
        mapPosVector.add(mapPos);
        mapPosVector.add(mapPos);
      } else if (mapPosVector.size() == 2) {// Init
        final MapPos pos0 = mapPosVector.get(0);
        final MapPos pos1 = mapPosVector.get(1);
        // Same rule as for lines: [A, A] plus B becomes [A, B], and later taps are appended.
        if (pos0.getX() - pos1.getX() == 0 && pos0.getY() - pos1.getY() == 0) {// Chưa có điểm nào vẽ dc
          mapPosVector.set(1, mapPos);
        } else {// Có điểm vẽ đc
          mapPosVector.add(mapPos);
        }
      } else {
        mapPosVector.add(mapPos);
      }
      polygon.setPoses(mapPosVector);
    }
    // Called after every tap, so the controller always works from the updated shape.
    measureController.updateGeometry(getSelectedVectorElement().getGeometry());
  }

  /**
   * Runs after an accepted save and after a confirmed discard. It leaves no selected element, no
   * history and an empty data source.
   */
  public void clearElement() {
    setSelectedVectorElement(null);
    geometryStackUndo.clear();
    geometryStackRedo.clear();
    measureDataSource.clear();
  }

  public void discardElement() {
    // Builds a confirm dialog with a checkbox in its view. Accept clears the layer only when the
    // box is ticked; otherwise the dialog stays open.
    View v = View.inflate(measureDataSource.getContext(), R.layout.item_dialog_confirm, null);
    final AppCompatCheckBox chbConfirm = v.findViewById(R.id.chbConfirm);
    chbConfirm.setText(R.string.measure_discard_confirm);
    new GeoUtility().getFontsUtil().applyTypefaceRobotoCondensedRegular(v);
    new MsDialogCustom()
        .MsBuilder(measureDataSource.getContext(), R.string.confirm_title, R.string.measure_discard_msg, R.color.alert_warning, true, false, v)
        .setNegativeText(R.string.btn_cancel)
        .onNegative(dialog -> {
          dialog.dismiss();
          return null;
        })
        .setPositiveText(R.string.btn_accept)
        .onPositive(dialog -> {
          if (chbConfirm.isChecked()) {
            dialog.dismiss();
            clearElement();
          }
          return null;
        })
        .show();
  }

  /**
   * Returns null when nothing is selected or a line or polygon has fewer than two positions, so
   * callers never get bounds of an empty or one-point shape.
   */
  public MapBounds getSelectedVectorBounds() {
    final VectorElement vectorElement = getSelectedVectorElement();
    if (vectorElement == null) return null;
    if (vectorElement instanceof Line && ((Line) vectorElement).getPoses().size() < 2) return null;
    if (vectorElement instanceof Polygon && ((Polygon) vectorElement).getPoses().size() < 2) return null;
    return vectorElement.getBounds();
  }

  /**
   * Any new edit makes old redo history invalid, so redo is emptied whenever a snapshot is pushed.
   */
  public void pushStackUndo(final Geometry geometry) {
    geometryStackUndo.push(geometry);
    geometryStackRedo.clear();
  }

  /**
   * Does nothing when the redo stack is empty. Otherwise the current shape goes onto undo first so
   * the step can be undone again.
   */
  public void redoElement(final MeasureController measureController) {
    if (!geometryStackRedo.isEmpty()) {// Kiểm tra redo element cũ
      // Change object
      final VectorElement vectorElement = getSelectedVectorElement();
      geometryStackUndo.push(vectorElement.getGeometry());// Save to stack undo
      Geometry geometry = geometryStackRedo.pop();
      // A snapshot is applied only when its geometry type matches the element type; when they
      // differ, the stacks still shift but the element keeps its shape.
      if (vectorElement instanceof Marker && geometry instanceof PointGeometry) {
        ((Marker) vectorElement).setGeometry(geometry);
      } else if (vectorElement instanceof Line && geometry instanceof LineGeometry) {
        ((Line) vectorElement).setGeometry((LineGeometry) geometry);
      } else if (vectorElement instanceof Polygon && geometry instanceof PolygonGeometry) {
        ((Polygon) vectorElement).setGeometry((PolygonGeometry) geometry);
      }
      measureController.updateGeometry(getSelectedVectorElement().getGeometry());
    }
  }

  /**
   * Warns and returns when nothing is selected. A missing form for the shape's type shows an error
   * toast instead of the save dialog.
   */
  public void saveElement(final EventBus eventBus) {
    final VectorElement vectorElement = getSelectedVectorElement();
    if (vectorElement == null) {
      Toasty.warning(measureDataSource.getContext(), measureDataSource.getContext().getString(R.string.measure_saving_is_empty), Toast.LENGTH_LONG).show();
      return;
    }
    final ControlGeoForm controlGeoForm = new ControlGeoForm();
    if (vectorElement instanceof Line) {
      final GeoForm geoForm = controlGeoForm.getFormPolyline();
      if (geoForm != null) {
        final MapPosVector poses = ((Line) vectorElement).getPoses();
        // A polyline needs more than two positions, or exactly two distinct ones: [A, A] from a
        // single tap is refused and [A, B] is accepted.
        if (poses.size() > 2 || (poses.size() == 2 && (poses.get(0).getX() != poses.get(1).getX() || poses.get(0).getY() != poses.get(1).getY()))) {
          saveToPolyline(vectorElement, geoForm, eventBus);
        } else {
          Toasty.warning(measureDataSource.getContext(), measureDataSource.getContext().getString(R.string.measure_msg_save_polyline_error), Toast.LENGTH_LONG).show();
        }
      } else {
        Toasty.error(measureDataSource.getContext(), measureDataSource.getContext().getString(R.string.form_init_error), Toast.LENGTH_LONG).show();
      }
    } else if (vectorElement instanceof Polygon) {
      final GeoForm geoForm = controlGeoForm.getFormPolygon();
      if (geoForm != null) {
        // A polygon needs at least three positions to enclose an area, so [A, B] is refused and
        // [A, B, C] is accepted.
        if (((Polygon) vectorElement).getPoses().size() > 2) {
          saveToPolygon(vectorElement, geoForm, eventBus);
        } else {
          Toasty.warning(measureDataSource.getContext(), measureDataSource.getContext().getString(R.string.measure_msg_save_polygon_error), Toast.LENGTH_LONG).show();
        }
      } else {
        Toasty.error(measureDataSource.getContext(), measureDataSource.getContext().getString(R.string.form_init_error), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Replaces whatever the layer held: history and data source are emptied first, so the new
   * element starts with no undo or redo steps, and it is then added and selected.
   */
  public void setElement(final VectorElement vectorElement) {
    geometryStackUndo.clear();
    geometryStackRedo.clear();
    measureDataSource.clear();
    setSelectedVectorElement(null);
    measureDataSource.add(vectorElement);
    setSelectedVectorElement(vectorElement);
  }

  /**
   * Mirror of redoElement: does nothing when the undo stack is empty, and the current shape goes
   * onto the redo stack before the last snapshot is restored.
   */
  public void undoElement(final MeasureController measureController) {
    if (!geometryStackUndo.isEmpty()) {// Kiểm tra undo element
      // Change object
      final VectorElement vectorElement = getSelectedVectorElement();
      geometryStackRedo.push(vectorElement.getGeometry());// Save to stack redo
      Geometry geometry = geometryStackUndo.pop();
      if (vectorElement instanceof Marker && geometry instanceof PointGeometry) {
        ((Marker) vectorElement).setGeometry(geometry);
      } else if (vectorElement instanceof Line && geometry instanceof LineGeometry) {
        ((Line) vectorElement).setGeometry((LineGeometry) geometry);
      } else if (vectorElement instanceof Polygon && geometry instanceof PolygonGeometry) {
        ((Polygon) vectorElement).setGeometry((PolygonGeometry) geometry);
      }
      measureController.updateGeometry(getSelectedVectorElement().getGeometry());
    }
  }
}
