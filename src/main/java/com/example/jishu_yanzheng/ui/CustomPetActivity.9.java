package com.example.jishu_yanzheng.ui;

import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jishu_yanzheng.data.CreatePetDotStore;
import com.example.jishu_yanzheng.data.ExpressionRecovery;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import host.BaseActivity;
import host.ConfirmDialog;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;

public class CustomPetActivity extends BaseActivity {
    /**
     * Static, so the flag is shared by every instance of this screen and outlives any one of them;
     * onRedeemSucceeded clears it. Volatile so reads on one thread see the latest write from
     * another.
     */
    private static volatile boolean sharedGenerationFailed;
    private MaterialButton btnGenerate;
    private CheckBox cbMakeCover;
    /**
     * Volatile because it is written and read on different threads; reaskJobStatusIfOffline treats
     * non-null as a request still in flight.
     */
    private volatile Call currentGenerationCall;
    private View generationStagePanel;
    private boolean isGenerating;
    private ImageView ivStageShape;
    private boolean leavingCreatorAfterCancel;
    // 生成阶段进度：上传 -> 抠图 -> 动作生成
    private ProgressBar progressActionGenerateStep;
    private ProgressBar progressImageProcessStep;
    private ProgressBar progressUploadStep;
    private boolean quickEntryDismissed;
    private View stageScrim;
    private TextView tvActionGenerateDetail;
    private TextView tvActionGenerateStep;
    private TextView tvImageProcessStep;
    private TextView tvUploadStep;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean stageRetryMode;
    private final List<ShapeCandidate> shapeCandidates;
    private int candidateSelectedIndex;
    private int activeSlot;
    private volatile String currentGenerationJobId;
    private final Runnable generationStatusTicker;

    private boolean isQuickOneTapPersisted() {
        boolean running = false;
        try {
            // Any exception while reading preferences is treated as not running.
            running = getSharedPreferences("custom_pet_creator", MODE_PRIVATE).getBoolean("quick_one_tap_running", false);
        } catch (Exception ignored) {
        }
        return running;
    }

    private boolean isQuotaExceededFailure(String failureCode) {
        return "daily_limit_exceeded".equals(failureCode);
    }

    // 网络类异常（超时、断流、解析失败等）视为可重试
    private boolean isRetryableGenerationError(Exception failure) {
        // Socket timeouts and socket errors are retryable by type alone. A plain IOException is
        // retryable only if its message matches a known network phrase or carries a
        // generation_start_http_ or generation_status_http_ marker. A null message, or any non-IO
        // exception, is never retried.
        if (!(failure instanceof SocketTimeoutException) && !(failure instanceof SocketException)) {
            if (failure instanceof InterruptedIOException) {
                return true;
            }
            if (failure instanceof UnknownHostException) {
                return true;
            }
            if (failure instanceof IOException) {
                String message = failure.getMessage();
                if (message == null) {
                    return false;
                }
                // Locale.US keeps the lowercasing independent of the device locale, so the English
                // phrase matching behaves the same everywhere.
                String lower = message.toLowerCase(Locale.US);
                return lower.contains("timed out") || lower.contains("unexpected end of stream")
                        || lower.contains("connection reset") || lower.contains("stream was reset") || lower.contains("closed")
                        || lower.contains("unable to resolve host") || lower.contains("no address associated with hostname")
                        || lower.contains("nodename nor servname") || lower.contains("network is unreachable")
                        || lower.contains("failed to connect") || lower.contains("generation_start_http_")
                        || lower.contains("generation_status_http_");
            }
            return false;
        }
        return true;
    }

    private boolean isServerUnavailableFailure(String failureCode) {
        if (failureCode == null) {
            return false;
        }
        // Any code starting with "http_5" counts as the server being unavailable. Null is not.
        return failureCode.startsWith("http_5") || "http_502".equals(failureCode) || "http_503".equals(failureCode)
                || "http_504".equals(failureCode);
    }

    private boolean isStageCardMode() {
        View stageScrim = this.stageScrim;
        return stageScrim != null && stageScrim.getVisibility() == View.VISIBLE;
    }

    private boolean isStageShapeShowing() {
        ImageView ivStageShape = this.ivStageShape;
        return ivStageShape != null && ivStageShape.getVisibility() == View.VISIBLE && ivStageShape.getDrawable() != null;
    }

    private boolean isStaticMode() {
        return false;
    }

