/*
 * Converts one coordinate from a chosen input projection to a chosen output projection inside a
 * dialog. Two ListProjView pickers set the projections, and each has a ProjTransformer rebuilt
 * whenever its selection changes; the two *ProjChanged methods then reshape the input and output
 * fields for degree or projected units. onConvert validates what the user typed (decimal lat/lng,
 * degree-minute-second fields, or X/Y) and hands x and y to onTransform. onTransform fills the
 * output fields and keeps a WGS84 point that the locate button sends to the listener. The last
 * picked projections live in static fields, so they carry over between dialog instances in the
 * same process, and onCreateView must bind every view before either refresh method runs.
 */
package com.vn.solnotro.vtools.Fragment.Dialog;

import android.annotation.SuppressLint;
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
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;

import org.locationtech.proj4j.ProjCoordinate;

public class CoordinateTransform extends DialogFragment {
    /**
     * Static, so a reopened dialog starts with the projections picked last time; they are written
     * only in the picker listeners, and while null the global current projection is used instead.
     */
    private static ProjItem projLastInput, projLastOutput;

    private GeoUtility global;

    private MaterialEditText txtXInput, txtYInput;
    private MaterialEditText txtXOutput, txtYOutput;

    private AppCompatEditText txtLatD, txtLatM, txtLatS;
    private AppCompatEditText txtLngD, txtLngM, txtLngS;

    /**
     * WGS84 point of the last successful conversion; null means there is nothing to locate, and it
     * is set or cleared together with btnLocate's visibility.
     */
    private LatLng latLngResult;

    private LinearLayout layoutLat;
    private LinearLayout layoutLng;

    private RadioGroup radGroupFormatInput, radGroupFormatOutput;
    private AppCompatRadioButton radDMSInput, radDECInput;
    private AppCompatRadioButton radDMSOutput, radDECOutput;
    private AppCompatTextView txtErrorMsg;
    private AppCompatTextView txtNoteInputXY;

    private View btnLocate;
    /**
     * Read from resources in onCreateView; MaterialEditText fields switch their primary color
     * between these two to flag bad input.
     */
    private int normalColor, errorColor;

    private ListProjView lpvInput;
    private ListProjView lpvOutput;

    /**
     * Rebuilt from the picker selection on every change; onConvert treats a null input transformer
     * as an error.
     */
    private ProjTransformer projTransformerInput;
    private ProjTransformer projTransformerOutput;

    private AppCompatImageView imgReverseProj;

    private CoordinateTransformListener coordinateTransformListener;

    /**
     * Called after any change to input format, projection or output format, so a stale result can
     * never be shown or passed on by the locate button.
     */
    private void clearOutput() {
        txtXOutput.setText("");
        txtYOutput.setText("");

        latLngResult = null;

        btnLocate.setVisibility(View.GONE);
    }

