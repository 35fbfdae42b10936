/*
 * Update callback for marking a message as read. It ignores the result, so after a failed update
 * the message stays unread and the next poll fetches it again.
 */
package com.example.jishu_yanzheng.im;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

class MessageConnectionManager$2 extends UpdateListener {
    final MessageConnectionManager manager;

    public MessageConnectionManager$2(MessageConnectionManager messageConnectionManager) {
        this.manager = messageConnectionManager;
    }

    @Override
    public void done(BmobException exception) {
    }
}
