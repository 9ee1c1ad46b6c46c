/*
 * Lets the user pick the map base layer and the tile background colour, and stores both choices in
 * preferences, raising flags in AppPreferences so other code knows to redraw. onCreateView builds
 * eight fixed BasemapItem rows whose ids equal their list positions, reads the stored id from
 * KEY_MAP_BASE_TYPE and hands it to BasemapAdapter, which ticks the row with that id. The switch
 * stores or clears the value 8, which matches no row, and choosing a row from the adapter's sheet
 * turns that switch back off. The spinner writes its position to KEY_PREFERENCES_BACKGROUND_COLOR.
 */
package com.vn.solnotro.vtools.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.github.clans.fab.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.vn.solnotro.vtools.Activity_Offline;
import com.vn.solnotro.vtools.Activity_Preference;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.AppPreferences;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.util.ArrayList;

import net.cachapa.expandablelayout.ExpandableLayout;

public class Basemap extends Fragment {
    /**
     * Panel of extra options, expanded while 8 is the stored base id.
     */
    private ExpandableLayout expandBaseEmptyOptions;
    private BasemapAdapter basemapAdapter;
    /**
     * Kept as a field so the switch listener can scroll back to the first row.
     */
    private LinearLayoutManager lvLayoutManager;
    /**
     * Set in onCreateView before the adapter is attached, because the adapter's onCreateViewHolder
     * uses it for fonts.
     */
    private GeoUtility global;

    /**
     * One fixed list row; id is the value saved under KEY_MAP_BASE_TYPE and, in this list, also
     * its position.
     */
    public static class BasemapItem {
        public final int id;
        public final int icon;
        public final String name;
        public final String description;

        public BasemapItem(int id, int icon, String name, String description) {
            this.id = id;
            this.icon = icon;
            this.name = name;
            this.description = description;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_basemap, container, false);
        global = new GeoUtility();

