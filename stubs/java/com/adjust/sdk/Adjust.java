/*
 * Stand-in for Adjust's Adjust entry point (com.adjust:adjust-android; not served, needs Adjust's
 * servers): keeps the configuration; with no attribution server, no attribution ever arrives.
 */
package com.adjust.sdk;

public class Adjust {
    private static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static AdjustConfig getConfig() {
        return config;
    }
}
