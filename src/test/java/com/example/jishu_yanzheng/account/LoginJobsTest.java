package com.example.jishu_yanzheng.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.LoginCredentialStore;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.ui.LoginActivity;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.example.jishu_yanzheng.ui.ResetPasswordActivity;
import com.ywc.AMi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.bmob.v3.BmobUser;
import standin.BmobEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private static final String PHONE = "13812345678";
    private static final String CODE_MESSAGE = "验证码错误或已过期，请重新获取";

    @Rule
    public final TestRule app = AppFlow.rule();

    /** First start, SMS-code login, back on the home screen with an app-session token. */
    @Test
    public void smsLoginFromFirstStart() throws Exception {
        MainActivity home = AppFlow.loggedIn(PHONE);
        UserSessionManager session = UserSessionManager.getInstance();
        assertTrue(session.isLoggedIn());
        String userId = StandInServer.bmobUserId(BmobUser.getCurrentUser(BmobUser.class).getSessionToken());
        assertEquals(userId, session.getUserId());
        assertEquals(userId, StandInServer.current().group(standin.AccountSessionEndpoints.class)
                .userIdForToken(AppFlow.appSessionToken()));
        assertFalse(home.isFinishing());
    }

    /**
     * The consent box gates the code request; a wrong SMS code keeps the user on the code page with
     * the code's message; an empty reset code never reaches the server, a wrong one is refused.
     */
    @Test
    public void wrongOrEmptyCodeShowsCodeMessage() throws Exception {
        LoginActivity login = AppFlow.toLogin();
        assertFalse(login.findViewById(R.id.btn_wechat_login).isShown());
        // No code without the privacy box ticked.
        AppFlow.type(login, R.id.et_phone, PHONE);
        login.findViewById(R.id.tv_get_code).performClick();
        assertEquals("请先阅读并同意《隐私政策》", ShadowToast.getTextOfLatestToast());
        AppFlow.idleFor(1000);
        assertNull(StandInServer.lastSmsCode(PHONE));
        String code = AppFlow.requestCode(login, PHONE);
        AppFlow.type(login, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        TextView error = login.findViewById(R.id.tv_login_error);
        AppFlow.waitUntil("login error", error::isShown);
        assertEquals(CODE_MESSAGE, error.getText().toString());
        assertFalse(login.isFinishing());
        assertFalse(UserSessionManager.getInstance().isLoggedIn());

        login.findViewById(R.id.iv_code_back).performClick();
        login.findViewById(R.id.tv_toggle_mode).performClick();
        login.findViewById(R.id.cb_privacy_agree_password).performClick();
        login.findViewById(R.id.tv_forgot_password).performClick();
        ResetPasswordActivity reset = AppFlow.next(ResetPasswordActivity.class);
        AppFlow.type(reset, R.id.et_new_password, "secret-2");
        reset.findViewById(R.id.btn_confirm_reset).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        AppFlow.type(reset, R.id.et_reset_code, code.equals("000000") ? "111111" : "000000");
        reset.findViewById(R.id.btn_confirm_reset).performClick();
        AppFlow.waitUntil("reset refused", () -> CODE_MESSAGE.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reset.isFinishing());
    }

    /** Forgot password resets it by SMS code; the new password logs in and is kept. */
    @Test
    public void forgotPasswordResetsAndNewPasswordLogsIn() throws Exception {
        LoginActivity login = AppFlow.logout(AppFlow.loggedIn(PHONE));
        // The login screen after a logout offers the phone last logged in with.
        assertEquals(PHONE, ((TextView) login.findViewById(R.id.et_phone)).getText().toString().replaceAll("\\D", ""));
        StandInServer.current().group(BmobEndpoints.class).smsIntervalMs = 0;
        login.findViewById(R.id.tv_toggle_mode).performClick();
        AppFlow.type(login, R.id.et_password_phone, PHONE);
        login.findViewById(R.id.cb_privacy_agree_password).performClick();
        AppFlow.type(login, R.id.et_password, "forgotten");
        login.findViewById(R.id.btn_login).performClick();
        TextView error = login.findViewById(R.id.tv_login_error);
        AppFlow.waitUntil("password refused", error::isShown);
        assertEquals("手机号未注册，或密码错误", error.getText().toString());
        login.findViewById(R.id.tv_forgot_password).performClick();
        ResetPasswordActivity reset = AppFlow.next(ResetPasswordActivity.class);
        assertEquals(PHONE, ((TextView) reset.findViewById(R.id.et_reset_phone)).getText().toString());
        AppFlow.type(reset, R.id.et_reset_phone, "138 1234 5678"); // retyped as it is often written
        String oldCode = StandInServer.lastSmsCode(PHONE);
        reset.findViewById(R.id.btn_get_reset_code).performClick();
        AppFlow.waitUntil("reset code", () -> !oldCode.equals(StandInServer.lastSmsCode(PHONE)));
        AppFlow.type(reset, R.id.et_reset_code, StandInServer.lastSmsCode(PHONE));
        AppFlow.type(reset, R.id.et_new_password, "secret-2");
        reset.findViewById(R.id.btn_confirm_reset).performClick();
        AppFlow.waitUntil("reset", reset::isFinishing);
        assertEquals("密码重置成功，请登录", ShadowToast.getTextOfLatestToast());

        AppFlow.type(login, R.id.et_password, "secret-2");
        login.findViewById(R.id.btn_login).performClick();
        AppFlow.waitUntil("password login", login::isFinishing);
        AppFlow.next(MainActivity.class);
        assertTrue(UserSessionManager.getInstance().isLoggedIn());
        LoginCredentialStore.SavedCredential kept = LoginCredentialStore.load(AppFlow.app());
        assertNotNull(kept);
        assertEquals(PHONE, kept.phone);
        assertEquals("secret-2", kept.password);
    }
}
