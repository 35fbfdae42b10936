/*
 * Wraps a MainActivity in the Marker interface, holding it in a final field and declaring no
 * methods of its own.
 */
package com.example.jishu_yanzheng.ui;

public final class MainActivityRef implements com.example.jishu_yanzheng.config.Marker {
    public final MainActivity host;

    public MainActivityRef(MainActivity host) {
        this.host = host;
    }
}
