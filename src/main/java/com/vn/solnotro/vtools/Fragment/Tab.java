/*
 * Manages a list of MapInfo TAB/MIF layers. It restores saved layers into a draggable list and
 * adds one picked file at a time after asking for its projection. The flow goes from onClick
 * (picker) to onActivityResult, then to a ProjectionSelector dialog, whose
 * onProjectionSelectorFinished updates the projection and bounds side files and hands the path to
 * TabAdapter. TabAdapter asks for reprojection through onTabLayerReprojection, which reuses the
 * same dialog and callback. A floating menu with a dimming background offers add and remove-all.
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

import com.carto.core.MapBounds;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Activity_Picker;
import com.vn.solnotro.vtools.Fragment.Dialog.ProjectionSelector;
import com.vn.solnotro.vtools.Layer.Tab.TabAdapter;
import com.vn.solnotro.vtools.Layer.Tab.TabDragItem;
import com.vn.solnotro.vtools.Layer.Tab.TabItem;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.Proj.ProjItem;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.woxthebox.draglistview.DragListView;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

/**
 * A single instance is the listener for its buttons, the menu toggle, the projection dialog and
 * the adapter, so all of these callbacks share its fields.
 */
public class Tab extends Fragment implements View.OnClickListener, ProjectionSelector.ProjectionSelectorListener,
        FloatingActionMenu.OnMenuToggleListener, TabAdapter.TabAdapterListener {
    private GeoUtility global;
    private Storage storage;
    /**
     * Edition value read in onCreateView; when it is -1, onActivityResult shows the limit dialog
     * and the picked file is not processed.
     */
    private int versionType;

    /**
     * Assigned only while onCreateView has a context and activity; the null checks below cover the
     * case where it was never created.
     */
    private TabAdapter tabAdapter;
    private AppCompatTextView txtListDesc;

    private FloatingActionMenu fabFileLayerMenus;
    /**
     * Dimming overlay shown only while the menu is open; a tap on it closes the menu.
     */
    private View fabFileLayerBackground;

    public Tab() {}

    /**
     * The empty-list hint is visible when the adapter is missing or has no rows; this runs after
     * the initial load and after each add.
     */
    private void onCheckTextDesc() {
        if (tabAdapter != null && tabAdapter.getItemCount() > 0) {
            txtListDesc.setVisibility(View.GONE);
        } else {
            txtListDesc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skipped when the fragment is detached or the list is empty, so the confirmation only appears
     * when there is something to remove.
     */
    private void onRemoveAllTab() {
        if (getContext() != null) {
            if (tabAdapter != null && tabAdapter.getItemCount() > 0) {
                View customView = View.inflate(getContext(), R.layout.item_dialog_confirm, null);
                AppCompatCheckBox chbConfirm = customView.findViewById(R.id.chbConfirm);
                chbConfirm.setText(R.string.geo_remove_all_confirm);
                global.getFontsUtil().applyTypefaceRobotoCondensedRegular(customView);

                MaterialStyledDialog.Builder dialog = new MsDialogCustom().MsBuilder(getContext(), R.string.confirm_title, R.string.geo_remove_all_tab,
                        R.color.alert_warning, true, false, customView);
                dialog.setNegativeText(R.string.btn_cancel).onNegative(customDialog -> {
                    customDialog.dismiss();
                    return null;
                });
                dialog.setPositiveText(R.string.btn_accept).onPositive(customDialog -> {
                    // Accept is ignored until the checkbox is ticked, so the dialog stays open;
                    // once ticked, it closes and every item is removed.
                    if (chbConfirm.isChecked()) {
                        customDialog.dismiss();
                        tabAdapter.removeAllTabItems();
                    }
                    return null;
                });
                dialog.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1208 with a non-null intent is handled, whatever the request code; the
        // picker returns a list, but only its first path is used.
        if (resultCode == 1208 && data != null) {
            if (tabAdapter == null) return;
            ArrayList<String> filesOutput = data.getStringArrayListExtra("REQUEST_KEY_FILES_OUTPUT");
            if (getView() != null && filesOutput != null && filesOutput.size() > 0) {
                // An edition value of -1 shows the limit dialog instead of opening the projection
                // step.
                if (versionType == -1) {
                    GeoUtility.showFreeLimitFullDialog(getActivity());
                } else {
                    if (getFragmentManager() != null) {
                        // Show Projection Dialog
                        ProjectionSelector projDlg = new ProjectionSelector();
                        projDlg.setProjectionSelectorListener(this);
                        projDlg.setLayerPath(filesOutput.get(0));
                        // No selection is required, so onProjectionSelectorFinished must handle a
                        // ProjItem that is null.
                        projDlg.setRequireSelect(false);
                        projDlg.show(getFragmentManager(), ProjectionSelector.class.getSimpleName());
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Closing the menu first also hides the overlay through onMenuToggle before the chosen
        // action runs.
        if (fabFileLayerMenus.isOpened()) {
            fabFileLayerMenus.close(true);
        }
        switch (view.getId()) {
            case R.id.fabAddFileLayer:
                if (getContext() != null) {
                    // Write permission is checked at runtime only on API 23 and above; when it is
                    // denied, an error toast is shown and the picker is not launched.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int writeSdcard = getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (writeSdcard != PackageManager.PERMISSION_GRANTED) {
                            Toasty.error(getContext(), getString(R.string.msg_toast_error_write_to_sdcard), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent _intent = new Intent(getContext(), Activity_Picker.class);
                    // The extension value "tab|mif" is passed to the picker as written, together
                    // with single-file choice; the result comes back through onActivityResult.
                    _intent.putExtra("REQUEST_KEY_FILE_EXTENSION", "tab|mif");
                    _intent.putExtra("REQUEST_KEY_SINGLE_CHOICE", true);
                    startActivityForResult(_intent, 1010);
                }
                break;
            case R.id.fabRemoveAllLayer:
                onRemoveAllTab();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_tab, container, false);
        // Set before the context check, so these exist even if the view wiring below is skipped.
        global = new GeoUtility();
        versionType = ClientSidCrypto.getEdition();

        if (getContext() != null && getActivity() != null) {
            storage = new Storage(getContext());
            txtListDesc = view.findViewById(R.id.txtListDesc);
            global.getFontsUtil().applyTypefaceRobotoCondensedLight(txtListDesc);

            // Initialize Icon variable
            IcDrawableCustom icdc = new IcDrawableCustom(getContext());
            // Initialize FAB Menu
            fabFileLayerMenus = view.findViewById(R.id.fabFileLayerMenus);

            fabFileLayerMenus.setOnMenuToggleListener(this);
            fabFileLayerMenus.getMenuIconView().setImageDrawable(icdc.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_plus, 12));

            FloatingActionButton fabAddFileLayer = view.findViewById(R.id.fabAddFileLayer);
            fabAddFileLayer.setOnClickListener(this);
            fabAddFileLayer.setImageDrawable(icdc.IcSizeDpBlue(CommunityMaterial.Icon2.cmd_file_plus, 20));
            FloatingActionButton fabRemoveAllLayer = view.findViewById(R.id.fabRemoveAllLayer);
            fabRemoveAllLayer.setOnClickListener(this);
            fabRemoveAllLayer.setImageDrawable(icdc.IcSizeDp(CommunityMaterial.Icon.cmd_database_remove, R.color.material_orange_500, 20));
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(fabFileLayerMenus);

            fabFileLayerBackground = view.findViewById(R.id.fabFileLayerBackground);
            fabFileLayerBackground.setOnClickListener(v -> {
                if (fabFileLayerMenus != null && fabFileLayerMenus.isOpened()) {
                    fabFileLayerMenus.close(true);
                }
            });

            // Setup layer list
            tabAdapter = new TabAdapter(new ArrayList<>(), R.layout.item_tab_layer, R.id.imgMove, false, true);
            tabAdapter.setRootFrameView(view.findViewById(R.id.rootFrameView));
            tabAdapter.setActivity(getActivity());
            tabAdapter.setTxtListDesc(txtListDesc);
            tabAdapter.setTabAdapterListener(this);

            DragListView listView = view.findViewById(R.id.lvTabLayers);
            // Vertical drag only; TabDragItem renders the dragged row from the same row layout as
            // the list.
            listView.setCanDragHorizontally(false);
            listView.setLayoutManager(new LinearLayoutManager(getContext()));
            listView.setCustomDragItem(new TabDragItem(getContext(), R.layout.item_tab_layer, true));
            listView.setAdapter(tabAdapter, true);
            new SnapUtil().attachToRecyclerView(listView.getRecyclerView());

            // Saved layers are loaded in a posted task so the list fills after the view is
            // attached, then the empty hint is refreshed.
            view.post(()->{
                AppPreferences app = new AppPreferences();
                tabAdapter.initTabItems(app.loadTabLayers());
                onCheckTextDesc();
            });
        }

        return view;
    }

    @Override
    public void onMenuToggle(boolean opened) {
        if (opened) {
            fabFileLayerBackground.setVisibility(View.VISIBLE);
        } else {
            fabFileLayerBackground.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProjectionSelectorFinished(ProjItem projItem, String layerPath) {
        if (getView() == null || getContext() == null) return;
        // Deferred to the view's queue. With no ProjItem, the projection file is deleted and, only
        // on a successful delete, so is the bounds file. With a ProjItem, its string form is
        // written as the projection file, and the bounds file is deleted only if that write
        // succeeds.
        getView().post(()-> {
            if (projItem == null) {
                if (storage.deleteFile(global.proj4FilePath(layerPath))) {
                    storage.deleteFile(global.boundFilePath(layerPath));
                }
            } else {
                if (storage.createFile(global.proj4FilePath(layerPath), projItem.toString())) {
                    storage.deleteFile(global.boundFilePath(layerPath));
                } else {
                    // On a failed write only an error toast is shown, and the layer is still
                    // added.
                    Toasty.error(getContext(), getContext().getString(R.string.proj_set_error_msg), Toast.LENGTH_LONG).show();
                }
            }
            // addFileList takes a list, so the single path is wrapped; a reprojected existing
            // layer also reaches this point, which means its path is passed in again.
            ArrayList<String> filesOutputs = new ArrayList<>();
            filesOutputs.add(layerPath);
            tabAdapter.addFileList(filesOutputs);
            onCheckTextDesc();
        });
    }

    @Override
    public void onTabLayerReprojection(TabItem tabItem) {
        // Reuses the projection dialog for an existing layer; its result arrives in
        // onProjectionSelectorFinished like a new file.
        if (getFragmentManager() != null) {
            // Show Projection Dialog
            ProjectionSelector projDlg = new ProjectionSelector();
            projDlg.setProjectionSelectorListener(this);
            projDlg.setLayerPath(tabItem.getPath());
            projDlg.setRequireSelect(false);
            projDlg.show(getFragmentManager(), ProjectionSelector.class.getSimpleName());
        }
    }

    @Override
    public void onTabLayerBounds(MapBounds mapBounds, int minZoom, int maxZoom) {
    }

    @Override
    public void onTabLayerSearch(TabItem tabItem) {
    }
}
