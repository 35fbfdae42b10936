/*
 * Applies the result of a phone-and-password login on the UI thread. The same staleness checks as
 * the SMS path apply: a closing activity, a changed login serial or a cleared in-flight flag make
 * the result be ignored. On success the remember checkbox decides whether the phone and password
 * are saved or any stored credentials are cleared, and then the user is handed to the activity. On
 * failure, loading is reset and the error is mapped with the password-specific fallback text.
 */
package com.example.jishu_yanzheng.ui;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.LogInListener;

import com.example.jishu_yanzheng.data.LoginCredentialStore;
import com.example.jishu_yanzheng.data.MyUser;

// Result of the password login
class LoginActivity$7 extends LogInListener<MyUser> {
    final LoginActivity activity;
    final long requestSerial;
    final String phone;
    /**
     * Kept as it was sent to the backend, so that exactly that value is saved when remembering is
     * checked.
     */
    final String password;

    public LoginActivity$7(LoginActivity activity, long requestSerial, String phone, String password) {
        super();
        this.activity = activity;
        this.requestSerial = requestSerial;
        this.phone = phone;
        this.password = password;
    }

    private void handleDone(long requestSerial, BmobException exception, MyUser user, String phone, String password) {
        if (activity.isFinishing() || activity.isDestroyed() || requestSerial != LoginActivity.getLoginRequestSerial(activity) || !LoginActivity.isLoginRequestInFlight(activity)) {
            return;
        }
        LoginActivity.stopLoginTimeout(activity);
        if (exception == null && user != null) {
            // A missing checkbox counts as unchecked and clears stored credentials. A failed save
            // does not block login; it only shows a notice before continuing.
            if (LoginActivity.getRememberPasswordCheckBox(activity) != null && LoginActivity.getRememberPasswordCheckBox(activity).isChecked()) {
                if (!LoginCredentialStore.save(activity, phone, password)) {
                    LoginActivity.toastMessage(activity, "登录成功，但本机未能保存密码");
                }
            } else {
                LoginCredentialStore.clear(activity);
            }
            LoginActivity.finishLoginWithUser(activity, user, phone);
        } else {
            LoginActivity.resetLoginLoading(activity);
            LoginActivity.logBmobFailure(exception, activity, "password login failed");
            // For code 101, toUserMessage returns the wrong-password text while isPasswordMode is
            // true, so an unknown error code or an unmatched message falls back to this text.
            LoginActivity.showLoginErrorMessage(activity, LoginActivity.toUserMessageOf(exception, activity, "手机号未注册，或密码错误"));
        }
    }

    static void finishPasswordLogin(LoginActivity$7 callback, long requestSerial, BmobException exception, MyUser user,
            String phone, String password) {
        callback.handleDone(requestSerial, exception, user, phone, password);
    }

    @Override
    public void done(MyUser user, BmobException exception) {
        activity.runOnUiThread(new DeferredActionTask(this, requestSerial, exception, user, phone, password));
    }
}
