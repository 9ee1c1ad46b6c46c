/*
 * Lets the user pick a coordinate projection for a layer file, or tick a checkbox that hides the
 * picker, and reports the result with the layer path to a listener. Callers set the layer path and
 * the require flag before the view is created. onCreateView first preselects GeoUtility's current
 * projection, then the projection stored for the layer if one is loaded. The list's visibility,
 * toggled by the checkbox, decides what accept reports: the selected ProjItem while the list is
 * shown, null while it is hidden.
 */
package com.vn.solnotro.vtools.Fragment.Dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.ListProjView;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.io.File;

public class ProjectionSelector extends DialogFragment {

    // Init
    private boolean requireSelect;
    /**
     * Path of the layer being configured; when null the name label is hidden and the accept button
     * does nothing.
     */
    private String layerPath;

    // Listener
    private ProjectionSelectorListener projectionSelectorListener;

    // Widget
    private ListProjView lpvInput;

    // Listener
    public interface ProjectionSelectorListener
    {
        /**
         * inputProj is null when the projection list was hidden at accept time.
         */
        void onProjectionSelectorFinished(ProjItem inputProj, String layerPath);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fm_dialog_projection_selector, container, false);
        if ( getContext() == null || getActivity() == null ) {
            return v;
        }

        // New GeoUtility
        GeoUtility global = new GeoUtility();

        //Change Default Font
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(v);

        //New IcDrawableCustom
        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(getContext());

        //Set Icon Title
        AppCompatImageView imgTitleIcon = v.findViewById(R.id.imgTitleIcon);
        imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_google_earth));

        //Set Title Close
        AppCompatImageView imgTitleClose = v.findViewById(R.id.imgTitleClose);
        imgTitleClose.setImageDrawable(icDrawableCustom.IcActionBarWhite(MaterialDesignIconic.Icon.gmi_close));
        //Click Dismiss Dialog
        imgTitleClose.setOnClickListener(view -> {
            if ( getDialog() != null ) {
                getDialog().dismiss();
            }
        });

        // Checkbox
        AppCompatCheckBox chbAutoProjection = v.findViewById(R.id.chbAutoProjection);
        // The checkbox only toggles the list's visibility; the accept handler reads that
        // visibility, not the checkbox. The lambda uses lpvInput, which is assigned below, before
        // any setChecked call in this method.
        chbAutoProjection.setOnCheckedChangeListener((compoundButton, b) -> {
            if ( b ) {
                lpvInput.setVisibility(View.GONE);
            } else {
                lpvInput.setVisibility(View.VISIBLE);
            }
        });

        // List View
        lpvInput = v.findViewById(R.id.lpvInput);
        lpvInput.setActivity(getActivity());
        lpvInput.setTextAliasVisible(false);
        // The current projection is the default choice; a projection stored for the layer
        // overrides it further down.
        lpvInput.setProjSelected(global.getCurrentProjection());

        // Label
        AppCompatTextView txtLayerName = v.findViewById(R.id.txtLayerName);
        if ( layerPath != null ) {
            // The label shows only the file name, upper-cased: a path ending in "/roads.shp" shows
            // "ROADS.SHP".
            txtLayerName.setText(new File(layerPath).getName().toUpperCase());
            // A projection loaded for the layer becomes the selection. If none is found and
            // selection is not required, the checkbox is unticked so the list shows.
            ProjItem loadProj = global.loadProjItem(layerPath, new Storage(getContext()));
            if ( loadProj != null ) {
                lpvInput.setProjSelected(loadProj);
            } else if ( !requireSelect ){
                chbAutoProjection.setChecked(false);
            }
        } else {
            txtLayerName.setVisibility(View.GONE);
        }
        // In required mode the checkbox is hidden, so the user cannot switch the list on or off.
        if ( requireSelect ) {
            chbAutoProjection.setVisibility(View.GONE);
        }

        // Add Click Event for Accept Button
        AppCompatButton btnAccept = v.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(view -> {
            // Both a listener and a layer path are needed; otherwise pressing accept neither
            // reports nor dismisses.
            if ( projectionSelectorListener != null && layerPath != null ) {
                if ( lpvInput.getVisibility() == View.VISIBLE ) {
                    projectionSelectorListener.onProjectionSelectorFinished(lpvInput.getProjSelected(), layerPath);
                } else {
                    projectionSelectorListener.onProjectionSelectorFinished(null, layerPath);
                }
                dismiss();
            }
        });
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnAccept);

        //Setup Dialog Title
        if (getDialog() != null && getDialog().getWindow() != null) {
            // The no-title feature is requested before the view becomes the dialog content, and
            // outside touches no longer close the dialog.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(false);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( getDialog() == null || getDialog().getWindow() == null ) {
            return;
        }

        // On each resume the window spans the full width, wraps its height and is centered.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
    }

    /**
     * Read only in onCreateView, so it must be set before the view is created.
     */
    public void setRequireSelect(boolean requireSelect) {
        this.requireSelect = requireSelect;
    }

    public void setLayerPath(String layerPath) {
        this.layerPath = layerPath;
    }

    /**
     * Read when accept is pressed, so it may be set any time before that.
     */
    public void setProjectionSelectorListener(ProjectionSelectorListener projectionSelectorListener) {
        this.projectionSelectorListener = projectionSelectorListener;
    }
}
