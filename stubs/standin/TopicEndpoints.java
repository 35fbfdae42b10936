// Stand-in for the gallery topic endpoints (data/GalleryTopicClient): the public catalog
// (https://api.example/v1/gallery/topics), each user's own topics on https://service.example
// (mine; create, rename and delete with a request id and the expected revision, 409 on a stale
// one or a name the user already uses) and each pet's topic selection (/v1/gallery/pet/{pet}/topics,
// routed here by GalleryEndpoints; only the pet's creator may change it). Public counts are the
// public gallery pets that selected the topic.
package standin;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TopicEndpoints implements StandInServer.Group {
    private static final class Topic {
        final String id;
        final String owner;
        String name;
        String status = "active";
        long revision = 1;

        Topic(String id, String owner, String name) {
            this.id = id;
            this.owner = owner;
            this.name = name;
        }
    }

    private final Map<String, Topic> topics = new LinkedHashMap<>();
    /** pet id -> {topic_ids, topic_revision}. */
    private final Map<String, JSONObject> selections = new HashMap<>();
    /** user|request id -> receipt of a topic edit. */
    private final Map<String, JSONObject> edits = new HashMap<>();

    @Override
    public void register(StandInServer server) {
        server.route(AccountSessionEndpoints.HOST, "/v1/gallery/topics", Caller.locked(this::catalog));
        server.route(GalleryEndpoints.SERVICE, "/v1/gallery/topics", Caller.locked(this::edit));
        server.route(GalleryEndpoints.SERVICE, "/v1/gallery/topics/", Caller.locked(this::edit));
        server.route(GalleryEndpoints.SERVICE, "/v1/gallery/topics/mine", Caller.locked(this::mine));
    }

    /** The pet's selection {topic_ids, topic_revision}. */
    public JSONObject selection(String petId) throws Exception {
        JSONObject s = selections.get(petId);
        return s != null ? new JSONObject(s.toString()) : new JSONObject().put("topic_ids", new JSONArray()).put("topic_revision", 0);
    }

    /** True when the pet's selection holds topicId. */
    public boolean selects(String petId, String topicId) {
        JSONObject s = selections.get(petId);
        return s != null && String.valueOf(s.optJSONArray("topic_ids")).equals(new JSONArray().put(topicId).toString());
    }

    /** Replaces the pet's selection when expected is its revision and every id names an active topic. */
    public boolean commit(String petId, JSONArray ids, long expected) throws Exception {
        JSONObject s = selection(petId);
        if (expected != s.getLong("topic_revision") || ids.length() > 1) return false;
        for (int i = 0; i < ids.length(); i++) {
            Topic t = topics.get(ids.optString(i));
            if (t == null || !t.status.equals("active")) return false;
        }
        selections.put(petId, s.put("topic_ids", new JSONArray(ids.toString())).put("topic_revision", expected + 1));
        return true;
    }

    private long publicCount(String topicId) {
        GalleryEndpoints gallery = StandInServer.current().group(GalleryEndpoints.class);
        long n = 0;
        for (Map.Entry<String, JSONObject> e : selections.entrySet()) {
            if (selects(e.getKey(), topicId) && gallery.isPublic(e.getKey())) n++;
        }
        return n;
    }

    private JSONObject json(Topic t, boolean managed) throws Exception {
        JSONObject o = new JSONObject().put("topic_id", t.id).put("name", t.name).put("revision", t.revision)
                .put("public_pet_count", publicCount(t.id));
        return managed ? o.put("status", t.status).put("can_manage", true) : o;
    }

    private void catalog(Call call) throws Exception {
        JSONArray list = new JSONArray();
        for (Topic t : topics.values()) if (t.status.equals("active")) list.put(json(t, false));
        call.ok(new JSONObject().put("topics", list));
    }

    private void mine(Call call) throws Exception {
        String user = Caller.user(call, call.query("user_id"), null);
        if (user == null) return;
        JSONArray list = new JSONArray();
        for (Topic t : topics.values()) if (t.owner.equals(user) && t.status.equals("active")) list.put(json(t, true));
        call.ok(new JSONObject().put("topics", list));
    }

    /** POST /topics {user_id, request_id, name}; PATCH|DELETE /topics/{id} {…, expected_revision[, name]}. */
    private void edit(Call call) throws Exception {
        JSONObject body = call.json();
        String user = Caller.user(call, body.optString("user_id"), body);
        if (user == null) return;
        String requestId = body.optString("request_id");
        JSONObject done = edits.get(user + "|" + requestId);
        if (done != null) {
            call.ok(done);
            return;
        }
        String id = call.rest();
        boolean create = call.method().equals("POST") && id.isEmpty();
        Topic t = topics.get(id);
        if (!create && t == null) {
            call.fail(404, "topic_not_found");
            return;
        }
        if (!create && !t.owner.equals(user)) {
            call.fail(403, "topic_not_owner");
            return;
        }
        if (!create && (!t.status.equals("active") || body.optLong("expected_revision", -1) != t.revision)) {
            call.fail(409, "topic_revision_conflict");
            return;
        }
        if (call.method().equals("DELETE")) {
            t.status = "deleted";
        } else {
            String name = Normalizer.normalize(body.optString("name"), Normalizer.Form.NFKC).trim();
            int length = name.codePointCount(0, name.length());
            if (length < 2 || length > 20 || name.codePoints().anyMatch(Character::isISOControl)) {
                call.fail(400, "topic_name_invalid");
                return;
            }
            for (Topic other : topics.values()) {
                if (other != t && other.owner.equals(user) && other.status.equals("active") && other.name.equals(name)) {
                    call.fail(409, "topic_name_taken");
                    return;
                }
            }
            if (create) {
                t = new Topic("topic_" + StandInServer.randomToken(8), user, name);
                topics.put(t.id, t);
                t.revision = 0;
            }
            t.name = name;
        }
        t.revision++;
        JSONObject receipt = new JSONObject().put("topic", json(t, true)).put("request_id", requestId);
        edits.put(user + "|" + requestId, receipt);
        call.ok(receipt);
    }

    /** GET|POST /v1/gallery/pet/{pet}/topics for the pet's creator (user already checked). */
    void petTopics(Call call, String user, String petId, String creator) throws Exception {
        if (call.method().equals("GET")) {
            call.ok(selection(petId).put("package_id", petId));
            return;
        }
        JSONObject body = call.json();
        if (creator != null && !creator.equals(user)) {
            call.fail(403, "not_creator");
            return;
        }
        if (!body.has("topic_ids") || !commit(petId, body.getJSONArray("topic_ids"), body.optLong("expected_topic_revision", -1))) {
            call.fail(409, "topic_selection_conflict");
            return;
        }
        call.ok(selection(petId).put("package_id", petId).put("request_id", body.optString("request_id")));
    }
}
