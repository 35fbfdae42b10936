// Stand-in for the shared-package sync server https://sync-service.example (sync/SharedPetSyncWorker,
// GalleryRepository.submitPackageNow, MainActivity's share card): each package id holds the files of
// the pet package its creator last uploaded (its share id is the package id; GalleryEndpoints serves
// it to its share link), whole (/v1/pet/share, a zip) or incrementally (/diff names the paths whose
// size or SHA-256 the server lacks, /patch sends those and the manifests). The form carries the Bmob
// session token (and the app token when stored); refusals are bmob_token_required / bmob_token_invalid
// / user_id_token_mismatch, and 403 not_creator for another user's package.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShareSyncEndpoints implements StandInServer.Group {
    public static final String HOST = "sync-service.example";
    private static final String[][] MANIFEST_FIELDS = {{"co_create_manifest", "co_create_manifest.json"},
            {"share_manifest", "share_manifest.json"}, {"pet_json", "pet.json"}};

    /** One shared package; zip is rebuilt from files on every change. */
    public static final class Shared {
        public final String packageId;
        public final String owner;
        public String petName;
        public String phone;
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public byte[] zip;
        public String sha256;
        public long updatedAt;

        Shared(String packageId, String owner) {
            this.packageId = packageId;
            this.owner = owner;
        }
    }

    private final Map<String, Shared> packages = new HashMap<>();
    /** The last /diff manifest per user|package: the file list a /patch completes. */
    private final Map<String, JSONArray> diffs = new HashMap<>();

    @Override
    public void register(StandInServer server) {
        server.route(HOST, "/v1/pet/share", Caller.locked(this::share));
        server.route(HOST, "/v1/pet/share/diff", Caller.locked(this::diff));
        server.route(HOST, "/v1/pet/share/patch", Caller.locked(this::patch));
    }

    public Shared get(String packageId) {
        return packages.get(packageId);
    }

    public java.util.List<String> petsOf(String userId) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (Shared s : packages.values()) if (s.owner.equals(userId)) ids.add(s.packageId);
        return ids;
    }

    /** Removes the user's shared package (pet deletion); true when one was removed. */
    public boolean delete(String userId, String packageId) {
        Shared s = packages.get(packageId);
        if (s == null || !s.owner.equals(userId)) return false;
        packages.remove(packageId);
        return true;
    }

    /** The checked caller and package, or null after replying. */
    private Shared target(Call call, String userId) throws Exception {
        String packageId = call.field("package_id");
        if (!Caller.serverId(packageId)) {
            call.fail(400, "invalid_package_id");
            return null;
        }
        if (Caller.user(call, userId, null) == null) return null;
        String owner = StandInServer.current().group(GalleryEndpoints.class).ownerOf(packageId);
        if (owner != null && !owner.equals(userId)) {
            call.fail(403, "not_creator");
            return null;
        }
        Shared s = packages.get(packageId);
        return s != null ? s : new Shared(packageId, userId);
    }

    private void store(Call call, Shared s, Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        s.files.clear();
        s.files.putAll(files);
        s.zip = out.toByteArray();
        s.sha256 = Caller.sha256(s.zip);
        String name = call.field("pet_name");
        if (name != null && !name.trim().isEmpty()) s.petName = name.trim();
        if (s.petName == null) s.petName = "";
        s.phone = call.field("user_phone");
        s.updatedAt = System.currentTimeMillis();
        packages.put(s.packageId, s);
        call.envelope(200, 200, "ok", new JSONObject().put("package_id", s.packageId).put("share_id", s.packageId)
                .put("sha256", s.sha256));
    }

    /** Multipart package (zip), user_id, user_phone, bmob_session_token, source, pet_name, package_id, as_meme. */
    private void share(Call call) throws Exception {
        String userId = call.field("user_id");
        Shared s = target(call, userId);
        if (s == null) return;
        Call.Part part = call.file("package");
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(part == null ? new byte[0] : part.data))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.isDirectory()) files.put(e.getName().replace('\\', '/'), in.readAllBytes());
            }
        }
        if (files.isEmpty()) {
            call.fail(400, "invalid_share_package");
            return;
        }
        store(call, s, files);
    }

    /** Multipart package_id, user_id, bmob_session_token, manifest {package_id, files:[{path, size, sha256}]}. */
    private void diff(Call call) throws Exception {
        String userId = call.field("user_id");
        Shared s = target(call, userId);
        if (s == null) return;
        JSONArray listed = new JSONObject(String.valueOf(call.field("manifest"))).getJSONArray("files");
        JSONArray missing = new JSONArray();
        for (int i = 0; i < listed.length(); i++) {
            JSONObject f = listed.getJSONObject(i);
            byte[] have = s.files.get(f.getString("path"));
            if (have == null || have.length != f.getLong("size") || !Caller.sha256(have).equals(f.getString("sha256"))) {
                missing.put(f.getString("path"));
            }
        }
        diffs.put(userId + "|" + s.packageId, listed);
        call.ok(new JSONObject().put("missing", missing));
    }

    /**
     * The new package is the file list of this user's last diff: each path from a "files" part or,
     * when not sent, from the stored package, checked against the listed size and SHA-256; plus
     * the manifests sent as text fields.
     */
    private void patch(Call call) throws Exception {
        String userId = call.field("user_id");
        Shared s = target(call, userId);
        if (s == null) return;
        JSONArray listed = diffs.get(userId + "|" + s.packageId);
        if (listed == null) {
            call.fail(409, "share_diff_required");
            return;
        }
        Map<String, byte[]> sent = new HashMap<>();
        for (Call.Part p : call.files("files")) sent.put(p.filename, p.data);
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (int i = 0; i < listed.length(); i++) {
            JSONObject f = listed.getJSONObject(i);
            String path = f.getString("path");
            byte[] data = sent.containsKey(path) ? sent.get(path) : s.files.get(path);
            if (data == null || data.length != f.getLong("size") || !Caller.sha256(data).equals(f.getString("sha256"))) {
                call.fail(409, "share_patch_incomplete");
                return;
            }
            files.put(path, data);
        }
        for (String[] m : MANIFEST_FIELDS) {
            String text = call.field(m[0]);
            if (text != null) files.put(m[1], text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        if (files.isEmpty()) {
            call.fail(400, "invalid_share_package");
            return;
        }
        diffs.remove(userId + "|" + s.packageId);
        store(call, s, files);
    }
}
