package com.example.jishu_yanzheng.ui;

import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.CreatePetDotStore;
import com.example.jishu_yanzheng.data.GenCardStore;
import com.example.jishu_yanzheng.data.GenerationDeliveryStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ywc.AMi.R;

import host.BaseActivity;
import host.DialogParams;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

public class CustomPetActivity extends BaseActivity {

    /**
     * Null ids are stored as "". The bitmap stays mutable so it can be swapped or recycled.
     */
    public static final class ShapeCandidate {
        final int index;
        final String styleId;
        final String previewId;
        Bitmap bitmap;

        public ShapeCandidate(int index, String styleId, String previewId, Bitmap bitmap) {
            this.index = index;
            this.styleId = styleId == null ? "" : styleId;
            this.previewId = previewId == null ? "" : previewId;
            this.bitmap = bitmap;
        }

        /**
         * Skips null entries and bitmaps already recycled. The list itself is left as is, so
         * callers must clear it after recycling.
         */
        public static void recycleAll(List<ShapeCandidate> candidates) {
            if (candidates == null) return;
            for (ShapeCandidate candidate : candidates) {
                if (candidate != null && candidate.bitmap != null && !candidate.bitmap.isRecycled()) {
                    candidate.bitmap.recycle();
                }
            }
        }
    }

    private static final String[] EXPRESSION_DEFAULT_IDS = {"happy", "ok", "proud"};

    private static final ExecutorService GENERATION_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Alias of the generation executor, so preview jobs, full jobs, cancel retries and emotion
     * upgrades all run one at a time on one thread. Giving this its own executor would let a
     * preview job run alongside a full job.
     */
    private static final ExecutorService PREVIEW_EXECUTOR = GENERATION_EXECUTOR;

    /**
     * Static so the job state outlives a recreated activity. Volatile because worker threads write
     * it and the main thread reads it.
     */
    private static volatile Call sharedGenerationCall;
    private static volatile boolean sharedGenerationFailed;
    private static volatile boolean sharedGenerationRunning;
    private static volatile String sharedGenerationStatus = "";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    private final Uri[] selectedUris = new Uri[3];
    private volatile Call currentGenerationCall;
    private volatile String currentGenerationJobId;
    private volatile String currentGenerationAttemptId;
    private volatile boolean generationCancelled = false;
    private volatile boolean pendingCancelInFlight = false;
    private boolean isGenerating = false;
    private boolean quickOneTapFlow = false;
    private boolean quickInlineMode = false;

    private TextView tvUploadStep;
    private TextView tvImageProcessStep;
    private TextView tvActionGenerateStep;
    private ProgressBar progressUploadStep;
    private ProgressBar progressImageProcessStep;
    private ProgressBar progressActionGenerateStep;

    private EditText etPetName;
    private MaterialButton btnGenerate;
    private MaterialButton btnStageRegenerate;
    private View previewActionPanel;

    private boolean expressionsUsedDefault = false;

    private int actionDurationSeconds;
    private final LinkedHashSet<String> selectedExpressions;
    private final List<ShapeCandidate> shapeCandidates;

    private MaterialCardView cardPreview;

    private String generationPhase;
    private String shapePreviewId;

    private File shapePreviewFile;

    private boolean stageRetryMode;
    private final Handler stageProgressHandler;


