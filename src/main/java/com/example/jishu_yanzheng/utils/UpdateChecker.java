package com.example.jishu_yanzheng.utils;

import okhttp3.OkHttpClient;

/** The HTTP client of the update check; the same client UpdateCheckTask uses through the parser. */
public final class UpdateChecker {
    public static final OkHttpClient httpClient = UpdateInfoParser.client;

    private UpdateChecker() {
    }
}
