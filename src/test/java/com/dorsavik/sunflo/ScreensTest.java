package com.dorsavik.sunflo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altavan.AuthPackage;
import com.altavan.PaymentModule;
import com.altavan.PaymentPackage;
import com.altavan.PrivacyActivity;
import com.altavan.SelectableTextManager;
import com.altavan.SelectableTextPackage;
import com.altavan.SelectableTextView;
import com.altavan.SelectableTextWithHandlesManager;
import com.altavan.TextSelectionView;
import com.altavan.WeChatLoginModule;
import com.dorsavik.sunflo.wxapi.WXEntryActivity;
import com.dorsavik.sunflo.wxapi.WXPayEntryActivity;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  private ReactApplicationContext context;
  private final List<String> events = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() {
    context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    context.addJSListener((method, args) -> events.add(method.equals("emit") ? args[0] + " " + args[1] : (String) args[1]));
    PackageInfo weChat = new PackageInfo();
    weChat.packageName = "com.tencent.mm";
    shadowOf(context.getPackageManager()).installPackage(weChat);
  }

  /** The intent WeChat sends back to the app's wxapi activities. */
  private Intent fromWeChat(Class<?> activity, BaseResp resp, int command) {
    Bundle extras = new Bundle();
    resp.toBundle(extras);
    return new Intent(RuntimeEnvironment.getApplication(), activity).putExtras(extras)
        .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        .putExtra("_mmessage_content", "weixin://sendresp")
        .putExtra("_mmessage_sdkVersion", 1)
        .putExtra("_mmessage_appPackage", "com.tencent.mm")
        .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a("weixin://sendresp", 1, "com.tencent.mm"))
        .putExtra("_wxapi_command_type", command);
  }

  /** Stands for WeChat's genuine signing certificate on the test device. */
  @org.robolectric.annotation.Implements(className = "com.tencent.mm.opensdk.openapi.WXApiImplComm")
  public static class ShadowWeChatSignature {
    @org.robolectric.annotation.Implementation
    protected static boolean validateAppSignatureForPackage(Context context, String packageName, boolean check) {
      return true;
    }
  }

  @Test
  @org.robolectric.annotation.Config(shadows = ShadowWeChatSignature.class)
  public void weChatResultsAreDispatchedToTheApp() throws Exception {
    WeChatLoginModule login = (WeChatLoginModule) new AuthPackage().createNativeModules(context).get(0);
    TestPromise loggedIn = new TestPromise();
    login.login(loggedIn);
    SendAuth.Resp auth = new SendAuth.Resp();
    auth.errCode = BaseResp.ErrCode.ERR_OK;
    auth.code = "CODE";
    auth.state = "S";
    Activity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, auth, 1)).setup().get();
    assertTrue(entry.isFinishing());
    ReadableMap loginResult = (ReadableMap) loggedIn.await().value;
    assertEquals("CODE S", loginResult.getString("code") + " " + loginResult.getString("state"));

    PaymentModule pay = (PaymentModule) new PaymentPackage().createNativeModules(context).get(0);
    pay.payWithWeChat("{\"appid\":\"a\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}", new TestPromise());
    PayResp payResp = new PayResp();
    payResp.errCode = -2;
    Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class, payResp, 5)).setup();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(List.of("onWeChatPayResult {success=false, code=-2, error=用户取消}"), events);
  }

  @Test
  public void privacyScreenShowsTitleLoadsPageAndGoesBack() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class)
        .putExtra("url", "https://example.invalid/privacy").putExtra("name", "隐私政策");
    PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
    assertEquals("隐私政策", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
    assertEquals("https://example.invalid/privacy", shadowOf((WebView) activity.findViewById(R.id.wv_content)).getLastLoadedUrl());
    assertTrue(activity.findViewById(R.id.v_status).getLayoutParams().height > 0);
    activity.findViewById(R.id.ll_back).performClick();
    assertTrue(activity.isFinishing());
  }

  private static void doubleTap(View view, float x, float y) {
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, x, y, 0));
  }

  @Test
  public void textViewsReportHeightDoubleTapAndCopySelection() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ThemedReactContext themed = new ThemedReactContext(context, activity);
    List managers = new SelectableTextPackage().createViewManagers(context);
    SelectableTextManager plain = (SelectableTextManager) managers.get(0);
    SelectableTextWithHandlesManager handles = (SelectableTextWithHandlesManager) managers.get(1);

    SelectableTextView text = plain.createView(themed);
    plain.setTextColor(text, 0xFF112233);
    plain.setWidth(text, 200);
    plain.setText(text, "hello world");
    assertEquals(0xFF112233, text.getCurrentTextColor());
    assertEquals(List.of("topHeightMeasured", "topHeightMeasured"), events);

    events.clear();
    TextSelectionView selection = handles.createView(themed);
    LinearLayout root = new LinearLayout(activity);
    activity.setContentView(root);
    root.addView(selection, new LinearLayout.LayoutParams(300, 200));
    handles.setText(selection, "hello world");
    handles.setWidth(selection, 300);
    assertEquals(List.of("topHeightMeasured"), events);
    selection.layout(0, 0, 300, 200);
    doubleTap(selection, 5, 5);
    assertEquals("topDoubleTap", events.get(events.size() - 1));
    LinearLayout menu = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    menu.getChildAt(0).performClick();
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }
}