    /**
     * Order matters: delivered tasks are retired before the phase and job ids are read from prefs.
     * The branches are tried in order: running preview, missing preview, confirmable preview,
     * running full job.
     */
    private void restoreTwoStageGenerationState() {
        GenCardStore.retireDeliveredTask(this);
        SharedPreferences prefs = getSharedPreferences("custom_pet_creator", MODE_PRIVATE);
        generationPhase = prefs.getString("generation_phase", "input");
        shapePreviewId = prefs.getString("shape_preview_id", "");
        currentGenerationJobId = prefs.getString("active_job_id", "");
        currentGenerationAttemptId = prefs.getString("active_attempt_id", "");
        String previewPath = prefs.getString("shape_preview_file", "");
        shapePreviewFile = previewPath != null && !previewPath.trim().isEmpty() ? new File(previewPath) : null;

        // Cached candidates win over resuming. A job id resumes polling. An attempt id resubmits
        // only if an image slot is still filled. Otherwise the phase falls back to input.
        if ("preview_running".equals(generationPhase)) {
            List<ShapeCandidate> cached = loadPersistedStageCandidates();
            if (cached == null) {
                if (currentGenerationJobId != null && !currentGenerationJobId.trim().isEmpty()) {
                    isGenerating = true;
                    generationCancelled = false;
                    setButtonsForGenerating(true);
                    setProgress(20, "正在恢复形象生成进度");
                    enterGenerationStage();
                    stageShowCandidatesRunning();
                    setStepState(tvUploadStep, progressUploadStep, "图片已准备", "done");
                    setStepState(tvImageProcessStep, progressImageProcessStep, "正在生成透明形象", "loading");
                    setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
                    resumeShapePreviewJob(currentGenerationJobId);
                } else if (currentGenerationAttemptId != null && !currentGenerationAttemptId.trim().isEmpty()
                        && firstFilledSlot() >= 0) {
                    isGenerating = true;
                    generationCancelled = false;
                    setButtonsForGenerating(true);
                    setProgress(20, "正在恢复形象生成任务");
                    enterGenerationStage();
                    stageShowCandidatesRunning();
                    resumeShapePreviewSubmission();
                } else {
                    generationPhase = "input";
                    isGenerating = false;
                    persistTwoStageGenerationState();
                    setButtonsForGenerating(false);
                    setProgress(0, "形象任务无法恢复，请重新生成");
                }
                return;
            }
            isGenerating = false;
            generationCancelled = false;
            setButtonsForGenerating(false);
            enterGenerationStage();
            shapeCandidates.clear();
            shapeCandidates.addAll(cached);
            syncCandidatePicker();
            stageShowCandidatesDone();
            publishCreatePetRunning();
            // In quick one-tap mode the flow goes on by itself from the cached candidates, with no
            // user pick.
            if (isQuickOneTapPersisted()) {
                Log.i("AMiStage", "quick one-tap: continue from cached candidates");
                onCandidatesComplete(cached);
            }
            return;
        }

        // With no preview id or file, only quick one-tap or an existing full run is kept, as
        // full_running. This branch returns before any job is resumed.
        if (shapePreviewId == null || shapePreviewId.trim().isEmpty() || shapePreviewFile == null || !shapePreviewFile.exists()) {
            if (isQuickOneTapPersisted() || "full_running".equals(generationPhase)) {
                generationPhase = "full_running";
                if (previewActionPanel != null) {
                    previewActionPanel.setVisibility(View.GONE);
                }
            } else {
                clearShapePreview(false);
                setButtonsForGenerating(false);
            }
            return;
        }
        // Both phases wait for the user. full_failed shows the retry wording and the failed step
        // state.
        if ("preview_ready".equals(generationPhase) || "full_failed".equals(generationPhase)) {
            showShapePreview();
            setProgress(45, "full_failed".equals(generationPhase)
                    ? "动作生成失败，可以直接重试"
                    : "形象已生成，请确认");
            setStepState(tvUploadStep, progressUploadStep, "形象已确认", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "透明形象已生成", "done");
            setStepState(tvActionGenerateStep, progressActionGenerateStep,
                    "full_failed".equals(generationPhase) ? "动作生成失败" : "确认后再生成动作",
                    "full_failed".equals(generationPhase) ? "failed" : "pending");
            setButtonsForGenerating(false);
            return;
        }
        if (!"full_running".equals(generationPhase)) {
            return;
        }
        showShapePreview();
        isGenerating = true;
        generationCancelled = false;
        sharedGenerationRunning = true;
        setButtonsForGenerating(true);
        setProgress(55, "正在恢复动作生成进度");
        enterGenerationStage();
        stageShowActionRunning();
        // With no candidates in memory, the saved preview file is restored as the single
        // "selected" candidate at index 0.
        if (shapeCandidates.isEmpty() && shapePreviewFile != null && shapePreviewFile.exists()) {
            Bitmap restored = null;
            try {
                restored = BitmapFactory.decodeFile(shapePreviewFile.getAbsolutePath());
            } catch (Exception ignored) {
            }
            if (restored != null) {
                shapeCandidates.add(new ShapeCandidate(0, "selected", shapePreviewId != null ? shapePreviewId : "", restored));
                syncCandidatePicker();
            }
        }
        setStepState(tvUploadStep, progressUploadStep, "形象已确认", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, "透明形象已生成", "done");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "正在生成动作", "loading");
        // Job id first: poll the existing job. Then attempt id: resubmit. With neither, the phase
        // becomes full_failed so the user can retry.
        if (currentGenerationJobId != null && !currentGenerationJobId.trim().isEmpty()) {
            resumeFullGenerationJob(currentGenerationJobId);
        } else if (currentGenerationAttemptId != null && !currentGenerationAttemptId.trim().isEmpty()) {
            enqueueFullGenerationRequest(false);
        } else {
            generationPhase = "full_failed";
            isGenerating = false;
            sharedGenerationRunning = false;
            persistTwoStageGenerationState();
            setButtonsForGenerating(false);
            setProgress(45, "动作任务无法恢复，可以重新生成");
        }
    }

    private void resumeEmotionUpgradeIfPending() {
        SharedPreferences prefs = getSharedPreferences("custom_pet_creator", MODE_PRIVATE);
        String jobId = prefs.getString("emotion_upgrade_job_id", "");
        String packageDirPath = prefs.getString("emotion_upgrade_package_dir", "");
        String userId = prefs.getString("emotion_upgrade_user_id", "");
        // Both a job id and a package dir are required. A missing dir drops the saved upgrade,
        // since there is nothing to write into.
        if (jobId == null || jobId.trim().isEmpty() || packageDirPath == null || packageDirPath.trim().isEmpty()) return;
        File packageDir = new File(packageDirPath);
        if (!packageDir.exists()) {
            clearEmotionUpgradeState();
            return;
        }
        // An upgrade saved without a user id falls back to the current session user.
        if (userId == null || userId.trim().isEmpty()) {
            userId = UserSessionManager.getInstance().requireUserId(this);
        }
        final File finalPackageDir = packageDir;
        final String finalJobId = jobId;
        final String finalUserId = userId;
        GENERATION_EXECUTOR.execute(new CustomPetFileTask(this, finalPackageDir, finalJobId, finalUserId, 0));
    }

    private void resumeFullGenerationJob(String jobId) {
        if (jobId == null || jobId.trim().isEmpty()) return;
        // A job already delivered is finished on the main thread and not fetched again.
        if (GenerationDeliveryStore.isDelivered(this, deliveryKey(jobId))) {
            mainHandler.post(new CustomPetActivityTask(this, 9));
            return;
        }
        GENERATION_EXECUTOR.execute(new CustomPetActionRunnable2(this, jobId, 8));
    }

    private void resumeShapePreviewJob(String jobId) {
        if (jobId == null || jobId.trim().isEmpty()) return;
        PREVIEW_EXECUTOR.execute(new CustomPetActionRunnable2(this, jobId, 7));
    }

    private void resumeShapePreviewSubmission() {
        int filledSlot = firstFilledSlot();
        if (filledSlot >= 0 && selectedUris[filledSlot] != null) {
            startShapePreviewGeneration();
        }
    }

    /**
     * Keeps the job and its ids and marks the phase full_failed, so the dialog's restore button
     * can fetch the result later.
     */
    private void retainGenerationDeliveryFailure(CutoutResult cutoutResult, Exception e) {
        Log.e("CustomPetActivity", "generation delivery stopped; job=" + currentGenerationJobId
                + " kind=" + GenerationFailurePolicy.classify(e), e);
        boolean serverCompleted = cutoutResult != null && cutoutResult.serverCompleted;
        isGenerating = false;
        sharedGenerationRunning = false;
        sharedGenerationFailed = true;
        generationPhase = "full_failed";
        currentGenerationCall = null;
        sharedGenerationCall = null;
        // The status tells a job the server finished, whose result is not stored yet, apart from
        // one still being received.
        sharedGenerationStatus = serverCompleted ? "生成已完成，结果暂未保存" : "任务已保留，接收暂未完成";
        stopGenerationStatusTicker();
        CreatePetDotStore.setRunning(this, false);
        CreatePetDotStore.markFailure(this);
        CreatePetDotStore.setCreateTaskUnfinished(this, true);
        setProgress(90, sharedGenerationStatus);
        setButtonsForGenerating(false);
        persistSingleStageGenerationState();
        notifyForegroundGenerationStateChanged();
        androidx.recyclerview.widget.s2_2 dialogBuilder = new androidx.recyclerview.widget.s2_2(this);
        ((DialogParams) dialogBuilder.b).title = sharedGenerationStatus;
        String message = GenerationFailurePolicy.userMessage(e);
        DialogParams params = (DialogParams) dialogBuilder.b;
        params.message = message;
        params.negativeButtonText = "稍后恢复";
        DialogClickListener3 restoreListener = new DialogClickListener3(this, 3);
        params.positiveButtonText = "恢复结果";
        params.positiveButtonListener = restoreListener;
        dialogBuilder.a().show();
    }

    private void retryFailedGeneration() {
        if (isGenerating) return;
        // Quick modes always retry through the legacy one-tap path, even when a preview id exists.
        if (quickOneTapFlow || quickInlineMode || isQuickOneTapPersisted()) {
            startQuickOneTapLegacyGeneration();
            return;
        }
        // A confirmed preview skips shape generation and reruns only the action stage.
        if (shapePreviewId != null && !shapePreviewId.trim().isEmpty()) {
            stageRetryMode = false;
            stageShowActionRunning();
            startFullGenerationFromConfirmedPreview();
        } else if (btnStageRegenerate != null && btnStageRegenerate.getVisibility() == View.VISIBLE) {
            btnStageRegenerate.performClick();
        } else {
            btnGenerate.performClick();
        }
    }

    private void retryPendingGenerationCancel() {
        SharedPreferences prefs = getSharedPreferences("custom_pet_creator", MODE_PRIVATE);
        String jobId = prefs.getString("pending_cancel_job_id", "");
        // pendingCancelInFlight stops a second cancel for the same job being queued while one is
        // still in flight.
        if (jobId == null || jobId.trim().isEmpty() || pendingCancelInFlight) return;
        String activeJobId = activeJobIdForProbe();
        // A saved cancel for a job other than the active one is stale. It is removed and never
        // sent.
        if (!activeJobId.isEmpty() && !jobId.trim().equals(activeJobId)) {
            Log.i("AMiStage", "drop stale pending cancel. stale=" + jobId + " current=" + activeJobId);
            getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit().remove("pending_cancel_job_id").apply();
            return;
        }
        pendingCancelInFlight = true;
        GENERATION_EXECUTOR.execute(new CustomPetActionRunnable2(this, jobId, 6));
    }


    /**
     * A package is reused only if its dir holds co_create_manifest.json. Any error or a missing
     * manifest gives null.
     */
    private File reusablePackageForJob(CutoutResult result) {
        if (result == null) return null;
        String jobId = result.jobId == null ? "" : result.jobId.trim();
        if (jobId.isEmpty()) return null;
        try {
            String dirPath = GenerationDeliveryStore.packageDirForJob(this, deliveryKey(jobId));
            if (dirPath.isEmpty()) return null;
            File dir = new File(dirPath);
            if (dir.isDirectory() && new File(dir, "co_create_manifest.json").isFile()) {
                Log.i("CustomPetActivity", "reuse existing package for the same job. job=" + jobId
                        + " dir=" + dir.getName());
                return dir;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void runSingleStageGeneration(Uri uri) {
        GENERATION_EXECUTOR.execute(new CustomPetUriRunnable(this, uri, 1));
    }

    public static void runShapePreviewFailed(CustomPetActivity activity, String message) {
        activity.handleShapePreviewFailed(message);
    }

    public static void runActionDurationClick(CustomPetActivity activity, View view) {
        activity.handleActionDurationOptionClick(view);
    }

    public static void runApplyCandidateTileHeights(CustomPetActivity activity) {
        activity.applyCandidateTileHeights();
    }

    private File saveDraftBitmap(int slot, Bitmap bitmap) {
        File file = draftFileForSlot(slot);
        File parent = file.getParentFile();
        // Returns null if the folder can't be made. A write failure also gives null, so callers
        // must handle null.
        if (parent != null && !parent.exists() && !parent.mkdirs()) return null;
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value is ignored. Transparency is kept.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            return file;
        } catch (Exception e) {
            Log.w("CustomPetActivity", "save draft image failed. slot=" + slot, e);
            return null;
        }
    }

    private void savePendingGeneratedPet(File packageDir, File previewFile) {
        if (packageDir == null || previewFile == null || !previewFile.exists()) return;
        String petName = etPetName == null ? "" : androidx.activity.h_2.e(etPetName);
        // A blank name falls back to the default pet name.
        if (petName.isEmpty()) petName = "我的桌宠";
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE)
                .edit()
                .putString("pending_package_dir", packageDir.getAbsolutePath())
                .putString("pending_preview_file", previewFile.getAbsolutePath())
                .putString("pending_pet_name", petName)
                .apply();
    }

    /**
     * Returns the same instance when no scaling is needed, so the caller must not recycle both.
     * Example: 2000x1000 with maxEdge 1024 gives scale 0.512 and a 1024x512 result.
     */
    private Bitmap scaleDownIfNeeded(Bitmap bitmap, int maxEdge) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longEdge = Math.max(width, height);
        if (longEdge <= maxEdge) return bitmap;

        float scale = maxEdge / (float) longEdge;
        return Bitmap.createScaledBitmap(
                bitmap,
                Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)),
                true
        );
    }

    private void scheduleCoverRetry(File packageDir, CoverGenerationClient.Session coverSession) {
        if (packageDir == null) return;
        // Retries the cover 5 s later on the main handler.
        mainHandler.postDelayed(new CustomPetSessionTask(this, coverSession, packageDir, 0), 5000);
    }

    private void schedulePendingCoverPoll(File packageDir, String jobId, CoverGenerationClient.Session coverSession) {
        if (packageDir == null || jobId == null || jobId.trim().isEmpty()) return;
        String finalJobId = jobId.trim();
        // Runs on its own thread, not the shared executor, so a slow cover poll does not hold up
        // generation tasks queued behind it.
        Thread poller = new Thread(new DeferredActionRunnable(8, this, coverSession, packageDir, finalJobId), "ami-late-cover");
        poller.start();
    }

    // 阶段面板可见时，进度条每次向目标值缓慢推进一小步，然后再次排期
    private void scheduleStageProgressCreep() {
        stageProgressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This exit is the only way the creep loop stops.
                if (CustomPetActivity.getGenerationStagePanel(CustomPetActivity.this) == null
                        || CustomPetActivity.getGenerationStagePanel(CustomPetActivity.this).getVisibility() != View.VISIBLE) return;
                float target;
                if ("full_running".equals(CustomPetActivity.getGenerationPhase(CustomPetActivity.this))) {
                    target = CustomPetActivity.getStageProgressTarget(CustomPetActivity.this);
                } else {
                    // Target is 11 per candidate plus 14, capped at 52. So 0 gives 14, 2 gives 36,
                    // 3 gives 47, and 4 or more gives 52.
                    target = Math.min(52f,
                            Math.round(CustomPetActivity.getShapeCandidates(CustomPetActivity.this).size() * 44f / 4f) + 6
                            + 8f);
                }
                // Steps of 0.7 every 1.5 s, each animated over 1.3 s. Within 1 of the target it
                // stops moving but keeps polling.
                if (CustomPetActivity.getStageProgressValue(CustomPetActivity.this) < target - 1f
                        && CustomPetActivity.getStageProgressBar(CustomPetActivity.this) != null) {
                    float next = Math.min(target, CustomPetActivity.getStageProgressValue(CustomPetActivity.this) + 0.7f);
                    CustomPetActivity.setStageProgressValue(CustomPetActivity.this, next);
                    ProgressBar bar = CustomPetActivity.getStageProgressBar(CustomPetActivity.this);
                    int from = CustomPetActivity.getStageProgressBar(CustomPetActivity.this).getProgress();
                    ObjectAnimator animator = ObjectAnimator.ofInt(bar, "progress", from, Math.round(next));
                    animator.setDuration(1300L);
                    animator.start();
                }
                // Reschedules on every tick, even when idle. The loop ends only through the early
                // return when the panel is missing or hidden.
                CustomPetActivity.rescheduleStageProgressCreep(CustomPetActivity.this);
            }
        }, 1500L);
    }

    private void scrollResultPreviewIntoView() {
        // Doesn't scroll if the generation card is already on screen.
        if (isGenerationCardOnScreen()) return;
        View scroll = findViewById(R.id.custom_pet_scroll);
        if (scroll != null && cardPreview != null) {
            scroll.post(new ActionDispatchRunnable(this, 20, scroll));
        }
    }

    private void scrollStageStepsToShapeOrRow(int slot) {
        View section = findViewById(R.id.sv_stage_steps);
        if (!(section instanceof ScrollView)) return;
        final ScrollView scroll = (ScrollView) section;
        // Gives up quietly if the stage steps are not in a ScrollView or the row is not found.
        View target = findViewById(quickStepRowId(slot));
        if (target == null) return;
        scroll.post(new ScrollRunnable(this, target, scroll));
    }

    private void selectDefaultExpressions() {
        // Replaces any earlier pick with the three defaults, in order, and marks the set as
        // defaults.
        selectedExpressions.clear();
        selectedExpressions.addAll(Arrays.asList(EXPRESSION_DEFAULT_IDS));
        refreshExpressionUi();
        expressionsUsedDefault = true;
    }

    private void selectDeliveredPetIfForeground(PetSettings settings, File packageDir, File previewFile, String petName) {
        // Switches the active pet only while this screen is focused and alive. A background
        // delivery leaves the settings unchanged.
        if (!hasWindowFocus() || isFinishing() || isDestroyed()) return;
        settings.setSelectedCustomPet(packageDir.getAbsolutePath(), previewFile.getAbsolutePath());
        settings.setCustomPetEnabled(true);
        settings.setCustomPetName(petName);
        settings.setCustomPetPackageDir(packageDir.getAbsolutePath());
        settings.setCustomPetImagePath(previewFile.getAbsolutePath());
        settings.setCustomPetUpdatedAt(System.currentTimeMillis());
        settings.setCurrentPetId("custom_local_pet");
    }

    private void setActionDuration(int duration) {
        if (isGenerating) return;
        // Accepts 2 to 5 seconds inclusive. Other values, or changes during generation, are
        // dropped without feedback.
        if (duration < 2 || duration > 5) return;
        actionDurationSeconds = duration;
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE)
                .edit()
                .putInt("custom_action_duration_seconds", duration)
                .apply();
        refreshActionDurationUi();

        HashMap<String, Object> props = new HashMap<>();
        props.put("action_duration_seconds", duration);
        props.put("path", createPathForTracking());
        trackCustomPetEvent("custom_action_duration_chosen", "action duration chosen", "success", props);
    }

}
