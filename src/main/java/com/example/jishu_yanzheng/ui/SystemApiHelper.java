/*
 * Static one-line wrappers around platform and java.nio calls. Several of these calls need API
 * level 26 or higher: startForegroundService, the JobInfo storage and battery constraints,
 * requestPinAppWidget, setTooltipText, setMin and Configuration.colorMode. None of the wrappers
 * adds checks or handles exceptions.
 */
package com.example.jishu_yanzheng.ui;

import android.app.job.JobInfo;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public abstract class SystemApiHelper {
    /**
     * Puts a parent-directory element ahead of the values. For example, the values a and b give
     * the relative path ../a/b.
     */
    public static Path resolveParentPath(String[] values) {
        return Paths.get("..", values);
    }

    public static void setStorageNotLowRequired(JobInfo.Builder builder, boolean required) {
        builder.setRequiresStorageNotLow(required);
    }

    /**
     * The platform requires the started service to call startForeground soon after it starts.
     */
    public static void startMainForegroundService(MainActivity context, Intent intent) {
        context.startForegroundService(intent);
    }

    /**
     * Differs from resolveParentPath only in its first element.
     */
    public static Path resolvePath(String[] values) {
        return Paths.get("", values);
    }

    public static void setBatteryNotLowRequired(JobInfo.Builder builder, boolean required) {
        builder.setRequiresBatteryNotLow(required);
    }

    public static void requestPinWidget(AppWidgetManager manager, ComponentName provider) {
        // Gives no extras and no success callback, and ignores the boolean result, so the caller
        // learns nothing about whether pinning happened.
        manager.requestPinAppWidget(provider, null, null);
    }

    public static void setColorMode(Configuration configuration, int value) {
        // Writes into the passed Configuration object in place, and the value is stored without
        // any check.
        configuration.colorMode = value;
    }

    public static void setReorderTooltip(ImageButton button) {
        // The tooltip is a fixed literal and is not read from resources.
        button.setTooltipText("\u8c03\u6574\u987a\u5e8f");
    }

    public static void setMinimumProgress(SeekBar seekBar) {
        // After this call, the bar cannot report progress below 5.
        seekBar.setMin(5);
    }

    public static void startActivityForegroundService(MainActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }

    public static void copyFile(Path source, Path target, CopyOption[] options) throws IOException {
        // Throws FileAlreadyExistsException if the target exists, unless REPLACE_EXISTING is among
        // the options.
        Files.copy(source, target, options);
    }
}