    /**
     * Resets every input highlight first, then branches on the input unit: degree units read
     * latitude/longitude as decimal or degree-minute-second, other units read X/Y. Any failed
     * check highlights the field, shows the message and returns without transforming.
     */
    private void onConvert() {
        txtXInput.setPrimaryColor(normalColor);
        txtYInput.setPrimaryColor(normalColor);

        txtLatD.setBackgroundResource(R.drawable.bg_view_normal);
        txtLatM.setBackgroundResource(R.drawable.bg_view_normal);
        txtLatS.setBackgroundResource(R.drawable.bg_view_normal);

        txtLngD.setBackgroundResource(R.drawable.bg_view_normal);
        txtLngM.setBackgroundResource(R.drawable.bg_view_normal);
        txtLngS.setBackgroundResource(R.drawable.bg_view_normal);

        if (txtXInput.getText() == null || txtYInput.getText() == null || projTransformerInput == null) {
            showErrorBg(txtXInput);
            showErrorBg(txtYInput);

            clearOutput();
            return;
        }

        try {
            // The unit comes from the transformer, not from which fields are visible, so the two
            // must agree; onProjInputChanged keeps them in step.
            if (projTransformerInput.isUnitDegree()) {
                if (radDECInput.isChecked()) {
                    if (txtXInput.getText().length() == 0) {
                        showErrorBg(txtXInput);

                        showErrorMsg();

                        return;
                    }

                    if (txtYInput.getText().length() == 0) {
                        showErrorBg(txtYInput);

                        showErrorMsg();

                        return;
                    }

                    // Text like "12,5" or "" makes parseDouble throw, which lands in the catch
                    // below.
                    double lat = Double.parseDouble(txtXInput.getText().toString());
                    double lng = Double.parseDouble(txtYInput.getText().toString());

                    // Example: latitude 91 fails here and only the latitude field is flagged; the
                    // longitude check runs only once latitude passes.
                    if (lat < -90 || lat > 90) {
                        showErrorBg(txtXInput);

                        showErrorMsg();

                        return;
                    }

                    if (lng < -180 || lng > 180) {
                        showErrorBg(txtYInput);

                        showErrorMsg();

                        return;
                    }

                    // onTransform takes x then y, so longitude goes first even though the fields
                    // hold latitude first.
                    onTransform(lng, lat);
                } else if (radDMSInput.isChecked()) {
                    // A null field returns silently with no message; an empty field instead
                    // reaches parseDouble and fails there.
                    if (txtLatD.getText() == null
                            || txtLatM.getText() == null
                            || txtLatS.getText() == null
                            || txtLngD.getText() == null
                            || txtLngM.getText() == null
                            || txtLngS.getText() == null) {
                        return;
                    }

                    double d1 = Double.parseDouble(txtLatD.getText().toString());
                    double m1 = Double.parseDouble(txtLatM.getText().toString());
                    double s1 = Double.parseDouble(txtLatS.getText().toString());

                    double d2 = Double.parseDouble(txtLngD.getText().toString());
                    double m2 = Double.parseDouble(txtLngM.getText().toString());
                    double s2 = Double.parseDouble(txtLngS.getText().toString());

                    // The range checks below run on the combined decimal value, so all three
                    // fields of the failing axis are flagged together.
                    double lat = new LatLngUtil(d1, m1, s1).getDecimal();
                    double lng = new LatLngUtil(d2, m2, s2).getDecimal();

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

                    onTransform(lng, lat);
                }
            } else {
                // Projected input has no range check; the X and Y values go to onTransform as
                // typed.
                if (txtXInput.getText().length() == 0) {
                    showErrorBg(txtXInput);

                    showErrorMsg();

                    return;
                }

                if (txtYInput.getText().length() == 0) {
                    showErrorBg(txtYInput);

                    showErrorMsg();

                    return;
                }

                onTransform(Double.parseDouble(txtXInput.getText().toString()),
                        Double.parseDouble(txtYInput.getText().toString()));
            }
        } catch (Exception e) {
            // Exceptions from parsing or LatLngUtil arrive here without telling which field
            // failed, so every input field is flagged, hidden ones included. onTransform catches
            // its own errors, so transform failures never reach this block.
            showErrorBg(txtXInput);
            showErrorBg(txtYInput);

            showErrorBg(txtLatD);
            showErrorBg(txtLatM);
            showErrorBg(txtLatS);

            showErrorBg(txtLngD);
            showErrorBg(txtLngM);
            showErrorBg(txtLngS);

            showErrorMsg();
        }
    }

