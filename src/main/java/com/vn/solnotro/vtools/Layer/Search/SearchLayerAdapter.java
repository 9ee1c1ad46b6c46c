/*
 * Shows search results as rows in a RecyclerView, each giving an item's fid, key and value, and
 * lets the user ask the map to zoom to that item's geometry. The adapter builds two icons once and
 * hands them to every row holder it inflates. Binding fills the texts, alternates the row colour
 * by position and wires clicks to a single optional listener. Rows read the listener only when
 * clicked, so it can be set or replaced at any time.
 */
package com.vn.solnotro.vtools.Layer.Search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.geometry.Geometry;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.ArrayList;

public class SearchLayerAdapter extends RecyclerView.Adapter<SearchLayerAdapter.ViewHolderCustom> {
    private final Context context;
    /**
     * Kept by reference, not copied, so changes to this list show up only after the usual
     * RecyclerView notify calls.
     */
    private final ArrayList<SearchLayerItem> searchLayerItems;
    private final GeoUtility global;
    /**
     * Built once here and shared by every row, so each holder sets the same drawable objects
     * instead of creating new ones.
     */
    private final IconicsDrawable icZoom;
    private final IconicsDrawable icMapSearch;
    /**
     * Optional; while it is null, taps on a row or its icon do nothing.
     */
    private SearchLayerAdapterListener searchLayerAdapterListener;

    public SearchLayerAdapter(Context context, ArrayList<SearchLayerItem> searchLayerItems) {
        this.context = context;
        this.searchLayerItems = searchLayerItems;
        global = new GeoUtility();
        IcDrawableCustom iconFactory = new IcDrawableCustom(context);
        icZoom = iconFactory.IcActionBar(CommunityMaterial.Icon2.cmd_image_filter_center_focus, R.color.green_500);
        icMapSearch = iconFactory.IcActionBarBlue(CommunityMaterial.Icon3.cmd_map_search_outline);
    }

    @Override
    public int getItemCount() {
        return searchLayerItems.size();
    }

    public void setSearchLayerAdapterListener(SearchLayerAdapterListener searchLayerAdapterListener) {
        this.searchLayerAdapterListener = searchLayerAdapterListener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderCustom holder, int position) {
        holder.bindItem(position, this.searchLayerItems.get(position));
    }

    @Override
    @NonNull
    public ViewHolderCustom onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row view itself.
        return new ViewHolderCustom(
                LayoutInflater
                        .from(this.context)
                        .inflate(R.layout.item_search,
                                parent, false
                        )
        );
    }

    /**
     * Called for a tap on the row or on its zoom icon; both pass the item's geometry.
     */
    public interface SearchLayerAdapterListener {
        void onSearchItemZoom(Geometry geometry);
    }

    /**
     * A non-static inner class, so it can read the adapter's shared icons, font helper and current
     * listener.
     */
    class ViewHolderCustom extends RecyclerView.ViewHolder {
        final AppCompatTextView txtObjectName;
        final AppCompatTextView txtObjectGid;
        final AppCompatImageView imgObjectZoom;
        final AppCompatImageView imgObjectIcon;

        ViewHolderCustom(@NonNull View itemView) {
            super(itemView);
            // The font is applied to the whole row view before its child views are looked up.
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(itemView);
            this.txtObjectName = itemView.findViewById(R.id.txtObjectName);
            this.txtObjectGid = itemView.findViewById(R.id.txtObjectGid);
            this.imgObjectZoom = itemView.findViewById(R.id.imgObjectZoom);
            this.imgObjectZoom.setImageDrawable(icZoom);
            this.imgObjectIcon = itemView.findViewById(R.id.imgObjectIcon);
            this.imgObjectIcon.setImageDrawable(icMapSearch);
        }

        @SuppressLint("SetTextI18n")
        void bindItem(int position, final SearchLayerItem item) {
            // For fid 12 and key "name" the title reads "#12 (name)", with the value on the second
            // text line.
            this.txtObjectName.setText(("#" + item.getFid()) + " (" + item.getKey() + ")");
            this.txtObjectGid.setText(item.getValue());
            // Click handlers are set on every bind because a recycled holder would otherwise keep
            // the previous item's geometry.
            this.imgObjectZoom.setOnClickListener(v -> {
                if (searchLayerAdapterListener != null) {
                    searchLayerAdapterListener.onSearchItemZoom(item.getGeometry());
                }
            });
            this.itemView.setOnClickListener(v -> {
                if (searchLayerAdapterListener != null) {
                    searchLayerAdapterListener.onSearchItemZoom(item.getGeometry());
                }
            });
            // Even positions use item_1 and odd ones use item_2, so position 3 gets item_2 and
            // neighbouring rows alternate.
            if ((position % 2) == 0) {
                itemView.setBackgroundColor(itemView.getContext().getColor(R.color.item_1));
            } else {
                itemView.setBackgroundColor(itemView.getContext().getColor(R.color.item_2));
            }
        }
    }
}
