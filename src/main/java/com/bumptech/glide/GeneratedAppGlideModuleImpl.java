package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.dalnolor.app.GlideRequests;
import com.dalnolor.app.TvGoGlideModule;

/**
 * The class Glide looks up for the app's module when it starts (its annotation processor would
 * write it, with copies of GlideRequest/GlideRequests that clash with the app's): applies
 * TvGoGlideModule and hands out GlideRequests.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final TvGoGlideModule module = new TvGoGlideModule();

    /**
     * Glide creates this class by reflection through a Context constructor; the context itself is
     * not needed here.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        module.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        module.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return module.isManifestParsingEnabled();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The request managers Glide makes are the app's GlideRequests, not the base
        // RequestManager.
        return GlideRequests::new;
    }
}
