package com.example.jishu_yanzheng.ui;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.recyclerview.widget.s2_2;
import com.example.jishu_yanzheng.data.CreatePetDotStore;
import com.example.jishu_yanzheng.utils.AnalyticsTracker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ywc.AMi.R;

import host.BaseActivity;
import host.ConfirmDialog;
import host.DialogParams;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static shared* fields outlive any one instance of this activity. Instance fields cover only this
 * instance's own run.
 */
public class CustomPetActivity extends BaseActivity {

    private volatile boolean generationCancelled = false;
    private boolean isGenerating = false;
    private Bitmap stageActionPreviewBitmap = null;
    private ScrollView stageGridScroll;

    // ---- two-stage session ----
    private String generationPhase; // input / full_running / preview_ready
    private String shapePreviewId;
    private File shapePreviewFile;
    private volatile Call currentGenerationCall;
    private volatile String currentGenerationJobId;
    private volatile String currentGenerationAttemptId;
    private long generationUiStartedAtMs = 0L;

    // ---- 4-pick candidate state ----
    // Decoded candidate thumbnails shown in the picker grid.
    private final List<ShapeCandidate> shapeCandidates;
    private final List<FailedCandidateSlot> candidateFailedSlots;
    private int pendingCandidateSlots = 0;
    private long quickStageStartedAtMs = 0L;

    private final Uri[] selectedUris = new Uri[3];
    private final Bitmap[] selectedBitmaps = new Bitmap[3];
    private final int[][] selectedSizes;
    private int activeSlot = 0;
    private ImageView ivPreview;
    private View emptyUploadState;
    private MaterialCardView cardPreview;
    private View previewActionPanel;
    private ImageView stageActionPreview;
    private View staticEscapePanel;

    private MaterialButton btnGenerate;
    private ProgressBar progressUploadStep;
    private TextView tvUploadStep;
    private ProgressBar progressImageProcessStep;
    private TextView tvImageProcessStep;
    private ProgressBar progressActionGenerateStep;
    private TextView tvActionGenerateStep;
    private MaterialButton btnAddToConsole;

    private File generatedPackageDir;
    private File generatedPreviewFile;

    private static volatile boolean sharedGenerationRunning = false;
    private static volatile int sharedGenerationProgress = 0;
    private static volatile String sharedGenerationStatus = "";
    private static volatile String sharedGeneratedPackagePath = "";
    private static volatile String sharedGeneratedPreviewPath = "";
    private static volatile String sharedGenerationJobId = "";
    private static volatile String sharedGenerationAttemptId = "";
    private static volatile boolean sharedGenerationFailed = false;
    private static volatile boolean sharedGenerationCancelled = false;
    private static volatile Call sharedGenerationCall = null;
    private static volatile long sharedGenerationStartedAtMs = 0L;

    private void cancelGeneration() {
        // Runs only while a generation is active, so a repeated cancel does nothing.
        if (!isGenerating) return;
        AnalyticsTracker.track(this, "cancel", false);
        exitGenerationStage();
        trackCustomPetEvent("generation_cancelled", "pet generation cancelled by user", "cancelled", null);

        // Decide whether the shape preview should survive BEFORE we reset phase:
        // if a shape preview was already produced (full_running state), keep it.
        boolean keepActiveShapePreview =
                "full_running".equals(generationPhase)
                        && shapePreviewFile != null && shapePreviewFile.exists()
                        && shapePreviewId != null && !shapePreviewId.trim().isEmpty();
        // Capture the active jobId so the server can be told to cancel it.
        String cancelledJobId = currentGenerationJobId != null && !currentGenerationJobId.trim().isEmpty()
                ? currentGenerationJobId
                : sharedGenerationJobId;

        // Both flags are set before the live call is cancelled. Failed is cleared so the shared
        // state reads as cancelled, not failed.
        generationCancelled = true;
        sharedGenerationCancelled = true;
        sharedGenerationRunning = false;
        sharedGenerationFailed = false;

        // Prefers this instance's call and falls back to the static one.
        Call liveCall = currentGenerationCall != null ? currentGenerationCall : sharedGenerationCall;
        if (liveCall != null) {
            liveCall.cancel();
        }
        currentGenerationCall = null;
        sharedGenerationCall = null;
        currentGenerationJobId = "";
        sharedGenerationJobId = "";

        // Ask the server to cancel the job as well.
        queueServerGenerationCancel(cancelledJobId);

        isGenerating = false;
        publishCreatePetRunning();
        generatedPackageDir = null;
        generatedPreviewFile = null;
        clearPendingGeneratedPet();
        clearSelectedSourcePhoto();
        stopGenerationStatusTicker();
        hidePetNameInput();

        // This path persists the preview_ready phase. The else path resets to input and removes
        // the persisted state.
        if (keepActiveShapePreview) {
            // Keep shape preview alive and return to preview_ready.
            generationPhase = "preview_ready";
            persistTwoStageGenerationState();
            showShapePreview();
            setProgress(45, "已取消动作生成，形象仍为你保留");
            setStepState(tvUploadStep, progressUploadStep, "形象已确认", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "透明形象已保留", "done");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
            scrollResultPreviewIntoView();
        } else {
            // No shape preview to keep. Full reset.
            generationPhase = "input";
            // Both clears are no-ops unless ownsGenerationStateForCleanup() returns true.
            clearSingleStageGenerationState();
            clearShapePreview(true);
            resetProgress();
            if (cardPreview != null) cardPreview.setVisibility(View.GONE);
            ivPreview.setImageDrawable(null);
            ivPreview.setVisibility(View.GONE);
            emptyUploadState.setVisibility(View.GONE);
            if (staticEscapePanel != null) staticEscapePanel.setVisibility(View.GONE);
        }
        setButtonsForGenerating(false);
    }

