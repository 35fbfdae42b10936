package com.example.jishu_yanzheng.ui;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.CreatePetDotStore;
import com.example.jishu_yanzheng.data.GenerationDeliveryStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import host.BaseActivity;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

public class CustomPetActivity extends BaseActivity {

    /**
     * These static fields outlive any one activity instance, so a recreated screen can read the
     * state of a run started by an earlier one. Volatile makes each field visible across threads,
     * but a group of them is not updated atomically.
     */
    private static volatile boolean sharedGenerationCancelled;
    private static volatile boolean sharedGenerationFailed;
    private static volatile int sharedGenerationProgress;
    private static volatile boolean sharedGenerationRunning;
    private static volatile long sharedGenerationStartedAtMs;
    private static final ExecutorService GENERATION_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * This is the same single-thread executor as generation, so a preview request waits behind any
     * generation or upgrade task already queued, and all of them run one at a time in submission
     * order.
     */
    private static final ExecutorService PREVIEW_EXECUTOR = GENERATION_EXECUTOR;
    private static volatile String sharedGenerationStatus = "";
    private static volatile String sharedGeneratedPackagePath = "";
    private static volatile String sharedGeneratedPreviewPath = "";
    private static volatile String sharedGenerationJobId = "";
    private static volatile String sharedGenerationAttemptId = "";
    private static volatile String sharedGenerationPreviewId = "";
    private static volatile String sharedDeliveredPreviewId = "";
    private MaterialButton btnAddToConsole;
    private MaterialButton btnStageRegenerate;
    private MaterialButton btnStageUse;
    private MaterialCardView cardPreview;
    private volatile Call currentGenerationCall;
    private View emptyUploadState;
    private EditText etPetNameInline;
    private File generatedPackageDir;
    private File generatedPreviewFile;
    private volatile boolean generationCancelled;
    private View generationStagePanel;
    private int generationTickerFrame;
    private long generationUiStartedAtMs;
    private boolean isGenerating;
    private ImageView ivPreview;
    private ImageView ivStageShape;
    private LinearLayout llStageBottomBar;
    private ProgressBar progressActionGenerateStep;
    private ProgressBar progressImageProcessStep;
    private ProgressBar progressUploadStep;
    private boolean quickEntryDismissed;
    private boolean quickInlineMode;
    private int quickMaxStep;
    private boolean quickOneTapFlow;
    private View rowStageStep3;
    private ScrollView stageGridScroll;
    private boolean stagePhotoCardMode;
    private ProgressBar stageProgressBar;
    private View staticEscapePanel;
    private TextView tvActionGenerateDetail;
    private TextView tvActionGenerateStep;
    private TextView tvAigcPreviewBadge;
    private TextView tvImageProcessStep;
    private TextView tvStageDetail2;
    private TextView tvStageIcon2;
    private TextView tvStageIcon3;
    private TextView tvStageIcon4;
    private TextView tvStageIcon5;
    private TextView tvStageIcon6;
    private TextView tvStageIcon7;
    private TextView tvStageIcon8;
    private TextView tvStageLabel2;
    private TextView tvStageLabel3;
    private TextView tvStageLabel4;
    private TextView tvStageLabel5;
    private TextView tvStageLabel6;
    private TextView tvStageLabel7;
    private TextView tvStageLabel8;
    private TextView tvUploadStep;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * There are three photo slots. An empty slot stays null, and callers look for the first
     * non-null one.
     */
    private final Uri[] selectedUris = new Uri[3];
    private boolean stageRetryMode;
    private int actionDurationSeconds;
    private boolean makeCover;
    private final LinkedHashSet<String> selectedExpressions;
    private String customStyleId;
    private boolean expressionsUsedDefault;
    private final List<ShapeCandidate> shapeCandidates;
    private int activeSlot;
    private volatile String currentGenerationJobId;
    private volatile String currentGenerationAttemptId;
    private String shapePreviewId;
    private String generationPhase;
    private String generationStatusBase;
    private final Runnable generationStatusTicker;
    private int pendingCandidateSlots;

