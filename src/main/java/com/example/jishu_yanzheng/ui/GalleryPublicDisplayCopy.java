/*
 * Builds display text for public gallery categories and finds a share's default idle action.
 * defaultIdleId scans the catalog rows the share owns and returns an id only when exactly one row
 * qualifies, using an optional legacy alias map. categorySummary shows a bare count only when the
 * availability block confirms it exactly. Otherwise localCount marks the count incomplete or
 * pending.
 */
package com.example.jishu_yanzheng.ui;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Display text for public gallery categories and the default idle action. */
public final class GalleryPublicDisplayCopy {
    private static final String IDLE = "ACT_IDLE_NORMAL";

    private GalleryPublicDisplayCopy() {}

    public static String defaultIdleId(
            JSONArray catalog, JSONArray actions, String share, JSONObject legacy) {
        // Returns the single idle action id owned by the share, or an empty
        // string when it is missing or ambiguous.
        if (!safeId(share)
                || GalleryLegacyPublicAssets.appearance(actions, share) == null
                || catalog == null) {
            return "";
        }
        String alias = "";
        // The idle alias must be a safe id that no other legacy key maps to; a shared target makes
        // the choice ambiguous and gives an empty result.
        if (legacy != null && legacy.has(IDLE)) {
            Object value = legacy.opt(IDLE);
            if (!(value instanceof String) || !safeId((String) value)) return "";
            alias = (String) value;
            for (Iterator<String> names = legacy.keys(); names.hasNext(); ) {
                String name = names.next();
                if (!IDLE.equals(name) && alias.equals(legacy.opt(name))) return "";
            }
        }
        Set<String> identities = new HashSet<>();
        String selected = "";
        for (int index = 0; index < catalog.length(); index++) {
            JSONObject item = catalog.optJSONObject(index);
            if (item == null || !share.equals(GalleryLegacyPublicAssets.owner(item, actions))) continue;
            Object rawId = item.opt("id");
            if (!(rawId instanceof String) || !safeId((String) rawId)) continue;
            String id = (String) rawId;
            // A repeated safe id among the share's rows makes the whole answer ambiguous, even
            // when neither row is idle.
            if (!identities.add(id)) return "";
            // A row counts as idle by its role, the fixed idle id or the alias. It must then agree
            // on action_id, role and alias, have an idle source path, and be neither deleted nor
            // withdrawn.
            boolean idle =
                    IDLE.equals(item.opt("role"))
                            || IDLE.equals(id)
                            || (!alias.isEmpty() && alias.equals(id));
            if (!idle) continue;
            if (item.has("action_id") && !id.equals(item.opt("action_id"))) return "";
            if (item.has("role") && !IDLE.equals(item.opt("role"))) return "";
            if (!alias.isEmpty() && !alias.equals(id)) return "";
            String source = item.optString("source", "");
            if (!idleSource(source, share, id)) return "";
            if (item.optBoolean("deleted") || item.optBoolean("withdrawn")) return "";
            String status = item.optString("status", "");
            // An empty status is allowed; any other value must be one of the five listed.
            if (!status.isEmpty()
                    && !Arrays.asList("ready", "complete", "active", "shared", "public").contains(status)) {
                return "";
            }
            // A second qualifying row makes the idle action ambiguous.
            if (!selected.isEmpty()) return "";
            selected = id;
        }
        return selected;
    }

    public static String categorySummary(JSONObject contents, String kind, int visible) {
        return categorySummary(contents, kind, visible, true);
    }

    /**
     * Uses a server count only after the availability schema is verified and
     * the locally parsed rows cover the complete collection with a matching count.
     */
    public static String categorySummary(
            JSONObject contents, String kind, int visible, boolean covered) {
        // Called only for its exception, so an unknown kind fails even when contents is null.
        label(kind);
        JSONObject availability =
                contents == null ? null : contents.optJSONObject("availability");
        JSONObject category = availability == null ? null : availability.optJSONObject(kind);
        // The schema version and counts must be Integer values, so 1L or a string never match;
        // verified_count, when present, must equal display_count.
        boolean exactCount =
                contents != null
                        && Integer.valueOf(1).equals(contents.opt("availability_schema_version"))
                        && category != null
                        && visible >= 0
                        && "complete".equals(category.opt("status"))
                        && covered
                        && category.opt("count") instanceof Integer
                        && ((Integer) category.opt("count")) == visible
                        && category.opt("display_count") instanceof Integer
                        && ((Integer) category.opt("display_count")) == visible
                        && (!category.has("verified_count")
                                || (category.opt("verified_count") instanceof Integer
                                        && category.opt("verified_count")
                                                .equals(category.opt("display_count"))));
        return localCount(kind, visible, exactCount);
    }

    /**
     * For actions with 3 visible rows, exact gives 动作 3 and inexact gives 动作 3（未完整）; a count of 0
     * or below without exactness gives 动作数量待确认.
     */
    public static String localCount(String kind, int visible, boolean exact) {
        String name = label(kind);
        if (visible >= 0 && exact) return name + " " + visible;
        if (visible > 0) return name + " " + visible + "（未完整）";
        return name + "数量待确认";
    }

    private static String label(String kind) {
        if ("images".equals(kind)) return "形象";
        if ("actions".equals(kind)) return "动作";
        if ("expressions".equals(kind)) return "表情";
        throw new IllegalArgumentException("Unsupported public category");
    }

    /**
     * Ids starting with REQ_ are excluded even though they match the pattern.
     */
    private static boolean safeId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]+") && !value.startsWith("REQ_");
    }

    private static boolean idleSource(String source, String share, String id) {
        if (!GalleryLegacyReplay.safeSource(source)) return false;
        // Accepts sources under the row's own action folder or the idle folder, either at the top
        // level or inside this share's assets.
        for (String root : new String[] {id, IDLE}) {
            if (source.startsWith("actions/" + root + "/")
                    || source.startsWith("assets/" + share + "/actions/" + root + "/")) {
                return true;
            }
        }
        return false;
    }
}
