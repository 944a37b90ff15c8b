/*
 * Keeps a reference to the image scan activity passed to its constructor.
 */
package com.syrerex.features.image_scan;

public final class ImageScanActivityListener implements c.q.a.b_2.d_2 {

    public final ImageScanActivity activity;

    public ImageScanActivityListener(ImageScanActivity activity) {
        this.activity = activity;
    }
}