    /**
     * Empties all three slots and their draft files, then sets activeSlot back to 0. A failed
     * draft delete is only logged.
     */
    private void clearSelectedSourcePhoto() {
        for (int i = 0; i < selectedUris.length; i++) {
            clearSlotBitmap(i);
            selectedUris[i] = null;
            selectedSizes[i][0] = 0;
            selectedSizes[i][1] = 0;
            File draft = draftFileForSlot(i);
            if (draft.exists() && !draft.delete()) {
                Log.w("CustomPetActivity", "delete draft source photo failed. slot=" + i);
            }
        }
        activeSlot = 0;
    }

    private void cancelShapePreview() {
        // Dismiss the candidate picker and return to the input stage.
        dismissCandidatePicker();
        clearShapePreview(true);
        onShapePreviewFailed("candidate_dismissed");
    }

    /**
     * Progress line for the candidate picker: how many candidates are out
     * so far and an estimate of the time left.
     */
    private String candidateProgressText(int emittedCount) {
        // Clamped to 0..4, so over-counts and negative counts still render.
        int shown = Math.max(0, Math.min(emittedCount, 4));
        String progress = "已出 " + shown + " / 4 张";
        // The static start time wins over this instance's start time. With neither set, no time
        // estimate is shown.
        long startedAtMs = sharedGenerationStartedAtMs > 0L ? sharedGenerationStartedAtMs : generationUiStartedAtMs;
        if (startedAtMs <= 0L) {
            return progress + " · 正在画";
        }
        // Counts down from 43000 ms after start. For example, 13 s elapsed gives round(30000 /
        // 1000.0) = 30 s. At 5 s or less, or past 43 s (negative), the short "almost done" text is
        // shown instead.
        long remainSeconds = Math.round((43000L - (System.currentTimeMillis() - startedAtMs)) / 1000.0);
        if (remainSeconds <= 5L) {
            return progress + " · 快好了";
        }
        return progress + " · 约还要 " + remainSeconds + " 秒";
    }

    /** User-facing label for a candidate style_id. */
    private String candidateStyleLabel(String styleId) {
        // Null or blank gives "". An unknown id comes back trimmed but otherwise unchanged.
        if (styleId == null || styleId.trim().isEmpty()) return "";
        String key = styleId.trim();
        if ("keep".equals(key)) return "保留原样";
        if ("pixel".equals(key)) return "像素";
        if ("handdrawn".equals(key)) return "手绘";
        if ("chibi".equals(key)) return "Q版";
        if ("picturebook".equals(key)) return "绘本";
        if ("soft3d".equals(key)) return "3D";
        if ("auto".equals(key)) return "默认";
        return key;
    }

    /**
     * Tile height for the two-column candidate grid, fitted to the scroll
     * viewport height and clamped between 88dp and 150dp.
     */
    private int candidateTileHeightPx() {
        // Two columns, so (tiles + 1) / 2 rounds up. With 3 tiles, (3 + 1) / 2 = 2 rows. With no
        // tiles the floor of 1 row avoids dividing by zero.
        int rows = Math.max(1, (candidateFailedSlots.size() + shapeCandidates.size() + pendingCandidateSlots + 1) / 2);
        int viewportHeight = stageGridScroll == null ? 0 : stageGridScroll.getHeight();
        // Height is 0 before the scroll view is laid out, so the 150 ceiling is used.
        if (viewportHeight <= 0) {
            return dp(150);
        }
        int labelHeight = dp(38);
        // For example, a viewport of 400 with 2 rows gives 400 / 2 - 38 = 162, which is capped to
        // 150. With 4 rows, 100 - 38 = 62 is raised to the 88 floor.
        int perRow = viewportHeight / rows - labelHeight;
        return Math.max(dp(88), Math.min(perRow, dp(150)));
    }

