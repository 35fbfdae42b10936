package com.example.jishu_yanzheng.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import base.BaseActivity;
import com.example.jishu_yanzheng.data.CreatePetDotStore;
import com.example.jishu_yanzheng.data.GenCardStore;
import com.example.jishu_yanzheng.data.GenerationDeliveryStore;
import com.google.android.material.button.MaterialButton;
import com.ywc.AMi.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;

public class CustomPetActivity extends BaseActivity {
    private static final String PREFS_NAME = "custom_pet_creator";
    private static final String PENDING_CANCEL_JOB_ID = "pending_cancel_job_id";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static and single-threaded, so generation and redeem tasks from every instance of this
     * screen run one at a time, in submission order.
     */
    private static final ExecutorService GENERATION_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final OkHttpClient HTTP_CLIENT;
    private volatile Call currentGenerationCall;
    private volatile String currentGenerationJobId;
    private volatile String currentGenerationAttemptId;
    /**
     * Shared across instances so a run started by one screen can be picked up and reconciled by
     * another.
     */
    private static volatile CustomPetActivity foregroundActivity;
    private static volatile boolean sharedGenerationRunning;
    private static volatile boolean sharedGenerationFailed;
    private static volatile String sharedGeneratedPackagePath = "";
    private static volatile String sharedQuickActionSubStage;
    // Set once a shared run that finished elsewhere has been applied to this screen.
    private boolean sharedRunReconciled;
    private boolean isGenerating;
    private String generationPhase;
    private int actionDurationSeconds;
    private String customBodyType;
    private final List<ImageView> candidateViews;
    private final List<LinearLayout> candidateCellViews;
    private int candidateSelectedIndex;
    private final LinkedHashSet<String> selectedExpressions;
    private MaterialButton btnDuration2;
    private MaterialButton btnDuration3;
    private MaterialButton btnDuration4;
    private MaterialButton btnDuration5;
    private MaterialButton btnExpressionHappy;
    private MaterialButton btnExpressionOk;
    private MaterialButton btnExpressionProud;
    private MaterialButton btnBodyFull;
    private MaterialButton btnBodyHalf;
    private MaterialButton btnBodyBust;
    private boolean quickOneTapFlow;
    private boolean quickInlineMode;
    private TextView tvStageIcon2, tvStageIcon3, tvStageIcon4, tvStageIcon5, tvStageIcon6, tvStageIcon7, tvStageIcon8;
    private TextView tvStageLabel2, tvStageLabel3, tvStageLabel4, tvStageLabel5, tvStageLabel6, tvStageLabel7, tvStageLabel8;

