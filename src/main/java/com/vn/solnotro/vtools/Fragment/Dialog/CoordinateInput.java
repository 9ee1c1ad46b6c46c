/*
 * Lets the user type or paste a list of points in a chosen projection, converts them to WGS84
 * `LatLng` values with altitude, and hands them to a listener before closing. Input is one string
 * in which points are separated by "@" and fields by ";", as "x;y" or "x;y;alt", with all
 * whitespace removed first. `onInputData` and `onCalculateData` share the same parsing; the first
 * transforms and delivers the points, the second computes planar length, perimeter and area on the
 * raw numbers. `projTransformer` follows the projection picker and also sets the field's hint.
 * Every failure flashes the field and an error message for three seconds.
 */
package com.vn.solnotro.vtools.Fragment.Dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.github.florent37.expansionpanel.ExpansionLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.ListProjView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Callers set the listener and optional starting projection before the dialog is shown, because
 * `projInit` is read only once, in `onCreateView`.
 */
@SuppressWarnings("ALL")
public class CoordinateInput extends BottomSheetDialogFragment {

    /**
     * Resolved in `onCreateView`; `showErrorBg` switches the field's primary color to `errorColor`
     * and back to `normalColor` after 3000 ms.
     */
    private int normalColor;
    private int errorColor;

    /**
     * When null, `onInputData` still parses and validates but neither reports the points nor
     * dismisses the dialog.
     */
    private CoordinateInputListener coordinateInputListener;

    /**
     * Null means `onCreateView` falls back to the projection returned by
     * `GeoUtility.getCurrentProjection()`.
     */
    private ProjItem projInit;
    /**
     * Rebuilt whenever the picker reports a non-null projection; `getTransform` returns null while
     * this is null, which callers treat as an input error.
     */
    private ProjTransformer projTransformer;

    /**
     * View references are assigned in `onCreateView` and used by every handler below, so those
     * handlers rely on the view having been created with a context.
     */
    private AppCompatTextView txtErrorMsg;
    private MaterialEditText txtListCoordinate;
    private ListProjView lpvInput;
    private ExpansionLayout expansionCalculateLayout;
    private AppCompatImageView imgCalculate;
    private AppCompatTextView txtCalculateLength;
    private AppCompatTextView txtCalculatePerimeter;
    private AppCompatTextView txtCalculateArea;

    /**
     * Geometry is computed on the typed numbers as they are, with no projection transform, so
     * results are in the input's own units. Labels are reset to "..." first so a failed parse or a
     * short list never leaves stale values.
     */
    @SuppressWarnings("unchecked")
    private void onCalculateData() {
        txtCalculateLength.setText(getString(R.string.geo_editing_length, "..."));
        txtCalculatePerimeter.setText(getString(R.string.geo_editing_perimeter, "..."));
        txtCalculateArea.setText(getString(R.string.geo_editing_area, "..."));

        if (txtListCoordinate.getText() == null) {
            return;
        }
        // `trim()` does not remove U+FEFF, hence the separate BOM strip. Removing every whitespace
        // character also joins digits split by spaces, so "1 2;3" reads as "12;3".
        String fixString = removeUTF8WithBOM(txtListCoordinate.getText().toString().trim())
                .replaceAll("\\n", "")
                .replaceAll("\\s", "");
        ArrayList<String[]> coordsString = new ArrayList<>();
        // For example "100;200@300;400;5" yields two point strings.
        String[] lines = fixString.split("@");

        for (String line : lines) {
            // Skips empty segments such as the one before a leading "@" or between "@@".
            if (line.trim().length() > 0) {
                try {
                    String[] parts = line.trim().split(";");
                    // Two fields get a "0" altitude and any other count is an error. `split(";")`
                    // drops trailing empty strings, so "1;2;" counts as two fields.
                    if (parts.length == 3) {
                        coordsString.add(parts);
                    } else {
                        if (parts.length == 2) {
                            coordsString.add(new String[]{
                                    parts[0], parts[1], "0"});
                        } else {
                            showErrorMsg();
                            return;
                        }
                    }
                } catch (Exception e) {
                    showErrorMsg();
                    return;
                }
            }
        }
        // Reached when the text holds nothing but separators, for example "@@".
        if (coordsString.size() <= 0) {
            showErrorMsg();
            return;
        }

        List<Coordinate> coordinates = new ArrayList<>();

        // Only x and y feed the geometry; a third field is ignored here and is not parsed.
        for (String[] coordString : coordsString) {
            try {
                double x = Double.parseDouble(coordString[0]);
                double y = Double.parseDouble(coordString[1]);
                coordinates.add(new Coordinate(x, y));
            } catch (Exception e) {
                showErrorMsg();
                return;
            }
        }

        // A JTS `LineString` needs zero or at least two points, so a single point is reported as
        // an error.
        if (coordinates.size() < 2) {
            showErrorMsg();
            return;
        }

        Coordinate[] coords = coordinates.toArray(new Coordinate[coordinates.size()]);

        GeometryFactory factory = new GeometryFactory();
        LineString lineString = factory.createLineString(coords);
        // Planar sum of segment lengths: (0,0),(3,4) gives 5, shown as "5.000".
        double lineLength = lineString.getLength();
        // `Locale.ENGLISH` keeps the decimal separator a dot whatever the device locale; "%.03f"
        // gives three decimals.
        txtCalculateLength.setText(getString(R.string.geo_editing_length, String.format(Locale.ENGLISH, "%.03f", lineLength)));

        // A JTS linear ring needs at least four points including the closing one, which three
        // input points plus the repeat provide. Example (0,0),(3,0),(3,4): length 7.000, perimeter
        // 12.000 including the closing side of 5, area 6.000.
        if (coordinates.size() >= 3) {
            // close the ring by repeating the first point
            coordinates.add(new Coordinate(coordinates.get(0).x, coordinates.get(0).y));
            coords = coordinates.toArray(new Coordinate[coordinates.size()]);
            factory = new GeometryFactory();
            Polygon polygon = factory.createPolygon(coords);

            double perimeter = polygon.getLength();
            txtCalculatePerimeter.setText(getString(R.string.geo_editing_perimeter, String.format(Locale.ENGLISH, "%.03f", perimeter)));

            double area = polygon.getArea();
            txtCalculateArea.setText(getString(R.string.geo_editing_area, String.format(Locale.ENGLISH, "%.03f", area)));
        }
    }

