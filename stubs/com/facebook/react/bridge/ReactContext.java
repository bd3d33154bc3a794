// Stand-in for React Native (not served by any registry). JS modules asked for with getJSModule
// hand each call (method name and arguments) to the listeners registered with addJSListener,
// which play the part of the JavaScript side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ReactContext extends ContextWrapper {
  private final List<BiConsumer<String, Object[]>> jsListeners = new CopyOnWriteArrayList<>();
  private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void addJSListener(BiConsumer<String, Object[]> listener) {
    jsListeners.add(listener);
  }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> jsInterface) {
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          for (BiConsumer<String, Object[]> l : jsListeners) {
            l.accept(method.getName(), args);
          }
          return null;
        });
  }

  public boolean hasActiveCatalystInstance() {
    return true;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener l : activityListeners) {
      l.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }
}