    private boolean isSupportedImageSelection(Uri uri, String mimeType, String leafName) {
        String safeMimeType = mimeType == null
                ? ""
                : mimeType.toLowerCase(Locale.US);
        if (safeMimeType.startsWith("image/")) {
            return true;
        }
        if (hasSupportedImageExtension(leafName)) {
            return true;
        }
        if (!safeMimeType.isEmpty() && !"application/octet-stream".equals(safeMimeType)) {
            return false;
        }
        // 类型未知时按文件头判断
        return hasSupportedImageHeader(uri);
    }

    public static void showGenerationFailureDialogClick(CustomPetActivity activity, ConfirmDialog dialog, View v) {
        activity.onFailureDialogAction(dialog, v);
    }

    public static void onOkExpressionClick(CustomPetActivity activity, View view) {
        activity.handleOkExpression(view);
    }

    private String joinStrings(List<String> values) {
        // Null or empty input gives "". Values are joined with a bare comma, so ["a","b"] gives
        // "a,b". A null element is appended as the text "null".
        if (values == null || values.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(value);
        }
        return builder.toString();
    }

    public static void autoAddGeneratedPetAndReturn2() {
        autoAddGeneratedPetAndReturnStep();
    }

    public static void readImageSizeWithDecoder(int[][] destination, ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        readImageSizeInto(destination, decoder, info, source);
    }

    public static void runSingleStageGenerationTask(CustomPetActivity activity) {
        activity.runSingleStageGenerationJob();
    }

    // 网络生成请求过程中定时保持UI可见，避免弱网无进度时表现为卡死
    private void keepGenerationUiAlive() {
        // The pending tick is removed before reposting, so repeated calls leave exactly one tick
        // pending, one second out, instead of stacking.
        isGenerating = true;
        mainHandler.removeCallbacks(generationStatusTicker);
        mainHandler.postDelayed(generationStatusTicker, 1000L);
    }

    public static void requestStagedGenerationClick(CustomPetActivity activity, int previewPayloadVersion) {
        activity.onStagedGenerationRequested(previewPayloadVersion);
    }

    public static void onChibiStyleClick(CustomPetActivity activity, View view) {
        activity.handleChibiStyle(view);
    }

    public static void onHappyExpressionClick(CustomPetActivity activity, View view) {
        activity.handleHappyExpression(view);
    }

    private void onCandidateCellTap(int index, View v) {
        Log.i("AMiStage", "tap-cell slot=" + index + " generating=" + isGenerating);
        // Taps are ignored during generation so the selection cannot change under a running
        // request.
        if (isGenerating) {
            return;
        }
        candidateSelectedIndex = index;
        refreshCandidateSelection();
        updateStageUseEnabled();
    }

    private static boolean consumeQuickEntryTouch(View v, MotionEvent e) {
        // Always consumes the touch so it does not reach views underneath.
        return true; // 消费触摸事件
    }

    private static void autoAddGeneratedPetAndReturnStep() {
    }

    private static void autoAddGeneratedPetAndReturnDone() {
    }

    private void recoverExpressionsQuietly(File packageDir, String jobId) {
        try {
            // Recovery errors are swallowed so the caller's flow continues.
            ExpressionRecovery.recoverForPet(this, packageDir, jobId);
        } catch (Exception ignored) {
        }
    }

    private void onActionDuration2Click(View view) {
        setActionDuration(2);
    }

    private void onActionDuration3Click(View view) {
        setActionDuration(3);
    }

    private void onActionDuration4Click(View view) {
        setActionDuration(4);
    }

    private void onActionDuration5Click(View view) {
        setActionDuration(5);
    }

    private void onBodyTypeFullClick(View view) {
        setBodyType("full");
    }

    private void onBodyTypeHalfClick(View view) {
        setBodyType("half");
    }

    private void onBodyTypeBustClick(View view) {
        setBodyType("bust");
    }

    private void handleHappyExpression(View view) {
        toggleExpression("happy");
    }

    private void handleOkExpression(View view) {
        toggleExpression("ok");
    }

    private void handleProudExpression(View view) {
        toggleExpression("proud");
    }

    private void handleAutoStyle(View view) {
        setCustomStyle("auto");
    }

    private void handleKeepStyle(View view) {
        setCustomStyle("keep");
    }

    private void handlePixelStyle(View view) {
        setCustomStyle("pixel");
    }

    private void handleChibiStyle(View view) {
        setCustomStyle("chibi");
    }

    private void handlePictureBookStyle(View view) {
        setCustomStyle("picturebook");
    }

    private static void dismissAbandonDialog(ConfirmDialog dialog, View v) {
        dialog.dismiss();
    }

    private void confirmAbandonAndLeave(ConfirmDialog dialog, View v) {
        dialog.dismiss();
        abandonPhotoAndLeave();
    }

    private static void dismissExitDialog(ConfirmDialog dialog, View v) {
        dialog.dismiss();
    }

