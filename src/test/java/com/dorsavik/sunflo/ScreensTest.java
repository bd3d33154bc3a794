/*
 * Drives the app's WeChat result activities, its privacy web screen and its custom React Native
 * views under Robolectric, and checks what they show, emit and copy. setUp installs a fake WeChat
 * package and records each JS call: "emit" calls as name plus payload, and any other call, such as
 * a view event, by its second argument alone. fromWeChat builds the response intent that the wxapi
 * activities receive, and ShadowWeChatSignature lets the SDK accept it. Gesture helpers dispatch
 * synthetic touch sequences, pixelAt renders a view to check colours, and copyFromLatestMenu taps
 * a popup menu item and reads the clipboard back.
 */
package com.dorsavik.sunflo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altavan.AuthPackage;
import com.altavan.PaymentModule;
import com.altavan.PaymentPackage;
import com.altavan.PrivacyActivity;
import com.altavan.RegionImageView;
import com.altavan.SelectableTextManager;
import com.altavan.SelectableTextPackage;
import com.altavan.SelectableTextView;
import com.altavan.SelectableTextWithHandlesManager;
import com.altavan.TextSelectionView;
import com.altavan.WeChatLoginModule;
import com.altavan.ZoomableImageManager;
import com.altavan.ZoomableImagePackage;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  private ReactApplicationContext context;
  private final List<String> events = new CopyOnWriteArrayList<>();

  @Before
  public void setUp() {
    context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // For calls other than emit, args[1] is cast to String, for example "topHeightMeasured"; a
    // second argument of any other type would throw ClassCastException inside the listener.
    context.addJSListener((method, args) -> events.add(method.equals("emit") ? args[0] + " " + args[1] : (String) args[1]));
    PackageInfo weChat = new PackageInfo();
    weChat.packageName = "com.tencent.mm";
    // Registered before every test so that code checking whether WeChat is installed goes on to
    // handle the request.
    shadowOf(context.getPackageManager()).installPackage(weChat);
  }

  /** The intent WeChat sends back to the app's wxapi activities. */
  private Intent fromWeChat(Class<?> activity, BaseResp resp, int command) {
    Bundle extras = new Bundle();
    // toBundle writes the response fields into the extras that the entry activity reads back.
    resp.toBundle(extras);
    // The tests pass command 1 with a SendAuth response and command 5 with a PayResp, so each
    // entry activity gets the kind of response it handles.
    return new Intent(RuntimeEnvironment.getApplication(), activity).putExtras(extras)
        .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        .putExtra("_mmessage_content", "weixin://sendresp")
        .putExtra("_mmessage_sdkVersion", 1)
        .putExtra("_mmessage_appPackage", "com.tencent.mm")
        .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a("weixin://sendresp", 1, "com.tencent.mm"))
        .putExtra("_wxapi_command_type", command);
  }

  /** Stands for WeChat's genuine signing certificate on the test device. */
  @Implements(className = "com.tencent.mm.opensdk.openapi.WXApiImplComm")
  public static class ShadowWeChatSignature {
    @Implementation
    protected static boolean validateAppSignatureForPackage(Context context, String packageName, boolean check) {
      // Returns true for every package and flag, so the SDK accepts the intents built by
      // fromWeChat.
      return true;
    }
  }

  @Test
  @Config(shadows = ShadowWeChatSignature.class)
  public void weChatResultsAreDispatchedToTheApp() throws Exception {
    WeChatLoginModule login = (WeChatLoginModule) new AuthPackage().createNativeModules(context).get(0);
    TestPromise loggedIn = new TestPromise();
    // The login promise stays pending until WXEntryActivity delivers the auth response.
    login.login(loggedIn);
    SendAuth.Resp auth = new SendAuth.Resp();
    auth.errCode = BaseResp.ErrCode.ERR_OK;
    auth.code = "CODE";
    auth.state = "S";
    // setup runs the activity through its creation and resume; the activity handles the response
    // and finishes at once.
    Activity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, auth, 1)).setup().get();
    assertTrue(entry.isFinishing());
    // The promise resolves with a map holding the code and state copied from the response.
    ReadableMap loginResult = (ReadableMap) loggedIn.await().value;
    assertEquals("CODE S", loginResult.getString("code") + " " + loginResult.getString("state"));

    PaymentModule pay = (PaymentModule) new PaymentPackage().createNativeModules(context).get(0);
    // A well-formed order starts a payment so that a later result has somewhere to go; this call's
    // own promise is not checked, and the result is observed as an event instead.
    pay.payWithWeChat("{\"appid\":\"a\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}", new TestPromise());
    PayResp payResp = new PayResp();
    // -2 is the SDK's user-cancel code, which the module reports with success=false and its cancel
    // message.
    payResp.errCode = -2;
    Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class, payResp, 5)).setup();
    // Idling the main looper runs any posted work, so the pay result emit is recorded before
    // events is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("onWeChatPayResult {success=false, code=-2, error=用户取消}"), events);
  }

  @Test
  public void privacyScreenShowsTitleLoadsPageAndGoesBack() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class)
        .putExtra("url", "https://example.invalid/privacy").putExtra("name", "隐私政策");
    PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
    assertEquals("隐私政策", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
    assertEquals("https://example.invalid/privacy", shadowOf((WebView) activity.findViewById(R.id.wv_content)).getLastLoadedUrl());
    // The status-bar spacer is given a positive height.
    assertTrue(activity.findViewById(R.id.v_status).getLayoutParams().height > 0);
    List<String> ssl = new CopyOnWriteArrayList<>();
    WebView web = activity.findViewById(R.id.wv_content);
    // Calls the screen's WebViewClient directly with a handler that records which choice it makes;
    // the SslError argument is null.
    shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
      @Override public void proceed() { ssl.add("proceed"); }
      @Override public void cancel() { ssl.add("cancel"); }
    }, null);
    // The client cancels on an SSL error and never proceeds.
    assertEquals(List.of("cancel"), ssl);
    activity.findViewById(R.id.ll_back).performClick();
    // Clicking the back area finishes the activity.
    assertTrue(activity.isFinishing());
  }

  /**
   * Draws the view into a fresh ARGB_8888 bitmap of its current size and returns one pixel, where
   * 0 means fully transparent, so nothing has been drawn there yet; the view needs a nonzero size
   * or createBitmap throws.
   */
  private static int pixelAt(View view, int x, int y) {
    Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
        Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(frame));
    return frame.getPixel(x, y);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void zoomableImageShowsLargeImageAndZoomsOnDoubleTap() throws Exception {
    // A 2000x1000 image is red on its left half and, through the clip below, blue from x 1000 to
    // 2000.
    Bitmap image = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
    image.eraseColor(Color.RED);
    Canvas right = new Canvas(image);
    right.clipRect(1000, 0, 2000, 1000);
    right.drawColor(Color.BLUE);
    File file = new File(context.getCacheDir(), "large.jpg");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // JPEG quality 95 keeps the colours close enough to pure for the channel > 200 checks.
      image.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ZoomableImageManager manager = (ZoomableImageManager) new ZoomableImagePackage().createViewManagers(context).get(0);
    RegionImageView view = manager.createView(new ThemedReactContext(context, activity));
    manager.setSource(view, "file://" + file.getPath());
    LinearLayout root = new LinearLayout(activity);
    activity.setContentView(root);
    // The 200x100 view has the image's 2:1 aspect, so at fit scale view x 60 maps to image x 600
    // and shows red.
    root.addView(view, new LinearLayout.LayoutParams(200, 100));
    view.layout(0, 0, 200, 100);
    long end = System.currentTimeMillis() + 20000;
    // The image loads asynchronously, so keep idling the main looper until the probed pixel is
    // drawn, for at most 20 s.
    while (pixelAt(view, 60, 50) == 0 && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(Color.red(pixelAt(view, 60, 50)) > 200);
    doubleTap(view, 150, 50);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // After the zoom animation settles, the same pixel shows the blue half, so the zoom brought
    // the area around the tap at image x 1500 into view.
    assertTrue(Color.blue(pixelAt(view, 60, 50)) > 200);
    // A quick flick to the left pans 20 px, and the fling then carries the image on to its right edge.
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 50, 0));
    // Each move shifts 5 px left 5 ms after the last, 1 px per ms.
    for (int i = 1; i <= 4; i++) {
      view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, 150 - 5 * i, 50, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 130, 50, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // After the fling, even x 20 shows blue, so the view has panned as far right into the image as
    // it goes.
    assertTrue(Color.blue(pixelAt(view, 20, 50)) > 200);
    doubleTap(view, 150, 50);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // A second double tap zooms back out and the pixel at x 60 is red again.
    assertTrue(Color.red(pixelAt(view, 60, 50)) > 200);
  }

  /**
   * Two taps, each 50 ms long, start 100 ms apart, within the platform's double-tap timeout.
   */
  private static void doubleTap(View view, float x, float y) {
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, x, y, 0));
  }

  private static String copyFromLatestMenu(Activity activity, int item) {
    // Idling for a second lets the popup appear before its item at the given index is clicked;
    // returns null when the clipboard holds nothing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    ((LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
        .getChildAt(item).performClick();
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
  }

  /**
   * Sends one event whose down time and event time are both now.
   */
  private static void press(View view, float x, float y, int action) {
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void textViewsReportHeightDoubleTapAndCopySelection() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ThemedReactContext themed = new ThemedReactContext(context, activity);
    // The raw list is read by index: 0 is expected to be the plain text manager and 1 the one with
    // handles.
    List managers = new SelectableTextPackage().createViewManagers(context);
    SelectableTextManager plain = (SelectableTextManager) managers.get(0);
    SelectableTextWithHandlesManager handles = (SelectableTextWithHandlesManager) managers.get(1);
    LinearLayout root = new LinearLayout(activity);
    activity.setContentView(root);

    SelectableTextView text = plain.createView(themed);
    root.addView(text);
    plain.setTextColor(text, 0xFF112233);
    plain.setWidth(text, 200);
    plain.setText(text, "quick brown fox");
    assertEquals(0xFF112233, text.getCurrentTextColor());
    // The three setters together emit exactly two topHeightMeasured events.
    assertEquals(List.of("topHeightMeasured", "topHeightMeasured"), events);
    shadowOf(Looper.getMainLooper()).idle();
    // Character 8 is the "o" inside "brown", so one pixel right of its left edge lies within that
    // word on the first line.
    float brown = text.getLayout().getPrimaryHorizontal(8) + 1;
    press(text, brown, 5, MotionEvent.ACTION_DOWN);
    // After the press and the idle, the first menu item copies the word under the touch.
    assertEquals("brown", copyFromLatestMenu(activity, 0));
    press(text, brown, 5, MotionEvent.ACTION_DOWN);
    copyFromLatestMenu(activity, 1);
    // Item 1 widens the selection, and the next menu's first item then copies the whole text.
    assertEquals("quick brown fox", copyFromLatestMenu(activity, 0));

    events.clear();
    TextSelectionView selection = handles.createView(themed);
    root.addView(selection, new LinearLayout.LayoutParams(300, 200));
    handles.setText(selection, "quick brown fox");
    handles.setWidth(selection, 300);
    // The handles view reports its height once for these two setters.
    assertEquals(List.of("topHeightMeasured"), events);
    // Laying the view out explicitly gives it bounds before the touches below.
    selection.layout(0, 0, 300, 200);
    // (60, 9) lies in the middle of "brown", away from its handles.
    doubleTap(selection, 60, 9);
    // The double tap emits topDoubleTap as the most recent event.
    assertEquals("topDoubleTap", events.get(events.size() - 1));
    assertEquals("brown", copyFromLatestMenu(activity, 0));
    doubleTap(selection, 60, 9);
    // A press at (250, 100), away from the selected word, closes the menu.
    press(selection, 250, 100, MotionEvent.ACTION_DOWN);
    assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    // Shorter text ends the selection, so the open menu copies nothing.
    doubleTap(selection, 60, 9);
    handles.setText(selection, "fox");
    ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
    assertNull(copyFromLatestMenu(activity, 0));
  }
}
