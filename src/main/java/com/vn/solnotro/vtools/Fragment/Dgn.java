/*
 * Manages a draggable list of DGN layer files. The list is filled from saved preferences once the
 * view is laid out, and a floating menu lets the user pick one more .dgn file or clear all layers.
 * Adding a file runs through Activity_Picker, then onActivityResult, then a ProjectionSelector
 * dialog. Only when that dialog returns a projection does onProjectionSelectorFinished write the
 * layer's projection file and add the path to the adapter. The adapter calls back into this
 * fragment to reproject an existing layer through the same dialog, and the free edition stops
 * before the projection step.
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
import com.vn.solnotro.vtools.Layer.Dgn.DgnAdapter;
import com.vn.solnotro.vtools.Layer.Dgn.DgnDragItem;
import com.vn.solnotro.vtools.Layer.Dgn.DgnItem;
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
 * Dgn Manager - Inner Fragment
 */

public class Dgn extends Fragment implements View.OnClickListener,
        ProjectionSelector.ProjectionSelectorListener,
        FloatingActionMenu.OnMenuToggleListener,
        DgnAdapter.DgnAdapterListener {

    /**
     * Variables
     */
    private GeoUtility global;
    /**
     * Empty-list hint, shown by onCheckTextDesc when the adapter is null or holds no items and
     * hidden otherwise.
     */
    private AppCompatTextView txtListDesc;
    /**
     * Edition read once in onCreateView; -1 marks the free edition, which onActivityResult blocks
     * from adding layers.
     */
    private int versionType;
    /**
     * Writes the projection file and deletes the bounds file, at paths that GeoUtility derives
     * from a layer path.
     */
    private Storage storage;

    /**
     * ListView Adapter
     */
    private DgnAdapter dgnAdapter;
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
        final View view = inflater.inflate(R.layout.fm_dgn, container, false);

        // Setup Library Context
        global = new GeoUtility();
        // Initialize Version Type
        versionType = ClientSidCrypto.getEdition();

        // Without a context or activity the layout is returned with nothing wired: no listeners,
        // no adapter and no storage.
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
        // Replaces the menu's own toggle icon with a white plus at 12 dp.
        fabFileLayerMenus.getMenuIconView()
                .setImageDrawable(icDrawable.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_plus, 12));

        // Btn Add Files Layers
        FloatingActionButton fabAddFileLayer = view.findViewById(R.id.fabAddFileLayer);
        // Both buttons route to onClick, which tells them apart by view id.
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
        // The dimmed background is visible only while the menu is open (see onMenuToggle), so
        // tapping outside the menu closes it with animation.
        fabFileLayerBackground.setOnClickListener(v -> {
            if (fabFileLayerMenus != null && fabFileLayerMenus.isOpened()) {
                fabFileLayerMenus.close(true);
            }
        });

        // Init Adapter
        dgnAdapter = new DgnAdapter(new ArrayList<>(), R.layout.item_dgn_layer, R.id.imgMove, false, true);
        // Before the adapter is attached, it receives the root frame, the activity, the hint view
        // and this fragment as its listener for bounds, search and reprojection calls.
        dgnAdapter.setRootFrameView(view.findViewById(R.id.rootFrameView));
        dgnAdapter.setActivity(getActivity());
        dgnAdapter.setTxtListDesc(txtListDesc);
        dgnAdapter.setDgnAdapterListener(this);

        // Init ListView Layers
        DragListView lvLayers = view.findViewById(R.id.lvDgnLayers);
        // Rows move vertically only. R.id.imgMove is passed to the adapter, and DgnDragItem builds
        // the dragged row from the same item layout.
        lvLayers.setCanDragHorizontally(false);
        lvLayers.setLayoutManager(new LinearLayoutManager(getContext()));
        lvLayers.setCustomDragItem(
                new DgnDragItem(
                        getContext(), R.layout.item_dgn_layer, true));
        lvLayers.setAdapter(dgnAdapter, true);

        // Init List Snap Alignment
        new SnapUtil().attachToRecyclerView(lvLayers.getRecyclerView());

        // Saved layers are loaded on the view's message queue, after this method has returned the
        // view, and then the hint is set for the loaded count; for example, 0 saved layers leave
        // the hint visible.
        view.post(() -> {
            // Load List DGN Layers
            dgnAdapter.initDgnItems(new AppPreferences().loadDgnLayers());
            // Check Text Desc For List
            onCheckTextDesc();
        });
        return view;
    }

    // Check Text Mode Description
    private void onCheckTextDesc() {
        if (dgnAdapter != null && dgnAdapter.getItemCount() > 0) {
            txtListDesc.setVisibility(View.GONE);
        } else {
            txtListDesc.setVisibility(View.VISIBLE);
        }
    }

    // Handling Floatting Bottom Menu Toggle
    @Override
    public void onMenuToggle(boolean isOpened) {
        // Keeps the tap-to-close overlay in step with the menu's open state.
        if (isOpened) {
            fabFileLayerBackground.setVisibility(View.VISIBLE);
        } else {
            fabFileLayerBackground.setVisibility(View.GONE);
        }
    }

    // Request Select Files Layer From Floating Action Bottom
    @Override
    public void onClick(View v) {
        // The menu is closed first, so it does not stay open behind the picker or the confirm
        // dialog.
        if (fabFileLayerMenus.isOpened()) {
            fabFileLayerMenus.close(true);
        }
        switch (v.getId()) {
            case R.id.fabAddFileLayer:
                if (getContext() == null) {
                    return;
                }
                // On API 23 and later, a missing WRITE_EXTERNAL_STORAGE grant only shows an error
                // toast; no permission request is made and the picker does not open.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        Toasty.error(getContext(), getString(R.string.msg_toast_error_write_to_sdcard), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Limits the picker to the dgn extension and a single selection; its answer
                // arrives in onActivityResult with result code 1208.
                Intent iFileDocs = new Intent(getContext(), Activity_Picker.class);
                iFileDocs.putExtra("REQUEST_KEY_FILE_EXTENSION", "dgn");
                iFileDocs.putExtra("REQUEST_KEY_SINGLE_CHOICE", true);
                // Request code for the file picker
                startActivityForResult(iFileDocs, 1010);
                break;
            case R.id.fabRemoveAllLayer:
                onRemoveAllDgn();
                break;
            default:
                break;
        }
    }

    // Handling Remove All DGN Items
    private void onRemoveAllDgn() {
        // Nothing to confirm when there is no context, no adapter or an empty list.
        if (getContext() == null) {
            return;
        }
        if (dgnAdapter == null) {
            return;
        }
        if (dgnAdapter.getItemCount() <= 0) {
            return;
        }

        // Create Confirm Checkbox
        @SuppressLint("InflateParams") View dialogConfirmView =
                View.inflate(getContext(), R.layout.item_dialog_confirm, null);
        // The checkbox inside the dialog is a second confirmation for removing every layer.
        final AppCompatCheckBox chbConfirm = dialogConfirmView.findViewById(R.id.chbConfirm);
        chbConfirm.setText(R.string.geo_remove_all_confirm);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(dialogConfirmView);

        MaterialStyledDialog.Builder msDialogCustom =
                new MsDialogCustom().MsBuilder(
                        getContext(), R.string.confirm_title,
                        R.string.geo_remove_all_dgn, R.color.alert_warning, true, false, dialogConfirmView);

        msDialogCustom.setNegativeText(R.string.btn_cancel)
                .onNegative(it -> {
                    it.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept)
                .onPositive(it -> {
                    // Accept does nothing until the box is ticked, so the dialog stays open and no
                    // layer is removed; once it is ticked, the dialog closes and the adapter
                    // clears all items.
                    if (chbConfirm.isChecked()) {
                        it.dismiss();
                        dgnAdapter.removeAllDgnItems();
                    }
                    return null;
                })
                .show();
    }

    @Override
    public void onProjectionSelectorFinished(ProjItem projItem, String layerPath) {
        // A null projection ends the flow, so a file is never added to the list without a
        // projection.
        if (projItem == null) {
            return;
        }
        if (getView() == null) {
            return;
        }
        if (getContext() == null) {
            return;
        }
        // Posted to the view's queue. The projection text from projItem.toString() is written
        // first, and only if createFile succeeds is the bounds file deleted and the path added;
        // otherwise an error toast is shown and the list is unchanged.
        getView().post(() -> {
            if (storage.createFile(global.proj4FilePath(layerPath), projItem.toString())) {
                // Delete Unused File
                storage.deleteFile(global.boundFilePath(layerPath));

                // The adapter takes a list, so the single path is wrapped; for example, adding
                // a.dgn to an empty list gives one row and hides the hint.
                ArrayList<String> dgnPaths = new ArrayList<>();
                dgnPaths.add(layerPath);
                dgnAdapter.addFileList(dgnPaths);
                onCheckTextDesc();
            } else {
                Toasty.error(getContext(),
                        getContext().getString(R.string.proj_set_error_msg), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    @Override
    public void onDgnLayerBounds(MapBounds bounds, int start, int stop) {

    }

    @Override
    public void onDgnLayerSearch(DgnItem dgnItem) {

    }

    @Override
    public void onDgnLayerReprojection(DgnItem dgnItem) {
        // An existing layer reuses the same dialog. Its result lands in
        // onProjectionSelectorFinished, which rewrites the projection file and passes this path to
        // addFileList again.
        if (getFragmentManager() != null) {
            ProjectionSelector projectionSelector = new ProjectionSelector();
            projectionSelector.setProjectionSelectorListener(this);
            projectionSelector.setLayerPath(dgnItem.getPath());
            projectionSelector.setRequireSelect(true);
            projectionSelector.show(getFragmentManager(), ProjectionSelector.class.getSimpleName());
        }
    }

    // On Activity Result | Use for Request File Resources Access
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The picker's answer is recognised by result code 1208 with non-null data; requestCode is
        // not compared.
        super.onActivityResult(requestCode, resultCode, data);
        // Result code returned by the file picker with selected files
        if (resultCode == 1208 && data != null) {
            // List Layers Files
            if (dgnAdapter == null) return;
            ArrayList<String> layerFileList = data.getStringArrayListExtra("REQUEST_KEY_FILES_OUTPUT");
            if (getView() == null) {
                return;
            }
            // A null or empty selection ends here with no change.
            if (layerFileList == null) return;
            if (layerFileList.size() <= 0) return;

            // Free edition
            if (versionType == -1) {
                // In the free edition (-1), a limit dialog replaces the projection step, so no
                // layer is added.
                GeoUtility.showFreeLimitFullDialog(getActivity());
            } else {
                // Fragments Transaction
                if (getFragmentManager() != null) {
                    ProjectionSelector projectionSelector = new ProjectionSelector();
                    projectionSelector.setProjectionSelectorListener(this);
                    // Only the first path is used, which matches the single-choice request sent to
                    // the picker.
                    projectionSelector.setLayerPath(layerFileList.get(0));
                    projectionSelector.setRequireSelect(true);
                    projectionSelector.show(getFragmentManager(), ProjectionSelector.class.getSimpleName());
                }
            }
        }
    }
}
