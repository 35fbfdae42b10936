package com.example.jishu_yanzheng.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.example.jishu_yanzheng.ui.FloatingWindowHolder;
import com.example.jishu_yanzheng.ui.FloatingWindowService;

import java.util.ArrayList;

/**
 * Holds a worker HandlerThread, its handler and a main-thread handler for a floating window host.
 */
public final class BackgroundWorker {
    public final Context context;
    public final FloatingWindowHolder host;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ArrayList pendingTasks;
    public final androidx.activity.k_2 retryTask;
    public boolean running;
    public String label;
    public Handler workerHandler;
    public HandlerThread workerThread;

    public BackgroundWorker(FloatingWindowService floatingWindowService, FloatingWindowHolder floatingWindowHolder) {
        this.running = true;
        this.label = "";
        this.retryTask = new androidx.activity.k_2(this, 3);
        // Keeps the application context instead of the service itself.
        this.context = floatingWindowService.getApplicationContext();
        this.host = floatingWindowHolder;
    }
}
