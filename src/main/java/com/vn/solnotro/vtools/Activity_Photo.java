/*
 * Manages a list of photo files, shown as a two-column grid with a full-screen swipe preview. The
 * user can add photos from a gallery picker or the camera screen, remove them (optionally deleting
 * the file, with an undo), and share them. Input arrives as a sticky PhotoInputBus event, which is
 * delivered once onStart registers the bus; onCreate must have built every view before then. The
 * grid adapter holds the master list, and the pager adapter holds a copy refreshed by
 * initCountPhoto(true). Removals and restores are applied to both at the same index so their
 * positions stay aligned. On leaving, the list is posted back as a sticky PhotoOutputBus, except
 * in quick-viewer mode.
 */
package com.vn.solnotro.vtools;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.clans.fab.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.vn.solnotro.vtools.Database.Models.GeoSurvey;
import com.vn.solnotro.vtools.Utility.Custom.Scroller.RecyclerFastScroller;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.Message.PhotoInputBus;
import com.vn.solnotro.vtools.Utility.Message.PhotoOutputBus;
import com.vn.solnotro.vtools.Utility.Photo.PhotoGridAdapter;
import com.vn.solnotro.vtools.Utility.Photo.PhotoViewAdapter;
import com.vn.solnotro.vtools.Utility.Photo.PhotoViewPager;

import de.mateware.snacky.Snacky;

import es.dmoral.toasty.Toasty;

