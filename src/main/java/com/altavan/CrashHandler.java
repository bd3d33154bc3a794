/*
 * Writes each uncaught exception, with its thread name and stack trace, to a timestamped file in
 * the crash directory. It then logs the exception and passes it to the handler that was the
 * default before this one.
 */
package com.altavan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃处理：把未捕获的异常写入崩溃目录，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final File crashDir;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(File crashDir, Thread.UncaughtExceptionHandler previous) {
        this.crashDir = crashDir;
        this.previous = previous;
    }

    public static void appendThrowable(Throwable e, StringBuffer buffer) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        buffer.append(writer).append('\n');
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        StringBuffer buffer = new StringBuffer("thread: " + thread.getName() + "\n");
        appendThrowable(e, buffer);
        String name = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.getDefault()).format(new Date());
        // Names have one-second resolution, so two crashes in the same second share one file.
        // Write errors are swallowed so the previous handler still runs.
        try (FileOutputStream out = new FileOutputStream(new File(crashDir, "crash-" + name + ".txt"))) {
            out.write(buffer.toString().getBytes());
        } catch (Exception ignored) {
        }
        AppLogger.error("crash", "uncaught exception", e);
        // Passing on last lets the previous handler end the process only after the file is
        // written.
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
