// Stand-in for the Umeng SDK (analytics, not served): keeps the settings it is given and reports
// no OAID, as the SDK does on a device without an OAID provider.
package com.umeng.commonsdk;

import android.content.Context;

import com.umeng.commonsdk.listener.OnGetOaidListener;

public final class UMConfigure {
  public static String appKey;
  public static String channel;
  public static final int DEVICE_TYPE_PHONE = 1;
  public static boolean initialized;

  private UMConfigure() {}

  public static void setLogEnabled(boolean enabled) {}

  public static void preInit(Context context, String appKey, String channel) {
    UMConfigure.appKey = appKey;
    UMConfigure.channel = channel;
  }

  public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    preInit(context, appKey, channel);
    initialized = true;
  }

  public static void getOaid(Context context, OnGetOaidListener listener) {
    listener.onGetOaid(null);
  }
}
