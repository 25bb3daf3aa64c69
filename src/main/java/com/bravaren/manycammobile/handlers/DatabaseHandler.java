/*
 * Keeps a single-row connection record in a local SQLite database: a guid, a last-connection time
 * and an ETag. createBase builds the table and inserts row _id 1 with every column set to the
 * "NULL" string. Setters update that row and getters read it back. Getters turn both SQL null and
 * that string into an empty result. deleteGuid resets the columns instead of deleting the row, so
 * later updates still find row 1.
 */
package com.bravaren.manycammobile.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "connectionManager";
    /**
     * Any change to this number makes onUpgrade run, which drops the table and loses the stored
     * guid, time and ETag.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String TABLE = "connections";
    private static final String KEY_ID = "_id";
    private static final String KEY_GUID = "id_connection";
    private static final String KEY_TIME_CONNECTION = "lats_time_connection";
    private static final String KEY_ETAG_CONNECTION = "etag_connection";

    /**
     * Written in place of a real SQL null. Getters treat it like an absent value and return "", so
     * a stored value that is literally "NULL" also reads back as empty.
     */
    private static final String NULL = "NULL";

    /**
     * Only id_connection is declared not null, which is why createBase fills it with the NULL
     * string rather than leaving it unset.
     */
    private static final String DATABASE_CREATE = "create table connections " +
            "(_id integer primary key, " +
            "id_connection text not null, " +
            "lats_time_connection text, " +
            "etag_connection text" +
            ");";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createBase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version difference discards the old table and its row, then reseeds row 1 with the
        // NULL string in every column.
        if (oldVersion != newVersion) {

            db.execSQL("DROP TABLE IF EXISTS connections");
            createBase(db);
        }
    }

    /**
     * Runs two separate updates on row 1, not one transaction, and leaves the row in place so
     * later setters still match it.
     */
    public void deleteGuid() {
        setGuid(NULL);
        setLastTimeConnectionETag(NULL, NULL);
    }

    // Обновить время последнего соединения и ETag
    public int setLastTimeConnectionETag(String timeLastConnection, String etag) {

        // update returns the number of rows changed. It never inserts, so this returns 0 if row 1
        // is absent.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_TIME_CONNECTION, timeLastConnection);
        values.put(KEY_ETAG_CONNECTION, etag);

        // обновляем строку
        return db.update(TABLE, values, KEY_ID + " = ?",
                new String[]{"1"});
    }

    // Обновить Guid
    public int setGuid(String guid) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_GUID, guid);

        // обновляем строку
        return db.update(TABLE, values, KEY_ID + " = ?",
                new String[]{"1"});
    }

    public String getLastTimeConnection() {
        String result = "";

        SQLiteDatabase db = this.getReadableDatabase();

        // The time column is index 2 in this projection, so getString(2) depends on this column
        // order.
        Cursor cursor = db.query(TABLE, new String[]{KEY_ID, KEY_GUID, KEY_TIME_CONNECTION}, KEY_ID + "=?",
                new String[]{String.valueOf(1)}, null, null, null, null);

        if (cursor != null) {
            // Reads the first matching row; createBase inserts only row 1.
            cursor.moveToFirst();

            String db_result = cursor.getString(2);
            cursor.close();

            // For example, a freshly created database holds "NULL" here, so the method returns "".
            if (db_result != null && !db_result.equals(NULL)) {
                result = db_result;
            }

        }

        return result;
    }

    public String getETag() {
        String result = "";

        SQLiteDatabase db = this.getReadableDatabase();

        // The ETag column is index 2 in this projection.
        Cursor cursor = db.query(TABLE, new String[]{KEY_ID, KEY_GUID, KEY_ETAG_CONNECTION}, KEY_ID + "=?",
                new String[]{String.valueOf(1)}, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();

            String db_result = cursor.getString(2);
            cursor.close();

            if (db_result != null && !db_result.equals(NULL)) {
                result = db_result;
            }
        }

        return result;
    }


    public String getGuid() {
        String result = "";

        SQLiteDatabase db = this.getReadableDatabase();

        // The guid column is index 1 in this projection, which getString(1) relies on.
        Cursor cursor = db.query(TABLE, new String[]{KEY_ID, KEY_GUID}, KEY_ID + "=?",
                new String[]{String.valueOf(1)}, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();

            String db_result = cursor.getString(1);
            cursor.close();

            if (db_result != null && !db_result.equals(NULL)) {
                result = db_result;
            }

        }

        return result;
    }

    /**
     * Shared by onCreate and onUpgrade, so both leave the database with the table and its seeded
     * row.
     */
    private void createBase(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);

        // создаем единственную строку, все поля равны "NULL"
        ContentValues values = new ContentValues();
        // Fixed id 1 matches the "_id = ?" with "1" used by every setter and getter.
        values.put(KEY_ID, 1);
        values.put(KEY_GUID, NULL);
        values.put(KEY_TIME_CONNECTION, NULL);
        values.put(KEY_ETAG_CONNECTION, NULL);

        // Вставка строки
        database.insert(TABLE, null, values);
    }
}
