// Stand-in for React Native (not served by any registry): the native-library start-up call.
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {
  private ReactNativeApplicationEntryPoint() {}

  /** The real call loads React Native's native libraries; the stand-in host needs none. */
  public static void loadReactNative(Context context) {}
}