    private JSONObject postCustomCandidateStatus(String userId, String requestJson) {
        try {
            Request request = new Request.Builder().url("https://pet-api.example/v1/pet/custom/preview/status")
                    .addHeader("X-AMI-USER-ID", userId)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJson)).build();
            Call call = HTTP_CLIENT.newCall(request);
            currentGenerationCall = call;
            try (Response response = call.execute()) {
                String body = response.body() == null ? "" : response.body().string();
                // Every failure collapses to null: HTTP error, empty body, a code other than 200,
                // parse errors and network exceptions. A successful reply without "data" is null
                // too.
                if (!response.isSuccessful() || body.isEmpty()) {
                    return null;
                }
                JSONObject json = new JSONObject(body);
                if (json.optInt("code", -1) != 200) {
                    return null;
                }
                return json.optJSONObject("data");
            } finally {
                // Only release the slot if no newer call has replaced it.
                if (currentGenerationCall == call) {
                    currentGenerationCall = null;
                }
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    private void postGenerationProgress(int progress, String phase, String title, String message, String detail,
            String stepKey, String subStage, String tip) {
        // Recorded on the calling thread before the post, so the shared state is current even if
        // the main-thread update runs later.
        rememberSharedGenerationProgress(progress, phase);
        mainHandler.post(() -> showGenerationProgress(progress, phase, title, message, detail, stepKey, subStage, tip));
    }

    private void queueServerGenerationCancel(String jobId) {
        if (jobId == null || jobId.trim().isEmpty()) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Only one pending cancel is kept; a newer job id overwrites any older one. It is stored
        // before the retry so the retry can read it back from prefs.
        prefs.edit()
                .putString(PENDING_CANCEL_JOB_ID, jobId)
                .apply();
        retryPendingGenerationCancel();
    }

    private boolean quickActionStageSeen() {
        // Read once into a local so the null check and the trim both see the same value; a blank
        // sub-stage counts as not seen.
        String v = sharedQuickActionSubStage;
        return v != null && !v.trim().isEmpty();
    }

    private String quickActionStageZh(String previewStatus) {
        if (previewStatus == null) return "";
        switch (previewStatus) {
            case "front_done":        return "\u5f62\u8c61\u5df2\u51fa";
            case "idle_generating":   return "\u6b63\u5728\u751f\u6210\u5f85\u673a\u52a8\u4f5c";
            case "idle_done":         return "\u5f85\u673a\u52a8\u4f5c\u5b8c\u6210";
            case "emotion_generating":return "\u6b63\u5728\u751f\u6210\u4e92\u52a8\u52a8\u4f5c";
            case "actions_ready":     return "\u6b63\u5728\u6574\u7406\u52a8\u4f5c\u5e27";
            default:                  return "";
        }
    }

    /**
     * Any step outside 1..7 falls through to the step-8 label.
     */
    private String quickLabelBase(int step) {
        switch (step) {
            case 1: return "\u8bfb\u53d6\u7167\u7247";
            case 2: return "\u68c0\u67e5\u753b\u8d28";
            case 3: return "\u4e0a\u4f20\u7167\u7247";
            case 4: return "\u751f\u6210\u5f62\u8c61";
            case 5: return "\u53bb\u6389\u7eff\u5e55";
            case 6: return "\u751f\u6210\u52a8\u4f5c";
            case 7: return "\u751f\u6210\u5c01\u9762";
            default: return "\u6536\u8fdb\u63a7\u5236\u53f0";
        }
    }

    /**
     * Step 1 has no icon, so any step outside 2..8 yields null and callers must check for it.
     */
    private TextView quickIconOf(int step) {
        switch (step) {
            case 2: return tvStageIcon2;
            case 3: return tvStageIcon3;
            case 4: return tvStageIcon4;
            case 5: return tvStageIcon5;
            case 6: return tvStageIcon6;
            case 7: return tvStageIcon7;
            case 8: return tvStageIcon8;
            default: return null;
        }
    }

    /**
     * Same range as the icons: null for step 1 and out-of-range steps.
     */
    private TextView quickLabelOf(int step) {
        switch (step) {
            case 2: return tvStageLabel2;
            case 3: return tvStageLabel3;
            case 4: return tvStageLabel4;
            case 5: return tvStageLabel5;
            case 6: return tvStageLabel6;
            case 7: return tvStageLabel7;
            case 8: return tvStageLabel8;
            default: return null;
        }
    }

    private int quickPhotoBoxHeightPx() {
        int screenH = getResources().getDisplayMetrics().heightPixels;
        int topMarginPx = dp(60);
        int dstHeightPx = dp(56);
        int dstMarginPx = dp(16);
        int quickStepsHeightPx = dp(28);
        int bottomMarginPx = dp(40);
        // For example, if the five allowances come to 600 px on a 2400 px screen, the box is 1800
        // px; whenever they leave less than dp(240), that floor is used.
        int liftedH = screenH - topMarginPx - dstHeightPx - dstMarginPx - quickStepsHeightPx - bottomMarginPx;
        return Math.max(dp(240), liftedH);
    }

    private File quickShapePreviewFile() {
        return GenCardStore.quickShapeFile(this, activeGenerationAttemptId());
    }

    private long quickShapePreviewStartedAt() {
        try {
            File f = quickShapePreviewFile();
            if (f != null && f.exists()) {
                // lastModified is also 0 when it cannot be read, so 0 always means no usable
                // preview, which quickShapeReady depends on.
                long lm = f.lastModified();
                if (lm > 0L) return lm;
            }
        } catch (Exception ignored) {}
        try {
            // Fall back to the stored shape preview.
            File f = shapePreviewStorageFile();
            if (f != null && f.exists()) {
                long lm = f.lastModified();
                if (lm > 0L) return lm;
            }
        } catch (Exception ignored) {}
        return 0L;
    }

    private boolean quickShapeReady() {
        return quickShapePreviewStartedAt() > 0L;
    }

    private void pruneQuickShapePreviews(File keep) {
        try {
            File dir = new File(getFilesDir(), "custom_pet_drafts");
            File[] files = dir.listFiles(new QuickShapePreviewFilter(0));
            if (files == null) {
                return;
            }
            for (File file : files) {
                // File equality compares paths, so keep must use the same path form as the listed
                // files; a null keep deletes every match. Failed deletes are ignored.
                if (!file.equals(keep) && file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void publishCreatePetRunning() {
        // A delivered generation clears the running state instead.
        if (reconcileDeliveredGeneration()) {
            return;
        }
        CreatePetDotStore.setRunning(this, isGenerating || sharedGenerationRunning);
    }

    private int quickSpinnerId(int step) {
        switch (step) {
            case 3: return R.id.pb_stage_step3;
            case 4: return R.id.pb_stage_step4;
            case 5: return R.id.pb_stage_step5;
            case 6: return R.id.pb_stage_step6;
            case 7: return R.id.pb_stage_step7;
            case 8: return R.id.pb_stage_step8;
            // Steps 1 and 2 have no spinner; 0 is returned for them and for any step out of range.
            default: return 0;
        }
    }

    private int quickStepOfIcon(TextView view) {
        for (int step = 2; step <= 8; step++) {
            // A null view matches the first step whose icon field is still null; 0 means no match.
            if (quickIconOf(step) == view) {
                return step;
            }
        }
        return 0;
    }

    private int quickStepRowId(int step) {
        switch (step) {
            case 1: return R.id.row_stage_step1;
            case 2: return R.id.row_stage_step2;
            case 3: return R.id.row_stage_step3;
            case 4: return R.id.row_stage_step4;
            case 5: return R.id.row_stage_step5;
            case 6: return R.id.row_stage_step6;
            case 7: return R.id.row_stage_step7;
            // Any step outside 1..7 maps to the step-8 row.
            default: return R.id.row_stage_step8;
        }
    }

    private boolean quickStepsOwner() {
        return quickInlineMode || quickOneTapFlow;
    }

    private String readHeaderHex(Uri uri) {
        // A single read may fill fewer than 12 bytes; only the bytes actually read are formatted.
        byte[] header = new byte[12];
        int read;
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                return "";
            }
            read = stream.read(header);
        } catch (Exception ignored) {
            // Open or read errors return "unreadable", kept apart from "" for a null stream or
            // zero bytes.
            return "unreadable";
        }
        if (read <= 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < read; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            // Masking keeps negative bytes to two digits, so byte -1 prints as "FF" rather than a
            // sign-extended value.
            builder.append(String.format(Locale.US, "%02X", header[i] & 0xff));
        }
        return builder.toString();
    }

    private int[] readImageSize(Uri uri) {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                int[][] size = {{0, 0}};
                androidx.core.view.j_2.p(ImageDecoder.createSource(getContentResolver(), uri),
                        new ImageSizeHeaderListener(size));
                int[] decoded = size[0];
                // Only a positive width and height are returned; anything else, or an exception,
                // falls through to the bounds-only decode.
                if (decoded[0] > 0 && decoded[1] > 0) {
                    return decoded;
                }
            } catch (Exception ignored) {}
        }
        // Bounds-only decode as a fallback.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(stream, null, options);
            // When BitmapFactory cannot decode the bounds it reports -1, so callers can receive -1
            // as well as 0.
            return new int[]{options.outWidth, options.outHeight};
        } catch (Exception ignored) {
            return new int[]{0, 0};
        }
    }

