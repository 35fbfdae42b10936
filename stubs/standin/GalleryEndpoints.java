// Stand-in for the public gallery servers (data/GalleryRepository, PublicationItemUpdateCoordinator,
// ui/GalleryPublicCatalogClient, SharedPetSyncWorker's id lookup): gallery.example (list, public
// metadata, legacy catalog, packages and media), display.example (display metadata), pet-gallery.example
// (management status, whole-pet publish of the creator's shared package, creator name) and
// service.example (publication snapshots with revisions, request ids and topic intent, snapshot
// cover, display title and public cover, withdraw, cover wait). Only what creators published is
// listed: a whole-pet publish shows the current shared package (a legacy item: a display-preview
// card when the package has a co-create manifest, else its legacy catalog, the preview declined to
// reads that negotiate one; see LegacyMedia), a snapshot shows its publication with media served
// from the uploaded archive, its package the creator's shared package with the archive over it. A
// shared package never published is read on gallery.example by its share link (unlisted).
// Management calls check the caller's tokens (Caller) and that the caller is the pet's creator.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GalleryEndpoints implements StandInServer.Group {
    public static final String GALLERY = "gallery.example";
    public static final String DISPLAY = "display.example";
    public static final String MANAGE = "pet-gallery.example";
    public static final String SERVICE = "service.example";
    private static final String PET = "/v1/gallery/pet/";
    private static final String[] CREATION_KEYS = {"aigc", "creation_style", "creation_duration_seconds", "creation_prompt_tweak"};

    private static final class Entry {
        final String packageId;
        final String creator;
        String petName = "";
        String displayTitle = "";
        String creatorName = "";
        boolean isPublic;
        boolean legacy;
        /** Read by its share link only (linked): it hands out its package. */
        boolean link;
        long revision;
        final Map<Long, JSONObject> manifests = new HashMap<>();
        final Map<Long, Map<String, byte[]>> archives = new HashMap<>();
        final Map<String, String[]> requests = new HashMap<>();
        final JSONObject creation = new JSONObject();
        String coverAssetId = "";
        long coverRevision;
        long coverBinding;
        byte[] coverPng;
        long updatedAt = System.currentTimeMillis();

        Entry(String packageId, String creator) {
            this.packageId = packageId;
            this.creator = creator;
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    @Override
    public void register(StandInServer server) {
        for (String host : new String[]{GALLERY, DISPLAY, MANAGE, SERVICE, ShareSyncEndpoints.HOST}) {
            server.route(host, PET, Caller.locked(this::pet));
        }
        server.route(GALLERY, "/v1/gallery/pets", Caller.locked(this::list));
        server.route(MANAGE, "/v1/gallery/publish", Caller.locked(this::publish));
        server.route(SERVICE, "/v1/gallery/cover/", Caller.locked(this::cover));
    }

    private static ShareSyncEndpoints share() {
        return StandInServer.current().group(ShareSyncEndpoints.class);
    }

    private static TopicEndpoints topics() {
        return StandInServer.current().group(TopicEndpoints.class);
    }

    /** The pet's creator: its gallery entry's, else the owner of its shared package or account resources. */
    public String ownerOf(String petId) {
        Entry e = entries.get(petId);
        if (e != null) return e.creator;
        ShareSyncEndpoints.Shared s = share().get(petId);
        if (s != null) return s.owner;
        return StandInServer.current().group(AccountResourceEndpoints.class).ownerOf(petId);
    }

    /** Every pet whose creator is userId. */
    public java.util.Set<String> createdBy(String userId) {
        java.util.Set<String> ids = new java.util.HashSet<>(share().petsOf(userId));
        ids.addAll(StandInServer.current().group(AccountResourceEndpoints.class).petsOf(userId));
        for (Entry e : entries.values()) if (e.creator.equals(userId)) ids.add(e.packageId);
        return ids;
    }

    public boolean isPublic(String petId) {
        Entry e = entries.get(petId);
        return e != null && visible(e);
    }

    /** Public gallery items created by userId, newest first. */
    public List<JSONObject> publicItems(String userId) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (Entry e : sorted()) if (e.creator.equals(userId) && visible(e)) items.add(item(e));
        return items;
    }

    private boolean visible(Entry e) {
        return e.isPublic && (e.revision > 0 || e.legacy && share().get(e.packageId) != null);
    }

    private List<Entry> sorted() {
        List<Entry> list = new ArrayList<>(entries.values());
        list.sort((a, b) -> Long.compare(b.updatedAt, a.updatedAt));
        return list;
    }

    private Entry find(String id) {
        if (id.startsWith("gallery_")) id = id.substring("gallery_".length());
        return entries.get(id);
    }

    /** Every media path a publication manifest names, in order. */
    private static List<String> mediaPaths(JSONObject manifest) {
        List<String> paths = new ArrayList<>();
        JSONArray appearances = manifest.optJSONArray("appearances");
        for (int a = 0; appearances != null && a < appearances.length(); a++) {
            JSONObject ap = appearances.optJSONObject(a);
            if (ap == null) continue;
            paths.add(ap.optString("image"));
            JSONObject idle = ap.optJSONObject("idle");
            if (idle != null) addAll(paths, idle.optJSONArray("frames"));
            JSONArray actions = ap.optJSONArray("actions");
            for (int i = 0; actions != null && i < actions.length(); i++) addAll(paths, actions.optJSONObject(i).optJSONArray("frames"));
            JSONArray expressions = ap.optJSONArray("expressions");
            for (int i = 0; expressions != null && i < expressions.length(); i++) paths.add(expressions.optJSONObject(i).optString("file"));
        }
        JSONObject cover = manifest.optJSONObject("cover");
        if (cover != null) paths.add(cover.optString("file"));
        return paths;
    }

    private static void addAll(List<String> paths, JSONArray values) {
        for (int i = 0; values != null && i < values.length(); i++) paths.add(values.optString(i));
    }

    /** A copy of the manifest with each media path as its public URL at revision. */
    private static JSONObject publicManifest(JSONObject manifest, String share, long revision) throws Exception {
        JSONObject copy = new JSONObject(manifest.toString());
        String prefix = PET + share + "/file/";
        String query = "?revision=" + revision;
        JSONArray appearances = copy.getJSONArray("appearances");
        for (int a = 0; a < appearances.length(); a++) {
            JSONObject ap = appearances.getJSONObject(a);
            ap.put("image", prefix + ap.getString("image") + query);
            JSONObject idle = ap.optJSONObject("idle");
            if (idle != null) rewrite(idle.getJSONArray("frames"), prefix, query);
            JSONArray actions = ap.getJSONArray("actions");
            for (int i = 0; i < actions.length(); i++) rewrite(actions.getJSONObject(i).getJSONArray("frames"), prefix, query);
            JSONArray expressions = ap.getJSONArray("expressions");
            for (int i = 0; i < expressions.length(); i++) {
                JSONObject ex = expressions.getJSONObject(i);
                ex.put("file", prefix + ex.getString("file") + query);
            }
        }
        JSONObject cover = copy.optJSONObject("cover");
        if (cover != null) cover.put("file", prefix + cover.getString("file") + query);
        return copy;
    }

    private static void rewrite(JSONArray frames, String prefix, String query) throws Exception {
        for (int i = 0; i < frames.length(); i++) frames.put(i, prefix + frames.getString(i) + query);
    }

    private static JSONObject coManifest(ShareSyncEndpoints.Shared s) {
        byte[] data = s.files.get("co_create_manifest.json");
        try {
            return new JSONObject(new String(data, java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static boolean image(String path) {
        return path.toLowerCase(java.util.Locale.ROOT).matches(".*\\.(png|webp|jpg|jpeg|gif)");
    }

    /** The shared package's preview: its first image asset's file, else its first image. */
    private static byte[] legacyPreview(ShareSyncEndpoints.Shared s) {
        JSONArray images = coManifest(s).optJSONArray("image_assets");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject o = images.optJSONObject(i);
            for (String key : new String[]{"file", "display", "image"}) {
                String path = o == null ? "" : o.optString(key).replace('\\', '/');
                if (image(path) && s.files.containsKey(path)) return s.files.get(path);
            }
        }
        for (Map.Entry<String, byte[]> f : s.files.entrySet()) if (image(f.getKey())) return f.getValue();
        return null;
    }

    private JSONObject item(Entry e) throws Exception {
        return item(e, false);
    }

    /**
     * The gallery item of an entry, all URLs relative to the host that serves it. A legacy item
     * is a display-preview card when its package is in that preview's scope; otherwise a read
     * that negotiated display previews (display_preview=1) is told the preview is declined.
     */
    private JSONObject item(Entry e, boolean negotiated) throws Exception {
        String share = e.packageId;
        JSONObject o = new JSONObject().put("gallery_id", "gallery_" + share).put("share_id", share)
                .put("package_id", share).put("pet_name", e.petName).put("display_title", e.displayTitle)
                .put("creator_user_id", e.creator).put("creator_name", e.creatorName)
                .put("creator_avatar_url", StandInServer.current().group(ProfileEndpoints.class).avatarUrl(e.creator))
                .put("status", visible(e) ? "public" : "private").put("operation_status", "")
                .put("like_count", StandInServer.current().group(FeedbackEndpoints.class).likeCount(share))
                .put("updated_at", e.updatedAt);
        for (Iterator<String> keys = e.creation.keys(); keys.hasNext(); ) {
            String key = keys.next();
            o.put(key, e.creation.get(key));
        }
        if (!e.coverAssetId.isEmpty()) o.put("cover_asset_id", e.coverAssetId);
        if (e.coverPng != null) {
            String url = PET + share + "/public-cover?cover_revision=" + e.coverRevision;
            JSONObject cover = new JSONObject().put("scope", "independent_public_cover_slot")
                    .put("cover_revision", e.coverRevision).put("preview_url", url).put("thumbnail_webp", url + "&thumbnail=1");
            if (e.coverBinding > 0) cover.put("binding_publication_revision", e.coverBinding);
            o.put("public_cover", cover);
        }
        if (e.revision > 0) {
            JSONObject manifest = e.manifests.get(e.revision);
            JSONObject publication = publicManifest(manifest, share, e.revision);
            JSONObject signature = manifest.getJSONObject("signature");
            JSONArray appearances = publication.getJSONArray("appearances");
            o.put("publication_revision", e.revision).put("publication", publication)
                    .put("signature", new JSONObject(signature.toString()))
                    .put("package_url", PET + share + "/package?revision=" + e.revision)
                    .put("content_hash", Caller.sha256(zip(e.archives.get(e.revision))))
                    .put("preview_url", PET + share + "/preview?revision=" + e.revision)
                    .put("thumbnail_webp", PET + share + "/cover_thumb?revision=" + e.revision);
            if (publication.optJSONObject("cover") != null) o.put("cover", publication.getJSONObject("cover"));
            // Contents: appearances are the images, their actions and expressions counted over all.
            int actions = 0;
            int expressions = 0;
            for (int i = 0; i < appearances.length(); i++) {
                actions += appearances.getJSONObject(i).getJSONArray("actions").length();
                expressions += appearances.getJSONObject(i).getJSONArray("expressions").length();
            }
            JSONObject availability = new JSONObject();
            int[] counts = {appearances.length(), actions, expressions};
            String[] names = {"images", "actions", "expressions"};
            for (int i = 0; i < 3; i++) {
                o.put(names[i].replaceAll("s$", "") + "_count", counts[i]);
                availability.put(names[i], new JSONObject().put("status", "complete").put("count", counts[i])
                        .put("display_count", counts[i]).put("verified_count", counts[i]));
            }
            return o.put("availability_schema_version", 1).put("availability", availability);
        }
        ShareSyncEndpoints.Shared s = share().get(share);
        if (s == null) return o;
        o.put("preview_url", PET + share + "/preview?v=" + s.updatedAt)
                .put("thumbnail_webp", PET + share + "/cover_thumb?v=" + s.updatedAt);
        LegacyMedia media = new LegacyMedia(share, s);
        if (media.displayable() && !e.link) return media.card(o);
        o.put("package_url", PET + share + "/package?content_hash=" + s.sha256);
        return !negotiated ? o : o.put("display_preview_declined", new JSONObject().put("schema", 1)
                .put("capability", "declined").put("reason", "outside_scope"));
    }

    /** A zip of files (path -> bytes), in their order. */
    public static byte[] zip(Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** GET /v1/gallery/pets?offset&limit[&topic_id][&include_mine=1 with the caller's tokens]. */
    private void list(Call call) throws Exception {
        int offset;
        int limit;
        try {
            offset = Integer.parseInt(String.valueOf(call.query("offset")));
            limit = Integer.parseInt(String.valueOf(call.query("limit")));
        } catch (NumberFormatException bad) {
            call.fail(400, "invalid_page");
            return;
        }
        if (offset < 0 || limit < 1 || limit > 50) {
            call.fail(400, "invalid_page");
            return;
        }
        if ("1".equals(call.query("include_mine")) && Caller.user(call, null, null) == null) return;
        String topic = call.query("topic_id");
        List<Entry> shown = new ArrayList<>();
        for (Entry e : sorted()) {
            if (visible(e) && (topic == null || topics().selects(e.packageId, topic))) shown.add(e);
        }
        JSONArray pets = new JSONArray();
        boolean negotiated = "1".equals(call.query("display_preview"));
        for (int i = offset; i < Math.min(shown.size(), offset + limit); i++) pets.put(item(shown.get(i), negotiated));
        int next = offset + pets.length();
        call.ok(new JSONObject().put("pets", pets).put("has_more", next < shown.size()).put("next_offset", next));
    }

    /** POST form user_id, tokens, package_id, pet_name, creator_name, metadata: publishes the shared package. */
    private void publish(Call call) throws Exception {
        String user = Caller.user(call, call.field("user_id"), null);
        if (user == null) return;
        String packageId = String.valueOf(call.field("package_id"));
        ShareSyncEndpoints.Shared s = share().get(packageId);
        String owner = ownerOf(packageId);
        if (owner != null && !owner.equals(user)) {
            call.fail(403, "not_creator");
            return;
        }
        if (s == null) {
            call.fail(404, "shared_package_missing");
            return;
        }
        Entry e = entries.computeIfAbsent(packageId, k -> new Entry(k, user));
        String name = String.valueOf(call.field("pet_name")).trim();
        e.petName = name.isEmpty() ? s.petName : name;
        if (e.displayTitle.isEmpty()) e.displayTitle = e.petName;
        e.creatorName = String.valueOf(call.field("creator_name")).trim();
        JSONObject metadata = new JSONObject(call.field("metadata") == null ? "{}" : call.field("metadata"));
        for (String key : CREATION_KEYS) if (metadata.has(key)) e.creation.put(key, metadata.get(key));
        e.legacy = true;
        e.isPublic = true;
        e.updatedAt = System.currentTimeMillis();
        call.ok(new JSONObject().put("status", "public"));
    }

    /** GET /v1/gallery/cover/{coverAssetId}: the public item whose public cover it is. */
    private void cover(Call call) throws Exception {
        for (Entry e : entries.values()) {
            if (visible(e) && e.coverAssetId.equals(call.rest())) {
                call.ok(item(e));
                return;
            }
        }
        call.fail(404, "cover_pending");
    }

    /** /v1/gallery/pet/{id}/{sub}: see the class comment. */
    private void pet(Call call) throws Exception {
        String rest = call.rest();
        int slash = rest.indexOf('/');
        String id = slash < 0 ? rest : rest.substring(0, slash);
        String sub = slash < 0 ? "" : rest.substring(slash + 1);
        String host = String.valueOf(call.header("Host")).replaceFirst(":\\d+$", "");
        Entry e = find(id);
        if (!Caller.serverId(id)) {
            call.fail(404, "not_found");
        } else if (sub.equals("metadata")) {
            if (e == null && host.equals(GALLERY)) e = linked(id);
            if (e == null || !host.equals(SERVICE) && !visible(e)) call.fail(404, "public_pet_unavailable");
            else call.ok(item(e, "1".equals(call.query("display_preview"))));
        } else if (sub.equals("status") || sub.equals("creator") || sub.startsWith("publication")
                || sub.equals("display") || sub.equals("withdraw") || sub.equals("topics")) {
            manage(call, id, sub, e);
        } else {
            if (e == null && host.equals(GALLERY)) e = linked(id);
            if (e == null || !visible(e)) call.fail(404, "public_pet_unavailable");
            else resource(call, e, sub);
        }
    }

    /**
     * A shared package that was never published is public to its share link (the share id is the
     * package id, ShareLinks.shareUrl): read on gallery.example as a legacy item that hands out its
     * package, never listed.
     */
    private Entry linked(String id) {
        if (id.startsWith("gallery_")) id = id.substring("gallery_".length());
        ShareSyncEndpoints.Shared s = share().get(id);
        if (s == null) return null;
        Entry e = new Entry(id, s.owner);
        e.petName = s.petName;
        e.displayTitle = s.petName;
        e.legacy = true;
        e.link = true;
        e.isPublic = true;
        e.updatedAt = s.updatedAt;
        return e;
    }

    /** Public reads: assets (catalog), package, file/{path}, preview, cover_thumb, public-cover. */
    private void resource(Call call, Entry e, String sub) throws Exception {
        ShareSyncEndpoints.Shared s = share().get(e.packageId);
        String revision = call.query("revision");
        String hash = call.query("content_hash");
        Map<String, byte[]> files = null;
        if (revision != null) files = e.archives.get(revision.matches("\\d{1,18}") ? Long.parseLong(revision) : -1L);
        else if (s != null && (hash == null || hash.equals(s.sha256))) files = s.files;
        byte[] data = null;
        if (sub.equals("assets")) {
            if (e.revision > 0) {
                call.ok(new JSONObject().put("share_id", e.packageId).put("publication_revision", e.revision)
                        .put("publication", publicManifest(e.manifests.get(e.revision), e.packageId, e.revision)));
            } else if (!"1".equals(call.query("display_preview"))) {
                call.ok(new LegacyMedia(e.packageId, s).catalog());
            } else if (new LegacyMedia(e.packageId, s).displayable() && s.sha256.equals(hash)
                    && new LegacyMedia(e.packageId, s).version().equals(call.query("view_version"))) {
                call.ok(new LegacyMedia(e.packageId, s).view(item(e)));
            } else {
                call.fail(409, "display_view_changed");
            }
            return;
        } else if (sub.equals("package") && files != null) {
            // A revision's package is the creator's shared package with the publication over it,
            // so an imported copy has both pet.json and publication.json.
            Map<String, byte[]> merged = new LinkedHashMap<>(revision != null && s != null ? s.files : files);
            merged.putAll(files);
            call.bytes(200, "application/zip", revision != null ? zip(merged) : s.zip);
            return;
        } else if (sub.startsWith("thumb/") && s != null && revision == null && s.sha256.equals(hash)) {
            data = new LegacyMedia(e.packageId, s).thumb(sub.substring(6));
        } else if (sub.startsWith("file/") && files != null) {
            data = files.get(java.net.URLDecoder.decode(sub.substring(5), "UTF-8"));
        } else if (sub.equals("preview") || sub.equals("cover_thumb")) {
            if (e.revision > 0) {
                // The signature's appearance image.
                JSONObject manifest = e.manifests.get(e.revision);
                String shown = manifest.getJSONObject("signature").optString("appearance_id");
                JSONArray appearances = manifest.getJSONArray("appearances");
                for (int i = appearances.length() - 1; i >= 0; i--) {
                    JSONObject ap = appearances.getJSONObject(i);
                    if (i == 0 || ap.getString("id").equals(shown)) data = e.archives.get(e.revision).get(ap.getString("image"));
                    if (data != null) break;
                }
            } else if (s != null) {
                data = legacyPreview(s);
            }
        } else if (sub.equals("public-cover") && String.valueOf(e.coverRevision).equals(call.query("cover_revision"))) {
            data = e.coverPng;
        }
        if (data == null) {
            call.fail(404, "resource_not_found");
            return;
        }
        String ext = sub.replaceAll(".*\\.", "").toLowerCase(java.util.Locale.ROOT);
        call.bytes(200, ext.equals("webp") ? "image/webp" : ext.equals("gif") ? "image/gif"
                : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : "image/png", data);
    }

    private void manage(Call call, String id, String sub, Entry e) throws Exception {
        boolean json = call.method().equals("POST") && String.valueOf(call.header("Content-Type")).startsWith("application/json");
        JSONObject body = json ? call.json() : null;
        String claimed = body != null ? body.optString("user_id") : call.field("user_id");
        if (claimed == null) claimed = call.query("user_id");
        String user = Caller.user(call, claimed, body);
        if (user == null) return;
        String owner = ownerOf(id);
        boolean creator = owner == null || owner.equals(user);
        if (sub.equals("status")) {
            call.ok(new JSONObject().put("status", e != null && visible(e) ? "public" : "private")
                    .put("operation_status", "").put("ownership_known", true).put("can_publish", creator)
                    .put("permission_reason", creator ? "" : "not_creator").put("review_reason", ""));
        } else if (sub.equals("topics")) {
            topics().petTopics(call, user, id, owner);
        } else if (sub.equals("publication") && call.method().equals("GET")) {
            call.ok(new JSONObject().put("package_id", id).put("publication_revision", e == null ? 0 : e.revision)
                    .put("publication", e == null || e.revision == 0 ? JSONObject.NULL : e.manifests.get(e.revision))
                    .put("display_title", e == null ? "" : e.displayTitle)
                    .put("status", e != null && visible(e) ? "public" : "private"));
        } else if (!creator) {
            call.fail(403, "not_creator");
        } else if (sub.equals("publication")) {
            snapshot(call, id, user, e);
        } else if (e == null) {
            call.fail(404, "publication_not_found");
        } else if (sub.equals("creator")) {
            e.creatorName = String.valueOf(call.field("creator_name")).trim();
            call.ok(new JSONObject().put("creator_name", e.creatorName));
        } else if (sub.equals("withdraw")) {
            e.isPublic = false;
            e.updatedAt = System.currentTimeMillis();
            call.ok(new JSONObject().put("status", "private"));
        } else if (sub.equals("display")) {
            display(call, e);
        } else if (sub.equals("publication/cover")) {
            snapshotCover(call, e, body);
        } else {
            call.fail(404, "not_found");
        }
    }

    /** An earlier receipt for this request id, or null after replying 409 when it named another request. */
    private static JSONObject replay(Call call, Entry e, String requestId, String fingerprint) throws Exception {
        String[] done = e == null ? null : e.requests.get(requestId);
        if (done == null) return new JSONObject();
        if (!done[0].equals(fingerprint)) {
            call.fail(409, "publication_request_conflict");
            return null;
        }
        call.ok(new JSONObject(done[1]).put("idempotent", true));
        return null;
    }

    /** Multipart package (zip of publication.json + media), user_id, title, expected_revision, request_id[, topic_intent]. */
    private void snapshot(Call call, String id, String user, Entry e) throws Exception {
        Call.Part part = call.file("package");
        String requestId = String.valueOf(call.field("request_id"));
        String title = String.valueOf(call.field("title")).trim();
        String intentText = call.field("topic_intent");
        String expected = String.valueOf(call.field("expected_revision"));
        if (part == null) {
            call.fail(400, "invalid_snapshot_package");
            return;
        }
        if (part.data.length > (128 << 20)) {
            call.fail(413, "snapshot_too_large");
            return;
        }
        String fingerprint = Caller.sha256(part.data) + "|" + expected + "|" + title + "|" + intentText;
        if (replay(call, e, requestId, fingerprint) == null) return;
        if (!expected.equals(String.valueOf(e == null ? 0 : e.revision))) {
            call.fail(409, "publication_revision_conflict");
            return;
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        JSONObject manifest;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(part.data))) {
            for (ZipEntry z; (z = in.getNextEntry()) != null; ) if (!z.isDirectory()) files.put(z.getName(), in.readAllBytes());
            manifest = new JSONObject(new String(files.get("publication.json"), java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception bad) {
            manifest = null;
        }
        if (!validManifest(manifest, files)) {
            call.fail(400, "invalid_snapshot_package");
            return;
        }
        if (intentText != null) {
            JSONObject intent = new JSONObject(intentText);
            if (!topics().commit(id, intent.getJSONArray("topic_ids"), intent.optLong("expected_topic_revision", -1))) {
                call.fail(409, "publication_topic_rejected");
                return;
            }
        }
        if (e == null) {
            entries.put(id, e = new Entry(id, user));
            ShareSyncEndpoints.Shared s = share().get(id);
            e.petName = s != null ? s.petName : title;
        }
        if (!title.isEmpty()) e.displayTitle = title;
        if (e.displayTitle.isEmpty()) e.displayTitle = e.petName;
        JSONObject receipt = commit(e, manifest, files, requestId).put("status", "public");
        JSONObject selection = topics().selection(id);
        receipt.put("committed_topic_ids", selection.getJSONArray("topic_ids")).put("committed_topic_revision", selection.get("topic_revision"));
        e.requests.put(requestId, new String[]{fingerprint, receipt.toString()});
        call.ok(receipt);
    }

    /** Schema 1|2, only the publication keys, and every media path an image entry of the archive. */
    private static boolean validManifest(JSONObject manifest, Map<String, byte[]> files) throws Exception {
        if (manifest == null || manifest.optJSONArray("appearances") == null || manifest.optJSONObject("signature") == null) return false;
        int schema = manifest.optInt("schema_version");
        for (Iterator<String> keys = manifest.keys(); keys.hasNext(); ) {
            if (!java.util.Arrays.asList("schema_version", "appearances", "playback", "signature", "cover").contains(keys.next())) return false;
        }
        if (schema != 2 && (schema != 1 || manifest.has("cover"))) return false;
        for (String path : mediaPaths(manifest)) if (!image(path) || !files.containsKey(path)) return false;
        return manifest.getJSONArray("appearances").length() > 0;
    }

    private JSONObject commit(Entry e, JSONObject manifest, Map<String, byte[]> files, String requestId) throws Exception {
        e.revision++;
        files.put("publication.json", manifest.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        e.manifests.put(e.revision, manifest);
        e.archives.put(e.revision, files);
        e.isPublic = true;
        e.updatedAt = System.currentTimeMillis();
        return new JSONObject().put("request_id", requestId).put("publication_revision", e.revision)
                .put("committed_revision", e.revision).put("content_hash", Caller.sha256(zip(files)))
                .put("idempotent", false).put("cover", manifest.opt("cover") == null ? JSONObject.NULL : manifest.get("cover"));
    }

    /**
     * JSON {user_id, request_id, expected_revision, cover:{entity_id, appearance_id, file, byte_sha256}|null}:
     * a new revision of the publication with that cover.
     */
    private void snapshotCover(Call call, Entry e, JSONObject body) throws Exception {
        String requestId = body.optString("request_id");
        Object cover = body.opt("cover");
        String fingerprint = body.optLong("expected_revision", -1) + "|" + cover;
        if (replay(call, e, requestId, fingerprint) == null) return;
        if (e.revision == 0 || body.optLong("expected_revision", -1) != e.revision) {
            call.fail(409, "publication_revision_conflict");
            return;
        }
        JSONObject manifest = new JSONObject(e.manifests.get(e.revision).toString());
        Map<String, byte[]> files = new LinkedHashMap<>(e.archives.get(e.revision));
        JSONObject c = cover instanceof JSONObject ? (JSONObject) cover : null;
        // The cover's bytes: a file of the publication, else the creator's original of that hash.
        byte[] data = c == null ? null : files.get(c.optString("file"));
        if (c != null && data == null) {
            data = StandInServer.current().group(AccountResourceEndpoints.class).original(e.packageId, c.optString("byte_sha256"));
            String name = c.optString("file"), path = "cover/image" + name.substring(Math.max(0, name.lastIndexOf('.')));
            if (data != null) {
                c.put("file", path);
                files.put(path, data);
            }
        }
        if (manifest.optInt("schema_version") != 2 || c == null && cover != JSONObject.NULL
                || c != null && (data == null || !Caller.sha256(data).equals(c.optString("byte_sha256")))) {
            call.fail(400, "invalid_cover");
            return;
        }
        manifest.put("cover", c == null ? JSONObject.NULL : c);
        JSONObject receipt = commit(e, manifest, files, requestId);
        e.requests.put(requestId, new String[]{fingerprint, receipt.toString()});
        call.ok(receipt);
    }

    /** Multipart user_id, title, expected_title, cover_asset_id, cover_sha256[, cover png]: the updated item. */
    private void display(Call call, Entry e) throws Exception {
        String title = String.valueOf(call.field("title")).trim();
        String coverId = String.valueOf(call.field("cover_asset_id")).trim();
        Call.Part png = call.file("cover");
        if (!e.displayTitle.equals(String.valueOf(call.field("expected_title")).trim())) {
            call.fail(409, "gallery_title_conflict");
            return;
        }
        if (!coverId.isEmpty() && !coverId.equals(e.coverAssetId)) {
            if (png == null || !Caller.serverId(coverId) || !Caller.sha256(png.data).equals(call.field("cover_sha256"))) {
                call.fail(400, "invalid_cover");
                return;
            }
            e.coverPng = png.data;
            e.coverRevision++;
            e.coverAssetId = coverId;
            e.coverBinding = e.revision;
        }
        if (!title.isEmpty()) e.displayTitle = title;
        e.updatedAt = System.currentTimeMillis();
        call.ok(item(e));
    }
}