        // Without a context nothing is set up and the bare inflated view is returned.
        if(getContext() != null) {
            //Offline tile
            FloatingActionButton fabDownload = view.findViewById(R.id.fabDownloadBaseMap);
            fabDownload.setImageDrawable(new IcDrawableCustom(getContext())
                    .IcSizeDpWhite(MaterialDesignIconic.Icon.gmi_cloud_download, 20));
            fabDownload.setOnClickListener(l -> startActivity(new Intent(getContext(), Activity_Offline.class)));

            //Select base map
            ArrayList<BasemapItem> items = new ArrayList<>();
            // Ids run 0 to 7 in list order because the code scrolls to the stored id as if it were
            // a position, so a row inserted anywhere but the end would break that match.
            items.add(new BasemapItem(0, R.drawable.bm_google_hybrid,
                    getString(R.string.bm_google_hybird), getString(R.string.bm_google_hybird_desc)));
            items.add(new BasemapItem(1, R.drawable.bm_google_satellite,
                    getString(R.string.bm_google_satellite), getString(R.string.bm_google_satellite_desc)));
            items.add(new BasemapItem(2, R.drawable.bm_google_terrain,
                    getString(R.string.bm_google_terrain), getString(R.string.bm_google_terrain_desc)));
            items.add(new BasemapItem(3, R.drawable.bm_google_roads,
                    getString(R.string.bm_google_roads), getString(R.string.bm_google_roads_desc)));
            items.add(new BasemapItem(4, R.drawable.bm_bing_satellite,
                    getString(R.string.bm_bing_satellite), getString(R.string.bm_bing_satellite_desc)));
            items.add(new BasemapItem(5, R.drawable.bm_esri_satellite,
                    getString(R.string.bm_esri_satellite), getString(R.string.bm_esri_satellite_desc)));
            items.add(new BasemapItem(6, R.drawable.bm_osm_standard,
                    getString(R.string.bm_osm_standard), getString(R.string.bm_osm_standard_desc)));
            items.add(new BasemapItem(7, R.drawable.bm_osm_humanitarian,
                    getString(R.string.bm_osm_humanitarian), getString(R.string.bm_osm_humanitarian_desc)));

            // 0, the first row, when nothing is stored yet.
            int idSelected = PreferencesManager.getInt("KEY_MAP_BASE_TYPE", 0);
            basemapAdapter = new BasemapAdapter(getContext(), items);
            basemapAdapter.setIdSelected(idSelected);

            lvLayoutManager = new LinearLayoutManager(getContext());
            RecyclerView recyclerView = view.findViewById(R.id.lvBasemaps);
            recyclerView.setLayoutManager(lvLayoutManager);
            recyclerView.setAdapter(basemapAdapter);
            // No row has id 8, so there is nothing to scroll to; a stored 5, for example, puts row
            // 5 at the top of the list.
            if(idSelected != 8) lvLayoutManager.scrollToPositionWithOffset(idSelected, 0);

            //Set empty base
            expandBaseEmptyOptions = view.findViewById(R.id.expandBaseEmptyOptions);
            // false skips the animation so the restored state appears at once.
            expandBaseEmptyOptions.setExpanded(idSelected == 8, false);
            // In Android's View, setting even a null click listener marks the view clickable, so
            // taps on the panel stop there.
            expandBaseEmptyOptions.setOnClickListener(null);

            SwitchCompat switchCompat = view.findViewById(R.id.swtSetBaseEmpty);
            // Set before the listener below is attached, so restoring the state writes nothing and
            // raises no flag.
            switchCompat.setChecked(idSelected == 8);
            switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(isChecked){
                    // 8 matches no row id, so storing it also removes the tick from every row.
                    PreferencesManager.putInt("KEY_MAP_BASE_TYPE", 8);
                    basemapAdapter.setIdSelected(8);
                    expandBaseEmptyOptions.expand(true);
                }
                else {
                    expandBaseEmptyOptions.collapse(true);
                    // Turning the switch off while the empty base is stored falls back to id 0, the
                    // first list entry, and moves both the tick and the scroll there.
                    if(PreferencesManager.getInt("KEY_MAP_BASE_TYPE", 0) == 8) {
                        PreferencesManager.putInt("KEY_MAP_BASE_TYPE", 0);
                        basemapAdapter.setIdSelected(0);
                        lvLayoutManager.scrollToPositionWithOffset(0, 0);
                    }
                }
                // Raised on both branches, including an off switch that only collapses the panel;
                // when a row's sheet item unchecks the switch, this runs again after that path has
                // already set it.
                AppPreferences.mapBaseChanged = true;
            });

