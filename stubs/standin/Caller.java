// Stand-in helper for the app servers' caller check: which user a request speaks for under the
// app's token conventions (header X-AMI-APP-SESSION-TOKEN or field app_session_token; header
// X-AMI-BMOB-SESSION-TOKEN, field, query or JSON bmob_session_token; the claimed user in header
// X-AMI-USER-ID or a user_id field). Every token sent must be valid and name the claimed user.
package standin;

import org.json.JSONObject;

final class Caller {
    /** One lock for the app-server groups, which read each other's state. */
    static final Object LOCK = new Object();

    private Caller() {
    }

    /** handler run under LOCK. */
    static StandInServer.Handler locked(StandInServer.Handler handler) {
        return call -> {
            synchronized (LOCK) {
                handler.handle(call);
            }
        };
    }

    private static String blank(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * The user id, or null after replying 401 (bmob_token_required, bmob_token_invalid,
     * app_session_invalid) or 403 (user_id_token_mismatch). claimed may be null; json is the
     * request's JSON body when it has one.
     */
    static String user(Call call, String claimed, JSONObject json) throws Exception {
        String app = blank(call.header("X-AMI-APP-SESSION-TOKEN"));
        if (app == null) app = blank(call.field("app_session_token"));
        String bmob = blank(call.header("X-AMI-BMOB-SESSION-TOKEN"));
        if (bmob == null) bmob = blank(call.field("bmob_session_token"));
        if (bmob == null) bmob = blank(call.query("bmob_session_token"));
        if (bmob == null && json != null) bmob = blank(json.optString("bmob_session_token", null));
        if (app == null && bmob == null) {
            call.fail(401, "bmob_token_required");
            return null;
        }
        String owner = null;
        if (bmob != null && (owner = StandInServer.bmobUserId(bmob)) == null) {
            call.fail(401, "bmob_token_invalid");
            return null;
        }
        if (app != null) {
            String appOwner = StandInServer.current().group(AccountSessionEndpoints.class).userIdForToken(app);
            if (appOwner == null) {
                call.fail(401, "app_session_invalid");
                return null;
            }
            if (owner != null && !owner.equals(appOwner)) {
                call.fail(403, "user_id_token_mismatch");
                return null;
            }
            owner = appOwner;
        }
        if (blank(claimed) == null) claimed = blank(call.header("X-AMI-USER-ID"));
        if (blank(claimed) != null && !claimed.trim().equals(owner)) {
            call.fail(403, "user_id_token_mismatch");
            return null;
        }
        return owner;
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The server id rule of the app (AssetIds): 1-128 of [A-Za-z0-9_-], not a REQ_ request id. */
    static boolean serverId(String id) {
        return id != null && id.length() <= 128 && id.matches("[A-Za-z0-9_-]+") && !id.startsWith("REQ_");
    }
}
