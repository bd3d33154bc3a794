// Stand-in for React Native (not served by any registry).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void invalidate();
}
