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
 * chains keep this type. Instances are created by GlideRequestManager.d.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private, so only classes in this package can create builders directly.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    @Override
    public BaseRequestOptions K() {
        return (GlideRequestBuilder) super.K();
    }

    @Override
    public BaseRequestOptions L() {
        return (GlideRequestBuilder) super.L();
    }

    @Override
    public BaseRequestOptions N() {
        return (GlideRequestBuilder) super.N();
    }

    @Override
    public BaseRequestOptions P(int i, int i2) {
        return (GlideRequestBuilder) super.P(i, i2);
    }

    @Override
    public BaseRequestOptions Q(Drawable drawable) {
        return (GlideRequestBuilder) super.Q(drawable);
    }

    @Override
    public BaseRequestOptions R(Priority priority) {
        return (GlideRequestBuilder) super.R(priority);
    }

    @Override
    public BaseRequestOptions U(Option option, Object value) {
        return (GlideRequestBuilder) super.U(option, value);
    }

    @Override
    public BaseRequestOptions V(Key key) {
        return (GlideRequestBuilder) super.V(key);
    }

    @Override
    public BaseRequestOptions W(boolean z) {
        return (GlideRequestBuilder) super.W(z);
    }

    @Override
    public BaseRequestOptions X(Transformation transformation) {
        return (GlideRequestBuilder) super.X(transformation);
    }

    @Override
    public BaseRequestOptions a(BaseRequestOptions options) {
        // Delegates to super.c0_3, not super.a, so a() and c0_3() both take the same path.
        return (GlideRequestBuilder) super.c0_3(options);
    }

    @Override
    public BaseRequestOptions a0(boolean z) {
        return (GlideRequestBuilder) super.a0(z);
    }

    @Override
    public RequestBuilder b0(RequestListener listener) {
        // The result of the super call is discarded, and this builder is returned instead. l0, m0,
        // o0, p0 and s0 do the same.
        super.b0(listener);
        return this;
    }

    @Override
    public RequestBuilder c0_3(BaseRequestOptions options) {
        return (GlideRequestBuilder) super.c0_3(options);
    }


    @Override
    public BaseRequestOptions d(Class cls) {
        return (GlideRequestBuilder) super.d(cls);
    }

    @Override
    public BaseRequestOptions e(DiskCacheStrategy strategy) {
        return (GlideRequestBuilder) super.e(strategy);
    }

    @Override
    public BaseRequestOptions f() {
        return (GlideRequestBuilder) super.f();
    }

    @Override
    public BaseRequestOptions g(DownsampleStrategy strategy) {
        return (GlideRequestBuilder) super.g(strategy);
    }

    @Override
    public BaseRequestOptions i(long j) {
        // Goes through this class's U override with VideoDecoder.d_5 as the option. The long j is
        // boxed to a Long as the option value.
        return (GlideRequestBuilder) U(VideoDecoder.d_5, j);
    }

    @Override
    public RequestBuilder i0(RequestListener listener) {
        return (GlideRequestBuilder) super.i0(listener);
    }

    @Override
    public RequestBuilder j0(Bitmap bitmap) {
        return (GlideRequestBuilder) super.j0(bitmap);
    }

    @Override
    public RequestBuilder k0(Drawable drawable) {
        return (GlideRequestBuilder) super.k0(drawable);
    }

    @Override
    public RequestBuilder l0(Uri uri) {
        super.l0(uri);
        return this;
    }

    @Override
    public RequestBuilder m0(File file) {
        super.m0(file);
        return this;
    }

    @Override
    public RequestBuilder n0(Integer num) {
        return (GlideRequestBuilder) super.n0(num);
    }

    @Override
    public RequestBuilder o0(Object obj) {
        super.o0(obj);
        return this;
    }

    @Override
    public RequestBuilder p0(String str) {
        super.p0(str);
        return this;
    }

    @Override
    public RequestBuilder s0(TransitionOptions transitionOptions) {
        super.s0(transitionOptions);
        return this;
    }


    @Override
    public GlideRequestBuilder<TranscodeType> c_5() {
        return (GlideRequestBuilder) super.c_5();
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning delegates to c_5, so a clone is always a GlideRequestBuilder.
        return c_5();
    }
}
