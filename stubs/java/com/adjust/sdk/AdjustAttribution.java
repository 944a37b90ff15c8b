/* Stand-in for Adjust's AdjustAttribution (com.adjust.sdk:adjust-android; not served). */
package com.adjust.sdk;

public class AdjustAttribution {
    public String adid;
}
