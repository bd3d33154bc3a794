package com.altavan;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

/**
 * 更新模块：通过 FileProvider（res/xml/file_paths）打开下载好的安装包进行安装。
 */
public class UpdateModule extends ReactContextBaseJavaModule {
  public UpdateModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "UpdateModule";
  }

  @ReactMethod
  public void installApk(String path, Promise promise) {
    try {
      File apk = new File(path.replace("file://", ""));
      if (!apk.exists()) {
        promise.reject("ERROR", "apk not found: " + path);
        return;
      }
      ReactApplicationContext context = getReactApplicationContext();
      // The authority must match the provider declared for this package. A file outside the
      // provider's configured paths throws, and the catch turns that into a rejection.
      Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, "application/vnd.android.package-archive");
      // NEW_TASK is needed because the start comes from the application context, not an activity.
      // The read grant lets the installer open the URI. The promise resolves once the installer is
      // launched, not when installation ends.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      context.startActivity(intent);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("ERROR", e.getMessage());
    }
  }
}
