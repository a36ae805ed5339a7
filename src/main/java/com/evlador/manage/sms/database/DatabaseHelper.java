/*
 * Holds the whole version-1 schema in one base helper: every table subclass opens the same
 * sms_manager.db, so whichever subclass first gets a writable database creates all four tables.
 */
package com.evlador.manage.sms.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/* The app's own database; each table opens it in open() and closes it in close(). */
public abstract class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Null until open() runs; subclass methods use it directly, so calling them before open()
     * throws NullPointerException.
     */
    protected SQLiteDatabase db;

    DatabaseHelper(Context context) {
        super(context, "sms_manager.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE folders (section INTEGER PRIMARY KEY, name TEXT, is_default INTEGER, unread_count INTEGER, position INTEGER)");
        for (String table : new String[]{"messages", "sent_messages"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, sender TEXT, message TEXT, read_status TEXT, received INTEGER)");
        }
        // sender is UNIQUE, which lets MessageMap's CONFLICT_REPLACE keep one row per sender.
        db.execSQL("CREATE TABLE message_map (_id INTEGER PRIMARY KEY, sender TEXT UNIQUE, section INTEGER, sender_name TEXT, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }
}
