// Stand-in for the Umeng SDK (analytics, not served).
package com.umeng.commonsdk.listener;

public interface OnGetOaidListener {
  void onGetOaid(String oaid);
}
