/*
 * Packs an affine android Matrix into a six-float native buffer, which PGImage.transformed passes
 * to the native transform call.
 */
package com.syrerex.photograph.core;

import android.graphics.Matrix;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public class PGAffineTransform {
    Pointer wrapped;

    public PGAffineTransform(Matrix matrix) {
        // Only affine matrices are accepted, so the last row is 0, 0, 1 and can be dropped; any
        // other matrix throws IllegalArgumentException.
        if (!matrix.isAffine()) {
            throw new IllegalArgumentException();
        }

        float[] values = new float[9];
        matrix.getValues(values);

        // Layout is scaleX, skewX, skewY, scaleY, transX, transY, so a translate by (5, 7) is
        // stored as 1, 0, 0, 1, 5, 7.
        Pointer pointer = new Memory(4 * 6);
        pointer.setFloat(0, values[0]);
        pointer.setFloat(4, values[1]);
        pointer.setFloat(8, values[3]);
        pointer.setFloat(12, values[4]);
        pointer.setFloat(16, values[2]);
        pointer.setFloat(20, values[5]);
        wrapped = pointer;
    }
}
