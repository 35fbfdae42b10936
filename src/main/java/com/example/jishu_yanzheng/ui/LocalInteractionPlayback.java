/*
 * Supplies the floating pet's configured actions from the applied playback record stored for the
 * selected custom pet. active() reads that record and, through the PreparedIdleSlot, starts a
 * background preparation when needed; startPreparedPlayback runs on the single preparer thread and
 * installs its Prepared result only if its ticket is still current. next, idle, completed and
 * cancel then delegate either to an imported publication or to an InteractionSequence with its
 * loaded actions, all under the instance lock. The static methods write applied records and
 * rebuild or check the package state that both record versions rely on.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountPlaybackClient;
import com.example.jishu_yanzheng.data.AccountResourceOriginals;
import com.example.jishu_yanzheng.data.PersonalContentState;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.pet.ConfiguredInteractionSource;
import com.example.jishu_yanzheng.pet.InteractionSequence;
import com.example.jishu_yanzheng.pet.PetAction;
import com.example.jishu_yanzheng.pet.PetActionLoader;
import com.example.jishu_yanzheng.pet.PlaybackPetSelection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The floating pet's configured interactions. The applied playback of the bound custom pet lives
 * in prefs interaction_playback_v1 under InteractionPreviewDraftStore.key(owner, pet):
 * version 1 (own package, written by apply) = {version, config (InteractionPreviewCodec),
 * appearances (snapshot of the scanned appearances and media), selected[, idle_unified_appearances]};
 * version 2 (imported publication) = {version, config, publication, selected}, played through
 * ImportedPublicationPlayback. The frames are prepared on a playback thread; until they are ready,
 * and without a record, the source is inactive and the pet plays its default actions.
 */
public final class LocalInteractionPlayback implements ConfiguredInteractionSource {
    private static final String TAG = "AMiLocalPlayback";
    static final String PREFS = "interaction_playback_v1";
    /**
     * Frame interval handed to PetActionLoader when loadAnimation reads an action folder.
     */
    private static final int FRAME_INTERVAL_MS = 100;
    /**
     * A single worker thread, so preparations run one after another in the order active() queued
     * them.
     */
    private static final ExecutorService PREPARER =
            Executors.newSingleThreadExecutor(new ThreadFactoryDispatcher(3));
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** What one applied record plays: an imported publication, or own actions in a sequence. */
    private static final class Prepared {
        ImportedPublicationPlayback publication;
        InteractionSequence sequence;
        final Map<String, PetAction> actions = new HashMap<>();
        PetAction idle;
    }

    private final Context context;
    private final PlaybackPetSelection selection;
    /**
     * begin(record) returns a ticket when the record needs preparing, else null; complete(ticket,
     * idle) returns false when the ticket is no longer current, which is how a stale preparation
     * is discarded.
     */
    private final PreparedIdleSlot slot = new PreparedIdleSlot();
    /**
     * Null while nothing is ready; read and written only under this object's lock.
     */
    private Prepared prepared;

    public LocalInteractionPlayback(Context context, PlaybackPetSelection selection) {
        this.context = context.getApplicationContext();
        this.selection = selection;
    }

    /**
     * True once the current record is prepared. A new or changed record starts its preparation and
     * answers false until it is done.
     */
    @Override
    public synchronized boolean active() {
        String record = appliedRecord();
        if (record == null) return false;
        PreparedIdleSlot.Ticket ticket = slot.begin(record);
        if (ticket == null) return prepared != null;
        // The previous record's result is dropped at once, so next() and idle() stop serving it
        // while the new record is prepared.
        prepared = null;
        try {
            JSONObject applied = new JSONObject(record);
            // Every input is captured here as plain values, including the session snapshot, so the
            // worker prepares against the account and selection as they were when the preparation
            // started.
            PREPARER.execute(new DetailActionRunnable(this, ticket,
                    UserSessionManager.getInstance().getSessionSnapshot(), new File(selection.packageDir),
                    record, selection.owner, selection.petId, applied.getString("selected"),
                    String.valueOf(applied.opt("version")), selection.imagePath));
        } catch (Exception invalid) {
            Log.w(TAG, "applied playback unreadable", invalid);
            // An unparseable record still completes its ticket, with no idle action and no
            // prepared result.
            slot.complete(ticket, null);
        }
        return false;
    }

    private String appliedRecord() {
        // Only a custom pet bound to the current account has an applied record; anything else
        // plays default actions.
        if (selection == null || !selection.custom || !selection.isCurrentAccount()) return null;
        try {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(InteractionPreviewDraftStore.key(selection.owner, selection.petId), null);
        } catch (Exception e) {
            // A failure reading preferences is treated the same as having no record.
            return null;
        }
    }

