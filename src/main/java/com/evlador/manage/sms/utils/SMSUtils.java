/*
 * Static helpers: an API-level check, a default-SMS-app check, folder classification of a message,
 * and contact lookup by number.
 */
package com.evlador.manage.sms.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;

public class SMSUtils {

    /**
     * Matched as lowercase substrings, so "Sale" and "wholesale" both hit "sale".
     */
    private static final String[] PROMOTION_WORDS = {"offer", "sale", "discount", "% off", "cashback", "coupon", "deal"};

    public static boolean isBelowKitKat() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    public static boolean isDefaultApp(Context context) {
        // Telephony.Sms.getDefaultSmsPackage exists from API 19, the level isBelowKitKat tests
        // against.
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /* 1 (Personal) for a phone number, else 3 (Promotions) for an advert, else 2 (Updates) */
    public static int checkFolderSection(String sender, String msg) {
        // Spaces and dashes go first, then an optional + and seven or more digits make a phone
        // number. "+91 98765 43210" gives 1, while "VM-HDFCBK" falls through to the word check.
        if (sender.replaceAll("[ -]", "").matches("\\+?[0-9]{7,}")) {
            return 1;
        }
        String text = msg.toLowerCase();
        for (String word : PROMOTION_WORDS) {
            if (text.contains(word)) {
                return 3;
            }
        }
        // For example, "Rs 20 debited" holds none of the words, so it gets 2.
        return 2;
    }

    /* "displayName:;normalizedNumber" of the matching contact, "none" when none matches, null without a cursor */
    public static String contactExists(Context context, String number) {
        // The number is URL-encoded so a leading + or spaces stay inside the single path segment
        // of the lookup URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.NORMALIZED_NUMBER}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return "none";
            }
            // A missing normalized number gives "name:;", which SmsObserver reads as an empty
            // second part and so keeps its own address.
            String normalizedNumber = cursor.getString(1);
            return cursor.getString(0) + ":;" + (normalizedNumber == null ? "" : normalizedNumber);
        } finally {
            cursor.close();
        }
    }
}
