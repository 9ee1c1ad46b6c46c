/*
 * Binds a list of photo URIs to a RecyclerView grid. Each cell shows a thumbnail, a 1-based index
 * badge, a geotag marker when the file has EXIF coordinates, and optional remove and full-view
 * buttons. The adapter keeps one selected position, which clicks, removals and setPositionSelected
 * update, and every change calls notifyDataSetChanged so all rows are rebound. Events go out
 * through PhotoGridListener. The URI list is shared with the caller rather than copied, so both
 * sides edit the same list.
 */
package com.vn.solnotro.vtools.Utility.Photo;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridHolder> {

    private final Context context;

    private boolean isQuickViewer;
    private boolean isExifViewer;
    private boolean isShowFull;

    private boolean isConfirmBeforeRemove;

    /**
     * -1 means no selection, and any other value is a row index.
     */
    private int positionSelected = -1;

    private ArrayList<Uri> uriList;

    private final GeoUtility global;

    /**
     * Icons are built once here and shared by every row rather than created on each bind.
     */
    private final IconicsDrawable icRemove;
    private final IconicsDrawable icGeoTagOn;
    private final IconicsDrawable icGeoTagOff;
    private final IconicsDrawable icFullView;

    private PhotoGridListener photoGridListener;

    /**
     * getItemCount treats a null list as empty. addUri, removePhoto, restoreItem and binding use
     * the list directly, so they need it non-null.
     */
    public PhotoGridAdapter(Context context, ArrayList<Uri> uriList) {
        this.context = context;
        this.uriList = uriList;

        this.isQuickViewer = false;
        this.isExifViewer = false;
        this.isShowFull = false;

        this.isConfirmBeforeRemove = false;

        this.global = new GeoUtility();
        final IcDrawableCustom icCustom = new IcDrawableCustom(context);
        this.icRemove = icCustom.IcActionBar(
                CommunityMaterial.Icon.cmd_close, R.color.material_red_500);
        this.icGeoTagOn = icCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker_radius);
        this.icGeoTagOff = icCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_map_marker_off);
        this.icFullView = icCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_fullscreen);
    }

    /**
     * Appends to the shared list and rebinds every row. The new photo gets the next badge number.
     */
    public void addUri(Uri uri){
        uriList.add(uri);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (uriList != null) {
            count = uriList.size();
        }
        return count;
    }

    public int getPositionSelected() {
        return positionSelected;
    }

    public ArrayList<Uri> getUriList() {
        return uriList;
    }

    /**
     * Returns null when nothing is selected or when the stored index is past the end, e.g.
     * positionSelected 3 with a list of 3 items.
     */
    public Uri getUriPositionSelected() {
        Uri uri = null;
        if (positionSelected != -1 && positionSelected < uriList.size()) {
            uri = uriList.get(positionSelected);
        }
        return uri;
    }

    /**
     * Indexes at or past the end are ignored. Example: with the selection at 4, removing 1 moves
     * the selection to 3, so it still marks the same photo.
     */
    public void removePhoto(int position){
        if (position < uriList.size()) {
            uriList.remove(position);
            // The selection is cleared when the removed row itself was selected, and shifted down
            // when an earlier row is removed.
            if (positionSelected == position) {
                positionSelected = -1;
            } else if (positionSelected > position) {
                positionSelected--;
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Inserts at the index and moves later items up by one, but leaves positionSelected unchanged.
     * Passing the index and URI reported to onPhotoRemove puts the photo back where it was. An
     * index above the list size throws IndexOutOfBoundsException.
     */
    public void restoreItem(int position, Uri uri) {
        uriList.add(position, uri);
        this.notifyDataSetChanged();
    }

    /**
     * When true, tapping remove only notifies the listener, which then decides whether to call
     * removePhoto.
     */
    public void setConfirmBeforeRemove(boolean confirmBeforeRemove) {
        isConfirmBeforeRemove = confirmBeforeRemove;
    }

    /**
     * The layout is chosen in onCreateViewHolder, so this flag affects only holders created
     * afterwards.
     */
    public void setExifViewer(boolean exifViewer) {
        isExifViewer = exifViewer;
    }

    public void setPhotoGridListener(PhotoGridListener photoGridListener) {
        this.photoGridListener = photoGridListener;
    }

    /**
     * Accepts any value. getUriPositionSelected guards against indexes past the end, and -1 clears
     * the selection.
     */
    public void setPositionSelected(int positionSelected) {
        this.positionSelected = positionSelected;
        this.notifyDataSetChanged();
    }

    /**
     * This is read while binding and this setter does not rebind, so the change shows at the next
     * rebind.
     */
    public void setShowFull(boolean showFull) {
        isShowFull = showFull;
    }

    /**
     * Replaces the list and the quick-viewer flag together. positionSelected is kept and may point
     * past the end of the new list.
     */
    public void setUriList(ArrayList<Uri> uriList, boolean isQuickViewer){
        this.uriList = uriList;
        this.isQuickViewer = isQuickViewer;
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoGridHolder holder, int position) {
        // Position 0 shows badge 1. The geotag icon is reset to off first because a reused holder
        // may still show the previous row's on icon.
        holder.badgerPhoto.setText(String.valueOf(position + 1));
        holder.imgGeoTagItem.setImageDrawable(icGeoTagOff);
        holder.imgFullItem.setImageDrawable(icFullView);
        // Load Collect Photos
        Uri uri = uriList.get(position);
        if (uri.getPath() != null) {
            File imgFile = new File(uri.getPath());
            if (imgFile.exists()) {
                // Glide shows a 10% thumbnail first and falls back to the no-photo drawable if the
                // load fails.
                final RequestOptions options = new RequestOptions().error(R.drawable.no_photo_available);
                Glide.with(context).load(uri).apply(options)
                        .thumbnail(0.1f).into(holder.imgViewItem);
                // EXIF is read only outside quick-viewer mode. getLatLong returns null when there
                // are no GPS tags, which leaves the off icon. A read error is printed and also
                // leaves the off icon.
                if (!isQuickViewer) {
                    try {
                        final ExifInterface exifInterface = new ExifInterface(imgFile);
                        final double[] latLong = exifInterface.getLatLong();
                        if (latLong != null) {
                            holder.imgGeoTagItem.setImageDrawable(icGeoTagOn);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The file is missing, so the placeholder is shown and the path is handed to
                // GeoUtility.scanMediaFile.
                Glide.with(context).load(R.drawable.no_photo_available).into(holder.imgViewItem);
                global.scanMediaFile(context, imgFile);
            }
        }
        // Visibility is set in both branches because holders are recycled between modes.
        if (isQuickViewer) {
            holder.imgRemoveItem.setVisibility(View.GONE);
            holder.imgGeoTagItem.setVisibility(View.GONE);
        } else {
            holder.imgRemoveItem.setVisibility(View.VISIBLE);
            holder.imgGeoTagItem.setVisibility(View.VISIBLE);
            holder.imgRemoveItem.setImageDrawable(icRemove);
            // The listener keeps the position from bind time. It depends on every list change
            // rebinding rows through notifyDataSetChanged. The URI is read before removal so
            // onPhotoRemove receives the removed item.
            holder.imgRemoveItem.setOnClickListener(v -> {
                final Uri uriRemove = uriList.get(position);
                if (!isConfirmBeforeRemove) {
                    removePhoto(position);
                }
                if (photoGridListener != null) {
                    photoGridListener.onPhotoRemove(position, uriRemove);
                }
            });
        }
        // The else branch resets recycled holders that were last bound to the selected row.
        if (positionSelected == position) {
            holder.imgViewItem.setBackgroundResource(R.drawable.ripple_item_exif_selected);
        } else {
            holder.imgViewItem.setBackgroundResource(R.drawable.ripple_item_exif_normal);
        }
        if (isShowFull) {
            holder.imgFullItem.setVisibility(View.VISIBLE);
            holder.imgFullItem.setOnClickListener(v -> {
                if (photoGridListener != null) {
                    photoGridListener.onPhotoFull(position, uriList.get(position));
                }
            });
        } else {
            holder.imgFullItem.setVisibility(View.GONE);
        }
        // Selection changes only when a listener is set, so with no listener a tap does nothing.
        // Tapping the row that is already selected skips the rebind.
        holder.imgViewItem.setOnClickListener(v -> {
            if (photoGridListener != null) {
                photoGridListener.onPhotoClick(position, uriList.get(position));
                if (positionSelected != position) {
                    positionSelected = position;
                    PhotoGridAdapter.this.notifyDataSetChanged();
                }
            }
        });
    }

    @NonNull
    @Override
    public PhotoGridHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored, and every new holder gets the layout matching the current flag.
        if (isExifViewer) {
            return new PhotoGridHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_grid_exif, parent, false));
        }
        return new PhotoGridHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_grid_photo, parent, false));
    }

    /**
     * Each callback carries the bound position and its URI. onPhotoRemove fires after the item is
     * removed, unless confirm-before-remove is on, in which case the item is still in the list.
     */
    public interface PhotoGridListener {

        void onPhotoClick(int position, Uri uri);

        void onPhotoFull(int position, Uri uri);

        void onPhotoRemove(int position, Uri uri);

    }

}
