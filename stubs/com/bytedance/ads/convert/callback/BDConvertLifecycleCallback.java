// Stand-in for ByteDance's BDConvert SDK (ad attribution, not served).
package com.bytedance.ads.convert.callback;

public interface BDConvertLifecycleCallback {
  void onEventSendFailure(String eventName, int code, String msg, Throwable throwable);

  void onEventSendSuccess(String eventName, String requestId);

  void onInitFailure(int code, Throwable throwable);

  void onInitSuccess();

  void onOtherError(int code, Throwable throwable);
}
