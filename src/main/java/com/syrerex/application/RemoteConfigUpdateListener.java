/*
 * Holds the FirebaseRemoteConfig given at construction and reads it only when onComplete runs, so
 * the values forwarded are those the config holds at that moment. Each key and its string value go
 * to three user-property sinks in turn: the InstanceRegistry, Firebase Analytics and Intercom.
 */
package com.syrerex.application;

import analytics.session.InstanceRegistry;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.ktx.AnalyticsKt;
import com.google.firebase.ktx.Firebase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;

import java.util.HashMap;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Completion listener for a remote config task. When the task succeeded, every key is forwarded;
 * otherwise only a message is logged.
 */
public final class RemoteConfigUpdateListener implements OnCompleteListener<Boolean> {
    public final FirebaseRemoteConfig remoteConfig;

    public RemoteConfigUpdateListener(FirebaseRemoteConfig config) {
        this.remoteConfig = config;
    }

    @Override
    public final void onComplete(Task<Boolean> task) {
        Intrinsics.checkNotNullParameter(this.remoteConfig, "$remoteConfig");
        Intrinsics.checkNotNullParameter(task, "task");
        if (task.isSuccessful()) {
            // The task's Boolean result is turned into text and appended to the log message.
            Timber.d(Intrinsics.stringPlus("\u2699\ufe0f \u2705 Remote Config updated: ", task.getResult()));
            // Every remote config value is forwarded as a user property to each analytics service
            for (String key : (Set<String>) ((HashMap) this.remoteConfig.getAll()).keySet()) {
                // Every value is read as a string, whatever its remote type, so all three sinks
                // receive text.
                String value = this.remoteConfig.getString(key);
                Intrinsics.checkNotNullExpressionValue(value, "remoteConfig.getString(key)");
                Intrinsics.checkNotNullExpressionValue(key, "key");
                Intrinsics.checkNotNullParameter(key, "key");
                Intrinsics.checkNotNullParameter(value, "userProperty");
                // Each key gets a fresh one-entry JSONObject, so InstanceRegistry receives one
                // property per call rather than one batch for all keys.
                JSONObject properties = new JSONObject();
                try {
                    properties.put(key, value);
                } catch (JSONException e) {
                    // A JSONException is rethrown unchecked through sneakyThrow, so onComplete
                    // needs no throws clause.
                    throw sneakyThrow(e);
                }
                InstanceRegistry.getInstance().setUserProperties(properties);
                // Spaces in the key become underscores for Firebase Analytics only; for example,
                // "paywall style" is set as "paywall_style", while the other two sinks get the key
                // unchanged.
                AnalyticsKt.getAnalytics(Firebase.INSTANCE)
                        .setUserProperty(key.replace(" ", "_"), value);
                UserAttributes attributes = new UserAttributes.Builder().withCustomAttribute(key, value).build();
                // Intercom is updated once per key rather than once with all attributes together.
                Intercom.client().updateUser(attributes);
            }
            return;
        }
        // getException() may return null, and then the logged message is null.
        Exception exception = task.getException();
        Timber.e(Intrinsics.stringPlus("\u2699\ufe0f \u26a0\ufe0f Remote Config not updated : ",
                exception == null ? null : exception.getMessage()));
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown as it is. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
