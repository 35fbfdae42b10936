/*
 * Turns a pet's animated expression GIFs into cached PNG frame sequences and serves them as
 * PetAction objects. Sources come from the per-account, per-pet expression store and the sticker
 * draft directory. gifFiles and scan collect them, decodeToAction writes frames into a staging
 * directory and renames it into a content-hashed cache folder, and actionFromFolder rebuilds a
 * PetAction from the PNGs plus a durations file. Two in-memory maps hold results: CACHE, keyed by
 * "account:pet:emotion" and filled by the preload loop, and SCOPED_CACHE, keyed by a SHA-256 hex
 * string and filled by the scoped decodeNow. prepare must run first, because it records the
 * application context that actionFor, next and readyIds use to rebuild their keys; clear bumps an
 * epoch that makes a running preload pass drop its results.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AtomicFile;
import android.util.Log;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.pet.ActionRepository;
import com.example.jishu_yanzheng.pet.PetAction;

import androidx.activity.h_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 将宠物表情动图逐帧解码为 PNG 帧缓存，以 PetAction 形式播放。
 */
public final class ExpressionAnimActions {
    /**
     * One entry of CACHE: the decoded action, the source GIF, and the GIF's lastModified value
     * taken when preload stored the entry.
     */
    public static final class CachedAction {
        final PetAction action;
        final long mtime;
        final File source;

        public CachedAction(long mtime, PetAction action, File source) {
            this.mtime = mtime;
            this.action = action;
            this.source = source;
        }
    }

    /**
     * Identifies whose expression a scoped decode belongs to; each id goes through
     * AssetIds.requireServerId in the constructor, which is declared to throw IOException.
     */
    public static final class SourceContext {
        public final String accountId;
        public final String petId;
        public final String appearanceId;

        public SourceContext(String accountId, String petId, String appearanceId)
                throws IOException {
            this.accountId = AssetIds.requireServerId(accountId);
            this.petId = AssetIds.requireServerId(petId);
            this.appearanceId = AssetIds.requireServerId(appearanceId);
        }

        /**
         * Account "a1", pet "p2" and appearance "b3" give "a1:p2:b3". This becomes the scope
         * prefix hashed by scopedCacheKey, so scoped keys differ from the "account:pet:" prefix
         * used by preload and by the emotion-only decodeNow.
         */
        public String key() {
            return accountId + ':' + petId + ':' + appearanceId;
        }
    }

    /**
     * Outcome of scan: three emotion-keyed maps, the identity that was resolved, and an error
     * string that is empty only on success.
     */
    public static final class ScanResult {
        public final Map<String, File> gifs;
        public final Map<String, String> appearances;
        public final Map<String, String> serverIds;
        public final String accountId;
        public final String petId;
        public final String error;
        public final boolean complete;

        public ScanResult(Map<String, File> gifs, Map<String, String> appearances,
                          Map<String, String> serverIds, String accountId, String petId,
                          String error) {
            // Each map is copied into a LinkedHashMap, so later changes to the caller's maps don't
            // show through and scan's insertion order is kept; the exposed views are read-only.
            this.gifs = Collections.unmodifiableMap(new LinkedHashMap<>(gifs));
            this.appearances = Collections.unmodifiableMap(new LinkedHashMap<>(appearances));
            this.serverIds = Collections.unmodifiableMap(new LinkedHashMap<>(serverIds));
            this.accountId = accountId;
            this.petId = petId;
            this.error = error;
            // error must be non-null. scan passes "" on success and the exception's text
            // otherwise, so complete is false whenever the maps may be partial.
            this.complete = error.isEmpty();
        }
    }

    private static final String TAG = "ExprAnimActions";
    /**
     * Default frame interval handed to PetAction; the per-frame delays read from the GIF are
     * passed separately as durations.
     */
    private static final int FRAME_INTERVAL_MS = 100;
    /**
     * A GIF with zero frames or with more frames than this is rejected with
     * unsupported_frame_count before any frame is written.
     */
    private static final int MAX_FRAMES = 60;
    /**
     * Keyed by legacyKey, i.e. "account:pet:emotion", and written only by preload. Readers rebuild
     * the prefix from the current identity, so entries of another account or pet stay in the map
     * but are not returned.
     */
    private static final Map<String, CachedAction> CACHE = new ConcurrentHashMap<>();
    /**
     * Keyed by the SHA-256 hex from scopedCacheKey; written only by the scoped decodeNow, after
     * all its checks pass.
     */
    private static final Map<String, PetAction> SCOPED_CACHE = new ConcurrentHashMap<>();
    /**
     * Round-robin position used by next; reset by clear.
     */
    private static volatile int cursor = 0;
    /**
     * Application context stored by prepare. While it is null, legacyKey returns "" and every
     * legacy lookup finds nothing.
     */
    private static volatile Context legacyContext;
    /**
     * Incremented by clear. A preload pass takes a snapshot of it and stops storing results once
     * the value changes.
     */
    private static volatile int cacheEpoch = 0;
    /**
     * Guards the preparing / reprepareRequested handshake between prepare and preload, so a
     * request made while a pass runs is not lost.
     */
    private static final Object SCHEDULE_LOCK = new Object();
    private static volatile boolean preparing = false;
    private static volatile boolean reprepareRequested = false;

