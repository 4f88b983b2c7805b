/*
 * Serves as Glide's application module. Every option, component registration and manifest-parsing
 * choice is forwarded to one MGlideModule instance. No modules are excluded, and request managers
 * are built by AppRequestManager's constructor.
 */
package com.bumptech.glide;

import android.content.Context;

import app.imageutil.AppRequestManager;
import business.card.holder.andreyam.ru.util.MGlideModule;
import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

/**
 * The module Glide looks up by this name (its annotation processor would write it): delegates to MGlideModule and hands
 * out AppRequestManager, so GlideHelper's casts hold.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final MGlideModule appGlideModule = new MGlideModule();

  /**
   * The context is not kept, because the delegate is already built by the field initializer.
   */
  GeneratedAppGlideModuleImpl(Context context) {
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
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    // The constructor reference matches the factory's build method, so every RequestManager Glide
    // creates here is an AppRequestManager.
    return AppRequestManager::new;
  }
}
