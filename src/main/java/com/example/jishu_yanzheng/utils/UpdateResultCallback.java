package com.example.jishu_yanzheng.utils;

/** Result of an update check: parsed info with a null error, or null info with an error code. */
public interface UpdateResultCallback {
    void onResult(UpdateInfo info, String error);
}
