// Stand-in for ObjectBox (io.objectbox), not the original library: used only where its native library can't load
// (aarch64, or with -Dobjectbox.standin). A write transaction on the store's SQLite file.
package io.objectbox;

import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;

public class Transaction implements Closeable {
    private final SQLiteDatabase db;

    Transaction(SQLiteDatabase db) {
        this.db = db;
        db.beginTransaction();
    }

    void commit() {
        db.setTransactionSuccessful();
    }

    @Override
    public void close() {
        db.endTransaction();
    }
}
