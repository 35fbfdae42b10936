package com.example.jishu_yanzheng.im;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

class MessageConnectionManager$2 extends UpdateListener {
    final MessageConnectionManager this$0;

    public MessageConnectionManager$2(MessageConnectionManager messageConnectionManager) {
        this.this$0 = messageConnectionManager;
    }

    @Override
    public void done(BmobException exception) {
    }
}
