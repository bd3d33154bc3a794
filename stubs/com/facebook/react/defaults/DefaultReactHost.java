// Stand-in for React Native (not served by any registry): builds the stand-in ReactHost.
package com.facebook.react.defaults;

import android.content.Context;

import com.facebook.react.ReactHost;

import java.util.List;

public final class DefaultReactHost {
  private DefaultReactHost() {}

  public static ReactHost getDefaultReactHost(Context context, List packageList) {
    return new ReactHost(context, packageList);
  }
}
