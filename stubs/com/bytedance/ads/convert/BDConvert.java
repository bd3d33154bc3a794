// Stand-in for ByteDance's BDConvert SDK (ad attribution, not served): init reads the device ids
// through the config's callbacks and reports success; nothing is sent anywhere.
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;

import com.bytedance.ads.convert.config.BDConvertConfig;

public final class BDConvert {
  public static final BDConvert INSTANCE = new BDConvert();

  private BDConvert() {}

  public void init(Context context, BDConvertConfig config, Activity activity) {
    if (config.oaidCallback != null) config.oaidCallback.get();
    if (config.androidIdCallback != null) config.androidIdCallback.get();
    if (config.lifecycleCallback != null) config.lifecycleCallback.onInitSuccess();
  }
}
