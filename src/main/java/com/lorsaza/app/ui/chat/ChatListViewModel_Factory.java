/*
 * Supplies ChatListViewModel objects to Dagger from three stored providers, for ChatRepository,
 * WebSocketManager and TokenManager; get resolves each and passes them to newInstance, which calls
 * the constructor in that same argument order.
 */
package com.lorsaza.app.ui.chat;

import com.lorsaza.app.data.local.TokenManager;
import com.lorsaza.app.data.remote.WebSocketManager;
import com.lorsaza.app.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatListViewModel_Factory implements Factory<ChatListViewModel> {
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<WebSocketManager> webSocketManagerProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  public ChatListViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider,
      Provider<WebSocketManager> webSocketManagerProvider,
      Provider<TokenManager> tokenManagerProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.webSocketManagerProvider = webSocketManagerProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  @Override
  public ChatListViewModel get() {
    // Providers are read left to right on each call, and a new ChatListViewModel results every
    // time; whether the repository, socket manager or token manager is shared depends on their own
    // bindings.
    return newInstance(chatRepositoryProvider.get(), webSocketManagerProvider.get(), tokenManagerProvider.get());
  }

  public static ChatListViewModel_Factory create(Provider<ChatRepository> chatRepositoryProvider,
      Provider<WebSocketManager> webSocketManagerProvider,
      Provider<TokenManager> tokenManagerProvider) {
    return new ChatListViewModel_Factory(chatRepositoryProvider, webSocketManagerProvider, tokenManagerProvider);
  }

  /**
   * Also used by get; callers holding their own instances can build the view model here without
   * any providers.
   */
  public static ChatListViewModel newInstance(ChatRepository chatRepository,
      WebSocketManager webSocketManager, TokenManager tokenManager) {
    return new ChatListViewModel(chatRepository, webSocketManager, tokenManager);
  }
}
