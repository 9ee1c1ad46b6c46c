/*
 * Runs the tracklog flow end to end under Robolectric. The first test starts tracking from
 * Activity_Main and feeds position fixes to the running Service_Tracklog. It then stops the
 * service, finishes the Activity_Survey review with the save choice, and checks the stored
 * GeoTracklog and that Main's layer shows it after Main resumes. The second test stops the service
 * after a very short walk and checks that nothing is reviewed or stored. Each test runs between
 * Screens.started in setUp and Screens.stopped in tearDown.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.vn.solnotro.vtools.Database.Controllers.ControlGeoTracklog;
import com.vn.solnotro.vtools.Database.Models.GeoTracklog;
import com.vn.solnotro.vtools.Layer.Tracklog.TracklogVectorLayerCustom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A GPS tracklog kept by Service_Tracklog, reviewed in Activity_Survey on stop and saved as a GeoTracklog row. */
@RunWith(RobolectricTestRunner.class)
public class TracklogTest {

    private Application app;
    private ActivityController<Activity_Main> controller;
    private Activity_Main main;

    @Before
    public void setUp() {
        app = Screens.started();
        controller = Screens.open(Activity_Main.class);
        main = controller.get();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void recordedTrackIsReviewedSavedAndDrawn() {
        // Behind toggleTracklog's licence check and start prompt: tracking starts in the background.
        Screens.call(main, "startTracklog");
        // The start is read from the shadow application's queue of started services, so this
        // passes only if startTracklog issued it.
        assertEquals(Service_Tracklog.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, ((View) Screens.field(main, "trackingIndicator")).getVisibility());
        ServiceController<Service_Tracklog> service = Surveys.running(Service_Tracklog.class);

        // A 60 m walk north in 10 m steps, with one poor fix left out.
        for (int i = 0; i <= 6; i++) {
            // 0.00009 degrees of latitude is about 9.95 m near latitude 10, so i = 0..6 gives 7
            // fixes about 60 m apart end to end. The extra fix at i = 3 lies over a kilometre away
            // and differs in its last argument (35 against 6); the count of 7 below shows it was
            // not added.
            Surveys.fix(10.0 + i * 0.00009, 106.0, 4, 6);
            if (i == 3) Surveys.fix(10.01, 106.01, 4, 35);
        }
        assertEquals(7, Service_Tracklog.vertexList.size());

        // Stop: the service ends and hands the track to the review screen.
        Screens.call(main, "stopTracklog");
        assertEquals(Service_Tracklog.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Main is paused and stopped before the service stops, and restarted at the end, so the
        // layer check runs after Main comes back to the foreground.
        controller.pause().stop();
        Surveys.stopped(service);
        Intent review = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Survey.class.getName(), review.getComponent().getClassName());
        // getIntExtra returns -1 when the extra is missing, so a review intent without a survey
        // type fails here rather than matching.
        assertEquals(Activity_Survey.Survey_Type_Tracklog, review.getIntExtra(Activity_Survey.KEY_SURVEY_TYPE, -1));

        Activity_Survey survey = Screens.open(Activity_Survey.class, review).get();
        // The review screen must report the same 7 vertices the service held.
        assertEquals(survey.getString(R.string.gs_survey_vertex, 7), ((TextView) survey.findViewById(R.id.txtSurveyVertex)).getText().toString());
        survey.findViewById(R.id.imgDone).performClick();
        // The survey finishing after this pick shows that the save choice ended the review.
        Surveys.pick(survey, R.string.gs_survey_done_save_orgini_data);
        assertTrue(survey.isFinishing());

        List<GeoTracklog> saved = new ControlGeoTracklog().geoTracklogAllList();
        assertEquals(1, saved.size());
        // The first and only record gets the number 1 in its default name.
        assertEquals("#1 Tracklog", saved.get(0).getTrack_name());
        assertEquals(7, saved.get(0).toListLatLngs().size());
        // Six steps of about 9.95 m give about 59.7 m, inside the 1 m tolerance around 60.
        assertEquals(60, saved.get(0).toLengthData(), 1);

        // Back on the map, the new tracklog is drawn.
        controller.restart().resume();
        TracklogVectorLayerCustom layer = Screens.field(main, "tracklogLayer");
        // The layer fills asynchronously, so the test polls with Screens.await rather than
        // asserting at once.
        assertTrue(Screens.await(() -> layer.getTracklogDataSource().getAll().size() > 0));
    }

    @Test
    public void aTrackShorterThanTenMetresIsNotKept() {
        ServiceController<Service_Tracklog> service = Surveys.running(Service_Tracklog.class);
        // The second fix is 0.00004 degrees north, about 4.4 m, which is under the ten metres
        // named in the test. Stopping therefore shows the no-save toast, starts no review activity
        // and leaves the table empty.
        Surveys.fix(10.0, 106.0, 4, 6);
        Surveys.fix(10.00004, 106.0, 4, 6);
        Surveys.stopped(service);
        assertEquals(app.getString(R.string.tracklog_service_stop_without_save), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, new ControlGeoTracklog().countAllRecords());
    }
}
