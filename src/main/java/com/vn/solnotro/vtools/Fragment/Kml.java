/*
 * Shows a reorderable list of KML and KMZ layer files held by KmlAdapter, filled with layers saved
 * in AppPreferences after the view is posted. It uses the same menu, overlay and confirm-to-clear
 * dialog as the GTP screen. Picked files go straight to the adapter, with no projection step. When
 * the edition value is -1, a file is added only if the list is empty, only the first picked file
 * is taken, and only if it is at most 512 KiB; otherwise the limit dialog shows. onCreateView must
 * run first, because it sets the fields the handlers use.
 */
package com.vn.solnotro.vtools.Fragment;

import android.Manifest;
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
import com.vn.solnotro.vtools.Layer.Kml.KmlAdapter;
import com.vn.solnotro.vtools.Layer.Kml.KmlDragItem;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.woxthebox.draglistview.DragListView;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;

/**
 * Listens only for button clicks and menu toggles; the adapter gets no listener here.
 */
public class Kml extends Fragment implements View.OnClickListener, FloatingActionMenu.OnMenuToggleListener {

    // Views
    private KmlAdapter kmlAdapter;
    /**
     * Visible only while the list is empty; the adapter also receives it so it can update it.
     */
    private AppCompatTextView txtListDesc;
    private FloatingActionMenu fabFileLayerMenus;
    /**
     * Overlay shown while the menu is open; tapping it closes the menu.
     */
    private View fabFileLayerBackground;

    private GeoUtility global;

    /**
     * Edition from ClientSidCrypto.getEdition(); -1 turns on the limits in onActivityResult.
     */
    private int versionType;

    // Kiểm tra hiện thị text mô tả
    private void onCheckTextDesc() {
        if (kmlAdapter != null && kmlAdapter.getItemCount() > 0) {
            txtListDesc.setVisibility(View.GONE);
        } else {
            txtListDesc.setVisibility(View.VISIBLE);
        }
    }