import gun0912.tedbottompicker.TedBottomPicker;
import gun0912.tedbottompicker.TedBottomSheetDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_Photo extends AppCompatActivity implements View.OnClickListener, TedBottomSheetDialogFragment.OnMultiImageSelectedListener,
        TedBottomSheetDialogFragment.OnErrorListener, PhotoGridAdapter.PhotoGridListener, ViewPager.OnPageChangeListener {
    /**
     * Default bus: registered in onStart and unregistered in onStop, so sticky input is only
     * received while the activity is started.
     */
    private EventBus eventBus;
    private GeoUtility geoUtility;
    /**
     * Master photo list; its getUriList() is what gets posted back and what the picker preselects.
     */
    private PhotoGridAdapter photoGridAdapter;
    /**
     * Pager-side copy of the grid list; index i here must refer to the same photo as index i in
     * the grid, or removals hit the wrong item.
     */
    private PhotoViewAdapter photoViewAdapter;
    private SmartTabLayout smartTabLayout;
    /**
     * Shown only while the grid list is empty.
     */
    private View imgNoPhoto;
    /**
     * Full-screen preview overlay holding the pager, indicator and file info; hidden by default
     * and by back or the collapse button.
     */
    private View viewPreviewLayout;
    private AppCompatTextView txtFileName, txtFilePath, txtFileSize, txtFileDate;
    private PhotoViewPager photoViewPager;
    /**
     * Thumbnail loader handed to the picker, built in onCreate.
     */
    private TedBottomSheetDialogFragment.ImageProvider imageProvider;

    private FloatingActionButton fabPhotoPlus, fabCameraSurvey;
    private AppCompatImageView imgDone, imgGeoTag;

    private IconicsDrawable icImage, icCamera, icClose, icDelete;

    /**
     * Set only by an input event flagged as quick viewer. It suppresses posting results, forces
     * file deletion on remove, and enables the geotag hand-off.
     */
    private boolean isQuickViewer;
    /**
     * Survey from the quick-view input, forwarded with the list to the Exif screen.
     */
    private GeoSurvey geoSurvey;

    /**
     * Syncs the preview with the grid. With update_adapter, the pager gets a fresh copy of the
     * grid list and the indicator is rebound because the page count may have changed. Callers that
     * already changed both adapters by hand pass false.
     */
    private void initCountPhoto(boolean update_adapter) {
        if (update_adapter) {
            photoViewAdapter.setUriList(new ArrayList<>(photoGridAdapter.getUriList()));
            smartTabLayout.setViewPager(photoViewPager);
        }

        // With no photos the preview would have nothing to page through, so it is closed along
        // with showing the empty placeholder.
        if (photoGridAdapter.getUriList().size() == 0) {
            imgNoPhoto.setVisibility(View.VISIBLE);
            viewPreviewLayout.setVisibility(View.GONE);
        } else {
            imgNoPhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the four info lines from the file behind the pager's Uri at current_position. A
     * position past the end, a Uri with no path, or a file that no longer exists falls through to
     * the placeholder text. For example, position 3 in a three-item list shows "...".
     */
    private void initPhotoInfo(int current_position) {
        ArrayList<Uri> photoUriList = photoViewAdapter.getUriList();
        if (current_position < photoUriList.size()) {
            Uri photoUri = photoUriList.get(current_position);
            if (photoUri.getPath() != null) {
                File photoFile = new File(photoUri.getPath());
                if (photoFile.exists()) {
                    txtFileName.setText(getString(R.string.photo_name, photoFile.getName()));
                    txtFilePath.setText(getString(R.string.photo_path, geoUtility.maskStoragePath(photoFile.getPath())));
                    txtFileDate.setText(getString(R.string.photo_date, geoUtility.getDateTimeFormat().format(new Date(photoFile.lastModified()))));
                    txtFileSize.setText(getString(R.string.photo_size, geoUtility.formatFileSize(photoFile.length())));
                    return;
                }
            }
        }

        // Fallback reached only when no existing file could be read above.
        txtFileName.setText(getString(R.string.photo_name, "..."));
        txtFileSize.setText(getString(R.string.photo_size, "..."));
        txtFilePath.setText(getString(R.string.photo_path, "..."));
        txtFileDate.setText(getString(R.string.photo_date, "..."));
    }

    /**
     * Asks for confirmation, then removes the photo at current_position from both adapters. A null
     * Uri or path skips the dialog and shows a warning instead.
     */
    private void removeCurrentPhoto(final int current_position, @Nullable final Uri uri) {
        if (uri != null && uri.getPath() != null) {
            View dialogLayout = View.inflate(Activity_Photo.this, R.layout.item_dialog_confirm, null);
            final AppCompatCheckBox chbConfirm = dialogLayout.findViewById(R.id.chbConfirm);
            chbConfirm.setText(R.string.exif_photo_confirm_delete_file_base);

            // In quick-viewer mode the checkbox is checked and locked, so confirming always
            // deletes the file from storage.
            if (isQuickViewer) {
                chbConfirm.setChecked(true);
                chbConfirm.setEnabled(false);
            }

            geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(dialogLayout);

            new MsDialogCustom()
                    .MsBuilder(Activity_Photo.this
                            , getString(R.string.confirm_title)
                            , getString(R.string.exif_photo_alert_desc_remove_photo, geoUtility.maskStoragePath(new File(uri.getPath()).getAbsolutePath()))
                            , R.color.alert_warning
                            , true, false, dialogLayout)
                    .setNegativeText(R.string.btn_cancel).onNegative(negativeMaterialDialog -> {
                        negativeMaterialDialog.dismiss();
                        return null;
                    })
                    .setPositiveText(R.string.btn_accept).onPositive(positiveMaterialDialog -> {
                        // Both adapters drop the same index, then the indicator is rebound and the
                        // info panel refreshed for whatever page the pager now shows.
                        positiveMaterialDialog.dismiss();
                        photoGridAdapter.removePhoto(current_position);
                        photoViewAdapter.removePhoto(current_position);
                        smartTabLayout.setViewPager(photoViewPager);
                        initCountPhoto(false);
                        initPhotoInfo(photoViewPager.getCurrentItem());

                        // Checked means delete the file for real; the media scan runs only if
                        // delete() succeeded, so the gallery index is not touched for a file still
                        // on disk.
                        if (chbConfirm.isChecked()) {
                            File photoFile = new File(uri.getPath());
                            if (photoFile.exists()) {
                                if (photoFile.delete()) {
                                    geoUtility.scanMediaFile(Activity_Photo.this, photoFile);
                                }
                            }
                        } else {
                            // Unchecked keeps the file and offers a restore action; without a
                            // rootFrameView in the layout no undo is offered.
                            View snackyView = findViewById(R.id.rootFrameView);
                            if (snackyView != null) {
                                Snacky.builder()
                                        .setBackgroundColor(getColor(R.color.accent))
                                        .setTextColor(getColor(R.color.white))
                                        .setActionTextColor(getColor(R.color.yellow_500))
                                        .setTextSize(16)
                                        .setTextTypeface(geoUtility.getFontsUtil().getTypefaceRobotoCondensedRegular(Activity_Photo.this))
                                        .setText(getString(R.string.popup_photo_remove_notify))
                                        .setMaxLines(5)
                                        .setActionText(getString(R.string.geo_restore_snacky).toUpperCase())
                                        .setActionTextSize(16)
                                        .setActionTextTypeface(geoUtility.getFontsUtil().getTypefaceRobotoCondensedBold(Activity_Photo.this))
                                        .setIcon(icDelete)
                                        .setView(snackyView)
                                        .setDuration(0)
                                        .setActionClickListener(view -> {
                                            // Reinserts the same Uri at its old index in both
                                            // lists, e.g. item 2 goes back to position 2, and the
                                            // pager jumps to it.
                                            photoGridAdapter.restoreItem(current_position, uri);
                                            photoViewAdapter.restoreItem(current_position, uri);
                                            smartTabLayout.setViewPager(photoViewPager);
                                            photoViewPager.setCurrentItem(current_position, true);
                                            initCountPhoto(false);
                                            initPhotoInfo(photoViewPager.getCurrentItem());
                                        })
                                        .build()
                                        .show();
                            }
                        }
                        return null;
                    })
                    .show();
        } else {
            // A Uri without a path cannot be shown in the dialog or deleted, so only a warning is
            // shown.
            Toasty.warning(this, R.string.camera_load_form_file_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts a result only by its result code 3101 with data present; the request code is not
     * checked. The photo path extra must name an existing file, which is appended to the grid
     * before the pager copy is rebuilt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 3101 && data != null) {
            String photoPathOutput = data.getStringExtra("REQUEST_PHOTO_PATH_OUTPUT");
            if (photoPathOutput != null) {
                File photoFile = new File(photoPathOutput);

                if (photoFile.exists()) {
                    photoGridAdapter.addUri(Uri.fromFile(photoFile));
                    initCountPhoto(true);
                }
            }

        }
    }

    /**
     * Back first closes an open preview. Only a second press posts the list, outside quick-viewer
     * mode, and leaves.
     */
    @Override
    public void onBackPressed() {
        if (viewPreviewLayout.getVisibility() == View.VISIBLE) {
            viewPreviewLayout.setVisibility(View.GONE);
        } else {
            if (!isQuickViewer)
                eventBus.postSticky(new PhotoOutputBus(photoGridAdapter.getUriList()));
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabCameraSurvey:
                // Opens the camera screen; the captured file comes back through onActivityResult.
                startActivityForResult(new Intent(Activity_Photo.this, Activity_Camera.class), 1010);
                break;
            case R.id.fabPhotoPlus:
                // Multi-select picker preselected with the current list, so its result replaces
                // the whole list in onImagesSelected. Its peek height is the full display height,
                // and up to 256 previews are shown.
                TedBottomPicker.with(Activity_Photo.this)
                        .showTitle(true)
                        .setTitle(getString(R.string.popup_photo_title).toUpperCase())
                        .setCompleteButtonText(R.string.popup_photo_done)
                        .setEmptySelectionText(R.string.popup_photo_empty)
                        .setSelectedUriList(photoGridAdapter.getUriList())
                        .setDeSelectIcon(icClose)
                        .setGalleryTile(icImage)
                        .setGalleryTileBackgroundResId(R.color.camera_control_background)
                        .setCameraTile(icCamera)
                        .setCameraTileBackgroundResId(R.color.accent)
                        .setPreviewMaxCount(256)
                        .setIncludeEdgeSpacing(true)
                        .setPeekHeight(Resources.getSystem().getDisplayMetrics().heightPixels)
                        .setImageProvider(imageProvider)
                        .setOnErrorListener(this)
                        .showMultiImage(Activity_Photo.this);
                break;
            // finish() does not stop this method, so the list is still posted after it.
            case R.id.imgBack:
                finish();
                if (!isQuickViewer)
                    eventBus.postSticky(new PhotoOutputBus(photoGridAdapter.getUriList()));
                break;
            // The button is visible only in quick-viewer mode. It posts the list plus any survey,
            // then opens the Exif screen; finish() runs either way.
            case R.id.imgGeoTag:
                if (isQuickViewer) {
                    PhotoOutputBus photoOutputBus = new PhotoOutputBus(photoGridAdapter.getUriList());
                    if (geoSurvey != null) {
                        photoOutputBus.setGeoSurvey(geoSurvey);
                    }
                    eventBus.postSticky(photoOutputBus);
                    startActivity(new Intent(Activity_Photo.this, Activity_Exif.class));
                }
                finish();

                break;
            case R.id.imgDone:
                if (!isQuickViewer)
                    eventBus.postSticky(new PhotoOutputBus(photoGridAdapter.getUriList()));
                finish();
                break;
            case R.id.imgExitPreview:
                viewPreviewLayout.setVisibility(View.GONE);
                break;
            case R.id.imgRemovePreview:
                // Uses the pager's own position and list, which match the grid's indices.
                int current_position = photoViewPager.getCurrentItem();
                removeCurrentPhoto(current_position, photoViewAdapter.getUriList().get(current_position));
                break;
            case R.id.imgSharePhoto:
                int position = photoViewPager.getCurrentItem();
                ArrayList<Uri> photoViewAdapterUriList = photoViewAdapter.getUriList();
                if (position >= 0 && position < photoViewAdapterUriList.size()) {
                    Uri tmpUri = photoViewAdapterUriList.get(position);
                    if (tmpUri != null && tmpUri.getPath() != null) {
                        File shareFile = new File(tmpUri.getPath());
                        if (shareFile.exists()) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, GeoUtility.getFileUri(Activity_Photo.this, shareFile));
                            shareIntent.setType("image/*");
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.export_share_msg)));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only builds views and adapters; photos arrive later through onPhotoInputBus once onStart
     * registers the bus.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        eventBus = EventBus.getDefault();

        geoUtility = new GeoUtility();
        geoUtility.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));

        // Stays false unless the input event says otherwise.
        isQuickViewer = false;

        // Loads each picker thumbnail with Glide, center-cropped into the given view.
        imageProvider = (imageView, imageUri) -> {
            Context applicationContext = Activity_Photo.this.getBaseContext();
            Glide.with(applicationContext).load(imageUri).apply(new RequestOptions().centerCrop()).into(imageView);
        };

        IcDrawableCustom driveCustom = new IcDrawableCustom(this);

        icClose = driveCustom.IcActionBar(CommunityMaterial.Icon.cmd_close, R.color.material_red_500);
        icDelete = driveCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_delete_sweep);
        icImage = driveCustom.IcSizeDpBlue(CommunityMaterial.Icon2.cmd_image_plus, 48);
        icCamera = driveCustom.IcSizeDpWhite(CommunityMaterial.Icon.cmd_camera_iris, 48);

        AppCompatImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        imgBack.setImageDrawable(driveCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        TooltipCompat.setTooltipText(imgBack, getString(R.string.tooltip_back));

        imgGeoTag = findViewById(R.id.imgGeoTag);
        imgGeoTag.setOnClickListener(this);
        imgGeoTag.setImageDrawable(driveCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker_radius));
        // Hidden until quick-viewer input makes it visible.
        imgGeoTag.setVisibility(View.GONE);
        TooltipCompat.setTooltipText(imgGeoTag, getString(R.string.tooltip_geotag));

        imgDone = findViewById(R.id.imgDone);
        imgDone.setOnClickListener(this);
        imgDone.setImageDrawable(driveCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_done));
        TooltipCompat.setTooltipText(imgDone, getString(R.string.tooltip_save));

        AppCompatImageView imgExitPreview = findViewById(R.id.imgExitPreview);
        imgExitPreview.setOnClickListener(this);
        imgExitPreview.setImageDrawable(driveCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_arrow_collapse));
        TooltipCompat.setTooltipText(imgExitPreview, getString(R.string.tooltip_exit));

        AppCompatImageView imgSharePhoto = findViewById(R.id.imgSharePhoto);
        imgSharePhoto.setOnClickListener(this);
        imgSharePhoto.setImageDrawable(driveCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_share_variant));
        TooltipCompat.setTooltipText(imgSharePhoto, getString(R.string.tooltip_share));

        AppCompatImageView imgRemovePreview = findViewById(R.id.imgRemovePreview);
        imgRemovePreview.setOnClickListener(this);
        imgRemovePreview.setImageDrawable(driveCustom.IcActionBarWhite(CommunityMaterial.Icon.cmd_delete_forever));
        TooltipCompat.setTooltipText(imgRemovePreview, getString(R.string.tooltip_remove));

        imgNoPhoto = findViewById(R.id.imgNoPhoto);

        fabPhotoPlus = findViewById(R.id.fabPhotoPlus);
        fabPhotoPlus.setImageDrawable(driveCustom.IcSizeDpWhite(CommunityMaterial.Icon2.cmd_image_plus, 20));
        fabPhotoPlus.setOnClickListener(this);

        fabCameraSurvey = findViewById(R.id.fabCameraSurvey);
        fabCameraSurvey.setImageDrawable(driveCustom.IcSizeDpBlue(CommunityMaterial.Icon.cmd_camera_iris, 22));
        fabCameraSurvey.setOnClickListener(this);

        photoGridAdapter = new PhotoGridAdapter(Activity_Photo.this, new ArrayList<>());
        photoGridAdapter.setPhotoGridListener( this);
        // The grid asks for confirmation before reporting a removal, which arrives via
        // onPhotoRemove.
        photoGridAdapter.setConfirmBeforeRemove(true);
        RecyclerView photoGridView = findViewById(R.id.photoGridView);
        photoGridView.setLayoutManager(new GridLayoutManager( this, 2));
        photoGridView.setAdapter(photoGridAdapter);
        geoUtility.setupRecyclerScroll(photoGridView, true, (RecyclerFastScroller) findViewById(R.id.fastScroller));

        viewPreviewLayout = findViewById(R.id.viewPreviewLayout);
        viewPreviewLayout.setVisibility(View.GONE);
        // The listener makes the overlay clickable so taps do not fall through to the grid
        // underneath; its id hits the default branch in onClick and does nothing.
        viewPreviewLayout.setOnClickListener(this);

        // Starts empty and is filled by the first initCountPhoto(true).
        photoViewAdapter = new PhotoViewAdapter(new ArrayList<>());

        photoViewPager = findViewById(R.id.photoViewPager);
        photoViewPager.setAdapter(photoViewAdapter);
        photoViewPager.addOnPageChangeListener(this);

        smartTabLayout = findViewById(R.id.photoViewIndicator);
        // Bound now and rebound each time the page count changes.
        smartTabLayout.setViewPager(photoViewPager);

        txtFileName = findViewById(R.id.txtFileName);
        txtFileSize = findViewById(R.id.txtFileSize);
        txtFilePath = findViewById(R.id.txtFilePath);
        txtFileDate = findViewById(R.id.txtFileDate);
    }

    /**
     * Sticky and delivered on the main thread when onStart registers the bus, by which time
     * onCreate has set up every view. Uris with no path or a missing file are dropped before the
     * grid is filled.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPhotoInputBus(PhotoInputBus photoInputBus) {
        if (photoInputBus.isQuickViewer()) {
            isQuickViewer = true;
            fabPhotoPlus.setVisibility(View.GONE);
            fabCameraSurvey.setVisibility(View.GONE);
            imgDone.setVisibility(View.GONE);
            imgGeoTag.setVisibility(View.VISIBLE);

            geoSurvey = photoInputBus.getGeoSurvey();
        }

        ArrayList<Uri> photoInputUriList = new ArrayList<>();
        for (Uri photoUri : photoInputBus.getUriPhotoList()) {
            if (photoUri != null && photoUri.getPath() != null) {
                File photoFile = new File(photoUri.getPath());
                if (photoFile.exists()) {
                    photoInputUriList.add(photoUri);
                }
            }
        }

        photoGridAdapter.setUriList(photoInputUriList, false);
        initCountPhoto(true);
        // Removing the sticky event keeps a later onStart, such as after returning from the
        // camera, from reloading the original input over the edited list.
        eventBus.removeStickyEvent(PhotoInputBus.class);
    }

    /**
     * The picker returns the full selection, preselected items included, so it replaces the list
     * rather than adding to it.
     */
    @Override
    public void onImagesSelected(List<Uri> uriList) {
        photoGridAdapter.setUriList(new ArrayList<>(uriList), false);
        initCountPhoto(true);
    }

    @Override
    public void onError(String errorMsg) {
        Toasty.error(this, errorMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPhotoClick(int currentPosition, Uri uri) {
        viewPreviewLayout.setVisibility(View.VISIBLE);
        if (photoViewPager.getCurrentItem() == currentPosition) {
            // When the pager is already at that index, setCurrentItem does not fire onPageSelected,
            // so the info panel is filled here by hand.
            initPhotoInfo(currentPosition);
        }
        // When the index differs, this fires onPageSelected, which fills the info panel.
        photoViewPager.setCurrentItem(currentPosition);
    }

    @Override
    public void onPhotoRemove(int currentPosition, @Nullable Uri uri) {
        removeCurrentPhoto(currentPosition, uri);
    }

    @Override
    public void onPhotoFull(int currentPosition, @Nullable Uri uri) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        initPhotoInfo(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here delivers any pending sticky PhotoInputBus right away.
        eventBus.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering stops main-thread events from reaching a stopped activity.
        eventBus.unregister(this);
    }
}
