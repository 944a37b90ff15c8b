/*
 * Singleton Adjust attribution callback. On every attribution change it has the shared RevenueCat
 * Purchases instance collect device identifiers, then records the Adjust ID from the attribution
 * there.
 */
package com.syrerex.application;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;
import com.revenuecat.purchases.Purchases;

public final class AdjustAttributionListener implements OnAttributionChangedListener {
    public static final AdjustAttributionListener instance = new AdjustAttributionListener();

    @Override
    public final void onAttributionChanged(AdjustAttribution adjustAttribution) {
        Purchases.Companion companion = Purchases.Companion;
        companion.getSharedInstance().collectDeviceIdentifiers();
        companion.getSharedInstance().setAdjustID(adjustAttribution.adid);
    }

    private AdjustAttributionListener() {
    }
}
