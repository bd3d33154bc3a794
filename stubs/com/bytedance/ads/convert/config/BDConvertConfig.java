// Stand-in for ByteDance's BDConvert SDK (ad attribution, not served): holds the settings.
package com.bytedance.ads.convert.config;

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;

import java.util.function.Supplier;

public class BDConvertConfig {
  public BDConvertLifecycleCallback lifecycleCallback;
  public Supplier<String> oaidCallback;
  public Supplier<String> androidIdCallback;

  public void setLifecycleCallback(BDConvertLifecycleCallback callback) { lifecycleCallback = callback; }

  /**
   * This setter and the next three drop their flag in this stub, whereas the SDK's config keeps
   * it.
   */
  public void setAutoSendLaunchEvent(boolean value) {}

  public void setEnableLog(boolean value) {}

  public void setPlaySessionEnable(boolean value) {}

  public void setEnableOAID(boolean value) {}

  public void setCustomOaidCallback(Supplier<String> callback) { oaidCallback = callback; }

  public void setCustomAndroidIDCallback(Supplier<String> callback) { androidIdCallback = callback; }
}