    /** Worker side of active(): prepares the record and, if still current, refreshes the pet. */
    public static void startPreparedPlayback(LocalInteractionPlayback owner, PreparedIdleSlot.Ticket ticket,
            PetRecord account, File root, String record, String user, String pet, String selected,
            String version, String image) {
        Prepared result = null;
        try {
            // The version is compared as text: a stored 2 becomes "2" and takes the publication
            // path, while 1 or a missing version ("null") takes the own-actions path.
            result = owner.prepare(account, root.getCanonicalFile(), new JSONObject(record), selected,
                    "2".equals(version), image);
        } catch (Exception error) {
            Log.w(TAG, "configured playback unavailable; default actions stay", error);
        }
        // Completing the ticket and installing the result happen under the owner's lock, so
        // active() and next() never see one without the other.
        synchronized (owner) {
            if (!owner.slot.complete(ticket, result == null ? null : result.idle)) return;
            owner.prepared = result;
        }
        // Only a successful preparation refreshes the running pet; on failure prepared stays null.
        if (result != null) MAIN.post(() -> FloatingWindowService.refreshPlaybackIfRunning(user, pet));
    }

    private Prepared prepare(PetRecord account, File root, JSONObject applied, String selected,
            boolean publication, String image) throws Exception {
        LocalIdleSelectionStore.validateBaseline(applied, selected);
        Prepared result = new Prepared();
        if (publication) {
            String snapshot = ImportedPublicationPlayback.readRecord(root);
            // The publication recorded on disk now must equal the one stored when the record was
            // applied; any difference rejects the record.
            if (snapshot == null || !AccountPlaybackClient.sameConfig(new JSONObject(snapshot),
                    new JSONObject(applied.getString("publication")))) {
                throw new IOException("playback_publication_changed");
            }
            result.publication = new ImportedPublicationPlayback(root, snapshot, selected, applied.getString("config"));
            result.idle = result.publication.idle();
            return result;
        }
        checkAppearance(root, selected);
        InteractionPreviewState state = readSnapshot(root, applied);
        InteractionPreviewState.Playback playback = state.playback.get(selected);
        List<String> ids = new ArrayList<>(playback.ordinary());
        String special = playback.interactionSpecialId();
        // With probability triggering off the chance is 100; the cooldown is turned into
        // milliseconds, for example 5 minutes gives 300000.
        result.sequence = new InteractionSequence(ids, playback.ordered, special,
                playback.interactionCount, playback.probabilityTrigger ? playback.probability : 100,
                playback.cooldownMinutes * 60_000L, new Random());
        // The special action is added so that the loop below loads its frames too.
        if (!special.isEmpty()) ids.add(special);
        // An action that can't be loaded is left out; the sequence then skips it when it comes up.
        for (String id : ids) {
            try {
                PetAction action = LocalIdleSelectionStore.loadSelected(context, account, root, selected, id);
                // Each loaded action is rebuilt with the same frames, interval, source type and
                // frame durations, but with the boolean argument false, where the still fallback
                // below passes true.
                result.actions.put(id, new PetAction(action.getImagePaths(), action.getIntervalMs(), false,
                        action.getSourceType(), action.getFrameDurationsMs()));
            } catch (Exception unavailable) {
                Log.w(TAG, "configured action unavailable", unavailable);
            }
        }
        String idle = playback.effectiveIdleActionId();
        if (idle != null) {
            try {
                result.idle = LocalIdleSelectionStore.loadSelected(context, account, root, selected, idle);
            } catch (Exception unavailable) {
                Log.w(TAG, "idle action unavailable", unavailable);
            }
        }
        // No idle action: the appearance's still image, else the pet's main image.
        if (result.idle == null) {
            String still = state.appearance(selected).imagePath;
            if (still == null || !new File(still).isFile()) still = image;
            // The still is a one-frame action with a 500 ms interval.
            result.idle = new PetAction(new String[] {still}, 500, true, PetAction.SourceType.FILE);
        }
        return result;
    }

    @Override
    public synchronized PetAction next() {
        if (prepared == null) return null;
        if (prepared.publication != null) return prepared.publication.next();
        // elapsedRealtime is a monotonic clock, so cooldowns are unaffected by changes to the wall
        // clock; a null id means nothing is due now.
        String id = prepared.sequence.begin(SystemClock.elapsedRealtime());
        if (id == null) return null;
        PetAction action = prepared.actions.get(id);
        // An id with no loaded action cancels the step just begun and returns null.
        if (action == null) prepared.sequence.cancel();
        return action;
    }

    @Override
    public synchronized PetAction idle() {
        // Until a record is prepared the idle action has no frames.
        if (prepared == null) return new PetAction(new String[0], 100, true, PetAction.SourceType.FILE);
        return prepared.publication != null ? prepared.publication.idle() : prepared.idle;
    }

