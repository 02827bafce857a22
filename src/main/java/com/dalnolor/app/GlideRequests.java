/*
 * Extends Glide's RequestManager so that the builders it hands out are GlideRequest objects, and
 * callers can chain this app's option methods without casting. The as() override is the one place
 * a builder is created. The other typed accessors only cast what the superclass returns, so they
 * rely on those builders coming through as(). The fluent setters narrow their return type so calls
 * can chain on GlideRequests, and setRequestOptions keeps default options as GlideOptions.
 */
package com.dalnolor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.File;
import java.net.URL;

// Typed RequestManager that hands out GlideRequest<T> instead of plain RequestBuilder.
public class GlideRequests extends RequestManager {
    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode tree, Context ctx) {
        super(glide, lifecycle, tree, ctx);
    }

    @Override
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        // Creates the typed builder with the shared Glide instance and this manager's context;
        // returning anything other than GlideRequest here would break every cast below.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    // ── fluent overrides ─────────────────────────────────────────────────────
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(
            com.bumptech.glide.request.RequestOptions requestOptions) {
        // The superclass returns this same manager, so the cast narrows only the static type for
        // chaining.
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    @Override
    public synchronized GlideRequests setDefaultRequestOptions(
            com.bumptech.glide.request.RequestOptions requestOptions) {
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    @Override
    public synchronized GlideRequests clearOnStop() {
        return (GlideRequests) super.clearOnStop();
    }

    @Override
    public GlideRequests addDefaultRequestListener(
            com.bumptech.glide.request.RequestListener<Object> requestListener) {
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }
    // ── type-specific convenience methods ────────────────────────────────────

    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // The superclass resolves this through as(Bitmap.class), which reaches the override above,
        // so the returned builder is already a GlideRequest.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    // ── load() overrides ──────────────────────────────────────────────────────
    @Override public GlideRequest<Drawable> load(Bitmap bitmap) {
        // Each load variant builds through asDrawable() in the superclass, so the result is a
        // GlideRequest of Drawable whatever the source type.
        return (GlideRequest<Drawable>) super.load(bitmap); }
    @Override public GlideRequest<Drawable> load(Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable); }
    @Override public GlideRequest<Drawable> load(String string) {
        return (GlideRequest<Drawable>) super.load(string); }
    @Override public GlideRequest<Drawable> load(Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri); }
    @Override public GlideRequest<Drawable> load(File file) {
        return (GlideRequest<Drawable>) super.load(file); }
    @Override public GlideRequest<Drawable> load(Integer integer) {
        return (GlideRequest<Drawable>) super.load(integer); }
    @Override @Deprecated public GlideRequest<Drawable> load(URL url) {
        return (GlideRequest<Drawable>) super.load(url); }
    @Override public GlideRequest<Drawable> load(byte[] bytes) {
        return (GlideRequest<Drawable>) super.load(bytes); }
    @Override public GlideRequest<Drawable> load(Object obj) {
        return (GlideRequest<Drawable>) super.load(obj); }

    // ── download() overrides ──────────────────────────────────────────────────
    @Override public GlideRequest<File> downloadOnly() {
        // These three target File resources, so the cast is to GlideRequest of File rather than
        // Drawable.
        return (GlideRequest<File>) super.downloadOnly(); }
    @Override public GlideRequest<File> download(Object o) {
        return (GlideRequest<File>) super.download(o); }
    @Override public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile(); }

    // ── setRequestOptions: wrap plain options in GlideOptions ──
    @Override
    protected void setRequestOptions(
            com.bumptech.glide.request.RequestOptions requestOptions) {
        // Options that are already GlideOptions pass straight through, which avoids wrapping them
        // a second time.
        if (requestOptions instanceof GlideOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            // Plain options are copied into a fresh GlideOptions, so the stored defaults always
            // have the project type that typed requests apply.
            super.setRequestOptions(new GlideOptions().apply(requestOptions));
        }
    }
}
