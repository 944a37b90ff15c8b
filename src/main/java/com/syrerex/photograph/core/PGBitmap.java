/*
 * Copies an Android Bitmap's pixels into native memory and wraps them in a native bitmap tagged
 * RGBA8, which PGImage turns into an image; finalize releases the native bitmap.
 */
package com.syrerex.photograph.core;

import android.graphics.Bitmap;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public class PGBitmap {
    Pointer wrapped;

    public PGBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Pointer pointer = new Memory(bitmap.getAllocationByteCount());
        // The JNA ByteBuffer views the native Memory directly, so copyPixelsToBuffer writes the
        // raw pixels straight into it.
        bitmap.copyPixelsToBuffer(pointer.getByteBuffer(0, bitmap.getAllocationByteCount()));
        wrapped = PhotoGraph.pg_bitmap_create(width, height, pointer, PhotoGraph.PG_BITMAP_TYPE_RGBA8, true);
    }

    @Override
    protected void finalize() throws Throwable {
        PhotoGraph.pg_bitmap_release(wrapped);
        super.finalize();
    }
}
