/*
 * Stand-in for Intercom's Android SDK client (io.intercom.android:intercom-sdk; not served, needs
 * Intercom's servers): keeps the events, the user's custom attributes and the number of times the
 * messenger was asked for in memory, in this process, for tests to read.
 */
package io.intercom.android.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Intercom {

    private static final Intercom client = new Intercom();

    public final List<Map.Entry<String, Map<String, ?>>> events = new ArrayList<>();
    public final Map<String, Object> userAttributes = new HashMap<>();
    public int messengerDisplayCount;

    public static String apiKey;

    public static void initialize(android.app.Application application, String apiKey, String appId) {
        Intercom.apiKey = apiKey;
    }

    public static Intercom client() {
        return client;
    }

    public synchronized void logEvent(String eventName, Map<String, ?> metaData) {
        events.add(new java.util.AbstractMap.SimpleImmutableEntry<>(eventName, metaData));
    }

    public synchronized void updateUser(UserAttributes userAttributes) {
        this.userAttributes.putAll(userAttributes.customAttributes);
    }

    public synchronized void displayMessenger() {
        messengerDisplayCount++;
    }
}
