/*
 * Shows geocoder address results in a RecyclerView, one row per GeocoderAddressItem, and reports
 * the item the user picks. The adapter reads the caller's list directly in getItemCount and
 * onBindViewHolder, so changes to that list appear only after the usual RecyclerView notify calls.
 * The zoom and pin icons are built once in the constructor and shared by every row. A tap on the
 * row or on its zoom image passes that row's item to the registered GeocoderAddressListener; with
 * no listener set, taps do nothing.
 */
package com.vn.solnotro.vtools.Layer.Geocoder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.ArrayList;

public class GeocoderAddressAdapter extends RecyclerView.Adapter<GeocoderAddressAdapter.ViewHolderCustom> {
    private final Context context;
    /**
     * The list is stored as given, not copied, so this adapter and its caller share it.
     */
    private final ArrayList<GeocoderAddressItem> addressItems;
    private final GeoUtility global;
    private final IconicsDrawable icZoom;
    private final IconicsDrawable icMapSearch;

    public GeocoderAddressAdapter(Context context, ArrayList<GeocoderAddressItem> addressItems) {
        this.context = context;
        this.addressItems = addressItems;
        this.global = new GeoUtility();
        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(context);
        // Both drawables are built once here and reused by every view holder rather than rebuilt
        // per row.
        this.icZoom = icDrawableCustom.IcActionBar(CommunityMaterial.Icon2.cmd_image_filter_center_focus, R.color.green_500);
        this.icMapSearch = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon3.cmd_pin_outline);
    }

    public interface GeocoderAddressListener{
        void onAddressItemFind(GeocoderAddressItem addressItem);
    }

    /**
     * May be null. Each click reads it at click time, so a listener set after rows are bound still
     * receives their clicks.
     */
    private GeocoderAddressListener geocoderAddressListener;


    @Override
    public int getItemCount() {
        return addressItems.size();
    }

    public void setGeocoderAddressListener(GeocoderAddressListener geocoderAddressListener) {
        this.geocoderAddressListener = geocoderAddressListener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderCustom holder, int position) {
        holder.bindItem(position, addressItems.get(position));
    }

    @NonNull
    @Override
    public ViewHolderCustom onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false inflates the row with the parent's layout params but leaves attaching to
        // the RecyclerView.
        return new ViewHolderCustom(LayoutInflater.from(context).inflate(R.layout.item_address, parent, false));
    }

    class ViewHolderCustom extends RecyclerView.ViewHolder{
        final AppCompatTextView txtObjectName;
        final AppCompatImageView imgObjectZoom;
        final AppCompatImageView imgObjectIcon;
        ViewHolderCustom(@NonNull View itemView) {
            super(itemView);
            // The font is applied once when the holder is created, not on every bind.
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(itemView);
            txtObjectName = itemView.findViewById(R.id.txtObjectName);
            imgObjectZoom = itemView.findViewById(R.id.imgObjectZoom);
            imgObjectZoom.setImageDrawable(icZoom);
            imgObjectIcon = itemView.findViewById(R.id.imgObjectIcon);
            imgObjectIcon.setImageDrawable(icMapSearch);
        }

        void bindItem(int position, GeocoderAddressItem addressItem){
            txtObjectName.setText(addressItem.getLabel());
            // Listeners are set again on every bind because holders are recycled. Each lambda
            // captures this bind's item, so a reused holder reports its new item, not the old one.
            imgObjectZoom.setOnClickListener(view -> {
                if (geocoderAddressListener != null){
                    geocoderAddressListener.onAddressItemFind(addressItem);
                }
            });
            itemView.setOnClickListener(view -> {
                if (geocoderAddressListener != null){
                    geocoderAddressListener.onAddressItemFind(addressItem);
                }
            });
            // Alternating stripes: positions 0 and 2 get item_1 and position 1 gets item_2.
            // Setting the color on every bind keeps a recycled view from showing its previous
            // row's color.
            if (position % 2 == 0){
                itemView.setBackgroundColor(itemView.getContext().getColor(R.color.item_1));
            } else {
                itemView.setBackgroundColor(itemView.getContext().getColor(R.color.item_2));
            }
        }
    }

}