    /**
     * Hides the swap icon when both pickers share an EPSG code, since swapping would change
     * nothing. It then shows the format radios with either the decimal fields (relabelled
     * latitude/longitude) or the degree-minute-second rows for degree units, or the X/Y fields
     * with their note for other units. Needs both pickers to have a selection and
     * projTransformerInput to be set.
     */
    private void onProjInputChanged() {
        if (lpvInput.getProjSelected().getEpsg() == lpvOutput.getProjSelected().getEpsg()) {
            imgReverseProj.setVisibility(View.GONE);
        } else {
            imgReverseProj.setVisibility(View.VISIBLE);
        }

        // Must follow the rebuild of projTransformerInput, or the layout would reflect the
        // previous projection.
        if (projTransformerInput.isUnitDegree()) {
            txtNoteInputXY.setVisibility(View.GONE);

            radGroupFormatInput.setVisibility(View.VISIBLE);

            if (radDECInput.isChecked()) {
                layoutLat.setVisibility(View.GONE);
                layoutLng.setVisibility(View.GONE);

                txtXInput.setVisibility(View.VISIBLE);
                txtXInput.setHint(getResources().getString(R.string.fnd_input_lat));
                txtXInput.setFloatingLabelText(getResources().getString(R.string.fnd_input_lat));

                txtYInput.setVisibility(View.VISIBLE);
                txtYInput.setHint(getResources().getString(R.string.fnd_input_lng));
                txtYInput.setFloatingLabelText(getResources().getString(R.string.fnd_input_lng));
            } else {
                layoutLat.setVisibility(View.VISIBLE);
                layoutLng.setVisibility(View.VISIBLE);

                txtXInput.setVisibility(View.GONE);
                txtYInput.setVisibility(View.GONE);
            }
        } else {
            radGroupFormatInput.setVisibility(View.GONE);

            layoutLat.setVisibility(View.GONE);
            layoutLng.setVisibility(View.GONE);

            txtXInput.setVisibility(View.VISIBLE);
            txtXInput.setHint(getResources().getString(R.string.fnd_input_x));
            txtXInput.setFloatingLabelText(getResources().getString(R.string.fnd_input_x));

            txtYInput.setVisibility(View.VISIBLE);
            txtYInput.setHint(getResources().getString(R.string.fnd_input_y));
            txtYInput.setFloatingLabelText(getResources().getString(R.string.fnd_input_y));

            txtNoteInputXY.setVisibility(View.VISIBLE);
        }

        // The old result belongs to the old projection, so it is cleared.
        clearOutput();
    }

    /**
     * Same swap-icon check as for input; on the output side only the labels and the format radios
     * change, since the output fields stay visible.
     */
    private void onProjOutputChanged() {
        if (lpvInput.getProjSelected().getEpsg() == lpvOutput.getProjSelected().getEpsg()) {
            imgReverseProj.setVisibility(View.GONE);
        } else {
            imgReverseProj.setVisibility(View.VISIBLE);
        }

        if (projTransformerOutput.isUnitDegree()) {
            radGroupFormatOutput.setVisibility(View.VISIBLE);

            txtXOutput.setHint(getResources().getString(R.string.fnd_input_lat));
            txtXOutput.setFloatingLabelText(getResources().getString(R.string.fnd_input_lat));

            txtYOutput.setHint(getResources().getString(R.string.fnd_input_lng));
            txtYOutput.setFloatingLabelText(getResources().getString(R.string.fnd_input_lng));
        } else {
            radGroupFormatOutput.setVisibility(View.GONE);

            txtXOutput.setHint(getResources().getString(R.string.fnd_input_x));
            txtXOutput.setFloatingLabelText(getResources().getString(R.string.fnd_input_x));

            txtYOutput.setHint(getResources().getString(R.string.fnd_input_y));
            txtYOutput.setFloatingLabelText(getResources().getString(R.string.fnd_input_y));
        }

        clearOutput();
    }

