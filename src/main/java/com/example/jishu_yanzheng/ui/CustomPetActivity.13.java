package com.example.jishu_yanzheng.ui;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.jishu_yanzheng.data.CreatePetDotStore;
import com.ywc.AMi.R;
import app.support.PetSummonHelpers;
import host.BaseActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

public class CustomPetActivity extends BaseActivity {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean isGenerating = false;
    private volatile boolean generationCancelled = false;
    private volatile Call currentGenerationCall;


    private File generatedPackageDir;
    private File generatedPreviewFile;
    private File shapePreviewFile;
    private String shapePreviewId;







    private volatile String currentGenerationJobId;
    private volatile String currentGenerationAttemptId;

    private ProgressBar progressMain;
    private View emptyUploadState;
    private View generationStagePanel;
    private TextView tvStageIcon2;
    private TextView tvStageLabel2;
    private TextView tvStageIcon3;
    private TextView tvStageLabel3;
    private TextView tvStageIcon4;
    private TextView tvStageLabel4;
    private TextView tvStageIcon5;
    private TextView tvStageLabel5;
    private TextView tvStageDetail2;
    private TextView tvStageIcon6;
    private TextView tvStageLabel6;
    private TextView tvStageIcon7;
    private TextView tvStageLabel7;
    private TextView tvStageIcon8;
    private TextView tvStageLabel8;
    private TextView tvUploadStep;
    private TextView tvImageProcessStep;
    private TextView tvActionGenerateStep;
    private TextView tvActionGenerateDetail;
    private ProgressBar progressUploadStep;
    private ProgressBar progressImageProcessStep;
    private ProgressBar progressActionGenerateStep;


    private final Uri[] selectedUris = new Uri[3];
    /** 各槽选图的尺寸。 */
    private final int[][] selectedSizes;
    private final List<ShapeCandidate> shapeCandidates;
    private int activeSlot = 0;
    /** 当前造型风格 id。 */
    private String customStyleId;

    private String generationPhase;
    private boolean quickInlineMode = false;
    private boolean quickOneTapFlow = false;

    /**
     * Static, so the progress and result survive this activity instance and are shared by every
     * instance in the process.
     */
    private static volatile int sharedGenerationProgress = 0;
    private static volatile String sharedGenerationStatus = "";
    private static volatile boolean sharedGenerationRunning = false;
    private static volatile boolean sharedGenerationCancelled = false;
    private static volatile boolean sharedGenerationFailed = false;
    private static volatile String sharedGeneratedPackagePath = "";
    private static volatile String sharedGeneratedPreviewPath = "";
    private static volatile String sharedGenerationJobId = "";
    private static volatile String sharedGenerationAttemptId = "";

    private final androidx.activity.result.ActivityResultLauncher<String> pickImageLauncher;

