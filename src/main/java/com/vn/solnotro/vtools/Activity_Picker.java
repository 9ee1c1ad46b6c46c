/*
 * Lets a user choose one or more files whose names match the requested extensions, then returns
 * their absolute paths to the caller. Launch extras choose single or multiple choice and the
 * extension filter. onCreate builds the UI and starts a background FileScanTask, whose
 * onFileScanFinished callback sorts the results and hands them to the inner FileAdapter. The full
 * scan result is kept so that search text can filter it and an empty query can restore it.
 * Selection flags live on FileItem objects shared by both lists, and both the done buttons and the
 * manual chooser return paths in an intent extra, with REQUEST_CODE_OUTPUT as the result code.
 */
package com.vn.solnotro.vtools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FileChooser;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.Utility.Custom.Scroller.RecyclerFastScroller;
import com.vn.solnotro.vtools.Utility.GeoUtility;
import com.vn.solnotro.vtools.Utility.Items.FileItem;
import com.vn.solnotro.vtools.Utility.Kotlin.AsDialogCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.AtNotifyCustom;
import com.vn.solnotro.vtools.Utility.Kotlin.IcDrawableCustom;
import com.vn.solnotro.vtools.Utility.task.FileScanTask;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import net.cachapa.expandablelayout.ExpandableLayout;

public class Activity_Picker extends AppCompatActivity implements View.OnClickListener, TextWatcher, FileScanTask.FileScanListener {
    /**
     * Passed to setResult as the result code, not as a request code, so callers must compare the
     * returned resultCode against this value rather than against RESULT_OK.
     */
    public static final int REQUEST_CODE_OUTPUT = 1208;
    /**
     * Result extra holding an ArrayList of absolute file paths, non-empty whenever a result is
     * set.
     */
    public static final String REQUEST_KEY_FILES_OUTPUT = "REQUEST_KEY_FILES_OUTPUT";
    public static final String REQUEST_KEY_SINGLE_CHOICE = "REQUEST_KEY_SINGLE_CHOICE";
    /**
     * Launch extra with the extensions to show, without dots and separated by "|", for example
     * "shp" or "tab|mif"; it is used as a regex alternation and for the subtitle.
     */
    public static final String REQUEST_KEY_FILE_EXTENSION = "REQUEST_KEY_FILE_EXTENSION";

    private boolean isSingleChoice;
    /**
     * False means newest first by last-modified time; true means name order, ignoring case. The
     * sort is applied in onFileScanFinished, so a change only shows after a rescan.
     */
    private boolean isSortByName;

    private View toolbarTop;
    private ExpandableLayout expandSearchLayout;

    private GeoUtility global;
    private IconicsDrawable icWarning;
    /**
     * Pattern given to FileScanTask to match file names; it is built once in onCreate from the
     * extension extra.
     */
    private String regexExtension;

    private FileAdapter fileAdapterRecycler;

    /**
     * Full sorted scan result, kept apart from the adapter's list so that an empty search can
     * restore it; it is null until the first scan finishes.
     */
    private ArrayList<FileItem> fileItemsOrgini;