    /**
     * A degree-based projection shows the lat/lng example hint; any other projection, or no
     * transformer, shows the x/y hint.
     */
    private void onInitWithUnitProj() {
        if (projTransformer != null && projTransformer.isUnitDegree()) {
            txtListCoordinate.setHint(R.string.fnd_input_list_hind_latlng);
        } else {
            txtListCoordinate.setHint(R.string.fnd_input_list_hind_xy);
        }
    }

    /**
     * Parses like `onCalculateData` but keeps altitude and converts each point to WGS84. The first
     * bad field or failed transform aborts the whole batch, so the listener never receives a
     * partial list. On success it passes points in input order together with the picker's
     * projection, then dismisses.
     */
    private void onInputData() {
        // Returns silently here, unlike the other failures, which show the error message.
        if (txtListCoordinate.getText() == null) {

            return;
        }
        String fixString = removeUTF8WithBOM(txtListCoordinate.getText().toString().trim())
                .replaceAll("\\n", "")
                .replaceAll("\\s", "");
        ArrayList<String[]> coordsString = new ArrayList<>();
        String[] lines = fixString.split("@");
        for (String line : lines) {
            if (line.trim().length() > 0) {
                try {
                    String[] parts = line.trim().split(";");
                    if (parts.length == 3) {
                        coordsString.add(parts);
                    } else {
                        if (parts.length == 2) {
                            coordsString.add(new String[]{
                                    parts[0], parts[1], "0"});
                        } else {
                            showErrorMsg();
                            return;
                        }
                    }
                } catch (Exception e) {
                    showErrorMsg();
                    return;
                }
            }
        }
        if (coordsString.size() <= 0) {
            showErrorMsg();
            return;
        }
        List<LatLng> coordinates = new ArrayList<>();
        for (String[] coordString : coordsString) {
            try {
                double x = Double.parseDouble(coordString[0]);
                double y = Double.parseDouble(coordString[1]);
                // A third field that is not a number aborts the batch even though x and y parsed.
                double alt = Double.parseDouble(coordString[2]);
                // Altitude is set on the transformed point because the transformer handles only
                // the two horizontal values.
                LatLng latLng = getTransform(x, y);
                if (latLng != null) {
                    latLng.setAlt(alt);
                    coordinates.add(latLng);
                } else {
                    showErrorMsg();
                    return;
                }
            } catch (Exception e) {
                showErrorMsg();
                return;
            }
        }
        if (coordinates.size() <= 0) {
            showErrorMsg();
            return;
        }

        // Without a listener the dialog stays open and nothing is reported.
        if (coordinateInputListener != null) {
            coordinateInputListener.onCoordinateInputFinished(coordinates, lpvInput.getProjSelected());
            dismiss();
        }
    }

