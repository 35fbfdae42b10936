package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.PetIdentity;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Saves one appearance's edited playback. The edit is merged into the pet's applied playback,
 * stored as the pet's draft and applied through LocalInteractionPlayback.apply, and recorded as a
 * local_committed intent under the dispatcher key. On the main thread the intent is then handed
 * to InlinePlaybackDispatcher (which syncs through AccountPlaybackClient) and the completion gets
 * the result. The completion always runs on the main thread with a non-null SaveResult.
 */
final class InlinePlaybackSaveTask {
    private static final String TAG = "InlinePlaybackSave";
    /** One save at a time, in submission order, so a later edit never lands under an earlier one. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public interface Completion {
        void complete(InteractionPreviewState state, InlinePlaybackSession.SaveResult result,
                Exception error);
    }

    private InlinePlaybackSaveTask() {}

    /**
     * The dispatcher key of one appearance's playback intent, as LocalIdleSelectionStore builds it.
     */
    static String storageKey(PetRecord account, String pet, String appearance) throws Exception {
        return "https://studio.example:" + InteractionPreviewDraftStore.key(account.name, pet)
                + ":" + appearance;
    }

    /**
     * nextRecord is the appearance the applied playback keeps selected; null selects the edited
     * appearance. revision is the last revision the account acknowledged for localKey. Every
     * save runs on the save worker; an immediate save blocks the calling thread until it has run.
     */
    public static void submit(Context context, PetRecord account, File root, String pet,
            String appearance, String localKey, InteractionPreviewState state, boolean immediate,
            long revision, Completion completion, String nextRecord) {
        Context application = context.getApplicationContext();
        InteractionPreviewState frozen = state.copy();
        Runnable work = () -> {
            try {
                save(application, account, root, pet, appearance, localKey, frozen, revision,
                        completion, nextRecord);
            } catch (Exception error) {
                Log.w(TAG, InlinePlaybackSession.failureDiagnostic("save_task", error));
                InlinePlaybackDispatcher.mainHandler().post(new InteractionSaveRunnable(frozen, false,
                        account, application, pet, appearance, localKey, completion, error));
            }
        };
        if (immediate) {
            try {
                WORKER.submit(work).get();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException failed) {
                Log.w(TAG, InlinePlaybackSession.failureDiagnostic("save_task", failed));
            }
        } else WORKER.execute(work);
    }

    private static void save(Context context, PetRecord account, File root, String pet,
            String appearance, String localKey, InteractionPreviewState state, long revision,
            Completion completion, String nextRecord) throws Exception {
        UserSessionManager sessions = UserSessionManager.getInstance();
        InlinePlaybackSession.requireSaveScope(pet, PetIdentity.resolve(root, ""), localKey,
                storageKey(account, pet, appearance));
        // The other appearances keep what the applied playback holds now; only this one changes.
        SharedPreferences applied = context.getSharedPreferences(
                LocalInteractionPlayback.PREFS, Context.MODE_PRIVATE);
        String record = applied.getString(InteractionPreviewDraftStore.key(account.name, pet), null);
        InteractionPreviewState incoming = state;
        if (record != null) {
            String config = new JSONObject(record).getString("config");
            LinkedHashMap<String, Set<String>> actions = new LinkedHashMap<>();
            HashSet<String> appearances = new HashSet<>();
            incoming = InlinePlaybackSession.restoreSavedBaseline(root, config, state, actions,
                    appearances);
            for (String line : InlinePlaybackSession.prepareMergeDiagnostics(config, incoming,
                    state, appearance, actions, appearances)) Log.i(TAG, line);
        }
        InteractionPreviewState next = InlinePlaybackSession.mergeAppearance(incoming, state,
                appearance);
        Log.i(TAG, InlinePlaybackSession.mergeResultDiagnostic(next, appearance));
        // Dropping an idle choice the account holds needs the idle schema marker on the intent.
        boolean restoreDefault = InlinePlaybackSession.requiresDefaultRestore(false,
                incoming.playback.get(appearance), next.playback.get(appearance));
        JSONObject intent = new JSONObject();
        InlinePlaybackSession.commit(new InlinePlaybackSession.SaveOperations() {
            @Override public void prepare() throws Exception {
                if (!next.scanComplete || !next.validPlayback(appearance))
                    throw new IOException("playback_state_invalid");
                if (!sessions.matchesSession(account)) throw new IOException("playback_account_changed");
                intent.put("owner_id", account.name).put("pet_id", pet)
                        .put("appearance_id", appearance).put("api", "https://playback-api.example")
                        .put("status", "local_committed")
                        .put("request_id", AssetIds.newRequestId("PLAYBACK"))
                        .put("expected_revision", revision).put("reset", false)
                        .put("config", InteractionPreviewCodec.encode(next));
                if (restoreDefault) intent.put("idle_selection_schema_version", 1);
                InlinePlaybackDispatcher.checkScope(account, pet, appearance, intent);
            }

            @Override public void applyLocal() throws Exception {
                new InteractionPreviewDraftStore(context).save(account.name, pet, next);
                LocalInteractionPlayback.apply(context, account.name, root, next,
                        nextRecord == null ? appearance : nextRecord);
            }

            @Override public void markCommitted() throws Exception {
                if (!sessions.matchesSession(account)) throw new IOException("playback_account_changed");
                // A newer intent replaces an unsent one; the dispatcher rebases it after the
                // request in flight is acknowledged. Its acknowledgement holds the same lock, so
                // one that came after submit is the base here.
                synchronized (sessions) {
                    intent.put("expected_revision", Math.max(revision,
                            InlinePlaybackDispatcher.revision(context, localKey)));
                    if (!InlinePlaybackDispatcher.preferences(context).edit()
                            .putString(localKey, intent.toString()).commit())
                        throw new IOException("playback_intent_not_saved");
                }
            }

            @Override public void enqueueCloud() {
                InlinePlaybackDispatcher.mainHandler().post(new InteractionSaveRunnable(next, true,
                        account, context, pet, appearance, localKey, completion, null));
            }
        });
    }

    /**
     * Main-thread end of a save. After a local commit the running pet reloads its playback and
     * the intent goes to the dispatcher; an intent that cannot be sent now stays queued.
     */
    static void deliverSaveResult(InteractionPreviewState state, boolean committed,
            PetRecord account, Context context, String pet, String appearance, String localKey,
            Completion completion, Exception error) {
        if (!committed) {
            completion.complete(state, new InlinePlaybackSession.SaveResult(false, false), error);
            return;
        }
        FloatingWindowService.refreshPlaybackIfRunning(account.name, pet);
        try {
            InlinePlaybackDispatcher.enqueue(context, account, pet, appearance, localKey);
        } catch (Exception failure) {
            Log.w(TAG, InlinePlaybackSession.failureDiagnostic("save_enqueue", failure));
        }
        completion.complete(state, new InlinePlaybackSession.SaveResult(true,
                InlinePlaybackDispatcher.preferences(context).contains(localKey)), null);
    }
}
