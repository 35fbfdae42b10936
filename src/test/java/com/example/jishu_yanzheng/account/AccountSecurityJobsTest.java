package com.example.jishu_yanzheng.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.LoginCredentialStore;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.ui.AccountSecurityActivity;
import com.example.jishu_yanzheng.ui.LoginActivity;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.example.jishu_yanzheng.ui.ProfileActivity;
import com.ywc.AMi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import cn.bmob.v3.BmobUser;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSecurityJobsTest {
    private static final String PHONE = "13812345678";

    @Rule
    public final TestRule app = AppFlow.rule();

    private static AccountSecurityActivity openAccountSecurity(MainActivity home) {
        home.findViewById(R.id.btn_profile).performClick();
        AppFlow.next(ProfileActivity.class).findViewById(R.id.row_account_security).performClick();
        AccountSecurityActivity security = AppFlow.next(AccountSecurityActivity.class);
        AppFlow.waitUntil("profile", () -> security.findViewById(R.id.card_account_manage).isShown());
        return security;
    }

    /** Types value into the editor sheet the row opens and confirms it. */
    private static void edit(AccountSecurityActivity security, int row, String tag, String value) {
        security.findViewById(row).performClick();
        AppFlow.waitUntil("editor " + tag, () -> sheet(security, tag) != null);
        View sheet = sheet(security, tag).getView();
        ((EditText) sheet.findViewById(R.id.et_input)).setText(value);
        sheet.findViewById(R.id.btn_confirm).performClick();
        AppFlow.waitUntil("saved " + tag, () -> sheet(security, tag) == null);
    }

    private static Fragment sheet(AccountSecurityActivity security, String tag) {
        return security.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(AccountSecurityActivity security, int id) {
        return ((TextView) security.findViewById(id)).getText().toString();
    }

    /** Nickname and signature through the editor sheet; a changed password ends the session and logs in. */
    @Test
    public void editProfileAndChangePassword() throws Exception {
        AccountSecurityActivity security = openAccountSecurity(AppFlow.loggedIn(PHONE));
        assertEquals("138****5678", text(security, R.id.tv_account_phone));
        edit(security, R.id.row_account_nickname, "edit_nickname", "小米粒");
        edit(security, R.id.row_account_signature, "edit_signature", "今天也要开心");
        assertEquals("小米粒", text(security, R.id.tv_account_nickname));
        assertEquals("今天也要开心", text(security, R.id.tv_account_signature));

        edit(security, R.id.ll_set_password, "edit_password", "secret-7");
        assertFalse(UserSessionManager.getInstance().isLoggedIn());
        LoginActivity login = AppFlow.next(LoginActivity.class);
        login.findViewById(R.id.tv_toggle_mode).performClick();
        AppFlow.type(login, R.id.et_password_phone, PHONE);
        AppFlow.type(login, R.id.et_password, "secret-7");
        login.findViewById(R.id.cb_privacy_agree_password).performClick();
        login.findViewById(R.id.btn_login).performClick();
        AppFlow.waitUntil("password login", login::isFinishing);
        AppFlow.next(MainActivity.class);
        assertTrue(UserSessionManager.getInstance().isLoggedIn());
    }

    /** Deleting the account overwrites it on Bmob and clears the device; the phone then makes a new account. */
    @Test
    public void deleteAccountClearsEverything() throws Exception {
        MainActivity home = AppFlow.loggedIn(PHONE);
        String userId = UserSessionManager.getInstance().getUserId();
        File petDir = new File(home.getFilesDir(), "custom_pets/pet_1");
        assertTrue(new File(petDir, "pet.json").getParentFile().mkdirs());
        PetSettings.getInstance(home).promoteCustomPetDir(petDir.getPath());
        LoginCredentialStore.save(home, PHONE, "secret-7");

        AccountSecurityActivity security = openAccountSecurity(home);
        security.findViewById(R.id.btn_delete_account).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.waitUntil("deleted", security::isFinishing);
        LoginActivity login = AppFlow.next(LoginActivity.class);

        assertFalse(UserSessionManager.getInstance().isLoggedIn());
        assertNull(BmobUser.getCurrentUser(BmobUser.class));
        assertNull(LoginCredentialStore.load(home));
        assertFalse(petDir.exists());

        StandInServer.current().group(standin.BmobEndpoints.class).smsIntervalMs = 0;
        AppFlow.loginBySms(login, PHONE);
        assertNotEquals(userId, UserSessionManager.getInstance().getUserId());
    }
}
