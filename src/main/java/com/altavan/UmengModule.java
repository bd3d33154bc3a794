/*
 * Reads the distribution channel from the installed package and runs full Umeng initialisation
 * with it for a phone device. It resolves true, or rejects with the exception's message.
 */
package com.altavan;

import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.vasdolly.helper.ChannelReaderUtil;
import com.umeng.commonsdk.UMConfigure;

/**
 * 友盟模块：应用启动时只做 preInit，用户同意隐私政策后由 JS 调用 init 正式初始化。
 */
public class UmengModule extends ReactContextBaseJavaModule {
  public UmengModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "UmengModule";
  }

  @ReactMethod
  public void init(Promise promise) {
    try {
      String channel = ChannelReaderUtil.getChannel(getReactApplicationContext());
      // An empty or null channel string becomes "default".
      UMConfigure.init(getReactApplicationContext(), "YOUR_UMENG_APPKEY",
          TextUtils.isEmpty(channel) ? "default" : channel, UMConfigure.DEVICE_TYPE_PHONE, "");
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("ERROR", e.getMessage());
    }
  }
}