    private void onPetGenerated(File packageDir, File previewFile, CutoutResult result) {
        if (!acceptsGenerationResult(result) || isGenerationCancelled()) return;
        isGenerating = false;
        generationPhase = "full_complete";
        Log.i("AMiStage", "complete -> auto deliver");

        sharedGenerationRunning = false;
        sharedGenerationCancelled = false;
        sharedGenerationFailed = false;
        publishCreatePetRunning();
        sharedGeneratedPackagePath = packageDir != null ? packageDir.getAbsolutePath() : "";
        sharedGeneratedPreviewPath = previewFile != null ? previewFile.getAbsolutePath() : "";
        sharedGenerationProgress = 100;
        sharedGenerationStatus = "生成完成";
        currentGenerationCall = null;
        stopGenerationStatusTicker();
        // The shared flags above already read as finished, so a blocked duplicate leaves no
        // running state behind. It then closes without saving a pending pet or delivering.
        if (isDuplicateDelivery(result)) {
            Log.i("AMiStage", "duplicate delivery blocked at delivery job=" + (result != null ? result.jobId : ""));
            handleDuplicateDeliveryQuietly();
            finish();
            // Disables the exit animation. Any exception is swallowed so the finish still goes
            // through.
            try { overridePendingTransition(0, 0); } catch (Exception ignored) {}
            return;
        }

        this.generatedPackageDir = packageDir;
        this.generatedPreviewFile = previewFile;
        // A blank job id in the result keeps the previous currentGenerationJobId, which is still
        // the value written as pending_delivery_job_id below.
        if (result != null && result.jobId != null && !result.jobId.trim().isEmpty()) {
            this.currentGenerationJobId = result.jobId;
            sharedGenerationJobId = result.jobId;
        }
        // The pending pet, its job id and the stage state are saved before tracking and delivery,
        // so they are on disk before autoAddGeneratedPetAndReturn runs.
        savePendingGeneratedPet(packageDir, previewFile);
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit()
                .putString("pending_delivery_job_id", currentGenerationJobId)
                .apply();
        persistTwoStageGenerationState();

        // From here result and packageDir are dereferenced without checks, so only non-null values
        // can reach this point.
        Map<String, Object> params = result.toEventParams();
        params.put("custom_pet_package_dir", packageDir.getName());
        params.put("output_size_px", 512);
        String petId = packageDir.getAbsolutePath();
        int frameCount = result.actionFrameCount;
        String attempt = result.generationAttemptId;
        String job = result.jobId;
        if (PetSummonHelpers.canTrackEvents(this) && !androidx.work.a0_2.C(this).getBoolean("first_pet_completed", false)) {
            androidx.work.a0_2.P(this, "custom_pet_generate");
            java.util.HashMap<String, Object> firstPetParams = androidx.work.a0_2.q(this, "custom_pet_generate");
            firstPetParams.putAll(androidx.work.a0_2.B(this, petId));
            firstPetParams.put("action_frame_count", frameCount);
            firstPetParams.put("generation_attempt_id", attempt == null ? "" : attempt);
            firstPetParams.put("job_id", job != null ? job : "");
            com.example.jishu_yanzheng.utils.OperationTracker.reportEvent(
                    this,
                    "first_pet_generate_success",
                    "首宠生成成功",
                    0L,
                    firstPetParams,
                    null);
        }
        androidx.work.a0_2.F(this, true,
                result.generationProvider, result.qwenModel, result.actionFrameCount,
                result.fallbackUsed, result.generationDurationMs,
                result.generationAttemptId, result.jobId);
        String pid = packageDir.getAbsolutePath();
        if (PetSummonHelpers.canTrackEvents(this)) {
            String stablePetId = androidx.work.a0_2.O(pid);
            if (!stablePetId.isEmpty()) {
                SharedPreferences pp = androidx.work.a0_2.C(this);
                // getStringSet's returned set must not be modified, so it is copied before adding;
                // the copy is what gets written back.
                java.util.Set<String> ids = new HashSet<>(pp.getStringSet("created_pet_ids", new HashSet<>()));
                // A repeated stable id leaves the set unchanged, so the count and the event below
                // only move on a pet not seen before.
                boolean added = ids.add(stablePetId);
                if (added) {
                    int count = ids.size();
                    pp.edit().putStringSet("created_pet_ids", ids).putInt("created_pet_count", count).apply();
                    // Fires only when the count reaches exactly 2, so the second-pet event is sent
                    // once per stored id set.
                    if (count == 2) {
                        java.util.HashMap<String, Object> extra = androidx.work.a0_2.c(this, "custom_pet_creation");
                        extra.put("created_pet_count", count);
                        com.example.jishu_yanzheng.utils.OperationTracker.reportEvent(
                                this,
                                "creator_second_pet_created",
                                "创建第二只宠物",
                                0L,
                                extra,
                                null);
                    }
                }
            }
        }
        trackCustomPetEvent("custom_pet_created", "custom pet created", "success", params);
        bestEffortRecoverExpressions(packageDir);
        autoAddGeneratedPetAndReturn(packageDir, previewFile, currentGenerationJobId);
    }

    private void onShapePreviewFailed(String reason) {
        // After a cancel, a late failure leaves the UI and the saved state unchanged.
        if (isGenerationCancelled()) {
            return;
        }
        exitGenerationStage();
        isGenerating = false;
        publishCreatePetRunning();
        generationPhase = "input";
        currentGenerationJobId = "";
        currentGenerationCall = null;
        persistTwoStageGenerationState();
        setButtonsForGenerating(false);
        // A dismissed candidate counts as a user cancel. The step returns to pending instead of
        // failed, the dot store is cleared, and no failure guide is shown.
        boolean dismissed = "candidate_dismissed".equals(reason);
        boolean sensitive = "input_image_sensitive".equals(reason);
        if (dismissed) {
            CreatePetDotStore.clear(this);
        }
        setProgress(0,
                dismissed
                        ? "已取消，可重新生成"
                        : (sensitive ? "照片没通过审核，换一张再试试" : "形象生成失败，请重试"));
        setGenerationRunningAffordances(false);
        setStepState(tvUploadStep, progressUploadStep, "图片已准备", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep,
                dismissed ? "已取消" : (sensitive ? "照片没通过审核" : "形象生成失败"),
                dismissed ? "pending" : "failed");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
        tvActionGenerateDetail.setText(
                dismissed ? "点「开始生成」可以再来一次"
                        : userFacingGenerationError(reason, "形象生成失败，请稍后重试"));
        HashMap<String, Object> params = new HashMap<>();
        params.put("failure_reason", reason != null ? reason : "");
        trackCustomPetEvent("custom_pet_preview_failed", "pet shape preview failed", "failed", params);

        if (!dismissed) {
            // A null or blank reason is sent to the guide as "candidate_generation_failed".
            final String failureReason = reason != null && !reason.trim().isEmpty()
                    ? reason
                    : "candidate_generation_failed";
            mainHandler.postDelayed(() -> showPreviewFailureGuide(failureReason), 350L);
        }
    }

