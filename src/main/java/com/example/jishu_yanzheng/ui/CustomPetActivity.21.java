package com.example.jishu_yanzheng.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.example.jishu_yanzheng.data.CreatePetDotStore;
import com.example.jishu_yanzheng.data.GenCardStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import host.BaseActivity;
import java.io.File;
import java.io.IOException;

public class CustomPetActivity extends BaseActivity {

    /**
     * Static so the generation state outlives a single activity instance and a new instance can
     * take over; volatile so writes are visible to other threads without locking.
     */
    private static volatile boolean sharedGenerationCancelled;
    private static volatile boolean sharedGenerationFailed;
    private static volatile boolean sharedGenerationRunning;
    private static volatile long sharedGenerationStartedAtMs;
    private static volatile String sharedGenerationStatus = "";
    private static volatile String sharedGenerationJobId = "";
    private static volatile String sharedGenerationAttemptId = "";
    private static volatile String sharedDeliveredPreviewId = "";

    private MaterialButton btnAddToConsole;
    private MaterialCardView cardPreview;
    private View emptyUploadState;
    private File generatedPackageDir;
    private File generatedPreviewFile;
    private volatile boolean generationCancelled;
    private boolean isGenerating;
    private ImageView ivPreview;
    private ImageView ivStageShape;
    private ProgressBar progressActionGenerateStep;
    private ProgressBar progressImageProcessStep;
    private ProgressBar progressUploadStep;
    private File shapePreviewFile;
    private View staticEscapePanel;
    private TextView tvActionGenerateStep;
    private TextView tvAigcPreviewBadge;
    private TextView tvImageProcessStep;
    private TextView tvStageIcon5;
    private TextView tvStageIcon6;
    private TextView tvStageIcon7;
    private TextView tvStageIcon8;
    private TextView tvStageLabel5;
    private TextView tvStageLabel6;
    private TextView tvStageLabel7;
    private TextView tvStageLabel8;
    private TextView tvUploadStep;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Uri[] selectedUris = new Uri[3];
    private final Bitmap[] selectedBitmaps = new Bitmap[3];
    private final int[][] selectedSizes;
    private volatile String currentGenerationJobId;
    private volatile String currentGenerationAttemptId;
    private String shapePreviewId;
    private String generationPhase;

    private EditText etPetName;

    private LinearLayout llStageBottomBar;

    private ScrollView stageGridScroll;

    private ProgressBar stageProgressBar;

    private TextView tvStageDetail2;

    private MaterialButton btnGenerate;
    private MaterialButton btnShareGeneratedPet;
    private boolean quickOneTapFlow;
    private boolean quickInlineMode;
    private boolean quickEntryDismissed;
    private int quickActiveStep;
    private int quickMaxStep;
    private long quickStageStartedAtMs;

    private void resetStaticToInput() {
        isGenerating = false;
        generationCancelled = false;
        generationPhase = "input";
        clearSingleStageGenerationState();
        clearPendingGeneratedPet();
        clearSharedGeneratedPet();
        generatedPackageDir = null;
        generatedPreviewFile = null;
        currentGenerationJobId = "";
        // Both the instance and the shared job id are cleared, so a later takeover finds no job to
        // poll.
        sharedGenerationJobId = "";
        stopGenerationStatusTicker();
        if (cardPreview != null) cardPreview.setVisibility(View.GONE);
        ivPreview.setImageDrawable(null);
        ivPreview.setVisibility(View.GONE);
        if (tvAigcPreviewBadge != null) tvAigcPreviewBadge.setVisibility(View.GONE);
        emptyUploadState.setVisibility(View.GONE);
        hidePetNameInput();
        hideGeneratedShareButton();
        if (staticEscapePanel != null) staticEscapePanel.setVisibility(View.GONE);
        resetProgress();
        setButtonsForGenerating(false);
        // Generate is enabled only while at least one slot holds a photo.
        btnGenerate.setEnabled(firstFilledSlot() >= 0);
        updateGenerateButtonLabel();
        refreshSlots();
    }

