/*
 * Shows a reorderable list of GTP layer files held by GtpAdapter, filled with layers saved in
 * AppPreferences once the view is queued to run. A floating action menu lets the user pick a file
 * through Activity_Picker, clear all layers after a checkbox confirmation, or open a link. Each
 * picked file, and each reprojection request from the adapter, goes through ProjectionSelector.
 * When a projection comes back, a proj4 definition file is written for the layer path, the bounds
 * file for that path is deleted, and the path is added to the adapter. onCreateView must run
 * first, because it creates the adapter, storage, description text and menu that the other methods
 * use.
 */
package com.vn.solnotro.vtools.Fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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

import com.carto.core.MapBounds;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Activity_Picker;
import com.vn.solnotro.vtools.Fragment.Dialog.ProjectionSelector;
import com.vn.solnotro.vtools.Layer.Gtp.GtpAdapter;
import com.vn.solnotro.vtools.Layer.Gtp.GtpDragItem;
import com.vn.solnotro.vtools.Layer.Gtp.GtpItem;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.woxthebox.draglistview.DragListView;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

/**
 * Acts as click listener for the menu buttons, listener for the projection dialog's result, menu
 * toggle listener and adapter callback target; the search and bounds callbacks do nothing here.
 */
public class Gtp extends Fragment implements View.OnClickListener, ProjectionSelector.ProjectionSelectorListener, FloatingActionMenu.OnMenuToggleListener, GtpAdapter.GtpAdapterListener {

    // Views
    private GtpAdapter gtpAdapter;
    /**
     * Placeholder text that is visible only while the list is empty; the adapter is also given it
     * so it can update it.
     */
    private AppCompatTextView txtListDesc;
    private FloatingActionMenu fabFileLayerMenus;
    /**
     * Dimming overlay behind the open menu, made visible by onMenuToggle; tapping it closes the
     * menu.
     */
    private View fabFileLayerBackground;

    /**
     * Writes the proj4 file and deletes the bounds file; it is created only when onCreateView
     * finds a context.
     */
    private Storage storage;
    private GeoUtility global;

    /**
     * Edition value from ClientSidCrypto.getEdition(); -1 stops picked files from being added in
     * this fragment.
     */
    private int versionType;

    // Kiểm tra hiện thị text mô tả
    private void onCheckTextDesc() {
        // A null adapter counts as empty, so the description shows before the adapter exists.
        if (gtpAdapter != null && gtpAdapter.getItemCount() > 0) {
            txtListDesc.setVisibility(View.GONE);
        } else {
            txtListDesc.setVisibility(View.VISIBLE);
        }
    }

