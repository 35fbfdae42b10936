/*
 * Converts the per-appearance playback settings of an InteractionPreviewState to and from a strict
 * JSON draft. The draft has schema_version 1 and a playback object keyed by appearance ID.
 * Decoding parses exactly one object and validates each entry through read and validateLists. It
 * can rewrite ACT_ role references to server action IDs, then merges the result onto the current
 * state's scanned assets and checks validPlayback again. Encoding validates each playback against
 * the state's media before writing it. Raw JSON rewriting and in-memory refreshing share
 * roleReference's rules, and every failure surfaces as a JSONException.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.ui.InteractionPreviewState.Appearance;
import com.example.jishu_yanzheng.ui.InteractionPreviewState.Media;
import com.example.jishu_yanzheng.ui.InteractionPreviewState.Playback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class InteractionPreviewCodec {
    private InteractionPreviewCodec() {}

    /**
     * Shortest form: no known server action IDs, no locally uploaded appearances and no role map,
     * so no role reference is rewritten.
     */
    public static InteractionPreviewState decode(
            String json, InteractionPreviewState current) throws JSONException {
        return decode(json, current, Collections.emptyMap(), Collections.emptySet());
    }

    /**
     * Uses an empty role map, which turns the role-resolution step of the full decode into a
     * no-op.
     */
    public static InteractionPreviewState decode(
            String json, InteractionPreviewState current,
            Map<String, Set<String>> serverActionIdsByAppearance,
            Set<String> locallyUploadedAppearanceIds) throws JSONException {
        return decode(
                json,
                current,
                serverActionIdsByAppearance,
                locallyUploadedAppearanceIds,
                Collections.emptyMap());
    }

    /**
     * current must already contain the scanned assets for decoded appearances.
     *
     * Role references in the saved draft are resolved through
     * trustedServerActionRoles before the playback is matched against current.
     */
    public static InteractionPreviewState decode(
            String json,
            InteractionPreviewState current,
            Map<String, Set<String>> serverActionIdsByAppearance,
            Set<String> locallyUploadedAppearanceIds,
            Map<String, Map<String, String>> trustedServerActionRoles) throws JSONException {
        // current supplies the assets, the default idle IDs and the scan flag, so nothing can be
        // decoded without it.
        if (current == null) {
            throw error("Missing current state");
        }
        if (json == null || json.trim().isEmpty()) {
            // A blank or absent draft gives a fresh state over current's appearances, keeping
            // current's default idle action for each playback entry the constructor creates.
            InteractionPreviewState defaults = new InteractionPreviewState(
                    current.appearances);
            for (String appearance : defaults.playback.keySet()) {
                defaults.bindDefaultIdle(
                        appearance,
                        current.playback.get(appearance).defaultIdleActionId);
            }
            return defaults;
        }
        // nextValue reads one value, and nextClean must then reach the end ('\0'); trailing
        // content, such as the second object in "{} {}", is rejected.
        JSONTokener tokener = new JSONTokener(json);
        Object parsed = tokener.nextValue();
        if (!(parsed instanceof JSONObject)
                || tokener.nextClean() != '\0') {
            throw error("Expected one JSON object");
        }
        JSONObject root = (JSONObject) parsed;
        // Both keys are required and no other key is allowed.
        fields(root, "schema_version", "playback");
        if (integer(root, "schema_version") != 1) {
            throw error("Unsupported schema_version");
        }
        JSONObject playback = object(root, "playback");
        // Starts with no appearances; each saved appearance gets a placeholder below, so
        // validPlayback can be checked before the real assets are merged in.
        InteractionPreviewState restored =
                new InteractionPreviewState(List.of());
        Iterator<String> appearances = playback.keys();
        while (appearances.hasNext()) {
            String appearance = appearances.next();
            requireId(appearance);
            Playback saved =
                    read(object(playback, appearance));
            // A null or empty role map for this appearance leaves saved unchanged.
            Map<String, String> trustedRoles =
                    trustedServerActionRoles.get(appearance);
            resolveRoleReferences(
                    appearance,
                    saved,
                    current,
                    trustedRoles,
                    serverActionIdsByAppearance,
                    locallyUploadedAppearanceIds);
            Playback currentPlayback =
                    current.playback.get(appearance);
            // The default idle action is never taken from the draft: it comes from current when
            // current has this appearance, and otherwise stays as read left it.
            if (currentPlayback != null) {
                saved.defaultIdleActionId =
                        currentPlayback.defaultIdleActionId;
            }
            // Placeholder media: one animated entry per ordered ID with an empty name and path,
            // which is enough for validPlayback to treat the ordered actions as existing.
            List<Media> action = new ArrayList<>();
            for (String id : saved.order) {
                action.add(new Media(
                        id, "", "", true));
            }
            restored.appearances.add(new Appearance(
                    appearance, "", "", action));
            restored.playback.put(appearance, saved);
            if (!restored.validPlayback(appearance)) {
                throw error(
                        "Invalid saved playback: " + appearance);
            }
        }
        // Merges the restored playback onto current's real appearances and scan state; the checks
        // below run against this merged result.
        restored = restored.refreshed(
                current.appearances,
                current.scanComplete,
                serverActionIdsByAppearance,
                locallyUploadedAppearanceIds);
        // While the scan is incomplete, a missing asset cannot be told apart from one not yet
        // scanned, so the asset checks are skipped.
        if (!current.scanComplete) {
            return restored;
        }

        // An appearance or action that current does not know clears scanComplete instead of
        // failing.
        for (Appearance appearance : restored.appearances) {
            if (current.appearance(appearance.id) == null) {
                restored.scanComplete = false;
            }
            for (Media action : appearance.media) {
                if (current.media(
                        appearance.id, action.id) == null) {
                    restored.scanComplete = false;
                }
            }
        }
        for (String appearance : restored.playback.keySet()) {
            Playback localPlayback =
                    restored.playback.get(appearance);
            // A special action needs ordinary actions or an effective idle action to fall back on;
            // when both are absent, it is turned off and its ID cleared rather than failing the
            // draft.
            if (localPlayback.specialEnabled
                    && localPlayback.ordinary().isEmpty()
                    && localPlayback.effectiveIdleActionId()
                    == null) {
                localPlayback.specialEnabled = false;
                localPlayback.specialId = "";
            }
            if (!restored.validPlayback(appearance)) {
                throw error(
                        "Current assets cannot satisfy "
                                + "playback: "
                                + appearance);
            }
        }
        return restored;
    }

    /**
     * Rewrites the role references of a stored draft to the server action IDs
     * they map to; the rest of the JSON is kept as it was.
     */
    public static String resolveRoleReferences(
            String json,
            InteractionPreviewState current,
            Map<String, Set<String>> serverActionIdsByAppearance,
            Set<String> locallyUploadedAppearanceIds,
            Map<String, Map<String, String>> trustedServerActionRoles) throws JSONException {
        // With no roles there is nothing to rewrite, so the input comes back as it was, even if it
        // would not parse.
        if (json == null || json.trim().isEmpty()
                || trustedServerActionRoles.isEmpty()) {
            return json;
        }
        if (current == null) {
            throw error("Missing current state");
        }
        // Parsing and top-level checks are the same as in decode, so a draft that decode rejects
        // is rejected here too.
        JSONTokener tokener = new JSONTokener(json);
        Object parsed = tokener.nextValue();
        if (!(parsed instanceof JSONObject)
                || tokener.nextClean() != '\0') {
            throw error("Expected one JSON object");
        }
        JSONObject root = (JSONObject) parsed;
        fields(root, "schema_version", "playback");
        if (integer(root, "schema_version") != 1) {
            throw error("Unsupported schema_version");
        }
        JSONObject playback = object(root, "playback");
        Iterator<String> appearances = playback.keys();
        while (appearances.hasNext()) {
            String appearance = appearances.next();
            requireId(appearance);
            JSONObject rawPlayback = object(playback, appearance);
            // read validates the raw entry fully before any rewrite, and rawPlayback is the object
            // that gets written back.
            Playback parsedPlayback = read(rawPlayback);
            resolveRoleReferences(
                    appearance,
                    parsedPlayback,
                    current,
                    trustedServerActionRoles.get(appearance),
                    serverActionIdsByAppearance,
                    locallyUploadedAppearanceIds);
            // Only the fields that hold IDs are replaced; the numeric fields keep their raw
            // values, not the normalized ones read produced.
            rawPlayback
                    .put("order", new JSONArray(parsedPlayback.order))
                    .put("enabled", new JSONArray(parsedPlayback.enabled))
                    .put("special_id", parsedPlayback.specialId);
            // idle_action_id is optional, so it is written back only when the draft had it, and as
            // JSON null when no idle action was chosen.
            if (rawPlayback.has("idle_action_id")) {
                rawPlayback.put(
                        "idle_action_id",
                        parsedPlayback.idleActionId == null
                                ? JSONObject.NULL
                                : parsedPlayback.idleActionId);
            }
        }
        return root.toString();
    }

    /**
     * Replaces the role references in playback that the role map proves with
     * their server action IDs, then validates the resulting lists.
     */
    private static void resolveRoleReferences(
            String appearance,
            Playback playback,
            InteractionPreviewState current,
            Map<String, String> trustedServerActionRoles,
            Map<String, Set<String>> serverActionIdsByAppearance,
            Set<String> locallyUploadedAppearanceIds) throws JSONException {
        if (trustedServerActionRoles == null || trustedServerActionRoles.isEmpty()) {
            return;
        }
        // New collections are built, so a failure while resolving order or enabled leaves
        // playback's own lists as they were.
        List<String> order = new ArrayList<>();
        Set<String> enabled = new LinkedHashSet<>();
        for (String id : playback.order) {
            String resolved = roleReference(
                    appearance,
                    id,
                    current,
                    trustedServerActionRoles,
                    serverActionIdsByAppearance,
                    locallyUploadedAppearanceIds);
            // Two entries that resolve to one ID are an error. For example, order ["ACT_a", "S1"],
            // where ACT_a maps to S1 and S1 is already a current action, gives S1 twice.
            if (order.contains(resolved)) {
                throw error("Conflicting action role references");
            }
            order.add(resolved);
        }
        // enabled is a set, so two enabled references that resolve to the same ID merge into one
        // instead of failing.
        for (String id : playback.enabled) {
            enabled.add(roleReference(
                    appearance,
                    id,
                    current,
                    trustedServerActionRoles,
                    serverActionIdsByAppearance,
                    locallyUploadedAppearanceIds));
        }
        // specialId and both idle IDs go through the same mapping; an idle ID that is null is left
        // alone.
        playback.specialId = roleReference(
                appearance,
                playback.specialId,
                current,
                trustedServerActionRoles,
                serverActionIdsByAppearance,
                locallyUploadedAppearanceIds);
        if (playback.idleActionId != null) {
            playback.idleActionId = roleReference(
                    appearance,
                    playback.idleActionId,
                    current,
                    trustedServerActionRoles,
                    serverActionIdsByAppearance,
                    locallyUploadedAppearanceIds);
        }
        if (playback.defaultIdleActionId != null) {
            playback.defaultIdleActionId = roleReference(
                    appearance,
                    playback.defaultIdleActionId,
                    current,
                    trustedServerActionRoles,
                    serverActionIdsByAppearance,
                    locallyUploadedAppearanceIds);
        }
        // The lists are replaced in place, then the whole playback is validated again, because the
        // resolved IDs must still meet the list rules.
        playback.order.clear();
        playback.order.addAll(order);
        playback.enabled.clear();
        playback.enabled.addAll(enabled);
        validateLists(playback);
    }

    /**
     * Returns id unchanged when it already names a current action of the appearance, or when the
     * role map has no entry for it. Otherwise the mapping must be proven: id starts with "ACT_",
     * and the target is a server-issued ID naming an animated action of the appearance in current.
     * The appearance must not be locally uploaded, and the target must not already be among that
     * appearance's listed server action IDs. Any failed condition throws, instead of keeping an
     * unresolved id.
     */
    private static String roleReference(String appearance, String id, InteractionPreviewState current,
            Map<String, String> trustedServerActionRoles, Map<String, Set<String>> serverActionIdsByAppearance,
            Set<String> locallyUploadedAppearanceIds) throws JSONException {
        if (current.media(appearance, id) != null
                || !trustedServerActionRoles.containsKey(id)) {
            return id;
        }
        String server = trustedServerActionRoles.get(id);
        Media target = current.media(appearance, server);
        if (!id.startsWith("ACT_")
                || !AssetIds.isServerIssuedEntityId(server)
                || target == null
                || !target.animated
                || locallyUploadedAppearanceIds.contains(appearance)
                || serverActionIdsByAppearance
                        .getOrDefault(appearance, Collections.emptySet())
                .contains(server)) {
            throw error("Unproven action role reference");
        }
        return server;
    }

    /**
     * Enforces the list rules that read, encode and role resolution share. Order IDs must be valid
     * and unique, and each enabled ID must appear in order. specialId must be non-null, and either
     * empty or a valid ID that is in order while the special is enabled. A chosen idle ID that is
     * not null must be server-issued and in order. An enabled special with an empty specialId
     * fails, because order never holds a blank ID.
     */
    private static void validateLists(Playback playback) throws JSONException {
        Set<String> order = new HashSet<>();
        for (String id : playback.order) {
            requireId(id);
            if (!order.add(id)) {
                throw error("Duplicate action ID");
            }
        }
        for (String id : playback.enabled) {
            requireId(id);
            if (!order.contains(id)) {
                throw error("Enabled action missing from order");
            }
        }
        if (playback.specialId == null) {
            throw error("Missing special_id");
        }
        if (!playback.specialId.isEmpty()) {
            requireId(playback.specialId);
        }
        if (playback.specialEnabled
                && !order.contains(playback.specialId)) {
            throw error("Unknown special action");
        }
        if (playback.idleChoiceSet
                && playback.idleActionId != null
                && (!AssetIds.isServerIssuedEntityId(
                        playback.idleActionId)
                || !order.contains(playback.idleActionId))) {
            throw error("Invalid idle action");
        }
    }

    public static String encode(InteractionPreviewState state) throws JSONException {
        if (state == null) {
            throw error("Missing state");
        }
        // Keys come from state.playback; each one must name a known appearance and have a non-null
        // playback.
        JSONObject playback = new JSONObject();
        for (String appearance : state.playback.keySet()) {
            requireId(appearance);
            if (state.appearance(appearance) == null) {
                throw error("Unknown appearance: " + appearance);
            }
            Playback saved = state.playback.get(appearance);
            if (saved == null) {
                throw error("Missing playback: " + appearance);
            }
            // Normalization and validation run on the result of copy(), which is what gets
            // written; an active number out of range throws here.
            saved = saved.copy();
            normalizeNumbers(saved);
            validateLists(saved);
            // Each ordered action must be a known animated media of the appearance in state.
            for (String action : saved.order) {
                Media media = state.media(appearance, action);
                if (media == null || !media.animated) {
                    throw error("Unknown action: " + action);
                }
            }
            if (!state.validPlayback(appearance)) {
                throw error("Invalid playback: " + appearance);
            }
            playback.put(appearance, write(saved));
        }
        // The reverse check: each appearance must have a playback entry, so the draft covers the
        // appearances exactly.
        for (Appearance appearance : state.appearances) {
            if (!playback.has(appearance.id)) {
                throw error("Missing playback: " + appearance.id);
            }
        }
        return new JSONObject()
                .put("schema_version", 1)
                .put("playback", playback)
                .toString();
    }

    private static Playback read(JSONObject value)
            throws JSONException {
        // Keys are checked on a copy with idle_action_id removed, which makes that key optional
        // while the other nine stay required and extra keys are refused. Values are then read from
        // the original object.
        JSONObject checked = new JSONObject(value.toString());
        checked.remove("idle_action_id");
        fields(checked, "ordered", "special_enabled",
                "probability_trigger", "interaction_count",
                "probability", "cooldown_minutes", "special_id",
                "order", "enabled");
        Playback saved = new Playback();
        saved.ordered = bool(value, "ordered");
        saved.specialEnabled = bool(value, "special_enabled");
        saved.probabilityTrigger =
                bool(value, "probability_trigger");
        saved.interactionCount =
                integer(value, "interaction_count");
        saved.probability = integer(value, "probability");
        saved.cooldownMinutes =
                integer(value, "cooldown_minutes");
        // special_id must be a JSON string; the empty string means no special action.
        Object special = value.get("special_id");
        if (!(special instanceof String)) {
            throw error("special_id must be a string");
        }
        saved.specialId = (String) special;
        saved.order.addAll(ids(value, "order"));
        saved.enabled.addAll(ids(value, "enabled"));
        // A present JSON null sets idleChoiceSet with no idle ID, while an absent key leaves
        // idleChoiceSet false; write keeps this difference.
        saved.idleChoiceSet =
                value.has("idle_action_id");
        if (saved.idleChoiceSet) {
            if (!value.isNull("idle_action_id")) {
                Object idle = value.get("idle_action_id");
                if (!(idle instanceof String)) {
                    throw error("idle_action_id must be a server ID or null");
                }
                saved.idleActionId = (String) idle;
            }
        }
        // Normalization runs before validation, so an inactive number out of range is replaced by
        // its default instead of failing.
        normalizeNumbers(saved);
        validateLists(saved);
        return saved;
    }

    /**
     * The bounds are interaction count 1 to 50, probability 1 to 100 and cooldown 1 to 1440
     * minutes. Count and cooldown are enforced only while the special is enabled, and probability
     * only when the probability trigger is also on. Example: special_enabled false with
     * interaction_count 0 becomes the Playback default, but special_enabled true with
     * cooldown_minutes 2000 throws.
     */
    private static void normalizeNumbers(Playback saved)
            throws JSONException {
        Playback defaults = new Playback();
        saved.interactionCount =
                range(saved.interactionCount, 1, 50,
                        defaults.interactionCount,
                        saved.specialEnabled);
        saved.probability =
                range(saved.probability, 1, 100,
                        defaults.probability,
                        saved.specialEnabled
                                && saved.probabilityTrigger);
        saved.cooldownMinutes =
                range(saved.cooldownMinutes, 1, 1440,
                        defaults.cooldownMinutes,
                        saved.specialEnabled);
    }

    /**
     * Writes the same keys that read requires, so a written entry passes read; idle_action_id is
     * emitted only when idleChoiceSet is true.
     */
    private static JSONObject write(Playback saved)
            throws JSONException {
        JSONObject result = new JSONObject()
                .put("ordered", saved.ordered)
                .put("special_enabled", saved.specialEnabled)
                .put("probability_trigger",
                        saved.probabilityTrigger)
                .put("interaction_count",
                        saved.interactionCount)
                .put("probability", saved.probability)
                .put("cooldown_minutes", saved.cooldownMinutes)
                .put("special_id", saved.specialId)
                .put("order", new JSONArray(saved.order))
                .put("enabled", new JSONArray(saved.enabled));
        if (saved.idleChoiceSet) {
            result.put("idle_action_id",
                    saved.idleActionId == null
                            ? JSONObject.NULL
                            : saved.idleActionId);
        }
        return result;
    }

    /**
     * A value in range passes; a value out of range throws when its setting is active and falls
     * back to the default otherwise.
     */
    private static int range(int value, int min, int max,
            int fallback, boolean active) throws JSONException {
        if (value >= min && value <= max) {
            return value;
        }
        if (active) {
            throw error("Active numeric setting out of range");
        }
        return fallback;
    }

    /**
     * The object's keys must be exactly names: each key removes one name, an unknown key fails at
     * once, and any names left over are reported as missing.
     */
    private static void fields(JSONObject value,
            String... names) throws JSONException {
        Set<String> allowed = new HashSet<>(Arrays.asList(names));
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            if (!allowed.remove(keys.next())) {
                throw error("Unknown field");
            }
        }
        if (!allowed.isEmpty()) {
            throw error("Missing required fields: " + allowed);
        }
    }

    /**
     * org.json's get throws JSONException for an absent key; a value that is present but not an
     * object fails here.
     */
    private static JSONObject object(JSONObject value, String key)
            throws JSONException {
        Object found = value.get(key);
        if (!(found instanceof JSONObject)) {
            throw error(key + " must be an object");
        }
        return (JSONObject) found;
    }

    /**
     * Reads a JSON array of valid, unique string IDs in array order; a number or null in the array
     * is refused rather than converted.
     */
    private static List<String> ids(JSONObject value, String key)
            throws JSONException {
        Object found = value.get(key);
        if (!(found instanceof JSONArray)) {
            throw error(key + " must be an array");
        }
        JSONArray json = (JSONArray) found;
        List<String> result = new ArrayList<>();
        Set<String> unique = new HashSet<>();
        for (int index = 0; index < json.length(); index++) {
            Object item = json.get(index);
            if (!(item instanceof String)) {
                throw error(key + " requires string IDs");
            }
            String text = (String) item;
            requireId(text);
            if (!unique.add(text)) {
                throw error("Duplicate ID in " + key);
            }
            result.add(text);
        }
        return result;
    }

    /**
     * A stable ID is non-null, not blank and has no leading or trailing whitespace, so " a" and "a
     * " fail while "a b" passes.
     */
    private static void requireId(String value)
            throws JSONException {
        if (value == null || value.trim().isEmpty()
                || !value.equals(value.trim())) {
            throw error("Invalid stable ID");
        }
    }

    /**
     * Only a real JSON boolean is accepted; the string "true" fails.
     */
    private static boolean bool(JSONObject value, String key)
            throws JSONException {
        Object found = value.get(key);
        if (!(found instanceof Boolean)) {
            throw error(key + " must be a boolean");
        }
        return (Boolean) found;
    }

    /**
     * Only Integer or Long values are accepted, so 1.0, or a number that parsed to another Number
     * type, fails. A Long outside int range, such as 3000000000, fails as overflow instead of
     * wrapping.
     */
    private static int integer(JSONObject value, String key)
            throws JSONException {
        Object found = value.get(key);
        if (!(found instanceof Number)
                || (!(found instanceof Integer)
                && !(found instanceof Long))) {
            throw error(key + " must be an integer");
        }
        long number = ((Number) found).longValue();
        if (number < Integer.MIN_VALUE
                || number > Integer.MAX_VALUE) {
            throw error(key + " integer overflow");
        }
        return (int) number;
    }

    /**
     * All failures use JSONException, so callers handle malformed drafts and unsatisfiable drafts
     * the same way.
     */
    private static JSONException error(String message) {
        return new JSONException(message);
    }

    /**
     * Merges current onto a newly scanned state. When that scan is incomplete or there are no
     * roles, this is a plain refreshed call. Otherwise role references are resolved against
     * refreshed rather than current, so targets are checked against the newly scanned assets. The
     * final refresh then runs with scanComplete true.
     */
    public static InteractionPreviewState refreshWithRoleReferences(
            InteractionPreviewState current, InteractionPreviewState refreshed,
            Map<String, Set<String>> serverActionIdsByAppearance, Set<String> locallyUploadedAppearanceIds,
            Map<String, Map<String, String>> trustedServerActionRoles) throws JSONException {
        if (current == null || refreshed == null) {
            throw error("Missing refresh state");
        }
        if (!refreshed.scanComplete || trustedServerActionRoles.isEmpty()) {
            return current.refreshed(refreshed.appearances, refreshed.scanComplete,
                    serverActionIdsByAppearance, locallyUploadedAppearanceIds);
        }
        InteractionPreviewState resolved = current.copy();
        for (String appearance : resolved.playback.keySet()) {
            resolveRoleReferences(appearance, resolved.playback.get(appearance), refreshed,
                    trustedServerActionRoles.get(appearance), serverActionIdsByAppearance,
                    locallyUploadedAppearanceIds);
        }
        List<Appearance> media = new ArrayList<>();
        for (Appearance appearance : resolved.appearances) {
            Map<String, String> roles = trustedServerActionRoles.get(appearance.id);
            if (roles == null || roles.isEmpty()) {
                media.add(appearance);
                continue;
            }
            // Media are keyed by their resolved ID in first-seen order. An action whose ID changes
            // is replaced by refreshed's media for the new ID. If two actions resolve to one ID,
            // the later one takes the earlier one's position.
            LinkedHashMap<String, Media> actions = new LinkedHashMap<>();
            for (Media current0 : appearance.media) {
                String id = roleReference(appearance.id, current0.id, refreshed, roles,
                        serverActionIdsByAppearance, locallyUploadedAppearanceIds);
                actions.put(id, !id.equals(current0.id)
                        ? refreshed.media(appearance.id, id) : current0);
            }
            media.add(new Appearance(appearance.id, appearance.name, appearance.imagePath,
                    appearance.framing, new ArrayList<>(actions.values())));
        }
        resolved.appearances.clear();
        resolved.appearances.addAll(media);
        // The signature media belongs to one appearance and is mapped with that appearance's
        // roles; when that appearance has no roles, it stays as it is.
        Map<String, String> signatureRoles = trustedServerActionRoles.get(resolved.signatureAppearance);
        if (signatureRoles != null) {
            resolved.signatureMedia = roleReference(resolved.signatureAppearance, resolved.signatureMedia, refreshed,
                    signatureRoles, serverActionIdsByAppearance, locallyUploadedAppearanceIds);
        }
        return resolved.refreshed(refreshed.appearances, true,
                serverActionIdsByAppearance, locallyUploadedAppearanceIds);
    }
}
