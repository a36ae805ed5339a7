/*
 * Robolectric tests that play the app end to end through phone.Launch. They cover the splash flow
 * of the default-app prompt and the permission request, and the first import of a sample SMS file
 * into folders, messages and message_map. They also cover the main list and the two content
 * observers. Each test gets a fresh Robolectric application, and query reads the app's database
 * file directly to check rows.
 */
package com.evlador.manage.sms;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.evlador.manage.sms.pojo.ServiceModel;
import com.evlador.manage.sms.services.NotificationService;
import com.evlador.manage.sms.views.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static phone.Launch.*;

@RunWith(RobolectricTestRunner.class)
public class SmsManagerTest {

    private final String pkg = RuntimeEnvironment.getApplication().getPackageName();

    /**
     * Flags 0 is OPEN_READWRITE without CREATE, so the file must exist, which holds only after an
     * import; the result is the first column of the first row as a string.
     */
    private static String query(String sql) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("sms_manager.db").getPath(), null, 0)) {
            return DatabaseUtils.stringForQuery(db, sql, null);
        }
    }

    @Test
    public void launchStartsServiceAndAsksToBeDefaultAppOrForPermissions() {
        // Not yet default: the splash starts NotificationService and asks to become the default
        // SMS app, and no permission request has been made.
        SplashActivity splash = launch();
        assertEquals(NotificationService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
        Intent prompt = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, prompt.getAction());
        assertEquals(pkg, prompt.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        assertNull(shadowOf(splash).getLastRequestedPermission());

        // Once the app is already default, a new launch skips the prompt and asks at once for all
        // five permissions.
        ShadowSms.setDefaultSmsPackage(pkg);
        splash = launch();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        assertArrayEquals(PERMISSIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * A cancelled default-app answer finishes the splash; an accepted one moves on to the
     * permission request.
     */
    @Test
    public void declinedDefaultAppClosesAndAcceptedAsksForPermissions() {
        SplashActivity splash = launch();
        answerDefaultApp(splash, Activity.RESULT_CANCELED);
        assertTrue(splash.isFinishing());

        splash = launch();
        answerDefaultApp(splash, Activity.RESULT_OK);
        assertArrayEquals(PERMISSIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void deniedOrEmptyPermissionAnswerShowsRetryDialog() {
        ShadowSms.setDefaultSmsPackage(pkg);
        SplashActivity splash = launch();
        // An empty answer and a denied one each show the retry dialog, hence two dialogs.
        splash.onRequestPermissionsResult(1, new String[0], new int[0]);
        answerPermissions(splash, PackageManager.PERMISSION_DENIED);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission Access", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        // Positive asks for the permissions again and negative finishes the splash; idleMainLooper
        // runs what each click posted before the check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(splash.isFinishing());
    }

    /**
     * Imports SAMPLE, then checks the three flags, the final progress text, the three default
     * folders, 5 inbox and 2 sent rows, and four map rows newest first.
     */
    @Test
    public void firstLaunchImportsEverySmsIntoFoldersAndMap() throws Exception {
        SplashActivity splash = firstLaunch(SAMPLE);
        ServiceModel flags = ServiceModel.getInstance();
        assertTrue(flags.fetchBoolean("firstlaunch") && flags.fetchBoolean("notify") && flags.fetchBoolean("initial-done"));
        assertEquals("Loading... 100% done.", ((TextView) splash.findViewById(R.id.loadingText)).getText().toString());
        assertEquals("1 Personal,2 Updates,3 Promotions", query("SELECT group_concat(section || ' ' || name) FROM folders"));
        assertEquals("5 2", query("SELECT (SELECT COUNT(*) FROM messages) || ' ' || (SELECT COUNT(*) FROM sent_messages)"));
        // a promotion keeps Updates; an older sent SMS keeps the newer date
        assertEquals("+919876543210 1 Asha Rao 1765000500000,SHOPPR 3 1765000400000,+919000011111 1 1765000300000,HDFCBK 2 1765000200000",
                query("SELECT group_concat(sender || ' ' || section || ' ' || ifnull(sender_name || ' ', '') || date)"
                        + " FROM (SELECT * FROM message_map ORDER BY date DESC)"));
        // After the import the splash opens MainActivity with first_lunch set, which MainActivity
        // turns into its count toast.
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("first_lunch", false));
    }

    /**
     * Clearing initial-done and the default package makes the second firstLaunch import again.
     * folders stays at 3 because createFolder ignores a repeated section key.
     */
    @Test
    public void repeatedImportKeepsThreeFolders() throws Exception {
        firstLaunch(SAMPLE);
        ServiceModel.getInstance().store("initial-done", false);
        ShadowSms.setDefaultSmsPackage(null);
        firstLaunch(SAMPLE);
        assertEquals("3", query("SELECT COUNT(*) FROM folders"));
    }

    /**
     * With initial-done set and the permissions granted, the splash waits 2000 ms: at 1999 ms
     * nothing has started, one more millisecond opens MainActivity, and the notification posted
     * here is gone.
     */
    @Test
    public void laterLaunchClearsNotificationsAndOpensMainAfterTwoSeconds() {
        ServiceModel.getInstance().store("initial-done", true);
        ShadowSms.setDefaultSmsPackage(pkg);
        SplashActivity splash = launch();
        NotificationManager mgr = splash.getSystemService(NotificationManager.class);
        mgr.notify(1, new Notification());
        answerPermissions(splash, PackageManager.PERMISSION_GRANTED);
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, shadowOf(mgr).size());
    }

    /**
     * Names come from COALESCE(sender_name, sender), so a contact shows by name and others by
     * address, and the folder comes from the join on section; the four rows match the toast's
     * count.
     */
    @Test
    public void mainScreenListsConversationsNewestFirstWithFolder() throws Exception {
        SplashActivity splash = firstLaunch(SAMPLE);
        assertEquals("[Asha Rao  [Personal], SHOPPR  [Promotions], +919000011111  [Personal], HDFCBK  [Updates]]",
                mainScreen(shadowOf(splash).getNextStartedActivity()).toString());
        assertEquals("4 conversations sorted into folders", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A sent SMS added after the import reaches SmsObserver, which compacts the spaced address and
     * moves that sender's map row to 1765000900000, now the newest date.
     */
    @Test
    public void sentSmsIsRecordedAndMovesSenderRow() throws Exception {
        firstLaunch(SAMPLE);
        addSms("sent", "+91 90000 11111", 1765000900000L, "0", "HELP");
        assertEquals("+919000011111 HELP", query("SELECT sender || ' ' || message FROM sent_messages ORDER BY _id DESC"));
        assertEquals("+919000011111 1765000900000", query("SELECT sender || ' ' || date FROM message_map ORDER BY date DESC"));
    }

    /**
     * Only fill runs here, so "notify" was never stored and reads false: the first unread SMS
     * posts nothing. After it is set, the next one gives one notification titled with its address.
     */
    @Test
    public void newUnreadSmsNotifiesOnlyWhileNotifyIsOn() throws Exception {
        fill(SAMPLE);
        // Builds NotificationService from the intent the splash started, so its inbox observer is
        // registered for the addSms calls below.
        Robolectric.buildService(NotificationService.class, shadowOf(launch()).getNextStartedService()).create();
        ShadowNotificationManager mgr = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        addSms("inbox", "VM-HDFCBK", 1765000900000L, "0", "Rs 20 debited");
        assertEquals(0, mgr.size());

        ServiceModel.getInstance().store("notify", true);
        addSms("inbox", "+919876543210", 1765001000000L, "0", "Call me");
        assertEquals(1, mgr.size());
        assertEquals("+919876543210", mgr.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call me", mgr.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
