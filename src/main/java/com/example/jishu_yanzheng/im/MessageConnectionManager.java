/*
 * Process-wide holder of the message polling state: application context, main-thread handler,
 * device id, running flag, poller, and the set of message ids already posted. getInstance creates
 * the holder on first use with running set to false, and MessagePoller reads these fields on each
 * tick.
 */
package com.example.jishu_yanzheng.im;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.jishu_yanzheng.ui.FloatingWindowService;

import java.util.HashSet;
import java.util.Set;

public final class MessageConnectionManager {
    public static MessageConnectionManager instance;
    public Context context;
    public Handler handler;
    public String deviceId;
    public boolean running;
    public MessagePoller poller;
    /** Ids of the messages already posted: one still unread on the server is not posted again. */
    public final Set<String> delivered = new HashSet<>();

    /**
     * The method is already synchronized on the class, so the inner block takes the same lock
     * again. Only the first caller's service supplies the context, and later arguments are
     * ignored; deviceId and poller are not set here.
     */
    public static synchronized MessageConnectionManager getInstance(FloatingWindowService floatingWindowService) {
        MessageConnectionManager result;
        synchronized (MessageConnectionManager.class) {
            if (instance == null) {
                MessageConnectionManager created = new MessageConnectionManager();
                created.running = false;
                created.context = floatingWindowService.getApplicationContext();
                created.handler = new Handler(Looper.getMainLooper());
                instance = created;
            }
            result = instance;
        }
        return result;
    }
}
