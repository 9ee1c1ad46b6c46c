/*
 * Displays project entries in a RecyclerView and supports text search without losing the full
 * list. projectItemList is always what the rows show. The first filterProject call copies it into
 * projectItemListOrgini, later filters search that copy, and clearFilter puts it back. Edits and
 * deletes are applied to both lists. bindItem picks the icon and selection mark from the project
 * id and currentProject, and row clicks go to the registered listener with the item and its
 * position.
 */
package com.vn.solnotro.vtools.Utility.Manager;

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

import org.json.JSONArray;

public class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.ViewHolderCustom> {
    private final Context context;
    /**
     * Built once in the constructor and shared by every bound row instead of being created on each
     * bind.
     */
    private final IconicsDrawable icProjectCheck, icProjectLock, icProjectSelected;
    private final GeoUtility global;
    /**
     * Optional; while null, row clicks do nothing.
     */
    private ProjectAdapterListener projectAdapterListener;
    /**
     * Matched by project id, not by reference, when bindItem places the selection mark.
     */
    private ProjectItem currentProject;
    /**
     * The shown list, read by getItemCount and bindItem; filterProject and clearFilter replace it
     * with a new list.
     */
    private ArrayList<ProjectItem> projectItemList;
    // Unfiltered list while a filter is active, null otherwise
    private ArrayList<ProjectItem> projectItemListOrgini;

