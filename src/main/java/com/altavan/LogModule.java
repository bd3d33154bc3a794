/*
 * Gives JavaScript the crash and log directory paths and packs existing log files or folders into
 * a password-protected zip. The directory lookups go through AppInitializer and AppLogger
 * getInstance calls and resolve with the paths they return. zipWithPassword filters the given
 * paths and deletes any earlier file at the target. It then passes each remaining entry to a zip4j
 * ZipFile with ZIP_STANDARD encryption and resolves with the target path.
 */
package com.altavan;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.module.annotations.ReactModule;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.util.ArrayList;

@ReactModule(name = "LogModule")
public class LogModule extends ReactContextBaseJavaModule {
  /**
   * Kept to reach the application context that AppLogger.getInstance needs.
   */
  private final ReactApplicationContext reactContext;

  public LogModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "LogModule";
  }

  @ReactMethod
  public void getCrashDir(Promise promise) {
    try {
      File dir = AppInitializer.getInstance().getCrashDir();
      promise.resolve(dir.getAbsolutePath());
    } catch (Exception e) {
      promise.reject("ERROR", e.getMessage());
    }
  }

  @ReactMethod
  public void getLogDir(Promise promise) {
    try {
      promise.resolve(AppLogger.getInstance(reactContext.getApplicationContext()).getLogDir());
    } catch (Exception e) {
      promise.reject("ERROR", e.getMessage());
    }
  }

  // 将存在的文件/目录加密压缩到指定 zip 文件（通过 JS 调用）
  @ReactMethod
  public void zipWithPassword(ReadableArray sourcePaths, String targetPath, String password, Promise promise) {
    try {
      ArrayList<File> fileList = new ArrayList<>();
      for (int i = 0; i < sourcePaths.size(); i++) {
        String sourcePath = sourcePaths.getString(i);
        if (sourcePath != null) {
          File sourceFile = new File(sourcePath);
          if (sourceFile.exists()) {
            fileList.add(sourceFile);
          }
        }
      }
      // Rejects with NO_FILES only when no path survived the filter.
      if (fileList.isEmpty()) {
        promise.reject("NO_FILES", "没有可压缩的日志目录");
        return;
      }
      File zipFile = new File(targetPath);
      // Any earlier file at the target path is deleted first, so the ZipFile below starts with no
      // file on disk.
      if (zipFile.exists()) {
        zipFile.delete();
      }
      // 配置压缩参数
      ZipParameters zParams = new ZipParameters();
      zParams.setEncryptFiles(true);
      zParams.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
      // A null password throws here and ends as a ZIP_ERROR rejection.
      ZipFile zip =  new ZipFile(zipFile, password.toCharArray());
      for (File file : fileList) {
        if (file.isDirectory()) zip.addFolder(file, zParams); else zip.addFile(file, zParams);
      }
      promise.resolve(targetPath);
    } catch (Exception e) {
      promise.reject("ZIP_ERROR", e.getMessage());
    }
  }
}
