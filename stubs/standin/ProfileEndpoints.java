// Stand-in for the account profile server https://profile.example (data/AccountProfileClient):
// one profile per user, created at revision 1 on first read, changed only by a request naming
// the current revision (else 409); avatars are the uploaded JPEG bytes, served per revision.
// Callers are known by their app-session token (401 without a valid one).
package standin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class ProfileEndpoints implements StandInServer.Group {
    public static final String HOST = "profile.example";

    private final Map<String, JSONObject> profiles = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();

    @Override
    public void register(StandInServer server) {
        server.route(HOST, "/v1/profile", Caller.locked(this::read));
        server.route(HOST, "/v1/profile/update", Caller.locked(this::update));
        server.route(HOST, "/v1/profile/avatar", Caller.locked(this::avatar));
        server.route(HOST, "/v1/profile/avatar/", Caller.locked(this::avatarBytes));
    }

    /** The user's avatar URL, or "" (for the gallery's creator_avatar_url). */
    public String avatarUrl(String userId) {
        JSONObject p = profiles.get(userId);
        return p == null ? "" : p.optString("avatar_url");
    }

    private JSONObject profile(String userId) throws Exception {
        JSONObject p = profiles.get(userId);
        if (p == null) {
            p = new JSONObject().put("user_id", userId).put("nickname", "").put("signature", "")
                    .put("avatar_url", "").put("revision", 1L).put("updated_at", System.currentTimeMillis());
            profiles.put(userId, p);
        }
        return p;
    }

    private String caller(Call call) throws Exception {
        String user = StandInServer.appSessionUserId(call);
        if (user == null) call.fail(401, "app_session_invalid");
        return user;
    }

    private static JSONObject bump(JSONObject p) throws Exception {
        return p.put("revision", p.getLong("revision") + 1).put("updated_at", System.currentTimeMillis());
    }

    private void read(Call call) throws Exception {
        String user = caller(call);
        if (user != null) call.ok(new JSONObject(profile(user).toString()));
    }

    /** JSON {revision, changes:{nickname|signature: text}}. */
    private void update(Call call) throws Exception {
        String user = caller(call);
        if (user == null) return;
        JSONObject body = call.json();
        JSONObject changes = body.optJSONObject("changes");
        JSONObject p = profile(user);
        if (changes == null || changes.length() == 0) {
            call.fail(400, "invalid_profile_update");
            return;
        }
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("nickname") && !key.equals("signature") || !(changes.get(key) instanceof String)) {
                call.fail(400, "invalid_profile_update");
                return;
            }
        }
        if (body.optLong("revision", -1) != p.getLong("revision")) {
            call.fail(409, "profile_revision_conflict");
            return;
        }
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            p.put(key, changes.getString(key).trim());
        }
        call.ok(new JSONObject(bump(p).toString()));
    }

    /** Multipart revision + avatar (JPEG). */
    private void avatar(Call call) throws Exception {
        String user = caller(call);
        if (user == null) return;
        Call.Part image = call.file("avatar");
        JSONObject p = profile(user);
        if (image == null || image.data.length < 3 || (image.data[0] & 0xff) != 0xff || (image.data[1] & 0xff) != 0xd8) {
            call.fail(400, "invalid_avatar");
            return;
        }
        if (!String.valueOf(p.getLong("revision")).equals(call.field("revision"))) {
            call.fail(409, "profile_revision_conflict");
            return;
        }
        bump(p);
        String key = user + "/" + p.getLong("revision") + ".jpg";
        avatars.put(key, image.data);
        p.put("avatar_url", "https://" + HOST + "/v1/profile/avatar/" + key);
        call.ok(new JSONObject(p.toString()));
    }

    private void avatarBytes(Call call) throws Exception {
        byte[] data = avatars.get(call.rest());
        if (data == null) call.fail(404, "avatar_not_found");
        else call.bytes(200, "image/jpeg", data);
    }
}
