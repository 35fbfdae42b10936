/*
 * Applies the result of an SMS code login on the UI thread. done posts the result with the serial
 * and phone captured at the start of the attempt, and handleDone drops it if the activity is
 * closing, if a timeout or newer attempt has moved the activity's login serial, or if no login is
 * marked in flight. On success it first drops remembered credentials that belong to a different
 * phone, then hands the user to the activity. On failure it resets loading and shows a mapped
 * error message.
 */
package com.example.jishu_yanzheng.ui;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.LogInListener;

import com.example.jishu_yanzheng.data.LoginCredentialStore;
import com.example.jishu_yanzheng.data.MyUser;

// Result of the SMS code login
class LoginActivity$6 extends LogInListener<MyUser> {
    final LoginActivity activity;
    /**
     * The activity's login serial at the moment this attempt began; a mismatch later means the
     * attempt was superseded or timed out.
     */
    final long requestSerial;
    final String phone;

    public LoginActivity$6(LoginActivity activity, long requestSerial, String phone) {
        super();
        this.activity = activity;
        this.requestSerial = requestSerial;
        this.phone = phone;
    }

    private void handleDone(long requestSerial, BmobException exception, MyUser user, String phone) {
        if (activity.isFinishing() || activity.isDestroyed() || requestSerial != LoginActivity.getLoginRequestSerial(activity) || !LoginActivity.isLoginRequestInFlight(activity)) {
            return;
        }
        // The pending 20 s login timeout is removed before anything else, so it cannot fire after
        // this result has been applied.
        LoginActivity.stopLoginTimeout(activity);
        if (exception == null && user != null) {
            LoginCredentialStore.SavedCredential saved = LoginCredentialStore.load(activity);
            // Saved credentials for another number are cleared so the password form will not later
            // pre-fill a password that belongs to a different account; those for the same number
            // are kept.
            if (saved != null && !phone.equals(saved.phone)) {
                LoginCredentialStore.clear(activity);
            }
            LoginActivity.finishLoginWithUser(activity, user, phone);
        } else {
            LoginActivity.resetLoginLoading(activity);
            LoginActivity.logBmobFailure(exception, activity, "sms login failed");
            LoginActivity.showLoginErrorMessage(activity, LoginActivity.toUserMessageOf(exception, activity, "登录失败，请稍后重试"));
        }
    }

    static void finishSmsLogin(LoginActivity$6 callback, long requestSerial, BmobException exception, MyUser user, String phone) {
        callback.handleDone(requestSerial, exception, user, phone);
    }

    @Override
    public void done(MyUser user, BmobException exception) {
        activity.runOnUiThread(new DeferredFileActionTask(this, requestSerial, exception, user, phone));
    }
}
