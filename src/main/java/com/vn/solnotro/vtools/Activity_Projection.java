/*
 * Shows the details of one coordinate reference system that arrives as a JSON string extra. It
 * builds a ProjItem from that JSON, fills labels for its code, name and description, and parses
 * its PROJ.4 definition with proj4j to show the units and ellipsoid. The PROJ.4 text is also shown
 * with one parameter per line. Three buttons copy that text, share it together with the item name
 * through the system chooser, or open a ProjectionCreator dialog seeded with this item so it can
 * be cloned. A JSON parse failure leaves every detail label unfilled, while a proj4j failure
 * affects only the unit and ellipsoid labels.
 */
package com.vn.solnotro.vtools;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;

import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.vn.solnotro.vtools.Fragment.Dialog.ProjectionCreator;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;

import es.dmoral.toasty.Toasty;

import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.datum.Ellipsoid;
import org.locationtech.proj4j.proj.Projection;
import org.locationtech.proj4j.units.Unit;

public class Activity_Projection extends AppCompatActivity {
    /**
     * Intent extra key whose value must be the item's JSONObject as a String; without it onCreate
     * fills none of the detail views.
     */
    public static final String KEY_PROJ_DETAIL = "KEY_PROJ_DETAIL";

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projection);

        // Controls
        AppCompatImageView imgBack = findViewById(R.id.imgBack);
        // The back arrow is wired before the intent is read, so it still closes the screen when no
        // detail was passed.
        imgBack.setOnClickListener(view -> finish());
        imgBack.setImageDrawable(new IcDrawableCustom(this).IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        TooltipCompat.setTooltipText(imgBack, getString(R.string.tooltip_back));

        if (getIntent() != null) {
            // Init Helper utilities
            final GeoUtility helper = new GeoUtility();
            helper.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));

            final String projDetailString = getIntent().getStringExtra(KEY_PROJ_DETAIL);
            if (projDetailString != null) {
                try {
                    // ProjItem is built straight from the parsed JSON; a malformed string throws
                    // JSONException and skips everything down to the catch at the end.
                    final ProjItem projItem = new ProjItem(new JSONObject(projDetailString));

                    // apply to view
                    AppCompatTextView txtEpsg = findViewById(R.id.txtEpsg);
                    // apply EPSG
                    if (projItem.getEpsg() > 0) {
                        // Positive codes are shown as EPSG codes, so 4326 shows "EPSG:4326"; below
                        // -10000 the code is negated for a user label, so -20001 shows
                        // "USER:20001".
                        txtEpsg.setText("EPSG:" + projItem.getEpsg());
                    } else if (projItem.getEpsg() < -10000) {
                        // user defined
                        txtEpsg.setText("USER:" + projItem.getEpsg() * -1);
                    } else {
                        // Codes from -10000 through 0 land here, with the group string before the
                        // negated code, so -5 shows group + ":5" and 0 shows group + ":0".
                        txtEpsg.setText(projItem.getGroup() + ":" + projItem.getEpsg() * -1);
                    }

                    AppCompatTextView txtName = findViewById(R.id.txtName);
                    txtName.setText(projItem.getName());

                    AppCompatTextView txtDesc = findViewById(R.id.txtDesc);
                    txtDesc.setText(projItem.getDesc());

                    AppCompatTextView txtUnit = findViewById(R.id.txtUnit);
                    AppCompatTextView txtEllipsoid = findViewById(R.id.txtEllipsoid);
                    // Parsing has its own try so a bad PROJ.4 string only puts the error message,
                    // or "!!!" when there is none, into the unit and ellipsoid labels, while name,
                    // description, PROJ.4 text and buttons are still set up below.
                    try {
                        CRSFactory factory = new CRSFactory();
                        // proj4j parses the "+key=value" definition into a CRS, and the projection
                        // it carries supplies the units and ellipsoid read next.
                        CoordinateReferenceSystem crs = factory.createFromParameters("PROJ4", projItem.getProj4());
                        Projection projection = crs.getProjection();

                        final Unit unit = projection.getUnits();
                        // Both the plural name and the abbreviation must be present, so plural
                        // "metres" with abbreviation "m" gives "metres (m)"; any missing part
                        // shows "..." instead.
                        if (unit != null && unit.plural != null && unit.abbreviation != null) {
                            txtUnit.setText(unit.plural + " (" + unit.abbreviation + ")");
                        } else {
                            txtUnit.setText("...");
                        }

                        final Ellipsoid ellipsoid = projection.getEllipsoid();
                        if (ellipsoid != null && ellipsoid.getName() != null) {
                            txtEllipsoid.setText(ellipsoid.getName());
                        } else {
                            txtEllipsoid.setText("...");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e.getMessage() != null) {
                            txtUnit.setText(e.getMessage());
                            txtEllipsoid.setText(e.getMessage());
                        } else {
                            txtUnit.setText("!!!");
                            txtEllipsoid.setText("!!!");
                        }
                    }

                    AppCompatTextView txtProj4 = findViewById(R.id.txtProj4);
                    // The regex matches a space followed by a literal plus, so "+proj=utm
                    // +zone=48" is shown as "+proj=utm" and "+zone=48" on separate lines; copy and
                    // share below use the unsplit string.
                    txtProj4.setText(projItem.getProj4().replaceAll(" \\+", "\n\\+"));

                    // action copy & share
                    AppCompatButton btnCopyProj4 = findViewById(R.id.btnCopyProj4);
                    // Copies the original single-line PROJ.4 string, not the multi-line text shown
                    // above.
                    btnCopyProj4.setOnClickListener(view -> helper.copyToClipboard(this, projItem.getProj4()));
                    helper.getFontsUtil().applyTypefaceRobotoCondensedBold(btnCopyProj4);

                    AppCompatButton btnShareProj4 = findViewById(R.id.btnShareProj4);
                    // Shares plain text made of the item name, a blank line, then the PROJ.4
                    // string, and lets the user pick the receiving app in a chooser.
                    btnShareProj4.setOnClickListener(view -> {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "PROJ.4 - vTools for Survey");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, projItem.getName() + ":\n\n" + projItem.getProj4());
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.export_share_msg)));
                    });
                    helper.getFontsUtil().applyTypefaceRobotoCondensedBold(btnShareProj4);

                    AppCompatButton btnCloneProj4 = findViewById(R.id.btnCloneProj4);
                    btnCloneProj4.setOnClickListener(view -> {
                        // A new dialog is created on each tap and given this item before it is
                        // shown; the class simple name serves as the fragment tag.
                        ProjectionCreator dialogNew = new ProjectionCreator();
                        dialogNew.setProjItemInit(projItem);
                        dialogNew.show(getSupportFragmentManager(), ProjectionCreator.class.getSimpleName());
                    });
                    helper.getFontsUtil().applyTypefaceRobotoCondensedBold(btnCloneProj4);

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (e.getMessage() != null) {
                        // A JSONException without a message is only logged, so no toast appears
                        // and the detail views keep their layout defaults.
                        Toasty.error(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

        }
    }
}
