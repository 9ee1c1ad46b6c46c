/*
 * Manages a user list of WMS map layers: it shows them in a draggable list backed by WmsAdapter,
 * loads the saved entries from AppPreferences once the view is posted, and offers add, edit and
 * remove-all actions from a floating menu. Adding and editing use the same bs_init_wms sheet
 * layout and the same checks: a name of 1 to 60 characters, a description of at most 160, and a
 * base URL that, with its trailing slashes stripped, matches PatternsCompat.WEB_URL. The search
 * button in either sheet sends a WMS GetCapabilities request to the base URL, passes the reply to
 * WmsLayerParseTask, and offers the parsed layer names in a spinner dialog that fills the name
 * field. A single dialogProgressView field holds the current wait dialog, and each new wait dialog
 * replaces the one before it.
 */
package com.vn.solnotro.vtools.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.util.PatternsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANConstants;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.vn.solnotro.vtools.Layer.Wms.WmsAdapter;
import com.vn.solnotro.vtools.Layer.Wms.WmsDragItem;
import com.vn.solnotro.vtools.Layer.Wms.WmsItem;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.Extent.SnapUtil;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.vn.solnotro.vtools.Utility.task.WmsLayerParseTask;
import com.woxthebox.draglistview.DragListView;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles the floating menu clicks and its open and close state. Every other action starts from
 * the sheets and dialogs built in the methods below.
 */
public class Wms extends Fragment implements View.OnClickListener, FloatingActionMenu.OnMenuToggleListener {
    /**
     * Tag attached to the GetCapabilities request, so that dismissing the cancelable wait dialog
     * can cancel that request through AndroidNetworking.forceCancel.
     */
    private final String REQUEST_LAYER_NAME_TAG = "REQUEST_LAYER_NAME_TAG";
    private GeoUtility global;
    /**
     * Edition value read in onCreateView. When it is -1, saving a new layer shows the limit dialog
     * instead of adding anything.
     */
    private int versionType;
    private WmsAdapter wmsAdapter;
    private View fabLayerBackground;
    private FloatingActionMenu fabLayerMenus;
    /**
     * The add sheet is built once in onCreateView and reused on every show. It stays null until
     * then, which is why onClick checks it first.
     */
    private BottomSheetDialog sheetAddWmsItem;
    /**
     * Hint shown when the list is empty. It is also handed to the adapter, so the adapter can
     * update it as well.
     */
    private AppCompatTextView txtListDesc;
    private IcDrawableCustom icDrawableCustom;
    /**
     * At most one wait dialog is tracked here. onShowWaitDialogTaskStarted dismisses the old one
     * before it creates the next.
     */
    private DialogProgressView dialogProgressView;

