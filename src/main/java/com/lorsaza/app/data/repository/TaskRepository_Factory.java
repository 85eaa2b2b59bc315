/*
 * Supplies TaskRepository objects to Dagger: get pulls an ApiService from the stored provider and
 * hands it to newInstance, which calls the constructor.
 */
package com.lorsaza.app.data.repository;

import com.lorsaza.app.data.remote.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TaskRepository_Factory implements Factory<TaskRepository> {
  private final Provider<ApiService> apiProvider;

  public TaskRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public TaskRepository get() {
    // Every call builds a fresh TaskRepository; the ApiService is whatever the provider returns at
    // that moment.
    return newInstance(apiProvider.get());
  }

  public static TaskRepository_Factory create(Provider<ApiService> apiProvider) {
    return new TaskRepository_Factory(apiProvider);
  }

  public static TaskRepository newInstance(ApiService api) {
    return new TaskRepository(api);
  }
}
