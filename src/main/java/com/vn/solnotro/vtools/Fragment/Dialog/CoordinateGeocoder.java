/*
 * Shows a bottom sheet with one map position in WGS 84 and, when a current projection is set, in
 * that projection's coordinates, and offers on-demand elevation and reverse-geocoded address
 * lookups. setPosition and setMapView are read later: the position when the view is built, and
 * both again when a button is clicked. Each lookup runs as a background task whose listener shows
 * the result text and hides its button. The share action and the long-press copy both read text
 * back from these views, so they reflect only what is currently displayed.
 */
package com.vn.solnotro.vtools.Fragment.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.vn.solnotro.vtools.Layer.MapViewCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Extent.NumberUtil;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.DeviceInfo;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.LatLng;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.Proj.ProjTransformer;
import com.vn.solnotro.vtools.Utility.task.ElevationTask;
import com.vn.solnotro.vtools.Utility.task.ReverseGeocodeTask;

import es.dmoral.toasty.Toasty;

import org.locationtech.proj4j.ProjCoordinate;

public class CoordinateGeocoder extends BottomSheetDialogFragment {
    private AppCompatTextView txtCoordinateInfo, txtAddressValue;
    /**
     * Starts hidden and becomes visible only after a successful lookup; shareLocationDetail uses
     * that visibility to decide whether to include the elevation.
     */
    AppCompatTextView txtElevationValue;
    AppCompatButton btnGetElevation;
    private AppCompatButton btnGetAddress;
    /**
     * Null leaves the coordinate text empty and makes both lookup buttons do nothing.
     */
    private LatLng position;
    /**
     * Only its zoom is used, as the zoom level for the reverse-geocode request.
     */
    private MapViewCustom mapView;
    /**
     * Created in onCreateView, so initLocationInfo and longClickListener depend on the view having
     * been built past the context check.
     */
    GeoUtility global;

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // On show, the peek height is set to the full screen height and the state to expanded, so
        // the sheet opens fully rather than part way.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog instanceof BottomSheetDialog) {
            try {
                final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                bottomSheetDialog.setOnShowListener(dialogInterface -> {
                    if (dialogInterface instanceof BottomSheetDialog) {
                        BottomSheetDialog dialogDialog = (BottomSheetDialog) dialogInterface;
                        FrameLayout bottomSheet = dialogDialog.findViewById(R.id.design_bottom_sheet);
                        if (bottomSheet != null) {
                            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                            behavior.setPeekHeight(Resources.getSystem().getDisplayMetrics().heightPixels);
                            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                });
                return bottomSheetDialog;
            } catch (Throwable ex) {
                // If the setup throws, the plain dialog from the superclass is returned without
                // the expand behaviour.
                ex.printStackTrace();
            }
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_dialog_coordinate_geocoder, container, false);
        // When detached, the inflated view is returned unwired: fields stay null and no listeners
        // are attached.
        if (getContext() == null || getActivity() == null) {
            return view;
        }

        global = new GeoUtility();
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(getContext());
        AppCompatImageView imgTitleIcon = view.findViewById(R.id.imgTitleIcon);
        imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_credit_card_marker));
        AppCompatImageView imgTitleClose = view.findViewById(R.id.imgTitleClose);
        imgTitleClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_close));
        imgTitleClose.setOnClickListener(v -> {
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });
        AppCompatImageView imgTitleShare = view.findViewById(R.id.imgTitleShare);
        imgTitleShare.setImageDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_share));
        imgTitleShare.setOnClickListener(v -> {
            // Sharing runs only when DeviceInfo.rooted is true; otherwise a warning toast is shown
            // with the licence message.
            if (DeviceInfo.rooted) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "vTools for Survey");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareLocationDetail());
                startActivity(Intent.createChooser(sendIntent, getString(R.string.export_share_msg)));
            } else {
                if (getContext() != null) {
                    Toasty.warning(getContext(), R.string.lic_invalid_msg, Toast.LENGTH_LONG).show();
                }
            }
        });


        txtCoordinateInfo = view.findViewById(R.id.txtCoordinateInfo);
        // The coordinate text and its long-press copy are set only if the position was supplied
        // before the view was created.
        if (position != null) {
            txtCoordinateInfo.setText(initLocationInfo(position));
            txtCoordinateInfo.setOnLongClickListener(longClickListener);
        }
        txtElevationValue = view.findViewById(R.id.txtElevationValue);
        txtElevationValue.setOnLongClickListener(longClickListener);
        // Both result views stay hidden until their lookup succeeds, which also keeps them out of
        // the shared text.
        txtElevationValue.setVisibility(View.GONE);

        txtAddressValue = view.findViewById(R.id.txtAddressValue);
        txtAddressValue.setOnLongClickListener(longClickListener);
        txtAddressValue.setVisibility(View.GONE);

        btnGetElevation = view.findViewById(R.id.btnGetElevation);
        btnGetElevation.setOnClickListener(v -> {
            if (position != null) {
                // On success the elevation is formatted with the distance unit and shown, and the
                // button is hidden so it can't be requested twice; on error the button stays for a
                // retry.
                new ElevationTask(getContext(), position, new ElevationTask.ElevationListener() {
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void onElevationGetFinished(double elevation) {
                        txtElevationValue.setText(global.formatDistanceUnit(elevation));
                        txtElevationValue.setVisibility(View.VISIBLE);
                        btnGetElevation.setVisibility(View.GONE);
                    }

                    @Override
                    public void onElevationGetError() {
                        // The callback can arrive after the fragment is detached, so the toast is
                        // skipped when there is no context.
                        if (getContext() != null) {
                            Toasty.warning(getContext(), R.string.fm_location_get_elevation_error_msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        btnGetAddress = view.findViewById(R.id.btnGetAddress);
        btnGetAddress.setOnClickListener(v -> {
            if (position != null && mapView != null) {
                // The zoom is truncated by the cast, so 15.7 is sent as 15; a null address is
                // treated as a failure and leaves the button available.
                new ReverseGeocodeTask(getContext(), (int) mapView.getZoom(), position, (address, point) -> {
                    if (address != null) {
                        txtAddressValue.setText(address);
                        txtAddressValue.setVisibility(View.VISIBLE);
                        btnGetAddress.setVisibility(View.GONE);
                    } else {
                        if (getContext() != null) {
                            Toasty.warning(getContext(), R.string.fm_location_get_address_error_msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnGetElevation);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnGetAddress);
        return view;
    }

    /**
     * Builds multi-line text: a WGS 84 header, the raw unrounded latitude and longitude, a blank
     * line, then the projection name in upper case and the transformed coordinates. For example,
     * 21.0285, 105.8542 gives the lines "WGS 84 (EPSG:4326)", "<latitude label>: 21.0285",
     * "<longitude label>: 105.8542". If no projection is set, only the WGS 84 part appears; if the
     * transform returns null, only the projection name is added.
     */
    private String initLocationInfo(LatLng latLng) {
        NumberUtil numberUtil = new NumberUtil();
        String lineSeparator = System.lineSeparator();
        StringBuilder sb = new StringBuilder();
        sb.append("WGS 84 (EPSG:4326)");
        sb.append(lineSeparator).append(getString(R.string.geometry_latitude)).append(": ").append(latLng.getLat());
        sb.append(lineSeparator).append(getString(R.string.geometry_longitude)).append(": ").append(latLng.getLng());
        sb.append(lineSeparator);

        ProjItem projItem = global.getCurrentProjection();
        if (projItem != null) {
            sb.append(lineSeparator).append(projItem.getName().toUpperCase());
            sb.append(lineSeparator);
            ProjTransformer projTransform = new ProjTransformer(projItem);
            // Latitude is passed before longitude; in the result, x holds longitude or easting and
            // y holds latitude or northing.
            ProjCoordinate projCoordinate = projTransform.transformWgs84ToEpsg(latLng.getLat(), latLng.getLng());
            if (projCoordinate != null) {
                // Degree units are rounded to 7 decimals, with latitude taken from y; other units
                // are labelled X and Y and rounded to 2 decimals.
                if (projTransform.isUnitDegree()) {
                    sb.append(getString(R.string.geometry_latitude)).append(": ").append(numberUtil.rounding(projCoordinate.y, 7));
                    sb.append(lineSeparator).append(getString(R.string.geometry_longitude)).append(": ").append(numberUtil.rounding(projCoordinate.x, 7));
                } else {
                    sb.append(getString(R.string.geometry_x_coordinate)).append(": ").append(numberUtil.rounding(projCoordinate.x, 2));
                    sb.append(lineSeparator).append(getString(R.string.geometry_y_coordinate)).append(": ").append(numberUtil.rounding(projCoordinate.y, 2));
                }
            }
        }

        return sb.toString();
    }

    /**
     * The text is read from the views, so it contains exactly what is on screen; the elevation and
     * address sections are added only if their views are visible. This relies on onCreateView
     * having assigned all three text views, which holds because it runs only from the share click.
     */
    private String shareLocationDetail() {
        String lineSeparator = System.lineSeparator();
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.fm_location_details)).append(": ");
        sb.append(lineSeparator).append(txtCoordinateInfo.getText());
        sb.append(lineSeparator);
        if (txtElevationValue.getVisibility() == View.VISIBLE) {
            sb.append(lineSeparator).append(getString(R.string.fm_location_elevation)).append(": ");
            sb.append(lineSeparator).append(txtElevationValue.getText());
            sb.append(lineSeparator);
        }
        if (txtAddressValue.getVisibility() == View.VISIBLE) {
            sb.append(lineSeparator).append(getString(R.string.fm_location_address)).append(": ");
            sb.append(lineSeparator).append(txtAddressValue.getText());
            sb.append(lineSeparator);
        }
        sb.append(lineSeparator).append("vTools for Survey");
        return sb.toString();
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * Without a map view, the address button does nothing.
     */
    public void setMapView(MapViewCustom mapView) {
        this.mapView = mapView;
    }

    // Copies the pressed text and briefly highlights it as feedback
    private final View.OnLongClickListener longClickListener = v -> {
        // Other views return false, so their long press is not consumed.
        if (v instanceof AppCompatTextView) {
            AppCompatTextView txtView = (AppCompatTextView) v;
            // The text turns red and bold, is copied to the clipboard, and the device vibrates for
            // 100 ms.
            txtView.setTextColor(v.getContext().getColor(R.color.material_red_500));
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtView);
            global.copyToClipboard(v.getContext(), txtView.getText().toString());
            global.vibrate(v.getContext(), 100);
            // After 300 ms the primary text colour and regular typeface are restored.
            v.postDelayed(() -> {
                txtView.setTextColor(v.getContext().getColor(R.color.primary_text));
                global.getFontsUtil().applyTypefaceRobotoCondensedRegular(txtView);
            }, 300);
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }
        return false;
    };
}
