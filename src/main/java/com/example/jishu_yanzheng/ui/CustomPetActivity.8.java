package com.example.jishu_yanzheng.ui;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.CreatePetDotStore;
import com.example.jishu_yanzheng.data.GenerationDeliveryStore;
import com.example.jishu_yanzheng.pipeline.PipelineNode;
import com.example.jishu_yanzheng.utils.AnalyticsTracker;
import com.example.jishu_yanzheng.utils.OperationTracker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import app.support.PetSummonHelpers;
import host.BaseActivity;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import org.json.JSONObject;

/**
 * Custom pet creation screen.
 */
public class CustomPetActivity extends BaseActivity {

    // Generation state shared across activity instances.
    private static volatile boolean sharedGenerationRunning;
    private static volatile int sharedGenerationProgress;
    private static volatile String sharedGenerationStatus = "";
    private static volatile long sharedGenerationStartedAtMs;
    private static volatile boolean sharedGenerationCancelled;
    private static volatile String sharedGeneratedPackagePath = "";
    private static volatile String sharedGeneratedPreviewPath = "";
    private static volatile String sharedGenerationJobId = "";
    private static volatile String sharedGenerationAttemptId = "";
    private static volatile boolean sharedGenerationFailed;

    private ImageView ivPreview;
    private MaterialCardView cardPreview;

    private View staticEscapePanel;
    private EditText etPetName;
    private View resultActionPanel;
    private TextView tvPetNameLabel;
    private MaterialButton btnAddToConsole;

    private View imageSlotRow;

    /**
     * These three arrays are parallel and indexed by slot 0 to 2. A slot counts as filled when its
     * Uri is non-null.
     */
    private final Uri[] selectedUris = new Uri[3];
    private final Bitmap[] selectedBitmaps = new Bitmap[3];
    private final int[][] selectedSizes = new int[3][2];

    /**
     * A value of -1 means no slot is chosen yet.
     */
    private int activeSlot = -1;

    private boolean isGenerating;
    private volatile boolean generationCancelled;
    private boolean leavingCreatorAfterCancel;
    private volatile Call currentGenerationCall;

    private boolean quickInlineMode;
    private boolean quickOneTapFlow;
    private boolean stagePhotoCardMode;

    private View generationStagePanel;
    private View llQuickEntry;
    private TextView tvUploadStep, tvImageProcessStep, tvActionGenerateStep;
    private ProgressBar progressUploadStep, progressImageProcessStep, progressActionGenerateStep;
    private TextView tvActionGenerateDetail;
    private MaterialButton btnShareGeneratedPet;

    private File generatedPackageDir;
    private File generatedPreviewFile;
    private File shapePreviewFile;
    private String shapePreviewId;
    private String generationPhase;

    private volatile String currentGenerationJobId;
    private volatile String currentGenerationAttemptId = "";
    private View emptyUploadState;
    private TextView tvAigcPreviewBadge;

    private static boolean isKnownBodyType(String bodyType) {
        return "full".equals(bodyType) || "half".equals(bodyType) || "bust".equals(bodyType);
    }

    private boolean isKnownStyle(String style) {
        return "auto".equals(style)
                || "keep".equals(style)
                || "pixel".equals(style)
                || "chibi".equals(style)
                || "picturebook".equals(style);
    }

