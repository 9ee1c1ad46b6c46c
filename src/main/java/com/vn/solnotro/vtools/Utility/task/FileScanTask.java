/*
 * Recursively searches a directory tree on a worker thread for files matching an extension filter
 * and returns them as a list to a listener. The root is the path set with setRootPath or, when
 * none is set, the external storage directory. showProgress and setRootPath must be called before
 * execute, because onPreExecute shows the dialog and doInBackground reads the root.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.content.Context;
import android.os.AsyncTask;

import com.snatik.storage.Storage;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.Items.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileScanTask extends AsyncTask<Void, Void, Void> {

    private final Storage storage;
    private final FileScanListener listener;
    private final String extension;

    private DialogProgressView progressView;
    private String rootPath;
    /**
     * Accumulated by scanDirectory across all recursion levels, in depth-first order.
     */
    private final ArrayList<FileItem> files;

    public FileScanTask(Storage storage, String extension, FileScanListener listener) {
        this.storage = storage;
        this.extension = extension;
        this.listener = listener;

        files = new ArrayList<>();
    }

    // Collects matching files in the directory, then recurses into its subdirectories
    private void scanDirectory(String path, String ext) {
        if (storage.isDirectoryExists(path)) {
            // Matches in this directory are added before any subdirectory is visited, so a
            // parent's matches precede those of its children.
            List<File> items = storage.getFiles(path, ext);
            if (items != null) {
                for (File f : items) {
                    // Every match is recorded as a file, with the directory flag false, and keeps
                    // its last-modified time.
                    final FileItem item = new FileItem(f.getAbsolutePath(), f.getName(),
                            false, f.lastModified());
                    files.add(item);
                }
            }

            // A second, unfiltered listing is needed to find subdirectories, since the filtered
            // listing holds only matches.
            items = storage.getFiles(path);
            if (items != null) {
                for (File f : items) {
                    if (f.isDirectory()) scanDirectory(f.getAbsolutePath(), ext);
                }
            }
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (rootPath == null) scanDirectory(storage.getExternalStorageDirectory(), extension);
        else scanDirectory(rootPath, extension);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (progressView != null) progressView.dismiss();
        if (listener != null) listener.onFileScanFinished(files);
    }

    /**
     * Only creates the dialog; it is shown in onPreExecute, so this must be called before execute
     * for the dialog to appear.
     */
    public void showProgress(Context context) {
        progressView = new DialogProgressView(context);
        progressView.setTitleText(context.getString(R.string.dialog_loading));
    }

    public void setRootPath(String path) {
        rootPath = path;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressView != null) progressView.show();
    }

    public interface FileScanListener {
        void onFileScanFinished(ArrayList<FileItem> results);
    }
}
