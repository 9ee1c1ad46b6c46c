/*
 * Pages full-size photos from a URI list in a ViewPager. Each page is an inflated view holding a
 * zoomable PhotoView that is loaded through Glide. Pages are created in instantiateItem and torn
 * down in destroyItem, and the page view itself is the key that isViewFromObject compares. Because
 * getItemPosition returns POSITION_NONE, every notifyDataSetChanged from removePhoto, restoreItem
 * or setUriList makes the pager rebuild its current pages.
 */
package com.vn.solnotro.vtools.Utility.Photo;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.vn.solnotro.vtools.R;

import java.io.File;
import java.util.ArrayList;

public class PhotoViewAdapter extends PagerAdapter {

    private ArrayList<Uri> uriList;

    public PhotoViewAdapter(ArrayList<Uri> uriList) {
        this.uriList = uriList;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Clearing the drawable drops the page's image before the view is detached from the
        // container.
        final View view = (View) object;
        final PhotoView photoView = view.findViewById(R.id.photoView);
        if (photoView != null) {
            photoView.setImageDrawable(null);
        }
        container.removeView(view);
    }

    @Override
    public int getCount() {
        int count = 0;
        if (uriList != null) {
            count = uriList.size();
        }
        return count;
    }

    public ArrayList<Uri> getUriList() {
        return uriList;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final Context context = container.getContext();
        // The view is inflated with no parent and then added to the container here, since the
        // pager expects instantiateItem to attach the page it returns.
        final View view = View.inflate(context, R.layout.item_tab_photo, null);
        container.addView(view);
        final PhotoView photoView = view.findViewById(R.id.photoView);
        Uri uri = uriList.get(position);
        // A missing file gets the placeholder, and a URI with no path loads nothing into the view.
        if (uri.getPath() != null) {
            File imgFile = new File(uri.getPath());
            if (imgFile.exists()) {
                final RequestOptions options = new RequestOptions().error(R.drawable.no_photo_available);
                Glide.with(context).load(uri).apply(options).into(photoView);
            } else {
                Glide.with(context).load(R.drawable.no_photo_available).into(photoView);
            }
        }
        return view;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the view itself, so an identity check is enough.
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Without this, the pager would keep existing pages at their old indexes after a change.
        // For example, removing page 1 of 3 could leave the old content still shown at index 1.
        return POSITION_NONE;
    }

    /**
     * Indexes at or past the end are ignored, and there is no selection to adjust here.
     */
    public void removePhoto(int position){
        if (position < uriList.size()) {
            uriList.remove(position);
            this.notifyDataSetChanged();
        }
    }

    public void restoreItem(int position, Uri uri) {
        uriList.add(position, uri);
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the list reference, after which the pager rebuilds its pages from the new list.
     */
    public void setUriList(ArrayList<Uri> uriList){
        this.uriList = uriList;
        this.notifyDataSetChanged();
    }

}
