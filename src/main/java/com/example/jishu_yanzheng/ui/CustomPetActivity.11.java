package com.example.jishu_yanzheng.ui;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jishu_yanzheng.config.AppConfig;
import com.example.jishu_yanzheng.data.AiCoverStore;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.CreatePetDotStore;
import com.example.jishu_yanzheng.utils.GenerationTaskTracker;
import com.google.android.material.card.MaterialCardView;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import host.BaseActivity;
import host.ConfirmDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/** 创建专属宠。 */
public class CustomPetActivity extends BaseActivity {
    private static volatile CustomPetActivity foregroundActivity;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean generationCancelled = false;
    private boolean isGenerating = false;

    private File generatedPackageDir;
    private MaterialCardView cardPreview;
    /**
     * There are three photo slots, and an empty slot is null.
     */
    private final Uri[] selectedUris = new Uri[3];

    private boolean quickOneTapFlow;
    private boolean quickEntryDismissed = false;
    private boolean quickInlineMode = false;     // 快速内嵌时间线模式
    private android.view.View llQuickEntry;
    private android.widget.ImageView ivQuickPhoto;
    private android.widget.TextView tvStageDetail2; // 时间线形象区细节行
    private android.widget.TextView tvActionGenerateDetail; // 时间线「生成动作」区细节行
    private int quickActionFrames = 0;
    private static final String[] REQUIRED_ACTION_FOLDERS = {
            "ACT_IDLE_NORMAL"
    };

    // 快速步骤：0=未开始，1-5=进行中，6=动作阶段。
    private int quickActiveStep = 0;

    public static final class PreviewResult {
        Bitmap bitmap;
        long durationMs;
        boolean success;
        String failureReason = "";
        String previewId = "";

        private PreviewResult() {
        }
    }

    public static final class ShapeCandidate {
        final int index;
        final String styleId;
        final String previewId;
        Bitmap bitmap;

        public ShapeCandidate(int index, String styleId, String previewId, Bitmap bitmap) {
            this.index = index;
            // Null ids are stored as empty strings, so readers never see null.
            this.styleId = styleId == null ? "" : styleId;
            this.previewId = previewId == null ? "" : previewId;
            this.bitmap = bitmap;
        }

        /**
         * This accepts a null list and skips null entries and already recycled bitmaps.
         */
        public static void recycleAll(List<ShapeCandidate> list) {
            if (list != null) {
                for (ShapeCandidate candidate : list) {
                    if (candidate != null) {
                        Bitmap bitmap = candidate.bitmap;
                        if (bitmap != null && !bitmap.isRecycled()) {
                            candidate.bitmap.recycle();
                        }
                    }
                }
            }
        }
    }

    /** 根据生成进度把快速步骤推进到形象就绪（5）或动作阶段（6）。只前进。 */
    private void maybeAdvanceToActionStage() {
        // Steps only move forward. Step 0 (not started), step 6 (terminal) and a cancelled run are
        // left alone.
        if (quickActiveStep >= 6 || quickActiveStep <= 0 || isGenerationCancelled()) {
            return;
        }
        // The action stage is checked first, so any step from 1 to 5 can jump straight to 6 and
        // skip 5.
        if (quickActionStageSeen()) {
            Log.i("AMiStage", "quick step " + quickActiveStep + " -> 6 (action stage seen)");
            enterQuickStep(6);
        } else if (quickActiveStep < 5 && quickShapeReady()) {
            Log.i("AMiStage", "quick step " + quickActiveStep + " -> 5 (shape ready)");
            enterQuickStep(5);
        }
    }

    /** 外部带图进入或已选照片时显示快速入口。 */
    private void maybeShowQuickEntry() {
        if (llQuickEntry == null) {
            return;
        }
        Intent intent = getIntent();
        boolean externalPhoto = intent != null && getIntent().getData() != null;
        // 仅由已选照片触发时，已有待处理的生成结果则不显示快速入口。
        boolean hasPhoto = !externalPhoto && hasAnySourcePhoto();
        // An external photo always qualifies. A photo picked inside the page qualifies only when
        // no generated pet is pending. Both also need the entry not dismissed and no unfinished
        // create task.
        if ((externalPhoto || hasPhoto) && (!hasPhoto || !hasPendingGeneratedPet()) && !quickEntryDismissed
                && !isCreateTaskUnfinishedPhase()) {
            applyQuickEntry(true);
        }
    }

