/*
 * Inserts Message objects as rows of one table, "messages" unless a subclass names another, all in
 * a single transaction.
 */
package com.evlador.manage.sms.database;

import android.content.ContentValues;
import android.content.Context;

import com.evlador.manage.sms.pojo.Message;

import java.util.ArrayList;

public class Messages extends DatabaseHelper {

    private final String table;

    public Messages(Context context) {
        this(context, "messages");
    }

    /**
     * Package-private, so only classes in this package, such as SentMessages, choose the table;
     * the name goes straight into the SQL.
     */
    Messages(Context context, String table) {
        super(context);
        this.table = table;
    }

    /**
     * db.insert returns -1 instead of throwing on a failed row, so the others still commit;
     * received is text that SQLite stores as an integer by column affinity.
     */
    public void bulkInsertRecords(ArrayList<Message> list) {
        db.beginTransaction();
        try {
            for (Message message : list) {
                ContentValues values = new ContentValues();
                values.put("sender", message.getSender());
                values.put("message", message.getMessage());
                values.put("read_status", message.getReadStatus());
                values.put("received", message.getReceived());
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
