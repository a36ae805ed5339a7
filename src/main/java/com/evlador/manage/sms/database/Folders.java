package com.evlador.manage.sms.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class Folders extends DatabaseHelper {

    public Folders(Context context) {
        super(context);
    }

    /* the section is the key, so a repeated import keeps the folder it made before */
    public void createFolder(String name, int section, int isDefault, int unreadCount, int position) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("section", section);
        values.put("is_default", isDefault);
        values.put("unread_count", unreadCount);
        values.put("position", position);
        db.insertWithOnConflict("folders", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
