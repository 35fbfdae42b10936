/*
 * Holds one shared OkHttp client for IM requests, built once at class load with 10-second connect,
 * 30-second read and 15-second write timeouts.
 */
package com.example.jishu_yanzheng.im;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public abstract class ImHttpClients {
    public static final OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        client = builder.connectTimeout(10, timeUnit).readTimeout(30, timeUnit).writeTimeout(15, timeUnit).build();
    }
}
