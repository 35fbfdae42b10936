/*
 * Keeps the signed-in account's id, phone and nickname in memory, backed by a private
 * "user_session" preferences file, and exposes them through a lazily created singleton whose
 * methods nearly all lock the instance. Several getters reload a field from preferences when its
 * in-memory copy is null, so initialize must have set prefs first. login and logout bump a
 * generation counter, so a snapshot taken earlier can be checked later through matchesSession or
 * runIfCurrent to confirm the same account is still active. An app session token is issued through
 * createPendingSession and stored only when commitToken accepts that same pending object, which
 * then notifies the registered main-activity references.
 */
package com.example.jishu_yanzheng.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.a0_2;

import cn.bmob.v3.BmobUser;

import com.example.jishu_yanzheng.data.AccountProfile;
import com.example.jishu_yanzheng.data.AccountProfileCache;
import com.example.jishu_yanzheng.data.LateCoverRecovery;
import com.example.jishu_yanzheng.data.MyUser;
import com.example.jishu_yanzheng.pipeline.PipelineFailure;
import com.example.jishu_yanzheng.pipeline.PipelineNode;
import com.example.jishu_yanzheng.ui.MainActivity;
import com.example.jishu_yanzheng.ui.MainActivityRef;
import com.example.jishu_yanzheng.utils.SessionStateLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public final class UserSessionManager {

    public static UserSessionManager instance;
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_APP_SESSION_TOKEN = "app_session_token";
    private static final String KEY_IS_LOGIN = "is_login";
    private static final String KEY_LAST_LOGIN_PHONE = "last_login_phone";
    /**
     * Minimum gap between two "token_empty" events from getCurrentSessionToken, so a caller
     * polling every second logs at most one event per minute.
     */
    private static final long EMPTY_TOKEN_WARN_INTERVAL_MS = 60_000L;

    public SharedPreferences prefs;
    public String userId;
    public String phone;
    public String nickname;
    public Context appContext;
    /**
     * commitToken casts each element to MainActivityRef inside its try block, so an element of
     * another type is skipped by the RuntimeException catch rather than stopping the loop.
     */
    public final HashSet<Marker> mainActivityRefs = new HashSet<>();
    public long lastEmptyTokenWarnMillis = 0L;
    /**
     * Snapshots and pending accounts record the value current when they were made. For example, a
     * snapshot taken at 3 stops matching once logout makes this 4, even if the same user logs in
     * again at 5.
     */
    public long accountGeneration = 0L;
    /**
     * createPendingSession refuses while this is set, so at most one pending token exists;
     * commitToken, clearPendingSession, login and logout reset it.
     */
    public PetInfo pendingAccount;
    /**
     * Set only by logout and cleared only by login; while true, getSessionSnapshot returns null
     * and every session check fails.
     */
    public boolean isLoggedOut = false;

    public static synchronized UserSessionManager getInstance() {
        if (instance == null) {
            instance = new UserSessionManager();
        }
        return instance;
    }

    /**
     * requireUserId, resolveUserId and isUserCached may call this again, and each call overwrites
     * the three in-memory fields with the stored values.
     */
    public synchronized void initialize(Context context) {
        Context applicationContext = context.getApplicationContext();
        prefs = applicationContext.getSharedPreferences("user_session", Context.MODE_PRIVATE);
        appContext = context.getApplicationContext();
        // Fields are loaded before the a0_2.isPrivacyAgreed check, so they are set even when the rest of startup
        // is skipped.
        userId = prefs.getString(KEY_USER_ID, null);
        phone = prefs.getString(KEY_PHONE, null);
        nickname = prefs.getString(KEY_NICKNAME, null);
        // Without agreement the fields are still loaded above, but link setup and startup logging
        // are skipped.
        if (!a0_2.isPrivacyAgreed(appContext)) return;
        ShareLinks.initialize(appContext);
        try {
            boolean hasBmobIdentity = cn.bmob.v3.BmobUser.isLogin();
            // Holds the whole token, yet only its emptiness reaches the log, so the event records
            // presence and not the value.
            String sessionPrefix = "";
            try {
                MyUser currentUser = BmobUser.getCurrentUser(MyUser.class);
                String token = currentUser == null ? null : currentUser.getSessionToken();
                sessionPrefix = token == null ? "" : token;
            } catch (Exception ignored) {}
            SessionStateLogger.logEvent(
                    appContext,
                    "startup_snapshot",
                    "local_uid=" + (userId == null ? "" : userId)
                            + " bmob_login=" + hasBmobIdentity
                            + " token_present=" + !sessionPrefix.trim().isEmpty()
            );
            SessionStateLogger.logIdentity(appContext, "startup_identity", "restored");
        } catch (Exception ignored) {}
    }

    public synchronized boolean isLoggedIn() {
        if (!a0_2.isPrivacyAgreed(appContext)) return false;
        // After logout, preferences no longer hold user_id, so this reload finds nothing and the
        // result stays false.
        if (userId == null && prefs != null) {
            userId = prefs.getString(KEY_USER_ID, null);
            phone = prefs.getString(KEY_PHONE, phone);
            nickname = prefs.getString(KEY_NICKNAME, nickname);
        }
        return userId != null;
    }

    public synchronized PetRecord getSessionSnapshot() {
        // An id made only of whitespace counts as no user.
        if (!a0_2.isPrivacyAgreed(appContext) || isLoggedOut || userId == null || userId.trim().isEmpty()) return null;
        return new PetRecord(accountGeneration, userId, getStoredToken());
    }
    public synchronized String getLastLoginPhone() {
        return prefs == null ? "" : prefs.getString(KEY_LAST_LOGIN_PHONE, "");
    }

    public synchronized void setLastLoginPhone(String phone) {
        if (prefs != null && phone != null && !phone.trim().isEmpty()) {
            prefs.edit().putString(KEY_LAST_LOGIN_PHONE, phone.trim()).apply();
        }
    }
    /**
     * Ignores the token, unlike matchesSession, so a snapshot taken before commitToken still
     * counts as current afterwards; the snapshot must be non-null.
     */
    public synchronized boolean isCurrentAccount(PetRecord snapshot) {
        return !isLoggedOut
                && snapshot.accountGeneration == accountGeneration
                && snapshot.name.equals(userId);
    }

    /**
     * A snapshot taken while the stored token was "" fails here once commitToken stores one, which
     * is why commitToken hands listeners a fresh snapshot.
     */
    public synchronized boolean matchesSession(PetRecord snapshot) {
        return snapshot != null
                && !isLoggedOut
                && snapshot.accountGeneration == accountGeneration
                && snapshot.name.equals(userId)
                && snapshot.appSessionToken.equals(getStoredToken());
    }

    /**
     * The action runs while the lock is held, so login or logout cannot slip in between the check
     * and the action, but a slow action blocks every other synchronized method.
     */
    public synchronized boolean runIfCurrent(PetRecord snapshot, Runnable action) {
        if (!matchesSession(snapshot)) return false;
        action.run();
        return true;
    }

    /**
     * Issues a pending token only when a non-blank user is set, userKey equals it, the token is
     * non-blank and no token is stored yet. For example, userId "u1", userKey "u1", stored "" and
     * token " t " yield a pending account holding "t"; any mismatch returns null.
     */
    public synchronized PetInfo createPendingSession(String userKey, String sessionToken) {
        if (prefs == null || isLoggedOut || pendingAccount != null || userId == null
                || userId.trim().isEmpty() || !userId.equals(userKey)
                || sessionToken == null || sessionToken.trim().isEmpty()
                || !getStoredToken().isEmpty()) return null;
        pendingAccount = new PetInfo(accountGeneration, userId, sessionToken.trim());
        return pendingAccount;
    }

    public synchronized boolean commitToken(PetInfo account, String sessionToken) {
        // Reference comparison: only the exact object returned by createPendingSession, under an
        // unchanged generation and user, is accepted.
        if (account != pendingAccount || isLoggedOut || prefs == null
                || account.updatedAt != accountGeneration || !account.name.equals(userId)
                || sessionToken.trim().isEmpty()) return false;
        prefs.edit().putString(KEY_APP_SESSION_TOKEN, sessionToken.trim()).apply();
        pendingAccount = null;
        // The snapshot is taken after the write so listeners receive the new token; the set is
        // copied so a listener can change it during the loop.
        PetRecord snapshot = getSessionSnapshot();
        for (Marker listener : new ArrayList<>(mainActivityRefs)) {
            try { MainActivity.notifyAccountRefresh(((MainActivityRef) listener).host, snapshot); }
            catch (RuntimeException ignored) {}
        }
        return true;
    }

    public synchronized void clearPendingSession(PetInfo account) {
        // Clears only when the same object is passed, so a stale holder cannot cancel a newer
        // pending request.
        if (pendingAccount == account) pendingAccount = null;
    }

    public synchronized void login(String newUserId, String newPhone) {
        // Bumping the generation invalidates every earlier snapshot, even when the user id is
        // unchanged.
        accountGeneration++;
        pendingAccount = null;
        isLoggedOut = false;
        userId = newUserId;
        phone = newPhone;
        nickname = null;
        if (prefs != null) {
            prefs.edit()
                    .putString(KEY_USER_ID, newUserId)
                    .putString(KEY_PHONE, newPhone)
                    .remove(KEY_NICKNAME)
                    .remove(KEY_APP_SESSION_TOKEN)
                    .putBoolean(KEY_IS_LOGIN, true)
                    .apply();
        }
        SessionStateLogger.logEvent(appContext, "login_success", newUserId == null ? "" : newUserId);
        SessionStateLogger.logIdentity(appContext, "login_identity", "success");
        try {
            // Any Throwable from scheduling is swallowed, so the login state above stays in place.
            LateCoverRecovery.scheduleAfterLogin(appContext, null);
        } catch (Throwable ignored) {}
    }

    public synchronized void logout() {
        accountGeneration++;
        pendingAccount = null;
        isLoggedOut = true;
        userId = null;
        phone = null;
        nickname = null;
        if (prefs != null) {
            // This clears every key except last_login_phone, not just the session fields.
            String lastLoginPhone = prefs.getString(KEY_LAST_LOGIN_PHONE, null);
            SharedPreferences.Editor editor = prefs.edit().clear();
            if (lastLoginPhone != null) editor.putString(KEY_LAST_LOGIN_PHONE, lastLoginPhone);
            editor.apply();
        }
    }

    public synchronized String getUserId() {
        return userId;
    }

    /**
     * Not synchronized itself; resolveUserId takes the lock.
     */
    public String getUserId(Context context) {
        return resolveUserId(context);
    }

    public synchronized long getGeneration() {
        return accountGeneration;
    }

    /**
     * Unlike isLoggedIn it does not check a0_2.isPrivacyAgreed; it returns the trimmed id or
     * throws PipelineFailure with code LOGIN_REQUIRED.
     */
    public synchronized String requireUserId(Context context) {
        if (context != null && prefs == null) initialize(context.getApplicationContext());
        if ((userId == null || userId.trim().isEmpty()) && prefs != null) {
            userId = prefs.getString(KEY_USER_ID, null);
            phone = prefs.getString(KEY_PHONE, phone);
            nickname = prefs.getString(KEY_NICKNAME, nickname);
        }
        if (userId == null || userId.trim().isEmpty()) {
            throw new PipelineFailure(PipelineNode.ACCOUNT_IDENTITY, "LOGIN_REQUIRED", "登录状态无效，请重新登录");
        }
        return userId.trim();
    }

    public synchronized String resolveUserId(Context context) {
        // While userId is null, for example after logout, every call runs initialize again and
        // rereads preferences.
        if ((prefs == null || userId == null) && context != null) {
            initialize(context.getApplicationContext());
        }
        if (userId == null && prefs != null) {
            userId = prefs.getString(KEY_USER_ID, null);
            phone = prefs.getString(KEY_PHONE, phone);
            nickname = prefs.getString(KEY_NICKNAME, nickname);
        }
        // Falls back to the device id instead of throwing when no user is stored.
        return userId != null ? userId : DeviceIdProvider.getInstance().getDeviceId();
    }

    /**
     * Returns "" instead of null when absent, which lets matchesSession compare tokens with
     * equals.
     */
    public synchronized String getStoredToken() {
        if (!a0_2.isPrivacyAgreed(appContext)) return "";
        return prefs == null ? "" : prefs.getString(KEY_APP_SESSION_TOKEN, "");
    }

    /**
     * Reads the token from the current Bmob user, not from the app token kept in preferences.
     */
    public synchronized String getCurrentSessionToken() {
        if (!a0_2.isPrivacyAgreed(appContext)) return "";
        ShareLinks.initialize(appContext);
        try {
            MyUser currentUser = BmobUser.getCurrentUser(MyUser.class);
            String token = currentUser == null ? null : currentUser.getSessionToken();
            token = token == null ? "" : token.trim();
            if (token.isEmpty() && prefs != null && prefs.getBoolean(KEY_IS_LOGIN, false)) {
                long now = System.currentTimeMillis();
                // With warnings at 0 s and 30 s, the second is skipped; a third at 61 s is logged
                // and becomes the new reference time.
                if (now - lastEmptyTokenWarnMillis > EMPTY_TOKEN_WARN_INTERVAL_MS) {
                    lastEmptyTokenWarnMillis = now;
                    SessionStateLogger.logEvent(appContext, "token_empty", "logged_in_but_no_token");
                }
            }
            return token;
        } catch (Exception e) {
            return "";
        }
    }

    public synchronized String getPhone() {
        if (phone == null && prefs != null) {
            phone = prefs.getString(KEY_PHONE, null);
        }
        return phone != null ? phone : null;
    }

    /**
     * A cached profile's nickname is returned as it is, bypassing the empty-string default used
     * further down.
     */
    public synchronized String getNickname() {
        // Read from the local profile cache first
        if (appContext != null && userId != null) {
            AccountProfile local = AccountProfileCache.get(appContext).read("https://profile.example", userId);
            if (local != null) return local.nickname;
        }
        if (nickname == null && prefs != null) {
            nickname = prefs.getString(KEY_NICKNAME, "");
        }
        return nickname != null ? nickname : "";
    }

    public synchronized void setNickname(String newNickname) {
        // Null becomes "", so later getNickname calls do not reread preferences.
        nickname = newNickname == null ? "" : newNickname.trim();
        if (prefs != null) {
            prefs.edit().putString(KEY_NICKNAME, nickname).apply();
        }
    }

    /**
     * Uses the in-memory id, falling back to the stored one when it is null or empty, and reports
     * true only when Registry.registry holds an entry under the trimmed id.
     */
    public synchronized boolean isUserCached(Context context) {
        if (context != null && prefs == null) initialize(context);
        String currentUserId = userId;
        if (currentUserId == null || currentUserId.isEmpty()) {
            if (prefs != null) {
                currentUserId = prefs.getString(KEY_USER_ID, null);
            }
        }
        if (currentUserId == null) {
            Map<?, ?> registry = Registry.registry;
            return false;
        }
        Placeholder record = (Placeholder) Registry.registry.get(currentUserId.trim());
        return record != null;
    }
}
