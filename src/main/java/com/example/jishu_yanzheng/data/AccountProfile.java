package com.example.jishu_yanzheng.data;

import org.json.JSONException;
import org.json.JSONObject;

/** Strictly validated account profile. */
public final class AccountProfile {
    public final String userId;
    public final String nickname;
    public final String signature;
    public final String avatarUrl;
    public final long revision;
    public final long updatedAt;

    private AccountProfile(JSONObject object) throws JSONException {
        userId = object.getString("user_id");
        nickname = object.getString("nickname");
        signature = object.getString("signature");
        avatarUrl = object.getString("avatar_url");
        updatedAt = object.getLong("updated_at");
        // The revision must be stored as an integer, so 3.0 is rejected, while updated_at takes
        // anything getLong can convert.
        Object number = object.get("revision");
        if (!(number instanceof Integer) && !(number instanceof Long)) {
            throw new JSONException("invalid_profile_revision");
        }
        revision = ((Number) number).longValue();
        if (userId.trim().isEmpty() || revision < 1) throw new JSONException("invalid_profile");
        // An empty avatar URL passes; any other value needs an http or https prefix.
        if (!avatarUrl.isEmpty()
                && !avatarUrl.startsWith("https://")
                && !avatarUrl.startsWith("http://")) {
            throw new JSONException("invalid_avatar_url");
        }
    }

    public static AccountProfile parse(JSONObject object) throws JSONException {
        return new AccountProfile(object);
    }

    public JSONObject json() throws JSONException {
        return new JSONObject().put("user_id", userId)
                .put("nickname", nickname).put("signature", signature)
                .put("avatar_url", avatarUrl).put("revision", revision)
                .put("updated_at", updatedAt);
    }
}
