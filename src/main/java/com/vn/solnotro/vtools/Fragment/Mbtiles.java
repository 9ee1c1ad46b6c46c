/*
 * Lets the user manage a reorderable list of MBTiles map layers. A load task fills the list once
 * the view exists, and a file picker plus an import task add more files to it. onCreateView builds
 * the drag list, its adapter and a speed-dial menu. The menu's buttons go through onClick to pick
 * files, clear all layers or open a download link. The task listener callbacks show or hide a
 * loading indicator or progress dialog, update and save the adapter, and refresh the empty-list
 * text. When the edition value is -1, an import adds at most one layer, and only into an empty
 * list.
 */
package com.vn.solnotro.vtools.Fragment;

import android.Manifest;
import android.annotation.SuppressLint;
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
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.vn.solnotro.vtools.Activity_Picker;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesAdapter;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesDragItem;
import com.vn.solnotro.vtools.Layer.Mbtiles.MbtilesItem;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.vn.solnotro.vtools.Utility.task.MbtilesImportTask;
import com.vn.solnotro.vtools.Utility.task.MbtilesLoadTask;
import com.woxthebox.draglistview.DragListView;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class Mbtiles extends Fragment implements View.OnClickListener, MbtilesLoadTask.MbtilesLoadListener, MbtilesImportTask.MbtilesImportListener, FloatingActionMenu.OnMenuToggleListener {

    //Properties
    private GeoUtility global;
    /**
     * This and the view fields below are set only in onCreateView, and only when both a context
     * and an activity were available; otherwise they stay null, which is why the callbacks check
     * them before use.
     */
    private MbtilesAdapter mbtilesAdapter;
    private AppCompatTextView txtListDesc;
    private View spbDataLoading;
    private FloatingActionMenu fabFileLayerMenus;
    private View fabFileLayerBackground;
    /**
     * Holds the current progress dialog; it is replaced each time an import starts and dismissed
     * when the import finishes.
     */
    private DialogProgressView dialogProgressView;
    /**
     * Edition value read once per view creation; -1 selects the limited branch in
     * onMbtilesImportFinished.
     */
    private int versionType;

    //============================
    // Private Members
    //============================

    /**
     * Show or hide the empty text depend on the list of map layer is empty or not
     */
    private void onCheckTextDesc() {
        // The empty text is hidden only when the adapter exists and holds at least one item; a
        // null adapter counts as an empty list.
        if (mbtilesAdapter != null && mbtilesAdapter.getItemCount() > 0) {
            txtListDesc.setVisibility(View.GONE);
        } else {
            txtListDesc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide the progress dialog when the working task is finished
     */
    private void onDismissWaitDialogTaskFinished() {
        if (dialogProgressView != null) dialogProgressView.dismiss();
    }

    /**
     * Remove all loaded mbtiles from the list
     */
    private void onRemoveAllMbtiles() {
        // Does nothing when the list is already empty, so the confirmation never appears with
        // nothing to remove.
        if (getContext() != null && mbtilesAdapter != null && mbtilesAdapter.getItemCount() > 0) {

            @SuppressLint("InflateParams")
            View view = View.inflate(getContext(), R.layout.item_dialog_confirm, null);
            AppCompatCheckBox chbConfirm = view.findViewById(R.id.chbConfirm);
            chbConfirm.setText(R.string.geo_remove_all_confirm);

            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);

            // The inflated checkbox view is passed in as the dialog's custom content, so accepting
            // depends on the tick checked below.
            new MsDialogCustom().MsBuilder(getContext(), R.string.confirm_title, R.string.geo_remove_all_mbtiles, R.color.alert_warning, true, false, view)
                    .setNegativeText(R.string.btn_cancel)
                    .onNegative(dialog -> {
                        dialog.dismiss();
                        return null;
                    })
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        // Unless the box is ticked, this handler neither removes anything nor
                        // dismisses the dialog.
                        if (chbConfirm.isChecked()) {
                            dialog.dismiss();
                            mbtilesAdapter.removeAllMbtilesItems();
                        }
                        return null;
                    })
                    .show();
        }
    }

    /**
     * Show the progress dialog when the working task is started
     */
    private void onShowWaitDialogTaskStarted() {
        if (getActivity() != null) {
            // Any dialog still showing is dismissed before its reference is overwritten, so a
            // second start cannot leave the first dialog on screen with no way to close it.
            if (dialogProgressView != null) dialogProgressView.dismiss();
            dialogProgressView = new DialogProgressView(getActivity());
            dialogProgressView.setTitleText(getActivity().getString(R.string.dialog_loading));
            dialogProgressView.show();
        }
    }

    //============================
    // Overrides
    //============================

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The import runs when the result code is 1208, whatever the request code was; the file
        // paths are read from the REQUEST_KEY_FILES_OUTPUT string-list extra.
        if (resultCode == 1208 && data != null && mbtilesAdapter != null) {
            new MbtilesImportTask(mbtilesAdapter, data.getStringArrayListExtra("REQUEST_KEY_FILES_OUTPUT"), this).execute();
        }
    }

    @Override
    public void onClick(View v) {

        //Close speed dial menus
        if (fabFileLayerMenus.isOpened()) fabFileLayerMenus.close(true);

        // The speed-dial menu has already been closed above, so every action below starts with the
        // menu folded.
        switch (v.getId()) {
            case R.id.fabAddFileLayer:

                //Select Mbtiles file
                if (getContext() != null) {
                    // Below API 23, storage permission is granted at install time, so the picker
                    // opens directly. On newer versions it opens only if WRITE_EXTERNAL_STORAGE is
                    // already granted; this fragment shows an error toast and never requests the
                    // permission itself.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                        Intent intent = new Intent(getContext(), Activity_Picker.class);
                        // Tells the picker which extension to list; the chosen files come back
                        // through onActivityResult.
                        intent.putExtra("REQUEST_KEY_FILE_EXTENSION", "mbtiles");
                        startActivityForResult(intent, 1010);

                    } else {

                        Toasty.error(getContext(), getString(R.string.msg_toast_error_write_to_sdcard), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.fabRemoveAllLayer:

                onRemoveAllMbtiles();

                break;
            case R.id.fabDownloadMbtilesTools:

                // Opens the URL stored in the link_mbtiles string resource in whichever app
                // handles ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_mbtiles))));
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_mbtiles, container, false);

        global = new GeoUtility();
        // Read once here, so a change in edition is only seen after the view is created again.
        versionType = ClientSidCrypto.getEdition();

        if (getContext() != null && getActivity() != null) {

            //Empty list description text
            txtListDesc = view.findViewById(R.id.txtListDesc);
            global.getFontsUtil().applyTypefaceRobotoCondensedLight(txtListDesc);

            //Loading data progress
            spbDataLoading = view.findViewById(R.id.spbDataLoading);
            // Stays hidden until onMbtilesLoadStarted shows it.
            spbDataLoading.setVisibility(View.GONE);

            //Drawable holder
            IcDrawableCustom ic = new IcDrawableCustom(getContext());

            //Set up speed dial button
            fabFileLayerMenus = view.findViewById(R.id.fabFileLayerMenus);
            fabFileLayerMenus.setOnMenuToggleListener(this);
            fabFileLayerMenus.getMenuIconView().setImageDrawable(ic.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_plus, 12));

            //FAB Add More File, File Add
            FloatingActionButton fabAddFileLayer = view.findViewById(R.id.fabAddFileLayer);
            fabAddFileLayer.setOnClickListener(this);
            fabAddFileLayer.setImageDrawable(ic.IcSizeDpBlue(CommunityMaterial.Icon2.cmd_file_plus, 20));

            //FAB Add More File, File Remove all
            FloatingActionButton fabRemoveAllLayer = view.findViewById(R.id.fabRemoveAllLayer);
            fabRemoveAllLayer.setOnClickListener(this);
            fabRemoveAllLayer.setImageDrawable(ic.IcSizeDp(CommunityMaterial.Icon.cmd_database_remove, R.color.material_orange_500, 20));

            //FAB Download mbtiles tools
            FloatingActionButton fabDownloadMbtilesTools = view.findViewById(R.id.fabDownloadMbtilesTools);
            fabDownloadMbtilesTools.setOnClickListener(this);
            fabDownloadMbtilesTools.setImageDrawable(ic.IcSizeDp(MaterialDesignIconic.Icon.gmi_download, R.color.green_500, 18));
            global.getFontsUtil().applyTypefaceRobotoCondensedBold(fabFileLayerMenus);

            //Hide when touch on background
            fabFileLayerBackground = view.findViewById(R.id.fabFileLayerBackground);
            // The background only appears while the menu is open (see onMenuToggle), so a tap
            // outside the menu closes it.
            fabFileLayerBackground.setOnClickListener(v -> {
                if (fabFileLayerMenus != null && fabFileLayerMenus.isOpened()) {
                    fabFileLayerMenus.close(true);
                }
            });

            //Initialize the layer list
            mbtilesAdapter = new MbtilesAdapter(new ArrayList<>(), R.layout.item_mbtiles_layer, R.id.imgMbMove, false, true);
            mbtilesAdapter.setActivity(getActivity());
            mbtilesAdapter.setRootFrameView(view.findViewById(R.id.rootFrameView));

            DragListView lvMbtilesLayers = view.findViewById(R.id.lvMbtilesLayers);
            // Dragging is vertical only, which fits the single-column LinearLayoutManager set
            // below.
            lvMbtilesLayers.setCanDragHorizontally(false);
            lvMbtilesLayers.setLayoutManager(new LinearLayoutManager(getContext()));
            lvMbtilesLayers.setCustomDragItem(new MbtilesDragItem(getContext(), R.layout.item_mbtiles_layer, true));
            lvMbtilesLayers.setAdapter(mbtilesAdapter, true);

            SnapUtil snap = new SnapUtil();
            // Snapping is attached to the DragListView's inner RecyclerView, not to the
            // DragListView itself.
            snap.attachToRecyclerView(lvMbtilesLayers.getRecyclerView());
        }

        return view;
    }

    @Override
    public void onMbtilesImportFinished(ArrayList<Pair<Long, MbtilesItem>> mbList) {

        //Stop the progress
        onDismissWaitDialogTaskFinished();

        //Show the mbtiles import notify
        if (getContext() != null && mbList.size() > 0) {

            // In the limited branch, a layer is added only when the list is empty, and then only
            // the first imported file, if it is at most 1048576 bytes. Example: importing three
            // 500000-byte files into an empty list adds the first file and then shows the limit
            // dialog; a first file of 2000000 bytes adds nothing and shows the dialog.
            if (versionType == -1) {
                if (mbtilesAdapter.getItemCount() > 0) {
                    GeoUtility.showFreeLimitFullDialog(getActivity());
                    // Returning here skips onCheckTextDesc; the list did not change on this path,
                    // so the text is already correct.
                    return;
                } else {
                    Pair<Long, MbtilesItem> mb = mbList.get(0);
                    // A null item adds nothing, but control still reaches the extra-file check
                    // below.
                    if (mb.second != null) {
                        File mbFile = new File(mb.second.getFilePath());
                        if (mbFile.length() > 1048576L) {
                            GeoUtility.showFreeLimitFullDialog(getActivity());
                            return;
                        } else {
                            mbtilesAdapter.addItem(0, mb);
                            mbtilesAdapter.notifyDataSetChanged();
                            // The adapter is saved after every successful add, in both branches.
                            mbtilesAdapter.saveLayerToPreferences();
                            AppPreferences.flagN = true;

                            //Notify user layer was successfully imported
                            Toasty.success(getContext(), getString(R.string.layer_added_file_notify, 1), Toast.LENGTH_LONG).show();
                        }
                    }

                    if (mbList.size() > 1) {
                        GeoUtility.showFreeLimitFullDialog(getActivity());
                    }
                }
            } else {
                // Outside the limited branch, every imported item is added at position 0 with no
                // count or size check; the list is then refreshed and saved once.
                for (Pair<Long, MbtilesItem> mb : mbList) {
                    mbtilesAdapter.addItem(0, mb);
                }
                mbtilesAdapter.notifyDataSetChanged();
                mbtilesAdapter.saveLayerToPreferences();
                AppPreferences.flagN = true;

                //Notify user layer was successfully imported
                Toasty.success(getContext(), getString(R.string.layer_added_file_notify, mbList.size()), Toast.LENGTH_LONG).show();
            }
        }
        // Reached on every path that does not return early, including an empty import result, so
        // the empty text matches the final list.
        onCheckTextDesc();
    }

    @Override
    public void onMbtilesImportStarted() {
        onShowWaitDialogTaskStarted();
    }

    @Override
    public void onMbtilesLoadFinished(ArrayList<Pair<Long, MbtilesItem>> mbList) {
        if (mbtilesAdapter != null) {
            // The adapter receives a fresh copy, not the list object the task delivered.
            mbtilesAdapter.setItemList(new ArrayList<>(mbList));
            mbtilesAdapter.setTxtListDesc(txtListDesc);
        }
        // The loading indicator is cleared before the empty text is recomputed.
        if (spbDataLoading != null) spbDataLoading.setVisibility(View.GONE);
        onCheckTextDesc();
    }

    @Override
    public void onMbtilesLoadStarted() {
        if (spbDataLoading != null) spbDataLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMenuToggle(boolean opened) {
        // Keeps the tap-catching background in step with the menu's open state.
        if (opened) {
            fabFileLayerBackground.setVisibility(View.VISIBLE);
        } else {
            fabFileLayerBackground.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The load starts here, after onCreateView has built the adapter that
        // onMbtilesLoadFinished fills, and only while attached to an activity.
        if (getActivity() != null) new MbtilesLoadTask(this).execute();
    }
}
