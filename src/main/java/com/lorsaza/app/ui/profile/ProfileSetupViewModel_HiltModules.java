/*
 * Makes ProfileSetupViewModel reachable through Hilt's view model lookup. Both nested modules use
 * the same class key: KeyModule lists it in the activity-retained component, and BindsModule ties
 * that key to the injected ProfileSetupViewModel in the view model component.
 */
package com.lorsaza.app.ui.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProfileSetupViewModel_HiltModules {
  private ProfileSetupViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(ProfileSetupViewModel.class)
    public static boolean provide() {
      // The entry exists for its key; the true value is never the point of the lookup.
      return true;
    }
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(ProfileSetupViewModel.class)
    public abstract ViewModel binds(ProfileSetupViewModel viewmodel);
  }
}
