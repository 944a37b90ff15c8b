/*
 * Stand-in for the native "photograph" library (libphotograph.so), the renderer's GPU image
 * kernels, which can't be had. It exports what com.syrerex.photograph.core.PhotoGraph binds and
 * the kernel globals PGKernel reads; it keeps the image graph (bitmaps, colours, transforms,
 * crops, kernel images with copies of their arguments) and computes every extent, but draws
 * nothing: pg_context_render returns without rendering.
 * Build: gcc -shared -fPIC -O2 -o libphotograph.so photograph.c -lm
 */
#include <float.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* x, y, width, height, as PGRect lays it out. */
typedef struct { float x, y, w, h; } pg_rect;

/* The infinite extent of a colour image; its edges stay finite so that x + width is one too. */
static const pg_rect infinite = {-FLT_MAX / 2, -FLT_MAX / 2, FLT_MAX, FLT_MAX};

static int is_infinite(pg_rect r) { return r.w >= FLT_MAX || r.h >= FLT_MAX; }

static pg_rect intersect(pg_rect a, pg_rect b) {
    float x0 = fmaxf(a.x, b.x), y0 = fmaxf(a.y, b.y);
    float x1 = fminf(a.x + a.w, b.x + b.w), y1 = fminf(a.y + a.h, b.y + b.h);
    if (x1 <= x0 || y1 <= y0) return (pg_rect){0, 0, 0, 0};
    return (pg_rect){x0, y0, x1 - x0, y1 - y0};
}

static pg_rect unite(pg_rect a, pg_rect b) {
    if (a.w <= 0 || a.h <= 0) return b;
    if (b.w <= 0 || b.h <= 0) return a;
    float x0 = fminf(a.x, b.x), y0 = fminf(a.y, b.y);
    return (pg_rect){x0, y0, fmaxf(a.x + a.w, b.x + b.w) - x0, fmaxf(a.y + a.h, b.y + b.h) - y0};
}

static pg_rect grow(pg_rect r, float dx, float dy) {
    if (is_infinite(r) || r.w <= 0 || r.h <= 0) return r;
    return (pg_rect){r.x - dx, r.y - dy, r.w + 2 * dx, r.h + 2 * dy};
}

/* Bounds of the rect's corners mapped by a 3x3 matrix m (row-major, homogeneous). */
static pg_rect map_corners(pg_rect r, const double m[9]) {
    if (is_infinite(r)) return r;
    double x0 = INFINITY, y0 = INFINITY, x1 = -INFINITY, y1 = -INFINITY;
    for (int i = 0; i < 4; i++) {
        double x = r.x + (i & 1 ? r.w : 0), y = r.y + (i & 2 ? r.h : 0);
        double w = m[6] * x + m[7] * y + m[8];
        if (w <= 0) return infinite;
        double u = (m[0] * x + m[1] * y + m[2]) / w, v = (m[3] * x + m[4] * y + m[5]) / w;
        x0 = fmin(x0, u); y0 = fmin(y0, v); x1 = fmax(x1, u); y1 = fmax(y1, v);
    }
    return (pg_rect){(float)x0, (float)y0, (float)(x1 - x0), (float)(y1 - y0)};
}

/* Kernels: each global is a pointer to one of these, as PGKernel dereferences it. */
typedef struct { const char *name; } pg_kernel;

#define KERNEL(name) \
    static const pg_kernel name##_object = {#name}; \
    const pg_kernel *name = &name##_object;
KERNEL(pg_exposure_kernel)
KERNEL(pg_contrast_kernel)
KERNEL(pg_hue_kernel)
KERNEL(pg_saturation_kernel)
KERNEL(pg_color_temperature_kernel)
KERNEL(pg_highlights_shadows_kernel)
KERNEL(pg_greyscale_kernel)
KERNEL(pg_noir_kernel)
KERNEL(pg_colormatrix_kernel)
KERNEL(pg_mask_kernel)
KERNEL(pg_srgb_to_linear_kernel)
KERNEL(pg_linear_to_srgb_kernel)
KERNEL(pg_local_maximum_kernel)
KERNEL(pg_source_over_kernel)
KERNEL(pg_linear_blur_kernel)
KERNEL(pg_gaussian_blur_kernel)
KERNEL(pg_disc_blur_kernel)
KERNEL(pg_square_pixellate_kernel)
KERNEL(pg_hexagonal_pixellate_kernel)
KERNEL(pg_opacify_kernel)
KERNEL(pg_gradient_kernel)
KERNEL(pg_perspective_kernel)

/* Bitmaps: RGBA8 = 0, RGB8 = 1, RG8 = 2, R8 = 3. */
typedef struct {
    int refs, width, height, type, owned;
    uint8_t *pixels;
} pg_bitmap;

