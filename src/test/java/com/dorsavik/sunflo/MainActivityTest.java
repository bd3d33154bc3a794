/*
 * Boots the app under Robolectric and checks two flows. The first is a shortcut launch: the
 * send_log action must reach JavaScript for the launching intent and again for a new intent, every
 * expected module and view name must be registered, and logging must still write after close. The
 * second is the PDF pick and preview round trips through MuPdfModule, with faked activity results.
 */
package com.dorsavik.sunflo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.util.Xml;

import com.altavan.AppInitializer;
import com.altavan.AppLogger;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManager;
import com.obvetro.modules.MuPdfModule;
import com.obvetro.scanner.act.PdfPreviewActivity;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Boots the app as Android does and says what opened; the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** The send_log intent as the launcher reads it from MainActivity's shortcuts meta-data. */
  private static Intent shortcutIntent(MainApplication app) throws Exception {
    // MainActivity's meta-data holds the id of the shortcuts XML resource.
    ActivityInfo info = app.getPackageManager().getActivityInfo(
        new ComponentName(app, MainActivity.class), PackageManager.GET_META_DATA);
    XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt("android.app.shortcuts"));
    // Skips to the first intent tag in the file, so the send_log shortcut must be the first one
    // listed.
    while (xml.next() != XmlPullParser.START_TAG || !xml.getName().equals("intent")) {}
    return Intent.parseIntent(app.getResources(), xml, Xml.asAttributeSet(xml));
  }

  @Test
  public void startsAppAndDeliversSendLogShortcut() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    System.out.println("MainApplication.onCreate ran: Umeng pre-init channel=" + UMConfigure.channel
        + ", log dir=" + AppLogger.getInstance(app).getLogDir()
        + ", crash dir=" + AppInitializer.getInstance().getCrashDir());
    // App start alone must already have set the Umeng channel, using its "default" fallback.
    assertEquals("default", UMConfigure.channel);

    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shortcutIntent(app));
    List<String> events = new ArrayList<>();
    controller.create();
    ReactHost host = app.getReactHost();
    // The listener is attached after create but before resume, so events sent while the activity
    // comes up are seen. Each event is recorded as its name plus the action field.
    host.getCurrentReactContext().addJSListener((method, args) -> events.add(args[0] + " " + ((ReadableMap) args[1]).getString("action")));
    controller.start().resume().visible();
    List<String> names = new ArrayList<>();
    for (NativeModule m : host.modules) names.add(m.getName());
    for (ViewManager v : host.viewManagers) names.add(v.getName());
    System.out.println("MainActivity opened: " + controller.get().getClass().getName()
        + " (component " + "Sunflo" + "), modules and views: " + names);
    // containsAll lets the host register more than these. View manager names such as ZoomableImage
    // count too.
    assertTrue(names.containsAll(List.of("MuPdfModule", "OcvImageProcessModule", "AlbumModule", "ShortcutModule",
        "WeChatLoginModule", "AliAuthModule", "DeviceInfoModule", "ImageStitchModule", "TTAttributeModule", "LogModule",
        "UmengModule", "PaymentModule", "SelectableText", "SelectableTextWithHandles", "StreamHttpModule",
        "UpdateModule", "ZoomableImage")));

    // One second of main-looper time lets posted startup work run before the second intent
    // arrives.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
    controller.newIntent(shortcutIntent(app));
    System.out.println("send_log shortcut events: " + events);
    assertEquals(List.of("onShortcutAction send_log", "onShortcutAction send_log"), events);

    // Logging after close must still reach the first file in the log directory.
    AppLogger.getInstance(app).close();
    AppLogger.info("debug", "written to file");
    File[] logs = new File(AppLogger.getInstance(app).getLogDir()).listFiles();
    assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("written to file"));
  }

  @Test
  public void pdfPickerAndPreviewResultsReachMuPdfModule() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    MuPdfModule mupdf = (MuPdfModule) app.getReactHost().modules.stream()
        .filter(m -> m instanceof MuPdfModule).findFirst().get();
    // MediaTest's provider under the documents authority serves row 7 with a name and size, and
    // the picker result below points at that row.
    Robolectric.setupContentProvider(MediaTest.MediaProvider.class, "documents").db
        .execSQL("INSERT INTO files (_id, _display_name, _size) VALUES (7, 'picked.pdf', 1234)");
    TestPromise picked = new TestPromise();
    mupdf.pickPdf(picked);
    // The picker started by pickPdf is answered with RESULT_OK and the content URI of row 7. The
    // name and size are read back from the provider, the size as a double.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://documents/files/7")));
    ReadableMap map = (ReadableMap) picked.await().value;
    assertEquals("picked.pdf 1234.0", map.getString("name") + " " + map.getDouble("size"));

    // Each preview launches PdfPreviewActivity. RESULT_OK must resolve true and RESULT_CANCELED
    // false.
    for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
      TestPromise previewed = new TestPromise();
      mupdf.previewPdf("content://documents/files/7", "picked.pdf", previewed);
      Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(PdfPreviewActivity.class.getName(), preview.getComponent().getClassName());
      shadowOf(activity).receiveResult(preview, result, new Intent());
      assertEquals(result == Activity.RESULT_OK, previewed.await().value);
    }
  }
}
