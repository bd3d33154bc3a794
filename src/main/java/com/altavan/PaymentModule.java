/*
 * Bridges Alipay and WeChat app payments to JavaScript. payWithAlipay runs the blocking Alipay SDK
 * call on its own thread and settles its promise with the final outcome. payWithWeChat resolves as
 * soon as the request has been handed to WeChat; the real outcome arrives later as an
 * ACTION_WX_PAY_RESULT broadcast, which WxPayResultReceiver forwards to onWeChatPayResult and
 * which is then emitted to JS as an onWeChatPayResult event. The receiver field is the shared
 * state: it is set when a WeChat payment starts and cleared after one result or when the module is
 * invalidated.
 */
package com.altavan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

import util.WxResultSender;

/**
 * Android 平台支付模块，提供支付宝和微信 App 支付能力。
 */
public class PaymentModule extends ReactContextBaseJavaModule {
  private static final String TAG = "PaymentModule";

  /**
   * Error codes JavaScript sees as the code of a rejected promise; E_PAYMENT_CANCELLED is used
   * only for the Alipay 6001 status, since a WeChat cancel comes back as an event, not a
   * rejection.
   */
  private static final String E_INVALID_PARAMS = "E_INVALID_PARAMS";
  private static final String E_WECHAT_NOT_INSTALLED = "E_WECHAT_NOT_INSTALLED";
  private static final String E_PAYMENT_CANCELLED = "E_PAYMENT_CANCELLED";
  private static final String E_PAYMENT_FAILED = "E_PAYMENT_FAILED";

  /**
   * Public so that the code delivering the WeChat result can build a matching broadcast: the
   * action must equal this string, the result code goes in the int extra, and an optional message
   * goes in the string extra.
   */
  public static final String ACTION_WX_PAY_RESULT = "com.altavan.WX_PAY_RESULT";
  public static final String EXTRA_WX_PAY_RESULT = "wx_pay_result";
  public static final String EXTRA_WX_PAY_ERROR = "wx_pay_error";

  private final ReactApplicationContext reactContext;
  /**
   * Created once in the constructor; if creation throws it stays null, and payWithWeChat then
   * fails inside its try block and rejects with E_PAYMENT_FAILED.
   */
  private IWXAPI wxApi;

  /**
   * Non-null only while a WeChat payment is awaiting its result broadcast; registerReceiver and
   * unregisterReceiver use it as the registered flag.
   */
  private WxPayResultReceiver receiver;

