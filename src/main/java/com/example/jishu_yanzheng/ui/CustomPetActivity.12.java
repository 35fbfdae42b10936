package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.example.jishu_yanzheng.data.CreatePetDotStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import host.BaseActivity;
import java.io.File;

import okhttp3.Call;

public class CustomPetActivity extends BaseActivity {
    private ImageView ivPreview;
    private View emptyUploadState;
    private MaterialCardView cardPreview;
    private MaterialButton btnGenerate;
    private MaterialButton btnAddToConsole;
    private MaterialButton btnShareGeneratedPet;
    private ProgressBar progressMain;
    private TextView tvUploadStep;
    private ProgressBar progressUploadStep;
    private TextView tvImageProcessStep;
    private ProgressBar progressImageProcessStep;
    private TextView tvActionGenerateStep;
    private ProgressBar progressActionGenerateStep;
    private TextView tvActionGenerateDetail;
    private android.view.View generationStagePanel;
    private TextView tvStageDetail2;
    private boolean isGenerating = false;
    private File generatedPackageDir;
    private File generatedPreviewFile;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int offlineReaskCount = 0;
    private volatile Call currentGenerationCall;
    private static volatile Call sharedGenerationCall;
    private static volatile int sharedGenerationProgress;
    private static volatile String sharedGenerationStatus = "";
    private static volatile String sharedGenerationJobId = "";
    private static volatile boolean sharedGenerationRunning;
    private static volatile boolean sharedGenerationFailed;
    private static volatile boolean sharedGenerationCancelled;
    private View staticEscapePanel;

    // 当前生成任务的 jobId。
    private volatile String currentGenerationJobId;
    // 当前生成阶段，如 "full_running"、"full_failed"。
    private String generationPhase;

