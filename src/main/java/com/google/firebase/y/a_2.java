/*
 * Works out once, at construction, whether data collection is on by default. A value already
 * stored in device-protected shared preferences wins; otherwise the manifest meta-data flag is
 * used; otherwise the answer is true. The result is kept in a field that the synchronized a()
 * reads, and the constructor is the only place here that sets it.
 */
package com.google.firebase.y;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.events.Publisher;

public class a_2 {
    private final Context a;
    private final SharedPreferences b;
    private final Publisher c;
    private boolean d;

    public a_2(Context context, String name, Publisher handler) {
        a = context.createDeviceProtectedStorageContext(); // Gives context that is able to perform direct boot aware operations
        // Each name gets its own preferences file, so instances built with different names keep
        // separate stored flags; mode 0 is MODE_PRIVATE.
        b = a.getSharedPreferences("com.google.firebase.common.prefs:" + name, 0);
        c = handler;
        boolean enabled = true;
        if (b.contains("firebase_data_collection_default_enabled")) {
            enabled = b.getBoolean("firebase_data_collection_default_enabled", true);
        } else {
            // A failed package lookup, missing meta-data or missing key each leaves enabled at its
            // default of true, and NameNotFoundException is swallowed for the same outcome.
            try {
                PackageManager packageManager = a.getPackageManager();
                if (packageManager != null) {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(a.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo != null) {
                        Bundle metaData = applicationInfo.metaData;
                        if (metaData != null && metaData.containsKey("firebase_data_collection_default_enabled")) {
                            enabled = applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        d = enabled;
    }

    public synchronized boolean a() {
        return d;
    }
}
