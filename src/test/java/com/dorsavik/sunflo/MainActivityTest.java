package com.dorsavik.sunflo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.altavan.AppInitializer;
import com.altavan.AppLogger;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManager;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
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
  @Test
  public void startsAppAndDeliversSendLogShortcut() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    System.out.println("MainApplication.onCreate ran: Umeng pre-init channel=" + UMConfigure.channel
        + ", log dir=" + AppLogger.getInstance(app).getLogDir()
        + ", crash dir=" + AppInitializer.getInstance().getCrashDir());
    assertEquals("default", UMConfigure.channel);

    Intent launch = new Intent(Intent.ACTION_VIEW).putExtra("shortcut_action", "send_log");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch);
    List<String> events = new ArrayList<>();
    controller.create();
    ReactHost host = app.getReactHost();
    host.getCurrentReactContext().addJSListener((method, args) -> events.add(args[0] + " " + ((ReadableMap) args[1]).getString("action")));
    controller.start().resume().visible();
    List<String> names = new ArrayList<>();
    for (NativeModule m : host.modules) names.add(m.getName());
    for (ViewManager v : host.viewManagers) names.add(v.getName());
    System.out.println("MainActivity opened: " + controller.get().getClass().getName()
        + " (component " + "Sunflo" + "), modules and views: " + names);
    assertTrue(names.containsAll(List.of("MuPdfModule", "OcvImageProcessModule", "AlbumModule", "ShortcutModule",
        "WeChatLoginModule", "AliAuthModule", "DeviceInfoModule", "ImageStitchModule", "TTAttributeModule", "LogModule",
        "UmengModule", "PaymentModule", "SelectableText", "SelectableTextWithHandles", "StreamHttpModule",
        "UpdateModule", "ZoomableImage")));

    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
    controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_SHORTCUT_ID, "send_log"));
    System.out.println("send_log shortcut events: " + events);
    assertEquals(List.of("onShortcutAction send_log", "onShortcutAction send_log"), events);

    AppLogger.getInstance(app).close();
    AppLogger.info("debug", "written to file");
    File[] logs = new File(AppLogger.getInstance(app).getLogDir()).listFiles();
    assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("written to file"));
  }
}
