/*
 * Shows a dialog where the user types a point in a projection picked from a ListProjView, and
 * returns that point as WGS84 latitude and longitude. The selected projection drives a
 * ProjTransformer. onInitWithUnitProj switches the inputs between decimal or degree-minute-second
 * latitude/longitude for degree-unit projections and plain X/Y for the rest, and
 * onInitWithCoordinate pre-fills them from an optional start point. On accept, onCalculator parses
 * the visible fields, converts them with transformEpsgToWgs84, checks the result against ±90 and
 * ±180, reports it to the listener and dismisses. setLatLngInit and setProjInit have to be called
 * before show, because onCreateView reads them, and the chosen projection sits in a static field
 * shared by every instance.
 */
package com.vn.solnotro.vtools.Fragment.Dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.ListProjView;
import com.vn.solnotro.vtools.Utility.Extent.LatLngUtil;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;

import org.locationtech.proj4j.ProjCoordinate;

/**
 *
 * Tìm toạ độ trên bản đồ dựa vào toạ độ x,y or lat,lng
 *
 *
 * Cách sử dụng:
 *
 *      CoordinateConvert dialogCoordinate = new CoordinateConvert();
 *      dialogCoordinate.setCoordinateConvertListener(this)
 *
 *      dialogCoordinate.setLatLngInit(LatLng(x,y hiện tại))          ** Optional
 *      dialogCoordinate.setProjInit(ProjItem(Hệ toạ độ mặc định))    ** Optional
 *      dialogCoordinate.show(getSupportFragmentManager(), "ShowCoordinate")
 */

public class CoordinateConvert extends DialogFragment implements ListProjView.ListProjViewListener {

    /**
     * Supplies the fonts, the rounding used when pre-filling fields, and the fallback projection
     * when projInit is null.
     */
    private GeoUtility global;

    private AppCompatTextView txtErrorMsg;

    /**
     * Degree, minute and second boxes, shown only when the projection is in degrees and radDMS is
     * checked; they use background drawables rather than MaterialEditText colours for error
     * marking.
     */
    private AppCompatEditText txtLatD;
    private AppCompatEditText txtLatM;
    private AppCompatEditText txtLatS;
    private AppCompatEditText txtLngD;
    private AppCompatEditText txtLngM;
    private AppCompatEditText txtLngS;

    private LinearLayout layoutLat;
    private LinearLayout layoutLng;

    /**
     * Hold either decimal latitude (txtX) and longitude (txtY) or projected X and Y, depending on
     * the projection unit; their hints and floating labels are rewritten to match.
     */
    private MaterialEditText txtX;
    private MaterialEditText txtY;

    private RadioGroup radGroupFormat;
    private AppCompatRadioButton radDMS;
    private AppCompatRadioButton radDEC;

    private AppCompatTextView txtNoteInputXY;

    private ListProjView lpvInput;
    /**
     * Static, so a choice made in one dialog carries into the next instance, and setProjInit
     * affects every instance rather than only the one it is called on.
     */
    private static ProjItem projInit;

    /**
     * Rebuilt whenever the projection changes; while it is null, onInitWithUnitProj and
     * onInitWithCoordinate return at once and onCalculator only flags an error.
     */
    private ProjTransformer projTransformer;

    public interface CoordinateConvertListener {
        /**
         * latLng is WGS84 with latitude first, and it is delivered only after both range checks
         * pass.
         */
        void onCoordinateConvertFinished (LatLng latLng, ProjItem projSelected);
    }

    private CoordinateConvertListener coordinateConvertListener;

    /**
     * Optional WGS84 start point; when null the input fields are left as they are.
     */
    private LatLng latLngInit;

    /**
     * Resolved in onCreateView and used by showErrorBg to tint MaterialEditText fields and later
     * restore them.
     */
    private int normalColor;
    private int errorColor;

    public CoordinateConvert () {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewThis = inflater.inflate(R.layout.fm_dialog_coordinate_convert, container, false);

        // Without a context or activity the view is returned unwired, so projTransformer stays
        // null and onResume's layout pass exits early.
        if (getContext() == null || getActivity() == null) return viewThis;

        global = new GeoUtility();
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(viewThis);

        txtNoteInputXY = viewThis.findViewById(R.id.txtNoteInputXY);
        global.getFontsUtil().applyTypefaceRobotoCondensedItalic(txtNoteInputXY);

        normalColor = getContext().getColor(R.color.accent);
        errorColor = getContext().getColor(R.color.material_red_500);

        final IcDrawableCustom iconDrawable = new IcDrawableCustom(getContext());

        AppCompatImageView imgTitleIcon = viewThis.findViewById(R.id.imgTitleIcon);
        imgTitleIcon.setImageDrawable(iconDrawable.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker_radius));

