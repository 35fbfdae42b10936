package com.example.jishu_yanzheng.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.h_2;
import androidx.work.a0_2;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.data.CreatePetDotStore;
import com.example.jishu_yanzheng.utils.AnalyticsTracker;
import com.example.jishu_yanzheng.utils.OperationTracker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ywc.AMi.R;
import host.BaseActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CustomPetActivity extends BaseActivity {

    private static final String[] ACTION_FOLDERS = {
            "ACT_IDLE_NORMAL", "ACT_HAPPY", "ACT_SAY_HELLO",
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Uri[] selectedUris = new Uri[3];

    private View staticEscapePanel;
    private View generationStagePanel;
    private View emptyUploadState;
    private MaterialCardView cardPreview;
    private ImageView ivPreview;
    private EditText etPetName;
    private MaterialButton btnAddToConsole;

    private File generatedPackageDir;
    private File generatedPreviewFile;
    private boolean leavingCreatorAfterCancel;
    private boolean isGenerating;

    private TextView tvUploadStep;
    private TextView tvImageProcessStep;
    private TextView tvActionGenerateStep;
    private ProgressBar progressUploadStep;
    private ProgressBar progressImageProcessStep;
    private ProgressBar progressActionGenerateStep;

    private final LinkedHashSet<String> selectedExpressions;

    // ──── static value candidate grid ────
    private LinearLayout candidateGridRoot;
    private LinearLayout candidateGridRow;
    private final List<ImageView> candidateViews;
    private final List<LinearLayout> candidateCellViews;
    private final List<FailedCandidateSlot> candidateFailedSlots;
    private int candidateSelectedIndex;
    private int pendingCandidateSlots;

    // ──── shape generation state ────
    private  String shapePreviewId;
    private  File shapePreviewFile;
    private final List<ShapeCandidate> shapeCandidates;
    /** Active backend job id while generation is running. */
    private volatile String currentGenerationJobId;
    private volatile String currentGenerationAttemptId;
    private static volatile String sharedGenerationJobId = "";
    private static volatile String sharedGenerationAttemptId = "";
    private String generationPhase;

    public static final class PreviewResult {
        Bitmap bitmap;
        long durationMs;
        boolean success;
        String failureReason = "";
        String previewId = "";

        private PreviewResult() {}
    }

    // ──── stage panel (overlay used during creation) ────
    public static final class ShapeCandidate {
        public ShapeCandidate(int index, String styleId, String previewId, Bitmap bitmap) {
            this.index = index;
            // Null ids become empty strings, so callers can trim them without a null check.
            this.styleId = styleId == null ? "" : styleId;
            this.previewId = previewId == null ? "" : previewId;
            this.bitmap = bitmap;
        }
        final int index;
        final String styleId;
        final String previewId;
        Bitmap bitmap;
        /**
         * A null list and null or already recycled entries are skipped. The list itself is not
         * cleared.
         */
        public static void recycleAll(List<ShapeCandidate> list) {
            if (list == null) return;
            for (ShapeCandidate c : list) {
                if (c != null && c.bitmap != null && !c.bitmap.isRecycled()) c.bitmap.recycle();
            }
        }
    }

    private View generationStagePanelUnused;
    private LinearLayout stageGridRoot;
    private ProgressBar stageProgressBar;
    private MaterialButton btnStageCancel;
    private MaterialButton btnStageUse;
    private boolean stageRetryMode;
    private float stageProgressValue;
    private float stageProgressTarget;
    private final Handler stageProgressHandler;

    // ──── quick flow ────
    private View llQuickEntry;

    private int quickActionFrames;

    private boolean stagePhotoCardMode;
    private boolean stageEntryFromQuickEntry;
    private boolean quickOneTapFlow;
    private boolean quickInlineMode;
    private int quickActiveStep;
    private long quickStageStartedAtMs;
    private final Runnable quickWaitTicker;

    /** 形象预览文件或 id 缺失时，用当前选中的候选图重新写出形象预览。 */
    private boolean ensureApprovedShapePreviewReady() {
        boolean idReady = shapePreviewId != null && !shapePreviewId.trim().isEmpty();
        boolean fileReady = shapePreviewFile != null && shapePreviewFile.exists();
        if (idReady && fileReady) return true;
        ShapeCandidate candidate = candidateSelectedIndex >= 0 && candidateSelectedIndex < shapeCandidates.size()
                ? shapeCandidates.get(candidateSelectedIndex) : null;
        if (candidate == null || candidate.bitmap == null || candidate.bitmap.isRecycled()) return false;
        try {
            File file = shapePreviewStorageFile();
            File parent = file.getParentFile();
            // If the parent folder is missing and cannot be created, recovery gives up before
            // opening a stream.
            if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect. A false result
                // from compress means the file is not adopted.
                if (!candidate.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return false;
            }
            shapePreviewFile = file;
            // An existing id is kept. The candidate's id is used only to fill a missing one.
            if (!idReady) {
                shapePreviewId = candidate.previewId == null ? "" : candidate.previewId.trim();
            }
            // State is persisted before the final check. A written file is therefore stored even
            // if the method then returns false because the candidate had a blank preview id.
            persistTwoStageGenerationState();
            Log.w("CustomPetActivity", "shape preview recovered on the fly. idReady=" + idReady);
            return shapePreviewId != null && !shapePreviewId.trim().isEmpty() && shapePreviewFile.exists();
        } catch (Exception e) {
            Log.w("CustomPetActivity", "shape preview recovery failed", e);
            return false;
        }
    }

    private void ensureQuickShapeImageVisible() {
        // The card is re-rendered only in one of the quick flow modes.
        if (!quickOneTapFlow && !quickInlineMode && !isQuickOneTapPersisted()) return;
        renderGenerationCard(null);
    }

    private void ensureSourcePhotoOrPick() {
        if (isCreateTaskUnfinishedPhase()) return;
        if (hasAnySourcePhoto()) return; // 已有原图就不再弹出选择
        // Posting defers the upload page until the current main-thread work finishes.
        mainHandler.post(this::showUploadPage);
    }

    private void enterGenerationStage() {

        if (generationStagePanel == null) return;
        // Re-entering while the panel is already shown returns here, so the grid, selection and
        // progress are not reset mid-generation.
        if (generationStagePanel.getVisibility() == View.VISIBLE) return;
        Log.i("AMiStage", "enter phase=" + generationPhase + " generating=" + isGenerating);
        generationStagePanel.setVisibility(View.VISIBLE);
        // This is read again on exit, so the quick entry comes back only if it was visible when
        // the stage opened.
        stageEntryFromQuickEntry = llQuickEntry != null && llQuickEntry.getVisibility() == View.VISIBLE;
        stagePhotoCardMode = stageEntryFromQuickEntry || quickOneTapFlow || quickInlineMode || isQuickOneTapPersisted();
        Log.i("AMiStage", "stage mode: card=" + stagePhotoCardMode
                + " fromQuickEntry=" + stageEntryFromQuickEntry + " oneTap=" + quickOneTapFlow
                + " inline=" + quickInlineMode + " persisted=" + isQuickOneTapPersisted());
        renderGenerationCard(null, false);
        candidateGridRoot = stageGridRoot;
        if (candidateGridRoot != null) candidateGridRoot.removeAllViews();
        candidateGridRow = null;
        candidateViews.clear();
        candidateCellViews.clear();
        // -1 means no candidate is chosen, which is why the use button starts disabled.
        candidateSelectedIndex = -1;
        stageRetryMode = false;
        setStageActionMode(false);
        if (btnStageCancel != null) btnStageCancel.setVisibility(View.VISIBLE);
        if (btnStageUse != null) {
            btnStageUse.setText("请先选一张");
            setStageButtonEnabled(btnStageUse, false);
        }
        // Value and target both start at 6, so the creep animation begins from the shown bar
        // position.
        stageProgressValue = 6f;
        stageProgressTarget = 6f;
        if (stageProgressBar != null) {
            stageProgressBar.setVisibility(View.VISIBLE);
            stageProgressBar.setProgress(6);
        }
        scheduleStageProgressCreep();
        String phase = generationPhase;
        String jobId = activeJobIdForProbe();
        String attemptId = activeGenerationAttemptId();
        try {
            SharedPreferences probe = getApplicationContext()
                    .getSharedPreferences("AMI_GEN_STAGE_PROBE", MODE_PRIVATE);
            // A zero enter time means this is the first entry for the stored probe. Only then are
            // the start times written and the enter event tracked. Later entries update only
            // stage, job and attempt, so the waited time keeps counting from the first entry.
            if (probe.getLong("enter_elapsed", 0L) <= 0L) {
                probe.edit()
                        .putLong("enter_elapsed", SystemClock.elapsedRealtime())
                        .putLong("enter_wall", System.currentTimeMillis())
                        .putString("stage", AnalyticsTracker.orEmpty(phase))
                        .putString("job_id", AnalyticsTracker.orEmpty(jobId))
                        .putString("attempt_id", AnalyticsTracker.orEmpty(attemptId))
                        .putBoolean("hint_shown", false)
                        .apply();
                HashMap<String, Object> enterParams = new HashMap<>();
                enterParams.put("stage", AnalyticsTracker.orEmpty(phase));
                enterParams.put("job_id", AnalyticsTracker.orEmpty(jobId));
                enterParams.put("generation_attempt_id", AnalyticsTracker.orEmpty(attemptId));
                OperationTracker.track(
                        this,
                        "generation_stage_enter",
                        "进入生成等待页",
                        0L,
                        enterParams,
                        null
                );
            } else {
                probe.edit()
                        .putString("stage", AnalyticsTracker.orEmpty(phase))
                        .putString("job_id", AnalyticsTracker.orEmpty(jobId))
                        .putString("attempt_id", AnalyticsTracker.orEmpty(attemptId))
                        .apply();
            }
        } catch (Throwable e) {
            Log.w("AMiStageProbe", "onStageEnter failed", e);
        }

        String hintPhase = generationPhase;
        try {
            SharedPreferences probe = getApplicationContext()
                    .getSharedPreferences("AMI_GEN_STAGE_PROBE", MODE_PRIVATE);
            // apply() updates the in-memory preferences at once, so this sees the time written
            // just above. The hint event therefore fires once per probe record, and on the first
            // entry its waited time is near zero.
            if (probe.getLong("enter_elapsed", 0L) <= 0L
                    || probe.getBoolean("hint_shown", false)) {
                return;
            }
            // The flag is set before tracking, so a failing track call does not make the hint
            // event repeat.
            probe.edit().putBoolean("hint_shown", true).apply();
            long enterElapsed = probe.getLong("enter_elapsed", 0L);
            long waitedMs = enterElapsed <= 0L ? 0L
                    : Math.max(0L, SystemClock.elapsedRealtime() - enterElapsed);
            HashMap<String, Object> hintParams = new HashMap<>();
            hintParams.put("stage", AnalyticsTracker.orEmpty(hintPhase));
            hintParams.put("waited_ms", waitedMs);
            // Integer division truncates, for example 75,400 ms becomes 75 seconds.
            hintParams.put("waited_seconds", waitedMs / 1000);
            hintParams.put("hint_text", "可以先退出逛逛，生成不会中断");
            OperationTracker.track(
                    this,
                    "generation_back_hint_shown",
                    "生成页退出引导曝光",
                    waitedMs,
                    hintParams,
                    null
            );
        } catch (Throwable e) {
            Log.w("AMiStageProbe", "onBackHintShown failed", e);
        }
    }

    /** 进入一点即生流程的某一步，并重新开始等待计时。 */
    private void enterQuickStep(int step) {
        // A step counts as the same only if its timer has already started. Repeating a step keeps
        // the running start time.
        boolean sameStep = step == quickActiveStep && quickStageStartedAtMs > 0L;
        if (step == 6 && !sameStep) {
            quickActionFrames = 0;
        }
        showQuickStep(step);
        if (sameStep) {
            refreshQuickActiveLabel();
            persistQuickStageStartedAt();
        } else {
            // Entering step 5 reuses the shape preview's start time when one exists, so the shown
            // wait continues instead of restarting at zero.
            long shapeStart = step == 5 ? quickShapePreviewStartedAt() : 0L;
            quickStageStartedAtMs = shapeStart > 0L ? shapeStart : System.currentTimeMillis();
            persistQuickStageStartedAt();
        }
        // The old tick is removed before posting, so only one ticker is pending. The first tick
        // comes one second later.
        mainHandler.removeCallbacks(quickWaitTicker);
        mainHandler.postDelayed(quickWaitTicker, 1000);
    }

    private void exitGenerationStage() {
        if (generationStagePanel == null) return;
        // After a cancel that leaves the creator, only the quick flow state and pending progress
        // callbacks are cleared. Panel visibility and candidates are left as they are.
        if (leavingCreatorAfterCancel) {
            resetQuickFlowState();
            // Passing null drops every pending progress creep runnable and message on this
            // handler.
            stageProgressHandler.removeCallbacksAndMessages(null);
            stageRetryMode = false;
            return;
        }
        applyQuickCardMode(false);
        if (!leavingCreatorAfterCancel) {
            applyQuickEntry(stageEntryFromQuickEntry);
            setStageRootBackground(false);
        }
        resetQuickFlowState();
        stageProgressHandler.removeCallbacksAndMessages(null);
        // Candidate cleanup runs only when the panel was actually visible.
        if (generationStagePanel.getVisibility() == View.VISIBLE) {
            Log.i("AMiStage", "exit phase=" + generationPhase + " generating=" + isGenerating);
            generationStagePanel.setVisibility(View.GONE);
            // 确保主页面可见，不把创作器留空白
            if (!leavingCreatorAfterCancel) {
                View scroll = findViewById(R.id.custom_pet_scroll);
                if (scroll != null) scroll.setVisibility(View.VISIBLE);
            }
            // 退出时清掉候选状态，保证下次干净
            stageRetryMode = false;
            if (btnStageCancel != null) btnStageCancel.setVisibility(View.GONE);
            clearStageActionPreview();
            candidateFailedSlots.clear();
            pendingCandidateSlots = 0;
            if (btnStageUse != null) { btnStageUse.setText("请先选一张"); setStageButtonEnabled(btnStageUse, false); }
            if (stageGridRoot != null) stageGridRoot.removeAllViews();
            candidateViews.clear(); candidateCellViews.clear(); candidateGridRow = null;
            // The bitmaps are recycled before the list is cleared, because after clearing no
            // reference is left to recycle them.
            ShapeCandidate.recycleAll(shapeCandidates);
            shapeCandidates.clear();
        }
    }

    private void exitToMineAfterDelivery() {
        exitToMineAfterDelivery(false);
    }

    /**
     * LinkedHashSet keeps insertion order without duplicates. An empty set gives an empty string.
     */
    private String expressionIdsForRequest() {
        return TextUtils.join(",", selectedExpressions);
    }

    /** 将生成的桌宠添加到控制台并退出创作页。 */
    private void finalizeAddGeneratedPetToConsoleClean() {
        PetSettings settings = PetSettings.getInstance(this);
        String name = etPetName == null ? "我的桌宠" : h_2.e(etPetName);
        if (name.isEmpty()) name = "我的桌宠";
        name = a0_2.y(name);
        settings.promoteCustomPetDir(generatedPackageDir.getAbsolutePath());
        settings.setSelectedCustomPet(generatedPackageDir.getAbsolutePath(), generatedPreviewFile.getAbsolutePath());
        settings.setCustomPetEnabled(true);
        settings.setCustomPetDisplayName(generatedPackageDir.getAbsolutePath(), name);
        settings.setCustomPetName(name);
        settings.setCustomPetPackageDir(generatedPackageDir.getAbsolutePath());
        settings.setCustomPetImagePath(generatedPreviewFile.getAbsolutePath());
        settings.setCustomPetUpdatedAt(System.currentTimeMillis());
        settings.setCurrentPetId("custom_local_pet");
        // 已升级为正式桌宠 → 清掉内部待生成草稿记录
        clearPendingGeneratedPet();
        btnAddToConsole.setEnabled(false);
        btnAddToConsole.setText("已添加到控制台");
        btnAddToConsole.setVisibility(View.VISIBLE);
        setProgress(100, "已添加到控制台");
        HashMap<String, Object> trackParams = new HashMap<>();
        // Only the folder name is tracked, not the full path.
        trackParams.put("custom_pet_package_dir", generatedPackageDir.getName());
        a0_2.E(this, generatedPackageDir.getAbsolutePath(), name);
        backupCustomPetToCloud(generatedPackageDir, name, "custom_pet_add_to_console");
        summonNewPetToDesktop(generatedPackageDir, generatedPreviewFile);
        resetCreatorForNewPet();
        trackCustomPetEvent("custom_pet_add_to_console", "custom pet added to console",
                "success", trackParams);
        Toast.makeText(this, "已添加到控制台", Toast.LENGTH_SHORT).show();
        CreatePetDotStore.clear(this);
        try {
            SharedPreferences appPrefs = getSharedPreferences("AMI_PREFS", MODE_PRIVATE);
            appPrefs.edit().putBoolean("discover_selected", false)
                    .putBoolean("open_mine_after_return", true).apply();
        } catch (Exception ignored) {}
        applyQuickCardMode(false);
        finish();
        // Called right after finish(), this suppresses the exit animation.
        overridePendingTransition(0, 0);
    }

    /** 删除本次生成的结果；形象预览仍在时保留形象。 */
    private void finalizeDeleteGeneratedResult() {
        // The directory is held in a local variable because the field is nulled before the
        // recursive delete.
        File toDelete = generatedPackageDir;
        generatedPackageDir = null;
        generatedPreviewFile = null;
        CreatePetDotStore.clear(this);
        currentGenerationJobId = "";
        // The shared static ids are cleared together with the instance ids, so a later activity
        // instance does not pick up this job.
        sharedGenerationJobId = "";
        currentGenerationAttemptId = "";
        sharedGenerationAttemptId = "";
        // 删除本次创作内部草稿记录
        clearPendingGeneratedPet();
        if (toDelete != null && toDelete.exists()) deleteRecursively(toDelete);
        hidePetNameInput();
        View escape = staticEscapePanel; if (escape != null) escape.setVisibility(View.GONE);
        // 删完整桌宠后，形象确认（透明图）必须保留 → 回退到“形象已保留”阶段
        if (shapePreviewFile != null && shapePreviewFile.exists() && shapePreviewId != null && !shapePreviewId.trim().isEmpty()) {
            generationPhase = "preview_ready";
            persistTwoStageGenerationState();
            showShapePreview();
            setProgress(45, "完整桌宠已删除，形象仍为你保留");
            setStepState(tvUploadStep, progressUploadStep, "形象已确认", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "透明形象已保留", "done");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "确认后可重新生成动作", "pending");
        } else {
            generationPhase = "input";
            resetProgress();
            if (cardPreview != null) cardPreview.setVisibility(View.GONE);
            if (ivPreview != null) { ivPreview.setImageDrawable(null); ivPreview.setVisibility(View.GONE); }
            if (emptyUploadState != null) emptyUploadState.setVisibility(View.GONE);
        }
        setButtonsForGenerating(false);
        Toast.makeText(this, "已删除当前生成结果", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the box of pixels whose alpha is above 16 (out of 255), with right and bottom
     * exclusive. For example, visible pixels at x 10..19 and y 5..8 give Rect(10, 5, 20, 9).
     * Returns null when no pixel passes. Pixels are read one row at a time into a buffer the width
     * of the bitmap.
     */
    private Rect findAlphaBounds(Bitmap bitmap) {
        int left = bitmap.getWidth(), top = bitmap.getHeight(), right = -1, bottom = -1;
        int[] row = new int[bitmap.getWidth()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(row[x]) > 16) {
                    left = Math.min(left, x); top = Math.min(top, y);
                    right = Math.max(right, x); bottom = Math.max(bottom, y);
                }
            }
        }
        return right < left || bottom < top ? null : new Rect(left, top, right + 1, bottom + 1);
    }

    /**
     * Idle is always skipped. Folders are tried in ACTION_FOLDERS order first, then any other key
     * in the map's iteration order. Returns null when only idle or empty lists exist.
     */
    private static String firstEmotionActionFolder(Map<String, List<Bitmap>> actionFrameMap) {
        if (actionFrameMap == null) return null;
        for (String folder : ACTION_FOLDERS) {
            if ("ACT_IDLE_NORMAL".equals(folder)) continue;
            List<Bitmap> frames = actionFrameMap.get(folder);
            if (frames != null && !frames.isEmpty()) return folder;
        }
        for (Map.Entry<String, List<Bitmap>> entry : actionFrameMap.entrySet()) {
            if ("ACT_IDLE_NORMAL".equals(entry.getKey())) continue;
            if (entry.getValue() != null && !entry.getValue().isEmpty()) return entry.getKey();
        }
        return null;
    }

    /**
     * Returns -1 when all three upload slots are empty.
     */
    private int firstFilledSlot() {
        for (int i = 0; i < selectedUris.length; i++) if (selectedUris[i] != null) return i;
        return -1;
    }


    /**
     * For example, 45 gives "45 秒" and 75 gives "1:15". Any value under 60, including negatives,
     * uses the seconds form.
     */
    private String formatElapsed(long seconds) {
        long minutes = seconds / 60;
        long remain = seconds % 60;
        if (minutes <= 0) return remain + " 秒";
        return String.format(Locale.US, "%d:%02d", minutes, remain);
    }

}
