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

/**
 * Subclass of RequestOptions whose overrides recast each result to GlideRequestOptions, so chained
 * calls keep this type. If a super call returned any other type, the cast would throw
 * ClassCastException.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning goes through c_5, so a clone is always cast to GlideRequestOptions.
        return (GlideRequestOptions) super.c_5();
    }

    /**
     * Used by GlideRequestManager.l to bring foreign options into a GlideRequestOptions.
     */
    public GlideRequestOptions applyOptions(BaseRequestOptions<?> other) {
        return (GlideRequestOptions) super.a(other);
    }

    @Override
    public BaseRequestOptions J() {
        // The result of super.J() is discarded, and this instance is returned instead.
        super.J();
        return this;
    }

    @Override
    public BaseRequestOptions K() {
        return (GlideRequestOptions) super.K();
    }

    @Override
    public BaseRequestOptions L() {
        return (GlideRequestOptions) super.L();
    }

    @Override
    public BaseRequestOptions N() {
        return (GlideRequestOptions) super.N();
    }

    @Override
    public BaseRequestOptions P(int i, int i2) {
        return (GlideRequestOptions) super.P(i, i2);
    }

    @Override
    public BaseRequestOptions Q(Drawable drawable) {
        return (GlideRequestOptions) super.Q(drawable);
    }

    @Override
    public BaseRequestOptions R(Priority priority) {
        return (GlideRequestOptions) super.R(priority);
    }

    @Override
    public BaseRequestOptions U(Option option, Object value) {
        return (GlideRequestOptions) super.U(option, value);
    }

    @Override
    public BaseRequestOptions V(Key key) {
        return (GlideRequestOptions) super.V(key);
    }

    @Override
    public BaseRequestOptions W(boolean z) {
        return (GlideRequestOptions) super.W(z);
    }

    @Override
    public BaseRequestOptions X(Transformation transformation) {
        return (GlideRequestOptions) super.X(transformation);
    }

    @Override
    public BaseRequestOptions a(BaseRequestOptions options) {
        return (GlideRequestOptions) super.a(options);
    }

    @Override
    public BaseRequestOptions a0(boolean z) {
        return (GlideRequestOptions) super.a0(z);
    }

    @Override
    public BaseRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    @Override
    public BaseRequestOptions c_5() {
        return (GlideRequestOptions) super.c_5();
    }

    @Override
    public BaseRequestOptions d(Class cls) {
        return (GlideRequestOptions) super.d(cls);
    }

    @Override
    public BaseRequestOptions e(DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.e(strategy);
    }

    @Override
    public BaseRequestOptions f() {
        return (GlideRequestOptions) super.f();
    }

    @Override
    public BaseRequestOptions g(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.g(strategy);
    }
}