    /**
     * Shows the state where candidates are finished. Quick flows skip the pick step entirely, so
     * they hide the grid and bottom bar and keep the step indicator moving instead.
     */
    private void stageShowCandidatesDone() {
        if (!quickStepsOwner()) applyQuickCardMode(false);
        boolean quickFlow = quickOneTapFlow || quickInlineMode;
        // No candidate slots are still being filled once this state is shown.
        pendingCandidateSlots = 0;
        setStageTitle(quickFlow ? "\u6b63\u5728\u4e3a\u5b83\u5236\u4f5c\u684c\u5ba0" : shapeCandidates.size() + " \u5f20\u5df2\u597d\uff0c\u8bf7\u9009\u4e00\u5f20", !quickFlow);
        if (!quickFlow) {
            // Haptic feedback is best effort. A failure there must not stop the rest of the stage
            // update.
            try {
                if (generationStagePanel != null) generationStagePanel.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            } catch (Exception ignored) {
            }
        }
        if (!quickStepsOwner()) showStation(2);
        setStageStepState(tvStageIcon2, tvStageLabel2, 0);
        setStageStepState(tvStageIcon3, tvStageLabel3, 0);
        if (tvStageDetail2 != null) tvStageDetail2.setText(quickFlow ? "\u5f62\u8c61\u5df2\u751f\u6210\uff0c\u6b63\u5728\u7ee7\u7eed\u751f\u6210\u52a8\u4f5c" : "\u70b9\u4e00\u4e0b\u9009\u4e2d\uff0c\u518d\u6309\u300c\u7528\u8fd9\u5f20\uff0c\u7ee7\u7eed\u300d");
        if (quickStepsOwner()) enterQuickStep(5);
        else showQuickStep(4);
        if (quickFlow) {
            if (llStageBottomBar != null) llStageBottomBar.setVisibility(View.GONE);
            if (stageGridScroll != null) stageGridScroll.setVisibility(View.GONE);
        }
        if (stageProgressBar != null) stageProgressBar.setVisibility(View.GONE);
    }

    /**
     * Shows candidate generation in progress. The one-tap flow hides the grid, progress bar and
     * shape image, so only the title and steps are shown.
     */
    private void stageShowCandidatesRunning() {
        if (quickOneTapFlow) setStageTitle("\u6b63\u5728\u4e3a\u5b83\u5236\u4f5c\u684c\u5ba0", false);
        else setStageTitle("\u6b63\u5728\u751f\u6210 4 \u5f20\u5f62\u8c61", false);
        if (!quickStepsOwner()) showStation(2);
        setStageStepState(tvStageIcon2, tvStageLabel2, 0);
        if (rowStageStep3 != null) rowStageStep3.setVisibility(View.VISIBLE);
        if (llStageBottomBar != null) llStageBottomBar.setVisibility(quickOneTapFlow ? View.GONE : View.VISIBLE);
        setStageStepState(tvStageIcon3, tvStageLabel3, 0);
        setStageStepState(tvStageIcon4, tvStageLabel4, 1);
        if (tvStageDetail2 != null) tvStageDetail2.setText(quickOneTapFlow ? "\u6b63\u5728\u751f\u6210" : candidateProgressText(0));
        if (quickOneTapFlow) {
            if (stageGridScroll != null) stageGridScroll.setVisibility(View.GONE);
            if (stageProgressBar != null) stageProgressBar.setVisibility(View.GONE);
            if (ivStageShape != null) ivStageShape.setVisibility(View.GONE);
        }
        showStagePhotoThumb();
        // Quick flows show steps 5-8 as pending placeholders.
        boolean inlineLegacyFlow = quickOneTapFlow || quickInlineMode || quickEntryDismissed;
        int stepVisibility = inlineLegacyFlow ? View.VISIBLE : View.GONE;
        TextView[] stepIcons = new TextView[]{tvStageIcon5, tvStageIcon6, tvStageIcon7, tvStageIcon8};
        TextView[] stepLabels = new TextView[]{tvStageLabel5, tvStageLabel6, tvStageLabel7, tvStageLabel8};
        for (int i = 0; i < stepIcons.length; i++) {
            if (stepIcons[i] != null) stepIcons[i].setVisibility(stepVisibility);
            if (stepLabels[i] != null) stepLabels[i].setVisibility(stepVisibility);
            if (inlineLegacyFlow && stepIcons[i] != null) {
                stepIcons[i].setText("\u25cb");
                stepIcons[i].setTextColor(Color.parseColor("#B9C2C9"));
                if (stepLabels[i] != null) stepLabels[i].setTextColor(Color.parseColor("#97A3AC"));
            }
        }
        if (inlineLegacyFlow) {
            // Cleared before entering step 4, so a value left from an earlier run is not carried
            // into this one.
            quickMaxStep = 0;
            if (quickStepsOwner()) enterQuickStep(4);
            else {
                clearQuickStageAnchor();
                showQuickStep(4);
            }
        }
        if (stagePhotoCardMode) applyQuickCardMode(true);
        // Nothing can be used until a candidate is picked, so the use button starts disabled with
        // a prompt.
        if (btnStageUse != null) {
            btnStageUse.setText("\u8bf7\u5148\u9009\u4e00\u5f20");
            setStageButtonEnabled(btnStageUse, false);
        }
        setStageButtonEnabled(btnStageRegenerate, false);
        if (stageProgressBar != null) {
            stageProgressBar.setVisibility(quickOneTapFlow ? View.GONE : View.VISIBLE);
        }
        animateStageProgress(6.0f);
    }

