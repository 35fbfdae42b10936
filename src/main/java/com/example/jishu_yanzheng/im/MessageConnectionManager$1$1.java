package com.example.jishu_yanzheng.im;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.example.jishu_yanzheng.data.PetMessage;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

class MessageConnectionManager$1$1 extends FindListener<PetMessage> {
    final MessagePoller this$1;

    public MessageConnectionManager$1$1(MessagePoller messagePoller) {
        this.this$1 = messagePoller;
    }

    @Override
    public void done(List<PetMessage> list, BmobException exception) {
        // Errors and empty results are ignored; the poller's next run queries again.
        if (exception == null && list != null && !list.isEmpty()) {
            for (PetMessage petMessage : list) {
                MessageConnectionManager manager = this.this$1.manager;
                String objectId = petMessage.getObjectId();
                String content = petMessage.getContent();
                // Each message goes out as an event before its read flag is updated. A later poll
                // can fetch it again while that update is still pending or if it failed; it is
                // posted once, and its read flag is set again.
                if (manager.delivered.add(objectId)) EventBus.getDefault().post(new MessageEvent(content));
                // Mark the delivered message as read on the server
                PetMessage readUpdate = new PetMessage();
                readUpdate.setObjectId(objectId);
                readUpdate.setIsRead(Boolean.TRUE);
                readUpdate.update(new MessageConnectionManager$2(manager));
            }
        }
    }
}
