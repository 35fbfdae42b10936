/*
 * Assembles playback state for private publication from a baseline, an optional remote record and
 * local dirty records. load copies the baseline as the remote base and decodes the remote config
 * over it. It then overlays each dirty appearance after checking its scope and status, and for
 * prepared records it requires that the remote already holds the same config. Result pairs that
 * state with the appearance IDs treated as saved. fillFromPublic copies chosen appearances'
 * playback from a baseline into a private state, and reconcileRemote decodes a remote config
 * against a previous state. Failures are reported as IOException codes.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AccountPlaybackClient;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class PublicationPrivatePlayback {
    private PublicationPrivatePlayback() {}

    /**
     * The saved set keeps insertion order and drops duplicates. It lists remote IDs first, then
     * dirty IDs.
     */
    public static final class Result {
        final InteractionPreviewState state;
        final Set<String> saved = new LinkedHashSet<>();
        public Result(InteractionPreviewState state) { this.state = state; }
    }

    public static InteractionPreviewState fillFromPublic(
            InteractionPreviewState baseline,
            InteractionPreviewState privateState,
            Set<String> fillIds) throws IOException {
        // Both states must be fully scanned before any playback is copied.
        if (!baseline.scanComplete || !privateState.scanComplete) {
            throw new IOException("publication_baseline_resources_missing");
        }
        InteractionPreviewState state = privateState.copy();
        // Each fill ID needs an appearance in both states and valid baseline playback. The first
        // failing ID aborts the whole fill, so no partly filled state is returned.
        for (String id : fillIds) {
            if (baseline.appearance(id) == null || state.appearance(id) == null
                    || !baseline.validPlayback(id)) {
                throw new IOException("private_playback_appearance_missing");
            }
            state.playback.put(id, baseline.playback.get(id).copy());
        }
        return state;
    }

    public static Result load(
            InteractionPreviewState baseline,
            String playbackConfig,
            Map<String, String> dirtyByAppearanceId,
            String expectedOwnerId,
            String expectedApi,
            String expectedPetId,
            Map<String, Set<String>> excluded,
            Set<String> fatalExcludedIds) throws Exception {
        InteractionPreviewState remote = baseline.copy();
        // The remote base starts out complete. The final flag then depends only on the decodes
        // below and on the baseline check at the end.
        remote.scanComplete = true;
        JSONObject remotePlayback = null;
        if (playbackConfig != null) {
            JSONObject root = new JSONObject(playbackConfig);
            // Before decoding, version must be the Integer 1 or 2 and config must be a String. For
            // example, "version":"1" is rejected. JSONObject.get throws if either key is absent.
            Object version = root.get("version");
            if (!(version instanceof Integer)
                    || ((int) version != 1 && (int) version != 2)
                    || !(root.get("config") instanceof String)) {
                throw new IOException("private_playback_record_invalid");
            }
            // The raw playback object is kept only to list the remote keys and to compare each
            // prepared dirty appearance with its remote config.
            remotePlayback = new JSONObject(root.getString("config")).getJSONObject("playback");
        }
        // Without a remote record the state is just the remote base, which is the baseline marked
        // complete.
        InteractionPreviewState state = playbackConfig == null
                ? remote.copy()
                : InteractionPreviewCodec.decode(new JSONObject(playbackConfig).getString("config"),
                remote, excluded, fatalExcludedIds);
        Result result = new Result(state);
        if (remotePlayback != null) {
            java.util.Iterator<String> ids = remotePlayback.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                // Remote appearances in the fatal exclusion set are never reported as saved.
                if (!fatalExcludedIds.contains(id)) result.saved.add(id);
            }
        }

        for (java.util.Map.Entry<String, String> entry : dirtyByAppearanceId.entrySet()) {
            String appearanceId = entry.getKey();
            JSONObject record = new JSONObject(entry.getValue());
            // A dirty record must name the expected owner, api and pet, and its appearance_id must
            // equal its own map key.
            if (!expectedOwnerId.equals(record.optString("owner_id"))
                    || !expectedApi.equals(record.optString("api"))
                    || !expectedPetId.equals(record.optString("pet_id"))
                    || !appearanceId.equals(record.optString("appearance_id"))) {
                throw new IOException("dirty_scope_mismatch");
            }
            String status = record.getString("status");
            // Only "local_committed" and "prepared" records are accepted; any other status aborts
            // the load.
            if (!"local_committed".equals(status) && !"prepared".equals(status)) {
                throw new IOException("private_playback_dirty_status_invalid");
            }
            if (!(record.get("config") instanceof String)) {
                throw new IOException("private_playback_record_invalid");
            }
            // getJSONObject throws if the record's config has no playback entry for its own
            // appearance.
            JSONObject dirtyAppearance = new JSONObject(record.getString("config"))
                    .getJSONObject("playback").getJSONObject(appearanceId);
            // Each dirty record is decoded against the remote base, not against the state being
            // built, so one dirty overlay never affects how another is decoded.
            InteractionPreviewState saved = InteractionPreviewCodec.decode(
                    record.getString("config"), remote, excluded, fatalExcludedIds);
            // prepared 记录必须已出现在远端且配置一致
            if ("prepared".equals(status)) {
                if (remotePlayback == null || !remotePlayback.has(appearanceId)
                        || !AccountPlaybackClient.sameConfig(
                        remotePlayback.getJSONObject(appearanceId), dirtyAppearance)) {
                    throw new IOException("private_playback_commit_unconfirmed");
                }
            }
            // A fatally excluded appearance is still validated and decoded, and its completeness
            // is still folded in, but its playback is neither overlaid nor counted as saved.
            if (!fatalExcludedIds.contains(appearanceId)) {
                if (state.appearance(appearanceId) == null
                        || saved.playback.get(appearanceId) == null) {
                    throw new IOException("private_playback_appearance_missing");
                }
                state.playback.put(appearanceId, saved.playback.get(appearanceId).copy());
                result.saved.add(appearanceId);
            }
            // The &= means a single incomplete dirty decode leaves the whole state incomplete.
            state.scanComplete &= saved.scanComplete;
        }
        state.scanComplete &= baseline.scanComplete;
        return result;
    }

    public static InteractionPreviewState previousForScan(
            InteractionPreviewState previous, boolean previousScoped, boolean scanScoped) {
        // The previous state is reused only when both scoping flags agree. For example, a scoped
        // previous state with an unscoped scan yields null.
        return previous != null && previousScoped == scanScoped ? previous.copy() : null;
    }

    public static InteractionPreviewState reconcileRemote(
            String configJson,
            InteractionPreviewState previous,
            Map<String, Set<String>> excluded,
            Set<String> fatalExcludedIds) throws Exception {
        // Reconciling needs a previous state to decode against, so a null one fails immediately.
        if (previous == null) throw new IOException("private_playback_remote_baseline_missing");
        InteractionPreviewState state = InteractionPreviewCodec.decode(
                configJson, previous, excluded, fatalExcludedIds);
        // Both the previous state and the decoded one must be complete.
        if (!previous.scanComplete || !state.scanComplete) {
            throw new IOException("private_playback_remote_resources_missing");
        }
        return state;
    }
}
