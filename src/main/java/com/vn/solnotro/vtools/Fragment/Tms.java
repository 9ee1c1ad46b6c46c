/*
 * Shows a reorderable list of tile layers, each defined by a URL template with {zoom}, {x} and {y}
 * placeholders, and lets the user add, edit or remove all of them. onCreateView wires the floating
 * menu, builds the TmsAdapter inside a DragListView, posts the loading of saved layers from
 * AppPreferences, and builds the add sheet once so it can be reused. The add and edit sheets share
 * one layout and one set of checks: a name of 1–60 characters, a description of at most 160
 * characters, and a URL that contains all three placeholders and matches WEB_URL once they are
 * filled in. The add sheet is kept in a field and cleared each time it opens, while a new edit
 * sheet is built for every item tapped. Opening the menu shows a background overlay, and tapping
 * that overlay closes the menu.
 */
package com.vn.solnotro.vtools.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.util.PatternsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.vn.solnotro.vtools.Layer.Tms.TmsAdapter;
import com.vn.solnotro.vtools.Layer.Tms.TmsDragItem;
import com.vn.solnotro.vtools.Layer.Tms.TmsItem;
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
 * Listens for clicks on the two menu buttons and for menu open and close, which shows or hides the
 * background overlay.
 */
public class Tms extends Fragment implements View.OnClickListener, FloatingActionMenu.OnMenuToggleListener {
    /**
     * Created in onCreateView and used for fonts and for expanding bottom sheets.
     */
    private GeoUtility global;
    /**
     * Edition read once in onCreateView. A value of -1 makes onSaveNewTmsItem refuse the new layer
     * and show the limit dialog instead.
     */
    private int versionType;

    /**
     * Hint shown when the list is empty. The same view is also handed to the adapter.
     */
    private AppCompatTextView txtListDesc;
    private View fabLayerBackground;
    private FloatingActionMenu fabLayerMenus;

    private TmsAdapter tmsAdapter;
    private IcDrawableCustom icDrawableCustom;
    /**
     * Built once by onSheetAddTmsItem and reused by onClick. It stays null if onCreateView ran
     * without a context or activity, and onClick checks for that.
     */
    private BottomSheetDialog sheetAddTmsItem;

