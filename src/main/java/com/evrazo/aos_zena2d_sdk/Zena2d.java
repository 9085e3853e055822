/*
 * Holds the application context given to init, and reads app and device details from it and from
 * Build. init must run before getInstallTime, which uses the context.
 */
package com.evrazo.aos_zena2d_sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The SDK's entry point: keeps the application context and tells the app and device details that
 * Network reports.
 */
public class Zena2d {
    private static Zena2d instance = null;

    public static Zena2d getInstance() {
        if (instance == null) {
            instance = new Zena2d();
        }
        return instance;
    }

    private Context context;

    public void init(Context context) {
        // The application context is kept, not the one passed in, so this long-lived singleton
        // does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    public String getInstallTime() {
        try {
            // firstInstallTime is milliseconds since the epoch, returned as decimal text; a
            // package that cannot be found gives an empty string.
            return String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getBand() {
        return Build.BRAND;
    }

    public String getDeviceInfo() {
        return Build.MODEL;
    }
}
