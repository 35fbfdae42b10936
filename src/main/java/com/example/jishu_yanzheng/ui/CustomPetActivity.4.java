package com.example.jishu_yanzheng.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.CreatePetDotStore;
import com.example.jishu_yanzheng.data.GenCardState;
import com.example.jishu_yanzheng.data.GenCardStore;
import com.example.jishu_yanzheng.data.GenerationDeliveryStore;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.sync.PetCloudBackupWorker;
import com.google.android.material.button.MaterialButton;
import com.ywc.AMi.R;
import base.BaseActivity;
import java.io.File;
import java.io.IOException;
import java.util.Map;

public class CustomPetActivity extends BaseActivity {

    /**
     * This order sets the key order in both generated JSON blocks and names the folders under
     * actions/.
     */
    private static final String[] ACTION_FOLDERS = {"ACT_IDLE_NORMAL", "ACT_HAPPY", "ACT_SAY_HELLO"};

    /**
     * These are static so a recreated activity instance can still see a run started by an earlier
     * one. They are volatile because background threads read and write them.
     */
    private static volatile boolean sharedGenerationRunning;
    private static volatile long sharedGenerationStartedAtMs;
    private static volatile String sharedGenerationJobId = "";
    private static volatile String sharedDeliveredPreviewId = "";

    private volatile String currentGenerationJobId;

    private android.view.View creationFlowContent;
    private MaterialButton btnStyleAuto;
    private MaterialButton btnStyleKeep;
    private MaterialButton btnStylePixel;
    private MaterialButton btnStyleChibi;
    private MaterialButton btnStylePicturebook;
    private MaterialButton btnDuration2;
    private MaterialButton btnDuration3;
    private MaterialButton btnDuration4;
    private MaterialButton btnDuration5;
    private MaterialButton btnBodyFull;
    private MaterialButton btnBodyHalf;
    private MaterialButton btnBodyBust;
    private MaterialButton btnExpressionHappy;
    private MaterialButton btnExpressionOk;
    private MaterialButton btnExpressionProud;

    private android.view.View llQuickEntry;
    private boolean isGenerating;

    private final java.util.List<ShapeCandidate> shapeCandidates;
    private android.widget.ImageView ivStageShape;
    private boolean quickInlineMode;
    private boolean quickOneTapFlow;

    private int quickActiveStep;
    private boolean stageEntryFromQuickEntry;
    private boolean stageRowsIsolated;
    private final java.util.HashMap<Integer, Integer> stageIsolatedRowVisibility;

    private int candidateSelectedIndex;
    private String shapePreviewId;

    private String generationPhase;
    /**
     * The backdrop is applied in this order: quick entry first, then the quick entry row and the
     * bottom bar are hidden. Runtime errors are only logged so the stage can still open.
     */
    private void applyStagePhotoBackdrop() {
        try {
            applyQuickEntry(true);
            if (llQuickEntry != null) llQuickEntry.setVisibility(android.view.View.GONE);
            android.view.View bottomBar = findViewById(R.id.bottom_action_bar);
            if (bottomBar != null) bottomBar.setVisibility(android.view.View.GONE);
            setStageRootBackground(true);
        } catch (RuntimeException e) {
            android.util.Log.w("CustomPetActivity", "stage photo backdrop failed", e);
        }
    }

    /**
     * Saves each child's visibility by index only on the first entry into stage mode. Repeated
     * entries therefore never overwrite the saved values with GONE. The quick photo row is never
     * saved, so it stays visible.
     */
    private void applyStageRowIsolation(boolean stageMode) {
        android.view.ViewGroup flow = creationFlowContent instanceof android.view.ViewGroup
                ? (android.view.ViewGroup) creationFlowContent : null;
        if (flow == null) return;
        if (stageMode) {
            if (!stageRowsIsolated) {
                stageIsolatedRowVisibility.clear();
                for (int i = 0; i < flow.getChildCount(); i++) {
                    android.view.View child = flow.getChildAt(i);
                    if (child == null || child.getId() == R.id.iv_quick_photo) continue;
                    stageIsolatedRowVisibility.put(i, child.getVisibility());
                }
                stageRowsIsolated = true;
            }
            for (Integer index : stageIsolatedRowVisibility.keySet()) {
                android.view.View child = flow.getChildAt(index);
                if (child != null) child.setVisibility(android.view.View.GONE);
            }
            return;
        }
        // Restores by index, which assumes the flow's children were not reordered between
        // isolating and restoring.
        if (!stageRowsIsolated) return;
        for (Integer index : new java.util.ArrayList<>(stageIsolatedRowVisibility.keySet())) {
            android.view.View child = flow.getChildAt(index);
            if (child != null) child.setVisibility(stageIsolatedRowVisibility.get(index));
        }
        stageIsolatedRowVisibility.clear();
        stageRowsIsolated = false;
    }

