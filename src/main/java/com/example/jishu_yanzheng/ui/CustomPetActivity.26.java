package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.util.Log;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.PetDataBridge;
import com.example.jishu_yanzheng.data.PetMediaFiles;
import com.example.jishu_yanzheng.data.UserDisplayNamePolicy;
import host.BaseActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each name is the folder name under actions/, the key in action_ids, and the key in the frame and
 * duration maps. This array's order sets the order of actions in the co-create manifest.
 */
public class CustomPetActivity extends BaseActivity {
    private static final String[] ACTION_FOLDERS = new String[]{
            "ACT_IDLE_NORMAL",
            "ACT_HAPPY",
            "ACT_SAY_HELLO"
    };
    private final int[][] selectedSizes;
    private int actionDurationSeconds;
    private boolean makeCover;
    private final LinkedHashSet<String> selectedExpressions;
    private String customStyleId;
    private int activeSlot;
    private volatile String currentGenerationJobId;

    /**
     * The private constructor means only CustomPetActivity can create one. The string fields start
     * as "" rather than null.
     */
    public static final class PreviewResult {
        boolean success;
        String failureReason = "";
        Bitmap bitmap;
        String previewId = "";
        long durationMs;

        private PreviewResult() {}
    }

    // Maps a generation failure code to the message shown to the user, with the support code appended.
    private String userFacingGenerationError(String rawError, String fallback) {
        if (rawError == null || rawError.trim().isEmpty()) {
            return fallback + "（AMI-N13-UNKNOWN）";
        }
        String code = generationSupportCode(rawError);
        // Exact matches are tested before the prefix and substring tests below. A code that
        // matches both an exact value and a substring test gets the message of the earlier branch.
        if ("input_image_sensitive".equals(rawError)) {
            return "照片没通过平台审核，换一张照片再试试（" + code + "）";
        }
        if ("daily_limit_exceeded".equals(rawError)) {
            return "免费生成次数已用完。AMi 目前还在内测阶段，可通过反馈入口联系开发者领取免费次数码。（" + code + "）";
        }
        if ("provider_account_unavailable".equals(rawError)) {
            return "生成服务账户暂时不可用，已停止重复扣次数，请稍后重试（" + code + "）";
        }
        if ("generation_upstream_temporarily_unavailable".equals(rawError)
                || "generation_provider_rate_limited".equals(rawError)) {
            return "生成服务暂时波动，请稍后重试（" + code + "）";
        }
        // This is a prefix match, so codes carrying extra detail after the name still land here.
        if (rawError.startsWith("missing_verified_action_frames")) {
            return "动作素材不完整，请重新生成一次（" + code + "）";
        }
        if (rawError.contains("required_action_generation_failed")
                || rawError.contains("wrong_frame_count")) {
            return "动作生成规则不匹配，请稍后重试（" + code + "）";
        }
        if (rawError.contains("area_popping")
                || rawError.contains("near_full_cell")
                || rawError.contains("width_popping")
                || rawError.contains("height_popping")) {
            return "动作变化过大，已自动拦截，请重新生成（" + code + "）";
        }
        if (rawError.contains("idle_action_pipeline_failed")) {
            return "AI 动作生成未完成，请稍后重试（" + code + "）";
        }
        if ("upload_too_large".equals(rawError)) {
            return "图片过大，请换一张更小的图片重试（" + code + "）";
        }
        // The http_ codes split two ways: isServerUnavailableFailure picks the service-unavailable
        // message, otherwise the network message is shown.
        if ("network_error".equals(rawError) || rawError.startsWith("http_")) {
            return isServerUnavailableFailure(rawError)
                    ? "生成服务暂时不可用，请稍后重试（" + code + "）"
                    : "网络连接失败，请检查网络后重试（" + code + "）";
        }
        if ("cutout_exception".equals(rawError)) {
            return "图片处理异常，请换一张图片重试（" + code + "）";
        }
        if ("invalid_cutout_image".equals(rawError)) {
            return "生成结果不可用，请换一张图片重试（" + code + "）";
        }
        if ("missing_upload_image".equals(rawError)) {
            return "请先选择一张宠物图片（" + code + "）";
        }
        if ("candidate_generation_failed".equals(rawError)
                || "preview_failed".equals(rawError)
                || "missing_preview_id".equals(rawError)) {
            return "形象没生成出来，请稍后重试（" + code + "）";
        }
        // Unrecognised codes get a generic message but still carry their support code.
        return "这次没做出来，请稍后重试（" + code + "）";
    }

