/*
 * Binds a list of ProjItem projections into RecyclerView rows, marks the row whose EPSG code
 * matches the active projection with a check icon, and picks a region icon by EPSG range. Tapping
 * a row opens an AsDialogCustom sheet. In search-sheet mode the sheet only reports the choice
 * through ProjListener. Otherwise it can make the item the default, delete a custom item, or open
 * Activity_Projection with the item's JSON. Deleting rewrites the Projection.db JSON array in
 * GeoUtility.defaultDbDir before removing the item from the shared list, and as a SectionIndexer
 * the adapter groups rows by each item's index string.
 */
package com.vn.solnotro.vtools.Utility.Proj;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Activity_Projection;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ProjAdapter extends RecyclerView.Adapter<ProjAdapter.ViewHolderCustom> implements SectionIndexer {

    private final Context context;
    /**
     * The caller's list itself, not a copy, so deletions through the sheet remove items from the
     * list the caller passed in.
     */
    private ArrayList<ProjItem> projItemList;
    private final GeoUtility global;
    private final Storage storage;
    private ProjListener projListener;
    /**
     * The only projection shown with the check icon, compared by EPSG code rather than by
     * identity. It starts from GeoUtility.getCurrentProjection() and may be null, in which case no
     * row is marked and the non-search sheet does not open.
     */
    private ProjItem projActive;
    private final boolean isSearchSheet;
    /**
     * Both icons are built once in the constructor and shared by every row holder.
     */
    private final IconicsDrawable iconSelected;
    private final IconicsDrawable iconCustom;
    /**
     * First list position of each section. Only getSections fills it, so getPositionForSection
     * needs getSections to have run first.
     */
    private ArrayList<Integer> sectionPositions;

    public ProjAdapter(Context context, final ArrayList<ProjItem> projItemList, boolean isSearchSheet) {
        this.context = context;
        this.projItemList = projItemList;
        this.global = new GeoUtility();
        this.storage = new Storage(context);
        this.projActive = global.getCurrentProjection();
        IcDrawableCustom icCustom = new IcDrawableCustom(context);
        this.iconSelected = icCustom.IcSizeDpWhite(GoogleMaterial.Icon.gmd_done, 60);
        this.iconCustom = icCustom.IcSizeDp(CommunityMaterial.Icon2.cmd_google_earth, R.color.material_indigo_500, 60);
        this.isSearchSheet = isSearchSheet;
    }

    /**
     * Rebuilds Projection.db without any entry whose EPSG equals epsg: it reads the stored JSON
     * array, keeps the other entries and writes them back over the file. Entries that fail to
     * parse are left out of the rewrite, and a missing file leaves the list empty, so an empty
     * array is written. Any exception is wrapped in IllegalStateException, which the delete option
     * catches so that the row is kept.
     */
    private void onDeleteCustomProj(int epsg) {
        try {
            ArrayList<ProjItem> _projList = new ArrayList<>();
            File dbPathFile = new File(GeoUtility.defaultDbDir + File.separator + "Projection.db");
            if (dbPathFile.exists()) {
                String _content = this.storage.readTextFile(dbPathFile.getAbsolutePath());
                JSONArray _jArray = new JSONArray(_content);
                for (int i = 0; i < _jArray.length(); ++i) {
                    try {
                        ProjItem _prjItem = new ProjItem(_jArray.getJSONObject(i));
                        if (_prjItem.getEpsg() != epsg)
                            _projList.add(_prjItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            JSONArray projList = new JSONArray();
            for (ProjItem projItem : _projList) {
                projList.put(projItem.toJSON());
            }
            // Replaces the whole file. A false result warns the user here; thrown errors are
            // passed on to the caller.
            boolean _result = this.storage.createFile(dbPathFile.getAbsolutePath(), projList.toString());

            if (!_result) Toasty.warning(context, context.getString(R.string.project_error_write_file_msg), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }


    @Override
    public int getItemCount() {
        return projItemList.size();
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Returns the first row of a section as recorded by the last getSections call. A section index
     * past those recorded throws.
     */
    @Override
    public int getPositionForSection(int section) {
        return sectionPositions.get(section);
    }

    @Override
    public Object[] getSections() {
        List<String> sections = new ArrayList<>(29);
        sectionPositions = new ArrayList<>(29);
        // Sections are the distinct index strings in order of first appearance, each paired with
        // the row where it first occurs. For indices #, #, A, A, B this gives sections #, A, B at
        // positions 0, 2, 4. Each call rebuilds both lists.
        for (int i = 0; i < projItemList.size(); i++) {
            String index = projItemList.get(i).getIndex();
            if (!sections.contains(index)) {
                sections.add(index);
                sectionPositions.add(i);
            }
        }
        return sections.toArray(new String[0]);
    }

    class ViewHolderCustom extends RecyclerView.ViewHolder {
        final AppCompatTextView txtPrjName;
        final AppCompatTextView txtPrjDescription;
        final AppCompatImageView imgPrjRegion;
        final AppCompatImageView imgPrjSelected;

        ViewHolderCustom(@NonNull View itemView) {
            super(itemView);
            this.txtPrjName = itemView.findViewById(R.id.txtPrjName);
            this.txtPrjDescription = itemView.findViewById(R.id.txtPrjDescription);
            this.imgPrjRegion = itemView.findViewById(R.id.imgPrjRegion);
            this.imgPrjSelected = itemView.findViewById(R.id.imgPrjSelected);
            // Set once per holder; bindItem only toggles its visibility.
            this.imgPrjSelected.setImageDrawable(iconSelected);
        }

        void bindItem(int position) {
            final ProjItem item = projItemList.get(position);
            this.txtPrjName.setText(item.getName());
            this.txtPrjDescription.setText(item.getDesc());
            // Reset first because holders are reused, so a recycled row cannot keep an old check
            // mark.
            this.imgPrjSelected.setVisibility(View.GONE);
            if (projActive != null && projActive.getEpsg() == item.getEpsg())
                this.imgPrjSelected.setVisibility(View.VISIBLE);
            // Icon by EPSG range: codes below -10000 use the shared custom icon, other negative
            // codes the vietnam drawable, and zero or positive codes the projection drawable. For
            // example, -10005 gets the custom icon and -1000 the vietnam one.
            if (item.getEpsg() < 0) {
                if (item.getEpsg() < -10000) this.imgPrjRegion.setImageDrawable(iconCustom);
                else this.imgPrjRegion.setImageResource(R.drawable.vietnam);
            }
            else {
                this.imgPrjRegion.setImageResource(R.drawable.projection);
            }

            itemView.setOnClickListener(v -> {
                // In search-sheet mode the sheet has a single option, and choosing it only hands
                // the item to the listener.
                if (isSearchSheet) {
                    new AsDialogCustom(context)
                            .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(true)
                            .addSheetItem("0", R.string.prj_selected_item, R.color.accent)
                            .setListener((sheetItem, which) -> {
                                if (projListener != null) projListener.onProjSelected(item);
                            }).show();
                } else {
                    // Outside search mode a tap does nothing until an active projection exists.
                    if (projActive == null) return;

                    AsDialogCustom dialog = new AsDialogCustom(context)
                            .setCancelText(R.string.btn_cancel, R.color.secondary_text)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(true);

                    // Set-default and delete are offered only for rows other than the active one,
                    // and delete only for codes below -10000, so the active projection cannot be
                    // deleted from this sheet.
                    if (projActive.getEpsg() != item.getEpsg()) {
                        dialog.addSheetItem("1", R.string.prj_set_to_default, R.color.green_500);
                        if (item.getEpsg() < -10000)
                            dialog.addSheetItem("2", R.string.prj_delete_item, R.color.material_orange_500);
                    }

                    dialog.addSheetItem("3", R.string.prj_more_detail, R.color.accent)
                            .setListener((sheetItem, which) -> {
                                switch (sheetItem.getId()) {
                                    case "1": // Set to default
                                        // Persists the item's JSON under the preference key, then
                                        // updates the static current projection and this adapter's
                                        // copy. It then redraws every row so the check mark moves.
                                        PreferencesManager.putString("KEY_PROJECTION_SET_DEFAULT", item.toString());
                                        GeoUtility.currentProjection = item;
                                        projActive = item;
                                        notifyDataSetChanged();
                                        break;

                                    case "2": // Delete custom projection
                                        try {
                                            // The file rewrite comes first. If it throws, break
                                            // leaves the row and the listener untouched.
                                            onDeleteCustomProj(item.getEpsg());
                                        } catch (IllegalStateException e) {
                                            Toasty.warning(context, context.getString(R.string.project_error_write_file_msg), Toast.LENGTH_LONG).show();
                                            break;
                                        }
                                        // Removes the item from the shared list using equals on
                                        // the instance, then refreshes the rows and notifies the
                                        // listener.
                                        projItemList.remove(item);
                                        notifyDataSetChanged();
                                        if (projListener != null) projListener.onProjDeleted(item);
                                        break;

                                    case "3": // More detail
                                        Intent intent = new Intent(context, Activity_Projection.class);
                                        // The detail screen receives the item as JSON text, which
                                        // holds only epsg, proj4, name, group and desc.
                                        intent.putExtra("KEY_PROJ_DETAIL", item.toString());
                                        context.startActivity(intent);
                                        break;
                                }
                            }).show();
                }
            });

            // Backgrounds alternate by bound position. Rows are re-bound on each
            // notifyDataSetChanged, so colours follow the new order after a deletion.
            if (position % 2 == 0)
                itemView.setBackgroundResource(R.drawable.ripple_item_1);
            else
                itemView.setBackgroundResource(R.drawable.ripple_item_2);
        }
    }

    /**
     * Returns the row of the first item whose EPSG matches the active projection. It returns 0
     * when nothing is active or no row matches, so a match at row 0 looks the same as no match.
     */
    public int getSelectedPosition() {
        if (projActive == null) return 0;
        for (int i = 0; i < projItemList.size(); ++i) {
            if (projItemList.get(i).getEpsg() == projActive.getEpsg())
                return i;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderCustom holder, int position) {
        holder.bindItem(position);
    }

    @NonNull
    @Override
    public ViewHolderCustom onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_proj, parent, false);
        ViewHolderCustom viewHolderCustom = new ViewHolderCustom(itemView);
        // The font is applied once per inflated row, not on each bind.
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(viewHolderCustom.itemView);
        return viewHolderCustom;
    }

    @Override
    public long getItemId(int position) {
        // IDs equal positions, so they shift when an item is removed.
        return position;
    }

    /**
     * Does not refresh rows; notifyDataSetChanged or setProjItemList must follow for the check
     * mark to move.
     */
    public void setProjActive(ProjItem projActive) {
        this.projActive = projActive;
    }

    /**
     * A null list is ignored and the current list is kept.
     */
    public void setProjItemList(ArrayList<ProjItem> projItemList) {
        if (projItemList != null) {
            this.projItemList = projItemList;
            this.notifyDataSetChanged();
        }
    }

    public void setProjListener(ProjListener projListener) {
        this.projListener = projListener;
    }

    public interface ProjListener {
        void onProjDeleted(ProjItem item);

        void onProjSelected(ProjItem item);
    }
}
