// Stand-in for the app-session endpoints of https://api.example (data/AppSessionClient and
// data/SessionCheckRepository): issues app-session tokens for a user holding a Bmob session token
// that BmobEndpoints issued to that user, revokes them, and checks a Bmob token / app token pair.
package standin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AccountSessionEndpoints implements StandInServer.Group {
    public static final String HOST = "api.example";

    private static final class Session {
        final String userId;
        boolean revoked;

        Session(String userId) {
            this.userId = userId;
        }
    }

    private final Map<String, Session> sessions = new HashMap<>();

    @Override
    public void register(StandInServer server) {
        server.route(HOST, "/v1/account/session/issue", this::issue);
        server.route(HOST, "/v1/account/session/revoke", this::revoke);
        server.route(HOST, "/v1/account/session/check", this::check);
    }

    /** The user an app-session token was issued to, or null if unknown or revoked. */
    public synchronized String userIdForToken(String token) {
        Session s = token == null ? null : sessions.get(token);
        return s == null || s.revoked ? null : s.userId;
    }

    private static String text(String value) {
        return value == null ? "" : value.trim();
    }

    /** Form user_id, bmob_session_token, device_id; answers data.app_session_token. */
    private synchronized void issue(Call call) throws Exception {
        String userId = text(call.field("user_id"));
        String owner = StandInServer.bmobUserId(text(call.field("bmob_session_token")));
        if (owner == null) {
            call.fail(401, "bmob_token_invalid");
        } else if (!owner.equals(userId)) {
            call.fail(403, "user_id_token_mismatch");
        } else {
            String token = StandInServer.randomToken(24);
            sessions.put(token, new Session(userId));
            call.ok(new JSONObject().put("app_session_token", token));
        }
    }

    /** Form app_session_token. */
    private synchronized void revoke(Call call) throws Exception {
        Session s = sessions.get(text(call.field("app_session_token")));
        if (s == null) {
            call.fail(404, "app_session_not_found");
        } else {
            s.revoked = true;
            call.ok(new JSONObject().put("revoked", true));
        }
    }

    /**
     * Multipart bmob_session_token, user_id, optional app_session_token; answers data.valid (a JSON
     * boolean) and data.reason. "mismatch" means a token belongs to another user.
     */
    private synchronized void check(Call call) throws Exception {
        String bmobToken = text(call.field("bmob_session_token"));
        String appToken = text(call.field("app_session_token"));
        String userId = text(call.field("user_id"));
        String reason = null;
        if (bmobToken.isEmpty() && appToken.isEmpty()) {
            reason = "no_token";
        } else if (!bmobToken.isEmpty()) {
            String owner = StandInServer.bmobUserId(bmobToken);
            if (owner == null) reason = "bmob_token_invalid";
            else if (!owner.equals(userId)) reason = "mismatch";
        }
        Session s = appToken.isEmpty() ? null : sessions.get(appToken);
        if (reason == null && !appToken.isEmpty()) {
            if (s == null) reason = "app_session_unknown";
            else if (s.revoked) reason = "app_session_revoked";
            else if (!s.userId.equals(userId)) reason = "mismatch";
        }
        call.ok(new JSONObject().put("valid", reason == null).put("reason", reason == null ? "ok" : reason));
    }
}
