/*
 * Validates an imported publication manifest against a canonical root directory and then plays one
 * of its appearances as a pet interaction source. The constructor checks exact field sets for each
 * JSON object and resolves every resource path to a canonical file under the root, building a Form
 * of frame animations per appearance. It then decodes the playback settings and checks the
 * signature, so a manifest that fails any check throws before the object exists. An optional
 * personal playback document can replace the manifest's playback at runtime. The synchronized
 * next, idle, completed and cancel calls share one InteractionSequence, and each next or idle call
 * re-checks the files on disk before returning a PetAction.
 */
package com.example.jishu_yanzheng.ui;

import android.os.SystemClock;

import com.example.jishu_yanzheng.pet.ConfiguredInteractionSource;
import com.example.jishu_yanzheng.pet.InteractionSequence;
import com.example.jishu_yanzheng.pet.PetAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ImportedPublicationPlayback implements ConfiguredInteractionSource {
    /**
     * Byte cap for the manifest read in readRecord: 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    private static final int TOTAL_LIMIT = 4 * 1024 * 1024;

    /**
     * Frame paths here are already resolved canonical paths under the root, and the interval is in
     * milliseconds.
     */
    public static final class Animation {
        final String[] paths;
        final int interval;

        public Animation(String[] paths, int interval) {
            this.paths = paths;
            this.interval = interval;
        }

        /**
         * Each frame must still canonicalize to exactly the path stored at import, so a frame that
         * was removed or swapped for a link fails here. requireCheckedFile throws its IOException
         * unchecked. The array is cloned so the PetAction does not share the stored one.
         */
        public PetAction action(File root, boolean loop) throws Exception {
            for (String path : paths) {
                File file = new File(path);
                if (!requireCheckedFile(root, file).equals(file)) {
                    throw new IOException("Frame path changed");
                }
            }
            return new PetAction(paths.clone(), interval, loop, PetAction.SourceType.FILE);
        }
    }

    /**
     * One appearance: its base image path, its actions keyed by media ID in manifest order, and an
     * idle animation that stays null when the manifest has no idle block.
     */
    public static final class Form {
        final String image;
        final Map<String, Animation> actions = new LinkedHashMap<>();
        Animation idle;

        public Form(String image) {
            this.image = image;
        }
    }

    private final File root;
    private final Map<String, Form> forms = new LinkedHashMap<>();
    /**
     * Maps each canonical resource path to the first appearance that used it. One appearance may
     * reuse a file, but two appearances may not share one.
     */
    private final Map<String, String> pathOwners = new HashMap<>();
    /**
     * Appearance whose playback drives next and idle.
     */
    private final String selected;
    private final InteractionSequence sequence;
    private final InteractionPreviewState state;

    /**
     * Plays the signature appearance using the manifest's own playback settings.
     */
    public ImportedPublicationPlayback(File root, String content) throws Exception {
        this(root, content, null, null);
    }

    /**
     * content is the manifest JSON. selectedAppearance overrides the signature appearance when
     * non-null. content2, when non-null, is a playback document (as produced by personalConfig)
     * that replaces the manifest's playback at runtime.
     */
    public ImportedPublicationPlayback(
            File root, String content, String selectedAppearance, String content2) throws Exception {
        // Canonicalized once so that checkedFile's prefix test compares resolved paths.
        this.root = root.getCanonicalFile();
        JSONObject manifest = parse(content);
        int version = integer(manifest, "schema_version");
        if (version != 1 && version != 2) throw new IOException("Unsupported publication version");
        // The key set must match exactly. "cover" is accepted only in version 2, so a version 1
        // manifest with a cover is rejected.
        fields(
                manifest,
                version == 2 && manifest.has("cover")
                        ? new String[] {
                            "schema_version",
                            "appearances",
                            "playback",
                            "signature",
                            "cover"
                        }
                        : new String[] {"schema_version", "appearances", "playback", "signature"});
        JSONArray appearances = manifest.getJSONArray("appearances");
        if (appearances.length() == 0) throw new IOException("Empty publication");
        List<InteractionPreviewState.Appearance> states = new ArrayList<>();
        for (int index = 0; index < appearances.length(); index++) {
            JSONObject item = appearances.getJSONObject(index);
            fields(
                    item,
                    item.has("idle")
                            ? new String[] {
                                "id",
                                "name",
                                "framing",
                                "image",
                                "actions",
                                "expressions",
                                "idle"
                            }
                            : new String[] {
                                "id", "name", "framing", "image", "actions", "expressions"
                            });
            String appearanceId = id(item, "id");
            if (forms.containsKey(appearanceId)) throw new IOException("Duplicate appearance");
            // Resolves the image and claims its path for this appearance in pathOwners.
            String image = resource(appearanceId, string(item, "image"));
            Form form = new Form(image);
            forms.put(appearanceId, form);
            List<InteractionPreviewState.Media> mediaItems = new ArrayList<>();
            // IDs are unique only within one appearance. Seeding the set with "image:<id>" stops
            // an action from reusing the base image's ID.
            Set<String> mediaIds = new HashSet<>();
            mediaIds.add("image:" + appearanceId);
            mediaItems.add(
                    new InteractionPreviewState.Media(
                            "image:" + appearanceId, "", image, false));
            JSONArray actions = item.getJSONArray("actions");
            for (int media = 0; media < actions.length(); media++) {
                JSONObject action = actions.getJSONObject(media);
                fields(action, "id", "name", "frames", "interval_ms");
                String mediaId = id(action, "id");
                if (!mediaIds.add(mediaId)) {
                    throw new IOException("Duplicate media ID");
                }
                // Action frames may not be GIFs (defaultOnly is false).
                Animation animation = animation(appearanceId, action, false);
                form.actions.put(mediaId, animation);
                mediaItems.add(
                        new InteractionPreviewState.Media(
                                mediaId, string(action, "name"), animation.paths[0], true));
            }
            JSONArray expressions = item.getJSONArray("expressions");
            for (int media = 0; media < expressions.length(); media++) {
                JSONObject expression = expressions.getJSONObject(media);
                fields(expression, "id", "name", "kind", "file");
                String mediaId = id(expression, "id");
                // Expression IDs may not start with "image:" at all, whereas action IDs are only
                // barred from this appearance's own image ID.
                if (mediaId.startsWith("image:")
                        || !mediaIds.add(mediaId)) {
                    throw new IOException("Invalid expression ID");
                }
                String file = string(expression, "file");
                // The kind is derived from the extension: "a.gif" gives "animated", while "a.png"
                // or "a.JPEG" give "static". extension also throws for unsupported formats.
                String kind = "gif".equals(extension(file)) ? "animated" : "static";
                if (!string(expression, "kind").equals(kind)) {
                    throw new IOException("Expression format mismatch");
                }
                mediaItems.add(
                        new InteractionPreviewState.Media(
                                mediaId, string(expression, "name"), resource(appearanceId, file),
                                false));
            }
            if (item.has("idle")) {
                JSONObject idle = item.getJSONObject("idle");
                fields(idle, "frames", "interval_ms");
                // Idle frames may be GIFs because defaultOnly is true.
                form.idle = animation(appearanceId, idle, true);
            }
            states.add(
                    new InteractionPreviewState.Appearance(
                            appearanceId,
                            string(item, "name"),
                            image,
                            string(item, "framing"),
                            mediaItems));
        }
        InteractionPreviewState base = new InteractionPreviewState(states);
        LocalIdleSelectionStore.bindDefaultActions(this.root, base);

        JSONObject playback = manifest.getJSONObject("playback");
        // The manifest's playback is wrapped as a version 1 playback document so it passes the
        // same decodeExact checks as a personal config.
        JSONObject wrapper = new JSONObject().put("schema_version", 1).put("playback", playback);
        InteractionPreviewState preview = decodeExact(wrapper.toString(), base);
        // Every ID the settings enable must be a declared action of that appearance: the ordinary
        // enabled set, the special ID when it is enabled, and the chosen idle action.
        for (String appearance : forms.keySet()) {
            InteractionPreviewState.Playback configured = preview.playback.get(appearance);
            Set<String> enabled = new HashSet<>(configured.enabled);
            if (configured.specialEnabled) enabled.add(configured.specialId);
            if (configured.idleChoiceSet && configured.idleActionId != null) {
                enabled.add(configured.idleActionId);
            }
            for (String enabledId : enabled) {
                if (!forms.get(appearance).actions.containsKey(enabledId)) {
                    throw new IOException("Missing configured published action");
                }
            }
            // An idle choice needs version 2 and must agree with the idle block. A null choice
            // requires idle to be exactly the single base image. An action choice requires the
            // same resolved frames and interval, for example action frames [a.png, b.png] at 100
            // ms need idle {frames [a.png, b.png], interval_ms 100}.
            if (configured.idleChoiceSet) {
                if (version != 2) {
                    throw new IOException("Idle selection requires authority v2");
                }
                Form form = forms.get(appearance);
                Animation selectedAnimation = configured.idleActionId == null
                        ? null : form.actions.get(configured.idleActionId);
                if (form.idle == null
                        || (configured.idleActionId == null
                                ? !Arrays.equals(form.idle.paths, new String[] {form.image})
                                : selectedAnimation == null
                                || !Arrays.equals(form.idle.paths, selectedAnimation.paths)
                                || form.idle.interval != selectedAnimation.interval)) {
                    throw new IOException("Idle selection mismatch");
                }
            }
        }
        JSONObject signature = manifest.getJSONObject("signature");
        fields(signature, "appearance_id", "media_id", "kind");
        String signatureAppearance = id(signature, "appearance_id");
        String signatureMedia = id(signature, "media_id");
        InteractionPreviewState.Media signatureTarget =
                preview.media(signatureAppearance, signatureMedia);
        String signatureKind;
        // The media ID "image:<appearance>" gives kind "image". Animated media gives "action".
        // Anything else, including an unknown target, gives "expression" and is left for
        // validSignature to judge.
        if (("image:" + signatureAppearance).equals(signatureMedia)) {
            signatureKind = "image";
        } else {
            signatureKind = signatureTarget != null && signatureTarget.animated
                    ? "action" : "expression";
        }
        // These fields are filled in before validSignature runs so that it can see them.
        preview.publishedAppearances.addAll(forms.keySet());
        preview.signatureAppearance = signatureAppearance;
        preview.signatureMedia = signatureMedia;
        if (!preview.validSignature() || !signatureKind.equals(string(signature, "kind"))) {
            throw new IOException("Invalid publication signature");
        }
        // With content2 the runtime state comes from that document instead of the manifest's
        // playback. It is decoded against the same base and must pass the same order checks.
        this.state = content2 == null ? preview : decodeExact(content2, base);
        // The selection defaults to the signature appearance, and any choice must name a published
        // appearance.
        selected = selectedAppearance == null ? signatureAppearance : selectedAppearance;
        if (!forms.containsKey(selected)) {
            throw new IOException("Unknown selected appearance");
        }
        InteractionPreviewState.Playback selectedPlayback = state.playback.get(selected);
        // When the probability trigger is off, the probability passed is 100. The cooldown is
        // converted from minutes to milliseconds, so 5 minutes becomes 300,000.
        sequence = new InteractionSequence(
                selectedPlayback.ordinary(),
                selectedPlayback.ordered,
                selectedPlayback.interactionSpecialId(),
                selectedPlayback.interactionCount,
                selectedPlayback.probabilityTrigger ? selectedPlayback.probability : 100,
                selectedPlayback.cooldownMinutes * 60_000L,
                new Random());
    }

    @Override
    public boolean active() {
        return true;
    }

    @Override
    public synchronized void completed() {
        // elapsedRealtime is a monotonic clock, so wall-clock changes do not shift the cooldown.
        sequence.completed(SystemClock.elapsedRealtime());
    }

    @Override
    public synchronized void cancel() {
        sequence.cancel();
    }

    @Override
    public synchronized PetAction next() {
        // A null result from begin means nothing is due now, so null is returned without touching
        // files.
        String candidate = sequence.begin(SystemClock.elapsedRealtime());
        if (candidate == null) return null;
        try {
            // The base image is re-verified even though it is not returned, so playback stops if
            // it has gone. Any failure cancels the step begun above and returns null.
            unchangedFile(root, forms.get(selected).image);
            Animation animation = forms.get(selected).actions.get(candidate);
            if (animation == null) throw new IOException("Undeclared action");
            return animation.action(root, false);
        } catch (Exception exception) {
            sequence.cancel();
            return null;
        }
    }

    @Override
    public synchronized PetAction idle() {
        Form form = forms.get(selected);
        InteractionPreviewState.Playback configured = state.playback.get(selected);
        try {
            // A choice with a null ID yields no animation and falls through to the still image. A
            // choice with an ID plays that action looped. With no choice, the manifest's idle
            // animation is used, which may be null. Errors are swallowed so the still image is
            // tried next.
            Animation animation = configured.idleChoiceSet
                    ? configured.idleActionId == null
                    ? null : form.actions.get(configured.idleActionId) : form.idle;
            if (animation != null) return animation.action(root, true);
        } catch (Exception ignored) {
        }
        try {
            unchangedFile(root, form.image);
            // The still image is played as one frame looping at 100 ms.
            return new PetAction(new String[] {form.image}, 100, true, PetAction.SourceType.FILE);
        } catch (Exception exception) {
            // An empty frame list is the last resort when even the base image fails its check.
            return empty();
        }
    }

    private static PetAction empty() {
        return new PetAction(new String[0], 100, true, PetAction.SourceType.FILE);
    }

    public InteractionPreviewState previewState() {
        // A copy is returned so callers cannot change the runtime state.
        return state.copy();
    }

    /**
     * Builds a playback-only document from the caller's preferences for exactly the published
     * appearances and requires a completed scan. The encoded text is run back through decodeExact,
     * so output this class would later reject as content2 throws here instead.
     */
    public String personalConfig(InteractionPreviewState preferences) throws Exception {
        if (!preferences.scanComplete
                || !preferences.playback.keySet().equals(forms.keySet())) {
            throw new IOException("Incomplete imported playback settings");
        }
        InteractionPreviewState exported = new InteractionPreviewState(state.appearances);
        for (String appearanceId : forms.keySet()) {
            exported.playback.put(
                    appearanceId, preferences.playback.get(appearanceId).copy());
        }
        String encoded = InteractionPreviewCodec.encode(exported);
        decodeExact(encoded, exported);
        return encoded;
    }

    private static JSONObject parse(String content) throws Exception {
        JSONTokener tokener = new JSONTokener(content);
        Object value = tokener.nextValue();
        // nextClean returns '\0' only at the end of input. Trailing text such as "{} x" or a
        // non-object top level is rejected.
        if (!(value instanceof JSONObject) || tokener.nextClean() != '\0') {
            throw new IOException("Invalid publication JSON");
        }
        return (JSONObject) value;
    }

    public static String readRecord(File directory) throws Exception {
        File manifest = new File(directory, "publication.json");
        // A missing manifest returns null. If the directory still lists the name, as with a
        // dangling link, the entry exists but cannot be reached, and that is reported as an error.
        if (!manifest.exists()) {
            String[] entries = directory.list();
            if (entries != null && Arrays.asList(entries).contains("publication.json")) {
                throw new IOException("Unreadable publication");
            }
            return null;
        }
        File checked = checkedFile(directory.getCanonicalFile(), manifest);
        // The canonical path must equal the plain absolute path, which rejects a manifest reached
        // through a link.
        if (!checked.equals(manifest.getAbsoluteFile())) {
            throw new IOException("Aliased publication manifest");
        }
        try (FileInputStream input = new FileInputStream(checked);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The check runs before writing, so at most TOTAL_LIMIT bytes are buffered. A file
                // of exactly 4,194,304 bytes passes, and one more byte throws.
                if (output.size() + count > TOTAL_LIMIT) {
                    throw new IOException("Oversized publication");
                }
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    public static InteractionPreviewState readState(File directory) throws Exception {
        File root = directory.getCanonicalFile();
        String content = readRecord(root);
        if (content == null) throw new IOException("Missing publication manifest");
        // Runs the full validation and returns only the resulting preview state.
        return new ImportedPublicationPlayback(root, content).previewState();
    }

    private static void fields(JSONObject object, String... names) throws IOException {
        // Missing and extra keys both fail, and key order does not matter.
        if (!keys(object).equals(new HashSet<>(Arrays.asList(names)))) {
            throw new IOException("Unexpected publication fields");
        }
    }

    private static Set<String> keys(JSONObject object) {
        Set<String> result = new HashSet<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) result.add(iterator.next());
        return result;
    }

    private Animation animation(
            String appearanceId, JSONObject media, boolean defaultOnly) throws Exception {
        int interval = integer(media, "interval_ms");
        // Bounds are inclusive: 16 to 60,000 ms.
        if (interval < 16 || interval > 60_000) throw new IOException("Invalid frame interval");
        JSONArray frames = media.getJSONArray("frames");
        // From 1 to 10,000 frames.
        if (frames.length() == 0 || frames.length() > 10_000) {
            throw new IOException("Invalid frame count");
        }
        String[] result = new String[frames.length()];
        for (int index = 0; index < result.length; index++) {
            Object frame = frames.get(index);
            if (!(frame instanceof String)) throw new IOException("Invalid frame path");
            if (!defaultOnly && "gif".equals(extension((String) frame))) {
                throw new IOException("GIF expressions are not interaction frames");
            }
            result[index] = resource(appearanceId, (String) frame);
        }
        return new Animation(result, interval);
    }

    private String resource(String appearanceId, String value) throws Exception {
        // Rejects absolute paths, backslashes, colons, percent escapes and NUL characters.
        if (value.isEmpty() || value.startsWith("/") || value.contains("\\")
                || value.contains(":") || value.contains("%") || value.indexOf(0) >= 0) {
            throw new IOException("Unsafe publication path");
        }
        // The limit of -1 keeps trailing empty segments, so "a/", "a//b", "./a" and "../a" all
        // fail.
        for (String part : value.split("/", -1)) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                throw new IOException("Unsafe publication path");
            }
        }
        // Called only for its check, and the result is discarded.
        extension(value);
        File resource = new File(root, value);
        File checked = checkedFile(root, resource);
        // The canonical path must equal the path as written, so a link anywhere along the path is
        // rejected even when its target lies inside the root.
        if (!checked.equals(resource.getAbsoluteFile())) {
            throw new IOException("Publication resource aliases another path");
        }
        // If appearances A and B both list "shared.png", B's claim throws. A listing it twice
        // passes.
        String previousOwner = pathOwners.put(checked.getPath(), appearanceId);
        if (previousOwner != null && !previousOwner.equals(appearanceId)) {
            throw new IOException("Cross-appearance resource alias");
        }
        return checked.getPath();
    }

    private static String extension(String value) throws IOException {
        // Takes the text after the last dot, lowercased. With no dot, the whole value is used, so
        // "frame" is rejected. "JPEG" becomes "jpg".
        String extension = value.substring(value.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if ("jpeg".equals(extension)) extension = "jpg";
        if (!Arrays.asList("png", "webp", "gif", "jpg").contains(extension)) {
            throw new IOException("Unsupported resource format");
        }
        return extension;
    }

    private static File checkedFile(File root, File file) throws IOException {
        File absolute = file.getCanonicalFile();
        String rootPath = root.getPath();
        String filePath = absolute.getPath();
        // Appending the separator stops root "/data/pub" from matching "/data/pub2/x.png" and
        // excludes the root itself. The target must also be a readable regular file.
        if (!filePath.startsWith(rootPath + File.separator)
                || !absolute.isFile() || !absolute.canRead()) {
            throw new IOException("Unavailable publication resource");
        }
        return absolute;
    }

    /**
     * Throws checkedFile's IOException without declaring it, so callers still receive an
     * IOException at runtime.
     */
    public static File requireCheckedFile(File root, File file) {
        try {
            return checkedFile(root, file);
        } catch (IOException exception) {
            throw sneakyThrow(exception);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A path stored at import must still canonicalize to itself.
     */
    private static void unchangedFile(File root, String path) throws IOException {
        File file = new File(path);
        if (!checkedFile(root, file).equals(file)) {
            throw new IOException("Publication path changed");
        }
    }

    private static String id(JSONObject object, String name) throws Exception {
        String value = string(object, name);
        // Blank IDs and IDs with leading or trailing whitespace, such as " a" or "a ", are
        // rejected.
        if (value.trim().isEmpty() || !value.equals(value.trim())) {
            throw new IOException("Invalid publication ID");
        }
        return value;
    }

    private static int integer(JSONObject object, String name) throws Exception {
        Object raw = object.get(name);
        // Only Integer or Long values are accepted, so 100.0 or "100" fail. A Long outside the int
        // range throws rather than being truncated.
        if (!(raw instanceof Integer || raw instanceof Long)) {
            throw new IOException("Expected integer: " + name);
        }
        long value = ((Number) raw).longValue();
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IOException("Integer overflow");
        }
        return (int) value;
    }

    private static String string(JSONObject object, String name) throws Exception {
        Object raw = object.get(name);
        // Values are not coerced, so a number where a string is expected throws.
        if (!(raw instanceof String)) throw new IOException("Expected string: " + name);
        return (String) raw;
    }

    private InteractionPreviewState decodeExact(String content, InteractionPreviewState base)
            throws Exception {
        // Each appearance's "order" must be a permutation of its declared action IDs. With actions
        // {wave, jump}, ["jump", "wave"] passes, while ["wave", "wave"] fails because the second
        // remove finds nothing. Only after these checks does the codec decode the text.
        JSONObject playback = parse(content).getJSONObject("playback");
        if (!keys(playback).equals(forms.keySet())) {
            throw new IOException("Playback appearance mismatch");
        }
        for (String appearanceId : forms.keySet()) {
            JSONArray order = playback.getJSONObject(appearanceId).getJSONArray("order");
            Set<String> expected = new HashSet<>(forms.get(appearanceId).actions.keySet());
            if (order.length() != expected.size()) throw new IOException("Playback action mismatch");
            for (int index = 0; index < order.length(); index++) {
                Object item = order.get(index);
                if (!(item instanceof String) || !expected.remove(item)) {
                    throw new IOException("Unknown playback action");
                }
            }
        }
        return InteractionPreviewCodec.decode(content, base);
    }
}
