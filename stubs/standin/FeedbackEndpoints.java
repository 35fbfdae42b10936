// Stand-in for the feedback endpoints of https://api.example: likes per pet and user
// (data/PetFeedbackClient, /v1/pet/feedback/like), interaction events counted once per event id
// (data/PetFeedbackEventClient + sync/PetFeedbackEventWorker, /v1/pet/feedback/event) and the
// feedback form rows, stored once per client_submission_id (feedback/FeedbackSupport.send,
// /v1/feedback/submit). Likes take the app-session header or a Bmob token in the body; events
// and feedback need the app-session token; the body's user_id must be the token's user.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class FeedbackEndpoints implements StandInServer.Group {
    private final Map<String, Set<String>> likes = new HashMap<>();
    /** event id -> {user_id, pet_id, event_type, traffic_class}. */
    private final Map<String, JSONObject> events = new LinkedHashMap<>();
    /** user|client_submission_id -> stored row (with feedback_id). */
    private final Map<String, JSONObject> feedback = new LinkedHashMap<>();

    @Override
    public void register(StandInServer server) {
        server.route(AccountSessionEndpoints.HOST, "/v1/pet/feedback/like", Caller.locked(this::like));
        server.route(AccountSessionEndpoints.HOST, "/v1/pet/feedback/event", Caller.locked(this::event));
        server.route(AccountSessionEndpoints.HOST, "/v1/feedback/submit", Caller.locked(this::submit));
    }

    public int likeCount(String petId) {
        Set<String> users = likes.get(petId);
        return users == null ? 0 : users.size();
    }

    /** Organic interaction events on the pet by users other than its creator. */
    public List<JSONObject> interactions(String petId, String creator) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : events.values()) {
            if (petId.equals(e.optString("pet_id")) && !creator.equals(e.optString("user_id"))
                    && "organic".equals(e.optString("traffic_class"))) list.add(e);
        }
        return list;
    }

    /** The stored feedback rows of a user, oldest first. */
    public List<JSONObject> submitted(String userId) {
        synchronized (Caller.LOCK) {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject row : feedback.values()) if (userId.equals(row.optString("user_id"))) rows.add(row);
            return rows;
        }
    }

    private static String appUser(Call call, JSONObject body) throws Exception {
        String user = StandInServer.appSessionUserId(call);
        if (user == null) call.fail(401, "app_session_invalid");
        else if (!user.equals(body.optString("user_id"))) call.fail(403, "user_id_token_mismatch");
        else return user;
        return null;
    }

    /** {pet_id, user_id[, bmob_session_token][, active]} -> {liked, like_count}. */
    private void like(Call call) throws Exception {
        JSONObject body = call.json();
        String user = Caller.user(call, body.optString("user_id"), body);
        if (user == null) return;
        String petId = body.optString("pet_id").trim();
        if (petId.isEmpty()) {
            call.fail(400, "pet_id_required");
            return;
        }
        Set<String> users = likes.computeIfAbsent(petId, k -> new HashSet<>());
        if (body.has("active")) {
            if (body.getBoolean("active")) users.add(user);
            else users.remove(user);
        }
        call.ok(new JSONObject().put("liked", users.contains(user)).put("like_count", users.size()));
    }

    /** {user_id, pet_id, event_type: pet_tap|pet_long_press, event_id, traffic_class}. */
    private void event(Call call) throws Exception {
        JSONObject body = call.json();
        String user = appUser(call, body);
        if (user == null) return;
        String type = body.optString("event_type");
        String id = body.optString("event_id");
        if (!type.equals("pet_tap") && !type.equals("pet_long_press") || id.isEmpty() || body.optString("pet_id").isEmpty()) {
            call.fail(400, "invalid_feedback_event");
            return;
        }
        boolean duplicate = events.containsKey(id);
        if (!duplicate) events.put(id, new JSONObject().put("user_id", user).put("pet_id", body.getString("pet_id"))
                .put("event_type", type).put("traffic_class", body.optString("traffic_class")));
        call.ok(new JSONObject().put("event_id", id).put("duplicate", duplicate));
    }

    /** The feedback form payload with user_id and client_submission_id -> {feedback_id}. */
    private void submit(Call call) throws Exception {
        JSONObject body = call.json();
        String user = appUser(call, body);
        if (user == null) return;
        String submission = body.optString("client_submission_id");
        if (submission.isEmpty() || body.optString("feedback_type").isEmpty()) {
            call.fail(400, "invalid_feedback");
            return;
        }
        JSONObject row = feedback.get(user + "|" + submission);
        if (row == null) {
            row = new JSONObject(body.toString()).put("feedback_id", "fb_" + StandInServer.randomToken(8))
                    .put("received_at", System.currentTimeMillis());
            feedback.put(user + "|" + submission, row);
        }
        call.ok(new JSONObject().put("feedback_id", row.getString("feedback_id")));
    }
}