pg_bitmap *pg_bitmap_create(int width, int height, void *pixels, int pixel_type, int must_copy) {
    pg_bitmap *b = calloc(1, sizeof *b);
    b->refs = 1; b->width = width; b->height = height; b->type = pixel_type;
    b->owned = must_copy;
    if (must_copy) {
        size_t size = (size_t)width * height * (4 - pixel_type); /* 4, 3, 2 or 1 bytes a pixel */
        b->pixels = malloc(size);
        memcpy(b->pixels, pixels, size);
    } else {
        b->pixels = pixels;
    }
    return b;
}

void pg_bitmap_release(pg_bitmap *b) {
    if (!b || --b->refs > 0) return;
    if (b->owned) free(b->pixels);
    free(b);
}

/* Kernel arguments: NONE 0, COLOR 1, POSITION 2, SAMPLER 3, BOOL 4, INT 5, FLOAT 6, VEC2 7,
 * VEC3 8, VEC4 9, MAT2 10, MAT3 11, MAT4 12. */
enum { ARG_SAMPLER = 3 };
static const int argument_size[] = {0, 16, 8, 0, 1, 4, 4, 8, 12, 16, 16, 36, 64};
static const char *const argument_name[] = {"none", "color", "position", "sampler", "bool",
    "int", "float", "vec2", "vec3", "vec4", "mat2", "mat3", "mat4"};

struct pg_image;
typedef struct {
    int type;
    struct pg_image *image;
    unsigned char value[64];
} pg_argument;

typedef struct {
    int count;
    pg_argument *items;
} pg_arguments;

/* Images */
enum { IMAGE_BITMAP, IMAGE_COLOR, IMAGE_TRANSFORM, IMAGE_CROP, IMAGE_INTERMEDIATE, IMAGE_KERNEL };

typedef struct pg_image {
    int refs, kind;
    pg_rect extent;
    struct pg_image *source;
    pg_bitmap *bitmap;
    float values[6];
    const pg_kernel *kernel;
    pg_arguments arguments;
} pg_image;

void pg_image_destroy(pg_image *img);

static pg_image *image_new(int kind, pg_rect extent) {
    pg_image *img = calloc(1, sizeof *img);
    img->refs = 1; img->kind = kind; img->extent = extent;
    return img;
}

static pg_image *retain(pg_image *img) {
    if (img) img->refs++;
    return img;
}

static void release_arguments(pg_arguments *args) {
    for (int i = 0; i < args->count; i++) {
        if (args->items[i].type == ARG_SAMPLER) pg_image_destroy(args->items[i].image);
    }
    free(args->items);
}

void pg_image_destroy(pg_image *img) {
    if (!img || --img->refs > 0) return;
    pg_image_destroy(img->source);
    pg_bitmap_release(img->bitmap);
    release_arguments(&img->arguments);
    free(img);
}

pg_image *pg_image_bitmap_create(pg_bitmap *bitmap) {
    pg_image *img = image_new(IMAGE_BITMAP, (pg_rect){0, 0, bitmap->width, bitmap->height});
    bitmap->refs++;
    img->bitmap = bitmap;
    return img;
}

pg_image *pg_image_color_create(float red, float green, float blue, float alpha) {
    pg_image *img = image_new(IMAGE_COLOR, infinite);
    img->values[0] = red; img->values[1] = green; img->values[2] = blue; img->values[3] = alpha;
    return img;
}

/* transform: m00, m01, m10, m11, tx, ty; x' = m00 x + m01 y + tx, y' = m10 x + m11 y + ty. */
pg_image *pg_image_transform(pg_image *image, const float *t) {
    const double m[9] = {t[0], t[1], t[4], t[2], t[3], t[5], 0, 0, 1};
    pg_image *img = image_new(IMAGE_TRANSFORM, map_corners(image->extent, m));
    memcpy(img->values, t, 6 * sizeof(float));
    img->source = retain(image);
    return img;
}

pg_image *pg_image_crop(pg_image *image, const pg_rect *location) {
    pg_image *img = image_new(IMAGE_CROP, intersect(image->extent, *location));
    img->source = retain(image);
    return img;
}

pg_image *pg_image_insert_intermediate(pg_image *image) {
    pg_image *img = image_new(IMAGE_INTERMEDIATE, image->extent);
    img->source = retain(image);
    return img;
}

float *pg_image_extent(pg_image *image) { return &image->extent.x; }

pg_arguments *pg_kernel_arguments_create(int count) {
    pg_arguments *args = malloc(sizeof *args);
    args->count = count;
    args->items = calloc(count > 0 ? count : 1, sizeof(pg_argument));
    return args;
}

