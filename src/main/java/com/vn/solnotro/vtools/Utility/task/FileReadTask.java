/*
 * Reads a whole text file through the storage helper on a worker thread and reports the start, the
 * text or an error to a listener on the UI thread.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.os.AsyncTask;

import com.snatik.storage.Storage;

public class FileReadTask extends AsyncTask<Void, Void, Void> {

    private final Storage storage;
    private final String path;
    private final FileReadListener listener;

    private String content;

    public FileReadTask(Storage storage, String path, FileReadListener listener) {
        this.storage = storage;
        this.path = path;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A null result from the storage helper is the only failure signal that onPostExecute
        // checks, and it turns into the error callback.
        content = storage.readTextFile(path);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (listener != null) {
            if (content == null) listener.onFileReadError();
            else listener.onFileReadFinished(content);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (listener != null) listener.onFileReadStarted();
    }

    public interface FileReadListener {
        void onFileReadStarted();
        void onFileReadFinished(String content);
        void onFileReadError();
    }
}
