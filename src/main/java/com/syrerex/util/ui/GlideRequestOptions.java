/*
 * Keeps GlideRequestOptions as the static type through chained option calls, and is the form
 * GlideRequestManager.setRequestOptions converts any other RequestOptions into. The class is
 * final, so every cast here targets exactly this class. The casts hold because Glide's option
 * methods return this instance or a clone of it.
 */
package com.syrerex.util.ui;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Used by GlideRequestManager.setRequestOptions to bring foreign options into a
     * GlideRequestOptions.
     */
    public GlideRequestOptions applyOptions(BaseRequestOptions<?> other) {
        // Copies only the fields explicitly set in other onto this instance. For example, if other
        // set only override(100, 100), this object's placeholder and cache settings stay as they
        // were.
        return (GlideRequestOptions) super.apply(other);
    }

    /**
     * After lock, Glide throws IllegalStateException on any further change to this object; call
     * clone to get a copy that can be changed.
     */
    @Override
    public GlideRequestOptions lock() {
        // The result of super.lock() is discarded, and this instance is returned instead.
        super.lock();
        return this;
    }

    /**
     * The optional forms apply the transformation only where the resource type supports it and
     * skip it otherwise, while centerCrop below requires it.
     */
    @Override
    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    @Override
    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    @Override
    public GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    @Override
    public GlideRequestOptions placeholder(Drawable drawable) {
        return (GlideRequestOptions) super.placeholder(drawable);
    }

    @Override
    public GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    @Override
    public GlideRequestOptions set(Option option, Object value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    @Override
    public GlideRequestOptions signature(Key key) {
        return (GlideRequestOptions) super.signature(key);
    }

    @Override
    public GlideRequestOptions skipMemoryCache(boolean skip) {
        return (GlideRequestOptions) super.skipMemoryCache(skip);
    }

    @Override
    public GlideRequestOptions transform(Transformation transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    @Override
    public GlideRequestOptions apply(BaseRequestOptions options) {
        return (GlideRequestOptions) super.apply(options);
    }

    @Override
    public GlideRequestOptions useAnimationPool(boolean enabled) {
        return (GlideRequestOptions) super.useAnimationPool(enabled);
    }

    @Override
    public GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    /**
     * Glide's clone returns an unlocked copy, even when this instance is locked.
     */
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions decode(Class cls) {
        return (GlideRequestOptions) super.decode(cls);
    }

    @Override
    public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    @Override
    public GlideRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }
}
