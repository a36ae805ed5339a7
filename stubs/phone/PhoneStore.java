package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Stand-in for the phone's own stores, which Robolectric lacks: the SMS store (authority "sms", paths inbox and
 * sent) and the contacts store (authority "com.android.contacts", phone_lookup/NUMBER; rows go in under contacts),
 * in memory.
 */
public class PhoneStore extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String box : new String[]{"inbox", "sent"}) {
            db.execSQL("CREATE TABLE " + box + " (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, read INTEGER, date INTEGER)");
        }
        db.execSQL("CREATE TABLE contacts (display_name TEXT, number TEXT, normalized_number TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("phone_lookup")) {
            return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        }
        String[] columns = projection != null ? projection : new String[]{"display_name", "number", "normalized_number"};
        MatrixCursor found = new MatrixCursor(columns);
        try (Cursor contacts = db.query("contacts", null, null, null, null, null, null)) {
            while (contacts.moveToNext()) {
                // Every matching contact is returned, and only display_name, number and
                // normalized_number exist as columns, where Android's PhoneLookup offers many
                // more.
                if (PhoneNumberUtils.compare(contacts.getString(1), uri.getLastPathSegment())) {
                    MatrixCursor.RowBuilder row = found.newRow();
                    for (String column : columns) {
                        row.add(contacts.getString(contacts.getColumnIndexOrThrow(column)));
                    }
                }
            }
        }
        return found;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("contacts")) {
            values.put("normalized_number", PhoneNumberUtils.normalizeNumber(values.getAsString("number")));
        }
        long id = db.insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * update and delete change nothing and return 0, unlike Android's SMS provider, which edits or
     * removes the matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