        AppCompatImageView imgTitleClose = viewThis.findViewById(R.id.imgTitleClose);
        imgTitleClose.setImageDrawable(iconDrawable.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_close));
        imgTitleClose.setOnClickListener(view -> {
            if (getDialog() != null) getDialog().dismiss();
        });

        txtErrorMsg = viewThis.findViewById(R.id.txtErrorMsg);
        txtErrorMsg.setVisibility(View.INVISIBLE);

        txtX = viewThis.findViewById(R.id.txtFindX);
        txtY = viewThis.findViewById(R.id.txtFindY);

        txtX.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));
        txtY.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));

        txtLatD = viewThis.findViewById(R.id.txtLatD);
        txtLatM = viewThis.findViewById(R.id.txtLatM);
        txtLatS = viewThis.findViewById(R.id.txtLatS);

        txtLngD = viewThis.findViewById(R.id.txtLngD);
        txtLngM = viewThis.findViewById(R.id.txtLngM);
        txtLngS = viewThis.findViewById(R.id.txtLngS);

        layoutLat = viewThis.findViewById(R.id.layoutLat);
        layoutLng = viewThis.findViewById(R.id.layoutLng);

        radGroupFormat = viewThis.findViewById(R.id.radGroupFormat);
        radDMS = viewThis.findViewById(R.id.radDMS);
        radDEC = viewThis.findViewById(R.id.radDEC);

        lpvInput = viewThis.findViewById(R.id.lpvInput);

        lpvInput.setActivity(getActivity());
        lpvInput.setTextAlias(getString(R.string.fnd_projection_input_convert));
        lpvInput.setListProjViewListener(this);

        // A projection set earlier, or chosen in an earlier dialog, wins over the app's current
        // projection.
        if (projInit != null) {
            lpvInput.setProjSelected(projInit);
        } else {
            lpvInput.setProjSelected(global.getCurrentProjection());
        }

        // Must follow setProjSelected so the transformer matches the shown projection, and must
        // come before the two init calls, which do nothing while it is null; layout is applied
        // before values are filled.
        projTransformer = new ProjTransformer(lpvInput.getProjSelected());

        onInitWithUnitProj();
        onInitWithCoordinate();

        // These two listeners repeat the degree branch of onInitWithUnitProj for live switching;
        // each acts only when its own button becomes checked, so the button being unchecked does
        // nothing.
        radDMS.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                layoutLat.setVisibility(View.VISIBLE);
                layoutLng.setVisibility(View.VISIBLE);

                txtX.setVisibility(View.GONE);
                txtY.setVisibility(View.GONE);

                txtLatD.requestFocus();
            }
        });

        radDEC.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                layoutLat.setVisibility(View.GONE);
                layoutLng.setVisibility(View.GONE);

                txtX.setVisibility(View.VISIBLE);
                txtX.setHint(getResources().getString(R.string.fnd_input_lat));
                txtX.setFloatingLabelText(getResources().getString(R.string.fnd_input_lat));

                txtY.setVisibility(View.VISIBLE);
                txtY.setHint(getResources().getString(R.string.fnd_input_lng));
                txtY.setFloatingLabelText(getResources().getString(R.string.fnd_input_lng));

                txtX.requestFocus();
            }
        });

        AppCompatButton btnAccept = viewThis.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(view -> onCalculator());
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnAccept);

        // requestFeature only takes effect before the dialog's content is set, which is why it is
        // called here; taps outside the dialog do not close it.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(false);
        }

        return viewThis;
    }

    @Override
    public void onListProjViewChanged(ProjItem projItem) {
        projInit = projItem;

        projTransformer = new ProjTransformer(lpvInput.getProjSelected());

        onInitWithUnitProj();
        onInitWithCoordinate();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Window attributes are set once the dialog window exists, stretching the dialog to full
        // width and centring it.
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
            p.width = WindowManager.LayoutParams.MATCH_PARENT;
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;

            Window window = getDialog().getWindow();

            window.setGravity(Gravity.CENTER);
            window.setAttributes(p);
        }

        // Any failure while reapplying the layout closes the dialog instead of leaving it half set
        // up.
        try {
            onInitWithUnitProj();
        } catch (Throwable e) {
            if (getDialog() != null) getDialog().dismiss();
        }
    }

    /**
     * Reads whichever input set is visible, converts it to WGS84, and on the first failed check
     * highlights the offending fields and returns, so the dialog stays open for correction;
     * success notifies the listener, if set, and dismisses.
     */
    private void onCalculator () {

        // Clears the marks from an earlier attempt straight away instead of waiting for the
        // 3-second restores queued by showErrorBg.
        txtX.setPrimaryColor(normalColor);
        txtY.setPrimaryColor(normalColor);

        txtLatD.setBackgroundResource(R.drawable.bg_view_normal);
        txtLatM.setBackgroundResource(R.drawable.bg_view_normal);
        txtLatS.setBackgroundResource(R.drawable.bg_view_normal);
        txtLngD.setBackgroundResource(R.drawable.bg_view_normal);
        txtLngM.setBackgroundResource(R.drawable.bg_view_normal);
        txtLngS.setBackgroundResource(R.drawable.bg_view_normal);

        if (txtX.getText() == null || txtY.getText() == null || projTransformer == null) {

            showErrorBg(txtX);
            showErrorBg(txtY);
            showErrorMsg();

            return;
        }

        try {
            if (projTransformer.isUnitDegree()) {

                // Decimal mode: txtX is latitude and txtY longitude, as the hints set by
                // onInitWithUnitProj and radDEC say.
                if (radDEC.isChecked()) {
                    if (txtX.getText().length() == 0) {
                        showErrorBg(txtX);
                        showErrorMsg();
                        return;
                    }

                    if (txtY.getText().length() == 0) {
                        showErrorBg(txtY);
                        showErrorMsg();
                        return;
                    }

                    double x = Double.parseDouble(txtX.getText().toString());
                    double y = Double.parseDouble(txtY.getText().toString());

                    // Passed as (longitude, latitude); the result's y is read as latitude and its
                    // x as longitude. For instance, typing 21.5 and 105.8 sends (105.8, 21.5).
                    ProjCoordinate projCoordinate = projTransformer.transformEpsgToWgs84(y, x);
                    if (projCoordinate == null) {

                        showErrorBg(txtX);
                        showErrorBg(txtY);
                        showErrorMsg();

                        return;
                    }

                    y = projCoordinate.y;
                    x = projCoordinate.x;

                    // A converted latitude of 95 fails here, highlighting txtX, the latitude box.
                    if (y < -90 || y > 90) {
                        showErrorBg(txtX);
                        showErrorMsg();
                        return;
                    }

                    if (x < -180 || x > 180) {
                        showErrorBg(txtY);
                        showErrorMsg();
                        return;
                    }

                    if (coordinateConvertListener != null) {
                        coordinateConvertListener.onCoordinateConvertFinished(new LatLng(y, x), lpvInput.getProjSelected());
                    }

                } else if (radDMS.isChecked()
                        && txtLatD.getText() != null
                        && txtLatM.getText() != null
                        && txtLatS.getText() != null
                        && txtLngD.getText() != null
                        && txtLngM.getText() != null
                        && txtLngS.getText() != null) {

                    // There is no empty-field check in this mode: an empty box makes parseDouble
                    // throw NumberFormatException, which the catch turns into highlighting all
                    // fields. If a getText() is null, or neither radio is checked, this branch is
                    // skipped and execution falls through to dismiss without calling the listener.
                    double latD = Double.parseDouble(txtLatD.getText().toString());
                    double latM = Double.parseDouble(txtLatM.getText().toString());
                    double latS = Double.parseDouble(txtLatS.getText().toString());

                    double lngD = Double.parseDouble(txtLngD.getText().toString());
                    double lngM = Double.parseDouble(txtLngM.getText().toString());
                    double lngS = Double.parseDouble(txtLngS.getText().toString());

                    // Each degree-minute-second triple is combined by LatLngUtil into one decimal
                    // value before conversion.
                    double lat = (new LatLngUtil(latD, latM, latS)).getDecimal();
                    double lng = (new LatLngUtil(lngD, lngM, lngS)).getDecimal();

                    ProjCoordinate projCoordinate = projTransformer.transformEpsgToWgs84(lng, lat);
                    if (projCoordinate == null) {

                        showErrorBg(txtLatD);
                        showErrorBg(txtLatM);
                        showErrorBg(txtLatS);
                        showErrorBg(txtLngD);
                        showErrorBg(txtLngM);
                        showErrorBg(txtLngS);
                        showErrorMsg();

                        return;
                    }

                    lat = projCoordinate.y;
                    lng = projCoordinate.x;

                    // An out-of-range latitude marks the whole latitude triple, and an
                    // out-of-range longitude marks the longitude triple below.
                    if (lat < -90 || lat > 90) {

                        showErrorBg(txtLatD);
                        showErrorBg(txtLatM);
                        showErrorBg(txtLatS);
                        showErrorMsg();

                        return;
                    }

                    if (lng < -180 || lng > 180) {

                        showErrorBg(txtLngD);
                        showErrorBg(txtLngM);
                        showErrorBg(txtLngS);
                        showErrorMsg();

                        return;
                    }

                    if (coordinateConvertListener != null) {
                        coordinateConvertListener.onCoordinateConvertFinished(new LatLng(lat, lng), lpvInput.getProjSelected());
                    }
                }

            } else {
                // Projected mode: the values are in the projection's own units and need no degree
                // handling.
                if (txtX.getText().length() == 0) {
                    showErrorBg(txtX);
                    showErrorMsg();
                    return;
                }

                if (txtY.getText().length() == 0) {
                    showErrorBg(txtY);
                    showErrorMsg();
                    return;
                }

                double x = Double.parseDouble(txtX.getText().toString());
                double y = Double.parseDouble(txtY.getText().toString());

                // Passed as (x, y); afterwards x is reused to hold latitude (the result's y) and y
                // to hold longitude (the result's x), so LatLng(x, y) below is latitude first.
                ProjCoordinate projCoordinate = projTransformer.transformEpsgToWgs84(x, y);
                if (projCoordinate == null) {

                    showErrorBg(txtX);
                    showErrorBg(txtY);
                    showErrorMsg();

                    return;
                }

                x = projCoordinate.y;
                y = projCoordinate.x;

                if (x < -90 || x > 90) {
                    showErrorBg(txtX);
                    showErrorMsg();
                    return;
                }

                if (y < -180 || y > 180) {
                    showErrorBg(txtY);
                    showErrorMsg();
                    return;
                }

                if (coordinateConvertListener != null) {
                    coordinateConvertListener.onCoordinateConvertFinished(new LatLng(x, y), lpvInput.getProjSelected());
                }
            }
        } catch (Exception ex) {

            // Reached on unparsable text or any exception from the transformer; all nine fields
            // are marked, hidden ones included, because the failing one is not tracked.
            showErrorBg(txtX);
            showErrorBg(txtY);

            showErrorBg(txtLatD);
            showErrorBg(txtLatM);
            showErrorBg(txtLatS);

            showErrorBg(txtLngD);
            showErrorBg(txtLngM);
            showErrorBg(txtLngS);

            showErrorMsg();

            return;
        }

        // Reached only when no check returned early.
        if (getDialog() != null) getDialog().dismiss();
    }

    /**
     * Lays out the inputs for the projection's unit without touching their text. It is called from
     * onCreateView, on each projection change and on every onResume.
     */
    private void onInitWithUnitProj () {
        if (projTransformer == null) return;

        if (projTransformer.isUnitDegree()) {
            txtNoteInputXY.setVisibility(View.GONE);

            radGroupFormat.setVisibility(View.VISIBLE);

            // The radio state persists across projection changes, so switching back to a degree
            // projection keeps the last chosen format.
            if (radDEC.isChecked()) {

                layoutLat.setVisibility(View.GONE);
                layoutLng.setVisibility(View.GONE);

                txtX.setVisibility(View.VISIBLE);
                txtX.setHint(getResources().getString(R.string.fnd_input_lat));
                txtX.setFloatingLabelText(getResources().getString(R.string.fnd_input_lat));

                txtY.setVisibility(View.VISIBLE);
                txtY.setHint(getResources().getString(R.string.fnd_input_lng));
                txtY.setFloatingLabelText(getResources().getString(R.string.fnd_input_lng));

                txtX.requestFocus();

            } else {
                layoutLat.setVisibility(View.VISIBLE);
                layoutLng.setVisibility(View.VISIBLE);

                txtX.setVisibility(View.GONE);
                txtY.setVisibility(View.GONE);

                txtLatD.requestFocus();
            }
        } else {
            // Projected units have no degree-minute-second form, so the format choice is hidden,
            // and the note about X/Y input is shown in its place.
            radGroupFormat.setVisibility(View.GONE);

            layoutLat.setVisibility(View.GONE);
            layoutLng.setVisibility(View.GONE);

            txtX.setVisibility(View.VISIBLE);
            txtX.setHint(getResources().getString(R.string.fnd_input_x));
            txtX.setFloatingLabelText(getResources().getString(R.string.fnd_input_x));

            txtY.setVisibility(View.VISIBLE);
            txtY.setHint(getResources().getString(R.string.fnd_input_y));
            txtY.setFloatingLabelText(getResources().getString(R.string.fnd_input_y));

            txtX.requestFocus();

            txtNoteInputXY.setVisibility(View.VISIBLE);
        }
    }

    private void onInitWithCoordinate () {

        // Needs both a start point and a transformer; otherwise the fields keep their current
        // text.
        if (latLngInit == null || projTransformer == null) return;

        if (projTransformer.isUnitDegree()) {
            // Both the DMS boxes and the decimal boxes are filled. The (int) casts below drop any
            // fraction from degree and minute values, truncating toward zero.
            final LatLngUtil latUtil = new LatLngUtil(latLngInit.getLat());
            final LatLngUtil lngUtil = new LatLngUtil(latLngInit.getLng());

            // Degrees and minutes show as whole numbers and seconds keep their fraction, while the
            // decimal fields keep 7 places. Both sets are filled so switching format keeps the
            // start point.
            txtLatD.setText(String.valueOf((int) latUtil.getDegree()));
            txtLatM.setText(String.valueOf((int) latUtil.getMinute()));
            txtLatS.setText(String.valueOf(latUtil.getSecond()));

            txtLngD.setText(String.valueOf((int) lngUtil.getDegree()));
            txtLngM.setText(String.valueOf((int) lngUtil.getMinute()));
            txtLngS.setText(String.valueOf(lngUtil.getSecond()));

            txtX.setText(String.valueOf(global.getNumberUtil().rounding(latLngInit.getLat(), 7)));
            txtY.setText(String.valueOf(global.getNumberUtil().rounding(latLngInit.getLng(), 7)));
        } else {

            // Converts the WGS84 start point into the selected projection and rounds it to 2
            // decimal places; a null result leaves the fields unchanged.
            ProjCoordinate projCoordinate = projTransformer.transformWgs84ToEpsg(latLngInit.getLat(), latLngInit.getLng());
            if (projCoordinate == null) return;

            txtX.setText(String.valueOf(global.getNumberUtil().rounding(projCoordinate.x, 2)));
            txtY.setText(String.valueOf(global.getNumberUtil().rounding(projCoordinate.y, 2)));
        }
    }

    /**
     * Marks one field for 3 seconds: MaterialEditText fields are focused and tinted with
     * errorColor, and other fields get the error background. When several fields are marked, the
     * last MaterialEditText marked ends up focused.
     */
    private void showErrorBg (AppCompatEditText appCompatEditText) {

        if (appCompatEditText instanceof MaterialEditText) {
            MaterialEditText materialEditText = (MaterialEditText) appCompatEditText;
            materialEditText.requestFocus();
            materialEditText.setPrimaryColor(errorColor);

            // The delayed restore still runs if another attempt has already reset the colour,
            // which is harmless because it sets the same normal value.
            appCompatEditText.postDelayed(() -> materialEditText.setPrimaryColor(normalColor), 3000);
        } else {
            appCompatEditText.setBackgroundResource(R.drawable.bg_view_error);

            appCompatEditText.postDelayed(() -> appCompatEditText.setBackgroundResource(R.drawable.bg_view_normal), 3000);
        }
    }

    /**
     * The message hides itself again after 3000 ms; with rapid repeated failures, an earlier timer
     * can hide it before the latest 3 seconds are up.
     */
    private void showErrorMsg () {
        txtErrorMsg.setVisibility(View.VISIBLE);
        txtErrorMsg.postDelayed(() -> txtErrorMsg.setVisibility(View.INVISIBLE), 3000);
    }

    public void setLatLngInit(LatLng latLngInit) {
        this.latLngInit = latLngInit;
    }

    public void setCoordinateConvertListener(CoordinateConvertListener coordinateConvertListener) {
        this.coordinateConvertListener = coordinateConvertListener;
    }

    /**
     * Writes the static field, so the projection also applies to instances created later.
     */
    public void setProjInit(ProjItem projInit) {
        CoordinateConvert.projInit = projInit;
    }
}
