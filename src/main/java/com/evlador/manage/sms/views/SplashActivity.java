/*
 * Runs the launch screen: it asks to become the default SMS app when needed, requests SMS, contact
 * and phone permissions, then either goes straight to MainActivity or, on first run, imports the
 * device's inbox and sent messages into the local tables. The path is onCreate, then the
 * default-app prompt (onActivityResult), then requestForPermission, then
 * onRequestPermissionsResult, which on first run starts PrefetchData. PrefetchData reads the inbox
 * pass and then the sent pass, merging both into msgMapList, and only then writes messages and the
 * per-sender map. The "initial-done" flag stored at the end of that work is what sends later
 * launches down the short path to MainActivity.
 */
package com.evlador.manage.sms.views;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evlador.manage.sms.MainActivity;
import com.evlador.manage.sms.R;
import com.evlador.manage.sms.SmsObserver;
import com.evlador.manage.sms.database.Folders;
import com.evlador.manage.sms.database.MessageMap;
import com.evlador.manage.sms.database.Messages;
import com.evlador.manage.sms.database.SentMessages;
import com.evlador.manage.sms.pojo.Message;
import com.evlador.manage.sms.pojo.ServiceModel;
import com.evlador.manage.sms.services.NotificationService;
import com.evlador.manage.sms.utils.SMSUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class SplashActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final int REQUEST_CODE_SMS = 99;

    public Handler handler = new Handler();

    /**
     * Keyed by the normalized sender; each value is "sender:;folder:;senderName:;date", and the
     * inbox pass and then the sent pass overwrite it so one entry per sender survives.
     */
    HashMap<String, String> msgMapList = new HashMap<>();
    ArrayList<String> sentMsgMapList = new ArrayList<>();
    /**
     * Filled by readAndSaveInbox and written to the Messages table only in saveInboxData.
     */
    private ArrayList<Message> msgList = new ArrayList<>();
    public ProgressBar prgBar;
    public TextView loadingTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startService(new Intent(this, NotificationService.class));
        // Below KitKat there is no default-app role to request, so permissions are asked for
        // directly; otherwise the user must first accept the default-app prompt.
        if (SMSUtils.isBelowKitKat() || SMSUtils.isDefaultApp(this)) {
            requestForPermission();
        } else {
            checkForDefaultApp();
        }
    }


    public void checkForDefaultApp() {
        Intent changeDefault =
                new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        changeDefault.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                getPackageName());
        // The answer arrives in onActivityResult under REQUEST_CODE_SMS.
        startActivityForResult(changeDefault, REQUEST_CODE_SMS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    @Nullable Intent data) {
        // If the user declines the default-app prompt, the splash screen closes.
        if (requestCode == REQUEST_CODE_SMS) {
            boolean isDefaultApp = (resultCode == Activity.RESULT_OK);
            if (!isDefaultApp) {
                finish();
            } else {
                requestForPermission();
            }

        }
    }

    //CALL FOR PERMISSIONS
    public void requestForPermission() {
        // Request code 1 is the value onRequestPermissionsResult switches on.
        ActivityCompat.requestPermissions(SplashActivity.this, new String[]
                {Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS,
                        Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE}, 1);
    }

    //"handle the permission request, if denied once then it will pop up again or either close the app"
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // One denied permission out of the five is enough to show the retry dialog and
                // stop here.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        retryAlertDialog();
                        return;
                    }
                }

                // An empty grantResults array skips the loop above and lands in the else branch,
                // so it is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // "initial-done" is stored only after PrefetchData has finished its whole
                    // import, so an interrupted first run repeats the import on the next launch.
                    if (!ServiceModel.getInstance().fetchBoolean("initial-done")) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ServiceModel.getInstance().store("firstlaunch", true);
                                ServiceModel.getInstance().store("notify", true);
                                // The progress bar and text are looked up here, before execute(),
                                // because onPreExecute and onProgressUpdate use them.
                                prgBar = findViewById(R.id.progress_bar_first);
                                prgBar.setVisibility(View.VISIBLE);
                                loadingTextView = findViewById(R.id.loadingText);
                                loadingTextView.setVisibility(View.VISIBLE);
                                new PrefetchData().execute();
                                Uri allMessage = Uri.parse("content://sms/sent");
                                SmsObserver sentObserver = new SmsObserver(new Handler(), getApplicationContext());
                                // The observer watches the sent URI and its descendants
                                // (notifyForDescendants is true).
                                getContentResolver().registerContentObserver(allMessage, true, sentObserver);
                                Toast.makeText(getApplicationContext(), "Please wait while we Manage Your SMS...", Toast.LENGTH_LONG).show();
                            }
                        }, 1000);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                // All notifications posted by this app are cleared before the main
                                // screen opens.
                                NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                mgr.cancelAll();
                                startActivity(intent);
                                finish();
                            }
                        }, 2000);
                    }
                } else {
                    retryAlertDialog();
                    return;
                }
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void retryAlertDialog() {
        // Retry calls requestForPermission again, which loops back into
        // onRequestPermissionsResult; Quit just finishes the activity.
        new AlertDialog.Builder(SplashActivity.this).setTitle("Permission Access").
                setMessage("If you deny this permission app does not allows you to go forward")
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestForPermission();
                    }
                }).setNegativeButton("Quit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        })
                .show().create();
    }

    private class PrefetchData extends AsyncTask<Void, Integer, Void> {
        /**
         * totalMsg is the sum of the inbox and sent row counts, so a single percentage runs from 0
         * to 100 across both passes.
         */
        int totalMsg = 0;
        int processedMsg = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prgBar.setMax(100);
            prgBar.setProgress(0);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            doFirstTimeSetup();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is already a percentage computed as processedMsg * 100 / totalMsg.
            int value = values[0];
            loadingTextView.setText("Loading... " + value + "% done.");
            prgBar.setProgress(value);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("first_lunch", true);
            startActivity(intent);
            // Drops any runnables still pending on the handler before the activity finishes.
            handler.removeCallbacksAndMessages(null);
            finish();
        }

        public void doFirstTimeSetup() {

            // Folders are created before any message is read.
            createDefaultFolders();
            Uri allMessage = Uri.parse("content://sms/inbox");
            // Ordering the inbox by ascending date means later rows overwrite msgMapList with
            // newer dates; the sent query has no ordering, which is why readAndSaveSent compares
            // dates itself.
            Cursor c = getContentResolver().query(allMessage, new String[]{"address", "body", "read", "date"},
                    null, null, "date ASC");
            Uri allSentMessage = Uri.parse("content://sms/sent");
            Cursor cursor = getContentResolver().query(allSentMessage, null,
                    null, null, null);
            // A null cursor adds nothing to totalMsg and is skipped by both read methods.
            if (c != null) {
                totalMsg = c.getCount();
            }
            if (cursor != null) {
                totalMsg += cursor.getCount();
            }

            // The inbox must be read first: the sent pass and saveInboxData, which readAndSaveSent
            // calls at its end, rely on msgMapList and msgList already holding inbox data.
            readAndSaveInbox(c);
            readAndSaveSent(cursor);
            ServiceModel.getInstance().store("initial-done", true);
        }

        /* read contents of inbox */
        public void readAndSaveInbox(Cursor c) {

            if (c != null) {
                while (c.moveToNext()) {
                    String senderName = null;
                    String sender = c.getString(c.getColumnIndexOrThrow("address"));
                    String msg = c.getString(c.getColumnIndexOrThrow("body"));
                    String read = c.getString(c.getColumnIndexOrThrow("read"));
                    String received = c.getString(c.getColumnIndexOrThrow("date"));
                    // Rows with no address still count toward progress but produce neither a
                    // message nor a map entry.
                    if (sender != null) {
                        sender = sender.replace(" ", "");
                    } else {
                        processedMsg++;
                        // Example: with 150 rows in total and 37 processed, 37 * 100 / 150 gives
                        // 24 under integer division.
                        publishProgress(((processedMsg * 100) / totalMsg));
                        continue;
                    }
                    String data = null;

                    // The returned section is used as the folder value in the map entry; only
                    // section 1 gets a contact lookup.
                    int folderSection = SMSUtils.checkFolderSection(sender, msg);

                    // check for matching contacts in phone
                    if (folderSection == 1) {
                        data = SMSUtils.contactExists(getApplicationContext(), sender);
                        if (data != null && !data.equalsIgnoreCase("none")) {
                            // The lookup result is split into a name in field 0 and a number in
                            // field 1; the number replaces the sender only when it is present and
                            // non-empty, and the name is always taken from field 0.
                            String[] str = data.split(":;");
                            sender = str.length > 1 && str[1].length() > 0 ? str[1] : sender;
                            senderName = str[0];
                        }
                    }
                    // strip the prefix from alphanumeric sender ids of non-personal messages
                    if (folderSection != 1 && !sender.matches("^[0-9]*$")) {
                        sender = sender.replace("-", "");
                        // Example: "AB-XYZABC" becomes "ABXYZABC" after the dash is removed, then
                        // "XYZABC" after the first two characters are dropped.
                        sender = sender.substring(2).toUpperCase();
                        Log.i("sender-name ", sender);
                    }

                    data = sender + ":;" + folderSection + ":;" + senderName + ":;" + received;
                    String val = msgMapList.get(sender);

                    // A sender already mapped to another folder keeps that folder when a later
                    // message classifies as 3; for example, an entry with folder 2 followed by a
                    // section-3 message stays at 2, with the newer date.
                    if (folderSection == 3 && val != null) {
                        String val2 = val.split(":;")[1];
                        if (!"3".equalsIgnoreCase(val2)) {
                            data = sender + ":;" + val2 + ":;" + senderName + ":;" + received;
                        }
                    }

                    msgMapList.put(sender, data);

                    Message message = new Message();
                    message.setMessage(msg);
                    message.setReadStatus(read);
                    message.setReceived(received);
                    message.setSender(sender);

                    // Every inbox row with an address is kept here, whatever happened to its map
                    // entry.
                    msgList.add(message);
                    processedMsg++;

                    publishProgress(((processedMsg * 100) / totalMsg));

                }
                c.close();
            }
        }

        private void saveInboxData() {
            Messages messages = new Messages(getApplicationContext());
            messages.open();
            messages.bulkInsertRecords(msgList);
            messages.close();
            ArrayList<String> dataList = new ArrayList<String>(msgMapList.values());
            // sort by the timestamp in the fourth field (sender :; folder :; senderName :; date)
            Collections.sort(dataList, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Entries are compared by the date in field 3, giving oldest first; entries
                    // with fewer than four fields, or a date that fails to parse, compare as -1.
                    String str1[] = o1.split(":;");
                    String str2[] = o2.split(":;");
                    if (str1.length > 3 && str2.length > 3) {

                        try {
                            long date1 = Long.parseLong(str1[3]);
                            long date2 = Long.parseLong(str2[3]);
                            Date d1 = new Date(date1);
                            Date d2 = new Date(date2);
                            return d1.compareTo(d2);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return -1;
                        }
                    }
                    return -1;
                }
            });
            MessageMap messageMap = new MessageMap(getApplicationContext());
            messageMap.open();
            // The map rows are written in that date order.
            messageMap.bulkInsertRecords(dataList);
            messageMap.close();
        }

        /* read contents of sent items */
        public void readAndSaveSent(Cursor c) {
            if (c != null) {
                ArrayList<Message> sentMsgs = new ArrayList<>();
                while (c.moveToNext()) {
                    String sender = c.getString(c.getColumnIndexOrThrow("address"));
                    String msg = c.getString(c.getColumnIndexOrThrow("body"));
                    String read = c.getString(c.getColumnIndexOrThrow("read"));
                    String received = c.getString(c.getColumnIndexOrThrow("date"));
                    String senderName = null;
                    sender = sender.replace(" ", "");
                    int folderSection = SMSUtils.checkFolderSection(sender, msg);
                    // The sent pass uses the same normalization as the inbox pass, so both produce
                    // the same key for the same sender.
                    String data = sender;
                    // check for matching contacts in phone
                    if (folderSection == 1) {
                        data = SMSUtils.contactExists(getApplicationContext(), sender);
                        if (data != null && !data.equalsIgnoreCase("none")) {
                            String[] str = data.split(":;");
                            sender = str.length > 1 && str[1].length() > 0 ? str[1] : sender;
                            senderName = str[0];
                        }
                    }
                    if (folderSection != 1 && !sender.matches("^[0-9]*$")) {
                        sender = sender.replace("-", "").substring(2).toUpperCase();
                    }
                    data = sender + ":;" + folderSection + ":;" + senderName + ":;" + received;
                    String val = msgMapList.get(sender);
                    boolean check = true;

                    // keep an existing entry that is newer than this sent message
                    if (val != null) {
                        String[] str = val.split(":;");
                        if (str.length > 3) {
                            Date msgRDate = new Date(Long.parseLong(str[3]));
                            Date sentDate = new Date(Long.parseLong(received));
                            check = !msgRDate.after(sentDate);
                        }
                    }
                    if (check) {
                        msgMapList.put(sender, data);
                    }

                    // Every sent row is stored in SentMessages whether or not it replaced the map
                    // entry.
                    Message message = new Message();
                    message.setMessage(msg);
                    message.setReadStatus(read);
                    message.setReceived(received);
                    message.setSender(sender);
                    sentMsgs.add(message);
                    processedMsg++;
                    publishProgress(((processedMsg * 100) / totalMsg));
                }
                SentMessages sentMessages = new SentMessages(getApplicationContext());
                sentMessages.open();
                sentMessages.bulkInsertRecords(sentMsgs);
                sentMessages.close();
                c.close();
            }
            // Runs even when the sent cursor is null, so inbox messages and the map are saved in
            // every case, and always after the sent pass has merged into msgMapList.
            saveInboxData();
        }

        public void createDefaultFolders() {
            Folders folders = new Folders(getApplicationContext());
            folders.open();
            // Three folders are created, with ids 1, 2 and 3 that line up with the section numbers
            // produced by SMSUtils.checkFolderSection.
            folders.createFolder("Personal", 1, 1, 0, 0);
            folders.createFolder("Updates", 2, 1, 0, 1);
            folders.createFolder("Promotions", 3, 1, 0, 2);
            folders.close();
        }
    }
}