    /**
     * The use button is reused as the retry button here. stageRetryMode records that switch for
     * later handling.
     */
    private void stageShowRetry() {
        stageRetryMode = true;
        setStageActionMode(false);
        setStageTitle("\u8fd9\u6b21\u6ca1\u505a\u51fa\u6765\uff0c\u53ef\u4ee5\u91cd\u8bd5", false);
        setStageStepState(tvStageIcon4, tvStageLabel4, 3);
        setStageGridDim(false);
        if (stageProgressBar != null) stageProgressBar.setVisibility(View.GONE);
        if (btnStageUse != null) {
            btnStageUse.setText("\u91cd\u8bd5");
            setStageButtonEnabled(btnStageUse, true);
        }
        // Regenerating only makes sense when earlier candidates exist.
        setStageButtonEnabled(btnStageRegenerate, !shapeCandidates.isEmpty());
    }

    /**
     * Returns without doing anything if the directory is missing or the job id is blank.
     */
    private void startEmotionBackgroundUpgrade(File markerDir, String jobId, String userId) {
        if (markerDir == null || !markerDir.exists() || jobId == null || jobId.trim().isEmpty()) return;
        // The upgrade details are written to preferences before the work is queued. apply() writes
        // them asynchronously. The job id is trimmed for storage but passed untrimmed to
        // prepareWorkDir, and a null user id is stored as an empty string.
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit()
                .putString("emotion_upgrade_job_id", jobId.trim())
                .putString("emotion_upgrade_package_dir", markerDir.getAbsolutePath())
                .putString("emotion_upgrade_user_id", userId == null ? "" : userId.trim())
                .apply();
        // Runs on the shared single-thread executor, after any generation already queued.
        GENERATION_EXECUTOR.execute(() -> new FrameExtractor(this).prepareWorkDir(markerDir, jobId, userId));
    }

    private void startFastPreviewRequest(Uri sourceUri, long tokenAtStart) {
        PREVIEW_EXECUTOR.execute(() -> runFastPreviewRequest(sourceUri, tokenAtStart));
    }

