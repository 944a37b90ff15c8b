/*
 * Binds the native library "photograph" to this class through JNA direct mapping, so each static
 * native method here calls the C function of the same name, with each Pointer passed as a native
 * address. Images, bitmaps, kernel argument lists and contexts are opaque Pointer handles that one
 * native call returns and others take back. Each kind has a matching destroy or release call, and
 * nothing in this class frees them on its own. The int constants are the codes these calls take
 * for pixel layouts and argument types.
 */
package com.syrerex.photograph.core;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class PhotoGraph {
    /**
     * Returns a long, the same type as the length parameter of pg_image_write_debug_description,
     * which takes a buffer Pointer str and that length.
     */
    static native long pg_image_debug_description_length(Pointer image);

    static native void pg_image_write_debug_description(Pointer image, Pointer str, long length);

    static native void pg_image_destroy(Pointer image);

    /**
     * The image and bitmap calls have no public modifier, so only code in
     * com.syrerex.photograph.core can reach them. The kernel, context and extent calls from
     * pg_kernel_arguments_set on are public.
     */
    static native Pointer pg_image_bitmap_create(Pointer image);

    static native Pointer pg_image_crop(Pointer image, Pointer location);

    static native Pointer pg_image_color_create(float red, float green, float blue, float alpha);

    static native Pointer pg_image_transform(Pointer image, Pointer transform);

    static native Pointer pg_image_extent(Pointer image);

    static native Pointer pg_image_insert_intermediate(Pointer image);

    /**
     * Argument values and their type codes arrive as two plain Pointers, so arguments_count is the
     * only length the native side receives.
     */
    static native Pointer pg_image_kernel_create(Pointer kernel, Pointer arguments, Pointer arguments_types, int arguments_count);

    static native Pointer pg_bitmap_create(int width, int height, Pointer pixels, int pixel_type, boolean must_copy);

    static native void pg_bitmap_release(Pointer bitmap);

    /**
     * type takes one of the PG_KERNEL_ARGUMENT_* codes, from 0 for NONE up to 12 for MAT4; for
     * example, a float argument passes 6.
     */
    public static native void pg_kernel_arguments_set(Pointer kernel, int idx, int type, Pointer value);

    public static native Pointer pg_kernel_arguments_create(int arguments_count);

    public static native void pg_kernel_arguments_destroy(Pointer kernel);

    public static native int pg_context_render(Pointer image, Pointer bitmap);

    public static native Pointer pg_context_create();

    public static native int pg_context_clear_cache(Pointer image);

    public static native void pg_context_destroy(Pointer image);

    /**
     * The *_kernel_extent calls return void, so any result can only come back through their
     * Pointer arguments. The ones with extra parameters take floats such as radius, angle, sigma
     * and scale, or a second Pointer for a mask, source or transform.
     */
    public static native void pg_srgb_kernel_extent(Pointer kernel, Pointer extent);

    public static native void pg_exposure_kernel_extent(Pointer kernel, Pointer extent);

    public static native void pg_contrast_kernel_extent(Pointer kernel, Pointer extent);

    public static native void pg_hue_kernel_extent(Pointer kernel, Pointer extent);

    public static native void pg_saturation_kernel_extent(Pointer kernel, Pointer extent);

    public static native void pg_color_temperature_kernel_extent(Pointer kernel, Pointer extent);

    public static native void pg_highlights_shadows_kernel_extent(Pointer kernel, Pointer extent);

    public static native void pg_greyscale_kernel_extent(Pointer kernel, Pointer extent);

    public static native void pg_noir_kernel_extent(Pointer kernel, Pointer extent);

    public static native void pg_colormatrix_kernel_extent(Pointer kernel, Pointer extent);

    public static native void pg_mask_kernel_extent(Pointer kernel, Pointer extent, Pointer mask_kernel);

    public static native void pg_local_maximum_kernel_extent(Pointer kernel, Pointer extent, float radius);

    public static native void pg_source_over_kernel_extent(Pointer kernel, Pointer extent, Pointer source);

    public static native void pg_linear_blur_kernel_extent(Pointer kernel, Pointer extent, float angle, float radius);

    public static native void pg_disc_blur_kernel_extent(Pointer kernel, Pointer extent, float radius);

    public static native void pg_gaussian_blur_kernel_extent(Pointer kernel, Pointer extent, float radius, float sigma);

    public static native void pg_square_pixellate_kernel_extent(Pointer kernel, Pointer extent, float scale);

    public static native void pg_hexagonal_pixellate_kernel_extent(Pointer kernel, Pointer extent, float scale);

    public static native void pg_perspective_kernel_transform(Pointer kernel, Pointer transform, Pointer transform_out);

    public static native void pg_perspective_kernel_extent(Pointer kernel, Pointer extent, Pointer transform);

    public static native void pg_opacify_kernel_extent(Pointer kernel, Pointer extent);

    /**
     * Codes 0 to 3 for the pixel_type parameter of pg_bitmap_create.
     */
    static int PG_BITMAP_TYPE_RGBA8 = 0;
    static int PG_BITMAP_TYPE_RGB8 = 1;
    static int PG_BITMAP_TYPE_RG8 = 2;
    static int PG_BITMAP_TYPE_R8 = 3;

    /// Argument type
    static int PG_KERNEL_ARGUMENT_NONE = 0;
    /// Argument type
    static int PG_KERNEL_ARGUMENT_COLOR = 1;
    /// Argument type
    static int PG_KERNEL_ARGUMENT_POSITION = 2;
    /// Argument type
    static int PG_KERNEL_ARGUMENT_SAMPLER = 3;
    /// Argument type
    static int PG_KERNEL_ARGUMENT_BOOL = 4;
    /// Argument type
    static int PG_KERNEL_ARGUMENT_INT = 5;
    /// Argument type
    static int PG_KERNEL_ARGUMENT_FLOAT = 6;
    /// Argument type
    static int PG_KERNEL_ARGUMENT_VEC2 = 7;
    /// Argument type
    static int PG_KERNEL_ARGUMENT_VEC3 = 8;
    /// Argument type
    static int PG_KERNEL_ARGUMENT_VEC4 = 9;
    /// Argument type
    static int PG_KERNEL_ARGUMENT_MAT2 = 10;
    /// Argument type
    static int PG_KERNEL_ARGUMENT_MAT3 = 11;
    /// Argument type
    static int PG_KERNEL_ARGUMENT_MAT4 = 12;

    /**
     * Each kernel name string holds exactly its own field name, so pg_noir_kernel is
     * "pg_noir_kernel". No native method here takes a String.
     */
    public static String pg_exposure_kernel = "pg_exposure_kernel";
    public static String pg_contrast_kernel = "pg_contrast_kernel";
    public static String pg_hue_kernel = "pg_hue_kernel";
    public static String pg_saturation_kernel = "pg_saturation_kernel";
    public static String pg_color_temperature_kernel = "pg_color_temperature_kernel";
    public static String pg_highlights_shadows_kernel = "pg_highlights_shadows_kernel";
    public static String pg_greyscale_kernel = "pg_greyscale_kernel";
    public static String pg_noir_kernel = "pg_noir_kernel";
    public static String pg_colormatrix_kernel = "pg_colormatrix_kernel";
    public static String pg_mask_kernel = "pg_mask_kernel";
    public static String pg_srgb_to_linear_kernel = "pg_srgb_to_linear_kernel";
    public static String pg_linear_to_srgb_kernel = "pg_linear_to_srgb_kernel";

    public static String pg_local_maximum_kernel = "pg_local_maximum_kernel";
    public static String pg_source_over_kernel = "pg_source_over_kernel";
    public static String pg_linear_blur_kernel = "pg_linear_blur_kernel";
    public static String pg_gaussian_blur_kernel = "pg_gaussian_blur_kernel";
    public static String pg_disc_blur_kernel = "pg_disc_blur_kernel";

    public static String pg_square_pixellate_kernel = "pg_square_pixellate_kernel";
    public static String pg_hexagonal_pixellate_kernel = "pg_hexagonal_pixellate_kernel";

    public static String pg_opacify_kernel = "pg_opacify_kernel";

    public static String pg_gradient_kernel = "pg_gradient_kernel";
    public static String pg_perspective_kernel = "pg_perspective_kernel";


    static {
        // Runs once, when the class is first initialized, so every native method is bound before
        // any of them can run. If the library cannot be loaded, registration throws
        // UnsatisfiedLinkError, initialization fails, and later uses of PhotoGraph fail with
        // NoClassDefFoundError.
        Native.register(PhotoGraph.class, "photograph");
    }
}
