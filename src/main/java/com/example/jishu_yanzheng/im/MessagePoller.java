/*
 * Polls the server for unread messages addressed to the manager's device, every 3 seconds, while
 * the manager is running and privacy consent is given.
 */
package com.example.jishu_yanzheng.im;

import androidx.work.a0_2;

import cn.bmob.v3.BmobQuery;

public final class MessagePoller implements Runnable {
    public final MessageConnectionManager manager;

    public MessagePoller(MessageConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        MessageConnectionManager manager = this.manager;
        // Once running is false or consent is missing, nothing is rescheduled, and polling stops
        // until the task is posted again.
        if (manager.running && a0_2.isPrivacyAgreed(manager.context)) {
            BmobQuery bmobQuery = new BmobQuery();
            bmobQuery.addWhereEqualTo("receiverDevice", manager.deviceId);
            bmobQuery.addWhereEqualTo("isRead", Boolean.FALSE);
            bmobQuery.findObjects(new MessageConnectionManager$1$1(this));
            // Reposts right after the query starts, without waiting for its reply.
            manager.handler.postDelayed(this, 3000L);
        }
    }
}