    private ExpressionAnimActions() {
    }

    /** 后台解码全部表情 GIF；GIF 的 mtime 变化后会重新解码。 */
    public static void prepareInBackground(Context context) {
        // Delegates to prepare, which returns at once and does the decoding on a separate thread.
        prepare(context);
    }

    /** 按表情情感取动图 action；未解码/无则 null。 */
    public static PetAction actionFor(String emotionId) {
        // A null or empty id returns null without touching the cache.
        if (emotionId == null || emotionId.isEmpty()) {
            return null;
        }
        // The key is rebuilt from the session and the pet manifest on every call, so each lookup
        // reads the manifest file and returns null once the account or pet changes.
        CachedAction cached = CACHE.get(legacyKey(emotionId));
        return cached == null ? null : cached.action;
    }

    private static PetAction actionFromFolder(File folder, int[] durations) {
        // An unreadable or empty folder yields an action with no paths, which callers treat as a
        // failed decode.
        File[] pngs = folder.listFiles(new SwitchFileFilter(0));
        if (pngs == null || pngs.length == 0) {
            return new PetAction(new String[0], FRAME_INTERVAL_MS, false, PetAction.SourceType.FILE);
        }
        Arrays.sort(pngs, Comparator.comparing(new ValueMapper(7)));
        String[] paths = new String[pngs.length];
        for (int i = 0; i < pngs.length; i++) {
            paths[i] = pngs[i].getAbsolutePath();
        }
        // The durations array is passed through unchanged; its length is compared with the frame
        // count only in decodeToAction's reuse test, not here.
        return new PetAction(paths, FRAME_INTERVAL_MS, false, PetAction.SourceType.FILE,
                durations);
    }

    private static void addScanned(Map<String, File> gifs, Map<String, String> appearances,
                                   Map<String, String> serverIds, String emotion, File file,
                                   Map<String, String> fallbackAppearances,
                                   String indexedAppearance, String indexedEntity)
            throws Exception {
        // A null emotion (for example a draft file that cacheKeyOf can't map) or a missing or
        // zero-length file fails the whole scan with source_missing.
        if (emotion == null || !file.isFile() || file.length() == 0L) {
            throw new IOException("source_missing");
        }
        // A missing sidecar gives an empty object, so the index values passed in as
        // indexedAppearance and indexedEntity become the defaults.
        JSONObject spec = readSidecar(file);
        // A non-empty caller-supplied fallback for this emotion takes precedence and is checked
        // against the sidecar or index appearance with AssetIds.guardSame. Otherwise the sidecar's
        // base_asset_id is used, or else the indexed one: with fallback "" and sidecar "b3", "b3"
        // is stored.
        String fallback = fallbackAppearances == null
                ? "" : fallbackAppearances.getOrDefault(emotion, "");
        String appearance = spec.optString("base_asset_id", indexedAppearance);
        if (fallback.isEmpty()) {
            fallback = appearance;
        } else {
            AssetIds.guardSame("appearance", appearance, fallback);
        }
        AssetIds.requireServerId(fallback);
        // The new file is put before the conflict test. Listing the same canonical file twice is
        // allowed, but a different file for the same emotion leaves the newer one in the map while
        // scan reports source_id_conflict.
        File previous = gifs.put(emotion, file);
        if (previous != null && !previous.getCanonicalFile().equals(file.getCanonicalFile())) {
            throw new IOException("source_id_conflict");
        }
        appearances.put(emotion, fallback);
        // The sidecar's entity_id overrides the index's animated_entity_id; when both are empty,
        // no server id is recorded for this emotion.
        String animatedId = spec.optString("entity_id", indexedEntity);
        if (!animatedId.isEmpty()) {
            serverIds.put(emotion, AssetIds.requireServerId(animatedId));
        }
    }

    /**
     * Both public filters accept any name that starts with "frame_" and ends with ".png"; dir is
     * not consulted.
     */
    public static boolean acceptFrameName(File dir, String name) {
        return isFrameFileName(dir, name);
    }

    public static boolean acceptAnimName(File dir, String name) {
        return isDecodedFrameFileName(dir, name);
    }

    /** 表情名或草稿 GIF 文件名对应的缓存键；无法识别则 null。 */
    private static String cacheKeyOf(File file) {
        // Store GIFs map to their emotion prefix. Draft GIFs with uuid-style names map to "zz_"
        // plus the full file name, so "REQ_ab1.gif" becomes "zz_REQ_ab1.gif". Any other name gives
        // null, and callers skip it.
        String emotion = emotionOf(file);
        if (emotion != null) {
            return emotion;
        }
        return isUuidGif(file.getName()) ? "zz_" + file.getName() : null;
    }

    public static void clear() {
        // The epoch bump makes a running preload pass discard results it has not yet stored. Frame
        // folders on disk are not deleted, so later decodes can still reuse them.
        cacheEpoch++;
        CACHE.clear();
        SCOPED_CACHE.clear();
        cursor = 0;
    }

