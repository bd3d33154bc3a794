// Stand-in for React Native (not served by any registry): the host that creates every package's
// native modules and view managers in one React context, as the real host does on start.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactHost {
  private final Context context;
  private final List<ReactPackage> packages;
  private ReactApplicationContext reactContext;
  public final List<NativeModule> modules = new ArrayList<>();
  public final List<ViewManager> viewManagers = new ArrayList<>();

  public ReactHost(Context context, List<ReactPackage> packages) {
    this.context = context;
    this.packages = packages;
  }

  /** Builds the React context and every package's modules and view managers, once. */
  public synchronized ReactApplicationContext start(Activity activity) {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(context);
      for (ReactPackage p : packages) {
        modules.addAll(p.createNativeModules(reactContext));
        viewManagers.addAll(p.createViewManagers(reactContext));
      }
    }
    reactContext.setCurrentActivity(activity);
    return reactContext;
  }

  public ReactApplicationContext getCurrentReactContext() {
    return reactContext;
  }

  public List<ReactPackage> getPackages() {
    return packages;
  }
}
