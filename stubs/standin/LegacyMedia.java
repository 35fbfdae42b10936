// Stand-in for what the public gallery servers read out of a legacy (whole-pet) shared package, for
// GalleryEndpoints: its media sorted as the gallery shows them (images; actions, the numbered frames
// of actions/<id>/[frames/]; expressions under expressions/), the legacy public catalog that lists
// them (ui/GalleryLegacyPublicAssets, GalleryLegacyReplay) and the reference-media display view
// (ui/GalleryDisplayPreview) with its card. Thumbnails are named thumb_<24 hex of the path's
// SHA-256>.png and serve the file itself.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class LegacyMedia {
    private static final Pattern ACTION =
            Pattern.compile("(?:assets/[A-Za-z0-9_-]+/)?actions/([A-Za-z0-9_-]+)/(?:frames/)?(?:frame[_-]?)?([0-9]+)\\.(?:png|webp|jpg|jpeg)");
    private static final Pattern EXPRESSION =
            Pattern.compile("(?:assets/[A-Za-z0-9_-]+/)?expressions/(?:[A-Za-z0-9_-]+/){0,2}[A-Za-z0-9_-][A-Za-z0-9._-]*\\.(?:png|jpg|jpeg|gif)");
    private static final int FRAME_MS = 100;

    final String share;
    final ShareSyncEndpoints.Shared shared;
    final List<String> images = new ArrayList<>();
    final Map<String, List<String>> actions = new LinkedHashMap<>();
    final List<String> expressions = new ArrayList<>();

    LegacyMedia(String share, ShareSyncEndpoints.Shared shared) {
        this.share = share;
        this.shared = shared;
        for (String path : shared.files.keySet()) {
            Matcher action = ACTION.matcher(path);
            if (action.matches()) {
                actions.computeIfAbsent(action.group(1), k -> new ArrayList<>()).add(path);
            } else if (EXPRESSION.matcher(path).matches()) {
                expressions.add(path);
            } else if (path.matches("[A-Za-z0-9_./-]*\\.(?:png|webp|jpg|jpeg)") && !path.contains("actions/")) {
                images.add(path);
            }
        }
        for (List<String> frames : actions.values()) {
            frames.sort((a, b) -> Long.compare(number(a), number(b)));
        }
    }

    private static long number(String path) {
        Matcher m = ACTION.matcher(path);
        return m.matches() ? Long.parseLong(m.group(2)) : 0L;
    }

    /** Packages with a co-create manifest are in the display preview's scope; older ones are not. */
    boolean displayable() {
        return shared.files.containsKey("co_create_manifest.json");
    }

    static String thumbName(String path) throws Exception {
        return "thumb_" + Caller.sha256(path.getBytes(StandardCharsets.UTF_8)).substring(0, 24) + ".png";
    }

    /** The file a thumbnail name stands for, or null. */
    byte[] thumb(String name) throws Exception {
        for (String path : shared.files.keySet()) if (thumbName(path).equals(name)) return shared.files.get(path);
        return null;
    }

    private String url(String kind, String path, String query) {
        return "/v1/gallery/pet/" + share + "/" + kind + "/" + path + "?" + query;
    }

    private static String stem(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.substring(0, name.lastIndexOf('.'));
    }

    /** The action's name from actions/<id>/manifest.json, else its id. */
    private String actionName(String id, String frame) {
        String folder = frame.substring(0, frame.indexOf("actions/" + id + "/") + ("actions/" + id + "/").length());
        byte[] manifest = shared.files.get(folder + "manifest.json");
        try {
            return manifest == null ? id : new JSONObject(new String(manifest, StandardCharsets.UTF_8)).optString("name", id);
        } catch (Exception bad) {
            return id;
        }
    }

    private static void counted(JSONObject target, int[] counts) throws Exception {
        String[] keys = {"images", "actions", "expressions"};
        JSONObject availability = new JSONObject();
        for (int i = 0; i < 3; i++) {
            target.put(keys[i].substring(0, keys[i].length() - 1) + "_count", counts[i]);
            availability.put(keys[i], new JSONObject().put("status", "complete").put("count", counts[i])
                    .put("display_count", counts[i]).put("verified_count", counts[i]));
        }
        target.put("availability_schema_version", 1).put("availability", availability);
    }

    /** The legacy public catalog (assets?public_catalog_schema=2): its lists, counts and package. */
    JSONObject catalog() throws Exception {
        String query = "content_hash=" + shared.sha256;
        JSONArray imageList = new JSONArray();
        for (String path : images) {
            imageList.put(new JSONObject().put("id", "image_" + stem(path)).put("name", stem(path))
                    .put("thumb_url", url("thumb", thumbName(path), query)));
        }
        JSONArray actionList = new JSONArray();
        for (Map.Entry<String, List<String>> a : actions.entrySet()) {
            JSONArray frames = new JSONArray();
            JSONArray urls = new JSONArray();
            for (String frame : a.getValue()) {
                frames.put(frame);
                urls.put(url("file", frame, query));
            }
            String first = a.getValue().get(0);
            actionList.put(new JSONObject().put("id", a.getKey()).put("name", actionName(a.getKey(), first))
                    .put("thumb_url", url("thumb", thumbName(first), query)).put("source", first)
                    .put("frames", frames).put("frame_urls", urls).put("interval_ms", FRAME_MS));
        }
        JSONArray expressionList = new JSONArray();
        for (String path : expressions) {
            if (path.endsWith(".gif")) continue;
            expressionList.put(new JSONObject().put("id", "expression_" + stem(path)).put("name", stem(path))
                    .put("variants", new JSONObject().put("static", new JSONObject().put("source", path)
                            .put("source_url", url("file", path, query)).put("thumb_url", url("thumb", thumbName(path), query)))));
        }
        JSONObject catalog = new JSONObject().put("public_catalog_schema", 2).put("share_id", share)
                .put("content_hash", shared.sha256)
                .put("package_url", "/v1/gallery/pet/" + share + "/package?content_hash=" + shared.sha256)
                .put("updated_at", shared.updatedAt)
                .put("images", imageList).put("actions", actionList).put("expressions", expressionList);
        counted(catalog, new int[] {imageList.length(), actionList.length(), expressionList.length()});
        return catalog;
    }

    String version() throws Exception {
        return Caller.sha256(("view\n" + shared.sha256).getBytes(StandardCharsets.UTF_8));
    }

    /** The display-preview card fields of a list item or metadata (view_state ready). */
    JSONObject card(JSONObject item) throws Exception {
        String version = version();
        item.put("public_preview_schema", 1).put("display_preview_capability", "reference_media_v1")
                .put("legacy_display_only", true).put("identity_operations_available", false)
                .put("identity_authority", false).put("version", version).put("content_hash", shared.sha256)
                .put("archive_sha256", shared.sha256).put("view_state", "ready")
                .put("assets_url", "/v1/gallery/pet/" + share + "/assets?view_version=" + version
                        + "&content_hash=" + shared.sha256 + "&display_preview=1");
        counted(item, new int[] {images.size(), actions.size(), expressions.size()});
        return item;
    }

    /** The display view (assets?view_version&content_hash&display_preview=1): the card plus one row per medium. */
    JSONObject view(JSONObject item) throws Exception {
        String query = "view_version=" + version() + "&content_hash=" + shared.sha256;
        JSONArray rows = new JSONArray();
        for (String path : images) rows.put(row(rows.length(), "appearance", stem(path), List.of(path), query));
        for (Map.Entry<String, List<String>> a : actions.entrySet()) {
            JSONObject row = row(rows.length(), "action", actionName(a.getKey(), a.getValue().get(0)), a.getValue(), query);
            JSONArray durations = new JSONArray();
            for (int i = 0; i < a.getValue().size(); i++) durations.put(FRAME_MS);
            rows.put(row.put("frame_sources", new JSONArray(a.getValue())).put("frame_urls", row.getJSONArray("media_urls"))
                    .put("playback_durations_ms", durations)
                    .put("playback_proof", new JSONObject().put("archive_sha256", shared.sha256).put("frames", a.getValue().size())));
        }
        for (String path : expressions) rows.put(row(rows.length(), "expression", stem(path), List.of(path), query));
        return card(item).put("items", rows).put("root_static", new JSONArray());
    }

    private JSONObject row(int ordinal, String kind, String name, List<String> members, String query) throws Exception {
        JSONArray verified = new JSONArray();
        JSONArray urls = new JSONArray();
        for (String member : members) {
            verified.put(new JSONObject().put("member", member).put("sha256", Caller.sha256(shared.files.get(member))));
            urls.put(url("file", member, query));
        }
        String source = members.get(0);
        return new JSONObject().put("view_ordinal", ordinal).put("kind", kind).put("scope", JSONObject.NULL)
                .put("status", "playable").put("availability", "available").put("playable", true)
                .put("identity_authority", false).put("identity_ready", JSONObject.NULL)
                .put("references", new JSONArray().put(name)).put("existing_entity_id_claims", new JSONArray())
                .put("verified_media", verified).put("media_urls", urls).put("source", source)
                .put("source_url", url("file", source, query)).put("thumb_url", url("thumb", thumbName(source), query));
    }
}