    private void confirmExitAndCancel(ConfirmDialog dialog, View v) {
        dialog.dismiss();
        if (isGenerating) {
            // The flag is set before cancelGeneration so anything that call triggers already sees
            // it. When nothing is generating, only the shape preview is cancelled and the screen
            // stays.
            leavingCreatorAfterCancel = true;
            cancelGeneration();
            leaveToMainAfterCancel();
            return;
        }
        cancelShapePreview();
    }

    // 长边超过目标尺寸两倍时按比例缩小解码
    private static void decodeScaledBitmap(int maxDecodeSize, ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source src) {
        // Example: with maxDecodeSize 512 the target long side is 1024, so 4000x3000 decodes at
        // 1024x768. An image whose long side is 1024 or less decodes at full size. Math.max(1,
        // ...) keeps a very thin side from rounding to 0; for 10000x1 the height would round to 0
        // and becomes 1.
        Size size = info.getSize();
        int largest = Math.max(size.getWidth(), size.getHeight());
        int targetLongSide = maxDecodeSize * 2;
        if (largest > targetLongSide && largest > 0) {
            float scale = (float) targetLongSide / largest;
            decoder.setTargetSize(Math.max(1, Math.round(size.getWidth() * scale)),
                    Math.max(1, Math.round(size.getHeight() * scale)));
        }
        androidx.core.view.j_2.A(decoder);
    }

    private void handleImageProcessFailed(CutoutResult result) {
        onImageProcessFailed(result);
    }

