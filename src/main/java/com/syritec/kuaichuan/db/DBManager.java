/*
 * Stores transfer records in a single SQLite table and converts between rows and ShareMessage
 * objects. One shared instance, built from the application context, serves all callers.
 * queryMessageList reads every row in id order, insertMessage adds one and updateMessage rewrites
 * one by id. toValues is the single place that maps fields to columns, so insert and update always
 * write the same set of columns.
 */
package com.syritec.kuaichuan.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syritec.kuaichuan.bean.ShareMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 传输记录的数据库（SQLite）。记录的 id 由调用方给出。
 */
public class DBManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "kuaichuan.db";
    private static final String TABLE = "share_message";
    private static DBManager instance;

    private DBManager(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static synchronized DBManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the helper does not hold on to an activity;
            // synchronized makes concurrent first calls create only one instance.
            instance = new DBManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is declared INTEGER PRIMARY KEY, so SQLite uses it as the row id, and a record
        // inserted with a null id gets one assigned by SQLite.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, file_name TEXT, file_path TEXT,"
                + " file_size INTEGER, share_user TEXT, share_status INTEGER, share_time TEXT,"
                + " schedule INTEGER, share_type INTEGER, file_type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<ShareMessage> queryMessageList() {
        List<ShareMessage> list = new ArrayList<>();
        // No selection and ascending id order, so ids 3, 1, 2 come back as 1, 2, 3.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                ShareMessage message = new ShareMessage();
                // getColumnIndexOrThrow throws if a column is missing, so a schema mismatch fails
                // at once instead of reading the wrong column.
                message.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                message.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("file_name")));
                message.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow("file_path")));
                message.setFileSize(cursor.getLong(cursor.getColumnIndexOrThrow("file_size")));
                message.setShareUser(cursor.getString(cursor.getColumnIndexOrThrow("share_user")));
                message.setShareStatus(cursor.getInt(cursor.getColumnIndexOrThrow("share_status")));
                message.setShareTime(cursor.getString(cursor.getColumnIndexOrThrow("share_time")));
                message.setSchedule(cursor.getInt(cursor.getColumnIndexOrThrow("schedule")));
                message.setShareType(cursor.getInt(cursor.getColumnIndexOrThrow("share_type")));
                message.setFileType(cursor.getString(cursor.getColumnIndexOrThrow("file_type")));
                list.add(message);
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return list;
    }

    public void insertMessage(ShareMessage message) {
        // SQLiteDatabase.insert reports a failure such as a duplicate id by returning -1 rather
        // than throwing.
        getWritableDatabase().insert(TABLE, null, toValues(message));
    }

    public void updateMessage(ShareMessage message) {
        // Every column, including id, is rewritten from the message; a message whose id is null
        // matches no row, since the argument becomes the text "null".
        getWritableDatabase().update(TABLE, toValues(message), "id = ?",
                new String[]{String.valueOf(message.getId())});
    }

    private static ContentValues toValues(ShareMessage message) {
        ContentValues values = new ContentValues();
        // A null id is stored as SQL NULL.
        values.put("id", message.getId());
        values.put("file_name", message.getFileName());
        values.put("file_path", message.getFilePath());
        values.put("file_size", message.getFileSize());
        values.put("share_user", message.getShareUser());
        values.put("share_status", message.getShareStatus());
        values.put("share_time", message.getShareTime());
        values.put("schedule", message.getSchedule());
        values.put("share_type", message.getShareType());
        values.put("file_type", message.getFileType());
        return values;
    }
}