    /**
     * Hides the hint only when the adapter exists and holds at least one item, so a null adapter
     * counts as an empty list. It is called after the saved layers are loaded.
     */
    private void onCheckTextDesc() {
        if (this.tmsAdapter != null && this.tmsAdapter.getItemCount() > 0) {
            this.txtListDesc.setVisibility(View.GONE);
        } else {
            this.txtListDesc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when the list is empty or there is no context, so no confirm dialog appears
     * over an empty list.
     */
    private void onRemoveAllTms() {
        if (this.getContext() != null && this.tmsAdapter != null && this.tmsAdapter.getItemCount() > 0) {
            @SuppressLint("InflateParams") final View dialogView = View.inflate(this.getContext(), R.layout.item_dialog_confirm, null);
            final AppCompatCheckBox confirm = dialogView.findViewById(R.id.chbConfirm);
            confirm.setText(R.string.geo_remove_all_confirm);
            this.global.getFontsUtil().applyTypefaceRobotoCondensedRegular(dialogView);
            new MsDialogCustom().MsBuilder(this.getContext(), R.string.confirm_title, R.string.geo_remove_all_tms,
                    R.color.alert_warning, true, false, dialogView)
                    .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
                dialog.dismiss();
                return null;
            }).setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                // Pressing accept without ticking the checkbox leaves the dialog open and the list
                // untouched. The removal only happens once the box is checked.
                if (confirm.isChecked()) {
                    dialog.dismiss();
                    this.tmsAdapter.removeAllTmsItems();
                }
                return null;
            }).show();
        }
    }

    /**
     * Builds the add sheet but does not show it; onClick shows it later. Its inputs are reset by
     * the show listener rather than here, so each opening starts blank.
     */
    private void onSheetAddTmsItem(Context context) {
        @SuppressLint("InflateParams") final
        View bottomSheetView = View.inflate(context, R.layout.bs_init_tms, null);
        this.global.getFontsUtil().applyTypefaceRobotoCondensedRegular(bottomSheetView);
        this.global.getFontsUtil().applyTypefaceRobotoCondensedBold(bottomSheetView.findViewById(R.id.txtTitleLabel));
        //Layer Name
        final MaterialEditText txtLayerName = bottomSheetView.findViewById(R.id.txtLayerName);
        txtLayerName.setAccentTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedRegular(context));
        //Layer Desc
        final MaterialEditText txtLayerDesc = bottomSheetView.findViewById(R.id.txtLayerDesc);
        txtLayerDesc.setAccentTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedRegular(context));
        //Layer Url
        final MaterialEditText txtTileUrl = bottomSheetView.findViewById(R.id.txtTileUrl);
        txtTileUrl.setAccentTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedRegular(context));
        //Layer Opacity
        final AppCompatSeekBar seekBarLayerOpacity = bottomSheetView.findViewById(R.id.seekBarLayerOpacity);
        // Opacity is kept as a percentage from 0 to 100 and divided by 100 when saved, so a
        // progress of 75 is stored as 0.75f.
        seekBarLayerOpacity.setMax(100);
        //Zoom Level
        final RangeSeekBar rsbZoomLevel = bottomSheetView.findViewById(R.id.rsbZoomLevel);
        // Zoom runs from 1 to 24, and the two thumbs must stay at least 3 levels apart, for
        // example 1–4 but not 1–3.
        rsbZoomLevel.setRange(1f, 24f, 3f);
        rsbZoomLevel.setIndicatorTextDecimalFormat("0");
        rsbZoomLevel.setTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedBold(context));
        rsbZoomLevel.getLeftSeekBar().setTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedBold(context));
        rsbZoomLevel.getRightSeekBar().setTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedBold(context));
        rsbZoomLevel.setOnRangeChangedListener(this.onRangeChangedListenerCustom);
        //Icon
        final AppCompatImageView imgTitleIcon = bottomSheetView.findViewById(R.id.imgTitleIcon);
        imgTitleIcon.setImageDrawable(this.icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_wan));
        //Close
        final AppCompatImageView imgTitleClose = bottomSheetView.findViewById(R.id.imgTitleClose);
        imgTitleClose.setImageDrawable(this.icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
        // The lambda reads the field when clicked, so it works even though the field is only
        // assigned further down.
        imgTitleClose.setOnClickListener(v -> this.sheetAddTmsItem.dismiss());
        //Save
        AppCompatImageView imgTitleSave = bottomSheetView.findViewById(R.id.imgTitleSave);
        imgTitleSave.setImageDrawable(this.icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
        imgTitleSave.setOnClickListener(
                v -> this.onSaveNewTmsItem(txtLayerName, txtLayerDesc, txtTileUrl, context, seekBarLayerOpacity, rsbZoomLevel, v));
        this.sheetAddTmsItem = new BottomSheetDialog(context);
        this.sheetAddTmsItem.setContentView(bottomSheetView);
        this.sheetAddTmsItem.setCanceledOnTouchOutside(false);
        // Runs on every show, so input left over from an earlier visit is cleared. Defaults are
        // full opacity, zoom 1–18 and focus on the URL field.
        this.sheetAddTmsItem.setOnShowListener(dialog -> {
            txtTileUrl.setText("");
            txtTileUrl.requestFocus();
            txtLayerName.setText("");
            txtLayerDesc.setText("");
            seekBarLayerOpacity.setProgress(100);
            rsbZoomLevel.setProgress(1f, 18f);
        });
        // Called after setContentView so that the sheet view already has a parent inside the
        // dialog.
        this.global.expandBottomSheet(bottomSheetView.getParent());
    }

    /**
     * Shared by both sheets. It labels each thumb with its whole zoom level, and the cast
     * truncates, so 17.6 shows as "17".
     */
    private final OnRangeChangedListener onRangeChangedListenerCustom = new OnRangeChangedListener() {
        @Override
        public void onRangeChanged(@NonNull RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
            view.getLeftSeekBar().setIndicatorText("" + (int) leftValue);
            view.getRightSeekBar().setIndicatorText("" + (int) rightValue);
        }

        @Override
        public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

        }

        @Override
        public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

        }
    };

    /**
     * Builds a new sheet for the tapped item and shows it straight away. The sheet is not stored,
     * so each edit gets fresh views bound to that item.
     */
    private void onSheetEditTmsItem(Context context, TmsItem tmsItem) {
        @SuppressLint("InflateParams") final View bottomSheetView = View.inflate(context, R.layout.bs_init_tms, null);
        this.global.getFontsUtil().applyTypefaceRobotoCondensedRegular(bottomSheetView);

        AppCompatTextView txtTitleLabel = bottomSheetView.findViewById(R.id.txtTitleLabel);
        txtTitleLabel.setText(R.string.layer_edit_title);
        this.global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitleLabel);
        // Created before the save listener so the lambda can capture it and dismiss it after a
        // successful save.
        final BottomSheetDialog sheetEditTmsItem = new BottomSheetDialog(context);
        //Layer Name
        final MaterialEditText txtLayerName = bottomSheetView.findViewById(R.id.txtLayerName);
        txtLayerName.setAccentTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedRegular(context));
        //Layer Desc
        final MaterialEditText txtLayerDesc = bottomSheetView.findViewById(R.id.txtLayerDesc);
        txtLayerDesc.setAccentTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedRegular(context));
        //Layer Url
        final MaterialEditText txtTileUrl = bottomSheetView.findViewById(R.id.txtTileUrl);
        txtTileUrl.setAccentTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedRegular(context));
        //Layer Opacity
        final AppCompatSeekBar seekBarLayerOpacity = bottomSheetView.findViewById(R.id.seekBarLayerOpacity);
        seekBarLayerOpacity.setMax(100);
        //Zoom Level
        final RangeSeekBar rsbZoomLevel = bottomSheetView.findViewById(R.id.rsbZoomLevel);
        rsbZoomLevel.setRange(1f, 24f, 3f);
        rsbZoomLevel.setIndicatorTextDecimalFormat("0");
        rsbZoomLevel.setTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedBold(context));
        rsbZoomLevel.getLeftSeekBar().setTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedBold(context));
        rsbZoomLevel.getRightSeekBar().setTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedBold(context));
        rsbZoomLevel.setOnRangeChangedListener(this.onRangeChangedListenerCustom);
        //Icon
        final AppCompatImageView imgTitleIcon = bottomSheetView.findViewById(R.id.imgTitleIcon);
        imgTitleIcon.setImageDrawable(this.icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_wan));
        //Close
        final AppCompatImageView imgTitleClose = bottomSheetView.findViewById(R.id.imgTitleClose);
        imgTitleClose.setImageDrawable(this.icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
        imgTitleClose.setOnClickListener(v -> sheetEditTmsItem.dismiss());
        //Save
        AppCompatImageView imgTitleSave = bottomSheetView.findViewById(R.id.imgTitleSave);
        imgTitleSave.setImageDrawable(this.icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
        imgTitleSave.setOnClickListener(
                v -> this.onSaveEditedTmsItem(txtLayerName, txtLayerDesc, txtTileUrl, context, tmsItem, seekBarLayerOpacity,
                        rsbZoomLevel, sheetEditTmsItem, v));
        sheetEditTmsItem.setContentView(bottomSheetView);
        sheetEditTmsItem.setCanceledOnTouchOutside(false);
        // Fills the inputs from the item each time the sheet shows. Stored opacity from 0 to 1 is
        // scaled back to percent, so 0.5 becomes 50.
        sheetEditTmsItem.setOnShowListener(dialog -> {
            txtLayerName.setText(tmsItem.getLayerName());
            txtLayerDesc.setText(tmsItem.getLayerDesc());
            txtTileUrl.setText(tmsItem.getTileUrl());
            seekBarLayerOpacity.setProgress((int) (tmsItem.getOpacity() * 100));
            rsbZoomLevel.setProgress(tmsItem.getMinZoom(), tmsItem.getMaxZoom());
        });
        this.global.expandBottomSheet(bottomSheetView.getParent());
        sheetEditTmsItem.show();
    }

    /**
     * Checks run in this order: edition, name, description, placeholders, URL pattern. Any failed
     * check shows a warning and leaves the sheet open for correction. If any field's text is null,
     * nothing happens at all.
     */
    public void onSaveNewTmsItem(MaterialEditText txtLayerName, MaterialEditText txtLayerDesc,
                                 MaterialEditText txtTileUrl, Context context, AppCompatSeekBar seekBarLayerOpacity,
                                 RangeSeekBar rsbZoomLevel, View v) {
        // With the edition at -1, no field is validated. The limit dialog is shown and the sheet
        // is closed.
        if (this.versionType == -1) {
            GeoUtility.showFreeLimitFullDialog(this.getActivity());
            this.sheetAddTmsItem.dismiss();
        } else if (txtLayerName.getText() != null && txtLayerDesc.getText() != null && txtTileUrl.getText() != null) {
            String layerName = txtLayerName.getText().toString();
            // Length is measured before trimming, so a name of 61 characters fails even if some of
            // them are spaces.
            if (layerName.length() != 0 && layerName.length() <= 60) {
                String layerDesc = txtLayerDesc.getText().toString();
                if (layerDesc.length() > 160) {
                    Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg, Toast.LENGTH_LONG).show();
                    return;
                }
                String tileUrl = txtTileUrl.getText().toString().trim();
                // All three placeholders are required, and a URL missing any one of them is
                // rejected before the pattern check.
                if (!tileUrl.contains("{zoom}") || !tileUrl.contains("{x}") || !tileUrl.contains("{y}")) {
                    Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg, Toast.LENGTH_LONG).show();
                    return;
                }
                // Each placeholder is replaced with 1 before matching, so only the fixed parts of
                // the template are tested. For example, a path ending in /{zoom}/{x}/{y}.png is
                // checked as /1/1/1.png.
                if (!PatternsCompat.WEB_URL.matcher(
                        tileUrl.replace("{zoom}", "1").replace("{x}", "1").replace("{y}", "1")).matches()) {
                    Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Zoom levels are taken from the thumbs and truncated to int. The sheet closes
                // only if the adapter reports the item as added; otherwise it stays open with the
                // input kept.
                if (this.tmsAdapter.addTmsItem(new TmsItem(tileUrl.trim(), layerName.trim(),
                        layerDesc.trim(), (float) seekBarLayerOpacity.getProgress() / 100,
                        (int) rsbZoomLevel.getLeftSeekBar().getProgress(),
                        (int) rsbZoomLevel.getRightSeekBar().getProgress()))) {
                    this.sheetAddTmsItem.dismiss();
                }
            } else {
                Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uses the same checks as adding but without the edition check. It changes the given item in
     * place and then tells the adapter the edit is done.
     */
    public void onSaveEditedTmsItem(MaterialEditText txtLayerName, MaterialEditText txtLayerDesc,
                                    MaterialEditText txtTileUrl, Context context, TmsItem tmsItem,
                                    AppCompatSeekBar seekBarLayerOpacity, RangeSeekBar rsbZoomLevel,
                                    BottomSheetDialog sheetEditTmsItem, View v) {
        if (txtLayerName.getText() != null && txtLayerDesc.getText() != null && txtTileUrl.getText() != null) {
            String layerName = txtLayerName.getText().toString();
            if (layerName.length() != 0 && layerName.length() <= 60) {
                String layerDesc = txtLayerDesc.getText().toString();
                if (layerDesc.length() > 160) {
                    Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg, Toast.LENGTH_LONG).show();
                    return;
                }
                String tileUrl = txtTileUrl.getText().toString().trim();
                if (!tileUrl.contains("{zoom}") || !tileUrl.contains("{x}") || !tileUrl.contains("{y}")) {
                    Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!PatternsCompat.WEB_URL.matcher(
                        tileUrl.replace("{zoom}", "1").replace("{x}", "1").replace("{y}", "1")).matches()) {
                    Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The cache file is removed only when the URL changes; a change of letter case
                // counts as a change, since tile URLs are case-sensitive.
                if (!tmsItem.getTileUrl().equals(tileUrl.trim())) {
                    // With no data directory, the cache is left alone and the URL is still
                    // updated. The result of the delete is not checked.
                    if (GeoUtility.dataDir != null) {
                        File filePath = new File(GeoUtility.dataDir + File.separator + tmsItem.getCacheFileName());
                        if (filePath.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            filePath.delete();
                        }
                    }
                    tmsItem.setTileUrl(tileUrl.trim());
                }

                // These fields are written on every valid save, whether or not the URL changed.
                tmsItem.setLayerName(layerName.trim());
                tmsItem.setLayerDesc(layerDesc.trim());
                tmsItem.setOpacity((float) (seekBarLayerOpacity.getProgress()) / (float) 100);
                tmsItem.setMinZoom((int) rsbZoomLevel.getLeftSeekBar().getProgress());
                tmsItem.setMaxZoom((int) rsbZoomLevel.getRightSeekBar().getProgress());
                // Called after all the setters so the adapter sees the finished item.
                this.tmsAdapter.editCommitted();
                sheetEditTmsItem.dismiss();
            } else {
                Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The menu is closed first so the overlay is hidden before a sheet or dialog opens.
        if (this.fabLayerMenus.isOpened()) {
            this.fabLayerMenus.close(true);
        }
        int id = v.getId();
        if (id == R.id.fabAddLayer) {
            // Null when onCreateView skipped setup because the fragment had no context or
            // activity.
            if (this.sheetAddTmsItem != null) {
                this.sheetAddTmsItem.show();
            }
        } else if (id == R.id.fabRemoveAllLayer) {
            this.onRemoveAllTms();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The utility and edition are set before the context check, so they exist even when the
        // rest of the setup is skipped.
        final View rootView = inflater.inflate(R.layout.fm_tms, container, false);
        //Hooks Utility
        this.global = new GeoUtility();
        //Hooks Version
        this.versionType = ClientSidCrypto.getEdition();

        // Without a context or activity, only the bare view is returned and the adapter, menu and
        // sheet fields stay null.
        if (this.getContext() != null && this.getActivity() != null) {
            //Hooks Text
            this.txtListDesc = rootView.findViewById(R.id.txtListDesc);
            this.global.getFontsUtil().applyTypefaceRobotoCondensedLight(this.txtListDesc);
            //Hooks Icon Drawable
            this.icDrawableCustom = new IcDrawableCustom(this.getContext());
            //Hooks Layer Menu
            this.fabLayerMenus = rootView.findViewById(R.id.fabLayerMenus);
            this.fabLayerMenus.setOnMenuToggleListener(this);
            this.fabLayerMenus.getMenuIconView()
                    .setImageDrawable(this.icDrawableCustom.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_plus, 12));
            //Layer Create
            FloatingActionButton fabAddLayer = rootView.findViewById(R.id.fabAddLayer);
            fabAddLayer.setOnClickListener(this);
            fabAddLayer.setImageDrawable(this.icDrawableCustom.IcSizeDpBlue(CommunityMaterial.Icon2.cmd_file_plus, 20));
            //Layer Remove All
            FloatingActionButton fabRemoveAllLayer = rootView.findViewById(R.id.fabRemoveAllLayer);
            fabRemoveAllLayer.setOnClickListener(this);
            fabRemoveAllLayer.setImageDrawable(
                    this.icDrawableCustom.IcSizeDp(CommunityMaterial.Icon.cmd_database_remove, R.color.material_orange_500, 20));
            //Layer Menu Typeface
            this.global.getFontsUtil().applyTypefaceRobotoCondensedBold(this.fabLayerMenus);
            //Layer Menu Background
            this.fabLayerBackground = rootView.findViewById(R.id.fabLayerBackground);
            // Tapping the overlay closes the menu, and the toggle listener then hides the overlay
            // again.
            this.fabLayerBackground.setOnClickListener(v -> {
                if (this.fabLayerMenus != null) {
                    if (this.fabLayerMenus.isOpened()) {
                        this.fabLayerMenus.close(true);
                    }
                }
            });
            //Init Tms Layer Adapter
            this.tmsAdapter = new TmsAdapter(new ArrayList<>(), R.layout.item_tms_layer, R.id.imgMove, false, true);
            this.tmsAdapter.setRootFrameView(rootView.findViewById(R.id.rootFrameView));
            this.tmsAdapter.setActivity(this.getActivity());
            this.tmsAdapter.setTxtListDesc(this.txtListDesc);
            // The adapter hands back the tapped TmsItem, which opens its edit sheet. The context
            // is checked again because the tap can come after the fragment is detached.
            this.tmsAdapter.setTmsAdapterListener(tmsItem -> {
                if (this.getContext() != null) {
                    this.onSheetEditTmsItem(this.getContext(), tmsItem);
                }
            });

            //Init Tms Layer ListView
            DragListView tmsListView = rootView.findViewById(R.id.lvLayers);
            // Items can be dragged only vertically, to change their order.
            tmsListView.setCanDragHorizontally(false);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
            tmsListView.setLayoutManager(layoutManager);
            // The dragged copy uses the same row layout as the list items.
            tmsListView.setCustomDragItem(new TmsDragItem(this.getContext(), R.layout.item_tms_layer, true));
            tmsListView.setAdapter(this.tmsAdapter, true);
            SnapUtil mSnapHelper = new SnapUtil();
            mSnapHelper.attachToRecyclerView(tmsListView.getRecyclerView());
            //Init Tms Layers Items
            rootView.post(() -> {
                AppPreferences appPreferences = new AppPreferences();
                this.tmsAdapter.initTmsItems(appPreferences.loadTmsLayers());
                this.onCheckTextDesc();
            });
            //Init Tms Layer Modal
            this.onSheetAddTmsItem(this.getContext());
        }
        return rootView;
    }

    @Override
    public void onMenuToggle(boolean opened) {
        // The overlay is visible only while the menu is open.
        if (opened) {
            this.fabLayerBackground.setVisibility(View.VISIBLE);
        } else {
            this.fabLayerBackground.setVisibility(View.GONE);
        }
    }
}
