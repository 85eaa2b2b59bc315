/*
 * Supplies MediaUtils instances to Dagger: get() resolves the Context provider and passes it to
 * newInstance, which calls the constructor directly.
 */
package com.lorsaza.app.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MediaUtils_Factory implements Factory<MediaUtils> {
  private final Provider<Context> contextProvider;

  public MediaUtils_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaUtils get() {
    // No instance is kept, so each get() builds a new MediaUtils around the Context the provider
    // returns.
    return newInstance(contextProvider.get());
  }

  public static MediaUtils_Factory create(Provider<Context> contextProvider) {
    return new MediaUtils_Factory(contextProvider);
  }

  public static MediaUtils newInstance(Context context) {
    return new MediaUtils(context);
  }
}
