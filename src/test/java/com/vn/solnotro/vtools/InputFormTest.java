/*
 * Drives Activity_Input through Robolectric with a form that travels on a GeoPoint posted as a
 * sticky GeoInputBus event, then fills its text, date and list fields, attaches a photo through
 * Activity_Photo, and reads the stored GeoPoint back from ControlGeoPoint to check the saved
 * attribute values. Each form is built from FieldTextType, FieldDateType and FieldListType objects
 * serialised into a JSON array on the point, and the event is posted before the activity opens.
 * Field views are reached by position inside layoutFieldView, so the tests depend on the fields
 * appearing in form order. Screens.started and Screens.stopped bracket every test.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.carto.core.Variant;
import com.tapadoo.alerter.Alerter;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Utility.Custom.DateTimeView;
import com.vn.solnotro.vtools.Utility.Custom.ListDataView;
import com.vn.solnotro.vtools.Utility.Custom.TextInputView;
import com.vn.solnotro.vtools.Utility.Fields.FieldDateType;
import com.vn.solnotro.vtools.Utility.Fields.FieldListType;
import com.vn.solnotro.vtools.Utility.Fields.FieldTextType;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Message.GeoInputBus;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** A feature's form fields (text, number, date, list) and photos filled in Activity_Input and saved with it. */
@RunWith(RobolectricTestRunner.class)
public class InputFormTest {

    /**
     * Application from Screens.started; its shadow hands back the latest PopupWindow, which is how
     * the list fields' choice popups are reached.
     */
    private Application app;

