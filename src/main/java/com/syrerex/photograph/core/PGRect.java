/*
 * Holds a rectangle in native memory as four floats (x, y, width, height) and converts it to and
 * from Android's RectF.
 */
package com.syrerex.photograph.core;

import android.graphics.RectF;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public class PGRect {
    public Pointer wrapped;

    /**
     * Wraps a pointer from native code, such as the one from pg_image_extent, which toRectF reads
     * in the same four-float layout.
     */
    PGRect(Pointer rawValue) {
        wrapped = rawValue;
    }

    public PGRect(RectF rect) {
        // RectF stores edges, so width and height are derived: RectF(10, 20, 110, 70) is written
        // as 10, 20, 100, 50.
        Pointer p = new Memory(16);
        p.setFloat(0, rect.left);
        p.setFloat(4, rect.top);
        p.setFloat(8, rect.width());
        p.setFloat(12, rect.height());
        wrapped = p;
    }

    RectF toRectF() {
        float x      = wrapped.getFloat(0);
        float y      = wrapped.getFloat(4);
        float width  = wrapped.getFloat(8);
        float height = wrapped.getFloat(12);
        // The edges are rebuilt by adding width and height back, so 10, 20, 100, 50 returns
        // RectF(10, 20, 110, 70).
        return new RectF(x, y, x + width, y + height);
    }
}
