/*
 * Registers DeviceInfoModule with React Native: each createNativeModules call returns a new list
 * holding one new module for the given context, and no view managers are provided.
 */
package com.altavan;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceInfoPackage implements ReactPackage {
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    List modules = new ArrayList<>();
    modules.add(new DeviceInfoModule(reactContext));
    return modules;
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