void pg_kernel_arguments_set(pg_arguments *args, int idx, int type, const void *value) {
    pg_argument *a = &args->items[idx];
    if (a->type == ARG_SAMPLER) pg_image_destroy(a->image);
    memset(a, 0, sizeof *a);
    a->type = type;
    if (type == ARG_SAMPLER) a->image = retain((pg_image *)value);
    else if (type > 0 && type <= 12 && value) memcpy(a->value, value, argument_size[type]);
}

void pg_kernel_arguments_destroy(pg_arguments *args) {
    release_arguments(args);
    free(args);
}

/* Called as (extent, kernel, arguments, count); the kernel is the object a global points at. */
pg_image *pg_image_kernel_create(const pg_rect *extent, const pg_kernel *kernel, pg_arguments *args, int count) {
    pg_image *img = image_new(IMAGE_KERNEL, *extent);
    img->kernel = kernel;
    img->arguments.count = count;
    img->arguments.items = calloc(count > 0 ? count : 1, sizeof(pg_argument));
    for (int i = 0; i < count; i++) {
        img->arguments.items[i] = args->items[i];
        retain(args->items[i].image);
    }
    return img;
}

/* Debug description: a tree, one line per image, its extent first. */
typedef struct { char *s; size_t cap, len; } text;

static void put(text *t, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    size_t room = t->len < t->cap ? t->cap - t->len : 0;
    int n = vsnprintf(room ? t->s + t->len : NULL, room, fmt, ap);
    va_end(ap);
    if (n > 0) t->len += n;
}

static void describe(text *t, const pg_image *img, int depth) {
    static const char *const kinds[] = {"bitmap", "color", "transform", "crop", "intermediate", "kernel"};
    const pg_rect e = img->extent;
    put(t, "%*s", 2 * depth, "");
    if (is_infinite(e)) put(t, "[infinite] ");
    else put(t, "[%g %g %g %g] ", e.x, e.y, e.w, e.h);
    put(t, "%s", kinds[img->kind]);
    if (img->kind == IMAGE_BITMAP) put(t, " %dx%d type %d", img->bitmap->width, img->bitmap->height, img->bitmap->type);
    if (img->kind == IMAGE_COLOR) put(t, " (%g %g %g %g)", img->values[0], img->values[1], img->values[2], img->values[3]);
    if (img->kind == IMAGE_TRANSFORM)
        put(t, " (%g %g %g %g %g %g)", img->values[0], img->values[1], img->values[2], img->values[3], img->values[4], img->values[5]);
    if (img->kind == IMAGE_KERNEL) put(t, " %s", img->kernel->name);
    put(t, "\n");
    if (img->source) describe(t, img->source, depth + 1);
    for (int i = 0; i < img->arguments.count; i++) {
        const pg_argument *a = &img->arguments.items[i];
        if (a->type == ARG_SAMPLER) {
            describe(t, a->image, depth + 1);
            continue;
        }
        if (a->type < 0 || a->type > 12) continue;
        put(t, "%*s%s", 2 * depth + 2, "", argument_name[a->type]);
        if (a->type == 4) put(t, " %d", a->value[0]);
        else if (a->type == 5) put(t, " %d", *(const int32_t *)a->value);
        else for (int k = 0; k < argument_size[a->type] / 4; k++) put(t, " %g", ((const float *)a->value)[k]);
        put(t, "\n");
    }
}

int64_t pg_image_debug_description_length(pg_image *image) {
    text t = {NULL, 0, 0};
    describe(&t, image, 0);
    return (int64_t)t.len;
}

void pg_image_write_debug_description(pg_image *image, char *str, int64_t length) {
    text t = {str, (size_t)length, 0};
    if (length > 0) str[0] = '\0';
    describe(&t, image, 0);
}

/* Context: keeps nothing to draw with; render returns without drawing. */
typedef struct { int unused; } pg_context;

pg_context *pg_context_create(void) { return calloc(1, sizeof(pg_context)); }

int pg_context_clear_cache(pg_context *context) { (void)context; return 0; }

void pg_context_destroy(pg_context *context) { free(context); }

int pg_context_render(pg_context *context, pg_image *image) { (void)context; (void)image; return 0; }

