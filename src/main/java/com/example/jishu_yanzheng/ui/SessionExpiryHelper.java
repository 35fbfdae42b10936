package com.example.jishu_yanzheng.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.bmob.v3.BmobUser;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AppSessionClient;
import com.example.jishu_yanzheng.data.SessionCheckRepository;

/**
 * Forced re-login on an expired session. A sign of an invalid session (Bmob 206, a server's
 * bmob_token_invalid) only starts a server check; the user is logged out and sent to the login
 * screen once two checks INVALID_CONFIRM_DELAY_MS apart both answer FALSE for the same token and
 * user (Result.confirmsInvalid). An unknown or TRUE answer ends the chain.
 */
public final class SessionExpiryHelper {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SessionExpiryHelper() {}

    public static void confirmAndGoLogin(Activity activity, String reason) {
        if (activity == null) return;
        SessionCheckRepository.check(activity.getApplicationContext(),
                new CallbackRouter(activity, 0, reason));
    }

    /** The first answer: a FALSE is asked again after the confirm delay. */
    public static void promptIfInvalid(Activity activity, SessionCheckRepository.Result result, String reason) {
        if (result == null || !Boolean.FALSE.equals(result.valid)) return;
        MAIN.postDelayed(new SessionExpiryRunnable(activity, result, reason, 1),
                SessionCheckRepository.INVALID_CONFIRM_DELAY_MS);
    }

    public static void recheckSession(Activity activity, SessionCheckRepository.Result earlier, String reason) {
        SessionCheckRepository.check(activity.getApplicationContext(),
                new CallbackBridge(earlier, activity, reason, 0));
    }

    public static void promptIfConfirmedInvalid(SessionCheckRepository.Result earlier, Activity activity,
            String reason, SessionCheckRepository.Result result) {
        if (result == null || !result.confirmsInvalid(earlier)) return;
        MAIN.post(new SessionExpiryRunnable(activity, result, reason, 0));
    }

    /**
     * Logs out as the logout buttons do, but keeps the remembered password: the login screen opens
     * on its password page for an expired session that has one.
     */
    public static void confirmSession(Activity activity, SessionCheckRepository.Result result, String reason) {
        UserSessionManager session = UserSessionManager.getInstance();
        // A login since the checks (or a logout) makes them stale.
        if (!result.matches(session.getCurrentSessionToken(), session.getUserId())) return;
        Context app = activity.getApplicationContext();
        app.stopService(new Intent(app, FloatingWindowService.class));
        AppSessionClient.revokeOnLogout(app);
        session.logout();
        BmobUser.logOut();
        Intent login = new Intent(app, LoginActivity.class)
                .putExtra(LoginActivity.EXTRA_REQUIRE_LOGIN, true)
                .putExtra(LoginActivity.EXTRA_SESSION_EXPIRED, true)
                .putExtra(LoginActivity.EXTRA_SESSION_REASON, result.reason.isEmpty() ? reason : result.reason)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        app.startActivity(login);
    }
}