    //  Xóa tất cả dữ liệu
    private void onRemoveAllKml() {
        // Nothing happens without a context or when the list is already empty.
        if (getContext() != null && kmlAdapter != null && kmlAdapter.getItemCount() > 0) {
            // Dialog Views
            View clDialog = View.inflate(getContext(), R.layout.item_dialog_confirm, null);
            AppCompatCheckBox chbConfirm = clDialog.findViewById(R.id.chbConfirm);
            chbConfirm.setText(R.string.geo_remove_all_confirm);
            // Áp dụng phông chữ.
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(clDialog);

            new MsDialogCustom().MsBuilder(getContext(),
                    R.string.confirm_title,
                    R.string.geo_remove_all_kml,
                    R.color.alert_warning, true, false, clDialog)
                    .setNegativeText(R.string.btn_cancel).onNegative(materialDialog -> {
                        materialDialog.dismiss();
                        return null;
                    }).setPositiveText(R.string.btn_accept).onPositive(materialDialog -> {
                // Until the checkbox is ticked, accept leaves the dialog open and keeps every
                // layer.
                if (chbConfirm.isChecked()) {
                    materialDialog.dismiss();
                    kmlAdapter.removeAllKmlItems();
                }
                return null;
            }).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Get Strings from Activity Picker
        if (resultCode == 1208 && data != null && kmlAdapter != null) {
            ArrayList<String> inputPathList = data.getStringArrayListExtra("REQUEST_KEY_FILES_OUTPUT");
            if (getView() != null && inputPathList != null && inputPathList.size() > 0) {
                if (versionType == -1) {
                    // A list that already has one or more layers blocks the add under this
                    // edition.
                    if (kmlAdapter.getItemCount() > 0) {
                        GeoUtility.showFreeLimitFullDialog(getActivity());
                    } else {
                        File f = new File(inputPathList.get(0));
                        // The limit is 512 × 1024 = 524288 bytes, so a 600 KiB file (614400 bytes)
                        // is refused and a 300 KiB file is accepted; File.length() returns 0 for a
                        // missing file, which passes this check.
                        if (f.length() > 512 * 1024) {
                            GeoUtility.showFreeLimitFullDialog(getActivity());
                        } else {
                            // The add is queued on the view, so the extra-files dialog just below
                            // can appear before the layer shows in the list.
                            getView().post(() -> {
                                // Add new KmlItem
                                ArrayList<String> stringArrayList = new ArrayList<>();
                                stringArrayList.add(inputPathList.get(0));
                                kmlAdapter.addFileList(stringArrayList);
                                // check layer text description
                                onCheckTextDesc();
                            });
                            // With two or more picked files, the first is added and the limit
                            // dialog still shows for the rest.
                            if (inputPathList.size() > 1) {
                                GeoUtility.showFreeLimitFullDialog(getActivity());
                            }
                        }
                    }
                } else {
                    // For any other edition, every picked path is added in one call.
                    getView().post(() -> {
                        // Add new KmlItem
                        kmlAdapter.addFileList(inputPathList);
                        // check layer text description
                        onCheckTextDesc();
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Closing the menu first lets onMenuToggle hide the overlay before the action runs.
        if (fabFileLayerMenus.isOpened()) {
            fabFileLayerMenus.close(true);
        }
        switch (view.getId()) {
            case R.id.fabAddFileLayer:
                if (getContext() != null) {
                    // On API 23 and above, a missing write-storage permission shows a toast and
                    // break skips the picker; no permission request is made.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            Toasty.error(getContext(),
                                    getString(R.string.msg_toast_error_write_to_sdcard),
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    Intent apkIntent = new Intent(getContext(), Activity_Picker.class);
                    // Accepts both extensions and sets no single-choice extra, so several paths
                    // may come back.
                    apkIntent.putExtra("REQUEST_KEY_FILE_EXTENSION", "kml|kmz");
                    startActivityForResult(apkIntent, 1010);
                }
                break;
            case R.id.fabRemoveAllLayer:
                onRemoveAllKml();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View childRootView = inflater.inflate(R.layout.fm_kml, container, false);

        // Class
        global = new GeoUtility();

        // Read before the context check, so it is set even if the views stay unwired.
        versionType = ClientSidCrypto.getEdition();
        // Without a context or activity, only the inflated layout is returned and the fields stay
        // null.
        if (getContext() != null && getActivity() != null) {
            // TextView
            txtListDesc = childRootView.findViewById(R.id.txtListDesc);
            global.getFontsUtil().applyTypefaceRobotoCondensedLight(txtListDesc);

            // Icon
            IcDrawableCustom icDrawableCustom = new IcDrawableCustom(getContext());

            // Floating Action Button
            // Start Show with Fab Add Layer
            fabFileLayerMenus = childRootView.findViewById(R.id.fabFileLayerMenus);
            fabFileLayerMenus.setOnMenuToggleListener(this);

            fabFileLayerMenus.getMenuIconView().setImageDrawable(icDrawableCustom.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_plus, 12));

            // Add Layer
            FloatingActionButton fabAddFileLayer = childRootView.findViewById(R.id.fabAddFileLayer);
            fabAddFileLayer.setOnClickListener(this);
            fabAddFileLayer.setImageDrawable(icDrawableCustom.IcSizeDpBlue(CommunityMaterial.Icon2.cmd_file_plus, 20));

            // Remove All Layer
            FloatingActionButton fabRemoveAllLayer = childRootView.findViewById(R.id.fabRemoveAllLayer);
            fabRemoveAllLayer.setOnClickListener(this);
            fabRemoveAllLayer.setImageDrawable(icDrawableCustom.IcSizeDp(CommunityMaterial.Icon.cmd_database_remove, R.color.material_orange_500, 20));

            // Áp dụng phông chữ.
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(fabFileLayerMenus);

            // Background Fab
            fabFileLayerBackground = childRootView.findViewById(R.id.fabFileLayerBackground);
            fabFileLayerBackground.setOnClickListener(view -> {
                if (fabFileLayerMenus != null && fabFileLayerMenus.isOpened()) {
                    fabFileLayerMenus.close(true);
                }
            });

            // Kml RecyclerView Adapter
            kmlAdapter = new KmlAdapter(new ArrayList<>(), R.layout.item_kml_layer, R.id.imgMove, false, true);
            kmlAdapter.setRootFrameView(childRootView.findViewById(R.id.rootFrameView));
            kmlAdapter.setActivity(getActivity());
            kmlAdapter.setTxtListDesc(txtListDesc);
            DragListView lvKmlLayers = childRootView.findViewById(R.id.lvKmlLayers);
            lvKmlLayers.setCanDragHorizontally(false);
            lvKmlLayers.setLayoutManager(new LinearLayoutManager(getContext()));
            // The drag shadow uses the row layout, so a dragged row matches the list rows.
            lvKmlLayers.setCustomDragItem(new KmlDragItem(getContext(), R.layout.item_kml_layer, true));
            lvKmlLayers.setAdapter(kmlAdapter, true);
            new SnapUtil().attachToRecyclerView(lvKmlLayers.getRecyclerView());


            // Saved layers load on a later pass of the view's queue, after onCreateView has
            // returned.
            childRootView.post(() -> {
                // Get saved Kml Layers
                kmlAdapter.initKmlItems(new AppPreferences().loadKmlLayers());
                // check layer text description
                onCheckTextDesc();
            });
        }

        return childRootView;
    }

    @Override
    public void onMenuToggle(boolean toggAle) {
        // The overlay follows the menu state: visible when opened, gone when closed.
        if (toggAle) {
            fabFileLayerBackground.setVisibility(View.VISIBLE);
        } else {
            fabFileLayerBackground.setVisibility(View.GONE);
        }
    }
}
