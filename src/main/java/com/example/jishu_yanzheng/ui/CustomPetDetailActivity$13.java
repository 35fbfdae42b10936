/*
 * Merges the account's remotely stored playback settings into the activity's preview state. On a
 * success reply, the pet directory is scanned on the background executor for private playback
 * exclusions. The reply and those exclusions are then posted to the main handler, where each
 * remote appearance entry is compared by revision with what is known locally. A remote entry
 * either replaces the local entry or is skipped, while pending local edits keep their expected
 * revision. The merged state is reconciled, stored on the activity, offered to the inline editor
 * and, when the scan is complete, kept as the playback baseline. Failures and conflicts post a
 * runnable carrying the captured values instead.
 */
package com.example.jishu_yanzheng.ui;

import android.util.Log;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountPlaybackClient;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Captures the account record, request number, identity, mode, local state, pet name and selected
 * path at the moment the playback fetch is made.
 */
class CustomPetDetailActivity$13 implements AccountPlaybackClient.Callback {
    final CustomPetDetailActivity owner;
    final PetRecord account;
    final int request;
    final String identity;
    /**
     * When true, the merge always starts from the captured local state, ignores the inline editor
     * and does not apply local playback.
     */
    final boolean publishing;
    /**
     * Used as the merge base in publishing mode, or when the activity has no preview state.
     */
    final InteractionPreviewState local;
    final String pet;
    final String selectedPath;

    public CustomPetDetailActivity$13(
            CustomPetDetailActivity customPetDetailActivity,
            PetRecord petRecord,
            int request,
            String identity,
            boolean publishing,
            InteractionPreviewState interactionPreviewState,
            String pet,
            String selectedPath) {
        this.owner = customPetDetailActivity;
        this.account = petRecord;
        this.request = request;
        this.identity = identity;
        this.publishing = publishing;
        this.local = interactionPreviewState;
        this.pet = pet;
        this.selectedPath = selectedPath;
    }

    /**
     * Static entry points forward to the private handlers with unchanged arguments.
     */
    public static void forwardPlaybackSuccess(CustomPetDetailActivity$13 callback, PetRecord petRecord, int requestId,
            String expectedIdentity, boolean publishingMode, InteractionPreviewState localState, JSONObject response,
            String petName, LinkedHashMap<String, Set<String>> map, HashSet<String> set, String chosenPath) {
        callback.applyPlaybackSuccess(petRecord, requestId, expectedIdentity, publishingMode, localState, response,
                petName, map, set, chosenPath);
    }

    public static void forwardRetainedFailure(CustomPetDetailActivity$13 callback, PetRecord petRecord, int requestId,
            String expectedIdentity, boolean publishingMode, String chosenPath) {
        callback.applyRetainedFailure(petRecord, requestId, expectedIdentity, publishingMode, chosenPath);
    }

