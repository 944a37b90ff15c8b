/*
 * Computes a 3x3 perspective transform that maps four source corners onto four destination
 * corners. Both quads are packed into native float arrays, and the native call fills a nine-float
 * result. That result buffer becomes wrapped, and matrix reads it back into a RenderScript
 * Matrix3f.
 */
package com.syrerex.photograph.core;

import android.graphics.PointF;
import android.renderscript.Matrix3f;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public class PGPerspectiveTransform {
    public Pointer wrapped;

    @SuppressWarnings({"SameParameterValue", "UnnecessaryLocalVariable"})
    static public PGPerspectiveTransform matching(
            PointF srcTopLeft,
            PointF dstTopLeft,
            PointF srcTopRight,
            PointF dstTopRight,
            PointF srcBottomLeft,
            PointF dstBottomLeft,
            PointF srcBottomRight,
            PointF dstBottomRight
            ) {
        // Holds nine floats, written by the native call below.
        Pointer result = new Memory(36);

        // Each quad is eight floats, x then y for top-left, top-right, bottom-left and
        // bottom-right, so the bottom-right y sits at offset 28.
        Pointer src = new Memory(32);
        src.setFloat(0, srcTopLeft.x);
        src.setFloat(4, srcTopLeft.y);
        src.setFloat(8, srcTopRight.x);
        src.setFloat(12, srcTopRight.y);
        src.setFloat(16, srcBottomLeft.x);
        src.setFloat(20, srcBottomLeft.y);
        src.setFloat(24, srcBottomRight.x);
        src.setFloat(28, srcBottomRight.y);

        // Destination corners use the same layout, so corner k of src is matched with corner k of
        // dst.
        Pointer dst = new Memory(32);
        dst.setFloat(0, dstTopLeft.x);
        dst.setFloat(4, dstTopLeft.y);
        dst.setFloat(8, dstTopRight.x);
        dst.setFloat(12, dstTopRight.y);
        dst.setFloat(16, dstBottomLeft.x);
        dst.setFloat(20, dstBottomLeft.y);
        dst.setFloat(24, dstBottomRight.x);
        dst.setFloat(28, dstBottomRight.y);

        PhotoGraph.pg_perspective_kernel_transform(result, src, dst);
        return new PGPerspectiveTransform(result);
    }

    /**
     * Wraps an existing nine-float buffer without reading it.
     */
    PGPerspectiveTransform(Pointer rawValue) {
        wrapped = rawValue;
    }

    public Matrix3f matrix() {
        Matrix3f matrix = new Matrix3f();
        // Float k of the result goes to set(k % 3, k / 3), so the first index changes fastest;
        // offset 20 (float 5), for example, becomes set(2, 1).
        matrix.set(0, 0, wrapped.getFloat(0));
        matrix.set(1, 0, wrapped.getFloat(4));
        matrix.set(2, 0, wrapped.getFloat(8));
        matrix.set(0, 1, wrapped.getFloat(12));
        matrix.set(1, 1, wrapped.getFloat(16));
        matrix.set(2, 1, wrapped.getFloat(20));
        matrix.set(0, 2, wrapped.getFloat(24));
        matrix.set(1, 2, wrapped.getFloat(28));
        matrix.set(2, 2, wrapped.getFloat(32));
        return matrix;
    }
}
