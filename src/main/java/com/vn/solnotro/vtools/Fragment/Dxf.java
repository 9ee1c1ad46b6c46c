/*
 * Manages a draggable list of DXF layer files. Saved layers are loaded from preferences after
 * layout, and a floating menu offers adding one .dxf file or removing all layers. Adding goes
 * Activity_Picker to onActivityResult to a ProjectionSelector dialog. Only when that dialog
 * returns a projection does onProjectionSelectorFinished write the projection file and put the
 * path in the adapter. The adapter asks this fragment to reproject an existing layer through the
 * same dialog, and the free edition is stopped before the projection step.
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

import com.carto.core.MapBounds;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Activity_Picker;
import com.vn.solnotro.vtools.Fragment.Dialog.ProjectionSelector;
import com.vn.solnotro.vtools.Layer.Dxf.DxfAdapter;
import com.vn.solnotro.vtools.Layer.Dxf.DxfDragItem;
import com.vn.solnotro.vtools.Layer.Dxf.DxfItem;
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
 * Dxf Manager - Inner Fragment
 */

public class Dxf extends Fragment implements View.OnClickListener,
        ProjectionSelector.ProjectionSelectorListener,
        FloatingActionMenu.OnMenuToggleListener,
        DxfAdapter.DxfAdapterListener {

    /**
     * Variables
     */
    private GeoUtility global;
    /**
     * Hint shown by onCheckTextDesc while the adapter is null or empty, hidden once any item
     * exists.
     */
    private AppCompatTextView txtListDesc;
    /**
     * Edition read once in onCreateView; the value -1 is the free edition, which cannot add layers
     * in onActivityResult.
     */
    private int versionType;
    /**
     * Creates the projection file and removes the bounds file, both at paths GeoUtility derives
     * from the layer path.
     */
    private Storage storage;

    /**
     * ListView Adapter
     */
    private DxfAdapter dxfAdapter;
    /**
     * List Files Background
     */
    private View fabFileLayerBackground;

    /**
     * Floating Action Menus
     */
    private FloatingActionMenu fabFileLayerMenus;

    // Create Main View
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Init View
        final View view = inflater.inflate(R.layout.fm_dxf, container, false);

        // Setup Library Context
        global = new GeoUtility();
        // Initialize Version Type
        versionType = ClientSidCrypto.getEdition();

        // With no context or activity the inflated layout comes back unwired, leaving listeners,
        // adapter and storage unset.
        if (getContext() == null) return view;
        if (getActivity() == null) return view;

        // Init Storage Support
        storage = new Storage(getContext());
        // Init Empty List Description
        txtListDesc = view.findViewById(R.id.txtListDesc);
        // Init Typeface From Assets
        global.getFontsUtil().applyTypefaceRobotoCondensedLight(txtListDesc);

        // Init Icon Drawable Helper
        final IcDrawableCustom icDrawable = new IcDrawableCustom(getContext());

        // Init Floating Action File Layer
        fabFileLayerMenus = view.findViewById(R.id.fabFileLayerMenus);
        // Init Menus Floating Btn
        fabFileLayerMenus.setOnMenuToggleListener(this);
        // Swaps the menu's toggle icon for a white plus at 12 dp.
        fabFileLayerMenus.getMenuIconView()
                .setImageDrawable(icDrawable.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_plus, 12));

        // Btn Add Files Layers
        FloatingActionButton fabAddFileLayer = view.findViewById(R.id.fabAddFileLayer);
        // Both buttons share onClick, which dispatches on the view id.
        fabAddFileLayer.setOnClickListener(this);
        fabAddFileLayer.setImageDrawable(icDrawable.IcSizeDpBlue(CommunityMaterial.Icon2.cmd_file_plus, 20));

        // Btn Remove All Files  Layers
        FloatingActionButton fabRemoveAllLayer = view.findViewById(R.id.fabRemoveAllLayer);
        fabRemoveAllLayer.setOnClickListener(this);
        fabRemoveAllLayer.setImageDrawable(icDrawable.IcSizeDp(CommunityMaterial.Icon.cmd_database_remove, R.color.material_orange_500, 20));

        // Setup Typeface
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(fabFileLayerMenus);

        // Init Background Layer
        fabFileLayerBackground = view.findViewById(R.id.fabFileLayerBackground);
        // The background overlay shows only while the menu is open (see onMenuToggle); a tap on it
        // closes the menu with animation.
        fabFileLayerBackground.setOnClickListener(v -> {
            if (fabFileLayerMenus != null && fabFileLayerMenus.isOpened()) {
                fabFileLayerMenus.close(true);
            }
        });

        // Init Adapter
        dxfAdapter = new DxfAdapter(new ArrayList<>(), R.layout.item_dxf_layer, R.id.imgMove, false, true);
        // Before attaching, the adapter gets the root frame, the activity, the hint view and this
        // fragment as listener for its bounds, search and reprojection callbacks.
        dxfAdapter.setRootFrameView(view.findViewById(R.id.rootFrameView));
        dxfAdapter.setActivity(getActivity());
        dxfAdapter.setTxtListDesc(txtListDesc);
        dxfAdapter.setDxfAdapterListener(this);

        // Init ListView Layers
        DragListView lvLayers = view.findViewById(R.id.lvDxfLayers);
        // Dragging is vertical only. The adapter receives R.id.imgMove, and DxfDragItem draws the
        // dragged row from the same item layout.
        lvLayers.setCanDragHorizontally(false);
        lvLayers.setLayoutManager(new LinearLayoutManager(getContext()));
        lvLayers.setCustomDragItem(
                new DxfDragItem(
                        getContext(), R.layout.item_dxf_layer, true));
        lvLayers.setAdapter(dxfAdapter, true);

        // Init List Snap Alignment
        new SnapUtil().attachToRecyclerView(lvLayers.getRecyclerView());

        // Loading waits for the view's message queue, so it runs after the view is returned; the
        // hint is then updated, staying visible when no layers were saved.
        view.post(() -> {
            // Load List DXF Layers
            dxfAdapter.initDxfItems(new AppPreferences().loadDxfLayers());
            // Check Text Desc For List
            onCheckTextDesc();
        });
        return view;
    }

    // Check Text Mode Description
    private void onCheckTextDesc() {
        if (dxfAdapter != null && dxfAdapter.getItemCount() > 0) {
            txtListDesc.setVisibility(View.GONE);
        } else {
            txtListDesc.setVisibility(View.VISIBLE);
        }
    }

    // Handling Floatting Bottom Menu Toggle
    @Override
    public void onMenuToggle(boolean isOpened) {
        // Shows the overlay while the menu is open and hides it when the menu closes.
        if (isOpened) {
            fabFileLayerBackground.setVisibility(View.VISIBLE);
        } else {
            fabFileLayerBackground.setVisibility(View.GONE);
        }
    }

    // Request Select Files Layer From Floating Action Bottom
    @Override
    public void onClick(View v) {
        // Closing the menu first keeps it from staying open behind the picker or the dialog.
        if (fabFileLayerMenus.isOpened()) {
            fabFileLayerMenus.close(true);
        }
        switch (v.getId()) {
            case R.id.fabAddFileLayer:
                if (getContext() == null) {
                    return;
                }
                // From API 23 on, without the WRITE_EXTERNAL_STORAGE grant the user sees only an
                // error toast; nothing is requested and the picker stays closed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        Toasty.error(getContext(), getString(R.string.msg_toast_error_write_to_sdcard), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The picker offers only dxf files with single choice; its selection returns to
                // onActivityResult with result code 1208.
                Intent iFileDocs = new Intent(getContext(), Activity_Picker.class);
                iFileDocs.putExtra("REQUEST_KEY_FILE_EXTENSION", "dxf");
                iFileDocs.putExtra("REQUEST_KEY_SINGLE_CHOICE", true);
                // Request code for the file picker
                startActivityForResult(iFileDocs, 1010);
                break;
            case R.id.fabRemoveAllLayer:
                onRemoveAllDxf();
                break;
            default:
                break;
        }
    }

    // Handling Remove All DXF Items
    private void onRemoveAllDxf() {
        // Returns without a dialog if there is no context, no adapter or no item to remove.
        if (getContext() == null) {
            return;
        }
        if (dxfAdapter == null) {
            return;
        }
        if (dxfAdapter.getItemCount() <= 0) {
            return;
        }

        // Create Confirm Checkbox
        @SuppressLint("InflateParams") View dialogConfirmView =
                View.inflate(getContext(), R.layout.item_dialog_confirm, null);
        // The checkbox inside the dialog works as a second confirmation before every layer is
        // removed.
        final AppCompatCheckBox chbConfirm = dialogConfirmView.findViewById(R.id.chbConfirm);
        chbConfirm.setText(R.string.geo_remove_all_confirm);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(dialogConfirmView);

        MaterialStyledDialog.Builder msDialogCustom =
                new MsDialogCustom().MsBuilder(
                        getContext(), R.string.confirm_title,
                        R.string.geo_remove_all_dxf, R.color.alert_warning, true, false, dialogConfirmView);

        msDialogCustom.setNegativeText(R.string.btn_cancel)
                .onNegative(it -> {
                    it.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(it -> {
                    // With the box unticked, Accept leaves the dialog open and the list intact;
                    // ticked, it dismisses the dialog and removes all items.
                    if (chbConfirm.isChecked()) {
                        it.dismiss();
                        dxfAdapter.removeAllDxfItems();
                    }
                    return null;
                })
                .show();
    }

    @Override
    public void onProjectionSelectorFinished(ProjItem projItem, String layerPath) {
        // No projection means no layer: the path is dropped without being added.
        if (projItem == null) {
            return;
        }
        if (getView() == null) {
            return;
        }
        if (getContext() == null) {
            return;
        }
        // Runs on the view's queue. The projItem.toString() text is written first, and the bounds
        // file is deleted and the path added only when createFile reports success; on failure, a
        // toast is shown instead.
        getView().post(() -> {
            if (storage.createFile(global.proj4FilePath(layerPath), projItem.toString())) {
                // Delete Unused File
                storage.deleteFile(global.boundFilePath(layerPath));

                // addFileList expects a list, so the one path is wrapped; adding b.dxf to an empty
                // list yields one row and hides the hint.
                ArrayList<String> dxfPaths = new ArrayList<>();
                dxfPaths.add(layerPath);
                dxfAdapter.addFileList(dxfPaths);
                onCheckTextDesc();
            } else {
                Toasty.error(getContext(),
                        getContext().getString(R.string.proj_set_error_msg), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    @Override
    public void onDxfLayerBounds(MapBounds bounds, int start, int stop) {

    }

    @Override
    public void onDxfLayerSearch(DxfItem dxfItem) {

    }

    @Override
    public void onDxfLayerReprojection(DxfItem dxfItem) {
        // Reprojecting an existing layer opens the same dialog, whose result goes to
        // onProjectionSelectorFinished; that rewrites the projection file and hands this path to
        // addFileList once more.
        if (getFragmentManager() != null) {
            ProjectionSelector projectionSelector = new ProjectionSelector();
            projectionSelector.setProjectionSelectorListener(this);
            projectionSelector.setLayerPath(dxfItem.getPath());
            projectionSelector.setRequireSelect(true);
            projectionSelector.show(getFragmentManager(), ProjectionSelector.class.getSimpleName());
        }
    }

    // On Activity Result | Use for Request File Resources Access
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only resultCode 1208 with non-null data is handled below; requestCode is not checked.
        super.onActivityResult(requestCode, resultCode, data);
        // Result code returned by the file picker with selected files
        if (resultCode == 1208 && data != null) {
            // List Layers Files
            if (dxfAdapter == null) return;
            ArrayList<String> layerFileList = data.getStringArrayListExtra("REQUEST_KEY_FILES_OUTPUT");
            if (getView() == null) {
                return;
            }
            // A null or empty selection returns with nothing changed.
            if (layerFileList == null) return;
            if (layerFileList.size() <= 0) return;

            // Free edition
            if (versionType == -1) {
                // The free edition (-1) gets a limit dialog instead of the projection dialog, so
                // nothing is added.
                GeoUtility.showFreeLimitFullDialog(getActivity());
            } else {
                // Fragments Transaction
                if (getFragmentManager() != null) {
                    ProjectionSelector projectionSelector = new ProjectionSelector();
                    projectionSelector.setProjectionSelectorListener(this);
                    // Only the first selected path is taken, in line with the single-choice picker
                    // request.
                    projectionSelector.setLayerPath(layerFileList.get(0));
                    projectionSelector.setRequireSelect(true);
                    projectionSelector.show(getFragmentManager(), ProjectionSelector.class.getSimpleName());
                }
            }
        }
    }
}
