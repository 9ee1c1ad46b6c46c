/*
 * Lets the user edit a stored waypoint's name and its key/value properties, then saves them and
 * broadcasts the result. onCreate reads the object id and type from the intent and loads the
 * waypoint. It then adds one input row for the name and one row per stored property to
 * viewModifyLayout. The add and clear dialogs change the layout and textInputViews together, so
 * that list always matches the property rows on screen. On submit, type 2 rewrites the name and
 * the whole property set, saves, posts a sticky event and closes; any other type just closes.
 */
package com.vn.solnotro.vtools;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;

import com.github.clans.fab.FloatingActionButton;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoWaypoint;
import com.vn.solnotro.vtools.Database.Models.GeoWaypoint;
import com.vn.solnotro.vtools.Utility.Custom.TextInputView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Items.HashItem;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.Message.GeoOutputBus;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Modify extends AppCompatActivity {
    /**
     * Intent extra keys. onCreate requires both to be present and reads both as long values.
     */
    public static final String KEY_OBJECT_GID = "KEY_OBJECT_GID";
    public static final String KEY_OBJECT_TYPE = "KEY_OBJECT_TYPE";
    private GeoUtility global;
    private LinearLayout viewModifyLayout;
    /**
     * Property rows in screen order. The name row is held separately in textWaypointName, so the
     * duplicate check, the clear action and saving never touch it.
     */
    private ArrayList<TextInputView> textInputViews;
    /**
     * Read from the intent extras. Type 2 is the only type the submit button saves.
     */
    private long gid, type;
    private TextInputView textWaypointName;

    /**
     * Opens a dialog with a key field and a value field. On accept, it appends a new text-area
     * property row to both the layout and textInputViews.
     */
    private void addProperties() {
        View view = View.inflate(this, R.layout.item_input_text, null);

        MaterialEditText txtInputContent = view.findViewById(R.id.txtInputContent);
        txtInputContent.setHint(R.string.waypoint_properties_key_hint);
        txtInputContent.setFloatingLabelText(getString(R.string.waypoint_properties_key_hint));
        txtInputContent.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        // When the key field loses focus, its text is replaced by the title-cased, normalized
        // form, so the user sees the key as it will be stored.
        txtInputContent.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && txtInputContent.getText() != null) {
                String val = global.normalizeAlphanumeric(global.toTitleCase(txtInputContent.getText().toString()));
                txtInputContent.setText(val);
            }
        });

        MaterialEditText txtInputDescription = view.findViewById(R.id.txtInputDescription);
        txtInputDescription.setHint(R.string.waypoint_properties_value_hint);
        txtInputDescription.setFloatingLabelText(getString(R.string.waypoint_properties_value_hint));
        txtInputDescription.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(this));

        new MsDialogCustom().MsBuilder(this, R.color.alert_primary, true, false, view)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(dialog -> {
                    // The dialog is dismissed only after a row is added. An empty or duplicate key
                    // keeps it open for correction, and if either field's text is null nothing
                    // happens at all.
                    if (txtInputContent.getText() != null && txtInputDescription.getText() != null) {
                        String key = global.normalizeAlphanumeric(global.toTitleCase(txtInputContent.getText().toString().trim()));
                        // Duplicates are matched ignoring case. For example, a new key "Color" is
                        // rejected when a row named "color" already exists.
                        if (key.length() > 0 && !checkKeyIsExist(key)) {
                            TextInputView textInputView = new TextInputView(this);
                            textInputView.setFieldAlias(key);
                            textInputView.setFieldValue(txtInputDescription.getText().toString().trim());
                            textInputView.setTextAreaMode(true);
                            viewModifyLayout.addView(textInputView);
                            textInputViews.add(textInputView);
                            dialog.dismiss();
                        } else {
                            txtInputContent.requestFocus();
                            // Flags the key field red for 3000 ms, then restores the accent color.
                            txtInputContent.setPrimaryColor(getColor(R.color.material_red_500));
                            txtInputContent.postDelayed(() -> txtInputContent.setPrimaryColor(getColor(R.color.accent)), 3000);
                        }
                    }
                    return null;
                })
                .show();
    }

    /**
     * Scans the property rows in order and returns true at the first alias equal to key, ignoring
     * case and surrounding spaces. An empty list gives false.
     */
    private boolean checkKeyIsExist(String key) {
        boolean isExist = false;
        for (TextInputView textInputView : textInputViews) {
            if (textInputView.getFieldAlias().trim().toLowerCase().equals(key.trim().toLowerCase())) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * Asks for confirmation, then removes every property row whose value is blank after trimming.
     */
    private void clearEmptyProperties() {
        View view = View.inflate(this, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox chbConfirm = view.findViewById(R.id.chbConfirm);
        chbConfirm.setText(R.string.modify_remove_all_comfirm);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.modify_remove_all_empty_value_msg, R.color.alert_warning, true, false, view)
                .setNegativeText(R.string.btn_cancel)
                .onNegative(dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(dialog -> {
                    // Accept does nothing until the checkbox is ticked, and the dialog stays open.
                    if (chbConfirm.isChecked()) {
                        // Rows to keep are collected in order and the list is rebuilt from them.
                        // Removing from textInputViews while iterating over it would throw
                        // ConcurrentModificationException.
                        ArrayList<TextInputView> reInit = new ArrayList<>();
                        for (TextInputView textInputView : textInputViews) {
                            if (textInputView.getFieldValue().trim().length() == 0) {
                                viewModifyLayout.removeView(textInputView);
                            } else {
                                reInit.add(textInputView);
                            }
                        }
                        textInputViews.clear();
                        textInputViews = new ArrayList<>();
                        textInputViews.addAll(reInit);

                        dialog.dismiss();
                    }
                    return null;
                })
                .show();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify);

        global = new GeoUtility();
        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(this);

        AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setImageDrawable(icDrawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        imgBack.setOnClickListener(v -> finish());
        TooltipCompat.setTooltipText(imgBack, getString(R.string.tooltip_back));

        AppCompatImageView imgClear = findViewById(R.id.imgClear);
        imgClear.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_notification_clear_all));
        imgClear.setOnClickListener(v -> clearEmptyProperties());
        TooltipCompat.setTooltipText(imgClear, getString(R.string.tooltip_clear));

        AppCompatImageView imgSubmit = findViewById(R.id.imgSubmit);
        imgSubmit.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
        imgSubmit.setOnClickListener(v -> {
            // type 2 is a waypoint
            if (type == 2L) {
                ControlGeoWaypoint controlGeoWaypoint = new ControlGeoWaypoint();
                // The waypoint is reloaded by gid. If it no longer exists, the click does nothing.
                GeoWaypoint geoWaypoint = controlGeoWaypoint.getById(gid);
                if (geoWaypoint != null) {
                    // set waypoint name; the name is required, as its label shows
                    if (textWaypointName != null) {
                        // An empty name blocks the whole save: the row is marked, a warning is
                        // shown, and nothing is written.
                        if (textWaypointName.getFieldValue().length() == 0) {
                            textWaypointName.setErrorMode(true);
                            Toasty.warning(this, getString(R.string.form_check_warning), Toast.LENGTH_LONG).show();
                            return;
                        }
                        geoWaypoint.setWaypoint_name(textWaypointName.getFieldValue());
                    }

                    // set properties value
                    if (textInputViews != null) {
                        // All rows are folded into one JSON object, which replaces the stored
                        // properties entirely. For example, rows Color=Red and Size=(empty) are
                        // saved as [{"Color":"Red","Size":""}], and no rows gives [{}].
                        JSONObject propertiesObj = new JSONObject();
                        for (TextInputView textInputView : textInputViews) {
                            try {
                                propertiesObj.put(textInputView.getFieldAlias(), textInputView.getFieldValue());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        JSONArray propertiesArray = new JSONArray();
                        propertiesArray.put(propertiesObj);
                        geoWaypoint.setWaypointAttributeArray(propertiesArray);
                    }

                    if (controlGeoWaypoint.save(geoWaypoint)) {
                        // Sticky posting keeps the event for subscribers that register after this
                        // activity has closed.
                        EventBus.getDefault().postSticky(new GeoOutputBus(geoWaypoint));
                        finish();
                    } else {
                        Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Types other than 2 close without saving.
                finish();
            }
        });
        TooltipCompat.setTooltipText(imgSubmit, getString(R.string.tooltip_save));

        FloatingActionButton fabAddProperties = findViewById(R.id.fabAddProperties);
        fabAddProperties.setImageDrawable(icDrawableCustom.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_tag_plus, 18));
        fabAddProperties.setOnClickListener(v -> addProperties());

        viewModifyLayout = findViewById(R.id.viewModifyLayout);
        textInputViews = new ArrayList<>();
        // Both extras must be present; otherwise the activity is finished.
        if (getIntent() != null && getIntent().hasExtra(KEY_OBJECT_GID) && getIntent().hasExtra(KEY_OBJECT_TYPE)) {
            gid = getIntent().getLongExtra(KEY_OBJECT_GID, 0);
            type = getIntent().getLongExtra(KEY_OBJECT_TYPE, 0);

            AppCompatTextView txtSubtitle = findViewById(R.id.txtSubtitle);
            if (type == 2L) {
                // Shows the waypoints label followed by the id, for example " (#42)" when gid is
                // 42.
                txtSubtitle.setText(getString(R.string.manager_waypoints) + " (#" + gid + ")");
            } else {
                txtSubtitle.setVisibility(View.GONE);
            }

            // The waypoint is loaded whatever the type. A missing record leaves only an error
            // toast and an empty form.
            ControlGeoWaypoint controlGeoWaypoint = new ControlGeoWaypoint();
            GeoWaypoint geoWaypoint = controlGeoWaypoint.getById(gid);
            if (geoWaypoint != null) {
                textWaypointName = new TextInputView(this);
                // The " (*)" suffix marks the name as required, which matches the empty-name check
                // on submit.
                textWaypointName.setFieldAlias(getString(R.string.gs_waypoint_name) + " (*)");
                textWaypointName.setFieldValue(geoWaypoint.getWaypoint_name());
                viewModifyLayout.addView(textWaypointName);
                try {
                    // The stored attribute string is parsed as a JSON array into key/value items,
                    // and each item becomes a text-area row. A parse failure is logged and leaves
                    // no property rows.
                    List<HashItem> properties = global.parseHashItemArray(new JSONArray(geoWaypoint.getWaypoint_attribute()));
                    if (properties.size() > 0) {
                        for (HashItem item : properties) {
                            TextInputView textInputView = new TextInputView(this);
                            textInputView.setFieldAlias(item.getKey());
                            textInputView.setFieldValue(item.getValue());
                            textInputView.setTextAreaMode(true);
                            viewModifyLayout.addView(textInputView);
                            textInputViews.add(textInputView);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toasty.error(this, getString(R.string.gs_access_to_database_error), Toast.LENGTH_LONG).show();
            }
        } else {
            finish();
        }

        View rootView = findViewById(R.id.rootView);
        // Runs after every input row has been added, so those rows are inside rootView when the
        // typeface is applied.
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(rootView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume with the application object, which must be an Apps instance for the
        // cast to succeed.
        global.initObjectBox((Apps) getApplication());
    }
}
