/*
 * Each override calls the matching RequestBuilder method and casts the builder it returns, so a
 * chain such as load(uri).override(200, 100).dontAnimate() keeps GlideRequestBuilder as its static
 * type. The casts hold because those Glide methods return this builder or a clone of it, and a
 * clone keeps the runtime class. If one ever returned another RequestBuilder class, the cast would
 * throw ClassCastException at that call. Only frame reaches the superclass through this class's
 * own set instead of its super counterpart.
 */
package com.syrerex.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * Subclass of RequestBuilder whose overrides recast each result to GlideRequestBuilder so that
 * chains keep this type. Instances are created by GlideRequestManager.as.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private, so only code in com.syrerex.util.ui can create one. transcodeClass fixes
     * the resource type the finished request delivers: Bitmap.class when reached from asBitmap,
     * Drawable.class from asDrawable.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (GlideRequestBuilder) super.optionalCenterCrop();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterInside() {
        return (GlideRequestBuilder) super.optionalCenterInside();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalFitCenter() {
        return (GlideRequestBuilder) super.optionalFitCenter();
    }

    /**
     * Sizes are in pixels, so override(200, 100) asks Glide for a 200 by 100 resource instead of
     * the target's measured size.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> override(int width, int height) {
        return (GlideRequestBuilder) super.override(width, height);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> placeholder(Drawable drawable) {
        return (GlideRequestBuilder) super.placeholder(drawable);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> priority(Priority priority) {
        return (GlideRequestBuilder) super.priority(priority);
    }

    /**
     * Stores a typed Option value that decoders read; frame below depends on this override.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> set(Option option, Object value) {
        return (GlideRequestBuilder) super.set(option, value);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> signature(Key key) {
        return (GlideRequestBuilder) super.signature(key);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        return (GlideRequestBuilder) super.skipMemoryCache(skip);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> transform(Transformation transformation) {
        return (GlideRequestBuilder) super.transform(transformation);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> useAnimationPool(boolean enabled) {
        return (GlideRequestBuilder) super.useAnimationPool(enabled);
    }

    /**
     * Keeps listeners already registered and adds this one, whereas listener further down first
     * drops them and keeps only the one given.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> addListener(RequestListener listener) {
        // The result of the super call is recast and returned, as in the other overrides.
        return (GlideRequestBuilder) super.addListener(listener);
    }

    /**
     * Copies only the options explicitly set on options over this builder's own and leaves the
     * rest as they were.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> apply(BaseRequestOptions options) {
        return (GlideRequestBuilder) super.apply(options);
    }


    @Override
    public GlideRequestBuilder<TranscodeType> decode(Class cls) {
        return (GlideRequestBuilder) super.decode(cls);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestBuilder) super.diskCacheStrategy(strategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> dontAnimate() {
        return (GlideRequestBuilder) super.dontAnimate();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (GlideRequestBuilder) super.downsample(strategy);
    }

    /**
     * The value is in microseconds, so frame(1_500_000) asks for the video frame near 1.5 seconds.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> frame(long frameTimeMicros) {
        // Goes through this class's set override with VideoDecoder.TARGET_FRAME as the option. The
        // long frameTimeMicros is boxed to a Long as the option value.
        return (GlideRequestBuilder) set(VideoDecoder.TARGET_FRAME, frameTimeMicros);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> listener(RequestListener listener) {
        return (GlideRequestBuilder) super.listener(listener);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Bitmap bitmap) {
        return (GlideRequestBuilder) super.load(bitmap);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Drawable drawable) {
        return (GlideRequestBuilder) super.load(drawable);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Uri uri) {
        return (GlideRequestBuilder) super.load(uri);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(File file) {
        return (GlideRequestBuilder) super.load(file);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Integer num) {
        return (GlideRequestBuilder) super.load(num);
    }

    /**
     * Catch-all for models without a typed overload. Because overloads are chosen at compile time,
     * Bitmap, Drawable, Uri, File, Integer and String arguments go to the typed versions above.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> load(Object obj) {
        return (GlideRequestBuilder) super.load(obj);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(String str) {
        return (GlideRequestBuilder) super.load(str);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> transition(TransitionOptions transitionOptions) {
        return (GlideRequestBuilder) super.transition(transitionOptions);
    }


    /**
     * Returns a separate copy, so options changed on the copy do not reach this builder.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder) super.clone();
    }

}