    /**
     * The preview is dropped when there is no bitmap, the run was cancelled or has ended, or a
     * full package already exists. A dropped bitmap is recycled because it is never shown.
     */
    private void onFastPreviewGenerated(Bitmap bitmap, long durationMs) {
        if (bitmap == null || isGenerationCancelled() || !isGenerating || generatedPackageDir != null) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }
        showFormPreview(bitmap);
        emptyUploadState.setVisibility(View.GONE);
        // Progress never moves backwards: a bar at 60 stays at 60, a bar at 30 jumps to 45, and a
        // missing bar uses 45.
        setProgress(Math.max(45, progressMain == null ? 45 : progressMain.getProgress()), "主图已生成，正在继续生成动作");
        setStepState(tvUploadStep, progressUploadStep, "上传成功", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, "主图已生成", "done");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "正在生成动作", "loading");
        // Integer division floors the seconds and the minimum is 1. For example, 800 ms shows 1
        // second and 2500 ms shows 2.
        tvActionGenerateDetail.setText("已用 " + Math.max(1, durationMs / 1000) + " 秒生成预览，完整动作包还在继续处理");
        scrollResultPreviewIntoView();
    }

    /**
     * Three outcomes. A non-retryable failure with a known job goes to delivery-failure retention.
     * A retryable failure with a known job stays running and re-asks later. Anything else ends the
     * run: in "full_running" the shape is kept, otherwise everything is reset.
     */
    private void onGenerationFailed(CutoutResult result, Exception exception) {
        if (result != null) {
            // Stale or repeated deliveries are ignored before any state changes. A null result
            // skips this check.
            if (!acceptsGenerationResult(result) || isDuplicateDelivery(result)) {
                return;
            }
        }
        if (isGenerationCancelled()) {
            return;
        }
        boolean keepJobForSettlement = GenerationFailurePolicy.isRetryable(exception);
        // The instance jobId comes first, then the static shared one, which outlives this
        // instance. A null or blank id counts as missing in both places.
        String resumeJobId = currentGenerationJobId != null && !currentGenerationJobId.trim().isEmpty()
                ? currentGenerationJobId : sharedGenerationJobId;
        // This returns before any failure UI, dot-store update or tracking below.
        if (!keepJobForSettlement && resumeJobId != null && !resumeJobId.trim().isEmpty()) {
            retainGenerationDeliveryFailure(result, exception);
            return;
        }
        if (keepJobForSettlement && resumeJobId != null && !resumeJobId.trim().isEmpty()) {
            // 可重试的网络故障：保留任务并维持运行态，等待网络恢复。
            sharedGenerationRunning = true;
            sharedGenerationCancelled = false;
            sharedGenerationFailed = false;
            sharedGenerationStatus = "网络已断，连上后会自动继续";
            CreatePetDotStore.setRunning(this, true);
            keepGenerationUiAlive();
            if (tvStageDetail2 != null) {
                tvStageDetail2.setText("网络已断，连上后会自动继续");
            }
            // 最多重问 40 次，每 15 秒一次。
            if (offlineReaskCount++ < 40) {
                mainHandler.postDelayed(() -> reaskGenerationStatus(), 15000);
            }
            Log.i("AMiStage", "network trouble: KEEP job for settlement. job=" + resumeJobId + " phase=" + generationPhase);
            return;
        }
        CreatePetDotStore.setRunning(this, false);
        CreatePetDotStore.markFailure(this);
        syncCreatePetDotForVisibleResult();
        
        // 动作包阶段失败：保留已生成的形象，提供重试入口。
        if ("full_running".equals(generationPhase)) {
            isGenerating = false;
            generationPhase = "full_failed";
            sharedGenerationRunning = false;
            sharedGenerationFailed = true;
            sharedGenerationStatus = "动作包生成失败";
            currentGenerationCall = null;
            sharedGenerationCall = null;
            // An empty string, not null; the blank checks above treat both as no job.
            currentGenerationJobId = "";
            stopGenerationStatusTicker();

            persistTwoStageGenerationState();
            // 阶段卡可见时显示重试，否则回到形象预览。
            if (generationStagePanel != null && generationStagePanel.getVisibility() == View.VISIBLE) {
                stageShowRetry();
            } else {
                showShapePreview();
            }
            setButtonsForGenerating(false);
            setProgress(55, "动作包生成失败，可以直接重试");
            setStepState(tvUploadStep, progressUploadStep, "形象已确认", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "透明形象已保留", "done");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "动作包生成失败", "failed");
            tvActionGenerateDetail.setText(userFacingGenerationError(exception == null ? "action_package_failed" : exception.getMessage(), "动作包生成失败，可以使用当前形象重试"));
            // The 350 ms delay runs on the main looper and shows the dialog after the UI updates
            // above.
            mainHandler.postDelayed(() -> showSafeGenerationErrorDialog(exception), 350);
            notifyForegroundGenerationStateChanged();
            return;
        }
        
        // Single-stage reset: the package, preview and pending pet are discarded and shared
        // progress returns to 0. Unlike the "full_running" branch, currentGenerationJobId is left
        // as it is.
        isGenerating = false;
        generationPhase = "full_failed";
        sharedGenerationRunning = false;
        sharedGenerationFailed = true;
        sharedGenerationProgress = 0;
        sharedGenerationStatus = "动作包生成失败";
        currentGenerationCall = null;
        sharedGenerationCall = null;
        stopGenerationStatusTicker();
        generatedPackageDir = null;
        generatedPreviewFile = null;
        clearPendingGeneratedPet();
        if (cardPreview != null) {
            cardPreview.setVisibility(View.GONE);
        }
        ivPreview.setImageDrawable(null);
        ivPreview.setVisibility(View.GONE);
        emptyUploadState.setVisibility(View.GONE);
        setButtonsForGenerating(false);
        // A negative slot index means no image is filled, so Generate stays disabled.
        btnGenerate.setEnabled(firstFilledSlot() >= 0);
        updateGenerateButtonLabel();
        btnAddToConsole.setEnabled(false);
        btnAddToConsole.setVisibility(View.GONE);
        if (btnShareGeneratedPet != null) {
            btnShareGeneratedPet.setVisibility(View.GONE);
            btnShareGeneratedPet.setEnabled(false);
        }
        hidePetNameInput();
        setProgress(0, "动作包生成失败，请重试");
        setStepState(tvImageProcessStep, progressImageProcessStep, "图片处理完成", "done");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "动作生成失败", "failed");
        tvActionGenerateDetail.setText(userFacingGenerationError(exception.getMessage(), "动作包生成失败，请重试"));
        mainHandler.postDelayed(() -> showSafeGenerationErrorDialog(exception), 350);
        trackCustomPetEvent("custom_pet_create_failed", "custom pet create failed", "action_generate_failed", result == null ? null : result.toEventParams());
        if (result != null) {
            // The generation-only time is used when it is positive; otherwise the overall duration
            // is used.
            long actionDuration = result.generationDurationMs > 0 ? result.generationDurationMs : result.durationMs;
            androidx.work.a0_2.F(this, false, result.generationProvider, result.qwenModel,
                    result.actionFrameCount, result.fallbackUsed, actionDuration,
                    result.generationAttemptId, result.jobId);
        }
        persistSingleStageGenerationState();
        if (isStaticMode() && staticEscapePanel != null) staticEscapePanel.setVisibility(View.VISIBLE);
        notifyForegroundGenerationStateChanged();
    }

    /**
     * The same guard order as onGenerationFailed, but a result flagged cancelled is also ignored.
     */
    private void onImageProcessFailed(CutoutResult result) {
        if (result != null) {
            if (!acceptsGenerationResult(result) || isDuplicateDelivery(result)) {
                return;
            }
        }
        if (isGenerationCancelled() || (result != null && result.cancelled)) {
            return;
        }
        // 不可重试的失败且已有任务 jobId：交给投递失败保留逻辑处理。
        if (result != null && result.failureException != null
                && currentGenerationJobId != null && !currentGenerationJobId.isEmpty()
                && !GenerationFailurePolicy.isRetryable(result.failureException)) {
            retainGenerationDeliveryFailure(result, result.failureException);
            return;
        }
        CreatePetDotStore.setRunning(this, false);
        
        // 动作阶段失败：保留已生成的形象，提供重试入口。
        if ("full_running".equals(generationPhase)) {
            isGenerating = false;
            generationPhase = "full_failed";
            sharedGenerationRunning = false;
            sharedGenerationFailed = true;
            // The reason is "" when there is no result. The same value drives the error text and
            // picks the quota dialog or the retry dialog.
            String failurePhaseReason = result == null ? "" : result.failureReason;
            sharedGenerationStatus = "动作生成失败";
            currentGenerationCall = null;
            sharedGenerationCall = null;
            currentGenerationJobId = "";
            stopGenerationStatusTicker();

            persistTwoStageGenerationState();
            // 阶段卡可见时显示重试，否则回到形象预览。
            if (generationStagePanel != null && generationStagePanel.getVisibility() == View.VISIBLE) {
                stageShowRetry();
            } else {
                showShapePreview();
            }
            setButtonsForGenerating(false);
            setProgress(55, "动作生成失败，可以直接重试");
            setStepState(tvUploadStep, progressUploadStep, "形象已确认", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "透明形象已保留", "done");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "动作生成失败", "failed");
            tvActionGenerateDetail.setText(userFacingGenerationError(failurePhaseReason, "动作生成失败，可以使用当前形象重试"));
            
            if (result != null) {
                androidx.work.a0_2.F(this, false, result.generationProvider,
                        result.qwenModel, result.actionFrameCount, result.fallbackUsed, result.durationMs,
                        result.generationAttemptId, result.jobId);
            }

            if (isQuotaExceededFailure(failurePhaseReason)) {
                mainHandler.postDelayed(() -> showSafeQuotaExceededDialog(), 350);
            } else {
                mainHandler.postDelayed(() -> showSafeUserRetryFailedDialog(failurePhaseReason), 350);
            }
            notifyForegroundGenerationStateChanged();
            return;
        }
        
        isGenerating = false;
        generationPhase = "full_failed";
        sharedGenerationRunning = false;
        sharedGenerationFailed = true;
        sharedGenerationProgress = 0;
        String failureReason = result == null ? "" : result.failureReason;
        // Precedence is quota, then action pipeline, then server unavailable, then image
        // processing. Status, progress and step labels all follow it: progress is 35 for quota, 70
        // for an action failure, 35 for server unavailable and 0 otherwise.
        boolean actionFailed = isActionPipelineFailure(failureReason);
        boolean serverUnavailable = isServerUnavailableFailure(failureReason);
        boolean quotaExceeded = isQuotaExceededFailure(failureReason);
        sharedGenerationStatus = quotaExceeded ? "免费生成次数已用完"
                                  : actionFailed ? "动作生成失败"
                                  : serverUnavailable ? "服务暂时不可用" : "图片处理失败";
        currentGenerationCall = null;
        sharedGenerationCall = null;
        stopGenerationStatusTicker();
        generatedPackageDir = null;
        generatedPreviewFile = null;
        clearPendingGeneratedPet();
        if (cardPreview != null) {
            cardPreview.setVisibility(View.GONE);
        }
        ivPreview.setImageDrawable(null);
        ivPreview.setVisibility(View.GONE);
        emptyUploadState.setVisibility(View.GONE);
        setButtonsForGenerating(false);
        btnGenerate.setEnabled(firstFilledSlot() >= 0);
        updateGenerateButtonLabel();
        btnAddToConsole.setEnabled(false);
        btnAddToConsole.setVisibility(View.GONE);
        if (btnShareGeneratedPet != null) {
            btnShareGeneratedPet.setVisibility(View.GONE);
            btnShareGeneratedPet.setEnabled(false);
        }
        hidePetNameInput();
        setProgress(quotaExceeded ? 35 : actionFailed ? 70 : serverUnavailable ? 35 : 0, quotaExceeded ? "免费生成次数已用完，请联系开发者领取免费次数码" : actionFailed ? "动作生成失败，请稍后重试" : serverUnavailable ? "生成服务暂时不可用，请稍后重试" : "图片处理失败，请换一张图片重试");
        // Only these two reasons count as upload failures. In that case the image step is blank
        // and "pending", unless a quota or action failure takes precedence.
        boolean uploadFailed = "upload_too_large".equals(failureReason) || "network_error".equals(failureReason);
        setStepState(tvUploadStep, progressUploadStep, uploadFailed ? "图片上传失败" : "图片已上传", uploadFailed ? "failed" : "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, quotaExceeded ? "等待输入免费次数码" : actionFailed ? "图片处理完成" : uploadFailed ? "" : serverUnavailable ? "服务连接中断" : "图片处理失败", quotaExceeded ? "failed" : actionFailed ? "done" : uploadFailed ? "pending" : "failed");
        // The action step is marked failed only for action-pipeline reasons; otherwise it goes
        // back to "pending".
        setStepState(tvActionGenerateStep, progressActionGenerateStep, actionFailed ? "动作生成失败" : "", actionFailed ? "failed" : "pending");
        tvActionGenerateDetail.setText(userFacingGenerationError(failureReason, "图片处理失败，请换一张图片重试"));
        trackCustomPetEvent("custom_pet_create_failed", "custom pet create failed", "image_process_failed", result == null ? null : result.toEventParams());
        if (result != null) {
            androidx.work.a0_2.F(this, false, result.generationProvider,
                    result.qwenModel, result.actionFrameCount, result.fallbackUsed, result.durationMs,
                    result.generationAttemptId, result.jobId);
        }

        if (quotaExceeded) {
            mainHandler.postDelayed(() -> showSafeQuotaExceededDialog(), 350);
        } else {
            mainHandler.postDelayed(() -> showSafeImageProcessErrorDialog(failureReason), 350);
        }
        // The static escape panel is shown only in static mode and only when it exists.
        if (isStaticMode() && staticEscapePanel != null) staticEscapePanel.setVisibility(View.VISIBLE);
        persistSingleStageGenerationState();
        notifyForegroundGenerationStateChanged();
    }

}
