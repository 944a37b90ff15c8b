/*
 * Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.android; needs Facebook): every
 * logger's events are kept in memory, in this process, in loggedEvents for tests to read.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {

    public static final List<Map.Entry<String, Bundle>> loggedEvents = new CopyOnWriteArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        loggedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, parameters));
    }
}
