/*
 * Reuses Messages with the sent_messages table, which has the same columns.
 */
package com.evlador.manage.sms.database;

import android.content.Context;

public class SentMessages extends Messages {

    public SentMessages(Context context) {
        super(context, "sent_messages");
    }
}