    /**
     * Hides the empty-list hint when the adapter holds at least one item. It shows the hint when
     * the adapter is null or has no items.
     */
    private void onCheckTextDesc(){
        if(wmsAdapter != null && wmsAdapter.getItemCount() > 0){
            txtListDesc.setVisibility(View.GONE);
        }else {
            txtListDesc.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Null-safe close of the current wait dialog. Both the network callbacks and the parse
     * callbacks call it.
     */
    private void onDismissWaitDialogTaskFinished() {
        if (dialogProgressView != null) {
            dialogProgressView.dismiss();
        }
    }
    /**
     * Does nothing when the fragment is detached or the list is empty. Otherwise it asks for
     * confirmation with a checkbox in the dialog body.
     */
    private void onRemoveAllWms(){
        if(getContext() == null) return;
        if(wmsAdapter != null && wmsAdapter.getItemCount() > 0) {
            final AppCompatCheckBox checkDelete;
            @SuppressLint("InflateParams") View viewCheckBox = View.inflate(getContext(),R.layout.item_dialog_confirm, null);
            checkDelete = viewCheckBox.findViewById(R.id.chbConfirm);
            checkDelete.setText(R.string.geo_remove_all_confirm);
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(viewCheckBox);
            new MsDialogCustom().MsBuilder(getContext(), R.string.confirm_title,
                    R.string.geo_remove_all_wms, R.color.alert_warning, true, false, viewCheckBox)
                    .setNegativeText(R.string.btn_cancel)
                    .onNegative(dialog -> {
                        dialog.dismiss();
                        return null;
                    })
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(dialog -> {
                        // If the box is not ticked, Accept neither closes the dialog nor removes
                        // anything, so the user must tick it or cancel.
                        if (checkDelete.isChecked()) {
                            dialog.dismiss();
                            wmsAdapter.removeAllWmsItems();
                        }
                        return null;
                    }).show();
        }
    }
    /**
     * The sheet's view is reused on every show, so the show listener clears the fields each time
     * instead of leaving the last entry in place.
     */
    private void onSheetAddWmsItem(Context context){
        @SuppressLint("InflateParams")
        View viewAddLayer  = View.inflate(context, R.layout.bs_init_wms,null);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(viewAddLayer);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(viewAddLayer.findViewById(R.id.txtTitleLabel));
        MaterialEditText ntbLayerName = viewAddLayer.findViewById(R.id.txtLayerName);
        ntbLayerName.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(context));
        MaterialEditText ntbLayerDesc = viewAddLayer.findViewById(R.id.txtLayerDesc);
        ntbLayerDesc.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(context));
        MaterialEditText ntbLayerBaseUrl = viewAddLayer.findViewById(R.id.txtBaseUrl);
        ntbLayerBaseUrl.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(context));
        AppCompatSeekBar layerOpacitySeekBar = viewAddLayer.findViewById(R.id.seekBarLayerOpacity);
        // Opacity is kept as a percentage from 0 to 100. It is divided by 100 when saved, so 80
        // becomes 0.8.
        layerOpacitySeekBar.setMax(100);
        RangeSeekBar zoomLevelSeekBar = viewAddLayer.findViewById(R.id.rsbZoomLevel);
        // The zoom range slider covers levels 1 through 24, with one thumb for the minimum zoom
        // and one for the maximum.
        zoomLevelSeekBar.setRange( 1.0f,24.0f, 3.0f);
        // Indicators show whole numbers, which matches the int text written by
        // onRangeChangedListenerCustom.
        zoomLevelSeekBar.setIndicatorTextDecimalFormat("0");
        zoomLevelSeekBar.setTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedBold(context));
        zoomLevelSeekBar.getLeftSeekBar().setTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedBold(context));
        zoomLevelSeekBar.getRightSeekBar().setTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedBold(context));
        zoomLevelSeekBar.setOnRangeChangedListener(onRangeChangedListenerCustom);
        AppCompatImageView imgPickLayerName = viewAddLayer.findViewById(R.id.imgPickLayerName);
        imgPickLayerName.setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_select_search));
        // Reads the current base URL field and, on success, writes the chosen server layer name
        // into the name field.
        imgPickLayerName.setOnClickListener(v -> pickerLayerName(context, ntbLayerBaseUrl, ntbLayerName));
        AppCompatImageView imgTitleIcon = viewAddLayer.findViewById(R.id.imgTitleIcon);
        imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_wan));
        AppCompatImageView imgTitleAddWmsLayer = viewAddLayer.findViewById(R.id.imgTitleClose);
        imgTitleAddWmsLayer.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
        // The lambda reads the sheetAddWmsItem field when it runs, so it sees the dialog assigned
        // a few lines below.
        imgTitleAddWmsLayer.setOnClickListener(v -> sheetAddWmsItem.dismiss());
        AppCompatImageView imgTitleSave = viewAddLayer.findViewById(R.id.imgTitleSave);
        imgTitleSave.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
        imgTitleSave.setOnClickListener(v ->
                onSaveNewWmsItem(ntbLayerName, ntbLayerDesc, ntbLayerBaseUrl, context, layerOpacitySeekBar, zoomLevelSeekBar,v)
        );
        sheetAddWmsItem = new BottomSheetDialog(context);
        sheetAddWmsItem.setContentView(viewAddLayer);
        sheetAddWmsItem.setCanceledOnTouchOutside(false);
        // Defaults on every show: empty text fields, focus on the URL, full opacity, and a zoom
        // range of 1 to 18.
        sheetAddWmsItem.setOnShowListener(dialog -> {
            ntbLayerBaseUrl.setText("");
            ntbLayerBaseUrl.requestFocus();
            ntbLayerName.setText("");
            ntbLayerDesc.setText("");
            layerOpacitySeekBar.setProgress(100);
            zoomLevelSeekBar.setProgress(1.0f, 18.0f);
        });
        // Called after setContentView, so the content view already has a parent that can be
        // expanded.
        global.expandBottomSheet(viewAddLayer.getParent());
    }
    /**
     * Unlike the add sheet, a new edit sheet is built on each call and shown at once. Its show
     * listener copies the item's current values into the fields.
     */
    private void onSheetEditWmsItem(Context context, final WmsItem wmsItem) {
        @SuppressLint("InflateParams")
        View viewAddLayer  = View.inflate(context, R.layout.bs_init_wms,null);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(viewAddLayer);
        AppCompatTextView txtTitleLabel = viewAddLayer.findViewById(R.id.txtTitleLabel);
        txtTitleLabel.setText(R.string.layer_edit_title);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(txtTitleLabel);
        final BottomSheetDialog sheetLayerEdit = new BottomSheetDialog(context);
        MaterialEditText ntbLayerName = viewAddLayer.findViewById(R.id.txtLayerName);
        ntbLayerName.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(context));
        MaterialEditText ntbLayerDesc = viewAddLayer.findViewById(R.id.txtLayerDesc);
        ntbLayerDesc.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(context));
        MaterialEditText ntbLayerBaseUrl = viewAddLayer.findViewById(R.id.txtBaseUrl);
        ntbLayerBaseUrl.setAccentTypeface(global.getFontsUtil().getTypefaceRobotoCondensedRegular(context));
        AppCompatSeekBar layerOpacitySeekBar = viewAddLayer.findViewById(R.id.seekBarLayerOpacity);
        layerOpacitySeekBar.setMax(100);
        RangeSeekBar zoomLevelSeekBar = viewAddLayer.findViewById(R.id.rsbZoomLevel);
        zoomLevelSeekBar.setRange(1.0f, 24.0f, 3.0f);
        zoomLevelSeekBar.setIndicatorTextDecimalFormat("0");
        zoomLevelSeekBar.setTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedBold(context));
        zoomLevelSeekBar.getLeftSeekBar().setTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedBold(context));
        zoomLevelSeekBar.getRightSeekBar().setTypeface(this.global.getFontsUtil().getTypefaceRobotoCondensedBold(context));
        zoomLevelSeekBar.setOnRangeChangedListener(onRangeChangedListenerCustom);
        AppCompatImageView imgPickLayerName = viewAddLayer.findViewById(R.id.imgPickLayerName);
        imgPickLayerName.setImageDrawable(icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_select_search));
        imgPickLayerName.setOnClickListener(v -> pickerLayerName(context, ntbLayerBaseUrl, ntbLayerName));
        AppCompatImageView imgTitleIcon = viewAddLayer.findViewById(R.id.imgTitleIcon);
        imgTitleIcon.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_wan));
        AppCompatImageView imgTitleAddWmsLayer = viewAddLayer.findViewById(R.id.imgTitleClose);
        imgTitleAddWmsLayer.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
        imgTitleAddWmsLayer.setOnClickListener(v -> sheetLayerEdit.dismiss());
        AppCompatImageView imgTitleSave = viewAddLayer.findViewById(R.id.imgTitleSave);
        imgTitleSave.setImageDrawable(icDrawableCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
        imgTitleSave.setOnClickListener(v ->
                onSaveEditedWmsItem(ntbLayerName, ntbLayerDesc, ntbLayerBaseUrl, context, wmsItem, layerOpacitySeekBar, zoomLevelSeekBar,
                        sheetLayerEdit, v)
        );
        sheetLayerEdit.setContentView(viewAddLayer);
        sheetLayerEdit.setCanceledOnTouchOutside(false);
        sheetLayerEdit.setOnShowListener(dialog -> {
            ntbLayerBaseUrl.setText(wmsItem.getBaseUrl());
            ntbLayerName.setText(wmsItem.getLayerName());
            ntbLayerDesc.setText(wmsItem.getLayerDesc());
            // Stored opacity is a fraction, so 0.75 shows as progress 75.
            layerOpacitySeekBar.setProgress((int) (wmsItem.getOpacity() * 100.0f));
            zoomLevelSeekBar.setProgress(wmsItem.getMinZoom(), wmsItem.getMaxZoom());
        });
        global.expandBottomSheet(viewAddLayer.getParent());
        sheetLayerEdit.show();
    }

    /**
     * Dismisses any existing wait dialog first, so only one is ever shown. Only the cancelable
     * variant gets a dismiss listener, and that listener cancels the tagged network request.
     */
    private void onShowWaitDialogTaskStarted(Context context, boolean isCancelable) {
        if (dialogProgressView != null) {
            dialogProgressView.dismiss();
        }
        dialogProgressView = new DialogProgressView(context);
        dialogProgressView.setTitleText(getString(R.string.dialog_loading));
        if(isCancelable) {
            dialogProgressView.setCancelable(true);
            dialogProgressView.setDismissListener(dialogInterface -> {
                // A forced cancel ends the request in onError with REQUEST_CANCELLED_ERROR, and
                // the check there skips the error toast.
                AndroidNetworking.forceCancel(REQUEST_LAYER_NAME_TAG);
                dialogProgressView.dismiss();
            });
        }
        dialogProgressView.show();
    }
    @SuppressLint("SetTextI18n")
    private void pickerLayerName(final Context context, final MaterialEditText ntbLayerBaseUrl, final MaterialEditText ntbLayerName) {
        // An empty or null URL field, or a URL that fails the WEB_URL pattern, gives the same
        // invalid-parameter warning and sends no request.
        if (ntbLayerBaseUrl.getText() != null && !(ntbLayerBaseUrl.getText().length() == 0)) {
            String baseUrl = removeLastPathCharacter(ntbLayerBaseUrl.getText().toString().trim());
            if (PatternsCompat.WEB_URL.matcher(baseUrl).matches()) {
                onShowWaitDialogTaskStarted(context, true);
                AndroidNetworking.get(baseUrl + "?request=GetCapabilities&service=WMS&version=1.1.1")
                        .setPriority(Priority.HIGH)
                        .setTag(REQUEST_LAYER_NAME_TAG)
                        .build()
                        .getAsString(new StringRequestListener() {
                            @Override
                            public void onError(ANError anError) {
                                onDismissWaitDialogTaskFinished();
                                // A request cancelled from the wait dialog ends without a toast.
                                // The context check covers a fragment detached while the request
                                // ran.
                                if(!ANConstants.REQUEST_CANCELLED_ERROR.equals(anError.getErrorDetail()) && getContext() != null) {
                                    Toasty.error(getContext(), getString(R.string.layer_wms_connect_error_msg, anError.getErrorDetail()), Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onResponse(String response) {
                                // The network wait dialog closes here. The parse task then opens
                                // its own non-cancelable one through onWmsParseLayerStarted.
                                onDismissWaitDialogTaskFinished();
                                new WmsLayerParseTask(response, new WmsLayerParseTask.WmsLayerListener() {
                                    @Override
                                    public void onWmsParseLayerError(final String errorDetails) {
                                        onDismissWaitDialogTaskFinished();
                                        // The toast is posted through the fragment's view, and it
                                        // is skipped when the view or context is gone.
                                        if (getView() != null) {
                                            getView().post(() -> {
                                                if (getContext() != null)
                                                    Toasty.error(getContext(), getString(R.string.layer_wms_parse_error_msg, errorDetails), Toast.LENGTH_LONG).show();
                                            });
                                        }
                                    }
                                    @Override
                                    public void onWmsParseLayerFinished(List<String> layerNames) {
                                        onDismissWaitDialogTaskFinished();
                                        // An empty list of names, or a detached fragment, falls
                                        // through to the else branch. There a warning is shown
                                        // only if the context still exists.
                                        if (getContext() != null && layerNames.size() > 0) {
                                            @SuppressLint("InflateParams")
                                            View view = View.inflate(getContext(), R.layout.item_dialog_layer_name, null);
                                            AppCompatSpinner spnLayerNames = view.findViewById(R.id.spnLayerNames);
                                            spnLayerNames.setAdapter(new StringAdapter(getContext(), layerNames));
                                            new MsDialogCustom().MsBuilder(getContext(), R.string.confirm_title,
                                                    R.string.layer_name_hind, R.color.alert_primary, false, false, view)
                                                    .setNegativeText(R.string.btn_cancel)
                                                    .onNegative(dialog -> {
                                                        dialog.dismiss();
                                                        return null;
                                                    })
                                                    .setPositiveText(R.string.btn_accept)
                                                    .onPositive(dialog -> {
                                                        dialog.dismiss();
                                                        // Guards against having no selection, in which case
                                                        // the name field is left unchanged.
                                                        if (spnLayerNames.getSelectedItem() instanceof String) {
                                                            ntbLayerName.setText((String) spnLayerNames.getSelectedItem());
                                                        }
                                                        return null;
                                                    }).show();

                                        } else {
                                            if (getContext() != null) {
                                                Toasty.warning(getContext(), getString(R.string.layer_wms_parse_error_msg, ""), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    @Override
                                    public void onWmsParseLayerStarted() {
                                        // Not cancelable, because the parse task cannot be
                                        // cancelled by the request tag.
                                        onShowWaitDialogTaskStarted(context, false);
                                    }
                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
            } else {
                Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg, Toast.LENGTH_LONG).show();
            }
        } else {
            Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Minimal spinner adapter over the parsed layer names. An item's id is its position, and each
     * row shows the string as-is.
     */
    class StringAdapter extends BaseAdapter {

        final List<String> values;
        final Context context;

        StringAdapter(Context context, List<String> values) {
            this.context = context;
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"DefaultLocale", "InflateParams", "SetTextI18n"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check to see if view was previously loaded
            if (null == convertView) {
                // Inflates and sets the font only for new rows; recycled rows keep their typeface
                // and only get new text.
                convertView = View.inflate(context, R.layout.item_string, null);
                global.getFontsUtil().applyTypefaceRobotoCondensedRegular(convertView);
            }
            AppCompatTextView txtItemValue = convertView.findViewById(R.id.txtItemValue);
            txtItemValue.setText(values.get(position));
            return convertView;
        }
    }
    /**
     * Strips trailing slashes one at a time by recursion, so "a///" becomes "a" and "/" becomes an
     * empty string. Callers then reject an empty result.
     */
    private String removeLastPathCharacter(String baseUrl) {
        if (baseUrl.endsWith("/")) {
            String nextUrl = baseUrl.substring(0, baseUrl.length() - 1);
            return removeLastPathCharacter(nextUrl);
        }
        return baseUrl;
    }
    public void onSaveNewWmsItem(MaterialEditText ntbLayerName, MaterialEditText ntbLayerDesc, MaterialEditText ntbLayerBaseUrl,
                                  Context context, AppCompatSeekBar layerOpacitySeekBar, RangeSeekBar zoomLevelSeekBar, View v){
        // When the edition is -1, the limit dialog appears and the sheet closes before any field
        // is read.
        if(versionType == -1){
            GeoUtility.showFreeLimitFullDialog(getActivity());
            sheetAddWmsItem.dismiss();
            return;
        }
        // If any Editable is null, the method returns without a warning.
        if(ntbLayerName.getText() == null || ntbLayerDesc.getText() == null || ntbLayerBaseUrl.getText() == null) return;
        String layerName = ntbLayerName.getText().toString();
        // Only the untrimmed length is checked, so a name of spaces passes here and is trimmed to
        // empty when the item is built.
        if(layerName.length() == 0 || layerName.length() > 60) {
            Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg, Toast.LENGTH_LONG).show();
            return;
        }
        String layerDesc = ntbLayerDesc.getText().toString();
        if(layerDesc.length() > 160) {
            Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg, Toast.LENGTH_LONG).show();
            return;
        }
        String baseUrl = removeLastPathCharacter(ntbLayerBaseUrl.getText().toString().trim());
        if(baseUrl.length() == 0 || !PatternsCompat.WEB_URL.matcher(baseUrl).matches()){
            Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg, Toast.LENGTH_LONG).show();
            return;
        }
        // Opacity progress 80 becomes 0.8f. The zoom thumb values are cut to int, so a thumb at
        // 17.6 stores 17.
        WmsItem addedWmsItem = new WmsItem(
                baseUrl.trim(),
                layerName.trim(),
                layerDesc.trim(),
                (float) layerOpacitySeekBar.getProgress() / 100.0f,
                (int) zoomLevelSeekBar.getLeftSeekBar().getProgress(),
                (int) zoomLevelSeekBar.getRightSeekBar().getProgress());
        // The sheet closes only when addWmsItem returns true. Otherwise it stays open with the
        // entered values.
        boolean isExist = wmsAdapter.addWmsItem(addedWmsItem);
        if(isExist) sheetAddWmsItem.dismiss();
    }
    /**
     * Runs the same checks as adding, but it changes the existing item in place and then tells the
     * adapter through editCommitted. The sheet closes only after all the checks pass.
     */
    public void onSaveEditedWmsItem(MaterialEditText ntbLayerName, MaterialEditText ntbLayerDesc, MaterialEditText ntbLayerBaseUrl, Context context, WmsItem wmsItem,
                                    AppCompatSeekBar layerOpacitySeekBar, RangeSeekBar zoomLevelSeekBar, BottomSheetDialog sheetLayerEdit, View v){
        if(ntbLayerName.getText() == null || ntbLayerDesc.getText() == null || ntbLayerBaseUrl.getText() == null) return;
        String layerName = ntbLayerName.getText().toString();
        if(layerName.length() == 0 || layerName.length() > 60) {
            Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg, Toast.LENGTH_LONG).show();
            return;
        }
        String layerDesc = ntbLayerDesc.getText().toString();
        if(layerDesc.length() > 160) {
            Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg, Toast.LENGTH_LONG).show();
            return;
        }
        String baseUrl = removeLastPathCharacter(ntbLayerBaseUrl.getText().toString().trim());
        if(baseUrl.length() == 0 || !PatternsCompat.WEB_URL.matcher(baseUrl).matches()){
            Toasty.warning(context, R.string.layer_create_warning_parameter_invalid_msg, Toast.LENGTH_LONG).show();
            return;
        }
        // The URL is compared ignoring case, while the name is compared exactly. A change to
        // either deletes the cached file, and any other change keeps it.
        if(!wmsItem.getBaseUrl().equalsIgnoreCase(baseUrl.trim()) || !wmsItem.getLayerName().equals(layerName.trim())){
            File cacheImageDir;
            if(GeoUtility.dataDir != null){
                // The cache file name is read before setBaseUrlLayerName runs, so the file for the
                // old URL and name is the one deleted.
                cacheImageDir = new File(GeoUtility.dataDir + File.separator + wmsItem.getCacheFileName());
                if (cacheImageDir.exists()) {
                    cacheImageDir.delete();
                }
            }
            wmsItem.setBaseUrlLayerName(baseUrl.trim(), layerName.trim());
        }
        wmsItem.setLayerDesc(layerDesc.trim());
        wmsItem.setOpacity((float) layerOpacitySeekBar.getProgress() / 100.0f);
        wmsItem.setMinZoom((int) zoomLevelSeekBar.getLeftSeekBar().getProgress());
        wmsItem.setMaxZoom((int) zoomLevelSeekBar.getRightSeekBar().getProgress());
        // Called after all setters, so the adapter sees the finished item.
        wmsAdapter.editCommitted();
        sheetLayerEdit.dismiss();
    }

    /*---------------------------------------------------- Override*/
    @Override
    public void onMenuToggle(boolean b) {
        // The background view shows while the menu is open and hides when it closes.
        if (b) {
            fabLayerBackground.setVisibility(View.VISIBLE);
        } else {
            fabLayerBackground.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View v) {
        // The menu closes before any action, so a sheet or dialog does not open over an expanded
        // menu.
        if (fabLayerMenus.isOpened()) {
            fabLayerMenus.close(true);
        }
        switch (v.getId()) {
            case R.id.fabAddLayer:
                // Guarded because the add sheet exists only once onCreateView has run with a
                // context.
                if (sheetAddWmsItem != null) sheetAddWmsItem.show();
                break;
            case R.id.fabRemoveAllLayer:
                onRemoveAllWms();
                break;
            default:
                break;
        }
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_wms, container, false);
        global = new GeoUtility();
        versionType = ClientSidCrypto.getEdition();
        // If there is no context or activity, the bare view is returned and the listeners, adapter
        // and add sheet are never set up.
        if(getContext() == null || getActivity() == null) return view;
        txtListDesc = view.findViewById(R.id.txtListDesc);
        global.getFontsUtil().applyTypefaceRobotoCondensedLight(txtListDesc);
        icDrawableCustom = new IcDrawableCustom(getContext());
        fabLayerMenus = view.findViewById(R.id.fabLayerMenus);
        fabLayerMenus.setOnMenuToggleListener(this);
        fabLayerMenus.getMenuIconView().setImageDrawable(icDrawableCustom.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_plus,12));
        FloatingActionButton fabAddLayer = view.findViewById(R.id.fabAddLayer);
        fabAddLayer.setOnClickListener(this);
        fabAddLayer.setImageDrawable(icDrawableCustom.IcSizeDpBlue(CommunityMaterial.Icon2.cmd_file_plus,20));
        FloatingActionButton fabRemoveAllLayer = view.findViewById(R.id.fabRemoveAllLayer);
        fabRemoveAllLayer.setOnClickListener(this);
        fabRemoveAllLayer.setImageDrawable(icDrawableCustom.IcSizeDp(CommunityMaterial.Icon.cmd_database_remove,
                R.color.material_orange_500,20));
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(fabLayerMenus);
        fabLayerBackground = view.findViewById(R.id.fabLayerBackground);
        // Tapping the background closes an open menu, and the toggle listener then hides the
        // background.
        fabLayerBackground.setOnClickListener(v -> {
            if(this.fabLayerMenus != null && this.fabLayerMenus.isOpened()){
                fabLayerMenus.close(true);
            }
        });
        // Starts empty and is filled by the posted load below.
        wmsAdapter = new WmsAdapter(new ArrayList<>(), R.layout.item_wms_layer, R.id.imgMove, false,true);
        wmsAdapter.setRootFrameView(view.findViewById(R.id.rootFrameView));
        wmsAdapter.setActivity(getActivity());
        wmsAdapter.setTxtListDesc(txtListDesc);
        // Tapping an item opens the edit sheet for that item, but only while the fragment has a
        // context.
        wmsAdapter.setWmsAdapterListener(wmsSource -> {
            if(getContext() != null) onSheetEditWmsItem(getContext(), wmsSource);
        });

        DragListView dlList = view.findViewById(R.id.lvLayers);
        dlList.setCanDragHorizontally(false);
        dlList.setLayoutManager(new LinearLayoutManager(getContext()));
        dlList.setCustomDragItem(new WmsDragItem(getContext(), R.layout.item_wms_layer,true));
        dlList.setAdapter(wmsAdapter, true);
        new SnapUtil().attachToRecyclerView(dlList.getRecyclerView());
        // Posting defers loading the saved layers until the view is queued on its thread. The
        // empty-list hint is set only after the items are in place.
        view.post(() -> {
            wmsAdapter.initWmsItems(new AppPreferences().loadWmsLayers());
            onCheckTextDesc();
        });
        // The reusable add sheet is built last, after icDrawableCustom and global are ready, since
        // it uses both.
        onSheetAddWmsItem(getContext());
        return view;
    }


    /*Initialize*/
    private final OnRangeChangedListener onRangeChangedListenerCustom = new OnRangeChangedListener() {
        @SuppressLint("DefaultLocale")
        @Override
        public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
            view.getLeftSeekBar().setIndicatorText(""+((int) leftValue));
            view.getRightSeekBar().setIndicatorText(""+((int) rightValue));
        }
        @Override
        public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

        }
        @Override
        public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

        }
    };

}
