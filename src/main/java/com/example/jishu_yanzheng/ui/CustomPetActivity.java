package com.example.jishu_yanzheng.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import host.BaseActivity;
import host.ConfirmDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class CustomPetActivity extends BaseActivity {
    private static final String TAG = "CustomPetActivity";
    private static final String PREFS_NAME = "custom_pet_creator";

    private static final String KEY_PENDING_PET_NAME = "pending_pet_name";

    private static final String KEY_PENDING_PACKAGE_DIR = "pending_package_dir";

    private static final String KEY_PENDING_PREVIEW_FILE = "pending_preview_file";
    private static final String KEY_SHAPE_PREVIEW_FILE = "shape_preview_file";
    private static final String KEY_SHAPE_PREVIEW_ID = "shape_preview_id";
    private static final String KEY_GENERATION_PHASE = "generation_phase";
    private static final String PHASE_INPUT = "input";
    private static final String PHASE_PREVIEW_RUNNING = "preview_running";
    private static final String PHASE_PREVIEW_READY = "preview_ready";
    private static final String PHASE_PREVIEW_CONFIRMING = "preview_confirming";
    private static final String PHASE_FULL_RUNNING = "full_running";
    private static final String PHASE_FULL_COMPLETE = "full_complete";
    private static final String PHASE_FULL_FAILED = "full_failed";

    private static final String PREVIEW_START_URL = "https://api.service.example/v1/pet/preview/start";
    private static final String PREVIEW_URL = "https://api.service.example/v1/pet/preview";
    private static final String GENERATE_FROM_PREVIEW_START_URL = "https://api.service.example/v1/pet/generate/from-preview/start";
    private static final String GENERATE_START_URL = "https://api.service.example/v1/pet/generate/start";
    private static final String GENERATE_CONFIRM_URL = "https://api.service.example/v1/pet/generate/confirm";
    private static final String GENERATE_CANCEL_URL = "https://api.service.example/v1/pet/generate/cancel";
    private static final String GENERATE_STATUS_URL = "https://api.service.example/v1/pet/generate/status";
    private static final String CUSTOM_PREVIEW_START_URL = "https://api.service.example/v1/pet/custom/preview/start";
    private static final String CUSTOM_PREVIEW_STATUS_URL = "https://api.service.example/v1/pet/custom/preview/status";
    private static final String CUTOUT_URL = "https://api.service.example/v1/pet/generate";

    private static final long CANDIDATE_POLL_INTERVAL_MS = 1500L;
    /**
     * 6 × 60 × 1000 = 360000 ms. At the 1500 ms poll interval that is at most 240 polls.
     */
    private static final long CANDIDATE_POLL_TIMEOUT_MS = 6 * 60 * 1000L;
    private static final boolean TWO_STAGE_GENERATION_ENABLED = true;
    private static final int CANDIDATE_COUNT_FIXED = 4;
    private static final long ESTIMATED_CANDIDATES_READY_MS = 43000L;
    private static final long FOREGROUND_POLL_INTERVAL_MS = 4000L;
    private static final long NETWORK_RETRY_MAX_DELAY_MS = 30000L;
    private static final long OFFLINE_HINT_AFTER_MS = 12000L;
    private static final int OUTPUT_SIZE_PX = 512;
    private static final String STATUS_COMPLETE = "COMPLETE";
    private static final String CREATOR_WECHAT_ID = "sample_wechat_id";

    private MaterialCardView cardPreview;
    private ImageView ivPreview;
    private LinearLayout stageActionPanel;
    private ImageView stageActionPreview;
    private MaterialButton btnStageCancel;
    private MaterialButton btnStageRegenerate;
    private MaterialButton btnStageUse;
    private LinearLayout candidateGridRow;
    private LinearLayout candidateGridRoot;
    private ConfirmDialog candidateDialog;
    private TextView candidateDialogHint;
    private MaterialButton btnStyleAuto;
    private MaterialButton btnStyleKeep;
    private MaterialButton btnStyleChibi;
    private MaterialButton btnStylePixel;
    private MaterialButton btnStylePicturebook;
    private MaterialButton btnAddToConsole;
    private MaterialButton btnRegeneratePreview;
    private MaterialButton btnCreatePetFromPreview;
    private MaterialButton btnQuickMake;
    private MaterialButton btnShareGeneratedPet;
    private View llQuickEntry;
    private MaterialButton btnQuickNext;
    private ProgressBar progressActionGenerateStep;
    private TextView tvActionGenerateStep;
    private ProgressBar progressUploadStep;
    private TextView tvUploadStep;
    private ProgressBar progressImageProcessStep;
    private TextView tvImageProcessStep;
    private TextView tvActionGenerateDetail;
    private CheckBox cbMakeCover;
    private View llActionDuration;
    private static final String KEY_ACTION_DURATION = "custom_action_duration_seconds";
    /**
     * Valid durations are 2 to 5 seconds inclusive, one button per value. The default sits at the
     * minimum.
     */
    private static final int ACTION_DURATION_MIN = 2;
    private static final int ACTION_DURATION_MAX = 5;
    private static final int ACTION_DURATION_DEFAULT = 2;
    private static final boolean CUSTOM_ACTION_DURATION_ENABLED = true;
    private ProgressBar stageProgressBar;
    private ProgressBar progressMain;
    private static final String KEY_STYLE_ID = "custom_style_id";
    private static final String KEY_BODY_TYPE = "custom_body_type";

    private static final String STYLE_AUTO = "auto";
    private static final String STYLE_KEEP = "keep";
    private static final String STYLE_CHIBI = "chibi";
    private static final String STYLE_PIXEL = "pixel";
    private static final String STYLE_PICTUREBOOK = "picturebook";
    private static final String STYLE_SOFT3D = "soft3d";

    private static final String BODY_BUST = "bust";
    private static final String BODY_FULL = "full";
    private static final String BODY_HALF = "half";

    private static final String EXPRESSION_HAPPY = "happy";
    private static final String EXPRESSION_OK = "ok";
    private static final String EXPRESSION_PROUD = "proud";
    /**
     * These literals repeat EXPRESSION_HAPPY, EXPRESSION_OK and EXPRESSION_PROUD. Keep both in
     * step if an id changes.
     */
    private static final String[] EXPRESSION_DEFAULT_IDS = {"happy", "ok", "proud"};
    private static final String FORM_KEY_EXPRESSIONS = "expressions";

    private static final String[] ACTION_FOLDERS = new String[]{
            "ACT_IDLE_NORMAL",
            "ACT_HAPPY",
            "ACT_SAY_HELLO"
    };
    /**
     * Holds only the idle folder, which is also the first entry of ACTION_FOLDERS.
     */
    private static final String[] REQUIRED_ACTION_FOLDERS = new String[]{
            "ACT_IDLE_NORMAL"
    };

    /**
     * Eleven frame durations that add up to 2900 ms per pass (900 + 700 + 80 + 80 + 70 + 120 + 70
     * + 80 + 80 + 500 + 220).
     */
    private static final int[] GENERATED_IDLE_DURATIONS_MS = new int[]{
            900, 700, 80, 80, 70, 120, 70, 80, 80, 500, 220
    };

    private static final String FAILURE_INPUT_IMAGE_SENSITIVE = "input_image_sensitive";
    private static final int DEFAULT_GENERATED_IDLE_FRAME_DURATION_MS = 118;

    private static final int UPLOAD_MAX_EDGE_PX = 1536;

    /**
     * The first entry equals UPLOAD_MAX_EDGE_PX (1536), and the edges only decrease from there. It
     * has four entries, like UPLOAD_JPEG_QUALITIES.
     */
    private static final int[] UPLOAD_CANDIDATE_MAX_EDGES = {1536, 1280, 1024, 768};

    /**
     * Qualities only decrease from 90 down to 72.
     */
    private static final int[] UPLOAD_JPEG_QUALITIES = {90, 84, 78, 72};

    /**
     * 5 × 1024 × 1024 = 5242880 bytes.
     */
    private static final int MAX_UPLOAD_BYTES = 5 * 1024 * 1024;

    /**
     * One client for every instance of this screen. callTimeout caps a whole call at 930 s, while
     * readTimeout allows up to 900 s between reads, which leaves about 30 s for connecting and
     * writing the request.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .callTimeout(930, TimeUnit.SECONDS)
            .readTimeout(900, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build();

    /**
     * Static, so it belongs to the process and not to one activity instance.
     */
    private static final ExecutorService GENERATION_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * The same single-thread executor as full generation, so preview and full-generation tasks
     * never run at the same time. They run one at a time in submission order, and a task polling
     * for candidates (up to 6 min) delays every task queued behind it.
     */
    private static final ExecutorService PREVIEW_EXECUTOR = GENERATION_EXECUTOR;
    private static final int STAGE_ACTIVE = 1;
    private static final int STAGE_PENDING = 2;
    private static final int STAGE_FAILED = 3;
    private static final String STAGE_CONFIRM_IDLE = "\u8bf7\u5148\u9009\u4e00\u5f20";
    private static final String STAGE_CONFIRM_SELECTED = "\u7528\u8fd9\u5f20\uff0c\u7ee7\u7eed";

    /**
     * The shared* fields are static, so a run's state outlives a recreated activity. They are
     * volatile so that writes from the executor thread are visible to the main thread without
     * locking.
     */
    private static volatile CustomPetActivity foregroundActivity;
    private static volatile Call sharedGenerationCall;
    private static volatile boolean sharedGenerationRunning;
    private static volatile boolean sharedGenerationCancelled;
    private static volatile boolean sharedGenerationFailed;
    private static volatile long sharedGenerationStartedAtMs;
    private static volatile int sharedGenerationProgress;
    private static volatile String sharedGenerationStatus = "";

    private static volatile String sharedGeneratedPackagePath = "";
    private static volatile String sharedGeneratedPreviewPath = "";
    private static volatile String sharedGenerationJobId = "";
    private static volatile String sharedGenerationAttemptId = "";
    private static volatile String sharedGenerationPreviewId = "";
    private static volatile String sharedDeliveredPreviewId = "";
    /**
     * Unlike the other shared strings this one has no initializer and starts as null, so readers
     * must handle null.
     */
    private static volatile String sharedQuickActionSubStage;

    private LinearLayout stageGridRoot;
    private ScrollView stageGridScroll;
    private ScrollView svStageSteps;
    private LinearLayout llStageSteps;
    private View generationStagePanel;
    private TextView tvStageTitle;
    private View rowStageStep3;
    private TextView tvStageDetail2;
    private ImageView ivStagePhotoThumb;
    private TextView tvStageIcon2;
    private TextView tvStageLabel2;
    private TextView tvStageIcon3;
    private TextView tvStageLabel3;
    private TextView tvStageIcon4;
    private TextView tvStageLabel4;
    private TextView tvStageIcon5;
    private TextView tvStageLabel5;
    private TextView tvStageIcon6;
    private TextView tvStageLabel6;
    private TextView tvStageIcon7;
    private TextView tvStageLabel7;
    private TextView tvStageIcon8;
    private TextView tvStageLabel8;
    private TextView tvStation1;
    private TextView tvStation2;
    private TextView tvStation3;
    private TextView tvStationDot1;
    private TextView tvStationDot2;
    private TextView tvStationDot3;
    private ImageView ivStageShape;
    private View imageSlotRow;
    private ImageView[] slotImages;
    private TextView[] slotLabels;
    private TextView[] slotRemoveButtons;
    private MaterialCardView[] slotCards;
    private View llStyleSelector;
    private MaterialButton btnStaticSwitchAi;
    private MaterialButton btnStaticReselect;
    private TextView tvStatus;
    private TextView tvAigcPreviewBadge;
    private TextView tvDiscoveryGuide;
    private TextView tvImageSlotHint;
    private ImageView ivQuickPhoto;
    private LinearLayout llStageBottomBar;
    private MaterialButton btnCancelGeneration;
    private View staticEscapePanel;
    private TextView tvPetNameLabel;
    private EditText etPetName;
    private EditText etPetNameInline;
    private EditText etCustomPetPrompt;
    private View creationFlowContent;
    /**
     * Three image slots. selectedBitmaps and selectedSizes take their length from this array.
     */
    private final Uri[] selectedUris = new Uri[3];
    private MaterialButton btnGenerate;
    private View stageScrim;
    private View llBodyTypeSelector;
    private MaterialButton btnBodyHalf;
    private MaterialButton btnBodyFull;
    private MaterialButton btnBodyBust;
    private View llExpressionOption;
    private MaterialButton btnExpressionHappy;
    private MaterialButton btnExpressionOk;
    private MaterialButton btnExpressionProud;
    private boolean stageRetryMode;
    private android.graphics.Bitmap stageActionPreviewBitmap;

    private MaterialButton btnCancelPreview;

    private MaterialButton btnDuration2;
    private MaterialButton btnDuration3;
    private MaterialButton btnDuration4;
    private MaterialButton btnDuration5;
    private int actionDurationSeconds = ACTION_DURATION_DEFAULT;

    private String customStyleId = STYLE_AUTO;
    private File generatedPackageDir;
    private File generatedPreviewFile;
    private View previewActionPanel;
    private View resultActionPanel;

    /**
     * Must stay below selectedUris. Field initializers run in textual order, so moving this above
     * it would read a null array and throw.
     */
    private final Bitmap[] selectedBitmaps = new Bitmap[selectedUris.length];

    /**
     * One {width, height} pair per slot, all zero until filled.
     */
    private final int[][] selectedSizes = new int[selectedUris.length][2];

    private boolean isGenerating;

    private volatile Call currentGenerationCall;

    private volatile String currentGenerationJobId = "";

    private volatile String currentGenerationAttemptId = "";

    private volatile String lastCandidateFailureCode = "";

    private String shapePreviewId = "";

    private String generationPhase = PHASE_INPUT;

    private File shapePreviewFile;

    /**
     * Value and target start equal, so nothing animates until a new target is set.
     */
    private float stageProgressValue = 6f;
    private float stageProgressTarget = 6f;
    private long generationUiStartedAtMs;
    private int generationTickerFrame;
    private final Handler stageProgressHandler = new Handler(Looper.getMainLooper());
    /**
     * Both handlers use the main looper, so anything posted through either runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HashMap<Integer, Integer> stageIsolatedRowVisibility = new HashMap<>();
    private boolean stageRowsIsolated;
    private String generationStatusBase = "";
    private volatile boolean generationCancelled;
    private boolean leavingCreatorAfterCancel;
    /**
     * Volatile because cancellation is read and written across the UI and worker threads.
     */
    private volatile boolean pendingCancelInFlight;
    private boolean sharedRunReconciled;

    private static final String KEY_PENDING_DELIVERY_JOB_ID = "pending_delivery_job_id";

    private static final String KEY_PENDING_CANCEL_JOB_ID = "pending_cancel_job_id";
    private static final String KEY_MAKE_COVER = "custom_make_cover";
    private static final String KEY_PET_NAME_DRAFT = "custom_pet_name_draft";

    private static final String KEY_PROMPT_TWEAK = "custom_prompt_tweak";
    private static final int PROMPT_TWEAK_MAX = 50;

    private static final String KEY_EMOTION_UPGRADE_JOB_ID = "emotion_upgrade_job_id";
    private static final String KEY_EMOTION_UPGRADE_PACKAGE_DIR = "emotion_upgrade_package_dir";
    private static final String KEY_EMOTION_UPGRADE_USER_ID = "emotion_upgrade_user_id";
    private static final long EMOTION_UPGRADE_POLL_INTERVAL_MS = 15_000L;
    private boolean makeCover = true;

    private static final String KEY_ACTIVE_JOB_ID = "active_job_id";
    private static final String KEY_ACTIVE_ATTEMPT_ID = "active_attempt_id";
    private static final String KEY_GENERATION_STARTED_AT_MS = "generation_started_at_ms";
    private static final String KEY_QUICK_STAGE_STEP = "quick_stage_step";
    private static final String KEY_QUICK_STAGE_STARTED_AT_MS = "quick_stage_started_at_ms";
    private static final String KEY_QUICK_ONE_TAP_RUNNING = "quick_one_tap_running";
    private static final int STAGE_DONE = 0;

    private boolean quickOneTapFlow;

    private boolean quickInlineMode;

    private boolean quickEntryDismissed;

    private int quickActiveStep;
    private int quickMaxStep;
    private int quickActionFrames;
    private String quickActionSubStage;
    private long quickStageStartedAtMs;
    private boolean stageEntryFromQuickEntry;

    private View emptyUploadState;

    private boolean stagePhotoCardMode;

    /**
     * Starts with the three default expressions, matching expressionsUsedDefault = true. The set
     * keeps insertion order and ignores duplicate ids.
     */
    private final LinkedHashSet<String> selectedExpressions =
            new LinkedHashSet<>(java.util.Arrays.asList(EXPRESSION_DEFAULT_IDS));
    private boolean expressionsUsedDefault = true;
    private int activeSlot = 0;
    private String customBodyType = BODY_FULL;
    private String createPathChosen = "";

    private static final boolean CUSTOM_STYLE_CANDIDATES_ENABLED = true;

    private final List<ShapeCandidate> shapeCandidates = new ArrayList<>();
    private final List<ImageView> candidateViews = new ArrayList<>();
    private final List<LinearLayout> candidateCellViews = new ArrayList<>();
    private final List<FailedCandidateSlot> candidateFailedSlots = new ArrayList<>();
    private final List<ImageView> candidateTileImages = new ArrayList<>();
    private int candidateSelectedIndex = 0;
    /**
     * Volatile for the same reason: a worker thread may check whether a candidate has already been
     * picked.
     */
    private volatile boolean candidatePickSettled = false;
    private int pendingCandidateSlots = 0;
    private int offlineReaskCount = 0;
    /**
     * Volatile so a worker thread can mark the run offline and the UI thread sees it.
     */
    private volatile boolean generationOffline = false;

    private final Runnable generationStatusTicker;
    private final Runnable quickWaitTicker;

    public CustomPetActivity() {
        // Refreshes the generation status once a second while it is running.
        generationStatusTicker = new Runnable() {
            @Override
            public void run() {
                // The ticker stops by not reposting itself. Once the running check fails,
                // something must post it again to restart it.
                if (!CustomPetActivity.isStatusTickerRunning(CustomPetActivity.this)) {
                    return;
                }
                CustomPetActivity.tickGenerationStatus(CustomPetActivity.this);
                CustomPetActivity.tickerHandler(CustomPetActivity.this).postDelayed(this, 1000L);
            }
        };
        // Registration happens in the constructor because an activity must register result
        // callbacks before it is started. The field is final, so this is its only assignment.
        pickImageLauncher = registerForActivityResult(new androidx.fragment.app.p0_2(1),
                new CustomPetProgressListener(this, 2));
        // Updates the quick-flow waiting state once a second while a step is active.
        quickWaitTicker = new Runnable() {
            @Override
            public void run() {
                // && binds tighter than ||. The ticker therefore stops when neither quick waiting
                // mode is active, or when the step is zero or below, even if a waiting mode is
                // still on.
                if (!CustomPetActivity.isQuickOneTapWaiting(CustomPetActivity.this)
                        && !CustomPetActivity.isQuickInlineWaiting(CustomPetActivity.this)
                        || CustomPetActivity.quickWaitStep(CustomPetActivity.this) <= 0) {
                    return;
                }
                CustomPetActivity.advanceQuickWait(CustomPetActivity.this);
                CustomPetActivity.refreshQuickWaitStatus(CustomPetActivity.this);
                CustomPetActivity.refreshQuickWaitProgress(CustomPetActivity.this);
                CustomPetActivity.tickerHandler(CustomPetActivity.this).postDelayed(this, 1000L);
            }
        };
    }

    /**
     * Static, so it is created when the class loads, before the constructor runs, even though it
     * is declared below it.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private final ActivityResultLauncher pickImageLauncher;

    /**
     * One generated shape option, its slot index and its ids, with a bitmap that may later be
     * replaced or recycled.
     */
    public static final class ShapeCandidate {
        final int index;
        final String styleId;
        final String previewId;
        /**
         * Not final, unlike the other fields, so the bitmap may be swapped or cleared after
         * construction.
         */
        Bitmap bitmap;

        public ShapeCandidate(int index, String styleId, String previewId, Bitmap bitmap) {
            this.index = index;
            // Null ids are stored as empty strings, so readers can compare them without null
            // checks.
            this.styleId = styleId == null ? "" : styleId;
            this.previewId = previewId == null ? "" : previewId;
            this.bitmap = bitmap;
        }

        /**
         * Skips null entries, null bitmaps and bitmaps already recycled, so calling it twice does
         * no harm. Entries stay in the list and still point at recycled bitmaps, which cannot be
         * drawn, so callers should clear the list afterwards.
         */
        public static void recycleAll(List<ShapeCandidate> list) {
            if (list == null) return;
            for (ShapeCandidate c : list) {
                if (c != null && c.bitmap != null && !c.bitmap.isRecycled()) c.bitmap.recycle();
            }
        }
    }

    /**
     * Records a candidate slot that produced no image, and why.
     */
    public static final class FailedCandidateSlot {
        final int index;
        final String styleId;
        final String reasonCode;

        public FailedCandidateSlot(int index, String styleId, String reasonCode) {
            this.index = index;
            this.styleId = styleId == null ? "" : styleId;
            // A null reason is stored as an empty string.
            this.reasonCode = reasonCode == null ? "" : reasonCode;
        }
    }

    // Static entry points through which the callback classes reach this activity's handlers.

    public static void callOnCreateClick(View view) {
        handleOnCreateClick(view);
    }

    /**
     * The target method takes the flag first and the string second, the reverse of this wrapper's
     * parameter order.
     */
    public static void callStagedGenerationResult(CustomPetActivity activity, String value, boolean flag) {
        activity.handleStagedGenerationResult(flag, value);
    }

    public static void callImageProcessFailure(CustomPetActivity activity, String message) {
        activity.showImageProcessFailure(message);
    }

    public static void callShapePreviewCandidates(CustomPetActivity activity, List list) {
        activity.handleShapePreviewCandidates(list);
    }

    public static void callFullGenerationResponse(CustomPetActivity activity, CutoutResult result, Exception error) {
        activity.handleFullGenerationResponse(result, error);
    }

    public static void callResumedFullGeneration(CustomPetActivity activity, CutoutResult result, Exception error) {
        activity.handleResumedFullGeneration(result, error);
    }

    public static void callResumedShapePreview(CustomPetActivity activity, String value) {
        activity.handleResumedShapePreview(value);
    }

    public static void callRunCoverRetry(CustomPetActivity activity, CoverGenerationClient.Session session, File file) {
        activity.runCoverRetry(session, file);
    }

    public static void callRedeemCodeResult(CustomPetActivity activity, String value) {
        activity.handleRedeemCodeResult(value);
    }

    public static void callRestoreQuickOneTapCard(CustomPetActivity activity) {
        activity.restoreQuickOneTapCard();
    }

    public static void callScrollStageStepsTo(CustomPetActivity activity, View view, ScrollView scrollView) {
        activity.scrollStageStepsTo(view, scrollView);
    }

    public static void callStyleClick(CustomPetActivity activity, View view) {
        activity.handleStyleClick(view);
    }

    public static void callRunShapePreviewGeneration(CustomPetActivity activity, boolean firstFlag, Uri uri,
                                                     String first, String second, boolean secondFlag) {
        activity.runShapePreviewGeneration(firstFlag, uri, first, second, secondFlag);
    }

    public static void callPostCoverRetry(CustomPetActivity activity, CoverGenerationClient.Session session, File file) {
        activity.postCoverRetry(session, file);
    }

    public static void callDeliveryFailureDialogClick(CustomPetActivity activity, DialogInterface dialog, int which) {
        activity.handleDeliveryFailureDialogClick(dialog, which);
    }

    public static void callActionDurationChange(CustomPetActivity activity, View view) {
        activity.handleActionDurationChange(view);
    }

    public static void callActionDurationClick(CustomPetActivity activity, View view) {
        activity.handleActionDurationClick(view);
    }

    public static void callSupportDialogClick(ConfirmDialog dialog, View view) {
        handleSupportDialogClick(dialog, view);
    }

    public static void callFullGenerationPackage(CustomPetActivity activity, File file, File otherFile, CutoutResult result) {
        activity.handleFullGenerationPackage(file, otherFile, result);
    }

    public static void callRunEmotionBackgroundUpgrade(CustomPetActivity activity, File file, String first, String second) {
        activity.runEmotionBackgroundUpgrade(file, first, second);
    }

    public static void callRunPendingEmotionUpgrade(CustomPetActivity activity, File file, String first, String second) {
        activity.runPendingEmotionUpgrade(file, first, second);
    }

    public static void callExpressionClick(CustomPetActivity activity, View view) {
        activity.handleExpressionClick(view);
    }

    public static void callPollPendingCover(CustomPetActivity activity, CoverGenerationClient.Session session, File file, String value) {
        activity.pollPendingCover(session, file, value);
    }

    public static void callSingleStageResult(CustomPetActivity activity, CutoutResult result) {
        activity.handleSingleStageResult(result);
    }
}
