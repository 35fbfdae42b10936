package com.example.jishu_yanzheng.ui;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import base.BaseActivity;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountResourceOriginals;
import com.example.jishu_yanzheng.data.GenCardState;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ywc.AMi.R;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomPetActivity extends BaseActivity {
    private static final String TAG = "CustomPetActivity";
    private static final String TAG_STAGE = "AMiStage";

    public interface CandidateProgressListener {
        void onProgress(List<ShapeCandidate> candidates);
    }

    /**
     * 5 MiB, checked against the encoded upload bytes of each image.
     */
    private static final long CUSTOM_IMAGE_MAX_BYTES = 5L * 1024L * 1024L;

    private static final int IMAGE_SLOT_COUNT = 3;
    /**
     * Indexed by slot, so it needs one entry per IMAGE_SLOT_COUNT slot.
     */
    private static final String[] IMAGE_SLOT_HINTS = {
            "主图\n正面清晰",
            "+\n补充\n花纹/尾巴",
            "+\n补充\n侧面/其他"
    };

    // mock 模式下不发真实请求，等待一段时间后由客户端兜底生成一张形象图。
    private static final long MOCK_CANDIDATE_DELAY_MS = 3000L;

    /** 当前高亮的快捷操作步骤，0 表示没有；第 6 步额外显示已生成帧数与子阶段。 */
    private int quickActiveStep;
    private int quickActionFrames;
    private String quickActionSubStage;
    private long quickStageStartedAtMs;

    private final Uri[] selectedUris = new Uri[IMAGE_SLOT_COUNT];
    private final Bitmap[] selectedBitmaps = new Bitmap[IMAGE_SLOT_COUNT];
    private int activeSlot;

    private MaterialButton btnStyleAuto;
    private MaterialButton btnStyleKeep;
    private MaterialButton btnStylePixel;
    private MaterialButton btnStyleChibi;
    private MaterialButton btnStylePicturebook;
    /** "auto" / "keep" / "pixel" / "chibi" / "picturebook"，对应五个风格按钮之一。 */
    private String customStyleId;
    private String customBodyType;
    private final List<FailedCandidateSlot> candidateFailedSlots;
    private volatile String lastCandidateFailureCode;
    private volatile String currentGenerationAttemptId;
    private volatile boolean generationOffline;
    /** 当前还在轮询的生成 job（{@code data.job_id}）。 */
    private volatile String currentGenerationJobId;

    public static final class ShapeCandidate {
        final int index;
        final String styleId;
        final String previewId;
        Bitmap bitmap;

        public ShapeCandidate(int index, String styleId, String previewId, Bitmap bitmap) {
            this.index = index;
            // Null ids are stored as "", so the fields are never null.
            this.styleId = styleId == null ? "" : styleId;
            this.previewId = previewId == null ? "" : previewId;
            this.bitmap = bitmap;
        }

        /**
         * Skips null entries and bitmaps already recycled. Afterwards the candidates' bitmaps must
         * not be drawn.
         */
        public static void recycleAll(List<ShapeCandidate> list) {
            if (list == null) {
                return;
            }
            for (ShapeCandidate c : list) {
                if (c != null && c.bitmap != null && !c.bitmap.isRecycled()) {
                    c.bitmap.recycle();
                }
            }
        }
    }

    private TextView[] slotLabels;
    private MaterialCardView[] slotCards;
    private ImageView[] slotImages;
    private TextView[] slotRemoveButtons;
    /**
     * Static, so every instance of this activity reads and writes the same generation state.
     */
    private static volatile boolean sharedGenerationRunning = false;
    private static volatile String sharedGenerationStatus = "";
    private static volatile int sharedGenerationProgress = 0;
    private static volatile long sharedGenerationStartedAtMs = 0;
    private static volatile String sharedQuickActionSubStage = null;

    private volatile Call currentGenerationCall;

    private static final OkHttpClient HTTP_CLIENT;

    private void refreshQuickActiveLabel() {
        if (quickActiveStep <= 0) {
            return;
        }
        TextView label = quickLabelOf(quickActiveStep);
        if (label == null) {
            return;
        }
        StringBuilder builder = new StringBuilder(quickLabelBase(quickActiveStep));
        if (quickActiveStep == 6 && quickActionFrames > 0) {
            builder.append(" · 已生成 ");
            builder.append(quickActionFrames);
            builder.append(" 帧");
        }
        if (quickActiveStep == 6) {
            // When this instance has no sub-stage, the one shared across instances is shown
            // instead.
            String subStage = quickActionSubStage == null ? sharedQuickActionSubStage : quickActionSubStage;
            String stageText = quickActionStageZh(subStage);
            if (!stageText.isEmpty()) {
                builder.append(" · ");
                builder.append(stageText);
            }
        }
        // Whole seconds, rounded down: a start 12.9 s ago shows 12. Before any start time is set,
        // 0 is shown.
        long waitedSeconds = quickStageStartedAtMs > 0L
                ? Math.max(0L, (System.currentTimeMillis() - quickStageStartedAtMs) / 1000L) : 0L;
        builder.append("（已等待 ");
        builder.append(waitedSeconds);
        builder.append(" 秒）");
        if (generationOffline) {
            builder.append(" · 网络已断，等网络恢复");
        }
        label.setText(builder.toString());
    }

    private void refreshSlots() {
        // Loops over the card array but also indexes the bitmap, label, image and remove-button
        // arrays, so all must have the same length.
        for (int i = 0; i < slotCards.length; i++) {
            boolean active = i == activeSlot;
            boolean filled = selectedBitmaps[i] != null;
            slotCards[i].setStrokeColor(Color.parseColor(active ? "#4E7471" : "#DDE1DE"));
            slotCards[i].setStrokeWidth(dp(active ? 2 : 1));
            slotImages[i].setImageBitmap(selectedBitmaps[i]);
            slotLabels[i].setVisibility(filled ? View.GONE : View.VISIBLE);
            slotRemoveButtons[i].setVisibility(filled ? View.VISIBLE : View.GONE);
            slotLabels[i].setText(filled ? "" : IMAGE_SLOT_HINTS[i]);
            // Only the first slot has a camera icon; it hides once that slot holds an image.
            if (i == 0) {
                View cameraIcon = findViewById(R.id.iv_image_slot_1_camera);
                if (cameraIcon != null) {
                    cameraIcon.setVisibility(filled ? View.GONE : View.VISIBLE);
                }
            }
            slotLabels[i].setTextColor(Color.parseColor(active ? "#4E7471" : "#7F8782"));
        }
    }

    /**
     * A null or unrecognised style id leaves every chip unselected.
     */
    private void refreshStyleSelectorUi() {
        applyChipState(btnStyleAuto, "auto".equals(customStyleId));
        applyChipState(btnStyleKeep, "keep".equals(customStyleId));
        applyChipState(btnStylePixel, "pixel".equals(customStyleId));
        applyChipState(btnStyleChibi, "chibi".equals(customStyleId));
        applyChipState(btnStylePicturebook, "picturebook".equals(customStyleId));
    }

    /**
     * Writes pet.json, then the manifest, then the idle metadata, each on its own. If a later
     * write throws, the earlier files stay updated.
     */
    private void registerGeneratedAction(File petDir, String actionId, Map<String, int[]> frameDurations)
            throws Exception {
        File petFile = new File(petDir, "pet.json");
        JSONObject pet = readJsonObject(petFile);
        JSONObject petActions = pet.optJSONObject("actions");
        if (petActions == null) {
            petActions = new JSONObject();
        }
        // Calling again with the same id overwrites this entry and does not add a second one.
        petActions.put(actionId, "actions/" + actionId);
        pet.put("actions", petActions);
        pet.put("updated_at", System.currentTimeMillis());
        writeJsonObject(petFile, pet);

        File manifestFile = new File(petDir, "co_create_manifest.json");
        JSONObject manifest = readJsonObject(manifestFile);
        JSONArray manifestActions = manifest.optJSONArray("actions");
        if (manifestActions == null) {
            manifestActions = new JSONArray();
        }
        // The manifest is an array, so an entry is appended only when no entry has this id yet.
        // This keeps repeated registration from duplicating it.
        boolean alreadyListed = false;
        for (int i = 0; i < manifestActions.length(); i++) {
            JSONObject entry = manifestActions.optJSONObject(i);
            String id = entry != null ? entry.optString("id", "") : "";
            if (actionId.equals(id)) {
                alreadyListed = true;
                break;
            }
        }
        if (!alreadyListed) {
            appendCoCreateAction(manifestActions, actionId, actionId);
        }
        manifest.put("actions", manifestActions);
        manifest.put("updated_at", System.currentTimeMillis());
        writeJsonObject(manifestFile, manifest);

        // 空闲动画元数据只在已存在时更新
        File idleMetadataFile = new File(petDir, "app_idle_metadata.json");
        // A missing idle metadata file is never created here.
        if (idleMetadataFile.isFile()) {
            JSONObject idleMetadata = readJsonObject(idleMetadataFile);
            JSONObject idleActions = idleMetadata.optJSONObject("actions");
            if (idleActions == null) {
                idleActions = new JSONObject();
            }
            JSONObject actionEntry = new JSONObject();
            actionEntry.put("frames_dir", "actions/" + actionId);
            int[] durations = frameDurations == null ? null : frameDurations.get(actionId);
            // Durations are written only when the map has a non-empty array for this action.
            // Otherwise the entry holds only frames_dir.
            if (durations != null && durations.length > 0) {
                JSONArray durationArray = new JSONArray();
                for (int duration : durations) {
                    durationArray.put(duration);
                }
                actionEntry.put("durations_ms", durationArray);
            }
            idleActions.put(actionId, actionEntry);
            idleMetadata.put("actions", idleActions);
            writeJsonObject(idleMetadataFile, idleMetadata);
        }
    }

    /**
     * No-op unless a shared generation is running.
     */
    private void rememberSharedGenerationProgress(int progress, String status) {
        if (!sharedGenerationRunning) {
            return;
        }
        // Clamped to 0..100: 130 is stored as 100 and -5 as 0.
        sharedGenerationProgress = Math.max(0, Math.min(100, progress));
        sharedGenerationStatus = status == null ? "" : status;
        // The start time is set only once per run, so later progress updates do not reset the
        // waiting clock.
        if (sharedGenerationStartedAtMs <= 0L) {
            sharedGenerationStartedAtMs = System.currentTimeMillis();
        }
    }

    private void renderGenerationCard(GenCardState state) {
        renderGenerationCard(state, true);
    }

    /**
     * Blocks the calling thread: the mock path sleeps, and the real path runs a synchronous OkHttp
     * call followed by polling. Every failure returns an empty list rather than throwing, so
     * callers must treat empty as failed.
     */
    private List<ShapeCandidate> requestCustomCandidates(
            Uri imageUri,
            long slotId,
            String styleId,
            int candidateCount,
            String promptTweak,
            boolean allStyles,
            CandidateProgressListener progressListener
    ) {
        List<ShapeCandidate> out = new ArrayList<>();
        // Reset first so the failure code always describes this attempt. It stays empty when an
        // oversized image, a non-200 body code or a missing job id ends the attempt.
        lastCandidateFailureCode = "";
        if (isMockFlowEnabled()) {
            Log.i(TAG_STAGE, "mock flow: skip real candidate request");
            try {
                Thread.sleep(MOCK_CANDIDATE_DELAY_MS);
            } catch (InterruptedException e) {
                // Restore the interrupt flag so the caller can still see the interruption; the
                // placeholder is still built afterwards.
                Thread.currentThread().interrupt();
            }
            Bitmap mockBitmap = null;
            int filledSlot = firstFilledSlot();
            if (filledSlot >= 0 && selectedUris[filledSlot] != null) {
                try {
                    mockBitmap = decodeSampledBitmap(selectedUris[filledSlot], dp(300));
                } catch (Exception ignored) {
                    // 兜底图只是 UI 占位，取不到不影响流程
                }
            }
            if (mockBitmap != null) {
                // The placeholder is tagged with the currently selected style, not the styleId
                // argument, and falls back to "auto" when none is selected.
                String staleStyleId = customStyleId != null ? customStyleId : "auto";
                out.add(new ShapeCandidate(0, staleStyleId, "mock_preview_0", mockBitmap));
            }
            return out;
        }

        try {
            candidateFailedSlots.clear();
            AccountResourceOriginals.requireReady(this, UserSessionManager.getInstance().getSessionSnapshot());
            List<UploadImage> uploadImages = new ArrayList<>();
            // Slots are uploaded in slot order, skipping empty ones, so the first filled slot
            // always becomes the "image" field.
            for (int slot = 0; slot < selectedUris.length && uploadImages.size() < IMAGE_SLOT_COUNT; slot++) {
                Uri slotUri = selectedUris[slot];
                if (slotUri == null) {
                    continue;
                }
                UploadImage uploadImage = createUploadImage(slotUri);
                // Any single image over 5 MiB (5,242,880 bytes) aborts the whole request with an
                // empty list and no failure code.
                if (uploadImage.bytes.length > CUSTOM_IMAGE_MAX_BYTES) {
                    return out;
                }
                uploadImages.add(uploadImage);
            }
            // The imageUri argument is used only when no slot holds an image.
            if (uploadImages.isEmpty()) {
                UploadImage uploadImage = createUploadImage(imageUri);
                if (uploadImage.bytes.length > CUSTOM_IMAGE_MAX_BYTES) {
                    return out;
                }
                uploadImages.add(uploadImage);
            }
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            for (int i = 0; i < uploadImages.size(); i++) {
                UploadImage uploadImage = uploadImages.get(i);
                // Field names follow the upload order: "image", then "image_2", "image_3".
                String field = i == 0 ? "image" : "image_" + (i + 1);
                builder.addFormDataPart(field, uploadImage.fileName,
                        RequestBody.create(MediaType.parse(uploadImage.mediaType), uploadImage.bytes));
            }
            String userId = UserSessionManager.getInstance().requireUserId(this);
            builder.addFormDataPart("reference_count", String.valueOf(uploadImages.size()));
            builder.addFormDataPart("user_id", userId);
            builder.addFormDataPart("source", "custom_pet_candidates_" + slotId);
            builder.addFormDataPart("style_id", styleId != null ? styleId : "auto");
            // Unknown or missing body types are sent as "full".
            builder.addFormDataPart("body_type",
                    isKnownBodyType(customBodyType) ? customBodyType : "full");
            builder.addFormDataPart("candidate_count", String.valueOf(candidateCount));
            builder.addFormDataPart("all_styles", allStyles ? "1" : "0");
            if (promptTweak != null && !promptTweak.isEmpty()) {
                builder.addFormDataPart("prompt_tweak", promptTweak);
            }
            builder.addFormDataPart("generation_attempt_id", currentGenerationAttemptId == null ? "" : currentGenerationAttemptId);
            Request request = new Request.Builder()
                    .url("https://api.companion-app.example/v1/pet/custom/preview/start")
                    .addHeader("X-AMI-USER-ID", userId)
                    .post(builder.build())
                    .build();
            Call call = HTTP_CLIENT.newCall(request);
            // Held only while the start request is in flight. The finally block clears it only if
            // it still refers to this call, so a call stored meanwhile is not wiped.
            currentGenerationCall = call;
            String jobId = "";
            try (Response response = call.execute()) {
                String body = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    lastCandidateFailureCode = "http_" + response.code();
                    return out;
                }
                if (body.isEmpty()) {
                    lastCandidateFailureCode = "network_error";
                    return out;
                }
                JSONObject root = new JSONObject(body);
                // The HTTP status can be 2xx while the JSON body still rejects the request; only a
                // body code of 200 counts as accepted.
                if (root.optInt("code", -1) != 200) {
                    Log.w(TAG, "custom candidates start rejected: " + root.optString("message", ""));
                    return out;
                }
                JSONObject data = root.optJSONObject("data");
                if (data != null) {
                    jobId = data.optString("job_id", "");
                }
            } finally {
                if (currentGenerationCall == call) {
                    currentGenerationCall = null;
                }
            }
            // A missing data object or job_id ends the attempt here without polling.
            if (jobId.isEmpty()) {
                return out;
            }
            // The job id is stored and persisted before polling begins.
            currentGenerationJobId = jobId;
            persistTwoStageGenerationState();
            Log.i(TAG, "custom candidates job started. jobId=" + jobId + " style=" + styleId + " want=" + candidateCount);
            return pollCustomCandidates(jobId, userId, slotId, progressListener);
        } catch (IOException e) {
            Log.w(TAG, "request custom candidates network failed", e);
            lastCandidateFailureCode = "network_error";
        } catch (Exception e) {
            Log.w(TAG, "request custom candidates failed", e);
        }
        return out;
    }

    public static final class UploadImage {
        final byte[] bytes;
        final String mediaType;
        final String fileName;
        final int maxEdge;
        final int quality;

        public UploadImage(byte[] bytes, String mediaType, String fileName, int maxEdge, int quality) {
            this.bytes = bytes;
            this.mediaType = mediaType;
            this.fileName = fileName;
            this.maxEdge = maxEdge;
            this.quality = quality;
        }
    }
}
