package com.example.jishu_yanzheng.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.h_2;
import app.support.PetSummonHelpers;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.CreatePetDotStore;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.utils.OperationTracker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ywc.AMi.R;
import host.BaseActivity;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class CustomPetActivity extends BaseActivity {

    /**
     * Static and volatile so that background tasks see the activity currently in front.
     */
    private static volatile CustomPetActivity foregroundActivity;
    private static volatile boolean sharedGenerationCancelled;
    /**
     * This is the same executor as GENERATION_EXECUTOR, so preview and full generation tasks share
     * its threads.
     */
    private static final ExecutorService PREVIEW_EXECUTOR = GENERATION_EXECUTOR;
    private static volatile String sharedGenerationJobId = "";

    private MaterialButton btnGenerate;
    private MaterialButton btnStageRegenerate;
    private MaterialButton btnStageUse;
    private LinearLayout candidateGridRow;
    private MaterialCardView cardPreview;
    private EditText etCustomPetPrompt;
    private File generatedPackageDir;
    private File generatedPreviewFile;
    private volatile boolean generationCancelled;
    private int generationTickerFrame;
    private long generationUiStartedAtMs;
    private View imageSlotRow;
    private boolean isGenerating;
    private ImageView ivPreview;
    private View llActionDuration;
    private View llBodyTypeSelector;
    private View llExpressionOption;
    private View llStyleSelector;
    private ProgressBar progressActionGenerateStep;
    private ProgressBar progressImageProcessStep;
    private ProgressBar progressUploadStep;
    private boolean quickOneTapFlow;
    private LinearLayout stageGridRoot;
    private ScrollView stageGridScroll;
    private TextView tvActionGenerateDetail;
    private TextView tvActionGenerateStep;
    private TextView tvAigcPreviewBadge;
    private TextView tvImageProcessStep;
    private TextView tvImageSlotHint;
    private TextView tvStageDetail2;
    private TextView tvStatus;
    private TextView tvUploadStep;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Uri[] selectedUris = new Uri[3];
    private final int[][] selectedSizes;
    private boolean stageRetryMode;
    private final LinkedHashSet<String> selectedExpressions;
    private String customStyleId;
    private String createPathChosen;
    private boolean expressionsUsedDefault;
    private final List<ShapeCandidate> shapeCandidates;
    private final List<ImageView> candidateViews;
    private final List<LinearLayout> candidateCellViews;
    private final List<FailedCandidateSlot> candidateFailedSlots;
    private int candidateSelectedIndex;
    private volatile boolean candidatePickSettled;
    private int activeSlot;
    private volatile String currentGenerationJobId;
    private volatile String currentGenerationAttemptId;
    private String generationPhase;
    private String generationStatusBase;
    private final Runnable generationStatusTicker;
    private final List<ImageView> candidateTileImages;
    private int pendingCandidateSlots;

    public static final class FailedCandidateSlot {
        final int index;
        final String styleId;
        final String reasonCode;

        public FailedCandidateSlot(int index, String styleId, String reasonCode) {
            this.index = index;
            // Null values become empty strings, so these fields are never null.
            this.styleId = styleId == null ? "" : styleId;
            this.reasonCode = reasonCode == null ? "" : reasonCode;
        }
    }

    private void startShapePreviewGeneration() {
        int slot = firstFilledSlot();
        if (slot < 0 || selectedUris[slot] == null) {
            Toast.makeText(this, "请先选择一张图片", Toast.LENGTH_SHORT).show();
            return;
        }

        // All of this state is reset before persistTwoStageGenerationState, so the saved state
        // shows a new attempt with an empty job id and no earlier package or preview.
        clearShapePreview(true);
        isGenerating = true;
        // Both the instance and the shared cancel flags are cleared, so a cancel from an earlier
        // run cannot stop this one.
        generationCancelled = false;
        sharedGenerationCancelled = false;
        generationPhase = "preview_running";
        currentGenerationJobId = "";
        currentGenerationAttemptId = AssetIds.newRequestId("PET");
        generatedPackageDir = null;
        generatedPreviewFile = null;
        persistTwoStageGenerationState();
        setButtonsForGenerating(true);
        hidePetNameInput();
        if (cardPreview != null) {
            cardPreview.setVisibility(View.GONE);
        }
        if (ivPreview != null) {
            ivPreview.setImageDrawable(null);
            ivPreview.setVisibility(View.GONE);
        }
        if (tvAigcPreviewBadge != null) {
            tvAigcPreviewBadge.setVisibility(View.GONE);
        }
        showLegacyProgressPanel();
        publishCreatePetRunning();
        setProgress(20, "正在生成宠物形象");
        setStepState(tvUploadStep, progressUploadStep, "图片已准备", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, "正在生成透明形象", "loading");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
        tvActionGenerateDetail.setText("这一步不会生成动作");
        trackCustomPetEvent("custom_pet_preview_start", "start pet shape preview", "start", null);

        final Uri uri = selectedUris[slot];
        // A null style falls back to "auto", and only "auto" turns on the quick one-tap flow.
        final String styleId = customStyleId != null ? customStyleId : "auto";
        final String promptTweak = etCustomPetPrompt != null
                ? h_2.e(etCustomPetPrompt) : "";
        final boolean quickOneTap = "auto".equals(styleId);
        final boolean regenerateOnly = !"keep".equals(styleId);
        // The pick is reset before any candidate arrives, so a selection from the previous run
        // cannot enable the use button.
        candidatePickSettled = false;
        candidateSelectedIndex = -1;

        enterGenerationStage();
        stageShowCandidatesRunning();

        // The task gets values read on the main thread now, so later edits to the page do not
        // change this run.
        PREVIEW_EXECUTOR.execute(new ShapeGenerationTask(this, regenerateOnly, uri, styleId, promptTweak, quickOneTap));
    }


    /**
     * Steps up to 3, including zero and negatives, map to station 1. Steps 4 to 5 map to station
     * 2, and anything higher maps to station 3.
     */
    private int stationOfStep(int step) {
        if (step <= 3) return 1;
        if (step <= 5) return 2;
        return 3;
    }

    private void stopGenerationStatusTicker() {
        mainHandler.removeCallbacks(generationStatusTicker);
        // The frame is reset so the next run starts from the first dot pattern.
        generationTickerFrame = 0;
    }

    private boolean summonNewPetToDesktop(File packageDir, File sourceFile) {
        try {
            if (packageDir == null || sourceFile == null || !sourceFile.exists()) {
                return false;
            }
            // The detail screen is started only while this page has focus and is not finishing or
            // destroyed.
            if (!hasWindowFocus() || isFinishing() || isDestroyed()) {
                return false;
            }
            Intent detailIntent = new Intent(this, CustomPetDetailActivity.class);
            detailIntent.putExtra("extra_package_dir", packageDir.getAbsolutePath());
            detailIntent.putExtra("expected_pet_id",
                    PetIdentity.resolve(packageDir, ""));
            detailIntent.putExtra("summon_after_detail_display", true);
            startActivity(detailIntent);
            return false;
        } catch (Exception e) {
            Log.w("CustomPetActivity", "summon new pet failed", e);
            return false;
        }
    }

    private void syncCandidatePicker() {
        if (stageGridRoot == null) return;
        // Every view list and the current row are cleared first, so a rebuild never duplicates
        // cells. A null row forces a new row for the first cell.
        stageGridRoot.removeAllViews();
        candidateViews.clear();

        candidateTileImages.clear();
        candidateCellViews.clear();
        candidateGridRow = null;
        int cols = 2;
        pendingCandidateSlots = 0;
        // 生成中为尚未返回的候选图预留占位格，凑满 4 格
        if (isGenerating && !quickOneTapFlow && !"full_running".equals(generationPhase)) {
            // Placeholders top the grid up to four cells and never go below zero. With 1 ready and
            // 1 failed there are 2 pending cells, and with 5 ready there are none.
            pendingCandidateSlots = Math.max(0, 4
                    - shapeCandidates.size() - candidateFailedSlots.size());
        }
        for (int i = 0; i < shapeCandidates.size(); i++) {
            if (i % cols == 0 || candidateGridRow == null) {
                candidateGridRow = new LinearLayout(this);
                candidateGridRow.setOrientation(LinearLayout.HORIZONTAL);
                stageGridRoot.addView(candidateGridRow);
            }
            appendCandidateCell(candidateGridRow, i);
        }
        for (FailedCandidateSlot failed : candidateFailedSlots) {
            // Row breaks follow the size of candidateCellViews, not a loop index, so failed and
            // pending cells continue a partly filled row. This only holds if each appended cell is
            // added to that list.
            if (candidateGridRow == null || candidateCellViews.size() % cols == 0) {
                candidateGridRow = new LinearLayout(this);
                candidateGridRow.setOrientation(LinearLayout.HORIZONTAL);
                stageGridRoot.addView(candidateGridRow);
            }
            appendFailedCandidateCell(candidateGridRow, failed);
        }
        for (int i = 0; i < pendingCandidateSlots; i++) {
            if (candidateGridRow == null || candidateCellViews.size() % cols == 0) {
                candidateGridRow = new LinearLayout(this);
                candidateGridRow.setOrientation(LinearLayout.HORIZONTAL);
                stageGridRoot.addView(candidateGridRow);
            }
            appendPendingCandidateCell(candidateGridRow);
        }

        // In the full_running phase the detail text and stage progress are left alone, so
        // candidate counts do not overwrite full-generation progress.
        if (tvStageDetail2 != null && !"full_running".equals(generationPhase)) {
            if (isGenerating) {
                tvStageDetail2.setText(quickOneTapFlow
                        ? "正在生成"
                        : candidateProgressText(shapeCandidates.size()));
            } else if (!candidateFailedSlots.isEmpty()) {
                tvStageDetail2.setText(shapeCandidates.size() + " 张可用，"
                        + candidateFailedSlots.size() + " 张生成失败，点选可用的一张后按「用这张，继续」");
            } else {
                tvStageDetail2.setText(shapeCandidates.size() + " 张已出齐");
            }
        }
        if (isGenerating && !shapeCandidates.isEmpty() && !"full_running".equals(generationPhase)) {
            // Candidates fill the progress bar from 6 to 50 in steps of 11. One ready candidate
            // gives 11 + 6 = 17, and all four give 44 + 6 = 50.
            float pct = shapeCandidates.size() * 44.0F / 4.0F;
            animateStageProgress(Math.round(pct) + 6.0F);
        }

        updateStageUseEnabled();
        if (btnStageRegenerate != null) {
            setStageButtonEnabled(btnStageRegenerate, !isGenerating && !shapeCandidates.isEmpty());
        }
        if (stageGridScroll != null) {
            stageGridScroll.post(new CustomPetActivityTask(this, 11));
        }
        refreshCandidateSelection();
    }

    private void syncCreatePetDotForVisibleResult() {
        // Only the instance currently in front clears the dot. Other instances leave it as it is.
        if (foregroundActivity != this) {
            return;
        }
        CreatePetDotStore.clear(this);
    }

    private void syncResultCleanLayout() {
        // A result counts as visible only when both are set and the preview file exists on disk.
        boolean resultVisible = generatedPackageDir != null && generatedPreviewFile != null && generatedPreviewFile.exists();
        boolean stageCardMode = isStageCardMode();
        boolean finalOutputVisible = resultVisible || stageCardMode;
        int clutterVisibility = finalOutputVisible ? View.GONE : View.VISIBLE;
        int optionalVisibility = finalOutputVisible ? View.GONE : View.VISIBLE;

        if (imageSlotRow != null) imageSlotRow.setVisibility(clutterVisibility);
        if (tvImageSlotHint != null) tvImageSlotHint.setVisibility(clutterVisibility);
        View uploadTitle = findViewById(R.id.tv_upload_section_title);
        if (uploadTitle != null) uploadTitle.setVisibility(clutterVisibility);
        if (llStyleSelector != null) llStyleSelector.setVisibility(clutterVisibility);
        if (llBodyTypeSelector != null) llBodyTypeSelector.setVisibility(clutterVisibility);
        if (llActionDuration != null) llActionDuration.setVisibility(finalOutputVisible ? View.GONE : View.VISIBLE);

        View coverOption = findViewById(R.id.ll_cover_option);
        if (coverOption != null) coverOption.setVisibility(clutterVisibility);
        View promptTweak = findViewById(R.id.ll_prompt_tweak);
        if (promptTweak != null) promptTweak.setVisibility(clutterVisibility);
        View petNameInput = findViewById(R.id.ll_pet_name_input);
        if (petNameInput != null) petNameInput.setVisibility(clutterVisibility);
        if (llExpressionOption != null) llExpressionOption.setVisibility(optionalVisibility);

        View resumeHint = findViewById(R.id.tv_generation_resume_hint);
        if (resumeHint != null) resumeHint.setVisibility(clutterVisibility);

        if (finalOutputVisible) {
            View progressPanel = findViewById(R.id.progress_panel);
            if (progressPanel != null) progressPanel.setVisibility(View.GONE);
        }
    }

    // 供回调类使用的静态转发方法
    public static void relayGenerationFailed(CustomPetActivity host, Exception e) {
        host.handleGenerationFailure(e);
    }

    public static void relayFullGenerationStart(CustomPetActivity host) {
        host.runFullGenerationStart();
    }

    public static void relayCandidateCellClick(CustomPetActivity host, int index, View v) {
        host.handleCandidateCellClick(index, v);
    }

    private void toggleExpression(String expr) {
        // Expressions cannot change while generating.
        if (isGenerating) return;
        if (selectedExpressions.contains(expr)) {
            selectedExpressions.remove(expr);
        } else {
            selectedExpressions.add(expr);
        }
        refreshExpressionUi();
        // Any manual toggle marks the expressions as no longer the defaults.
        expressionsUsedDefault = false;

        Map<String, Object> p = new HashMap<>();
        // LinkedHashSet keeps insertion order, so the joined list follows the order the
        // expressions were chosen.
        p.put("expressions", TextUtils.join(",", selectedExpressions));
        p.put("count", selectedExpressions.size());
        p.put("path", createPathForTracking());
        trackCustomPetEvent("custom_expressions_chosen", "expressions chosen", "success", p);
    }

    private void trackCreatePath(String path) {
        if (path == null || path.isEmpty()) return;
        // Only the first path chosen is recorded, and later choices are ignored. createPathChosen
        // must be non-null here.
        if (!createPathChosen.isEmpty()) return;
        createPathChosen = path;
        Map<String, Object> p = new HashMap<>();
        p.put("path", path);
        trackCustomPetEvent("pet_create_path_chosen", "生成方式选择", "success", p);
    }

    private void trackCustomPetEvent(String eventName, String label, String status, Map<String, Object> extra) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("source", "custom_pet_page");
        payload.put("result_status", status == null ? "unknown" : status);
        // activeSlot must index a row of selectedSizes that holds the width at 0 and the height at
        // 1.
        payload.put("image_width", selectedSizes[activeSlot][0]);
        payload.put("image_height", selectedSizes[activeSlot][1]);
        payload.put("output_size_px", 512);
        payload.put("supported_formats", "jpg,png,webp,bmp");
        payload.put("overlay_enabled", Settings.canDrawOverlays(this));
        if (extra != null) {
            // Keys in extra are added after the defaults, so they override source, result_status
            // and the image fields.
            payload.putAll(extra);
        }
        // Ids passed in extra take precedence. Otherwise the instance job id is used before the
        // shared one, and blank ids are left out.
        if (!payload.containsKey("generation_attempt_id")) {
            String attemptId = activeGenerationAttemptId();
            if (!attemptId.isEmpty()) {
                payload.put("generation_attempt_id", attemptId);
            }
        }
        if (!payload.containsKey("job_id")) {
            String scopedJobId;
            if (currentGenerationJobId != null && !currentGenerationJobId.trim().isEmpty()) {
                scopedJobId = currentGenerationJobId;
            } else {
                scopedJobId = sharedGenerationJobId;
            }
            if (scopedJobId != null && !scopedJobId.trim().isEmpty()) {
                payload.put("job_id", scopedJobId.trim());
            }
        }
        PetSummonHelpers.logEventLocally(this, eventName, payload);
        OperationTracker.track(this, eventName, label, 0L, payload, null);
    }

    public static void relayCreateButtonClick(CustomPetActivity host, View v) {
        host.handleCreateButtonClick(v);
    }

    public static void relayGenerationFailedCleanup(CustomPetActivity host) {
        host.cleanupAfterGenerationFailure();
    }

    public static void relayBodyTypeSelectorClick(CustomPetActivity host, View v) {
        host.handleBodyTypeSelectorClick(v);
    }

    private void updateGenerateButtonLabel() {
        if (btnGenerate == null) {
            return;
        }

        btnGenerate.setText("开始生成");
    }

    private void updateGenerationStatusText() {
        if (tvStatus == null) {
            return;
        }
        // Without a running generation or a start time, the plain base text is shown and the dot
        // frame does not advance.
        if (!isGenerating || generationUiStartedAtMs <= 0L) {
            tvStatus.setText(generationStatusBase);
            return;
        }
        // Elapsed time is floored at zero in case the clock moves backwards.
        long elapsedSec = Math.max(0, (System.currentTimeMillis() - generationUiStartedAtMs) / 1000L);
        String[] dotFrames = new String[]{" .", " ..", " ...", " .."};
        StringBuilder status = new StringBuilder();
        status.append(generationStatusBase != null ? generationStatusBase : "");
        // Frames cycle every four ticks, so frame 5 shows " ..".
        status.append(dotFrames[generationTickerFrame % dotFrames.length]);
        status.append("\n已等待 ").append(formatElapsed(elapsedSec));
        // The 600 second check comes first so the longer wait message wins. At 200 seconds only
        // the 180 second message shows.
        if (elapsedSec >= 600L) {
            status.append("，生成时间较长，请稍后再看");
        } else if (elapsedSec >= 180L) {
            status.append("，AI 还在生成中，可以先切到别的 App");
        }
        tvStatus.setText(status.toString());
        generationTickerFrame++;
    }


    private void updateStageUseEnabled() {
        if (btnStageUse == null || stageRetryMode) {
            return;
        }
        // Use needs generation finished, at least one candidate and a selection. In retry mode the
        // button is left untouched.
        boolean enabled = !isGenerating && !shapeCandidates.isEmpty() && candidateSelectedIndex >= 0;
        setStageButtonEnabled(btnStageUse, enabled);
        btnStageUse.setText(enabled ? "用这张，继续" : "请先选一张");
    }

}
