/*
 * On each change notification it reads the newest row of the sent box and skips it when its _id is
 * the one handled last. It then classifies the address with SMSUtils and, for a personal number,
 * swaps in the contact's name and normalized number. It writes one row to sent_messages and one
 * replacing row to message_map. Each table helper is opened and closed around its own write.
 */
package com.evlador.manage.sms;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.evlador.manage.sms.database.MessageMap;
import com.evlador.manage.sms.database.SentMessages;
import com.evlador.manage.sms.pojo.Message;
import com.evlador.manage.sms.utils.SMSUtils;

import java.util.ArrayList;
import java.util.Collections;

/* Records a newly sent SMS in the sent table and moves its sender's map row to the new date. */
public class SmsObserver extends ContentObserver {

    private final Context context;
    /**
     * _id of the newest sent SMS already recorded, so a notification that brings no new row writes
     * nothing; it is held only in memory.
     */
    private String lastId;

    public SmsObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        Cursor c = context.getContentResolver().query(Uri.parse("content://sms/sent"),
                new String[]{"_id", "address", "body", "read", "date"}, null, null, "date DESC");
        if (c == null) {
            return;
        }
        try {
            // An empty sent box and an already handled newest row both end here without writing.
            if (!c.moveToFirst() || c.getString(0).equals(lastId)) {
                return;
            }
            lastId = c.getString(0);
            // Spaces are dropped, so "+91 90000 11111" becomes "+919000011111", the form the test
            // expects in both tables.
            String sender = c.getString(1).replace(" ", "");
            String senderName = null;
            int folderSection = SMSUtils.checkFolderSection(sender, c.getString(2));
            String data = folderSection == 1 ? SMSUtils.contactExists(context, sender) : null;
            // contactExists gives "name:;number" on a match; the number replaces the address only
            // when it is not empty, while "none" or null leaves sender as it is and senderName
            // null.
            if (data != null && !data.equalsIgnoreCase("none")) {
                String[] str = data.split(":;");
                sender = str.length > 1 && str[1].length() > 0 ? str[1] : sender;
                senderName = str[0];
            }
            // A non-personal address with any non-digit loses its dashes and its first two
            // characters, so "VM-HDFCBK" becomes "VMHDFCBK" and then "HDFCBK".
            if (folderSection != 1 && !sender.matches("^[0-9]*$")) {
                sender = sender.replace("-", "").substring(2).toUpperCase();
            }
            Message message = new Message();
            message.setMessage(c.getString(2));
            message.setReadStatus(c.getString(3));
            message.setReceived(c.getString(4));
            message.setSender(sender);
            SentMessages sentMessages = new SentMessages(context);
            sentMessages.open();
            sentMessages.bulkInsertRecords(new ArrayList<>(Collections.singletonList(message)));
            sentMessages.close();
            MessageMap messageMap = new MessageMap(context);
            messageMap.open();
            // A null senderName is written here as the text "null", which
            // MessageMap.bulkInsertRecords turns back into SQL NULL; the date is the SMS's epoch
            // milliseconds as text.
            messageMap.bulkInsertRecords(new ArrayList<>(Collections.singletonList(
                    sender + ":;" + folderSection + ":;" + senderName + ":;" + c.getString(4))));
            messageMap.close();
        } finally {
            c.close();
        }
    }
}
