package com.lorsaza.app.ui.calculator;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CalculatorViewModel_HiltModules {
  private CalculatorViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * This is a key-only entry with an always-true value; the lazy class key keeps
     * CalculatorViewModel unloaded until it is looked up.
     */
    @Provides
    @IntoMap
    @LazyClassKey(CalculatorViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CalculatorViewModel.class)
    public abstract ViewModel binds(CalculatorViewModel vm);
  }
}
