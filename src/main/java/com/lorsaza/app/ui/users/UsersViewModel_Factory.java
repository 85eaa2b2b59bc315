/*
 * Supplies UsersViewModel instances to Dagger: get() resolves the ChatRepository provider and
 * hands it to newInstance, which calls the constructor directly.
 */
package com.lorsaza.app.ui.users;

import com.lorsaza.app.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UsersViewModel_Factory implements Factory<UsersViewModel> {
  private final Provider<ChatRepository> chatRepositoryProvider;

  public UsersViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public UsersViewModel get() {
    // Each call resolves the provider anew and builds a separate view model, since nothing is
    // stored between calls.
    return newInstance(chatRepositoryProvider.get());
  }

  public static UsersViewModel_Factory create(Provider<ChatRepository> chatRepositoryProvider) {
    return new UsersViewModel_Factory(chatRepositoryProvider);
  }

  public static UsersViewModel newInstance(ChatRepository chatRepository) {
    return new UsersViewModel(chatRepository);
  }
}
