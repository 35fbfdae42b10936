package com.example.jishu_yanzheng.utils;

import android.content.Context;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.data.PetMessage;

/**
 * Sends a note to the paired device (pet_settings partner_device); the poller there shows it in
 * the pet's bubble. BubbleUIManager$2 reports the save.
 */
public final class BubbleUIManager {
    public final Context context;

    public BubbleUIManager(Context context) {
        this.context = context;
    }

    public void sendNote(String content) {
        PetMessage message = new PetMessage();
        message.setReceiverDevice(PetSettings.getInstance(context).prefs.getString("partner_device", ""));
        message.setContent(content);
        message.setIsRead(Boolean.FALSE);
        message.save(new BubbleUIManager$2(this));
    }
}
