/*
 * Stores account profiles in a key-value Store, keyed by a SHA-256 hash of the base URL and user
 * id, and finds cached avatar files under a directory. get builds one process-wide instance backed
 * by private SharedPreferences and a files subdirectory, while the public constructor accepts any
 * Store. accept writes a profile only when it is newer than the stored copy, read parses it back,
 * and the avatar methods pass the same hashed key to ProfileAvatarCache.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountProfileCache {
    private static AccountProfileCache instance;

    private final Store store;
    private final File avatarRoot;

    public interface Store {
        String read(String key);
        void write(String key, String value);
    }

    public AccountProfileCache(Store store, File avatarRoot) {
        this.store = store;
        this.avatarRoot = avatarRoot;
    }

    /**
     * Synchronized so that concurrent first calls create one instance; later calls ignore the
     * Context they are given.
     */
    public static synchronized AccountProfileCache get(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            SharedPreferences preferences =
                    app.getSharedPreferences("account_profiles_v1", Context.MODE_PRIVATE);
            instance = new AccountProfileCache(
                    new Store() {
                        @Override public String read(String key) {
                            // A missing key yields an empty string, which JSONObject rejects, so
                            // read returns null for a profile that was never written.
                            return preferences.getString(key, "");
                        }

                        @Override public void write(String key, String value) {
                            preferences.edit().putString(key, value).apply();
                        }
                    },
                    new File(app.getFilesDir(), "account_profile_avatars"));
        }
        return instance;
    }

    /**
     * Hex-encodes the SHA-256 of baseUrl, a newline and userId: 32 digest bytes give 64
     * characters, and masking with 0xff turns a byte of -1 into "ff" rather than a sign-extended
     * value.
     */
    public static String key(String baseUrl, String userId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((baseUrl + "\n" + userId).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte value : digest) out.append(String.format(Locale.US, "%02x", value & 0xff));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * With revision 5 stored, an incoming 5 or 4 returns the stored profile and writes nothing,
     * while 6 is written and returned. Shares the instance lock with read, so the compare and the
     * write cannot interleave.
     */
    public synchronized AccountProfile accept(String baseUrl, String userId, AccountProfile profile) {
        if (!userId.equals(profile.userId)) throw new IllegalArgumentException("profile_identity_mismatch");
        AccountProfile cached = read(baseUrl, userId);
        if (cached != null && cached.revision >= profile.revision) return cached;
        try {
            store.write(key(baseUrl, userId), profile.json().toString());
            return profile;
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid_profile");
        }
    }

    /**
     * Returns null for a null or empty userId, for a missing or unparseable entry, and for a
     * stored profile whose userId differs.
     */
    public synchronized AccountProfile read(String baseUrl, String userId) {
        if (userId == null || userId.isEmpty()) return null;
        try {
            AccountProfile profile = AccountProfile.parse(new JSONObject(store.read(key(baseUrl, userId))));
            return userId.equals(profile.userId) ? profile : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public void rememberAvatar(String baseUrl, AccountProfile profile, File source) throws IOException {
        if (!profile.avatarUrl.isEmpty())
            ProfileAvatarCache.remember(avatarRoot, key(baseUrl, profile.userId), profile.avatarUrl, source);
    }

    /**
     * Prefers the entry found by ProfileAvatarCache.find and falls back to the avatar URL string
     * itself.
     */
    public Object avatarModel(String baseUrl, AccountProfile profile) {
        if (profile == null || profile.avatarUrl.isEmpty()) return null;
        Object cached = ProfileAvatarCache.find(avatarRoot, key(baseUrl, profile.userId), profile.avatarUrl);
        return cached == null ? profile.avatarUrl : cached;
    }
}
