// Stand-in for React Native (not served by any registry): starts the host for an activity.
package com.facebook.react;

import android.app.Activity;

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
}
