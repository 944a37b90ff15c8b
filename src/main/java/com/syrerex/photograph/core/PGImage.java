/*
 * Wraps a native image handle built from a bitmap, a solid color or a gradient kernel.
 * Transforming, cropping or inserting an intermediate each passes this handle to PhotoGraph and
 * wraps the returned pointer in a new PGImage. Colors cross to native code in linear sRGB with
 * premultiplied alpha. Each PGImage destroys its handle when finalized.
 */
package com.syrerex.photograph.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.renderscript.Float4;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.ArrayList;

public class PGImage {
    Pointer wrapped;

    @SuppressWarnings("NullableProblems")
    private static Float4 alphaPremultipliedComponents(Color color) {
        float[] components = color.convert(ColorSpace.get(ColorSpace.Named.LINEAR_SRGB)).getComponents();
        float r = components[0];
        float g = components[1];
        float b = components[2];
        float a = components[3];
        return new Float4(r * a, g * a, b * a, a);
    }

    static public PGImage gradient(RectF extent, Color topLeft, Color topRight, Color bottomLeft, Color bottomRight) {
        // The kernel is found by its native symbol name. Its arguments are positional, so the
        // extent comes first and the corners follow in top-left, top-right, bottom-left,
        // bottom-right order.
        PGKernel kernel = new PGKernel(PhotoGraph.pg_gradient_kernel);

        ArrayList<Object> arguments = new ArrayList<>();
        // The extent is packed as left, top, width, height, the same layout PGRect uses.
        arguments.add(new Float4(extent.left, extent.top, extent.width(), extent.height()));
        arguments.add(alphaPremultipliedComponents(topLeft));
        arguments.add(alphaPremultipliedComponents(topRight));
        arguments.add(alphaPremultipliedComponents(bottomLeft));
        arguments.add(alphaPremultipliedComponents(bottomRight));

        return kernel.apply(new PGRect(extent), arguments);
    }

    /**
     * The pixels are first copied into a native bitmap, and that bitmap is then wrapped as an
     * image.
     */
    public PGImage(Bitmap bitmap) {
        PGBitmap wrappedBitmap = new PGBitmap(bitmap);
        wrapped = PhotoGraph.pg_image_bitmap_create(wrappedBitmap.wrapped);
    }

    /**
     * Takes over a handle returned by PhotoGraph, which finalize later destroys.
     */
    PGImage(Pointer wrapped) {
        this.wrapped = wrapped;
    }

    public RectF extent() {
        // The native extent is read as x, y, width, height and converted to edge coordinates.
        PGRect rect = pgextent();
        return rect.toRectF();
    }

    public PGImage(Color color) {
        Float4 components = alphaPremultipliedComponents(color);
        wrapped = PhotoGraph.pg_image_color_create(components.x, components.y, components.z, components.w);
    }

    @Override
    protected void finalize() throws Throwable {
        PhotoGraph.pg_image_destroy(wrapped);
        super.finalize();
    }

    public PGImage transformed(Matrix transform) {
        // A non-affine matrix throws IllegalArgumentException here, before any native call is
        // made.
        PGAffineTransform wrappedTransform = new PGAffineTransform(transform);
        return new PGImage(PhotoGraph.pg_image_transform(wrapped, wrappedTransform.wrapped));
    }

    public PGImage cropped(RectF rect) {
        PGRect wrappedRect = new PGRect(rect);
        return new PGImage(PhotoGraph.pg_image_crop(wrapped, wrappedRect.wrapped));
    }

    public PGImage insertingIntermediate() {
        return new PGImage(PhotoGraph.pg_image_insert_intermediate(wrapped));
    }

    public PGRect pgextent() {
        return new PGRect(PhotoGraph.pg_image_extent(wrapped));
    }

    @Override
    public String toString() {
        // One byte beyond the reported length is allocated and passed as the capacity, leaving
        // room for the terminating zero that getString reads up to.
        long length = PhotoGraph.pg_image_debug_description_length(wrapped);
        Pointer p = new Memory(length + 1);
        PhotoGraph.pg_image_write_debug_description(wrapped, p, length + 1);
        return p.getString(0);
    }
}
