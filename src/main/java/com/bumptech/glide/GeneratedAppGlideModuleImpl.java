/*
 * Bridges Glide's generated-module hook to the app's AppModule. The constructor creates one
 * AppModule, and every option, component and manifest-parsing query is forwarded to it unchanged,
 * so Glide sees exactly that module's configuration. No library modules are excluded, and every
 * request manager Glide builds comes from ImageRequestManager's constructor.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.dravemex.book2.common.image.AppModule;
import com.dravemex.book2.common.image.ImageRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor generates for the app's {@link AppModule}: Glide loads this
 * class by name, applies the app module and builds its request managers as
 * {@link ImageRequestManager}, which GlideImages casts them to.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * Created once per instance and reused by every forwarded call; the Context given to the
     * constructor is not used.
     */
    private final AppModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new AppModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The constructor reference fits RequestManagerFactory's build method, so each retrieved
        // request manager is an ImageRequestManager.
        return ImageRequestManager::new;
    }
}
