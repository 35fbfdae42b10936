// Stand-in for the account pet deletion of https://pets.example (sync/PetDeletionTombstoneWorker,
// POST /v1/account/pet/delete {user_id, user_phone, package_id}; the client sends no token): removes
// what the user holds of the pet (account resources and ready record, playback, shared package)
// and writes a tombstone, after which a resource upload for that user and pet gets 410 pet_deleted.
// Published gallery snapshots stay until withdrawn.
package standin;

import org.json.JSONObject;

public final class PetDeleteEndpoints implements StandInServer.Group {
    @Override
    public void register(StandInServer server) {
        server.route("pets.example", "/v1/account/pet/delete", Caller.locked(this::delete));
    }

    private void delete(Call call) throws Exception {
        JSONObject body = call.json();
        String user = body.optString("user_id").trim();
        String packageId = body.optString("package_id").trim();
        if (user.isEmpty() || !Caller.serverId(packageId)) {
            call.fail(400, "invalid_delete_request");
            return;
        }
        StandInServer server = StandInServer.current();
        // AccountResourceEndpoints keeps the tombstone.
        int deleted = server.group(AccountResourceEndpoints.class).delete(user, packageId);
        if (server.group(PlaybackEndpoints.class).delete(user, packageId)) deleted++;
        if (server.group(ShareSyncEndpoints.class).delete(user, packageId)) deleted++;
        call.ok(new JSONObject().put("deleted", deleted).put("tombstone_written", true));
    }
}
