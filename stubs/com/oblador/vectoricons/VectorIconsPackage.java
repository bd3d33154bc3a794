// Stand-in for react-native-vector-icons' package: its icons are fonts drawn by JavaScript, so it
// adds no native module or view here.
package com.oblador.vectoricons;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class VectorIconsPackage implements ReactPackage {
  public List createNativeModules(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  public List createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
