/*
 * Walks a 30 m square by sending GPS fixes through Surveys.fix while Service_Polygon runs and
 * Activity_Survey shows the survey. It then stops, tries the simplify tool, throws its result away
 * and saves the walked ring through Activity_Input. Area and perimeter are read twice, from the
 * screen text with number and from the saved row through ComputerPolygon, and each is compared
 * within a tolerance. The second test shows that stopping with only two vertices closes the screen
 * with the polygon error and writes no row.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Utility.Geodesy.ComputerPolygon;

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

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A polygon recorded by walking with Service_Polygon, saved as a GeoPolygon row with its perimeter and area. */
@RunWith(RobolectricTestRunner.class)
public class PolygonSurveyTest {

    // A 30 m square at 21° N: 30 m of latitude and of longitude in degrees.
    private static final double DLAT = 30 / 110_575.0, DLNG = 30 / 103_938.0;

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
    public void walkedFieldIsSavedWithItsPerimeterAndArea() {
        // Behind startPolygonSurvey's licence check and start prompt: the service runs and the survey screen opens.
        ServiceController<Service_Polygon> service = Surveys.running(Service_Polygon.class);
        Activity_Survey screen = Screens.open(Activity_Survey.class, surveyIntent()).get();

        // Three sides of a 30 m field, walked in 7.5 m steps; the fourth closes by itself.
        Surveys.fix(21.0, 105.8, 10, 5);
        // Each side is walked in four steps of DLNG/4 or DLAT/4, that is 7.5 m each, so 1 start
        // point + 3 sides × 4 steps = 13 vertices.
        for (int i = 1; i <= 4; i++) Surveys.fix(21.0, 105.8 + i * DLNG / 4, 10, 5);
        for (int i = 1; i <= 4; i++) Surveys.fix(21.0 + i * DLAT / 4, 105.8 + DLNG, 10, 5);
        for (int i = 1; i <= 4; i++) Surveys.fix(21.0 + DLAT, 105.8 + DLNG - i * DLNG / 4, 10, 5);
        // The vertex list is a static field of the service, so it is read here without any service
        // instance.
        assertEquals(13, Service_Polygon.vertexList.size());

        // Stop asks first; once the prompt is accepted, the service controller is stopped.
        screen.findViewById(R.id.imgStop).performClick();
        Surveys.acceptLatest();
        Surveys.stopped(service);
        // The screen counts the unwalked fourth side: 4 × 30 = 120 m of perimeter within 1 m, and
        // 30 × 30 = 900 m² of area within 10.
        assertEquals(900, number(screen.findViewById(R.id.txtSurveyArea)), 10);
        assertEquals(120, number(screen.findViewById(R.id.txtSurveyPerimeter)), 1);

        // Simplify to the four corners and smooth them (two passes of corner cutting), then drop the result again.
        screen.findViewById(R.id.fabSurveyMagical).performClick();
        Surveys.pick(screen, R.string.gs_survey_magical_simplify);
        // Simplifying leaves the four corners; each pass of corner cutting doubles the count on a
        // closed ring, 4 → 8 → 16, which is the number the label shows.
        ShadowDialog.getLatestDialog().<NumberPicker>findViewById(R.id.npSimplifyOption).setValue(2);
        ShadowDialog.getLatestDialog().<CheckBox>findViewById(R.id.chbSmoothOption).setChecked(true);
        Surveys.acceptLatest();
        assertEquals(screen.getString(R.string.gs_magical_vertex, 16), ((TextView) screen.findViewById(R.id.txtMagicalVertex)).getText().toString());
        screen.findViewById(R.id.fabSurveyMagical).performClick();
        // Clearing drops the simplified ring, so the save below uses the 13 walked vertices.
        Surveys.pick(screen, R.string.gs_survey_magical_clear);

        // The walked data is saved: the ring is closed and goes through Activity_Input.
        screen.findViewById(R.id.imgDone).performClick();
        // This menu entry saves the walked data rather than the simplified result.
        Surveys.pick(screen, R.string.gs_survey_done_save_orgini_data);
        assertEquals(Activity_Input.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ActivityController<Activity_Input> input = Screens.open(Activity_Input.class);
        Surveys.type(input.get().findViewById(R.id.txtGeoName), "Rice field");
        input.get().findViewById(R.id.imgDone).performClick();

        List<GeoPolygon> saved = new ControlGeoPolygon().geoPolygonAllList();
        assertEquals(1, saved.size());
        assertEquals("Rice field", saved.get(0).getPolygon_name());
        // 14 = the 13 walked vertices plus the start point repeated to close the ring.
        assertEquals(14, saved.get(0).toListLatLngs().size());
        ComputerPolygon measured = saved.get(0).toComputerPolygon();
        assertEquals(120, measured.getPerimeter(), 1);
        // The absolute value is compared because the sign of the area follows the order of the
        // vertices.
        assertEquals(900, Math.abs(measured.getArea()), 10);
    }

    @Test
    public void aPolygonNeedsThreeVertices() {
        Surveys.running(Service_Polygon.class);
        Activity_Survey screen = Screens.open(Activity_Survey.class, surveyIntent()).get();
        Surveys.fix(21.0, 105.8, 10, 5);
        Surveys.fix(21.0, 105.8 + DLNG, 10, 5);
        screen.findViewById(R.id.imgStop).performClick();
        Surveys.acceptLatest();
        // With two vertices, stopping finishes the screen, shows the polygon error toast and saves
        // nothing.
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.manual_init_error_polygon), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new ControlGeoPolygon().countAllRecords());
    }

    /**
     * Returns the first decimal number in the text; for example, text containing 900.12 gives
     * 900.12. The pattern needs a decimal point, so a whole number with no point fails the
     * assertion.
     */
    private static double number(TextView text) {
        Matcher number = Pattern.compile("[0-9]+\\.[0-9]+").matcher(text.getText());
        assertTrue(text.getText().toString(), number.find());
        return Double.parseDouble(number.group());
    }

    /**
     * KEY_SURVEY_TYPE set to Survey_Type_Polygon selects the polygon survey on Activity_Survey.
     */
    private static Intent surveyIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), Activity_Survey.class)
                .putExtra(Activity_Survey.KEY_SURVEY_TYPE, Activity_Survey.Survey_Type_Polygon);
    }
}
