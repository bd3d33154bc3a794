// Stand-in for React Native (not served by any registry): events of a view go to the
// RCTEventEmitter JS module of its React context.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public final class UIManagerHelper {
  private UIManagerHelper() {}

  public static int getSurfaceId(View view) {
    return 1;
  }

  public static EventDispatcher getEventDispatcherForReactTag(ReactContext context, int reactTag) {
    return event -> event.dispatch(context.getJSModule(RCTEventEmitter.class));
  }
}
