/*
 * Supplies CalculatorViewModel objects, which need no dependencies, so one factory held in
 * InstanceHolder serves every caller and each get constructs a new view model.
 */
package com.lorsaza.app.ui.calculator;

import dagger.internal.Factory;

public final class CalculatorViewModel_Factory implements Factory<CalculatorViewModel> {
  @Override
  public CalculatorViewModel get() {
    return newInstance();
  }

  public static CalculatorViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CalculatorViewModel newInstance() {
    return new CalculatorViewModel();
  }

  private static final class InstanceHolder {
    private static final CalculatorViewModel_Factory INSTANCE = new CalculatorViewModel_Factory();
  }
}
