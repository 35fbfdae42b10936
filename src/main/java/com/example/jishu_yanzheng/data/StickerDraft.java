/*
 * Holds one sticker-generation draft for an owner and pet: the chosen display and reference
 * images, a primary static attempt, a primary animated attempt built from it, and a queue of extra
 * static or animated attempts. Each attempt starts in "submitting" with a new request id and takes
 * server responses through apply until it reaches a terminal status. next picks the attempt that
 * still needs work, trying queued entries before the primary pair. While either primary attempt is
 * pending the draft is locked, which blocks beginStatic, confirmAnimate and reference replacement.
 * read and json round-trip the whole state through snake_case JSON keys.
 */
package com.example.jishu_yanzheng.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StickerDraft {
    /**
     * The emotion default matches the fallback that read uses when the key is absent.
     */
    public String draftId = UUID.randomUUID().toString(), owner = "", pet = "", emotion = "开心", description = "";
    public String reference = "reference.png", display = "display.png", appearanceId = "";
    /**
     * still and animated are never null, because read substitutes a blank Attempt for a missing
     * object.
     */
    public Attempt still = new Attempt("static"), animated = new Attempt("animated");
    public List<Attempt> queue = new ArrayList<>();

    private JSONArray queueJson() throws Exception {
        JSONArray out = new JSONArray();
        for (Attempt item : queue) out.put(item.json());
        return out;
    }

    /**
     * Missing keys become empty strings through optString, including draftId, reference and
     * display, so a bare object yields empty names rather than the field defaults. Queue elements
     * that are not JSON objects are skipped, and a queued entry without a "kind" is read as
     * static.
     */
    public static StickerDraft read(JSONObject object) {
        StickerDraft draft = new StickerDraft();
        draft.draftId = object.optString("draft_id");
        draft.owner = object.optString("owner_id");
        draft.pet = object.optString("pet_id");
        draft.emotion = object.optString("emotion", "开心");
        draft.description = object.optString("description");
        draft.reference = object.optString("reference");
        draft.display = object.optString("display");
        draft.appearanceId = object.optString("appearance_id");
        draft.still = Attempt.read(object.optJSONObject("static"), "static");
        draft.animated = Attempt.read(object.optJSONObject("animated"), "animated");
        JSONArray queue = object.optJSONArray("queue");
        if (queue != null) for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item != null) draft.queue.add(Attempt.read(item, item.optString("kind", "static")));
        }
        return draft;
    }

    /**
     * Replaces the primary static attempt. The animated attempt survives only if it is ready,
     * meaning complete with a stored file, and is otherwise reset to blank. The prompt joins
     * emotion and trimmed description with a full-width comma. For example, "A" and " wave " give
     * "A，wave", "A" and "" give "A", and "" and " wave " give "wave".
     */
    public void beginStatic() {
        if (locked()) throw new IllegalStateException("pending");
        still = new Attempt("static");
        if (!animated.ready()) animated = new Attempt("animated");
        still.requestId = AssetIds.newRequestId("STICKER");
        still.appearanceId = appearanceId;
        still.reference = reference;
        still.emotion = emotion == null ? "" : emotion;
        still.description = description == null ? "" : description;
        still.prompt = still.emotion.isEmpty() ? still.description.trim()
                : still.emotion + (still.description.trim().isEmpty() ? "" : "，" + still.description.trim());
        still.status = "submitting";
    }

    public Attempt enqueueStatic(String emotion, String description) {
        return enqueueStatic(emotion, description, false);
    }

    /**
     * Unlike beginStatic, the prompt is the description alone, and the attempt goes into the
     * queue, so a queued static can be added even while the draft is locked. Input where both
     * values are null or blank is rejected before any state changes.
     */
    public Attempt enqueueStatic(String emotion, String description, boolean autoAnimate) {
        if ((emotion == null || emotion.trim().isEmpty()) && (description == null || description.trim().isEmpty())) {
            throw new IllegalArgumentException("empty_expression_input");
        }
        Attempt attempt = new Attempt("static");
        attempt.requestId = AssetIds.newRequestId("STICKER");
        attempt.appearanceId = appearanceId;
        attempt.reference = reference;
        attempt.emotion = emotion == null ? "" : emotion;
        attempt.description = description == null ? "" : description;
        attempt.prompt = attempt.description;
        attempt.thenAnimate = autoAnimate;
        attempt.status = "submitting";
        queue.add(attempt);
        return attempt;
    }

    /**
     * The parent job id is matched against the primary static attempt first and then against every
     * queued static attempt, so the last matching queue entry supplies appearanceId, emotion and
     * description. The emotion and description arguments are then overwritten by that copy. With
     * an empty parent id nothing is inherited. No lock check is made.
     */
    public Attempt enqueueAnimate(String parentJobId, String emotion, String description) {
        Attempt attempt = new Attempt("animated");
        attempt.requestId = AssetIds.newRequestId("STICKER");
        attempt.parentJobId = parentJobId == null ? "" : parentJobId;
        if (!attempt.parentJobId.isEmpty() && attempt.parentJobId.equals(still.jobId)) {
            attempt.appearanceId = still.appearanceId;
        }
        for (Attempt item : queue) {
            if (!attempt.parentJobId.isEmpty() && "static".equals(item.kind) && attempt.parentJobId.equals(item.jobId)) {
                attempt.appearanceId = item.appearanceId;
            }
        }
        attempt.emotion = emotion == null ? "" : emotion;
        attempt.description = description == null ? "" : description;
        attempt.prompt = attempt.description;
        if (!attempt.parentJobId.isEmpty()) {
            if (attempt.parentJobId.equals(still.jobId)) attempt.inheritDisplay(still);
            for (Attempt item : queue) {
                if ("static".equals(item.kind) && attempt.parentJobId.equals(item.jobId)) attempt.inheritDisplay(item);
            }
        }
        attempt.status = "submitting";
        queue.add(attempt);
        return attempt;
    }

    /**
     * Can only follow a static attempt that finished with a file and a job id, and only while
     * nothing primary is pending. Any earlier animated attempt is discarded.
     */
    public void confirmAnimate() {
        if (!still.ready() || still.jobId.isEmpty() || locked()) throw new IllegalStateException("not_confirmable");
        animated = new Attempt("animated");
        animated.requestId = AssetIds.newRequestId("STICKER");
        animated.parentJobId = still.jobId;
        animated.prompt = still.prompt;
        animated.status = "submitting";
        animated.appearanceId = still.appearanceId;
        animated.inheritDisplay(still);
    }

    /**
     * Besides the lock, no attempt anywhere may still need work. That includes a complete attempt
     * whose file has not been stored yet.
     */
    public boolean canReplaceReference() {
        return !locked() && next() == null;
    }

    /**
     * The new draft gets a fresh draftId and default fields, and the queue is dropped. Only owner,
     * pet and a pending reconciliation flag from either primary attempt carry over, parked on the
     * new static attempt so the flag is not lost.
     */
    public StickerDraft forNewReference() {
        if (!canReplaceReference()) throw new IllegalStateException("pending");
        StickerDraft next = new StickerDraft();
        next.owner = owner;
        next.pet = pet;
        next.still.reconciliationRequired = still.reconciliationRequired || animated.reconciliationRequired;
        return next;
    }

    public boolean locked() {
        return still.pending() || animated.pending();
    }

    public boolean hasQueued() { return queueNext() != null; }

    public Attempt next() {
        Attempt queued = queueNext();
        if (queued != null) return queued;
        // An attempt still needs work while pending, or when complete but without a stored file.
        if (still.pending() || "complete".equals(still.status) && still.file.isEmpty()) return still;
        return animated.pending() || "complete".equals(animated.status) && animated.file.isEmpty() ? animated : null;
    }

    /**
     * Returns the first queued attempt, in insertion order, that is pending or complete but not
     * yet stored.
     */
    public Attempt queueNext() {
        for (Attempt item : queue) {
            if (item.pending() || "complete".equals(item.status) && item.file.isEmpty()) return item;
        }
        return null;
    }

    /**
     * Counts static entries that are not terminal. These include pending entries and entries with
     * an empty status.
     */
    public int queuedStaticCount() {
        int count = 0;
        for (Attempt item : queue) if ("static".equals(item.kind) && !item.terminal()) count++;
        return count;
    }

    public int queuedAnimateCount() {
        int count = 0;
        for (Attempt item : queue) if ("animated".equals(item.kind) && !item.terminal()) count++;
        return count;
    }

    /**
     * Only terminal entries that have a stored file are dropped. Failed or interrupted entries
     * without a file stay in the queue, and so does a complete entry still waiting for its file.
     */
    public boolean pruneFinishedQueue() {
        boolean removed = false;
        Iterator<Attempt> iterator = queue.iterator();
        while (iterator.hasNext()) {
            Attempt item = iterator.next();
            if (item.terminal() && item.file != null && !item.file.isEmpty()) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    public JSONObject json() throws Exception {
        return new JSONObject().put("draft_id", draftId).put("owner_id", owner).put("pet_id", pet).put("emotion", emotion)
                .put("description", description).put("reference", reference).put("appearance_id", appearanceId).put("display", display)
                .put("static", still.json()).put("animated", animated.json()).put("queue", queueJson());
    }

    /**
     * State of one generation request. It begins blank, is prepared by StickerDraft, and is then
     * updated by apply or rejectStart.
     */
    public static final class Attempt {
        public final String kind;
        public String requestId = "", jobId = "", prompt = "", parentJobId = "", status = "", file = "", errorCode = "", entityId = "";
        public String emotion = "", description = "", appearanceId = "", reference = "";
        public int progress;
        public boolean reconciliationRequired, thenAnimate;

        public Attempt(String kind) { this.kind = kind; }

        private void inheritDisplay(Attempt source) {
            emotion = source.emotion;
            description = source.description;
        }

        /**
         * A null object gives a blank attempt that is neither pending nor terminal. description
         * falls back to prompt only when the key is absent.
         */
        public static Attempt read(JSONObject object, String kind) {
            Attempt attempt = new Attempt(kind);
            if (object == null) return attempt;
            attempt.requestId = object.optString("request_id");
            attempt.jobId = object.optString("job_id");
            attempt.entityId = object.optString("entity_id");
            attempt.prompt = object.optString("prompt");
            attempt.parentJobId = object.optString("parent_job_id");
            attempt.status = object.optString("status");
            attempt.file = object.optString("file");
            attempt.progress = object.optInt("progress");
            attempt.errorCode = object.optString("error_code");
            attempt.emotion = object.optString("emotion");
            attempt.description = object.has("description") ? object.optString("description") : attempt.prompt;
            attempt.appearanceId = object.optString("appearance_id");
            attempt.reference = object.optString("reference");
            attempt.thenAnimate = object.optBoolean("then_animate");
            attempt.reconciliationRequired = object.optBoolean("reconciliation_required");
            return attempt;
        }

        public JSONObject json() throws Exception {
            return new JSONObject().put("kind", kind).put("request_id", requestId).put("job_id", jobId).put("entity_id", entityId)
                    .put("prompt", prompt).put("parent_job_id", parentJobId).put("status", status).put("file", file)
                    .put("progress", progress).put("error_code", errorCode).put("reconciliation_required", reconciliationRequired)
                    .put("emotion", emotion).put("description", description).put("appearance_id", appearanceId)
                    .put("reference", reference).put("then_animate", thenAnimate);
        }

        /**
         * Requires a request id, so a blank attempt with an empty status does not count as
         * pending.
         */
        public boolean pending() { return !requestId.isEmpty() && !terminal(); }

        public boolean ready() { return "complete".equals(status) && !file.isEmpty(); }

        public boolean terminal() {
            return "complete".equals(status) || "failed".equals(status) || "interrupted".equals(status);
        }

        public String displayLabel() {
            if (emotion != null && !emotion.trim().isEmpty()) return emotion.trim();
            return description == null ? "" : description.trim();
        }

        /**
         * Accepted only before any job id is known and only for HTTP 400, 409 or 422. 409 maps to
         * "conflict", and 400 or 422 map to "invalid_input". Any other case throws and leaves the
         * attempt unchanged.
         */
        public void rejectStart(int code) {
            if (!jobId.isEmpty() || code != 400 && code != 409 && code != 422) throw new IllegalStateException("not_rejected");
            status = "failed";
            errorCode = code == 409 ? "conflict" : "invalid_input";
        }

        /**
         * All checks and the asset id lookups run before any field is assigned, so a rejected
         * response leaves the attempt as it was. A missing job_id, status or kind makes getString
         * throw. Progress is clamped to 0 to 100, so 150 becomes 100 and -5 becomes 0. errorCode
         * keeps only the two credit codes, and any other error clears it. reconciliationRequired
         * is recomputed on every response and is true when the flag is set or a credit_warning is
         * present.
         */
        public void apply(JSONObject response) throws Exception {
            String responseJob = response.getString("job_id");
            String responseStatus = response.getString("status");
            if (responseJob.isEmpty() || !kind.equals(response.getString("kind"))
                    || !jobId.isEmpty() && !jobId.equals(responseJob)
                    || !("running".equals(responseStatus) || "complete".equals(responseStatus)
                    || "failed".equals(responseStatus) || "interrupted".equals(responseStatus))) {
                throw new IllegalStateException("invalid_response");
            }
            if ("complete".equals(responseStatus)) {
                // Prefers entity_id and falls back to asset_id when entity_id is absent.
                String serverAssetId = response.optString("entity_id", response.optString("asset_id", ""));
                serverAssetId = AssetIds.requireServerId(serverAssetId);
                AssetIds.guardSame("expression", entityId, serverAssetId);
                entityId = serverAssetId;
            }
            jobId = responseJob;
            status = responseStatus;
            progress = Math.max(0, Math.min(100, response.optInt("progress")));
            String error = response.optString("error");
            errorCode = "credit_required".equals(error) || "action_credit_required".equals(error) ? error : "";
            reconciliationRequired = response.optBoolean("reconciliation_required")
                    || !response.optString("credit_warning", "").isEmpty();
        }
    }
}
