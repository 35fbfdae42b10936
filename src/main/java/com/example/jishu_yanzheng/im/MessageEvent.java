package com.example.jishu_yanzheng.im;

/**
 * Carries the content of one fetched message to EventBus subscribers.
 */
public final class MessageEvent {
    public final String content;

    public MessageEvent(String content) {
        this.content = content;
    }
}