    private void maybeUpdateQuickFrames(JSONObject progress) {
        if (progress == null || (!quickInlineMode && !quickOneTapFlow)) {
            return;
        }
        try {
            JSONObject actionFrames = progress.optJSONObject("action_frames");
            if (actionFrames == null) {
                return;
            }
            // Frames are summed over every action key. For example, {"a":[x,y],"b":[z]} gives 3.
            int frames = 0;
            Iterator<String> it = actionFrames.keys();
            while (it.hasNext()) {
                JSONArray arr = actionFrames.optJSONArray(it.next());
                if (arr != null) {
                    frames += arr.length();
                }
            }
            // A total of 0 keeps the previous count, so a progress update without frames never
            // resets the label.
            if (frames > 0) {
                quickActionFrames = frames;
                refreshQuickActiveLabel();
            }
        } catch (Exception ignored) {
        }
    }

    private int minimumFrameCountFor(String folder) {
        return 2;
    }

    /** 必需动作目录里帧不足的 folder 列表。 */
    private List<String> missingRequiredActionFrames(Map<String, List<Bitmap>> frames) {
        List<String> missing = new ArrayList<>();
        for (String folder : REQUIRED_ACTION_FOLDERS) {
            List<Bitmap> frameList = frames == null ? null : frames.get(folder);
            // A null map or an absent folder counts as missing. For example, ACT_IDLE_NORMAL with
            // 1 frame is listed, because the minimum is 2.
            if (frameList == null || frameList.size() < minimumFrameCountFor(folder)) {
                missing.add(folder);
            }
        }
        return missing;
    }

    /** 让前台的另一个创建页在 UI 线程刷新生成状态。 */
    private void notifyForegroundGenerationStateChanged() {
        // The volatile field is read once, so the checks and the post all use the same instance.
        CustomPetActivity other = foregroundActivity;
        if (other != null && other != this && !other.isFinishing() && !other.isDestroyed()) {
            other.runOnUiThread(other::updateGenerationProgressBar);
        }
    }

    private final java.util.List<ShapeCandidate> shapeCandidates;
    private int candidateSelectedIndex;
    private volatile boolean candidatePickSettled = false;
    private volatile String lastCandidateFailureCode;

    /** 形象候选 listener：增量/批量到候选刷新 picker，首批第一时间反馈埋点。 */
    private void onCandidateProgress(List<ShapeCandidate> newSoFar) {
        if (isGenerationCancelled() || candidatePickSettled || newSoFar == null || newSoFar.isEmpty()) {
            return;
        }
        // Each progress callback is treated as a full snapshot, so the list is replaced, not
        // appended. A caller must pass every candidate found so far.
        shapeCandidates.clear();
        shapeCandidates.addAll(newSoFar);
        syncCandidatePicker();
        // This fires only when a snapshot holds exactly one candidate. If the first snapshot
        // already carries several, the event is never sent.
        if (shapeCandidates.size() == 1) {
            trackCustomPetEvent("custom_pet_candidate_first_ready", "first candidate ready", "success", null);
        }
    }