    /** Largest centered square rect inside a bitmap, in source-pixel coords. */
    private Rect centerSquareRect(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        // A 400x300 bitmap gives side 300, left 50, top 0, so the rect is (50, 0, 350, 300).
        int side = Math.min(w, h);
        int left = Math.max(0, (w - side) / 2);
        int top = Math.max(0, (h - side) / 2);
        return new Rect(left, top, left + side, top + side);
    }

    /** In-memory staged candidate. */
    public static final class ShapeCandidate {
        final int index;
        final String styleId;
        final String previewId;
        Bitmap bitmap;

        public ShapeCandidate(int index, String styleId, String previewId, Bitmap bitmap) {
            this.index = index;
            // Null ids are stored as "" so callers can compare without null checks.
            this.styleId = styleId == null ? "" : styleId;
            this.previewId = previewId == null ? "" : previewId;
            this.bitmap = bitmap;
        }

        /**
         * Null entries and already-recycled bitmaps are skipped. The list and its references are
         * left as they are, so those bitmaps must not be drawn afterwards.
         */
        public static void recycleAll(List<ShapeCandidate> list) {
            if (list == null) return;
            for (ShapeCandidate item : list) {
                if (item == null) continue;
                if (item.bitmap != null && !item.bitmap.isRecycled()) {
                    item.bitmap.recycle();
                }
            }
        }
    }

    public static final class FailedCandidateSlot {
        final int index;
        final String styleId;
        final String reasonCode;

        public FailedCandidateSlot(int index, String styleId, String reasonCode) {
            this.index = index;
            this.styleId = styleId == null ? "" : styleId;
            this.reasonCode = reasonCode == null ? "" : reasonCode;
        }
    }

    private void clearEmotionUpgradeState() {
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit()
                .remove("emotion_upgrade_job_id")
                .remove("emotion_upgrade_package_dir")
                .remove("emotion_upgrade_user_id")
                .apply();
    }

    private void clearShapePreview(boolean deleteFiles) {
        // Does nothing unless this instance owns the generation state.
        if (!ownsGenerationStateForCleanup()) {
            return;
        }
        File fileToDelete = shapePreviewFile;
        // With no file in memory, falls back to the persisted path so that file still gets
        // deleted.
        if (fileToDelete == null) {
            String storedPath = getSharedPreferences("custom_pet_creator", MODE_PRIVATE)
                    .getString("shape_preview_file", "");
            if (storedPath != null && !storedPath.trim().isEmpty()) {
                fileToDelete = new File(storedPath);
            }
        }
        if (deleteFiles && fileToDelete != null && fileToDelete.exists()) {
            // The result of the delete is ignored.
            fileToDelete.delete();
        }
        if (deleteFiles) {
            deleteRecursively(stageCandidatesCacheDir());
        }
        // Memory and persisted keys are reset, and the task is marked not unfinished, even when
        // deleteFiles is false.
        shapePreviewFile = null;
        shapePreviewId = "";
        currentGenerationJobId = "";
        currentGenerationAttemptId = "";
        generationPhase = "input";
        if (previewActionPanel != null) previewActionPanel.setVisibility(View.GONE);
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit()
                .remove("generation_phase")
                .remove("shape_preview_id")
                .remove("shape_preview_file")
                .remove("active_job_id")
                .remove("active_attempt_id")
                .apply();
        CreatePetDotStore.setCreateTaskUnfinished(this, false);
    }

    private void clearPendingGeneratedPet() {
        if (!ownsGenerationStateForCleanup()) {
            return;
        }
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit()
                .remove("pending_package_dir")
                .remove("pending_preview_file")
                .remove("pending_pet_name")
                .remove("pending_delivery_job_id")
                .apply();
    }

    private void clearQuickStageAnchor() {
        // Exceptions from the preferences write are swallowed. The in-memory anchor below is still
        // reset.
        try {
            getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit()
                    .remove("quick_stage_started_at_ms")
                    .remove("quick_stage_step")
                    .apply();
        } catch (Exception ignored) {
        }
        quickStageStartedAtMs = 0L;
    }

