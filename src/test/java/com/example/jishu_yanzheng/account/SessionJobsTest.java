/*
 * Robolectric tests of the app-session token's life: issued after login, checked by
 * SessionCheckRepository, and ended either by logout or by a revoke on the server. tokenOwner asks
 * the current StandInServer's AccountSessionEndpoints which user holds a token. revokeOnServer
 * ends a token on the server through a real OkHttp POST while the device keeps its copy. check
 * turns the callback of SessionCheckRepository.check into a blocking call. The second test also
 * works on the throttle timestamp stored in the ami_session_check preferences.
 */
package com.example.jishu_yanzheng.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.ShareLinks;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AppSessionClient;
import com.example.jishu_yanzheng.data.MyUser;
import com.example.jishu_yanzheng.data.AccountProfileClient;
import com.example.jishu_yanzheng.data.SessionCheckRepository;
import com.example.jishu_yanzheng.data.LoginCredentialStore;
import com.example.jishu_yanzheng.testing.AppFlow;
import com.example.jishu_yanzheng.ui.LoginActivity;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.example.jishu_yanzheng.ui.ProfileActivity;
import com.ywc.AMi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.bmob.v3.BmobSMS;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.LogInListener;
import cn.bmob.v3.listener.QueryListener;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.AccountSessionEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    private static final String PHONE = "13812345678";

    @Rule
    public final TestRule app = AppFlow.rule();

    /**
     * Returns the user id the server maps to the token; the tests treat null as a revoked token.
     */
    private static String tokenOwner(String token) {
        return StandInServer.current().group(AccountSessionEndpoints.class).userIdForToken(token);
    }

    /** The token issued after login goes with the app's own profile call, and logout revokes it. */
    @Test
    public void appTokenSentOnOwnCallsAndRevokedOnLogout() throws Exception {
        MainActivity home = AppFlow.loggedIn(PHONE);
        String token = AppFlow.appSessionToken();
        assertEquals(UserSessionManager.getInstance().getUserId(), tokenOwner(token));
        home.findViewById(R.id.btn_profile).performClick();
        ProfileActivity profile = AppFlow.next(ProfileActivity.class);
        AppFlow.waitUntil("profile from profile.example", () -> AccountProfileClient.cached(profile) != null);
        profile.findViewById(R.id.btn_logout).performClick();
        AppFlow.next(LoginActivity.class);
        // The server revokes the token after the login screen has already opened, so the test
        // waits for it; afterwards the stored token must be the empty string.
        AppFlow.waitUntil("token revoked", () -> tokenOwner(token) == null);
        assertEquals("", UserSessionManager.getInstance().getStoredToken());
    }

    /**
     * A passed check is not asked again for 6 hours; then a check the server refuses is
     * confirmed once more before the user is logged out to the login screen with session_expired.
     */
    @Test
    public void expiredSessionForcesReloginAfterConfirmedFailure() throws Exception {
        MainActivity home = AppFlow.loggedIn(PHONE);
        UserSessionManager session = UserSessionManager.getInstance();
        String token = AppFlow.appSessionToken();
        // A passed check stores a timestamp under a key built from the session token and user id.
        // healthy is now plus the interval minus one minute. Example: with the six-hour interval,
        // a passed check must store a value later than now + 5 h 59 min.
        SharedPreferences checks = home.getSharedPreferences("ami_session_check", Context.MODE_PRIVATE);
        String key = SessionCheckRepository.throttlePreferenceKey(session.getCurrentSessionToken(), session.getUserId());
        long healthy = System.currentTimeMillis() + SessionCheckRepository.HEALTHY_CHECK_INTERVAL_MS - 60_000L;
        AppFlow.waitUntil("healthy check", () -> checks.getLong(key, 0L) > healthy);

        // The saved password is read back at the end to show that forced logout keeps it.
        LoginCredentialStore.save(home, PHONE, "secret-5");
        // Revoked on the server only. Returning to home within the throttle window makes no new
        // check, so the stamp stays above healthy.
        revokeOnServer(token);
        AppFlow.comeBack(home);
        AppFlow.idleFor(1000);
        assertTrue(checks.getLong(key, 0L) > healthy);

        // Six hours later.
        long due = checks.getLong(key, 0L) - SessionCheckRepository.HEALTHY_CHECK_INTERVAL_MS;
        // Taking the interval off the stored stamp moves the due time back by six hours, to about
        // now. commit writes it at once, so the next resume sees the check as due.
        checks.edit().putLong(key, due).commit();
        AppFlow.comeBack(home);
        // The refusal writes a new stamp more than a minute past due. One refusal alone leaves the
        // user logged in, and the confirming second check is the one that logs out.
        AppFlow.waitUntil("first refusal", () -> checks.getLong(key, 0L) > due + 60_000L);
        assertTrue(session.isLoggedIn());

        AppFlow.waitUntil("forced logout", () -> !session.isLoggedIn());
        LoginActivity login = AppFlow.next(LoginActivity.class);
        assertTrue(login.getIntent().getBooleanExtra(LoginActivity.EXTRA_SESSION_EXPIRED, false));
        assertTrue(login.getIntent().getBooleanExtra(LoginActivity.EXTRA_REQUIRE_LOGIN, false));
        // The refused check's reason string reaches the login screen as an extra.
        assertEquals("app_session_revoked", login.getIntent().getStringExtra(LoginActivity.EXTRA_SESSION_REASON));
        assertTrue(login.findViewById(R.id.tv_login_error).isShown());
        // The remembered password survives the expiry: the screen opens on the password page.
        assertTrue(login.findViewById(R.id.page_password_login).isShown());
        assertEquals("secret-5", ((TextView) login.findViewById(R.id.et_password)).getText().toString());
        // Forced logout must also clear the Bmob current user.
        assertNull(BmobUser.getCurrentUser(BmobUser.class));
    }

    /**
     * A user made through the Bmob stand-in gets an app-session token (AppSessionClient),
     * the check passes (SessionCheckRepository), and fails once the token is revoked.
     */
    @Test
    public void appSessionTokenIssuedCheckedAndRevoked() throws Exception {
        Context app = AppFlow.app();
        // The privacy-agreement flag is committed to AMI_PREFS before ShareLinks is initialized,
        // with no screens involved.
        app.getSharedPreferences("AMI_PREFS", Context.MODE_PRIVATE).edit().putBoolean("agreed_privacy_policy", true).commit();
        ShareLinks.initialize(app);
        // A one-element array lets the anonymous listener hand back the user, since captured
        // locals must be effectively final.
        MyUser[] user = new MyUser[1];
        BmobSMS.requestSMSCode(PHONE, "", new QueryListener<Integer>() {
            @Override public void done(Integer smsId, BmobException e) {
                // The login is nested in the SMS callback so that it uses the code StandInServer
                // recorded for this phone. Errors are ignored, so a failure leaves user[0] null
                // and the wait below does not pass.
                BmobUser.signOrLoginByMobilePhone(PHONE, StandInServer.lastSmsCode(PHONE), new LogInListener<MyUser>() {
                    @Override public void done(MyUser u, BmobException e2) { user[0] = u; }
                });
            }
        });
        AppFlow.waitUntil("Bmob user", () -> user[0] != null);
        UserSessionManager.getInstance().initialize(app);
        // The session holds the Bmob user's object id before AppSessionClient asks for a token.
        UserSessionManager.getInstance().login(user[0].getObjectId(), PHONE);
        AppSessionClient.issueAfterLogin(app);
        String token = AppFlow.appSessionToken();
        // valid is a Boolean object, so null fails against Boolean.TRUE just as false does.
        assertEquals(Boolean.TRUE, check(app).valid);
        revokeOnServer(token);
        SessionCheckRepository.Result refused = check(app);
        assertEquals(Boolean.FALSE, refused.valid);
        assertEquals("app_session_revoked", refused.reason);
    }

    private static SessionCheckRepository.Result check(Context app) {
        SessionCheckRepository.Result[] result = new SessionCheckRepository.Result[1];
        // The callback may arrive on another thread; the array carries the result to the waiting
        // test.
        SessionCheckRepository.check(app, r -> result[0] = r);
        AppFlow.waitUntil("session check", () -> result[0] != null);
        return result[0];
    }

    /** The server revokes the device's token while the device keeps it. */
    private static void revokeOnServer(String token) throws Exception {
        // Posts the token as the app_session_token form field to the revoke endpoint. The device's
        // stored token is left unchanged, so only a later check can notice.
        Request request = new Request.Builder().url("https://api.example/v1/account/session/revoke")
                .post(new FormBody.Builder().add("app_session_token", token).build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
        assertNull(tokenOwner(token));
    }
}