    /**
     * For degree units the first typed field is passed as the transformer's second argument and
     * the second field as its first; other units keep the order. Either way the result's y becomes
     * the first `LatLng` argument and its x the second.
     */
    private LatLng getTransform(double x, double y) {

        if (projTransformer == null) {
            return null;
        }

        if (projTransformer.isUnitDegree()) {
            ProjCoordinate proj = projTransformer.transformEpsgToWgs84(y, x);
            if (proj == null) {
                return null;
            }
            return new LatLng(proj.y, proj.x);
        } else {
            ProjCoordinate proj = projTransformer.transformEpsgToWgs84(x, y);
            if (proj == null) {
                return null;
            }
            return new LatLng(proj.y, proj.x);
        }
    }

    /**
     * Strips one leading U+FEFF, which pasted file text may carry and which would make
     * `Double.parseDouble` fail on the first number.
     */
    private String removeUTF8WithBOM(String str) {
        if (str.startsWith("\uFEFF")) {
            return str.substring(1);
        }
        return str;
    }

    /**
     * `MaterialEditText` gets focus and an error primary color; other edit texts swap background
     * drawables. Each call posts its own restore after 3000 ms, so rapid repeats restore at the
     * first call's deadline.
     */
    private void showErrorBg(AppCompatEditText editText) {
        if (editText instanceof MaterialEditText) {
            MaterialEditText editTex = (MaterialEditText) editText;
            editTex.requestFocus();
            editTex.setPrimaryColor(errorColor);
            editText.postDelayed(() -> editTex.setPrimaryColor(normalColor), 3000);
        } else {
            editText.setBackgroundResource(R.drawable.bg_view_error);
            editText.postDelayed(() -> editText.setBackgroundResource(R.drawable.bg_view_normal), 3000);
        }
    }

    /**
     * The message text is fixed in the layout and is the same for every kind of failure.
     */
    private void showErrorMsg() {
        showErrorBg(txtListCoordinate);
        txtErrorMsg.setVisibility(View.VISIBLE);
        txtErrorMsg.postDelayed(() -> txtErrorMsg.setVisibility(View.INVISIBLE), 3000);
    }

