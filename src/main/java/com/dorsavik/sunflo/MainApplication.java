/*
 * Supplies the app's single React Native host, built lazily on the first getReactHost call. The
 * host combines the autolinked packages from PackageList with a fixed list of native packages that
 * are added by hand. At startup, onCreate runs loadReactNative, then analytics pre-initialisation with a
 * channel read from the installed package, then logger setup, then AppInitializer. onTerminate
 * closes the logger.
 */
package com.dorsavik.sunflo;

import android.app.Application;
import android.content.Context;

import share.NativeEditorPackage;
import share.NativeSharePackage;

import com.altavan.AppInitializer;
import com.altavan.AuthPackage;
import com.altavan.SelectableTextPackage;
import com.altavan.StreamHttpPackage;
import com.altavan.AppLogger;
import com.altavan.PaymentPackage;
import com.altavan.DeviceInfoPackage;
import com.altavan.LogPackage;
import com.altavan.ZoomableImagePackage;
import com.altavan.UpdatePackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeApplicationEntryPoint;
import com.facebook.react.defaults.DefaultReactHost;
import com.oblador.vectoricons.VectorIconsPackage;
import com.tencent.vasdolly.helper.ChannelReaderUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;

import reader.NativeReaderPackage;
import reader.NativeScannerPackage;

public final class MainApplication extends Application implements ReactApplication {

  /**
   * Kotlin's lazy defaults to synchronized initialisation, so concurrent first callers still share
   * one host built by createReactHost.
   */
  private final Lazy<ReactHost> reactHostHolder = LazyKt
      .lazy(
        () -> createReactHost(this));

  private void initUmeng() {
    // 关闭友盟日志
    UMConfigure.setLogEnabled(false);
    // A null channel falls back to "default" in the preInit call below.
    String channel = ChannelReaderUtil.getChannel(getApplicationContext());


    UMConfigure.preInit(this, "YOUR_UMENG_APPKEY", channel != null?channel:"default");

    // Page views are collected automatically rather than reported manually per screen.
    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
  }

  private static ReactHost createReactHost(MainApplication application) {
    Context applicationContext = application.getApplicationContext();
    // Autolinked packages come first; each manual package below is appended in the order listed,
    // after them.
    ArrayList packages = new PackageList(application).getPackages();
    // 手动添加 Reader 模块
    packages.add(new NativeReaderPackage());
    // 手动添加 Scanner 模块
    packages.add(new NativeScannerPackage());
    // 手动添加 Shortcut 模块（应用快捷方式）
    packages.add(new com.altavan.ShortcutPackage());

    // 手动添加 Custom, Utils, Storage, File, App
    packages.add(new AuthPackage());

    packages.add(new DeviceInfoPackage());
    packages.add(new com.altavan.ImageStitchPackage());
    packages.add(new com.altavan.TTAttributePackage());
    packages.add(new LogPackage());
    packages.add(new com.altavan.UmengPackage());
    packages.add(new PaymentPackage());
    packages.add(new SelectableTextPackage());
    packages.add(new StreamHttpPackage());
    packages.add(new NativeSharePackage());
    packages.add(new NativeEditorPackage());
    packages.add(new VectorIconsPackage());

    packages.add(new UpdatePackage());
    packages.add(new ZoomableImagePackage());

    return DefaultReactHost.getDefaultReactHost(applicationContext, packages);
  }

  @Override
  public ReactHost getReactHost() {
    // The first call triggers createReactHost; every later call returns the same cached host.
    return reactHostHolder.getValue();
  }

  @Override
  public void onCreate() {
    super.onCreate();

    ReactNativeApplicationEntryPoint.loadReactNative(this);

    // Analytics is pre-initialised before AppLogger is set up, so that code runs before the file
    // logger is ready.
    initUmeng();

    // 初始化日志
    AppLogger.getInstance(this).init();

    // 初始化应用
    AppInitializer.getInstance().init(this);
  }

  @Override
  public void onTerminate() {
    // Android documents onTerminate as called only in emulated process environments, so on real
    // devices this close may never run.
    super.onTerminate();

    // 关闭日志
    AppLogger.getInstance(this).close();
  }
}