    @Before
    public void setUp() {
        app = Screens.started();
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void formFieldsAndAPhotoAreCheckedAndSaved() throws Exception {
        // Four fields in this order: owner (its alias carries the "(*)" mark), depth, surveyed
        // date and kind list.
        ActivityController<Activity_Input> controller = openWithForm();
        Activity_Input input = controller.get();
        Surveys.type(input.findViewById(R.id.txtGeoName), "Well 7");
        TextInputView owner = field(input, 0), depth = field(input, 1);
        assertEquals("Owner (*)", owner.getFieldAlias());

        // The owner is required: saving without it is refused and the field is marked.
        input.findViewById(R.id.imgDone).performClick();
        // The warning must be an Alerter holding the form_check_warning text, found by searching
        // the whole decor view rather than one container.
        assertTrue(Alerter.isShowing() && Screens.withText(input.getWindow().getDecorView(), input.getString(R.string.form_check_warning)) != null);
        assertFalse(input.isFinishing());
        // The failing field shows it by turning its first TextView material red 500.
        assertEquals(input.getColor(R.color.material_red_500), Surveys.first(owner, TextView.class).getCurrentTextColor());
        // Hides the warning so the Alerter from this refused save does not stay up over the later
        // steps.
        Alerter.hide();

        Surveys.type(owner, "Mr Ba");
        Surveys.type(depth, "12.5");

        // The date from the picker, the kind from the list.
        DateTimeView surveyed = field(input, 2);
        Surveys.first(surveyed, EditText.class).performClick();
        // Lets the picker fragment's transaction run, so the dialog can be found by the
        // DateTimeView simple-name tag.
        Screens.idle(200);
        DatePickerDialog picker = (DatePickerDialog) input.getSupportFragmentManager().findFragmentByTag(DateTimeView.class.getSimpleName());
        // Calendar months are zero-based, so MAY is 4, and this choice is stored as "2023/05/17",
        // as checked near the end of the test.
        picker.onDayOfMonthSelected(2023, Calendar.MAY, 17);
        // Pushes the chosen day to the field's listener the way the dialog's confirm button would,
        // before the dialog is closed.
        picker.notifyOnDateListener();
        picker.dismiss();
        ListDataView kind = field(input, 3);
        Surveys.first(kind, EditText.class).performClick();
        PopupWindow list = shadowOf(app).getLatestPopupWindow();
        ListView names = Surveys.first(list.getContentView(), ListView.class);
        // Index 1 of ["well", "spring", "pond"] is "spring"; the accept button is then found by
        // its upper-cased label.
        names.setItemChecked(1, true);
        clickText(list, input.getString(R.string.btn_accept).toUpperCase());
        assertEquals("spring", kind.getFieldValue());

        // A photo taken in Activity_Photo's camera comes back with the form.
        input.findViewById(R.id.imgPhoto).performClick();
        // Robolectric only records the started intent, so it is replayed into an Activity_Photo
        // opened by hand while the form is paused and stopped as if covered.
        Intent photos = shadowOf(input).getNextStartedActivity();
        assertEquals(Activity_Photo.class.getName(), photos.getComponent().getClassName());
        controller.pause().stop();
        ActivityController<Activity_Photo> photo = Screens.open(Activity_Photo.class, photos);
        File taken = photoFile();
        photo.get().findViewById(R.id.fabCameraSurvey).performClick();
        // Answers the camera intent under request code 3101 with a result carrying the path of the
        // JPEG written by photoFile, standing in for a real capture.
        shadowOf(photo.get()).receiveResult(shadowOf(photo.get()).getNextStartedActivity(), 3101,
                new Intent().putExtra("REQUEST_PHOTO_PATH_OUTPUT", taken.getAbsolutePath()));
        photo.get().findViewById(R.id.imgDone).performClick();
        photo.pause().stop().destroy();
        // Restarting the form after the photo screen is destroyed is when it picks up the returned
        // photo, shown as "1" on the badgerPhoto counter.
        controller.restart().resume();
        assertEquals("1", ((TextView) Screens.field(input, "badgerPhoto")).getText().toString());

        input.findViewById(R.id.imgDone).performClick();
        assertTrue(input.isFinishing());
        // The first stored point is the one just saved; toAttributeData exposes each field value
        // under its field name prefixed with "__".
        GeoPoint saved = new ControlGeoPoint().geoPointAllList().get(0);
        assertEquals("Well 7", saved.getPoint_name());
        Variant attributes = saved.toAttributeData(input, new GeoUtility());
        assertEquals("Mr Ba", attributes.getObjectElement("__owner").getString());
        assertEquals("12.5", attributes.getObjectElement("__depth").getString());
        assertEquals("2023/05/17", attributes.getObjectElement("__surveyed").getString());
        assertEquals("spring", attributes.getObjectElement("__kind").getString());
        // The photo is kept by its absolute path.
        assertEquals(Arrays.asList(taken.getAbsolutePath()), saved.toPhotoList());
    }

    @Test
    public void twoTickedChoicesAreSavedWithoutATrailingComma() throws Exception {
        // Builds its own single-field form instead of using openWithForm; this list's last boolean
        // flag is true where kind's is false, and two items are ticked in it.
        GeoPoint point = new GeoPoint();
        point.setPoint_data(new LatLng(21.0, 105.8, 4));
        point.setPoint_form(new JSONArray().put(new FieldListType("sources", "Sources", "ListDataView", false, false, true,
                Arrays.asList("well", "spring", "pond"), "").toJSON()).toString());
        EventBus.getDefault().postSticky(new GeoInputBus(point));
        Activity_Input input = Screens.open(Activity_Input.class).get();
        Surveys.type(input.findViewById(R.id.txtGeoName), "Farm 3");

        ListDataView sources = field(input, 0);
        Surveys.first(sources, EditText.class).performClick();
        PopupWindow list = shadowOf(app).getLatestPopupWindow();
        ListView names = Surveys.first(list.getContentView(), ListView.class);
        // Ticks items 0 and 2, "well" and "pond", which must be joined with ", " and nothing after
        // the last one.
        names.setItemChecked(0, true);
        names.setItemChecked(2, true);
        clickText(list, input.getString(R.string.btn_accept).toUpperCase());
        assertEquals("well, pond", sources.getFieldValue());

        input.findViewById(R.id.imgDone).performClick();
        assertTrue(input.isFinishing());
        Variant attributes = new ControlGeoPoint().geoPointAllList().get(0).toAttributeData(input, new GeoUtility());
        // The joined text survives the save unchanged under "__sources".
        assertEquals("well, pond", attributes.getObjectElement("__sources").getString());
    }

    @Test
    public void aBlankNameIsRefused() {
        Activity_Input input = openWithForm().get();
        Surveys.type(field(input, 0), "Mr Ba");
        // A name of only a space counts as blank even though the required owner is filled, so the
        // save stops with a warning and nothing is stored.
        Surveys.type(input.findViewById(R.id.txtGeoName), " ");
        input.findViewById(R.id.imgDone).performClick();
        assertTrue(Alerter.isShowing());
        assertFalse(input.isFinishing());
        assertTrue(new ControlGeoPoint().geoPointAllList().isEmpty());
    }

    @Test
    public void aRotatedFormIsRebuiltAndSaved() {
        ActivityController<Activity_Input> controller = openWithForm();
        // Copies the current configuration and flips only the orientation; controller.get is read
        // again afterwards because the change can replace the activity.
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        Activity_Input input = controller.get();
        // All four field views must be built again after the change.
        assertEquals(4, ((ViewGroup) input.findViewById(R.id.layoutFieldView)).getChildCount());
        Surveys.type(input.findViewById(R.id.txtGeoName), "Well 8");
        // Only the required owner is filled; the other fields may stay empty and the save still
        // succeeds.
        Surveys.type(field(input, 0), "Mr Ba");
        input.findViewById(R.id.imgDone).performClick();
        assertEquals("Well 8", new ControlGeoPoint().geoPointAllList().get(0).getPoint_name());
    }

    private ActivityController<Activity_Input> openWithForm() {
        JSONArray form = new JSONArray()
                .put(new FieldTextType("owner", "Owner (*)", "TextInputView", false, true, "").toJSON())
                .put(new FieldTextType("depth", "Depth (m)", "TextInputView", true, false, "").toJSON())
                .put(new FieldDateType("surveyed", "Surveyed", "DateTimeView", false, true, false, "").toJSON())
                .put(new FieldListType("kind", "Kind", "ListDataView", false, false, false, Arrays.asList("well", "spring", "pond"), "").toJSON());
        GeoPoint point = new GeoPoint();
        point.setPoint_data(new LatLng(21.0, 105.8, 4));
        point.setPoint_form(form.toString());
        // Posted as sticky before opening, so the event is already there when Activity_Input
        // starts.
        EventBus.getDefault().postSticky(new GeoInputBus(point));
        return Screens.open(Activity_Input.class);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Activity_Input input, int index) {
        return (T) ((ViewGroup) input.findViewById(R.id.layoutFieldView)).getChildAt(index);
    }

    private static void clickText(PopupWindow popup, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects matching views in the popup; get(0) throws if the text is not found, and the
        // short idle lets the click's effects run.
        popup.getContentView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Screens.idle(50);
    }

    private static File photoFile() throws Exception {
        File file = new File(GeoUtility.tempDir, "well7.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 bitmap compressed to JPEG at quality 90 is enough to be a real image file in
            // GeoUtility.tempDir.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
