package com.example.jishu_yanzheng.ui;

import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.google.android.material.button.MaterialButton;
import com.ywc.AMi.R;
import host.BaseActivity;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomPetActivity extends BaseActivity {
    /**
     * These are static, so they outlive a single activity instance and act as the fallback when
     * the instance ids are blank.
     */
    private static volatile String sharedGenerationJobId = "";
    private static volatile String sharedGenerationAttemptId = "";
    private MaterialButton btnAddToConsole;
    private View creationFlowContent;
    private EditText etPetName;
    private File generatedPackageDir;
    private File generatedPreviewFile;
    private View generationStagePanel;
    private boolean isGenerating;
    private View llActionDuration;
    private View llBodyTypeSelector;
    private View llExpressionOption;
    private View llStyleSelector;
    private int quickActiveStep;
    private boolean quickInlineMode;
    private boolean quickOneTapFlow;
    private ProgressBar stageProgressBar;
    private TextView tvImageSlotHint;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private float stageProgressValue;
    private float stageProgressTarget;
    private final List<ShapeCandidate> shapeCandidates;
    private final List<ImageView> candidateViews;
    private final List<LinearLayout> candidateCellViews;
    private int activeSlot;
    private volatile String currentGenerationJobId;
    private volatile String currentGenerationAttemptId;
    private String generationPhase;
    private final List<ImageView> candidateTileImages;

    public static final class PreviewResult {
        Bitmap bitmap;
        long durationMs;
        boolean success;
        String failureReason = "";
        String previewId = "";

        /**
         * The private constructor limits creation to the enclosing class. failureReason and
         * previewId start as empty strings, not null.
         */
        private PreviewResult() {}
    }

    public static final class ShapeCandidate {
        final int index;
        final String styleId;
        final String previewId;
        Bitmap bitmap;

        public ShapeCandidate(int index, String styleId, String previewId, Bitmap bitmap) {
            this.index = index;
            // Null ids are stored as empty strings, so readers need no null checks.
            this.styleId = styleId == null ? "" : styleId;
            this.previewId = previewId == null ? "" : previewId;
            this.bitmap = bitmap;
        }

        public static void recycleAll(List<ShapeCandidate> list) {
            if (list != null) {
                for (ShapeCandidate candidate : list) {
                    if (candidate != null) {
                        Bitmap bitmap = candidate.bitmap;
                        // Null candidates and bitmaps that are already recycled are skipped. The
                        // fields still reference the recycled bitmaps, which must not be drawn
                        // afterward.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            candidate.bitmap.recycle();
                        }
                    }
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
            // Null style ids and reason codes become empty strings, so the reason-code comparison
            // never sees null.
            this.styleId = styleId == null ? "" : styleId;
            this.reasonCode = reasonCode == null ? "" : reasonCode;
        }
    }

    private void abandonPhotoAndLeave() {
        // The event is tracked first, then the screen is left, and only after that is the picked
        // photo discarded.
        trackCustomPetEvent("custom_photo_abandon_back",
                "abandon picked photo by back", "success", null);
        leaveCreatorToDiscover();
        discardSelectedSourcePhotoSilently();
    }

    // Only results for the signed-in account that match the active attempt and job are accepted.
    private boolean acceptsGenerationResult(CutoutResult result) {
        if (result != null && UserSessionManager.getInstance().isCurrentAccount(result.account)) {
            String generationAttemptId = result.generationAttemptId;
            String attemptId;
            if (generationAttemptId == null) {
                attemptId = "";
            } else {
                attemptId = generationAttemptId.trim();
            }
            String activeAttemptId = getSharedPreferences("custom_pet_creator", 0).getString("active_attempt_id", "");
            // A stored active attempt id or a result with no attempt id lets the checks continue.
            // A result that carries an attempt id while no attempt is stored is rejected.
            if (activeAttemptId != null && !activeAttemptId.isEmpty() || attemptId.isEmpty()) {
                // When an attempt is stored, the result's trimmed attempt id must match it
                // exactly.
                if (activeAttemptId != null && !activeAttemptId.isEmpty() && !activeAttemptId.equals(attemptId)) {
                    return false;
                }
                // The static id is checked as well, so a result that passes the stored id still
                // fails if this process started a different attempt.
                if (!sharedGenerationAttemptId.isEmpty() && !sharedGenerationAttemptId.equals(attemptId)) {
                    return false;
                }
                String activeJobId = getSharedPreferences("custom_pet_creator", 0).getString("active_job_id", "");
                String jobId = result.jobId;
                // The job id is enforced only when both sides are non-empty. A blank job id on
                // either side accepts the result.
                return jobId == null || jobId.isEmpty() || activeJobId == null || activeJobId.isEmpty()
                        || activeJobId.equals(result.jobId);
            }
            return false;
        }
        return false;
    }

    private String activeGenerationAttemptId() {
        String attemptId;
        // The instance id wins only when it is not blank. The result is always trimmed and never
        // null.
        if (this.currentGenerationAttemptId != null && !this.currentGenerationAttemptId.trim().isEmpty()) {
            attemptId = this.currentGenerationAttemptId;
        } else {
            attemptId = sharedGenerationAttemptId;
        }
        if (attemptId == null) {
            return "";
        }
        return attemptId.trim();
    }

    private String activeJobIdForProbe() {
        String jobId;
        // Same precedence as the attempt id: a non-blank instance job id wins over the static one.
        if (this.currentGenerationJobId != null && !this.currentGenerationJobId.trim().isEmpty()) {
            jobId = this.currentGenerationJobId;
        } else {
            jobId = sharedGenerationJobId;
        }
        if (jobId == null) {
            return "";
        }
        return jobId.trim();
    }

    private void addGeneratedPetToConsole() {
        // Both the package directory and an existing preview file are required. Otherwise only the
        // prompt toast is shown.
        if (generatedPackageDir != null) {
            File previewFile = this.generatedPreviewFile;
            if (previewFile != null && previewFile.exists()) {
                PetSettings settings = PetSettings.getInstance(this);
                EditText nameInput = this.etPetName;
                String defaultName = "\u6211\u7684\u684c\u5ba0";
                String typedName;
                if (nameInput == null) {
                    typedName = "\u6211\u7684\u684c\u5ba0";
                } else {
                    typedName = androidx.activity.h_2.e(nameInput);
                }
                String displayName = !typedName.isEmpty() ? typedName : defaultName;
                EditText nameInputAgain = this.etPetName;
                // When the name field is absent or blank, the second fallback literal is used
                // rather than displayName.
                String petName = androidx.work.a0_2.y(nameInputAgain == null || nameInputAgain.getText().toString().trim().isEmpty()
                        ? "\u672a\u547d\u540d" : displayName);
                // The pet is registered and its preview and name are stored before it becomes the
                // active pet.
                settings.registerCustomPet(generatedPackageDir.getAbsolutePath());
                settings.setCustomPetPreview(generatedPackageDir.getAbsolutePath(), this.generatedPreviewFile.getAbsolutePath());
                settings.setCustomPetEnabled(true);
                settings.setCustomPetName(generatedPackageDir.getAbsolutePath(), petName);
                settings.setActivePetName(petName);
                settings.setActivePetPackageDir(generatedPackageDir.getAbsolutePath());
                settings.setActivePetPreviewPath(this.generatedPreviewFile.getAbsolutePath());
                settings.setActivePetUpdatedAt(System.currentTimeMillis());
                settings.setActivePetSource("custom_local_pet");
                // The button is disabled after a successful add so the same package is not
                // registered twice from this screen.
                btnAddToConsole.setEnabled(false);
                btnAddToConsole.setText("\u5df2\u6dfb\u52a0\u5230\u63a7\u5236\u53f0");
                setProgress(100, "\u5df2\u6dfb\u52a0\u5230\u63a7\u5236\u53f0");
                HashMap<String, Object> extras = new HashMap<>();
                // Analytics get only the directory name, not the full path.
                extras.put("custom_pet_package_dir", generatedPackageDir.getName());
                androidx.work.a0_2.E(this, generatedPackageDir.getAbsolutePath(), petName);
                backupCustomPetToCloud(generatedPackageDir, petName, "custom_pet_add_to_console_legacy");
                trackCustomPetEvent("custom_pet_add_to_console", "custom pet added to console", "success", extras);
                summonNewPetToDesktop(generatedPackageDir, this.generatedPreviewFile);
                Toast.makeText(this, "\u5df2\u6dfb\u52a0\u5230\u63a7\u5236\u53f0", 0).show();
                return;
            }
        }
        Toast.makeText(this, "\u8bf7\u5148\u751f\u6210\u5ba0\u7269", 0).show();
    }

    private void addGeneratedPetToConsoleClean() {
        if (generatedPackageDir != null) {
            File previewFile = this.generatedPreviewFile;
            if (previewFile != null && previewFile.exists()) {
                SharedPreferences sharedPreferences = getSharedPreferences("custom_pet_creator", 0);
                // contains() is tested, so a stored empty job id still takes the auto-add path,
                // with "" passed on.
                if (sharedPreferences.contains("pending_delivery_job_id")) {
                    autoAddGeneratedPetAndReturn(generatedPackageDir, this.generatedPreviewFile,
                            sharedPreferences.getString("pending_delivery_job_id", ""));
                    return;
                }
                requestGenerationConfirmation("accepted", new CreatorTask(this, 18));
                return;
            }
        }
        Toast.makeText(this, "\u8bf7\u5148\u751f\u6210\u5ba0\u7269", 0).show();
    }

    private void animateStageProgress(float targetPercent) {
        // The value is clamped to 0..100 and never moves backward. For example, a target of 140
        // becomes 100, and a target of 30 while the value is already 55 stays at 55.
        float clamped = Math.max(0.0F, Math.min(100.0F, targetPercent));
        float currentValue = this.stageProgressValue;
        if (clamped < currentValue) {
            clamped = currentValue;
        }
        stageProgressTarget = clamped;
        // The stored value moves to the target at once. Only the bar animates, from its displayed
        // progress to the rounded target over 600 ms.
        this.stageProgressValue = clamped;
        ProgressBar progressBar = this.stageProgressBar;
        if (progressBar == null) {
            return;
        }
        ObjectAnimator.ofInt(progressBar, "progress",
                progressBar.getProgress(), Math.round(stageProgressTarget)).setDuration(600L).start();
    }

    private void appendCandidateCell(LinearLayout row, int index) {
        ShapeCandidate candidate = shapeCandidates.get(index);
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(1);
        cell.setPadding(dp(4), dp(10), dp(4), dp(4));
        // One handler serves both the cell and the image, so a tap on either selects the same
        // index.
        CreatorClickHandler clickHandler = new CreatorClickHandler(this, index, 2);
        cell.setOnClickListener(clickHandler);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(candidate.bitmap);
        image.setPadding(dp(4), dp(4), dp(4), dp(4));
        image.setOnClickListener(clickHandler);
        // This list feeds applyCandidateTileHeights, which resizes only these images.
        candidateTileImages.add(image);
        cell.addView(image, new LinearLayout.LayoutParams(-1, candidateTileHeightPx()));
        String label = candidateStyleLabel(candidate.styleId);
        if (!label.isEmpty()) {
            TextView labelView = new TextView(this);
            labelView.setText(label);
            labelView.setTextSize(12.0F);
            labelView.setGravity(17);
            labelView.setTextColor(Color.parseColor("#617487"));
            cell.addView(labelView, new LinearLayout.LayoutParams(-1, -2));
        }
        // Zero width with weight 1 splits the row evenly among cells.
        row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1.0F));
        // candidateViews holds images of successful candidates only. candidateCellViews holds
        // every cell, including failed and pending ones, so their indexes can differ.
        candidateViews.add(image);
        candidateCellViews.add(cell);
    }

    private void appendCoCreateAction(JSONArray array, String actionId, String actionName) throws Exception {
        JSONObject object = androidx.activity.h_2.o("id", actionId, "name", actionName);
        // Every action is added with status "active". A JSON error propagates to the caller.
        object.put("status", "active");
        array.put(object);
    }

    private void appendFailedCandidateCell(LinearLayout row, FailedCandidateSlot slot) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(1);
        cell.setPadding(dp(4), dp(10), dp(4), dp(4));
        cell.setBackgroundColor(Color.parseColor("#F2F4F7"));
        cell.setClickable(false);
        // Only this reason code gets the distinct message and red text. Every other code shows the
        // generic failure text.
        boolean sensitive = "input_image_sensitive".equals(slot.reasonCode);
        TextView messageView = new TextView(this);
        messageView.setText(sensitive ? "\u7167\u7247\u6ca1\u901a\u8fc7\u5ba1\u6838" : "\u751f\u6210\u5931\u8d25");
        messageView.setTextSize(13.0F);
        messageView.setGravity(17);
        messageView.setTextColor(Color.parseColor(sensitive ? "#A32D2D" : "#8A96A3"));
        // This height is fixed. The cell is not in candidateTileImages, so later tile-height
        // changes leave it unchanged.
        cell.addView(messageView, new LinearLayout.LayoutParams(-1, dp(150)));
        String label = candidateStyleLabel(slot.styleId);
        if (!label.isEmpty()) {
            TextView labelView = new TextView(this);
            labelView.setText(label);
            labelView.setTextSize(12.0F);
            labelView.setGravity(17);
            labelView.setTextColor(Color.parseColor("#617487"));
            cell.addView(labelView, new LinearLayout.LayoutParams(-1, -2));
        }
        row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1.0F));
        candidateCellViews.add(cell);
    }

    private void appendPendingCandidateCell(LinearLayout row) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(1);
        cell.setPadding(dp(4), dp(10), dp(4), dp(4));
        cell.setBackgroundColor(Color.parseColor("#F2F4F7"));
        cell.setClickable(false);
        LinearLayout spinnerHolder = new LinearLayout(this);
        spinnerHolder.setGravity(17);
        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminate(true);
        spinnerHolder.addView(spinner, new LinearLayout.LayoutParams(dp(24), dp(24)));
        // The pending cell uses the tile height when created but is not resized later.
        cell.addView(spinnerHolder, new LinearLayout.LayoutParams(-1, candidateTileHeightPx()));
        row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1.0F));
        candidateCellViews.add(cell);
    }

    private void applyCandidateTileHeights() {
        if (!candidateTileImages.isEmpty()) {
            int tileHeightPx = candidateTileHeightPx();
            Iterator<ImageView> iterator = candidateTileImages.iterator();
            while (iterator.hasNext()) {
                View view = iterator.next();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Views without layout params are skipped. Params are reassigned only when the
                // height differs, which avoids needless relayouts.
                if (layoutParams != null && layoutParams.height != tileHeightPx) {
                    layoutParams.height = tileHeightPx;
                    view.setLayoutParams(layoutParams);
                }
            }
        }
    }

    private void applyChipState(MaterialButton button, boolean selected) {
        if (button == null) {
            return;
        }
        button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(selected ? "#B9DEF2" : "#FFFFFF")));
        button.setStrokeColor(ColorStateList.valueOf(Color.parseColor(selected ? "#4B91B8" : "#DDE1DE")));
        button.setStrokeWidth(dp(selected ? 2 : 1));
        button.setTextColor(Color.parseColor("#245A78"));
    }

    private void applyCreationModeUi() {
        View flowContent = this.creationFlowContent;
        if (flowContent != null) {
            // 0 is VISIBLE and 8 is GONE. This mode always uses a single photo slot, so slots two
            // and three are hidden.
            flowContent.setVisibility(0);
        }
        View slotTwo = findViewById(R.id.card_image_slot_2);
        View slotThree = findViewById(R.id.card_image_slot_3);
        if (slotTwo != null) {
            slotTwo.setVisibility(8);
        }
        if (slotThree != null) {
            slotThree.setVisibility(8);
        }
        TextView slotHint = this.tvImageSlotHint;
        if (slotHint != null) {
            slotHint.setText("\u70b9\u7167\u7247\u53ef\u4ee5\u6362\u4e00\u5f20\u3002");
        }
        View styleSelector = this.llStyleSelector;
        if (styleSelector != null) {
            styleSelector.setVisibility(0);
        }
        View bodyTypeSelector = this.llBodyTypeSelector;
        if (bodyTypeSelector != null) {
            bodyTypeSelector.setVisibility(0);
        }
        View expressionOption = this.llExpressionOption;
        if (expressionOption != null) {
            expressionOption.setVisibility(0);
        }
        View actionDuration = this.llActionDuration;
        if (actionDuration != null) {
            actionDuration.setVisibility(0);
        }
        updateGenerateButtonLabel();
    }

    private void applyIncomingSourcePhoto() {
        Uri uri;
        if (getIntent() == null) {
            uri = null;
        } else {
            uri = getIntent().getData();
        }
        if (uri == null) {
            return;
        }
        // A photo passed in the launching intent's data always goes to the first slot.
        activeSlot = 0;
        handlePickedImage(uri);
    }
}