    private void clearSingleStageGenerationState() {
        if (!ownsGenerationStateForCleanup()) {
            return;
        }
        // Persisted preview keys are removed here, but shapePreviewFile and shapePreviewId in
        // memory are left alone.
        currentGenerationJobId = "";
        currentGenerationAttemptId = "";
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit()
                .remove("generation_phase")
                .remove("active_job_id")
                .remove("active_attempt_id")
                .remove("generation_started_at_ms")
                .remove("shape_preview_id")
                .remove("shape_preview_file")
                .apply();
    }

    private void clearSharedGeneratedPet() {
        if (!ownsGenerationStateForCleanup()) {
            return;
        }
        // Leaves sharedGenerationRunning, sharedGenerationCall and the start time untouched.
        sharedGeneratedPackagePath = "";
        sharedGeneratedPreviewPath = "";
        sharedGenerationProgress = 0;
        sharedGenerationStatus = "";
        sharedGenerationFailed = false;
        sharedGenerationCancelled = false;
        sharedGenerationJobId = "";
        sharedGenerationAttemptId = "";
    }

    /**
     * slotIndex must be 0..2, the length of the slot arrays. Clearing any slot also discards the
     * shape preview and the pending pet.
     */
    private void clearSlot(int slotIndex, boolean deleteDraft) {
        if (!ownsGenerationStateForCleanup()) {
            return;
        }
        clearSlotBitmap(slotIndex);
        clearShapePreview(true);
        clearPendingGeneratedPet();
        selectedUris[slotIndex] = null;
        selectedSizes[slotIndex][0] = 0;
        selectedSizes[slotIndex][1] = 0;

        if (deleteDraft) {
            File draft = draftFileForSlot(slotIndex);
            if (draft.exists()) {
                draft.delete();
            }
        }

        // The active slot moves to the first filled slot. If none is left, activeSlot keeps its
        // old index.
        if (activeSlot == slotIndex && firstFilledSlot() >= 0) {
            activeSlot = firstFilledSlot();
        }

        generatedPackageDir = null;
        generatedPreviewFile = null;
        if (cardPreview != null) {
            cardPreview.setVisibility(View.GONE);
        }
        ivPreview.setImageDrawable(null);
        ivPreview.setVisibility(View.GONE);
        emptyUploadState.setVisibility(View.GONE);
        hidePetNameInput();
        // Generate stays enabled only while at least one slot still holds a photo.
        btnGenerate.setEnabled(firstFilledSlot() >= 0);
        btnAddToConsole.setEnabled(false);
        hideGeneratedShareButton();
        resetProgress();
        refreshSlots();
    }

    private void clearSlotBitmap(int slotIndex) {
        if (selectedBitmaps[slotIndex] != null && !selectedBitmaps[slotIndex].isRecycled()) {
            selectedBitmaps[slotIndex].recycle();
        }
        selectedBitmaps[slotIndex] = null;
    }

    private void clearStageActionPreview() {
        // The bitmap is detached from the view before it is recycled, so the view never draws a
        // recycled bitmap.
        if (stageActionPreview != null) stageActionPreview.setImageDrawable(null);
        if (stageActionPreviewBitmap != null && !stageActionPreviewBitmap.isRecycled()) {
            stageActionPreviewBitmap.recycle();
        }
        stageActionPreviewBitmap = null;
    }

    /**
     * Decode Custom-style base64 candidates from the server response into
     * in-memory {@link ShapeCandidate} thumbnails. Skips entries whose
     * previews are already in {@code known} (multi-round dedup). Returns
     * true when at least one new candidate was added to {@code out}.
     */
    private boolean collectCustomCandidates(JSONArray jsonCandidates,
                                            List<ShapeCandidate> out,
                                            Set<String> known) {
        if (jsonCandidates == null) return false;
        boolean anyNew = false;
        for (int i = 0; i < jsonCandidates.length(); i++) {
            JSONObject c = jsonCandidates.optJSONObject(i);
            if (c == null) continue;
            String pid = c.optString("preview_id", "");
            // Entries with no preview_id, or one already seen, are skipped.
            if (pid.isEmpty() || known.contains(pid)) continue;
            String b64 = c.optString("image_base64", "");
            if (b64.isEmpty()) continue;
            Bitmap bmp = null;
            // Bad base64 throws IllegalArgumentException, and undecodable bytes give a null
            // bitmap. Either way the entry is skipped.
            try {
                byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception ignored) {
            }
            if (bmp == null) continue;
            // The id is marked known only after a successful decode, so a failed entry can be
            // taken in a later round.
            known.add(pid);
            // A missing index falls back to the entry's array position.
            out.add(new ShapeCandidate(c.optInt("index", i),
                    c.optString("style_id", ""),
                    pid,
                    bmp));
            anyNew = true;
        }
        // Keep candidates ordered by their slot index.
        Collections.sort(out, new Comparator<ShapeCandidate>() {
            @Override
            public int compare(ShapeCandidate a, ShapeCandidate b) {
                return Integer.compare(a.index, b.index);
            }
        });
        return anyNew;
    }