    /**
     * The given list is stored, not copied, so addProject and delProject change the caller's list
     * until a filter or delAllProject swaps in a new one.
     */
    public ProjectAdapter(Context context, ArrayList<ProjectItem> projectItems) {
        this.context = context;
        this.projectItemList = projectItems;
        this.global = new GeoUtility();
        IcDrawableCustom icDrawableCustom = new IcDrawableCustom(context);
        icProjectCheck = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_database_check);
        icProjectLock = icDrawableCustom.IcActionBar(CommunityMaterial.Icon.cmd_database_lock, R.color.green_500);
        icProjectSelected = icDrawableCustom.IcActionBarBlue(CommunityMaterial.Icon.cmd_check);
    }


    /**
     * Appends to the end of the shown list and redraws every row.
     */
    public void addProject(ProjectItem item) {
        projectItemList.add(item);
        notifyDataSetChanged();
    }

    /**
     * Does nothing when no filter is active. The snapshot is set to null so that the next
     * filterProject takes a fresh copy.
     */
    public void clearFilter() {
        if (projectItemListOrgini != null) {
            projectItemList = new ArrayList<>(projectItemListOrgini);
            projectItemListOrgini.clear();
            projectItemListOrgini = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Swaps in a new empty shown list; any snapshot is left as it is.
     */
    public void delAllProject() {
        projectItemList.clear();
        projectItemList = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * ProjectItem does not override equals, so remove matches by reference: a different object
     * with the same content is not removed.
     */
    public void delProject(ProjectItem item) {
        projectItemList.remove(item);
        if (projectItemListOrgini != null) {
            projectItemListOrgini.remove(item);
        }
        notifyDataSetChanged();
    }

    /**
     * pos indexes the shown list, but the snapshot is searched by project id because positions
     * differ under a filter; e.g. if the filter shows snapshot entries 3 and 7, editProject(1, x)
     * sets shown index 1 and finds x's id at snapshot index 7.
     */
    public void editProject(int pos, ProjectItem newItem) {
        projectItemList.set(pos, newItem);
        if (projectItemListOrgini != null) {
            int posInOrgini = -1;
            for (int i = 0; i < projectItemListOrgini.size(); i++) {
                if (newItem.getProjectId() == projectItemListOrgini.get(i).getProjectId()) {
                    posInOrgini = i;
                    break;
                }
            }
            // If no snapshot entry has the id, only the shown list changes.
            if (posInOrgini >= 0) {
                projectItemListOrgini.set(posInOrgini, newItem);
            }

        }
        notifyDataSetChanged();
    }

    /**
     * The snapshot is taken only on the first call, so each new query searches the full list
     * rather than narrowing the previous result.
     */
    public void filterProject(String text) {
        if (projectItemListOrgini == null) {
            projectItemListOrgini = new ArrayList<>(projectItemList);
        }
        // The query and every field go through the same steps (removeDiacritics, all whitespace
        // removed, lowercased), so "My Proj" matches the name "myproject". An empty query keeps
        // every item because contains("") is true.
        text = global.removeDiacritics(text).replaceAll("\\s", "").toLowerCase().trim();
        ArrayList<ProjectItem> projectFilter = new ArrayList<>();
        for (ProjectItem item : projectItemListOrgini) {
            if (global.removeDiacritics(item.getProjectName()).replaceAll("\\s", "").toLowerCase().contains(text)) {
                projectFilter.add(item);
                // continue stops an item that matches several fields from being added more than
                // once.
                continue;
            }
            if (global.removeDiacritics(item.getProjectDescription()).replaceAll("\\s", "").toLowerCase().contains(text)) {
                projectFilter.add(item);
                continue;
            }
            if (global.removeDiacritics(item.getProjectCreated()).replaceAll("\\s", "").toLowerCase().contains(text)) {
                projectFilter.add(item);
            }
        }
        projectItemList = new ArrayList<>(projectFilter);
        notifyDataSetChanged();
    }

    public ProjectItem getCurrentProject() {
        return currentProject;
    }

    @Override
    public int getItemCount() {
        return projectItemList.size();
    }

    /**
     * Counts the full list even while a filter hides entries, unlike getItemCount.
     */
    public int getProjectCount() {
        if (projectItemListOrgini == null) {
            return projectItemList.size();
        } else {
            return projectItemListOrgini.size();
        }
    }

    /**
     * Reads the shown list, so under a filter only visible entries are returned; ids of zero or
     * below are left out.
     */
    public ArrayList<ProjectItem> getProjectList() {
        ArrayList<ProjectItem> projectList = new ArrayList<>();
        for (ProjectItem item : projectItemList) {
            if (item.getProjectId() > 0) {
                projectList.add(item);
            }
        }
        return projectList;
    }

    /**
     * Uses the full list (the snapshot while filtering), skips ids of zero or below, and
     * serializes each entry through ProjectItem.toJSON.
     */
    public JSONArray getProjects() {
        JSONArray projectA = new JSONArray();
        if (projectItemListOrgini == null) {
            for (ProjectItem item : projectItemList) {
                if (item.getProjectId() > 0) {
                    projectA.put(item.toJSON());
                }
            }
        } else {
            for (ProjectItem item : projectItemListOrgini) {
                if (item.getProjectId() > 0) {
                    projectA.put(item.toJSON());
                }
            }
        }
        return projectA;
    }

    /**
     * Only stores the value; rows redraw their mark on the next bind.
     */
    public void setCurrentProject(ProjectItem currentProject) {
        this.currentProject = currentProject;
    }

    public void setProjectAdapterListener(ProjectAdapterListener listener) {
        projectAdapterListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ProjectAdapter.ViewHolderCustom holder, int position) {
        holder.bindItem(position);
    }

    @NonNull
    @Override
    public ProjectAdapter.ViewHolderCustom onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.item_project, parent, false);
        ProjectAdapter.ViewHolderCustom holder = new ProjectAdapter.ViewHolderCustom(convertView);
        // Fonts are applied once per created view, not again on rebind.
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(holder.itemView);
        return holder;
    }

    public interface ProjectAdapterListener {
        void onProjectAdapterSelected(ProjectItem item, int pos);
    }

    class ViewHolderCustom extends RecyclerView.ViewHolder {
        final AppCompatTextView txtProjectName;
        final AppCompatTextView txtProjectCreated;
        final AppCompatTextView txtProjectDescription;
        final AppCompatImageView imgProject;
        final AppCompatImageView imgProjectSelected;

        ViewHolderCustom(@NonNull View itemView) {
            super(itemView);
            txtProjectName = itemView.findViewById(R.id.txtProjectName);
            txtProjectCreated = itemView.findViewById(R.id.txtProjectCreated);
            txtProjectDescription = itemView.findViewById(R.id.txtProjectDescription);
            imgProject = itemView.findViewById(R.id.imgProject);
            imgProjectSelected = itemView.findViewById(R.id.imgProjectSelected);
        }

        void bindItem(int position) {
            ProjectItem item = projectItemList.get(position);
            txtProjectName.setText(item.getProjectName());
            txtProjectCreated.setText(item.getProjectCreated());
            // A blank or whitespace-only description is shown as "...".
            if (item.getProjectDescription().trim().length() == 0) {
                txtProjectDescription.setText("...");
            } else {
                txtProjectDescription.setText(item.getProjectDescription());
            }
            // A positive id gets the check icon and shows the creation text. Zero or negative gets
            // the lock icon, and the creation text is GONE so it takes no space.
            if (item.getProjectId() > 0) {
                imgProject.setImageDrawable(icProjectCheck);
                txtProjectCreated.setVisibility(View.VISIBLE);
            } else {
                imgProject.setImageDrawable(icProjectLock);
                txtProjectCreated.setVisibility(View.GONE);
            }

            // Reset first because holders are recycled; without it, a mark from an earlier row
            // would stay visible.
            imgProjectSelected.setVisibility(View.INVISIBLE);
            if (currentProject != null) {
                if (item.getProjectId() == currentProject.getProjectId()) {
                    imgProjectSelected.setVisibility(View.VISIBLE);
                    imgProjectSelected.setImageDrawable(icProjectSelected);
                }
            } else {
                // With no current project, the entry with a negative id is shown as selected
                if (item.getProjectId() < 0) {
                    imgProjectSelected.setVisibility(View.VISIBLE);
                    imgProjectSelected.setImageDrawable(icProjectSelected);
                }
            }
            // The listener is read at click time, so one set after binding still gets clicks; the
            // position is the one captured at bind.
            itemView.setOnClickListener(view -> {
                if (projectAdapterListener != null) {
                    projectAdapterListener.onProjectAdapterSelected(item, position);
                }
            });
            // Rows alternate backgrounds: even positions use ripple_item_1 and odd positions use
            // ripple_item_2.
            if (position % 2 == 0) {
                itemView.setBackgroundResource(R.drawable.ripple_item_1);
            } else {
                itemView.setBackgroundResource(R.drawable.ripple_item_2);
            }
        }
    }
}