    /** 候选生成终态（成功有图 / 失败终态）。 */
    private void onCandidatesComplete(List<ShapeCandidate> result) {
        // Once the pick is settled, only bitmaps the picker does not hold are recycled. contains
        // uses reference identity here because ShapeCandidate does not override equals.
        if (candidatePickSettled) {
            // 早返回前自清未入 shapeCandidates 的落地位图，免泄漏/重复引用。
            if (result != null) {
                for (ShapeCandidate cand : result) {
                    if (cand != null && !shapeCandidates.contains(cand) && cand.bitmap != null
                            && !cand.bitmap.isRecycled()) {
                        cand.bitmap.recycle();
                    }
                }
            }
            return;
        }
        if (isGenerationCancelled()) {
            return;
        }
        if (result == null || result.isEmpty()) {
            String reason = lastCandidateFailureCode;
            onShapePreviewFailed(reason == null || reason.isEmpty() ? "candidate_generation_failed" : reason);
            return;
        }
        isGenerating = false;
        generationCancelled = false;

        shapeCandidates.clear();
        shapeCandidates.addAll(result);
        syncCandidatePicker();
        stageShowCandidatesDone();
        persistStageCandidates(result);
        publishCreatePetRunning();
        // The candidates-ready dot is set only when this page is not the registered foreground
        // page.
        if (foregroundActivity != this) {
            CreatePetDotStore.markCandidatesReady(this);
        }
        trackCustomPetEvent("custom_pet_candidates_ready", "candidates ready", "success", null);
        // The one-tap flow switches to inline mode so later action-frame progress is still counted
        // by maybeUpdateQuickFrames.
        if (quickOneTapFlow) {
            // 快速流程：直接选第一个候选并进入第 5 步。
            quickOneTapFlow = false;
            quickInlineMode = true;
            candidateSelectedIndex = 0;
            refreshCandidateSelection();
            updateStageUseEnabled();
            showStageShapeImage(shapeCandidates.isEmpty() ? null : shapeCandidates.get(0).bitmap);
            if (tvStageDetail2 != null) {
                tvStageDetail2.setText("形象已生成，正在去掉绿幕");
            }
            enterQuickStep(5);
            // After a 900 ms delay the quick stage finishes, so step 5 stays visible briefly.
            mainHandler.postDelayed(this::finishQuickStageAfterDelay, 900L);
        }
    }

    /** 快速预览失败：完整动作包仍在生成时提示用户。 */
    private void onFastPreviewFailed(String reason) {
        // A late failure is ignored once the full package exists or generation has stopped.
        if (isGenerationCancelled() || !isGenerating || generatedPackageDir != null) {
            return;
        }
        Log.w("CustomPetActivity", "pet fast preview unavailable. reason=" + reason);
        if (tvActionGenerateDetail != null) {
            tvActionGenerateDetail.setText(
                    "\u5feb\u901f\u9884\u89c8\u6682\u65f6\u672a\u8fd4\u56de\uff0c\u5b8c\u6574\u52a8\u4f5c\u5305\u4ecd\u5728\u7ee7\u7eed\u751f\u6210");
        }
    }