    /**
     * Every shared flag is reset before any UI work. This way, other instances reading the shared
     * state see a fresh run and not the previous result or failure.
     */
    private void generatePet() {
        int firstFilledSlot = firstFilledSlot();
        if (firstFilledSlot < 0 || selectedUris[firstFilledSlot] == null) {
            Toast.makeText(this, "\u8bf7\u5148\u9009\u62e9\u4e00\u5f20\u56fe\u7247", Toast.LENGTH_SHORT).show();
            return;
        }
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
        // A fresh attempt id is made for every run and mirrored to the shared state.
        // isDuplicateDelivery builds its delivery key from this id.
        currentGenerationAttemptId = AssetIds.newRequestId("PET");
        sharedGenerationAttemptId = currentGenerationAttemptId;
        // The job id stays empty in both the instance and shared copies until a job is known.
        sharedGenerationJobId = "";
        currentGenerationJobId = "";
        currentGenerationCall = null;
        // "full_running" counts as an unfinished phase. While it is set, back navigation finishes
        // the screen without the abandon prompt.
        generationPhase = "full_running";
        persistSingleStageGenerationState();
        publishCreatePetRunning();
        CreatePetDotStore.setCreateTaskUnfinished(this, true);
        // Older output is dropped, so hasPendingGeneratedPet is false for the whole run.
        clearPendingGeneratedPet();
        generatedPackageDir = null;
        generatedPreviewFile = null;
        startGenerationStatusTicker("\u6b63\u5728\u51c6\u5907\u56fe\u7247");
        setButtonsForGenerating(true);
        if (cardPreview != null) cardPreview.setVisibility(View.GONE);
        ivPreview.setImageDrawable(null);
        ivPreview.setVisibility(View.GONE);
        if (tvAigcPreviewBadge != null) tvAigcPreviewBadge.setVisibility(View.GONE);
        emptyUploadState.setVisibility(View.GONE);
        hidePetNameInput();
        btnAddToConsole.setVisibility(View.GONE);
        hideGeneratedShareButton();
        if (staticEscapePanel != null) staticEscapePanel.setVisibility(View.GONE);
        showLegacyProgressPanel();
        setProgress(25, "\u6b63\u5728\u4e0a\u4f20\u5e76\u5904\u7406\u56fe\u7247");
        setGenerationRunningAffordances(true);
        setStepState(tvUploadStep, progressUploadStep, "\u6b63\u5728\u4e0a\u4f20\u56fe\u7247", "loading");
        setStepState(tvImageProcessStep, progressImageProcessStep, "", "pending");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
        tvActionGenerateDetail.setText("");
        // activeSlot is pointed at the slot being sent before refreshSlots runs.
        activeSlot = firstFilledSlot;
        refreshSlots();
        trackCustomPetEvent("custom_pet_image_process_start", "start image processing", "start", null);
        // Only the first filled slot is sent. Any other filled slots are not used by this run.
        runSingleStageGeneration(selectedUris[firstFilledSlot]);
    }

    /** Full generation needs a confirmed shape preview that still exists on disk. */
    private void generatePetFromPreview() {
        // shapePreviewId must be non-null here. An id made only of whitespace counts as having no
        // preview.
        if (!shapePreviewId.trim().isEmpty() && shapePreviewFile != null && shapePreviewFile.exists()) {
            startFullGenerationFromConfirmedPreview();
            return;
        }
        Toast.makeText(this, "\u8bf7\u5148\u751f\u6210\u5e76\u786e\u8ba4\u5ba0\u7269\u5f62\u8c61", Toast.LENGTH_SHORT).show();
    }

    /**
     * Support code for a generation failure, shown to the user.
     * Format: AMI-<pipeline node code>-<short reason tag>.
     */
    private String generationSupportCode(String category) {
        // A null category maps to the AI generation node with the tag UNKNOWN.
        if (category == null) {
            return androidx.activity.h_2.j(new StringBuilder("AMI-"), PipelineNode.PET_AI_GENERATION.code, "-UNKNOWN");
        }
        PipelineNode node;
        // The first matching rule wins, so order matters. For example,
        // "missing_verified_action_frames" contains both "verified" and "action", and it maps to
        // PET_QA because the QA test comes before the action test.
        if (category.startsWith("missing_upload")
                || category.startsWith("upload_too_large")
                || "input_image_sensitive".equals(category)) {
            node = PipelineNode.PET_INPUT;
        } else if (category.contains("transparent") || category.contains("cutout")) {
            node = PipelineNode.PET_TRANSPARENCY;
        } else if (category.contains("verified") || category.contains("wrong_frame")
                || category.contains("area_popping")) {
            node = PipelineNode.PET_QA;
        } else if (category.contains("action") || category.contains("idle")) {
            node = PipelineNode.ACTION_GENERATION;
        } else if (category.contains("daily_limit") || category.contains("credit")) {
            node = PipelineNode.ACCOUNT_QUOTA;
        } else {
            node = PipelineNode.PET_AI_GENERATION;
        }
        return "AMI-" + node.code + "-" + shortReasonTag(category);
    }