    private void showImageProcessedProgress() {
        // Sets 60 percent, marks the upload and processing steps done, and puts the action step
        // into loading.
        if (isGenerationCancelled()) {
            return;
        }
        setProgress(60, "\u56fe\u7247\u5904\u7406\u5b8c\u6210\uff0c\u6b63\u5728\u751f\u6210\u52a8\u4f5c");
        setStepState(tvUploadStep, progressUploadStep, "\u4e0a\u4f20\u6210\u529f", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, "\u56fe\u7247\u5904\u7406\u5b8c\u6210", "done");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "\u6b63\u5728\u751f\u6210\u52a8\u4f5c",
                "loading");
    }

    private void deliverGeneratedPet(File generatedPackageDir, File generatedPreviewFile, CutoutResult result) {
        onPetGenerated(generatedPackageDir, generatedPreviewFile, result);
    }

    private void deliverGenerationFailure(CutoutResult result, Exception failure) {
        onGenerationFailed(result, failure);
    }

    // 后台线程：从已选形象发起完整生成，成功后落库并回到主线程更新界面
    private void runFullGenerationRequest(boolean autoConfirmQuickEntry) {
        // Runs off the main thread, and every UI change is posted to mainHandler. A cancelled run
        // returns silently, with no failure dialog.
        Gson gson = com.example.jishu_yanzheng.utils.OperationTracker.gson;
        CutoutResult result = requestStagedGenerationFromPreview(System.currentTimeMillis(), autoConfirmQuickEntry);
        if (isGenerationCancelled() || (result != null && result.cancelled)) {
            return;
        }
        if (result == null || !result.success) {
            mainHandler.post(() -> handleImageProcessFailed(result));
            return;
        }
        // A duplicate result stops here, before any package is built.
        if (isDuplicateDelivery(result)) {
            mainHandler.post(new ActivityTask(this, 9));
            return;
        }
        try {
            mainHandler.post(new ActivityTask(this, 15));
            File packageDir = createFullPetPackage(null, result);
            File previewFile = new File(packageDir, "preview.webp");
            // Cancellation is checked again after building the package. A cancelled run still
            // leaves the package on disk but does not deliver it.
            if (!isGenerationCancelled()) {
                mainHandler.post(() -> deliverGeneratedPet(packageDir, previewFile, result));
            }
            // Runs whether or not the delivery above was posted.
            if (result.partialDelivered) {
                startEmotionBackgroundUpgrade(packageDir, result.jobId,
                        com.example.jishu_yanzheng.config.UserSessionManager.getInstance().getUserId(this));
            }
        } catch (Exception failure) {
            // Failures after cancellation are swallowed, so a cancelled user never sees an error
            // dialog.
            if (!isGenerationCancelled()) {
                mainHandler.post(() -> deliverGenerationFailure(result, failure));
            }
        }
    }

    // 相册回调：取消选图且没有任何照片时直接退出
    private void onImagePicked(Uri uri) {
        // A null uri means the picker was dismissed. The screen closes only when no slot holds a
        // photo; otherwise the existing photos are kept.
        if (uri == null) {
            if (!hasAnySourcePhoto()) {
                finish();
            }
            return;
        }
        handlePickedImage(uri);
    }

    private static void applySharedGenerationStateIfAlive(CustomPetActivity activity) {
        // The callback may arrive after the activity is finishing or destroyed. In that case the
        // state is not applied.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.applySharedGenerationState();
    }

    private void applyFirstCandidateIfStaged() {
        if (isGenerationCancelled() || shapeCandidates.isEmpty()) {
            return;
        }
        // Only applies while the stage panel is visible. It always takes index 0, regardless of
        // candidateSelectedIndex.
        if (generationStagePanel == null || generationStagePanel.getVisibility() != View.VISIBLE) {
            return;
        }
        applySelectedCandidate(shapeCandidates.get(0));
    }

    private void onBackButtonClick(View view) {
        handleBackNavigation();
    }

    private void startShapePreviewIfIdle(View view) {
        if (!isGenerating) {
            startShapePreviewGeneration();
        }
    }

    private void onCancelGenerationClick(View view) {
        cancelGeneration();
    }

    private void regenerateShapePreviewClick(View view) {
        if (!isGenerating) {
            startShapePreviewGeneration();
        }
    }

    private void generatePetIfIdle(View view) {
        if (!isGenerating) {
            generatePetFromPreview();
        }
    }

    private void cancelShapePreviewIfIdle(View view) {
        if (!isGenerating) {
            cancelShapePreview();
        }
    }

    private void retryShapePreviewClick(View view) {
        if (!isGenerating) {
            startShapePreviewGeneration();
        }
    }

    private void onExitStageClick(View view) {
        confirmExitGenerationStage();
    }

    // 使用当前选中的候选形象；失败重试模式下改为重新生成
    private void onUseCandidateClick(View view) {
        Log.i("AMiStage",
                "tap-use generating=" + isGenerating + " retry=" + stageRetryMode + " sel="
                + candidateSelectedIndex + " size=" + shapeCandidates.size());
        // Retry mode is checked before isGenerating and cleared before retrying, so one tap
        // triggers exactly one retry.
        if (stageRetryMode) {
            stageRetryMode = false;
            retryFailedGeneration();
            return;
        }
        if (isGenerating) {
            return;
        }
        if (shapeCandidates.isEmpty()) {
            Toast.makeText(this,
                    "\u8fd8\u6ca1\u6709\u53ef\u9009\u7684\u5f62\u8c61\uff0c\u8bf7\u5148\u70b9\u300c\u91cd\u65b0\u751f\u6210\u300d",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        int selectedIndex = candidateSelectedIndex;
        // The index is range-checked because the selection may be unset or point past a shortened
        // candidate list. The stored dot state is cleared before the candidate is applied.
        if (selectedIndex >= 0 && selectedIndex < shapeCandidates.size()) {
            CreatePetDotStore.clear(this);
            applySelectedCandidate(shapeCandidates.get(candidateSelectedIndex));
            return;
        }
        Toast.makeText(this, "\u8bf7\u5148\u70b9\u9009\u4e00\u5f20\u5019\u9009\u5f62\u8c61", Toast.LENGTH_SHORT).show();
    }

    private void addGeneratedPetClick(View view) {
        addGeneratedPetToConsoleClean();
    }

    private void deleteGeneratedResultClick(View view) {
        deleteGeneratedResult();
    }

    private void openDiscoveryClick(View view) {
        openDiscoveryPage();
    }

    private static void makeViewVisible(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private void reselectStaticClick(View view) {
        onStaticReselectClick();
    }

    private void switchStaticToAiClick(View view) {
        onStaticSwitchToAiClick();
    }

    private void startQuickOneTapClick(View view) {
        startQuickOneTapGeneration();
    }

    private void quickEntryNextClick(View view) {
        // The dismissed flag is set before the quick entry is hidden, so the full form is shown
        // from here on.
        quickEntryDismissed = true;
        applyQuickEntry(false);
        trackCreatePath("custom");
        trackCustomPetEvent("custom_quick_entry_next", "quick entry to full form", "success", null);
    }

    private void makeCoverToggleClick(View view) {
        setMakeCover(cbMakeCover.isChecked());
    }

    private void selectSlotClick(int slot, View view) {
        // Slot taps are ignored during generation. activeSlot is recorded before the picker opens.
        if (isGenerating) {
            return;
        }
        activeSlot = slot;
        refreshSlots();
        openImagePicker();
    }

    private void clearSlotClick(int slot, View view) {
        if (isGenerating) {
            return;
        }
        clearSlot(slot, true);
    }

    private void reaskJobStatusIfOffline() {
        // Polls only while a generation is live, not cancelled, and has a non-blank job id.
        if (isGenerationCancelled() || !isGenerating || currentGenerationJobId == null || currentGenerationJobId.trim().isEmpty()) {
            return;
        }
        if (currentGenerationCall != null) {
            return; // 仍有请求在途，不重复发起
        }
        Log.i("AMiStage", "offline: re-ask job status (poll-only). job=" + currentGenerationJobId);
        runSingleStageGeneration(null); // 只轮询任务状态
    }

    private void showFailureForException(Exception failure) {
        // A null failure falls back to the "action_package_failed" code.
        showGenerationFailureDialog(failure == null ? "action_package_failed" : failure.getMessage());
    }

    private void showFailureMessage(Exception failure) {
        // The caller must pass a non-null failure.
        showGenerationFailureDialog(failure.getMessage());
    }

    private void showImageProcessFailure(String message) {
        showGenerationFailureDialog(message);
    }

    private void showImageProcessFailureDetail(String message) {
        showGenerationFailureDialog(message);
    }

    private void showShapePreviewFailure(String message) {
        showGenerationFailureDialog(message);
    }

    private void showEmotionUpgradeDoneToast() {
        if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(this, "\u5f00\u5fc3\u52a8\u4f5c\u5df2\u81ea\u52a8\u8865\u5168", Toast.LENGTH_SHORT).show();
        }
    }

    private void showPollProgress(int percent) {
        // Late poll results after a cancel, or after generation has stopped, are dropped so they
        // cannot overwrite the final state.
        if (!isGenerationCancelled() && isGenerating) {
            setProgress(percent, "\u6b63\u5728\u4e3a\u5b83\u5236\u4f5c\u52a8\u4f5c");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "\u6b63\u5728\u751f\u6210\u52a8\u4f5c",
                    "loading");
        }
    }

    private void showNetworkWaitProgress() {
        setProgress(55, "\u7f51\u7edc\u6ce2\u52a8\uff0c\u6b63\u5728\u7ee7\u7eed\u7b49\u5f85\u52a8\u4f5c");
    }

    // 文案为null的阶段保持不变
    private void applyGenerationProgress(int percent, String status, String uploadText, String uploadState,
            String processText, String processState, String actionText, String actionState) {
        setProgress(percent, status);
        if (uploadText != null) {
            setStepState(tvUploadStep, progressUploadStep, uploadText, uploadState);
        }
        if (processText != null) {
            setStepState(tvImageProcessStep, progressImageProcessStep, processText, processState);
        }
        if (actionText != null) {
            setStepState(tvActionGenerateStep, progressActionGenerateStep, actionText, actionState);
        }
    }

    private static boolean isQuickShapePreviewFile(File dir, String name) {
        // The match is case-sensitive: only names like quick_shape_*.png pass.
        return name.startsWith("quick_shape_") && name.endsWith(".png");
    }

    private static void readImageSizeInto(int[][] destination, ImageDecoder decoder, ImageDecoder.ImageInfo info,
            ImageDecoder.Source source) {
        Size size = info.getSize();
        // The caller must pass at least one row of length 2. Width goes to [0][0] and height to
        // [0][1].
        destination[0][0] = size.getWidth();
        destination[0][1] = size.getHeight();
        androidx.core.view.j_2.A(decoder);
    }

    private void showRedeemFailedToast() {
        Toast.makeText(this,
                "\u514d\u8d39\u6b21\u6570\u7801\u5151\u6362\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_SHORT).show();
    }

    private void showRedeemMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void onRedeemSucceeded(boolean unlimited, int remaining) {
        sharedGenerationFailed = false;
        tvActionGenerateDetail.setText(unlimited
                ? "\u514d\u8d39\u6b21\u6570\u7801\u5df2\u5151\u6362\uff0c\u5df2\u5f00\u542f\u4e0d\u9650\u6b21\u6570\u751f\u6210"
                : "\u514d\u8d39\u6b21\u6570\u7801\u5df2\u5151\u6362\uff0c\u5269\u4f59 " + remaining
                + " \u6b21\u751f\u6210\u673a\u4f1a");
        // Generate is re-enabled only when at least one slot holds a photo.
        btnGenerate.setEnabled(firstFilledSlot() >= 0);
        Toast.makeText(this, "\u5151\u6362\u6210\u529f\uff0c\u53ef\u4ee5\u7ee7\u7eed\u751f\u6210", Toast.LENGTH_SHORT).show();
    }

    private void showRedeemErrorToast() {
        Toast.makeText(this,
                "\u514d\u8d39\u6b21\u6570\u7801\u5151\u6362\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_SHORT).show();
    }
}
