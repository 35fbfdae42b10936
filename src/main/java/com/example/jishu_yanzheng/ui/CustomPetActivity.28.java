package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.CreatePetDotStore;
import com.example.jishu_yanzheng.data.GenCardState;
import com.example.jishu_yanzheng.utils.AnalyticsTracker;
import com.ywc.AMi.R;
import host.BaseActivity;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class CustomPetActivity extends BaseActivity {
    public static final class PreviewResult {
        Bitmap bitmap;
        long durationMs;
        String failureReason = "";
        String previewId = "";
        boolean success;

        public PreviewResult(int ignored) {
            this();
        }

        private PreviewResult() {
        }
    }

    public static final class CutoutResult {
        int actionFrameCount;
        Map<String, int[]> actionFrameDurations;
        Map<String, List<Bitmap>> actionFrames;
        Bitmap baseRawGreenBitmap;
        Bitmap bitmap;
        boolean cancelled;
        long durationMs;
        boolean emotionBackgroundPending;
        JSONObject entityIds;
        Exception failureException;
        long generationDurationMs;
        int height;
        boolean partialDelivered;
        boolean requested;
        boolean retryable;
        boolean serverCompleted;
        JSONObject serverDeliveryData;
        boolean success;
        long uploadSizeBytes;
        int width;
        /**
         * Captured once per instance at construction, so it reflects the session at that moment.
         */
        final PetRecord account = UserSessionManager.getInstance().getSessionSnapshot();
        /**
         * Defaults describe a run that has not used a provider yet.
         */
        boolean fallbackUsed = true;
        String provider = "none";
        String generationProvider = "none";
        String pipelineId = "";
        String qwenModel = "";
        String qwenRequestId = "";
        String fallbackReason = "";
        String failureReason = "";
        String errorCategory = "";
        String providerError = "";
        String generationAttemptId = "";
        String coverJobId = "";
        String coverImageBase64 = "";
        String jobId = "";
        String uploadMediaType = "";
        String uploadFileName = "";

        /**
         * The argument is not read.
         */
        public CutoutResult(int ignored) {
            this();
        }

        private CutoutResult() {
        }

        /**
         * Null strings become "" or "none" so every key is always present. Flags are sent as 1/0,
         * except retryable, which stays a boolean.
         */
        public Map<String, Object> toEventParams() {
            HashMap<String, Object> params = new HashMap<>();
            params.put("cutout_requested", requested ? 1 : 0);
            params.put("cutout_success", success ? 1 : 0);
            params.put("fallback_used", fallbackUsed ? 1 : 0);
            params.put("provider", provider == null ? "none" : provider);
            params.put("generation_provider", generationProvider != null ? generationProvider : "none");
            params.put("pipeline_id", pipelineId == null ? "" : pipelineId);
            params.put("qwen_model", qwenModel == null ? "" : qwenModel);
            params.put("qwen_request_id", qwenRequestId == null ? "" : qwenRequestId);
            params.put("action_frame_count", actionFrameCount);
            params.put("generation_duration_ms", generationDurationMs);
            params.put("fallback_reason", fallbackReason == null ? "" : fallbackReason);
            params.put("cutout_duration_ms", durationMs);
            params.put("image_upload_size_bytes", uploadSizeBytes);
            params.put("image_upload_media_type", uploadMediaType == null ? "" : uploadMediaType);
            params.put("image_upload_file_name", uploadFileName == null ? "" : uploadFileName);
            params.put("cutout_width", width);
            params.put("cutout_height", height);
            // Counts action names in the map, unlike action_frame_count above.
            params.put("generated_action_count", actionFrames == null ? 0 : actionFrames.size());
            params.put("failure_reason", failureReason == null ? "" : failureReason);
            params.put("error_category", errorCategory == null ? "" : errorCategory);
            params.put("provider_error", providerError == null ? "" : providerError);
            params.put("retryable", retryable);
            params.put("generation_attempt_id", generationAttemptId == null ? "" : generationAttemptId);
            params.put("job_id", jobId != null ? jobId : "");
            return params;
        }
    }

    private final Bitmap selectedBitmaps[] = new Bitmap[3];
    private boolean isGenerating;
    /**
     * Static and volatile because they are read and written outside this instance's lifetime and
     * across threads.
     */
    private static volatile CustomPetActivity foregroundActivity;
    private static volatile boolean sharedGenerationRunning;
    private boolean stagePhotoCardMode;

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

    public interface CandidateProgressListener {
        void onProgress(List<ShapeCandidate> candidates);
    }

    public static final class ShapeCandidate {
        final int index;
        final String previewId;
        final String styleId;
        Bitmap bitmap;

        public ShapeCandidate(int index, String styleId, String previewId, Bitmap bitmap) {
            this.index = index;
            // Null ids are stored as "".
            this.styleId = styleId == null ? "" : styleId;
            this.previewId = previewId == null ? "" : previewId;
            this.bitmap = bitmap;
        }

        /**
         * Skips a null list, null entries and missing or already recycled bitmaps. References stay
         * in the candidates, so their bitmaps must not be drawn afterwards.
         */
        public static void recycleAll(List<ShapeCandidate> candidates) {
            if (candidates == null) {
                return;
            }
            for (ShapeCandidate candidate : candidates) {
                if (candidate == null) {
                    continue;
                }
                Bitmap b = candidate.bitmap;
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }
        }
    }

    public static final class FailedCandidateSlot {
        final int index;
        final String reasonCode;
        final String styleId;

        public FailedCandidateSlot(int index, String styleId, String reasonCode) {
            this.index = index;
            this.styleId = styleId == null ? "" : styleId;
            this.reasonCode = reasonCode == null ? "" : reasonCode;
        }
    }

    @Override
    public void onDestroy() {
        // Releases all three slot bitmaps before the superclass teardown.
        for (int i = 0; i < selectedBitmaps.length; i++) {
            clearSlotBitmap(i);
        }
        stopGenerationStatusTicker();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cleared only while it still points here, so a newer instance that already registered in
        // onResume is not unset.
        if (foregroundActivity == this) {
            foregroundActivity = null;
        }
        persistPromptTweak();
        CreatePetDotStore.setCreateTaskUnfinished(this, isCreateTaskUnfinishedPhase());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        foregroundActivity = this;
        applySharedGenerationState();
        // The foreground registration and shared-state apply above still happen; only the view
        // refresh below is skipped when the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        ensureQuickShapeImageVisible();
        publishCreatePetRunning();
        CreatePetDotStore.setCreateTaskUnfinished(this, isCreateTaskUnfinishedPhase());
        // Only the "failure" and "candidates" states are cleared on return; any other stored state
        // survives.
        if ("failure".equals(CreatePetDotStore.getState(this))
                || "candidates".equals(CreatePetDotStore.getState(this))) {
            CreatePetDotStore.clear(this);
        }
        retryPendingGenerationCancel();
    }

    @Override
    public void onStop() {
        // Reports generating if either this instance or the shared flag says a run is in progress.
        AnalyticsTracker.reportAppState(this, "background", isGenerating || sharedGenerationRunning);
        super.onStop();
    }

    /**
     * A single shared worker runs generation tasks one at a time, in submission order, across
     * every instance of this activity.
     */
    private static final ExecutorService GENERATION_EXECUTOR = Executors.newSingleThreadExecutor();

    private boolean leavingCreatorAfterCancel;

    private void enqueueFullGenerationRequest(boolean variant) {
        GENERATION_EXECUTOR.execute(new GenerationTask(this, variant, 0));
    }

    private void exitToMineAfterDelivery(boolean delivered) {
        Log.i("AMiStage", "delivered -> exit creation screen keepScreen=" + delivered);
        leavingCreatorAfterCancel = true;
        try {
            // A failed preference write is ignored; apply() writes asynchronously.
            getSharedPreferences("AMI_PREFS", MODE_PRIVATE)
                    .edit()
                    .putBoolean("discover_selected", false)
                    .putBoolean("open_mine_after_return", true)
                    .apply();
        } catch (Exception ignored) {
        }
        // Quick card mode is switched off only when nothing was delivered.
        if (!delivered) {
            applyQuickCardMode(false);
        }
        notifyForegroundGenerationStateChanged();
        finish();
        // Called after finish() to suppress the exit animation; failures are ignored.
        try {
            overridePendingTransition(0, 0);
        } catch (Exception ignored) {
        }
    }

    private void renderGenerationCard(GenCardState state, boolean resetInputPanel) {
        // A null state is rebuilt from the current data.
        if (state == null) {
            state = buildGenCardState();
        }
        // Updated before the stale check, so it holds the new mode even when rendering exits
        // early.
        stagePhotoCardMode = state.cardMode;
        File shapeFile = state.shapeFile;
        Log.i("AMiStage", "render card=" + state.cardMode + " step=" + state.step
                + " quick=" + state.quick + " shape=" + (shapeFile == null ? "none" : shapeFile.getName()));
        // A card that is not running, not in an unfinished phase, back at "input" and with no
        // pending pet is stale, so the screen exits instead of redrawing.
        if (resetInputPanel && state.cardMode && !state.running
                && !isCreateTaskUnfinishedPhase() && "input".equals(state.phase) && !hasPendingGeneratedPet()) {
            Log.i("AMiStage", "render -> card is stale (not running) -> exit to mine");
            exitToMineAfterDelivery(true);
            return;
        }
        View scrollView = findViewById(R.id.custom_pet_scroll);
        if (state.cardMode) {
            applyStagePhotoBackdrop();
            if (scrollView != null) {
                scrollView.setVisibility(View.VISIBLE);
            }
        } else if (scrollView != null) {
            scrollView.setVisibility(View.GONE);
        }
        applyQuickCardMode(state.cardMode);
        applyStageShapeFromState(state);
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception propagates
        // unchanged. The RuntimeException return type lets callers write "throw rethrow$(e)" so
        // the compiler treats the path as ending; this method never returns normally.
        throw (T) thrown;
    }

}