    /**
     * Runs only while the session, request number and identity still match and the activity is
     * alive. Otherwise the reply is dropped and finishPlaybackSync is not called.
     */
    private void applyPlaybackSuccess(
            PetRecord petRecord,
            int requestId,
            String expectedIdentity,
            boolean publishingMode,
            InteractionPreviewState localState,
            JSONObject response,
            String petName,
            Map<String, Set<String>> map,
            Set<String> set,
            String chosenPath) {
        if (UserSessionManager.getInstance().matchesSession(petRecord)
                && requestId == CustomPetDetailActivity.currentRequest(this.owner)
                && expectedIdentity.equals(CustomPetDetailActivity.currentIdentity(this.owner))
                && !this.owner.isFinishing()
                && !this.owner.isDestroyed()) {
            try {
                // Outside publishing mode, the activity's current preview state is the base when
                // it exists; publishing mode always uses the captured local state.
                InteractionPreviewState baseState =
                        !publishingMode && CustomPetDetailActivity.previewState(this.owner) != null
                                ? CustomPetDetailActivity.previewState(this.owner)
                                : localState;
                // The base state is encoded and its playback object, keyed by appearance id, is
                // taken out; the loop below edits this object in place.
                JSONObject playback =
                        new JSONObject(
                                        InteractionPreviewCodec.encode(baseState))
                                .getJSONObject("playback");
                JSONArray appearances = response.getJSONArray("appearances");
                for (int index = 0; index < appearances.length(); index++) {
                    JSONObject remote = appearances.getJSONObject(index);
                    String appearanceId = remote.getString("appearance_id");
                    // An entry is merged only if the base state knows the appearance. Outside
                    // publishing mode, it must also not be the appearance open in the inline
                    // editor while that editor is saving or dirty. For example, a dirty editor on
                    // appearance A leaves A untouched, while B is still merged.
                    if (baseState.appearance(appearanceId) != null
                            && (publishingMode
                                    || CustomPetDetailActivity.inlineEditor(this.owner) == null
                                    || !appearanceId.equals(
                                                    CustomPetDetailActivity.inlineEditor(this.owner)
                                                            .session
                                                            .appearanceId)
                                            || (!CustomPetDetailActivity.inlineEditor(this.owner).isSaving()
                                                    && !CustomPetDetailActivity.inlineEditor(this.owner)
                                                            .session
                                                            .dirty()))) {
                        // Raises the remembered revision to at least the one
                        // InlinePlaybackDispatcher reports for this storage key and never lowers
                        // it; with 3 remembered and 5 stored, 5 is kept.
                        CustomPetDetailActivity.playbackRevisions(this.owner).put(
                                appearanceId,
                                Math.max(
                                        CustomPetDetailActivity.playbackRevisions(this.owner)
                                                .getOrDefault(appearanceId, 0L),
                                        InlinePlaybackDispatcher.revision(
                                                this.owner,
                                                CustomPetDetailActivity.playbackStorageKey(
                                                        this.owner,
                                                        petRecord.name,
                                                        petName,
                                                        appearanceId))));
                        // A remote entry older than the remembered revision is ignored. Equal
                        // counts as current, so remote revision 5 against remembered 5 goes on.
                        if (remote.getLong("revision")
                                >= CustomPetDetailActivity.playbackRevisions(this.owner)
                                        .getOrDefault(appearanceId, 0L)) {
                            // mayAcceptRemote decides from two facts: whether a pending upload
                            // exists and whether unsynced local playback exists for this
                            // appearance.
                            if (InlinePlaybackSession.mayAcceptRemote(
                                    AccountPlaybackClient.hasPending(
                                            this.owner, petRecord, petName, appearanceId),
                                    CustomPetDetailActivity.hasUnsyncedPlayback(
                                            this.owner, petRecord, petName, appearanceId))) {
                                // The accepted remote revision becomes the remembered one.
                                CustomPetDetailActivity.playbackRevisions(this.owner)
                                        .put(appearanceId, remote.getLong("revision"));
                                JSONObject localConfig =
                                        playback.getJSONObject(appearanceId);
                                // The remote config replaces the local one only if the reply
                                // supports idle selection or the local config has no
                                // idle_action_id. So a local idle choice is never overwritten by a
                                // reply that cannot carry one.
                                if (AccountPlaybackClient.supportsIdleSelection(response)
                                        || !localConfig.has("idle_action_id")) {
                                    // A deleted remote entry resets the appearance to the config
                                    // encoded for a fresh state built only from the base state's
                                    // appearances.
                                    if (remote.optBoolean("deleted")) {
                                        playback.put(
                                                appearanceId,
                                                new JSONObject(
                                                                InteractionPreviewCodec.encode(
                                                                        new InteractionPreviewState(
                                                                                baseState
                                                                                        .appearances)))
                                                        .getJSONObject("playback")
                                                        .getJSONObject(appearanceId));
                                    } else {
                                        playback.put(
                                                appearanceId,
                                                remote.getJSONObject("config"));
                                    }
                                }
                            } else {
                                // The remote copy may not replace local edits; keep the revision they expect.
                                JSONObject pending =
                                        AccountPlaybackClient.readPending(
                                                this.owner, petRecord, petName, appearanceId);
                                // The stored preference entry under the storage key takes
                                // precedence over readPending, and either one supplies
                                // expected_revision. With neither, the revision stays as raised
                                // above.
                                String storedPending =
                                        CustomPetDetailActivity.playbackPreferences(this.owner)
                                                .getString(
                                                        CustomPetDetailActivity.playbackStorageKey(
                                                                this.owner,
                                                                petRecord.name,
                                                                petName,
                                                                appearanceId),
                                                null);
                                if (storedPending != null) {
                                    CustomPetDetailActivity.playbackRevisions(this.owner)
                                            .put(
                                                    appearanceId,
                                                    new JSONObject(storedPending)
                                                            .getLong("expected_revision"));
                                } else if (pending != null) {
                                    CustomPetDetailActivity.playbackRevisions(this.owner)
                                            .put(
                                                    appearanceId,
                                                    pending.getLong(
                                                            "expected_revision"));
                                }
                            }
                        }
                    }
                }
                // The edited playback object is wrapped as schema version 1. Role references are
                // resolved against the base state, the exclusions and the activity's role
                // references, and the result is passed through reconcileRemote with the same base
                // and exclusions.
                InteractionPreviewState reconciled =
                        PublicationPrivatePlayback.reconcileRemote(
                                InteractionPreviewCodec.resolveRoleReferences(
                                        new JSONObject()
                                                .put(
                                                        "schema_version",
                                                        1)
                                                .put(
                                                        "playback",
                                                        playback)
                                                .toString(),
                                        baseState,
                                        map,
                                        set,
                                        CustomPetDetailActivity.roleReferences(
                                                this.owner, petRecord.name, petName)),
                                baseState,
                                map,
                                set);
                // Outside publishing mode, and only after a complete scan, the appearance whose
                // image path equals the chosen path is applied as local playback. If several
                // match, the last one wins; with no match, nothing is applied.
                if (!publishingMode && reconciled.scanComplete) {
                    Iterator<InteractionPreviewState.Appearance> iterator =
                            reconciled.appearances.iterator();
                    String matchedId = "";
                    while (iterator.hasNext()) {
                        InteractionPreviewState.Appearance appearance = iterator.next();
                        if (appearance.imagePath.equals(chosenPath)) {
                            matchedId = appearance.id;
                        }
                    }
                    if (!matchedId.isEmpty()) {
                        LocalInteractionPlayback.apply(
                                this.owner,
                                petRecord.name,
                                CustomPetDetailActivity.petDirectory(this.owner),
                                reconciled,
                                matchedId);
                    }
                }
                // The reconciled state becomes the activity's preview state even when the scan is
                // incomplete.
                CustomPetDetailActivity.setPreviewState(
                        this.owner, reconciled);
                // Only a complete scan is kept as the baseline, taken through copy().
                if (reconciled.scanComplete) {
                    CustomPetDetailActivity.setPlaybackBaseline(
                            this.owner, reconciled.copy());
                }
                // Outside publishing mode, the inline editor, if any, receives the reconciled
                // state.
                if (!publishingMode && CustomPetDetailActivity.inlineEditor(this.owner) != null) {
                    CustomPetDetailActivity.inlineEditor(this.owner)
                            .acceptRemote(reconciled);
                }
            } catch (Exception exception) {
                // Any exception is logged and the remaining merge steps are skipped. Revisions
                // already written stay, and finishPlaybackSync below still runs.
                Log.w(
                        "CustomPetDetailActivity",
                        "Private playback retained after unavailable resources",
                        exception);
            }
            CustomPetDetailActivity.finishPlaybackSync(this.owner, chosenPath, publishingMode);
        }
    }

