/*
 * Drives a full-screen photo preview panel inside a layout handed to the constructor. The
 * constructor wires the exit, share and delete buttons and hides the panel. showPreview fills the
 * name, masked path, date and size labels, loads the image with Glide and shows the panel. The
 * photo last passed to showPreview is kept in currentPhotoFile, which share and delete act on.
 * Deleting goes through a confirm dialog that hides the panel and removes the photo's markers from
 * any geotag or thumbnail layer set earlier through the setters. It erases the file itself only
 * when the dialog's checkbox is ticked.
 */
package com.vn.solnotro.vtools.Utility.Controllers;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.vn.solnotro.vtools.Layer.Exif.ExifVectorLayerCustom;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.Date;

public class PreviewController {

    private final Context context;
    private final GeoUtility global;
    private final View viewPreviewLayout;
    private final AppCompatTextView txtFileName, txtFileSize, txtFileDate, txtFilePath;
    private final AppCompatImageView photoFullView;

    /**
     * Null until the first showPreview call. Share and delete show a warning toast instead of
     * acting while it is null or the file no longer exists.
     */
    private File currentPhotoFile;
    /**
     * Both layers are optional. When one is unset, a confirmed delete skips marker removal for
     * that layer.
     */
    private ExifVectorLayerCustom vectorLayerGeotag, vectorLayerThumbnail;

    public PreviewController(View view) {
        this.context = view.getContext();
        this.viewPreviewLayout = view;

        txtFileName = viewPreviewLayout.findViewById(R.id.txtFileName);
        txtFileSize = viewPreviewLayout.findViewById(R.id.txtFileSize);
        txtFileDate = viewPreviewLayout.findViewById(R.id.txtFileDate);
        txtFilePath = viewPreviewLayout.findViewById(R.id.txtFilePath);

        global = new GeoUtility();
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(viewPreviewLayout);
        IcDrawableCustom icMaterial = new IcDrawableCustom(context);

        AppCompatImageView btnExit = viewPreviewLayout.findViewById(R.id.imgExitPreview);
        btnExit.setImageDrawable(icMaterial.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse));
        btnExit.setOnClickListener(v -> hidePreview());
        TooltipCompat.setTooltipText(btnExit, context.getString(R.string.tooltip_exit));