    private void onShapePreviewGenerated(PreviewResult result) {
        // A missing result or bitmap is ignored, not reported as a failure.
        if (result == null || result.bitmap == null) {
            return;
        }
        if (isGenerationCancelled()) {
            return;
        }
        // Without a preview id the preview cannot be referenced later, so it is treated as a
        // failure and the bitmap is freed first.
        if (result.previewId == null || result.previewId.trim().isEmpty()) {
            result.bitmap.recycle();
            onShapePreviewFailed("missing_preview_id");
            return;
        }

        File target = shapePreviewStorageFile();
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("mkdir_preview_failed");
            }
            try (FileOutputStream fos = new FileOutputStream(target)) {
                // PNG is lossless, so the quality value 100 has no effect on the file.
                if (!result.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                    throw new IOException("write_preview_failed");
                }
            }
        } catch (Exception e) {
            Log.w("CustomPetActivity", "save shape preview failed", e);
            result.bitmap.recycle();
            onShapePreviewFailed("save_preview_failed");
            return;
        }

        // The bitmap in the result is freed once written. Anything shown afterwards is decoded
        // again from the saved file.
        result.bitmap.recycle();
        isGenerating = false;
        // A successful preview clears any earlier cancel, so later stage callbacks are accepted
        // again.
        generationCancelled = false;
        generationPhase = "preview_ready";
        shapePreviewId = result.previewId.trim();
        shapePreviewFile = target;
        currentGenerationJobId = "";
        currentGenerationCall = null;
        persistTwoStageGenerationState();

        // With the stage panel visible, the preview becomes the only candidate at index 0 and the
        // method returns. If decoding fails, or the panel is hidden, the classic preview screen is
        // used.
        if (generationStagePanel != null && generationStagePanel.getVisibility() == View.VISIBLE) {
            Bitmap shown = null;
            try {
                shown = BitmapFactory.decodeFile(target.getAbsolutePath());
            } catch (Exception ignored) {
            }
            if (shown != null) {
                List<ShapeCandidate> list = new ArrayList<>();
                list.add(new ShapeCandidate(0, customStyleId, result.previewId.trim(), shown));
                shapeCandidates.clear();
                shapeCandidates.addAll(list);
                syncCandidatePicker();
                stageShowCandidatesDone();
                trackCustomPetEvent("custom_pet_preview_success", "pet shape preview success", "success", null);
                return;
            }
        }

        showShapePreview();
        setProgress(45, "形象已生成，请确认");
        setStepState(tvUploadStep, progressUploadStep, "图片已上传", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, "透明形象已生成", "done");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "确认后再生成动作", "pending");
        tvActionGenerateDetail.setText("不满意可以换一个，确认后再制作完整桌宠");
        setButtonsForGenerating(false);
        //确保单候选步骤1内容可滚到视野（用户无需自己找预览图）
        scrollResultPreviewIntoView();
        trackCustomPetEvent("custom_pet_preview_success", "pet shape preview success", "success", null);
    }
    /** 流式阶段图：主图 / 俯视图到达时先行展示。 */
    private void onStageImageGenerated(Bitmap stageOut, String stage, long totalMs, int progress) {
        // Stage images that arrive after a cancel, outside a generation, or after the final
        // package exists are dropped. The bitmap is recycled here because it is neither shown nor
        // kept.
        if (stageOut == null || isGenerationCancelled() || !isGenerating || generatedPackageDir != null) {
            if (stageOut != null) stageOut.recycle();
            return;
        }
        showFormPreview(stageOut);
        emptyUploadState.setVisibility(View.GONE);
        boolean topdown = "topdown_done".equals(stage);
        Log.i("CustomPetActivity", "stage image displayed. stage=" + stage
                + ", durationMs=" + totalMs + ", progress=" + progress);
        // Progress never moves backward. A stage reporting 40 while the bar shows 60 keeps 60.
        setProgress(Math.max(progress, progressMain == null ? progress : progressMain.getProgress()),
                topdown ? "俯视图已生成，正在继续生成动作" : "主图已生成，正在继续生成后续素材");
        setStepState(tvUploadStep, progressUploadStep, "上传成功", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep,
                topdown ? "俯视图已生成" : "主图已生成", "done");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "正在生成动作", "loading");
        tvActionGenerateDetail.setText((topdown ? "俯视图" : "主图") + "已用 "
                + Math.max(1L, totalMs / 1000L) + " 秒生成，完整动作包还在继续处理");
        // Only the main image, not the top-down one, updates the shape stage and the quick shape
        // cache.
        if (!topdown) {
            if (tvStageDetail2 != null) {
                tvStageDetail2.setText("形象已生成，正在去掉绿幕");
            }
            showStageShapeImage(stageOut);
            //快捷图缓存：形象图就绪后立即写入
            persistQuickShapeImage(stageOut);
        }
        if ((quickOneTapFlow || quickInlineMode) && !topdown) {
            enterQuickStep(5);
        }
        scrollResultPreviewIntoView();
    }

    /**
     * 「重新选图」：清空三槽选图与草稿，切回 input 界面。
     */
    private void onStaticReselectClick() {
        // All three slots are cleared and their draft files deleted, so a later reopen finds no
        // old selection.
        for (int i = 0; i < selectedUris.length; i++) {
            clearSlotBitmap(i);
            selectedUris[i] = null;
            selectedSizes[i][0] = 0;
            selectedSizes[i][1] = 0;
            File f = draftFileForSlot(i);
            if (f.exists()) f.delete();
        }
        // Slot 0 becomes active again after a reselect.
        activeSlot = 0;
        resetStaticToInput();
        trackCustomPetEvent("static_pet_reselect", "static pet reselect image", "start", null);
    }

    /**
     * 「让 AI 生成」：切换到 auto 风格并回到 input 界面。
     */
    private void onStaticSwitchToAiClick() {
        setCustomStyle("auto");
        resetStaticToInput();
        trackCustomPetEvent("static_pet_switch_ai", "static pet switch to ai generation", "start", null);
    }

    /**
     * 记下返回后打开发现页，再回到 MainActivity。
     */
    private void openDiscoveryPage() {
        com.example.jishu_yanzheng.utils.AnalyticsTracker.trackNavigation(
                this, "guide", isGenerating || sharedGenerationRunning);
        try {
            // The flag is stored before MainActivity starts so it can be read when that screen
            // comes back.
            getSharedPreferences("AMI_PREFS", MODE_PRIVATE)
                    .edit()
                    .putBoolean("open_discover_after_return", true)
                    .apply();
        } catch (Exception ignored) {
        }
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is reused and the
        // activities above it are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        try {
            overridePendingTransition(0, 0);
        } catch (Exception ignored) {
        }
    }

    private void openImagePicker() {
        pickImageLauncher.launch("image/*");
    }

    private boolean overwriteActionFolder(File packageRoot, String actionName, Map<String, List<Bitmap>> frames) {
        if (packageRoot == null || frames == null) return false;
        List<Bitmap> out = frames.get(actionName);
        // With no frames for the action, false is returned before any file is touched.
        if (out == null || out.isEmpty()) return false;

        File actionsDir = new File(packageRoot, "actions");
        File actionDir = new File(actionsDir, actionName);
        // Old frames are deleted before new ones are written. If a write fails, the folder keeps
        // only the frames written so far, and false is returned.
        File[] old = actionDir.listFiles();
        if (old != null) {
            for (File f : old) f.delete();
        }

        try {
            for (int i = 0; i < out.size(); i++) {
                // Frames are numbered from 1 with three digits: the first is 001.webp, the tenth
                // is 010.webp.
                File target = new File(actionDir, String.format(Locale.US, "%03d.webp", i + 1));
                writeWebp(out.get(i), target);
            }
            return true;
        } catch (Exception e) {
            Log.w("CustomPetActivity", "emotion upgrade overwrite failed. action=" + actionName, e);
            return false;
        }
    }

    /**
     * 判断当前 Activity 是否拥有这次生成，从而可以清理生成状态。
     */
    private boolean ownsGenerationStateForCleanup() {
        String localAttempt = currentGenerationAttemptId == null
                ? ""
                : currentGenerationAttemptId.trim();
        SharedPreferences prefs = getSharedPreferences("custom_pet_creator", MODE_PRIVATE);
        String persistedAttempt = prefs.getString("active_attempt_id", "");
        // A different non-empty persisted attempt means another generation owns the state,
        // whatever the shared flags say.
        if (persistedAttempt != null
                && !persistedAttempt.isEmpty()
                && !persistedAttempt.equals(localAttempt)) {
            return false;
        }
        // Ownership also holds when nothing is running or either id is empty. For example, local
        // "b" against shared "a" while running gives false.
        return !sharedGenerationRunning
                || sharedGenerationAttemptId.isEmpty()
                || localAttempt.isEmpty()
                || localAttempt.equals(sharedGenerationAttemptId);
    }

    // Static entry points used by callbacks created outside the class.
    public static void dispatchCreateScreenClick(CustomPetActivity activity, View view) {
        activity.handleCreateScreenClick(view);
    }

    public static void dispatchFinalizeDeleteGeneratedResult(CustomPetActivity activity) {
        activity.finalizeDeleteGeneratedResult();
    }

    public static void dispatchPreviewGenerationJobPoll(CustomPetActivity activity) {
        activity.handlePreviewGenerationJobPoll();
    }



    private void paintStationLine(int lineIndex, boolean done) {
        int[] ids;
        // Line index 1 paints line1 and line2a. Every other index paints line2b and line3a.
        if (lineIndex == 1) {
            ids = new int[]{R.id.v_station_line1, R.id.v_station_line2a};
        } else {
            ids = new int[]{R.id.v_station_line2b, R.id.v_station_line3a};
        }
        for (int id : ids) {
            View line = findViewById(id);
            if (line instanceof StationLineView) {
                ((StationLineView) line).setPassed(done);
            } else if (line != null) {
                // Views that are not StationLineView only get a flat color.
                line.setBackgroundColor(Color.parseColor(done ? "#185FA5" : "#CFD9E2"));
            }
        }
    }

    private void paintQuickStep(int step, int selected) {
        // Step 1 uses a dot from the layout. It is done once the selected step is past 1.
        if (step == 1) {
            View iconDot = findViewById(R.id.tv_stage_icon1);
            if (iconDot instanceof TextView) {
                boolean done = step < selected;
                TextView dot = (TextView) iconDot;
                dot.setText(done ? "✓" : "●");
                dot.setTextColor(Color.parseColor(done ? "#639922" : "#185FA5"));
            }
            return;
        }
        TextView icon = null;
        TextView label = null;
        if (step == 2) {
            icon = tvStageIcon2;
            label = tvStageLabel2;
        } else if (step == 3) {
            icon = tvStageIcon3;
            label = tvStageLabel3;
        } else if (step == 4) {
            icon = tvStageIcon4;
            label = tvStageLabel4;
        } else if (step == 5) {
            icon = tvStageIcon5;
            label = tvStageLabel5;
        } else if (step == 6) {
            icon = tvStageIcon6;
            label = tvStageLabel6;
        } else if (step == 7) {
            icon = tvStageIcon7;
            label = tvStageLabel7;
        } else {
            icon = tvStageIcon8;
            label = tvStageLabel8;
        }
        // The selected step and the steps after it get 1, earlier steps get 0.
        applyStageStepState(icon, label, step >= selected ? 1 : 0);
    }
    public static final class PreviewResult {
        Bitmap bitmap;
        String failureReason = "";
        String previewId = "";
        long durationMs;
        boolean success;

        /**
         * Instances can only be created inside this class.
         */
        private PreviewResult() {}
    }

    /** 形象候选图：记录所用风格与预览 id。 */
    public static final class ShapeCandidate {
        final int index;
        final String styleId;
        final String previewId;
        Bitmap bitmap;

        public ShapeCandidate(int index, String styleId, String previewId, Bitmap bitmap) {
            this.index = index;
            // A null style or preview id is stored as "", so callers never see null.
            this.styleId = styleId == null ? "" : styleId;
            this.previewId = previewId == null ? "" : previewId;
            this.bitmap = bitmap;
        }

        public static void recycleAll(List<ShapeCandidate> list) {
            if (list == null) return;
            for (ShapeCandidate candidate : list) {
                // Null candidates, missing bitmaps and bitmaps already recycled are skipped, so
                // calling this twice is harmless.
                if (candidate == null || candidate.bitmap == null || candidate.bitmap.isRecycled()) continue;
                candidate.bitmap.recycle();
            }
        }
    }

}
