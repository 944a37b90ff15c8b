package com.syrerex.application;

import com.google.firebase.remoteconfig.j_2;

import d.e.a.e.h.f_2;
import d.e.a.e.h.l_2;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;

import java.util.HashMap;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Completion listener for a remote config task. When r() is true, every key is forwarded;
 * otherwise only a message is logged.
 */
public final class RemoteConfigUpdateListener implements f_2 {
    public final j_2 remoteConfig;

    public RemoteConfigUpdateListener(j_2 config) {
        this.remoteConfig = config;
    }

    @Override
    public final void a(l_2 task) {
        Intrinsics.checkNotNullParameter(this.remoteConfig, "$remoteConfig");
        Intrinsics.checkNotNullParameter(task, "task");
        if (task.r()) {
            Timber.d(Intrinsics.stringPlus("\u2699\ufe0f \u2705 Remote Config updated: ", (Boolean) task.n()));
            // Every remote config value is forwarded as a user property to each analytics service
            for (String key : (Set<String>) ((HashMap) this.remoteConfig.b()).keySet()) {
                // Every value is read as a string, whatever type it had in the config.
                String value = this.remoteConfig.f(key);
                Intrinsics.checkNotNullExpressionValue(value, "remoteConfig.getString(key)");
                Intrinsics.checkNotNullExpressionValue(key, "key");
                Intrinsics.checkNotNullParameter(key, "key");
                Intrinsics.checkNotNullParameter(value, "userProperty");
                // One JSONObject per key, so each service gets a separate update for every key.
                JSONObject properties = new JSONObject();
                try {
                    // JSONException is a checked exception; it is rethrown unchecked instead of
                    // being swallowed.
                    properties.put(key, value);
                } catch (JSONException e) {
                    throw sneakyThrow(e);
                }
                d.a.a.b_2.a().B(properties);
                com.google.firebase.analytics.ktx.a_2.a(com.google.firebase.ktx.a_2.a)
                        .b(kotlin.G.a_2.C(key, " ", "_", false, 4, null), value);
                UserAttributes attributes = new UserAttributes.Builder().withCustomAttribute(key, value).build();
                Intercom.client().updateUser(attributes);
            }
            return;
        }
        // m() may return null, and then the logged message is null.
        Exception exception = task.m();
        Timber.e(Intrinsics.stringPlus("\u2699\ufe0f \u26a0\ufe0f Remote Config not updated : ",
                exception == null ? null : exception.getMessage()));
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the checked exception propagates without being wrapped or
        // declared.
        throw (T) thrown;
    }
}