    /**
     * Prefers the provider's DISPLAY_NAME. A failed query falls back to the last path segment, so
     * "/a/b/photo.jpg" gives "photo.jpg". A null path gives "".
     */
    private String getDisplayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    return cursor.getString(idx);
                }
            }
        } catch (Exception ignored) {
        }
        String path = uri.getPath();
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Returns the numeric id from a document id such as "image:1234". Any other case parses the
     * last path segment, and it returns -1 when nothing is numeric.
     */
    private long getMediaImageId(Uri uri) {
        try {
            if (DocumentsContract.isDocumentUri(this, uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                String type = "";
                String id = documentId;
                int divider = documentId == null ? -1 : documentId.lastIndexOf(':');
                // A type is taken only when the colon is not the first character. A document id of
                // ":42" yields id "42" with an empty type, so it falls through to the path parse.
                if (divider > 0) {
                    type = documentId.substring(0, divider);
                }
                if (divider >= 0) {
                    id = documentId.substring(divider + 1);
                }
                if ("image".equals(type) && id != null) {
                    return Long.parseLong(id);
                }
            }
        } catch (Exception ignored) {
        }
        try {
            return Long.parseLong(uri.getLastPathSegment());
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * Leaves without prompting whenever a run is active, a phase is unfinished or a result is
     * waiting. Only a bare photo selection leads to the abandon prompt.
     */
    private void handleBackNavigation() {
        AnalyticsTracker.trackAction(this, "back", isGenerating || sharedGenerationRunning);
        if (isGenerationStageVisible() || isGenerating || sharedGenerationRunning
                || isCreateTaskUnfinishedPhase() || hasPendingGeneratedPet()) {
            finish();
            return;
        }
        if (hasAnySourcePhoto()) {
            // From the quick entry, the photo is dropped without asking for confirmation.
            if (isQuickEntryShowing()) {
                abandonPhotoAndLeave();
            } else {
                confirmAbandonPhotoThenLeave();
            }
            return;
        }
        finish();
    }

    /**
     * The pick is ignored when this instance does not own the generation state. activeSlot must be
     * 0 to 2 before this call.
     */
    private void handlePickedImage(Uri uri) {
        if (!ownsGenerationStateForCleanup()) return;
        String mimeType = getContentResolver().getType(uri);
        String displayName = getDisplayName(uri);
        Bitmap bitmap;
        try {
            bitmap = decodeSampledBitmap(uri, 512);
        } catch (Exception e) {
            Log.w("CustomPetActivity", "decode selected image failed. uri=" + uri + ", mime=" + mimeType
                    + ", name=" + displayName + ", header=" + readHeaderHex(uri), e);
            bitmap = null;
        }
        // If decoding fails, no slot is changed. The message depends on whether the selection
        // still looks like a supported image.
        if (bitmap == null) {
            String reason = isSupportedImageSelection(uri, mimeType, displayName)
                    ? "\u7cfb\u7edf\u65e0\u6cd5\u89e3\u7801\u8fd9\u5f20\u56fe\u7247"
                    : "\u4e0d\u662f\u7cfb\u7edf\u53ef\u8bfb\u53d6\u7684\u56fe\u7247\u683c\u5f0f";
            Toast.makeText(this, "\u56fe\u7247\u65e0\u6cd5\u8bfb\u53d6\uff1a".concat(reason), Toast.LENGTH_SHORT).show();
            HashMap<String, Object> data = new HashMap<>();
            data.put("mime_type", mimeType == null ? "" : mimeType);
            data.put("display_name", displayName == null ? "" : displayName);
            data.put("header_hex", readHeaderHex(uri));
            data.put("reason", reason);
            trackCustomPetEvent("custom_pet_upload_failed", "read pet image failed", "decode_failed", data);
            return;
        }
        // When readImageSize gives zero or a negative value, the size falls back to the decoded
        // bitmap, which is the sampled size and not the source size.
        int[] size = readImageSize(uri);
        clearSlotBitmap(activeSlot);
        selectedUris[activeSlot] = uri;
        selectedBitmaps[activeSlot] = bitmap;
        selectedSizes[activeSlot][0] = size[0] <= 0 ? bitmap.getWidth() : size[0];
        selectedSizes[activeSlot][1] = size[1] <= 0 ? bitmap.getHeight() : size[1];
        // If a draft copy is saved, the slot keeps a file Uri to that copy instead of the picked
        // Uri. If saving fails, the picked Uri stays.
        File draftFile = saveDraftBitmap(activeSlot, bitmap);
        if (draftFile != null) {
            selectedUris[activeSlot] = Uri.fromFile(draftFile);
        }
        // A new photo invalidates any confirmed shape preview and any earlier generated result.
        clearShapePreview(true);
        clearPendingGeneratedPet();
        generatedPackageDir = null;
        generatedPreviewFile = null;
        if (cardPreview != null) cardPreview.setVisibility(View.GONE);
        ivPreview.setImageDrawable(null);
        ivPreview.setVisibility(View.GONE);
        if (tvAigcPreviewBadge != null) tvAigcPreviewBadge.setVisibility(View.GONE);
        emptyUploadState.setVisibility(View.GONE);
        hidePetNameInput();
        if (staticEscapePanel != null) staticEscapePanel.setVisibility(View.GONE);
        setButtonsForGenerating(false);
        btnAddToConsole.setEnabled(false);
        btnAddToConsole.setVisibility(View.GONE);
        if (imageSlotRow != null) imageSlotRow.setVisibility(View.VISIBLE);
        hideGeneratedShareButton();
        resetProgress();
        tvActionGenerateDetail.setText("");
        refreshSlots();
        HashMap<String, Object> data = new HashMap<>();
        // Slots are reported 1-based, so activeSlot 0 is sent as 1.
        data.put("slot", activeSlot + 1);
        data.put("image_width", selectedSizes[activeSlot][0]);
        data.put("image_height", selectedSizes[activeSlot][1]);
        int width = selectedSizes[activeSlot][0];
        int height = selectedSizes[activeSlot][1];
        int slot = activeSlot + 1;
        // Extra tracking for the first pet's upload.
        if (PetSummonHelpers.shouldTrackFirstPet(this)
                && !androidx.work.a0_2.C(this).getBoolean("first_pet_completed", false)) {
            androidx.work.a0_2.P(this, "custom_pet_upload");
            HashMap firstPetData = androidx.work.a0_2.q(this, "custom_pet_upload");
            firstPetData.put("image_width", width);
            firstPetData.put("image_height", height);
            firstPetData.put("slot", slot);
            OperationTracker.trackEvent(this, "first_pet_upload_success",
                    "\u9996\u5ba0\u4e0a\u4f20\u6210\u529f", 0L, firstPetData, null);
        }
        trackCustomPetEvent("custom_pet_upload_success", "read pet image success", "success", data);
    }

    private boolean hasSupportedImageExtension(String displayName) {
        if (displayName == null) return false;
        String name = displayName.toLowerCase(Locale.US);
        return name.endsWith(".jpg")
                || name.endsWith(".jpeg")
                || name.endsWith(".png")
                || name.endsWith(".webp")
                || name.endsWith(".bmp");
    }

    /**
     * Only the bytes from one read call are checked, and each signature is tested only when enough
     * bytes came back: JPEG needs 3, PNG needs 8, and WebP needs 12. In WebP, bytes 4 to 7 hold a
     * size and are skipped.
     */
    private boolean hasSupportedImageHeader(Uri uri) {
        byte[] header = new byte[12];
        int read;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) return false;
            read = input.read(header);
        } catch (Exception ignored) {
            return false;
        }
        if (read < 2) return false;

        boolean jpeg = read >= 3
                && (header[0] & 0xff) == 0xff
                && (header[1] & 0xff) == 0xd8
                && (header[2] & 0xff) == 0xff;
        boolean png = read >= 8
                && (header[0] & 0xff) == 0x89
                && header[1] == 'P'
                && header[2] == 'N'
                && header[3] == 'G'
                && header[4] == '\r'
                && header[5] == '\n'
                && header[6] == 0x1a
                && header[7] == '\n';
        boolean webp = read >= 12
                && header[0] == 'R'
                && header[1] == 'I'
                && header[2] == 'F'
                && header[3] == 'F'
                && header[8] == 'W'
                && header[9] == 'E'
                && header[10] == 'B'
                && header[11] == 'P';
        // BMP needs only two bytes. The read < 2 guard above ensures that both exist.
        boolean bmp = header[0] == 'B' && header[1] == 'M';
        return jpeg || png || webp || bmp;
    }

    private void hideGeneratedShareButton() {
        if (btnShareGeneratedPet == null) return;
        btnShareGeneratedPet.setVisibility(View.GONE);
        btnShareGeneratedPet.setEnabled(false);
    }

    private void hidePetNameInput() {
        if (resultActionPanel != null) resultActionPanel.setVisibility(View.GONE);
        if (tvPetNameLabel != null) tvPetNameLabel.setVisibility(View.GONE);
        if (etPetName != null) etPetName.setVisibility(View.GONE);
        if (btnAddToConsole != null) btnAddToConsole.setVisibility(View.GONE);
        if (btnShareGeneratedPet != null) btnShareGeneratedPet.setVisibility(View.GONE);
    }

    /**
     * An explicit failure_code wins. Otherwise, only the sensitive-content error is mapped, and
     * everything else gives "".
     */
    private String interpretCandidateFailure(JSONObject candidate) {
        if (candidate == null) return "";
        String failureCode = candidate.optString("failure_code", "");
        if (failureCode != null && !failureCode.isEmpty()) {
            return failureCode;
        }
        if (candidate.optString("error", "").contains("InputImageSensitiveContentDetected")) {
            return "input_image_sensitive";
        }
        return "";
    }

    private boolean isQuickEntryShowing() {
        return llQuickEntry != null && llQuickEntry.getVisibility() == View.VISIBLE;
    }

    /**
     * Only these four phases count as unfinished. "input" and any other phase do not.
     */
    private boolean isCreateTaskUnfinishedPhase() {
        return "preview_running".equals(generationPhase)
                || "preview_confirming".equals(generationPhase)
                || "preview_ready".equals(generationPhase)
                || "full_running".equals(generationPhase);
    }

    /** Delivery key is "jobId@attemptId", or just the job id when there is no attempt id. */
    private boolean isDuplicateDelivery(CutoutResult result) {
        if (result == null) return false;
        String attemptId = result.generationAttemptId == null ? "" : result.generationAttemptId.trim();
        String jobId = result.jobId == null ? "" : result.jobId.trim();
        // Both ids are trimmed first. Job "J1" with attempt "A2" gives "J1@A2". A blank attempt
        // gives just "J1".
        return GenerationDeliveryStore.isDelivered(this, attemptId.isEmpty() ? jobId : jobId + "@" + attemptId);
    }

    private boolean isGenerationCancelled() {
        // A cancel counts whether it was set on this instance or in the shared state.
        return generationCancelled || sharedGenerationCancelled;
    }

    private boolean isGenerationStageVisible() {
        return generationStagePanel != null && generationStagePanel.getVisibility() == View.VISIBLE;
    }

    /**
     * The persisted one-tap flag alone is enough to turn this mode on.
     */
    private boolean isOneTapCardMode() {
        return stagePhotoCardMode || quickOneTapFlow || quickInlineMode || isQuickOneTapPersisted();
    }

    private boolean isMockFlowEnabled() {
        return false;
    }

    private boolean hasActionFrames(Map<String, List<android.graphics.Bitmap>> actionFrames, String actionId) {
        List<Bitmap> frames = actionFrames == null ? null : actionFrames.get(actionId);
        return frames != null && !frames.isEmpty();
    }

    private boolean hasGeneratedActionFrames(CutoutResult result) {
        return result != null && result.actionFrameCount > 0;
    }

    /**
     * Each category is matched by substring, so longer categories that contain one of these names
     * also count.
     */
    private boolean isActionPipelineFailure(String category) {
        if (category == null) return false;
        return category.contains("idle_action_pipeline_failed")
                || category.contains("required_action_generation_failed")
                || category.contains("missing_verified_action_frames")
                || category.contains("wrong_frame_count");
    }

    private boolean hasAnySourcePhoto() {
        for (Uri u : selectedUris) {
            if (u != null) return true;
        }
        return false;
    }

    private boolean hasPendingGeneratedPet() {
        return generatedPreviewFile != null && generatedPreviewFile.exists();
    }

    /** Duplicate delivery: clean up quietly and leave the creator. */
    private void handleDuplicateDeliveryQuietly() {
        // Only the instance that owns the generation state does this cleanup.
        if (!ownsGenerationStateForCleanup()) return;
        Log.i("AMiStage", "duplicate delivery blocked (quiet cleanup)");

        isGenerating = false;
        generationPhase = "input";
        sharedGenerationRunning = false;
        sharedGenerationCancelled = false;
        sharedGenerationFailed = false;
        // This is set before exitGenerationStage and the exit call run.
        leavingCreatorAfterCancel = true;
        exitGenerationStage();
        resetCreatorForNewPet();
        setButtonsForGenerating(false);
        resetProgress();
        // Published after the running flags are cleared.
        publishCreatePetRunning();
        exitToMineAfterDelivery(true);
    }

    private boolean isGenerationCardOnScreen() {
        return stagePhotoCardMode && generationStagePanel != null
                && generationStagePanel.getVisibility() == View.VISIBLE;
    }

}
