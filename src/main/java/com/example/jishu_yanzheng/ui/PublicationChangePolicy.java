/*
 * Decides whether a publication definition still matches a recorded baseline. isUnchanged needs
 * equal, non-null version strings, both objects passing the structural checks in complete(), and
 * normalized copies that are deeply equal. complete() walks the appearances, their actions and
 * expressions, and the per-appearance playback settings. It returns false on a failed rule, while
 * missing or mistyped fields throw. Normalization only sorts each playback entry's enabled list,
 * so a reordered enabled list is no change, but order arrays and all other arrays are compared by
 * position.
 */
package com.example.jishu_yanzheng.ui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PublicationChangePolicy {
    private PublicationChangePolicy() {
    }

    public static boolean isUnchanged(JSONObject baseline, String baselineVersion, JSONObject current, String currentVersion) {
        try {
            return baselineVersion != null && currentVersion != null && baselineVersion.equals(currentVersion)
                    && complete(baseline) && complete(current)
                    && equal(comparisonCopy(baseline), comparisonCopy(current));
        } catch (Exception ignored) {
            // Malformed input ends up here, such as a missing key in getJSONObject or a field that
            // text() or ids() rejects, so an invalid document never counts as unchanged.
            return false;
        }
    }

    /**
     * Sorts each playback entry's enabled array, so [b, a] becomes [a, b]. It copies the top
     * level, playback and each entry before replacing, so the source is not modified; all other
     * values are shared with the source.
     */
    private static JSONObject comparisonCopy(JSONObject source) throws Exception {
        JSONObject copy = shallowCopy(source);
        JSONObject playback = shallowCopy(source.getJSONObject("playback"));
        for (Iterator<String> iterator = playback.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            JSONObject item = shallowCopy(playback.getJSONObject(key));
            JSONArray enabled = item.getJSONArray("enabled");
            List<String> values = new ArrayList<>();
            for (int index = 0; index < enabled.length(); index++) {
                values.add(enabled.getString(index));
            }
            Collections.sort(values);
            item.put("enabled", new JSONArray(values));
            playback.put(key, item);
        }
        copy.put("playback", playback);
        return copy;
    }

    private static boolean complete(JSONObject value) throws Exception {
        // schema_version must be exactly 2, and the cover key must exist, though its value may be
        // JSON null.
        if (value == null || !integer(value.opt("schema_version"), 2, 2) || !value.has("cover")) {
            return false;
        }
        JSONArray appearances = value.getJSONArray("appearances");
        JSONObject playback = value.getJSONObject("playback");
        // With unique appearance IDs, equal counts and a required playback lookup per appearance,
        // the playback keys must be exactly the appearance IDs.
        if (appearances.length() == 0 || playback.length() != appearances.length()) {
            return false;
        }
        Set<String> appearanceIds = new HashSet<>();
        // Shared by all appearances, actions and expressions, so an ID may appear only once among
        // all of them.
        Set<String> mediaIds = new HashSet<>();
        JSONObject signature = value.getJSONObject("signature");
        String signatureAppearance = text(signature, "appearance_id", false);
        String signatureMedia = text(signature, "media_id", false);
        String signatureKind = text(signature, "kind", false);
        // The signature's kind must be image (media_id is the appearance itself), action or
        // expression; any other kind leaves this false and makes the document incomplete.
        boolean expectedExists = false;
        for (int index = 0; index < appearances.length(); index++) {
            JSONObject appearance = appearances.getJSONObject(index);
            String appearanceId = text(appearance, "id", false);
            if (!appearanceIds.add(appearanceId) || !mediaIds.add(appearanceId)) {
                return false;
            }
            // name and framing may be blank but must be strings, and text() throws rather than
            // returning false.
            text(appearance, "name", true);
            text(appearance, "framing", true);
            text(appearance, "image", false);
            if (!animation(appearance.getJSONObject("idle"))) {
                return false;
            }
            // These are only this appearance's action IDs; playback() checks this appearance's
            // order against them.
            Set<String> actionIds = new HashSet<>();
            JSONArray actions = appearance.getJSONArray("actions");
            for (int actionIndex = 0; actionIndex < actions.length(); actionIndex++) {
                JSONObject action = actions.getJSONObject(actionIndex);
                String actionId = text(action, "id", false);
                if (!actionIds.add(actionId) || !mediaIds.add(actionId) || !animation(action)) {
                    return false;
                }
                text(action, "name", true);
                if (appearanceId.equals(signatureAppearance) && actionId.equals(signatureMedia) && "action".equals(signatureKind)) {
                    expectedExists = true;
                }
            }
            JSONArray expressions = appearance.getJSONArray("expressions");
            for (int expressionIndex = 0; expressionIndex < expressions.length(); expressionIndex++) {
                JSONObject expression = expressions.getJSONObject(expressionIndex);
                String expressionId = text(expression, "id", false);
                // Expression IDs go only into the document-wide set, so they may repeat nothing at
                // all.
                if (!mediaIds.add(expressionId)) {
                    return false;
                }
                text(expression, "name", true);
                text(expression, "file", false);
                String kind = text(expression, "kind", false);
                if (!"static".equals(kind) && !"animated".equals(kind)) {
                    return false;
                }
                if (appearanceId.equals(signatureAppearance) && expressionId.equals(signatureMedia) && "expression".equals(signatureKind)) {
                    expectedExists = true;
                }
            }
            if (appearanceId.equals(signatureAppearance) && appearanceId.equals(signatureMedia) && "image".equals(signatureKind)) {
                expectedExists = true;
            }
            if (!playback(playback.getJSONObject(appearanceId), actionIds)) {
                return false;
            }
        }
        if (!expectedExists) {
            return false;
        }
        // When cover is not null, its appearance_id must name an appearance and byte_sha256 must
        // be 64 lowercase hex digits.
        if (!value.isNull("cover")) {
            JSONObject cover = value.getJSONObject("cover");
            text(cover, "entity_id", false);
            text(cover, "file", false);
            if (!appearanceIds.contains(text(cover, "appearance_id", false))
                    || !text(cover, "byte_sha256", false).matches("[0-9a-f]{64}")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs at least one frame, each frame a non-blank string, and an integer interval_ms of at
     * least 1.
     */
    private static boolean animation(JSONObject value) throws Exception {
        JSONArray frames = value.getJSONArray("frames");
        if (frames.length() == 0 || !integer(value.opt("interval_ms"), 1, Integer.MAX_VALUE)) {
            return false;
        }
        for (int index = 0; index < frames.length(); index++) {
            if (!(frames.get(index) instanceof String) || ((String) frames.get(index)).trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static boolean playback(JSONObject value, Set<String> actions) throws Exception {
        // These must be JSON booleans, so "true" as a string fails.
        for (String flag : new String[]{"ordered", "special_enabled", "probability_trigger"}) {
            if (!(value.get(flag) instanceof Boolean)) {
                return false;
            }
        }
        if (!integer(value.opt("interaction_count"), 1, 50) || !integer(value.opt("probability"), 1, 100)
                || !integer(value.opt("cooldown_minutes"), 1, 1440)) {
            return false;
        }
        Set<String> order = ids(value.getJSONArray("order"));
        Set<String> enabled = ids(value.getJSONArray("enabled"));
        // order must equal this appearance's actions as a set. With actions {a, b}, [b, a] passes
        // and [a] fails, while [a, a] throws in ids(). enabled only has to be a subset.
        if (!order.equals(actions) || !order.containsAll(enabled)) {
            return false;
        }
        // special_id must be a string even when unused, but it must name an action only when
        // special_enabled is true.
        String special = text(value, "special_id", true);
        if (value.getBoolean("special_enabled") && !actions.contains(special)) {
            return false;
        }
        // An absent or null idle_action_id passes; otherwise it must name one of the actions.
        return !value.has("idle_action_id") || value.isNull("idle_action_id")
                || actions.contains(text(value, "idle_action_id", false));
    }

    /**
     * Throws rather than returning false on a non-string, blank or duplicate element.
     */
    private static Set<String> ids(JSONArray array) throws Exception {
        Set<String> values = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            Object value = array.get(index);
            if (!(value instanceof String) || ((String) value).trim().isEmpty() || !values.add((String) value)) {
                throw new IllegalArgumentException("Incomplete publication IDs");
            }
        }
        return values;
    }

    /**
     * Accepts a Number only if its decimal form is an exact int in range. 2.0 counts as 2, but 2.5
     * and values beyond int range fail. The string "2" also fails, since it is not a Number.
     */
    private static boolean integer(Object value, int minimum, int maximum) {
        if (!(value instanceof Number)) {
            return false;
        }
        try {
            int parsed = new BigDecimal(value.toString()).intValueExact();
            return parsed >= minimum && parsed <= maximum;
        } catch (ArithmeticException | NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * With allowBlank false, a whitespace-only string fails too.
     */
    private static String text(JSONObject object, String key, boolean allowBlank) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof String) || (!allowBlank && ((String) value).trim().isEmpty())) {
            throw new IllegalArgumentException("Incomplete publication field");
        }
        return (String) value;
    }

    private static JSONObject shallowCopy(JSONObject source) throws Exception {
        JSONObject copy = new JSONObject();
        for (Iterator<String> iterator = source.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            copy.put(key, source.get(key));
        }
        return copy;
    }

    /**
     * NULL equals only NULL. Objects compare by keys and values and arrays by position. Numbers
     * compare by value, so 1 equals 1.0. Other values use equals, so the string "1" does not equal
     * the number 1.
     */
    private static boolean equal(Object left, Object right) throws Exception {
        if (left == JSONObject.NULL || right == JSONObject.NULL) {
            return left == JSONObject.NULL && right == JSONObject.NULL;
        }
        if (left instanceof JSONObject && right instanceof JSONObject) {
            JSONObject leftObject = (JSONObject) left;
            JSONObject rightObject = (JSONObject) right;
            if (leftObject.length() != rightObject.length()) {
                return false;
            }
            for (Iterator<String> iterator = leftObject.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                if (!rightObject.has(key) || !equal(leftObject.get(key), rightObject.get(key))) {
                    return false;
                }
            }
            return true;
        }
        if (left instanceof JSONArray && right instanceof JSONArray) {
            JSONArray leftArray = (JSONArray) left;
            JSONArray rightArray = (JSONArray) right;
            if (leftArray.length() != rightArray.length()) {
                return false;
            }
            for (int index = 0; index < leftArray.length(); index++) {
                if (!equal(leftArray.get(index), rightArray.get(index))) {
                    return false;
                }
            }
            return true;
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        return left != null && left.equals(right);
    }
}
