/*
 * Keeps one shared initializer. init picks a crash directory, creates it, and installs a
 * CrashHandler that wraps the previous default handler.
 */
package com.altavan;

import android.app.Application;

import java.io.File;

/**
 * 应用初始化：准备崩溃目录并安装崩溃处理器
 */
public class AppInitializer {
    private static final AppInitializer INSTANCE = new AppInitializer();
    private File crashDir;

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        File baseDir = application.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files dir is then used.
        if (baseDir == null) {
            baseDir = application.getFilesDir();
        }
        crashDir = new File(baseDir, "CRASH");
        crashDir.mkdirs();
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(crashDir, Thread.getDefaultUncaughtExceptionHandler()));
    }

    public File getCrashDir() {
        return crashDir;
    }
}
