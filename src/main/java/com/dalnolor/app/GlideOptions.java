package com.dalnolor.app;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/** The app's RequestOptions type, kept as the default options of GlideRequests. */
public final class GlideOptions extends RequestOptions {
    /**
     * Narrows the return type for chaining. The cast relies on super.apply returning this same
     * instance.
     */
    @Override
    public GlideOptions apply(BaseRequestOptions<?> options) {
        return (GlideOptions) super.apply(options);
    }
}
