// Stand-in for the Bmob SDK's BmobUser (no registry serves the SDK): the _User table, SMS and
// password login against the stand-in server, and the current user, kept as JSON in the
// SharedPreferences of the Context given to Bmob.initialize (so it survives process restarts).
package cn.bmob.v3;

import android.content.Context;
import android.content.SharedPreferences;

import cn.bmob.v3.listener.LogInListener;
import cn.bmob.v3.listener.UpdateListener;

import java.util.Iterator;

import org.json.JSONObject;

public class BmobUser extends BmobObject {
    private static final long serialVersionUID = 1L;
    private static final String PREFS = "bmob_standin";
    private static final String KEY = "current_user";
    private String username;
    private String password;
    private String mobilePhoneNumber;
    private String sessionToken;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public static class BmobThirdUserAuth {
        final String snsType;
        final String accessToken;
        final String expiresIn;
        final String userId;

        public BmobThirdUserAuth(String snsType, String accessToken, String expiresIn, String userId) {
            this.snsType = snsType;
            this.accessToken = accessToken;
            this.expiresIn = expiresIn;
            this.userId = userId;
        }
    }

    private static SharedPreferences prefs() {
        Context context = Bmob.context();
        return context == null ? null : context.getSharedPreferences(PREFS, 0);
    }

    private static synchronized JSONObject current() {
        SharedPreferences prefs = prefs();
        String saved = prefs == null ? null : prefs.getString(KEY, null);
        try {
            return saved == null ? null : new JSONObject(saved);
        } catch (Exception e) {
            return null;
        }
    }

    private static synchronized void setCurrent(JSONObject user) {
        SharedPreferences prefs = prefs();
        if (prefs == null) return;
        if (user == null) prefs.edit().remove(KEY).commit();
        else prefs.edit().putString(KEY, user.toString()).commit();
    }

    static String currentSessionToken() {
        JSONObject user = current();
        return user == null ? null : user.optString("sessionToken", null);
    }

    public static boolean isLogin() {
        return current() != null;
    }

    public static <T> T getCurrentUser(Class<T> type) {
        JSONObject user = current();
        try {
            return user == null ? null : Bmob.fromJson(user, type);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void logOut() {
        setCurrent(null);
    }

    public static <T> void signOrLoginByMobilePhone(String phone, String smsCode, LogInListener<T> listener) {
        login("/1/users", json("mobilePhoneNumber", phone, "smsCode", smsCode), listener);
    }

    public static <T> void loginByAccount(String account, String password, LogInListener<T> listener) {
        login("/1/login", json("username", account, "password", password), listener);
    }

    public static void loginWithAuthData(BmobThirdUserAuth auth, LogInListener<JSONObject> listener) {
        JSONObject body;
        try {
            body = new JSONObject().put("authData", new JSONObject().put(auth.snsType,
                    json("openid", auth.userId, "access_token", auth.accessToken, "expires_in", auth.expiresIn)));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        login("/1/users", body, listener);
    }

    public static void resetPasswordBySMSCode(String smsCode, String newPassword, UpdateListener listener) {
        Bmob.async(() -> Bmob.request("PUT", "/1/resetPasswordBySmsCode/" + smsCode, json("password", newPassword)),
                (v, error) -> listener.done(error));
    }

    /** The reply (the user's columns plus sessionToken) becomes the current user; T comes from the listener. */
    @SuppressWarnings("unchecked")
    private static <T> void login(String path, JSONObject body, LogInListener<T> listener) {
        Class<?> found = Bmob.typeArgument(listener);
        Class<?> type = found == null ? BmobUser.class : found;
        Bmob.async(() -> {
            JSONObject user = Bmob.request("POST", path, body);
            setCurrent(user);
            return (T) (type == JSONObject.class ? user : Bmob.fromJson(user, type));
        }, listener::done);
    }

    @Override
    void updated(String id, JSONObject sent) throws Exception {
        JSONObject user = current();
        if (user == null || !id.equals(user.optString("objectId"))) return;
        for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("password")) user.put(key, sent.get(key));
        }
        setCurrent(user);
    }

    private static JSONObject json(String... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) json.put(pairs[i], pairs[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
