/*
 * Stores the Application in a static field at startup, so ServiceModel can reach preferences
 * without a Context.
 */
package com.evlador.manage.sms;

import android.app.Application;
import android.content.Context;

public class SmsApplication extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