    /**
     * Runs two transforms from the input projection: one to WGS84 for the locate button and one to
     * the output projection for display. Degree output is shown as decimal rounded to 8 places or
     * as "D° M' S''" with seconds to 1 place. Projected output is rounded to 2 places.
     */
    @SuppressLint("SetTextI18n")
    private void onTransform(double ptInProjX, double ptInProjY) {
        try {
            ProjCoordinate ptInWgs84 = projTransformerInput.transformEpsgToWgs84(ptInProjX, ptInProjY);

            // proj4j keeps longitude in x and latitude in y, so y goes in as the latitude.
            latLngResult = new LatLng(ptInWgs84.y, ptInWgs84.x);
            btnLocate.setVisibility(View.VISIBLE);

            // The target comes straight from the output picker rather than projTransformerOutput;
            // a null result is handled as a failure below.
            ProjCoordinate ptInProjTarget = projTransformerInput.transformEpsgToTarget(lpvOutput.getProjSelected(),
                    ptInProjX, ptInProjY);

            if (ptInProjTarget != null) {
                if (projTransformerOutput.isUnitDegree()) {
                    double latTarget = ptInProjTarget.y;
                    double lngTarget = ptInProjTarget.x;

                    // If neither output radio is checked, nothing is written and the fields stay
                    // empty.
                    if (radDECOutput.isChecked()) {
                        txtXOutput.setText(String.valueOf(global.getNumberUtil().rounding(latTarget, 8)));
                        txtYOutput.setText(String.valueOf(global.getNumberUtil().rounding(lngTarget, 8)));
                    } else if (radDMSOutput.isChecked()) {
                        LatLngUtil latLngUtil = new LatLngUtil(latTarget);
                        // The int casts drop the fractions of degree and minute, leaving the
                        // remainder to the seconds part.
                        txtXOutput.setText((int) latLngUtil.getDegree() + "° " + (int) latLngUtil.getMinute()
                                + "' " + global.getNumberUtil().rounding(latLngUtil.getSecond(), 1) + "''");

                        latLngUtil = new LatLngUtil(lngTarget);
                        txtYOutput.setText((int) latLngUtil.getDegree() + "° " + (int) latLngUtil.getMinute()
                                + "' " + global.getNumberUtil().rounding(latLngUtil.getSecond(), 1) + "''");
                    }
                } else {
                    txtXOutput.setText(String.valueOf(global.getNumberUtil().rounding(ptInProjTarget.x, 2)));
                    txtYOutput.setText(String.valueOf(global.getNumberUtil().rounding(ptInProjTarget.y, 2)));
                }
            } else {
                // showErrorMsg runs clearOutput, which also drops the WGS84 point already set
                // above, so a half-finished conversion can't be located.
                showErrorMsg();
                showErrorBg(txtXOutput);
                showErrorBg(txtYOutput);
            }
        } catch (Exception e) {
            showErrorMsg();
            showErrorBg(txtXOutput);
            showErrorBg(txtYOutput);
        }
    }

    /**
     * MaterialEditText fields take focus and the error color; plain fields get the error drawable.
     * Each reverts after 3000 ms via postDelayed on the view itself. When several fields are
     * flagged, the last one called keeps focus, and every call schedules its own revert.
     */
    private void showErrorBg(AppCompatEditText editText) {
        if (editText instanceof MaterialEditText) {
            final MaterialEditText editTmp = (MaterialEditText) editText;

            editTmp.requestFocus();
            editTmp.setPrimaryColor(errorColor);

            editText.postDelayed(() -> editTmp.setPrimaryColor(normalColor), 3000);
        } else {
            editText.setBackgroundResource(R.drawable.bg_view_error);

            editText.postDelayed(() -> editText.setBackgroundResource(R.drawable.bg_view_normal), 3000);
        }
    }

    /**
     * INVISIBLE rather than GONE after the 3 s delay keeps the message's space, so the layout does
     * not jump.
     */
    private void showErrorMsg() {
        clearOutput();

        txtErrorMsg.setVisibility(View.VISIBLE);
        txtErrorMsg.postDelayed(() -> txtErrorMsg.setVisibility(View.INVISIBLE), 3000);
    }

