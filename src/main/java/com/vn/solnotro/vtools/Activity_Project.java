/*
 * Lists, creates, edits, deletes and opens projects whose metadata is stored as a JSON array in
 * package.json under the project database directory. onCreate builds the views and creates that
 * file if it is missing, onResume starts a FileReadTask, and onFileReadFinished builds the
 * ProjectAdapter with a fixed default entry at the front; until then projectAdapter is null, and
 * several handlers check for that. Each change goes to the adapter first, and then the adapter's
 * whole project array is written back with a StorageWriteTask, while the read and write callbacks
 * show and dismiss one shared progress dialog. The chosen project is kept as JSON under the
 * preference key KEY_PROJECT_CURRENT and is updated or reset when that project is edited or
 * deleted.
 */
package com.vn.solnotro.vtools;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.shawnlin.preferencesmanager.PreferencesManager;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Utility.Custom.BadgerView;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.MsDialogCustom;
import com.vn.solnotro.vtools.Utility.Manager.ProjectAdapter;
import com.vn.solnotro.vtools.Utility.Manager.ProjectItem;
import com.vn.solnotro.vtools.Utility.dialogs.ClientSidCrypto;
import com.vn.solnotro.vtools.Utility.task.FileReadTask;
import com.vn.solnotro.vtools.Utility.task.StorageWriteTask;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click, menu-toggle, file-read, file-write, adapter-selection and
 * search-text listener, so every callback shares the fields below.
 */
public class Activity_Project extends AppCompatActivity implements View.OnClickListener, FloatingActionMenu.OnMenuToggleListener, FileReadTask.FileReadListener, StorageWriteTask.StorageWriteListener, ProjectAdapter.ProjectAdapterListener, TextWatcher {
    /**
     * Filled from ClientSidCrypto.getEdition() in onCreate; opening a project with a positive id
     * is blocked with the free-limit dialog when this equals -1.
     */
    private int statusCode;
    private View searchLayout;
    private View fabMenuBackground;

    private RecyclerView projectList;
    /**
     * Stays null until onFileReadFinished runs, so the save buttons, the search watcher and
     * hideSearch all guard against null.
     */
    private ProjectAdapter projectAdapter;

    private GeoUtility appUtils;
    private BadgerView projectBadge;
    private FloatingActionMenu fabProjectMenu;

    /**
     * Path of package.json under GeoUtility.projectDbDir; set in onCreate before onResume reads
     * it.
     */
    private String projectsFilePath;
    /**
     * Holds the one progress dialog currently shown for a read or write, so the matching finish
     * callback can dismiss it.
     */
    private DialogProgressView progressDialog;

    private Storage storage;

    private AppCompatEditText searchBox;
    private IcDrawableCustom iconDrawables;
    /**
     * Built once in onCreate and reused on every tap of the create button; its show listener
     * empties the fields each time.
     */
    private BottomSheetDialog createProjectDialog;
    /**
     * Rebuilt on each showProjectDetail call, so this always refers to the dialog for the last
     * project opened.
     */
    private BottomSheetDialog projectDetailDialog;

    /**
     * Leaves search mode: hides the keyboard, brings back the FAB menu and empties the box.
     * Setting the text to "" triggers afterTextChanged, and the explicit clearFilter below covers
     * the case where the adapter is present but the text was already empty.
     */
    private void hideSearch() {
        appUtils.getKeyboardUtil().hide(this);
        fabProjectMenu.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.INVISIBLE);

        searchBox.setText("");
        searchBox.clearFocus();

