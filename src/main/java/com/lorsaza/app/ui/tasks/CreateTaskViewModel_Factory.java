/*
 * Supplies CreateTaskViewModel instances to Dagger from three providers: the task repository, the
 * chat repository and ApiService. get() resolves all three and passes them to newInstance, whose
 * argument order must match the view model constructor.
 */
package com.lorsaza.app.ui.tasks;

import com.lorsaza.app.data.remote.ApiService;
import com.lorsaza.app.data.repository.ChatRepository;
import com.lorsaza.app.data.repository.TaskRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CreateTaskViewModel_Factory implements Factory<CreateTaskViewModel> {
  private final Provider<TaskRepository> taskRepositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ApiService> apiProvider;

  public CreateTaskViewModel_Factory(Provider<TaskRepository> taskRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider, Provider<ApiService> apiProvider) {
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public CreateTaskViewModel get() {
    // The providers are resolved in constructor parameter order on every call, so each get()
    // yields a new view model with freshly requested dependencies.
    return newInstance(taskRepositoryProvider.get(), chatRepositoryProvider.get(), apiProvider.get());
  }

  /**
   * create only wraps the public constructor, so either path gives the same factory.
   */
  public static CreateTaskViewModel_Factory create(Provider<TaskRepository> taskRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider, Provider<ApiService> apiProvider) {
    return new CreateTaskViewModel_Factory(taskRepositoryProvider, chatRepositoryProvider, apiProvider);
  }

  public static CreateTaskViewModel newInstance(TaskRepository taskRepository,
      ChatRepository chatRepository, ApiService api) {
    // Changing the view model's constructor signature means changing this call, get() and the
    // stored providers together.
    return new CreateTaskViewModel(taskRepository, chatRepository, api);
  }
}
