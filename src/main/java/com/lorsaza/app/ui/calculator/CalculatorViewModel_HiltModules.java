/*
 * Makes CalculatorViewModel known to Hilt: KeyModule, installed in the activity-retained
 * component, puts the class into the key set, and BindsModule, installed in the ViewModel
 * component, exposes the instance as a ViewModel under the same lazy class key.
 */
package com.lorsaza.app.ui.calculator;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CalculatorViewModel_HiltModules {
  private CalculatorViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(CalculatorViewModel.class)
    public static boolean provide() {
      // The boolean carries no meaning; presence of the CalculatorViewModel key in the set is what
      // Hilt checks.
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
    @LazyClassKey(CalculatorViewModel.class)
    public abstract ViewModel binds(CalculatorViewModel vm);
  }
}