    /**
     * Checks a written package against the server ids before use. It throws if a manifest id
     * differs from entityIds, if a required image is missing or empty, or if any frame of a
     * produced action is missing or empty.
     */
    private void validateGeneratedPackage(File packageDir, CutoutResult result) throws Exception {
        JSONObject ids = result.entityIds;
        JSONObject coCreate = readJsonObject(new File(packageDir, "co_create_manifest.json"));
        String petId = AssetIds.requireServerId(ids.getString("pet_id"));
        AssetIds.guardSame("pet", coCreate.getString("pet_id"), petId);
        AssetIds.guardSame("appearance", coCreate.getString("default_asset_id"), ids.getString("base_asset_id"));
        AssetIds.guardSame("pet", readJsonObject(new File(packageDir, "pet.json")).getString("id"), petId);
        String[] required = new String[]{"preview.webp", "base_transparent.webp", "illustration.webp"};
        for (String name : required) {
            if (!new File(packageDir, name).isFile() || new File(packageDir, name).length() == 0L) {
                throw new IOException("incomplete_generated_package");
            }
        }
        for (String action : ACTION_FOLDERS) {
            // Actions without frames are skipped, so only actions that were produced need a
            // folder.
            if (!hasActionFrames(result.actionFrames, action)) continue;
            File actionDir = new File(packageDir, "actions/" + action);
            JSONObject actionManifest = readJsonObject(new File(actionDir, "manifest.json"));
            AssetIds.guardSame("action", actionManifest.getString("id"), ids.getJSONObject("action_ids").getString(action));
            AssetIds.guardSame("appearance", actionManifest.getString("base_asset_id"), ids.getString("base_asset_id"));
            List<Bitmap> frames = result.actionFrames.get(action);
            for (int index = 0; index < frames.size(); index++) {
                // Frame names are 1-based and three digits: index 0 becomes 001.webp. Locale.US
                // keeps the digits ASCII. This must match the naming in writeActionFolder.
                File frame = new File(actionDir, String.format(Locale.US, "%03d.webp", index + 1));
                if (!frame.isFile() || frame.length() == 0L) throw new IOException("incomplete_generated_action");
            }
        }
    }