    private void startFullGenerationFromConfirmedPreview() {
        if (isMockFlowEnabled()) {
            Log.i("AMiStage", "mock flow: skip real action generation");
            if (tvStageDetail2 != null) tvStageDetail2.setText("\u5f62\u8c61\u5df2\u751f\u6210");
            // In mock flow the screen leaves after 5 s. The destroyed check stops it from
            // navigating from an activity that has already gone.
            mainHandler.postDelayed(() -> {
                if (isDestroyed()) return;
                exitToMineAfterDelivery();
            }, 5000L);
            return;
        }
        String previewId = shapePreviewId == null ? "" : shapePreviewId.trim();
        // Duplicate guard. If the same preview already has a job that is running or delivered, the
        // screen mirrors that job instead of starting a second one. An empty preview id skips this
        // guard and the next one.
        if (!previewId.isEmpty() && previewId.equals(sharedGenerationPreviewId)) {
            boolean running = sharedGenerationRunning && sharedGenerationJobId != null && !sharedGenerationJobId.trim().isEmpty();
            boolean delivered = sharedGenerationJobId != null && !sharedGenerationJobId.trim().isEmpty()
                    && GenerationDeliveryStore.isDelivered(this, deliveryKey(sharedGenerationJobId));
            if (running || delivered) {
                Log.i("AMiStage", "skip duplicate from-preview start. job=" + sharedGenerationJobId + " inFlight=" + running + " delivered=" + delivered);
                applySharedGenerationState();
                return;
            }
        }
        // A preview that was already delivered is never generated again. The screen goes straight
        // to the exit path.
        if (!previewId.isEmpty() && previewId.equals(sharedDeliveredPreviewId)) {
            Log.i("AMiStage", "skip from-preview start: preview already delivered");
            exitToMineAfterDelivery();
            return;
        }
        // Without a usable approved preview there is nothing to generate from. The stage panel
        // shows retry if it is visible, otherwise a toast is shown and the buttons are restored.
        if (!ensureApprovedShapePreviewReady()) {
            if (generationStagePanel != null && generationStagePanel.getVisibility() == View.VISIBLE) stageShowRetry();
            else {
                Toast.makeText(this, "\u5f62\u8c61\u9884\u89c8\u5df2\u5931\u6548\uff0c\u8bf7\u70b9\u300c\u91cd\u65b0\u751f\u6210\u300d", Toast.LENGTH_SHORT).show();
                setButtonsForGenerating(false);
            }
            return;
        }
        // Shared state is reset before the request is queued, so a screen reading it never sees
        // the previous run's result paths or failure flag.
        enterGenerationStage();
        stageShowActionRunning();
        isGenerating = true;
        generationPhase = "full_running";
        generationCancelled = false;
        sharedGenerationRunning = true;
        sharedGenerationCancelled = false;
        sharedGenerationFailed = false;
        sharedGenerationStartedAtMs = System.currentTimeMillis();
        sharedGenerationProgress = 0;
        sharedGenerationStatus = "\u6b63\u5728\u4e3a\u5b83\u5236\u4f5c\u52a8\u4f5c";
        sharedGeneratedPackagePath = "";
        sharedGeneratedPreviewPath = "";
        // Every start gets a fresh attempt id. The job id stays empty here and is filled in
        // elsewhere.
        String attemptId = AssetIds.newRequestId("PET");
        currentGenerationAttemptId = attemptId;
        sharedGenerationAttemptId = attemptId;
        sharedGenerationJobId = "";
        currentGenerationJobId = "";
        // Recording the preview id here is what lets the duplicate guard above catch a second
        // start for the same preview.
        sharedGenerationPreviewId = shapePreviewId == null ? "" : shapePreviewId.trim();
        currentGenerationCall = null;

        sharedGenerationStatus = "\u6b63\u5728\u4e3a\u5b83\u5236\u4f5c\u52a8\u4f5c";

        clearPendingGeneratedPet();

        generatedPackageDir = null;
        generatedPreviewFile = null;

        // Persisted before the request is queued, so the saved state already reflects this run.
        persistTwoStageGenerationState();

        startGenerationStatusTicker("\u6b63\u5728\u4e3a\u5b83\u5236\u4f5c\u52a8\u4f5c");
        publishCreatePetRunning();

        setButtonsForGenerating(true);
        showShapePreview();

        emptyUploadState.setVisibility(View.GONE);
        hidePetNameInput();

        btnAddToConsole.setVisibility(View.GONE);
        hideGeneratedShareButton();

        if (staticEscapePanel != null) staticEscapePanel.setVisibility(View.GONE);
        showLegacyProgressPanel();
        // Starts at 55 because the upload and shape steps are already marked done just below.
        setProgress(55, "\u6b63\u5728\u4e3a\u5b83\u5236\u4f5c\u52a8\u4f5c");

        setGenerationRunningAffordances(true);
        setStepState(tvUploadStep, progressUploadStep, "\u5f62\u8c61\u5df2\u786e\u8ba4", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, "\u900f\u660e\u5f62\u8c61\u5df2\u751f\u6210", "done");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "\u6b63\u5728\u751f\u6210\u52a8\u4f5c", "loading");
        tvActionGenerateDetail.setText("\u5c06\u4f7f\u7528\u5f53\u524d\u786e\u8ba4\u7684\u5f62\u8c61\u5236\u4f5c\u684c\u5ba0");