    /**
     * Passing null makes the pet id come from the bound or configured pet package rather than an
     * explicit folder.
     */
    public static LinkedHashMap<String, File> currentByGif(Context context) {
        return currentByGif(context, null);
    }

    /**
     * Returns {account name, pet id} or null. The account comes from the session snapshot. The pet
     * id comes from the manifest in packageDir when one is given, otherwise from
     * ActionRepository's bound package, falling back to PetSettings' custom package dir.
     * Exceptions are logged and also give null, so callers cannot tell missing data from a
     * failure.
     */
    private static String[] currentIdentity(Context context, File packageDir) {
        try {
            PetRecord record = UserSessionManager.getInstance().getSessionSnapshot();
            if (record == null || record.name == null || record.name.isEmpty()) {
                Log.i(TAG, "no account snapshot, skip");
                return null;
            }
            String petId;
            if (packageDir != null) {
                petId = readPetIdFromPackage(packageDir.getAbsolutePath());
            } else {
                PetSettings petSettings = PetSettings.getInstance(context);
                String boundPackage = ActionRepository.boundCustomPackageDir();
                petId = readPetIdFromPackage(boundPackage == null
                        ? petSettings.getCustomPetPackageDir() : boundPackage);
            }
            if (petId == null || petId.isEmpty()) {
                Log.i(TAG, "no pet id from package, skip");
                return null;
            }
            return new String[]{record.name, petId};
        } catch (Exception e) {
            Log.w(TAG, "currentIdentity failed", e);
            return null;
        }
    }

    private static String[] currentIdentity(Context context) {
        return currentIdentity(context, null);
    }

    /**
     * Builds the expression store under the app's files dir for the current identity; returns null
     * when no identity is available or construction fails.
     */
    private static ExpressionStore currentStore(Context context, File packageDir) {
        try {
            String[] identity = currentIdentity(context, packageDir);
            if (identity == null) {
                return null;
            }
            return new ExpressionStore(context.getFilesDir(), identity[0], identity[1]);
        } catch (Exception e) {
            Log.w(TAG, "currentStore failed", e);
            return null;
        }
    }

    /**
     * Decodes one GIF for an explicit scope and reports failure as an IOException code instead of
     * returning null. Checks run in this order: the file is present, the session account matches,
     * the file sits in this pet's expression or draft folder, and the sidecar appearance matches
     * the scope. It then reuses SCOPED_CACHE or decodes, and finally re-checks the key and the
     * session. Being static synchronized, it shares the class lock with decodeToAction.
     */
    public static synchronized PetAction decodeNow(Context context,
                                                   SourceContext sourceContext,
                                                   String cacheKey,
                                                   File file) throws Exception {
        if (context == null || file == null || !file.isFile()) {
            throw new IOException("source_missing");
        }
        PetRecord current = UserSessionManager.getInstance().getSessionSnapshot();
        // The snapshot taken here is kept and compared again with matchesSession after decoding,
        // so an account switch mid-decode is caught.
        if (current == null || !sourceContext.accountId.equals(current.name)) {
            throw new IOException("scope_changed");
        }
        File source = file.getCanonicalFile();
        File storeDir = new ExpressionStore(context.getFilesDir(), sourceContext.accountId,
                sourceContext.petId).directory.getCanonicalFile();
        File draftDir = new StickerDraftStore(context.getFilesDir(), sourceContext.accountId,
                sourceContext.petId).directory.getCanonicalFile();
        // Only the direct canonical parent is compared, so files in subfolders, or paths whose
        // links resolve elsewhere, are rejected with source_scope_conflict.
        if (!source.getParentFile().equals(storeDir) && !source.getParentFile().equals(draftDir)) {
            throw new IOException("source_scope_conflict");
        }
        JSONObject source_sidecar = readSidecar(file);
        AssetIds.guardSame("appearance",
                source_sidecar.optString("base_asset_id", ""), sourceContext.appearanceId);
        // The key hashes the scope, emotion, canonical path and file bytes, so a hit in
        // SCOPED_CACHE implies identical content.
        String key = scopedCacheKey(sourceContext, cacheKey, file);
        PetAction action = SCOPED_CACHE.get(key);
        if (action == null) {
            action = decodeToAction(context, file, key);
        }
        // Hashing again after the decode catches a GIF that was rewritten while it was being
        // decoded; a mismatch reports source_changed and nothing is cached.
        String afterKey = scopedCacheKey(sourceContext, cacheKey, file);
        if (!key.equals(afterKey)) {
            throw new IOException("source_changed");
        }
        if (!UserSessionManager.getInstance().matchesSession(current)) {
            throw new IOException("scope_changed");
        }
        // An empty action, as actionFromFolder returns for a folder without frames, counts as
        // decode_failed.
        if (action == null || action.getImagePaths().length == 0) {
            throw new IOException("decode_failed");
        }
        SCOPED_CACHE.put(key, action);
        return action;
    }

