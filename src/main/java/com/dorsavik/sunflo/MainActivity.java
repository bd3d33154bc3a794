/*
 * Hosts the React Native component "Sunflo" and watches incoming intents for a send_log app
 * shortcut. On a cold start, onCreate checks the launch intent and posts the event one second
 * later on the main looper. For an intent delivered to a running activity, onNewIntent sends it at
 * once. Both paths use isShortcutSendLogIntent, then sendShortcutLog, which forwards "send_log" to
 * ShortcutModule and logs any exception instead of rethrowing it.
 */
package com.dorsavik.sunflo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.altavan.ShortcutModule;
import com.altavan.AppLogger;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;

import java.util.Objects;

public final class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "Sunflo";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    AppLogger.info("debug", "onCreate called, intent: " + getIntent());
    // Passing null instead of savedInstanceState means any saved state is ignored whenever the
    // activity is recreated.
    super.onCreate(null);// 不恢复保存的状态

    // 检查是否是 send_log 快捷方式启动
    if (isShortcutSendLogIntent(getIntent())) {
      // The event is not sent inline here. It is posted with a 1000 ms delay, and the handler is
      // not tied to this activity's lifecycle.
      AppLogger.info("debug", "onCreate: Detected send_log shortcut intent");
      // 延迟发送快捷方式事件
      new Handler(Looper.getMainLooper()).postDelayed(this::runShortcutSendLog, 1000);
    } else {
      AppLogger.info("debug", "onCreate: Not a shortcut intent");
    }


  }

  @Override
  public void onNewIntent(Intent intent) {
    AppLogger.info("debug", "onNewIntent called, intent: " + intent);
    super.onNewIntent(intent);
    // Replacing the stored intent makes later getIntent calls return this intent rather than the
    // original launch intent.
    setIntent(intent);

    // 检查是否是 send_log 快捷方式
    if (isShortcutSendLogIntent(intent)) {
      AppLogger.info("debug", "onNewIntent: Detected send_log shortcut intent");
      // Unlike the cold-start path, the event is sent immediately with no delay.
      sendShortcutLog();
    } else {
      AppLogger.info("debug", "onNewIntent: Not a shortcut intent");
    }
  }

  /**
   * 检查 Intent 是否是 send_log 快捷方式启动
   */
  private boolean isShortcutSendLogIntent(Intent intent) {
    if (intent == null) {
      AppLogger.info("debug", "isShortcutSendLogIntent: intent is null");
      return false;
    }

    // The checks use Objects.equals, which treats null as equal only to null, so missing
    // extras or a missing action simply compare as false.
    String action = intent.getAction();
    String shortcutId = intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID);
    String shortcutAction = intent.getStringExtra("shortcut_action");

    AppLogger.info("debug", "isShortcutSendLogIntent: action=" + action + ", shortcutId=" + shortcutId + ", shortcutAction=" + shortcutAction);

    // 检查 action 是否是 VIEW
    if (!Objects.equals(action, Intent.ACTION_VIEW)) {
      AppLogger.info("debug", "isShortcutSendLogIntent: action is not ACTION_VIEW, returning false");
      return false;
    }

    // 检查是否包含 send_log 标识
    boolean result = Objects.equals(shortcutAction, "send_log")
        || Objects.equals(shortcutId, "send_log");
    // Both conditions must hold: an ACTION_VIEW intent with shortcut_action "send_log" and no
    // shortcut id gives true, while the same extras with any other action give false.
    AppLogger.info("debug", "isShortcutSendLogIntent: result=" + result);
    return result;
  }

  /**
   * 发送快捷方式事件到 RN 层
   */
  private void sendShortcutLog() {
    AppLogger.info("debug", "handleShortcutIntent: Starting to send shortcut event to RN");
    try {
      ShortcutModule.sendShortcutEvent("send_log");
    } catch (Exception e) {
      // Failures are only logged, so a shortcut that cannot reach the JavaScript side never
      // crashes the activity.
      AppLogger.error("debug", "Failed to send shortcut event: " + e.getMessage(), e);
      e.printStackTrace();
    }
  }

  /**
   * Serves as the method-reference target for the delayed post in onCreate.
   */
  private void runShortcutSendLog() {
    sendShortcutLog();
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}. We use {@link
   * DefaultReactActivityDelegate}.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(this, getMainComponentName(),
      DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }
}
