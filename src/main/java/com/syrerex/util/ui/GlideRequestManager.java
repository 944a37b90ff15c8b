package com.syrerex.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * RequestManager whose builders are GlideRequestBuilder instances and whose stored options are
 * GlideRequestOptions instances.
 */
public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode requestTracker, Context context) {
        super(glide, lifecycle, requestTracker, context);
    }

    @Override
    public RequestBuilder e() {
        return (GlideRequestBuilder) super.e();
    }

    @Override
    public RequestBuilder g() {
        // Goes through d() so that the builder is a GlideRequestBuilder.
        return (GlideRequestBuilder) d(Drawable.class);
    }

    @Override
    public RequestBuilder k(Bitmap bitmap) {
        // A bitmap load is a Drawable request loaded with j0.
        return (GlideRequestBuilder) g().j0(bitmap);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> d(Class<ResourceType> resourceClass) {
        // Every builder created by this manager comes from here.
        return new GlideRequestBuilder<ResourceType>(r, this, resourceClass, s);
    }

    /**
     * Options that are not already GlideRequestOptions are copied into a new GlideRequestOptions first.
     */
    @Override
    protected void l(RequestOptions options) {
        // Either branch passes a GlideRequestOptions to super.l.
        if (options instanceof GlideRequestOptions) {
            super.l(options);
        } else {
            super.l(new GlideRequestOptions().applyOptions(options));
        }
    }

}
