// Stand-in for Android-FileBrowser-FilePicker (com.aditya.filebrowser), not the original library:
// an activity that browses folders from external storage and lists the sub-folders and the files
// whose extension is in extra "ALLOWED_FILE_EXTENSIONS" (";"-separated; empty allows all). In single
// mode a tapped file is returned as the result's data Uri; in multiple mode the ticked files are
// returned as extra "SELECTED_ITEMS" (a list of Uris) when OK is pressed.
package com.aditya.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileChooser extends Activity implements AdapterView.OnItemClickListener {
    private final List<File> entries = new ArrayList<>();
    private final Set<String> extensions = new HashSet<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private TextView pathView;
    private boolean multiple;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String allowed = getIntent().getStringExtra("ALLOWED_FILE_EXTENSIONS");
        if (allowed != null) {
            for (String extension : allowed.split(";")) {
                if (!extension.isEmpty()) extensions.add(extension);
            }
        }
        multiple = getIntent().getIntExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal())
                == Constants.SELECTION_MODES.MULTIPLE_SELECTION.ordinal();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        pathView.setPadding(pad, pad, pad, pad);
        root.addView(pathView);
        listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, multiple ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(this);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (multiple) {
            Button ok = new Button(this);
            ok.setText(android.R.string.ok);
            ok.setOnClickListener(v -> returnSelection());
            root.addView(ok);
        }
        setContentView(root);
        open(Environment.getExternalStorageDirectory());
    }

    private void open(File folder) {
        entries.clear();
        adapter.clear();
        listView.clearChoices();
        pathView.setText(folder.getAbsolutePath());
        File parent = folder.getParentFile();
        if (parent != null) {
            entries.add(parent);
            adapter.add("..");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            for (File file : files) {
                if (file.isHidden()) continue;
                if (file.isDirectory()) {
                    entries.add(file);
                    adapter.add(file.getName() + "/");
                } else if (allowed(file.getName())) {
                    entries.add(file);
                    adapter.add(file.getName());
                }
            }
        }
    }

    private boolean allowed(String name) {
        int dot = name.lastIndexOf('.');
        return extensions.isEmpty() || (dot >= 0 && extensions.contains(name.substring(dot + 1)));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            open(file);
        } else if (!multiple) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }

    private void returnSelection() {
        ArrayList<Uri> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            File file = entries.get(checked.keyAt(i));
            if (checked.valueAt(i) && file.isFile()) selected.add(Uri.fromFile(file));
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("SELECTED_ITEMS", selected));
        finish();
    }
}
