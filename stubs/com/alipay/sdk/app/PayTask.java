// Stand-in for the Alipay SDK's PayTask (billing, not served): every order comes back unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
  public PayTask(Activity activity) {}

  public Map<String, String> payV2(String orderInfo, boolean showLoading) {
    Map<String, String> result = new HashMap<>();
    result.put("resultStatus", "4000");
    result.put("memo", "Alipay is not available here");
    result.put("result", "");
    return result;
  }
}