    /**
     * Binds the views, installs listeners, restores the last projections, builds both transformers
     * and then runs the two refresh methods. That order matters because the refresh methods touch
     * nearly every view field. Without a context or activity, the bare layout is returned and all
     * fields stay null.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fm_dialog_coordinate_transform, container, false);
        if (getContext() == null || getActivity() == null) {
            return rootView;
        }

        global = new GeoUtility();
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(rootView);

        txtNoteInputXY = rootView.findViewById(R.id.txtNoteInputXY);
        global.getFontsUtil().applyTypefaceRobotoCondensedItalic(txtNoteInputXY);

        normalColor = getContext().getColor(R.color.accent);
        errorColor = getContext().getColor(R.color.material_red_500);

        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(getContext());
        AppCompatImageView imgTitleIcon = rootView.findViewById(R.id.imgTitleIcon);
        // Title icon only; the close icon below dismisses the dialog when tapped.
        imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_repeat));

        AppCompatImageView imgTitleClose = rootView.findViewById(R.id.imgTitleClose);
        imgTitleClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_close));
        imgTitleClose.setOnClickListener(v -> {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });

        imgReverseProj = rootView.findViewById(R.id.imgReverseProj);
        imgReverseProj.setImageDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_swap_vertical));
        // Exchanges the two picker selections, rebuilds both transformers from the swapped values
        // and refreshes both sides, which also clears any result.
        imgReverseProj.setOnClickListener(v -> {
            if (lpvInput == null || lpvOutput == null) {
                return;
            }

            ProjItem projInputTmp = lpvInput.getProjSelected();
            ProjItem projOutputTmp = lpvOutput.getProjSelected();

            lpvInput.setProjSelected(projOutputTmp);
            lpvOutput.setProjSelected(projInputTmp);

            projTransformerInput = new ProjTransformer(lpvInput.getProjSelected());
            projTransformerOutput = new ProjTransformer(lpvOutput.getProjSelected());

            onProjInputChanged();
            onProjOutputChanged();
        });

        txtErrorMsg = rootView.findViewById(R.id.txtErrorMsg);
        txtErrorMsg.setVisibility(View.INVISIBLE);

        txtXInput = rootView.findViewById(R.id.txtInputX);
        txtYInput = rootView.findViewById(R.id.txtInputY);
        txtXInput.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));
        txtYInput.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));

        txtXOutput = rootView.findViewById(R.id.txtOutputX);
        txtYOutput = rootView.findViewById(R.id.txtOutputY);
        txtXOutput.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));
        txtYOutput.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(getContext()));
        // Removing the key listener stops keyboard editing, so the output fields act as read-only
        // displays.
        txtXOutput.setKeyListener(null);
        txtYOutput.setKeyListener(null);

        txtLatD = rootView.findViewById(R.id.txtLatD);
        txtLatM = rootView.findViewById(R.id.txtLatM);
        txtLatS = rootView.findViewById(R.id.txtLatS);

        txtLngD = rootView.findViewById(R.id.txtLngD);
        txtLngM = rootView.findViewById(R.id.txtLngM);
        txtLngS = rootView.findViewById(R.id.txtLngS);

        layoutLat = rootView.findViewById(R.id.layoutLat);
        layoutLng = rootView.findViewById(R.id.layoutLng);

        radGroupFormatInput = rootView.findViewById(R.id.radGroupFormatInput);
        radGroupFormatOutput = rootView.findViewById(R.id.radGroupFormatOutput);

        radDMSInput = rootView.findViewById(R.id.radDMS);
        radDECInput = rootView.findViewById(R.id.radDEC);

        radDMSOutput = rootView.findViewById(R.id.radDMSOutput);
        radDECOutput = rootView.findViewById(R.id.radDECOutput);

        // Each input radio acts only when it becomes checked, so the unchecking of its partner in
        // the same group is ignored and one switch is handled once.
        radDMSInput.setOnCheckedChangeListener((compoundButton, isCheck) -> {
            if (isCheck) {
                layoutLat.setVisibility(View.VISIBLE);
                layoutLng.setVisibility(View.VISIBLE);

                txtXInput.setVisibility(View.GONE);
                txtYInput.setVisibility(View.GONE);

                clearOutput();
            }
        });

        // Restores the latitude/longitude labels, because the X/Y branch of onProjInputChanged may
        // have relabelled these same fields.
        radDECInput.setOnCheckedChangeListener((compoundButton, isCheck) -> {
            if (isCheck) {
                layoutLat.setVisibility(View.GONE);
                layoutLng.setVisibility(View.GONE);

                txtXInput.setVisibility(View.VISIBLE);
                txtXInput.setHint(getResources().getString(R.string.fnd_input_lat));
                txtXInput.setFloatingLabelText(getResources().getString(R.string.fnd_input_lat));

                txtYInput.setVisibility(View.VISIBLE);
                txtYInput.setHint(getResources().getString(R.string.fnd_input_lng));
                txtYInput.setFloatingLabelText(getResources().getString(R.string.fnd_input_lng));

                clearOutput();
            }
        });

        // The displayed text depends on the chosen format, so switching only clears it; the user
        // converts again to see the new format.
        radDMSOutput.setOnCheckedChangeListener((compoundButton, isCheck) -> {
            if (isCheck) {
                clearOutput();
            }
        });

        radDECOutput.setOnCheckedChangeListener((compoundButton, isCheck) -> {
            if (isCheck) {
                clearOutput();
            }
        });

        AppCompatButton btnTransformer = rootView.findViewById(R.id.btnTransformer);
        btnTransformer.setOnClickListener(v -> onConvert());
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnTransformer);

        btnLocate = rootView.findViewById(R.id.btnLocate);
        btnLocate.setVisibility(View.GONE);
        // Does nothing until there is both a result and a listener; otherwise it sends the WGS84
        // point and closes the dialog.
        btnLocate.setOnClickListener(v -> {
            if (latLngResult == null || coordinateTransformListener == null) {
                return;
            }

            coordinateTransformListener.onCoordinateTransformFinished(latLngResult);

            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnLocate);

        lpvInput = rootView.findViewById(R.id.lpvInput);
        lpvInput.setActivity(getActivity());
        lpvInput.setTextAlias(getString(R.string.fnd_projection_input));
        // Falls back to the app's current projection on the first opening in this process.
        if (projLastInput != null) {
            lpvInput.setProjSelected(projLastInput);
        } else {
            lpvInput.setProjSelected(global.getCurrentProjection());
        }
        // Records the pick for later dialogs, then rebuilds the transformer before the refresh
        // that depends on it.
        lpvInput.setListProjViewListener(proj -> {
            projLastInput = proj;
            projTransformerInput = new ProjTransformer(proj);

            onProjInputChanged();
        });

        lpvOutput = rootView.findViewById(R.id.lpvOutput);
        lpvOutput.setActivity(getActivity());
        lpvOutput.setTextAlias(getString(R.string.fnd_projection_output));
        if (projLastOutput != null) {
            lpvOutput.setProjSelected(projLastOutput);
        } else {
            lpvOutput.setProjSelected(global.getCurrentProjection());
        }
        lpvOutput.setListProjViewListener(proj -> {
            projLastOutput = proj;
            projTransformerOutput = new ProjTransformer(proj);

            onProjOutputChanged();
        });

        // Built after both selections are restored and before the first refresh, which needs
        // non-null transformers.
        projTransformerInput = new ProjTransformer(lpvInput.getProjSelected());
        projTransformerOutput = new ProjTransformer(lpvOutput.getProjSelected());
        onProjInputChanged();
        onProjOutputChanged();

        // requestFeature has to run before the window content is added, which is why it happens
        // here and not in onResume.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(false);
        }

        return rootView;
    }

    /**
     * Sizes the window to full width and content height, centered, then reruns both refreshes,
     * which also clears any shown result. Any throwable from them dismisses the dialog instead of
     * leaving a broken form.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            Window window = getDialog().getWindow();
            window.setGravity(Gravity.CENTER);
            window.setAttributes(layoutParams);
        }

        try {
            if (projTransformerInput != null) {
                onProjInputChanged();
            }

            if (projTransformerOutput != null) {
                onProjOutputChanged();
            }
        } catch (Throwable throwable) {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        }
    }

    /**
     * Without a listener, the locate button does nothing; it can be set before or after the dialog
     * is shown.
     */
    public void setCoordinateTransformListener(CoordinateTransformListener coordinateTransformListener) {
        this.coordinateTransformListener = coordinateTransformListener;
    }

    /**
     * Receives the WGS84 latitude/longitude of the last conversion when the user taps locate.
     */
    public interface CoordinateTransformListener {
        void onCoordinateTransformFinished(LatLng latLngResult);
    }
}