            //Base background color
            AppCompatSpinner backgroundColor = view.findViewById(R.id.spnBackgroundMapColor);
            Activity_Preference.TileBackgroundAdapter tileBackgroundAdapter =
                    new Activity_Preference.TileBackgroundAdapter(getContext());
            backgroundColor.setAdapter(tileBackgroundAdapter);
            // The stored value is used directly as a spinner position, with 0 when unset.
            backgroundColor.setSelection(PreferencesManager.getInt("KEY_PREFERENCES_BACKGROUND_COLOR", 0));
            backgroundColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // onItemSelected also fires when the spinner first lays out with the restored
                    // selection. Comparing with the stored value keeps that from setting
                    // refreshBackgroundColor.
                    if(PreferencesManager.getInt("KEY_PREFERENCES_BACKGROUND_COLOR", 0) != position){
                        PreferencesManager.putInt("KEY_PREFERENCES_BACKGROUND_COLOR", position);
                        AppPreferences.refreshBackgroundColor = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            //Set font custom
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(view);
        }
        return view;
    }

    /**
     * Shows the BasemapItem rows and ticks the one whose id equals idSelected; it holds only that
     * id, and saving it to preferences is left to the callers.
     */
    class BasemapAdapter extends RecyclerView.Adapter<BasemapAdapter.ViewHolderCustom> {
        private final Context context;
        private final ArrayList<BasemapItem> basemaps;
        /**
         * One drawable instance is set into the tick view of every holder.
         */
        private final IconicsDrawable iconSelected;
        /**
         * Compared with item ids, not list positions.
         */
        private int idSelected;

        public BasemapAdapter(Context context, ArrayList<BasemapItem> basemaps) {
            this.context = context;
            this.basemaps = basemaps;
            idSelected = 0;
            iconSelected = new IcDrawableCustom(context)
                    .IcSizeDpWhite(GoogleMaterial.Icon.gmd_done, 60);
        }

        public int getIdSelected() { return idSelected; }

        @Override
        public int getItemCount() {
            return basemaps.size();
        }

        public void setIdSelected(int idSelected) {
            this.idSelected = idSelected;
            // Every row is rebound, so the old tick disappears and the new one shows.
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull BasemapAdapter.ViewHolderCustom holder, int position) {
            holder.bindItem(position);
        }

        @NonNull
        @Override
        public BasemapAdapter.ViewHolderCustom onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_basemap, parent, false);
            ViewHolderCustom viewHolderCustom = new ViewHolderCustom(view);
            // Fonts are applied once per created view; a recycled view keeps them when rebound.
            global.getFontsUtil().applyTypefaceRobotoCondensedRegular(viewHolderCustom.itemView);
            return viewHolderCustom;
        }

        class ViewHolderCustom extends RecyclerView.ViewHolder {
            final AppCompatImageView imgBmIcon;
            final AppCompatImageView imgBmSelected;
            final AppCompatTextView txtBmName;
            final AppCompatTextView txtBmDescription;
            final View rootView;

            ViewHolderCustom(@NonNull View itemView) {
                super(itemView);

                imgBmIcon = itemView.findViewById(R.id.imgBmIcon);
                imgBmSelected = itemView.findViewById(R.id.imgBmSelected);
                // The tick icon is the same on every row, so it is set here and bindItem only
                // toggles its visibility.
                imgBmSelected.setImageDrawable(iconSelected);

                txtBmName = itemView.findViewById(R.id.txtBmName);
                txtBmDescription = itemView.findViewById(R.id.txtBmDescription);
                rootView = itemView.findViewById(R.id.rootView);
            }

            void bindItem(int position) {
                final BasemapItem item = basemaps.get(position);
                // The icon is a drawable resource id loaded through Glide with a cross-fade.
                Glide.with(context).load(item.icon)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imgBmIcon);

                imgBmSelected.setVisibility(idSelected == item.id ? View.VISIBLE : View.GONE);
                txtBmName.setText(item.name);
                txtBmDescription.setText(item.description);

                // Each bind replaces the row's listener with a new one.
                rootView.setOnClickListener(v -> {
                    //Show menu select
                    final AsDialogCustom asDialogCustom = new AsDialogCustom(context)
                            .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                            .setCancelable(true).setCanceledOnTouchOutside(true);

                    // The position is read when the tap happens rather than taken from bindItem's
                    // argument, which can be out of date after rows are rebound.
                    final int id = basemaps.get(getAdapterPosition()).id;
                    // The row that is already the default offers only the download item.
                    if(id != getIdSelected()){
                        asDialogCustom.addSheetItem("1", R.string.bm_set_to_default, R.color.green_500);
                    }
                    asDialogCustom.addSheetItem("2", R.string.bm_download_offline, R.color.accent)
                            .setListener((sheetItem, sheetIndex) -> {
                                switch (sheetItem.getId()) {
                                    case "1":
                                        // Ticks the row, stores its id and raises the map flag;
                                        // then, if the switch is still on, unchecking it runs the
                                        // switch listener, which finds a stored value other than 8
                                        // and so only collapses the panel.
                                        setIdSelected(id);
                                        PreferencesManager.putInt("KEY_MAP_BASE_TYPE", id);
                                        AppPreferences.mapBaseChanged = true;
                                        if(getView() != null) {
                                            SwitchCompat swtEmpty = getView().findViewById(R.id.swtSetBaseEmpty);
                                            if(swtEmpty != null && swtEmpty.isChecked()) swtEmpty.setChecked(false);
                                        }
                                        break;
                                    case "2":
                                        // Opens the same offline screen as the download button.
                                        startActivity(new Intent(getContext(), Activity_Offline.class));
                                        break;
                                }
                            }).show();
                });

                //Set color background
                if(position % 2 == 0) rootView.setBackgroundResource(R.drawable.ripple_item_1);
                else rootView.setBackgroundResource(R.drawable.ripple_item_2);
            }
        }
    }

}
