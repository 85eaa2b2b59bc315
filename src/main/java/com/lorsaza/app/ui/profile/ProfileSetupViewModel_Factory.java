/*
 * Supplies ProfileSetupViewModel instances to Dagger: get() resolves the ApiService provider and
 * passes the result to newInstance, which calls the constructor directly.
 */
package com.lorsaza.app.ui.profile;

import com.lorsaza.app.data.remote.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileSetupViewModel_Factory implements Factory<ProfileSetupViewModel> {
  private final Provider<ApiService> apiProvider;

  public ProfileSetupViewModel_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ProfileSetupViewModel get() {
    // Nothing is stored between calls, so each get() asks the provider again and constructs a
    // separate view model.
    return newInstance(apiProvider.get());
  }

  public static ProfileSetupViewModel_Factory create(Provider<ApiService> apiProvider) {
    return new ProfileSetupViewModel_Factory(apiProvider);
  }

  public static ProfileSetupViewModel newInstance(ApiService api) {
    return new ProfileSetupViewModel(api);
  }
}
