/*
 * Supplies ChatViewModel objects to Dagger from four providers: a SavedStateHandle plus
 * ChatRepository, WebSocketManager and TokenManager. get resolves all four and passes them to
 * newInstance in constructor order.
 */
package com.lorsaza.app.ui.chat;

import androidx.lifecycle.SavedStateHandle;

import com.lorsaza.app.data.local.TokenManager;
import com.lorsaza.app.data.remote.WebSocketManager;
import com.lorsaza.app.data.repository.ChatRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  /**
   * Held as a Provider like the others, so the handle is only obtained when get runs.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<WebSocketManager> webSocketManagerProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  public ChatViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<WebSocketManager> webSocketManagerProvider,
      Provider<TokenManager> tokenManagerProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.webSocketManagerProvider = webSocketManagerProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  @Override
  public ChatViewModel get() {
    // Each call reads all four providers in order and constructs a new ChatViewModel; the argument
    // order here must match newInstance and the constructor.
    return newInstance(savedStateHandleProvider.get(), chatRepositoryProvider.get(), webSocketManagerProvider.get(), tokenManagerProvider.get());
  }

  /**
   * Lets a caller pass providers without building the factory itself; it simply forwards them to
   * the constructor.
   */
  public static ChatViewModel_Factory create(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<WebSocketManager> webSocketManagerProvider,
      Provider<TokenManager> tokenManagerProvider) {
    return new ChatViewModel_Factory(savedStateHandleProvider, chatRepositoryProvider, webSocketManagerProvider, tokenManagerProvider);
  }

  public static ChatViewModel newInstance(SavedStateHandle savedStateHandle,
      ChatRepository chatRepository, WebSocketManager webSocketManager, TokenManager tokenManager) {
    return new ChatViewModel(savedStateHandle, chatRepository, webSocketManager, tokenManager);
  }
}