        trackCustomPetEvent("custom_pet_full_generation_start", "start full pet from preview", "start", null);
        enqueueFullGenerationRequest();
    }

    private void startGenerationStatusTicker(String baseText) {
        generationUiStartedAtMs = System.currentTimeMillis();
        generationTickerFrame = 0;
        generationStatusBase = baseText == null ? "" : baseText;
        // Removing any pending callback first keeps a single ticker loop running when this is
        // called again.
        mainHandler.removeCallbacks(generationStatusTicker);
        mainHandler.post(generationStatusTicker);
    }

    /**
     * One-tap entry. It needs at least one selected photo, and a negative slot means none was
     * found.
     */
    private void startQuickOneTapGeneration() {
        int slot = firstFilledSlot();
        if (slot < 0 || selectedUris[slot] == null) {
            Toast.makeText(this, "\u8bf7\u5148\u9009\u62e9\u4e00\u5f20\u56fe\u7247", Toast.LENGTH_SHORT).show();
            return;
        }
        quickEntryDismissed = true;
        quickOneTapFlow = true;
        trackCreatePath("one_tap");
        // This flag is written to preferences so the one-tap run is recorded outside this activity
        // instance.
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit().putBoolean("quick_one_tap_running", true).apply();
        applyQuickEntry(false);
        // The one-tap flow uses fixed choices: the chibi style, a 3-second action, a cover, and an
        // empty name.
        setCustomStyle("chibi");
        setActionDuration(3);
        setMakeCover(true);
        if (etPetNameInline != null) etPetNameInline.setText("");
        trackCustomPetEvent("custom_quick_one_tap", "quick one-tap generate", "start", null);
        startQuickOneTapLegacyGeneration();
    }

    private void startQuickOneTapLegacyGeneration() {
        stageRetryMode = false;
        int slot = firstFilledSlot();
        if (slot < 0 || selectedUris[slot] == null) {
            Toast.makeText(this, "\u8bf7\u5148\u9009\u62e9\u4e00\u5f20\u56fe\u7247", Toast.LENGTH_SHORT).show();
            return;
        }
        // Expressions fall back to the defaults because the one-tap flow never shows the
        // expression picker.
        selectDefaultExpressions();
        final Uri sourceUri = selectedUris[slot];
        activeSlot = slot;
        isGenerating = true;
        generationCancelled = false;
        sharedGenerationRunning = true;
        sharedGenerationCancelled = false;
        sharedGenerationFailed = false;
        sharedGenerationStartedAtMs = System.currentTimeMillis();
        sharedGenerationProgress = 0;
        sharedGenerationStatus = "\u6b63\u5728\u51c6\u5907\u56fe\u7247";
        sharedGeneratedPackagePath = "";
        sharedGeneratedPreviewPath = "";
        String attemptId = AssetIds.newRequestId("PET");
        currentGenerationAttemptId = attemptId;
        sharedGenerationAttemptId = attemptId;
        sharedGenerationJobId = "";
        currentGenerationJobId = "";
        currentGenerationCall = null;
        generationPhase = "full_running";
        // This path records single-stage state, unlike the from-preview path, which records
        // two-stage state.
        persistSingleStageGenerationState();
        publishCreatePetRunning();
        // Marks the create task as unfinished until generation reports an outcome.
        CreatePetDotStore.setCreateTaskUnfinished(this, true);

        // 3) 接力提交前清理上次结果
        clearPendingGeneratedPet();

        generatedPackageDir = null;
        generatedPreviewFile = null;

        // 4) UI 切换到生成态
        setButtonsForGenerating(true);

        // 快速入口：先隐藏宠物名字输入
        hidePetNameInput();

        if (cardPreview != null) cardPreview.setVisibility(View.GONE);
        if (ivPreview != null) {
            ivPreview.setImageDrawable(null);
            ivPreview.setVisibility(View.GONE);
        }
        if (tvAigcPreviewBadge != null) tvAigcPreviewBadge.setVisibility(View.GONE);
        if (emptyUploadState != null) emptyUploadState.setVisibility(View.GONE);

        // 创建期间不展示“添加到页面”和分享按钮
        btnAddToConsole.setVisibility(View.GONE);
        hideGeneratedShareButton();

        if (staticEscapePanel != null) staticEscapePanel.setVisibility(View.GONE);
        showLegacyProgressPanel();
        setGenerationRunningAffordances(true);
        enterGenerationStage();
        stageShowCandidatesRunning();

        trackCreatePath("custom");
        HashMap<String, Object> params = new HashMap<>();
        params.put("path", createPathForTracking());
        params.put("style_id", customStyleId);
        params.put("action_duration_seconds", actionDurationSeconds);
        params.put("make_cover", makeCover);
        params.put("expressions", TextUtils.join(",", selectedExpressions));
        params.put("expression_count", selectedExpressions.size());
        params.put("expressions_default", expressionsUsedDefault);
        // Counts the non-null slots, so the value is between 0 and 3.
        int photoCount = 0;
        for (Uri each : selectedUris) {
            if (each != null) photoCount++;
        }
        params.put("photo_count", photoCount);
        trackCustomPetEvent("pet_create_submit", "\u751f\u6210\u63d0\u4ea4", "start", params);
        trackCustomPetEvent("custom_pet_image_process_start", "start image processing", "start", null);

        // Runs on the shared single-thread executor, so it starts only after earlier queued tasks
        // finish.
        GENERATION_EXECUTOR.execute(() -> processCustomPetGeneration(sourceUri));
    }
}
