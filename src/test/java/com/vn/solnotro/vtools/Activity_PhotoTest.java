/*
 * Drives the form and the photo screen back and forth by hand. record saves a point and posts it
 * as a sticky event for Activity_Input to open with. The intent Input tries to start is captured
 * and opened as Activity_Photo, and Input is stopped before and resumed after it. The first test
 * ends by reloading the point by its id and comparing its photo paths; the second checks the
 * picker's empty-selection toast and the no-photo view.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.vn.solnotro.vtools.Database.Controllers.ControlGeoForm;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Message.GeoInputBus;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A point record's photos, managed from its form: Activity_Input's photo button opens
 * Activity_Photo with the record's photos; one is viewed, one removed with its file, one added
 * from the gallery picker; Done hands the list back and saving the form stores it in the record.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_PhotoTest {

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
    public void recordPhotosAreViewedRemovedAddedAndSaved() throws Exception {
        // a and b start as the record's photos; c is a copy of b placed in the public DCIM folder
        // so the gallery picker lists exactly one image.
        File a = MainPhotoMarkersTest.photo("a.jpg", null, null, null);
        File b = MainPhotoMarkersTest.photo("b.jpg", null, null, null);
        File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        gallery.mkdirs();
        File c = new File(gallery, "c.jpg");
        java.nio.file.Files.copy(b.toPath(), c.toPath());
        long gid = record(a, b);

        ActivityController<Activity_Input> input = Screens.open(Activity_Input.class);
        input.get().findViewById(R.id.imgPhoto).performClick();
        // Robolectric records the started intent rather than launching it, so the test opens
        // Activity_Photo with it and stops Input as if it were covered.
        Intent next = shadowOf(input.get()).getNextStartedActivity();
        input.pause().stop();
        Activity_Photo photos = Screens.open(Activity_Photo.class, next).get();
        RecyclerView grid = photos.findViewById(R.id.photoGridView);
        assertEquals(2, grid.getAdapter().getItemCount());

        // View the first photo.
        holder(grid, 0).findViewById(R.id.imgViewItem).performClick();
        Screens.idle(100);
        assertEquals(View.VISIBLE, photos.findViewById(R.id.viewPreviewLayout).getVisibility());
        assertTrue(((TextView) photos.findViewById(R.id.txtFileName)).getText().toString().contains("a.jpg"));

        // Remove it, file included.
        photos.findViewById(R.id.imgRemovePreview).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((AppCompatCheckBox) confirm.findViewById(R.id.chbConfirm)).setChecked(true);
        // With the box ticked, confirming removes the photo from the list and deletes its file
        // from disk.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(a.exists());
        assertEquals(1, grid.getAdapter().getItemCount());

        // Add one from the gallery picker.
        photos.findViewById(R.id.fabPhotoPlus).performClick();
        Screens.idle(200);
        // The picker is found by its fragment tag, and its grid and done button are looked up by
        // view type inside it.
        DialogFragment picker = (DialogFragment) photos.getSupportFragmentManager().findFragmentByTag("TedBottomPicker");
        RecyclerView pickerGrid = Screens.find(picker.getView(), RecyclerView.class);
        assertEquals(1, pickerGrid.getAdapter().getItemCount());
        // Selecting c and pressing done appends it, bringing the list back to two.
        holder(pickerGrid, 0).performClick();
        Screens.find(picker.getView(), Button.class).performClick();
        assertEquals(2, grid.getAdapter().getItemCount());

        photos.findViewById(R.id.imgDone).performClick();
        assertTrue(photos.isFinishing());
        // Input is restarted after Photo finishes so it can take the returned list before its own
        // done saves the record.
        input.start().resume();
        Screens.idle(100);
        input.get().findViewById(R.id.imgDone).performClick();

        GeoPoint saved = new ControlGeoPoint().getById(gid);
        // a was removed and c added after b, so the stored order is b then c.
        assertEquals(Arrays.asList(b.getPath(), c.getPath()), saved.toPhotoList());
    }

    @Test
    public void pickerDoneWithNothingSelectedReportsIt() {
        // A point with no photos. The picker is opened and closed without a selection, so the grid
        // stays empty and shows the no-photo image.
        record();
        ActivityController<Activity_Input> input = Screens.open(Activity_Input.class);
        input.get().findViewById(R.id.imgPhoto).performClick();
        Intent next = shadowOf(input.get()).getNextStartedActivity();
        Activity_Photo photos = Screens.open(Activity_Photo.class, next).get();
        photos.findViewById(R.id.fabPhotoPlus).performClick();
        Screens.idle(200);
        DialogFragment picker = (DialogFragment) photos.getSupportFragmentManager().findFragmentByTag("TedBottomPicker");
        Screens.find(picker.getView(), Button.class).performClick();

        assertEquals(photos.getString(R.string.popup_photo_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, photos.findViewById(R.id.imgNoPhoto).getVisibility());
    }

    /** A saved point with these photos, handed to the form as Main's edit action does. */
    private static long record(File... photos) {
        GeoPoint point = new GeoPoint();
        point.setPoint_data(new LatLng(21.0285, 105.8542));
        point.setPoint_name("Well 3");
        // getFormPoint depends on the forms seeded in setUp.
        point.setPoint_form(new ControlGeoForm().getFormPoint().getFormData());
        ArrayList<Uri> uris = new ArrayList<>();
        for (File photo : photos) uris.add(Uri.fromFile(photo));
        point.setField_photo(uris);
        GeoPoint saved = new ControlGeoPoint().save(point);
        // The event is sticky, so an Activity_Input opened after this post still receives the
        // point.
        EventBus.getDefault().postSticky(new GeoInputBus(saved));
        return saved.getGid();
    }

    /**
     * Measures and lays out the grid at a fixed 480x800 because RecyclerView creates view holders
     * only during layout; without this, findViewHolderForAdapterPosition returns null.
     */
    private static View holder(RecyclerView grid, int position) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }
}
