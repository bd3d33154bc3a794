/*
 * Writes app logs to a per-launch text file in a LOG folder under the app's external files
 * directory, or under internal storage when that is unavailable. A lazily created singleton owns
 * the file; its constructor deletes old or unrecognised files and names the new file. After init,
 * a background thread runs logcat and copies lines containing this process id or "DEBUG" into the
 * file, each with a timestamp. info and error always log to Logcat, but write to the file
 * themselves only while that thread is not alive. close stops the thread and closes the direct
 * stream.
 */
package com.altavan;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 轻量级日志工具类
 * 支持文件日志写入和 Logcat 捕获
 */
public class AppLogger {
    /**
     * Set once by getInstance; the static info and error methods read it, so before getInstance
     * runs they log only to Logcat.
     */
    private static AppLogger instance;
    private File logDir;
    private File logFile;
    /**
     * Append-mode stream that appendLog opens on its first direct write; close closes it and sets
     * it back to null.
     */
    private FileOutputStream logStream;
    /**
     * Process id, matched as a substring of each logcat line to pick this app's lines.
     */
    private int pid;
    private boolean logcatRunning = false;
    private LogcatThread logcatThread = null;
    // 日志级别：error 需要 >= 1，info 需要 >= 3
    private static int logLevel = 5;
    /**
     * SimpleDateFormat is not thread-safe, so each thread, whether a caller or the logcat thread,
     * gets its own instance.
     */
    private final ThreadLocal<SimpleDateFormat> timeFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", 
            java.util.Locale.getDefault()));

    private AppLogger(Context context) {
        File externalDir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, so internal
        // storage is used instead.
        if (externalDir == null) {
            externalDir = context.getFilesDir();
        }

        logDir = new File(externalDir, "LOG");
        // Pruning runs only on a folder that already exists, and before this launch's file is
        // named, so the new file is never a candidate.
        if (!logDir.exists()) {
            logDir.mkdirs();
        } else {
            cleanOldLogs(logDir);
        }

        int versionCode = 0;
        try {
            // versionCode prefixes the file name; on any failure it stays 0, giving names like
            // 0-yyyy-MM-dd-HHmmss.txt.
            versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss", 
                java.util.Locale.getDefault());
        // The text after the first dash must match the pattern cleanOldLogs parses, so the two
        // formats have to change together.
        String filename = versionCode + "-" + dateFormat.format(new Date()) + ".txt";
        logFile = new File(logDir, filename);

        pid = android.os.Process.myPid();
    }

    /**
     * Deletes every entry that is not a dash-and-timestamp .txt name, whose timestamp fails to
     * parse, or that is three or more days old. The parsed text is everything between the first
     * dash and the .txt suffix, so for 12-yyyy-MM-dd-HHmmss.txt it is yyyy-MM-dd-HHmmss.
     */
    private void cleanOldLogs(File directory) {
        File[] files = directory.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss", 
                java.util.Locale.getDefault());
        long now = System.currentTimeMillis();

        for (File file : files) {
            String fileName = file.getName();
            int dash = fileName.indexOf('-');

            // dash > 0 needs at least one character before the first dash; other names, including
            // one that starts with a dash, fall to the else branch and are deleted.
            if (dash > 0 && fileName.endsWith(".txt")) {
                String dateString = fileName.substring(dash + 1, fileName.length() - 4);
                try {
                    Date date = dateFormat.parse(dateString);
                    if (date != null) {
                        long age = now - date.getTime();
                        // 删除超过 3 天的日志文件
                        if (age >= 3 * 86400 * 1000) {
                            file.delete();
                        }
                    }
                } catch (ParseException e) {
                    // A name shaped like a log whose date text does not parse is removed as well.
                    file.delete();
                }
            } else {
                file.delete();
            }
        }
    }

    /**
     * Built on the first call from the application context; later calls ignore their argument and
     * return the same instance.
     */
    public static AppLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AppLogger(context.getApplicationContext());
        }
        return instance;
    }

    public String getLogDir() {
        if (logDir == null) {
            return "";
        }
        return logDir.getAbsolutePath();
    }

    /**
     * Starts logcat capture. String literals are interned, so init and close lock the same object.
     * A new LogcatThread is built whenever the current one is missing or not alive, because a
     * finished Thread cannot be started again; if capture is already flagged on and the thread is
     * alive, nothing happens.
     */
    public void init() {
        synchronized ("LogUtil.SYN_LOG") {
            boolean running = logcatThread != null && logcatThread.isAlive();
            if (!logcatRunning || !running) {
                logcatRunning = true;
                if (logcatThread == null || !running) {
                    logcatThread = new LogcatThread(String.valueOf(pid));
                }
                logcatThread.start();
            }
        }
    }

    /**
     * Stopping is only a request: the thread checks its flag between lines, so it can stay blocked
     * in readLine until logcat prints another line, and then it closes its own file stream in its
     * finally block.
     */
    public void close() {
        synchronized ("LogUtil.SYN_LOG") {
            logcatRunning = false;
            if (logcatThread != null) {
                logcatThread.requestStop();
                logcatThread = null;
            }
            if (logStream != null) {
                try {
                    logStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                logStream = null;
            }
        }
    }

    /**
     * Copies logcat output for this process into logFile. The constructor runs on the caller's
     * thread: it clears the logcat buffer first, so only lines logged after that point are copied,
     * and it opens logFile without append, which truncates it.
     */
    private class LogcatThread extends Thread {
        private final String pid;
        private BufferedReader reader = null;
        private Process process;
        private boolean running = true;
        private FileOutputStream output = null;
        private final String[] command;

        public LogcatThread(String pid) {
            this.pid = pid;

            try {
                Process clear = Runtime.getRuntime().exec("logcat -c");
                // waitFor makes the clear finish before run starts the reading process.
                clear.waitFor();
                clear.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // If opening fails, output stays null and run still drains logcat but writes
                // nothing.
                output = new FileOutputStream(logFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            command = new String[]{"logcat"};
        }

        public void requestStop() {
            running = false;
        }

        @Override
        public void run() {
            try {
                process = Runtime.getRuntime().exec(command);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"), 1024);

                String line = "";
                // running is checked only before each read, so a stop takes effect after the next
                // line arrives or the stream ends.
                while (running && (line = reader.readLine()) != null) {
                    if (line.length() == 0) {
                        continue;
                    }

                    // Keeps lines that contain the pid text or "DEBUG" and writes each as the
                    // current time, two spaces, then the original logcat line.
                    if (output != null && (line.contains(pid) || line.contains("DEBUG"))) {
                        String time = timeFormat.get().format(new Date());
                        output.write((time + "  " + line + '\n').getBytes());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit, normal or by exception: the logcat process is killed, then
                // the reader and the file stream are closed.
                if (process != null) {
                    process.destroy();
                    process = null;
                }
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    output = null;
                }
            }
        }
    }

    /**
     * Sends the caller-prefixed message to Logcat at info level and through appendLog to the file.
     */
    public static void info(String tag, String log) {
        if (logLevel >= 3) {
            String logContent = getContentPrefix(3, tag, log, null);
            Log.i(tag, logContent);
            appendLog(logContent, null);
        }
    }

    public static void error(String tag, String log, Throwable e) {
        if (logLevel >= 1) {
            String logContent = getContentPrefix(1, tag, log, e);
            // With a Throwable, Logcat also gets its stack trace, and appendLog adds it to the
            // file text through CrashHandler.
            if (e == null) {
                Log.e(tag, logContent);
            } else {
                Log.e(tag, logContent, e);
            }
            appendLog(logContent, e);
        }
    }

    private static String getContentPrefix(int level, String tag, String content, Throwable e) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        if (stackTrace.length >= 5) {
            StackTraceElement element = stackTrace[4];
            String className = element.getClassName();
            className = className.substring(className.lastIndexOf(".") + 1);

            String methodName = element.getMethodName();
            int lineNumber = element.getLineNumber();

            content = "(" + className + "." + methodName + ":" + lineNumber + ":" +
                    Thread.currentThread().getName() + "): " + content;
        }

        return content;
    }

    /**
     * Builds one timestamped line, plus the throwable's trace, and writes it to logFile only when
     * no logcat thread is alive. While one is alive the text is not written here, since info and
     * error have already sent it to Logcat, which that thread reads.
     */
    private static void appendLog(String logContent, Throwable e) {
        if (instance == null) {
            return;
        }

        String time = instance.timeFormat.get().format(new Date());

        StringBuffer logBuffer = new StringBuffer();
        logBuffer.append(time).append("  ").append(logContent).append('\n');

        // 添加异常信息
        if (e != null) {
            CrashHandler.appendThrowable(e, logBuffer);
        }

        // 如果 Logcat 线程正在运行，则不单独写入文件
        if (instance.logcatThread != null && instance.logcatThread.isAlive()) {
            return;
        }

        try {
            // Opened in append mode on the first direct write and kept open until close.
            if (instance.logStream == null) {
                instance.logStream = new FileOutputStream(instance.logFile, true);
            }
            instance.logStream.write(logBuffer.toString().getBytes());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