        AppCompatImageView btnShare = viewPreviewLayout.findViewById(R.id.imgSharePhoto);
        btnShare.setImageDrawable(icMaterial.IcActionBarWhite(CommunityMaterial.Icon3.cmd_share_variant));
        btnShare.setOnClickListener(v -> {
            boolean isPhotoFileExists = (currentPhotoFile != null) && currentPhotoFile.exists();
            if (isPhotoFileExists) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The photo goes into the share intent as a Uri built by GeoUtility.getFileUri,
                // because the stream extra carries a Uri rather than a File.
                shareIntent.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(context, currentPhotoFile));
                shareIntent.setType("image/*");
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.export_share_msg)));
            } else {
                Toasty.warning(context, context.getString(R.string.exif_photo_file_not_exists_msg), Toast.LENGTH_LONG).show();
            }
        });
        TooltipCompat.setTooltipText(btnShare, context.getString(R.string.tooltip_share));

        AppCompatImageView btnDelete = viewPreviewLayout.findViewById(R.id.imgRemovePreview);
        btnDelete.setImageDrawable(icMaterial.IcActionBarWhite(CommunityMaterial.Icon.cmd_delete_forever));
        btnDelete.setOnClickListener(v -> {
            boolean isPhotoFileExists = (currentPhotoFile != null) && currentPhotoFile.exists();
            if (isPhotoFileExists) {
                deletePreview(currentPhotoFile);
            } else {
                Toasty.warning(context, context.getString(R.string.exif_photo_file_not_exists_msg), Toast.LENGTH_LONG).show();
            }
        });
        TooltipCompat.setTooltipText(btnDelete, context.getString(R.string.tooltip_delete));

        photoFullView = viewPreviewLayout.findViewById(R.id.photoFullView);

        // In Android, setting even a null click listener makes the view clickable. The panel then
        // takes taps on its empty areas instead of letting them reach views beneath it.
        viewPreviewLayout.setOnClickListener(null);
        // The panel starts hidden; only showPreview makes it visible.
        viewPreviewLayout.setVisibility(View.GONE);
    }

    private void deletePreview(File photoFile) {
        View dialogView = View.inflate(context, R.layout.item_dialog_confirm, null);
        AppCompatCheckBox checkBoxView = dialogView.findViewById(R.id.chbConfirm);
        checkBoxView.setText(R.string.exif_photo_confirm_delete_file_base);
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(dialogView);

        MsDialogCustom msDialogCustom = new MsDialogCustom();
        msDialogCustom.MsBuilder(
                context,
                context.getString(R.string.confirm_title),
                context.getString(R.string.exif_photo_alert_desc_remove_photo, global.maskStoragePath(photoFile.getAbsolutePath())),
                R.color.alert_warning,
                true, false, dialogView)
                .setNegativeText(R.string.btn_cancel).onNegative(dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .setPositiveText(R.string.btn_accept).onPositive(dialog -> {
                    dialog.dismiss();

                    // The panel is hidden whether or not the file is later deleted, so the user
                    // never sees a preview of a photo that was just removed.
                    hidePreview();

                    // Markers are removed whatever the checkbox says. An unticked delete therefore
                    // only takes the photo off the map layers and leaves the file on storage.
                    if (vectorLayerGeotag != null) {
                        vectorLayerGeotag.removeMarkerGeotag(currentPhotoFile);
                    }
                    if (vectorLayerThumbnail != null) {
                        vectorLayerThumbnail.removeMarkerThumbnail(currentPhotoFile);
                    }

                    // The file itself is only removed from storage when the user ticked the checkbox
                    if (checkBoxView.isChecked() && photoFile.exists()) {
                        // global.scanMediaFile runs only when File.delete reports success. A
                        // failed delete leaves the file, and the media scan, untouched.
                        if (photoFile.delete()) {
                            global.scanMediaFile(context, photoFile);
                        }
                    }
                    return null;
                })
                .show();
    }

    public void hidePreview() {
        if (viewPreviewLayout != null) {
            viewPreviewLayout.setVisibility(View.GONE);
        }
    }

    public boolean isVisiblePreview() {
        return viewPreviewLayout != null && viewPreviewLayout.getVisibility() == View.VISIBLE;
    }

    public void setVectorLayerGeotag(ExifVectorLayerCustom vectorLayerGeotag) {
        this.vectorLayerGeotag = vectorLayerGeotag;
    }

    public void setVectorLayerThumbnail(ExifVectorLayerCustom vectorLayerThumbnail) {
        this.vectorLayerThumbnail = vectorLayerThumbnail;
    }

    public void showPreview(File photoFile) {
        // The file is stored first, so the share and delete buttons target this photo from now on.
        currentPhotoFile = photoFile;

        txtFileName.setText(context.getString(R.string.photo_name, photoFile.getName()));
        txtFilePath.setText(context.getString(R.string.photo_path, global.maskStoragePath(photoFile.getPath())));
        // File.lastModified returns 0 for a missing file, so a missing photo shows the epoch date
        // here. File.length likewise gives 0 on the next line, which then shows a zero size.
        txtFileDate.setText(context.getString(R.string.photo_date, global.getDateTimeFormat().format(new Date(photoFile.lastModified()))));
        txtFileSize.setText(context.getString(R.string.photo_size, global.formatFileSize(photoFile.length())));

        // Glide loads the image in the background. If decoding fails, it puts no_photo_available
        // in the view instead.
        Glide.with(context)
                .load(photoFile)
                .apply(new RequestOptions().error(R.drawable.no_photo_available))
                .into(photoFullView);

        viewPreviewLayout.setVisibility(View.VISIBLE);
    }
}
