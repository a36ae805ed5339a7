/*
 * Registers an observer on the SMS inbox when created and removes it when destroyed. On each
 * change it checks the "notify" flag. If the flag is on, it reads the newest inbox row and posts
 * it on the "sms" channel when that row is unread and not the one shown last. The address becomes
 * the title, the body becomes the text, and a tap opens SplashActivity.
 */
package com.evlador.manage.sms.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.evlador.manage.sms.R;
import com.evlador.manage.sms.pojo.ServiceModel;
import com.evlador.manage.sms.views.SplashActivity;

/* While it runs, a new unread inbox SMS posts a notification that opens the app, when "notify" is on. */
public class NotificationService extends Service {

    private static final String CHANNEL_ID = "sms";
    /**
     * _id of the newest inbox SMS already notified, so further changes for the same message post
     * nothing more.
     */
    private String lastId;
    private NotificationManager mgr;

    /**
     * new Handler() takes the looper of the thread that builds the service, the main thread for a
     * service Android starts, so onChange runs there.
     */
    private final ContentObserver inboxObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (ServiceModel.getInstance().fetchBoolean("notify")) {
                notifyNewestSms();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android 8 (API 26); below it NotificationCompat ignores the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mgr.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        getContentResolver().registerContentObserver(Uri.parse("content://sms/inbox"), true, inboxObserver);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(inboxObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void notifyNewestSms() {
        Cursor c = getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[]{"_id", "address", "body", "read"}, null, null, "date DESC");
        if (c == null) {
            return;
        }
        try {
            // Only the newest row is examined: an empty inbox, a newest SMS whose read column is
            // not 0, or one already notified posts nothing. If two arrive between checks, only the
            // later one is posted.
            if (!c.moveToFirst() || c.getInt(3) != 0 || c.getString(0).equals(lastId)) {
                return;
            }
            lastId = c.getString(0);
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), 0);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(c.getString(1))
                    .setContentText(c.getString(2))
                    .setContentIntent(open)
                    .build();
            // The SMS _id is the notification id, so an SMS with _id 42 posts under 42 and each
            // message gets its own notification.
            mgr.notify(Integer.parseInt(lastId), notification);
        } finally {
            c.close();
        }
    }
}
