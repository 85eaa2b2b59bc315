/*
 * Supplies AdminViewModel objects to Dagger from two providers, one for ApiService and one for
 * TokenManager; get resolves both and passes them to newInstance, which calls the constructor.
 */
package com.lorsaza.app.ui.admin;

import com.lorsaza.app.data.local.TokenManager;
import com.lorsaza.app.data.remote.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdminViewModel_Factory implements Factory<AdminViewModel> {
  private final Provider<ApiService> apiProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  public AdminViewModel_Factory(Provider<ApiService> apiProvider,
      Provider<TokenManager> tokenManagerProvider) {
    this.apiProvider = apiProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  @Override
  public AdminViewModel get() {
    // Both providers are queried on each call, in constructor argument order, so every get yields
    // a new AdminViewModel wired to what the providers currently return.
    return newInstance(apiProvider.get(), tokenManagerProvider.get());
  }

  public static AdminViewModel_Factory create(Provider<ApiService> apiProvider,
      Provider<TokenManager> tokenManagerProvider) {
    return new AdminViewModel_Factory(apiProvider, tokenManagerProvider);
  }

  public static AdminViewModel newInstance(ApiService api, TokenManager tokenManager) {
    return new AdminViewModel(api, tokenManager);
  }
}