    /**
     * This emotion-only variant returns null on any failure instead of throwing and takes the
     * first GIF whose cacheKeyOf equals emotionId. Its prefix is "account:pet:" without the
     * appearance, so its frame folders differ from the scoped variant's. The result is not put
     * into either cache.
     */
    public static PetAction decodeNow(Context context, String emotionId) {
        if (context == null || emotionId == null || emotionId.isEmpty()) {
            return null;
        }
        try {
            String[] identity = currentIdentity(context);
            if (identity == null) {
                return null;
            }
            String scopePrefix = identity[0] + ':' + identity[1] + ':';
            for (File file : gifFiles(context)) {
                if (!emotionId.equals(cacheKeyOf(file))) {
                    continue;
                }
                PetAction action = decodeToAction(context, file,
                        scopedCacheKey(scopePrefix, emotionId, file));
                // The loop returns at the first matching file, even when that file's decode
                // produced no frames.
                return action != null && action.getImagePaths().length > 0 ? action : null;
            }
        } catch (Exception e) {
            Log.w(TAG, "decodeNow failed id=" + emotionId, e);
        }
        return null;
    }

    /**
     * Reuses a finished frame folder when one exists; otherwise it decodes every frame into a
     * fresh staging directory and renames that into place. The folder name is the cache key plus
     * the GIF's lastModified, such as "<hex>_12345", so touching or editing the file yields a new
     * folder, and older folders stay on disk.
     */
    private static synchronized PetAction decodeToAction(Context context, File file, String cacheKey)
            throws Exception {
        File frameDir = new File(new File(context.getCacheDir(), "expr_anim_frames"),
                String.format(Locale.ROOT, "%s_%d", cacheKey, file.lastModified()));
        File durations = new File(frameDir, "durations.txt");
        File[] existing = frameDir.listFiles(new SwitchFileFilter(1));
        int[] existingDurations = readDurations(durations);
        // Reuse needs the "complete" marker and as many listed frame files as parsed durations. A
        // missing or malformed durations.txt makes readDurations return null and forces a new
        // decode.
        if (existing != null && existingDurations != null && existing.length == existingDurations.length
                && new File(frameDir, "complete").isFile()) {
            PetAction action = actionFromFolder(frameDir, readDurations(durations));
            if (action.getImagePaths().length > 0) {
                return action;
            }
        }

        File parent = frameDir.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cache_storage");
        }
        // createTempFile reserves a unique name in the cache parent. Deleting that file and making
        // a directory with the same name gives a private staging folder, so separate or crashed
        // attempts never share half-written frames.
        File staging = File.createTempFile("decode-", ".tmp", parent);
        if (!staging.delete() || !staging.mkdir()) {
            throw new IOException("cache_storage");
        }
        GifDecoder decoder;
        // The whole GIF is held in memory, and the same bytes feed both the header parser and the
        // decoder.
        byte[] gifBytes = readAllBytes(file);
        GifHeader header = new GifHeaderParser().setData(gifBytes).parseHeader();
        decoder = new StandardGifDecoder(new PlainBitmapProvider(), header,
                ByteBuffer.wrap(gifBytes));
        int frameCount = decoder.getFrameCount();
        if (frameCount < 1 || frameCount > MAX_FRAMES) {
            decoder.clear();
            staging.delete();
            throw new IOException("unsupported_frame_count");
        }
        List<String> paths = new ArrayList<>();
        List<Integer> frameDurations = new ArrayList<>();
        try {
            for (int i = 0; i < frameCount; i++) {
                // advance must come before getNextFrame for each index. The loop runs frameCount
                // times and writes frame i as frame_%03d of i+1, so i = 0 gives frame_001.png.
                decoder.advance();
                Bitmap source = decoder.getNextFrame();
                if (source == null) {
                    throw new IOException("decode_frame_failed");
                }
                // The decoder's own bitmap is not recycled here; an immutable ARGB_8888 copy is
                // encoded and then recycled in the finally below.
                Bitmap frame = source.copy(Bitmap.Config.ARGB_8888, false);
                if (frame == null) {
                    throw new IOException("copy_frame_failed");
                }
                try {
                    File out = new File(staging, String.format(Locale.ROOT, "frame_%03d.png", i + 1));
                    try (FileOutputStream fileOutputStream = new FileOutputStream(out)) {
                        if (!frame.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                            throw new IOException("encode_frame_failed");
                        }
                        // Each frame is fsynced before the commit marker is created, so a folder
                        // that has "complete" after a crash also has its frames on disk.
                        fileOutputStream.getFD().sync();
                    }
                    paths.add(out.getAbsolutePath());
                    // The per-frame delay is clamped to 50..1000 ms: a GIF delay of 20 becomes 50,
                    // 1500 becomes 1000, and 80 stays 80.
                    frameDurations.add(Math.max(50, Math.min(1000, decoder.getDelay(i))));
                } finally {
                    frame.recycle();
                }
            }
            // Commit order is durations, then the complete marker, then the rename. Reuse checks
            // both files, so a folder lacking either is never reused.
            writeDurations(new File(staging, "durations.txt"), frameDurations);
            if (!new File(staging, "complete").createNewFile()) {
                throw new IOException("cache_commit_failed");
            }
            // An existing frameDir at this point already failed the reuse test (no marker, a count
            // mismatch or no frames). It is not overwritten, and the decode ends with
            // incomplete_cache_requires_review.
            if (frameDir.exists()) {
                throw new IOException("incomplete_cache_requires_review");
            }
            if (!staging.renameTo(frameDir)) {
                throw new IOException("cache_commit_failed");
            }
            // The returned paths point into frameDir, since the staging folder has just been
            // renamed to it.
            return actionFromFolder(frameDir, toIntArray(frameDurations));
        } finally {
            // Runs on every exit. After a successful rename the staging path no longer exists, so
            // this only removes leftovers of a failed attempt and never touches frameDir.
            decoder.clear();
            File[] stagedFiles = staging.listFiles();
            if (stagedFiles != null) {
                for (File stagedFile : stagedFiles) {
                    stagedFile.delete();
                }
            }
            staging.delete();
        }
    }

    /**
     * Takes the name part before the last underscore and keeps it only if ExpressionStore accepts
     * it as an emotion. For example, "happy_2.gif" gives "happy" when that is valid, while
     * "_2.gif" (underscore at index 0) and names without an underscore give null.
     */
    private static String emotionOf(File file) {
        String name = file.getName();
        int idx = name.lastIndexOf('_');
        if (idx <= 0) {
            return null;
        }
        String emotion = name.substring(0, idx);
        return ExpressionStore.isValidEmotion(emotion) ? emotion : null;
    }

    private static List<File> gifFiles(Context context) {
        return gifFiles(context, null);
    }

    /**
     * Reads the store and draft directories on each call; returns true when at least one GIF is
     * found, whether decoded or not.
     */
    public static boolean hasAny(Context ctx) {
        return !gifFiles(ctx).isEmpty();
    }

    /**
     * Asks only the in-memory CACHE under the current identity, so an id is reported only after
     * preload has stored it.
     */
    public static boolean hasId(String emotionId) {
        return emotionId != null && !emotionId.isEmpty() && CACHE.containsKey(legacyKey(emotionId));
    }

    /**
     * Also false before prepare has run, because readyKeys then has no prefix to match.
     */
    public static boolean hasReady() {
        return !readyKeys().isEmpty();
    }

    /** 是否 uuid 命名的会话表情 GIF（如 REQ_xxx.gif 或 <uuid>.gif 兼容格式）。 */
    public static boolean isUuidGif(String name) {
        if (name == null) {
            return false;
        }
        if (!name.endsWith(".gif")) {
            return false;
        }
        // Accepts names such as "REQ_a-1.gif". A dot or space after "REQ_" fails the pattern, and
        // such a name then falls through to false unless it is 40 characters long.
        if (name.startsWith("REQ_") && name.matches("REQ_[A-Za-z0-9_-]+\\.gif")) {
            return true;
        }
        // 兼容纯 uuid 命名：形如 xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx.gif
        if (name.length() == 36 + 4) {
            return name.substring(0, 36).matches(
                    "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
        }
        return false;
    }

    private static boolean isFrameFileName(File dir, String name) {
        if (!name.startsWith("frame_") || !name.endsWith(".png")) {
            return false;
        }
        return true;
    }

    private static boolean isDecodedFrameFileName(File dir, String name) {
        return name.startsWith("frame_") && name.endsWith(".png");
    }

    /**
     * Runs decode passes until no new request arrives during a pass. Each pass clears
     * reprepareRequested, notes the epoch, and decodes every store and draft GIF for the current
     * identity. At the end, preparing is reset under SCHEDULE_LOCK only if no prepare call asked
     * for another pass in the meantime.
     */
    static void preload(Context context) {
        while (true) {
            synchronized (SCHEDULE_LOCK) {
                reprepareRequested = false;
            }
            int epoch = cacheEpoch;
            try {
                String[] identity = currentIdentity(context);
                if (identity == null) {
                    throw new IOException("identity_not_ready");
                }
                String scopePrefix = identity[0] + ':' + identity[1] + ':';
                List<File> files = gifFiles(context);
                Log.i(TAG, "prepare: playable anim files = " + files.size());
                for (File file : files) {
                    if (epoch != cacheEpoch) {
                        break;
                    }
                    try {
                        String emotion = cacheKeyOf(file);
                        if (emotion == null) {
                            continue;
                        }
                        String key = scopePrefix + emotion;
                        String scopedKey = scopedCacheKey(scopePrefix, emotion, file);
                        PetAction action = decodeToAction(context, file, scopedKey);
                        // A result is published only if it has frames, clear was not called, the
                        // identity that legacyKey resolves now still matches, and the file's hash
                        // is unchanged. Otherwise the frames stay on disk unpublished.
                        if (action != null && action.getImagePaths().length > 0
                                && epoch == cacheEpoch && key.equals(legacyKey(emotion))
                                && scopedKey.equals(scopedCacheKey(scopePrefix, emotion, file))) {
                            CACHE.put(key, new CachedAction(file.lastModified(), action, file));
                            Log.i(TAG, "expression anim ready emotion=" + emotion
                                    + " frames=" + action.getImagePaths().length);
                        }
                    } catch (Exception e) {
                        // A failure on one file is logged, and the loop continues with the next
                        // file.
                        Log.w(TAG, "decode skip " + file.getName(), e);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "prepare failed", e);
            }
            synchronized (SCHEDULE_LOCK) {
                if (!reprepareRequested) {
                    preparing = false;
                    return;
                }
            }
        }
    }

    /**
     * Rebuilds "account:pet:emotion" from legacyContext on each call, returning "" when prepare
     * has not stored a context or no identity exists. legacyKey("") yields just the prefix, which
     * readyIds and readyKeys rely on.
     */
    private static String legacyKey(String emotion) {
        if (legacyContext == null) {
            return "";
        }
        String[] identity = currentIdentity(legacyContext);
        return identity == null ? "" : identity[0] + ':' + identity[1] + ':' + emotion;
    }

    /** 当前草稿中已就绪的动图与草稿目录下 uuid 命名的 GIF。 */
    private static List<File> manualGifFiles(Context context, File scopeOwner) {
        // The draft's ready animated file comes first, followed by uuid-named GIFs from the draft
        // directory after sorting with LastModifiedMapper. The seen set keeps the draft file from
        // being listed twice. A failure while loading the draft is ignored, so the directory
        // listing still runs.
        List<File> files = new ArrayList<>();
        try {
            String[] identity = currentIdentity(context, scopeOwner);
            if (identity == null) {
                return files;
            }
            StickerDraftStore drafts = new StickerDraftStore(context.getFilesDir(),
                    identity[0], identity[1]);
            Set<String> seen = new HashSet<>();
            try {
                StickerDraft draft = drafts.load();
                if (draft != null && draft.animated != null && draft.animated.ready()) {
                    File staged = drafts.file(draft.animated.file);
                    if (staged.isFile() && seen.add(staged.getAbsolutePath())) {
                        files.add(staged);
                    }
                }
            } catch (Exception ignored) {
            }
            File[] draftFiles = drafts.directory.listFiles();
            if (draftFiles != null) {
                Arrays.sort(draftFiles, Comparator.comparingLong(new LastModifiedMapper()));
                for (File df : draftFiles) {
                    if (df.isFile() && isUuidGif(df.getName()) && seen.add(df.getAbsolutePath())) {
                        files.add(df);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "manualGifFiles failed", e);
        }
        return files;
    }

    public static PetAction next() {
        List<String> ready = readyKeys();
        if (ready.isEmpty()) {
            return null;
        }
        // With cursor 5 and three ready keys, this picks index 2 (5 mod 3) and leaves cursor at 6.
        // floorMod keeps the index non-negative even after cursor wraps past Integer.MAX_VALUE.
        int index = Math.floorMod(cursor++, ready.size());
        CachedAction cached = CACHE.get(ready.get(index));
        return cached == null ? null : cached.action;
    }

    /**
     * Returns immediately, and a null context does nothing. If a pass is already running, it only
     * sets reprepareRequested so that pass loops once more. Otherwise it claims preparing, stores
     * the application context in legacyContext, and starts a thread named "expr-anim-actions".
     */
    public static void prepare(Context context) {
        if (context == null) {
            return;
        }
        synchronized (SCHEDULE_LOCK) {
            if (preparing) {
                reprepareRequested = true;
                return;
            }
            preparing = true;
        }
        context = legacyContext = context.getApplicationContext();
        final Context appContext = context;
        new Thread(new SingleArgTask(appContext, 2),
                "expr-anim-actions").start();
    }

    /**
     * Reads the whole file into memory in 16 KiB chunks; used for GIFs, sidecars, manifests and
     * durations files.
     */
    private static byte[] readAllBytes(File file) throws Exception {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        try (java.io.FileInputStream input = new java.io.FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
        return output.toByteArray();
    }

    /**
     * Parses comma-separated milliseconds, so "100,80,120" becomes {100, 80, 120}. It returns null
     * for a missing file, an empty entry such as "100,,80", an empty file, or any non-integer, and
     * decodeToAction treats null as no reusable cache.
     */
    private static int[] readDurations(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            byte[] data = readAllBytes(file);
            String[] parts = new String(data, StandardCharsets.UTF_8).split(",");
            int[] durations = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].trim().isEmpty()) {
                    return null;
                }
                durations[i] = Integer.parseInt(parts[i].trim());
            }
            return durations.length == 0 ? null : durations;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads pet_id from co_create_manifest.json in the package folder. A blank path, missing file,
     * parse error or blank id all give "", which currentIdentity treats as no identity.
     */
    private static String readPetIdFromPackage(String packagePath) {
        if (packagePath == null || packagePath.trim().isEmpty()) {
            return "";
        }
        File manifest = new File(new File(packagePath), "co_create_manifest.json");
        if (manifest.isFile()) {
            try {
                String text = new String(readAllBytes(manifest), StandardCharsets.UTF_8);
                String petId = new JSONObject(text).optString("pet_id", "").trim();
                if (!petId.isEmpty()) {
                    return petId;
                }
            } catch (Exception e) {
                Log.w(TAG, "read manifest pet_id failed", e);
            }
        }
        return "";
    }

    /**
     * Drops the last four characters of the name (".gif" for every caller here) and looks for a
     * .job.json sidecar beside the GIF, resolved through safeChild. Without a sidecar it returns
     * an empty object, so optString defaults apply.
     */
    public static JSONObject readSidecar(File gif) throws Exception {
        String base = gif.getName().substring(0, gif.getName().length() - 4);
        File sidecar = safeChild(gif.getParentFile(), h_2.concat(base, ".job.json"));
        return sidecar.isFile() ? new JSONObject(
                new String(readAllBytes(sidecar), StandardCharsets.UTF_8)) : new JSONObject();
    }

    /** 已解码表情的 id 列表。 */
    public static List<String> readyIds() {
        // Strips the "account:pet:" prefix, so "a1:p2:happy" becomes "happy", keeping readyKeys'
        // order.
        List<String> ids = new ArrayList<>();
        String prefix = legacyKey("");
        for (String key : readyKeys()) {
            ids.add(key.substring(prefix.length()));
        }
        return ids;
    }

    private static List<String> readyKeys() {
        List<String> keys = new ArrayList<>();
        String prefix = legacyKey("");
        if (prefix.isEmpty()) {
            return keys;
        }
        for (String key : CACHE.keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        // A ConcurrentHashMap's key order is unspecified, so the list is sorted before next
        // indexes into it.
        keys.sort(new SwitchComparator(1));
        return keys;
    }

    /**
     * Canonicalises the child and requires its parent to be exactly the canonical parent. "x.gif"
     * passes, while "../x.gif" and "sub/x.gif" throw source_path, as do links that resolve
     * elsewhere.
     */
    private static File safeChild(File parent, String name) throws Exception {
        File child = new File(parent, name).getCanonicalFile();
        if (!child.getParentFile().equals(parent.getCanonicalFile())) {
            throw new IOException("source_path");
        }
        return child;
    }

    /**
     * Builds a ScanResult for the pet in packageDir without decoding anything. It checks identity,
     * then reads the store's index.json, then adds the ready draft GIF, then the uuid-named draft
     * GIFs, and finally re-checks identity and session. Any exception ends the scan and returns
     * the maps gathered so far with the exception text as error, such as "java.io.IOException:
     * scope_changed".
     */
    public static ScanResult scan(Context context, File packageDir,
                                  Map<String, String> fallbackAppearances) {
        LinkedHashMap<String, File> gifs = new LinkedHashMap<>();
        LinkedHashMap<String, String> appearances = new LinkedHashMap<>();
        LinkedHashMap<String, String> serverIds = new LinkedHashMap<>();
        String accountId = "";
        String petId = "";
        try {
            if (context == null || packageDir == null) {
                throw new IOException("missing_scope");
            }
            PetRecord record = UserSessionManager.getInstance().getSessionSnapshot();
            String[] identity = currentIdentity(context, packageDir);
            if (identity == null) {
                throw new IOException("identity_not_ready");
            }
            accountId = identity[0];
            petId = identity[1];
            ExpressionStore store = new ExpressionStore(context.getFilesDir(), accountId, petId);
            File index = new File(store.directory, "index.json");
            if (index.exists() || new File(store.directory, "index.json.bak").exists()) {
                // Reading through AtomicFile means a leftover index.json.bak is used when it
                // exists, which is why either file triggers this branch.
                JSONObject root = new JSONObject(new String(new AtomicFile(index).readFully(),
                        StandardCharsets.UTF_8));
                // The index must name the same owner and pet as the resolved identity; otherwise
                // the scan fails with expression_identity_conflict.
                if (!accountId.equals(root.optString("owner"))
                        || !petId.equals(root.optString("pet"))) {
                    throw new IOException("expression_identity_conflict");
                }
                JSONObject expressions = root.getJSONObject("expressions");
                Iterator<String> keys = expressions.keys();
                while (keys.hasNext()) {
                    String emotion = keys.next();
                    JSONObject item = expressions.getJSONObject(emotion);
                    String animated = item.optString("animated", "");
                    if (!animated.isEmpty()) {
                        // safeChild runs before the ".gif" test, so any animated path that leaves
                        // the store folder fails the whole scan; non-GIF entries inside the folder
                        // are skipped.
                        File gif = safeChild(store.directory, animated);
                        if (animated.endsWith(".gif")) {
                            addScanned(gifs, appearances, serverIds, emotion, gif,
                                    fallbackAppearances,
                                    item.optString("base_asset_id", ""),
                                    item.optString("animated_entity_id", ""));
                        }
                    }
                }
            }
            StickerDraftStore drafts = new StickerDraftStore(context.getFilesDir(),
                    accountId, petId);
            StickerDraft draft = drafts.load();
            if (draft != null && draft.animated != null && draft.animated.ready()) {
                File staged = drafts.file(draft.animated.file);
                addScanned(gifs, appearances, serverIds, cacheKeyOf(staged), staged,
                        fallbackAppearances, "", "");
            }
            File[] entries = drafts.directory.listFiles();
            // Unlike gifFiles, an unreadable draft folder here is treated as an error rather than
            // an empty list.
            if (entries == null) {
                throw new IOException("draft_directory_unreadable");
            }
            Arrays.sort(entries, Comparator.comparing(new ValueMapper(7)));
            for (File entry : entries) {
                if (entry.isFile() && isUuidGif(entry.getName())) {
                    addScanned(gifs, appearances, serverIds, cacheKeyOf(entry), entry,
                            fallbackAppearances, "", "");
                }
            }
            // Identity and session are compared with their values from the start, so a switch
            // during the scan yields scope_changed instead of a mixed result.
            String[] afterIdentity = currentIdentity(context, packageDir);
            if (afterIdentity == null
                    || !UserSessionManager.getInstance().matchesSession(record)
                    || !accountId.equals(afterIdentity[0]) || !petId.equals(afterIdentity[1])) {
                throw new IOException("scope_changed");
            }
            return new ScanResult(gifs, appearances, serverIds, accountId, petId, "");
        } catch (Exception e) {
            return new ScanResult(gifs, appearances, serverIds, accountId, petId, e.toString());
        }
    }

    public static String scopedCacheKey(SourceContext scope, String emotion, File file)
            throws Exception {
        // This public form rejects a null scope or empty emotion with missing_scope and hashes
        // under scope.key(), which includes the appearance id.
        if (scope == null || emotion == null || emotion.isEmpty()) {
            throw new IOException("missing_scope");
        }
        return scopedCacheKey(scope.key(), emotion, file);
    }

    private static String scopedCacheKey(String scopePrefix, String emotion, File file)
            throws Exception {
        // SHA-256 over "prefix\nemotion\ncanonicalPath\n" followed by the GIF bytes, written as 64
        // lowercase hex characters. Any change of scope, emotion, location or content gives a
        // different key and therefore a different frame folder.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String prefix = scopePrefix + '\n' + emotion + '\n' + file.getCanonicalPath() + '\n';
        digest.update(prefix.getBytes(StandardCharsets.UTF_8));
        digest.update(readAllBytes(file));
        StringBuilder hash = new StringBuilder();
        for (byte item : digest.digest()) {
            hash.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return hash.toString();
    }

    /** 已解码表情的源 GIF（无则 null）。 */
    public static File sourceOf(String emotionId) {
        if (emotionId == null || emotionId.isEmpty()) {
            return null;
        }
        // Returns the GIF stored with the cached action for the current identity, which is null
        // until preload has stored one.
        CachedAction cached = CACHE.get(legacyKey(emotionId));
        return cached == null ? null : cached.source;
    }

    private static int[] toIntArray(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * Writes text such as "100,80,120", the format readDurations parses, and fsyncs it before
     * decodeToAction creates the complete marker.
     */
    private static void writeDurations(File file, List<Integer> durations) throws Exception {
        try (FileOutputStream output = new FileOutputStream(file)) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < durations.size(); i++) {
                if (i > 0) {
                    text.append(',');
                }
                text.append(durations.get(i));
            }
            output.write(text.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
    }

    /**
     * Keeps the first file for each cache key. gifFiles lists store GIFs before draft ones, so a
     * store entry wins over a draft with the same key. Keys that cacheKeyOf can't derive are
     * dropped.
     */
    public static LinkedHashMap<String, File> currentByGif(Context context, File scopeOwner) {
        LinkedHashMap<String, File> items = new LinkedHashMap<>();
        if (context == null) {
            return items;
        }
        try {
            for (File gif : gifFiles(context, scopeOwner)) {
                String emotion = cacheKeyOf(gif);
                if (emotion != null && !emotion.isEmpty() && !items.containsKey(emotion)) {
                    items.put(emotion, gif);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "currentByGif failed", e);
        }
        return items;
    }

    /**
     * Collects store items whose animated file exists and ends in ".gif", then the manualGifFiles
     * results. A failure in the store part is logged, and the draft part is still added.
     */
    private static List<File> gifFiles(Context context, File scopeOwner) {
        List<File> files = new ArrayList<>();
        try {
            ExpressionStore store = currentStore(context, scopeOwner);
            if (store != null) {
                for (ExpressionStore.Item item : store.list()) {
                    if (item != null && item.animated != null && item.animated.isFile()
                            && item.animated.getName().endsWith(".gif")) {
                        files.add(item.animated);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "gifFiles(expressions) failed", e);
        }
        files.addAll(manualGifFiles(context, scopeOwner));
        return files;
    }

    /**
     * Bitmap source for StandardGifDecoder that allocates fresh objects and pools nothing. obtain
     * creates a new bitmap, defaulting to ARGB_8888 when no config is given, and release recycles
     * it unless it is already recycled; byte and int arrays are left to the garbage collector. The
     * constructor is private, so only this class creates instances.
     */
    public static final class PlainBitmapProvider implements GifDecoder.BitmapProvider {
        private PlainBitmapProvider() {
        }

        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config == null ? Bitmap.Config.ARGB_8888 : config);
        }

        @Override
        public void release(Bitmap bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] values) {
        }
    }
}