/* Extent functions: out from in. Colour filters keep the extent. */
void pg_srgb_kernel_extent(pg_rect *out, const pg_rect *in) { *out = *in; }
void pg_exposure_kernel_extent(pg_rect *out, const pg_rect *in) { *out = *in; }
void pg_contrast_kernel_extent(pg_rect *out, const pg_rect *in) { *out = *in; }
void pg_hue_kernel_extent(pg_rect *out, const pg_rect *in) { *out = *in; }
void pg_saturation_kernel_extent(pg_rect *out, const pg_rect *in) { *out = *in; }
void pg_color_temperature_kernel_extent(pg_rect *out, const pg_rect *in) { *out = *in; }
void pg_highlights_shadows_kernel_extent(pg_rect *out, const pg_rect *in) { *out = *in; }
void pg_greyscale_kernel_extent(pg_rect *out, const pg_rect *in) { *out = *in; }
void pg_noir_kernel_extent(pg_rect *out, const pg_rect *in) { *out = *in; }
void pg_colormatrix_kernel_extent(pg_rect *out, const pg_rect *in) { *out = *in; }
void pg_opacify_kernel_extent(pg_rect *out, const pg_rect *in) { *out = *in; }

/* The input shows only where the mask is. */
void pg_mask_kernel_extent(pg_rect *out, const pg_rect *in, const pg_rect *mask) { *out = intersect(*in, *mask); }

void pg_local_maximum_kernel_extent(pg_rect *out, const pg_rect *in, float radius) {
    *out = grow(*in, radius, radius);
}

void pg_source_over_kernel_extent(pg_rect *out, const pg_rect *background, const pg_rect *foreground) {
    *out = unite(*background, *foreground);
}

/* A one-dimensional blur spreads radius along its direction. */
void pg_linear_blur_kernel_extent(pg_rect *out, const pg_rect *in, float angle, float radius) {
    *out = grow(*in, fabsf(cosf(angle)) * radius, fabsf(sinf(angle)) * radius);
}

void pg_gaussian_blur_kernel_extent(pg_rect *out, const pg_rect *in, float angle, float radius) {
    pg_linear_blur_kernel_extent(out, in, angle, radius);
}

void pg_disc_blur_kernel_extent(pg_rect *out, const pg_rect *in, float radius) {
    *out = grow(*in, radius, radius);
}

/* Square cells of side scale on a grid from the origin: the extent widens to whole cells. */
void pg_square_pixellate_kernel_extent(pg_rect *out, const pg_rect *in, float scale) {
    *out = *in;
    if (scale <= 0 || is_infinite(*in)) return;
    float x0 = floorf(in->x / scale) * scale, y0 = floorf(in->y / scale) * scale;
    float x1 = ceilf((in->x + in->w) / scale) * scale, y1 = ceilf((in->y + in->h) / scale) * scale;
    *out = (pg_rect){x0, y0, x1 - x0, y1 - y0};
}

/* Hexagonal cells of size scale reach up to scale past the input. */
void pg_hexagonal_pixellate_kernel_extent(pg_rect *out, const pg_rect *in, float scale) {
    *out = scale > 0 ? grow(*in, scale, scale) : *in;
}

/* Bounds of the input's corners under the homography (9 floats, row-major). */
void pg_perspective_kernel_extent(pg_rect *out, const pg_rect *in, const float *transform) {
    double m[9];
    for (int i = 0; i < 9; i++) m[i] = transform[i];
    *out = map_corners(*in, m);
}

/* The homography taking the four src points to the four dst points (x, y pairs, TL, TR, BL, BR):
 * [u v w] = H [x y 1], written row-major with H[2][2] = 1. */
void pg_perspective_kernel_transform(float *out, const float *src, const float *dst) {
    double a[8][9];
    for (int i = 0; i < 4; i++) {
        double x = src[2 * i], y = src[2 * i + 1], u = dst[2 * i], v = dst[2 * i + 1];
        double r0[9] = {x, y, 1, 0, 0, 0, -x * u, -y * u, u};
        double r1[9] = {0, 0, 0, x, y, 1, -x * v, -y * v, v};
        memcpy(a[2 * i], r0, sizeof r0);
        memcpy(a[2 * i + 1], r1, sizeof r1);
    }
    for (int c = 0; c < 8; c++) {
        int p = c;
        for (int r = c + 1; r < 8; r++) if (fabs(a[r][c]) > fabs(a[p][c])) p = r;
        if (fabs(a[p][c]) < 1e-12) {
            /* Degenerate corners: no homography, so the identity. */
            static const float identity[9] = {1, 0, 0, 0, 1, 0, 0, 0, 1};
            memcpy(out, identity, sizeof identity);
            return;
        }
        for (int k = 0; k < 9; k++) { double s = a[c][k]; a[c][k] = a[p][k]; a[p][k] = s; }
        for (int r = 0; r < 8; r++) {
            if (r == c) continue;
            double f = a[r][c] / a[c][c];
            for (int k = c; k < 9; k++) a[r][k] -= f * a[c][k];
        }
    }
    for (int i = 0; i < 8; i++) out[i] = (float)(a[i][8] / a[i][i]);
    out[8] = 1;
}
