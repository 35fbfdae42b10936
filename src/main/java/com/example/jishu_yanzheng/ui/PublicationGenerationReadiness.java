/*
 * Decides whether a generated pet's expressions and cover are settled enough to publish, folding
 * local records, an expression recovery report and remote cover-job status into one Result. check
 * skips verification for manifests with no generation job or no originals. Otherwise it confirms
 * session and ownership, recovers expressions, and derives a CoverState through recoverCover and
 * recoverCoverJob, which rely on usableSelection to prove an image is a valid single-file cover
 * entity. Session, ownership and manifest are checked again afterwards, then evaluate turns the
 * report, cover state and unregistered requests into flags and a message. Any exception yields a
 * not-ready result.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;

import com.example.jishu_yanzheng.data.AccountReadyResources;
import com.example.jishu_yanzheng.data.AccountResourceOriginals;
import com.example.jishu_yanzheng.data.AiCoverStore;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.ExpressionRecovery;
import com.example.jishu_yanzheng.data.PrivateAssetSemantics;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PublicationGenerationReadiness {
    /**
     * Cover outcomes. PENDING and UNKNOWN block publishing without counting as failure.
     * CHOICE_REQUIRED means only a manual candidate is usable. The two FAILED states differ by
     * whether a usable cover is still selected.
     */
    public enum CoverState {
        READY,
        CHOICE_REQUIRED,
        PENDING,
        UNKNOWN,
        FAILED_WITH_COVER,
        FAILED_WITHOUT_COVER
    }

    /**
     * Immutable outcome handed to the caller. message is empty when ready and otherwise
     * concatenates one sentence per blocking reason. retrySoon mirrors the report's busy flag.
     */
    public static final class Result {
        public final boolean ready;
        public final boolean pending;
        public final boolean failed;
        public final boolean coverUnavailable;
        public final boolean requireCoverChoice;
        public final boolean retrySoon;
        public final String message;

        /**
         * Shorthand for a result with no pending, failed, cover or retry flags; check uses it both
         * for the plain ready result and for the unverifiable result.
         */
        public Result(boolean ready, String message) {
            this(ready, false, false, false, message);
        }

        // Always builds a not-ready result; the trailing int only distinguishes this overload.
        public Result(boolean pending, boolean failed, boolean coverUnavailable, boolean requireCoverChoice,
                      boolean retrySoon, String message, int overloadTag) {
            this(false, pending, failed, coverUnavailable, requireCoverChoice, retrySoon, message);
        }

        private Result(boolean ready, boolean pending, boolean failed, boolean coverUnavailable, String message) {
            this(ready, pending, failed, coverUnavailable, false, message);
        }

        private Result(boolean ready, boolean pending, boolean failed, boolean coverUnavailable,
                       boolean requireCoverChoice, String message) {
            this(ready, pending, failed, coverUnavailable, requireCoverChoice, false, message);
        }

        /**
         * Every other constructor funnels into this one, defaulting the flags it does not take to
         * false.
         */
        private Result(boolean ready, boolean pending, boolean failed, boolean coverUnavailable,
                       boolean requireCoverChoice, boolean retrySoon, String message) {
            this.ready = ready;
            this.pending = pending;
            this.failed = failed;
            this.coverUnavailable = coverUnavailable;
            this.requireCoverChoice = requireCoverChoice;
            this.retrySoon = retrySoon;
            this.message = message;
        }

        /**
         * Ready result that still asks the user to pick a cover explicitly. evaluate returns it
         * when nothing is pending, uncertain or failed but the cover state is CHOICE_REQUIRED.
         */
        public Result() {
            this(true, false, false, false, true, "请选择封面后继续发布。");
        }
    }

    private PublicationGenerationReadiness() {
    }

    /**
     * Combines the job-level state with what the local selection currently proves. PENDING and
     * UNKNOWN pass through untouched, and FAILED_WITHOUT_COVER only upgrades to FAILED_WITH_COVER
     * when a usable selection exists. Any other state becomes READY if the selection is usable, or
     * CHOICE_REQUIRED if only a manual candidate is. Failing both, it becomes UNKNOWN when a cover
     * job was active and READY when none was. Example: READY with usable false, manual false and
     * active true gives UNKNOWN.
     */
    public static CoverState afterCoverTask(CoverState before, boolean usable, boolean manualCandidate,
                                            boolean activeJobProven) {
        if (before == CoverState.PENDING || before == CoverState.UNKNOWN) return before;
        if (before == CoverState.FAILED_WITHOUT_COVER) {
            return usable ? CoverState.FAILED_WITH_COVER : CoverState.FAILED_WITHOUT_COVER;
        }
        if (usable) return CoverState.READY;
        if (manualCandidate) return CoverState.CHOICE_REQUIRED;
        return activeJobProven ? CoverState.UNKNOWN : CoverState.READY;
    }

    /**
     * A manifest with a blank or absent generation_job_id, or a directory without originals,
     * passes check with no further verification.
     */
    public static boolean legacy(JSONObject manifest, boolean hasOriginals) {
        return manifest.optString("generation_job_id").trim().isEmpty() || !hasOriginals;
    }

    /**
     * With no cover job on record, a creation that requested a cover is still PENDING. Otherwise
     * an empty or dismissed job id counts as READY and any other id as UNKNOWN. recoverCover
     * passes an empty id, so there only PENDING or READY can come out.
     */
    public static CoverState missingCoverJob(JSONObject creation, String activeJobId) {
        if (creation != null && creation.optBoolean("requested_cover")) return CoverState.PENDING;
        return activeJobId.isEmpty() || "dismissed".equals(activeJobId)
                ? CoverState.READY : CoverState.UNKNOWN;
    }

    /**
     * Counts expression requests the creation asked for that the report has not yet seen. Example:
     * requested_expression_count 5 against report.requestedCount 3 gives 2. A report with more
     * than requested clamps to 0, and an unchecked report or a creation without the count
     * contributes nothing.
     */
    public static int missingExpressionRequests(JSONObject creation, ExpressionRecovery.Report report) {
        if (creation == null || !report.checked || !creation.has("requested_expression_count")) return 0;
        return Math.max(0, creation.optInt("requested_expression_count", 0) - report.requestedCount);
    }

    public static Result check(Context context, File dir, CoverGenerationClient.Session session) {
        try {
            JSONObject manifest = AiCoverStore.readManifest(new File(dir, "co_create_manifest.json"));
            if (legacy(manifest, AccountResourceOriginals.hasOriginals(dir))) return ready();
            // A stale session throws here and lands in the outer catch, so no account-scoped work
            // runs for it.
            session.requireCurrent();
            AccountReadyResources.Scope scope = AccountReadyResources.capture(context, session.account);
            File owned = scope.normalize(dir);
            String serverPetId = AssetIds.requireServerId(AiCoverStore.petId(owned));
            scope.requireOwned(owned, serverPetId);
            // Throws if the originals manifest does not validate for this pet id, ending in the
            // generic not-ready result.
            AccountResourceOriginals.validatedManifest(owned, serverPetId);
            ExpressionRecovery.Report report = ExpressionRecovery.recoverWithReport(context, owned, session);
            CoverState state;
            JSONObject creationTruth = manifest.optJSONObject("creation");
            try {
                // While expression recovery is busy the cover is not examined and counts as READY,
                // so busy alone drives the pending outcome. Any exception from the cover work
                // becomes UNKNOWN rather than failing the whole check.
                state = report.busy ? CoverState.READY : recoverCover(context, owned, session, serverPetId, report, creationTruth);
            } catch (Exception ignored) {
                state = CoverState.UNKNOWN;
            }
            // Repeats the session, ownership and manifest checks after the recovery and network
            // calls above, so a change during them discards the computed result.
            session.requireCurrent();
            scope.requireOwned(owned, serverPetId);
            AccountResourceOriginals.validatedManifest(owned, serverPetId);
            // Uses the creation block from the manifest read at the start, not a fresh read.
            int missingRequests = missingExpressionRequests(creationTruth, report);
            return evaluate(report, state, missingRequests);
        } catch (Exception ignored) {
            // Any exception, including a stale session, an unowned directory or malformed JSON,
            // becomes a not-ready result with no flags set and a request to query again.
            return new Result(false, "暂时无法核实生成资源，请重新查询；不会自动发布或重新生成。");
        }
    }

    private static CoverState recoverCover(Context context, File dir, CoverGenerationClient.Session session,
                                           String serverPetId, ExpressionRecovery.Report report,
                                           JSONObject creation) throws Exception {
        AiCoverStore.autoApplyGeneratedCover(context, dir, session);
        AiCoverStore.read(context, dir, session.account.name);
        // Without a known cover from expression recovery nothing below can be proven, so the state
        // is UNKNOWN.
        if (!report.coverKnown) return CoverState.UNKNOWN;
        // activeJob records whether the report named a cover job; afterCoverTask uses it to turn
        // an unusable, non-manual selection into UNKNOWN instead of READY.
        boolean activeJob = !report.coverJobId.isEmpty();
        CoverState cover = activeJob ? recoverCoverJob(context, dir, session, serverPetId, report.coverJobId)
                : missingCoverJob(creation, "");
        // Pending or unverifiable job states end the check early, so later local evidence cannot
        // override them.
        if (cover == CoverState.PENDING || cover == CoverState.UNKNOWN) return cover;
        JSONObject cached = AiCoverStore.read(context, dir, session.account.name);
        // A manual cover record tied to a different job than the report's is checked on its own.
        // An empty job id there gives UNKNOWN, and pending or unknown job states return directly.
        // A failed job replaces the current state with FAILED_WITHOUT_COVER.
        if (cached.optBoolean("manual") && !report.coverJobId.equals(cached.optString("job_id"))) {
            String cachedJobId = cached.optString("job_id");
            CoverState cachedCover = cachedJobId.isEmpty() ? CoverState.UNKNOWN
                    : recoverCoverJob(context, dir, session, serverPetId, cachedJobId);
            if (cachedCover == CoverState.PENDING || cachedCover == CoverState.UNKNOWN) return cachedCover;
            if (cachedCover == CoverState.FAILED_WITHOUT_COVER) cover = cachedCover;
        }
        // Fresh reads are taken here because recoverCoverJob can call attachGeneratedJob and
        // autoApplyGeneratedCover, and afterCoverTask must judge the current selection, private
        // assets and validated manifest.
        JSONObject latest = AiCoverStore.read(context, dir, session.account.name);
        JSONObject privateAssets = PrivateAssetSemantics.read(dir, serverPetId);
        JSONObject latestManifest = AccountResourceOriginals.validatedManifest(dir, serverPetId);
        return afterCoverTask(cover, usableSelection(latest, privateAssets, latestManifest),
                usableManualCandidate(latest, privateAssets, latestManifest), activeJob);
    }

    /**
     * Resolves one cover job, preferring the local record when its job_id matches. A failed
     * terminal status gives FAILED_WITHOUT_COVER. A candidate or confirmed record gives READY only
     * if its proof names the same image with usage cover and that image passes usableSelection as
     * the confirmed private cover. A local record in any other status falls through to the remote
     * status query.
     */
    private static CoverState recoverCoverJob(Context context, File dir, CoverGenerationClient.Session session,
                                              String serverPetId, String jobId) throws Exception {
        JSONObject local = AiCoverStore.read(context, dir, session.account.name);
        if (jobId.equals(local.optString("job_id"))) {
            if (AiCoverStore.isFailedTerminal(local.optString("status"))) {
                return CoverState.FAILED_WITHOUT_COVER;
            }
            if ("candidate".equals(local.optString("status"))
                    || "confirmed".equals(local.optString("status"))) {
                JSONObject localProof = local.optJSONObject("proof");
                if (localProof == null
                        || !local.optString("image_id").equals(localProof.optString("entity_id"))
                        || !"cover".equals(localProof.optString("usage"))) {
                    return CoverState.UNKNOWN;
                }
                // Tests a copy marked confirmed, with private_cover pointed at its own image, so
                // the check asks whether this image itself is a valid cover regardless of what is
                // selected now.
                if (usableSelection(new JSONObject(local.toString()).put("status", "confirmed"),
                        PrivateAssetSemantics.read(dir, serverPetId)
                                .put("private_cover", new JSONObject().put("entity_id", local.getString("image_id"))),
                        AccountResourceOriginals.validatedManifest(dir, serverPetId))) {
                    return CoverState.READY;
                }
                return CoverState.UNKNOWN;
            }
        }
        // The remote call can take time, so the session is re-checked before its answer is used.
        JSONObject status = CoverGenerationClient.status(jobId, session);
        session.requireCurrent();
        String remote = status.optString("status");
        if (AiCoverStore.isFailedTerminal(remote)) {
            return CoverState.FAILED_WITHOUT_COVER;
        }
        // complete and active jobs are attached locally and auto-applied. They give READY only if
        // the reported image_id passes usableSelection as a confirmed private cover. A missing
        // image_id throws, which check reports as UNKNOWN.
        if ("complete".equals(remote) || "active".equals(remote)) {
            AiCoverStore.attachGeneratedJob(context, dir, session, jobId, status);
            AiCoverStore.autoApplyGeneratedCover(context, dir, session);
            if (usableSelection(new JSONObject().put("status", "confirmed")
                            .put("image_id", status.getString("image_id")),
                    PrivateAssetSemantics.read(dir, serverPetId)
                            .put("private_cover", new JSONObject().put("entity_id", status.getString("image_id"))),
                    AccountResourceOriginals.validatedManifest(dir, serverPetId))) {
                return CoverState.READY;
            }
            return CoverState.UNKNOWN;
        }
        // Known in-progress statuses stay PENDING; any unrecognised status is UNKNOWN rather than
        // failed.
        return pendingStatus(remote) ? CoverState.PENDING : CoverState.UNKNOWN;
    }

    /**
     * A manual candidate counts only if its proof matches its image with usage cover and that
     * image, treated as confirmed, passes usableSelection. private_cover is removed first, which
     * forces usableSelection to fall back to the record's own image_id.
     */
    public static boolean usableManualCandidate(JSONObject local, JSONObject privateAssets,
                                                JSONObject sourceManifest) throws Exception {
        if (!local.optBoolean("manual") || !"candidate".equals(local.optString("status"))) return false;
        JSONObject proof = local.optJSONObject("proof");
        if (proof == null || !local.optString("image_id").equals(proof.optString("entity_id"))
                || !"cover".equals(proof.optString("usage"))) return false;
        JSONObject withoutPrivateCover = new JSONObject(privateAssets.toString());
        withoutPrivateCover.remove("private_cover");
        return usableSelection(new JSONObject(local.toString()).put("status", "confirmed"),
                withoutPrivateCover, sourceManifest);
    }

    public static boolean usableSelection(JSONObject local, JSONObject privateAssets,
                                          JSONObject sourceManifest) throws Exception {
        // The chosen id is private_cover.entity_id when present, else the local image_id. A
        // private_cover key whose value is null or lacks an entity_id blocks the fallback and
        // returns false. An unconfirmed local record is rejected both for the fallback and when it
        // names the same image as private_cover. A private cover that differs from the local image
        // ignores the local status.
        JSONObject privateCover = privateAssets.optJSONObject("private_cover");
        String id = privateCover == null ? "" : privateCover.optString("entity_id");
        String localId = local.optString("image_id");
        if (id.isEmpty()) {
            if (privateAssets.has("private_cover")
                    || !"confirmed".equals(local.optString("status"))) return false;
            id = localId;
        } else if (id.equals(localId) && !"confirmed".equals(local.optString("status"))) {
            return false;
        }
        // Throws for an id that is not a server id, which callers turn into UNKNOWN or a not-ready
        // result.
        AssetIds.requireServerId(id);
        if (PrivateAssetSemantics.isExcludedCover(sourceManifest, id,
                PrivateAssetSemantics.excludedIds(privateAssets))) return false;
        // Only the first entity with a matching id decides, and a missing files object throws. The
        // entity must have exactly one display file and be an appearance, or an expression with
        // role cover; && binds tighter than ||, so role is checked only for expressions. Example:
        // an expression with role cover and one display file gives true, and with two display
        // files gives false.
        JSONArray entities = sourceManifest.getJSONArray("entities");
        for (int i = 0; i < entities.length(); i++) {
            JSONObject entity = entities.getJSONObject(i);
            if (!id.equals(entity.optString("entity_id"))) continue;
            JSONArray display = entity.getJSONObject("files").optJSONArray("display");
            return display != null && display.length() == 1 && ("appearance".equals(entity.optString("kind"))
                    || "expression".equals(entity.optString("kind"))
                    && "cover".equals(entity.optString("role")));
        }
        return false;
    }

    /**
     * Treats every requested expression as registered.
     */
    public static Result evaluate(ExpressionRecovery.Report report, CoverState cover) {
        return evaluate(report, cover, 0);
    }

    /**
     * Pending covers a busy recovery, pending expressions, unregistered requests or a pending
     * cover. Uncertain means an unchecked, non-busy report or an UNKNOWN cover. Failures only
     * count when neither holds, so a failed expression alongside one still pending reports
     * pending, not failed.
     */
    public static Result evaluate(ExpressionRecovery.Report report, CoverState cover, int missingRequested) {
        boolean pending = report.busy || report.pending > 0 || missingRequested > 0 || cover == CoverState.PENDING;
        boolean uncertain = !report.checked && !report.busy || cover == CoverState.UNKNOWN;
        boolean coverFailed = cover == CoverState.FAILED_WITHOUT_COVER;
        boolean coverChoice = cover == CoverState.CHOICE_REQUIRED;
        boolean failed = (report.failed > 0 || coverFailed || cover == CoverState.FAILED_WITH_COVER)
                && !pending && !uncertain;
        // When nothing blocks, CHOICE_REQUIRED still returns a ready result, but one that asks for
        // an explicit cover choice.
        if (!pending && !uncertain && !failed) {
            return coverChoice
                    ? new Result()
                    : ready();
        }

        // Each blocking reason adds its own sentence in a fixed order. Example: a busy report with
        // 2 pending expressions gives the syncing sentence followed by the still-generating
        // sentence carrying 2.
        StringBuilder message = new StringBuilder();
        if (report.busy) message.append("正在同步生成结果，请稍候。");
        if (missingRequested > 0) {
            message.append("等待表情任务登记（").append(missingRequested).append("项）。");
        }
        if (report.pending > 0) {
            message.append("表情仍在生成或交付中（").append(report.pending).append("项）。");
        }
        if (cover == CoverState.PENDING) message.append("封面仍在生成中。");
        if (!report.checked && !report.busy) {
            message.append("尚无法核实表情任务，请重新查询。");
        }
        if (cover == CoverState.UNKNOWN) {
            message.append("尚无法核实封面或确认落盘，请重新查询或选择已有封面。");
        }
        if (failed && report.failed > 0) {
            message.append("表情生成已失败（").append(report.failed).append("项），可重新生成。");
        }
        if (failed && coverFailed) message.append("封面生成已失败，请重新生成或明确选择已有封面。");
        if (failed && cover == CoverState.FAILED_WITH_COVER) {
            message.append("封面生成已失败，可重新生成，或确认仅发布已完成内容并使用已有封面。");
        }
        if (coverChoice) message.append("手动封面已就绪，请明确选择封面。");
        // coverUnavailable follows FAILED_WITHOUT_COVER even when pending or uncertainty
        // suppressed failed, and retrySoon is set only while recovery is busy.
        return new Result(pending, failed, coverFailed, coverChoice, report.busy, message.toString(), 0);
    }

    /**
     * Remote statuses treated as still in progress; the comparison is exact and case-sensitive.
     */
    public static boolean pendingStatus(String value) {
        return "pending".equals(value) || "queued".equals(value) || "running".equals(value)
                || "processing".equals(value) || "generating".equals(value);
    }

    private static Result ready() {
        return new Result(true, "");
    }
}
