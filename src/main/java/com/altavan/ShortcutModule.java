/*
 * Forwards app shortcut actions to JavaScript as onShortcutAction events carrying an action
 * string. The static context is the one given to the most recently built module, so native code
 * can emit events without holding a module.
 */
package com.altavan;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * 快捷方式模块：把应用快捷方式的动作发给 JS
 */
public final class ShortcutModule extends ReactContextBaseJavaModule {
  public static final String EVENT_NAME = "onShortcutAction";
  private static ReactApplicationContext liveContext;

  public ShortcutModule(ReactApplicationContext reactContext) {
    super(reactContext);
    liveContext = reactContext;
  }

  @Override
  public String getName() {
    return "ShortcutModule";
  }

  public static void sendShortcutEvent(String action) {
    // Calling this before any module has been constructed throws instead of dropping the action.
    if (liveContext == null) {
      throw new IllegalStateException("React context is not ready");
    }
    WritableMap params = Arguments.createMap();
    params.putString("action", action);
    liveContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_NAME, params);
    AppLogger.info("debug", "ShortcutModule: sent " + action);
  }
}
