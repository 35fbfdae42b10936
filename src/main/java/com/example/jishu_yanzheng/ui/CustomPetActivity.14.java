package com.example.jishu_yanzheng.ui;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;

import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AppSessionClient;
import com.example.jishu_yanzheng.data.CreatePetDotStore;
import host.BaseActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomPetActivity extends BaseActivity {

    private static final OkHttpClient HTTP_CLIENT;

    private static final String[] ACTION_FOLDERS = {
            "ACT_IDLE_NORMAL",
            "ACT_HAPPY",
            "ACT_SAY_HELLO"
    };
    private static final int[] GENERATED_IDLE_DURATIONS_MS = {
            900, 700, 80, 80, 70, 120, 70, 80, 80, 500, 220
    };

    private Map<String, int[]> parseActionFrameDurations(JSONObject data, Map<String, List<Bitmap>> frames) {
        Map<String, int[]> out = new HashMap<>();
        JSONObject durationMap = data == null ? null : data.optJSONObject("action_frame_durations");
        for (String folder : ACTION_FOLDERS) {
            int frameCount = frames == null || frames.get(folder) == null ? 0 : frames.get(folder).size();
            JSONArray durations = durationMap == null ? null : durationMap.optJSONArray(folder);
            // Server durations are used only when their count equals the number of frames that
            // actually decoded, so one undecodable frame makes the whole folder fall back to
            // defaults.
            if (durations != null && frameCount > 0 && durations.length() == frameCount) {
                int[] values = new int[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    int value = durations.optInt(i, 0);
                    // Every frame lasts at least 16 ms, and a missing or non-numeric entry (read
                    // as 0) also becomes 16. For example, [0, 50] becomes [16, 50].
                    values[i] = Math.max(16, value);
                }
                out.put(folder, values);
                continue;
            }
            // The built-in idle timing applies only when there are exactly 11 idle frames. Any
            // other idle count gets a flat 118 ms per frame.
            if ("ACT_IDLE_NORMAL".equals(folder) && frameCount == GENERATED_IDLE_DURATIONS_MS.length) {
                // Cloned so a caller changing the returned array cannot alter the shared static
                // table.
                out.put(folder, GENERATED_IDLE_DURATIONS_MS.clone());
                continue;
            }
            if ("ACT_IDLE_NORMAL".equals(folder) && frameCount > 0) {
                int[] values = new int[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    values[i] = 118;
                }
                out.put(folder, values);
                continue;
            }
            if (frameCount > 0) {
                int[] values = new int[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    values[i] = 100;
                }
                out.put(folder, values);
            }
        }
        // Folders with no frames get no entry, and a map with no entries is returned as null
        // rather than empty.
        return out.isEmpty() ? null : out;
    }

    /**
     * 解析云端 action_frames：base64 PNG 序列，解码失败的帧直接跳过。
     */
    private Map<String, List<Bitmap>> parseActionFrames(JSONObject data) {
        if (data == null) return null;
        JSONObject frames = data.optJSONObject("action_frames");
        if (frames == null) return null;
        Map<String, List<Bitmap>> out = new HashMap<>();
        for (String folder : ACTION_FOLDERS) {
            JSONArray arr = frames.optJSONArray(folder);
            if (arr == null || arr.length() == 0) {
                continue;
            }
            List<Bitmap> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                try {
                    // Entries that fail Base64 or image decoding are dropped, so a list can be
                    // shorter than its JSON array.
                    byte[] bytes = Base64.decode(arr.optString(i, ""), Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bmp != null) list.add(bmp);
                } catch (Exception ignored) {
                }
            }
            if (!list.isEmpty()) {
                out.put(folder, list);
            }
        }
        return out.isEmpty() ? null : out;
    }

    private CutoutResult parseCutoutResultData(JSONObject data, long started, CutoutResult out) throws IOException {
        if (out == null) out = new CutoutResult(0);
        // Set before the checks below, so a server-complete status is recorded even when this
        // method then throws.
        out.serverCompleted = data != null && ("complete".equals(data.optString("status"))
                || "complete_pending_confirmation".equals(data.optString("status"))
                || "accepted".equals(data.optString("status")));
        // Missing entity ids or artifact maps are thrown as IOException rather than returned as a
        // failed result.
        if (data == null || data.optJSONObject("entity_ids") == null) {
            throw new IOException("missing_server_entity_ids");
        }
        if (data.optJSONObject("artifact_originals") == null
                || data.optJSONObject("artifact_semantics") == null) {
            throw new IOException("artifact_originals_delivery_incomplete");
        }
        out.entityIds = data.optJSONObject("entity_ids");
        out.serverDeliveryData = data;
        String imageB64 = data.optString("image_base64", "");
        // An empty string decodes to zero bytes, which yields no bitmap and ends here as
        // invalid_cutout_image with success still false.
        byte[] bytes = imageB64.isEmpty() ? new byte[0] : Base64.decode(imageB64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            out.failureReason = "invalid_cutout_image";
            return out;
        }
        out.provider = data.optString("provider", "server_staged_job");
        out.fallbackUsed = data.optBoolean("fallback_used", false);
        out.generationProvider = data.optString("generation_provider", out.provider);
        out.pipelineId = data.optString("pipeline_id", "");
        out.qwenModel = data.optString("qwen_model", "");
        out.qwenRequestId = data.optString("qwen_request_id", "");
        out.fallbackReason = data.optString("fallback_reason", "");
        out.actionFrameCount = data.optInt("action_frame_count", 0);
        out.generationDurationMs = data.optLong("generation_duration_ms", 0L);
        out.durationMs = System.currentTimeMillis() - started;
        out.width = bitmap.getWidth();
        out.height = bitmap.getHeight();
        out.bitmap = bitmap;
        out.baseRawGreenBitmap = decodeBase64Bitmap(data.optString("base_raw_green_base64", ""));
        out.coverJobId = data.optString("cover_job_id", "");
        out.coverImageBase64 = data.optString("cover_image_base64", "");
        out.actionFrames = parseActionFrames(data);
        // A server frame count is kept when positive. Otherwise it becomes the total decoded
        // across all folders.
        if (out.actionFrameCount <= 0 && out.actionFrames != null) {
            int count = 0;
            for (List<Bitmap> frames : out.actionFrames.values()) {
                count += frames.size();
            }
            out.actionFrameCount = count;
        }
        // Durations are computed after decoding so their lengths line up with the frames that
        // survived.
        out.actionFrameDurations = parseActionFrameDurations(data, out.actionFrames);
        List<String> missingActionFrames = missingRequiredActionFrames(out.actionFrames);
        if (!missingActionFrames.isEmpty()) {
            out.failureReason = "missing_verified_action_frames:" + joinStrings(missingActionFrames);
            // out.bitmap still refers to this recycled bitmap, so callers check isRecycled before
            // touching it.
            bitmap.recycle();
            recycleActionFrames(out);
            return out;
        }
        out.success = true;
        return out;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean candidatePickSettled;
    private volatile String currentGenerationJobId;
    private volatile String lastCandidateFailureCode;
    private volatile String currentGenerationAttemptId;

    public static final class ShapeCandidate {
        final int index;
        final String styleId;
        final String previewId;
        Bitmap bitmap;

        public ShapeCandidate(int index, String styleId, String previewId, Bitmap bitmap) {
            this.index = index;
            // Null ids become "" so metadata writes never store null.
            this.styleId = styleId == null ? "" : styleId;
            this.previewId = previewId == null ? "" : previewId;
            this.bitmap = bitmap;
        }

        /**
         * Skips null entries and bitmaps that are already recycled. The list itself is left
         * unchanged.
         */
        public static void recycleAll(List<ShapeCandidate> list) {
            if (list == null) return;
            for (ShapeCandidate c : list) {
                if (c != null && c.bitmap != null && !c.bitmap.isRecycled()) {
                    c.bitmap.recycle();
                }
            }
        }
    }

    public interface CandidateProgressListener {
        void onProgress(List<ShapeCandidate> candidates);
    }

    private void persistPromptTweak() {
        // Mode 0 is Context.MODE_PRIVATE. The prompt is saved only while the input view exists,
        // but the name draft is always written.
        SharedPreferences.Editor editor = getSharedPreferences("custom_pet_creator", 0).edit();
        EditText promptInput = etCustomPetPrompt;
        if (promptInput != null) {
            editor.putString("custom_prompt_tweak", promptInput.getText().toString().trim());
        }
        editor.putString("custom_pet_name_draft", currentPetNameDraft()).apply();
    }

    private void persistQuickShapeImage(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        try {
            File file = quickShapePreviewFile();
            writePng(bitmap, file);
            // The first preview written becomes shapePreviewFile. Later writes keep the existing
            // file as long as it is still on disk.
            if (shapePreviewFile == null || !shapePreviewFile.exists()) {
                shapePreviewFile = file;
            }
            // The file just written is passed in so pruning keeps it.
            pruneQuickShapePreviews(file);
        } catch (Exception e) {
            Log.w("CustomPetActivity", "persist quick shape image failed", e);
        }
    }

    private void persistQuickStageStartedAt() {
        try {
            getSharedPreferences("custom_pet_creator", 0).edit()
                    .putLong("quick_stage_started_at_ms", quickStageStartedAtMs)
                    .putInt("quick_stage_step", quickActiveStep)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the two-stage preview keys so a restore does not pair single-stage state with a stale
     * preview. Null fields are stored as "" or "input".
     */
    private void persistSingleStageGenerationState() {
        getSharedPreferences("custom_pet_creator", 0).edit()
                .putString("generation_owner_user_id", UserSessionManager.getInstance().getUserId(this))
                .putString("generation_phase", generationPhase == null ? "input" : generationPhase)
                .putString("active_job_id", currentGenerationJobId == null ? "" : currentGenerationJobId)
                .putString("active_attempt_id", currentGenerationAttemptId == null ? "" : currentGenerationAttemptId)
                .putLong("generation_started_at_ms", sharedGenerationStartedAtMs)
                .remove("shape_preview_id")
                .remove("shape_preview_file")
                .apply();
    }

    /** 把候选图写入缓存目录（cand_N.png + meta.json）；任一候选不可用时中止。 */
    private void persistStageCandidates(List<ShapeCandidate> candidates) {
        if (candidates == null || candidates.isEmpty()) return;
        try {
            File dir = stageCandidatesCacheDir();
            // The old cache is wiped first, so it never mixes candidates from two runs.
            deleteRecursively(dir);
            if (!dir.exists() && !dir.mkdirs()) return;
            JSONArray meta = new JSONArray();
            for (ShapeCandidate candidate : candidates) {
                // An unusable candidate or a failed PNG write stops here before meta.json is
                // written. Files are named by index, so candidates sharing an index overwrite each
                // other.
                if (candidate == null || candidate.bitmap == null || candidate.bitmap.isRecycled()) {
                    return;
                }
                File png = new File(dir, String.format(Locale.US, "cand_%d.png", candidate.index));
                boolean written;
                try (FileOutputStream stream = new FileOutputStream(png)) {
                    written = candidate.bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
                if (!written) return;
                JSONObject item = new JSONObject();
                item.put("index", candidate.index);
                item.put("style_id", candidate.styleId == null ? "" : candidate.styleId);
                item.put("preview_id", candidate.previewId == null ? "" : candidate.previewId);
                meta.put(item);
            }
            try (FileOutputStream stream = new FileOutputStream(new File(dir, "meta.json"))) {
                stream.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w("CustomPetActivity", "persist stage candidates failed", e);
        }
    }

    private void persistTwoStageGenerationState() {
        getSharedPreferences("custom_pet_creator", 0).edit()
                .putString("generation_owner_user_id", UserSessionManager.getInstance().getUserId(this))
                .putString("generation_phase", generationPhase == null ? "input" : generationPhase)
                .putString("shape_preview_id", shapePreviewId == null ? "" : shapePreviewId)
                .putString("shape_preview_file", shapePreviewFile == null ? "" : shapePreviewFile.getAbsolutePath())
                .putString("active_job_id", currentGenerationJobId == null ? "" : currentGenerationJobId)
                .putString("active_attempt_id", currentGenerationAttemptId == null ? "" : currentGenerationAttemptId)
                .apply();
        // The unfinished-task flag is updated alongside the saved phase so the two stay in step.
        CreatePetDotStore.setCreateTaskUnfinished(this, isCreateTaskUnfinishedPhase());
    }

    private List<ShapeCandidate> pollCustomCandidates(String jobId, String userId, long startedAtMs,
            CandidateProgressListener listener) {
        List<ShapeCandidate> candidates = new ArrayList<>();
        HashSet<String> knownCandidates = new HashSet<>();
        try {
            // Polls every 1.5 s until cancellation, a settled pick, a terminal status or 6 minutes
            // (360000 ms). Whatever was collected so far is returned in every case.
            while (!isGenerationCancelled() && !candidatePickSettled) {
                if (System.currentTimeMillis() - startedAtMs > 360000L) {
                    Log.w("CustomPetActivity", "custom candidates poll timeout");
                    return candidates;
                }
                // The ids already collected are sent with each request.
                JSONObject status = postCustomCandidateStatus(userId, new JSONObject()
                        .put("job_id", jobId)
                        .put("user_id", userId)
                        .put("known_candidates", TextUtils.join(",", knownCandidates))
                        .toString());
                // A null status counts as a transient miss. It is retried without ending the poll.
                if (status == null) {
                    Thread.sleep(1500L);
                    continue;
                }
                if (collectCustomCandidates(status.optJSONArray("candidates"), candidates, knownCandidates)
                        && listener != null) {
                    // The listener gets a copy, so later additions do not change a list it may
                    // still hold.
                    listener.onProgress(new ArrayList<>(candidates));
                }
                collectFailedCandidateSlots(status.optJSONArray("failed_candidates"));
                String state = status.optString("status", "running");
                if ("failed".equals(state)) {
                    lastCandidateFailureCode = interpretCandidateFailure(status);
                }
                if ("succeeded".equals(state) || "failed".equals(state) || "cancelled".equals(state)) {
                    return candidates;
                }
                Thread.sleep(1500L);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see the cancellation.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.w("CustomPetActivity", "poll custom candidates failed", e);
        }
        return candidates;
    }

    private void pollEmotionBackgroundUpgrade(File petDir, String jobId, String userId) {
        int failures = 0;
        // Runs until the pet folder is gone or a terminal answer arrives. Every exit except
        // interruption clears the upgrade state.
        while (petDir != null && petDir.exists()) {
            try {
                // The 15 s sleep comes before the first request, so the first check is always
                // delayed.
                Thread.sleep(15000L);
                Request.Builder builder = new Request.Builder()
                        .url("https://api.pet.example/v1/pet/generate/status?job_id=" + jobId)
                        .addHeader("X-AMI-USER-ID", userId);
                AppSessionClient.applyHeader(builder);
                Request request = builder.get().build();
                try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                    String body = response.body() == null ? "" : response.body().string();
                    if (!response.isSuccessful() || body.isEmpty()) {
                        throw new IOException("emotion_upgrade_http_" + response.code());
                    }
                    JSONObject json = new JSONObject(body);
                    if (json.optInt("code", -1) != 200) {
                        clearEmotionUpgradeState();
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) {
                        continue;
                    }
                    String status = data.optString("status", "running");
                    if (!"complete".equals(status) && !"complete_pending_confirmation".equals(status)
                            && !"accepted".equals(status)) {
                        if (!"failed".equals(status) && !"cancelled".equals(status)
                                && !"discarded".equals(status)) {
                            // 仍在生成：重置连续失败计数
                            failures = 0;
                            continue;
                        }
                        trackCustomPetEvent("generation_emotion_optional_omitted",
                                "optional happy action omitted", status, null);
                        clearEmotionUpgradeState();
                        return;
                    }
                    // A partial or still-pending delivery is not applied. Polling continues until
                    // the full result arrives.
                    if (data.optBoolean("partial_delivered", false)
                            || data.optBoolean("emotion_background_pending", false)) {
                        continue;
                    }
                    // A started time of 0 makes durationMs meaningless here, and only the frames
                    // are used. A thrown IOException lands in the retry handler below.
                    CutoutResult result = parseCutoutResultData(data, 0L, new CutoutResult(0));
                    if (result.success) {
                        String folder = firstEmotionActionFolder(result.actionFrames);
                        if (folder != null && overwriteActionFolder(petDir, folder, result.actionFrames)) {
                            registerGeneratedAction(petDir, folder, result.actionFrameDurations);
                            // The UI update goes through mainHandler because this loop blocks its
                            // own thread.
                            mainHandler.post(new CustomPetRunnable(this, 16));
                            trackCustomPetEvent("generation_emotion_upgraded",
                                    "optional happy action upgraded in background", "success", null);
                        } else {
                            trackCustomPetEvent("generation_emotion_optional_omitted",
                                    "optional happy action omitted", "complete", null);
                        }
                    } else {
                        trackCustomPetEvent("generation_emotion_optional_omitted",
                                "optional happy action omitted", result.failureReason, null);
                    }
                    // The decoded bitmaps are released after the frames have been written to the
                    // pet folder.
                    if (result.bitmap != null && !result.bitmap.isRecycled()) {
                        result.bitmap.recycle();
                    }
                    recycleActionFrames(result);
                    clearEmotionUpgradeState();
                    return;
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                if (!isRetryableGenerationError(e)) {
                    clearEmotionUpgradeState();
                    return;
                }
                // Gives up on the 13th consecutive retryable error, about 3 minutes of sleeps at
                // 15 s each.
                if (++failures > 12) {
                    clearEmotionUpgradeState();
                    return;
                }
            }
        }
        clearEmotionUpgradeState();
    }

    /**
     * Static, so every instance of this activity shares it.
     */
    private static volatile long sharedGenerationStartedAtMs;
    private EditText etCustomPetPrompt;
    private long quickStageStartedAtMs;
    private int quickActiveStep;

    private File shapePreviewFile;
    private String shapePreviewId;
    private String generationPhase;
}
