/*
 * Each sample line is split on | into at most five fields. "contact|name|number" adds a contact,
 * and any other five-field line not starting with # adds an SMS as box|address|date|read|body.
 */
package phone;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.evlador.manage.sms.MainActivity;
import com.evlador.manage.sms.R;
import com.evlador.manage.sms.views.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/* The start: plays the Android host, the phone and its user on the stores of PhoneStore, filled from -Dsms=FILE. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static final String[] PERMISSIONS = {Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE};

    public static final String SAMPLE = "stubs/sample.sms";

    /* registers the stand-in stores and fills them from the file */
    public static void fill(String file) throws IOException {
        Robolectric.setupContentProvider(PhoneStore.class, "sms");
        Robolectric.setupContentProvider(PhoneStore.class, "com.android.contacts");
        for (String line : Files.readAllLines(Paths.get(file))) {
            String[] field = line.split("\\|", 5);
            if (field[0].equals("contact")) {
                ContentValues values = new ContentValues();
                values.put("display_name", field[1]);
                values.put("number", field[2]);
                RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), values);
            } else if (field.length == 5 && !line.startsWith("#")) {
                addSms(field[0], field[1].isEmpty() ? null : field[1], Long.parseLong(field[2]), field[3], field[4]);
            }
        }
    }

    /* the phone stores an SMS in box inbox or sent */
    public static void addSms(String box, String address, long date, String read, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("date", date);
        values.put("read", read);
        values.put("body", body);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/" + box), values);
        ShadowLooper.idleMainLooper();
    }

    /* the user answers the default-app prompt */
    public static void answerDefaultApp(SplashActivity splash, int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(splash.getPackageName());
        }
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent, resultCode, null);
    }

    /* the user answers the permission request, as Android hands it over */
    public static void answerPermissions(SplashActivity splash, int grantResult) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        int[] grantResults = new int[PERMISSIONS.length];
        // Every permission gets the same answer, unlike Android, where the user may grant some and
        // deny others.
        Arrays.fill(grantResults, grantResult);
        Intent answer = shadowOf(splash).getNextStartedActivity().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults);
        ReflectionHelpers.callInstanceMethod(Activity.class, splash, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, shadowOf(splash).getLastRequestedPermission().requestCode),
                ClassParameter.from(Intent.class, answer));
    }

    /* the user taps the app's icon */
    public static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /* fills the stores, then plays the first launch up to the end of the import */
    public static SplashActivity firstLaunch(String file) throws IOException, InterruptedException {
        fill(file);
        SplashActivity splash = launch();
        answerDefaultApp(splash, Activity.RESULT_OK);
        answerPermissions(splash, PackageManager.PERMISSION_GRANTED);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < 1000 && !splash.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return splash;
    }

    /* the rows that MainActivity shows when opened with this intent */
    public static List<String> mainScreen(Intent intent) {
        ListView list = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            rows.add(row.getString(1) + "  [" + row.getString(2) + "]");
        }
        return rows;
    }

    @Test
    public void start() throws Exception {
        SplashActivity splash = firstLaunch(System.getProperty("sms", SAMPLE));
        System.out.println(((TextView) splash.findViewById(R.id.loadingText)).getText());
        mainScreen(shadowOf(splash).getNextStartedActivity()).forEach(System.out::println);
        System.out.println(ShadowToast.getTextOfLatestToast());

        SplashActivity later = launch();
        answerPermissions(later, PackageManager.PERMISSION_GRANTED);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        System.out.println("later launch opens " + shadowOf(later).getNextStartedActivity().getComponent().getShortClassName());
    }
}