    @Override
    public synchronized void completed() {
        if (prepared == null) return;
        if (prepared.publication != null) prepared.publication.completed();
        else prepared.sequence.completed(SystemClock.elapsedRealtime());
    }

    @Override
    public synchronized void cancel() {
        if (prepared == null) return;
        if (prepared.publication != null) prepared.publication.cancel();
        else prepared.sequence.cancel();
    }

    /**
     * Stores state as the applied version-1 playback of the package with appearanceId selected,
     * and has a running pet of that account and pet pick it up.
     */
    public static void apply(Context context, String accountName, File petDir,
            InteractionPreviewState state, String appearanceId) throws Exception {
        File root = petDir.getCanonicalFile();
        String pet = PetIdentity.resolve(root, "");
        if (state.appearance(appearanceId) == null) throw new IOException("playback_unknown_appearance");
        checkAppearance(root, appearanceId);
        // Each appearance and its media are stored in the record, so readSnapshot can rebuild the
        // state from the record rather than from a fresh scan.
        JSONArray appearances = new JSONArray();
        for (InteractionPreviewState.Appearance appearance : state.appearances) {
            JSONArray media = new JSONArray();
            for (InteractionPreviewState.Media item : appearance.media) {
                media.put(new JSONObject().put("id", item.id).put("name", item.name)
                        .put("image", item.imagePath).put("animated", item.animated)
                        .put("gif", item.verifiedGifExport).put("usage", item.usage));
            }
            appearances.put(new JSONObject().put("id", appearance.id).put("name", appearance.name)
                    .put("image", appearance.imagePath).put("framing", appearance.framing).put("media", media));
        }
        JSONObject record = new JSONObject().put("version", 1)
                .put("config", InteractionPreviewCodec.encode(state))
                .put("appearances", appearances).put("selected", appearanceId);
        String previous = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(InteractionPreviewDraftStore.key(accountName, pet), null);
        // idle_unified_appearances is carried over from the record being replaced, so re-applying
        // keeps it.
        JSONArray unified = previous == null ? null : new JSONObject(previous).optJSONArray("idle_unified_appearances");
        if (unified != null) record.put("idle_unified_appearances", unified);
        save(context, accountName, pet, record, appearanceId);
    }

    /**
     * Stores the imported publication in petDir (if it holds one) as its applied version-2
     * playback, as published: its signature appearance with the published playback.
     */
    public static void applyPublication(Context context, String accountName, File petDir) throws Exception {
        File root = petDir.getCanonicalFile();
        String publication = ImportedPublicationPlayback.readRecord(root);
        if (publication == null) return;
        InteractionPreviewState state = new ImportedPublicationPlayback(root, publication).previewState();
        // The signature appearance becomes both the selected appearance and the one the record is
        // checked against.
        save(context, accountName, PetIdentity.resolve(root, ""), new JSONObject().put("version", 2)
                .put("config", InteractionPreviewCodec.encode(state)).put("publication", publication)
                .put("selected", state.signatureAppearance), state.signatureAppearance);
    }

