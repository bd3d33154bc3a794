// Stand-in for the Umeng SDK (analytics, not served).
package com.umeng.analytics;

import android.content.Context;

public final class MobclickAgent {
  public enum PageMode { AUTO, MANUAL }

  private MobclickAgent() {}

  public static void setPageCollectionMode(PageMode mode) {}

  public static void onEvent(Context context, String eventId) {}
}