  public PaymentModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
    initWeChatAPI();
    setupActivityListener();
  }

  @Override
  public String getName() {
    return "PaymentModule";
  }

  @Override
  public void invalidate() {
    // Drops the broadcast receiver when the React instance is torn down, so a late WeChat result
    // does not reach a dead module.
    super.invalidate();
    unregisterReceiver();
  }

  /**
   * 初始化微信 OpenSDK。
   */
  private void initWeChatAPI() {
    try {
      // 这里需要替换成你的微信 AppId
      String appId = "YOUR_WECHAT_APP_ID";
      wxApi = WXAPIFactory.createWXAPI(reactContext, appId, true);
      wxApi.registerApp(appId);

      Log.i(TAG, "[wechat] 微信支付 API 初始化成功");
    } catch (Exception e) {
      Log.e(TAG, "[wechat] 微信支付 API 初始化失败", e);
    }
  }

  /**
   * 检查微信是否已安装。
   */
  private boolean isWeChatInstalled() {
    try {
      PackageManager pm = reactContext.getPackageManager();
      // getPackageInfo throws when the package is absent, which the catch turns into false.
      pm.getPackageInfo("com.tencent.mm", 0);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * 调用支付宝 App 支付。
   */
  @ReactMethod
  public void payWithAlipay(final String orderInfo, final Promise promise) {
    if (TextUtils.isEmpty(orderInfo)) {
      promise.reject(E_INVALID_PARAMS, "订单信息为空");
      return;
    }

    Log.i(TAG, "[alipay] 开始支付宝支付");

    // payV2 blocks until the Alipay cashier closes, so it runs on a new thread rather than the
    // calling bridge thread; the promise is settled from that thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Activity activity = getCurrentActivity();
          if (activity == null) {
            promise.reject(E_PAYMENT_FAILED, "无法获取当前 Activity");
            return;
          }

          PayTask alipay = new PayTask(activity);
          // The second argument asks the SDK to show its loading indicator.
          Map<String, String> result = alipay.payV2(orderInfo, true);

          String resultStatus = result.get("resultStatus");
          Log.i(TAG, "[alipay] 支付结果: " + resultStatus);

          if (TextUtils.isEmpty(resultStatus)) {
            promise.reject(E_PAYMENT_FAILED, "支付结果异常");
            return;
          }

          WritableMap resultMap = Arguments.createMap();
          resultMap.putString("resultStatus", resultStatus);
          resultMap.putString("memo", result.get("memo"));
          resultMap.putString("result", result.get("result"));

          // 9000=success, 6001=cancel
          switch (resultStatus) {
            case "9000":
              resultMap.putBoolean("success", true);
              promise.resolve(resultMap);
              break;
            case "6001":
              promise.reject(E_PAYMENT_CANCELLED, "用户取消支付");
              break;
            // Any other status, e.g. "4000" with an empty memo, rejects with E_PAYMENT_FAILED and
            // the message 支付失败; a non-empty memo is passed through as the message.
            default:
              String memo = result.get("memo");
              promise.reject(E_PAYMENT_FAILED, TextUtils.isEmpty(memo) ? "支付失败" : memo);
              break;
          }

        } catch (Exception e) {
          Log.e(TAG, "[alipay] 支付异常", e);
          promise.reject(E_PAYMENT_FAILED, "支付异常: " + e.getMessage());
        }
      }
    }).start();
  }

  /**
   * 注册广播接收器。
   */
  private void registerReceiver() {
    // Guards against double registration when payWithWeChat is called again before the previous
    // result arrived; the earlier receiver is reused.
    if (receiver != null) {
      return; // 已经注册
    }

    receiver = new WxPayResultReceiver(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_WX_PAY_RESULT);

    WxResultSender.registerReceiver(reactContext, receiver, filter);
  }

  /**
   * 取消注册广播接收器。
   */
  private void unregisterReceiver() {
    if (receiver != null) {
      try {
        // Unregistration failures are only logged, and the field is cleared either way so the next
        // payment registers afresh.
        reactContext.getApplicationContext().unregisterReceiver(receiver);

      } catch (Exception e) {
        Log.e(TAG, "取消注册广播接收器失败", e);
      }
      receiver = null;
    }
  }

  /**
   * 注册 Activity 事件监听（不处理任何结果）。
   */
  private void setupActivityListener() {
    // The listener ignores every activity result; WeChat results are handled only through the
    // broadcast receiver.
    reactContext.addActivityEventListener(new BaseActivityEventListener() {
      @Override
      public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      }
    });
  }

  /**
   * 处理微信支付结果。
   */
  private void onWeChatPayResult(int errCode, String errStr) {
    WritableMap result = Arguments.createMap();

    // Every branch emits the same event name with success and code; for example errCode -2 yields
    // success false, code -2 and error 用户取消, and an unlisted code such as -5 yields error 未知错误:
    // -5.
    switch (errCode) {
      case 0: // 成功
        result.putBoolean("success", true);
        result.putInt("code", 0);
        sendEvent("onWeChatPayResult", result);
        break;
      case -1: // 错误
        result.putBoolean("success", false);
        result.putInt("code", -1);
        result.putString("error", TextUtils.isEmpty(errStr) ? "支付失败" : errStr);
        sendEvent("onWeChatPayResult", result);
        break;
      case -2: // 取消
        result.putBoolean("success", false);
        result.putInt("code", -2);
        result.putString("error", "用户取消");
        sendEvent("onWeChatPayResult", result);
        break;
      default:
        result.putBoolean("success", false);
        result.putInt("code", errCode);
        result.putString("error", "未知错误: " + errCode);
        sendEvent("onWeChatPayResult", result);
        break;
    }

    // One result ends the payment, so the receiver is removed after emitting; the next
    // payWithWeChat registers a new one.
    unregisterReceiver();
  }

  /**
   * 发送事件到 JS。
   */
  private void sendEvent(String eventName, WritableMap params) {
    // Emission failures are logged and swallowed so the result path never throws.
    try {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(eventName, params);
    } catch (Exception e) {
      Log.e(TAG, "发送事件失败: " + eventName, e);
    }
  }

  /**
   * 微信支付广播接收器。
   */
  private static class WxPayResultReceiver extends BroadcastReceiver {
    /**
     * Weak so a registered receiver does not keep the module alive; if the module has been
     * collected the broadcast is dropped.
     */
    private final WeakReference<PaymentModule> moduleRef;

    public WxPayResultReceiver(PaymentModule module) {
      this.moduleRef = new WeakReference<>(module);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) {
        return;
      }

      String action = intent.getAction();
      // Only the WeChat result action is handled; any other action is ignored.
      if (TextUtils.isEmpty(action) || !ACTION_WX_PAY_RESULT.equals(action)) {
        return;
      }

      PaymentModule module = moduleRef.get();
      if (module == null) {
        return;
      }

      // A missing result extra defaults to -1 and is reported as an error.
      int errCode = intent.getIntExtra(EXTRA_WX_PAY_RESULT, -1);
      String errStr = intent.getStringExtra(EXTRA_WX_PAY_ERROR);

      module.onWeChatPayResult(errCode, errStr);
    }
  }

  /**
   * 发送微信支付请求（RN 侧调用入口）。
   */
  @ReactMethod
  public void payWithWeChat(final String payParams, final Promise promise) {

    if (TextUtils.isEmpty(payParams)) {
      promise.reject(E_INVALID_PARAMS, "支付参数为空");
      return;
    }

    if (!isWeChatInstalled()) {
      promise.reject(E_WECHAT_NOT_INSTALLED, "未安装微信应用");
      return;
    }

    Log.i(TAG, "[wechat] 开始微信支付");

    try {
      // All seven keys are required; a missing key makes getString throw, which rejects with
      // E_PAYMENT_FAILED before any receiver is registered.
      JSONObject json = new JSONObject(payParams);

      PayReq req = new PayReq();
      req.appId = json.getString("appid");
      req.partnerId = json.getString("partnerid");
      req.prepayId = json.getString("prepayid");
      req.nonceStr = json.getString("noncestr");
      req.timeStamp = json.getString("timestamp");
      req.packageValue = json.getString("package");
      req.sign = json.getString("sign");

      // Registered before sendReq so the result broadcast cannot arrive before a receiver exists.
      registerReceiver();

      boolean result = wxApi.sendReq(req);
      // Resolving true only means WeChat accepted the request; the payment outcome comes later
      // through the onWeChatPayResult event.
      if (result) {
        Log.i(TAG, "[wechat] 微信支付请求已发送: " + payParams);
        promise.resolve(true);
      } else {
        Log.e(TAG, "[wechat] 微信支付请求发送失败");
        promise.reject(E_PAYMENT_FAILED, "微信支付请求发送失败");
      }

    } catch (Exception e) {
      Log.e(TAG, "[wechat] 微信支付异常", e);
      promise.reject(E_PAYMENT_FAILED, "微信支付异常: " + e.getMessage());
    }
  }

  /**
   * 检查微信是否已安装（对外暴露）。
   */
  @ReactMethod
  public void isWeChatInstalled(Promise promise) {
    try {
      // Exposes the private check under the same name; JS gets true or false.
      promise.resolve(isWeChatInstalled());
    } catch (Exception e) {
      promise.reject(E_WECHAT_NOT_INSTALLED, "检查微信安装状态失败");
    }
  }
}
