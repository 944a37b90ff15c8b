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
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder) super.asBitmap();
    }

    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        // Goes through as() so that the builder is a GlideRequestBuilder.
        return (GlideRequestBuilder) as(Drawable.class);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Bitmap bitmap) {
        // A bitmap load is a Drawable request loaded with load(Bitmap).
        return (GlideRequestBuilder) asDrawable().load(bitmap);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Every builder created by this manager comes from here.
        return new GlideRequestBuilder<ResourceType>(glide, this, resourceClass, context);
    }

    /**
     * Options that are not already GlideRequestOptions are copied into a new GlideRequestOptions first.
     */
    @Override
    protected void setRequestOptions(RequestOptions options) {
        // Either branch passes a GlideRequestOptions to super.setRequestOptions.
        if (options instanceof GlideRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new GlideRequestOptions().applyOptions(options));
        }
    }

}
