/*
 * Robolectric tests of the point form editor: fields are added, edited and removed through the
 * fragment's dialogs, and the form is written to a file, shown as a QR code and read back from
 * both. setUp opens Activity_Forms and keeps its FormPoint fragment, and every helper works
 * through that fragment's view or the latest dialog. Each check reads the stored form from the
 * database through stored(), so assertions see what was saved rather than what is on screen. JSON
 * arrays are compared through toString, which gives identical text for identical content.
 */
package com.vn.solnotro.vtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoForm;
import com.vn.solnotro.vtools.Fragment.Form.FormPoint;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** The point form designed in Activity_Forms, kept in ObjectBox, exported to a file and imported back. */
@RunWith(RobolectricTestRunner.class)
public class Activity_FormsTest {
    /**
     * The activity opened by setUp; its fragment manager is where the FormPoint fragment is found.
     */
    private Activity_Forms screen;
    private FormPoint form;

    @Before
    public void setUp() {
        Screens.started();
        Screens.formsSeeded();
        screen = Screens.open(Activity_Forms.class).get();
        // When several FormPoint fragments are attached, the last one in the list is kept; with
        // none, form stays null and every helper fails.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof FormPoint) form = (FormPoint) f;
        }
    }

    @After
    public void tearDown() {
        Screens.stopped();
    }

    @Test
    public void fieldsAreAddedEditedAndRemoved() throws Exception {
        // The field count before the test, so the later checks can expect one more and then the
        // same number again.
        int before = stored().length();
        click(R.id.fabAddFieldString);
        View plus = dialog("FormFieldPlus");
        ((EditText) plus.findViewById(R.id.txtFieldName)).setText("plot owner");
        ((EditText) plus.findViewById(R.id.txtFieldAlias)).setText("Owner of the plot");
        plus.findViewById(R.id.btnAccept).performClick();
        Screens.idle(100);
        // The name typed as "plot owner" is expected to be stored as "PlotOwner", so rows and
        // fields are looked up by that form.
        JSONObject added = field(stored(), "PlotOwner");
        assertEquals(before + 1, stored().length());
        assertEquals("Owner of the plot", added.getString("ALIAS"));
        // A field added with the string button is expected to use the TextInputView input view.
        assertEquals("TextInputView", added.getString("VIEW"));

        // Tapping a row's content opens the edit dialog found below by its tag.
        row("PlotOwner").findViewById(R.id.fl_content).performClick();
        Screens.idle(100);
        View edit = dialog("FormFieldEdit");
        ((EditText) edit.findViewById(R.id.txtFieldAlias)).setText("Plot owner");
        edit.findViewById(R.id.btnAccept).performClick();
        Screens.idle(100);
        assertEquals("Plot owner", field(stored(), "PlotOwner").getString("ALIAS"));

        // Edit mode: the row's delete button removes it; leaving edit mode saves the form.
        click(R.id.fabFormEditor);
        View row = row("PlotOwner");
        // Deleting takes two taps, pre-delete and then delete, on the same row.
        row.findViewById(R.id.fl_pre_delete).performClick();
        row.findViewById(R.id.fl_delete).performClick();
        // Leaving edit mode saves the form, and only then does the stored field count fall back.
        click(R.id.fabFormEditor);
        assertEquals(before, stored().length());
        assertEquals(null, field(stored(), "PlotOwner"));
    }

    @Test
    public void formGoesToAFileAndComesBackFromTheFileOrAQrCode() throws Exception {
        // A snapshot of the saved form, compared later with the exported file and with the form
        // after import.
        String designed = stored().toString();
        click(R.id.fabImportExportForm);
        click(R.id.actionToFile);
        ((EditText) Screens.find(dialogView(), EditText.class)).setText("my form");
        Screens.alertButton(DialogInterface.BUTTON_POSITIVE);
        File file = new File(GeoUtility.exportDir, "my_form.form");
        assertTrue(Screens.await(file::exists));
        // Parsing the file and printing it again normalises whitespace, so only the JSON content
        // is compared.
        assertEquals(designed, new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).toString());

        // The form is shown as a QR code; a scanned one-field form then replaces it.
        JSONArray one = new JSONArray().put(new JSONArray(designed).getJSONObject(0));
        click(R.id.fabImportExportForm);
        click(R.id.actionToQR);
        android.widget.ImageView qr = Screens.field(form, "imgQRCode");
        // The QR image is drawn in the background, so the test waits for the drawable.
        assertTrue(Screens.await(() -> qr.getDrawable() != null));
        assertTrue(((android.app.Dialog) Screens.field(form, "bottomSheetExportQRCode")).isShowing());
        click(R.id.fabImportExportForm);
        click(R.id.actionFromQR);
        // Calling handleResult directly stands for a completed scan; the confirm dialog that
        // follows must be accepted before the form is replaced.
        form.handleResult(new Result(one.toString(), null, null, BarcodeFormat.QR_CODE));
        Screens.alertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, stored().length());

        // Back from the file, through the picker.
        click(R.id.fabImportExportForm);
        click(R.id.actionFromFile);
        // Choosing import from file starts the picker with "form" as the file extension.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals("form", picker.getStringExtra("REQUEST_KEY_FILE_EXTENSION"));
        ArrayList<String> picked = new ArrayList<>();
        picked.add(file.getAbsolutePath());
        // The picker's reply is delivered with request code 1208 and the chosen path in the list
        // extra the screen reads.
        shadowOf(screen).receiveResult(picker, 1208, new Intent().putStringArrayListExtra("REQUEST_KEY_FILES_OUTPUT", picked));
        // The confirmation message includes the number of fields in the file, which is the length
        // of the saved snapshot.
        String confirm = screen.getString(R.string.form_import_confirm_msg, new JSONArray(designed).length());
        Screens.await(() -> Screens.withText(dialogView(), confirm) != null);
        Screens.alertButton(DialogInterface.BUTTON_POSITIVE);
        // After import the stored form matches the snapshot taken before the QR import replaced
        // it.
        assertEquals(designed, stored().toString());
        assertEquals(screen.getString(R.string.form_import_success_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mistakesLeaveTheFormAsItWas() throws Exception {
        String designed = stored().toString();
        // A name the form already has.
        click(R.id.fabAddFieldNumber);
        View plus = dialog("FormFieldPlus");
        // The lower-cased copy of an existing name must still be refused, so the name check does
        // not depend on letter case.
        String taken = stored().getJSONObject(0).getString("NAME");
        ((EditText) plus.findViewById(R.id.txtFieldName)).setText(taken.toLowerCase());
        ((EditText) plus.findViewById(R.id.txtFieldAlias)).setText("Again");
        plus.findViewById(R.id.btnAccept).performClick();
        // The error appears in the dialog's own message view, and nothing is saved.
        assertEquals(screen.getString(R.string.field_name_err_exist_msg), ((android.widget.TextView) plus.findViewById(R.id.txtErrorMsg)).getText().toString());
        assertEquals(designed, stored().toString());

        // QR text that is not a form.
        form.handleResult(new Result("https://example.org/not-a-form", null, null, BarcodeFormat.QR_CODE));
        assertEquals(screen.getString(R.string.form_import_error_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(designed, stored().toString());
    }

    /**
     * Searches the fragment's view first and falls back to the latest dialog, so both toolbar
     * buttons and menu items in a popup can be clicked; it then idles 200 ms.
     */
    private void click(int id) {
        View v = form.getView().findViewById(id);
        if (v == null) v = dialogView().findViewById(id);
        v.performClick();
        Screens.idle(200);
    }

    private View dialogView() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Finds a dialog fragment by tag in the form's parent fragment manager; an absent tag leads to
     * a NullPointerException here.
     */
    private View dialog(String tag) {
        DialogFragment d = (DialogFragment) form.getParentFragmentManager().findFragmentByTag(tag);
        return d.getView();
    }

    /**
     * Walks the adapter's list until the name matches, so an absent name ends in an index error;
     * the list is scrolled first so the view holder at that position is bound.
     */
    private View row(String name) {
        RecyclerView list = form.getView().findViewById(R.id.lvForm);
        java.util.List<com.vn.solnotro.vtools.Utility.Fields.FieldItemType> fields = ((com.vn.solnotro.vtools.Utility.Fields.FieldAdapter) list.getAdapter()).getList();
        int at = 0;
        while (!fields.get(at).getName().equals(name)) at++;
        list.scrollToPosition(at);
        Screens.idle(100);
        return list.findViewHolderForAdapterPosition(at).itemView;
    }

    /**
     * Each call reads the form again from the database, so it reflects the latest save.
     */
    private static JSONArray stored() throws Exception {
        return new JSONArray(new ControlGeoForm().getFormPoint().getFormData());
    }

    /**
     * Returns the first field whose NAME matches, or null when none does.
     */
    private static JSONObject field(JSONArray fields, String name) throws Exception {
        for (int i = 0; i < fields.length(); i++) {
            if (name.equals(fields.getJSONObject(i).getString("NAME"))) return fields.getJSONObject(i);
        }
        return null;
    }
}