    private JSONObject readJsonObject(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The whole file is buffered before parsing; invalid JSON throws to the caller.
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        }
    }

    /**
     * Unlike readJsonObject, every failure here returns null instead of throwing.
     */
    private String readTextFile(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns true only when this job's attempt is recorded as delivered and no other attempt is
     * active; only then is local and stored running state cleared. The key is "job@attempt", so
     * job "j1" with attempt "a2" is checked as "j1@a2", and a job with a blank attempt as plain
     * "j1".
     */
    private boolean reconcileDeliveredGeneration() {
        String jobId = currentGenerationJobId == null ? "" : currentGenerationJobId.trim();
        String attemptId = currentGenerationAttemptId == null ? "" : currentGenerationAttemptId.trim();
        if (jobId.isEmpty()) {
            return false;
        }
        String deliveryKey = !attemptId.isEmpty() ? jobId + "@" + attemptId : jobId;
        if (!GenerationDeliveryStore.isDelivered(this, deliveryKey)) {
            return false;
        }
        // A newer attempt owns the task; leave its state alone.
        String activeAttemptId = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("active_attempt_id", "");
        if (activeAttemptId != null && !activeAttemptId.isEmpty() && !activeAttemptId.equals(attemptId)) {
            return false;
        }
        isGenerating = false;
        generationPhase = "full_complete";
        stopGenerationStatusTicker();
        GenCardStore.retireDeliveredTask(this);
        CreatePetDotStore.setRunning(this, false);
        CreatePetDotStore.setCreateTaskUnfinished(this, false);
        return true;
    }

    private void reconcileFinishedSharedRunIfNeeded() {
        // Runs only on the foreground instance while it still believes it is generating and the
        // shared run has stopped without being cancelled.
        if (sharedRunReconciled || !isGenerating || sharedGenerationRunning || isGenerationCancelled()
                || foregroundActivity != this) {
            return;
        }
        boolean hasResult = sharedGeneratedPackagePath != null && !sharedGeneratedPackagePath.trim().isEmpty();
        if (hasResult || sharedGenerationFailed) {
            // Set before applying so a second call cannot apply the same finished run again; a run
            // that ended with neither a package path nor a failure flag is left for a later check.
            sharedRunReconciled = true;
            Log.i("AMiStage",
                    "quick one-tap: shared run finished elsewhere -> reconcile result=" + hasResult + " failed="
                    + sharedGenerationFailed);
            applySharedGenerationState();
        }
    }

    private void recycleActionFrames(CutoutResult result) {
        if (result == null) {
            return;
        }
        Bitmap baseRawGreenBitmap = result.baseRawGreenBitmap;
        // Both the base bitmap and every frame are recycled, so none of them may be drawn
        // afterwards; the result object stays but is emptied.
        if (baseRawGreenBitmap != null && !baseRawGreenBitmap.isRecycled()) {
            result.baseRawGreenBitmap.recycle();
            result.baseRawGreenBitmap = null;
        }
        Map<String, List<Bitmap>> actionFrames = result.actionFrames;
        if (actionFrames != null) {
            for (List<Bitmap> frames : actionFrames.values()) {
                for (Bitmap bitmap : frames) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
            // Clearing the map drops the recycled frames so a second call finds nothing left to
            // recycle.
            result.actionFrames.clear();
        }
    }

    private void redeemCode(String code) {
        String trimmed = code == null ? "" : code.trim();
        if (trimmed.isEmpty()) {
            Toast.makeText(this, "\u8bf7\u8f93\u5165\u514d\u8d39\u6b21\u6570\u7801", Toast.LENGTH_SHORT).show();
            return;
        }
        // Queued behind any generation task already on the executor rather than run at once.
        GENERATION_EXECUTOR.execute(new CustomPetTask(this, trimmed, 5));
    }

    private String redeemFailureMessage(String reason) {
        if ("invalid_redeem_code".equals(reason)) {
            return "\u514d\u8d39\u6b21\u6570\u7801\u4e0d\u6b63\u786e";
        }
        if ("redeem_code_expired".equals(reason)) {
            return "\u514d\u8d39\u6b21\u6570\u7801\u5df2\u8fc7\u671f";
        }
        if ("redeem_code_already_used".equals(reason)) {
            return "\u8fd9\u4e2a\u514d\u8d39\u6b21\u6570\u7801\u5df2\u7ecf\u4f7f\u7528\u8fc7";
        }
        if ("redeem_code_used_up".equals(reason)) {
            return "\u8fd9\u4e2a\u514d\u8d39\u6b21\u6570\u7801\u5df2\u9886\u5b8c";
        }
        if ("missing_redeem_code".equals(reason)) {
            return "\u8bf7\u8f93\u5165\u514d\u8d39\u6b21\u6570\u7801";
        }
        // Unknown reasons, including null, get the generic failure message.
        return "\u514d\u8d39\u6b21\u6570\u7801\u5151\u6362\u5931\u8d25";
    }

    private void refreshActionDurationUi() {
        applyChipState(btnDuration2, actionDurationSeconds == 2);
        applyChipState(btnDuration3, actionDurationSeconds == 3);
        applyChipState(btnDuration4, actionDurationSeconds == 4);
        applyChipState(btnDuration5, actionDurationSeconds == 5);
    }

    private void refreshBodyTypeSelectorUi() {
        applyChipState(btnBodyFull, "full".equals(customBodyType));
        applyChipState(btnBodyHalf, "half".equals(customBodyType));
        applyChipState(btnBodyBust, "bust".equals(customBodyType));
    }

    private void refreshCandidateSelection() {
        // An index outside the list, such as -1, leaves every candidate unhighlighted.
        for (int i = 0; i < candidateViews.size(); i++) {
            candidateViews.get(i)
                    .setBackgroundColor(i == candidateSelectedIndex ? Color.parseColor("#B9DEF2")
                    : Color.parseColor("#F1F5F9"));
        }
        for (int i = 0; i < candidateCellViews.size(); i++) {
            candidateCellViews.get(i)
                    .setBackgroundColor(i == candidateSelectedIndex ? Color.parseColor("#B9DEF2") : 0);
        }
    }

    private void refreshExpressionUi() {
        applyChipState(btnExpressionHappy, selectedExpressions.contains("happy"));
        applyChipState(btnExpressionOk, selectedExpressions.contains("ok"));
        applyChipState(btnExpressionProud, selectedExpressions.contains("proud"));
    }
}