        if (projectAdapter != null) projectAdapter.clearFilter();
    }

    @SuppressLint("SetTextI18n")
    private void setupCreateDialog() {
        @SuppressLint("InflateParams")
        View vListDlg = View.inflate(this, R.layout.bs_create_project, null);
        appUtils.getFontsUtil().applyTypefaceRobotoCondensedRegular(vListDlg);
        appUtils.getFontsUtil().applyTypefaceRobotoCondensedBold(vListDlg.findViewById(R.id.txtTitleLabel));

        final MaterialEditText txtProjectName = vListDlg.findViewById(R.id.txtProjectName);
        txtProjectName.setAccentTypeface(appUtils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));

        final MaterialEditText txtProjectDesc = vListDlg.findViewById(R.id.txtProjectDescription);
        txtProjectDesc.setAccentTypeface(appUtils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));

        final AppCompatImageView imgIconTitle = vListDlg.findViewById(R.id.imgTitleIcon);
        imgIconTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_database_plus));

        final AppCompatImageView imgClose = vListDlg.findViewById(R.id.imgTitleClose);
        imgClose.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
        imgClose.setOnClickListener(v -> createProjectDialog.dismiss());

        final AppCompatImageView imgDone = vListDlg.findViewById(R.id.imgTitleSave);
        imgDone.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
        // Save builds a new ProjectItem whose id is the current time in milliseconds and whose
        // created text is the formatted same moment; that id later names the project's folder
        // under projectDbDir.
        imgDone.setOnClickListener(v -> {
            // The adapter only exists after the file read, so saving before that shows the
            // write-error toast instead of losing the item silently.
            if (projectAdapter == null) {
                Toasty.error(this, getString(R.string.project_error_write_file_msg), Toast.LENGTH_LONG).show();
                return;
            }

            if (txtProjectName.getText() != null && txtProjectDesc.getText() != null) {
                String sProjectName = txtProjectName.getText().toString().trim();
                String sProjectDesc = txtProjectDesc.getText().toString().trim();
                // Names must be 1 to 50 characters after trimming: "  Site A  " becomes "Site A"
                // (6) and is saved, while an empty or 51-character name does nothing and the sheet
                // stays open.
                if (sProjectName.length() > 0 && sProjectName.length() <= 50) {
                    Date dCurrentDate = new Date();
                    ProjectItem itemProject = new ProjectItem(dCurrentDate.getTime(), sProjectName, sProjectDesc, appUtils.getDateTimeFormat().format(dCurrentDate));
                    projectAdapter.addProject(itemProject);

                    // The whole project array is serialized and written, not just the new item, so
                    // the file always mirrors the adapter.
                    new StorageWriteTask(storage, projectAdapter.getProjects().toString(), projectsFilePath, Activity_Project.this).execute();
                    projectBadge.setText(String.valueOf(projectAdapter.getProjectCount()));
                    // The new project is appended, so scrolling to the last position brings it
                    // into view.
                    projectList.scrollToPosition(projectAdapter.getItemCount() - 1);

                    createProjectDialog.dismiss();
                }
            }
        });

        createProjectDialog = new BottomSheetDialog(this);
        createProjectDialog.setContentView(vListDlg);
        // Taps outside the sheet do not dismiss it, so half-typed input is kept until the close
        // icon or save is used.
        createProjectDialog.setCanceledOnTouchOutside(false);
        // Clears both fields on every show because the same views are reused across openings.
        createProjectDialog.setOnShowListener(dialog -> {
            txtProjectName.requestFocus();
            txtProjectName.setText("");
            txtProjectDesc.setText("");
        });
        // Called after setContentView, when the inflated view has been attached and its parent
        // exists.
        appUtils.expandBottomSheet(vListDlg.getParent());
    }

    @SuppressLint("SetTextI18n")
    private void showProjectDetail(final int index, final ProjectItem item) {
        @SuppressLint("InflateParams")
        View vListDlg = View.inflate(this, R.layout.bs_detail_project, null);
        appUtils.getFontsUtil().applyTypefaceRobotoCondensedRegular(vListDlg);
        appUtils.getFontsUtil().applyTypefaceRobotoCondensedBold(vListDlg.findViewById(R.id.txtTitleLabel));

        final AppCompatImageView imgIconTitle = vListDlg.findViewById(R.id.imgTitleIcon);
        final AppCompatImageView imgClose = vListDlg.findViewById(R.id.imgTitleClose);
        final AppCompatImageView imgDone = vListDlg.findViewById(R.id.imgTitleSave);

        final TextView projectWorkspace = vListDlg.findViewById(R.id.txtProjectWorkspace);
        final MaterialEditText txtProjectName = vListDlg.findViewById(R.id.txtProjectName);
        final MaterialEditText txtProjectDesc = vListDlg.findViewById(R.id.txtProjectDescription);
        final MaterialEditText txtProjectCreated = vListDlg.findViewById(R.id.txtProjectCreated);

        AppCompatTextView lblProjectTitle = vListDlg.findViewById(R.id.txtTitleLabel);
        lblProjectTitle.setText(item.getProjectName());

        MaterialEditText txtProjectId = vListDlg.findViewById(R.id.txtProjectId);
        txtProjectId.setAccentTypeface(appUtils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        txtProjectId.setText(String.valueOf(item.getProjectId()));
        txtProjectId.setEnabled(false);

        txtProjectCreated.setAccentTypeface(appUtils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        txtProjectCreated.setText(item.getProjectCreated());
        txtProjectCreated.setEnabled(false);

        txtProjectName.setAccentTypeface(appUtils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        txtProjectName.setText(item.getProjectName());

        txtProjectDesc.setAccentTypeface(appUtils.getFontsUtil().getTypefaceRobotoCondensedRegular(this));
        txtProjectDesc.setText(item.getProjectDescription());

        imgClose.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_close));
        imgClose.setOnClickListener(v -> projectDetailDialog.dismiss());

        imgDone.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_check));
        // Saving mutates the passed item in place and hands it back to the adapter at the same
        // index, then persists the whole array.
        imgDone.setOnClickListener(v -> {
            if (projectAdapter == null) {
                Toasty.error(this, getString(R.string.project_error_write_file_msg), Toast.LENGTH_LONG).show();
                return;
            }

            if (txtProjectName.getText() != null && txtProjectDesc.getText() != null) {
                String sProjectName = txtProjectName.getText().toString().trim();
                String sProjectDesc = txtProjectDesc.getText().toString().trim();
                if (sProjectName.length() > 0 && sProjectName.length() <= 50) {
                    item.setProjectName(sProjectName);
                    item.setProjectDescription(sProjectDesc);
                    projectAdapter.editProject(index, item);

                    // If the edited project is the current one, its stored JSON is replaced so the
                    // preference copy carries the new name and description.
                    if (projectAdapter.getCurrentProject() != null && projectAdapter.getCurrentProject().getProjectId() == item.getProjectId())
                        PreferencesManager.putString("KEY_PROJECT_CURRENT", item.toString());

                    new StorageWriteTask(storage, projectAdapter.getProjects().toString(), projectsFilePath, Activity_Project.this).execute();
                    projectDetailDialog.dismiss();
                }
            }
        });

        // A positive id marks a user project with its own folder projectDbDir/<id>; the built-in
        // default entry uses -1 and is shown locked, with no save icon and with the default
        // database path as its workspace.
        if (item.getProjectId() > 0) {
            txtProjectName.setEnabled(true);
            txtProjectDesc.setEnabled(true);

            txtProjectCreated.setVisibility(View.VISIBLE);
            imgDone.setVisibility(View.VISIBLE);

            projectWorkspace.setText(appUtils.maskStoragePath(GeoUtility.projectDbDir + File.separator + item.getProjectId()));

            imgIconTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_database_edit));
        } else {
            txtProjectName.setEnabled(false);
            txtProjectDesc.setEnabled(false);

            txtProjectCreated.setVisibility(View.GONE);
            imgDone.setVisibility(View.GONE);

            projectWorkspace.setText(appUtils.maskStoragePath(GeoUtility.defaultDbDir + File.separator + "Database"));

            imgIconTitle.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_database_lock));
        }

        projectDetailDialog = new BottomSheetDialog(this);
        projectDetailDialog.setContentView(vListDlg);
        projectDetailDialog.setCanceledOnTouchOutside(true);
        // An empty show listener; unlike the create sheet, nothing needs resetting because the
        // views are new each time.
        projectDetailDialog.setOnShowListener(dialog -> { });
        appUtils.expandBottomSheet(vListDlg.getParent());

        projectDetailDialog.show();
    }

    /**
     * Enters search mode by swapping the FAB menu for the search bar and opening the keyboard on
     * the box.
     */
    private void showSearch() {
        fabProjectMenu.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);

        searchBox.requestFocus();
        appUtils.getKeyboardUtil().show(this, searchBox);
    }

    /**
     * Safe to call when no dialog was ever shown, since it checks for null.
     */
    private void onDismissWaitDialogTaskFinished() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    private void onShowWaitDialogTaskStarted() {
        // Dismiss the previous dialog instance if it exists
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = new DialogProgressView(this);
        progressDialog.setTitleText(getString(R.string.dialog_loading));
        progressDialog.show();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (projectAdapter == null) return;

        runOnUiThread(() -> {
            // Empty text removes the filter; anything else is trimmed first, so "  " is not empty
            // here and reaches filterProject as "".
            if (TextUtils.isEmpty(editable.toString()))
                projectAdapter.clearFilter();
            else
                projectAdapter.filterProject(editable.toString().trim());
        });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void onBackPressed() {
        if (fabProjectMenu.isOpened())
            fabProjectMenu.close(true);
        else if (searchLayout.getVisibility() == View.VISIBLE)
            hideSearch();
        else
            new MsDialogCustom().MsBuilder(this, R.string.confirm_title, R.string.exit_msg, R.color.alert_primary)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveText(R.string.btn_accept)
                    .onPositive(msMinimalDialog -> {
                        msMinimalDialog.dismiss();
                        finish();
                        return null;
                    })
                    .show();
    }

    @Override
    public void onClick(View view) {
        // Any click closes the FAB menu first, so choosing a menu button also collapses the menu.
        if (fabProjectMenu.isOpened()) fabProjectMenu.close(true);

        switch (view.getId()) {
            case R.id.imgSearchClear:
                // The clear icon acts as close when the box is already empty; otherwise it only
                // empties the text and keeps the keyboard up for a new query.
                if (searchBox == null || searchBox.getText() == null || searchBox.getText().length() <= 0)
                    hideSearch();
                else {
                    searchBox.setText("");
                    searchBox.requestFocus();

                    appUtils.getKeyboardUtil().show(this, searchBox);
                }
                break;

            case R.id.imgSearchClose:
                hideSearch();
                break;

            case R.id.imgOptions:
                AsDialogCustom statusDialog = new AsDialogCustom(Activity_Project.this);
                statusDialog.setCancelText(R.string.btn_cancel, R.color.secondary_text);
                statusDialog.setCancelable(true);
                statusDialog.setCanceledOnTouchOutside(true);
                // The options sheet has a single entry, delete all projects.
                statusDialog.addSheetItem("0", R.string.project_delete_all, R.color.material_red_500);
                statusDialog.setListener((item, position) -> {
                    @SuppressLint("InflateParams")
                    View vConfirm = View.inflate(Activity_Project.this, R.layout.item_dialog_confirm, null);
                    final AppCompatCheckBox chbConfirm = vConfirm.findViewById(R.id.chbConfirm);
                    chbConfirm.setText(R.string.project_delete_all);

                    appUtils.getFontsUtil().applyTypefaceRobotoCondensedRegular(vConfirm);
                    new MsDialogCustom().MsBuilder(Activity_Project.this, R.string.confirm_title, R.string.project_delete_all_confirm_msg, R.color.alert_warning, true, false, vConfirm)
                        .setNegativeText(R.string.btn_cancel)
                        .onNegative(msMinimalDialog -> {
                            msMinimalDialog.dismiss();
                            return null;
                        })
                        .setPositiveText(R.string.btn_accept)
                        .onPositive(msMinimalDialog -> {
                            // Accept does nothing until the checkbox in the confirm view is
                            // ticked, which keeps the dialog open.
                            if (chbConfirm.isChecked()) {
                                msMinimalDialog.dismiss();
                                // Resets the current project to the empty JSON object "{}" so no
                                // deleted project stays selected.
                                if (projectAdapter.getCurrentProject() != null) {
                                    projectAdapter.setCurrentProject(null);
                                    PreferencesManager.putString("KEY_PROJECT_CURRENT", "{}");
                                }

                                // Directory removal runs on a background thread. Resetting the
                                // adapter and writing the file below do not wait for it.
                                // The filter is cleared first, so the folders of hidden projects go too.
                                hideSearch();
                                // The list captured here is what the background thread walks to
                                // build each folder path projectDbDir/<id>.
                                final ArrayList<ProjectItem> projectItems = projectAdapter.getProjectList();
                                new Thread(() -> {
                                    for (ProjectItem projectItem : projectItems)
                                        storage.deleteDirectory(GeoUtility.projectDbDir + File.separator + projectItem.getProjectId());
                                }).start();

                                projectAdapter.delAllProject();
                                // The default entry with id -1 is put back, so the list is never
                                // empty after a delete-all.
                                projectAdapter.addProject(new ProjectItem(-1L, getString(R.string.project_default), getString(R.string.project_default_desc), "..."));
                                projectBadge.setText(String.valueOf(projectAdapter.getItemCount()));

                                // Persists the list that now holds only the default entry.
                                new StorageWriteTask(storage, projectAdapter.getProjects().toString(), projectsFilePath, this).execute();
                            }
                            return null;
                        })
                        .show();
                });
                statusDialog.show();
                break;

            case R.id.fabCreateProject:
                // The sheet was built in onCreate; its show listener clears the fields and focuses
                // the name box.
                createProjectDialog.show();
                break;

            case R.id.fabSearchProject:
                showSearch();
                break;

            default: break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project);
        // Read once here and used by the open action in onProjectAdapterSelected.
        statusCode = ClientSidCrypto.getEdition();
        appUtils = new GeoUtility();
        appUtils.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));

        storage = new Storage(getApplicationContext());
        iconDrawables = new IcDrawableCustom(this);
        AppCompatImageView imgIcon = findViewById(R.id.imgTitleIcon);
        imgIcon.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_database_settings));

        final AppCompatImageView imgOptions = findViewById(R.id.imgOptions);
        imgOptions.setOnClickListener(this);
        imgOptions.setImageDrawable(iconDrawables.IcActionBarWhite(CommunityMaterial.Icon.cmd_dots_vertical));
        TooltipCompat.setTooltipText(imgOptions, getString(R.string.tooltip_more_options));

        final FloatingActionButton fabCreateProject = findViewById(R.id.fabCreateProject);
        fabCreateProject.setOnClickListener(this);
        fabCreateProject.setImageDrawable(iconDrawables.IcSizeDpBlue(CommunityMaterial.Icon3.cmd_plus, 18));

        final FloatingActionButton fabSearchProject = findViewById(R.id.fabSearchProject);
        fabSearchProject.setOnClickListener(this);
        fabSearchProject.setImageDrawable(iconDrawables.IcSizeDp(MaterialDesignIconic.Icon.gmi_search, R.color.green_500, 20));

        fabProjectMenu = findViewById(R.id.fabProjectMenus);
        fabProjectMenu.setOnMenuToggleListener(this);
        fabProjectMenu.getMenuIconView().setImageDrawable(iconDrawables.IcSizeDpWhite(CommunityMaterial.Icon3.cmd_plus, 12));

        fabMenuBackground = findViewById(R.id.fabProjectMenusBackground);
        // The translucent background behind the open FAB menu closes the menu when tapped.
        fabMenuBackground.setOnClickListener(view -> {
            if (fabProjectMenu != null && fabProjectMenu.isOpened()) fabProjectMenu.close(true);
        });

        searchLayout = findViewById(R.id.viewSearchLayout);
        // INVISIBLE rather than GONE keeps the search bar's space in the layout while hidden.
        searchLayout.setVisibility(View.INVISIBLE);

        searchBox = searchLayout.findViewById(R.id.txtSearchBox);
        searchBox.addTextChangedListener(Activity_Project.this);
        // Marks the keyboard search action as handled; filtering already happens as the text
        // changes.
        searchBox.setOnEditorActionListener((textView, actionId, keyEvent) ->
            actionId == EditorInfo.IME_ACTION_SEARCH
        );

        AppCompatImageView imgSearchClose = searchLayout.findViewById(R.id.imgSearchClose);
        imgSearchClose.setImageDrawable(iconDrawables.IcActionBarBlue(GoogleMaterial.Icon.gmd_arrow_back));
        imgSearchClose.setOnClickListener(Activity_Project.this);

        AppCompatImageView imgSearchClear = searchLayout.findViewById(R.id.imgSearchClear);
        imgSearchClear.setImageDrawable(iconDrawables.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.secondary_text));
        imgSearchClear.setOnClickListener(Activity_Project.this);
        appUtils.getFontsUtil().applyTypefaceRobotoCondensedBold(fabProjectMenu);

        // Must run after iconDrawables and appUtils are set, since the sheet uses both.
        setupCreateDialog();

        projectBadge = new BadgerView(this, imgOptions);
        projectBadge.setBadgePosition(1);
        projectBadge.setBadgeBackgroundColor(getColor(R.color.material_red_500));
        // Shows 0 until onFileReadFinished sets the real count.
        projectBadge.setText("0");
        projectBadge.setTypeface(appUtils.getFontsUtil().getTypefaceRobotoCondensedBold(this));
        projectBadge.show(true);

        projectsFilePath = GeoUtility.projectDbDir + File.separator + "package.json";
        // Creates an empty JSON array "[]" when the file is missing, so the first read parses to
        // no projects; a failed create shows the read-error toast.
        if (!storage.isFileExist(projectsFilePath)) {
            if (!storage.createFile(projectsFilePath, "[]"))
                Toasty.error(this, getString(R.string.project_error_read_file_msg), Toast.LENGTH_LONG).show();
        }

        projectList = findViewById(R.id.lvProjects);
        projectList.setLayoutManager(new LinearLayoutManager(this));
        appUtils.setupRecyclerScroll(projectList, true, findViewById(R.id.fastScroller));
    }

    @Override
    public void onFileReadError() {
        onDismissWaitDialogTaskFinished();
        Toasty.error(this, getString(R.string.project_error_read_file_msg), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFileReadFinished(String fileContent) {
        onDismissWaitDialogTaskFinished();

        final ArrayList<ProjectItem> items = new ArrayList<>();
        items.add(new ProjectItem(-1L, getString(R.string.project_default), getString(R.string.project_default_desc), "..."));

        try {
            JSONArray jsonArray = new JSONArray(fileContent);
            // Each entry is parsed on its own, so one malformed object is skipped and the rest
            // still load; if the text is not a JSON array at all, only the default entry remains.
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    items.add(new ProjectItem(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        projectAdapter = new ProjectAdapter(this, items);
        projectAdapter.setProjectAdapterListener(this);

        try {
            // Restores the current project from preferences; when none was saved, the default "{}"
            // is parsed.
            projectAdapter.setCurrentProject(new ProjectItem(new JSONObject(PreferencesManager.getString("KEY_PROJECT_CURRENT", "{}"))));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        projectList.setAdapter(projectAdapter);
        // The badge shows getProjectCount, while the list also holds the default entry.
        projectBadge.setText(String.valueOf(projectAdapter.getProjectCount()));
    }

    @Override
    public void onFileReadStarted() {
        onShowWaitDialogTaskStarted();
    }

    @Override
    public void onFileWriteError() {
        Toasty.error(this, getString(R.string.project_error_write_file_msg), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFileWriteFinished(String writeContent) {
        onDismissWaitDialogTaskFinished();
    }

    @Override
    public void onFileWriteStarted() {
        onShowWaitDialogTaskStarted();
    }

    @Override
    public void onMenuToggle(boolean buttonIsOpened) {
        if (buttonIsOpened)
            fabMenuBackground.setVisibility(View.VISIBLE);
        else
            fabMenuBackground.setVisibility(View.GONE);
    }

    @Override
    public void onProjectAdapterSelected(ProjectItem projectItem, int index) {
        AsDialogCustom asDialogCustom = new AsDialogCustom(Activity_Project.this);
        asDialogCustom.setCancelText(R.string.btn_cancel, R.color.secondary_text);
        asDialogCustom.setCancelable(true);
        asDialogCustom.setCanceledOnTouchOutside(true);
        asDialogCustom.addSheetItem("1", R.string.project_open, R.color.green_500);
        asDialogCustom.addSheetItem("2", R.string.project_detail, R.color.accent);
        // Delete is offered only for ids above 0, so the default entry cannot be removed.
        if (projectItem.getProjectId() > 0) asDialogCustom.addSheetItem("3", R.string.project_delete, R.color.material_red_500);
        asDialogCustom.setListener((item, position) -> {
            switch (item.getId()) {
                case "1":
                    // Opening a user project is blocked when statusCode is -1, but the default
                    // entry with id -1 can still be opened.
                    if (projectItem.getProjectId() > 0 && statusCode == -1) {
                        GeoUtility.showFreeLimitDialog(Activity_Project.this);
                        projectList.scrollToPosition(0);
                        return;
                    }

                    // The chosen project is saved as JSON before Activity_Splash starts, and this
                    // screen finishes so back does not return to it.
                    PreferencesManager.putString("KEY_PROJECT_CURRENT", projectItem.toString());
                    startActivity(new Intent(Activity_Project.this, Activity_Splash.class));
                    finish();

                    break;
                case "2":
                    showProjectDetail(index, projectItem);
                    break;
                case "3":
                    @SuppressLint("InflateParams")
                    View vConfirm = View.inflate(Activity_Project.this, R.layout.item_dialog_confirm, null);
                    final AppCompatCheckBox chbConfirm = vConfirm.findViewById(R.id.chbConfirm);
                    chbConfirm.setText(R.string.project_delete);

                    appUtils.getFontsUtil().applyTypefaceRobotoCondensedRegular(vConfirm);
                    new MsDialogCustom().MsBuilder(Activity_Project.this, getString(R.string.confirm_title), getString(R.string.project_delete_confirm_msg, projectItem.getProjectName().toUpperCase()), R.color.alert_warning, true, false, vConfirm)
                        .setNegativeText(R.string.btn_cancel)
                        .onNegative(msMinimalDialog -> {
                            msMinimalDialog.dismiss();
                            return null;
                        })
                        .setPositiveText(R.string.btn_accept)
                        .onPositive(msMinimalDialog -> {
                            // As with delete-all, accept only acts once the checkbox is ticked.
                            if (chbConfirm.isChecked()) {
                                msMinimalDialog.dismiss();
                                // Clears the stored current project only when it is the one being
                                // deleted, matched by id.
                                if (projectAdapter.getCurrentProject() != null && projectAdapter.getCurrentProject().getProjectId() == projectItem.getProjectId()) {
                                    projectAdapter.setCurrentProject(null);
                                    PreferencesManager.putString("KEY_PROJECT_CURRENT", "{}");
                                }

                                projectAdapter.delProject(projectItem);
                                // Unlike delete-all, the folder is removed here on the calling
                                // thread before the file write starts.
                                storage.deleteDirectory(GeoUtility.projectDbDir + File.separator + projectItem.getProjectId());
                                projectBadge.setText(String.valueOf(projectAdapter.getProjectCount()));

                                new StorageWriteTask(storage, projectAdapter.getProjects().toString(), projectsFilePath, Activity_Project.this).execute();
                            }
                            return null;
                        })
                        .show();
                    break;
            }
        });
        asDialogCustom.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (storage.isFileExist(projectsFilePath)) {
            if (projectAdapter == null)
                new FileReadTask(storage, projectsFilePath, this).execute();
            else if (projectAdapter.getItemCount() == 0)
                new FileReadTask(storage, projectsFilePath, this).execute();
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
}
