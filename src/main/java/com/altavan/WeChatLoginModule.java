/*
 * Runs one WeChat login at a time. login checks that WeChat is installed, stores the promise,
 * registers a receiver and sends an auth request. The result broadcast carries a code, state or
 * error into settle, which clears the shared promise and receiver, then resolves or rejects.
 */
package com.altavan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import util.WxResultSender;

/**
 * 微信登录模块：发送 SendAuth 请求，并由 WXEntryActivity 的 WX_LOGIN_RESULT 结果完成 Promise。
 */
public class WeChatLoginModule extends ReactContextBaseJavaModule {
  private static final String TAG = "WeChatLoginModule";
  public static final String ACTION_WX_LOGIN_RESULT = "com.altavan.WX_LOGIN_RESULT";

  private final ReactApplicationContext reactContext;
  /**
   * Stays null if the constructor's setup throws; sendReq then throws, and login's catch rejects
   * the promise.
   */
  private IWXAPI wxApi;
  private Promise loginPromise;
  private BroadcastReceiver receiver;

  public WeChatLoginModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
    try {
      String appId = "YOUR_WECHAT_APP_ID";
      wxApi = WXAPIFactory.createWXAPI(reactContext, appId, true);
      wxApi.registerApp(appId);
    } catch (Exception e) {
      Log.e(TAG, "[wechat] 微信登录 API 初始化失败", e);
    }
  }

  @Override
  public String getName() {
    return "WeChatLoginModule";
  }

  @ReactMethod
  public void login(Promise promise) {
    // A second call while one is pending is rejected, and the first promise is left untouched.
    if (loginPromise != null) {
      promise.reject("E_LOGIN_BUSY", "微信登录进行中");
      return;
    }
    try {
      // getPackageInfo throws when the package is absent, and that throw is the only check used.
      reactContext.getPackageManager().getPackageInfo("com.tencent.mm", 0);
    } catch (Exception e) {
      promise.reject("E_WECHAT_NOT_INSTALLED", "未安装微信应用");
      return;
    }
    loginPromise = promise;
    registerReceiver();
    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    // The timestamp state is returned with the code, so the caller can match the result to this
    // request.
    req.state = String.valueOf(System.currentTimeMillis());
    try {
      if (!wxApi.sendReq(req)) {
        settle(null, null, "微信登录请求发送失败");
      }
    } catch (Exception e) {
      settle(null, null, "微信登录异常: " + e.getMessage());
    }
  }

  private void registerReceiver() {
    if (receiver != null) {
      return;
    }
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        settle(intent.getStringExtra("wx_code"), intent.getStringExtra("wx_state"), intent.getStringExtra("wx_error"));
      }
    };
    WxResultSender.registerReceiver(reactContext, receiver, new IntentFilter(ACTION_WX_LOGIN_RESULT));
  }

  private void settle(String code, String state, String error) {
    // The promise is taken and cleared first. A repeated broadcast or a late failure then finds
    // null and returns without settling twice.
    Promise promise = loginPromise;
    loginPromise = null;
    if (receiver != null) {
      // Unregistered on the application context, the same context WxResultSender registers it on.
      reactContext.getApplicationContext().unregisterReceiver(receiver);
      receiver = null;
    }
    if (promise == null) {
      return;
    }
    if (code != null) {
      WritableMap result = Arguments.createMap();
      result.putString("code", code);
      result.putString("state", state);
      promise.resolve(result);
    } else {
      promise.reject("E_LOGIN_FAILED", error != null ? error : "微信登录失败");
    }
  }
}
