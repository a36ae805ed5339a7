/*
 * A lazily created singleton that reads and writes boolean flags in the "service_model"
 * preferences file, such as "notify" and "initial-done".
 */
package com.evlador.manage.sms.pojo;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlador.manage.sms.SmsApplication;

/* The app's flags, kept in SharedPreferences so that they last across launches. */
public class ServiceModel {

    private static ServiceModel instance;

    public static synchronized ServiceModel getInstance() {
        if (instance == null) {
            instance = new ServiceModel();
        }
        return instance;
    }

    /**
     * Needs SmsApplication.onCreate to have run first, because the file is reached through its
     * static context.
     */
    private SharedPreferences preferences() {
        return SmsApplication.context.getSharedPreferences("service_model", Context.MODE_PRIVATE);
    }

    public void store(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public boolean fetchBoolean(String key) {
        // A key that was never stored reads as false.
        return preferences().getBoolean(key, false);
    }
}
