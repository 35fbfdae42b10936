package com.example.jishu_yanzheng.data;

import cn.bmob.v3.BmobObject;

/**
 * Bmob record of a note between paired devices. Field names are the stored column names: the
 * poller queries receiverDevice and isRead, and marks a shown note read.
 */
public class PetMessage extends BmobObject {
    private String receiverDevice;
    private String content;
    private Boolean isRead;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setReceiverDevice(String receiverDevice) {
        this.receiverDevice = receiverDevice;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }
}
