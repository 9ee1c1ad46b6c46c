/*
 * Shows a key/value attribute list parsed from a JSON string in the launching intent, with a
 * search panel that filters it and a sheet menu for ordering, text encoding and copying. onCreate
 * reads the four KEY_ extras to choose which toolbar actions are visible and to fill an
 * AttributeAdapter. attributesOrgini holds the unfiltered list that every search scans and that an
 * empty query restores. The ExpandableLayout state listener switches between the toolbar with its
 * search button and the search box. Editing either posts the loaded object as a sticky GeoInputBus
 * event before opening Activity_Input, or passes id and type to Activity_Modify, and then
 * finishes.
 */
package com.vn.solnotro.vtools;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.TooltipCompat;

import com.github.clans.fab.FloatingActionButton;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPoint;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolygon;
import com.vn.solnotro.vtools.Database.Controllers.ControlGeoPolyline;
import com.vn.solnotro.vtools.Database.Models.GeoPoint;
import com.vn.solnotro.vtools.Database.Models.GeoPolygon;
import com.vn.solnotro.vtools.Database.Models.GeoPolyline;
import com.vn.solnotro.vtools.Utility.Attribute.AttributeAdapter;
import com.vn.solnotro.vtools.Utility.Attribute.AttributeItem;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Message.GeoInputBus;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class Activity_Attribute extends AppCompatActivity implements View.OnClickListener, TextWatcher {
    /**
     * These extra keys are read from the incoming intent and reused when forwarding to
     * Activity_Geometry and Activity_Modify.
     */
    public static final String KEY_LAYER_NAME = "KEY_LAYER_NAME";
    public static final String KEY_META_DATA = "KEY_META_DATA";
    public static final String KEY_OBJECT_GID = "KEY_OBJECT_GID";
    public static final String KEY_OBJECT_TYPE = "KEY_OBJECT_TYPE";
    private FloatingActionButton fabSearchAttribute;
    private AppCompatEditText txtSearchBox;
    private ExpandableLayout expandSearchLayout;
    private View toolbarTop;
    private AttributeAdapter attributeAdapter;
    /**
     * Snapshot of the adapter's full list, taken after each full load in onCreate and after menu
     * items 1 and 2; search filters it and clearing the query puts it back.
     */
    private ArrayList<AttributeItem> attributesOrgini;
    /**
     * Parsed JSON kept so the menu can rebuild the list in the other ordering.
     */
    private JSONArray jsonAttributeArray;
    private GeoUtility global;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attribute);

        global = new GeoUtility();
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));

        IcDrawableCustom icons = new IcDrawableCustom(this);
        toolbarTop = findViewById(R.id.toolbarTop);
        expandSearchLayout = findViewById(R.id.expandSearchLayout);
        // Starting collapsed keeps the toolbar and search button on screen when the activity
        // opens.
        expandSearchLayout.collapse();
        expandSearchLayout.setOnExpansionUpdateListener((expansionFraction, state) -> {
            // On COLLAPSING the keyboard is hidden and the text cleared; setText("") fires
            // afterTextChanged with an empty text, which restores the full list.
            if (state == ExpandableLayout.State.COLLAPSING) {
                global.getKeyboardUtil().hide(Activity_Attribute.this);
                txtSearchBox.setText("");
                txtSearchBox.clearFocus();
            } else if (state == ExpandableLayout.State.COLLAPSED) {
                // The toolbar and search button come back only once collapsing has finished, so
                // they do not overlap the closing panel.
                toolbarTop.setVisibility(View.VISIBLE);
                fabSearchAttribute.setVisibility(View.VISIBLE);
            } else if (state == ExpandableLayout.State.EXPANDED) {
                toolbarTop.setVisibility(View.GONE);
                fabSearchAttribute.setVisibility(View.GONE);

                // The post delays focus and the keyboard until after the current layout pass, when
                // the expanded box is actually shown.
                txtSearchBox.post(() -> {
                    txtSearchBox.requestFocus();
                    global.getKeyboardUtil().show(Activity_Attribute.this, txtSearchBox);
                });
            }
        });

        AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setImageDrawable(icons.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        imgBack.setOnClickListener(this);
        TooltipCompat.setTooltipText(imgBack, getString(R.string.tooltip_back));

        AppCompatImageView imgViewGeometryInfo = findViewById(R.id.imgViewGeometryInfo);
        imgViewGeometryInfo.setImageDrawable(icons.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_legend));
        imgViewGeometryInfo.setOnClickListener(this);
        TooltipCompat.setTooltipText(imgViewGeometryInfo, getString(R.string.tooltip_geometry_info));

        AppCompatImageView imgEditAttributeInfo = findViewById(R.id.imgEditAttributeInfo);
        imgEditAttributeInfo.setImageDrawable(icons.IcActionBarWhite(CommunityMaterial.Icon3.cmd_square_edit_outline));
        imgEditAttributeInfo.setOnClickListener(this);
        TooltipCompat.setTooltipText(imgEditAttributeInfo, getString(R.string.tooltip_edit_attributes));

        AppCompatImageView imgMenuAttributeInfo = findViewById(R.id.imgMenuAttributeInfo);
        imgMenuAttributeInfo.setImageDrawable(icons.IcActionBarWhite(CommunityMaterial.Icon.cmd_dots_vertical));
        imgMenuAttributeInfo.setOnClickListener(this);
        TooltipCompat.setTooltipText(imgMenuAttributeInfo, getString(R.string.tooltip_more_options));

        AppCompatImageView imgSearchClose = findViewById(R.id.imgSearchClose);
        imgSearchClose.setImageDrawable(icons.IcActionBarBlue(GoogleMaterial.Icon.gmd_arrow_back));
        // Collapsing with animation goes through the state listener above, which clears the
        // search.
        imgSearchClose.setOnClickListener(view -> expandSearchLayout.collapse(true));

        AppCompatImageView imgSearchClear = findViewById(R.id.imgSearchClear);
        imgSearchClear.setOnClickListener(this);
        imgSearchClear.setImageDrawable(icons.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.divider));

        txtSearchBox = findViewById(R.id.txtSearchBox);
        txtSearchBox.addTextChangedListener(this);
        // Returning true for the search action consumes the IME event; the list is already
        // filtered as the text changes.
        txtSearchBox.setOnEditorActionListener((view, actionId, event) -> actionId == EditorInfo.IME_ACTION_SEARCH);

        fabSearchAttribute = findViewById(R.id.fabSearchAttribute);
        fabSearchAttribute.setOnClickListener(this);
        fabSearchAttribute.setImageDrawable(icons.IcSizeDpWhite(MaterialDesignIconic.Icon.gmi_search, 20));

        TextView txtSubtitle = findViewById(R.id.txtSubtitle);

        if (getIntent() != null) {
            // A present key with a null value shows "..."; a missing key hides the subtitle
            // entirely.
            if (getIntent().hasExtra(KEY_LAYER_NAME)) {
                String layerName = getIntent().getStringExtra(KEY_LAYER_NAME);
                if (layerName != null) {
                    txtSubtitle.setText(layerName.toUpperCase());
                } else {
                    txtSubtitle.setText("...");
                }
            } else {
                txtSubtitle.setVisibility(View.GONE);
            }

            if (getIntent().hasExtra(KEY_OBJECT_GID) && getIntent().hasExtra(KEY_OBJECT_TYPE)) {
                // getLongExtra gives the default 0 when the extra was stored as another type, such
                // as an int; 0 is not in the list below, so the edit icon is then hidden.
                long objectType = getIntent().getLongExtra(KEY_OBJECT_TYPE, 0);
                // Editing is only offered for object types 2, 3, 4 and 5
                if (objectType == 3L || objectType == 4L || objectType == 5L || objectType == 2L) {
                    imgEditAttributeInfo.setVisibility(View.VISIBLE);
                } else {
                    imgEditAttributeInfo.setVisibility(View.GONE);
                }
            } else {
                // Without both object id and type, both the edit and the geometry actions are
                // hidden.
                imgEditAttributeInfo.setVisibility(View.GONE);
                imgViewGeometryInfo.setVisibility(View.GONE);
            }

            if (getIntent().hasExtra(KEY_META_DATA)) {
                try {
                    // The adapter is created and attached before parsing, so after a JSONException
                    // the list stays empty and the error message is shown as a toast if it has
                    // one.
                    attributeAdapter = new AttributeAdapter(this);
                    ListView lvAttributes = findViewById(R.id.lvAttributes);
                    lvAttributes.setAdapter(attributeAdapter);
                    jsonAttributeArray = new JSONArray(getIntent().getStringExtra(KEY_META_DATA));
                    // Menu item 2 passes the same true flag and menu item 1 passes false, so this
                    // first load uses the same ordering as item 2.
                    attributeAdapter.setAttributes(jsonAttributeArray, true);
                    attributesOrgini = attributeAdapter.getAttributes();
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (e.getMessage() != null) {
                        Toasty.error(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The object box is set up on every resume, before the edit action loads objects through
        // the controllers.
        global.initObjectBox((Apps) getApplication());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The adapter is null when KEY_META_DATA was absent, so typing then has no effect.
        if (attributeAdapter == null) {
            return;
        }
        if (editable != null) {
            if (editable.length() == 0) {
                attributeAdapter.setAttributes(attributesOrgini);
            } else {
                // The query loses its diacritics, all whitespace and its case; for example "Ab C"
                // becomes "abc".
                String keySearch = global.removeDiacritics(editable.toString()).replaceAll("\\s", "").toLowerCase();
                // A query made only of spaces strips to an empty key, so the list keeps whatever
                // filter it showed before.
                if (keySearch.trim().length() > 0) {
                    if (txtSearchBox != null) {
                        // The filter runs on a later turn of the main thread's message loop, using
                        // the key captured here.
                        txtSearchBox.post(() -> attributeAdapter.setAttributes(searchAttribute(keySearch)));
                    }
                }
            }
        } else {
            attributeAdapter.setAttributes(attributesOrgini);
        }
    }

    /**
     * Types 3, 4 and 5 are looked up by id as GeoPoint, GeoPolyline and GeoPolygon; if nothing is
     * found, the activity stays open and nothing happens. Type 2 is sent to Activity_Modify
     * without a lookup, and other types do nothing.
     */
    private void onEditAttribute(long objectGid, long objectType) {
        if (objectType == 3L) {
            GeoPoint mGeoPoint = new ControlGeoPoint().getById(objectGid);
            if (mGeoPoint != null) {
                // The event is posted sticky before startActivity so it is already waiting when
                // the new activity subscribes.
                EventBus.getDefault().postSticky(new GeoInputBus(mGeoPoint));
                startActivity(new Intent(this, Activity_Input.class));
                finish();
            }
        } else if (objectType == 4L) {
            GeoPolyline mGeoPolyline = new ControlGeoPolyline().getById(objectGid);
            if (mGeoPolyline != null) {
                EventBus.getDefault().postSticky(new GeoInputBus(mGeoPolyline));
                startActivity(new Intent(this, Activity_Input.class));
                finish();
            }
        } else if (objectType == 5L) {
            GeoPolygon mGeoPolygon = new ControlGeoPolygon().getById(objectGid);
            if (mGeoPolygon != null) {
                EventBus.getDefault().postSticky(new GeoInputBus(mGeoPolygon));
                startActivity(new Intent(this, Activity_Input.class));
                finish();
            }
        } else if (objectType == 2L) {
            Intent launchModify = new Intent(this, Activity_Modify.class);
            launchModify.putExtra(Activity_Attribute.KEY_OBJECT_GID, objectGid);
            launchModify.putExtra(Activity_Attribute.KEY_OBJECT_TYPE, objectType);
            startActivity(launchModify);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // While the search panel is open, back closes the panel instead of the activity.
        if (expandSearchLayout.isExpanded()) {
            expandSearchLayout.collapse(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;

            case R.id.imgViewGeometryInfo:
                // All three extras are required here, but the geometry icon stays visible when
                // only the layer name is missing; a tap then does nothing.
                if (getIntent().hasExtra(KEY_LAYER_NAME) && getIntent().hasExtra(KEY_OBJECT_GID) && getIntent().hasExtra(KEY_OBJECT_TYPE)) {
                    Intent launchGeometry = new Intent(this, Activity_Geometry.class);
                    launchGeometry.putExtra(KEY_LAYER_NAME, getIntent().getStringExtra(Activity_Attribute.KEY_LAYER_NAME));
                    launchGeometry.putExtra(KEY_OBJECT_GID, getIntent().getLongExtra(Activity_Attribute.KEY_OBJECT_GID, 0));
                    launchGeometry.putExtra(KEY_OBJECT_TYPE, getIntent().getLongExtra(Activity_Attribute.KEY_OBJECT_TYPE, 0));
                    startActivity(launchGeometry);
                }
                break;

            case R.id.imgEditAttributeInfo:
                if (getIntent().hasExtra(KEY_OBJECT_GID) && getIntent().hasExtra(KEY_OBJECT_TYPE)) {
                    onEditAttribute(getIntent().getLongExtra(KEY_OBJECT_GID, 0), getIntent().getLongExtra(KEY_OBJECT_TYPE, 0));
                }
                break;

            case R.id.imgSearchClear:
                // The first tap on a box with text empties it, which restores the full list; a tap
                // on an empty box closes the panel.
                if (txtSearchBox != null && txtSearchBox.getText() != null && txtSearchBox.getText().length() > 0) {
                    txtSearchBox.setText("");
                } else {
                    expandSearchLayout.collapse(true);
                }
                break;

            case R.id.fabSearchAttribute:
                expandSearchLayout.expand(true);
                break;

            case R.id.imgMenuAttributeInfo:
                // No menu is shown when no attribute data was loaded.
                if (attributeAdapter == null) {
                    break;
                }
                AsDialogCustom mAsDialogCustom = new AsDialogCustom(this)
                        .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true);

                // Only the ordering opposite to the current one is offered, and only when the JSON
                // was parsed and the adapter reports a field order.
                if (jsonAttributeArray != null && attributeAdapter.isHasFieldOrder()) {
                    if (attributeAdapter.isKeepOrdering()) {
                        mAsDialogCustom.addSheetItem("1", R.string.copy_all_attributes_sort_alphabet, R.color.material_aqua_500);
                    } else {
                        mAsDialogCustom.addSheetItem("2", R.string.copy_all_attributes_sort_default, R.color.material_aqua_500);
                    }
                }

                // One item is added for each encoding other than the current one; for example,
                // with VNI current, items 3 and 5 appear.
                if (attributeAdapter.getDisplayEncodingCurrent() != AttributeAdapter.DisplayEncoding.TCVN3) {
                    mAsDialogCustom.addSheetItem("3", R.string.font_display_as_source_tcvn3, R.color.accent);
                }

                if (attributeAdapter.getDisplayEncodingCurrent() != AttributeAdapter.DisplayEncoding.VNI) {
                    mAsDialogCustom.addSheetItem("4", R.string.font_display_as_source_vni, R.color.accent);
                }

                if (attributeAdapter.getDisplayEncodingCurrent() != AttributeAdapter.DisplayEncoding.DEFAULT) {
                    mAsDialogCustom.addSheetItem("5", R.string.font_display_as_source_default, R.color.accent);
                }

                mAsDialogCustom.addSheetItem("6", R.string.copy_all_attributes_as_text, R.color.primary_text);
                mAsDialogCustom.addSheetItem("7", R.string.copy_all_attributes_as_json, R.color.primary_text);
                mAsDialogCustom.setListener((item, which) -> {
                    switch (item.getId()) {
                        case "1":
                            // Reloading rebuilds the list and replaces the snapshot, so later
                            // searches and clears use the new ordering.
                            attributeAdapter.setAttributes(jsonAttributeArray, false);
                            attributesOrgini = attributeAdapter.getAttributes();
                            break;

                        case "2":
                            attributeAdapter.setAttributes(jsonAttributeArray, true);
                            attributesOrgini = attributeAdapter.getAttributes();
                            break;

                        case "3":
                            // Encoding changes leave attributesOrgini unchanged, so search still
                            // scans the same items.
                            attributeAdapter.setEncodingToTCVN3();
                            break;

                        case "4":
                            attributeAdapter.setEncodingToVNI();
                            break;

                        case "5":
                            attributeAdapter.setEncodingToDefault();
                            break;

                        case "6":
                            attributeAdapter.copyAllAsText();
                            break;

                        case "7":
                            attributeAdapter.copyAllAsJson();
                            break;
                    }
                }).show();
                break;
        }
    }

    /**
     * Items are scanned in order and each is added at most once, because a match skips the
     * remaining checks. The key, the raw value and the value as converted by the adapter's TCVN3
     * and VNI converters are each normalized like the query and tested with contains. For example,
     * the query "abc" matches the key "A B C".
     */
    private ArrayList<AttributeItem> searchAttribute(String keySearch) {
        ArrayList<AttributeItem> filteredAttributes = new ArrayList<>();
        // keep the items whose key or value (as is, or converted from TCVN3 / VNI) contains the search text
        for (AttributeItem item : attributesOrgini) {
            if (global.removeDiacritics(item.getKey().replaceAll("\\s", "").toLowerCase()).contains(keySearch)) {
                filteredAttributes.add(item);
                continue;
            }

            if (global.removeDiacritics(item.getVal().replaceAll("\\s", "").toLowerCase()).contains(keySearch)) {
                filteredAttributes.add(item);
                continue;
            }

            if (global.removeDiacritics(attributeAdapter.getConverterTCVN3()
                    .convert(item.getVal()).replaceAll("\\s", "").toLowerCase()).contains(keySearch)) {
                filteredAttributes.add(item);
                continue;
            }

            if (global.removeDiacritics(attributeAdapter.getConverterVNI()
                    .convert(item.getVal()).replaceAll("\\s", "").toLowerCase()).contains(keySearch)) {
                filteredAttributes.add(item);
            }
        }
        return filteredAttributes;
    }
}
