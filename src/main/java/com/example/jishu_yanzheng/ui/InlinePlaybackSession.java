/*
 * Holds an editable copy of one appearance's playback settings next to a baseline snapshot, so the
 * UI can reorder actions, detect unsaved changes and decide whether a save is allowed. The
 * constructor copies the source state into edit and that appearance's playback into original.
 * dirty compares the two field by field, while acceptLocalCommit, restorePlayback and
 * restoreCommitted move values between them after a save or rollback. Static helpers support the
 * save flow: commit runs the SaveOperations steps in a fixed order, mergeAppearance folds a newer
 * incoming state into the local edit, revision and scope checks guard acknowledgements, and
 * further methods build diagnostic and user-facing strings.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class InlinePlaybackSession {
    final String appearanceId;
    /**
     * Working copy of the whole state. The instance methods change only the playback entry for
     * appearanceId, but canSave and unavailable also read scan status, validity and media from it.
     */
    final InteractionPreviewState edit;
    /**
     * Baseline for dirty(). It is replaced only by acceptLocalCommit and handed out only as
     * copies, so edits to the working playback never alter it.
     */
    private InteractionPreviewState.Playback original;

    public InlinePlaybackSession(InteractionPreviewState source, String appearance) {
        this(source, appearance, null);
    }

    /**
     * When refreshed is given, the edit starts from that playback while original still holds the
     * source's playback, so dirty() reports true wherever the two differ.
     */
    public InlinePlaybackSession(InteractionPreviewState source,
                                 String appearance,
                                 InteractionPreviewState.Playback refreshed) {
        if (source.appearance(appearance) == null) {
            throw new IllegalArgumentException("Unknown appearance");
        }
        appearanceId = appearance;
        edit = source.copy();
        original = source.playback.get(appearance).copy();
        if (refreshed != null) {
            edit.playback.put(appearance, refreshed.copy());
        }
    }

    public InteractionPreviewState.Playback playback() {
        return edit.playback.get(appearanceId);
    }

    /**
     * A save needs a finished scan, an image path for every ordered action and a playback that the
     * state itself accepts as valid; any one failing disables saving.
     */
    public boolean canSave() {
        return edit.scanComplete
                && unavailable().isEmpty()
                && edit.validPlayback(appearanceId);
    }

    /**
     * Every field of the working playback is checked against the baseline, and order and enabled
     * are compared with equals, so a reorder alone marks the session dirty.
     */
    public boolean dirty() {
        InteractionPreviewState.Playback p = playback();
        return p.ordered != original.ordered
                || p.specialEnabled != original.specialEnabled
                || p.probabilityTrigger != original.probabilityTrigger
                || p.interactionCount != original.interactionCount
                || p.probability != original.probability
                || p.cooldownMinutes != original.cooldownMinutes
                || !Objects.equals(p.specialId, original.specialId)
                || p.idleChoiceSet != original.idleChoiceSet
                || !Objects.equals(p.idleActionId, original.idleActionId)
                || !p.order.equals(original.order)
                || !p.enabled.equals(original.enabled);
    }

    /**
     * Reads the target index before removing moved. Example: with order [a,b,c], moveTo(c,a) finds
     * index 0, removes c and inserts it at 0, giving [c,a,b]. Moving downward, moveTo(a,c) finds
     * index 2, removal leaves [b,c], and the insert at 2 gives [b,c,a]. It returns false and
     * changes nothing when the playback is unordered, either id is absent, or both ids are the
     * same.
     */
    public boolean moveTo(String moved, String before) {
        InteractionPreviewState.Playback p = playback();
        if (!p.ordered || !p.order.contains(moved) || !p.order.contains(before)
                || moved.equals(before)) {
            return false;
        }
        int index = p.order.indexOf(before);
        p.order.remove(moved);
        p.order.add(index, moved);
        return true;
    }

    /**
     * Collects the ordered action ids, in order, whose media is missing or has no image path. An
     * empty result is one of the conditions canSave requires.
     */
    public List<String> unavailable() {
        ArrayList<String> missing = new ArrayList<>();
        for (String id : playback().order) {
            InteractionPreviewState.Media media = edit.media(appearanceId, id);
            if (media == null || media.imagePath == null || media.imagePath.isEmpty()) {
                missing.add(id);
            }
        }
        return missing;
    }

    /**
     * Takes the current edit as the new baseline, so dirty() is false until the next change.
     */
    public void acceptLocalCommit() { original = playback().copy(); }

    /**
     * Sets the baseline to a copy of committed and leaves the edit untouched, so dirty() then
     * reports any difference between the two.
     */
    public void acceptLocalCommit(InteractionPreviewState.Playback committed) {
        original = committed.copy();
    }

    /**
     * Overwrites the working playback with a copy of committed and keeps the baseline unchanged.
     */
    public void restorePlayback(InteractionPreviewState.Playback committed) {
        edit.playback.put(appearanceId, committed.copy());
    }

    /**
     * Returns a copy, so callers cannot alter the baseline through the result.
     */
    public InteractionPreviewState.Playback committedPlayback() { return original.copy(); }

    public void restoreCommitted() { edit.playback.put(appearanceId, original.copy()); }

    /**
     * Outcome of a save: whether the local write succeeded and whether cloud sync is still
     * outstanding.
     */
    public final static class SaveResult {
        final boolean localSuccess;
        final boolean cloudPending;

        public SaveResult(boolean local, boolean cloud) {
            localSuccess = local;
            cloudPending = cloud;
        }
    }

    /**
     * Steps that commit() calls in declaration order; an exception from any step stops the steps
     * after it.
     */
    public interface SaveOperations {
        void prepare() throws Exception;
        void applyLocal() throws Exception;
        void markCommitted() throws Exception;
        void enqueueCloud() throws Exception;
    }

    /**
     * Tracks request ids whose local record outcome is unresolved. begin adds an id, confirmed
     * removes it, and blocked is true in between. All three methods synchronize on the guard, so
     * threads share one consistent set, and because it is a set, two begins followed by one
     * confirmed leave the id unblocked.
     */
    public final static class LocalRecordGuard {
        private final java.util.Set<String> uncertain = new HashSet<>();

        public synchronized void begin(String requestId) { uncertain.add(requestId); }

        public synchronized void confirmed(String requestId) { uncertain.remove(requestId); }

        public synchronized boolean blocked(String requestId) {
            return uncertain.contains(requestId);
        }
    }

    /**
     * Returns a new list holding the saved ids; pending has no effect on the result.
     */
    public static List<String> displayOrder(List<String> saved, String pending) {
        return new ArrayList<>(saved);
    }

    /**
     * True only with unsaved edits, two non-null request ids that differ, and an attempt made at
     * the pending revision. Example: pending r1 at revision 5 and attempted r2 at revision 5 with
     * dirty set gives true; attempted revision 4 gives false.
     */
    public static boolean mayAdvanceUnsent(String pendingRequest,
                                           long pendingRevision,
                                           String attemptedRequest,
                                           long attemptedRevision,
                                           boolean dirty) {
        return dirty
                && pendingRequest != null
                && attemptedRequest != null
                && !pendingRequest.equals(attemptedRequest)
                && attemptedRevision == pendingRevision;
    }

    /**
     * Remote state is taken only when there are no local edits and no save in progress.
     */
    public static boolean mayAcceptRemote(boolean dirty, boolean saving) {
        return !dirty && !saving;
    }

    /**
     * Starts from a copy of incoming but keeps the current appearance's playback, then appends, at
     * the end, each id incoming lists and current lacks, enabling it only if incoming enabled it.
     * Example: current order [a,b] and incoming [b,c] with c enabled give [a,b,c] with c enabled.
     * Other appearances come from incoming, and scanComplete is true only if both states finished
     * scanning.
     */
    public static InteractionPreviewState mergeAppearance(
            InteractionPreviewState incoming,
            InteractionPreviewState current,
            String appearance) {
        if (incoming == null || incoming.appearance(appearance) == null
                || current.playback.get(appearance) == null) {
            throw new IllegalArgumentException("Missing current appearance");
        }
        InteractionPreviewState next = incoming.copy();
        InteractionPreviewState.Playback result = current.playback.get(appearance).copy();
        for (String id : incoming.playback.get(appearance).order) {
            if (!result.order.contains(id)) {
                result.order.add(id);
                if (incoming.playback.get(appearance).enabled.contains(id)) {
                    result.enabled.add(id);
                }
            }
        }
        next.playback.put(appearance, result);
        next.scanComplete = incoming.scanComplete && current.scanComplete;
        return next;
    }

    /**
     * The pet check runs first and fails on a null or empty captured pet or on any mismatch; the
     * dirty-key check then fails on null or mismatch. Both raise IOException, so the save is
     * refused.
     */
    public static void requireSaveScope(String capturedPet,
                                        String savePet,
                                        String capturedKey,
                                        String saveKey) throws IOException {
        if (capturedPet == null || capturedPet.isEmpty() || !capturedPet.equals(savePet)) {
            throw new IOException("playback_pet_scope_changed");
        }
        if (capturedKey == null || !capturedKey.equals(saveKey)) {
            throw new IOException("playback_dirty_key_mismatch");
        }
    }

    /**
     * True when the committed baseline had an idle choice set, the prepared payload drops it, and
     * the default was not confirmed. A null baseline or payload gives false.
     */
    public static boolean requiresDefaultRestore(boolean confirmedDefault,
                                                 InteractionPreviewState.Playback committedBaseline,
                                                 InteractionPreviewState.Playback preparedPayload) {
        return !confirmedDefault
                && committedBaseline != null && committedBaseline.idleChoiceSet
                && preparedPayload != null && !preparedPayload.idleChoiceSet;
    }

    /**
     * Builds two log lines. The first compares the baseline and frozen states. The second counts
     * appearances and actions named in the saved JSON that frozen no longer has. A parse failure
     * is caught and reported as oldConfigReadable=false, together with whatever counts were
     * gathered before it.
     */
    public static List<String> prepareMergeDiagnostics(
            String refusedActionsJson,
            InteractionPreviewState incoming,
            InteractionPreviewState frozen,
            String appearance,
            Map<String, Set<String>> actionTombstones,
            Set<String> appearanceTombstones) {
        int tombstoneCount = 0;
        // Total number of tombstoned actions across all appearances.
        for (Set<String> actions : actionTombstones.values()) tombstoneCount += actions.size();
        ArrayList<String> lines = new ArrayList<>();
        lines.add("phase=prepare_merge selected=" + diagnosticId(appearance)
                + " baseline.scanComplete=" + incoming.scanComplete
                + " frozen.scanComplete=" + frozen.scanComplete
                + " baseline.validPlayback=" + incoming.validPlayback(appearance)
                + " frozen.validPlayback=" + frozen.validPlayback(appearance)
                + " baseline.appearances=" + incoming.appearances.size()
                + " frozen.appearances=" + frozen.appearances.size()
                + " root.tombstoneActions=" + tombstoneCount
                + " root.tombstoneAppearances=" + appearanceTombstones.size());
        int missingAppearances = 0;
        int missingActions = 0;
        int tombstonedMissing = 0;
        ArrayList<String> appearanceIds = new ArrayList<>();
        ArrayList<String> actionIds = new ArrayList<>();
        boolean readable = true;
        try {
            // A missing saved config reads as an empty playback map.
            JSONObject savedPlayback = refusedActionsJson == null
                    ? new JSONObject()
                    : new JSONObject(refusedActionsJson).getJSONObject("playback");
            Iterator<String> savedAppearances = savedPlayback.keys();
            while (savedAppearances.hasNext()) {
                String currentAppearance = savedAppearances.next();
                if (frozen.appearance(currentAppearance) == null) {
                    missingAppearances++;
                    // At most six sample ids are kept; the omitted fields report the rest. For
                    // example, 9 missing gives 6 ids listed and omitted=3.
                    if (appearanceIds.size() < 6) appearanceIds.add(diagnosticId(currentAppearance));
                }
                JSONArray saved = savedPlayback
                        .getJSONObject(currentAppearance).getJSONArray("order");
                for (int index = 0; index < saved.length(); index++) {
                    String actionId = saved.getString(index);
                    if (frozen.media(currentAppearance, actionId) == null) {
                        missingActions++;
                        // A missing action counts as tombstoned if its whole appearance or that
                        // specific action was deleted.
                        if (appearanceTombstones.contains(currentAppearance)
                                || actionTombstones.getOrDefault(currentAppearance, Collections.emptySet())
                                .contains(actionId)) {
                            tombstonedMissing++;
                        }
                        if (actionIds.size() < 6) {
                            actionIds.add(diagnosticId(currentAppearance)
                                    + ":" + diagnosticId(actionId));
                        }
                    }
                }
            }
        } catch (Exception ignored) { readable = false; }
        lines.add("phase=prepare_merge oldConfigReadable=" + readable
                + " oldMissingAppearanceCount=" + missingAppearances
                + " oldMissingAppearanceIds=" + appearanceIds
                + " omittedAppearances=" + Math.max(0, missingAppearances - appearanceIds.size())
                + " oldMissingActionCount=" + missingActions
                + " oldMissingActionIds=" + actionIds
                + " omittedActions=" + Math.max(0, missingActions - actionIds.size())
                + " tombstonedMissingActions=" + tombstonedMissing);
        return lines;
    }

    /**
     * Any id that fails the server-issued check is logged as a placeholder instead of its raw
     * text.
     */
    private static String diagnosticId(String value) {
        return AssetIds.isServerIssuedEntityId(value) ? value : "<invalid-id>";
    }

    /**
     * Exclusions from the private playback directory are added to the tombstone collections first,
     * so the decode call receives the collections already filled.
     */
    public static InteractionPreviewState restoreSavedBaseline(
            File privatePlaybackRoot,
            String refusedActionsJson,
            InteractionPreviewState current,
            Map<String, Set<String>> actionTombstones,
            Set<String> appearanceTombstones) throws Exception {
        LocalInteractionPlayback.collectPrivatePlaybackExclusions(
                privatePlaybackRoot, actionTombstones, appearanceTombstones);
        return InteractionPreviewCodec.decode(refusedActionsJson, current,
                actionTombstones, appearanceTombstones);
    }

    /**
     * Runs the steps strictly in sequence. If prepare or applyLocal throws, nothing is marked
     * committed or queued; if markCommitted throws, the cloud step is skipped.
     */
    public static void commit(SaveOperations operations) throws Exception {
        operations.prepare();
        operations.applyLocal();
        operations.markCommitted();
        operations.enqueueCloud();
    }

    /**
     * Links the upload's request id to the predecessor that blocked it, using a generic
     * unavailable code when code is null. getString throws if upload lacks a string request_id.
     */
    public static JSONObject failedSyncIntent(JSONObject upload,
                                              String predecessor,
                                              String code) throws Exception {
        return new JSONObject()
                .put("request_id", upload.getString("request_id"))
                .put("blocked_by_request_id", predecessor)
                .put("error", code == null
                        ? "playback_sync_unavailable" : code);
    }

    /**
     * Reports the first stack frame, or the second one when the first frame's method is named
     * error and a second frame exists. An empty stack gives origin unknown.
     */
    public static String failureDiagnostic(String phase, Throwable thrown) {
        StackTraceElement[] stack = thrown.getStackTrace();
        int index = stack.length > 1
                && "error".equals(stack[0].getMethodName()) ? 1 : 0;
        String origin = stack.length == 0 ? "unknown"
                : stack[index].getClassName() + "."
                + stack[index].getMethodName() + ":" + stack[index].getLineNumber();
        return "phase=" + phase + " type=" + thrown.getClass().getSimpleName()
                + " origin=" + origin;
    }

    /**
     * Accepts only a receipt exactly one past the pending revision for the same attempt. Example:
     * pending 7, attempted 7, remote 8 returns 8, while remote 9 or attempted 6 throws. A negative
     * pending revision is rejected, and so is Long.MAX_VALUE, because pending + 1 would overflow.
     */
    public static long acknowledgedRevision(long pendingRevision,
                                            long attemptedRevision,
                                            long remoteRevision) {
        if (pendingRevision < 0L || pendingRevision == Long.MAX_VALUE
                || attemptedRevision != pendingRevision
                || remoteRevision != pendingRevision + 1L) {
            throw new IllegalArgumentException("Invalid playback receipt revision");
        }
        return remoteRevision;
    }

    /**
     * Not pending yields the synced message. Known error codes each map to their own text, an
     * unknown non-empty error gets a general saved-locally message, and a pending save with a null
     * or empty error gets the plain saved text.
     */
    public static String syncFeedback(boolean pending, String error) {
        if (!pending) return "已同步";
        if ("playback_conflict".equals(error)) {
            return "已保存到本机，另一台设备也有修改，请核对";
        }
        if ("playback_network_unavailable".equals(error)) {
            return "已保存，将在联网后同步";
        }
        if ("playback_http_401".equals(error)
                || "playback_http_403".equals(error)
                || "account_auth_unavailable".equals(error)) {
            return "已保存到本机，同步权限校验未通过";
        }
        if ("playback_http_404".equals(error)) return "已保存到本机，同步接口暂不可用";
        return error == null || error.isEmpty() ? "已保存" : "已保存到本机，同步未完成";
    }

    /**
     * One-line summary of a merged state for the selected appearance, in the same phase format as
     * the prepare-merge lines.
     */
    public static String mergeResultDiagnostic(InteractionPreviewState result, String appearance) {
        return "phase=merge_result"
                + " next.scanComplete=" + result.scanComplete
                + " next.validPlayback=" + result.validPlayback(appearance)
                + " next.appearances=" + result.appearances.size();
    }

}