    /**
     * Throws when the result has no frames for this action, so callers should only call it for
     * actions that have frames.
     */
    private void writeActionFolder(File packageDir, String action, CutoutResult result) throws Exception {
        File dir = new File(new File(packageDir, "actions"), action);
        List<Bitmap> frames = result == null || result.actionFrames == null ? null : result.actionFrames.get(action);
        if (frames == null || frames.isEmpty()) throw new IllegalStateException("missing " + action + " frames");
        // Frames are written before the manifest. A failure part-way leaves frames without a
        // manifest.json, which validateGeneratedPackage then rejects.
        for (int i = 0; i < frames.size(); i++) {
            writeWebp(frames.get(i), new File(dir, String.format(Locale.US, "%03d.webp", i + 1)));
        }
        JSONObject ids = result.entityIds;
        String actionId = AssetIds.requireServerId(ids.getJSONObject("action_ids").getString(action));
        JSONObject manifest = new JSONObject()
                .put("id", actionId)
                .put("action_id", actionId)
                .put("role", action)
                .put("base_asset_id", ids.getString("base_asset_id"))
                .put("status", "active")
                .put("files", new JSONObject().put("dir", "actions/" + action));
        int[] durations = result.actionFrameDurations == null ? null : result.actionFrameDurations.get(action);
        // frame_durations is omitted entirely when no durations exist for this action.
        if (durations != null) {
            JSONArray durationArray = new JSONArray();
            for (int duration : durations) durationArray.put(duration);
            manifest.put("frame_durations", durationArray);
        }
        try (FileOutputStream stream = new FileOutputStream(new File(dir, "manifest.json"))) {
            stream.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes nothing when there are no ACT_IDLE_NORMAL durations.
     */
    private void writeAppIdleMetadata(File packageDir, CutoutResult result) throws Exception {
        Map<String, int[]> actionDurations = result == null ? null : result.actionFrameDurations;
        int[] idleDurations = result == null || result.actionFrameDurations == null
                ? null
                : result.actionFrameDurations.get("ACT_IDLE_NORMAL");
        if (idleDurations == null) return;
        // Durations [80, 80, 120] become "durations_ms": [80, 80, 120] with "frame_count": 3.
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < idleDurations.length; i++) {
            if (i > 0) values.append(", ");
            values.append(idleDurations[i]);
        }
        StringBuilder json = new StringBuilder();
        // A null or empty pipelineId falls back to the fixed default id.
        String pipelineId = result == null || result.pipelineId == null || result.pipelineId.isEmpty()
                ? "ACT_IDLE_NORMAL_APP_PIPELINE_V002"
                : result.pipelineId;
        json.append("{\n")
                .append("  \"pipeline_id\": \"").append(pipelineId).append("\",\n")
                .append("  \"frame_count\": ").append(idleDurations.length).append(",\n")
                .append("  \"durations_ms\": [").append(values).append("],\n")
                .append("  \"actions\": ")
                .append(buildActionMetadataJson(actionDurations))
                .append(",\n")
                .append("  \"color_balance\": {\n")
                .append("    \"enabled\": true,\n")
                .append("    \"reference\": \"medoid\",\n")
                .append("    \"strength\": 1.0\n")
                .append("  }\n")
                .append("}\n");
        try (FileOutputStream stream = new FileOutputStream(new File(packageDir, "app_idle_metadata.json"))) {
            stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writeCoCreateManifest(File dir, CutoutResult result) throws Exception {
        String petId = AssetIds.requireServerId(result.entityIds.getString("pet_id"));
        String ownerUserId = result.account.userId;
        String ownerDisplayName = UserDisplayNamePolicy.resolve(
                ownerUserId,
                UserSessionManager.getInstance().getNickname());
        JSONArray owners = new JSONArray();
        JSONObject ownerJson = new JSONObject().put("user_id", ownerUserId).put("role", "creator");
        ownerJson.put("display_name", ownerDisplayName);
        ownerJson.put("user_phone", UserSessionManager.getInstance().getPhone() == null
                ? "" : UserSessionManager.getInstance().getPhone());
        ownerJson.put("status", "active");
        ownerJson.put("joined_at", System.currentTimeMillis());
        owners.put(ownerJson);
        JSONArray actions = new JSONArray();
        for (String action : ACTION_FOLDERS) {
            if (!hasActionFrames(result.actionFrames, action)) continue;
            actions.put(new JSONObject()
                    .put("id", result.entityIds.getJSONObject("action_ids").getString(action))
                    .put("role", action)
                    .put("name", action)
                    .put("status", "active")
                    .put("base_asset_id", result.entityIds.getString("base_asset_id"))
                    .put("files", new JSONObject().put("dir", "actions/" + action)));
        }
        JSONObject manifest = new JSONObject();
        manifest.put("pet_id", petId);
        manifest.put("entity_ids", result.entityIds);
        manifest.put("default_asset_id", result.entityIds.getString("base_asset_id"));
        manifest.put("pet_version", 1);
        manifest.put("creator_user_id", ownerUserId);
        manifest.put("allow_co_create", true);
        manifest.put("owners", owners);
        manifest.put("image_assets", new JSONArray());
        manifest.put("actions", actions);
        manifest.put("created_at", System.currentTimeMillis());
        // Creation options are best-effort. Any failure here is logged and the manifest is still
        // written without the "creation" block.
        try {
            JSONObject creation = new JSONObject();
            creation.put("style_id", customStyleId == null ? "auto" : customStyleId);
            creation.put("duration_seconds", actionDurationSeconds);
            creation.put("requested_cover", makeCover);
            creation.put("requested_expression_count", selectedExpressions.size());
            String tweak = currentPromptTweak();
            // An empty in-screen tweak falls back to the last saved preference. A blank result is
            // not recorded.
            if (tweak.isEmpty()) {
                tweak = getSharedPreferences("custom_pet_creator", MODE_PRIVATE).getString("custom_prompt_tweak", "");
                tweak = tweak == null ? "" : tweak.trim();
            }
            if (!tweak.isEmpty()) creation.put("prompt_tweak", tweak);
            manifest.put("creation", creation);
        } catch (Exception err) {
            Log.w("CustomPetActivity", "creation options not recorded into co_create_manifest", err);
        }
        // The job id is added after this call and the manifest is written after that, so the
        // shared fields see the manifest without generation_job_id.
        PetDataBridge.ensureSharedPetFields(manifest, dir, ownerUserId, ownerDisplayName);
        // The result's job id wins. The volatile field is read only when the result carries none,
        // and the key is omitted if both are blank.
        String generationJobId = result.jobId == null ? "" : result.jobId.trim();
        if (generationJobId.isEmpty() && currentGenerationJobId != null) {
            generationJobId = currentGenerationJobId.trim();
        }
        if (!generationJobId.isEmpty()) manifest.put("generation_job_id", generationJobId);
        try (FileOutputStream stream = new FileOutputStream(new File(dir, "co_create_manifest.json"))) {
            stream.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writeJsonObject(File file, JSONObject object) throws Exception {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(object.toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * activeSlot must index a valid entry of selectedSizes. Both timestamp keys get the same
     * value.
     */
    private void writePetManifest(File dir, CutoutResult result) throws Exception {
        String petId = AssetIds.requireServerId(result.entityIds.getString("pet_id"));
        long now = System.currentTimeMillis();
        String json = "{\n" +
                "  \"id\": \"" + petId + "\",\n" +
                "  \"name\": \"自定义桌宠\",\n" +
                "  \"version\": 1,\n" +
                "  \"status\": \"COMPLETE\",\n" +
                "  \"type\": \"generated_action_frames\",\n" +
                "  \"aigc\": true,\n" +
                "  \"aigc_label\": \"AI生成\",\n" +
                "  \"content_origin\": \"用户上传图片经 AI 生成/编辑得到的 AMi 桌宠素材\",\n" +
                "  \"createdAt\": " + now + ",\n" +
                "  \"created_at\": " + now + ",\n" +
                "  \"updated_at\": " + now + ",\n" +
                "  \"source_image_width\": " + selectedSizes[activeSlot][0] + ",\n" +
                "  \"source_image_height\": " + selectedSizes[activeSlot][1] + ",\n" +
                "  \"preview\": \"preview.webp\",\n" +
                "  \"illustration\": \"illustration.webp\",\n" +
                "  \"cutout\": {\n" +
                "    \"enabled\": " + result.success + ",\n" +
                "    \"provider\": \"" + result.provider + "\",\n" +
                "    \"fallback_used\": " + result.fallbackUsed + "\n" +
                "  },\n" +
                "  \"action_generation\": {\n" +
                "    \"enabled\": true,\n" +
                "    \"provider\": \"" + result.generationProvider + "\"\n" +
                "  },\n" +
                "  \"actions\": " + buildPetManifestActionsJson(result.actionFrames) + "\n" +
                "}\n";
        try (FileOutputStream stream = new FileOutputStream(new File(dir, "pet.json"))) {
            // The text is parsed before writing, so malformed JSON throws here. By then the stream
            // is already open, so pet.json is left empty.
            JSONObject manifest = new JSONObject(json);
            // The id fields are added after parsing as JSON objects, not spliced into the text.
            manifest.put("entity_ids", result.entityIds);
            manifest.put("default_asset_id", result.entityIds.getString("base_asset_id"));
            stream.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writePng(Bitmap bitmap, File file) throws Exception {
        File parent = file.getParentFile();
        // mkdirs returns false when creation fails. A directory that already exists is skipped by
        // the exists() check.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("mkdir failed");
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // Android ignores the quality argument for PNG, which is always lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private void writeWebp(Bitmap bitmap, File file) throws Exception {
        PetMediaFiles.writeLosslessWebp(bitmap, file);
    }

}
