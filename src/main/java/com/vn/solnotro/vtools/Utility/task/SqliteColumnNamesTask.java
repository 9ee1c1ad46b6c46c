/*
 * Lists the non-blob column names returned by the GeoUtility parcel query run against a SQLite
 * file, in a background task with an optional loading dialog. The constructor starts columnNames
 * as an empty list. doInBackground replaces it only when the pair holds a GtpItem whose file
 * exists. onPostExecute dismisses the dialog and returns the original pair with the names.
 */
package com.vn.solnotro.vtools.Utility.task;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import androidx.core.util.Pair;

import com.vn.solnotro.vtools.Layer.Gtp.GtpItem;
import com.vn.solnotro.vtools.R;
import com.vn.solnotro.vtools.Utility.Custom.DialogProgressView;
import com.vn.solnotro.vtools.Utility.GeoUtility;

import java.io.File;
import java.util.ArrayList;

public class SqliteColumnNamesTask extends AsyncTask<Void, Void, Void> {

    private final GeoUtility utils;
    private final Pair<Long, GtpItem> item;
    private ArrayList<String> columnNames;
    private final SqliteColumnNamesListener listener;
    private final DialogProgressView progressView;

    public SqliteColumnNamesTask(Context context, Pair<Long, GtpItem> item, SqliteColumnNamesListener listener) {
        this.item = item;
        this.listener = listener;
        this.utils = new GeoUtility();
        // Pre-filled so the listener gets an empty list rather than null when the item is null or
        // its file is missing.
        this.columnNames = new ArrayList<>();
        if (context != null) {
            this.progressView = new DialogProgressView(context);
            this.progressView.setTitleText(context.getString(R.string.dialog_loading));
        } else {
            this.progressView = null;
        }
    }

    /**
     * Opens the file read-only and runs the query only to inspect the columns of its result.
     */
    private ArrayList<String> readColumnNames(String filePath) {
        ArrayList<String> names = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);
            cursor = db.rawQuery(this.utils.getParcelQuery(), null);
            // Column types are read from an actual row, so a query that returns no rows yields no
            // names.
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Types come from the first row alone. A column holding a blob there is
                    // dropped, but a column that is null in that row is kept even if later rows
                    // hold blobs.
                    if (cursor.getType(i) != Cursor.FIELD_TYPE_BLOB) {
                        names.add(cursor.getColumnName(i));
                    }
                }
            }
        } catch (Throwable e) {
            // After an error, whatever names were collected before the failure are still returned.
            e.printStackTrace();
        } finally {
            // Cursor and database are closed whether or not the query succeeded; the cursor is
            // closed first, before the database it reads from.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return names;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (this.item.second != null) {
            File file = new File(this.item.second.getPath());
            if (file.exists()) {
                this.columnNames = readColumnNames(file.getAbsolutePath());
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.progressView != null) {
            this.progressView.show();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (this.progressView != null) {
            this.progressView.dismiss();
        }
        if (this.listener != null) {
            this.listener.onColumnNamesLoaded(this.item, this.columnNames);
        }
    }

    public interface SqliteColumnNamesListener {

        void onColumnNamesLoaded(Pair<Long, GtpItem> item, ArrayList<String> columnNames);

    }

}
