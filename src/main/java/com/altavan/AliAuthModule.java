/*
 * Runs the Alipay SDK's blocking auth call for a JavaScript login request and settles the promise
 * from the returned map. Only resultStatus 9000 resolves, with the raw result string; any other
 * status rejects with the memo text, or a generic message when the memo is empty.
 */
package com.altavan;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.AuthTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

/**
 * 支付宝授权登录模块，与 WeChatLoginModule 成对：9000 时返回授权结果，否则 reject。
 */
public class AliAuthModule extends ReactContextBaseJavaModule {
  public AliAuthModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "AliAuthModule";
  }

  @ReactMethod
  public void login(final String authInfo, final Promise promise) {
    if (TextUtils.isEmpty(authInfo)) {
      promise.reject("E_INVALID_PARAMS", "授权信息为空");
      return;
    }
    // authV2 returns only when the auth flow ends, so it runs on a new thread instead of the
    // bridge thread. The promise is settled from that thread.
    new Thread(() -> {
      Activity activity = getCurrentActivity();
      if (activity == null) {
        promise.reject("E_LOGIN_FAILED", "无法获取当前 Activity");
        return;
      }
      Map<String, String> result = new AuthTask(activity).authV2(authInfo, true);
      if ("9000".equals(result.get("resultStatus"))) {
        WritableMap map = Arguments.createMap();
        map.putString("result", result.get("result"));
        promise.resolve(map);
      } else {
        promise.reject("E_LOGIN_FAILED", TextUtils.isEmpty(result.get("memo")) ? "授权失败" : result.get("memo"));
      }
    }).start();
  }
}
