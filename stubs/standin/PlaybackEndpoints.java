// Stand-in for the account playback server https://app.example (data/AccountPlaybackClient): per
// account and pet, each appearance's playback config (or deletion) as revisions. GET is the
// snapshot; PUT {request_id, appearance_id, expected_revision, config|deleted} commits revision
// expected+1, a reused request id answers its receipt again, and a stale expected_revision gets
// the envelope code 409 with the appearance's current state. Callers send the app-session token
// or the Bmob session token in a header.
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaybackEndpoints implements StandInServer.Group {
    public static final String HOST = "app.example";

    /** user|pet -> appearance id -> {appearance_id, revision, config, deleted}. */
    private final Map<String, Map<String, JSONObject>> playback = new HashMap<>();
    /** user|pet|request id -> receipt. */
    private final Map<String, JSONObject> receipts = new HashMap<>();

    @Override
    public void register(StandInServer server) {
        server.route(HOST, "/v1/account/pets/", Caller.locked(this::handle));
    }

    private void handle(Call call) throws Exception {
        String[] path = call.rest().split("/");
        if (path.length != 2 || !path[1].equals("playback") || !Caller.serverId(path[0])) {
            call.fail(404, "not_found");
            return;
        }
        String user = Caller.user(call, null, null);
        if (user == null) return;
        String petId = path[0];
        String owner = StandInServer.current().group(GalleryEndpoints.class).ownerOf(petId);
        if (owner != null && !owner.equals(user)) {
            call.fail(403, "not_owner");
            return;
        }
        Map<String, JSONObject> pet = playback.computeIfAbsent(user + "|" + petId, k -> new LinkedHashMap<>());
        if (call.method().equals("GET")) {
            JSONArray items = new JSONArray();
            for (JSONObject item : pet.values()) items.put(new JSONObject(item.toString()));
            call.ok(new JSONObject().put("pet_id", petId).put("idle_selection_schema_version", 1).put("appearances", items));
            return;
        }
        JSONObject m = call.json();
        String appearanceId = m.optString("appearance_id");
        String requestId = m.optString("request_id");
        boolean deleted = m.optBoolean("deleted", false);
        Object expected = m.opt("expected_revision");
        if (!Caller.serverId(appearanceId) || !requestId.startsWith("REQ_")
                || !(expected instanceof Integer || expected instanceof Long)
                || deleted != m.isNull("config") || !deleted && m.optJSONObject("config") == null) {
            call.fail(400, "invalid_playback_mutation");
            return;
        }
        String key = user + "|" + petId + "|" + requestId;
        if (receipts.containsKey(key)) {
            call.ok(receipts.get(key));
            return;
        }
        JSONObject current = pet.get(appearanceId);
        long revision = current == null ? 0 : current.getLong("revision");
        if (((Number) expected).longValue() != revision) {
            JSONObject state = current == null
                    ? new JSONObject().put("appearance_id", appearanceId).put("revision", 0).put("deleted", true).put("config", JSONObject.NULL)
                    : new JSONObject(current.toString());
            call.envelope(200, 409, "playback_revision_conflict",
                    state.put("pet_id", petId).put("idle_selection_schema_version", 1));
            return;
        }
        JSONObject item = new JSONObject().put("appearance_id", appearanceId).put("revision", revision + 1)
                .put("deleted", deleted).put("config", deleted ? JSONObject.NULL : m.getJSONObject("config"));
        pet.put(appearanceId, item);
        JSONObject receipt = new JSONObject(item.toString()).put("pet_id", petId).put("request_id", requestId)
                .put("expected_revision", revision).put("idle_selection_schema_version", 1);
        receipts.put(key, receipt);
        call.ok(receipt);
    }

    /** Pet deletion: drops the user's playback of the pet; true when there was some. */
    public boolean delete(String userId, String petId) {
        Map<String, JSONObject> removed = playback.remove(userId + "|" + petId);
        return removed != null && !removed.isEmpty();
    }
}
