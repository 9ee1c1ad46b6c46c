/*
 * Writes a string to a path through the Storage helper in a background task, replacing any file
 * already there. The listener gets onFileWriteStarted before the write and onFileWriteFinished
 * with the path after it.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.os.AsyncTask;

import com.snatik.storage.Storage;

public class StorageWriteTask extends AsyncTask<Void, Void, Void> {

    private final String content;
    private final String path;
    private final StorageWriteListener listener;
    private final Storage storage;

    public StorageWriteTask(Storage storage, String content, String path, StorageWriteListener listener) {
        this.storage = storage;
        this.content = content;
        this.path = path;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.listener != null) {
            this.listener.onFileWriteStarted();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Deleting first means the new content replaces the old file instead of relying on
        // createFile to handle an existing one.
        if (this.storage.isFileExist(this.path)) {
            this.storage.deleteFile(this.path);
        }
        // When createFile returns false, onFileWriteError is called from inside doInBackground,
        // and onFileWriteFinished still follows in onPostExecute.
        if (!this.storage.createFile(this.path, this.content)) {
            if (this.listener != null) {
                this.listener.onFileWriteError();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (this.listener != null) {
            this.listener.onFileWriteFinished(this.path);
        }
    }

    public interface StorageWriteListener {

        void onFileWriteStarted();

        void onFileWriteFinished(String path);

        void onFileWriteError();

    }

}
