/*
 * Turns a published gallery pet manifest (JSON) into immutable appearances with their action
 * clips, expressions and optional idle clip, plus a decoded playback state, and rejects the whole
 * manifest with a JSONException on the first rule it breaks. parse walks the appearances first,
 * then checks the playback object and the signature against the ids already collected. Every media
 * path goes through resourceUrl, which requires it to sit under the identity's file prefix with a
 * query naming the same revision. Player shows frames or GIFs in an ImageView through Glide; each
 * play call runs stop first, which bumps a version counter so callbacks carrying an older token do
 * nothing. prepareExport checks an export URL the same way, downloads it with a size cap while
 * polling a cancellation supplier, and then normalizeExport either checks a GIF header or
 * re-encodes the image as PNG.
 */
package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.example.jishu_yanzheng.pet.InteractionSequence;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GalleryPublicationPreview {
    /**
     * 32 MiB (33,554,432 bytes), shared by the download loop and the GIF read in normalizeExport.
     */
    private static final long MAX_EXPORT_BYTES = 32L * 1024L * 1024L;
    /**
     * Redirects are turned off, so a 3xx reply is not followed; it fails isSuccessful and the
     * download never leaves the URL that was checked.
     */
    private static final okhttp3.OkHttpClient EXPORT_HTTP = new okhttp3.OkHttpClient.Builder()
            .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).build();
    final long revision;
    final List<Appearance> appearances;
    /**
     * Playback settings decoded from the manifest's playback object; sequence looks them up by
     * appearance id.
     */
    private final InteractionPreviewState playback;
    /**
     * parse has already checked these: kind is image, action or expression, and the media id
     * exists in that appearance.
     */
    final String signatureAppearance, signatureMedia, signatureKind;

    private GalleryPublicationPreview(long revision, List<Appearance> appearances,
                                      InteractionPreviewState playback, String signatureAppearance,
                                      String signatureMedia, String signatureKind) {
        this.revision = revision;
        // Wraps the list in a read-only view, so callers cannot add or remove appearances through
        // this field.
        this.appearances = java.util.Collections.unmodifiableList(appearances);
        this.playback = playback;
        this.signatureAppearance = signatureAppearance;
        this.signatureMedia = signatureMedia;
        this.signatureKind = signatureKind;
    }

    /**
     * animated is true only for the manifest kinds "animated" and "gif"; url is already absolute
     * and checked by resourceUrl.
     */
    public static final class Expression {
        final String id, name, url;
        final boolean animated;
        public Expression(String id, String name, String url, boolean animated) {
            this.id = id; this.name = name; this.url = url; this.animated = animated;
        }
    }

    /**
     * Each Clip built by parse has 1 to 1000 frame URLs and an intervalMs between 1 and 60,000.
     */
    public static final class Clip {
        final String id, name; final List<String> frames; final int intervalMs;
        public Clip(String id, String name, List<String> frames, int intervalMs) {
            this.id = id; this.name = name; this.frames = java.util.Collections.unmodifiableList(frames); this.intervalMs = intervalMs;
        }
    }

    public static final class Appearance {
        final String id, name, framing, image; final List<Expression> expressions;
        /**
         * actions keeps the manifest order, because parse fills a LinkedHashMap; idle is null when
         * the manifest has no idle object.
         */
        final Clip idle; final Map<String, Clip> actions;
        public Appearance(String id, String name, String framing, String image, Clip idle,
                   Map<String, Clip> actions, List<Expression> expressions) {
            this.id = id; this.name = name; this.framing = framing; this.image = image; this.idle = idle;
            this.actions = java.util.Collections.unmodifiableMap(actions);
            this.expressions = java.util.Collections.unmodifiableList(expressions);
        }
        /**
         * Linear scan that returns the expression with a matching id, or null. parse rejects
         * duplicate ids, so at most one can match.
         */
        public Expression expression(String id) {
            for (Expression e : expressions) if (e.id.equals(id)) return e;
            return null;
        }
    }

    public static GalleryPublicationPreview parse(JSONObject root, long revision, String apiBase, String identity) throws JSONException {
        // Checks run in order: appearances first, then playback against them, then the signature.
        // Any failure throws and returns no partial result.
        if (root == null || revision <= 0) throw bad("Invalid revision");
        // Only schema 1 or 2 is accepted. Version 2 additionally permits a cover key and
        // idle_action_id.
        int schemaVersion = integer(root, "schema_version", 1, 2);
        // fields rejects any key that is not in this list, at the top level and in every nested
        // object checked below.
        fields(root, "schema_version", "appearances", "playback", "signature", "cover");
        if (schemaVersion == 1 && root.has("cover")) throw bad("Unexpected cover");
        // Between 1 and 64 appearances are required. An empty array fails here.
        JSONArray apps = array(root, "appearances", 1, 64);
        List<Appearance> appearances = new ArrayList<>();
        List<InteractionPreviewState.Appearance> playbackApps = new ArrayList<>();
        Set<String> appearanceIds = new HashSet<>();
        for (int a = 0; a < apps.length(); a++) {
            JSONObject ao = object(apps.get(a));
            fields(ao, "id", "name", "framing", "image", "idle", "actions", "expressions");
            String appearanceId = id(ao, "id");
            String appearanceName = string(ao, "name");
            // Set.add returns false for an id already seen, which makes a repeated appearance id
            // fatal.
            if (!appearanceIds.add(appearanceId)) {
                throw bad("Duplicate appearance");
            }
            // Turns the relative image path into an absolute URL. It throws unless the path is
            // under this identity's file prefix and carries the same revision.
            String image = resourceUrl(apiBase, identity, revision, string(ao, "image"));
            String framing = string(ao, "framing");
            Map<String, Clip> actions = new LinkedHashMap<>();
            List<InteractionPreviewState.Media> media = new ArrayList<>();
            JSONArray as = array(ao, "actions", 0, 256);
            for (int i = 0; i < as.length(); i++) {
                JSONObject co = object(as.get(i));
                fields(co, "id", "name", "frames", "interval_ms");
                String clipId = id(co, "id");
                Clip clip = clip(co, clipId, string(co, "name"), apiBase, identity, revision);
                // "image:<appearanceId>" is reserved as the media id of the static image. put
                // returns the earlier clip for a repeated key, so a non-null result means a
                // duplicate. Example: in appearance "cat", an action id "image:cat" is rejected.
                if (clipId.equals("image:" + appearanceId) || actions.put(clipId, clip) != null) {
                    throw bad("Duplicate action");
                }
                // The media entry uses the clip's first frame as its preview. clip() always
                // guarantees at least one frame.
                media.add(new InteractionPreviewState.Media(clipId, clip.name, clip.frames.get(0), true));
            }
            List<Expression> expressions = new ArrayList<>();
            Set<String> expressionIds = new HashSet<>();
            JSONArray es = array(ao, "expressions", 0, 256);
            for (int i = 0; i < es.length(); i++) {
                JSONObject eo = object(es.get(i));
                fields(eo, "id", "name", "kind", "file");
                String expressionId = id(eo, "id"), kind = string(eo, "kind");
                // An expression id must not match any action id, the reserved image id, or an
                // earlier expression. Its kind must be one of the four listed values.
                if (actions.containsKey(expressionId) || expressionId.equals("image:" + appearanceId)
                        || !expressionIds.add(expressionId) || (!"static".equals(kind) && !"image".equals(kind)
                        && !"animated".equals(kind) && !"gif".equals(kind))) {
                    throw bad("Invalid expression");
                }
                expressions.add(new Expression(expressionId, string(eo, "name"),
                        resourceUrl(apiBase, identity, revision, string(eo, "file")),
                        "animated".equals(kind) || "gif".equals(kind)));
            }
            Clip idle = null;
            // The idle clip is optional. It is built with id "idle" and an empty name, and its
            // keys are limited to frames and interval_ms.
            if (ao.has("idle")) {
                JSONObject io = object(ao.get("idle"));
                fields(io, "frames", "interval_ms");
                idle = clip(io, "idle", "", apiBase, identity, revision);
            }
            appearances.add(new Appearance(appearanceId, appearanceName, framing, image, idle, actions, expressions));
            // The playback appearance gets only the action media. Expressions and the idle clip
            // are not passed to it.
            playbackApps.add(new InteractionPreviewState.Appearance(appearanceId, appearanceName, image, framing, media));
        }
        JSONObject playbackRoot = object(root.get("playback"));
        Set<String> playbackIds = new HashSet<>();
        Iterator<String> iterator = playbackRoot.keys();
        while (iterator.hasNext()) {
            playbackIds.add(iterator.next());
        }
        // The playback keys must equal the appearance ids exactly. An extra or missing key both
        // fail.
        if (!playbackIds.equals(appearanceIds)) throw bad("Playback appearance mismatch");
        for (Appearance app : appearances) {
            JSONObject po = object(playbackRoot.get(app.id));
            // order must list each action id once, as strings, and nothing else. It is a
            // permutation of the appearance's actions, up to 512 entries.
            JSONArray order = array(po, "order", 0, 512);
            Set<String> orderedActions = new HashSet<>();
            for (int i = 0; i < order.length(); i++) {
                Object actionId = order.get(i);
                if (!(actionId instanceof String) || !orderedActions.add((String) actionId)) {
                    throw bad("Invalid action order");
                }
            }
            if (!orderedActions.equals(app.actions.keySet())) throw bad("Playback action mismatch");
            // idle_action_id selects what the idle clip shows. JSON null means the static
            // appearance image; a string names an action whose frames and interval the idle clip
            // must repeat exactly.
            if (po.has("idle_action_id")) {
                if (schemaVersion != 2) {
                    throw bad("Idle selection requires authority v2");
                }
                if (app.idle == null) {
                    throw bad("Missing selected idle");
                }
                if (po.isNull("idle_action_id")) {
                    // List.equals compares the lists element by element. The idle clip must be
                    // exactly one frame, and that frame must be the appearance image URL.
                    if (!app.idle.frames.equals(java.util.Collections.singletonList(app.image))) {
                        throw bad("Static idle does not match appearance");
                    }
                } else {
                    Clip action = app.actions.get(string(po, "idle_action_id"));
                    if (action == null || !app.idle.frames.equals(action.frames)
                            || app.idle.intervalMs != action.intervalMs) {
                        throw bad("Idle action mismatch");
                    }
                }
            }
            // special_id must be present as a string. An empty string means no special action; any
            // other value must be an action id.
            String special = string(po, "special_id");
            if (!special.isEmpty() && !app.actions.containsKey(special)) {
                throw bad("Unknown special action");
            }
        }
        // Wraps the already-checked playback object under schema_version 1 and decodes it over the
        // playback appearances built above.
        InteractionPreviewState state = InteractionPreviewCodec.decode(new JSONObject()
                .put("schema_version", 1).put("playback", playbackRoot).toString(), new InteractionPreviewState(playbackApps));
        JSONObject signature = object(root.get("signature"));
        fields(signature, "appearance_id", "media_id", "kind");
        String signatureAppearance = id(signature, "appearance_id");
        String signatureMedia = id(signature, "media_id");
        String signatureKind = string(signature, "kind");
        Appearance appearance = null;
        // Appearance ids are unique, so at most one appearance matches here.
        for (Appearance app : appearances) {
            if (app.id.equals(signatureAppearance)) appearance = app;
        }
        if (appearance == null) throw bad("Unknown signature appearance");
        boolean found;
        // Example: kind "image", appearance "cat" and media "image:cat" pass. Kind "action" needs
        // a key in actions, and kind "expression" is resolved just below. Any other kind leaves
        // found false and fails.
        if ("image".equals(signatureKind)) {
            found = signatureMedia.equals("image:" + signatureAppearance);
        } else if ("action".equals(signatureKind)) {
            found = appearance.actions.containsKey(signatureMedia);
        } else {
            found = false;
        }
        boolean signatureFound = "expression".equals(signatureKind)
                ? appearance.expression(signatureMedia) != null : found;
        if (!signatureFound) {
            throw bad("Unknown signature media");
        }
        return new GalleryPublicationPreview(revision, appearances, state, signatureAppearance, signatureMedia, signatureKind);
    }

    public Appearance appearance(String appearanceId) {
        for (Appearance appearance : appearances) {
            if (appearance.id.equals(appearanceId)) return appearance;
        }
        return null;
    }

    /**
     * Builds an InteractionSequence from the decoded playback. The special id is passed only when
     * it is enabled, otherwise "". Probability becomes 100 when the trigger is off. Cooldown
     * minutes become milliseconds, so 5 gives 300,000. An unknown appearance id throws
     * IllegalArgumentException.
     */
    public InteractionSequence sequence(String appearanceId, Random random) {
        InteractionPreviewState.Playback playback = this.playback.playback.get(appearanceId);
        if (playback == null) throw new IllegalArgumentException("Unknown appearance");
        return new InteractionSequence(playback.ordinary(), playback.ordered,
                playback.specialEnabled ? playback.specialId : "", playback.interactionCount,
                playback.probabilityTrigger ? playback.probability : 100,
                playback.cooldownMinutes * 60_000L, random);
    }

    /**
     * Plays one piece of media at a time in the ImageView. A play started later makes any earlier
     * one stale through the version token.
     */
    public static final class Player {
        final ImageView image;
        final com.bumptech.glide.RequestManager glide;
        /**
         * The handler is bound to the main looper; stop removes every message and callback still
         * queued on it.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        com.bumptech.glide.load.resource.gif.GifDrawable gif;
        /**
         * loading is the Glide target currently in flight, and shown is the target whose result is
         * on screen. stop clears both.
         */
        Target<?> loading;
        Target<?> shown;
        /**
         * Token that each playback captures. stop increments it, so a callback holding an older
         * value is ignored.
         */
        long version;

        public Player(ImageView image) {
            this.image = image;
            this.glide = com.bumptech.glide.Glide.with(image);
        }

        public void stop() {
            // Superseded callbacks compare against the version and must not revive replaced media.
            version++;
            handler.removeCallbacksAndMessages(null);
            // Stops the running GIF and drops its animation callbacks, so a finished loop cannot
            // fire completed for media that has been replaced.
            if (gif != null) {
                gif.stop();
                gif.clearAnimationCallbacks();
                gif = null;
            }
            image.setImageDrawable(null);
            if (loading != null) glide.clear(loading);
            // Skips clearing the same target a second time when loading and shown are one object.
            if (shown != null && shown != loading) glide.clear(shown);
            loading = null; shown = null;
        }

        public void image(String url, Runnable failure) { image(url, Player::imageNoopA, failure); }

        /**
         * Shows one URL as a one-frame, non-looping sequence with interval 0. The completion
         * runnable is a no-op, so only ready or failure is reported.
         */
        public void image(String url, Runnable ready, Runnable failure) {
            stop();
            frame(java.util.Collections.singletonList(url), 0, 0, false, version,
                    ready, Player::imageNoopB, failure);
        }

        public void clip(Clip clip, boolean loop, Runnable completed, Runnable failure) {
            clip(clip, loop, Player::clipNoop, completed, failure);
        }

        /**
         * Runs stop before loading the first frame, so the new token is the one the frame chain
         * carries.
         */
        public void clip(Clip clip, boolean loop, Runnable ready, Runnable completed, Runnable failure) {
            stop();
            frame(clip.frames, 0, clip.intervalMs, loop, version, ready, completed, failure);
        }

        void frame(List<String> frames, int index, int intervalMs, boolean loop,
                           long token, Runnable ready, Runnable completed, Runnable failure) {
            // A stale token makes the call return before any load starts. This ends a frame chain
            // once stop or a newer play has run.
            if (token != version) return;
            CustomTarget<Bitmap> target = new GalleryPublicationPreview$Player$1(this, frames, index, intervalMs,
                    loop, token, ready, completed, failure);
            // Stored before the load starts so that stop can cancel this request while it is still
            // pending.
            loading = target;
            // index must be a valid position in frames. Callers start at 0, and every Clip built
            // by parse has at least one frame.
            glide.asBitmap().load(frames.get(index)).apply(GalleryPublicImageRequest.options()).into(target);
        }

        public static void gifNoop() {}

        public static void clipNoop() {}

        public static void imageNoopA() {}

        public static void imageNoopB() {}

        public void gif(String url, boolean loop, Runnable completed, Runnable failure) {
            gif(url, loop, Player::gifNoop, completed, failure);
        }

        /**
         * Same token pattern as clip: stop, capture the new version, and pass it to the target so
         * that late results from a replaced GIF are discarded.
         */
        public void gif(String url, boolean loop, Runnable ready,
                                                  Runnable completed, Runnable failure) {
            stop();
            long token = version;
            Target<com.bumptech.glide.load.resource.gif.GifDrawable> target =
                    new GalleryPublicationPreview$Player$2(this, loop, token, ready, completed, failure);
            loading = target;
            glide.asGif().load(url).apply(GalleryPublicImageRequest.options()).into(target);
        }
    }

    /**
     * Downloads a gallery resource into exportDir and returns the normalized file. current is
     * polled throughout, and returning false aborts the export as cancelled.
     */
    public static java.io.File prepareExport(String apiBase, String identity, long revision, String url,
                              boolean gif, java.io.File exportDir,
                              java.util.function.BooleanSupplier current) throws Exception {
        String base = apiBase.replaceAll("/+$", "");
        if (!url.startsWith(base + "/") || !url.equals(resourceUrl(base, identity, revision, url.substring(base.length())))) {
            throw new java.io.IOException("Invalid export resource");
        }
        requireCurrent(current);
        if (!exportDir.isDirectory() && !exportDir.mkdirs()) throw new java.io.IOException("Export storage unavailable");
        // The raw bytes go to source.part. Only the normalized file is kept under the final name,
        // which depends on whether the resource is a GIF.
        java.io.File raw = new java.io.File(exportDir, "source.part");
        java.io.File target = new java.io.File(exportDir, gif ? "AMi.gif" : "AMi.png");
        try {
            try (okhttp3.Response response = EXPORT_HTTP.newCall(new okhttp3.Request.Builder()
                    .url(url).get().build()).execute()) {
                // A declared Content-Length above the cap fails before any bytes are read. An
                // unknown length reports -1 and is then limited by the copy loop.
                if (!response.isSuccessful() || response.body() == null
                        || response.body().contentLength() > MAX_EXPORT_BYTES) {
                    throw new java.io.IOException("Export download failed");
                }
                try (java.io.InputStream input = response.body().byteStream();
                     java.io.FileOutputStream output = new java.io.FileOutputStream(raw)) {
                    byte[] pending = new byte[16_384];
                    long copied = 0;
                    for (int read; (read = input.read(pending)) != -1;) {
                        // Cancellation is checked once per chunk of up to 16 KiB, so a cancelled
                        // export stops mid-download.
                        requireCurrent(current);
                        copied += read;
                        if (copied > MAX_EXPORT_BYTES) throw new java.io.IOException("Export resource too large");
                        output.write(pending, 0, read);
                    }
                    // A body of zero bytes is rejected here rather than passed on to
                    // normalizeExport.
                    if (copied == 0) throw new java.io.IOException("Empty export resource");
                }
            }
            requireCurrent(current);
            normalizeExport(raw, target, gif);
            requireCurrent(current);
        } catch (Throwable failure) {
            raw.delete();
            target.delete();
            throw failure;
        }
        // On success only the temporary download is removed, and the normalized target is
        // returned.
        raw.delete();
        return target;
    }

    /**
     * Cancellation is reported as an IOException, so prepareExport's catch-all cleanup handles it
     * like any other failure.
     */
    private static void requireCurrent(java.util.function.BooleanSupplier current) throws java.io.IOException {
        if (!current.getAsBoolean()) throw new java.io.IOException("Export cancelled");
    }

    /**
     * A GIF is copied byte for byte once its header passes the checks. Any other image is decoded
     * and re-encoded as a PNG.
     */
    public static void normalizeExport(java.io.File raw, java.io.File target, boolean gif) throws java.io.IOException {
        if (gif) {
            if (raw.length() <= 0 || raw.length() > MAX_EXPORT_BYTES) throw new java.io.IOException("Invalid GIF size");
            byte[] bytes;
            try (java.io.FileInputStream in = new java.io.FileInputStream(raw);
                 java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                byte[] chunk = new byte[16_384];
                for (int read; (read = in.read(chunk)) != -1;) {
                    // The size is added as a long, so the check cannot overflow int before it is
                    // compared with the 32 MiB cap.
                    if ((long) out.size() + read > MAX_EXPORT_BYTES) {
                        throw new java.io.IOException("Invalid GIF size");
                    }
                    out.write(chunk, 0, read);
                }
                bytes = out.toByteArray();
            }
            com.bumptech.glide.gifdecoder.GifHeaderParser parser =
                    new com.bumptech.glide.gifdecoder.GifHeaderParser();
            try {
                // The header must parse cleanly and describe at least one frame. Width and height
                // must each be between 1 and 4096.
                com.bumptech.glide.gifdecoder.GifHeader header = parser.setData(bytes).parseHeader();
                if (header.getStatus() != com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK
                        || header.getNumFrames() < 1 || header.getWidth() < 1 || header.getHeight() < 1
                        || header.getWidth() > 4096 || header.getHeight() > 4096) {
                    throw new java.io.IOException("Invalid GIF");
                }
            } finally {
                // The parser is cleared in finally, so its state is released whether validation
                // passes or throws.
                parser.clear();
            }
            // The return keeps a validated GIF from falling through to the bitmap re-encode below.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(target)) { out.write(bytes); return; }
        }
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        // A bounds-only decode reads the width and height without allocating any pixel memory.
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(raw.getAbsolutePath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || (long) bounds.outWidth * bounds.outHeight > 16_777_216L) {
            throw new java.io.IOException("Invalid image dimensions");
        }
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(raw.getAbsolutePath());
        if (bitmap == null) throw new java.io.IOException("Invalid image");
        // The bitmap is recycled in finally, whether the PNG write succeeds or fails. PNG is
        // lossless, so the quality value of 100 is ignored.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(target)) {
            if (!bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)) {
                throw new java.io.IOException("PNG export failed");
            }
        } finally { bitmap.recycle(); }
    }

    private static JSONObject object(Object value) throws JSONException {
        if (!(value instanceof JSONObject)) throw bad("Expected object");
        return (JSONObject) value;
    }

    /**
     * Rejects any key not in names. Keys that are listed but absent are not reported here; the
     * later getters fail on them.
     */
    private static void fields(JSONObject object, String... names) throws JSONException {
        Set<String> allowed = new HashSet<>(java.util.Arrays.asList(names));
        java.util.Iterator<String> keys = object.keys();
        while (keys.hasNext()) if (!allowed.contains(keys.next())) throw bad("Unknown field");
    }

    private static String string(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        // Only a JSON string of at most 4096 characters passes. Numbers, nested objects and JSON
        // null all fail.
        if (value instanceof String && ((String) value).length() <= 4096) return (String) value;
        throw bad("Expected string: " + name);
    }

    private static String id(JSONObject object, String name) throws JSONException {
        String value = string(object, name);
        // An id must be non-empty, have no leading or trailing whitespace, and be at most 256
        // characters long.
        if (value.isEmpty() || !value.equals(value.trim()) || value.length() > 256) {
            throw bad("Invalid ID");
        }
        return value;
    }

    private static int integer(JSONObject object, String name, int minimum, int maximum) throws JSONException {
        Object value = object.get(name);
        // Only Integer or Long values are accepted, so decimals such as 1.5 and numeric strings
        // are rejected. The range check runs on the long value, which makes the int cast below
        // exact.
        if (!(value instanceof Integer || value instanceof Long)) throw bad("Expected integer: " + name);
        long longValue = ((Number) value).longValue();
        if (longValue < minimum || longValue > maximum) throw bad("Out of range: " + name);
        return (int) longValue;
    }

    private static JSONArray array(JSONObject object, String name, int minimum, int maximum) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof JSONArray)) throw bad("Expected array: " + name);
        JSONArray array = (JSONArray) value;
        // minimum and maximum are inclusive bounds on the element count.
        if (array.length() < minimum || array.length() > maximum) throw bad("Invalid array size: " + name);
        return array;
    }

    private static Clip clip(JSONObject object, String id, String name, String base, String identity,
                             long revision) throws JSONException {
        JSONArray array = array(object, "frames", 1, 1000);
        List<String> frames = new ArrayList<>();
        // i is advanced inside the add call, after the instanceof check on the same element.
        for (int i = 0; i < array.length();) {
            if (!(array.get(i) instanceof String)) throw bad("Invalid frame");
            frames.add(resourceUrl(base, identity, revision, (String) array.get(i++)));
        }
        // The frame interval must be between 1 and 60,000 ms.
        return new Clip(id, name, frames, integer(object, "interval_ms", 1, 60_000));
    }

    /**
     * Checks a relative, percent-encoded resource reference and returns apiBase with trailing
     * slashes trimmed, followed by the reference. Example: identity "pet_1", revision 7,
     * "/v1/gallery/pet/pet_1/file/idle/01.png?revision=7" passes. The same path with "?revision=6"
     * or with a host part fails.
     */
    public static String resourceUrl(String apiBase, String identity, long revision, String encoded) throws JSONException {
        try {
            // The identity must be non-empty and limited to ASCII letters, digits, underscore and
            // hyphen.
            if (identity == null || !identity.matches("[A-Za-z0-9_-]+") || revision <= 0) throw bad("Invalid identity");
            java.net.URI base = new java.net.URI(apiBase), uri = new java.net.URI(encoded);
            String prefix = "/v1/gallery/pet/" + identity + "/file/";
            // The query must be exactly "revision=N" for this revision, with no other parameters.
            // Absolute URIs, authorities and fragments are refused.
            if (uri.isAbsolute() || uri.getRawAuthority() != null || uri.getFragment() != null
                    || uri.getRawPath() == null || !uri.getRawPath().startsWith(prefix)
                    || !("revision=" + revision).equals(uri.getRawQuery())) {
                throw bad("Invalid public resource URL");
            }
            String encodedSegment = uri.getRawPath().substring(prefix.length());
            String path = uri.getPath().substring(prefix.length());
            // The decoded path may not contain a backslash, percent sign or colon. The raw path
            // may not hide an encoded slash, backslash or percent. Example: "a%2Fb.png" is
            // rejected.
            if (path.isEmpty() || path.indexOf('\\') >= 0 || path.indexOf('%') >= 0 || path.indexOf(':') >= 0
                    || encodedSegment.toLowerCase(java.util.Locale.US).matches(".*%(2f|5c|25).*")) {
                throw bad("Invalid resource path");
            }
            for (int i = 0; i < path.length(); i++) {
                if (Character.isISOControl(path.charAt(i))) throw bad("Invalid path character");
            }
            // A limit of -1 keeps trailing empty strings, so "dir/", "a//b", "." and ".." segments
            // all fail.
            for (String segment : path.split("/", -1)) {
                if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) throw bad("Invalid resource segment");
            }
            // The final extension, ignoring case, must be png, webp, jpg, jpeg or gif.
            if (!path.toLowerCase(java.util.Locale.US).matches(".*\\.(png|webp|jpg|jpeg|gif)")) {
                throw bad("Invalid media extension");
            }
            // The API base must be https with a host, and must carry no user info, query or
            // fragment.
            if (!"https".equals(base.getScheme()) || base.getHost() == null || base.getUserInfo() != null
                    || base.getQuery() != null || base.getFragment() != null) {
                throw bad("Invalid API base");
            }
            return apiBase.replaceAll("/+$", "") + encoded;
        } catch (java.net.URISyntaxException e) { throw bad("Invalid URL"); }
    }

    /**
     * Only builds the exception; every caller throws the value it returns.
     */
    private static JSONException bad(String message) {
        return new JSONException(message);
    }
}
