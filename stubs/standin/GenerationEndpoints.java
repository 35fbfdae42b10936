// Stand-in for the pet generation servers of ui/CustomPetActivity and data/CoverGenerationClient
// (api.companion-app.example, pet-api.example, api.service.example, api.pet.example, service.example,
// api.companion.example): shape candidates cut from the uploaded photos (PetImages), the full pet
// generated from a chosen candidate or straight from the photos (cut-out, action frames, ids,
// originals and semantics computed from the delivered bytes; a still per requested expression as a
// child job), status polls, confirmation,
// cancellation, the late cover, an AI cover made from an appearance's own image (image/start
// mode=cover, decoded with the host's platform codecs so WebP works), the generation quota (each pet spends one of the account's creative
// credits, CheckinEndpoints; none left is daily_limit_exceeded) and the redeem endpoint, which
// refuses every code. Calls name their user in X-AMI-USER-ID; a session token, when sent, must be that
// user's, and without one the user must hold a Bmob session. A pet is listed in the account's ready
// catalog (AccountResourceEndpoints.recordReady) once the app's confirmation accepts it, and taken
// out again on cancel or discard. All work is done when a job
// starts; only the happy action can come later (emotionDelayMs), after a partial delivery.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GenerationEndpoints implements StandInServer.Group {
    private static final String[] STYLES = {"keep", "chibi", "pixel", "picturebook"};

    /** How long after the idle action the happy action is ready; 0 delivers everything at once. */
    public long emotionDelayMs;
    /** The generation service is down: every call is answered 503 service_unavailable. */
    public volatile boolean unavailable;

    private static final class Job {
        final String id = "job_" + StandInServer.randomToken(10);
        final String owner;
        final String kind;
        final long startedAt = System.currentTimeMillis();
        String status = "running";
        String failure = "";
        final JSONArray candidates = new JSONArray();
        final JSONArray failedCandidates = new JSONArray();
        JSONObject delivery;
        JSONObject partial;
        long emotionReadyAt;

        Job(String owner, String kind) {
            this.owner = owner;
            this.kind = kind;
        }
    }

    private final Map<String, Job> jobs = new HashMap<>();
    /** preview id -> {owner, png}. */
    private final Map<String, Object[]> previews = new HashMap<>();

    @Override
    public void register(StandInServer server) {
        server.route("api.companion-app.example", "/v1/pet/custom/preview/start", this::candidatesStart);
        server.route("pet-api.example", "/v1/pet/custom/preview/status", this::candidatesStatus);
        server.route(AccountResourceEndpoints.HOST, "/v1/pet/generate/from-preview/start", this::fromPreviewStart);
        server.route(AccountResourceEndpoints.HOST, "/v1/pet/generate/start", this::generateStart);
        server.route(AccountResourceEndpoints.HOST, "/v1/pet/preview/start", this::previewStart);
        for (String host : new String[]{AccountResourceEndpoints.HOST, "api.pet.example", GalleryEndpoints.SERVICE}) {
            server.route(host, "/v1/pet/generate/status", this::status);
        }
        server.route(GalleryEndpoints.SERVICE, "/v1/pet/image/status", this::coverStatus);
        server.route(GalleryEndpoints.SERVICE, "/v1/pet/image/start", this::coverStart);
        server.route("api.companion.example", "/v1/pet/generate/confirm", this::confirm);
        server.route("api.companion.example", "/v1/pet/generate/cancel", this::cancel);
        server.route("api.companion.example", "/v1/redeem", this::redeem);
    }

    /** A job's state (running, succeeded, complete_pending_confirmation, accepted, failed, cancelled, discarded), or null. */
    public synchronized String jobStatus(String jobId) {
        Job job = jobs.get(jobId);
        return job == null ? null : job.status;
    }

    /** The caller, or null after a 401/403 (or, while unavailable, 503) reply. */
    private String user(Call call) throws Exception {
        if (unavailable) {
            call.fail(503, "service_unavailable");
            return null;
        }
        boolean token = call.header("X-AMI-APP-SESSION-TOKEN") != null || call.header("X-AMI-BMOB-SESSION-TOKEN") != null;
        if (token) return Caller.user(call, null, null);
        String claimed = call.header("X-AMI-USER-ID");
        if (claimed != null && StandInServer.current().group(BmobEndpoints.class).hasSession(claimed)) return claimed;
        call.fail(401, "user_not_signed_in");
        return null;
    }

    private synchronized Job job(Call call, String user, String id) throws Exception {
        Job job = id == null ? null : jobs.get(id);
        if (job == null || !job.owner.equals(user)) {
            call.envelope(200, 404, "job_not_found", null);
            return null;
        }
        return job;
    }

    private static CheckinEndpoints quota() {
        return StandInServer.current().group(CheckinEndpoints.class);
    }

    private static boolean quotaLeft(String user) {
        return quota().credits(user) > 0;
    }

    /** Spends one credit on a pet; false when none is left. */
    private static boolean takeQuota(String user) {
        return quota().spend(user);
    }

    private static List<byte[]> photos(Call call) throws Exception {
        List<byte[]> photos = new ArrayList<>();
        for (String name : new String[]{"image", "image_2", "image_3"}) {
            Call.Part part = call.file(name);
            if (part != null && part.data.length > 0) photos.add(part.data);
        }
        return photos;
    }

    private synchronized Job add(Job job) {
        jobs.put(job.id, job);
        return job;
    }

    /** Multipart photos, candidate_count, style_id, all_styles, body_type: one candidate per slot. */
    private void candidatesStart(Call call) throws Exception {
        String user = user(call);
        if (user == null) return;
        List<byte[]> photos = photos(call);
        if (photos.isEmpty()) {
            call.fail(400, "image_required");
            return;
        }
        Job job = new Job(user, "candidates");
        int count = Math.max(1, Math.min(4, parse(call.field("candidate_count"), 4)));
        String style = call.field("style_id") == null ? "auto" : call.field("style_id");
        boolean allStyles = "1".equals(call.field("all_styles"));
        Map<Integer, BufferedImage> cuts = new HashMap<>();
        if (!quotaLeft(user)) {
            job.status = "failed";
            job.failure = "daily_limit_exceeded";
        } else {
            for (int i = 0; i < count; i++) {
                int photo = i % photos.size();
                if (!cuts.containsKey(photo)) cuts.put(photo, PetImages.cutout(photos.get(photo), call.field("body_type")));
                String styleId = allStyles || "auto".equals(style) ? STYLES[i % STYLES.length] : style;
                if (cuts.get(photo) == null) {
                    job.failedCandidates.put(new JSONObject().put("index", i).put("style_id", styleId).put("reason_code", "subject_not_found"));
                    continue;
                }
                byte[] png = PetImages.png(PetImages.style(cuts.get(photo), styleId));
                String previewId = "prv_" + Caller.sha256(png).substring(0, 32);
                synchronized (this) {
                    previews.put(previewId, new Object[]{user, png});
                }
                job.candidates.put(new JSONObject().put("preview_id", previewId).put("index", i).put("style_id", styleId)
                        .put("image_base64", b64(png)));
            }
            job.status = job.candidates.length() > 0 ? "succeeded" : "failed";
            if (job.candidates.length() == 0) job.failure = "subject_not_found";
        }
        call.ok(new JSONObject().put("job_id", add(job).id));
    }

    /** JSON {job_id, known_candidates}: the candidates not yet known, the failed slots, the state. */
    private void candidatesStatus(Call call) throws Exception {
        String user = user(call);
        if (user == null) return;
        JSONObject request = call.json();
        Job job = job(call, user, request.optString("job_id"));
        if (job == null) return;
        List<String> known = List.of(request.optString("known_candidates").split(","));
        JSONArray fresh = new JSONArray();
        for (int i = 0; i < job.candidates.length(); i++) {
            if (!known.contains(job.candidates.getJSONObject(i).getString("preview_id"))) fresh.put(job.candidates.get(i));
        }
        call.ok(new JSONObject().put("status", job.status).put("candidates", fresh)
                .put("failed_candidates", job.failedCandidates).put("failure_code", job.failure));
    }

    /** Multipart photos: one shape preview in the photo's own style ("keep"), polled through status. */
    private void previewStart(Call call) throws Exception {
        String user = user(call);
        if (user == null) return;
        List<byte[]> photos = photos(call);
        if (photos.isEmpty()) {
            call.fail(400, "image_required");
            return;
        }
        Job job = new Job(user, "preview");
        BufferedImage cut = quotaLeft(user) ? PetImages.cutout(photos.get(0), "full") : null;
        if (cut == null) {
            job.status = "failed";
            job.failure = quotaLeft(user) ? "subject_not_found" : "daily_limit_exceeded";
        } else {
            byte[] png = PetImages.png(cut);
            String previewId = "prv_" + Caller.sha256(png).substring(0, 32);
            synchronized (this) {
                previews.put(previewId, new Object[]{user, png});
            }
            job.status = "complete";
            job.delivery = new JSONObject().put("preview_id", previewId).put("image_base64", b64(png))
                    .put("generation_duration_ms", System.currentTimeMillis() - job.startedAt);
        }
        call.ok(new JSONObject().put("job_id", add(job).id));
    }

    /** Multipart preview_id, include_cover, expressions: the pet made from a candidate of this user. */
    private void fromPreviewStart(Call call) throws Exception {
        String user = user(call);
        if (user == null) return;
        Object[] preview;
        synchronized (this) {
            preview = previews.get(String.valueOf(call.field("preview_id")));
        }
        if (preview == null || !preview[0].equals(user)) {
            call.envelope(200, 404, "preview_not_found", null);
            return;
        }
        if (!takeQuota(user)) {
            call.envelope(200, 429, "daily_limit_exceeded", null);
            return;
        }
        Job job = new Job(user, "pet");
        deliver(job, PetImages.read((byte[]) preview[1]), call, 0);
        call.ok(new JSONObject().put("job_id", add(job).id));
    }

    /** Multipart photos, style_id, body_type, action_duration_seconds, include_cover, expressions: one stage. */
    private void generateStart(Call call) throws Exception {
        String user = user(call);
        if (user == null) return;
        List<byte[]> photos = photos(call);
        if (photos.isEmpty()) {
            call.fail(400, "image_required");
            return;
        }
        if (!takeQuota(user)) {
            call.envelope(200, 429, "daily_limit_exceeded", null);
            return;
        }
        Job job = new Job(user, "pet");
        BufferedImage cut = PetImages.cutout(photos.get(0), call.field("body_type"));
        if (cut == null) {
            job.status = "failed";
            job.failure = "subject_not_found";
        } else {
            String style = String.valueOf(call.field("style_id"));
            deliver(job, PetImages.style(cut, style), call, parse(call.field("action_duration_seconds"), 0));
        }
        call.ok(new JSONObject().put("job_id", add(job).id));
    }

    /**
     * The delivery of a pet made from shape: its frames, ids (hashes of the pet's bytes under the
     * pet id), originals with their byte descriptors, semantics, and optionally a cover. Without the
     * happy action yet, the first delivery leaves it out (partial).
     */
    private void deliver(Job job, BufferedImage shape, Call call, int durationSeconds) throws Exception {
        byte[] base = PetImages.png(shape);
        String petId = "pet_" + Caller.sha256((job.id + Caller.sha256(base)).getBytes()).substring(0, 24);
        List<String> actions = new ArrayList<>(List.of("ACT_IDLE_NORMAL", "ACT_SAY_HELLO"));
        if (String.valueOf(call.field("expressions")).contains("happy")) actions.add("ACT_HAPPY");
        Map<String, byte[][]> frames = new LinkedHashMap<>();
        for (String action : actions) {
            BufferedImage[] images = PetImages.frames(shape, action);
            byte[][] encoded = new byte[images.length][];
            for (int i = 0; i < images.length; i++) encoded[i] = PetImages.png(images[i]);
            frames.put(action, encoded);
        }
        JSONObject full = delivery(job, petId, base, frames, durationSeconds);
        if ("1".equals(call.field("include_cover"))) {
            Job cover = coverJob(job.owner, petId, full.getJSONObject("entity_ids").getString("base_asset_id"), shape);
            cover.delivery.put("entity_ids", full.get("entity_ids"));
            full.put("cover_job_id", cover.id);
        }
        // Each requested expression is a child job: a still of the pet's own happy jump.
        JSONObject expressionJobs = new JSONObject();
        String baseId = full.getJSONObject("entity_ids").getString("base_asset_id");
        BufferedImage[] poses = PetImages.frames(shape, "ACT_HAPPY");
        for (String name : String.valueOf(call.field("expressions")).split(",")) {
            if (name.trim().isEmpty() || call.field("expressions") == null) continue;
            Job child = new Job(job.owner, "expression");
            byte[] png = PetImages.png(poses[(2 + 2 * expressionJobs.length()) % poses.length]);
            String id = "exp_" + hash(petId, png);
            child.status = "complete";
            child.delivery = new JSONObject().put("image_id", id).put("image_base64", b64(png))
                    .put("artifact_originals", originalsOf(petId, new JSONArray().put(
                            entity(job.owner, petId, id, "expression", baseId, "display", List.of(png), "image/png"))))
                    .put("artifact_semantics", semanticsOf(petId, new JSONArray().put(
                            semantic(id, "expression_static", baseId, baseId, name.trim(), null))));
            expressionJobs.put(name.trim(), add(child).id);
        }
        full.put("expression_jobs", expressionJobs);
        if (!full.has("cover_job_id")) full.put("cover_job_id", "");
        job.delivery = full;
        if (emotionDelayMs > 0 && frames.containsKey("ACT_HAPPY")) {
            frames.remove("ACT_HAPPY");
            job.partial = delivery(job, petId, base, frames, durationSeconds).put("partial_delivered", true)
                    .put("emotion_background_pending", true).put("stage", "partial_ready");
            if (full.has("cover_job_id")) job.partial.put("cover_job_id", full.get("cover_job_id"));
            job.emotionReadyAt = System.currentTimeMillis() + emotionDelayMs;
        }
        job.status = "complete_pending_confirmation";
    }

    private JSONObject delivery(Job job, String petId, byte[] base, Map<String, byte[][]> frames, int durationSeconds) throws Exception {
        String baseId = "app_" + hash(petId, base);
        JSONObject actionIds = new JSONObject();
        JSONObject actionFrames = new JSONObject();
        JSONObject durations = new JSONObject();
        JSONArray entities = new JSONArray().put(entity(job.owner, petId, baseId, "appearance", "", "display", List.of(base), "image/png"));
        JSONArray semantics = new JSONArray().put(semantic(baseId, "appearance", baseId, "", null, null));
        int count = 0;
        for (Map.Entry<String, byte[][]> e : frames.entrySet()) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            JSONArray encoded = new JSONArray();
            for (byte[] frame : e.getValue()) {
                all.writeBytes(frame);
                encoded.put(b64(frame));
            }
            String id = "act_" + hash(petId, all.toByteArray());
            actionIds.put(e.getKey(), id);
            actionFrames.put(e.getKey(), encoded);
            count += e.getValue().length;
            entities.put(entity(job.owner, petId, id, "action", baseId, "frames", List.of(e.getValue()), "image/png"));
            // Every action's frames last alike: 100 ms, or the asked idle length split over its frames.
            boolean timed = durationSeconds > 0 && e.getKey().equals("ACT_IDLE_NORMAL");
            JSONArray ms = new JSONArray();
            for (int i = 0; i < e.getValue().length; i++) ms.put(timed ? durationSeconds * 1000 / e.getValue().length : 100);
            if (timed) durations.put(e.getKey(), ms);
            semantics.put(semantic(id, "interaction_action", baseId, baseId, e.getKey(), ms));
        }
        JSONObject ids = new JSONObject().put("schema_version", 1).put("pet_id", petId).put("base_asset_id", baseId)
                .put("action_ids", actionIds);
        JSONObject data = new JSONObject().put("status", "complete").put("stage", "actions_ready").put("progress", 100)
                .put("entity_ids", ids).put("image_base64", b64(base)).put("action_frames", actionFrames)
                .put("action_frame_count", count).put("provider", "standin_cutout").put("generation_provider", "standin_cutout")
                .put("fallback_used", false).put("generation_duration_ms", System.currentTimeMillis() - job.startedAt)
                .put("artifact_originals", originalsOf(petId, entities)).put("artifact_semantics", semanticsOf(petId, semantics));
        if (durations.length() > 0) data.put("action_frame_durations", durations);
        return data;
    }

    private static String hash(String petId, byte[] bytes) throws Exception {
        return Caller.sha256((petId + ":" + Caller.sha256(bytes)).getBytes()).substring(0, 24);
    }

    /** An originals entity; its files are kept for download by their url (AccountResourceEndpoints). */
    private static JSONObject entity(String owner, String petId, String id, String kind, String appearance, String group,
                                     List<byte[]> files, String mime) throws Exception {
        JSONArray descriptors = new JSONArray();
        for (byte[] file : files) {
            StandInServer.current().group(AccountResourceEndpoints.class).keepOriginal(owner, petId, file);
            descriptors.put(new JSONObject().put("byte_length", file.length).put("byte_sha256", Caller.sha256(file)).put("mime_type", mime)
                    .put("url", "https://" + AccountResourceEndpoints.HOST + "/v1/account/pets/" + petId + "/resources/originals/" + Caller.sha256(file)));
        }
        return new JSONObject().put("entity_id", id).put("kind", kind).put("appearance_id", "appearance".equals(kind) ? id : appearance)
                .put("parent_entity_id", "appearance".equals(kind) ? "" : appearance).put("files", new JSONObject().put(group, descriptors));
    }

    private static JSONObject semantic(String id, String usage, String appearance, String parent, String name, JSONArray ms) throws Exception {
        JSONObject entry = new JSONObject().put("entity_id", id).put("usage", usage).put("appearance_id", appearance)
                .put("parent_entity_id", parent).put("source", "generated")
                .put("aigc", new JSONObject().put("is_ai_generated", true).put("visible_label_required", true));
        if (name != null) entry.put("display_name", name);
        if (ms != null) entry.put("durations_ms", ms);
        return entry;
    }

    private static JSONObject originalsOf(String petId, JSONArray entities) throws Exception {
        return new JSONObject().put("schema_version", 1).put("content_authority", "server").put("pet_id", petId).put("entities", entities);
    }

    private static JSONObject semanticsOf(String petId, JSONArray entities) throws Exception {
        return new JSONObject().put("schema_version", 1).put("pet_id", petId).put("entities", entities);
    }

    /** GET ?job_id: a pet job's state and, once made, its delivery; a preview job's image. */
    private void status(Call call) throws Exception {
        String user = user(call);
        if (user == null) return;
        Job job = job(call, user, call.query("job_id"));
        if (job == null) return;
        JSONObject data = statusOf(job);
        if (data.has("entity_ids") && job.status.equals("accepted")) recordReady(job.owner, data);
        call.ok(data);
    }

    /** A job's state and, once made, its delivery (the partial one while the happy action is not ready). */
    private synchronized JSONObject statusOf(Job job) throws Exception {
        boolean partial = job.partial != null && System.currentTimeMillis() < job.emotionReadyAt;
        if (job.delivery == null || !job.status.startsWith("complete") && !job.status.equals("accepted")) {
            return new JSONObject().put("status", job.status).put("error_code", job.failure).put("retryable", false);
        }
        return new JSONObject((partial ? job.partial : job.delivery).toString()).put("status", partial ? "running" : job.status);
    }

    /** The app's decision in the owner's ready catalog: an accepted pet is listed, a cancelled or discarded one is not. */
    private void settle(Job job) throws Exception {
        if (!job.kind.equals("pet") || job.delivery == null) return;
        if (job.status.equals("accepted")) recordReady(job.owner, statusOf(job));
        else StandInServer.current().group(AccountResourceEndpoints.class)
                .dropReady(job.owner, job.delivery.getJSONObject("entity_ids").getString("pet_id"));
    }

    /** The delivered pet in the owner's ready catalog. */
    private static void recordReady(String owner, JSONObject data) throws Exception {
        JSONObject authority = new JSONObject().put("entity_ids", data.get("entity_ids"))
                .put("artifact_originals", data.get("artifact_originals")).put("artifact_semantics", data.get("artifact_semantics"))
                .put("projection_hash", Caller.sha256(data.get("artifact_originals").toString().getBytes()))
                .put("semantics_hash", Caller.sha256(data.get("artifact_semantics").toString().getBytes()));
        StandInServer.current().group(AccountResourceEndpoints.class)
                .recordReady(owner, data.getJSONObject("entity_ids").getString("pet_id"), authority);
    }

    /** GET ?job_id: a cover or expression job's image and its originals. */
    private void coverStatus(Call call) throws Exception {
        String user = user(call);
        if (user == null) return;
        Job job = job(call, user, call.query("job_id"));
        if (job == null) return;
        if (job.kind.equals("pet") || job.kind.equals("preview")) call.envelope(200, 404, "job_not_found", null);
        else call.ok(new JSONObject(job.delivery.toString()).put("status", job.status));
    }

    /**
     * Multipart mode=cover, pet_id, base_asset_id, request_id, prompt, image (the appearance's
     * image): a cover job of the caller's own pet, the image standing on a backdrop of its tint.
     */
    private void coverStart(Call call) throws Exception {
        String user = user(call);
        if (user == null) return;
        String petId = String.valueOf(call.field("pet_id"));
        String baseId = String.valueOf(call.field("base_asset_id"));
        Call.Part image = call.file("image");
        android.graphics.Bitmap bitmap = image == null ? null
                : android.graphics.BitmapFactory.decodeByteArray(image.data, 0, image.data.length);
        if (!"cover".equals(call.field("mode")) || !Caller.serverId(petId) || !Caller.serverId(baseId) || bitmap == null) {
            call.fail(400, "invalid_cover_request");
            return;
        }
        if (!user.equals(StandInServer.current().group(GalleryEndpoints.class).ownerOf(petId))) {
            call.fail(403, "not_creator");
            return;
        }
        BufferedImage cut = new BufferedImage(PetImages.SIZE, PetImages.SIZE, BufferedImage.TYPE_INT_ARGB);
        BufferedImage source = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        source.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
        java.awt.Graphics2D g = cut.createGraphics();
        g.drawImage(source, 0, 0, PetImages.SIZE, PetImages.SIZE, null);
        g.dispose();
        call.ok(new JSONObject().put("job_id", coverJob(user, petId, baseId, cut).id).put("status", "queued"));
    }

    /** A finished cover job: the cut-out on its backdrop (WebP), with its originals and semantics. */
    private Job coverJob(String owner, String petId, String baseId, BufferedImage shape) throws Exception {
        byte[] webp = PetImages.webp(PetImages.cover(shape));
        String coverId = "cov_" + hash(petId, webp);
        Job cover = new Job(owner, "cover");
        cover.status = "complete";
        JSONObject entity = entity(owner, petId, coverId, "expression", baseId, "display", List.of(webp), "image/webp").put("role", "cover");
        cover.delivery = new JSONObject().put("image_id", coverId).put("image_base64", b64(webp))
                .put("artifact_originals", originalsOf(petId, new JSONArray().put(entity)))
                .put("artifact_semantics", semanticsOf(petId, new JSONArray().put(semantic(coverId, "cover", baseId, baseId, "封面", null))));
        return add(cover);
    }

    /** JSON {job_id, decision}: "accepted" keeps a delivered pet, any other decision discards it. */
    private void confirm(Call call) throws Exception {
        String user = user(call);
        if (user == null) return;
        JSONObject request = call.json();
        Job job = job(call, user, request.optString("job_id"));
        if (job == null) return;
        synchronized (this) {
            if (!job.status.equals("complete_pending_confirmation") && !job.status.equals("accepted")) {
                call.envelope(200, 409, "job_not_confirmable", null);
                return;
            }
            job.status = "accepted".equals(request.optString("decision")) ? "accepted" : "discarded";
        }
        settle(job);
        call.ok(new JSONObject().put("job_id", job.id).put("status", job.status));
    }

    /** Multipart job_id: the job is cancelled (answered job_not_found when unknown). */
    private void cancel(Call call) throws Exception {
        String user = user(call);
        if (user == null) return;
        Job job = job(call, user, call.field("job_id"));
        if (job == null) return;
        synchronized (this) {
            if (!job.status.equals("accepted")) job.status = "cancelled";
        }
        settle(job);
        call.ok(new JSONObject().put("job_id", job.id).put("status", job.status));
    }

    /** JSON {code}: no redeem code is valid here. */
    private void redeem(Call call) throws Exception {
        if (user(call) == null) return;
        String code = call.json().optString("code").trim();
        call.envelope(200, 400, code.isEmpty() ? "missing_redeem_code" : "invalid_redeem_code", null);
    }

    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
