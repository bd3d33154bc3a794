/*
 * React Native package that returns one new ShortcutModule, in an immutable single-element list,
 * on each createNativeModules call; the class is final and adds no view managers.
 */
package com.altavan;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Shortcut Package
 * 用于管理 Shortcut 相关的 Native Module
 */
public final class ShortcutPackage implements ReactPackage {
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new ShortcutModule(reactContext));
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
