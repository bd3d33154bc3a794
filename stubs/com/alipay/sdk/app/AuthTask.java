// Stand-in for the Alipay SDK's AuthTask (sign-in, not served): never authorises.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {
  public AuthTask(Activity activity) {}

  public Map<String, String> authV2(String authInfo, boolean showLoading) {
    Map<String, String> result = new HashMap<>();
    result.put("resultStatus", "4000");
    result.put("memo", "Alipay is not available here");
    return result;
  }
}