    //  Xóa tất cả dữ liệu
    private void onRemoveAllGtp() {
        // Without a context, or with an empty list, no dialog opens and nothing happens.
        if (getContext() != null && gtpAdapter != null && gtpAdapter.getItemCount() > 0) {

            // Dialog Views
            View clDialog = View.inflate(getContext(), R.layout.item_dialog_confirm, null);
            AppCompatCheckBox chbConfirm = clDialog.findViewById(R.id.chbConfirm);
            chbConfirm.setText(R.string.geo_remove_all_confirm);
            // Áp dụng phông chữ.
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(clDialog);

            // Builds the dialog from a title, a message, a warning colour, two flags passed as
            // given, and the checkbox view.
            new MsDialogCustom().MsBuilder(getContext(),
                    R.string.confirm_title,
                    R.string.geo_remove_all_gtp,
                    R.color.alert_warning, true, false, clDialog)
                    .setNegativeText(R.string.btn_cancel).onNegative(materialDialog -> {
                materialDialog.dismiss();
                return null;
            }).setPositiveText(R.string.btn_accept).onPositive(materialDialog -> {
                // Accept does nothing until the checkbox is ticked; the dialog stays open, so the
                // user must tick it and press accept again.
                if (chbConfirm.isChecked()) {
                    materialDialog.dismiss();
                    gtpAdapter.removeAllGtpItems();
                }
                return null;
            }).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Get Strings from Activity Picker
        if (resultCode == 1208 && data != null && gtpAdapter != null) {
            ArrayList<String> inputPathList = data.getStringArrayListExtra("REQUEST_KEY_FILES_OUTPUT");
            if (getView() != null && inputPathList != null && inputPathList.size() > 0) {
                // With edition -1 the limit dialog replaces the projection step, so no file is
                // added.
                if (versionType == -1) {
                    GeoUtility.showFreeLimitFullDialog(getActivity());
                } else {
                    if (getFragmentManager() != null) {
                        ProjectionSelector projectionSelector = new ProjectionSelector();
                        projectionSelector.setProjectionSelectorListener(this);
                        // Only the first path is used, which matches the single-choice picker
                        // opened in onClick.
                        projectionSelector.setLayerPath(inputPathList.get(0));
                        projectionSelector.setRequireSelect(true);
                        // The chosen projection comes back through onProjectionSelectorFinished
                        // with this same path.
                        projectionSelector.show(getFragmentManager(), ProjectionSelector.class.getSimpleName());
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The menu is closed before any button acts, and onMenuToggle hides the overlay as a
        // result.
        if (fabFileLayerMenus.isOpened()) {
            fabFileLayerMenus.close(true);
        }
        switch (view.getId()) {
            case R.id.fabAddFileLayer:
                if (getContext() != null) {
                    // On API 23 and above, a missing write-storage permission shows an error toast
                    // and break leaves the switch without opening the picker; the permission is
                    // not requested here.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Toasty.error(getContext(),
                                    getString(R.string.msg_toast_error_write_to_sdcard),
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    Intent apkIntent = new Intent(getContext(), Activity_Picker.class);
                    apkIntent.putExtra("REQUEST_KEY_FILE_EXTENSION", "gtp");
                    apkIntent.putExtra("REQUEST_KEY_SINGLE_CHOICE", true);
                    // Request code 1010; onActivityResult filters by the result code 1208, not by
                    // this value.
                    startActivityForResult(apkIntent, 1010);
                }
                break;
            case R.id.fabRemoveAllLayer:
                onRemoveAllGtp();
                break;
            case R.id.fabDownloadGcadasTools:
                // Opens the URL from a string resource with a generic VIEW intent.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.link_gcadas)));
                startActivity(intent);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View childRootView = inflater.inflate(R.layout.fm_gtp, container, false);

        // Class
        global = new GeoUtility();

        // The edition is read before the context check, so it is set even when the views below are
        // not wired.
        versionType = ClientSidCrypto.getEdition();
        // Without a context or activity the bare layout is returned and all view fields stay null,
        // so later clicks or callbacks would find them unset.
        if (getContext() != null && getActivity() != null) {

            storage = new Storage(getContext());

            // TextView
            txtListDesc = childRootView.findViewById(R.id.txtListDesc);
            global.getFontsUtil().applyTypefaceRobotoCondensedLight(txtListDesc);

            // Icon
            IcDrawableCustom icDrawableCustom = new IcDrawableCustom(getContext());

            // Floating Action Button
            // Start Show with Fab Add Layer
            fabFileLayerMenus = childRootView.findViewById(R.id.fabFileLayerMenus);
            fabFileLayerMenus.setOnMenuToggleListener(this);

            // The menu icon is a white plus at 12 dp; the button icons below are 20 dp.
            fabFileLayerMenus.getMenuIconView().setImageDrawable(icDrawableCustom.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_plus, 12));

            // Add Layer
            FloatingActionButton fabAddFileLayer = childRootView.findViewById(R.id.fabAddFileLayer);
            fabAddFileLayer.setOnClickListener(this);
            fabAddFileLayer.setImageDrawable(icDrawableCustom.IcSizeDpBlue(CommunityMaterial.Icon2.cmd_file_plus, 20));
            // Remove All Layer
            FloatingActionButton fabRemoveAllLayer = childRootView.findViewById(R.id.fabRemoveAllLayer);
            fabRemoveAllLayer.setOnClickListener(this);
            fabRemoveAllLayer.setImageDrawable(icDrawableCustom.IcSizeDp(CommunityMaterial.Icon.cmd_database_remove, R.color.material_orange_500, 20));
            // Download Tools
            FloatingActionButton fabDownloadGcadasTools = childRootView.findViewById(R.id.fabDownloadGcadasTools);
            fabDownloadGcadasTools.setOnClickListener(this);
            fabDownloadGcadasTools.setImageDrawable(icDrawableCustom.IcSizeDp(CommunityMaterial.Icon2.cmd_lock_open_outline, R.color.green_500, 20));

            // Áp dụng phông chữ.
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(fabFileLayerMenus);

            // Background Fab
            fabFileLayerBackground = childRootView.findViewById(R.id.fabFileLayerBackground);
            fabFileLayerBackground.setOnClickListener(view -> {
                if (fabFileLayerMenus != null && fabFileLayerMenus.isOpened()) {
                    fabFileLayerMenus.close(true);
                }
            });

            // Gtp RecyclerView Adapter
            gtpAdapter = new GtpAdapter(new ArrayList<>(), R.layout.item_gtp_layer, R.id.imgMove, false, true);
            gtpAdapter.setRootFrameView(childRootView.findViewById(R.id.rootFrameView));
            gtpAdapter.setActivity(getActivity());
            // Lets the adapter show or hide the description itself when it changes the list.
            gtpAdapter.setTxtListDesc(txtListDesc);
            gtpAdapter.setGtpAdapterListener(this);
            DragListView lvGtpLayers = childRootView.findViewById(R.id.lvGtpLayers);
            lvGtpLayers.setCanDragHorizontally(false);
            lvGtpLayers.setLayoutManager(new LinearLayoutManager(getContext()));
            // The drag shadow uses the same row layout, so a dragged row looks like the list row.
            lvGtpLayers.setCustomDragItem(new GtpDragItem(getContext(), R.layout.item_gtp_layer, true));
            lvGtpLayers.setAdapter(gtpAdapter, true);
            new SnapUtil().attachToRecyclerView(lvGtpLayers.getRecyclerView());

            // Posted to the view's queue, so saved layers load after onCreateView has returned the
            // view.
            childRootView.post(() -> {
                // Get saved Gtp Layers
                gtpAdapter.initGtpItems(new AppPreferences().loadGtpLayers());
                // check layer text description
                onCheckTextDesc();
            });
        }

        return childRootView;
    }

    @Override
    public void onMenuToggle(boolean toggAle) {
        // Keeps the overlay in step with the menu, visible while open and gone while closed.
        if (toggAle) {
            fabFileLayerBackground.setVisibility(View.VISIBLE);
        } else {
            fabFileLayerBackground.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProjectionSelectorFinished(ProjItem projItem, String layerPath) {
        // A null projection, or a fragment without a view or context, writes nothing and adds
        // nothing.
        if (projItem != null && getView() != null && getContext() != null) {
            getView().post(() -> {
                // Create Project Definition File
                if (storage.createFile(global.proj4FilePath(layerPath), projItem.toString())) {
                    // Delete bounds file
                    storage.deleteFile(global.boundFilePath(layerPath));
                    // Add File
                    ArrayList<String> stringArrayList = new ArrayList<>();
                    stringArrayList.add(layerPath);
                    // Add new GtpItem
                    gtpAdapter.addFileList(stringArrayList);
                    // check layer text description
                    onCheckTextDesc();
                } else {
                    Toasty.error(getContext(), getContext().getString(R.string.proj_set_error_msg), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Does nothing in this fragment.
     */
    @Override
    public void onGtpLayerSearch(GtpItem gtpItem) {

    }


    /**
     * Does nothing in this fragment.
     */
    @Override
    public void onGtpLayerBounds(MapBounds gtpLayerBound, int minZoom, int maxZoom) {

    }


    @Override
    public void onGtpLayerReprojection(GtpItem gtpItem) {
        // Reuses the add flow, so the path passes again through onProjectionSelectorFinished,
        // which rewrites the proj4 file and calls addFileList with it.
        if (getFragmentManager() != null) {
            ProjectionSelector projectionSelector = new ProjectionSelector();
            projectionSelector.setProjectionSelectorListener(this);
            projectionSelector.setLayerPath(gtpItem.getPath());
            projectionSelector.setRequireSelect(true);
            projectionSelector.show(getFragmentManager(), ProjectionSelector.class.getSimpleName());
        }
    }

}
