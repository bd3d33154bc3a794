// Stand-in for React Native (not served by any registry): starts the host for an activity.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public void onCreate() {
    ((ReactApplication) activity.getApplication()).getReactHost().start(activity);
  }

  /** Hands an activity result on to the host's React context, whose listeners act on it. */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    ReactContext context =
        ((ReactApplication) activity.getApplication()).getReactHost().getCurrentReactContext();
    if (context != null) {
      context.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
