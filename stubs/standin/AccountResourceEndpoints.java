// Stand-in for the account resource server https://api.service.example (data/AccountReadyResources,
// AccountResourceClient, sync/PetCloudBackupWorker): the capabilities it serves; each account pet's
// resource package as compare-and-set revisions (PUT names the expected revision, else 409
// resource_version_conflict; the package's SHA-256 must equal resource_hash; a request id
// answers the same receipt again); the package bytes per revision; the ready-pets catalog with
// each pet's originals authority, recorded by the generation endpoints through recordReady; and the
// original files the authority names by url (originals/{sha256}), served from what the generation
// kept (keepOriginal) or from the resource_originals/ entries of the pet's uploaded packages.
// Callers send X-AMI-USER-ID with the app-session token or the Bmob session token.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountResourceEndpoints implements StandInServer.Group {
    public static final String HOST = "api.service.example";

    private static final class Pet {
        final String owner;
        long revision;
        String hash = "";
        final Map<Long, byte[]> packages = new HashMap<>();
        final Map<String, JSONObject> receipts = new HashMap<>();
        /** sha256 -> bytes of the pet's original files. */
        final Map<String, byte[]> originals = new HashMap<>();

        Pet(String owner) {
            this.owner = owner;
        }
    }

    /** Fixed for this server's life: the catalog's identity registry epoch. */
    private final String epoch = "epoch_" + StandInServer.randomToken(8);
    private final Map<String, Pet> pets = new HashMap<>();
    /** user id -> pet id -> authority payload, in recording order. */
    private final Map<String, Map<String, JSONObject>> ready = new HashMap<>();
    private final Set<String> tombstones = new HashSet<>();

    @Override
    public void register(StandInServer server) {
        server.route(HOST, "/v1/account/resource-capabilities", Caller.locked(this::capabilities));
        server.route(HOST, "/v1/account/ready-pets", Caller.locked(this::readyPets));
        server.route(HOST, "/v1/account/pets/", Caller.locked(this::pet));
    }

    /**
     * Records a generated pet's originals authority {artifact_originals, entity_ids,
     * projection_hash, semantics_hash, artifact_semantics} for its owner's ready catalog.
     */
    public void recordReady(String userId, String petId, JSONObject authority) throws Exception {
        synchronized (Caller.LOCK) {
            JSONObject copy = new JSONObject(authority.toString());
            // A file descriptor without a url is served by this server's originals route.
            JSONArray entities = copy.getJSONObject("artifact_originals").getJSONArray("entities");
            for (int i = 0; i < entities.length(); i++) {
                JSONObject groups = entities.getJSONObject(i).getJSONObject("files");
                for (java.util.Iterator<String> g = groups.keys(); g.hasNext(); ) {
                    JSONArray files = groups.getJSONArray(g.next());
                    for (int f = 0; f < files.length(); f++) {
                        JSONObject file = files.getJSONObject(f);
                        if (!file.has("url")) file.put("url", "https://" + HOST + "/v1/account/pets/" + petId
                                + "/resources/originals/" + file.getString("byte_sha256"));
                    }
                }
            }
            ready.computeIfAbsent(userId, k -> new java.util.LinkedHashMap<>()).put(petId, copy);
        }
    }

    /** Takes a pet out of its owner's ready catalog (its generation was cancelled or discarded). */
    public void dropReady(String userId, String petId) {
        synchronized (Caller.LOCK) {
            Map<String, JSONObject> mine = ready.get(userId);
            if (mine != null) mine.remove(petId);
        }
    }

    /** Keeps an original file of a generated pet, served by url to its owner. */
    public void keepOriginal(String userId, String petId, byte[] data) throws Exception {
        synchronized (Caller.LOCK) {
            Pet p = pets.get(petId);
            if (p == null) pets.put(petId, p = new Pet(userId));
            p.originals.put(Caller.sha256(data), data);
        }
    }

    /** An original file of the pet by its sha256, or null. */
    public byte[] original(String petId, String sha256) {
        synchronized (Caller.LOCK) {
            Pet p = pets.get(petId);
            return p == null ? null : p.originals.get(sha256);
        }
    }

    /** The account that holds resources or a ready record for the pet, or null. */
    public String ownerOf(String petId) {
        Pet p = pets.get(petId);
        if (p != null) return p.owner;
        for (Map.Entry<String, Map<String, JSONObject>> e : ready.entrySet()) if (e.getValue().containsKey(petId)) return e.getKey();
        return null;
    }

    /** The pet's accepted resource revision (0 when none). */
    public long revision(String petId) {
        synchronized (Caller.LOCK) {
            Pet p = pets.get(petId);
            return p == null ? 0 : p.revision;
        }
    }

    /** The pets with resources or a ready record of userId. */
    public Set<String> petsOf(String userId) {
        Set<String> ids = new HashSet<>(ready.getOrDefault(userId, new HashMap<>()).keySet());
        for (Map.Entry<String, Pet> e : pets.entrySet()) if (e.getValue().owner.equals(userId)) ids.add(e.getKey());
        return ids;
    }

    /** Pet deletion: drops the user's resources and ready record and keeps a tombstone. */
    public int delete(String userId, String petId) {
        tombstones.add(userId + "|" + petId);
        int deleted = 0;
        Pet p = pets.get(petId);
        if (p != null && p.owner.equals(userId)) {
            pets.remove(petId);
            deleted++;
        }
        Map<String, JSONObject> mine = ready.get(userId);
        if (mine != null && mine.remove(petId) != null) deleted++;
        return deleted;
    }

    private void capabilities(Call call) throws Exception {
        if (Caller.user(call, null, null) == null) return;
        call.ok(new JSONObject().put("artifact_originals_schema_version", 1)
                .put("generation_delivery_schema_version", 1)
                .put("ready_artifacts_schema_version", 1)
                .put("artifact_semantics_schema_version", 1)
                .put("private_asset_semantics_schema_version", 1)
                .put("custom_image_delivery_schema_version", 1)
                .put("custom_image_supported_body_types", new JSONArray().put("full").put("half").put("bust"))
                .put("publication_schema_version", 2)
                .put("publication_idle_selection_schema_version", 1)
                .put("identity_registry_epoch", epoch));
    }

    /** limit 1..100, cursor = offset of the next item ("" when done). */
    private void readyPets(Call call) throws Exception {
        String user = Caller.user(call, null, null);
        if (user == null) return;
        int limit;
        int offset;
        try {
            limit = Integer.parseInt(call.query("limit"));
            offset = call.query("cursor") == null ? 0 : Integer.parseInt(call.query("cursor"));
        } catch (NumberFormatException e) {
            call.fail(400, "invalid_page_query");
            return;
        }
        if (limit < 1 || limit > 100 || offset < 0) {
            call.fail(400, "invalid_page_query");
            return;
        }
        List<Map.Entry<String, JSONObject>> all = new ArrayList<>(ready.getOrDefault(user, new HashMap<>()).entrySet());
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            String petId = all.get(i).getKey();
            items.put(new JSONObject().put("pet_id", petId).put("restorable", true)
                    .put("entity_ids", all.get(i).getValue().getJSONObject("entity_ids"))
                    .put("authority_path", "/v1/account/pets/" + petId + "/resources/authority"));
        }
        int next = offset + items.length();
        call.ok(new JSONObject().put("schema_version", 1).put("identity_registry_epoch", epoch)
                .put("items", items).put("next_cursor", next < all.size() ? String.valueOf(next) : ""));
    }

    private JSONObject metadata(String petId, Pet p) throws Exception {
        long revision = p == null ? 0 : p.revision;
        return new JSONObject().put("pet_id", petId).put("resource_cas_schema_version", 1)
                .put("content_authority", "server").put("resource_revision", revision)
                .put("resource_hash", revision == 0 ? "" : p.hash)
                .put("package_url", revision == 0 ? "" : "/v1/account/pets/" + petId + "/resources/package?version=" + revision);
    }

    /** {id}/resources (GET metadata, PUT upload), {id}/resources/package?version=N, {id}/resources/authority. */
    private void pet(Call call) throws Exception {
        String[] path = call.rest().split("/");
        String user = Caller.user(call, null, null);
        if (user == null) return;
        String petId = path[0];
        if (path.length < 2 || !path[1].equals("resources") || !Caller.serverId(petId)) {
            call.fail(404, "not_found");
            return;
        }
        Pet p = pets.get(petId);
        String owner = ownerOf(petId);
        if (owner != null && !owner.equals(user)) {
            call.fail(403, "not_owner");
            return;
        }
        String sub = path.length > 2 ? path[2] : "";
        if (sub.equals("authority")) {
            JSONObject authority = ready.getOrDefault(user, new HashMap<>()).get(petId);
            if (authority == null) call.fail(404, "pet_not_ready");
            else call.ok(authority);
        } else if (sub.equals("originals") && path.length == 4) {
            byte[] data = p == null ? null : p.originals.get(path[3]);
            if (data == null) call.fail(404, "original_not_found");
            else call.bytes(200, "application/octet-stream", data);
        } else if (sub.equals("package")) {
            byte[] data = p == null ? null : p.packages.get(Long.parseLong(String.valueOf(call.query("version")).replaceAll("\\D", "0")));
            if (data == null) call.fail(404, "resource_version_not_found");
            else call.bytes(200, "application/octet-stream", data);
        } else if (!sub.isEmpty()) {
            call.fail(404, "not_found");
        } else if (call.method().equals("PUT")) {
            upload(call, user, petId, p);
        } else {
            call.ok(metadata(petId, p));
        }
    }

    /** Multipart package (pet.ami), expected_version, request_id, resource_hash. */
    private void upload(Call call, String user, String petId, Pet p) throws Exception {
        if (tombstones.contains(user + "|" + petId)) {
            call.fail(410, "pet_deleted");
            return;
        }
        Call.Part part = call.file("package");
        String requestId = String.valueOf(call.field("request_id"));
        String hash = String.valueOf(call.field("resource_hash"));
        if (p != null && p.receipts.containsKey(requestId)) {
            JSONObject receipt = p.receipts.get(requestId);
            if (receipt.getString("resource_hash").equals(hash)) call.ok(receipt);
            else call.fail(409, "resource_request_conflict");
            return;
        }
        if (part == null || !Caller.sha256(part.data).equals(hash)) {
            call.fail(400, "resource_hash_mismatch");
            return;
        }
        long expected;
        try {
            expected = Long.parseLong(String.valueOf(call.field("expected_version")));
        } catch (NumberFormatException e) {
            call.fail(400, "invalid_expected_version");
            return;
        }
        if (expected != (p == null ? 0 : p.revision)) {
            call.fail(409, "resource_version_conflict");
            return;
        }
        if (p == null) pets.put(petId, p = new Pet(user));
        p.revision = expected + 1;
        p.hash = hash;
        p.packages.put(p.revision, part.data);
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(part.data))) {
            for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.getName().startsWith("resource_originals/")) continue;
                byte[] data = zip.readAllBytes();
                p.originals.put(Caller.sha256(data), data);
            }
        }
        JSONObject receipt = metadata(petId, p).put("request_id", requestId);
        p.receipts.put(requestId, receipt);
        call.ok(receipt);
    }
}
