// Stand-in for the creator overview of https://service.example (ui/CreatorCenterActivity,
// GET /v1/creator/overview?user_id&bmob_session_token plus the app-session header): computed from
// the other groups' state. created = pets the user holds as creator (gallery entries, shared
// packages, account resources); public = the user's public gallery pets; per public pet, likes,
// organic interaction events by other users and the number of those other users (added by others).
package standin;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CreatorEndpoints implements StandInServer.Group {
    @Override
    public void register(StandInServer server) {
        server.route(GalleryEndpoints.SERVICE, "/v1/creator/overview", Caller.locked(this::overview));
    }

    private void overview(Call call) throws Exception {
        String user = Caller.user(call, call.query("user_id"), null);
        if (user == null) return;
        StandInServer server = StandInServer.current();
        GalleryEndpoints gallery = server.group(GalleryEndpoints.class);
        FeedbackEndpoints feedback = server.group(FeedbackEndpoints.class);
        JSONArray pets = new JSONArray();
        int likes = 0;
        int interactions = 0;
        int added = 0;
        for (JSONObject item : gallery.publicItems(user)) {
            String petId = item.getString("package_id");
            Set<String> others = new HashSet<>();
            int events = 0;
            for (JSONObject e : feedback.interactions(petId, user)) {
                others.add(e.getString("user_id"));
                events++;
            }
            int petLikes = feedback.likeCount(petId);
            likes += petLikes;
            interactions += events;
            added += others.size();
            pets.put(new JSONObject().put("pet", item).put("metrics", new JSONObject()
                    .put("added_by_others_count", others.size()).put("interaction_count", events).put("like_count", petLikes)));
        }
        call.ok(new JSONObject().put("totals", new JSONObject()
                .put("created_pet_count", gallery.createdBy(user).size())
                .put("public_pet_count", pets.length()).put("added_by_others_count", added)
                .put("interaction_count", interactions).put("like_count", likes)).put("pets", pets));
    }
}
