// Stand-in for React Native (not served by any registry).
package com.facebook.react.uimanager;

import android.view.View;

import java.util.Map;

public abstract class ViewManager<T extends View> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /**
   * Only builds the view, unlike React Native's fuller setup.
   */
  public T createView(ThemedReactContext reactContext) {
    return createViewInstance(reactContext);
  }

  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }
}
