package com.evlador.manage.sms.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/* One row per sender: its section, contact name and newest date. */
public class MessageMap extends DatabaseHelper {

    public MessageMap(Context context) {
        super(context);
    }

    /* each record is sender :; section :; senderName :; date, and replaces that sender's row */
    public void bulkInsertRecords(ArrayList<String> list) {
        db.beginTransaction();
        try {
            for (String record : list) {
                String[] str = record.split(":;");
                ContentValues values = new ContentValues();
                values.put("sender", str[0]);
                values.put("section", str[1]);
                values.put("sender_name", "null".equals(str[2]) ? null : str[2]);
                values.put("date", str[3]);
                db.insertWithOnConflict("message_map", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /* newest first: the contact name or else the sender, and the folder's name */
    public Cursor fetchConversations() {
        return db.rawQuery("SELECT m._id, COALESCE(m.sender_name, m.sender) AS name, f.name AS folder"
                + " FROM message_map m LEFT JOIN folders f ON f.section = m.section ORDER BY m.date DESC", null);
    }
}
