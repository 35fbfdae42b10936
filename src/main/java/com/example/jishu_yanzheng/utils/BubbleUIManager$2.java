/*
 * Bmob save callback for the bubble UI that shows a short toast through the manager's context: a
 * success message when no error came back, or a network-failure message otherwise.
 */
package com.example.jishu_yanzheng.utils;

import android.widget.Toast;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

class BubbleUIManager$2 extends SaveListener<String> {
    final BubbleUIManager manager;

    public BubbleUIManager$2(BubbleUIManager bubbleUIManager) {
        this.manager = bubbleUIManager;
    }

    @Override
    public void done(String objectId, BmobException e) {
        if (e == null) {
            Toast.makeText(this.manager.context, "米粒已将纸条塞进云端信箱！", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.manager.context, "网络波动，发送失败", Toast.LENGTH_SHORT).show();
        }
    }
}