    private AppCompatEditText txtSearchBox;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);

        global = new GeoUtility();
        global.getFontsUtil().applyTypefaceRobotoCondensedRegular(findViewById(R.id.rootView));

        //Init Drawable Resource
        IcDrawableCustom drawableCustom = new IcDrawableCustom(this);
        icWarning = drawableCustom.IcSizeDpWhite(GoogleMaterial.Icon.gmd_warning, 48);

        AppCompatImageView imgViewBack = findViewById(R.id.imgBack);
        imgViewBack.setOnClickListener(this);
        imgViewBack.setImageDrawable(drawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_arrow_back));
        TooltipCompat.setTooltipText(imgViewBack, getString(R.string.tooltip_back));

        AppCompatImageView imgViewSearch = findViewById(R.id.imgSearch);
        imgViewSearch.setImageDrawable(drawableCustom.IcActionBarWhite(CommunityMaterial.Icon3.cmd_magnify));
        imgViewSearch.setOnClickListener(this);
        TooltipCompat.setTooltipText(imgViewSearch, getString(R.string.tooltip_search));

        AppCompatImageView imgViewFilter = findViewById(R.id.imgFilter);
        imgViewFilter.setImageDrawable(drawableCustom.IcActionBarWhite(CommunityMaterial.Icon2.cmd_filter_variant));
        imgViewFilter.setOnClickListener(this);
        TooltipCompat.setTooltipText(imgViewFilter, getString(R.string.tooltip_more_options));

        AppCompatImageView imgViewDone = findViewById(R.id.imgDone);
        imgViewDone.setImageDrawable(drawableCustom.IcActionBarWhite(GoogleMaterial.Icon.gmd_done));
        imgViewDone.setOnClickListener(v -> onDone());
        TooltipCompat.setTooltipText(imgViewDone, getString(R.string.tooltip_accept));

        toolbarTop = findViewById(R.id.toolbarTop);
        expandSearchLayout = findViewById(R.id.expandSearchLayout);
        // Collapsed before the expansion listener below is attached, so this call does not run the
        // listener, which reads txtSearchBox before that field is assigned.
        expandSearchLayout.collapse();
        expandSearchLayout.setOnExpansionUpdateListener((expansionFraction, state) -> {
            // While collapsing, the keyboard is hidden and the text is cleared; the clear triggers
            // afterTextChanged, which puts the full list back.
            if (state == ExpandableLayout.State.COLLAPSING) {
                global.getKeyboardUtil().hide(this);
                txtSearchBox.setText("");
                txtSearchBox.clearFocus();
            } else if (state == ExpandableLayout.State.COLLAPSED) {
                toolbarTop.setVisibility(View.VISIBLE);
            } else if (state == ExpandableLayout.State.EXPANDED) {
                toolbarTop.setVisibility(View.GONE);
                // Focus and keyboard are posted so they run after the expanded field is laid out.
                txtSearchBox.post(() -> {
                    txtSearchBox.requestFocus();
                    global.getKeyboardUtil().show(this, txtSearchBox);
                });
            }
        });

        txtSearchBox = findViewById(R.id.txtSearchBox);
        txtSearchBox.addTextChangedListener(this);
        // Consumes the search key so the editor does no default action; filtering already happens
        // on every text change.
        txtSearchBox.setOnEditorActionListener((v, actionId, event) -> actionId == EditorInfo.IME_ACTION_SEARCH);

        AppCompatImageView imgViewCancel = findViewById(R.id.imgSearchClear);
        imgViewCancel.setImageDrawable(drawableCustom.IcActionBar(GoogleMaterial.Icon.gmd_close, R.color.divider));
        imgViewCancel.setOnClickListener(v -> {
            // The first tap only clears non-empty text and keeps the keyboard open; a tap on an
            // empty box closes the search bar.
            if (txtSearchBox != null && txtSearchBox.getText() != null && txtSearchBox.getText().length() > 0) {
                txtSearchBox.setText("");
                txtSearchBox.requestFocus();
                global.getKeyboardUtil().show(this, txtSearchBox);
                return;
            }
            expandSearchLayout.collapse(true);
        });

        AppCompatImageView imgViewClose = findViewById(R.id.imgSearchClose);
        imgViewClose.setImageDrawable(drawableCustom.IcActionBarBlue(GoogleMaterial.Icon.gmd_arrow_back));
        imgViewClose.setOnClickListener(v -> expandSearchLayout.collapse(true));

        AppCompatImageView imgViewDoneSearch = findViewById(R.id.imgSearchDone);
        imgViewDoneSearch.setImageDrawable(drawableCustom.IcActionBarBlue(GoogleMaterial.Icon.gmd_done));
        imgViewDoneSearch.setOnClickListener(v -> onDone());

        AppCompatButton btnManual = findViewById(R.id.btnManualBrowser);
        btnManual.setOnClickListener(this);
        global.getFontsUtil().applyTypefaceRobotoCondensedBold(btnManual);

        //Update variables default
        this.isSortByName = false;
        this.isSingleChoice = false;
        if (getIntent() != null && getIntent().getExtras() != null) {
            this.isSingleChoice = getIntent().getExtras().getBoolean(REQUEST_KEY_SINGLE_CHOICE, false);
            // Builds the subtitle from the extension extra, defaulting to "*". For "TAB|MIF" it
            // becomes "(*.tab|mif)", and the replace below turns it into "(*.tab *.mif)".
            String extension = "(*." + getIntent().getExtras().getString(REQUEST_KEY_FILE_EXTENSION, "*").toLowerCase() + ")";
            AppCompatTextView txtSubtitle = findViewById(R.id.txtSubtitle);
            txtSubtitle.setText(extension.replace("|", " *."));

            String dataFill = getIntent().getExtras().getString(REQUEST_KEY_FILE_EXTENSION, "");
            if (TextUtils.isEmpty(dataFill)) {
                // With no extension given, this pattern matches any name, since both ".*" and
                // "\\.*" can match empty text.
                regexExtension = ".*\\.*$";
            } else {
                // Case-insensitive match on the final extension. For "tab|mif" the pattern is
                // "(?i).*\\.(tab|mif)$", which accepts "a.TAB" but not "a.tab.bak".
                regexExtension = "(?i).*\\.(" + dataFill + ")$";
            }
        } else {
            regexExtension = ".*\\.*$";
        }

        //Init RecyclerView
        this.fileAdapterRecycler = new FileAdapter(this, new ArrayList<>());
        RecyclerView recyclerView = findViewById(R.id.lvFilesRecyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(fileAdapterRecycler);

        //Add Scroll Callback
        RecyclerFastScroller fastScroller = findViewById(R.id.fastScroller);
        global.setupRecyclerScroll(recyclerView, true, fastScroller);

        //Start Scan Files
        FileScanTask fileScanTask = new FileScanTask(new Storage(getApplicationContext()), regexExtension, this);
        fileScanTask.showProgress(this);
        // Runs on the shared thread pool; the result arrives through onFileScanFinished, which
        // this activity implements as the scan listener.
        fileScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles any OK result that carries data, which here comes from the manual FileChooser
        // started with request code 1010. Each returned URI path is kept only if it names an
        // existing regular file.
        if (resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> result = new ArrayList<>();
            if (isSingleChoice) {
                Uri uri = data.getData();
                if (uri != null && uri.getPath() != null) {
                    File fileChooser = new File(uri.getPath());
                    if (fileChooser.exists() && !fileChooser.isDirectory()) {
                        result.add(fileChooser.getAbsolutePath());
                    }
                } else {
                    Toasty.error(this, getString(R.string.picker_file_error), Toast.LENGTH_LONG).show();
                }
            } else {
                // In multiple mode the chooser returns its URIs in the "SELECTED_ITEMS" extra
                // instead of in getData.
                ArrayList<Uri> files = data.getParcelableArrayListExtra("SELECTED_ITEMS");
                if (files != null) {
                    for (Uri uri : files) {
                        if (uri != null && uri.getPath() != null) {
                            File fileChooser = new File(uri.getPath());
                            if (fileChooser.exists() && !fileChooser.isDirectory()) {
                                result.add(fileChooser.getAbsolutePath());
                            }
                        }
                    }
                } else {
                    Toasty.error(this, getString(R.string.picker_file_error), Toast.LENGTH_LONG).show();
                }
            }
            // If nothing valid came back the picker stays open; only a non-empty list ends the
            // activity.
            if (result.size() > 0) {
                Intent sendDataToMain = new Intent();
                sendDataToMain.putStringArrayListExtra(REQUEST_KEY_FILES_OUTPUT, result);
                setResult(REQUEST_CODE_OUTPUT, sendDataToMain);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search bar first, and leaves the screen only when the bar is already
        // closed.
        if (expandSearchLayout.isExpanded()) {
            expandSearchLayout.collapse(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBack:
                this.finish();
                break;
            case R.id.imgSearch:
                expandSearchLayout.expand(true);
                break;
            case R.id.imgFilter:
                // Bottom sheet with refresh plus one sort option, which offers the order not
                // currently in use. Item ids: "1" refresh, "2" sort by date, "3" sort by name.
                AsDialogCustom dialogCustom = new AsDialogCustom(this).setCancelText(R.string.btn_cancel, R.color.secondary_text).setCancelable(true).setCanceledOnTouchOutside(true);
                dialogCustom.addSheetItem("1", R.string.picker_menu_refresh, R.color.green_500);
                if (isSortByName) {
                    dialogCustom.addSheetItem("2", R.string.picker_menu_sort_by_date, R.color.accent);
                } else {
                    dialogCustom.addSheetItem("3", R.string.picker_menu_sort_by_name, R.color.accent);
                }
                dialogCustom.setListener((sheetItem, whichButton) -> {
                    // Every choice starts a full rescan instead of re-sorting the current list,
                    // because sorting only happens in onFileScanFinished after isSortByName is
                    // set.
                    FileScanTask fileScanTask = new FileScanTask(new Storage(getApplicationContext()), regexExtension, Activity_Picker.this);
                    fileScanTask.showProgress(Activity_Picker.this);
                    switch (sheetItem.getId()) {
                        case "1":
                            fileScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        case "2":
                            isSortByName = false;
                            fileScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        case "3":
                            isSortByName = true;
                            fileScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        default:
                            break;
                    }
                }).show();
                break;
            case R.id.btnManualBrowser:
                if (getIntent() != null && getIntent().getExtras() != null) {
                    // Converts the "|" list to the ";" form passed in the chooser's extra and adds
                    // upper-case copies. For "tab|mif" the extra is "tab;mif;TAB;MIF".
                    String dataFill = getIntent().getExtras().getString(REQUEST_KEY_FILE_EXTENSION, "").replace("|", ";").toLowerCase();
                    Intent intent = new Intent(getApplicationContext(), FileChooser.class);
                    intent.putExtra("ALLOWED_FILE_EXTENSIONS", dataFill + ";" + dataFill.toUpperCase());
                    if (isSingleChoice) {
                        // The chooser takes the selection mode as the ordinal of its enum,
                        // matching this picker's single or multiple choice.
                        intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
                    } else {
                        intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.MULTIPLE_SELECTION.ordinal());
                    }
                    startActivityForResult(intent, 1010);
                } else {
                    Toasty.error(this, getString(R.string.picker_format_error), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    private void onDone() {
        ArrayList<String> result = new ArrayList<>();
        // Only selected items in the adapter's current list are collected, so while a search
        // filter is active, selected files hidden by the filter are not returned.
        for (FileItem fileItem : fileAdapterRecycler.getSelectedItems()) {
            result.add(fileItem.getPath());
        }
        if (result.size() > 0) {
            Intent sendDataToMain = new Intent();
            sendDataToMain.putStringArrayListExtra(REQUEST_KEY_FILES_OUTPUT, result);
            setResult(REQUEST_CODE_OUTPUT, sendDataToMain);
            finish();
        } else {
            Toasty.info(this, getString(R.string.no_file_selected), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFileScanFinished(ArrayList<FileItem> items) {
        // For an empty scan only the full-result copy is reset, and the adapter's list is left as
        // it is.
        if (items.size() == 0) {
            AtNotifyCustom notifyAt = new AtNotifyCustom(this);
            notifyAt.AtBuilder(R.string.alert_title, R.string.scan_result_zezo, R.color.alert_warning, 6000L).setIcon(icWarning).show();
            fileItemsOrgini = new ArrayList<>();
        } else {
            // Name order compares case-insensitively, A to Z. Date order compares o2 before o1, so
            // a file modified at time 200 comes before one at 100, newest first.
            Collections.sort(items, (o1, o2) -> {
                if (isSortByName) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
                return Long.compare(o2.getLastModified(), o1.getLastModified());
            });
            // The copy and the adapter list hold the same FileItem objects, so selection flags set
            // in a filtered view stay on the items in the full list.
            fileItemsOrgini = new ArrayList<>(items);
            fileAdapterRecycler.setItems(items);
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any non-empty text filters the full list, and empty text restores it; the restore is
        // skipped while no scan has finished.
        this.runOnUiThread(() -> {
            if (TextUtils.isEmpty(s.toString())) {
                if (fileItemsOrgini != null) {
                    fileAdapterRecycler.setItems(fileItemsOrgini);
                }
                return;
            }
            // The key is normalized the same way as names and paths below: diacritics removed,
            // whitespace stripped, lower case. For example "My File" becomes "myfile".
            String key = global.removeDiacritics(s.toString()).replaceAll("\\s", "").toLowerCase();
            fileAdapterRecycler.setItems(searchFileItem(key));
        });
    }

    private ArrayList<FileItem> searchFileItem(String key) {
        ArrayList<FileItem> fileItems = new ArrayList<>();
        if (null == fileItemsOrgini) {
            return fileItems;
        }
        // An item matches if its normalized name contains the key; the path is checked only when
        // the name does not match, so each item is added at most once.
        for (FileItem object : fileItemsOrgini) {
            String fN = global.removeDiacritics(object.getName().replaceAll("\\s", "").toLowerCase());
            if (fN.contains(key)) {
                fileItems.add(object);
            } else {
                String fP = global.removeDiacritics(object.getPath().replaceAll("\\s", "").toLowerCase());
                if (fP.contains(key)) {
                    fileItems.add(object);
                }
            }
        }
        return fileItems;
    }

    class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
        private final Context context;
        private ArrayList<FileItem> items;
        private final IconicsDrawable fileIcon;

        /**
         * Sets the same listener on the row and on every descendant, so taps on the text, checkbox
         * or radio button all reach the holder's onClick and keep the selection flag in sync.
         */
        private void setClickListenerRecursive(View v, View.OnClickListener listener) {
            if (v == null) {
                return;
            }
            v.setOnClickListener(listener);
            if (v instanceof ViewGroup) {
                final ViewGroup parent = (ViewGroup) v;
                for (int i = 0; i < parent.getChildCount(); i++) {
                    setClickListenerRecursive(parent.getChildAt(i), listener);
                }
            }
        }

        private ArrayList<FileItem> getSelectedItems() {
            ArrayList<FileItem> newList = new ArrayList<>();
            for (FileItem object : items) {
                if (object.isSelected()) {
                    newList.add(object);
                }
            }
            return newList;
        }

        /**
         * Replaces the list reference without copying it and redraws all rows.
         */
        private void setItems(ArrayList<FileItem> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
            holder.bindItem(position);
        }

        @NonNull
        @Override
        public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_file, parent, false);
            return new FileViewHolder(view);
        }

        private FileAdapter(Context context, ArrayList<FileItem> items) {
            this.context = context;
            this.items = items;
            IcDrawableCustom drawableCustom = new IcDrawableCustom(context);
            // One icon drawable is built here and shared by every row.
            this.fileIcon = drawableCustom.IcSizeDpBlue(CommunityMaterial.Icon2.cmd_file_outline, 48);
        }

        class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final AppCompatTextView nameText;
            final AppCompatTextView pathText;
            final AppCompatTextView sizeText;
            final AppCompatTextView dateText;
            final AppCompatCheckBox selectCheckBox;
            final AppCompatRadioButton selectRadio;

            FileViewHolder(@NonNull final View itemView) {
                super(itemView);
                global.getFontsUtil().applyTypefaceRobotoCondensedRegular(itemView);
                AppCompatImageView fileIcon = itemView.findViewById(R.id.imgFileIcon);
                fileIcon.setImageDrawable(FileAdapter.this.fileIcon);
                nameText = itemView.findViewById(R.id.txtFileName);
                pathText = itemView.findViewById(R.id.txtFilePath);
                sizeText = itemView.findViewById(R.id.txtFileSize);
                dateText = itemView.findViewById(R.id.txtFileDate);
                selectCheckBox = itemView.findViewById(R.id.chbSelectFile);
                selectRadio = itemView.findViewById(R.id.radSelectFile);
                global.getFontsUtil().applyTypefaceRobotoCondensedBold(sizeText);
                setClickListenerRecursive(itemView, this);
            }

            /**
             * Clears the flags on every item in the current list and in the full scan result, and
             * rebinds all rows, so any previously checked radio button is redrawn unchecked.
             */
            void clearSelection() {
                for (FileItem object : items) {
                    object.setSelected(false);
                }
                if (fileItemsOrgini != null) {
                    for (FileItem object : fileItemsOrgini) {
                        object.setSelected(false);
                    }
                }
                notifyDataSetChanged();
            }

            void bindItem(int position) {
                FileItem item = items.get(position);
                nameText.setText(item.getName());
                // The path is shown through maskStoragePath, while the full path stays on the item
                // for the result.
                pathText.setText(global.maskStoragePath(item.getPath()));
                dateText.setText(item.toDateModifiedFormat());

                if (getIntent() != null && getIntent().getExtras() != null) {
                    String dataFill = getIntent().getExtras().getString(REQUEST_KEY_FILE_EXTENSION, "*");
                    // For shapefile picks the size is the whole layer, .shp plus its .shx and .dbf
                    // siblings; for the "tab|mif" filter it is the sum of the sibling files, and
                    // otherwise it is the single file's size.
                    if (dataFill.toLowerCase().endsWith("shp")) {
                        long size = getShpLayerSize(new File(item.getPath()));
                        sizeText.setText(global.formatFileSize(size));
                    } else if (dataFill.toLowerCase().endsWith("tab|mif")) {
                        long size = getTabLayerSize(new File(item.getPath()));
                        sizeText.setText(global.formatFileSize(size));
                    } else {
                        sizeText.setText(global.formatFileSize(item.toFileSize()));
                    }
                } else {
                    sizeText.setText(global.formatFileSize(item.toFileSize()));
                }

                // Only one selector shows per row: the radio button in single-choice mode and the
                // checkbox otherwise, each mirroring the item's flag.
                if (isSingleChoice) {
                    selectCheckBox.setVisibility(View.GONE);
                    selectRadio.setChecked(item.isSelected());
                } else {
                    selectRadio.setVisibility(View.GONE);
                    selectCheckBox.setChecked(item.isSelected());
                }
                // Rows alternate between two background colours by even or odd adapter position.
                if (getAdapterPosition() % 2 == 0) {
                    itemView.setBackgroundColor(getColor(R.color.item_1));
                } else {
                    itemView.setBackgroundColor(getColor(R.color.item_2));
                }
            }

            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();
                // Single choice clears every flag and rebinds all rows before marking this item,
                // so at most one item stays selected. Multiple choice toggles this item's flag and
                // checkbox.
                if (isSingleChoice) {
                    clearSelection();
                    selectRadio.setChecked(true);
                    items.get(position).setSelected(true);
                } else {
                    if (items.get(position).isSelected()) {
                        selectCheckBox.setChecked(false);
                        items.get(position).setSelected(false);
                    } else {
                        selectCheckBox.setChecked(true);
                        items.get(position).setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * Sums the layer's component files and returns 0 if any is missing. For "a.mif" it needs
     * "a.mid"; for "a.tab" it needs "a.dat", "a.id" and "a.map", all in the same folder and with
     * the same base name.
     */
    private long getTabLayerSize(File file) {
        String fileName = global.removeExtension(file.getName());
        if (file.getAbsolutePath().toLowerCase().endsWith(".mif")) {
            File mid = new File(file.getParent() + File.separator + fileName + ".mid");
            return (file.exists() && mid.exists()) ? (file.length() + mid.length()) : 0L;
        } else {
            File dat = new File(file.getParent() + File.separator + fileName + ".dat");
            File id = new File(file.getParent() + File.separator + fileName + ".id");
            File map = new File(file.getParent() + File.separator + fileName + ".map");
            return (file.exists() && dat.exists() && id.exists() && map.exists()) ? (file.length() + dat.length() + id.length() + map.length()) : 0L;
        }
    }

    /**
     * Returns the combined size of "a.shp", "a.shx" and "a.dbf" for "a.shp", or 0 when any of the
     * three files is missing.
     */
    private long getShpLayerSize(File file) {
        String fileName = global.removeExtension(file.getName());
        File shx = new File(file.getParent() + File.separator + fileName + ".shx");
        File dbf = new File(file.getParent() + File.separator + fileName + ".dbf");
        return (file.exists() && shx.exists() && dbf.exists()) ? (file.length() + shx.length() + dbf.length()) : 0L;
    }
}
