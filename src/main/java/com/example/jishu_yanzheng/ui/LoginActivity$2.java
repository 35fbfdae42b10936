/*
 * Takes the OkHttp result of posting a WeChat authorization code and moves every outcome onto the
 * activity's UI thread. A network failure and a failed body read are posted with the same dispatch
 * variant and the exception. A readable body is posted together with its response. handleFailure
 * and handleResponse do the UI work, and the static helpers give outside callers a way to reach
 * them.
 */
package com.example.jishu_yanzheng.ui;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

// Handles the WeChat code exchange response on the UI thread
class LoginActivity$2 implements Callback {
    final LoginActivity activity;

    public LoginActivity$2(LoginActivity activity) {
        this.activity = activity;
    }

    private void handleFailure(IOException e) {
        LoginActivity.resetWechatLoading(activity);
        Log.w("LoginActivity", "wechat token exchange failed", e);
        LoginActivity.toastMessage(activity, "微信登录网络异常");
    }

    private void handleResponse(Response response, String responseText) {
        LoginActivity.handleWechatTokenResponseOf(activity, response.code(), responseText);
    }

    static void notifyWechatFailure(LoginActivity$2 callback, IOException e) {
        callback.handleFailure(e);
    }

    static void handleLoginResponse(LoginActivity$2 callback, Response response, String responseText) {
        callback.handleResponse(response, responseText);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // OkHttp calls back off the main thread, so every view change is posted to the UI thread.
        activity.runOnUiThread(new ActionDispatchRunnable(this, 11, e));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String responseText;
        try {
            // A null body becomes an empty string; with a 2xx status that empty text fails JSON
            // parsing in the activity and ends in its parse-failure toast.
            responseText = response.body() == null ? "" : response.body().string();
        } catch (IOException e) {
            activity.runOnUiThread(new ActionDispatchRunnable(this, 11, e));
            // Returning here keeps a failed read from also posting the response path.
            return;
        }
        activity.runOnUiThread(new ActionDispatchRunnable2(this, response, responseText, 5));
    }
}
