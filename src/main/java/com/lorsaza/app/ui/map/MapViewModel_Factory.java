/*
 * Supplies MapViewModel instances to Dagger: get() resolves the ApiService provider and passes the
 * result to newInstance, which calls the constructor directly.
 */
package com.lorsaza.app.ui.map;

import com.lorsaza.app.data.remote.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MapViewModel_Factory implements Factory<MapViewModel> {
  private final Provider<ApiService> apiProvider;

  public MapViewModel_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public MapViewModel get() {
    // Nothing is cached here, so each call resolves the provider again and builds a new view
    // model.
    return newInstance(apiProvider.get());
  }

  public static MapViewModel_Factory create(Provider<ApiService> apiProvider) {
    return new MapViewModel_Factory(apiProvider);
  }

  public static MapViewModel newInstance(ApiService api) {
    return new MapViewModel(api);
  }
}
