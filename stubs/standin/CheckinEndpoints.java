// Stand-in for the daily check-in of https://api.companion.example (ui/MainActivity check-in and
// credits, CheckinCallback, CreditsCallback): each user's creative credits (the generation quota,
// FREE_CREDITS to start with) and the day of the last check-in. POST /v1/checkin {user_id} adds one
// credit once a calendar day (Asia/Shanghai); GET /v1/checkin/status?user_id= reads the state.
// Both need the caller's app-session or Bmob token naming that user. Other groups that spend or
// grant credits use credits(), spend() and grant().
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public final class CheckinEndpoints implements StandInServer.Group {
    public static final String HOST = "api.companion.example";
    public static final int FREE_CREDITS = 3;

    private final Map<String, Integer> credits = new HashMap<>();
    private final Map<String, String> checkinDay = new HashMap<>();

    @Override
    public void register(StandInServer server) {
        server.route(HOST, "/v1/checkin", Caller.locked(this::checkin));
        server.route(HOST, "/v1/checkin/status", Caller.locked(this::status));
    }

    /** The user's remaining creative credits. */
    public int credits(String user) {
        synchronized (Caller.LOCK) {
            return credits.getOrDefault(user, FREE_CREDITS);
        }
    }

    /** Takes one credit; false when none is left. */
    public boolean spend(String user) {
        synchronized (Caller.LOCK) {
            int left = credits(user);
            if (left <= 0) return false;
            credits.put(user, left - 1);
            return true;
        }
    }

    public void grant(String user, int count) {
        synchronized (Caller.LOCK) {
            credits.put(user, credits(user) + count);
        }
    }

    private static String today() {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        day.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return day.format(new Date());
    }

    private JSONObject state(String user) throws Exception {
        return new JSONObject().put("checked_in_today", today().equals(checkinDay.get(user)))
                .put("creative_credits", credits(user)).put("unlimited_generation", false);
    }

    private void checkin(Call call) throws Exception {
        if (!"POST".equals(call.method())) {
            call.fail(405, "method_not_allowed");
            return;
        }
        JSONObject body = call.json();
        String user = Caller.user(call, body.optString("user_id", null), body);
        if (user == null) return;
        boolean already = today().equals(checkinDay.get(user));
        if (!already) {
            grant(user, 1);
            checkinDay.put(user, today());
        }
        call.ok(state(user).put("already_checked_in", already));
    }

    private void status(Call call) throws Exception {
        String user = Caller.user(call, call.query("user_id"), null);
        if (user == null) return;
        call.ok(state(user));
    }
}
