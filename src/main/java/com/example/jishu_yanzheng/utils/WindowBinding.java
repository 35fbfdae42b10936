package com.example.jishu_yanzheng.utils;

import com.example.jishu_yanzheng.ui.FloatingWindowService;
import com.example.jishu_yanzheng.ui.FloatingWindowHolder;

/**
 * Pairs the floating window service with its holder; dispatcher starts null and attached starts
 * false.
 */
public final class WindowBinding {
    public final FloatingWindowService service;
    public final FloatingWindowHolder panel;
    public InteractionState dispatcher;
    public boolean attached = false;

    public WindowBinding(FloatingWindowService s, FloatingWindowHolder p) {
        service = s;
        panel = p;
    }
}
