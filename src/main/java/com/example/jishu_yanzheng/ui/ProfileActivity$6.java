/*
 * Finishes a nickname or signature save that updateUserInfoToCloud sends to Bmob. done first logs
 * the request id, the error code (0 on success) and the elapsed time, then stops if the activity
 * is finishing or destroyed. On success, a nickname is also written to the session, local account
 * data is ensured and gallery creator names are renamed; then the page refreshes and completion
 * gets TRUE. On failure, the old field value is put back on the user object and completion gets
 * FALSE. A credential-looking error then offers reauthentication, while any other error shows its
 * message.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountDataStore;
import com.example.jishu_yanzheng.data.MyUser;
import com.example.jishu_yanzheng.utils.SessionStateLogger;

import java.util.function.Consumer;

class ProfileActivity$6 extends UpdateListener {
    final ProfileActivity host;
    final Consumer completion;
    /**
     * Value of the field before the local change; it is written back onto user when the save
     * fails, so the in-memory object matches the server again.
     */
    final String oldValue;
    final String requestId;
    /**
     * elapsedRealtime at the start of the request; for example, a start of 10000 and a result at
     * 10350 logs elapsed_ms=350.
     */
    final long requestStarted;
    final boolean isNickname;
    final String newValue;
    final MyUser user;

    public ProfileActivity$6(ProfileActivity host, String requestId, long requestStarted, boolean isNickname, String newValue, Consumer completion, MyUser myUser, String oldValue) {
        this.host = host;
        this.requestId = requestId;
        this.requestStarted = requestStarted;
        this.isNickname = isNickname;
        this.newValue = newValue;
        this.completion = completion;
        this.user = myUser;
        this.oldValue = oldValue;
    }

    /** 打开登录页重新验证，验证后回到资料页 */
    private void openReauthentication(DialogInterface dialog, int which) {
        // The profile activity is not finished here, so it stays below LoginActivity in the back
        // stack and is shown again when the user leaves the login page.
        Intent login = new Intent(host, LoginActivity.class);
        login.putExtra("require_login", true);
        login.putExtra("profile_reauthenticate", true);
        host.startActivity(login);
    }

    /**
     * Static bridge that forwards a dialog button choice to the private openReauthentication of
     * the given callback.
     */
    static void onDialogChoice(ProfileActivity$6 callback, DialogInterface dialog, int which) {
        callback.openReauthentication(dialog, which);
    }

    @Override
    public void done(BmobException e) {
        SessionStateLogger.logEvent(host.getApplicationContext(),
                "profile_save_result",
                "rid=" + requestId + " code=" + (e == null ? 0 : e.getErrorCode())
                        + " elapsed_ms=" + (SystemClock.elapsedRealtime() - requestStarted));
        // The log line is written even for a closed page. After this check nothing else runs, not
        // even completion, because the dialog below needs a live activity window.
        if (host.isFinishing() || host.isDestroyed()) return;
        if (e == null) {
            if (isNickname) {
                // 1) 写入本地会话昵称
                UserSessionManager.getInstance().setNickname(newValue);
                // 2) 确保本地账户数据存在，失败不影响保存结果
                try {
                    AccountDataStore.ensureAccount(host);
                } catch (Exception ignored) {}
                // 3) 同步投稿中的创作者展示名
                host.syncGalleryCreatorNames(newValue);
            }
            // 提示成功
            Toast.makeText(host, "保存成功", Toast.LENGTH_SHORT).show();
            // 刷新页面
            host.refreshUserData();
            completion.accept(Boolean.TRUE);
        } else {
            // Only the edited field is rolled back; the other field on user is left as it was.
            if (isNickname) user.setNickname(oldValue); else user.setSignature(oldValue);
            completion.accept(Boolean.FALSE);
            int errorCode = e.getErrorCode();
            String detail = e.getMessage();
            Log.w("ProfileEdit", "save_failed code=" + errorCode);
            // 与登录凭证失效有关的错误：提示重新验证登录
            boolean sessionLooksInvalid = errorCode == 206 || errorCode == 211
                    || (detail != null && detail.contains("请先登录"))
                    || (detail != null && detail.contains("登录") && detail.contains("过期"));
            // Example: the message 登录已过期 contains both 登录 and 过期 and opens the dialog, while 登录失败
            // lacks 过期 and, unless the code is 206 or 211, only shows a toast.
            if (sessionLooksInvalid) {
                new AlertDialog.Builder(host)
                        .setTitle("需要重新验证登录")
                        .setMessage("账号资料服务的登录凭证已失效。输入已保留，验证后返回这里再点保存。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("去验证", new DialogClickListener3(this, 0))
                        .show();
            } else {
                Toast.makeText(
                                host,
                                "保存失败: " + detail,
                                Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
