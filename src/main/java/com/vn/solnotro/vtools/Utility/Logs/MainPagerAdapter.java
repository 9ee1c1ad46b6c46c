package com.vn.solnotro.vtools.Utility.Logs;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.balsikandar.crashreporter.CrashReporter;
import com.balsikandar.crashreporter.utils.CrashUtil;
import com.vn.solnotro.vtools.Activity_Crash;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The pages of the logs screen: page 0 lists the crash reports, page 1 the exception reports of
 * the CrashReporter folder, told apart by the "_crash" and "_exception" in their file names.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles;
    private final LogListFragment[] pages;

    public MainPagerAdapter(@NonNull FragmentManager fragmentManager, int behavior, String[] titles) {
        super(fragmentManager, behavior);
        this.titles = titles;
        this.pages = new LogListFragment[titles.length];
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return LogListFragment.newInstance(position == 0 ? "_crash" : "_exception");
    }

    /**
     * A page the fragment manager restores does not come from getItem, so each page is kept here.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        pages[position] = (LogListFragment) super.instantiateItem(container, position);
        return pages[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * Lists the folder again on every page, so the rows of deleted files go.
     */
    public void clearLogs() {
        for (LogListFragment page : pages) {
            if (page != null) page.loadLogs();
        }
    }

    /**
     * One page: the matching files, newest first, by name. A tap opens Activity_Crash with the
     * file's path in the "LogMessage" extra. The list is read again on resume, so a log deleted
     * there is gone on return.
     */
    public static class LogListFragment extends Fragment {

        private final ArrayList<File> files = new ArrayList<>();
        private ArrayAdapter<String> adapter;

        static LogListFragment newInstance(String suffix) {
            Bundle args = new Bundle();
            args.putString("suffix", suffix);
            LogListFragment fragment = new LogListFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            ListView listView = new ListView(requireContext());
            adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id) ->
                    startActivity(new Intent(requireContext(), Activity_Crash.class).putExtra("LogMessage", files.get(position).getAbsolutePath())));
            return listView;
        }

        @Override
        public void onResume() {
            super.onResume();
            loadLogs();
        }

        void loadLogs() {
            if (adapter == null) return;
            String suffix = requireArguments().getString("suffix");
            // The same folder that Activity_Logs clears.
            String strDirectory = TextUtils.isEmpty(CrashReporter.getCrashReportPath()) ? CrashUtil.getDefaultPath() : CrashReporter.getCrashReportPath();
            File[] listOfFiles = new File(strDirectory).listFiles((dir, name) -> name.contains(suffix));
            files.clear();
            if (listOfFiles != null) files.addAll(Arrays.asList(listOfFiles));
            Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            adapter.clear();
            for (File file : files) adapter.add(file.getName());
        }
    }
}
