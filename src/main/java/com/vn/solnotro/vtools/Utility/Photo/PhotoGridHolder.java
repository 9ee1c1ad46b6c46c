/*
 * Holds the four image views of one grid cell, found by id in the inflated layout, plus a badge
 * drawn over the main image. Both grid layouts must contain these ids, because the adapter calls
 * methods on every field without null checks.
 */
package com.vn.solnotro.vtools.Utility.Photo;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.GeoUtility;

class PhotoGridHolder extends RecyclerView.ViewHolder {

    final AppCompatImageView imgViewItem;
    final AppCompatImageView imgRemoveItem;
    final AppCompatImageView imgGeoTagItem;
    final AppCompatImageView imgFullItem;

    final BadgerView badgerPhoto;

    PhotoGridHolder(View itemView) {
        super(itemView);
        imgViewItem = itemView.findViewById(R.id.imgViewItem);
        imgRemoveItem = itemView.findViewById(R.id.imgRemoveItem);
        imgGeoTagItem = itemView.findViewById(R.id.imgGeoTagItem);
        imgFullItem = itemView.findViewById(R.id.imgFullItem);

        // The badge is created once per holder with the text "0". onBindViewHolder replaces that
        // text with the 1-based position on each bind.
        badgerPhoto = new BadgerView(itemView.getContext(), imgViewItem);
        badgerPhoto.setBadgePosition(4);
        badgerPhoto.setTextColor(itemView.getContext().getColor(R.color.white));
        badgerPhoto.setBadgeBackgroundColor(itemView.getContext().getColor(R.color.accent));
        badgerPhoto.setText("0");
        GeoUtility util = new GeoUtility();
        badgerPhoto.setTypeface(util.getFontsUtil().getTypefaceRobotoCondensedRegular(itemView.getContext()));
        badgerPhoto.show(true);
    }
}
