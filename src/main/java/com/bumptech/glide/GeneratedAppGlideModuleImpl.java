/*
 * Gives Glide the app's module. The constructor creates one HttpsImageModule, and applyOptions,
 * registerComponents and isManifestParsingEnabled hand their arguments straight to it and return
 * its answers. No module classes are excluded. Each request for a request manager factory gets a
 * new GeneratedRequestManagerFactory, which is how Glide's managers come out as GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import tv.solvinia.mytvonline.glide.HttpsImageModule;

/**
 * The app's Glide module as Glide finds it by name: it hands the setup to HttpsImageModule and
 * has Glide create GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final HttpsImageModule appGlideModule;

  public GeneratedAppGlideModuleImpl(Context context) {
    appGlideModule = new HttpsImageModule();
  }

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }

  @Override
  GeneratedRequestManagerFactory getRequestManagerFactory() {
    return new GeneratedRequestManagerFactory();
  }
}
