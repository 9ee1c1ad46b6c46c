/*
 * Records a polyline by sending fixes while Service_Polyline runs and Activity_Survey shows the
 * count. It then stops the service, simplifies the line into editableLayer, drags its middle
 * vertex, undoes and redoes the drag, and saves the edited line through Activity_Input. The saved
 * row is checked vertex by vertex against the start, the moved corner and the end. The second test
 * shows that the survey screen closes when no service runs, and that one vertex is too few for a
 * polyline.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.vectorelements.Line;
import com.shawnlin.numberpicker.NumberPicker;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Layer.Editable.EditableVectorLayerCustom;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.Utility.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A polyline recorded by walking with Service_Polyline, cleaned up in Activity_Survey and saved through Activity_Input. */
@RunWith(RobolectricTestRunner.class)
public class PolylineSurveyTest {

    @Before
    public void setUp() {
        Screens.started();
        Screens.formsSeeded();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void walkedLineIsSimplifiedEditedAndSaved() {
        // Behind startPolylineSurvey's licence check and start prompt: the service runs and the survey screen opens.
        ServiceController<Service_Polyline> service = Surveys.running(Service_Polyline.class);
        ActivityController<Activity_Survey> survey = Screens.open(Activity_Survey.class, surveyIntent());
        Activity_Survey screen = survey.get();

        // A walk east along a road, then north: fixes worse than 20 m are left out.
        for (int i = 0; i < 8; i++) {
            // Eight fixes spaced 0.0001° of longitude apart, about 10 m at 21° N. Latitude wobbles
            // by 0.000003°, about 0.3 m, between even and odd steps, so a 5 m tolerance can
            // flatten the run into one segment.
            Surveys.fix(21.0 + (i % 2) * 0.000003, 105.8 + i * 0.0001, 10, 5);
        }
        // The fourth argument of 40 is worse than the 20 m limit, so this fix is not added.
        Surveys.fix(21.0005, 105.8, 10, 40);
        for (int j = 1; j <= 4; j++) {
            // The north leg starts at 105.8007, the longitude of the last east fix (7 × 0.0001),
            // and ends at 21.0004. That gives 8 + 4 = 12 vertices.
            Surveys.fix(21.0 + j * 0.0001, 105.8007, 10, 5);
        }
        assertEquals(12, Service_Polyline.vertexList.size());
        assertEquals(screen.getString(R.string.gs_survey_vertex, 12), ((TextView) screen.findViewById(R.id.txtSurveyVertex)).getText().toString());

        // Stop: the vertices are taken over and the service is stopped.
        screen.findViewById(R.id.imgStop).performClick();
        Surveys.acceptLatest();
        // Stopping the survey also stops the service, and this records which service was stopped.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(Service_Polyline.class.getName(), stop.getComponent().getClassName());
        Surveys.stopped(service);

        // Simplify with a 5 m tolerance and open the result for editing: start, corner, end.
        screen.findViewById(R.id.fabSurveyMagical).performClick();
        Surveys.pick(screen, R.string.gs_survey_magical_simplify);
        // A 5 m tolerance keeps only the start, the corner and the end; the editable option opens
        // the result in editableLayer.
        ShadowDialog.getLatestDialog().<NumberPicker>findViewById(R.id.npSimplifyOption).setValue(5);
        ShadowDialog.getLatestDialog().<CheckBox>findViewById(R.id.chbEditableOption).setChecked(true);
        Surveys.acceptLatest();
        EditableVectorLayerCustom editable = Screens.field(screen, "editableLayer");
        MapPosVector simplified = ((Line) editable.getSelectedVectorElement()).getPoses();
        assertEquals(3, simplified.size());

        // Drag the corner 20 m east, undo, redo, and keep the edit.
        MapViewCustom map = screen.findViewById(R.id.mapViewSurvey);
        MapPos corner = simplified.get(1);
        // Here +20 on X moves the corner east; the checks after the drag allow 0.5 of slack, while
        // the undo must restore the exact X.
        MapPos moved = new MapPos(corner.getX() + 20, corner.getY());
        Surveys.touch(map, corner, moved);
        assertEquals(moved.getX(), ((Line) editable.getSelectedVectorElement()).getPoses().get(1).getX(), 0.5);
        screen.findViewById(R.id.imgEditableUndo).performClick();
        assertEquals(corner.getX(), ((Line) editable.getSelectedVectorElement()).getPoses().get(1).getX(), 1e-6);
        screen.findViewById(R.id.imgEditableRedo).performClick();
        assertEquals(moved.getX(), ((Line) editable.getSelectedVectorElement()).getPoses().get(1).getX(), 0.5);
        screen.findViewById(R.id.imgEditableSave).performClick();
        // Saving the edit keeps 3 vertices, and the label shows that count.
        assertEquals(screen.getString(R.string.gs_magical_vertex, 3), ((TextView) screen.findViewById(R.id.txtMagicalVertex)).getText().toString());

        // Save the cleaned line: it goes to Activity_Input with the polyline form.
        screen.findViewById(R.id.imgDone).performClick();
        // This entry saves the simplified and edited data; the screen finishes and starts
        // Activity_Input.
        Surveys.pick(screen, R.string.gs_survey_done_save_magical_data);
        assertTrue(screen.isFinishing());
        assertEquals(Activity_Input.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ActivityController<Activity_Input> input = Screens.open(Activity_Input.class);
        Surveys.type(input.get().findViewById(R.id.txtGeoName), "Road to the well");
        input.get().findViewById(R.id.imgDone).performClick();

        List<GeoPolyline> saved = new ControlGeoPolyline().geoPolylineAllList();
        assertEquals(1, saved.size());
        assertEquals("Road to the well", saved.get(0).getPolyline_name());
        ArrayList<LatLng> line = saved.get(0).toListLatLngs();
        assertEquals(3, line.size());
        // The start keeps longitude 105.8 and the end keeps latitude 21.0004 (j = 4). The dragged
        // corner's longitude must differ from 105.8007 by more than 1e-5, and the 20 m move is
        // about 0.0002° at this latitude.
        assertEquals(105.8, line.get(0).getLng(), 1e-7);
        assertEquals(21.0004, line.get(2).getLat(), 1e-7);
        assertNotEquals(105.8007, line.get(1).getLng(), 1e-5);
    }

    @Test
    public void surveyScreenNeedsItsServiceAndALineTwoVertices() {
        // With no Service_Polyline running, the screen closes straight away with the init warning
        // toast.
        ActivityController<Activity_Survey> orphan = Screens.open(Activity_Survey.class, surveyIntent());
        assertTrue(orphan.get().isFinishing());
        assertEquals(orphan.get().getString(R.string.gs_survey_init_warning_msg), ShadowToast.getTextOfLatestToast());

        Surveys.running(Service_Polyline.class);
        Activity_Survey screen = Screens.open(Activity_Survey.class, surveyIntent()).get();
        // One vertex is too few for a polyline: stopping closes the screen with the polyline error
        // and writes no row.
        Surveys.fix(21.0, 105.8, 10, 5);
        screen.findViewById(R.id.imgStop).performClick();
        Surveys.acceptLatest();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.manual_init_error_polyline), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new ControlGeoPolyline().countAllRecords());
    }

    /**
     * KEY_SURVEY_TYPE set to Survey_Type_Polyline selects the polyline survey on Activity_Survey.
     */
    private static Intent surveyIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), Activity_Survey.class)
                .putExtra(Activity_Survey.KEY_SURVEY_TYPE, Activity_Survey.Survey_Type_Polyline);
    }
}