    /** Saves a checked applied record and has a running pet of that account and pet pick it up. */
    private static void save(Context context, String accountName, String pet, JSONObject record,
            String appearanceId) throws Exception {
        // The record is checked before it is written, so a record that fails validateBaseline is
        // never stored.
        LocalIdleSelectionStore.validateBaseline(record, appearanceId);
        // commit() writes synchronously and returns false on failure, which turns into an
        // exception for the caller.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(InteractionPreviewDraftStore.key(accountName, pet), record.toString()).commit()) {
            throw new IOException("playback_not_saved");
        }
        // The refresh happens only on the main thread; when this runs on a worker, as in the
        // inline save task, the caller refreshes the pet later on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            FloatingWindowService.refreshPlaybackIfRunning(accountName, pet);
        }
    }

    /** The state of a version-1 record: its appearance snapshot with the stored config decoded. */
    public static InteractionPreviewState readSnapshot(File root, JSONObject applied) throws Exception {
        JSONArray items = applied.getJSONArray("appearances");
        List<InteractionPreviewState.Appearance> appearances = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            JSONArray mediaItems = item.getJSONArray("media");
            List<InteractionPreviewState.Media> media = new ArrayList<>();
            for (int m = 0; m < mediaItems.length(); m++) {
                JSONObject entry = mediaItems.getJSONObject(m);
                media.add(new InteractionPreviewState.Media(entry.getString("id"), entry.getString("name"),
                        entry.getString("image"), entry.getBoolean("animated"), entry.getBoolean("gif"),
                        entry.getString("usage")));
            }
            appearances.add(new InteractionPreviewState.Appearance(item.getString("id"), item.getString("name"),
                    item.getString("image"), item.getString("framing"), media));
        }
        InteractionPreviewState base = new InteractionPreviewState(appearances);
        LocalIdleSelectionStore.bindDefaultActions(root, base);
        LinkedHashMap<String, Set<String>> clips = new LinkedHashMap<>();
        HashSet<String> removed = new HashSet<>();
        // Deleted clips and appearances are collected first, so decode leaves them out of the
        // rebuilt state.
        collectPrivatePlaybackExclusions(root, clips, removed);
        InteractionPreviewState decoded = InteractionPreviewCodec.decode(
                applied.getString("config"), base, clips, removed);
        // A snapshot whose scan is incomplete is rejected rather than played partly.
        if (!decoded.scanComplete) throw new IOException("playback_snapshot_incomplete");
        return decoded;
    }

    /**
     * Throws unless the appearance is listed in the package's co_create_manifest.json assets and
     * neither that entry nor its image_assets entry is deleted or unfinished.
     */
    public static void checkAppearance(File root, String appearance) throws IOException {
        JSONObject manifest = PetIdentity.readJson(new File(root, "co_create_manifest.json"));
        if (manifest == null) throw new IOException("playback_manifest_missing");
        JSONObject assets = manifest.optJSONObject("assets");
        JSONObject asset = assets == null ? null : assets.optJSONObject(appearance);
        if (asset == null) throw new IOException("playback_unknown_appearance");
        boolean ready = PersonalContentState.canBeCompleted(asset.optString("status", ""));
        JSONArray images = manifest.optJSONArray("image_assets");
        for (int index = 0; images != null && index < images.length(); index++) {
            JSONObject image = images.optJSONObject(index);
            if (image != null && appearance.equals(image.optString("id"))) {
                // Every matching image_assets entry must also pass; for example a completed asset
                // whose image entry fails still throws.
                ready &= PersonalContentState.canBeCompleted(image.optString("status", ""));
            }
        }
        if (!ready) throw new IOException("playback_appearance_unavailable");
    }

    /**
     * Adds what playback must leave out of the package: the deletions its manifest records and,
     * with private resource originals, their exclusions.
     */
    public static void collectPrivatePlaybackExclusions(File root, Map<String, Set<String>> actions,
            Set<String> appearances) throws Exception {
        File top = root.getCanonicalFile();
        File manifestFile = new File(top, "co_create_manifest.json");
        // A package without a manifest simply has no manifest deletions, but a manifest that
        // exists and cannot be read throws.
        if (manifestFile.isFile()) {
            JSONObject manifest = PetIdentity.readJson(manifestFile);
            if (manifest == null) throw new IOException("playback_manifest_unreadable");
            InteractionAssetIndex.collectPlaybackTombstones(manifest, actions, appearances);
        }
        if (AccountResourceOriginals.hasOriginals(top)) {
            LinkedHashMap<String, Set<String>> clips = new LinkedHashMap<>();
            HashSet<String> removed = new HashSet<>();
            AccountResourceOriginals.collectPlaybackExclusions(top, PetIdentity.resolve(top, ""), clips, removed);
            for (Map.Entry<String, Set<String>> clip : clips.entrySet()) {
                // Clip exclusions from the originals are merged into any set the manifest already
                // gave the same action.
                actions.computeIfAbsent(clip.getKey(), ignored -> new HashSet<>()).addAll(clip.getValue());
            }
            appearances.addAll(removed);
        }
    }

    /**
     * The frames of an action directory of the package (actions/X or assets/appearance/actions/X),
     * timed by its manifest or app_idle_metadata.json. A directory elsewhere or without frames
     * throws.
     */
    public static PetAction loadAnimation(File root, String appearance, String actionId, File dir,
            boolean loop) throws Exception {
        // Both paths are canonical, so ".." segments and symbolic links are resolved before the
        // parent is compared. For example, with root /p the folder /p/actions/wave has parent
        // /p/actions/ and passes, while /p/actions/x/wave does not.
        String top = root.getCanonicalPath() + File.separator;
        File folder = dir.getCanonicalFile();
        String parent = folder.getParentFile() == null ? "" : folder.getParentFile().getPath() + File.separator;
        if (!parent.equals(top + "actions" + File.separator)
                && !parent.equals(top + "assets" + File.separator + appearance + File.separator + "actions" + File.separator)) {
            throw new IOException("playback_foreign_action_directory");
        }
        PetAction action = PetActionLoader.loadFromFileFolder(folder.getPath(), FRAME_INTERVAL_MS, loop);
        if (action.getImagePaths().length == 0) throw new IOException("playback_frames_missing:" + actionId);
        return action;
    }

    public static Thread newPlaybackThread(Runnable command) {
        Thread thread = new Thread(command, TAG);
        // A daemon thread does not keep the process alive on its own.
        thread.setDaemon(true);
        return thread;
    }
}
