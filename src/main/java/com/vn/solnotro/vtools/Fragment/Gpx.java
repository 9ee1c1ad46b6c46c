/*
 * Shows a reorderable list of GPX layer files and lets the user add or clear them from a floating
 * action menu. onCreateView wires the menu, the GpxAdapter and its DragListView, then posts a load
 * of the saved GPX layers from AppPreferences. The add button opens Activity_Picker limited to gpx
 * files, and onActivityResult gives the returned paths to the adapter, capped by the edition from
 * ClientSidCrypto. Clearing the list needs a ticked checkbox in a confirmation dialog, and
 * onCheckTextDesc toggles the empty-list hint after loads and adds.
 */
package com.vn.solnotro.vtools.Fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.vn.solnotro.vtools.Activity_Picker;
import com.vn.solnotro.vtools.Layer.Gpx.GpxAdapter;
import com.vn.solnotro.vtools.Layer.Gpx.GpxDragItem;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.woxthebox.draglistview.DragListView;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as click listener for both menu buttons and as toggle listener for the menu; onClick
 * tells the buttons apart by view id.
 */
public class Gpx extends Fragment
        implements View.OnClickListener, FloatingActionMenu.OnMenuToggleListener {

    /**
     * Backdrop visible while the menu is open; a tap on it closes the menu, and onMenuToggle sets
     * its visibility.
     */
    private View fabFileLayerBackground;
    /**
     * Empty-list hint, also passed to the adapter in onCreateView.
     */
    private AppCompatTextView txtListDesc;

    private FloatingActionMenu fabFileLayerMenus;
    private GpxAdapter gpxAdapter;

    private GeoUtility global;

    /**
     * Edition code read once in onCreateView; -1 makes onActivityResult accept at most one small
     * file.
     */
    private int versionType;

    /** Show text desc when the layer list is empty or null */
    private void onCheckTextDesc() {
        // Hint is hidden only when the adapter exists and has at least one item; otherwise it is
        // shown.
        if (gpxAdapter != null && gpxAdapter.getItemCount() > 0) {
            txtListDesc.setVisibility(View.GONE);
        } else {
            txtListDesc.setVisibility(View.VISIBLE);
        }
    }

    private void onRemoveAllGpx(){
        // Without a context neither the layout nor the dialog can be built.
        if(getContext() == null)
            return;

        // An empty list returns at once, so no confirmation is asked for.
        if (gpxAdapter == null || gpxAdapter.getItemCount() <= 0)
            return;

        // Inflated with no parent since it goes to the dialog builder below instead of a layout
        // here.
        @SuppressLint("InflateParams") final View rootView =
                View.inflate(getContext(), R.layout.item_dialog_confirm, null);
        AppCompatCheckBox checkBox = rootView.findViewById(R.id.chbConfirm);
        checkBox.setText(R.string.geo_remove_all_confirm);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(rootView);

        new MsDialogCustom().MsBuilder(
                getContext(),
                R.string.confirm_title,
                R.string.geo_remove_all_gpx,
                R.color.alert_warning,
                true,
                false,
                rootView
        ).setNegativeText(
                R.string.btn_cancel
        ).onNegative(dialog -> {
            dialog.dismiss();
            return null;
        }).setPositiveText(
                R.string.btn_accept
        ).onPositive(dialog -> {
            // Accept is ignored until the checkbox is ticked; the dialog stays open and no layer
            // is removed.
            if (checkBox.isChecked()){
                dialog.dismiss();
                gpxAdapter.removeAllGpxItems();
            }
            return null;
        }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only result code 1208 with an intent, for any request code; a null adapter means
        // the list was never set up.
        if(resultCode == 1208 && data != null && gpxAdapter != null){
            ArrayList<String> files = data.getStringArrayListExtra("REQUEST_KEY_FILES_OUTPUT");
            if(getView() != null && files != null && files.size() > 0){
                // Edition -1: one file at most, only into an empty list, and no larger than 524288
                // bytes (512 KiB). Example: a 600 KiB file picked into an empty list is rejected
                // with the limit dialog and nothing is added.
                if(versionType == -1){
                    // Any existing layer blocks all picked files.
                    if (gpxAdapter.getItemCount() > 0) {
                        GeoUtility.showFreeLimitFullDialog(getActivity());
                    } else {
                        // Size is read in bytes from the first path only.
                        File size = new File(files.get(0));
                        if (size.length() > 524288) {
                            GeoUtility.showFreeLimitFullDialog(getActivity());
                        } else {
                            // The add runs later from the view's queue; files1 holds only the
                            // first path.
                            getView().post(() -> {
                                ArrayList<String> files1 = new ArrayList<>();
                                files1.add(files.get(0));
                                gpxAdapter.addFileList(files1);
                                onCheckTextDesc();
                            });

                            // Extra files beyond the first are dropped and the limit dialog is
                            // shown, before the posted add has run.
                            if(files.size() > 1) {
                                GeoUtility.showFreeLimitFullDialog(getActivity());
                            }
                        }
                    }
                }else{
                    // Other editions add all picked paths without limits.
                    getView().post(() -> {
                        gpxAdapter.addFileList(files);
                        onCheckTextDesc();
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The menu is collapsed before any action, even when the action returns early.
        if (fabFileLayerMenus.isOpened()) {
            fabFileLayerMenus.close(true);
        }

        switch (v.getId()) {
            case R.id.fabRemoveAllLayer:
                onRemoveAllGpx();
                break;
            case R.id.fabAddFileLayer:
                if(getContext() != null) {
                    // From API 23 the storage permission is checked at run time; without it an
                    // error toast appears and the picker does not open.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if(getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Toasty.error(getContext(), getString(R.string.msg_toast_error_write_to_sdcard), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent filePicker = new Intent(getContext(), Activity_Picker.class);
                    filePicker.putExtra("REQUEST_KEY_FILE_EXTENSION", "gpx");
                    // Results return through onActivityResult, which does not compare this request
                    // code.
                    startActivityForResult(filePicker, 1010);
                }
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_gpx, container, false);

        // Assigned before the context check so they are set even if the views stay unwired.
        global = new GeoUtility();
        versionType = ClientSidCrypto.getEdition();

        // When this check fails the fields below stay null and the plain inflated layout is
        // returned.
        if (getContext() != null && getActivity() != null) {
            txtListDesc = rootView.findViewById(R.id.txtListDesc);
            global.getFontsUtil().applyTypefaceRobotoCondensedLight(txtListDesc);

            IcDrawableCustom drawableCustom = new IcDrawableCustom(getContext());

            fabFileLayerMenus = rootView.findViewById(R.id.fabFileLayerMenus);
            fabFileLayerMenus.setOnMenuToggleListener(this);

            // Icon Menu - Primary
            fabFileLayerMenus.getMenuIconView().setImageDrawable(drawableCustom.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_plus, 12));

            // Icon Menu - Add Layer
            FloatingActionButton fabAddFileLayer = rootView.findViewById(R.id.fabAddFileLayer);
            fabAddFileLayer.setOnClickListener(this);
            fabAddFileLayer.setImageDrawable(drawableCustom.IcSizeDpBlue(CommunityMaterial.Icon2.cmd_file_plus, 20));

            // Icon Menu - Remove All Layer
            FloatingActionButton fabRemoveAllLayer = rootView.findViewById(R.id.fabRemoveAllLayer);
            fabRemoveAllLayer.setOnClickListener(this);
            fabRemoveAllLayer.setImageDrawable(drawableCustom.IcSizeDp(CommunityMaterial.Icon.cmd_database_remove, R.color.material_orange_500, 20));

            global.getFontsUtil().applyTypefaceRobotoCondensedBold(fabFileLayerMenus);

            fabFileLayerBackground = rootView.findViewById(R.id.fabFileLayerBackground);
            // Tapping the backdrop closes the menu if it is open.
            fabFileLayerBackground.setOnClickListener(v -> {
                if(fabFileLayerMenus != null) {
                    if(fabFileLayerMenus.isOpened()){
                        fabFileLayerMenus.close(true);
                    }
                }
            });

            // Starts with an empty list; saved GPX layers are added later by the posted
            // initGpxItems call.
            gpxAdapter = new GpxAdapter(new ArrayList<>(), R.layout.item_gpx_layer, R.id.imgMove, false, true);
            gpxAdapter.setRootFrameView(rootView.findViewById(R.id.rootFrameView));
            gpxAdapter.setActivity(getActivity());
            gpxAdapter.setTxtListDesc(txtListDesc);

            DragListView gpxLayerListView = rootView.findViewById(R.id.lvGpxLayers);
            // Reordering is limited to vertical drags.
            gpxLayerListView.setCanDragHorizontally(false);
            gpxLayerListView.setLayoutManager(new LinearLayoutManager(getContext()));
            // The dragged copy of a row uses the same item_gpx_layer layout as the rows.
            gpxLayerListView.setCustomDragItem(new GpxDragItem(getContext(), R.layout.item_gpx_layer, true));
            gpxLayerListView.setAdapter(gpxAdapter, true);

            // Attaches SnapUtil to the list's inner RecyclerView.
            new SnapUtil().attachToRecyclerView(gpxLayerListView.getRecyclerView());

            // Saved layers load after the view is returned, and the hint is refreshed once they
            // are in the adapter.
            rootView.post(() -> {
                gpxAdapter.initGpxItems(new AppPreferences().loadGpxLayers());
                onCheckTextDesc();
            });
        }

        return rootView;
    }

    @Override
    public void onMenuToggle(final boolean opened) {
        // Backdrop visibility follows the open state of the menu.
        if(opened){
            fabFileLayerBackground.setVisibility(View.VISIBLE);
        }else{
            fabFileLayerBackground.setVisibility(View.GONE);
        }
    }
}