    /**
     * Tries the first candidate's bitmap if it is not recycled, then the stored shape file. A
     * decode failure falls through.
     */
    private void applyStageShapeFromState(GenCardState c) {
        if (ivStageShape == null) return;
        android.graphics.Bitmap bitmap = !shapeCandidates.isEmpty() && shapeCandidates.get(0) != null
                ? shapeCandidates.get(0).bitmap : null;
        if (bitmap != null && !bitmap.isRecycled()) {
            showStageShapeImage(bitmap);
            return;
        }
        File shapeFile = c.shapeFile != null ? c.shapeFile
                : GenCardStore.resolveShapeFile(this, c.attemptId, null);
        if (shapeFile != null && shapeFile.exists()) {
            try {
                showStageShapeImage(decodeSampledBitmap(android.net.Uri.fromFile(shapeFile), dp(300)));
                return;
            } catch (Exception ignored) { }
        }
        // The view is hidden only for quick card mode before step 5. Otherwise its current state
        // is left as it is.
        if (c.cardMode && c.quick && c.step < 5) {
            ivStageShape.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * 0=done,1=active,2=future,3=error。
     */
    private void applyStageStepState(TextView iconView, TextView labelView, int state) {
        if (iconView == null || labelView == null) return;
        // While a step is active (state 1), its spinner replaces the icon. The icon is hidden only
        // when a spinner view exists for that step.
        int spinnerId = quickSpinnerId(quickStepOfIcon(iconView));
        if (spinnerId != 0) {
            android.widget.ProgressBar spinner = findViewById(spinnerId);
            if (spinner != null) {
                boolean busy = state == 1;
                spinner.setVisibility(busy ? android.view.View.VISIBLE : android.view.View.GONE);
                iconView.setVisibility(busy ? android.view.View.GONE : android.view.View.VISIBLE);
            }
        }
        switch (state) {
            case 0:
                iconView.setText("\u2713");
                iconView.setTextColor(android.graphics.Color.parseColor("#639922"));
                labelView.setTextColor(android.graphics.Color.parseColor("#5F7890"));
                labelView.setTypeface(null, android.graphics.Typeface.NORMAL);
                break;
            case 1:
                iconView.setText("\u25CF");
                iconView.setTextColor(android.graphics.Color.parseColor("#185FA5"));
                labelView.setTextColor(android.graphics.Color.parseColor("#185FA5"));
                labelView.setTypeface(null, android.graphics.Typeface.BOLD);
                break;
            case 3:
                iconView.setText("\u00D7");
                iconView.setTextColor(android.graphics.Color.parseColor("#A32D2D"));
                labelView.setTextColor(android.graphics.Color.parseColor("#A32D2D"));
                labelView.setTypeface(null, android.graphics.Typeface.NORMAL);
                break;
            // Any unknown state is drawn as a future step.
            case 2:
            default:
                iconView.setText("\u25CB");
                iconView.setTextColor(android.graphics.Color.parseColor("#B9C2C9"));
                labelView.setTextColor(android.graphics.Color.parseColor("#97A3AC"));
                labelView.setTypeface(null, android.graphics.Typeface.NORMAL);
                break;
        }
    }

    /**
     * Runs the delivery in a fixed order. It first checks the delivery key, then whether the
     * package is already in the console, and only then inserts the package. A key marked delivered
     * makes any repeat call finish quietly, so the key is written only once the console really
     * holds the package.
     */
    private void autoAddGeneratedPetAndReturn(File pendingDir, File imageFile, String generationKey) {
        if (GenerationDeliveryStore.isDelivered(this, deliveryKey(generationKey))) {
            handleDuplicateDeliveryQuietly();
            finish();
            return;
        }
        try {
            boolean alreadyInConsole;
            // A failed console lookup counts as "not yet in console", so delivery still goes ahead
            // instead of being blocked.
            try {
                alreadyInConsole = pendingDir != null && pendingDir.isDirectory()
                        && PetSettings.getInstance(this).containsCustomPetDir(pendingDir.getAbsolutePath());
            } catch (Exception queryFailure) {
                alreadyInConsole = false;
            }
            // This path marks the key delivered and confirms, but unlike the first check it does
            // not finish the activity.
            if (alreadyInConsole) {
                Log.i("AMiStage", "duplicate delivery blocked by console check. dir=" + pendingDir.getName());
                GenerationDeliveryStore.markDelivered(this, deliveryKey(generationKey));
                reconcileDeliveredGeneration();
                notifyForegroundGenerationStateChanged();
                requestGenerationConfirmation("accepted", () -> { });
                handleDuplicateDeliveryQuietly();
                return;
            }
        } catch (Exception queryCheckFailure) {
            // 控制台查询失败时按未交付继续。
        }
        String deliveredName;
        try {
            // A missing directory or image throws here, so it takes the same failure path as a
            // failed insert. The pending result is left untouched for a retry.
            if (pendingDir == null || !pendingDir.isDirectory() || imageFile == null || !imageFile.isFile()) {
                throw new IOException("generated_package_missing");
            }
            PetSettings settings = PetSettings.getInstance(this);
            String draftName = currentPetNameDraft();
            if (draftName.isEmpty()) draftName = "我的桌宠";
            deliveredName = androidx.work.a0_2.y(draftName);
            settings.promoteCustomPetDir(pendingDir.getAbsolutePath());
            settings.setCustomPetDisplayName(pendingDir.getAbsolutePath(), deliveredName);
            selectDeliveredPetIfForeground(settings, pendingDir, imageFile, deliveredName);
            // The console is re-read after the writes. Only a confirmed insert lets the key be
            // marked delivered.
            if (!settings.containsCustomPetDir(pendingDir.getAbsolutePath())) {
                throw new IOException("console_insert_failed");
            }
            GenerationDeliveryStore.markDelivered(this, deliveryKey(generationKey));
            reconcileDeliveredGeneration();
            notifyForegroundGenerationStateChanged();
            requestGenerationConfirmation("accepted", () -> { });
            if (shapePreviewId != null && !shapePreviewId.trim().isEmpty()) {
                sharedDeliveredPreviewId = shapePreviewId.trim();
            }
        } catch (Exception e) {
            Log.w("CustomPetActivity", "auto add generated pet failed", e);
            exitGenerationStage();
            applySharedGenerationState();
            CreatePetDotStore.markFailure(this);
            Toast.makeText(this, "加入控制台失败，结果已保留，请重试添加", Toast.LENGTH_LONG).show();
            return;
        }
        // The pet is already delivered at this point. Failures below are only logged and never
        // undo the delivery.
        try {
            // The pending result is cleared only after the key is marked delivered, so a crash
            // before this point still leaves it recoverable.
            clearPendingGeneratedPet();
            java.util.HashMap<String, Object> extra = new java.util.HashMap<>();
            extra.put("custom_pet_package_dir", pendingDir.getName());
            androidx.work.a0_2.E(this, pendingDir.getAbsolutePath(), deliveredName);
            backupCustomPetToCloud(pendingDir, deliveredName, "custom_pet_auto_add_to_console");
            trackCustomPetEvent("custom_pet_add_to_console", "custom pet added to console", "success", extra);
            CreatePetDotStore.markNewPet(this, pendingDir.getAbsolutePath());
            boolean attached = summonNewPetToDesktop(pendingDir, imageFile);
            if (attached) {
                Toast.makeText(this, "已加入控制台，它已经到桌面上了", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "已加入控制台，去「我的」看看它吧", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception extra) {
            Log.w("CustomPetActivity", "generated pet delivered; follow-up failed", extra);
        }
        // Runs whether or not the follow-up steps succeeded. Resetting the creator is best effort.
        exitToMineAfterDelivery(true);
        try { resetCreatorForNewPet(); } catch (Exception ignored) { }
    }

    /**
     * The token is read on the calling thread. If reading it throws, no recovery is attempted. The
     * recovery itself runs on a separate thread.
     */
    private void bestEffortRecoverExpressions(File packageDir) {
        if (packageDir == null || !packageDir.isDirectory()) return;
        final String token;
        try {
            token = UserSessionManager.getInstance().getAccessToken(this);
        } catch (Exception e) {
            return;
        }
        new Thread(() -> recoverExpressionsIfNeeded(packageDir, token), "ami-expr-gen-pull").start();
    }

    private void bindActionDurationSelector() {
        if (btnDuration2 != null) btnDuration2.setOnClickListener(v -> onDurationButtonClicked(v));
        if (btnDuration3 != null) btnDuration3.setOnClickListener(v -> onDurationButtonClicked(v));
        if (btnDuration4 != null) btnDuration4.setOnClickListener(v -> onDurationButtonClicked(v));
        if (btnDuration5 != null) btnDuration5.setOnClickListener(v -> onDurationButtonClicked(v));
    }

    private void bindBodyTypeSelector() {
        if (btnBodyFull != null) btnBodyFull.setOnClickListener(v -> onBodyTypeButtonClicked(v));
        if (btnBodyHalf != null) btnBodyHalf.setOnClickListener(v -> onBodyTypeButtonClicked(v));
        if (btnBodyBust != null) btnBodyBust.setOnClickListener(v -> onBodyTypeButtonClicked(v));
    }

    private void bindExpressionSelector() {
        if (btnExpressionHappy != null) btnExpressionHappy.setOnClickListener(v -> onExpressionButtonClicked(v));
        if (btnExpressionOk != null) btnExpressionOk.setOnClickListener(v -> onExpressionButtonClicked(v));
        if (btnExpressionProud != null) btnExpressionProud.setOnClickListener(v -> onExpressionButtonClicked(v));
        refreshExpressionUi();
    }

    private void bindStyleSelector() {
        if (btnStyleAuto != null) btnStyleAuto.setOnClickListener(v -> onStyleButtonClicked(v));
        if (btnStyleKeep != null) btnStyleKeep.setOnClickListener(v -> onStyleButtonClicked(v));
        if (btnStylePixel != null) btnStylePixel.setOnClickListener(v -> onStyleButtonClicked(v));
        if (btnStyleChibi != null) btnStyleChibi.setOnClickListener(v -> onStyleButtonClicked(v));
        if (btnStylePicturebook != null) btnStylePicturebook.setOnClickListener(v -> onStyleButtonClicked(v));
    }

    /**
     * Draws on a 900x900 canvas and scales the keyframe into the rectangle (180,180)-(720,740). A
     * square keyframe therefore comes out 540 px wide by 560 px tall.
     */
    private Bitmap buildDisplayIllustration(Bitmap keyframe) {
        Bitmap out = Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawColor(Color.parseColor("#EAF8FF"));

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#F8FCFF"));
        canvas.drawCircle(155f, 145f, 64f, paint);
        canvas.drawCircle(760f, 165f, 92f, paint);
        paint.setColor(Color.parseColor("#DDF3E7"));
        canvas.drawCircle(120f, 720f, 132f, paint);
        canvas.drawCircle(765f, 710f, 150f, paint);
        paint.setColor(Color.parseColor("#F8F1D8"));
        canvas.drawCircle(450f, 780f, 220f, paint);

        RectF dst = new RectF(180f, 180f, 720f, 740f);
        canvas.drawBitmap(keyframe, null, dst, paint);
        return out;
    }

    /** 合并持久化的卡片状态与内存中的生成状态，并清理残留的运行/终态标记。 */
    private GenCardState buildGenCardState() {
        GenCardState state = GenCardStore.load(this, activeGenerationAttemptId());
        String phase = state.phase == null ? "" : state.phase.trim();
        String jobId = currentGenerationJobId != null && !currentGenerationJobId.trim().isEmpty()
                ? currentGenerationJobId : sharedGenerationJobId;
        // A persisted "full_running" with no local run, no shared run and no job id cannot finish
        // any more. Its stored state and flags are cleared and the card drops back to "input".
        if ("full_running".equals(phase) && !isGenerating && !sharedGenerationRunning
                && (jobId == null || jobId.trim().isEmpty())) {
            Log.i("AMiStage", "render: stale full_running without job -> clear");
            GenCardStore.clearGeneration(this);
            GenCardStore.setQuickOneTapRunning(this, false);
            CreatePetDotStore.setCreateTaskUnfinished(this, false);
            CreatePetDotStore.setRunning(this, false);
            generationPhase = "input";
            state.cardMode = false;
            state.quick = false;
            state.phase = "input";
            state.shapeFile = null;
            return state;
        }
        // A terminal phase is kept for display, but card mode and the one-tap and running flags
        // are cleared so no stale card shows.
        if (("full_failed".equals(phase) || "full_complete".equals(phase))
                && !isGenerating && !sharedGenerationRunning) {
            Log.i("AMiStage", "render: persisted terminal phase=" + phase + " -> no card, clear stale one-tap flag");
            GenCardStore.setQuickOneTapRunning(this, false);
            CreatePetDotStore.setCreateTaskUnfinished(this, false);
            CreatePetDotStore.setRunning(this, false);
            state.cardMode = false;
            state.quick = false;
            state.phase = phase;
            state.shapeFile = null;
            return state;
        }
        // A non-blank in-memory phase overrides the persisted one.
        if (generationPhase != null && !generationPhase.trim().isEmpty()) {
            state.phase = generationPhase;
        }
        state.running = isGenerating || sharedGenerationRunning;
        state.quick = quickOneTapFlow;
        // The step only moves forward, so a lower in-memory step never rewinds a persisted one.
        if (quickActiveStep > state.step) {
            state.step = quickActiveStep;
        }
        if (state.attemptId == null || state.attemptId.isEmpty()) {
            state.attemptId = activeGenerationAttemptId();
        }
        state.jobId = activeJobIdForProbe();
        // The shared start time is used only when none was persisted (value of 0 or less).
        if (state.stageStartedAtMs <= 0L) {
            state.stageStartedAtMs = sharedGenerationStartedAtMs;
        }
        state.cardMode = stageEntryFromQuickEntry || quickOneTapFlow || quickInlineMode || isQuickOneTapPersisted();
        state.candidateCount = shapeCandidates.size();
        state.chosenIndex = candidateSelectedIndex;
        return state;
    }

    /**
     * Produces a 512x512 bitmap. The source is either trimmed to its opaque bounds or cut to a
     * centre square, and null bounds fall back to the centre square. The chosen rectangle is
     * scaled to fill all 512x512 pixels.
     */
    private Bitmap buildSquarePetCanvas(Bitmap source, boolean trimTransparent) {
        Bitmap out = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.TRANSPARENT);
        Rect src = trimTransparent ? findAlphaBounds(source) : centerSquareRect(source);
        if (src == null) src = centerSquareRect(source);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, src, new RectF(0f, 0f, 512f, 512f), paint);
        return out;
    }

    /**
     * The backup is keyed by PetIdentity.of(packageDir), the same id that buildNewCoCreatePetId
     * returns.
     */
    private void backupCustomPetToCloud(File packageDir, String petName, String reason) {
        String petId = PetIdentity.of(packageDir);
        PetCloudBackupWorker.startBackup(this, UserSessionManager.getInstance().getSessionSnapshot(), packageDir, petId);
    }

    /**
     * Lists only actions that have frames, in ACTION_FOLDERS order. The closing brace is indented
     * two spaces, matching its nesting inside the manifest. With only ACT_HAPPY present, the
     * output is {"ACT_HAPPY": "actions/ACT_HAPPY"} spread over lines.
     */
    private String buildPetManifestActionsJson(Map<String, java.util.List<Bitmap>> actionFrames) {
        StringBuilder out = new StringBuilder();
        out.append("{\n");
        boolean first = true;
        for (String actionId : ACTION_FOLDERS) {
            if (!hasActionFrames(actionFrames, actionId)) continue;
            if (!first) out.append(",\n");
            first = false;
            out.append("    \"").append(actionId).append("\": \"actions/").append(actionId).append("\"");
        }
        out.append("\n  }");
        return out.toString();
    }

    /**
     * A null map, or a null or empty duration array, skips that action. Durations are written as
     * given, for example [120, 120, 200].
     */
    private String buildActionMetadataJson(Map<String, int[]> actionDurations) {
        StringBuilder out = new StringBuilder();
        out.append("{\n");
        boolean first = true;
        for (String actionId : ACTION_FOLDERS) {
            int[] durations = actionDurations == null ? null : actionDurations.get(actionId);
            if (durations == null || durations.length == 0) continue;
            if (!first) out.append(",\n");
            first = false;
            out.append("    \"").append(actionId).append("\": {\n");
            out.append("      \"frames_dir\": \"actions/").append(actionId).append("\",\n");
            out.append("      \"durations_ms\": [");
            for (int i = 0; i < durations.length; i++) {
                if (i > 0) out.append(", ");
                out.append(durations[i]);
            }
            out.append("]\n");
            out.append("    }");
        }
        out.append("\n  }");
        return out.toString();
    }

    private String buildNewCoCreatePetId(File packageDir) {
        return PetIdentity.of(packageDir);
    }

    /**
     * When disabled, the back button gets the theme's borderless ripple again. The TypedArray is
     * recycled right after it is read. If that lookup fails, the background is cleared.
     */
    private void applyStageBackDisc(boolean enabled) {
        android.view.View back = findViewById(R.id.iv_back);
        if (back == null) return;
        if (enabled) {
            back.setBackgroundResource(R.drawable.bg_stage_back_disc);
            return;
        }
        try {
            android.content.res.TypedArray attrs = obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
            android.graphics.drawable.Drawable ripple = attrs.getDrawable(0);
            attrs.recycle();
            back.setBackground(ripple);
        } catch (Exception e) {
            back.setBackground(null);
        }
    }
}