    /**
     * Maps the local state to the outcome of a taken-over generation.
     * Uses local evidence only; never reports success without a delivered preview.
     */
    private String resolveTakeoverResult() {
        // Local evidence is checked first: a package dir plus an existing preview file counts as
        // delivered even while a running flag is still set.
        if (generatedPackageDir != null && generatedPreviewFile != null && generatedPreviewFile.exists()) {
            return "delivered";
        }
        if (isGenerating || sharedGenerationRunning) {
            return "still_running";
        }
        return "lost";
    }

    private void restoreDraftImages() {
        for (int i = 0; i < selectedBitmaps.length; i++) {
            File file = draftFileForSlot(i);
            // Slots with no draft file, or one that fails to decode, keep their current content.
            if (!file.exists()) continue;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) continue;
            // The old slot bitmap is cleared before the decoded one replaces it.
            clearSlotBitmap(i);
            selectedBitmaps[i] = bitmap;
            selectedUris[i] = Uri.fromFile(file);
            selectedSizes[i][0] = bitmap.getWidth();
            selectedSizes[i][1] = bitmap.getHeight();
        }
        btnGenerate.setEnabled(firstFilledSlot() >= 0);
    }

    /**
     * Thresholds: 50 and above is action generation, 35 to 49 is image processing, below 35 is
     * upload. For example, 40 shows upload done and processing loading.
     */
    private void restoreGenerationStepUi(int phase) {
        if (phase >= 50) {
            setStepState(tvUploadStep, progressUploadStep, "上传成功", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "图片处理完成", "done");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "正在生成动作", "loading");
        } else if (phase >= 35) {
            setStepState(tvUploadStep, progressUploadStep, "图片已上传", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "AI 生成中", "loading");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
        } else {
            setStepState(tvUploadStep, progressUploadStep, "正在上传图片", "loading");
            setStepState(tvImageProcessStep, progressImageProcessStep, "", "pending");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
        }
    }

    private void restorePendingGeneratedPet() {
        SharedPreferences prefs = getSharedPreferences("custom_pet_creator", MODE_PRIVATE);
        String path = prefs.getString("pending_package_dir", "");
        String previewPath = prefs.getString("pending_preview_file", "");
        // A blank or missing value under either key means nothing is pending.
        if (path == null || path.trim().isEmpty() || previewPath == null || previewPath.trim().isEmpty()) return;
        File restoredDir = new File(path);
        File restoredPreview = new File(previewPath);
        // Entries whose files are gone are cleared so they are not tried again.
        if (!restoredDir.exists() || !restoredPreview.exists()) {
            clearPendingGeneratedPet();
            return;
        }
        generatedPackageDir = restoredDir;
        generatedPreviewFile = restoredPreview;
        resetProgress();
        // The preview image is shown only outside one-tap card mode.
        if (!isOneTapCardMode()) {
            if (cardPreview != null) cardPreview.setVisibility(View.VISIBLE);
            ivPreview.setImageURI(Uri.fromFile(generatedPreviewFile));
            ivPreview.setVisibility(View.VISIBLE);
        }
        emptyUploadState.setVisibility(View.GONE);
        if (etPetName != null) {
            String restoredName = prefs.getString("pending_pet_name", "我的桌宠");
            // A name the user already typed is kept; the saved name fills only an empty field.
            if (etPetName.getText().toString().trim().isEmpty()) {
                etPetName.setText(restoredName);
            }
        }
        showPetNameInput();
        setButtonsForGenerating(false);
        btnAddToConsole.setEnabled(true);
        btnAddToConsole.setText("添加到控制台");
        if (btnShareGeneratedPet != null) btnShareGeneratedPet.setEnabled(true);
    }

    private void restoreQuickCardPhotoBackground() {
        renderGenerationCard(null);
    }

    private void restoreQuickOneTapCardIfNeeded(String phase, long shapePreviewStartedAt) {
        boolean quickPersisted = isQuickOneTapPersisted();
        android.util.Log.i("AMiStage", "restore quick one-tap? persisted=" + quickPersisted
                + " ssPhase=" + phase + " memPhase=" + generationPhase
                + " gen=" + isGenerating + " sharedRun=" + sharedGenerationRunning);
        // Restore needs either the one-tap flag or an unfinished create task; without the flag the
        // anchor check below must also pass.
        if (!quickPersisted && !isCreateTaskUnfinishedPhase()) return;
        if (!quickPersisted) {
            // Without the one-tap flag, only a persisted quick stage anchor counts as a running task.
            long rawStartedAt = 0L;
            try {
                rawStartedAt = getSharedPreferences("custom_pet_creator", MODE_PRIVATE)
                        .getLong("quick_stage_started_at_ms", 0L);
            } catch (Exception ignored) {}
            if (rawStartedAt <= 0L) {
                return; // nothing persisted (or the read failed) - leave the drawer idle
            }
        }
        long shapeAt = 0L;
        int savedStep = 0;
        try {
            SharedPreferences prefs = getSharedPreferences("custom_pet_creator", MODE_PRIVATE);
            shapeAt = prefs.getLong("quick_stage_started_at_ms", 0L);
            savedStep = prefs.getInt("quick_stage_step", 0);
        } catch (Exception ignored) {}
        // Even with the persisted flag, nothing is restored unless a run is live in memory or the
        // create task is marked unfinished.
        if (!isGenerating && !sharedGenerationRunning && !isCreateTaskUnfinishedPhase()) return;
        // An empty phase argument falls back to the in-memory phase.
        String effectivePhase = (phase == null || phase.trim().isEmpty()) ? generationPhase : phase;
        int targetStep;
        // Phase to step: full_running gives 6 once the action stage was seen, 4 while the shape is
        // not ready, else 5. preview_ready and preview_confirming give 5, preview_running gives 4,
        // and any other phase returns before the card is touched.
        if ("full_running".equals(effectivePhase)) {
            if (quickActionStageSeen()) {
                targetStep = 6;
            } else if (!quickShapeReady()) {
                targetStep = 4;
            } else {
                targetStep = 5;
            }
        } else if ("preview_ready".equals(effectivePhase)
                || "preview_confirming".equals(effectivePhase)) {
            targetStep = 5;
        } else if ("preview_running".equals(effectivePhase)) {
            targetStep = 4;
        } else {
            return;
        }
        // A step already reached in memory wins, so once at 6 the card never drops back to 4 or 5
        // because of a stale phase.
        if (quickActiveStep >= 6) targetStep = 6;

        quickEntryDismissed = true;
        // One-tap flow and inline mode are mutually exclusive and split at step 6.
        quickOneTapFlow = (targetStep < 6);
        quickInlineMode = (targetStep >= 6);
        setStageTitle("正在为它制作桌宠", false);
        applyQuickEntry(false);
        restoreQuickCardPhotoBackground();
        isGenerating = true;
        setButtonsForGenerating(true);
        enterGenerationStage();
        setStageActionMode(false);
        applyQuickCardMode(true);
        if (llStageBottomBar != null) llStageBottomBar.setVisibility(View.GONE);
        if (stageGridScroll != null) stageGridScroll.setVisibility(View.GONE);
        if (stageProgressBar != null) stageProgressBar.setVisibility(View.GONE);
        if (ivStageShape != null) ivStageShape.setVisibility(View.GONE);
        TextView[] icons = {tvStageIcon5, tvStageIcon6, tvStageIcon7, tvStageIcon8};
        TextView[] labels = {tvStageLabel5, tvStageLabel6, tvStageLabel7, tvStageLabel8};
        for (int i = 0; i < 4; i++) {
            if (icons[i] != null) {
                icons[i].setVisibility(View.VISIBLE);
                icons[i].setText("○");
                icons[i].setTextColor(Color.parseColor("#B9C2C9"));
            }
            if (labels[i] != null) {
                labels[i].setVisibility(View.VISIBLE);
                labels[i].setTextColor(Color.parseColor("#97A3AC"));
            }
        }
        if (tvStageDetail2 != null) tvStageDetail2.setText(targetStep >= 6 ? "形象已生成" : "正在生成");
        showStagePhotoThumb();
        applyStageShapeFromState(buildGenCardState());

        quickMaxStep = 0;
        enterQuickStep(targetStep);
        // Prefer the persisted anchor when it belongs to the same step; otherwise fall back
        // to the shape preview start, the caller's anchor, then the shared generation start.
        if (shapeAt > 0L && savedStep == targetStep) {
            quickStageStartedAtMs = shapeAt;
        } else {
            long previewAnchor = targetStep >= 6 ? quickShapePreviewStartedAt() : 0L;
            if (previewAnchor > 0L) {
                quickStageStartedAtMs = previewAnchor;
            } else if (shapePreviewStartedAt > 0L) {
                quickStageStartedAtMs = shapePreviewStartedAt;
            } else if (sharedGenerationStartedAtMs > 0L) {
                quickStageStartedAtMs = sharedGenerationStartedAtMs;
            }
        }
        // If no candidate is positive the field keeps its earlier value; only a value of zero or
        // less is replaced by now, and the timer then starts from this restore.
        if (quickStageStartedAtMs <= 0L) {
            quickStageStartedAtMs = System.currentTimeMillis();
        }
        persistQuickStageStartedAt();
        long elapsedFromAnchor = System.currentTimeMillis() - quickStageStartedAtMs;
        android.util.Log.i("AMiStage", "quick stage anchor step=" + targetStep
                + " persistedStep=" + savedStep
                + " anchorMs=" + quickStageStartedAtMs
                + " elapsed=" + Math.max(0, elapsedFromAnchor / 1000) + "s");

        refreshQuickActiveLabel();
        android.util.Log.i("AMiStage", "restore quick one-tap card step=" + targetStep);

        // Action stage restored without a live job: follow up on an undelivered shape preview.
        if (targetStep >= 6 && !sharedGenerationRunning
                && (sharedGenerationJobId == null || sharedGenerationJobId.trim().isEmpty())) {
            String alreadyPreviewId = shapePreviewId == null ? "" : shapePreviewId.trim();
            if (!alreadyPreviewId.isEmpty() && !alreadyPreviewId.equals(sharedDeliveredPreviewId)) {
                mainHandler.postDelayed(this::recoverShapePreviewEvidence, 400);
            }
        }
    }

    private void restoreSingleStageGenerationState() {
        // Delivered tasks are retired before the saved phase and ids are read.
        GenCardStore.retireDeliveredTask(this);
        SharedPreferences prefs = getSharedPreferences("custom_pet_creator", MODE_PRIVATE);
        generationPhase = prefs.getString("generation_phase", "input");
        currentGenerationJobId = prefs.getString("active_job_id", "");
        currentGenerationAttemptId = prefs.getString("active_attempt_id", "");
        long startedAt = prefs.getLong("generation_started_at_ms", 0L);

        // A failed phase that still has a job id is kept as a delivery failure instead of being
        // resumed. full_failed without a job id falls through and returns below because it is not
        // full_running.
        if ("full_failed".equals(generationPhase)
                && currentGenerationJobId != null
                && !currentGenerationJobId.trim().isEmpty()) {
            retainGenerationDeliveryFailure(null, new IOException("generation_delivery_failed"));
            return;
        }

        // Only full_running resumes, and not while a run is already marked in this process, so a
        // second generation is never started over a live one.
        if (!"full_running".equals(generationPhase)
                || sharedGenerationRunning) {
            return;
        }

        int pickedSlot = firstFilledSlot();
        // A full resume needs a filled slot with a Uri and a non-blank attempt id; generation then
        // restarts from that photo.
        if (pickedSlot >= 0 && selectedUris[pickedSlot] != null
                && currentGenerationAttemptId != null
                && !currentGenerationAttemptId.trim().isEmpty()) {
            isGenerating = true;
            generationCancelled = false;
            sharedGenerationRunning = true;
            sharedGenerationCancelled = false;
            sharedGenerationFailed = false;
            sharedGenerationAttemptId = currentGenerationAttemptId;
            // A missing job id is stored as an empty string, never null.
            sharedGenerationJobId = currentGenerationJobId == null ? "" : currentGenerationJobId;
            // Without a saved start time the elapsed time restarts from now.
            sharedGenerationStartedAtMs = startedAt > 0 ? startedAt : System.currentTimeMillis();
            sharedGenerationStatus = "正在恢复生成进度";
            setButtonsForGenerating(true);
            showLegacyProgressPanel();
            setProgress(35, "正在恢复生成进度");
            setGenerationRunningAffordances(true);
            setStepState(tvUploadStep, progressUploadStep, "图片已准备", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "正在继续处理", "loading");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
            runSingleStageGeneration(selectedUris[pickedSlot]);
        } else {
            // No usable photo: resume by polling the existing job only.
            String jobId = currentGenerationJobId == null ? "" : currentGenerationJobId.trim();
            if (!jobId.isEmpty()) {
                sharedGenerationRunning = true;
                sharedGenerationCancelled = false;
                sharedGenerationFailed = false;
                sharedGenerationJobId = jobId;
                sharedGenerationAttemptId = currentGenerationAttemptId;
                sharedGenerationStartedAtMs = startedAt > 0 ? startedAt : System.currentTimeMillis();
                sharedGenerationStatus = "正在恢复生成进度";
                setButtonsForGenerating(true);
                publishCreatePetRunning();
                keepGenerationUiAlive();
                android.util.Log.i("AMiStage", "takeover(no photo): poll-only resume. job=" + jobId);
                // Poll-only resume passes no photo; the attempt id copied above may be blank.
                runSingleStageGeneration(null);
                return;
            }
            // 无可用图片/attemptId 且无 jobId → 重置到 input 态
            android.util.Log.i("AMiStage", "takeover: no photo AND no job -> honest reset");
            // Neither photo nor job: every stored running and unfinished flag is cleared so the
            // stores no longer mark a task as running.
            GenCardStore.clearGeneration(this);
            GenCardStore.setQuickOneTapRunning(this, false);
            CreatePetDotStore.setCreateTaskUnfinished(this, false);
            CreatePetDotStore.setRunning(this, false);
            generationPhase = "input";
            sharedGenerationRunning = false;
        }
    }

    /**
     * The parameters shadow the fields of the same name, so plain names here read the arguments
     * and only the this. prefix writes the fields.
     */
    private void restoreSingleStageRunningIfNeeded(String cp,
            String currentGenerationAttemptId,
            String currentGenerationJobId,
            long startedAt) {
        if ("full_running".equals(cp) && !sharedGenerationRunning) {
            // 已有形象预览时不恢复运行态
            if (shapePreviewId != null && !shapePreviewId.trim().isEmpty()) return;
            if (shapePreviewFile != null && shapePreviewFile.exists()) return;
            // Without an attempt id there is nothing to resume.
            if (currentGenerationAttemptId == null || currentGenerationAttemptId.trim().isEmpty()) {
                return;
            }
            generationPhase = "full_running";
            isGenerating = true;
            generationCancelled = false;
            sharedGenerationRunning = true;
            sharedGenerationCancelled = false;
            sharedGenerationFailed = false;
            this.currentGenerationAttemptId = currentGenerationAttemptId;
            this.currentGenerationJobId = currentGenerationJobId == null ? "" : currentGenerationJobId;
            sharedGenerationAttemptId = this.currentGenerationAttemptId;
            sharedGenerationJobId = this.currentGenerationJobId;
            sharedGenerationStartedAtMs = startedAt;
            if (sharedGenerationStartedAtMs <= 0L) {
                sharedGenerationStartedAtMs = System.currentTimeMillis();
            }
            sharedGenerationStatus = "正在恢复生成进度";
            enterGenerationStage();
            setStageActionMode(true);
            setStageTitle("正在为它制作桌宠", false);
            setButtonsForGenerating(true);
            android.util.Log.i("AMiStage", "restore single-stage running state job=" + sharedGenerationJobId);
        }
    }

}