    /**
     * Unlike the success path, nothing is merged here; for a still-current request the sync is
     * simply finished.
     */
    private void applyRetainedFailure(
            PetRecord petRecord, int requestId, String expectedIdentity, boolean publishingMode, String chosenPath) {
        if (UserSessionManager.getInstance().matchesSession(petRecord)
                && requestId == CustomPetDetailActivity.currentRequest(this.owner)
                && expectedIdentity.equals(CustomPetDetailActivity.currentIdentity(this.owner))
                && !this.owner.isFinishing()
                && !this.owner.isDestroyed()) {
            CustomPetDetailActivity.finishPlaybackSync(this.owner, chosenPath, publishingMode);
        }
    }

    @Override // com.example.jishu_yanzheng.data.AccountPlaybackClient.Callback
    public void onSuccess(JSONObject response) {
        // The pet directory is read on the calling thread before the work moves to the executor.
        File file = CustomPetDetailActivity.petDirectory(this.owner);
        CustomPetDetailActivity.backgroundExecutor()
                .execute(
                        () -> {
                                LinkedHashMap<String, Set<String>> map = new LinkedHashMap<>();
                                HashSet<String> set = new HashSet<>();
                                try {
                                    // Fills the map and set with the private playback exclusions
                                    // that later resolution and reconciliation use.
                                    LocalInteractionPlayback
                                            .collectPrivatePlaybackExclusions(file, map, set);
                                } catch (Exception exception) {
                                    Log.w(
                                            "CustomPetDetailActivity",
                                            "Private playback exclusions unavailable; retained local settings");
                                    // If the exclusions cannot be collected, the reply is
                                    // discarded and handled as a failure, so no merge ever runs
                                    // without them.
                                    onFailure("playback_resources_unavailable");
                                    return;
                                }
                                // The main handler receives the reply, the exclusions and every
                                // captured value for the merge on that thread.
                                CustomPetDetailActivity.mainHandler(this.owner)
                                        .post(new DispatchTask(this, this.account, this.request, this.identity,
                                                this.publishing, this.local, response, this.pet, map, set,
                                                this.selectedPath));
                        });
    }

    @Override // com.example.jishu_yanzheng.data.AccountPlaybackClient.Callback
    public void onConflict(JSONObject payload, JSONObject conflictPayload) {
        // The conflict payloads are not inspected; a conflict takes the same path as any other
        // failure.
        onFailure("playback_conflict");
    }

    @Override // com.example.jishu_yanzheng.data.AccountPlaybackClient.Callback
    public void onFailure(String reason) {
        // The reason is not passed on; only the captured request values travel with the runnable.
        CustomPetDetailActivity.mainHandler(this.owner)
                .post(new DetailTaskRunnable2(this, this.account, this.request, this.identity, this.publishing,
                        this.selectedPath));
    }
}