    /**
     * When shown, the sheet's peek height is set to the full display height in pixels and its
     * state to expanded, so it opens completely instead of half-way. Any error falls back to the
     * plain dialog.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog instanceof BottomSheetDialog) {
            try {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                bottomSheetDialog.setOnShowListener(dialog1 -> {
                    if (dialog1 instanceof BottomSheetDialog) {
                        FrameLayout bottomSheet = ((BottomSheetDialog) dialog1).findViewById(R.id.design_bottom_sheet);
                        if (bottomSheet != null) {
                            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                            int height = Resources.getSystem().getDisplayMetrics().heightPixels;
                            behavior.setPeekHeight(height);
                            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                });

                return bottomSheetDialog;
            } catch (Throwable e) {
                e.printStackTrace();
                return dialog;
            }

        } else {
            return dialog;
        }
    }

    /**
     * Without a context or activity, the layout is returned with no views wired and all view
     * fields left null.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fm_dialog_coordinate_input, container, false);

        if (getContext() == null || getActivity() == null) {
            return rootView;
        }

        GeoUtility geoUtility = new GeoUtility();
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(rootView);

        normalColor = getContext().getColor(R.color.accent);
        errorColor = getContext().getColor(R.color.material_red_500);

        IcDrawableCustom icDrawable = new IcDrawableCustom(getContext());

        AppCompatImageView imgTitleIcon = rootView.findViewById(R.id.imgTitleIcon);
        imgTitleIcon.setImageDrawable(icDrawable.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker_radius));

        AppCompatImageView imgTitleClose = rootView.findViewById(R.id.imgTitleClose);
        imgTitleClose.setImageDrawable(icDrawable.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_close));
        imgTitleClose.setOnClickListener(v -> {
            if (getDialog() != null) getDialog().dismiss();
        });

        txtErrorMsg = rootView.findViewById(R.id.txtErrorMsg);
        txtErrorMsg.setVisibility(View.INVISIBLE);

        txtListCoordinate = rootView.findViewById(R.id.txtListCoordinate);
        txtListCoordinate.setAccentTypeface(geoUtility.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));

        lpvInput = rootView.findViewById(R.id.lpvInput);
        lpvInput.setActivity(getActivity());
        lpvInput.setTextAlias(getString(R.string.fnd_projection_input_convert));
        lpvInput.setListProjViewListener(projItem -> {
            if (projItem != null) {
                projTransformer = new ProjTransformer(projItem);
                onInitWithUnitProj();
            }
        });
        // The picker's selection is set before the transformer is built, so the transformer and
        // hint match what the picker shows.
        if (projInit == null) {
            lpvInput.setProjSelected(geoUtility.getCurrentProjection());
        } else {
            lpvInput.setProjSelected(projInit);
        }
        projTransformer = new ProjTransformer(lpvInput.getProjSelected());
        onInitWithUnitProj();

        expansionCalculateLayout = rootView.findViewById(R.id.expansionCalculateLayout);
        // Collapsed before the listener is attached, and without animation. The listener refers to
        // `imgCalculate`, which is assigned further down.
        expansionCalculateLayout.collapse(false);
        expansionCalculateLayout.addListener(new ExpansionLayout.Listener() {
            @Override
            public void onExpansionChanged(@NonNull ExpansionLayout expansionLayout, boolean expanded) {
                // Expanding hides the calculator icon and computes only for non-empty text;
                // exceptions, such as an invalid geometry from JTS, are shown as the input error.
                if (expanded) {
                    imgCalculate.setVisibility(View.GONE);
                    if (txtListCoordinate.getText() != null && txtListCoordinate.getText().toString().trim().length() > 0) {
                        try {
                            onCalculateData();
                        } catch (Exception e) {
                            showErrorMsg();
                        }
                    }
                } else {
                    imgCalculate.setVisibility(View.VISIBLE);
                }
            }
        });

        imgCalculate = rootView.findViewById(R.id.imgCalculate);
        imgCalculate.setImageDrawable(icDrawable.IcActionBar(CommunityMaterial.Icon.cmd_calculator, R.color.material_aqua_500));
        // The icon expands the panel, which fires the listener above and computes.
        imgCalculate.setOnClickListener(v -> expansionCalculateLayout.expand(true));

        txtCalculateLength = rootView.findViewById(R.id.txtCalculateLength);
        txtCalculateLength.setText(getString(R.string.geo_editing_length, "..."));
        txtCalculatePerimeter = rootView.findViewById(R.id.txtCalculatePerimeter);
        txtCalculatePerimeter.setText(getString(R.string.geo_editing_perimeter, "..."));
        txtCalculateArea = rootView.findViewById(R.id.txtCalculateArea);
        txtCalculateArea.setText(getString(R.string.geo_editing_area, "..."));

        AppCompatButton btnAccept = rootView.findViewById(R.id.btnAccept);
        // Accept runs the full parse, transform and report path.
        btnAccept.setOnClickListener(v -> onInputData());
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedBold(btnAccept);

        AppCompatImageView imgRefreshCalculate = rootView.findViewById(R.id.imgRefreshCalculate);
        imgRefreshCalculate.setImageDrawable(icDrawable.IcActionBarBlue(GoogleMaterial.Icon.gmd_refresh));
        imgRefreshCalculate.setOnClickListener(v -> {
            try {
                // Unlike expanding, refresh runs even on empty text, which ends in the "no points"
                // error.
                onCalculateData();
            } catch (Exception e) {
                showErrorMsg();
            }
        });

        AppCompatImageView imgCloseCalculate = rootView.findViewById(R.id.imgCloseCalculate);
        imgCloseCalculate.setImageDrawable(icDrawable.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.secondary_text));
        imgCloseCalculate.setOnClickListener(v -> expansionCalculateLayout.collapse(true));

        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedItalic(rootView.findViewById(R.id.txtCalculateNote));

        if (getDialog() != null) {
            // Tapping outside does not close the dialog, so typed coordinates are not lost by
            // accident.
            getDialog().setCanceledOnTouchOutside(false);
        }

        return rootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Collapsed without animation so the panel starts closed if this fragment is shown again.
        if (expansionCalculateLayout != null) {
            expansionCalculateLayout.collapse(false);
        }

        super.onDismiss(dialog);
    }

    /**
     * Should be set before the user accepts; otherwise accepted input is discarded silently.
     */
    public void setCoordinateInputListener(CoordinateInputListener coordinateInputListener) {
        this.coordinateInputListener = coordinateInputListener;
    }

    /**
     * Takes effect only if set before `onCreateView` runs.
     */
    public void setProjInit(ProjItem projInit) {
        this.projInit = projInit;
    }

    /**
     * Called once per successful accept, with points converted to WGS84 and the projection the
     * input was read in.
     */
    public interface CoordinateInputListener {
        void onCoordinateInputFinished(List<LatLng> coordinates, ProjItem projInput);
    }
}
