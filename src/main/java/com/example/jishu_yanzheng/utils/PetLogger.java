/*
 * Every message goes to logcat under the PetDebug tag, prefixed with the caller's file and line.
 * File writes are handed to a single-thread executor as TrackingTask mode 2 jobs, so lines reach
 * the file in the order they were queued. When logFile is null, only logcat receives the message.
 */
package com.example.jishu_yanzheng.utils;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 桌宠调试日志工具类
 * 支持将日志同时输出到 logcat 和文本文件
 */
public abstract class PetLogger {
    public static File logFile;
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void debug(String tag, String msg) {
        String location = callerLocation();
        String formatted = tag + " " + location + ": " + msg;
        Log.d("PetDebug", formatted);

        if (logFile == null) return;
        Date now = new Date();
        // The timestamp is taken on the calling thread, so it records when the message was logged
        // rather than when it was written.
        String timestamp = sdf.format(now);
        // Arguments follow TrackingTask mode 2: timestamp as primary, level as secondary, text as
        // tertiary.
        executor.execute(new TrackingTask(timestamp, "DEBUG", formatted, 2));
    }

    public static void perfWarning(String msg) {
        String location = callerLocation();
        String formatted = "⚠️ [性能警告] " + location + ": " + msg;
        Log.e("PetDebug", formatted);

        if (logFile == null) return;
        Date now = new Date();
        String timestamp = sdf.format(now);
        executor.execute(new TrackingTask(timestamp, "ERROR", formatted, 2));
    }

    public static String callerLocation() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            // Skips the Thread and VMStack frames of getStackTrace itself and every PetLogger
            // frame, so the first frame left is the code that called debug or perfWarning.
            if (!className.contains("java.lang.Thread") && !className.contains("dalvik.system.VMStack") && !className.equals(PetLogger.class.getName())) {
                return "(" + element.getFileName() + ":" + element.getLineNumber() + ")";
            }
        }
        return "(Unknown:0)"; // Fallback
    }
}