    private void collectFailedCandidateSlots(JSONArray failedSlots) {
        // Null leaves the current failed slots untouched. A non-null array, even an empty one,
        // replaces them all.
        if (failedSlots == null) return;
        List<FailedCandidateSlot> nextFailedSlots = new ArrayList<>();
        for (int i = 0; i < failedSlots.length(); i++) {
            JSONObject item = failedSlots.optJSONObject(i);
            if (item == null) continue;
            nextFailedSlots.add(new FailedCandidateSlot(
                    item.optInt("index", i),
                    item.optString("style_id", ""),
                    item.optString("reason_code", "")
            ));
        }
        candidateFailedSlots.clear();
        candidateFailedSlots.addAll(nextFailedSlots);
    }

    /** Asks whether to discard the selected photo before leaving. */
    private void confirmAbandonPhotoThenLeave() {

        // A dialog shown on a finishing or destroyed activity cannot attach to its window.
        if (isFinishing() || isDestroyed()) return;

        LinearLayout root = new LinearLayout(this);

        root.setOrientation(LinearLayout.VERTICAL);

        root.setBackgroundResource(R.drawable.bg_calm_panel);

        root.setPadding(dp(22), dp(18), dp(22), dp(14));



        TextView title = new TextView(this);

        title.setText("要放弃这张照片吗？");

        title.setTextColor(Color.parseColor("#245A78"));

        title.setTextSize(18f);

        title.setTypeface(null, android.graphics.Typeface.BOLD);

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        root.addView(title, new LinearLayout.LayoutParams(-1, -2));



        TextView message = new TextView(this);

        message.setText("放弃后会清掉这张照片，并回到发现页。想重新做，再点「+」选一张就行。");

        message.setTextColor(Color.parseColor("#5C8FB0"));

        message.setTextSize(14f);

        message.setLineSpacing(dp(3), 1f);

        LinearLayout.LayoutParams messageLp =

                new LinearLayout.LayoutParams(-1, -2);

        messageLp.setMargins(0, dp(8), 0, 0);

        root.addView(message, messageLp);



        LinearLayout actions = new LinearLayout(this);

        actions.setOrientation(LinearLayout.HORIZONTAL);

        actions.setGravity(Gravity.END);



        MaterialButton stay = new MaterialButton(this, null);

        stay.setText("再想想");

        stay.setTextColor(Color.WHITE);

        stay.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#202328")));

        stay.setElevation(0f);



        MaterialButton leave = new MaterialButton(this, null);

        leave.setText("放弃并返回");

        leave.setTextColor(Color.parseColor("#245A78"));

        leave.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));

        leave.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#CCE9F6")));

        leave.setStrokeWidth(dp(1));

        leave.setCornerRadius(dp(8));

        leave.setElevation(0f);



        LinearLayout.LayoutParams stayLp = new LinearLayout.LayoutParams(dp(112), dp(46));

        actions.addView(stay, stayLp);

        LinearLayout.LayoutParams leaveLp = new LinearLayout.LayoutParams(dp(132), dp(46));

        leaveLp.setMargins(dp(10), 0, 0, 0);

        actions.addView(leave, leaveLp);

        LinearLayout.LayoutParams actionsLp =

                new LinearLayout.LayoutParams(-1, -2);

        actionsLp.setMargins(0, dp(16), 0, 0);

        root.addView(actions, actionsLp);



        s2_2 builder = new s2_2(this);

        ((DialogParams) builder.b).customView = root;

        ConfirmDialog dialog = builder.a();

        // Listeners are set only after the dialog exists, because both lambdas capture it.
        stay.setOnClickListener(view -> dialog.dismiss());

        leave.setOnClickListener(view -> {

            // The photo is cleared before leaving, so home() starts from an empty picker.
            clearSelectedSourcePhoto();

            hideResumeChip();

            dialog.dismiss();

            home();

        });

        dialog.show();

        if (dialog.getWindow() != null) {

            // Set after show(), since the window is null-checked here. The transparent background
            // lets the panel's own background show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }

    }

}