    /** 从缓存目录读回已保存的形象候选；任一缺失或解码失败则返回 null。 */
    private List<ShapeCandidate> loadPersistedStageCandidates() {
        try {
            File dir = stageCandidatesCacheDir();
            File meta = new File(dir, "meta.json");
            if (!meta.exists()) {
                return null;
            }
            String text = readTextFile(meta);
            if (text == null || text.trim().isEmpty()) {
                return null;
            }
            JSONArray arr = new JSONArray(text);
            List<ShapeCandidate> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) {
                    // This is all-or-nothing: one bad entry, missing file or failed decode
                    // discards the whole cache.
                    return null;
                }
                // The index falls back to the array position. Index 2 maps to cand_2.png, and
                // Locale.US keeps the digits ASCII.
                int idx = obj.optInt("index", i);
                File file = new File(dir, String.format(Locale.US, "cand_%d.png", idx));
                if (!file.exists()) {
                    return null;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap == null) {
                    return null;
                }
                String styleId = obj.optString("style_id", "");
                String previewId = obj.optString("preview_id", "");
                list.add(new ShapeCandidate(idx, styleId, previewId, bitmap));
            }
            // An empty array is reported the same way as a missing cache.
            return list.isEmpty() ? null : list;
        } catch (Exception e) {
            Log.w("CustomPetActivity", "load stage candidates cache failed", e);
            return null;
        }
    }

    /** 快速入口：用第一张已选照片做缩略图，无照片则隐藏。 */
    private void loadQuickEntryPhoto() {
        if (ivQuickPhoto == null) {
            return;
        }
        int idx = firstFilledSlot();
        Uri uri = idx < 0 ? null : selectedUris[idx];
        if (uri == null) {
            ivQuickPhoto.setVisibility(View.GONE);
            return;
        }
        try {
            Bitmap bitmap = decodeSampledBitmap(uri, 512);
            if (bitmap != null) {
                ivQuickPhoto.setImageBitmap(bitmap);
                ivQuickPhoto.setVisibility(View.VISIBLE);
            } else {
                ivQuickPhoto.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ivQuickPhoto.setVisibility(View.GONE);
        }
    }

    private void leaveCreatorToDiscover() {
        try {
            // apply updates the in-memory preferences at once, so MainActivity sees the flag even
            // before it is written to disk.
            getSharedPreferences("AMI_PREFS", MODE_PRIVATE).edit().putBoolean("open_discover_after_return", true).apply();
        } catch (Exception ignored) {
        }
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and closes the activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        try {
            overridePendingTransition(0, 0);
        } catch (Exception ignored) {
        }
        finish();
    }

    private void leaveToMainAfterCancel() {
        // The tracker task is ended before leaving. The rest matches leaveCreatorToDiscover.
        GenerationTaskTracker.endTask(this, "cancel_leave", false);
        try {
            getSharedPreferences("AMI_PREFS", MODE_PRIVATE).edit().putBoolean("open_discover_after_return", true).apply();
        } catch (Exception ignored) {
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        try {
            overridePendingTransition(0, 0);
        } catch (Exception ignored) {
        }
        finish();
    }

    /** 后台轮询迟到的封面，最多 36 次；就绪后自动应用。 */
    private void pollPendingCover(CoverGenerationClient.Session session, File petDir, String generateJobId) {
        String petId;
        try {
            // A session that is no longer current, or a pet id that cannot be read, ends polling
            // before the first wait.
            session.requireCurrent();
            petId = AiCoverStore.petId(petDir);
        } catch (Exception e) {
            return;
        }
        // The loop runs at most 36 rounds: the first wait is 4 s and the rest are 5 s, so the
        // window is about 4 + 35 × 5 = 179 s. It also stops once the pet directory is gone or now
        // belongs to another pet.
        for (int poll = 0; ; poll++) {
            if (poll >= 36) {
                Log.w("CustomPetActivity", "late cover not delivered within window. dir=" + petDir.getName());
                break;
            }
            if (!petDir.isDirectory()) {
                break;
            }
            try {
                Thread.sleep(poll == 0 ? 4000L : 5000L);
                session.requireCurrent();
                // The pet id is taken once before the loop. A different id later means the
                // directory was reused for another pet, so this poll must not touch it.
                if (!petId.equals(AiCoverStore.petId(petDir))) {
                    break;
                }
                JSONObject generateStatus = CoverGenerationClient.generateStatus(generateJobId, session);
                String coverJobId = generateStatus.optString("cover_job_id", "").trim();
                // The cover job id can be empty early on. The generate status is still checked for
                // failed, cancelled or discarded.
                if (!coverJobId.isEmpty()) {
                    JSONObject coverStatus = CoverGenerationClient.status(coverJobId, session);
                    // Only complete or active cover jobs are attached. Any other state waits for
                    // the next round, and the continue also skips the generate-status check below
                    // for this round.
                    if (!"complete".equals(coverStatus.optString("status"))
                            && !"active".equals(coverStatus.optString("status"))) {
                        continue;
                    }
                    AiCoverStore.attachGeneratedJob(this, petDir, session, coverJobId, coverStatus);
                    // Attaching alone does not stop polling. The loop ends only when the cover was
                    // actually applied.
                    if (AiCoverStore.autoApplyGeneratedCover(this, petDir, session)) {
                        Log.i("CustomPetActivity",
                                "late cover applied dir=" + petDir.getName() + " polls=" + (poll + 1));
                        break;
                    }
                }
                String status = generateStatus.optString("status", "");
                if ("failed".equals(status) || "cancelled".equals(status)) {
                    break;
                }
                if ("discarded".equals(status)) {
                    break;
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void scrollResultPreviewNow(View scrollView) {
        if (cardPreview.getVisibility() == View.VISIBLE) {
            // While generating, 260 dp is left above the preview card, otherwise 10 dp. The result
            // is never negative.
            scrollView.scrollTo(0, Math.max(0, cardPreview.getTop() - dp(isGenerating ? 260 : 10)));
        }
    }

    private void scrollStageStepsNow(View shapeView, View stepsScroll) {
        View target = shapeView;
        View row = findViewById(quickStepRowId(quickActiveStep));
        if (row != null) {
            target = row;
        }
        ScrollView scrollView = (ScrollView) stepsScroll;
        int height = scrollView.getHeight();
        // Before layout the height is 0, and no scroll target can be worked out.
        if (height <= 0) {
            return;
        }
        int scrollY = scrollView.getScrollY();
        // A target below the viewport is scrolled so its bottom sits 6 dp above the viewport
        // bottom. For example, with height 1000, scrollY 0 and bottom 1200, scrollY becomes 200 +
        // dp(6).
        if (target.getBottom() - scrollY > height) {
            scrollY = target.getBottom() - height + dp(6);
        }
        // A target above the viewport is scrolled to 6 dp above its top. The result is clamped at
        // 0.
        scrollView.smoothScrollTo(0, Math.max(0, target.getTop() - scrollY < 0 ? target.getTop() - dp(6) : scrollY));
        shrinkStepsBoxToContent();
    }

    private static void dismissFailureDialog(ConfirmDialog dialog, View view) {
        dialog.dismiss();
    }

    private void retryFromFailureDialog(ConfirmDialog dialog, View view) {
        dialog.dismiss();
        retryFailedGeneration();
    }

    private void scrollQuickStepOld(View scrollView, View row) {
        ((ScrollView) scrollView).smoothScrollTo(0, Math.max(0, row.getTop() - dp(8)));
    }

    private static void dismissRedeemDialog(ConfirmDialog dialog, View view) {
        dialog.dismiss();
    }

    private void submitRedeemCode(EditText input, ConfirmDialog dialog, View view) {
        String code = input.getText().toString();
        // Whitespace-only input is rejected, but the code is passed on untrimmed.
        if (code != null && !code.trim().isEmpty()) {
            dialog.dismiss();
            redeemCode(code);
            return;
        }
        Toast.makeText(this, "\u8bf7\u8f93\u5165\u514d\u8d39\u6b21\u6570\u7801", Toast.LENGTH_SHORT).show();
    }

    private static void dismissSupportDialog(ConfirmDialog dialog, View view) {
        dialog.dismiss();
    }

    private void copyWechatAndDismiss(ConfirmDialog dialog, View view) {
        copyCreatorWechat();
        dialog.dismiss();
    }

    private void runEmotionBackgroundUpgrade(File packageDir, String jobId, String token) {
        // jobId must be non-null because it is trimmed here.
        pollEmotionBackgroundUpgrade(packageDir, jobId.trim(), token);
    }

    private void deliverFastPreview(PreviewResult result) {
        onFastPreviewGenerated(result.bitmap, result.durationMs);
    }

    private void deliverFastPreviewFailure(PreviewResult result) {
        onFastPreviewFailed(result.failureReason);
    }

    /** 后台线程：请求快速预览，结果回主线程。 */
    private void runFastPreviewRequest(Uri photoUri, long startedAt) {
        PreviewResult fast = requestFastPreview(photoUri, startedAt);
        // A successful result with a bitmap is shown.
        if (fast != null && fast.success && fast.bitmap != null) {
            mainHandler.post(() -> deliverFastPreview(fast));
            return;
        }
        // An unsuccessful result that still has a bitmap is recycled, and no failure is reported.
        if (fast != null && fast.bitmap != null) {
            fast.bitmap.recycle();
            return;
        }
        // A null result posts nothing.
        if (fast != null) {
            mainHandler.post(() -> deliverFastPreviewFailure(fast));
        }
    }

    private void finishRehearsalDemo() {
        // Nothing is touched once the page is finishing or destroyed.
        if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(this,
                    "\u6f14\u7ec3\u6a21\u5f0f\uff1a\u6d41\u7a0b\u6f14\u793a\u7ed3\u675f\uff08\u672a\u771f\u6b63\u751f\u6210\uff09",
                    Toast.LENGTH_LONG).show();
            exitGenerationStage();
            resetCreatorForNewPet();
            applySharedGenerationState();
        }
    }

    private void deliverLegacyCutoutFailure(CutoutResult result) {
        onImageProcessFailed(result);
    }

    private void deliverLegacyPetGenerated(File packageDir, File previewFile, CutoutResult result) {
        onPetGenerated(packageDir, previewFile, result);
    }

    private void deliverLegacyGenerationFailure(CutoutResult result, Exception error) {
        onGenerationFailed(result, error);
    }

    /** 后台线程：一键旧流程，生成完整宠物包并回主线程。 */
    private void runQuickOneTapLegacyGeneration(Uri uri) {
        CutoutResult result = requestStagedGeneration(uri, System.currentTimeMillis());
        // A cancelled run posts nothing back.
        if (isGenerationCancelled() || (result != null && result.cancelled)) {
            return;
        }
        // A null result is also passed to the cutout failure path.
        if (result == null || !result.success) {
            mainHandler.post(() -> deliverLegacyCutoutFailure(result));
            return;
        }
        try {
            File packageDir = createFullPetPackage(uri, result);
            File previewFile = new File(packageDir, "preview.webp");
            // The preview is expected as preview.webp inside the package directory.
            if (!isGenerationCancelled()) {
                mainHandler.post(() -> deliverLegacyPetGenerated(packageDir, previewFile, result));
            }
            if (result.partialDelivered) {
                startEmotionBackgroundUpgrade(packageDir, result.jobId,
                        AppConfig.getInstance().sessionToken(this));
            }
        } catch (Exception e) {
            if (!isGenerationCancelled()) {
                mainHandler.post(() -> deliverLegacyGenerationFailure(result, e));
            }
        }
    }

    private void deliverCandidateProgress(List<ShapeCandidate> list) {
        onCandidateProgress(list);
    }

    private void postCandidateProgress(List<ShapeCandidate> list) {
        mainHandler.post(() -> deliverCandidateProgress(list));
    }

    private void deliverCandidatesFailure(String failureCode) {
        onShapePreviewFailed(failureCode == null || failureCode.isEmpty() ? "candidate_generation_failed" : failureCode);
    }

    private void deliverCandidatesComplete(List<ShapeCandidate> list) {
        onCandidatesComplete(list);
    }

    private void deliverShapePreviewFailure(PreviewResult result) {
        onShapePreviewFailed(result == null ? "preview_failed" : result.failureReason);
    }

    private void deliverShapePreview(PreviewResult result) {
        onShapePreviewGenerated(result);
    }

    /** 后台线程：生成形象候选（或单张形象预览），结果回主线程。 */
    private void runShapePreviewGeneration(boolean useCandidates, Uri uri, String styleHint, String requestTag,
            boolean allowReuse) {
        if (useCandidates) {
            // One-tap asks for a single candidate, otherwise 4.
            List<ShapeCandidate> list = requestCustomCandidates(uri, System.currentTimeMillis(), styleHint,
                    quickOneTapFlow ? 1 : 4, requestTag, allowReuse, this::postCandidateProgress);
            // recycleAll accepts a null list.
            if (isGenerationCancelled()) {
                ShapeCandidate.recycleAll(list);
                return;
            }
            if (list != null && !list.isEmpty()) {
                mainHandler.post(() -> deliverCandidatesComplete(list));
                return;
            }
            // The failure code is read on the worker thread before posting, so the value at this
            // moment is what gets delivered.
            String failureCode = lastCandidateFailureCode;
            mainHandler.post(() -> deliverCandidatesFailure(failureCode));
            return;
        }
        PreviewResult result = requestStagedPreview(uri, System.currentTimeMillis());
        // On cancel the preview bitmap is recycled here, because nothing else will receive it.
        if (isGenerationCancelled()) {
            if (result != null && result.bitmap != null) {
                result.bitmap.recycle();
            }
            return;
        }
        if (result != null && result.success && result.bitmap != null) {
            mainHandler.post(() -> deliverShapePreview(result));
            return;
        }
        mainHandler.post(() -> deliverShapePreviewFailure(result));
    }

}
