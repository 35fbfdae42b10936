package com.example.jishu_yanzheng.ui;

import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.h_2;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.work.a0_2;

import app.support.PetSummonHelpers;

import cn.bmob.v3.BmobUser;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountDataStore;
import com.example.jishu_yanzheng.data.AccountResourceOriginals;
import com.example.jishu_yanzheng.data.AiCoverStore;
import com.example.jishu_yanzheng.data.AppSessionClient;
import com.example.jishu_yanzheng.data.AssetIds;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.CreatePetDotStore;
import com.example.jishu_yanzheng.data.ExpressionRecovery;
import com.example.jishu_yanzheng.data.GenCardState;
import com.example.jishu_yanzheng.data.GenCardStore;
import com.example.jishu_yanzheng.data.GenerationDeliveryStore;
import com.example.jishu_yanzheng.data.PetDataBridge;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.data.PetMediaFiles;
import com.example.jishu_yanzheng.data.PetProvenance;
import com.example.jishu_yanzheng.data.UserDisplayNamePolicy;
import com.example.jishu_yanzheng.pipeline.PipelineNode;
import com.example.jishu_yanzheng.sync.PetCloudBackupWorker;
import com.example.jishu_yanzheng.utils.AnalyticsTracker;
import com.example.jishu_yanzheng.utils.CodePointLengthFilter;
import com.example.jishu_yanzheng.utils.OperationTracker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.ywc.AMi.R;

import host.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 创建专属宠。
 * <p>
 * Screen for making a custom pet from up to three source images. The chosen style, body type,
 * duration, cover option and text drafts live in the `custom_pet_creator` preferences, and it
 * resumes an interrupted generation on entry.
 * <p>
 * Creation screen for a custom pet. Generation progress is also kept in static fields, so a new
 * instance of this screen in the same process can pick up a running, finished or failed
 * generation.
 * <p>
 * Static shared* fields outlive any one instance of this activity. Instance fields cover only this
 * instance's own run.
 * <p>
 * Custom pet creation screen.
 * <p>
 * Activity that uploads up to three selected pet images for generation or a fast preview, tracks
 * the cutout events, and posts stepwise progress (28, 35, 50, 55).
 */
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
    private static final String CUTOUT_URL = "https://generation-service.example/v1/pet/generate";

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
    private AlertDialog candidateDialog;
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

    /**
     * Each name is the folder name under actions/, the key in action_ids, and the key in the frame and
     * duration maps. This array's order sets the order of actions in the co-create manifest.
     */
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
    /** The emotion upgrade's 15 s polling runs apart, so no generation task waits behind it. */
    private static final ExecutorService EMOTION_UPGRADE_EXECUTOR = Executors.newSingleThreadExecutor();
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
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(),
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

    private View generationStagePanelUnused;
    private static final String PENDING_CANCEL_JOB_ID = "pending_cancel_job_id";
    private static final String TAG_STAGE = "AMiStage";

    /**
     * 5 MiB, checked against the encoded upload bytes of each image.
     */
    private static final long CUSTOM_IMAGE_MAX_BYTES = 5L * 1024L * 1024L;

    private static final int IMAGE_SLOT_COUNT = 3;

    /**
     * Indexed by slot, so it needs one entry per IMAGE_SLOT_COUNT slot.
     */
    private static final String[] IMAGE_SLOT_HINTS = {
            "主图\n正面清晰",
            "+\n补充\n花纹/尾巴",
            "+\n补充\n侧面/其他"
    };

    // mock 模式下不发真实请求，等待一段时间后由客户端兜底生成一张形象图。
    private static final long MOCK_CANDIDATE_DELAY_MS = 3000L;

    private static final String FAST_PREVIEW_URL = "https://generation-service.example/v1/pet/preview";

    private static final String SOURCE_OPERATION = "request pet generation";
    private static final String FAILED_OPERATION = "pet generation failed";
    private static final String SUCCESS_OPERATION = "pet generation success";
    private static final String EVENT_CUTOUT_REQUESTED = "custom_pet_cutout_requested";
    private static final String EVENT_CUTOUT_FAILED = "custom_pet_cutout_failed";
    private static final String EVENT_CUTOUT_SUCCESS = "custom_pet_cutout_success";

    private static final String PREFS_CUSTOM_PET = "custom_pet_creator";
    private static final String KEY_CUSTOM_BODY_TYPE = "custom_body_type";

    /**
     * `LengthFilter` counts UTF-16 chars, so a character outside the BMP uses two of these 50.
     */
    private static final int MAX_PROMPT_TWEAK_CHARS = 50;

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

    public static final class PreviewResult {
        Bitmap bitmap;
        long durationMs;
        String failureReason = "";
        String previewId = "";
        boolean success;

        public PreviewResult(int ignored) {
            this();
        }

        private PreviewResult() {
        }
    }

    /**
     * maxEdge and quality record which combination produced the bytes.
     */
    public static final class UploadImage {
        final byte[] bytes;
        final String fileName;
        final String mediaType;
        final int maxEdge;
        final int quality;

        public UploadImage(byte[] bytes, String mediaType, String fileName, int maxEdge, int quality) {
            this.bytes = bytes;
            this.mediaType = mediaType;
            this.fileName = fileName;
            this.maxEdge = maxEdge;
            this.quality = quality;
        }
    }

    public interface CandidateProgressListener {
        void onProgress(List<ShapeCandidate> candidates);
    }

    public static final class CutoutResult {
        int actionFrameCount;
        Map<String, int[]> actionFrameDurations;
        Map<String, List<Bitmap>> actionFrames;
        Bitmap baseRawGreenBitmap;
        Bitmap bitmap;
        boolean cancelled;
        long durationMs;
        boolean emotionBackgroundPending;
        JSONObject entityIds;
        Exception failureException;
        long generationDurationMs;
        int height;
        boolean partialDelivered;
        boolean requested;
        boolean retryable;
        boolean serverCompleted;
        JSONObject serverDeliveryData;
        boolean success;
        long uploadSizeBytes;
        int width;
        /**
         * Captured once per instance at construction, so it reflects the session at that moment.
         */
        final PetRecord account = UserSessionManager.getInstance().getSessionSnapshot();
        /**
         * Defaults describe a run that has not used a provider yet.
         */
        boolean fallbackUsed = true;
        String provider = "none";
        String generationProvider = "none";
        String pipelineId = "";
        String qwenModel = "";
        String qwenRequestId = "";
        String fallbackReason = "";
        String failureReason = "";
        String errorCategory = "";
        String providerError = "";
        String generationAttemptId = "";
        String coverJobId = "";
        String coverImageBase64 = "";
        String jobId = "";
        String uploadMediaType = "";
        String uploadFileName = "";

        /**
         * The argument is not read.
         */
        public CutoutResult(int ignored) {
            this();
        }

        private CutoutResult() {
        }

        /**
         * Null strings become "" or "none" so every key is always present. Flags are sent as 1/0,
         * except retryable, which stays a boolean.
         */
        public Map<String, Object> toEventParams() {
            HashMap<String, Object> params = new HashMap<>();
            params.put("cutout_requested", requested ? 1 : 0);
            params.put("cutout_success", success ? 1 : 0);
            params.put("fallback_used", fallbackUsed ? 1 : 0);
            params.put("provider", provider == null ? "none" : provider);
            params.put("generation_provider", generationProvider != null ? generationProvider : "none");
            params.put("pipeline_id", pipelineId == null ? "" : pipelineId);
            params.put("qwen_model", qwenModel == null ? "" : qwenModel);
            params.put("qwen_request_id", qwenRequestId == null ? "" : qwenRequestId);
            params.put("action_frame_count", actionFrameCount);
            params.put("generation_duration_ms", generationDurationMs);
            params.put("fallback_reason", fallbackReason == null ? "" : fallbackReason);
            params.put("cutout_duration_ms", durationMs);
            params.put("image_upload_size_bytes", uploadSizeBytes);
            params.put("image_upload_media_type", uploadMediaType == null ? "" : uploadMediaType);
            params.put("image_upload_file_name", uploadFileName == null ? "" : uploadFileName);
            params.put("cutout_width", width);
            params.put("cutout_height", height);
            // Counts action names in the map, unlike action_frame_count above.
            params.put("generated_action_count", actionFrames == null ? 0 : actionFrames.size());
            params.put("failure_reason", failureReason == null ? "" : failureReason);
            params.put("error_category", errorCategory == null ? "" : errorCategory);
            params.put("provider_error", providerError == null ? "" : providerError);
            params.put("retryable", retryable);
            params.put("generation_attempt_id", generationAttemptId == null ? "" : generationAttemptId);
            params.put("job_id", jobId != null ? jobId : "");
            return params;
        }
    }

    // Static entry points through which the callback classes reach this activity's handlers.

    public static void dispatchCreateClick(View view) {
        makeViewVisible(view);
    }

    /**
     * The target method takes the flag first and the string second, the reverse of this wrapper's
     * parameter order.
     */
    public static void dispatchStagedGeneration(CustomPetActivity activity, String value, boolean flag) {
        activity.onStagedGenerationOfflineChanged(flag, value);
    }

    public static void dispatchImageProcessFailed(CustomPetActivity activity, String message) {
        activity.showImageProcessFailure(message);
    }

    public static void dispatchShapePreviewGeneration(CustomPetActivity activity, List list) {
        activity.deliverCandidateProgress(list);
    }

    public static void dispatchFullGenerationEnqueue(CustomPetActivity activity, CutoutResult result, Exception error) {
        activity.deliverGenerationFailure(result, error);
    }

    public static void dispatchResumeFullGeneration(CustomPetActivity activity, CutoutResult result, Exception error) {
        activity.onResumedJobFailed(result, error);
    }

    public static void dispatchResumeShapePreview(CustomPetActivity activity, String value) {
        activity.resumeShapePreviewJobInBackground(value);
    }

    public static void dispatchCoverRetryTick(CustomPetActivity activity, CoverGenerationClient.Session session, File file) {
        activity.applyRetriedCover(session, file);
    }

    public static void dispatchRedeemCode2(CustomPetActivity activity, String value) {
        activity.showRedeemMessage(value);
    }

    public static void dispatchRestoreQuickOneTapCard(CustomPetActivity activity) {
        activity.resumeQuickOneTapActionGeneration();
    }

    public static void dispatchScrollStageSteps(CustomPetActivity activity, View view, ScrollView scrollView) {
        activity.scrollStageStepsNow(view, scrollView);
    }

    public static void dispatchStyleSelectorClick(CustomPetActivity activity, View view) {
        activity.onStyleButtonClicked(view);
    }

    public static void dispatchShapePreviewStart(CustomPetActivity activity, boolean firstFlag, Uri uri,
                                                     String first, String second, boolean secondFlag) {
        activity.runShapePreviewGeneration(firstFlag, uri, first, second, secondFlag);
    }

    public static void dispatchCoverRetryDelayed(CustomPetActivity activity, CoverGenerationClient.Session session, File file) {
        activity.startCoverRetryThread(session, file);
    }

    public static void dispatchDeliveryFailureRetain(CustomPetActivity activity, DialogInterface dialog, int which) {
        activity.onRetryGenerationDeliveryClicked(dialog, which);
    }

    public static void onActionDurationSelectorClick(CustomPetActivity activity, View view) {
        activity.onDurationButtonClicked(view);
    }

    public static void forwardActionDurationClick(CustomPetActivity activity, View view) {
        activity.onDurationButtonClicked(view);
    }

    public static void dispatchSupportDialogClick(AlertDialog dialog, View view) {
        dismissSupportDialog(dialog, view);
    }

    public static void forwardFullGenerationResult(CustomPetActivity activity, File file, File otherFile, CutoutResult result) {
        activity.deliverGeneratedPet(file, otherFile, result);
    }

    public static void dispatchEmotionUpgradeResume(CustomPetActivity activity, File file, String first, String second) {
        activity.runEmotionBackgroundUpgrade(file, first, second);
    }

    public static void dispatchEmotionUpgradeStart(CustomPetActivity activity, File file, String first, String second) {
        activity.resumeEmotionUpgradePolling(file, first, second);
    }

    public static void dispatchExpressionSelectorClick(CustomPetActivity activity, View view) {
        activity.onExpressionButtonClicked(view);
    }

    public static void dispatchPendingCoverPoll(CustomPetActivity activity, CoverGenerationClient.Session session, File file, String value) {
        activity.pollPendingCover(session, file, value);
    }

    public static void dispatchSingleStageGeneration(CustomPetActivity activity, CutoutResult result) {
        activity.onSingleStageImageProcessFailed(result);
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
            String activeAttemptId = getSharedPreferences("custom_pet_creator", MODE_PRIVATE).getString("active_attempt_id", "");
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
                String activeJobId = getSharedPreferences("custom_pet_creator", MODE_PRIVATE).getString("active_job_id", "");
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
                    typedName = androidx.activity.h_2.trimmedText(nameInput);
                }
                String displayName = !typedName.isEmpty() ? typedName : defaultName;
                EditText nameInputAgain = this.etPetName;
                // When the name field is absent or blank, the second fallback literal is used
                // rather than displayName.
                String petName = androidx.work.a0_2.petDisplayName(nameInputAgain == null || nameInputAgain.getText().toString().trim().isEmpty()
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
                androidx.work.a0_2.trackFirstPetAddToConsole(this, generatedPackageDir.getAbsolutePath(), petName);
                backupCustomPetToCloud(generatedPackageDir, petName, "custom_pet_add_to_console_legacy");
                trackCustomPetEvent("custom_pet_add_to_console", "custom pet added to console", "success", extras);
                summonNewPetToDesktop(generatedPackageDir, this.generatedPreviewFile);
                Toast.makeText(this, "\u5df2\u6dfb\u52a0\u5230\u63a7\u5236\u53f0", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(this, "\u8bf7\u5148\u751f\u6210\u5ba0\u7269", Toast.LENGTH_SHORT).show();
    }

    private void addGeneratedPetToConsoleClean() {
        if (generatedPackageDir != null) {
            File previewFile = this.generatedPreviewFile;
            if (previewFile != null && previewFile.exists()) {
                SharedPreferences sharedPreferences = getSharedPreferences("custom_pet_creator", MODE_PRIVATE);
                // contains() is tested, so a stored empty job id still takes the auto-add path,
                // with "" passed on.
                if (sharedPreferences.contains("pending_delivery_job_id")) {
                    autoAddGeneratedPetAndReturn(generatedPackageDir, this.generatedPreviewFile,
                            sharedPreferences.getString("pending_delivery_job_id", ""));
                    return;
                }
                requestGenerationConfirmation("accepted", new CustomPetActivityTask(this, 18));
                return;
            }
        }
        Toast.makeText(this, "\u8bf7\u5148\u751f\u6210\u5ba0\u7269", Toast.LENGTH_SHORT).show();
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
        PetClickListener clickHandler = new PetClickListener(this, index, 2);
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
        JSONObject object = androidx.activity.h_2.jsonOf("id", actionId, "name", actionName);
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
            flowContent.setVisibility(View.VISIBLE);
        }
        View slotTwo = findViewById(R.id.card_image_slot_2);
        View slotThree = findViewById(R.id.card_image_slot_3);
        if (slotTwo != null) {
            slotTwo.setVisibility(View.GONE);
        }
        if (slotThree != null) {
            slotThree.setVisibility(View.GONE);
        }
        TextView slotHint = this.tvImageSlotHint;
        if (slotHint != null) {
            slotHint.setText("\u70b9\u7167\u7247\u53ef\u4ee5\u6362\u4e00\u5f20\u3002");
        }
        View styleSelector = this.llStyleSelector;
        if (styleSelector != null) {
            styleSelector.setVisibility(View.VISIBLE);
        }
        View bodyTypeSelector = this.llBodyTypeSelector;
        if (bodyTypeSelector != null) {
            bodyTypeSelector.setVisibility(View.VISIBLE);
        }
        View expressionOption = this.llExpressionOption;
        if (expressionOption != null) {
            expressionOption.setVisibility(View.VISIBLE);
        }
        View actionDuration = this.llActionDuration;
        if (actionDuration != null) {
            actionDuration.setVisibility(View.VISIBLE);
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

    /** 切换生成阶段面板的卡片模式布局。 */
    private void applyQuickCardMode(boolean quickCardMode) {
        // Only the switch back to the normal layout is blocked while leaving; switching into card
        // mode still goes ahead.
        if (!quickCardMode && leavingCreatorAfterCancel) {
            // 取消离开时不恢复普通布局
            return;
        }

        if (stageScrim != null) {
            stageScrim.setVisibility(quickCardMode ? View.VISIBLE : View.GONE);
        }

        if (quickCardMode) {
            View actionBar0 = findViewById(R.id.bottom_action_bar);
            if (actionBar0 != null) actionBar0.setVisibility(View.GONE);
            View legacyPanel = findViewById(R.id.progress_panel);
            if (legacyPanel != null) legacyPanel.setVisibility(View.GONE);
            applyStageRowIsolation(true);
        } else {
            applyStageRowIsolation(false);
        }
        setStageRootBackground(quickCardMode);

        if (generationStagePanel != null) {
            ViewGroup.LayoutParams lp = generationStagePanel.getLayoutParams();
            // With any other params type, none of the size, margin or background changes below are
            // made.
            if (lp instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams cpLp = (ConstraintLayout.LayoutParams) lp;
                if (quickCardMode) {
                    // 白色圆角卡片
                    cpLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    cpLp.setMarginStart(dp(24));
                    cpLp.setMarginEnd(dp(24));
                    cpLp.topMargin = dp(56);
                    cpLp.bottomMargin = dp(72);
                    cpLp.verticalBias = 0.5f;
                    android.graphics.drawable.GradientDrawable r = new android.graphics.drawable.GradientDrawable();
                    r.setColor(Color.WHITE);
                    r.setCornerRadius(dp(16));
                    generationStagePanel.setBackground(r);
                    generationStagePanel.setPadding(dp(16), dp(16), dp(16), dp(10));
                    generationStagePanel.setElevation(dp(8));
                } else {
                    // These values undo the card-mode branch above. Keep the two branches matched
                    // so toggling back restores the normal layout.
                    cpLp.height = 0;
                    cpLp.setMarginStart(0);
                    cpLp.setMarginEnd(0);
                    cpLp.topMargin = 0;
                    cpLp.bottomMargin = 0;
                    cpLp.verticalBias = 0.5f;
                    generationStagePanel.setBackgroundColor(Color.WHITE);
                    generationStagePanel.setPadding(dp(19), dp(16), dp(19), dp(16));
                    generationStagePanel.setElevation(0f);
                }
                // Reassigned so the changed margins and height are laid out again.
                generationStagePanel.setLayoutParams(cpLp);
            }
        }
    }

    private void applyQuickEntry(boolean quickEntry) {
        if (llQuickEntry != null) {
            llQuickEntry.setVisibility(quickEntry ? View.VISIBLE : View.GONE);
        }
        // GONE exactly when quickEntry is true, so the image slot hint below shows only outside
        // quick entry.
        int advancedVis = quickEntry ? View.GONE : View.VISIBLE;
        if (llStyleSelector != null) llStyleSelector.setVisibility(advancedVis);
        if (llBodyTypeSelector != null) llBodyTypeSelector.setVisibility(advancedVis);
        if (llActionDuration != null) {
            llActionDuration.setVisibility(quickEntry ? View.GONE : View.VISIBLE);
        }
        View coverOption = findViewById(R.id.ll_cover_option);
        if (coverOption != null) coverOption.setVisibility(advancedVis);
        View promptTweak = findViewById(R.id.ll_prompt_tweak);
        if (promptTweak != null) promptTweak.setVisibility(advancedVis);
        View nameInput = findViewById(R.id.ll_pet_name_input);
        if (nameInput != null) nameInput.setVisibility(advancedVis);
        if (llExpressionOption != null) llExpressionOption.setVisibility(advancedVis);
        View actionBarButtons = findViewById(R.id.bottom_action_bar);
        if (actionBarButtons != null) actionBarButtons.setVisibility(advancedVis);
        View resumeHint = findViewById(R.id.tv_generation_resume_hint);
        // Only hidden in quick entry; leaving quick entry does not show it again.
        if (resumeHint != null && quickEntry) {
            resumeHint.setVisibility(View.GONE);
        }
        if (imageSlotRow != null) {
            imageSlotRow.setVisibility(quickEntry ? View.GONE : View.VISIBLE);
        }
        if (tvImageSlotHint != null) {
            tvImageSlotHint.setVisibility(quickEntry || advancedVis == View.GONE ? View.GONE : View.VISIBLE);
        }
        View uploadSectionTitle = findViewById(R.id.tv_upload_section_title);
        if (uploadSectionTitle != null) {
            uploadSectionTitle.setVisibility(advancedVis);
        }
        // The whole quick-mode theme hangs on this view. If it is missing, the scroll area, app
        // bar and status bar are left unchanged in both directions.
        if (ivQuickPhoto != null) {
            if (quickEntry) {
                if (cardPreview != null) cardPreview.setVisibility(View.GONE);
                if (ivPreview != null) ivPreview.setVisibility(View.GONE);
                if (tvAigcPreviewBadge != null) tvAigcPreviewBadge.setVisibility(View.GONE);
                loadQuickEntryPhoto();
                View scroll = findViewById(R.id.custom_pet_scroll);
                if (scroll != null) {
                    scroll.setPadding(0, 0, 0, 0);
                    scroll.setBackgroundColor(Color.BLACK);
                    if (scroll instanceof android.widget.ScrollView) {
                        ((android.widget.ScrollView) scroll).setOnTouchListener(new CustomPetTouchListener());
                    }
                    ViewGroup.LayoutParams scrollLp = scroll.getLayoutParams();
                    if (scrollLp instanceof ConstraintLayout.LayoutParams) {
                        ConstraintLayout.LayoutParams scrollMargin = (ConstraintLayout.LayoutParams) scrollLp;
                        scrollMargin.setMarginStart(0);
                        scrollMargin.setMarginEnd(0);
                        scroll.setLayoutParams(scrollMargin);
                    }
                }
                // CENTER_CROP fills the whole box height and crops the photo's overflow.
                int boxPx = quickPhotoBoxHeightPx();
                ivQuickPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ViewGroup.LayoutParams qlp = ivQuickPhoto.getLayoutParams();
                qlp.height = boxPx;
                ivQuickPhoto.setLayoutParams(qlp);
                // 快捷模式下顶栏与状态栏使用纯黑
                View appBar = findViewById(R.id.app_bar);
                if (appBar != null) {
                    appBar.setBackgroundColor(Color.BLACK);
                    ViewGroup.LayoutParams appBarLp = appBar.getLayoutParams();
                    if (appBarLp instanceof ConstraintLayout.LayoutParams) {
                        ConstraintLayout.LayoutParams appBarMargin = (ConstraintLayout.LayoutParams) appBarLp;
                        appBarMargin.setMarginStart(0);
                        appBarMargin.setMarginEnd(0);
                        appBar.setLayoutParams(appBarMargin);
                    }
                    // A failure here is ignored so the rest of the theming still runs.
                    try { getWindow().setStatusBarColor(Color.BLACK); } catch (Exception ignored) {}
                    if (appBar instanceof ViewGroup) {
                        ViewGroup g = (ViewGroup) appBar;
                        for (int bi = 0, n = g.getChildCount(); bi < n; bi++) {
                            View c = g.getChildAt(bi);
                            // The cancel button keeps its own colours in both themes.
                            if (c == btnStageCancel) continue;
                            if (c instanceof TextView) {
                                ((TextView) c).setTextColor(Color.WHITE);
                            }
                        }
                    }
                }
                View back0 = findViewById(R.id.iv_back);
                if (back0 instanceof ImageView) {
                    ((ImageView) back0).setColorFilter(Color.WHITE);
                }
                applyStageBackDisc(true);
            } else {
                ivQuickPhoto.setImageDrawable(null);
                ivQuickPhoto.setVisibility(View.GONE);
                // 顶栏与状态栏恢复白底
                View appBar0 = findViewById(R.id.app_bar);
                if (appBar0 != null) {
                    appBar0.setBackgroundColor(Color.WHITE);
                    try { getWindow().setStatusBarColor(Color.WHITE); } catch (Exception ignored) {}
                    if (appBar0 instanceof ViewGroup) {
                        ViewGroup g = (ViewGroup) appBar0;
                        for (int bi = 0, n = g.getChildCount(); bi < n; bi++) {
                            View c = g.getChildAt(bi);
                            if (c == btnStageCancel) continue;
                            if (c instanceof TextView) {
                                ((TextView) c).setTextColor(0xFF161C27);
                            }
                        }
                    }
                }
                View backNormal = findViewById(R.id.iv_back);
                if (backNormal instanceof ImageView) {
                    ((ImageView) backNormal).clearColorFilter();
                }
                applyStageBackDisc(false);
                View scroll = findViewById(R.id.custom_pet_scroll);
                if (scroll != null) {
                    scroll.setPadding(0, 0, 0, 0);
                    // 恢复白色背景
                    scroll.setBackgroundColor(Color.WHITE);
                    // 恢复边距并清除触摸监听
                    ViewGroup.LayoutParams scrollLp0 = scroll.getLayoutParams();
                    if (scrollLp0 instanceof ConstraintLayout.LayoutParams) {
                        ConstraintLayout.LayoutParams scrollMargin0 = (ConstraintLayout.LayoutParams) scrollLp0;
                        // Restores the 19 dp side margins that quick mode set to zero.
                        scrollMargin0.setMarginStart(dp(19));
                        scrollMargin0.setMarginEnd(dp(19));
                        if (scroll instanceof android.widget.ScrollView) {
                            ((android.widget.ScrollView) scroll).setOnTouchListener(null);
                        }
                        scroll.setLayoutParams(scrollMargin0);
                    }
                }
            }
        }
    }

    /**
     * Labels 2 to 8 only; the first stage label keeps its text, and missing labels are skipped.
     */
    private void applyQuickStepLabels() {
        if (tvStageLabel2 != null) {
            tvStageLabel2.setText("检查画质");
        }
        if (tvStageLabel3 != null) {
            tvStageLabel3.setText("上传照片");
        }
        if (tvStageLabel4 != null) {
            tvStageLabel4.setText("生成形象");
        }
        if (tvStageLabel5 != null) {
            tvStageLabel5.setText("去掉绿幕");
        }
        if (tvStageLabel6 != null) {
            tvStageLabel6.setText("生成动作");
        }
        if (tvStageLabel7 != null) {
            tvStageLabel7.setText("生成封面");
        }
        if (tvStageLabel8 != null) {
            tvStageLabel8.setText("收进控制台");
        }
    }

    // ================= 形象候选（透明形象生成） =================

    /** 保存选中的候选预览图，再继续生成或等待确认。 */
    private void applySelectedCandidate(ShapeCandidate picked) {
        // A missing candidate or bitmap goes to the failure path before any state changes.
        if (picked == null || picked.bitmap == null) {
            onShapePreviewFailed("candidate_invalid");
            return;
        }
        // Marked settled before the file work, so it stays true even if saving the preview fails
        // below.
        candidatePickSettled = true;
        isGenerating = false;
        // The candidate cache is cleared before saving. The picked image is written from the
        // in-memory bitmap, not from that cache.
        deleteRecursively(stageCandidatesCacheDir());
        dismissCandidatePicker();
        File entity = shapePreviewStorageFile();
        try {
            File dir = entity.getParentFile();
            // mkdirs failing is an error only when the directory still does not exist afterwards.
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("mkdir_preview_failed");
            }
            try (java.io.FileOutputStream os = new java.io.FileOutputStream(entity)) {
                // PNG is lossless, so the quality of 100 has no effect. A false return is turned
                // into an exception and handled like any other write failure.
                if (!picked.bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                    throw new IOException("write_preview_failed");
                }
            }
        } catch (Exception e) {
            Log.w("CustomPetActivity", "save candidate preview failed", e);
            onShapePreviewFailed("save_preview_failed");
            return;
        }
        boolean stageVisible = generationStagePanel != null
                && generationStagePanel.getVisibility() == View.VISIBLE;
        // Bitmaps are freed only when the stage panel is hidden; while it shows, they stay alive.
        // After this the picked bitmap is null, so later code must read the preview from
        // shapePreviewFile.
        if (!stageVisible) {
            for (ShapeCandidate c : shapeCandidates) {
                if (c != picked && c.bitmap != null && !c.bitmap.isRecycled()) {
                    c.bitmap.recycle();
                }
            }
            if (!picked.bitmap.isRecycled()) {
                picked.bitmap.recycle();
            }
            picked.bitmap = null;
        }
        // All preview fields are set before persisting so the saved snapshot holds the new phase,
        // id and file. The job id and call are cleared because the shape stage is over.
        generationPhase = "preview_ready";
        // Never null here; the constructor replaces a null previewId with an empty string.
        shapePreviewId = picked.previewId.trim();
        shapePreviewFile = entity;
        currentGenerationJobId = "";
        currentGenerationCall = null;
        persistTwoStageGenerationState();
        // With the stage panel showing, there is no confirmation step: full generation starts at
        // once from the saved preview.
        if (stageVisible) {
            Log.i("AMiStage", "use-this index=" + candidateSelectedIndex
                    + " previewId=" + picked.previewId);
            trackCustomPetEvent("custom_pet_candidate_selected", "candidate selected", "success", null);
            if (quickInlineMode) {
                stageShowActionRunningInline();
            } else {
                stageShowActionRunning();
            }
            startFullGenerationFromConfirmedPreview();
            return;
        }
        showShapePreview();
        setProgress(45, "形象已选定，请确认");
        setStepState(tvUploadStep, progressUploadStep, "图片已上传", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, "透明形象已选定", "done");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "确认后再生成动作", "pending");
        tvActionGenerateDetail.setText("不满意可以重新生成，确认后再制作完整桌宠");
        setButtonsForGenerating(false);
        scrollResultPreviewIntoView();
        trackCustomPetEvent("custom_pet_candidate_selected", "candidate selected", "success", null);
    }

    /**
     * Order matters: a delivered job wins, then a running one, then a finished result on disk,
     * then a failure. Each branch returns, so a failure flag is ignored while a valid finished
     * result exists.
     */
    private void applySharedGenerationState() {
        // Checked first so a result already handed over is never offered again. The exit is
        // skipped if this screen is already closing.
        if (reconcileDeliveredGeneration()) {
            if (!isFinishing() && !isDestroyed()) {
                exitToMineAfterDelivery(true);
            }
            return;
        }
        if (sharedGenerationRunning) {
            isGenerating = true;
            generationPhase = "full_running";
            generationCancelled = false;
            generatedPackageDir = null;
            generatedPreviewFile = null;
            // A start time of 0 means none was recorded, so the elapsed count restarts from now.
            generationUiStartedAtMs = sharedGenerationStartedAtMs > 0L
                    ? sharedGenerationStartedAtMs : System.currentTimeMillis();
            generationStatusBase = sharedGenerationStatus == null ? "" : sharedGenerationStatus;
            showShapePreview();
            if (emptyUploadState != null) {
                emptyUploadState.setVisibility(View.GONE);
            }
            hidePetNameInput();
            hideGeneratedShareButton();
            if (imageSlotRow != null && !isStageCardMode()) imageSlotRow.setVisibility(View.VISIBLE);
            setButtonsForGenerating(true);
            showLegacyProgressPanel();
            if (isStageCardMode()) applyStageRowIsolation(true);
            if (progressMain != null) {
                // Clamped to 0..100, so a stored 130 shows as 100 and -5 as 0.
                // restoreGenerationStepUi still gets the raw value.
                progressMain.setProgress(Math.max(0, Math.min(100, sharedGenerationProgress)));
            }
            restoreGenerationStepUi(sharedGenerationProgress);
            updateGenerationStatusText();
            mainHandler.removeCallbacks(generationStatusTicker);
            mainHandler.postDelayed(generationStatusTicker, 1000L);
            return;
        }
        if (sharedGeneratedPackagePath != null && !sharedGeneratedPackagePath.trim().isEmpty()
                && sharedGeneratedPreviewPath != null && !sharedGeneratedPreviewPath.trim().isEmpty()) {
            File packageDir = new File(sharedGeneratedPackagePath);
            File previewFile = new File(sharedGeneratedPreviewPath);
            // If either file has gone, both paths are cleared together and nothing else is
            // restored on this call, not even a failure.
            if (!packageDir.exists() || !previewFile.exists()) {
                sharedGeneratedPackagePath = "";
                sharedGeneratedPreviewPath = "";
                return;
            }
            // This instance's job id takes priority; the shared one covers a new instance that
            // never started the job itself.
            String trackedJobId = currentGenerationJobId != null && !currentGenerationJobId.trim().isEmpty()
                    ? currentGenerationJobId
                    : sharedGenerationJobId;
            if (trackedJobId != null && !trackedJobId.trim().isEmpty()
                    && GenerationDeliveryStore.isDelivered(this, deliveryKey(trackedJobId))) {
                exitToMineAfterDelivery();
                return;
            }
            generatedPackageDir = packageDir;
            generatedPreviewFile = previewFile;
            generationPhase = "full_complete";
            savePendingGeneratedPet(packageDir, previewFile);
            if (!isOneTapCardMode()) {
                if (cardPreview != null) cardPreview.setVisibility(View.VISIBLE);
                if (ivPreview != null) {
                    ivPreview.setImageURI(Uri.fromFile(previewFile));
                    ivPreview.setVisibility(View.VISIBLE);
                }
            }
            if (emptyUploadState != null) {
                emptyUploadState.setVisibility(View.GONE);
            }
            setProgress(100, "生成完成");
            setStepState(tvUploadStep, progressUploadStep, "上传成功", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "图片处理完成", "done");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "动作生成完成", "done");
            tvActionGenerateDetail.setText("宠物已生成，可以加入控制台");
            showPetNameInput();
            setButtonsForGenerating(false);
            btnAddToConsole.setEnabled(true);
            btnAddToConsole.setVisibility(View.VISIBLE);
            if (btnShareGeneratedPet != null) {
                btnShareGeneratedPet.setVisibility(View.VISIBLE);
                btnShareGeneratedPet.setEnabled(true);
            }
            return;
        }
        if (sharedGenerationFailed) {
            isGenerating = false;
            // Moves to full_failed and persists only when a saved preview with an id is still
            // present; otherwise the phase is left as it was.
            if (shapePreviewFile != null && shapePreviewFile.exists()
                    && shapePreviewId != null && !shapePreviewId.trim().isEmpty()) {
                generationPhase = "full_failed";
                persistTwoStageGenerationState();
                showShapePreview();
            }
            setButtonsForGenerating(false);
            btnAddToConsole.setEnabled(false);
            btnAddToConsole.setVisibility(View.GONE);
            hidePetNameInput();
            hideGeneratedShareButton();
            showLegacyProgressPanel();
            if (progressMain != null) {
                progressMain.setProgress(0);
            }
            generationStatusBase = sharedGenerationStatus == null ? "" : sharedGenerationStatus;
            updateGenerationStatusText();
            setStepState(tvUploadStep, progressUploadStep, "", "pending");
            // The stored failure message is shown on the image-processing step and repeated in the
            // detail line.
            setStepState(tvImageProcessStep, progressImageProcessStep, generationStatusBase, "failed");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
            tvActionGenerateDetail.setText(generationStatusBase);
        }
    }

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
    private void setStageStepState(TextView iconView, TextView labelView, int state) {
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
            deliveredName = androidx.work.a0_2.petDisplayName(draftName);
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
            androidx.work.a0_2.trackFirstPetAddToConsole(this, pendingDir.getAbsolutePath(), deliveredName);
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
            token = UserSessionManager.getInstance().getCurrentSessionToken();
        } catch (Exception e) {
            return;
        }
        new Thread(() -> recoverExpressionsQuietly(packageDir, token), "ami-expr-gen-pull").start();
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
        // The grid reads the list on the main thread, so the swap is made there.
        mainHandler.post(() -> {
            candidateFailedSlots.clear();
            candidateFailedSlots.addAll(nextFailedSlots);
        });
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



        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(root);

        AlertDialog dialog = builder.create();

        // Listeners are set only after the dialog exists, because both lambdas capture it.
        stay.setOnClickListener(view -> dialog.dismiss());

        leave.setOnClickListener(view -> {

            // The photo is cleared before leaving, so home() starts from an empty picker.
            clearSelectedSourcePhoto();

            hideResumeChip();

            dialog.dismiss();

            leaveCreatorToDiscover();

        });

        dialog.show();

        if (dialog.getWindow() != null) {

            // Set after show(), since the window is null-checked here. The transparent background
            // lets the panel's own background show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }

    }

    private void confirmExitGenerationStage() {
        // The dialog is not shown on a finishing or destroyed activity.
        if (!isFinishing() && !isDestroyed()) {
            // The message differs depending on whether generation is still running.
            String message = isGenerating
                    ? "正在生成中，要取消这次生成吗？取消后会清空已选的图片，下次需要重新选一张。"
                    : "要放弃这次的候选形象、回到制作页吗？（图片和设置会保留）";
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundResource(R.drawable.bg_calm_panel);
            root.setPadding(dp(22), dp(18), dp(22), dp(14));

            TextView title = new TextView(this);
            title.setText("取消本次生成");
            title.setTextColor(Color.parseColor("#245A78"));
            title.setTextSize(18);
            title.setTypeface(null, Typeface.BOLD);
            root.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            TextView text = new TextView(this);
            text.setText(message);
            text.setTextColor(Color.parseColor("#5C8FB0"));
            text.setTextSize(14);
            text.setLineSpacing(dp(3), 1.0f);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            textParams.setMargins(0, dp(8), 0, 0);
            root.addView(text, textParams);

            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setGravity(Gravity.END);

            MaterialButton keepButton = new MaterialButton(this);
            keepButton.setText("继续生成");
            keepButton.setTextColor(Color.WHITE);
            keepButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#202328")));
            keepButton.setElevation(0);

            MaterialButton exitButton = new MaterialButton(this);
            exitButton.setText("取消生成");
            exitButton.setTextColor(Color.parseColor("#245A78"));
            exitButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            exitButton.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#CCE9F6")));
            exitButton.setStrokeWidth(dp(1));
            exitButton.setCornerRadius(dp(8));
            exitButton.setElevation(0);

            actions.addView(keepButton, new LinearLayout.LayoutParams(dp(112), dp(46)));
            LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(dp(112), dp(46));
            exitParams.setMargins(dp(10), 0, 0, 0);
            actions.addView(exitButton, exitParams);

            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            actionParams.setMargins(0, dp(16), 0, 0);
            root.addView(actions, actionParams);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(root);
            AlertDialog dialog = builder.create();
            keepButton.setOnClickListener(v -> dialog.dismiss());
            // The dialog is dismissed before the reset runs.
            exitButton.setOnClickListener(v -> {
                dialog.dismiss();
                confirmExitAndCancel(dialog, v);
            });
            dialog.show();
            // The window background is cleared after show so the panel drawable provides the
            // visible frame. getWindow can be null.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    private void copyCreatorWechat() {
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText("AMi 微信", "creator_contact_example"));
        }
        Toast.makeText(this, "已复制微信号：creator_contact_example", Toast.LENGTH_SHORT).show();
    }

    /**
     * Requires a successful result with a bitmap, the still-active account and server ids. The
     * package is built in staging and moved into custom_pets only after validation.
     */
    private File createFullPetPackage(Uri uri, CutoutResult result) throws Exception {
        if (result == null || !result.success || result.bitmap == null) {
            throw new IllegalStateException("image process failed");
        }
        // This first check happens before any disk work, so a stale result never touches storage.
        if (!UserSessionManager.getInstance().matchesSession(result.account)) {
            throw new IOException("generation_account_changed");
        }
        Bitmap src = result.bitmap;
        if (src == null) {
            throw new IllegalStateException("decode failed");
        }
        JSONObject ids = result.entityIds;
        // Only schema_version 1 is accepted. A missing or other version is treated as having no
        // server ids.
        if (ids == null || ids.optInt("schema_version") != 1) {
            throw new IOException("missing_server_entity_ids");
        }
        String petId = AssetIds.requireServerId(ids.optString("pet_id", ""));
        AssetIds.requireServerId(ids.optString("base_asset_id", ""));
        JSONObject actionIds = ids.optJSONObject("action_ids");
        // Only actions that actually have frames must carry a server id. An action without frames
        // is skipped and needs no id.
        for (String action : ACTION_FOLDERS) {
            if (hasActionFrames(result.actionFrames, action)) {
                AssetIds.requireServerId(actionIds == null ? "" : actionIds.optString(action, ""));
            }
        }

        File reusable = reusablePackageForJob(result);
        File root = new File(getFilesDir(), "custom_pets");
        File finalDir = new File(root, AssetIds.importedPetDirName(petId));
        // A package already delivered for this job, or already present under the pet id, is
        // validated and reused instead of being rebuilt. Its frames and base bitmap are recycled
        // here, because the rest of the method does not run.
        if (reusable != null || finalDir.exists()) {
            File existing = reusable == null ? finalDir : reusable;
            validateGeneratedPackage(existing, result);
            AccountResourceOriginals.saveReady(this, existing, result.serverDeliveryData, result.account);
            recycleActionFrames(result);
            result.bitmap.recycle();
            result.bitmap = null;
            return existing;
        }
        File stagingRoot = new File(getFilesDir(), ".pending_packages");
        if (!stagingRoot.isDirectory() && !stagingRoot.mkdirs()) {
            throw new IOException("generation_staging_storage");
        }
        // createTempFile reserves a unique name inside the staging root. Deleting it and
        // recreating it as a directory turns that name into a private staging folder.
        File staging = File.createTempFile("REQ_delivery_", ".tmp", stagingRoot);
        if (!staging.delete() || !staging.mkdir()) {
            throw new IOException("generation_staging_storage");
        }
        // The kept server canvas is a copy, so recycling canvas later does not recycle src.
        boolean keepServerCanvas = shouldKeepServerGeneratedCanvas(result, src);
        Bitmap canvas = keepServerCanvas ? src.copy(Bitmap.Config.ARGB_8888, false)
                : buildSquarePetCanvas(src, result.success);

        if (!staging.exists() && !staging.mkdirs()) {
            throw new IllegalStateException("mkdir failed");
        }

        File previewFile = new File(staging, "preview.webp");
        writeWebp(canvas, previewFile);
        // The preview and the transparent base come from the same canvas and are therefore
        // identical images.
        writeWebp(canvas, new File(staging, "base_transparent.webp"));
        if (result.baseRawGreenBitmap != null && !result.baseRawGreenBitmap.isRecycled()) {
            writePng(result.baseRawGreenBitmap, new File(staging, "base_raw_green.png"));
        }

        Bitmap illustrationBitmap = buildDisplayIllustration(canvas);
        writeWebp(illustrationBitmap, new File(staging, "illustration.webp"));
        illustrationBitmap.recycle();

        for (String action : ACTION_FOLDERS) {
            if (hasActionFrames(result.actionFrames, action)) {
                writeActionFolder(staging, action, result);
            }
        }
        // Manifests and metadata are written before saveReady and validation, so validation sees
        // the complete package before it is committed.
        writePetManifest(staging, result);
        writeCoCreateManifest(staging, result);
        writeAppIdleMetadata(staging, result);
        AccountResourceOriginals.saveReady(this, staging, result.serverDeliveryData, result.account);
        validateGeneratedPackage(staging, result);

        // The account is checked again under the session lock because it can change while the
        // package is being written. The rename and the relation upsert happen only while that
        // account is still active.
        synchronized (UserSessionManager.getInstance()) {
            if (!UserSessionManager.getInstance().matchesSession(result.account)) {
                throw new IOException("generation_account_changed");
            }
            File packageRoot = finalDir.getParentFile();
            if (!packageRoot.isDirectory() && !packageRoot.mkdirs()) {
                throw new IOException("generation_commit_storage");
            }
            // This never overwrites an existing pet folder. A folder that appeared since the
            // earlier check, or a failed rename, aborts the commit.
            if (finalDir.exists() || !staging.renameTo(finalDir)) {
                throw new IOException("generation_commit_failed");
            }
            JSONObject relationManifest = readJsonObject(new File(finalDir, "co_create_manifest.json"));
            AccountDataStore.upsertPetRelation(this, relationManifest, "creator", "generated");
        }
        // The delivery record is keyed by job and attempt, so a later attempt of the same job gets
        // its own entry.
        if (result.jobId != null && !result.jobId.trim().isEmpty()) {
            GenerationDeliveryStore.rememberPackageDir(this, deliveryKey(result.jobId.trim()), finalDir.getAbsolutePath());
        }

        // Try to attach AI cover (best-effort, never break the pet package).
        try {
            // The cover outcome is applied now if possible. Otherwise it is polled when a cover
            // job exists, or retried later.
            CoverGenerationClient.Session coverSession = CoverGenerationClient.capture(result.account);
            AiCoverStore.attachGeneratedJob(this, finalDir, coverSession, result.coverJobId, null);
            if (AiCoverStore.autoApplyGeneratedCover(this, finalDir, coverSession)) {
                Log.i("CustomPetActivity", "ai cover auto applied " + finalDir.getName());
            } else if (result.coverJobId != null && !result.coverJobId.trim().isEmpty()) {
                schedulePendingCoverPoll(finalDir, result.jobId, coverSession);
            } else {
                scheduleCoverRetry(finalDir, coverSession);
            }
        } catch (Exception coverErr) {
            Log.w("CustomPetActivity", "Optional cover could not be saved; keeping generated pet", coverErr);
        }
        // Write the app metadata again after the cover step.
        writeAppIdleMetadata(finalDir, result);
        PetProvenance.writeOnce(finalDir, "self_created", result.account.userId, buildNewCoCreatePetId(finalDir));

        // Recycle decode temporaries after all consumers are done.
        if (src != result.bitmap) {
            src.recycle();
        }
        canvas.recycle();
        recycleActionFrames(result);

        return finalDir;
    }


    /**
     * An empty path is reported as "unknown".
     */
    private String createPathForTracking() {
        return createPathChosen.isEmpty() ? "unknown" : createPathChosen;
    }

    private UploadImage createUploadImage(Uri uri) throws Exception {
        // Decoding at 1536 matches the largest upload edge. A null result here also covers the
        // ImageDecoder path returning null below API 28.
        Bitmap source = decodeSampledBitmap(uri, 1536);
        if (source == null) {
            throw new IllegalStateException("decode upload failed");
        }
        UploadImage fallback = null;
        try {
            // Every edge is tried with every quality, largest first, for at most 16 encodes. The
            // first result of 5 MiB or less is returned. Otherwise the smallest encoding seen is
            // used.
            for (int maxEdge : UPLOAD_CANDIDATE_MAX_EDGES) {
                Bitmap scaled = scaleDownIfNeeded(source, maxEdge);
                try {
                    for (int quality : UPLOAD_JPEG_QUALITIES) {
                        byte[] bytes = encodeBitmap(scaled, Bitmap.CompressFormat.JPEG, quality);
                        UploadImage candidate = new UploadImage(
                                bytes,
                                "image/jpeg",
                                "custom_pet.jpg",
                                maxEdge,
                                quality
                        );
                        if (fallback == null || candidate.bytes.length < fallback.bytes.length) {
                            fallback = candidate;
                        }
                        // 5242880 bytes is 5 × 1024 × 1024, which is 5 MiB.
                        if (bytes.length <= 5242880) {
                            return candidate;
                        }
                    }
                } finally {
                    // The scaled bitmap is recycled only when it is a separate bitmap. The source
                    // is recycled once after all sizes are tried. Returned candidates hold only
                    // bytes, so this is fine.
                    if (scaled != source) {
                        scaled.recycle();
                    }
                }
            }
        } finally {
            source.recycle();
        }
        if (fallback == null) {
            throw new IllegalStateException("encode upload failed");
        }
        return fallback;
    }

    /**
     * The inline name wins when it is non-empty. Otherwise the other field is returned even if it
     * is empty.
     */
    private String currentPetNameDraft() {
        if (etPetNameInline != null) {
            String n = androidx.activity.h_2.trimmedText(etPetNameInline);
            if (!n.isEmpty()) return n;
        }
        if (etPetName != null) {
            return androidx.activity.h_2.trimmedText(etPetName);
        }
        return "";
    }

    private String currentPromptTweak() {
        // Returns an empty string when the prompt field is absent.
        if (etCustomPetPrompt == null) return "";
        return androidx.activity.h_2.trimmedText(etCustomPetPrompt);
    }

    /**
     * Returns null for null or blank input, for malformed Base64, and for bytes that do not decode
     * as an image.
     */
    private Bitmap decodeBase64Bitmap(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Returns null below API 28, so callers fall through to the BitmapFactory path.
     */
    private Bitmap decodeBitmapWithImageDecoder(Uri uri, int maxEdge) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        android.graphics.ImageDecoder.Source source =
                android.graphics.ImageDecoder.createSource(getContentResolver(), uri);
        return android.graphics.ImageDecoder.decodeBitmap(source, new HeaderDecodedListener(maxEdge));
    }

    private Bitmap decodeDocumentThumbnailFallback(Uri uri, int targetMaxEdge) {
        try {
            if (!DocumentsContract.isDocumentUri(this, uri)) {
                return null;
            }
            // Twice the target edge mirrors the bound used for sampled decodes.
            int size = targetMaxEdge * 2;
            Bitmap thumbnail = DocumentsContract.getDocumentThumbnail(
                    getContentResolver(),
                    uri,
                    new Point(size, size),
                    null
            );
            if (thumbnail != null) {
                Log.w("CustomPetActivity", "Using document thumbnail fallback. uri=" + uri);
            }
            return thumbnail;
        } catch (Exception e) {
            Log.w("CustomPetActivity", "Document thumbnail fallback failed. uri=" + uri, e);
            return null;
        }
    }

    private Bitmap decodeMediaStoreThumbnailFallback(Uri uri) {
        long mediaId = getMediaImageId(uri);
        // A non-positive id means the uri did not resolve to a media image.
        if (mediaId <= 0) {
            return null;
        }
        try {
            Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                    getContentResolver(),
                    mediaId,
                    MediaStore.Images.Thumbnails.MINI_KIND,
                    null
            );
            if (thumbnail != null) {
                Log.w("CustomPetActivity", "Using MediaStore thumbnail fallback. uri=" + uri + ", mediaId=" + mediaId);
            }
            return thumbnail;
        } catch (Exception e) {
            Log.w("CustomPetActivity", "MediaStore thumbnail fallback failed. uri=" + uri + ", mediaId=" + mediaId, e);
            return null;
        }
    }

    /**
     * Decoders are tried in order: ImageDecoder, then BitmapFactory with sampling, then the
     * document thumbnail, then the MediaStore thumbnail, then ImageDecoder again. Thumbnails may
     * be much smaller than maxEdge.
     */
    private Bitmap decodeSampledBitmap(Uri uri, int maxEdge) throws Exception {
        try {
            Bitmap decoded = decodeBitmapWithImageDecoder(uri, maxEdge);
            if (decoded != null) {
                return decoded;
            }
        } catch (Exception imageDecoderError) {
            Log.w("CustomPetActivity", "ImageDecoder failed, try stream decoder. uri=" + uri, imageDecoderError);
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        } catch (Exception boundsError) {
            Bitmap fallback = decodeDocumentThumbnailFallback(uri, maxEdge);
            if (fallback != null) {
                return fallback;
            }
            fallback = decodeMediaStoreThumbnailFallback(uri);
            if (fallback != null) {
                return fallback;
            }
            throw boundsError;
        }
        // Zero bounds mean the header could not be parsed. On API 28 and later ImageDecoder gets
        // another chance; below that this returns null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return decodeBitmapWithImageDecoder(uri, maxEdge);
        }

        // The sample size doubles until both sides fit within twice maxEdge. For example,
        // 6000×4000 with maxEdge 1536 has a limit of 3072, so the sample size is 2 and the decode
        // is about 3000×2000.
        int sampleSize = 1;
        while ((bounds.outWidth / sampleSize) > maxEdge * 2 || (bounds.outHeight / sampleSize) > maxEdge * 2) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (bitmap != null) {
                return bitmap;
            }
        } catch (Exception streamError) {
            Log.w("CustomPetActivity", "BitmapFactory failed, try MediaStore thumbnail. uri=" + uri, streamError);
        }
        Bitmap fallback = decodeDocumentThumbnailFallback(uri, maxEdge);
        if (fallback != null) {
            return fallback;
        }
        fallback = decodeMediaStoreThumbnailFallback(uri);
        if (fallback != null) {
            return fallback;
        }
        return decodeBitmapWithImageDecoder(uri, maxEdge);
    }

    /**
     * 确认后丢弃当前生成的结果。
     */
    private void deleteGeneratedResult() {
        // This does nothing while generating or unless both the package and its preview are set.
        // Deletion waits for the confirmation callback.
        if (isGenerating || generatedPackageDir == null || generatedPreviewFile == null) {
            return;
        }
        requestGenerationConfirmation("discarded", () -> {
            if (generatedPackageDir != null) {
                deleteRecursively(generatedPackageDir);
            }
            generatedPackageDir = null;
            generatedPreviewFile = null;
        });
    }

    private void deleteRecursively(File target) {
        if (target == null || !target.exists()) {
            return;
        }
        // Children are deleted first, because File.delete fails on a non-empty directory. A null
        // listing is skipped, and delete results are ignored.
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        target.delete();
    }

    /**
     * The job id and attempt id are joined as "job@attempt". For example, " abc " with attempt "2"
     * gives "abc@2", and a blank attempt gives "abc".
     */
    private String deliveryKey(String jobId) {
        String normalized = jobId == null ? "" : jobId.trim();
        String attemptId = activeGenerationAttemptId();
        return attemptId == null || attemptId.trim().isEmpty()
                ? normalized : normalized + "@" + attemptId.trim();
    }

    private void discardSelectedSourcePhotoSilently() {
        // Drafts are kept while any generation, here or shared, is unsettled, but the active slot
        // is reset in every case.
        if (isCreateTaskUnfinishedPhase()) {
            Log.i("AMiStage", "keep draft photo: generation not settled yet");
            activeSlot = 0;
            return;
        }
        if (isGenerating || sharedGenerationRunning || GenCardStore.isQuickOneTapRunning(this)) {
            Log.i("AMiStage", "keep draft photo: generation not settled yet");
            activeSlot = 0;
            return;
        }
        // All three slots are cleared together, including their sizes and the draft files on disk.
        // A failed file delete is only logged.
        for (int i = 0; i < selectedUris.length; i++) {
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

    private void dismissCandidatePicker() {
        if (candidateDialog != null && candidateDialog.isShowing()) {
            candidateDialog.dismiss();
        }
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, dp(22) gives 60.5, which rounds
     * to 61.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private File draftFileForSlot(int slot) {
        return GenCardStore.slotFile(this, slot);
    }

    private byte[] encodeBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws java.io.IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A false return from compress becomes an exception rather than an empty byte array.
        if (!bitmap.compress(format, quality, output)) {
            throw new java.io.IOException("bitmap compress failed");
        }
        return output.toByteArray();
    }

    private void enqueueFullGenerationRequest() {
        enqueueFullGenerationRequest(true);
    }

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
        String name = etPetName == null ? "我的桌宠" : h_2.trimmedText(etPetName);
        if (name.isEmpty()) name = "我的桌宠";
        name = a0_2.petDisplayName(name);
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
        a0_2.trackFirstPetAddToConsole(this, generatedPackageDir.getAbsolutePath(), name);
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
            return androidx.activity.h_2.appendAndToString(new StringBuilder("AMI-"), PipelineNode.PET_AI_GENERATION.code, "-UNKNOWN");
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
                && !androidx.work.a0_2.firstPetPrefs(this).getBoolean("first_pet_completed", false)) {
            androidx.work.a0_2.startFirstPetFlow(this, "custom_pet_upload");
            HashMap firstPetData = androidx.work.a0_2.firstPetParams(this, "custom_pet_upload");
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

    public static void showGenerationFailureDialogClick(CustomPetActivity activity, AlertDialog dialog, View v) {
        activity.retryFromFailureDialog(dialog, v);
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
        activity.onSingleStageImageProcessed();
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
        activity.onBackgroundRemoving(previewPayloadVersion);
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

    private static void dismissAbandonDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    private void confirmAbandonAndLeave(AlertDialog dialog, View v) {
        dialog.dismiss();
        abandonPhotoAndLeave();
    }

    private static void dismissExitDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    private void confirmExitAndCancel(AlertDialog dialog, View v) {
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
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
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
            mainHandler.post(new CutoutResultRunnable(this, result, 3));
            return;
        }
        // A duplicate result stops here, before any package is built.
        if (isDuplicateDelivery(result)) {
            mainHandler.post(new CustomPetActivityTask(this, 9));
            return;
        }
        try {
            mainHandler.post(new CustomPetActivityTask(this, 15));
            File packageDir = createFullPetPackage(null, result);
            File previewFile = new File(packageDir, "preview.webp");
            // Cancellation is checked again after building the package. A cancelled run still
            // leaves the package on disk but does not deliver it.
            if (!isGenerationCancelled()) {
                mainHandler.post(new CutoutFileRunnable(this, packageDir, previewFile, result, 1));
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
                mainHandler.post(new CutoutResultRunnable2(this, result, failure, 3));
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

    private void showPreviewFailureGuide(String failureReason) {
        if (isQuotaExceededFailure(failureReason)) {
            showRedeemCodeDialog();
        } else {
            showShapePreviewFailure(failureReason);
        }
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
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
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

    /**
     * Blocks on the network, and each path posts a main-thread callback. A 2xx reply only counts
     * when the body's code is 200. A missing code reads as -1, which is a failure.
     */
    private void redeemCodeInBackground(String code) {
        String userId = UserSessionManager.getInstance().getUserId(this);
        try {
            JSONObject payload = new JSONObject();
            payload.put("user_id", userId);
            payload.put("code", code);
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, payload.toString());
            Request request = new Request.Builder().url("https://api.companion.example/v1/redeem")
                    .addHeader("X-AMI-USER-ID", userId).post(body).build();
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                String responseText = response.body() == null ? "" : response.body().string();
                if (response.isSuccessful() && !responseText.isEmpty()) {
                    JSONObject result = new JSONObject(responseText);
                    if (result.optInt("code", -1) != 200) {
                        String message = redeemFailureMessage(result.optString("message", ""));
                        mainHandler.post(new CustomPetActionRunnable2(this, message, 0));
                    } else {
                        JSONObject data = result.optJSONObject("data");
                        // A missing data object yields 0 credits and limited generation.
                        int credits = data == null ? 0 : data.optInt("creative_credits", 0);
                        boolean unlimited = data != null && data.optBoolean("unlimited_generation", false);
                        mainHandler.post(() -> onRedeemSucceeded(unlimited, credits));
                    }
                } else {
                    mainHandler.post(new CustomPetActivityTask(this, 0));
                }
            }
        } catch (Exception e) {
            Log.w("CustomPetActivity", "redeem code failed", e);
            mainHandler.post(new CustomPetActivityTask(this, 2));
        }
    }

    /**
     * Runs on the main thread. onConfirmed runs only when confirmed. Otherwise both buttons are
     * re-enabled so the user can try again, and nothing generated is discarded here.
     */
    private void onGenerationConfirmationResult(boolean confirmed, Runnable onConfirmed, String message) {
        if (confirmed) {
            onConfirmed.run();
            return;
        }
        if (btnAddToConsole != null) {
            btnAddToConsole.setEnabled(true);
        }
        if (btnShareGeneratedPet != null) {
            btnShareGeneratedPet.setEnabled(true);
        }
        Toast.makeText(this,
                "network_error".equals(message)
                ? "\u7f51\u7edc\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u7ed3\u679c\u5df2\u4fdd\u7559\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                : "\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u7ed3\u679c\u5df2\u4fdd\u7559\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Blocks on the network, and the main-thread callback is posted on every path. It is confirmed
     * only when the body's code is 200. The message is "confirm_failed" if the body has none,
     * "http_<status>" (e.g. http_503) for a non-2xx or empty reply, "network_error" for an
     * IOException, and "confirm_exception" for anything else, such as unparsable JSON.
     */
    private void sendGenerationConfirmation(String jobId, String decision, Runnable onConfirmed) {
        boolean confirmed = false;
        String message;
        try {
            String userId = UserSessionManager.getInstance().getUserId(this);
            JSONObject payload = new JSONObject();
            payload.put("job_id", jobId);
            payload.put("decision", decision);
            payload.put("user_id", userId);
            Request request = new Request.Builder().url("https://api.companion.example/v1/pet/generate/confirm")
                    .addHeader("X-AMI-USER-ID", userId)
                    .post(RequestBody.create(JSON_MEDIA_TYPE, payload.toString())).build();
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                String responseText = response.body() == null ? "" : response.body().string();
                if (response.isSuccessful() && !responseText.isEmpty()) {
                    JSONObject result = new JSONObject(responseText);
                    if (result.optInt("code", -1) == 200) {
                        confirmed = true;
                    }
                    message = result.optString("message", "confirm_failed");
                } else {
                    message = "http_" + response.code();
                }
            }
        } catch (Exception e) {
            // "network_error" is the exact value onGenerationConfirmationResult checks to pick its
            // first toast text.
            message = e instanceof IOException ? "network_error" : "confirm_exception";
            Log.w("CustomPetActivity", "generation confirmation failed. decision=" + decision, e);
        }
        final boolean confirmedResult = confirmed;
        final String resultMessage = message;
        mainHandler.post(() -> onGenerationConfirmationResult(confirmedResult, onConfirmed, resultMessage));
    }

    private void showUploadRetryProgress() {
        setProgress(25, "\u7f51\u7edc\u6ce2\u52a8\uff0c\u6b63\u5728\u81ea\u52a8\u91cd\u8bd5\u4e0a\u4f20");
    }

    private void clearGenerationOffline() {
        generationOffline = false;
    }

    private void onFrontImageGenerated(Bitmap bitmap, long startTimeMillis, int progress) {
        // The stage floor keeps the bar from moving backwards. A reported 20 shows as 35, while 50
        // stays 50.
        onStageImageGenerated(bitmap, "front_done", startTimeMillis, Math.max(progress, 35));
    }

    private void onTopdownImageGenerated(Bitmap bitmap, long startTimeMillis, int progress) {
        onStageImageGenerated(bitmap, "topdown_done", startTimeMillis, Math.max(progress, 55));
    }

    /**
     * Skipped after a cancel. The sub-stage is stored both per instance and in the static copy, so
     * a later instance can show the same label.
     */
    private void onShapeGeneratedStartAction(String quickActionSubStage) {
        if (isGenerationCancelled()) {
            return;
        }
        if (tvStageDetail2 != null) {
            tvStageDetail2.setText("\u5f62\u8c61\u5df2\u751f\u6210\uff0c\u6b63\u5728\u7ee7\u7eed\u751f\u6210\u52a8\u4f5c");
        }
        enterQuickStep(6);
        this.quickActionSubStage = quickActionSubStage;
        sharedQuickActionSubStage = quickActionSubStage;
        refreshQuickActiveLabel();
    }

    private void onIdleActionGenerated(int progress) {
        // Ignored once generation has stopped or been cancelled, so late worker events cannot
        // repaint a finished screen.
        if (!isGenerationCancelled() && isGenerating) {
            // Floor of 76. A late event reporting 70 still shows 76.
            setProgress(Math.max(progress, 76),
                    "\u5f85\u673a\u52a8\u4f5c\u5df2\u751f\u6210\uff0c\u6b63\u5728\u751f\u6210\u4e92\u52a8\u52a8\u4f5c");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "\u5f85\u673a\u52a8\u4f5c\u5df2\u751f\u6210",
                    "loading");
        }
    }

    private void onGreenScreenGenerating(int progress) {
        if (!isGenerationCancelled() && isGenerating) {
            setProgress(Math.max(progress, 30), "\u6b63\u5728\u4e3a\u5f62\u8c61\u751f\u6210\u7eff\u5e55\u7248\u672c");
            setStepState(tvImageProcessStep, progressImageProcessStep,
                    "\u6b63\u5728\u751f\u6210\u62a0\u56fe\u7248\u672c", "loading");
        }
    }

    private void onBackgroundRemoving(int progress) {
        if (!isGenerationCancelled() && isGenerating) {
            setProgress(Math.max(progress, 62), "\u6b63\u5728\u53bb\u9664\u80cc\u666f");
            setStepState(tvImageProcessStep, progressImageProcessStep, "\u6b63\u5728\u53bb\u9664\u80cc\u666f",
                    "loading");
        }
    }

    /**
     * Progress is pinned at 35 whatever the flag, and the status text comes from the caller.
     */
    private void onStagedGenerationOfflineChanged(boolean generationOffline, String statusText) {
        this.generationOffline = generationOffline;
        setProgress(35, statusText);
        keepGenerationUiAlive();
    }

    private void showActionRetryProgress() {
        setProgress(55, "\u7f51\u7edc\u6ce2\u52a8\uff0c\u6b63\u5728\u91cd\u8bd5\u5236\u4f5c\u52a8\u4f5c");
    }

    private void resumeQuickOneTapActionGeneration() {
        if (!isFinishing() && !isDestroyed()) {
            Log.i("AMiStage", "restore quick one-tap: resume action generation");
            startFullGenerationFromConfirmedPreview();
        }
    }

    private void resumeEmotionUpgradePolling(File packageDir, String jobId, String userId) {
        // jobId is trimmed before polling, so a null jobId throws NullPointerException here.
        pollEmotionBackgroundUpgrade(packageDir, jobId.trim(), userId);
    }

    private void onResumedJobImageProcessFailed(CutoutResult result) {
        onImageProcessFailed(result);
    }

    private void onResumedJobPetGenerated(File packageDir, File previewFile, CutoutResult result) {
        onPetGenerated(packageDir, previewFile, result);
    }

    private void onResumedJobFailed(CutoutResult result, Exception e) {
        onGenerationFailed(result, e);
    }

    /**
     * Runs on a worker thread. The result is filled in before polling so the failure callback
     * still carries the job ID and attempt ID if polling throws.
     */
    private void resumeFullGenerationJobInBackground(String jobId) {
        CutoutResult result = new CutoutResult(0);
        result.requested = true;
        result.provider = "server_from_preview_job_resume";
        result.jobId = jobId;
        result.generationAttemptId = currentGenerationAttemptId;
        try {
            String userId = UserSessionManager.getInstance().getUserId(this);
            Gson gson = OperationTracker.GSON;
            long startTimeMillis = System.currentTimeMillis();
            CutoutResult polled = pollFromPreviewGenerationJob(jobId, userId, startTimeMillis, result);
            if (!isGenerationCancelled() && !polled.cancelled) {
                if (!polled.success) {
                    mainHandler.post(new CutoutResultRunnable(this, polled, 1));
                    return;
                }
                // Checked before createFullPetPackage, so a repeated delivery never writes a
                // second package.
                if (isDuplicateDelivery(polled)) {
                    mainHandler.post(new CustomPetActivityTask(this, 9));
                    return;
                }
                File packageDir = createFullPetPackage(null, polled);
                File previewFile = new File(packageDir, "preview.webp");
                mainHandler.post(new CutoutFileRunnable(this, packageDir, previewFile, polled, 3));
                if (polled.partialDelivered) {
                    // Only the first bundle was delivered; keep upgrading emotions in the background.
                    startEmotionBackgroundUpgrade(packageDir, polled.jobId,
                            UserSessionManager.getInstance().getUserId(this));
                }
            }
        } catch (Exception e) {
            // Once generation is cancelled, errors are dropped without any callback.
            if (!isGenerationCancelled()) {
                mainHandler.post(new CutoutResultRunnable2(this, result, e, 1));
            }
        }
    }

    private void onResumedCandidateProgress(List<ShapeCandidate> list) {
        onCandidateProgress(list);
    }

    private void postResumedCandidateProgress(List<ShapeCandidate> list) {
        mainHandler.post(new CustomPetActivityRunnable(this, list, 0));
    }

    private void onResumedCandidatesComplete(List<ShapeCandidate> list) {
        onCandidatesComplete(list);
    }

    private void resumeShapePreviewIfGenerating() {
        if (!isGenerationCancelled() && isGenerating) {
            resumeShapePreviewSubmission();
        }
    }

    /**
     * Runs on a worker thread. A failed status query leaves status null and falls through to the
     * reset at the end.
     */
    private void resumeShapePreviewJobInBackground(String jobId) {
        String userId = UserSessionManager.getInstance().getUserId(this);
        JSONObject status = null;
        try {
            status = postCustomCandidateStatus(userId,
                    new JSONObject().put("job_id", jobId).put("user_id", userId).toString());
        } catch (Exception e) {}
        if (status != null) {
            Gson gson = OperationTracker.GSON;
            List<ShapeCandidate> list = pollCustomCandidates(jobId, userId, System.currentTimeMillis(),
                    this::postResumedCandidateProgress);
            // Nothing will show these candidates after a cancel, so their bitmaps are recycled
            // here.
            if (isGenerationCancelled()) {
                ShapeCandidate.recycleAll(list);
                return;
            }
            if (list != null && !list.isEmpty()) {
                mainHandler.post(new CustomPetActivityRunnable(this, list, 2));
                return;
            }
        }
        // The job could not be resumed: forget it and submit the preview again.
        currentGenerationJobId = "";
        // The cleared ID is persisted right away, so a later restore cannot pick up the abandoned
        // job.
        persistTwoStageGenerationState();
        mainHandler.post(new CustomPetActivityTask(this, 13));
    }

    /**
     * Does nothing without a stored job ID. Running, failed and offline-reask state are reset
     * before the run starts, so the UI and the shared flags agree that work is in progress.
     */
    private void onRetryGenerationDeliveryClicked(DialogInterface dialog, int which) {
        if (currentGenerationJobId != null && !currentGenerationJobId.isEmpty()) {
            isGenerating = true;
            sharedGenerationRunning = true;
            sharedGenerationFailed = false;
            generationPhase = "full_running";
            offlineReaskCount = 0;
            publishCreatePetRunning();
            startGenerationStatusTicker("\u6b63\u5728\u6062\u590d\u751f\u6210\u7ed3\u679c");
            setButtonsForGenerating(true);
            runSingleStageGeneration(null);
        }
    }

    /**
     * Runs on the main thread. pendingCancelInFlight is cleared whether or not the server
     * acknowledged, so another cancel can be sent. Without acknowledgement, pending_cancel_job_id
     * stays stored.
     */
    private void onPendingCancelResult(boolean acknowledged, String jobId) {
        pendingCancelInFlight = false;
        if (acknowledged) {
            getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit().remove("pending_cancel_job_id").apply();
            // Only fields still holding the cancelled ID are cleared, so a newer job started in
            // the meantime is kept. A null field just compares unequal. jobId itself must be
            // non-null.
            if (jobId.equals(currentGenerationJobId)) {
                currentGenerationJobId = "";
            }
            if (jobId.equals(sharedGenerationJobId)) {
                sharedGenerationJobId = "";
            }
            persistTwoStageGenerationState();
        }
    }

    /**
     * Blocks on the network. Unlike redeem and confirm, this sends a multipart form, not JSON. Any
     * exception, non-2xx status or empty body leaves acknowledged false, and the result is always
     * posted back.
     */
    private void sendPendingGenerationCancel(String jobId) {
        boolean acknowledged = false;
        try {
            String userId = UserSessionManager.getInstance().getUserId(this);
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("job_id", jobId).addFormDataPart("user_id", userId).build();
            Request request = new Request.Builder().url("https://api.companion.example/v1/pet/generate/cancel")
                    .addHeader("X-AMI-USER-ID", userId).post(body).build();
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                String responseText = response.body() == null ? "" : response.body().string();
                if (response.isSuccessful() && !responseText.isEmpty()) {
                    JSONObject result = new JSONObject(responseText);
                    String message = result.optString("message", "");
                    // A job the server no longer knows counts as cancelled.
                    if (result.optInt("code", -1) == 200 || "job_not_found".equals(message)) {
                        acknowledged = true;
                    }
                }
                Log.i("CustomPetActivity",
                        "server generation cancel requested. jobId=" + jobId + ", code=" + response.code()
                        + ", acknowledged=" + acknowledged);
            }
        } catch (Exception e) {
            Log.w("CustomPetActivity", "server generation cancel failed. jobId=" + jobId, e);
        }
        final boolean acknowledgedResult = acknowledged;
        mainHandler.post(() -> onPendingCancelResult(acknowledgedResult, jobId));
    }

    private void onSingleStageImageProcessFailed(CutoutResult result) {
        onImageProcessFailed(result);
    }

    private void onSingleStageImageProcessed() {
        if (isGenerationCancelled()) {
            return;
        }
        // Upload and image processing are both marked done at once, since this single-stage path
        // reports them together.
        setProgress(60, "\u56fe\u7247\u5904\u7406\u5b8c\u6210\uff0c\u6b63\u5728\u751f\u6210\u52a8\u4f5c");
        setStepState(tvUploadStep, progressUploadStep, "\u4e0a\u4f20\u6210\u529f", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, "\u56fe\u7247\u5904\u7406\u5b8c\u6210", "done");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "\u6b63\u5728\u751f\u6210\u52a8\u4f5c",
                "loading");
    }

    private void onSingleStagePetGenerated(File packageDir, File previewFile, CutoutResult result) {
        onPetGenerated(packageDir, previewFile, result);
    }

    private void onSingleStageGenerationFailed(CutoutResult result, Exception e) {
        onGenerationFailed(result, e);
    }

    /**
     * Runs on a worker thread. A null result is handled as an image-processing failure and passed
     * on as null.
     */
    private void runSingleStageGenerationInBackground(Uri uri) {
        Gson gson = OperationTracker.GSON;
        CutoutResult result = requestStagedGeneration(uri, System.currentTimeMillis());
        if (!isGenerationCancelled() && (result == null || !result.cancelled)) {
            if (result != null && result.success) {
                try {
                    mainHandler.post(new CustomPetActivityTask(this, 7));
                    File packageDir = createFullPetPackage(uri, result);
                    File previewFile = new File(packageDir, "preview.webp");
                    // Checked again because building the package takes time and the user may have
                    // cancelled meanwhile.
                    if (!isGenerationCancelled()) {
                        mainHandler.post(new CutoutFileRunnable(this, packageDir, previewFile, result, 0));
                    }
                    if (result.partialDelivered) {
                        startEmotionBackgroundUpgrade(packageDir, result.jobId,
                                UserSessionManager.getInstance().getUserId(this));
                    }
                } catch (Exception e) {
                    if (!isGenerationCancelled()) {
                        mainHandler.post(new CutoutResultRunnable2(this, result, e, 0));
                    }
                }
            } else {
                mainHandler.post(new CutoutResultRunnable(this, result, 0));
            }
        }
    }

    private void applyRetriedCover(CoverGenerationClient.Session session, File coverFile) {
        try {
            // If requireCurrent throws, the cover is not applied. Any exception here is swallowed,
            // so a failed retry shows nothing.
            session.requireCurrent();
            AiCoverStore.autoApplyGeneratedCover(this, coverFile, session);
        } catch (Exception e) {}
    }

    private void startCoverRetryThread(CoverGenerationClient.Session session, File coverFile) {
        // A separate named thread keeps the cover apply off the caller's thread.
        new Thread(() -> applyRetriedCover(session, coverFile), "ami-cover-retry").start();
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
            other.runOnUiThread(new CustomPetActivityTask(other, 5));
        }
    }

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
            mainHandler.postDelayed(new CustomPetActivityTask(this, 10), 900L);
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
        AnalyticsTracker.track(this, "cancel_leave", false);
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

    private static void dismissFailureDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    private void retryFromFailureDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
        retryFailedGeneration();
    }

    private void scrollQuickStepOld(View scrollView, View row) {
        ((ScrollView) scrollView).smoothScrollTo(0, Math.max(0, row.getTop() - dp(8)));
    }

    private static void dismissRedeemDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    private void submitRedeemCode(EditText input, AlertDialog dialog, View view) {
        String code = input.getText().toString();
        // Whitespace-only input is rejected, but the code is passed on untrimmed.
        if (code != null && !code.trim().isEmpty()) {
            dialog.dismiss();
            redeemCode(code);
            return;
        }
        Toast.makeText(this, "\u8bf7\u8f93\u5165\u514d\u8d39\u6b21\u6570\u7801", Toast.LENGTH_SHORT).show();
    }

    private static void dismissSupportDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    private void copyWechatAndDismiss(AlertDialog dialog, View view) {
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
            mainHandler.post(new CustomPetResultRunnable(this, fast, 3));
            return;
        }
        // An unsuccessful result that still has a bitmap is recycled, and no failure is reported.
        if (fast != null && fast.bitmap != null) {
            fast.bitmap.recycle();
            return;
        }
        // A null result posts nothing.
        if (fast != null) {
            mainHandler.post(new CustomPetResultRunnable(this, fast, 2));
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
            mainHandler.post(new CutoutResultRunnable(this, result, 2));
            return;
        }
        try {
            File packageDir = createFullPetPackage(uri, result);
            File previewFile = new File(packageDir, "preview.webp");
            // The preview is expected as preview.webp inside the package directory.
            if (!isGenerationCancelled()) {
                mainHandler.post(new CutoutFileRunnable(this, packageDir, previewFile, result, 2));
            }
            if (result.partialDelivered) {
                startEmotionBackgroundUpgrade(packageDir, result.jobId,
                        UserSessionManager.getInstance().getUserId(this));
            }
        } catch (Exception e) {
            if (!isGenerationCancelled()) {
                mainHandler.post(new CutoutResultRunnable2(this, result, e, 2));
            }
        }
    }

    private void deliverCandidateProgress(List<ShapeCandidate> list) {
        onCandidateProgress(list);
    }

    private void postCandidateProgress(List<ShapeCandidate> list) {
        mainHandler.post(new CustomPetActivityRunnable(this, list, 1));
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
                mainHandler.post(new CustomPetActivityRunnable(this, list, 3));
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
            mainHandler.post(new CustomPetResultRunnable(this, result, 0));
            return;
        }
        mainHandler.post(new CustomPetResultRunnable(this, result, 1));
    }

    /**
     * The preview is dropped when there is no bitmap, the run was cancelled or has ended, or a
     * full package already exists. A dropped bitmap is recycled because it is never shown.
     */
    private void onFastPreviewGenerated(Bitmap bitmap, long durationMs) {
        if (bitmap == null || isGenerationCancelled() || !isGenerating || generatedPackageDir != null) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }
        showFormPreview(bitmap);
        emptyUploadState.setVisibility(View.GONE);
        // Progress never moves backwards: a bar at 60 stays at 60, a bar at 30 jumps to 45, and a
        // missing bar uses 45.
        setProgress(Math.max(45, progressMain == null ? 45 : progressMain.getProgress()), "主图已生成，正在继续生成动作");
        setStepState(tvUploadStep, progressUploadStep, "上传成功", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, "主图已生成", "done");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "正在生成动作", "loading");
        // Integer division floors the seconds and the minimum is 1. For example, 800 ms shows 1
        // second and 2500 ms shows 2.
        tvActionGenerateDetail.setText("已用 " + Math.max(1, durationMs / 1000) + " 秒生成预览，完整动作包还在继续处理");
        scrollResultPreviewIntoView();
    }

    /**
     * Three outcomes. A non-retryable failure with a known job goes to delivery-failure retention.
     * A retryable failure with a known job stays running and re-asks later. Anything else ends the
     * run: in "full_running" the shape is kept, otherwise everything is reset.
     */
    private void onGenerationFailed(CutoutResult result, Exception exception) {
        if (result != null) {
            // Stale or repeated deliveries are ignored before any state changes. A null result
            // skips this check.
            if (!acceptsGenerationResult(result) || isDuplicateDelivery(result)) {
                return;
            }
        }
        if (isGenerationCancelled()) {
            return;
        }
        boolean keepJobForSettlement = GenerationFailurePolicy.isRetryable(exception);
        // The instance jobId comes first, then the static shared one, which outlives this
        // instance. A null or blank id counts as missing in both places.
        String resumeJobId = currentGenerationJobId != null && !currentGenerationJobId.trim().isEmpty()
                ? currentGenerationJobId : sharedGenerationJobId;
        // This returns before any failure UI, dot-store update or tracking below.
        if (!keepJobForSettlement && resumeJobId != null && !resumeJobId.trim().isEmpty()) {
            retainGenerationDeliveryFailure(result, exception);
            return;
        }
        if (keepJobForSettlement && resumeJobId != null && !resumeJobId.trim().isEmpty()) {
            // 可重试的网络故障：保留任务并维持运行态，等待网络恢复。
            sharedGenerationRunning = true;
            sharedGenerationCancelled = false;
            sharedGenerationFailed = false;
            sharedGenerationStatus = "网络已断，连上后会自动继续";
            CreatePetDotStore.setRunning(this, true);
            keepGenerationUiAlive();
            if (tvStageDetail2 != null) {
                tvStageDetail2.setText("网络已断，连上后会自动继续");
            }
            // 最多重问 40 次，每 15 秒一次。
            if (offlineReaskCount++ < 40) {
                mainHandler.postDelayed(() -> reaskJobStatusIfOffline(), 15000);
            }
            Log.i("AMiStage", "network trouble: KEEP job for settlement. job=" + resumeJobId + " phase=" + generationPhase);
            return;
        }
        CreatePetDotStore.setRunning(this, false);
        CreatePetDotStore.markFailure(this);
        syncCreatePetDotForVisibleResult();
        
        // 动作包阶段失败：保留已生成的形象，提供重试入口。
        if ("full_running".equals(generationPhase)) {
            isGenerating = false;
            generationPhase = "full_failed";
            sharedGenerationRunning = false;
            sharedGenerationFailed = true;
            sharedGenerationStatus = "动作包生成失败";
            currentGenerationCall = null;
            sharedGenerationCall = null;
            // An empty string, not null; the blank checks above treat both as no job.
            currentGenerationJobId = "";
            stopGenerationStatusTicker();

            persistTwoStageGenerationState();
            // 阶段卡可见时显示重试，否则回到形象预览。
            if (generationStagePanel != null && generationStagePanel.getVisibility() == View.VISIBLE) {
                stageShowRetry();
            } else {
                showShapePreview();
            }
            setButtonsForGenerating(false);
            setProgress(55, "动作包生成失败，可以直接重试");
            setStepState(tvUploadStep, progressUploadStep, "形象已确认", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "透明形象已保留", "done");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "动作包生成失败", "failed");
            tvActionGenerateDetail.setText(userFacingGenerationError(exception == null ? "action_package_failed" : exception.getMessage(), "动作包生成失败，可以使用当前形象重试"));
            // The 350 ms delay runs on the main looper and shows the dialog after the UI updates
            // above.
            mainHandler.postDelayed(new CustomPetErrorTask(this, exception, 0), 350);
            notifyForegroundGenerationStateChanged();
            return;
        }
        
        // Single-stage reset: the package, preview and pending pet are discarded and shared
        // progress returns to 0. Unlike the "full_running" branch, currentGenerationJobId is left
        // as it is.
        isGenerating = false;
        generationPhase = "full_failed";
        sharedGenerationRunning = false;
        sharedGenerationFailed = true;
        sharedGenerationProgress = 0;
        sharedGenerationStatus = "动作包生成失败";
        currentGenerationCall = null;
        sharedGenerationCall = null;
        stopGenerationStatusTicker();
        generatedPackageDir = null;
        generatedPreviewFile = null;
        clearPendingGeneratedPet();
        if (cardPreview != null) {
            cardPreview.setVisibility(View.GONE);
        }
        ivPreview.setImageDrawable(null);
        ivPreview.setVisibility(View.GONE);
        emptyUploadState.setVisibility(View.GONE);
        setButtonsForGenerating(false);
        // A negative slot index means no image is filled, so Generate stays disabled.
        btnGenerate.setEnabled(firstFilledSlot() >= 0);
        updateGenerateButtonLabel();
        btnAddToConsole.setEnabled(false);
        btnAddToConsole.setVisibility(View.GONE);
        if (btnShareGeneratedPet != null) {
            btnShareGeneratedPet.setVisibility(View.GONE);
            btnShareGeneratedPet.setEnabled(false);
        }
        hidePetNameInput();
        setProgress(0, "动作包生成失败，请重试");
        setStepState(tvImageProcessStep, progressImageProcessStep, "图片处理完成", "done");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "动作生成失败", "failed");
        tvActionGenerateDetail.setText(userFacingGenerationError(exception.getMessage(), "动作包生成失败，请重试"));
        mainHandler.postDelayed(new CustomPetErrorTask(this, exception, 1), 350);
        trackCustomPetEvent("custom_pet_create_failed", "custom pet create failed", "action_generate_failed", result == null ? null : result.toEventParams());
        if (result != null) {
            // The generation-only time is used when it is positive; otherwise the overall duration
            // is used.
            long actionDuration = result.generationDurationMs > 0 ? result.generationDurationMs : result.durationMs;
            androidx.work.a0_2.trackGenerationCost(this, false, result.generationProvider, result.qwenModel,
                    result.actionFrameCount, result.fallbackUsed, actionDuration,
                    result.generationAttemptId, result.jobId);
        }
        persistSingleStageGenerationState();
        if (isStaticMode() && staticEscapePanel != null) staticEscapePanel.setVisibility(View.VISIBLE);
        notifyForegroundGenerationStateChanged();
    }

    /**
     * The same guard order as onGenerationFailed, but a result flagged cancelled is also ignored.
     */
    private void onImageProcessFailed(CutoutResult result) {
        if (result != null) {
            if (!acceptsGenerationResult(result) || isDuplicateDelivery(result)) {
                return;
            }
        }
        if (isGenerationCancelled() || (result != null && result.cancelled)) {
            return;
        }
        // 不可重试的失败且已有任务 jobId：交给投递失败保留逻辑处理。
        if (result != null && result.failureException != null
                && currentGenerationJobId != null && !currentGenerationJobId.isEmpty()
                && !GenerationFailurePolicy.isRetryable(result.failureException)) {
            retainGenerationDeliveryFailure(result, result.failureException);
            return;
        }
        CreatePetDotStore.setRunning(this, false);
        
        // 动作阶段失败：保留已生成的形象，提供重试入口。
        if ("full_running".equals(generationPhase)) {
            isGenerating = false;
            generationPhase = "full_failed";
            sharedGenerationRunning = false;
            sharedGenerationFailed = true;
            // The reason is "" when there is no result. The same value drives the error text and
            // picks the quota dialog or the retry dialog.
            String failurePhaseReason = result == null ? "" : result.failureReason;
            sharedGenerationStatus = "动作生成失败";
            currentGenerationCall = null;
            sharedGenerationCall = null;
            currentGenerationJobId = "";
            stopGenerationStatusTicker();

            persistTwoStageGenerationState();
            // 阶段卡可见时显示重试，否则回到形象预览。
            if (generationStagePanel != null && generationStagePanel.getVisibility() == View.VISIBLE) {
                stageShowRetry();
            } else {
                showShapePreview();
            }
            setButtonsForGenerating(false);
            setProgress(55, "动作生成失败，可以直接重试");
            setStepState(tvUploadStep, progressUploadStep, "形象已确认", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "透明形象已保留", "done");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "动作生成失败", "failed");
            tvActionGenerateDetail.setText(userFacingGenerationError(failurePhaseReason, "动作生成失败，可以使用当前形象重试"));
            
            if (result != null) {
                androidx.work.a0_2.trackGenerationCost(this, false, result.generationProvider,
                        result.qwenModel, result.actionFrameCount, result.fallbackUsed, result.durationMs,
                        result.generationAttemptId, result.jobId);
            }

            if (isQuotaExceededFailure(failurePhaseReason)) {
                mainHandler.postDelayed(() -> showRedeemCodeDialog(), 350);
            } else {
                mainHandler.postDelayed(() -> showImageProcessFailure(failurePhaseReason), 350);
            }
            notifyForegroundGenerationStateChanged();
            return;
        }
        
        isGenerating = false;
        generationPhase = "full_failed";
        sharedGenerationRunning = false;
        sharedGenerationFailed = true;
        sharedGenerationProgress = 0;
        String failureReason = result == null ? "" : result.failureReason;
        // Precedence is quota, then action pipeline, then server unavailable, then image
        // processing. Status, progress and step labels all follow it: progress is 35 for quota, 70
        // for an action failure, 35 for server unavailable and 0 otherwise.
        boolean actionFailed = isActionPipelineFailure(failureReason);
        boolean serverUnavailable = isServerUnavailableFailure(failureReason);
        boolean quotaExceeded = isQuotaExceededFailure(failureReason);
        sharedGenerationStatus = quotaExceeded ? "免费生成次数已用完"
                                  : actionFailed ? "动作生成失败"
                                  : serverUnavailable ? "服务暂时不可用" : "图片处理失败";
        currentGenerationCall = null;
        sharedGenerationCall = null;
        stopGenerationStatusTicker();
        generatedPackageDir = null;
        generatedPreviewFile = null;
        clearPendingGeneratedPet();
        if (cardPreview != null) {
            cardPreview.setVisibility(View.GONE);
        }
        ivPreview.setImageDrawable(null);
        ivPreview.setVisibility(View.GONE);
        emptyUploadState.setVisibility(View.GONE);
        setButtonsForGenerating(false);
        btnGenerate.setEnabled(firstFilledSlot() >= 0);
        updateGenerateButtonLabel();
        btnAddToConsole.setEnabled(false);
        btnAddToConsole.setVisibility(View.GONE);
        if (btnShareGeneratedPet != null) {
            btnShareGeneratedPet.setVisibility(View.GONE);
            btnShareGeneratedPet.setEnabled(false);
        }
        hidePetNameInput();
        setProgress(quotaExceeded ? 35 : actionFailed ? 70 : serverUnavailable ? 35 : 0, quotaExceeded ? "免费生成次数已用完，请联系开发者领取免费次数码" : actionFailed ? "动作生成失败，请稍后重试" : serverUnavailable ? "生成服务暂时不可用，请稍后重试" : "图片处理失败，请换一张图片重试");
        // Only these two reasons count as upload failures. In that case the image step is blank
        // and "pending", unless a quota or action failure takes precedence.
        boolean uploadFailed = "upload_too_large".equals(failureReason) || "network_error".equals(failureReason);
        setStepState(tvUploadStep, progressUploadStep, uploadFailed ? "图片上传失败" : "图片已上传", uploadFailed ? "failed" : "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, quotaExceeded ? "等待输入免费次数码" : actionFailed ? "图片处理完成" : uploadFailed ? "" : serverUnavailable ? "服务连接中断" : "图片处理失败", quotaExceeded ? "failed" : actionFailed ? "done" : uploadFailed ? "pending" : "failed");
        // The action step is marked failed only for action-pipeline reasons; otherwise it goes
        // back to "pending".
        setStepState(tvActionGenerateStep, progressActionGenerateStep, actionFailed ? "动作生成失败" : "", actionFailed ? "failed" : "pending");
        tvActionGenerateDetail.setText(userFacingGenerationError(failureReason, "图片处理失败，请换一张图片重试"));
        trackCustomPetEvent("custom_pet_create_failed", "custom pet create failed", "image_process_failed", result == null ? null : result.toEventParams());
        if (result != null) {
            androidx.work.a0_2.trackGenerationCost(this, false, result.generationProvider,
                    result.qwenModel, result.actionFrameCount, result.fallbackUsed, result.durationMs,
                    result.generationAttemptId, result.jobId);
        }

        if (quotaExceeded) {
            mainHandler.postDelayed(() -> showRedeemCodeDialog(), 350);
        } else {
            mainHandler.postDelayed(() -> showImageProcessFailureDetail(failureReason), 350);
        }
        // The static escape panel is shown only in static mode and only when it exists.
        if (isStaticMode() && staticEscapePanel != null) staticEscapePanel.setVisibility(View.VISIBLE);
        persistSingleStageGenerationState();
        notifyForegroundGenerationStateChanged();
    }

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
        if (PetSummonHelpers.canTrackEvents(this) && !androidx.work.a0_2.firstPetPrefs(this).getBoolean("first_pet_completed", false)) {
            androidx.work.a0_2.startFirstPetFlow(this, "custom_pet_generate");
            java.util.HashMap<String, Object> firstPetParams = androidx.work.a0_2.firstPetParams(this, "custom_pet_generate");
            firstPetParams.putAll(androidx.work.a0_2.petIdentityParams(this, petId));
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
        androidx.work.a0_2.trackGenerationCost(this, true,
                result.generationProvider, result.qwenModel, result.actionFrameCount,
                result.fallbackUsed, result.generationDurationMs,
                result.generationAttemptId, result.jobId);
        String pid = packageDir.getAbsolutePath();
        if (PetSummonHelpers.canTrackEvents(this)) {
            String stablePetId = androidx.work.a0_2.stablePetId(pid);
            if (!stablePetId.isEmpty()) {
                SharedPreferences pp = androidx.work.a0_2.firstPetPrefs(this);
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
                        java.util.HashMap<String, Object> extra = androidx.work.a0_2.baseEventParams(this, "custom_pet_creation");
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
        activity.makeCoverToggleClick(view);
    }

    public static void invokeFinalizeDelete(CustomPetActivity activity) {
        activity.finalizeDeleteGeneratedResult();
    }

    public static void invokePollPreviewJob(CustomPetActivity activity) {
        activity.showNetworkWaitProgress();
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
        setStageStepState(icon, label, step >= selected ? 1 : 0);
    }

    private Map<String, int[]> parseActionFrameDurations(JSONObject data, Map<String, List<Bitmap>> frames) {
        Map<String, int[]> out = new HashMap<>();
        JSONObject durationMap = data == null ? null : data.optJSONObject("action_frame_durations");
        for (String folder : ACTION_FOLDERS) {
            int frameCount = frames == null || frames.get(folder) == null ? 0 : frames.get(folder).size();
            JSONArray durations = durationMap == null ? null : durationMap.optJSONArray(folder);
            // Server durations are used only when their count equals the number of frames that
            // actually decoded, so one undecodable frame makes the whole folder fall back to
            // defaults.
            if (durations != null && frameCount > 0 && durations.length() == frameCount) {
                int[] values = new int[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    int value = durations.optInt(i, 0);
                    // Every frame lasts at least 16 ms, and a missing or non-numeric entry (read
                    // as 0) also becomes 16. For example, [0, 50] becomes [16, 50].
                    values[i] = Math.max(16, value);
                }
                out.put(folder, values);
                continue;
            }
            // The built-in idle timing applies only when there are exactly 11 idle frames. Any
            // other idle count gets a flat 118 ms per frame.
            if ("ACT_IDLE_NORMAL".equals(folder) && frameCount == GENERATED_IDLE_DURATIONS_MS.length) {
                // Cloned so a caller changing the returned array cannot alter the shared static
                // table.
                out.put(folder, GENERATED_IDLE_DURATIONS_MS.clone());
                continue;
            }
            if ("ACT_IDLE_NORMAL".equals(folder) && frameCount > 0) {
                int[] values = new int[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    values[i] = 118;
                }
                out.put(folder, values);
                continue;
            }
            if (frameCount > 0) {
                int[] values = new int[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    values[i] = 100;
                }
                out.put(folder, values);
            }
        }
        // Folders with no frames get no entry, and a map with no entries is returned as null
        // rather than empty.
        return out.isEmpty() ? null : out;
    }

    /**
     * 解析云端 action_frames：base64 PNG 序列，解码失败的帧直接跳过。
     */
    private Map<String, List<Bitmap>> parseActionFrames(JSONObject data) {
        if (data == null) return null;
        JSONObject frames = data.optJSONObject("action_frames");
        if (frames == null) return null;
        Map<String, List<Bitmap>> out = new HashMap<>();
        for (String folder : ACTION_FOLDERS) {
            JSONArray arr = frames.optJSONArray(folder);
            if (arr == null || arr.length() == 0) {
                continue;
            }
            List<Bitmap> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                try {
                    // Entries that fail Base64 or image decoding are dropped, so a list can be
                    // shorter than its JSON array.
                    byte[] bytes = Base64.decode(arr.optString(i, ""), Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bmp != null) list.add(bmp);
                } catch (Exception ignored) {
                }
            }
            if (!list.isEmpty()) {
                out.put(folder, list);
            }
        }
        return out.isEmpty() ? null : out;
    }

    private CutoutResult parseCutoutResultData(JSONObject data, long started, CutoutResult out) throws IOException {
        if (out == null) out = new CutoutResult(0);
        // Set before the checks below, so a server-complete status is recorded even when this
        // method then throws.
        out.serverCompleted = data != null && ("complete".equals(data.optString("status"))
                || "complete_pending_confirmation".equals(data.optString("status"))
                || "accepted".equals(data.optString("status")));
        // Missing entity ids or artifact maps are thrown as IOException rather than returned as a
        // failed result.
        if (data == null || data.optJSONObject("entity_ids") == null) {
            throw new IOException("missing_server_entity_ids");
        }
        if (data.optJSONObject("artifact_originals") == null
                || data.optJSONObject("artifact_semantics") == null) {
            throw new IOException("artifact_originals_delivery_incomplete");
        }
        out.entityIds = data.optJSONObject("entity_ids");
        out.serverDeliveryData = data;
        String imageB64 = data.optString("image_base64", "");
        // An empty string decodes to zero bytes, which yields no bitmap and ends here as
        // invalid_cutout_image with success still false.
        byte[] bytes = imageB64.isEmpty() ? new byte[0] : Base64.decode(imageB64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            out.failureReason = "invalid_cutout_image";
            return out;
        }
        out.provider = data.optString("provider", "server_staged_job");
        out.fallbackUsed = data.optBoolean("fallback_used", false);
        out.generationProvider = data.optString("generation_provider", out.provider);
        out.pipelineId = data.optString("pipeline_id", "");
        out.qwenModel = data.optString("qwen_model", "");
        out.qwenRequestId = data.optString("qwen_request_id", "");
        out.fallbackReason = data.optString("fallback_reason", "");
        out.actionFrameCount = data.optInt("action_frame_count", 0);
        out.generationDurationMs = data.optLong("generation_duration_ms", 0L);
        out.durationMs = System.currentTimeMillis() - started;
        out.width = bitmap.getWidth();
        out.height = bitmap.getHeight();
        out.bitmap = bitmap;
        out.baseRawGreenBitmap = decodeBase64Bitmap(data.optString("base_raw_green_base64", ""));
        out.coverJobId = data.optString("cover_job_id", "");
        out.coverImageBase64 = data.optString("cover_image_base64", "");
        out.actionFrames = parseActionFrames(data);
        // A server frame count is kept when positive. Otherwise it becomes the total decoded
        // across all folders.
        if (out.actionFrameCount <= 0 && out.actionFrames != null) {
            int count = 0;
            for (List<Bitmap> frames : out.actionFrames.values()) {
                count += frames.size();
            }
            out.actionFrameCount = count;
        }
        // Durations are computed after decoding so their lengths line up with the frames that
        // survived.
        out.actionFrameDurations = parseActionFrameDurations(data, out.actionFrames);
        List<String> missingActionFrames = missingRequiredActionFrames(out.actionFrames);
        if (!missingActionFrames.isEmpty()) {
            out.failureReason = "missing_verified_action_frames:" + joinStrings(missingActionFrames);
            // out.bitmap still refers to this recycled bitmap, so callers check isRecycled before
            // touching it.
            bitmap.recycle();
            recycleActionFrames(out);
            return out;
        }
        out.success = true;
        return out;
    }

    private void persistPromptTweak() {
        // The prompt is saved only while the input view exists, but the name draft is always
        // written.
        SharedPreferences.Editor editor = getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit();
        EditText promptInput = etCustomPetPrompt;
        if (promptInput != null) {
            editor.putString("custom_prompt_tweak", promptInput.getText().toString().trim());
        }
        editor.putString("custom_pet_name_draft", currentPetNameDraft()).apply();
    }

    private void persistQuickShapeImage(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        try {
            File file = quickShapePreviewFile();
            writePng(bitmap, file);
            // The first preview written becomes shapePreviewFile. Later writes keep the existing
            // file as long as it is still on disk.
            if (shapePreviewFile == null || !shapePreviewFile.exists()) {
                shapePreviewFile = file;
            }
            // The file just written is passed in so pruning keeps it.
            pruneQuickShapePreviews(file);
        } catch (Exception e) {
            Log.w("CustomPetActivity", "persist quick shape image failed", e);
        }
    }

    private void persistQuickStageStartedAt() {
        try {
            getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit()
                    .putLong("quick_stage_started_at_ms", quickStageStartedAtMs)
                    .putInt("quick_stage_step", quickActiveStep)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the two-stage preview keys so a restore does not pair single-stage state with a stale
     * preview. Null fields are stored as "" or "input".
     */
    private void persistSingleStageGenerationState() {
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit()
                .putString("generation_owner_user_id", UserSessionManager.getInstance().getUserId(this))
                .putString("generation_phase", generationPhase == null ? "input" : generationPhase)
                .putString("active_job_id", currentGenerationJobId == null ? "" : currentGenerationJobId)
                .putString("active_attempt_id", currentGenerationAttemptId == null ? "" : currentGenerationAttemptId)
                .putLong("generation_started_at_ms", sharedGenerationStartedAtMs)
                .remove("shape_preview_id")
                .remove("shape_preview_file")
                .apply();
    }

    /** 把候选图写入缓存目录（cand_N.png + meta.json）；任一候选不可用时中止。 */
    private void persistStageCandidates(List<ShapeCandidate> candidates) {
        if (candidates == null || candidates.isEmpty()) return;
        try {
            File dir = stageCandidatesCacheDir();
            // The old cache is wiped first, so it never mixes candidates from two runs.
            deleteRecursively(dir);
            if (!dir.exists() && !dir.mkdirs()) return;
            JSONArray meta = new JSONArray();
            for (ShapeCandidate candidate : candidates) {
                // An unusable candidate or a failed PNG write stops here before meta.json is
                // written. Files are named by index, so candidates sharing an index overwrite each
                // other.
                if (candidate == null || candidate.bitmap == null || candidate.bitmap.isRecycled()) {
                    return;
                }
                File png = new File(dir, String.format(Locale.US, "cand_%d.png", candidate.index));
                boolean written;
                try (FileOutputStream stream = new FileOutputStream(png)) {
                    written = candidate.bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
                if (!written) return;
                JSONObject item = new JSONObject();
                item.put("index", candidate.index);
                item.put("style_id", candidate.styleId == null ? "" : candidate.styleId);
                item.put("preview_id", candidate.previewId == null ? "" : candidate.previewId);
                meta.put(item);
            }
            try (FileOutputStream stream = new FileOutputStream(new File(dir, "meta.json"))) {
                stream.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w("CustomPetActivity", "persist stage candidates failed", e);
        }
    }

    private void persistTwoStageGenerationState() {
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit()
                .putString("generation_owner_user_id", UserSessionManager.getInstance().getUserId(this))
                .putString("generation_phase", generationPhase == null ? "input" : generationPhase)
                .putString("shape_preview_id", shapePreviewId == null ? "" : shapePreviewId)
                .putString("shape_preview_file", shapePreviewFile == null ? "" : shapePreviewFile.getAbsolutePath())
                .putString("active_job_id", currentGenerationJobId == null ? "" : currentGenerationJobId)
                .putString("active_attempt_id", currentGenerationAttemptId == null ? "" : currentGenerationAttemptId)
                .apply();
        // The unfinished-task flag is updated alongside the saved phase so the two stay in step.
        CreatePetDotStore.setCreateTaskUnfinished(this, isCreateTaskUnfinishedPhase());
    }

    private List<ShapeCandidate> pollCustomCandidates(String jobId, String userId, long startedAtMs,
            CandidateProgressListener listener) {
        List<ShapeCandidate> candidates = new ArrayList<>();
        HashSet<String> knownCandidates = new HashSet<>();
        try {
            // Polls every 1.5 s until cancellation, a settled pick, a terminal status or 6 minutes
            // (360000 ms). Whatever was collected so far is returned in every case.
            while (!isGenerationCancelled() && !candidatePickSettled) {
                if (System.currentTimeMillis() - startedAtMs > 360000L) {
                    Log.w("CustomPetActivity", "custom candidates poll timeout");
                    return candidates;
                }
                // The ids already collected are sent with each request.
                JSONObject status = postCustomCandidateStatus(userId, new JSONObject()
                        .put("job_id", jobId)
                        .put("user_id", userId)
                        .put("known_candidates", TextUtils.join(",", knownCandidates))
                        .toString());
                // A null status counts as a transient miss. It is retried without ending the poll.
                if (status == null) {
                    Thread.sleep(1500L);
                    continue;
                }
                if (collectCustomCandidates(status.optJSONArray("candidates"), candidates, knownCandidates)
                        && listener != null) {
                    // The listener gets a copy, so later additions do not change a list it may
                    // still hold.
                    listener.onProgress(new ArrayList<>(candidates));
                }
                collectFailedCandidateSlots(status.optJSONArray("failed_candidates"));
                String state = status.optString("status", "running");
                if ("failed".equals(state)) {
                    lastCandidateFailureCode = interpretCandidateFailure(status);
                }
                if ("succeeded".equals(state) || "failed".equals(state) || "cancelled".equals(state)) {
                    return candidates;
                }
                Thread.sleep(1500L);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see the cancellation.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.w("CustomPetActivity", "poll custom candidates failed", e);
        }
        return candidates;
    }

    private void pollEmotionBackgroundUpgrade(File petDir, String jobId, String userId) {
        int failures = 0;
        // Runs until the pet folder is gone or a terminal answer arrives. Every exit except
        // interruption clears the upgrade state.
        while (petDir != null && petDir.exists()) {
            try {
                // The 15 s sleep comes before the first request, so the first check is always
                // delayed.
                Thread.sleep(15000L);
                Request.Builder builder = new Request.Builder()
                        .url("https://api.pet.example/v1/pet/generate/status?job_id=" + jobId)
                        .addHeader("X-AMI-USER-ID", userId);
                AppSessionClient.applyHeader(builder);
                Request request = builder.get().build();
                try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                    String body = response.body() == null ? "" : response.body().string();
                    if (!response.isSuccessful() || body.isEmpty()) {
                        throw new IOException("emotion_upgrade_http_" + response.code());
                    }
                    JSONObject json = new JSONObject(body);
                    if (json.optInt("code", -1) != 200) {
                        clearEmotionUpgradeState();
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) {
                        continue;
                    }
                    String status = data.optString("status", "running");
                    if (!"complete".equals(status) && !"complete_pending_confirmation".equals(status)
                            && !"accepted".equals(status)) {
                        if (!"failed".equals(status) && !"cancelled".equals(status)
                                && !"discarded".equals(status)) {
                            // 仍在生成：重置连续失败计数
                            failures = 0;
                            continue;
                        }
                        trackCustomPetEvent("generation_emotion_optional_omitted",
                                "optional happy action omitted", status, null);
                        clearEmotionUpgradeState();
                        return;
                    }
                    // A partial or still-pending delivery is not applied. Polling continues until
                    // the full result arrives.
                    if (data.optBoolean("partial_delivered", false)
                            || data.optBoolean("emotion_background_pending", false)) {
                        continue;
                    }
                    // A started time of 0 makes durationMs meaningless here, and only the frames
                    // are used. A thrown IOException lands in the retry handler below.
                    CutoutResult result = parseCutoutResultData(data, 0L, new CutoutResult(0));
                    if (result.success) {
                        String folder = firstEmotionActionFolder(result.actionFrames);
                        if (folder != null && overwriteActionFolder(petDir, folder, result.actionFrames)) {
                            registerGeneratedAction(petDir, folder, result.actionFrameDurations);
                            // The UI update goes through mainHandler because this loop blocks its
                            // own thread.
                            mainHandler.post(new CustomPetActivityTask(this, 16));
                            trackCustomPetEvent("generation_emotion_upgraded",
                                    "optional happy action upgraded in background", "success", null);
                        } else {
                            trackCustomPetEvent("generation_emotion_optional_omitted",
                                    "optional happy action omitted", "complete", null);
                        }
                    } else {
                        trackCustomPetEvent("generation_emotion_optional_omitted",
                                "optional happy action omitted", result.failureReason, null);
                    }
                    // The decoded bitmaps are released after the frames have been written to the
                    // pet folder.
                    if (result.bitmap != null && !result.bitmap.isRecycled()) {
                        result.bitmap.recycle();
                    }
                    recycleActionFrames(result);
                    clearEmotionUpgradeState();
                    return;
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                if (!isRetryableGenerationError(e)) {
                    clearEmotionUpgradeState();
                    return;
                }
                // Gives up on the 13th consecutive retryable error, about 3 minutes of sleeps at
                // 15 s each.
                if (++failures > 12) {
                    clearEmotionUpgradeState();
                    return;
                }
            }
        }
        clearEmotionUpgradeState();
    }

    /**
     * Polls the status endpoint until the job reaches a terminal or partial state. Errors that
     * isRetryableGenerationError rejects are rethrown to the caller. Cancellation returns the
     * result with cancelled set rather than throwing.
     */
    private CutoutResult pollFromPreviewGenerationJob(
            String jobId,
            String userId,
            long startedAt,
            CutoutResult cutoutResult) throws Exception {
        String lastStage = "";
        int pollFailures = 0;
        while (true) {
            // Cancellation is checked only here, before the sleep. A cancel that arrives during
            // the sleep is seen only after the next request has finished.
            if (isGenerationCancelled()) {
                cutoutResult.cancelled = true;
                cutoutResult.failureReason = "cancelled";
                return cutoutResult;
            }
            Thread.sleep(4000);
            Request.Builder statusRequestBuilder = new Request.Builder()
                    .url("https://api.service.example/v1/pet/generate/status?job_id=" + jobId)
                    .addHeader("X-AMI-USER-ID", userId);
            AppSessionClient.applyHeader(statusRequestBuilder);
            statusRequestBuilder.header("X-AMI-GENERATION-DELIVERY", "1");
            Request statusRequest = statusRequestBuilder
                    .get()
                    .build();

            // The call is published in both volatile fields so another thread can see the request
            // that is in flight.
            Call call = HTTP_CLIENT.newCall(statusRequest);
            currentGenerationCall = call;
            sharedGenerationCall = call;
            try (Response statusResponse = call.execute()) {
                // The response is checked after it arrives, so a change of account or attempt
                // during the request discards it instead of applying it.
                if (!acceptsGenerationResult(cutoutResult)) {
                    throw new IOException("generation_account_or_attempt_changed");
                }
                String statusText = statusResponse.body() == null
                        ? ""
                        : statusResponse.body().string();
                if (!statusResponse.isSuccessful() || statusText.isEmpty()) {
                    // A 5xx status or an empty body goes to the catch block and may be retried.
                    // Any other non-2xx status, such as 404, ends the poll with "status_http_404".
                    if (statusResponse.code() >= 500 || statusText.isEmpty()) {
                        throw new IOException(
                                "generation_status_http_" + statusResponse.code());
                    }
                    cutoutResult.failureReason = "status_http_" + statusResponse.code();
                    return cutoutResult;
                }
                JSONObject statusJson = new JSONObject(statusText);
                if (statusJson.optInt("code", -1) != 200) {
                    cutoutResult.failureReason = statusJson.optString(
                            "message",
                            "status_failed"
                    );
                    return cutoutResult;
                }
                // The failure count resets only after a body that reports code 200.
                pollFailures = 0;
                JSONObject statusData = statusJson.optJSONObject("data");
                if (statusData == null) {
                    // This continue still runs the finally block and the 4 s sleep before the next
                    // request.
                    continue;
                }
                String status = statusData.optString("status", "running");
                String stage = statusData.optString("stage", "");
                maybeUpdateQuickFrames(statusData);
                // Progress is floored at 55. A missing value or 30 becomes 55, and 80 stays 80.
                int statusProgress = Math.max(55, statusData.optInt("progress", 55));
                // The UI is posted to only when the stage changes, not on every poll.
                if (!stage.equals(lastStage)) {
                    mainHandler.post(new CustomPetTask(this, statusProgress, 3));
                    lastStage = stage;
                }
                // This check runs before the status checks. A partial delivery with action_frames
                // is therefore returned even when status is "failed". A missing
                // emotion_background_pending flag is treated as true.
                if (("partial_ready".equals(stage)
                        || statusData.optBoolean("partial_delivered", false))
                        && statusData.has("action_frames")) {
                    cutoutResult.partialDelivered = true;
                    cutoutResult.emotionBackgroundPending = statusData.optBoolean(
                            "emotion_background_pending",
                            true
                    );
                    return parseCutoutResultData(
                            statusData,
                            startedAt,
                            cutoutResult
                    );
                }
                if ("failed".equals(status)) {
                    cutoutResult.failureReason = statusData.optString(
                            "error_code",
                            statusData.optString("error", "job_failed")
                    );
                    cutoutResult.errorCategory = statusData.optString("error_category", "");
                    cutoutResult.providerError = statusData.optString("provider_error", statusData.optString("error", ""));
                    cutoutResult.retryable = statusData.optBoolean("retryable", false);
                    return cutoutResult;
                }
                if ("cancelled".equals(status) || "discarded".equals(status)) {
                    cutoutResult.failureReason = status;
                    cutoutResult.errorCategory = "terminal_state";
                    cutoutResult.retryable = false;
                    return cutoutResult;
                }
                // Any other status, including "running", falls through and polls again.
                if ("accepted".equals(status)
                        || "complete".equals(status)
                        || "complete_pending_confirmation".equals(status)) {
                    return parseCutoutResultData(
                            statusData,
                            startedAt,
                            cutoutResult
                    );
                }
            } catch (Exception exception) {
                if (!isRetryableGenerationError(exception)) {
                    throw exception;
                }
                // Each retry waits the backoff plus the 4 s pre-poll sleep, so the first retry
                // comes about 9 s after the failure. Capping the shift at 3 keeps the value
                // bounded however many failures occur.
                pollFailures++;
                mainHandler.post(new CustomPetActivityTask(
                        this,
                        17));
                // Backoff of 5 s, 10 s, 20 s, then capped at 30 s.
                Thread.sleep(
                        Math.min(30000L,
                                5000L << Math.min(pollFailures - 1, 3))
                );
            } finally {
                // Identity checks leave a newer call stored by another attempt in place.
                if (currentGenerationCall == call) {
                    currentGenerationCall = null;
                }
                if (sharedGenerationCall == call) {
                    sharedGenerationCall = null;
                }
            }
        }
    }

    /**
     * Never throws. Every outcome is reported through result.failureReason or result.success.
     */
    private PreviewResult pollShapePreviewJob(
            String jobId,
            String userId,
            long startedAt,
            PreviewResult result) {
        int pollFailures = 0;
        Exception failure;
        while (true) {
            try {
                if (isGenerationCancelled()) {
                    result.failureReason = "cancelled";
                    return result;
                }
                Thread.sleep(4000);
                Request.Builder statusRequestBuilder = new Request.Builder()
                        .url("https://api.service.example/v1/pet/generate/status?job_id=" + jobId)
                        .addHeader("X-AMI-USER-ID", userId);
                AppSessionClient.applyHeader(statusRequestBuilder);
                Request statusRequest = statusRequestBuilder
                        .get()
                        .build();
                Call call = HTTP_CLIENT.newCall(statusRequest);
                currentGenerationCall = call;
                try (Response statusResponse = call.execute()) {
                    String statusText = statusResponse.body() == null
                            ? ""
                            : statusResponse.body().string();
                    // Unlike the cutout poll, 4xx responses are also retried here, with no limit
                    // on attempts.
                    if (!statusResponse.isSuccessful() || statusText.isEmpty()) {
                        throw new IOException("preview_status_http_" + statusResponse.code());
                    }
                    JSONObject statusJson = new JSONObject(statusText);
                    if (statusJson.optInt("code", -1) != 200) {
                        result.failureReason = statusJson.optString("message", "preview_status_failed");
                        return result;
                    }
                    pollFailures = 0;
                    JSONObject data = statusJson.optJSONObject("data");
                    if (data == null) {
                        continue;
                    }
                    String status = data.optString("status", "running");
                    if ("failed".equals(status) || "cancelled".equals(status)) {
                        result.failureReason = data.optString("error_code", status);
                        return result;
                    }
                    // Statuses other than complete, failed or cancelled keep polling without any
                    // UI update.
                    if (!"complete".equals(status)) {
                        continue;
                    }
                    result.previewId = data.optString("preview_id", "");
                    String imageJpegBase64 = data.optString("image_base64", "");
                    // An empty string gives an empty array, for which decodeByteArray returns
                    // null. It is then reported as invalid_preview_image.
                    byte[] imageBytes = imageJpegBase64.isEmpty()
                            ? new byte[0]
                            : Base64.decode(imageJpegBase64, Base64.DEFAULT);
                    result.bitmap = BitmapFactory.decodeByteArray(
                            imageBytes,
                            0,
                            imageBytes.length
                    );
                    if (result.bitmap == null) {
                        result.failureReason = "invalid_preview_image";
                        return result;
                    }
                    result.success = true;
                    Gson gson = OperationTracker.GSON;
                    // The server's duration is used when present; otherwise the locally measured
                    // elapsed time is used.
                    result.durationMs = data.optLong(
                            "generation_duration_ms",
                            System.currentTimeMillis() - startedAt
                    );
                    return result;
                } catch (IOException exception) {
                    // Only network errors are retried, with a backoff capped at 30 s.
                    pollFailures++;
                    Thread.sleep(Math.min(30000L,
                            5000L << Math.min(pollFailures - 1, 3)));
                } finally {
                    if (currentGenerationCall == call) {
                        currentGenerationCall = null;
                    }
                }
            } catch (Exception exception) {
                // Errors reach here from outside the IOException retry, such as malformed JSON,
                // invalid Base64 or an interrupted sleep. They end the poll.
                failure = exception;
                break;
            }
        }
        Gson gson = OperationTracker.GSON;
        result.durationMs = System.currentTimeMillis() - startedAt;
        result.failureReason = failure instanceof IOException
                ? "network_error"
                : "preview_status_exception";
        Log.w("CustomPetActivity", "poll pet preview failed. reason=" + result.failureReason, failure);
        return result;
    }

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
        mainHandler.post(() -> applyGenerationProgress(progress, phase, title, message, detail, stepKey, subStage, tip));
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
            File[] files = dir.listFiles(new TypedFileFilter(0));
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
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(), uri),
                        new ImageHeaderListener(size));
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
        GENERATION_EXECUTOR.execute(new CustomPetActionRunnable2(this, trimmed, 5));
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

    private void refreshQuickActiveLabel() {
        if (quickActiveStep <= 0) {
            return;
        }
        TextView label = quickLabelOf(quickActiveStep);
        if (label == null) {
            return;
        }
        StringBuilder builder = new StringBuilder(quickLabelBase(quickActiveStep));
        if (quickActiveStep == 6 && quickActionFrames > 0) {
            builder.append(" · 已生成 ");
            builder.append(quickActionFrames);
            builder.append(" 帧");
        }
        if (quickActiveStep == 6) {
            // When this instance has no sub-stage, the one shared across instances is shown
            // instead.
            String subStage = quickActionSubStage == null ? sharedQuickActionSubStage : quickActionSubStage;
            String stageText = quickActionStageZh(subStage);
            if (!stageText.isEmpty()) {
                builder.append(" · ");
                builder.append(stageText);
            }
        }
        // Whole seconds, rounded down: a start 12.9 s ago shows 12. Before any start time is set,
        // 0 is shown.
        long waitedSeconds = quickStageStartedAtMs > 0L
                ? Math.max(0L, (System.currentTimeMillis() - quickStageStartedAtMs) / 1000L) : 0L;
        builder.append("（已等待 ");
        builder.append(waitedSeconds);
        builder.append(" 秒）");
        if (generationOffline) {
            builder.append(" · 网络已断，等网络恢复");
        }
        label.setText(builder.toString());
    }

    private void refreshSlots() {
        // Loops over the card array but also indexes the bitmap, label, image and remove-button
        // arrays, so all must have the same length.
        for (int i = 0; i < slotCards.length; i++) {
            boolean active = i == activeSlot;
            boolean filled = selectedBitmaps[i] != null;
            slotCards[i].setStrokeColor(Color.parseColor(active ? "#4E7471" : "#DDE1DE"));
            slotCards[i].setStrokeWidth(dp(active ? 2 : 1));
            slotImages[i].setImageBitmap(selectedBitmaps[i]);
            slotLabels[i].setVisibility(filled ? View.GONE : View.VISIBLE);
            slotRemoveButtons[i].setVisibility(filled ? View.VISIBLE : View.GONE);
            slotLabels[i].setText(filled ? "" : IMAGE_SLOT_HINTS[i]);
            // Only the first slot has a camera icon; it hides once that slot holds an image.
            if (i == 0) {
                View cameraIcon = findViewById(R.id.iv_image_slot_1_camera);
                if (cameraIcon != null) {
                    cameraIcon.setVisibility(filled ? View.GONE : View.VISIBLE);
                }
            }
            slotLabels[i].setTextColor(Color.parseColor(active ? "#4E7471" : "#7F8782"));
        }
    }

    /**
     * A null or unrecognised style id leaves every chip unselected.
     */
    private void refreshStyleSelectorUi() {
        applyChipState(btnStyleAuto, "auto".equals(customStyleId));
        applyChipState(btnStyleKeep, "keep".equals(customStyleId));
        applyChipState(btnStylePixel, "pixel".equals(customStyleId));
        applyChipState(btnStyleChibi, "chibi".equals(customStyleId));
        applyChipState(btnStylePicturebook, "picturebook".equals(customStyleId));
    }

    /**
     * Writes pet.json, then the manifest, then the idle metadata, each on its own. If a later
     * write throws, the earlier files stay updated.
     */
    private void registerGeneratedAction(File petDir, String actionId, Map<String, int[]> frameDurations)
            throws Exception {
        File petFile = new File(petDir, "pet.json");
        JSONObject pet = readJsonObject(petFile);
        JSONObject petActions = pet.optJSONObject("actions");
        if (petActions == null) {
            petActions = new JSONObject();
        }
        // Calling again with the same id overwrites this entry and does not add a second one.
        petActions.put(actionId, "actions/" + actionId);
        pet.put("actions", petActions);
        pet.put("updated_at", System.currentTimeMillis());
        writeJsonObject(petFile, pet);

        File manifestFile = new File(petDir, "co_create_manifest.json");
        JSONObject manifest = readJsonObject(manifestFile);
        JSONArray manifestActions = manifest.optJSONArray("actions");
        if (manifestActions == null) {
            manifestActions = new JSONArray();
        }
        // The manifest is an array, so an entry is appended only when no entry has this id yet.
        // This keeps repeated registration from duplicating it.
        boolean alreadyListed = false;
        for (int i = 0; i < manifestActions.length(); i++) {
            JSONObject entry = manifestActions.optJSONObject(i);
            String id = entry != null ? entry.optString("id", "") : "";
            if (actionId.equals(id)) {
                alreadyListed = true;
                break;
            }
        }
        if (!alreadyListed) {
            appendCoCreateAction(manifestActions, actionId, actionId);
        }
        manifest.put("actions", manifestActions);
        manifest.put("updated_at", System.currentTimeMillis());
        writeJsonObject(manifestFile, manifest);

        // 空闲动画元数据只在已存在时更新
        File idleMetadataFile = new File(petDir, "app_idle_metadata.json");
        // A missing idle metadata file is never created here.
        if (idleMetadataFile.isFile()) {
            JSONObject idleMetadata = readJsonObject(idleMetadataFile);
            JSONObject idleActions = idleMetadata.optJSONObject("actions");
            if (idleActions == null) {
                idleActions = new JSONObject();
            }
            JSONObject actionEntry = new JSONObject();
            actionEntry.put("frames_dir", "actions/" + actionId);
            int[] durations = frameDurations == null ? null : frameDurations.get(actionId);
            // Durations are written only when the map has a non-empty array for this action.
            // Otherwise the entry holds only frames_dir.
            if (durations != null && durations.length > 0) {
                JSONArray durationArray = new JSONArray();
                for (int duration : durations) {
                    durationArray.put(duration);
                }
                actionEntry.put("durations_ms", durationArray);
            }
            idleActions.put(actionId, actionEntry);
            idleMetadata.put("actions", idleActions);
            writeJsonObject(idleMetadataFile, idleMetadata);
        }
    }

    /**
     * No-op unless a shared generation is running.
     */
    private void rememberSharedGenerationProgress(int progress, String status) {
        if (!sharedGenerationRunning) {
            return;
        }
        // Clamped to 0..100: 130 is stored as 100 and -5 as 0.
        sharedGenerationProgress = Math.max(0, Math.min(100, progress));
        sharedGenerationStatus = status == null ? "" : status;
        // The start time is set only once per run, so later progress updates do not reset the
        // waiting clock.
        if (sharedGenerationStartedAtMs <= 0L) {
            sharedGenerationStartedAtMs = System.currentTimeMillis();
        }
    }

    private void renderGenerationCard(GenCardState state) {
        renderGenerationCard(state, true);
    }

    /**
     * Blocks the calling thread: the mock path sleeps, and the real path runs a synchronous OkHttp
     * call followed by polling. Every failure returns an empty list rather than throwing, so
     * callers must treat empty as failed.
     */
    private List<ShapeCandidate> requestCustomCandidates(
            Uri imageUri,
            long slotId,
            String styleId,
            int candidateCount,
            String promptTweak,
            boolean allStyles,
            CandidateProgressListener progressListener
    ) {
        List<ShapeCandidate> out = new ArrayList<>();
        // Reset first so the failure code always describes this attempt. It stays empty when an
        // oversized image, a non-200 body code or a missing job id ends the attempt.
        lastCandidateFailureCode = "";
        if (isMockFlowEnabled()) {
            Log.i(TAG_STAGE, "mock flow: skip real candidate request");
            try {
                Thread.sleep(MOCK_CANDIDATE_DELAY_MS);
            } catch (InterruptedException e) {
                // Restore the interrupt flag so the caller can still see the interruption; the
                // placeholder is still built afterwards.
                Thread.currentThread().interrupt();
            }
            Bitmap mockBitmap = null;
            int filledSlot = firstFilledSlot();
            if (filledSlot >= 0 && selectedUris[filledSlot] != null) {
                try {
                    mockBitmap = decodeSampledBitmap(selectedUris[filledSlot], dp(300));
                } catch (Exception ignored) {
                    // 兜底图只是 UI 占位，取不到不影响流程
                }
            }
            if (mockBitmap != null) {
                // The placeholder is tagged with the currently selected style, not the styleId
                // argument, and falls back to "auto" when none is selected.
                String staleStyleId = customStyleId != null ? customStyleId : "auto";
                out.add(new ShapeCandidate(0, staleStyleId, "mock_preview_0", mockBitmap));
            }
            return out;
        }

        try {
            mainHandler.post(candidateFailedSlots::clear);
            AccountResourceOriginals.requireReady(this, UserSessionManager.getInstance().getSessionSnapshot());
            List<UploadImage> uploadImages = new ArrayList<>();
            // Slots are uploaded in slot order, skipping empty ones, so the first filled slot
            // always becomes the "image" field.
            for (int slot = 0; slot < selectedUris.length && uploadImages.size() < IMAGE_SLOT_COUNT; slot++) {
                Uri slotUri = selectedUris[slot];
                if (slotUri == null) {
                    continue;
                }
                UploadImage uploadImage = createUploadImage(slotUri);
                // Any single image over 5 MiB (5,242,880 bytes) aborts the whole request with an
                // empty list and no failure code.
                if (uploadImage.bytes.length > CUSTOM_IMAGE_MAX_BYTES) {
                    return out;
                }
                uploadImages.add(uploadImage);
            }
            // The imageUri argument is used only when no slot holds an image.
            if (uploadImages.isEmpty()) {
                UploadImage uploadImage = createUploadImage(imageUri);
                if (uploadImage.bytes.length > CUSTOM_IMAGE_MAX_BYTES) {
                    return out;
                }
                uploadImages.add(uploadImage);
            }
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            for (int i = 0; i < uploadImages.size(); i++) {
                UploadImage uploadImage = uploadImages.get(i);
                // Field names follow the upload order: "image", then "image_2", "image_3".
                String field = i == 0 ? "image" : "image_" + (i + 1);
                builder.addFormDataPart(field, uploadImage.fileName,
                        RequestBody.create(MediaType.parse(uploadImage.mediaType), uploadImage.bytes));
            }
            String userId = UserSessionManager.getInstance().requireUserId(this);
            builder.addFormDataPart("reference_count", String.valueOf(uploadImages.size()));
            builder.addFormDataPart("user_id", userId);
            builder.addFormDataPart("source", "custom_pet_candidates_" + slotId);
            builder.addFormDataPart("style_id", styleId != null ? styleId : "auto");
            // Unknown or missing body types are sent as "full".
            builder.addFormDataPart("body_type",
                    isKnownBodyType(customBodyType) ? customBodyType : "full");
            builder.addFormDataPart("candidate_count", String.valueOf(candidateCount));
            builder.addFormDataPart("all_styles", allStyles ? "1" : "0");
            if (promptTweak != null && !promptTweak.isEmpty()) {
                builder.addFormDataPart("prompt_tweak", promptTweak);
            }
            builder.addFormDataPart("generation_attempt_id", currentGenerationAttemptId == null ? "" : currentGenerationAttemptId);
            Request request = new Request.Builder()
                    .url("https://api.companion-app.example/v1/pet/custom/preview/start")
                    .addHeader("X-AMI-USER-ID", userId)
                    .post(builder.build())
                    .build();
            Call call = HTTP_CLIENT.newCall(request);
            // Held only while the start request is in flight. The finally block clears it only if
            // it still refers to this call, so a call stored meanwhile is not wiped.
            currentGenerationCall = call;
            String jobId = "";
            try (Response response = call.execute()) {
                String body = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    lastCandidateFailureCode = "http_" + response.code();
                    return out;
                }
                if (body.isEmpty()) {
                    lastCandidateFailureCode = "network_error";
                    return out;
                }
                JSONObject root = new JSONObject(body);
                // The HTTP status can be 2xx while the JSON body still rejects the request; only a
                // body code of 200 counts as accepted.
                if (root.optInt("code", -1) != 200) {
                    Log.w(TAG, "custom candidates start rejected: " + root.optString("message", ""));
                    return out;
                }
                JSONObject data = root.optJSONObject("data");
                if (data != null) {
                    jobId = data.optString("job_id", "");
                }
            } finally {
                if (currentGenerationCall == call) {
                    currentGenerationCall = null;
                }
            }
            // A missing data object or job_id ends the attempt here without polling.
            if (jobId.isEmpty()) {
                return out;
            }
            // The job id is stored and persisted before polling begins.
            currentGenerationJobId = jobId;
            persistTwoStageGenerationState();
            Log.i(TAG, "custom candidates job started. jobId=" + jobId + " style=" + styleId + " want=" + candidateCount);
            return pollCustomCandidates(jobId, userId, slotId, progressListener);
        } catch (IOException e) {
            Log.w(TAG, "request custom candidates network failed", e);
            lastCandidateFailureCode = "network_error";
        } catch (Exception e) {
            Log.w(TAG, "request custom candidates failed", e);
        }
        return out;
    }

    /**
     * Blocking network call that never throws. Every outcome comes back in the result. A
     * cancellation returns without a failed event, while the other failures track
     * EVENT_CUTOUT_FAILED first.
     */
    private CutoutResult requestCutout(Uri imageUri, long startMs) {

        CutoutResult result = new CutoutResult();

        result.requested = true;

        result.provider = "server_proxy";

        result.generationAttemptId = activeGenerationAttemptId();

        trackCustomPetEvent(

                EVENT_CUTOUT_REQUESTED,

                SOURCE_OPERATION,

                "requested",

                null

        );

        try {

            // Anything this throws lands in the catch below and is reported as network_error or
            // cutout_exception.
            AccountResourceOriginals.requireReady(this, result.account);

            Log.i("CustomPetActivity", "pet generation prepare upload. uri=" + imageUri);

            postGenerationProgress(28, "正在准备上传图片", "正在压缩图片", "loading", "", "pending", "", "pending");

            List<UploadImage> uploadImages = new ArrayList<>();

            //上传图片列表

            for (int index = 0; index < selectedUris.length && uploadImages.size() < 3; index++) {

                Uri selectedUri = selectedUris[index];

                if (selectedUri == null) {

                    continue;

                }

                UploadImage uploadImage = createUploadImage(selectedUri);

                uploadImages.add(uploadImage);

                // 用户在压缩期间点了取消：别继续发请求、别继续评估
                if (isGenerationCancelled()) {
                    // Checked before the size limit, so a cancel during compression reports
                    // "cancelled" and tracks no failure event.
                    result.cancelled = true;
                    result.failureReason = "cancelled";
                    return result;
                }

                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes. One oversized image fails the
                // whole request, and no network call is made.
                if (uploadImage.bytes.length > 5 * 1024 * 1024) {

                    result.failureReason = "upload_too_large";

                    result.durationMs = System.currentTimeMillis() - startMs;

                    trackCustomPetEvent(

                            EVENT_CUTOUT_FAILED,

                            FAILED_OPERATION,

                            result.failureReason,

                            result.toEventParams()

                    );

                    return result;

                }

            }

            // Every slot was null. The request fails here without a network call.
            if (uploadImages.isEmpty()) {

                result.failureReason = "missing_upload_image";

                result.durationMs = System.currentTimeMillis() - startMs;

                trackCustomPetEvent(

                        EVENT_CUTOUT_FAILED,

                        FAILED_OPERATION,

                        result.failureReason,

                        result.toEventParams()

                );

                return result;

            }

            // The first non-null slot is the primary image. Only its size, type and name are
            // recorded in the result.
            UploadImage uploadImage = uploadImages.get(0);

            result.uploadSizeBytes = uploadImage.bytes.length;

            result.uploadMediaType = uploadImage.mediaType;

            result.uploadFileName = uploadImage.fileName;

            Log.i(

                    "CustomPetActivity",

                    "pet generation upload images ready. count=" + uploadImages.size()

                            + ", primaryBytes=" + uploadImage.bytes.length

                            + ", mediaType=" + uploadImage.mediaType

                            + ", maxEdge=" + uploadImage.maxEdge

                            + ", quality=" + uploadImage.quality

            );

            postGenerationProgress(35, "图片已上传，AI 生成中", "图片已准备", "done", "AI 生成中", "loading", "", "pending");

            // startMs makes the source distinct per attempt, for example
            // "custom_pet_page_1700000000000".
            String source = "custom_pet_page_" + startMs;

            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()

                    .setType(MultipartBody.FORM);

            for (int index = 0; index < uploadImages.size(); index++) {

                UploadImage image = uploadImages.get(index);

                RequestBody fileBody = RequestBody.create(

                        MediaType.parse(image.mediaType),

                        image.bytes

                );

                // Part names by position: index 0 is "image", index 1 is "image_2", index 2 is
                // "image_3".
                String fieldName = index == 0 ? "image" : "image_" + (index + 1);

                bodyBuilder.addFormDataPart(fieldName, image.fileName, fileBody);

            }

            // reference_count must equal the number of image parts added above.
            MultipartBody requestBody = bodyBuilder
                    .addFormDataPart("reference_count", String.valueOf(uploadImages.size()))
                    .addFormDataPart("user_id", UserSessionManager.getInstance().getUserId(this))
                    .addFormDataPart("source", source)
                    .build();

            // The header and the user_id form field carry the same id.
            String safeUserId =UserSessionManager.getInstance().getUserId(this);

            Request cutoutRequest = new Request.Builder()

                    .url(CUTOUT_URL)

                    .addHeader("X-AMI-USER-ID", safeUserId)

                    .post(requestBody)

                    .build();

            Call cutoutCall = HTTP_CLIENT.newCall(cutoutRequest);

            // Both fields are set before the blocking execute, so the in-flight call stays
            // reachable for its whole duration.
            currentGenerationCall = cutoutCall;

            sharedGenerationCall = cutoutCall;

            Log.i("CustomPetActivity", "pet generation request start. url=" + CUTOUT_URL + ", source=" + source);

            String responseText;

            // execute() blocks the calling thread, so this method must run off the main thread.
            // The Response is closed at the end of this block, so the body must be read inside it.
            try (Response response = cutoutCall.execute()) {

                long contentLength = response.body() == null ? -1L : response.body().contentLength();

                Log.i("CustomPetActivity", "pet generation response headers received. code=" + response.code()

                        + ", contentLength=" + contentLength);

                // Checked after the headers arrive and before the body is downloaded, so a
                // cancelled request skips reading the body.
                if (isGenerationCancelled()) {
                    result.cancelled = true;
                    result.failureReason = "cancelled";
                    return result;
                }

                postGenerationProgress(50, "AI 已完成，正在下载动作", "上传成功", "done", "图片处理完成", "done", "动作下载中", "loading");

                responseText = response.body() == null ? "" : response.body().string();

                result.durationMs = System.currentTimeMillis() - startMs;

                Log.i("CustomPetActivity", "pet generation response received. code=" + response.code()

                        + ", bodyBytes=" + responseText.length()

                        + ", durationMs=" + result.durationMs);

                if (responseText.length() <= 512) {

                    Log.i("CustomPetActivity", "pet generation response body=" + responseText);

                }

                // A 2xx with an empty body is also a failure, reported as "http_200" and so on.
                if (!response.isSuccessful() || responseText.isEmpty()) {

                    result.failureReason = "http_" + response.code();

                    trackCustomPetEvent(

                            EVENT_CUTOUT_FAILED,

                            FAILED_OPERATION,

                            result.failureReason,

                            result.toEventParams()

                    );

                    return result;

                }

            } finally {

                // Clear the fields only if they still hold this call, so a newer request's call is
                // not dropped.
                if (currentGenerationCall == cutoutCall) {

                    currentGenerationCall = null;

                }

                if (sharedGenerationCall == cutoutCall) {

                    sharedGenerationCall = null;

                }

            }

            // Cancellation is checked again after the call, before any parsing.
            if (isGenerationCancelled()) {

                result.cancelled = true;

                result.failureReason = "cancelled";

                return result;

            }

            postGenerationProgress(55, "服务器已返回结果，正在解析动作帧", "上传成功", "done", "图片处理完成", "done", "正在解析动作", "loading");

            // A malformed body throws JSONException, which the catch reports as cutout_exception.
            JSONObject payload = new JSONObject(responseText);

            // The payload's own code is separate from the HTTP status. A missing code reads as -1
            // and fails, with "cutout_failed" as the default reason.
            if (payload.optInt("code", -1) != 200) {

                result.failureReason = payload.optString("message", "cutout_failed");

                Log.w("CustomPetActivity", "pet generation failed. reason=" + result.failureReason);

                trackCustomPetEvent(

                        EVENT_CUTOUT_FAILED,

                        FAILED_OPERATION,

                        result.failureReason,

                        result.toEventParams()

                );

                return result;

            }

            JSONObject data = payload.optJSONObject("data");

            result.entityIds = data == null ? null : data.optJSONObject("entity_ids");

            result.serverDeliveryData = data;

            // A missing or empty image_base64 becomes zero bytes. decodeByteArray then returns
            // null and the result is invalid_cutout_image. Malformed base64 makes Base64.decode
            // throw, which ends in cutout_exception.
            String imageBase64 = data == null ? "" : data.optString("image_base64", "");

            byte[] imageBytes = imageBase64.isEmpty()

                    ? new byte[0]

                    : Base64.decode(imageBase64, Base64.DEFAULT);

            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            if (bitmap == null) {

                result.failureReason = "invalid_cutout_image";

                trackCustomPetEvent(

                        EVENT_CUTOUT_FAILED,

                        FAILED_OPERATION,

                        "invalid_cutout_image",

                        result.toEventParams()

                );

                return result;

            }

            // With no data object, each field keeps its default: provider "server_proxy",
            // generationProvider equal to provider, and empty strings or zeros.
            result.fallbackUsed = data != null && data.optBoolean("fallback_used", false);

            result.provider = data == null ? "server_proxy" : data.optString("provider", "server_proxy");

            result.generationProvider = data == null ? result.provider : data.optString("generation_provider", result.provider);

            result.pipelineId = data == null ? "" : data.optString("pipeline_id", "");

            result.qwenModel = data == null ? "" : data.optString("qwen_model", "");

            result.qwenRequestId = data == null ? "" : data.optString("qwen_request_id", "");

            result.fallbackReason = data == null ? "" : data.optString("fallback_reason", "");

            result.actionFrameCount = data == null ? 0 : data.optInt("action_frame_count", 0);

            result.generationDurationMs = data == null ? 0L : data.optLong("generation_duration_ms", 0L);

            result.width = bitmap.getWidth();

            result.height = bitmap.getHeight();

            result.bitmap = bitmap;

            result.baseRawGreenBitmap = decodeBase64Bitmap(data == null ? "" : data.optString("base_raw_green_base64", ""));

            result.actionFrames = parseActionFrames(data);

            result.actionFrameDurations = parseActionFrameDurations(data, result.actionFrames);

            // The frames are parsed before this check, so a rejected result must release the
            // bitmaps it already holds.
            List<String> missingActionStates = missingRequiredActionFrames(result.actionFrames);

            if (!missingActionStates.isEmpty()) {

                result.failureReason = "missing_verified_action_frames:" + joinStrings(missingActionStates);

                trackCustomPetEvent(

                        EVENT_CUTOUT_FAILED,

                        FAILED_OPERATION,

                        result.failureReason,

                        result.toEventParams()

                );

                // Recycled because a failed result is not used for display. The result fields
                // still reference these bitmaps, so they must not be drawn.
                bitmap.recycle();

                recycleActionFrames(result);

                return result;

            }

            // Set only after the HTTP, payload, image and action-frame checks have all passed.
            result.success = true;

            Log.i("CustomPetActivity", "pet generation success. frames=" + result.actionFrameCount

                    + ", provider=" + result.generationProvider

                    + ", durationMs=" + result.generationDurationMs);

            trackCustomPetEvent(

                    EVENT_CUTOUT_SUCCESS,

                    SUCCESS_OPERATION,

                    "success",

                    result.toEventParams()

            );

            return result;

        } catch (Exception exception) {

            result.durationMs = System.currentTimeMillis() - startMs;

            // Cancelling the call usually surfaces as an exception. Checking here first keeps it
            // from being reported as network_error.
            if (isGenerationCancelled()) {

                result.cancelled = true;

                result.failureReason = "cancelled";

                return result;

            }

            result.failureReason = exception instanceof IOException ? "network_error" : "cutout_exception";

            Log.w("CustomPetActivity", "pet generation request failed. reason=" + result.failureReason

                    + ", durationMs=" + result.durationMs, exception);

            trackCustomPetEvent(

                    EVENT_CUTOUT_FAILED,

                    FAILED_OPERATION,

                    result.failureReason,

                    result.toEventParams()

            );

            return result;

        }

    }

    /**
     * Lighter variant of requestCutout. It tracks no events, posts no progress, never throws, and
     * uses only currentGenerationCall.
     */
    private PreviewResult requestFastPreview(Uri imageUri, long startMs) {

        PreviewResult result = new PreviewResult();

        try {

            AccountResourceOriginals.requireReady(this,  UserSessionManager.getInstance().getSessionSnapshot());

            List<UploadImage> uploadImages = new ArrayList<>();

            for (int index = 0; index < selectedUris.length && uploadImages.size() < 3; index++) {

                Uri selectedUri = selectedUris[index];

                if (selectedUri == null) {

                    continue;

                }

                UploadImage uploadImage = createUploadImage(selectedUri);

                // Unlike requestCutout, the size is checked before the image is added, and there
                // is no cancellation check between images.
                if (uploadImage.bytes.length > 5 * 1024 * 1024) {

                    result.failureReason = "upload_too_large";

                    return result;

                }

                uploadImages.add(uploadImage);

            }

            // With every slot empty, imageUri is uploaded as the single reference instead of
            // failing.
            if (uploadImages.isEmpty()) {

                UploadImage uploadImage = createUploadImage(imageUri);

                if (uploadImage.bytes.length > 5 * 1024 * 1024) {

                    result.failureReason = "upload_too_large";

                    return result;

                }

                uploadImages.add(uploadImage);

            }

            String source = "custom_pet_preview_" + startMs;

            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()

                    .setType(MultipartBody.FORM);

            for (int index = 0; index < uploadImages.size(); index++) {

                UploadImage image = uploadImages.get(index);

                RequestBody fileBody = RequestBody.create(

                        MediaType.parse(image.mediaType),

                        image.bytes

                );

                String fieldName = index == 0 ? "image" : "image_" + (index + 1);

                bodyBuilder.addFormDataPart(fieldName, image.fileName, fileBody);

            }

            MultipartBody requestBody = bodyBuilder

                    .addFormDataPart("reference_count", String.valueOf(uploadImages.size()))
                    .addFormDataPart("user_id", UserSessionManager.getInstance().getUserId(this))
                    .addFormDataPart("source", source)

                    .build();
            String safeUserId =UserSessionManager.getInstance().getUserId(this);

            Request previewRequest = new Request.Builder()

                    .url(FAST_PREVIEW_URL)

                    .addHeader("X-AMI-USER-ID", safeUserId)

                    .post(requestBody)

                    .build();

            // Timed from just before the call, so compression time is excluded. A thrown exception
            // reports time since startMs instead.
            long previewStartMs = System.currentTimeMillis();

            Call previewCall = HTTP_CLIENT.newCall(previewRequest);

            currentGenerationCall = previewCall;

            try (Response response = previewCall.execute()) {

                result.durationMs = System.currentTimeMillis() - previewStartMs;

                // A null body is treated as an HTTP failure, keeping the string() call below from
                // hitting null.
                if (!response.isSuccessful() || response.body() == null) {

                    result.failureReason = "http_" + response.code();

                    return result;

                }

                String responseText = response.body().string();

                JSONObject payload = new JSONObject(responseText);

                if (payload.optInt("code", -1) != 200) {

                    result.failureReason = payload.optString("message", "preview_failed");

                    return result;

                }

                JSONObject data = payload.optJSONObject("data");

                result.previewId = data == null ? "" : data.optString("preview_id", "");

                String imageBase64 = data == null ? "" : data.optString("image_base64", "");

                byte[] imageBytes = imageBase64.isEmpty()

                        ? new byte[0]

                        : Base64.decode(imageBase64, Base64.DEFAULT);

                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                if (bitmap == null) {

                    result.failureReason = "invalid_preview_image";

                    return result;

                }

                result.bitmap = bitmap;

                result.success = true;

                // The server's generation_duration_ms replaces the measured round trip when
                // present.
                result.durationMs = data == null ? result.durationMs

                        : data.optLong("generation_duration_ms", result.durationMs);

                Log.i("CustomPetActivity", "pet fast preview success. durationMs=" + result.durationMs);

            } finally {

                // Cleared only if no newer call has replaced it.
                if (currentGenerationCall == previewCall) {

                    currentGenerationCall = null;

                }

            }

        } catch (Exception exception) {

            result.durationMs = System.currentTimeMillis() - startMs;

            result.failureReason = exception instanceof IOException ? "network_error" : "preview_exception";

            Log.w("CustomPetActivity", "pet fast preview failed. reason=" + result.failureReason, exception);

        }

        return result;

    }

    /**
     * The instance job id wins over the static shared one. With neither set, onSuccess runs at
     * once on the calling thread and the buttons are left untouched.
     */
    private void requestGenerationConfirmation(String reason, Runnable onSuccess) {

        String jobId = currentGenerationJobId == null || currentGenerationJobId.trim().isEmpty()

                ? sharedGenerationJobId

                : currentGenerationJobId;

        if (jobId == null || jobId.trim().isEmpty()) {

            onSuccess.run();

            return;

        }

        // The buttons are disabled before the task is queued. This method does not enable them
        // again.
        if (btnAddToConsole != null) {

            btnAddToConsole.setEnabled(false);

        }

        if (btnShareGeneratedPet != null) {

            btnShareGeneratedPet.setEnabled(false);

        }

        // Queued on the shared single-thread executor, so it waits behind any earlier confirmation
        // task.
        GENERATION_EXECUTOR.execute(new DeferredActionRunnable(this, jobId, reason, onSuccess));

    }

    /**
     * Starts a staged server job from up to 3 reference images, or resumes polling an existing
     * job. It polls until a partial delivery, completion, failure or cancellation. Exceptions are
     * not thrown to the caller: they are turned into failureReason on the returned result.
     */
    private CutoutResult requestStagedGeneration(Uri imageUri, long generationStartedAt) {
        CutoutResult result = new CutoutResult(0);
        result.requested = true;
        result.provider = "server_staged_job";
        result.generationAttemptId = activeGenerationAttemptId();
        Call call = null;
        Exception lastError = null;
        try {
            // A non-empty job id from an earlier run skips the upload and the start request
            // entirely and resumes polling that job.
            String jobId = currentGenerationJobId == null ? "" : currentGenerationJobId.trim();
            boolean polling = !jobId.isEmpty();
            String userId = UserSessionManager.getInstance().requireUserId(this);
            Request request = null;
            if (!polling) {
                requireGenerationDeliveryReady(result.account);
                List<UploadImage> uploadImages = new ArrayList<>();
                // At most 3 images are sent, in slot order. Empty slots are skipped.
                for (int i = 0; i < selectedUris.length && uploadImages.size() < 3; i++) {
                    if (selectedUris[i] == null) continue;
                    UploadImage img = createUploadImage(selectedUris[i]);
                    uploadImages.add(img);
                    // The oversized image is added to the list before this check, but the method
                    // returns without using it. The limit is 5 * 1024 * 1024 = 5,242,880 bytes.
                    if (img.bytes.length > 5 * 1024 * 1024) {
                        result.failureReason = "upload_too_large";
                        return result;
                    }
                }
                // fall back to the given URI when no image is selected
                if (uploadImages.isEmpty()) {
                    UploadImage img = createUploadImage(imageUri);
                    if (img.bytes.length > 5 * 1024 * 1024) {
                        result.failureReason = "upload_too_large";
                        return result;
                    }
                    uploadImages.add(img);
                }
                UploadImage first = uploadImages.get(0);
                // Only the first image's size, type and name are recorded in the result.
                result.uploadSizeBytes = first.bytes.length;
                result.uploadMediaType = first.mediaType;
                result.uploadFileName = first.fileName;
                // The start time makes the source value distinct for each generation run.
                String source = "custom_pet_staged_" + generationStartedAt;
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (int i = 0; i < uploadImages.size(); i++) {
                    UploadImage ui = uploadImages.get(i);
                    // Parts are named image, image_2 and image_3, with the suffix taken from list
                    // position, not slot index.
                    builder.addFormDataPart(i == 0 ? "image" : "image_" + (i + 1), ui.fileName,
                            RequestBody.create(MediaType.parse(ui.mediaType), ui.bytes));
                }
                String styleId = customStyleId != null ? customStyleId : "auto";
                String promptTweak = etCustomPetPrompt == null ? "" :
                        etCustomPetPrompt.getText().toString().trim();
                String storedToken = UserSessionManager.getInstance().getStoredToken();
                boolean hasTweak = storedToken != null
                        && !storedToken.trim().isEmpty();
                // include_cover is 1 only when makeCover is set and a non-blank stored token
                // exists.
                boolean extraContent = makeCover && hasTweak;
                int candidates = 4;
                MultipartBody body = builder
                        .addFormDataPart("reference_count", String.valueOf(uploadImages.size()))
                        .addFormDataPart("include_cover", extraContent ? "1" : "0")
                        .addFormDataPart("user_id", UserSessionManager.getInstance().requireUserId(this))
                        .addFormDataPart("source", source)
                        .addFormDataPart("generation_attempt_id", result.generationAttemptId)
                        .addFormDataPart("style_id", styleId)
                        .addFormDataPart("candidate_count", String.valueOf(candidates))
                        .addFormDataPart("prompt_tweak", promptTweak)
                        .addFormDataPart("action_duration_seconds", String.valueOf(actionDurationSeconds))
                        .addFormDataPart("expressions", expressionIdsForRequest())
                        .build();
                Request.Builder reqBuilder = new Request.Builder()
                        .url("https://api.service.example/v1/pet/generate/start")
                        .addHeader("X-AMI-USER-ID", userId)
                        .post(body);
                com.example.jishu_yanzheng.data.AppSessionClient.applyHeader(reqBuilder);
                reqBuilder.header("X-AMI-GENERATION-DELIVERY", "1");
                request = reqBuilder.build();
            }
            result.jobId = jobId;
            // Start requests are tried at most 3 times, but once polling is true the attempt bound
            // no longer applies. Polling ends only by a return or an exception out of the inner
            // loop.
            for (int attempt = 1; polling || attempt <= 3; attempt++) {
                try {
                    if (!polling) {
                        call = HTTP_CLIENT.newCall(request);
                        currentGenerationCall = call;
                        sharedGenerationCall = call;
                        try (Response resp = call.execute()) {
                            if (!acceptsGenerationResult(result)) {
                                throw new IOException("generation_account_or_attempt_changed");
                            }
                            String respBody = resp.body() == null
                                    ? "" : resp.body().string();
                            if (resp.isSuccessful() && !respBody.isEmpty()) {
                                JSONObject json = new JSONObject(respBody);
                                if (json.optInt("code", -1) != 200) {
                                    result.failureReason = json.optString("message", "start_failed");
                                    return result;
                                }
                                JSONObject data = json.optJSONObject("data");
                                String jid = data == null ? "" : data.optString("job_id", "");
                                if (jid.isEmpty()) {
                                    result.failureReason = "missing_job_id";
                                    return result;
                                }
                                // The job id is stored in the instance and static fields before
                                // polling. A later call that sees it skips the upload and polls
                                // this job instead.
                                currentGenerationJobId = jid;
                                sharedGenerationJobId = jid;
                                jobId = jid;
                                result.jobId = jid;
                                persistSingleStageGenerationState();
                                Log.i("CustomPetActivity",
                                        "staged generation job started. jobId=" + jid);
                                GenerationDeliveryStore.forget(this,
                                        deliveryKey(jid));
                                // Falling through to the polling code in this same iteration.
                                // Without it the loop would send the start request again and
                                // create a second job.
                                polling = true;
                                // jump to polling within this same try block
                            } else if (resp.code() >= 500 || respBody.isEmpty()) {
                                throw new IOException("generation_start_http_" + resp.code());
                            } else {
                                result.failureReason = "http_" + resp.code();
                                return result;
                            }
                        } finally {
                            // Clears the field only if it still holds this call, so a newer call
                            // stored by another run is left in place.
                            if (currentGenerationCall == call)
                                currentGenerationCall = null;
                            if (sharedGenerationCall == call)
                                sharedGenerationCall = null;
                        }
                    }
                    int failCount = 0;
                    long offlineStartedAt = 0L;
                    boolean usedTopdownFallback = false;
                    String lastStageSeen = "";
                    // When skipStage is true, the status request sends stage_image=0. It turns
                    // true once a front image decodes, or after 3 failed decodes, so later polls
                    // stop asking for it.
                    boolean skipStage = stageShapeImageAvailable();
                    boolean quickStagePosted = false;
                    int frontRetryCount = 0;
                    long statusPollIntervalMs = 4000;
                    while (true) {
                        if (isGenerationCancelled()) {
                            result.cancelled = true;
                            result.failureReason = "cancelled";
                            return result;
                        }
                        // The delay comes before every request, including the first. So the first
                        // status check is at least 4 s after the start, and cancellation is seen
                        // only between polls.
                        Thread.sleep(statusPollIntervalMs);
                        Request.Builder sb = new Request.Builder()
                                .url("https://api.service.example/v1/pet/generate/status"
                                        + "?job_id=" + jobId
                                        + "&stage_image=" + (skipStage ? "0" : "1"))
                                .addHeader("X-AMI-USER-ID", userId);
                        com.example.jishu_yanzheng.data.AppSessionClient.applyHeader(sb);
                        sb.header("X-AMI-GENERATION-DELIVERY", "1");
                        call = HTTP_CLIENT.newCall(sb.get().build());
                        currentGenerationCall = call;
                        sharedGenerationCall = call;
                        try {
                            try (Response sr = call.execute()) {
                                if (!acceptsGenerationResult(result)) {
                                    throw new IOException("generation_account_or_attempt_changed");
                                }
                                String sb2 = sr.body() == null
                                        ? "" : sr.body().string();
                                if (sr.isSuccessful() && !sb2.isEmpty()) {
                                    JSONObject sj = new JSONObject(sb2);
                                    if (sj.optInt("code", -1) != 200) {
                                        result.failureReason = sj.optString("message", "status_failed");
                                        return result;
                                    }
                                    // Counters are reset only for a parsed reply whose code is
                                    // 200. Other replies return or throw before reaching this
                                    // line.
                                    offlineStartedAt = 0L;
                                    failCount = 0;
                                    mainHandler.post(new CustomPetActivityTask(this, 4));
                                    JSONObject sd = sj.optJSONObject("data");
                                    if (sd != null) {
                                        String sst = sd.optString("status", "running");
                                        String stage = sd.optString("stage", "");
                                        maybeUpdateQuickFrames(sd);
                                        int progress = sd.optInt("progress", 35);
                                        if (!skipStage) {
                                            String frontB64 = sd.optString(
                                                    "front_image_base64",
                                                    sd.optString("image_base64", ""));
                                            if (frontB64 != null && !frontB64.trim().isEmpty()) {
                                                Bitmap bm = decodeBase64Bitmap(frontB64);
                                                long dur = sd.optLong(
                                                        "front_generation_duration_ms", 0);
                                                mainHandler.post(new PreviewTaskRunnable(this, bm, dur, progress, 0));
                                                // a front image that fails to decode is asked for again, at most 3 times
                                                if (bm == null
                                                        && ++frontRetryCount >= 3) {
                                                    Log.w("CustomPetActivity",
                                                            "front image decode failed "
                                                            + frontRetryCount
                                                            + " times, give up asking");
                                                    skipStage = true;
                                                } else if (bm != null) {
                                                    skipStage = true;
                                                }
                                            }
                                        }
                                        if (!usedTopdownFallback) {
                                            String tdB64 = sd.optString(
                                                    "topdown_image_base64", "");
                                            if (tdB64 != null && !tdB64.trim().isEmpty()) {
                                                Bitmap bm = decodeBase64Bitmap(tdB64);
                                                long dur = sd.optLong(
                                                        "topdown_generation_duration_ms", 0);
                                                mainHandler.post(new PreviewTaskRunnable(this, bm, dur, progress, 1));
                                                // The top-down preview is posted at most once,
                                                // whether or not its bitmap decoded.
                                                usedTopdownFallback = true;
                                            }
                                        }
                                        // Stage handling runs only when the stage changes. An
                                        // empty stage never replaces lastStageSeen, so a stage
                                        // that comes back after an empty one is not handled twice.
                                        if (!stage.equals(lastStageSeen)) {
                                            if (!quickStagePosted && (quickOneTapFlow || quickInlineMode)
                                                    && "front_done".equals(stage)) {
                                                // At most one quick-flow stage notice is posted per
                                                // job, for whichever qualifying stage arrives first.
                                                quickStagePosted = true;
                                                mainHandler.post(new CustomPetActionRunnable2(this, stage, 4));
                                            } else if (!quickStagePosted && (quickOneTapFlow || quickInlineMode)
                                                    && ("idle_generating".equals(stage)
                                                    || "idle_done".equals(stage)
                                                    || "emotion_generating".equals(stage)
                                                    || "actions_ready".equals(stage))) {
                                                quickStagePosted = true;
                                                mainHandler.post(new CustomPetActionRunnable2(this, stage, 4));
                                            }
                                            if ("idle_done".equals(stage)) {
                                                mainHandler.post(new CustomPetTask(this, progress, 0));
                                            } else if ("green_generating".equals(stage)
                                                    && isStaticMode()) {
                                                mainHandler.post(new CustomPetTask(this, progress, 1));
                                            } else if ("cutout".equals(stage)
                                                    && isStaticMode()) {
                                                mainHandler.post(new CustomPetTask(this, progress, 2));
                                            }
                                            if (!stage.isEmpty()) {
                                                lastStageSeen = stage;
                                            }
                                        }
                                        // A partial delivery counts only when action frames are
                                        // present. It is checked before the job status, so it wins
                                        // over a failed or complete status in the same reply.
                                        if (("partial_ready".equals(stage)
                                                || sd.optBoolean("partial_delivered", false))
                                                && sd.has("action_frames")) {
                                            result.partialDelivered = true;
                                            // Defaults to true when the server leaves the flag
                                            // out.
                                            result.emotionBackgroundPending = sd.optBoolean(
                                                    "emotion_background_pending", true);
                                            return parseCutoutResultData(sd,
                                                    generationStartedAt, result);
                                        }
                                        if ("failed".equals(sst)) {
                                            result.failureReason = sd.optString("error_code",
                                                    sd.optString("error", "job_failed"));
                                            result.errorCategory = sd.optString("error_category", "");
                                            result.providerError = sd.optString("provider_error",
                                                    sd.optString("error", ""));
                                            result.retryable = sd.optBoolean("retryable", false);
                                            return result;
                                        }
                                        // Any of these three statuses ends polling with a full
                                        // parse. Other statuses keep polling.
                                        if ("complete".equals(sst)
                                                || "complete_pending_confirmation".equals(sst)
                                                || "accepted".equals(sst)) {
                                            return parseCutoutResultData(sd,
                                                    generationStartedAt, result);
                                        }
                                    }
                                } else {
                                    // 5xx replies and empty bodies are thrown to the retry handler
                                    // below. Other error codes end the job.
                                    if (sr.code() >= 500 || sb2.isEmpty()) {
                                        throw new IOException("generation_status_http_" + sr.code());
                                    }
                                    result.failureReason = "status_http_" + sr.code();
                                    return result;
                                }
                            } finally {
                                if (currentGenerationCall == call)
                                    currentGenerationCall = null;
                                if (sharedGenerationCall == call)
                                    sharedGenerationCall = null;
                            }
                        } catch (Exception pollErr) {
                            if (!isRetryableGenerationError(pollErr)) {
                                throw pollErr;
                            }
                            failCount++;
                            if (offlineStartedAt == 0L) {
                                offlineStartedAt = System.currentTimeMillis();
                            }
                            long offlineElapsed = System.currentTimeMillis()
                                    - offlineStartedAt;
                            Log.w("CustomPetActivity",
                                    "staged generation status poll retry after network error."
                                            + " count=" + failCount
                                            + " offlineMs=" + offlineElapsed, pollErr);
                            boolean longOffline = offlineElapsed >= 12_000L;
                            mainHandler.post(new CustomPetActionRunnable3(this, longOffline, longOffline ? "网络已断，连上后会自动继续" : "网络波动，正在继续等待生成", 1));
                            // back off by the number of failures before this one, capped at 30 s
                            Thread.sleep(Math.min(30_000L,
                                    5_000L * (1L << Math.min(failCount - 1, 3))));
                        }
                    }
                } catch (Exception e) {
                    // Only start errors are retried here, and only on attempts 1 and 2. Any error
                    // that escapes polling, even a retryable one, goes straight to the outer
                    // handler, because the inner loop has already absorbed the retryable ones.
                    if (polling || attempt >= 3 || !isRetryableGenerationError(e)) {
                        throw e;
                    }
                    Log.w("CustomPetActivity",
                            "retry staged generation start after network error. attempt="
                                    + attempt, e);
                    mainHandler.post(new CustomPetActivityTask(this, 1));
                    sleepBeforeGenerationRetry(attempt);
                }
            }
        } catch (Exception e) {
            lastError = e;
            // The duration is set only on this exception path. Other returns leave it to
            // parseCutoutResultData or unset.
            result.durationMs = System.currentTimeMillis() - generationStartedAt;
            // Cancellation takes priority, so an error caused by a cancelled call is reported as
            // cancelled, not as a failure.
            if (isGenerationCancelled()) {
                result.cancelled = true;
                result.failureReason = "cancelled";
            } else {
                result.failureException = lastError;
                // Retryable errors are reported as network_error. Everything else is reported as
                // generation_delivery_failed.
                result.failureReason = GenerationFailurePolicy.isRetryable(lastError) ? "network_error"
                        : "generation_delivery_failed";
                Log.w("CustomPetActivity", "staged pet generation failed", lastError);
            }
        }
        return result;
    }

    /**
     * Starts the second stage from a finished shape preview and then polls that job. A null or
     * blank shapePreviewId fails with missing_preview_id before any network call. When
     * forgetDelivery is set, any stored delivery record for the new job is dropped.
     */
    private CutoutResult requestStagedGenerationFromPreview(long startedAtMs, boolean forgetDelivery) {
        CutoutResult result = new CutoutResult();
        result.requested = true;
        result.provider = "server_from_preview_job";
        result.generationAttemptId = activeGenerationAttemptId();
        String previewId = shapePreviewId == null ? "" : shapePreviewId.trim();
        if (previewId.isEmpty()) {
            result.failureReason = "missing_preview_id";
            return result;
        }
        try {
            String userId = UserSessionManager.getInstance().requireUserId(CustomPetActivity.this);
            requireGenerationDeliveryReady(result.account);
            String storedToken = UserSessionManager.getInstance().getStoredToken();
            boolean hasToken = storedToken != null && !storedToken.trim().isEmpty();
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("preview_id", previewId)
                    .addFormDataPart("include_cover", makeCover && hasToken ? "1" : "0")
                    .addFormDataPart("user_id", userId)
                    .addFormDataPart("source", "custom_pet_from_preview_" + startedAtMs)
                    .addFormDataPart("generation_attempt_id", result.generationAttemptId)
                    .addFormDataPart("expressions", expressionIdsForRequest())
                    .build();
            Request.Builder request = new Request.Builder()
                    .url("https://api.service.example/v1/pet/generate/from-preview/start")
                    .addHeader("X-AMI-USER-ID", userId)
                    .post(body);
            AppSessionClient.applyHeader(request);
            // header() replaces any value with this name that applyHeader may have set, so the
            // delivery flag is always exactly "1".
            request.header("X-AMI-GENERATION-DELIVERY", "1");
            Request httpRequest = request.build();
            String jobId = "";
            Exception lastError = null;
            // Start the job, retrying transient failures up to three attempts.
            for (int attempt = 1; attempt <= 3 && jobId.isEmpty(); attempt++) {
                Call call = HTTP_CLIENT.newCall(httpRequest);
                currentGenerationCall = call;
                sharedGenerationCall = call;
                try (Response response = call.execute()) {
                    // Checked after the call returns, so a response that arrives after the account
                    // or attempt changed is thrown away. It is never applied to the new state.
                    if (!acceptsGenerationResult(result)) {
                        throw new IOException("generation_account_or_attempt_changed");
                    }
                    String responseText = response.body() == null ? "" : response.body().string();
                    if (response.isSuccessful() && !responseText.isEmpty()) {
                        JSONObject root = new JSONObject(responseText);
                        if (root.optInt("code", -1) != 200) {
                            result.failureReason = root.optString("message", "start_failed");
                            return result;
                        }
                        JSONObject dataObj = root.optJSONObject("data");
                        jobId = dataObj == null ? "" : dataObj.optString("job_id", "");
                        if (jobId.isEmpty()) {
                            result.failureReason = "missing_job_id";
                            return result;
                        }
                        // The job id is stored on the instance and the static field before
                        // persisting, so the saved two-stage state refers to this job.
                        currentGenerationJobId = jobId;
                        sharedGenerationJobId = jobId;
                        result.jobId = jobId;
                        persistTwoStageGenerationState();
                        Log.i("CustomPetActivity", "from-preview generation job started. jobId=" + jobId);
                        if (forgetDelivery) GenerationDeliveryStore.forget(CustomPetActivity.this, deliveryKey(jobId));
                    } else if (response.code() >= 500 || responseText.isEmpty()) {
                        throw new IOException("generation_start_http_" + response.code());
                    } else {
                        result.failureReason = "http_" + response.code();
                        return result;
                    }
                } catch (Exception throwable) {
                    lastError = throwable;
                    // There is no sleep after the third attempt or after a non-retryable error, so
                    // the loop is left right away with lastError kept.
                    if (attempt >= 3 || !isRetryableGenerationError(throwable)) break;
                    // call.execute() blocks, so status text is changed through mainHandler.
                    mainHandler.post(() -> tvStatus.setText("高峰期生成排队中，请稍候"));
                    sleepBeforeGenerationRetry(attempt);
                } finally {
                    // Clears the field only if it still holds this attempt's call, because a later
                    // attempt may already have replaced it.
                    if (currentGenerationCall == call) currentGenerationCall = null;
                    if (sharedGenerationCall == call) sharedGenerationCall = null;
                }
            }
            if (jobId.isEmpty()) {
                // Rethrowing sends the last start failure to the outer catch, so it is reported as
                // cancelled, network_error or generation_delivery_failed like any other failure.
                if (lastError != null) throw lastError;
                result.failureReason = "missing_job_id";
                return result;
            }
            return pollFromPreviewGenerationJob(jobId, userId, startedAtMs, result);
        } catch (Exception error) {
            Gson gson = OperationTracker.GSON;
            result.durationMs = System.currentTimeMillis() - startedAtMs;
            // Cancellation is checked first, so a call that failed because it was cancelled is
            // reported as cancelled, not as an error.
            if (isGenerationCancelled()) {
                result.cancelled = true;
                result.failureReason = "cancelled";
            } else {
                result.failureException = error;
                result.failureReason = GenerationFailurePolicy.isRetryable(error)
                        ? "network_error" : "generation_delivery_failed";
                Log.w("CustomPetActivity", "from-preview generation failed", error);
            }
            return result;
        }
    }

    /**
     * Uploads up to three reference photos, starts a shape preview job and polls it. Failures come
     * back as a PreviewResult with failureReason set, never as an exception.
     */
    private PreviewResult requestStagedPreview(Uri imageUri, long startedAtMs) {
        PreviewResult result = new PreviewResult();
        try {
            PetRecord account = UserSessionManager.getInstance().getSessionSnapshot();
            AccountResourceOriginals.requireReady(CustomPetActivity.this, account);
            List<UploadImage> images = new ArrayList<>();
            // Empty slots are skipped. Any single image over 5 MiB (5 * 1024 * 1024 = 5,242,880
            // bytes) fails the whole request before anything is sent.
            for (int index = 0; index < selectedUris.length && images.size() < 3; index++) {
                Uri selectedUri = selectedUris[index];
                if (selectedUri == null) continue;
                UploadImage image = createUploadImage(selectedUri);
                if (image.bytes.length > 5 * 1024 * 1024) {
                    result.failureReason = "upload_too_large";
                    return result;
                }
                images.add(image);
            }
            // If every slot is empty, the imageUri argument is used as the only reference.
            if (images.isEmpty()) {
                UploadImage image = createUploadImage(imageUri);
                if (image.bytes.length > 5 * 1024 * 1024) {
                    result.failureReason = "upload_too_large";
                    return result;
                }
                images.add(image);
            }
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (int index = 0; index < images.size(); index++) {
                UploadImage image = images.get(index);
                // Part names follow the position in the list: "image", then "image_2" and
                // "image_3". reference_count below matches the number of parts.
                builder.addFormDataPart(index == 0 ? "image" : "image_" + (index + 1), image.fileName,
                        RequestBody.create(MediaType.parse(image.mediaType), image.bytes));
            }
            String userId = UserSessionManager.getInstance().requireUserId(CustomPetActivity.this);
            Request request = new Request.Builder()
                    .url("https://api.service.example/v1/pet/preview/start")
                    .addHeader("X-AMI-USER-ID", userId)
                    .post(builder
                            .addFormDataPart("reference_count", String.valueOf(images.size()))
                            .addFormDataPart("user_id", userId)
                            .addFormDataPart("source", "custom_pet_preview_" + startedAtMs)
                            .addFormDataPart("generation_attempt_id", currentGenerationAttemptId)
                            .build())
                    .build();
            // There is no retry loop here, and only currentGenerationCall is set, not
            // sharedGenerationCall.
            Call call = HTTP_CLIENT.newCall(request);
            currentGenerationCall = call;
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                String responseText = body == null ? "" : response.body().string();
                if (!response.isSuccessful() || responseText.isEmpty()) {
                    result.failureReason = "preview_start_http_" + response.code();
                    return result;
                }
                JSONObject root = new JSONObject(responseText);
                if (root.optInt("code", -1) != 200) {
                    result.failureReason = root.optString("message", "preview_start_failed");
                    return result;
                }
                JSONObject dataObj = root.optJSONObject("data");
                String jobId = dataObj == null ? "" : dataObj.optString("job_id", "");
                if (jobId.isEmpty()) {
                    result.failureReason = "missing_job_id";
                    return result;
                }
                currentGenerationJobId = jobId;
                persistTwoStageGenerationState();
                return pollShapePreviewJob(jobId, userId, startedAtMs, result);
            } finally {
                if (currentGenerationCall == call) currentGenerationCall = null;
            }
        } catch (Exception exception) {
            Gson gson = OperationTracker.GSON;
            result.durationMs = System.currentTimeMillis() - startedAtMs;
            // Only IOException maps to network_error. JSON parsing and every other exception map
            // to preview_exception.
            result.failureReason = exception instanceof IOException
                    ? "network_error" : "preview_exception";
            Log.w("CustomPetActivity", "staged pet preview failed. reason=" + result.failureReason, exception);
            return result;
        }
    }

    private void requireGenerationDeliveryReady(PetRecord account)
            throws Exception {
        JSONObject data = AccountResourceOriginals.requireReady(
                CustomPetActivity.this, account);
        // The version must be exactly 1. A missing field reads as 0 and fails too.
        if (data.optInt("generation_delivery_schema_version") != 1) {
            throw new IOException("artifact_originals_generation_delivery_unavailable");
        }
    }

    private void resetCreatorForNewPet() {
        // Does nothing, UI included, unless this instance owns the generation state.
        if (!ownsGenerationStateForCleanup()) return;
        clearShapePreview(true);
        clearPendingGeneratedPet();
        clearSharedGeneratedPet();
        clearSelectedSourcePhoto();
        generatedPackageDir = null;
        generatedPreviewFile = null;
        if (cardPreview != null) cardPreview.setVisibility(View.GONE);
        ivPreview.setImageDrawable(null);
        ivPreview.setVisibility(View.GONE);
        emptyUploadState.setVisibility(View.GONE);
        if (etPetName != null) etPetName.setText("");
        if (etPetNameInline != null) etPetNameInline.setText("");
        // Removes the same quick-flow keys as resetQuickFlowState, plus the saved name draft.
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit()
                .remove("custom_pet_name_draft")
                .remove("quick_one_tap_running")
                .remove("quick_stage_started_at_ms")
                .remove("quick_stage_step")
                .apply();
        hidePetNameInput();
        hideGeneratedShareButton();
        if (staticEscapePanel != null) staticEscapePanel.setVisibility(View.GONE);
        resetProgress();
        // Generate stays disabled until a new photo is chosen.
        btnGenerate.setEnabled(false);
        updateGenerateButtonLabel();
        btnAddToConsole.setEnabled(false);
        btnAddToConsole.setText("添加到控制台");
        refreshSlots();
    }

    /**
     * Unlike the two reset methods around it, this has no ownership check and always clears the
     * progress UI.
     */
    private void resetProgress() {
        stopGenerationStatusTicker();
        findViewById(R.id.progress_panel).setVisibility(View.GONE);
        progressMain.setProgress(0);
        tvStatus.setText("");
        setStepState(tvUploadStep, progressUploadStep, "", "pending");
        setStepState(tvImageProcessStep, progressImageProcessStep, "", "pending");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
        tvActionGenerateDetail.setText("");
    }

    private void resetQuickFlowState() {
        // The same ownership guard applies, so another owner's quick flow is left running.
        if (!ownsGenerationStateForCleanup()) return;
        quickOneTapFlow = false;
        quickInlineMode = false;
        stagePhotoCardMode = false;
        // A preferences failure is ignored so the in-memory reset below still happens.
        try {
            getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit()
                    .remove("quick_one_tap_running")
                    .remove("quick_stage_started_at_ms")
                    .remove("quick_stage_step")
                    .apply();
        } catch (Exception ignored) {
        }
        quickActiveStep = 0;
        quickMaxStep = 0;
        quickActionFrames = 0;
        quickStageStartedAtMs = 0L;
        // This field is static and shared by all instances, so it is cleared here as well.
        sharedQuickActionSubStage = null;
        mainHandler.removeCallbacks(quickWaitTicker);
    }

    private void resetStaticToInput() {
        isGenerating = false;
        generationCancelled = false;
        generationPhase = "input";
        clearSingleStageGenerationState();
        clearPendingGeneratedPet();
        clearSharedGeneratedPet();
        generatedPackageDir = null;
        generatedPreviewFile = null;
        currentGenerationJobId = "";
        // Both the instance and the shared job id are cleared, so a later takeover finds no job to
        // poll.
        sharedGenerationJobId = "";
        stopGenerationStatusTicker();
        if (cardPreview != null) cardPreview.setVisibility(View.GONE);
        ivPreview.setImageDrawable(null);
        ivPreview.setVisibility(View.GONE);
        if (tvAigcPreviewBadge != null) tvAigcPreviewBadge.setVisibility(View.GONE);
        emptyUploadState.setVisibility(View.GONE);
        hidePetNameInput();
        hideGeneratedShareButton();
        if (staticEscapePanel != null) staticEscapePanel.setVisibility(View.GONE);
        resetProgress();
        setButtonsForGenerating(false);
        // Generate is enabled only while at least one slot holds a photo.
        btnGenerate.setEnabled(firstFilledSlot() >= 0);
        updateGenerateButtonLabel();
        refreshSlots();
    }

    /**
     * Maps the local state to the outcome of a taken-over generation.
     * Uses local evidence only; never reports success without a delivered preview.
     */
    private String resolveTakeoverResult() {
        // Local evidence is checked first: a package dir plus an existing preview file counts as
        // delivered even while a running flag is still set.
        if (generatedPackageDir != null && generatedPreviewFile != null && generatedPreviewFile.exists()) {
            return "delivered";
        }
        if (isGenerating || sharedGenerationRunning) {
            return "still_running";
        }
        return "lost";
    }

    private void restoreDraftImages() {
        for (int i = 0; i < selectedBitmaps.length; i++) {
            File file = draftFileForSlot(i);
            // Slots with no draft file, or one that fails to decode, keep their current content.
            if (!file.exists()) continue;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) continue;
            // The old slot bitmap is cleared before the decoded one replaces it.
            clearSlotBitmap(i);
            selectedBitmaps[i] = bitmap;
            selectedUris[i] = Uri.fromFile(file);
            selectedSizes[i][0] = bitmap.getWidth();
            selectedSizes[i][1] = bitmap.getHeight();
        }
        btnGenerate.setEnabled(firstFilledSlot() >= 0);
    }

    /**
     * Thresholds: 50 and above is action generation, 35 to 49 is image processing, below 35 is
     * upload. For example, 40 shows upload done and processing loading.
     */
    private void restoreGenerationStepUi(int phase) {
        if (phase >= 50) {
            setStepState(tvUploadStep, progressUploadStep, "上传成功", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "图片处理完成", "done");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "正在生成动作", "loading");
        } else if (phase >= 35) {
            setStepState(tvUploadStep, progressUploadStep, "图片已上传", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "AI 生成中", "loading");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
        } else {
            setStepState(tvUploadStep, progressUploadStep, "正在上传图片", "loading");
            setStepState(tvImageProcessStep, progressImageProcessStep, "", "pending");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
        }
    }

    private void restorePendingGeneratedPet() {
        SharedPreferences prefs = getSharedPreferences("custom_pet_creator", MODE_PRIVATE);
        String path = prefs.getString("pending_package_dir", "");
        String previewPath = prefs.getString("pending_preview_file", "");
        // A blank or missing value under either key means nothing is pending.
        if (path == null || path.trim().isEmpty() || previewPath == null || previewPath.trim().isEmpty()) return;
        File restoredDir = new File(path);
        File restoredPreview = new File(previewPath);
        // Entries whose files are gone are cleared so they are not tried again.
        if (!restoredDir.exists() || !restoredPreview.exists()) {
            clearPendingGeneratedPet();
            return;
        }
        generatedPackageDir = restoredDir;
        generatedPreviewFile = restoredPreview;
        resetProgress();
        // The preview image is shown only outside one-tap card mode.
        if (!isOneTapCardMode()) {
            if (cardPreview != null) cardPreview.setVisibility(View.VISIBLE);
            ivPreview.setImageURI(Uri.fromFile(generatedPreviewFile));
            ivPreview.setVisibility(View.VISIBLE);
        }
        emptyUploadState.setVisibility(View.GONE);
        if (etPetName != null) {
            String restoredName = prefs.getString("pending_pet_name", "我的桌宠");
            // A name the user already typed is kept; the saved name fills only an empty field.
            if (etPetName.getText().toString().trim().isEmpty()) {
                etPetName.setText(restoredName);
            }
        }
        showPetNameInput();
        setButtonsForGenerating(false);
        btnAddToConsole.setEnabled(true);
        btnAddToConsole.setText("添加到控制台");
        if (btnShareGeneratedPet != null) btnShareGeneratedPet.setEnabled(true);
    }

    private void restoreQuickCardPhotoBackground() {
        renderGenerationCard(null);
    }

    private void restoreQuickOneTapCardIfNeeded(String phase, long shapePreviewStartedAt) {
        boolean quickPersisted = isQuickOneTapPersisted();
        android.util.Log.i("AMiStage", "restore quick one-tap? persisted=" + quickPersisted
                + " ssPhase=" + phase + " memPhase=" + generationPhase
                + " gen=" + isGenerating + " sharedRun=" + sharedGenerationRunning);
        // Restore needs either the one-tap flag or an unfinished create task; without the flag the
        // anchor check below must also pass.
        if (!quickPersisted && !isCreateTaskUnfinishedPhase()) return;
        if (!quickPersisted) {
            // Without the one-tap flag, only a persisted quick stage anchor counts as a running task.
            long rawStartedAt = 0L;
            try {
                rawStartedAt = getSharedPreferences("custom_pet_creator", MODE_PRIVATE)
                        .getLong("quick_stage_started_at_ms", 0L);
            } catch (Exception ignored) {}
            if (rawStartedAt <= 0L) {
                return; // nothing persisted (or the read failed) - leave the drawer idle
            }
        }
        long shapeAt = 0L;
        int savedStep = 0;
        try {
            SharedPreferences prefs = getSharedPreferences("custom_pet_creator", MODE_PRIVATE);
            shapeAt = prefs.getLong("quick_stage_started_at_ms", 0L);
            savedStep = prefs.getInt("quick_stage_step", 0);
        } catch (Exception ignored) {}
        // Even with the persisted flag, nothing is restored unless a run is live in memory or the
        // create task is marked unfinished.
        if (!isGenerating && !sharedGenerationRunning && !isCreateTaskUnfinishedPhase()) return;
        // An empty phase argument falls back to the in-memory phase.
        String effectivePhase = (phase == null || phase.trim().isEmpty()) ? generationPhase : phase;
        int targetStep;
        // Phase to step: full_running gives 6 once the action stage was seen, 4 while the shape is
        // not ready, else 5. preview_ready and preview_confirming give 5, preview_running gives 4,
        // and any other phase returns before the card is touched.
        if ("full_running".equals(effectivePhase)) {
            if (quickActionStageSeen()) {
                targetStep = 6;
            } else if (!quickShapeReady()) {
                targetStep = 4;
            } else {
                targetStep = 5;
            }
        } else if ("preview_ready".equals(effectivePhase)
                || "preview_confirming".equals(effectivePhase)) {
            targetStep = 5;
        } else if ("preview_running".equals(effectivePhase)) {
            targetStep = 4;
        } else {
            return;
        }
        // A step already reached in memory wins, so once at 6 the card never drops back to 4 or 5
        // because of a stale phase.
        if (quickActiveStep >= 6) targetStep = 6;

        quickEntryDismissed = true;
        // One-tap flow and inline mode are mutually exclusive and split at step 6.
        quickOneTapFlow = (targetStep < 6);
        quickInlineMode = (targetStep >= 6);
        setStageTitle("正在为它制作桌宠", false);
        applyQuickEntry(false);
        restoreQuickCardPhotoBackground();
        isGenerating = true;
        setButtonsForGenerating(true);
        enterGenerationStage();
        setStageActionMode(false);
        applyQuickCardMode(true);
        if (llStageBottomBar != null) llStageBottomBar.setVisibility(View.GONE);
        if (stageGridScroll != null) stageGridScroll.setVisibility(View.GONE);
        if (stageProgressBar != null) stageProgressBar.setVisibility(View.GONE);
        if (ivStageShape != null) ivStageShape.setVisibility(View.GONE);
        TextView[] icons = {tvStageIcon5, tvStageIcon6, tvStageIcon7, tvStageIcon8};
        TextView[] labels = {tvStageLabel5, tvStageLabel6, tvStageLabel7, tvStageLabel8};
        for (int i = 0; i < 4; i++) {
            if (icons[i] != null) {
                icons[i].setVisibility(View.VISIBLE);
                icons[i].setText("○");
                icons[i].setTextColor(Color.parseColor("#B9C2C9"));
            }
            if (labels[i] != null) {
                labels[i].setVisibility(View.VISIBLE);
                labels[i].setTextColor(Color.parseColor("#97A3AC"));
            }
        }
        if (tvStageDetail2 != null) tvStageDetail2.setText(targetStep >= 6 ? "形象已生成" : "正在生成");
        showStagePhotoThumb();
        applyStageShapeFromState(buildGenCardState());

        quickMaxStep = 0;
        enterQuickStep(targetStep);
        // Prefer the persisted anchor when it belongs to the same step; otherwise fall back
        // to the shape preview start, the caller's anchor, then the shared generation start.
        if (shapeAt > 0L && savedStep == targetStep) {
            quickStageStartedAtMs = shapeAt;
        } else {
            long previewAnchor = targetStep >= 6 ? quickShapePreviewStartedAt() : 0L;
            if (previewAnchor > 0L) {
                quickStageStartedAtMs = previewAnchor;
            } else if (shapePreviewStartedAt > 0L) {
                quickStageStartedAtMs = shapePreviewStartedAt;
            } else if (sharedGenerationStartedAtMs > 0L) {
                quickStageStartedAtMs = sharedGenerationStartedAtMs;
            }
        }
        // If no candidate is positive the field keeps its earlier value; only a value of zero or
        // less is replaced by now, and the timer then starts from this restore.
        if (quickStageStartedAtMs <= 0L) {
            quickStageStartedAtMs = System.currentTimeMillis();
        }
        persistQuickStageStartedAt();
        long elapsedFromAnchor = System.currentTimeMillis() - quickStageStartedAtMs;
        android.util.Log.i("AMiStage", "quick stage anchor step=" + targetStep
                + " persistedStep=" + savedStep
                + " anchorMs=" + quickStageStartedAtMs
                + " elapsed=" + Math.max(0, elapsedFromAnchor / 1000) + "s");

        refreshQuickActiveLabel();
        android.util.Log.i("AMiStage", "restore quick one-tap card step=" + targetStep);

        // Action stage restored without a live job: follow up on an undelivered shape preview.
        if (targetStep >= 6 && !sharedGenerationRunning
                && (sharedGenerationJobId == null || sharedGenerationJobId.trim().isEmpty())) {
            String alreadyPreviewId = shapePreviewId == null ? "" : shapePreviewId.trim();
            if (!alreadyPreviewId.isEmpty() && !alreadyPreviewId.equals(sharedDeliveredPreviewId)) {
                mainHandler.postDelayed(new CustomPetActivityTask(this, 8), 400);
            }
        }
    }

    private void restoreSingleStageGenerationState() {
        // Delivered tasks are retired before the saved phase and ids are read.
        GenCardStore.retireDeliveredTask(this);
        SharedPreferences prefs = getSharedPreferences("custom_pet_creator", MODE_PRIVATE);
        generationPhase = prefs.getString("generation_phase", "input");
        currentGenerationJobId = prefs.getString("active_job_id", "");
        currentGenerationAttemptId = prefs.getString("active_attempt_id", "");
        long startedAt = prefs.getLong("generation_started_at_ms", 0L);

        // A failed phase that still has a job id is kept as a delivery failure instead of being
        // resumed. full_failed without a job id falls through and returns below because it is not
        // full_running.
        if ("full_failed".equals(generationPhase)
                && currentGenerationJobId != null
                && !currentGenerationJobId.trim().isEmpty()) {
            retainGenerationDeliveryFailure(null, new IOException("generation_delivery_failed"));
            return;
        }

        // Only full_running resumes, and not while a run is already marked in this process, so a
        // second generation is never started over a live one.
        if (!"full_running".equals(generationPhase)
                || sharedGenerationRunning) {
            return;
        }

        int pickedSlot = firstFilledSlot();
        // A full resume needs a filled slot with a Uri and a non-blank attempt id; generation then
        // restarts from that photo.
        if (pickedSlot >= 0 && selectedUris[pickedSlot] != null
                && currentGenerationAttemptId != null
                && !currentGenerationAttemptId.trim().isEmpty()) {
            isGenerating = true;
            generationCancelled = false;
            sharedGenerationRunning = true;
            sharedGenerationCancelled = false;
            sharedGenerationFailed = false;
            sharedGenerationAttemptId = currentGenerationAttemptId;
            // A missing job id is stored as an empty string, never null.
            sharedGenerationJobId = currentGenerationJobId == null ? "" : currentGenerationJobId;
            // Without a saved start time the elapsed time restarts from now.
            sharedGenerationStartedAtMs = startedAt > 0 ? startedAt : System.currentTimeMillis();
            sharedGenerationStatus = "正在恢复生成进度";
            setButtonsForGenerating(true);
            showLegacyProgressPanel();
            setProgress(35, "正在恢复生成进度");
            setGenerationRunningAffordances(true);
            setStepState(tvUploadStep, progressUploadStep, "图片已准备", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "正在继续处理", "loading");
            setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
            runSingleStageGeneration(selectedUris[pickedSlot]);
        } else {
            // No usable photo: resume by polling the existing job only.
            String jobId = currentGenerationJobId == null ? "" : currentGenerationJobId.trim();
            if (!jobId.isEmpty()) {
                sharedGenerationRunning = true;
                sharedGenerationCancelled = false;
                sharedGenerationFailed = false;
                sharedGenerationJobId = jobId;
                sharedGenerationAttemptId = currentGenerationAttemptId;
                sharedGenerationStartedAtMs = startedAt > 0 ? startedAt : System.currentTimeMillis();
                sharedGenerationStatus = "正在恢复生成进度";
                setButtonsForGenerating(true);
                publishCreatePetRunning();
                keepGenerationUiAlive();
                android.util.Log.i("AMiStage", "takeover(no photo): poll-only resume. job=" + jobId);
                // Poll-only resume passes no photo; the attempt id copied above may be blank.
                runSingleStageGeneration(null);
                return;
            }
            // 无可用图片/attemptId 且无 jobId → 重置到 input 态
            android.util.Log.i("AMiStage", "takeover: no photo AND no job -> honest reset");
            // Neither photo nor job: every stored running and unfinished flag is cleared so the
            // stores no longer mark a task as running.
            GenCardStore.clearGeneration(this);
            GenCardStore.setQuickOneTapRunning(this, false);
            CreatePetDotStore.setCreateTaskUnfinished(this, false);
            CreatePetDotStore.setRunning(this, false);
            generationPhase = "input";
            sharedGenerationRunning = false;
        }
    }

    /**
     * The parameters shadow the fields of the same name, so plain names here read the arguments
     * and only the this. prefix writes the fields.
     */
    private void restoreSingleStageRunningIfNeeded(String cp,
            String currentGenerationAttemptId,
            String currentGenerationJobId,
            long startedAt) {
        if ("full_running".equals(cp) && !sharedGenerationRunning) {
            // 已有形象预览时不恢复运行态
            if (shapePreviewId != null && !shapePreviewId.trim().isEmpty()) return;
            if (shapePreviewFile != null && shapePreviewFile.exists()) return;
            // Without an attempt id there is nothing to resume.
            if (currentGenerationAttemptId == null || currentGenerationAttemptId.trim().isEmpty()) {
                return;
            }
            generationPhase = "full_running";
            isGenerating = true;
            generationCancelled = false;
            sharedGenerationRunning = true;
            sharedGenerationCancelled = false;
            sharedGenerationFailed = false;
            this.currentGenerationAttemptId = currentGenerationAttemptId;
            this.currentGenerationJobId = currentGenerationJobId == null ? "" : currentGenerationJobId;
            sharedGenerationAttemptId = this.currentGenerationAttemptId;
            sharedGenerationJobId = this.currentGenerationJobId;
            sharedGenerationStartedAtMs = startedAt;
            if (sharedGenerationStartedAtMs <= 0L) {
                sharedGenerationStartedAtMs = System.currentTimeMillis();
            }
            sharedGenerationStatus = "正在恢复生成进度";
            enterGenerationStage();
            setStageActionMode(true);
            setStageTitle("正在为它制作桌宠", false);
            setButtonsForGenerating(true);
            android.util.Log.i("AMiStage", "restore single-stage running state job=" + sharedGenerationJobId);
        }
    }


    /**
     * Order matters: delivered tasks are retired before the phase and job ids are read from prefs.
     * The branches are tried in order: running preview, missing preview, confirmable preview,
     * running full job.
     */
    private void restoreTwoStageGenerationState() {
        GenCardStore.retireDeliveredTask(this);
        SharedPreferences prefs = getSharedPreferences("custom_pet_creator", MODE_PRIVATE);
        generationPhase = prefs.getString("generation_phase", "input");
        shapePreviewId = prefs.getString("shape_preview_id", "");
        currentGenerationJobId = prefs.getString("active_job_id", "");
        currentGenerationAttemptId = prefs.getString("active_attempt_id", "");
        String previewPath = prefs.getString("shape_preview_file", "");
        shapePreviewFile = previewPath != null && !previewPath.trim().isEmpty() ? new File(previewPath) : null;

        // Cached candidates win over resuming. A job id resumes polling. An attempt id resubmits
        // only if an image slot is still filled. Otherwise the phase falls back to input.
        if ("preview_running".equals(generationPhase)) {
            List<ShapeCandidate> cached = loadPersistedStageCandidates();
            if (cached == null) {
                if (currentGenerationJobId != null && !currentGenerationJobId.trim().isEmpty()) {
                    isGenerating = true;
                    generationCancelled = false;
                    setButtonsForGenerating(true);
                    setProgress(20, "正在恢复形象生成进度");
                    enterGenerationStage();
                    stageShowCandidatesRunning();
                    setStepState(tvUploadStep, progressUploadStep, "图片已准备", "done");
                    setStepState(tvImageProcessStep, progressImageProcessStep, "正在生成透明形象", "loading");
                    setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
                    resumeShapePreviewJob(currentGenerationJobId);
                } else if (currentGenerationAttemptId != null && !currentGenerationAttemptId.trim().isEmpty()
                        && firstFilledSlot() >= 0) {
                    isGenerating = true;
                    generationCancelled = false;
                    setButtonsForGenerating(true);
                    setProgress(20, "正在恢复形象生成任务");
                    enterGenerationStage();
                    stageShowCandidatesRunning();
                    resumeShapePreviewSubmission();
                } else {
                    generationPhase = "input";
                    isGenerating = false;
                    persistTwoStageGenerationState();
                    setButtonsForGenerating(false);
                    setProgress(0, "形象任务无法恢复，请重新生成");
                }
                return;
            }
            isGenerating = false;
            generationCancelled = false;
            setButtonsForGenerating(false);
            enterGenerationStage();
            shapeCandidates.clear();
            shapeCandidates.addAll(cached);
            syncCandidatePicker();
            stageShowCandidatesDone();
            publishCreatePetRunning();
            // In quick one-tap mode the flow goes on by itself from the cached candidates, with no
            // user pick.
            if (isQuickOneTapPersisted()) {
                Log.i("AMiStage", "quick one-tap: continue from cached candidates");
                onCandidatesComplete(cached);
            }
            return;
        }

        // With no preview id or file, only quick one-tap or an existing full run is kept, as
        // full_running. This branch returns before any job is resumed.
        if (shapePreviewId == null || shapePreviewId.trim().isEmpty() || shapePreviewFile == null || !shapePreviewFile.exists()) {
            if (isQuickOneTapPersisted() || "full_running".equals(generationPhase)) {
                generationPhase = "full_running";
                if (previewActionPanel != null) {
                    previewActionPanel.setVisibility(View.GONE);
                }
            } else {
                clearShapePreview(false);
                setButtonsForGenerating(false);
            }
            return;
        }
        // Both phases wait for the user. full_failed shows the retry wording and the failed step
        // state.
        if ("preview_ready".equals(generationPhase) || "full_failed".equals(generationPhase)) {
            showShapePreview();
            setProgress(45, "full_failed".equals(generationPhase)
                    ? "动作生成失败，可以直接重试"
                    : "形象已生成，请确认");
            setStepState(tvUploadStep, progressUploadStep, "形象已确认", "done");
            setStepState(tvImageProcessStep, progressImageProcessStep, "透明形象已生成", "done");
            setStepState(tvActionGenerateStep, progressActionGenerateStep,
                    "full_failed".equals(generationPhase) ? "动作生成失败" : "确认后再生成动作",
                    "full_failed".equals(generationPhase) ? "failed" : "pending");
            setButtonsForGenerating(false);
            return;
        }
        if (!"full_running".equals(generationPhase)) {
            return;
        }
        showShapePreview();
        isGenerating = true;
        generationCancelled = false;
        sharedGenerationRunning = true;
        setButtonsForGenerating(true);
        setProgress(55, "正在恢复动作生成进度");
        enterGenerationStage();
        stageShowActionRunning();
        // With no candidates in memory, the saved preview file is restored as the single
        // "selected" candidate at index 0.
        if (shapeCandidates.isEmpty() && shapePreviewFile != null && shapePreviewFile.exists()) {
            Bitmap restored = null;
            try {
                restored = BitmapFactory.decodeFile(shapePreviewFile.getAbsolutePath());
            } catch (Exception ignored) {
            }
            if (restored != null) {
                shapeCandidates.add(new ShapeCandidate(0, "selected", shapePreviewId != null ? shapePreviewId : "", restored));
                syncCandidatePicker();
            }
        }
        setStepState(tvUploadStep, progressUploadStep, "形象已确认", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, "透明形象已生成", "done");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "正在生成动作", "loading");
        // Job id first: poll the existing job. Then attempt id: resubmit. With neither, the phase
        // becomes full_failed so the user can retry.
        if (currentGenerationJobId != null && !currentGenerationJobId.trim().isEmpty()) {
            resumeFullGenerationJob(currentGenerationJobId);
        } else if (currentGenerationAttemptId != null && !currentGenerationAttemptId.trim().isEmpty()) {
            enqueueFullGenerationRequest(false);
        } else {
            generationPhase = "full_failed";
            isGenerating = false;
            sharedGenerationRunning = false;
            persistTwoStageGenerationState();
            setButtonsForGenerating(false);
            setProgress(45, "动作任务无法恢复，可以重新生成");
        }
    }

    private void resumeEmotionUpgradeIfPending() {
        SharedPreferences prefs = getSharedPreferences("custom_pet_creator", MODE_PRIVATE);
        String jobId = prefs.getString("emotion_upgrade_job_id", "");
        String packageDirPath = prefs.getString("emotion_upgrade_package_dir", "");
        String userId = prefs.getString("emotion_upgrade_user_id", "");
        // Both a job id and a package dir are required. A missing dir drops the saved upgrade,
        // since there is nothing to write into.
        if (jobId == null || jobId.trim().isEmpty() || packageDirPath == null || packageDirPath.trim().isEmpty()) return;
        File packageDir = new File(packageDirPath);
        if (!packageDir.exists()) {
            clearEmotionUpgradeState();
            return;
        }
        // An upgrade saved without a user id falls back to the current session user.
        if (userId == null || userId.trim().isEmpty()) {
            userId = UserSessionManager.getInstance().requireUserId(this);
        }
        final File finalPackageDir = packageDir;
        final String finalJobId = jobId;
        final String finalUserId = userId;
        EMOTION_UPGRADE_EXECUTOR.execute(new CustomPetFileTask(this, finalPackageDir, finalJobId, finalUserId, 0));
    }

    private void resumeFullGenerationJob(String jobId) {
        if (jobId == null || jobId.trim().isEmpty()) return;
        // A job already delivered is finished on the main thread and not fetched again.
        if (GenerationDeliveryStore.isDelivered(this, deliveryKey(jobId))) {
            mainHandler.post(new CustomPetActivityTask(this, 9));
            return;
        }
        GENERATION_EXECUTOR.execute(new CustomPetActionRunnable2(this, jobId, 8));
    }

    private void resumeShapePreviewJob(String jobId) {
        if (jobId == null || jobId.trim().isEmpty()) return;
        PREVIEW_EXECUTOR.execute(new CustomPetActionRunnable2(this, jobId, 7));
    }

    private void resumeShapePreviewSubmission() {
        int filledSlot = firstFilledSlot();
        if (filledSlot >= 0 && selectedUris[filledSlot] != null) {
            startShapePreviewGeneration();
        }
    }

    /**
     * Keeps the job and its ids and marks the phase full_failed, so the dialog's restore button
     * can fetch the result later.
     */
    private void retainGenerationDeliveryFailure(CutoutResult cutoutResult, Exception e) {
        Log.e("CustomPetActivity", "generation delivery stopped; job=" + currentGenerationJobId
                + " kind=" + GenerationFailurePolicy.classify(e), e);
        boolean serverCompleted = cutoutResult != null && cutoutResult.serverCompleted;
        isGenerating = false;
        sharedGenerationRunning = false;
        sharedGenerationFailed = true;
        generationPhase = "full_failed";
        currentGenerationCall = null;
        sharedGenerationCall = null;
        // The status tells a job the server finished, whose result is not stored yet, apart from
        // one still being received.
        sharedGenerationStatus = serverCompleted ? "生成已完成，结果暂未保存" : "任务已保留，接收暂未完成";
        stopGenerationStatusTicker();
        CreatePetDotStore.setRunning(this, false);
        CreatePetDotStore.markFailure(this);
        CreatePetDotStore.setCreateTaskUnfinished(this, true);
        setProgress(90, sharedGenerationStatus);
        setButtonsForGenerating(false);
        persistSingleStageGenerationState();
        notifyForegroundGenerationStateChanged();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(sharedGenerationStatus);
        String message = GenerationFailurePolicy.userMessage(e);
        dialogBuilder.setMessage(message);
        dialogBuilder.setNegativeButton("稍后恢复", null);
        DialogClickListener3 restoreListener = new DialogClickListener3(this, 3);
        dialogBuilder.setPositiveButton("恢复结果", restoreListener);
        dialogBuilder.create().show();
    }

    private void retryFailedGeneration() {
        if (isGenerating) return;
        // Quick modes always retry through the legacy one-tap path, even when a preview id exists.
        if (quickOneTapFlow || quickInlineMode || isQuickOneTapPersisted()) {
            startQuickOneTapLegacyGeneration();
            return;
        }
        // A confirmed preview skips shape generation and reruns only the action stage.
        if (shapePreviewId != null && !shapePreviewId.trim().isEmpty()) {
            stageRetryMode = false;
            stageShowActionRunning();
            startFullGenerationFromConfirmedPreview();
        } else if (btnStageRegenerate != null && btnStageRegenerate.getVisibility() == View.VISIBLE) {
            btnStageRegenerate.performClick();
        } else {
            btnGenerate.performClick();
        }
    }

    private void retryPendingGenerationCancel() {
        SharedPreferences prefs = getSharedPreferences("custom_pet_creator", MODE_PRIVATE);
        String jobId = prefs.getString("pending_cancel_job_id", "");
        // pendingCancelInFlight stops a second cancel for the same job being queued while one is
        // still in flight.
        if (jobId == null || jobId.trim().isEmpty() || pendingCancelInFlight) return;
        String activeJobId = activeJobIdForProbe();
        // A saved cancel for a job other than the active one is stale. It is removed and never
        // sent.
        if (!activeJobId.isEmpty() && !jobId.trim().equals(activeJobId)) {
            Log.i("AMiStage", "drop stale pending cancel. stale=" + jobId + " current=" + activeJobId);
            getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit().remove("pending_cancel_job_id").apply();
            return;
        }
        pendingCancelInFlight = true;
        GENERATION_EXECUTOR.execute(new CustomPetActionRunnable2(this, jobId, 6));
    }


    /**
     * A package is reused only if its dir holds co_create_manifest.json. Any error or a missing
     * manifest gives null.
     */
    private File reusablePackageForJob(CutoutResult result) {
        if (result == null) return null;
        String jobId = result.jobId == null ? "" : result.jobId.trim();
        if (jobId.isEmpty()) return null;
        try {
            String dirPath = GenerationDeliveryStore.packageDirForJob(this, deliveryKey(jobId));
            if (dirPath.isEmpty()) return null;
            File dir = new File(dirPath);
            if (dir.isDirectory() && new File(dir, "co_create_manifest.json").isFile()) {
                Log.i("CustomPetActivity", "reuse existing package for the same job. job=" + jobId
                        + " dir=" + dir.getName());
                return dir;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void runSingleStageGeneration(Uri uri) {
        GENERATION_EXECUTOR.execute(new CustomPetUriRunnable(this, uri, 1));
    }

    public static void forwardShapePreviewPath(CustomPetActivity activity, String message) {
        activity.onShapePreviewFailed(message);
    }

    public static void forwardBindActionDurationSelectorClick(CustomPetActivity activity, View view) {
        activity.onDurationButtonClicked(view);
    }

    public static void forwardCandidateTileHeights(CustomPetActivity activity) {
        activity.applyCandidateTileHeights();
    }

    private File saveDraftBitmap(int slot, Bitmap bitmap) {
        File file = draftFileForSlot(slot);
        File parent = file.getParentFile();
        // Returns null if the folder can't be made. A write failure also gives null, so callers
        // must handle null.
        if (parent != null && !parent.exists() && !parent.mkdirs()) return null;
        try (FileOutputStream output = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value is ignored. Transparency is kept.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            return file;
        } catch (Exception e) {
            Log.w("CustomPetActivity", "save draft image failed. slot=" + slot, e);
            return null;
        }
    }

    private void savePendingGeneratedPet(File packageDir, File previewFile) {
        if (packageDir == null || previewFile == null || !previewFile.exists()) return;
        String petName = etPetName == null ? "" : androidx.activity.h_2.trimmedText(etPetName);
        // A blank name falls back to the default pet name.
        if (petName.isEmpty()) petName = "我的桌宠";
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE)
                .edit()
                .putString("pending_package_dir", packageDir.getAbsolutePath())
                .putString("pending_preview_file", previewFile.getAbsolutePath())
                .putString("pending_pet_name", petName)
                .apply();
    }

    /**
     * Returns the same instance when no scaling is needed, so the caller must not recycle both.
     * Example: 2000x1000 with maxEdge 1024 gives scale 0.512 and a 1024x512 result.
     */
    private Bitmap scaleDownIfNeeded(Bitmap bitmap, int maxEdge) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longEdge = Math.max(width, height);
        if (longEdge <= maxEdge) return bitmap;

        float scale = maxEdge / (float) longEdge;
        return Bitmap.createScaledBitmap(
                bitmap,
                Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)),
                true
        );
    }

    private void scheduleCoverRetry(File packageDir, CoverGenerationClient.Session coverSession) {
        if (packageDir == null) return;
        // Retries the cover 5 s later on the main handler.
        mainHandler.postDelayed(new CustomPetSessionTask(this, coverSession, packageDir, 0), 5000);
    }

    private void schedulePendingCoverPoll(File packageDir, String jobId, CoverGenerationClient.Session coverSession) {
        if (packageDir == null || jobId == null || jobId.trim().isEmpty()) return;
        String finalJobId = jobId.trim();
        // Runs on its own thread, not the shared executor, so a slow cover poll does not hold up
        // generation tasks queued behind it.
        Thread poller = new Thread(new DeferredActionRunnable(8, this, coverSession, packageDir, finalJobId), "ami-late-cover");
        poller.start();
    }

    // 阶段面板可见时，进度条每次向目标值缓慢推进一小步，然后再次排期
    private void scheduleStageProgressCreep() {
        stageProgressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Apart from onDestroy, this exit is the only way the creep loop stops.
                if (CustomPetActivity.getGenerationStagePanel(CustomPetActivity.this) == null
                        || CustomPetActivity.getGenerationStagePanel(CustomPetActivity.this).getVisibility() != View.VISIBLE) return;
                float target;
                if ("full_running".equals(CustomPetActivity.getGenerationPhase(CustomPetActivity.this))) {
                    target = CustomPetActivity.getStageProgressTarget(CustomPetActivity.this);
                } else {
                    // Target is 11 per candidate plus 14, capped at 52. So 0 gives 14, 2 gives 36,
                    // 3 gives 47, and 4 or more gives 52.
                    target = Math.min(52f,
                            Math.round(CustomPetActivity.getShapeCandidates(CustomPetActivity.this).size() * 44f / 4f) + 6
                            + 8f);
                }
                // Steps of 0.7 every 1.5 s, each animated over 1.3 s. Within 1 of the target it
                // stops moving but keeps polling.
                if (CustomPetActivity.getStageProgressValue(CustomPetActivity.this) < target - 1f
                        && CustomPetActivity.getStageProgressBar(CustomPetActivity.this) != null) {
                    float next = Math.min(target, CustomPetActivity.getStageProgressValue(CustomPetActivity.this) + 0.7f);
                    CustomPetActivity.setStageProgressValue(CustomPetActivity.this, next);
                    ProgressBar bar = CustomPetActivity.getStageProgressBar(CustomPetActivity.this);
                    int from = CustomPetActivity.getStageProgressBar(CustomPetActivity.this).getProgress();
                    ObjectAnimator animator = ObjectAnimator.ofInt(bar, "progress", from, Math.round(next));
                    animator.setDuration(1300L);
                    animator.start();
                }
                // Reschedules on every tick, even when idle. The loop ends through the early return
                // when the panel is missing or hidden, or when onDestroy drops it.
                CustomPetActivity.rescheduleStageProgressCreep(CustomPetActivity.this);
            }
        }, 1500L);
    }

    private void scrollResultPreviewIntoView() {
        // Doesn't scroll if the generation card is already on screen.
        if (isGenerationCardOnScreen()) return;
        View scroll = findViewById(R.id.custom_pet_scroll);
        if (scroll != null && cardPreview != null) {
            scroll.post(new ActionDispatchRunnable(this, 20, scroll));
        }
    }

    private void scrollStageStepsToShapeOrRow(int slot) {
        View section = findViewById(R.id.sv_stage_steps);
        if (!(section instanceof ScrollView)) return;
        final ScrollView scroll = (ScrollView) section;
        // Gives up quietly if the stage steps are not in a ScrollView or the row is not found.
        View target = findViewById(quickStepRowId(slot));
        if (target == null) return;
        scroll.post(new ScrollRunnable(this, target, scroll));
    }

    private void selectDefaultExpressions() {
        // Replaces any earlier pick with the three defaults, in order, and marks the set as
        // defaults.
        selectedExpressions.clear();
        selectedExpressions.addAll(Arrays.asList(EXPRESSION_DEFAULT_IDS));
        refreshExpressionUi();
        expressionsUsedDefault = true;
    }

    private void selectDeliveredPetIfForeground(PetSettings settings, File packageDir, File previewFile, String petName) {
        // Switches the active pet only while this screen is focused and alive. A background
        // delivery leaves the settings unchanged.
        if (!hasWindowFocus() || isFinishing() || isDestroyed()) return;
        settings.setSelectedCustomPet(packageDir.getAbsolutePath(), previewFile.getAbsolutePath());
        settings.setCustomPetEnabled(true);
        settings.setCustomPetName(petName);
        settings.setCustomPetPackageDir(packageDir.getAbsolutePath());
        settings.setCustomPetImagePath(previewFile.getAbsolutePath());
        settings.setCustomPetUpdatedAt(System.currentTimeMillis());
        settings.setCurrentPetId("custom_local_pet");
    }

    private void setActionDuration(int duration) {
        if (isGenerating) return;
        // Accepts 2 to 5 seconds inclusive. Other values, or changes during generation, are
        // dropped without feedback.
        if (duration < 2 || duration > 5) return;
        actionDurationSeconds = duration;
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE)
                .edit()
                .putInt("custom_action_duration_seconds", duration)
                .apply();
        refreshActionDurationUi();

        HashMap<String, Object> props = new HashMap<>();
        props.put("action_duration_seconds", duration);
        props.put("path", createPathForTracking());
        trackCustomPetEvent("custom_action_duration_chosen", "action duration chosen", "success", props);
    }

    /**
     * Steps map to one of three stations, and only rows of the target's station that are at or
     * before the target step are shown. Later steps and other stations' rows stay hidden.
     */
    private void showQuickStepOld(int targetStep) {
        int activeStation = stationOfStep(targetStep);
        showStation(activeStation);

        int station = stationOfStep(targetStep);

        // Icon/label pairs for steps 2..8; step 3 is handled separately
        TextView[][] stageTexts = {
                {tvStageIcon2, tvStageLabel2},
                {null, null},
                {tvStageIcon4, tvStageLabel4},
                {tvStageIcon5, tvStageLabel5},
                {tvStageIcon6, tvStageLabel6},
                {tvStageIcon7, tvStageLabel7},
                {tvStageIcon8, tvStageLabel8}
        };

        View activeRow = null;

        for (int step = 1; step <= 8; step++) {
            View row = findViewById(quickStepRowId(step));
            if (row == null) {
                continue;
            }

            int currentStation = stationOfStep(step);
            boolean visible = currentStation == station;

            // Hide every other row on each call so rows from an earlier station or a later step
            // never linger.
            row.setVisibility(visible && step <= targetStep ? View.VISIBLE : View.GONE);

            if (!visible || step > targetStep) {
                continue;
            }

            if (step == targetStep) {
                activeRow = row;
            }

            if (step == 1) {
                View ok = findViewById(R.id.tv_stage_icon1);
                if (ok instanceof TextView) {
                    // Step 1 counts as done only when the target has moved past it, e.g. target 2
                    // gives ✓ and target 1 gives ●.
                    boolean done = step < targetStep;
                    ((TextView) ok).setText(done ? "✓" : "●");
                    ((TextView) ok).setTextColor(Color.parseColor(done ? "#639922" : "#185FA5"));
                }
                continue;
            }

            if (step == 3) {
                // Rows after the target were skipped above, so this state is 1 only for the target
                // row and 0 for every earlier row.
                setStageStepState(tvStageIcon3, tvStageLabel3, step >= targetStep ? 1 : 0);
                continue;
            }

            int index = step - 2;
            // Skips rows whose views were never bound. Without this, setStageStepState would get
            // null views.
            if (index < 0 || index >= stageTexts.length || stageTexts[index] == null || stageTexts[index][0] == null) {
                continue;
            }

            setStageStepState(stageTexts[index][0], stageTexts[index][1], step >= targetStep ? 1 : 0);
        }

        View scroll = findViewById(R.id.sv_stage_steps);
        if (scroll instanceof ScrollView && activeRow != null) {
            // Posted so the scroll runs after the visibility changes above are laid out. Otherwise
            // the row positions could be stale.
            scroll.post(new ScrollRunnable(this, (ScrollView) scroll, activeRow));
        }
    }

    /**
     * Builds the free-count code dialog in code. The redeem button's listener reads the input
     * field when clicked.
     */
    private void showRedeemCodeDialog() {
        // Showing a dialog on a finishing or destroyed activity fails with a window token error,
        // so bail out first.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.bg_calm_panel);
        int pad = dp(22);
        box.setPadding(pad, dp(18), pad, dp(14));

        TextView title = new TextView(this);
        title.setText("领取免费次数码");
        title.setTextColor(Color.parseColor("#245A78"));
        title.setTextSize(20);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        box.addView(title, new LinearLayout.LayoutParams(-1, -2));

        TextView desc = new TextView(this);
        desc.setText("AMi 目前还在内测阶段。为防止盗刷，每个账号有一定免费生成次数。次数用完或生成异常时，可通过反馈入口联系开发者处理。");
        desc.setTextColor(Color.parseColor("#5C8FB0"));
        desc.setTextSize(14);
        desc.setLineSpacing(dp(3), 1.0f);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(-1, -2);
        descLp.setMargins(0, dp(8), 0, 0);
        box.addView(desc, descLp);

        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("请输入免费次数码");
        input.setTextColor(Color.parseColor("#245A78"));
        input.setHintTextColor(Color.parseColor("#7FAAC5"));
        input.setPadding(dp(14), dp(14), dp(14), dp(14));
        input.setBackgroundResource(R.drawable.bg_calm_input);
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(-1, dp(50));
        inputLp.setMargins(0, dp(16), 0, 0);
        box.addView(input, inputLp);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        LinearLayout.LayoutParams btnRowLp = new LinearLayout.LayoutParams(-1, -2);
        btnRowLp.setMargins(0, dp(18), 0, 0);

        MaterialButton later = new MaterialButton(this, null);
        later.setText("稍后再说");
        later.setTextColor(Color.parseColor("#5F8EAE"));
        later.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        later.setElevation(0f);

        MaterialButton redeem = new MaterialButton(this, null);
        redeem.setText("兑换并继续");
        redeem.setTextColor(Color.WHITE);
        redeem.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2F9DE2")));
        redeem.setElevation(0f);
        LinearLayout.LayoutParams redeemLp = new LinearLayout.LayoutParams(dp(132), dp(46));
        redeemLp.setMargins(dp(10), 0, 0, 0);
        buttons.addView(later, new LinearLayout.LayoutParams(dp(104), dp(46)));
        buttons.addView(redeem, redeemLp);
        box.addView(buttons, btnRowLp);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(box);
        AlertDialog dialog = builder.create();
        later.setOnClickListener(new CustomPetDialogButtonListener(dialog, 0));
        redeem.setOnClickListener(new ClickActionRouter(this, input, dialog, 4));
        dialog.show();
        // The window background is cleared after show() so only the rounded panel drawable is
        // visible behind the content.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Does nothing in one-tap card mode or when the preview file is not on disk. Otherwise it
     * swaps the empty upload state for the image and its badge.
     */
    private void showShapePreview() {
        if (isOneTapCardMode()) {
            return;
        }
        if (shapePreviewFile == null || !shapePreviewFile.exists()) {
            return;
        }

        if (cardPreview != null) {
            cardPreview.setVisibility(View.VISIBLE);
        }

        if (ivPreview != null) {
            ivPreview.setImageURI(Uri.fromFile(shapePreviewFile));
            ivPreview.setVisibility(View.VISIBLE);
        }

        if (tvAigcPreviewBadge != null) {
            tvAigcPreviewBadge.setVisibility(View.VISIBLE);
        }

        if (emptyUploadState != null) {
            emptyUploadState.setVisibility(View.GONE);
        }
    }

    private void showStageActionPreview() {
        // Clear first so a failed decode never leaves the previous bitmap on screen.
        clearStageActionPreview();

        if (stageActionPreview == null || shapePreviewFile == null || !shapePreviewFile.exists()) {
            return;
        }

        try {
            stageActionPreviewBitmap = BitmapFactory.decodeFile(shapePreviewFile.getAbsolutePath());
        } catch (Exception e) {
            stageActionPreviewBitmap = null;
        }

        if (stageActionPreviewBitmap != null) {
            stageActionPreview.setImageBitmap(stageActionPreviewBitmap);
        }
    }

    private void showStagePhotoThumb() {
        if (ivStagePhotoThumb == null) {
            return;
        }

        // The photo thumbnail is only shown before step 4. From step 4 on, the shape image takes
        // its place.
        if (quickActiveStep >= 4) {
            ivStagePhotoThumb.setVisibility(View.GONE);
            return;
        }

        // Uses the first filled of the three slots. A negative slot means none are filled, which
        // hides the thumb.
        int slot = firstFilledSlot();
        Uri uri = slot < 0 ? null : selectedUris[slot];
        if (uri == null) {
            ivStagePhotoThumb.setVisibility(View.GONE);
            return;
        }

        try {
            // Decoded downsampled to about 120dp so a full camera photo is not loaded for a small
            // thumbnail.
            Bitmap bitmap = decodeSampledBitmap(uri, dp(120));
            if (bitmap == null) {
                ivStagePhotoThumb.setVisibility(View.GONE);
                return;
            }

            ivStagePhotoThumb.setImageBitmap(bitmap);
            ivStagePhotoThumb.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ivStagePhotoThumb.setVisibility(View.GONE);
        }
    }

    private void showStageShapeImage(Bitmap bitmap) {
        if (ivStageShape == null) {
            return;
        }

        // A recycled bitmap would fail when drawn, so it is treated like no image.
        if (bitmap == null || bitmap.isRecycled()) {
            ivStageShape.setVisibility(View.GONE);
            scrollStageStepsToShapeOrRow(quickActiveStep);
            return;
        }

        ivStageShape.setImageBitmap(bitmap);
        ivStageShape.setVisibility(View.VISIBLE);
        scrollStageStepsToShapeOrRow(quickActiveStep);
    }

    /**
     * Station index is 1-based. Stations below it show ✓, the one equal to it is active, and later
     * ones are grey. An index of 4 or more marks all three as done.
     */
    private void showStation(int index) {
        TextView[] dots = {tvStationDot1, tvStationDot2, tvStationDot3};
        TextView[] labels = {tvStation1, tvStation2, tvStation3};
        String[] names = {"处理图片", "生成图片", "生成动作"};

        for (int i = 0; i < 3; i++) {
            boolean done = i + 1 < index;
            boolean active = i + 1 == index;
            if (dots[i] != null) {
                // The active station hides its dot because its progress bar is shown in that spot.
                dots[i].setVisibility(active ? View.GONE : View.VISIBLE);
                dots[i].setText(done ? "✓" : "○");
                dots[i].setTextColor(Color.parseColor(done ? "#639922" : active ? "#185FA5" : "#B9C2C9"));
            }
            if (labels[i] != null) {
                labels[i].setText(names[i]);
                labels[i].setTextColor(Color.parseColor(done ? "#639922" : active ? "#185FA5" : "#B9C2C9"));
                labels[i].setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            }
        }

        int[] progressIds = {R.id.pb_station1, R.id.pb_station2, R.id.pb_station3};
        for (int i = 0; i < progressIds.length; i++) {
            ProgressBar progress = findViewById(progressIds[i]);
            if (progress != null) {
                progress.setVisibility(i + 1 == index ? View.VISIBLE : View.GONE);
            }
        }

        // Connector 1 joins stations 1 and 2, and connector 2 joins stations 2 and 3. Each is
        // painted once the station after it is reached.
        paintStationLine(1, index > 1);
        paintStationLine(2, index > 2);
    }

    private void showSupportDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.bg_calm_panel);
        box.setPadding(dp(22), dp(18), dp(22), dp(14));

        TextView title = new TextView(this);
        title.setText("内测反馈与次数说明");
        title.setTextColor(Color.parseColor("#245A78"));
        title.setTextSize(20);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        box.addView(title, new LinearLayout.LayoutParams(-1, -2));

        TextView desc = new TextView(this);
        desc.setText("AMi 还在内测中，生成效果和稳定性会继续优化。每个账号有一定免费生成次数；如果次数用完、生成异常，或你想反馈效果，可以联系开发者处理。");
        desc.setTextColor(Color.parseColor("#5C8FB0"));
        desc.setTextSize(14);
        desc.setLineSpacing(dp(3), 1.0f);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(-1, -2);
        descLp.setMargins(0, dp(8), 0, 0);
        box.addView(desc, descLp);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        LinearLayout.LayoutParams btnRowLp = new LinearLayout.LayoutParams(-1, -2);
        btnRowLp.setMargins(0, dp(18), 0, 0);

        MaterialButton close = new MaterialButton(this, null);
        close.setText("返回");
        close.setTextColor(Color.parseColor("#5F8EAE"));
        close.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        close.setElevation(0f);

        MaterialButton copy = new MaterialButton(this, null);
        copy.setText("复制微信");
        copy.setTextColor(Color.WHITE);
        copy.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2F9DE2")));
        copy.setElevation(0f);

        buttons.addView(close, new LinearLayout.LayoutParams(dp(104), dp(46)));
        LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(dp(132), dp(46));
        copyLp.setMargins(dp(10), 0, 0, 0);
        buttons.addView(copy, copyLp);
        box.addView(buttons, btnRowLp);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(box);
        AlertDialog dialog = builder.create();
        close.setOnClickListener(new CustomPetDialogButtonListener(dialog, 3));
        copy.setOnClickListener(new CustomPetClickListener2(this, dialog, 2));
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void shrinkStepsBoxToContent() {
        if (svStageSteps == null || llStageSteps == null) {
            return;
        }

        // Adds 14dp of slack below the list. Before layout getHeight() is 0, so the box falls to
        // the 120dp floor.
        int contentHeight = llStageSteps.getHeight() + dp(14);
        if (contentHeight <= 0) {
            return;
        }

        // Clamped to 120..260dp, e.g. 300dp of content becomes 260dp, which scrolls, and 80dp
        // becomes 120dp.
        int target = Math.max(dp(120), Math.min(contentHeight, dp(260)));
        ViewGroup.LayoutParams lp = svStageSteps.getLayoutParams();
        // Only resets the params when the height actually changes, to avoid a needless relayout.
        if (lp != null && lp.height != target) {
            lp.height = target;
            svStageSteps.setLayoutParams(lp);
        }
    }

    /**
     * Linear backoff capped at 4.5s: attempt 1 waits 1500ms, 2 waits 3000ms, and 3 or more wait
     * 4500ms. Attempt 0 or a negative attempt is treated as 1. This blocks the calling thread, so
     * it must not run on the main thread.
     */
    private void sleepBeforeGenerationRetry(int attempt) throws InterruptedException {
        long delayMs = 1500L * Math.max(1, attempt);
        Thread.sleep(Math.min(4500L, delayMs));
    }

    private File stageCandidatesCacheDir() {
        return GenCardStore.candidatesDir(CustomPetActivity.this);
    }

    /**
     * True if the shape is already shown with a drawable, or if the quick shape file exists on
     * disk to load it from.
     */
    private boolean stageShapeImageAvailable() {
        if (ivStageShape != null
                && ivStageShape.getVisibility() == View.VISIBLE
                && ivStageShape.getDrawable() != null) {
            return true;
        }

        File shapeFile = quickShapePreviewFile();
        return shapeFile != null && shapeFile.exists();
    }

    private void stageShowActionRunning() {
        // Leaves action mode before switching to the running layout.
        setStageActionMode(false);
        stageShowActionRunningInline();
    }

    /**
     * Running state for station 3. Steps 2-4 are marked done (0) and step 5 is active (1).
     */
    private void stageShowActionRunningInline() {
        showStation(3);

        applyQuickCardMode(stagePhotoCardMode);

        if (stageProgressBar != null) {
            stageProgressBar.setVisibility(View.GONE);
        }
        if (stageGridScroll != null) {
            stageGridScroll.setVisibility(View.GONE);
        }
        setStageTitle("正在为它制作桌宠", false);

        if (rowStageStep3 != null) {
            rowStageStep3.setVisibility(View.VISIBLE);
        }
        if (llStageBottomBar != null) {
            llStageBottomBar.setVisibility(View.GONE);
        }

        setStageStepState(tvStageIcon2, tvStageLabel2, 0);
        setStageStepState(tvStageIcon3, tvStageLabel3, 0);
        setStageStepState(tvStageIcon4, tvStageLabel4, 0);
        setStageStepState(tvStageIcon5, tvStageLabel5, 1);

        if (tvStageDetail2 != null) {
            tvStageDetail2.setText("形象已生成");
        }

        // The shape image is re-shown only if a drawable was already set. Nothing is decoded here.
        if (ivStageShape != null && ivStageShape.getDrawable() != null) {
            ivStageShape.setVisibility(View.VISIBLE);
            scrollStageStepsToShapeOrRow(quickActiveStep);
        }

        if (tvDiscoveryGuide != null) {
            tvDiscoveryGuide.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the state where candidates are finished. Quick flows skip the pick step entirely, so
     * they hide the grid and bottom bar and keep the step indicator moving instead.
     */
    private void stageShowCandidatesDone() {
        if (!quickStepsOwner()) applyQuickCardMode(false);
        boolean quickFlow = quickOneTapFlow || quickInlineMode;
        // No candidate slots are still being filled once this state is shown.
        pendingCandidateSlots = 0;
        setStageTitle(quickFlow ? "\u6b63\u5728\u4e3a\u5b83\u5236\u4f5c\u684c\u5ba0" : shapeCandidates.size() + " \u5f20\u5df2\u597d\uff0c\u8bf7\u9009\u4e00\u5f20", !quickFlow);
        if (!quickFlow) {
            // Haptic feedback is best effort. A failure there must not stop the rest of the stage
            // update.
            try {
                if (generationStagePanel != null) generationStagePanel.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            } catch (Exception ignored) {
            }
        }
        if (!quickStepsOwner()) showStation(2);
        setStageStepState(tvStageIcon2, tvStageLabel2, 0);
        setStageStepState(tvStageIcon3, tvStageLabel3, 0);
        if (tvStageDetail2 != null) tvStageDetail2.setText(quickFlow ? "\u5f62\u8c61\u5df2\u751f\u6210\uff0c\u6b63\u5728\u7ee7\u7eed\u751f\u6210\u52a8\u4f5c" : "\u70b9\u4e00\u4e0b\u9009\u4e2d\uff0c\u518d\u6309\u300c\u7528\u8fd9\u5f20\uff0c\u7ee7\u7eed\u300d");
        if (quickStepsOwner()) enterQuickStep(5);
        else showQuickStep(4);
        if (quickFlow) {
            if (llStageBottomBar != null) llStageBottomBar.setVisibility(View.GONE);
            if (stageGridScroll != null) stageGridScroll.setVisibility(View.GONE);
        }
        if (stageProgressBar != null) stageProgressBar.setVisibility(View.GONE);
    }

    /**
     * Shows candidate generation in progress. The one-tap flow hides the grid, progress bar and
     * shape image, so only the title and steps are shown.
     */
    private void stageShowCandidatesRunning() {
        if (quickOneTapFlow) setStageTitle("\u6b63\u5728\u4e3a\u5b83\u5236\u4f5c\u684c\u5ba0", false);
        else setStageTitle("\u6b63\u5728\u751f\u6210 4 \u5f20\u5f62\u8c61", false);
        if (!quickStepsOwner()) showStation(2);
        setStageStepState(tvStageIcon2, tvStageLabel2, 0);
        if (rowStageStep3 != null) rowStageStep3.setVisibility(View.VISIBLE);
        if (llStageBottomBar != null) llStageBottomBar.setVisibility(quickOneTapFlow ? View.GONE : View.VISIBLE);
        setStageStepState(tvStageIcon3, tvStageLabel3, 0);
        setStageStepState(tvStageIcon4, tvStageLabel4, 1);
        if (tvStageDetail2 != null) tvStageDetail2.setText(quickOneTapFlow ? "\u6b63\u5728\u751f\u6210" : candidateProgressText(0));
        if (quickOneTapFlow) {
            if (stageGridScroll != null) stageGridScroll.setVisibility(View.GONE);
            if (stageProgressBar != null) stageProgressBar.setVisibility(View.GONE);
            if (ivStageShape != null) ivStageShape.setVisibility(View.GONE);
        }
        showStagePhotoThumb();
        // Quick flows show steps 5-8 as pending placeholders.
        boolean inlineLegacyFlow = quickOneTapFlow || quickInlineMode || quickEntryDismissed;
        int stepVisibility = inlineLegacyFlow ? View.VISIBLE : View.GONE;
        TextView[] stepIcons = new TextView[]{tvStageIcon5, tvStageIcon6, tvStageIcon7, tvStageIcon8};
        TextView[] stepLabels = new TextView[]{tvStageLabel5, tvStageLabel6, tvStageLabel7, tvStageLabel8};
        for (int i = 0; i < stepIcons.length; i++) {
            if (stepIcons[i] != null) stepIcons[i].setVisibility(stepVisibility);
            if (stepLabels[i] != null) stepLabels[i].setVisibility(stepVisibility);
            if (inlineLegacyFlow && stepIcons[i] != null) {
                stepIcons[i].setText("\u25cb");
                stepIcons[i].setTextColor(Color.parseColor("#B9C2C9"));
                if (stepLabels[i] != null) stepLabels[i].setTextColor(Color.parseColor("#97A3AC"));
            }
        }
        if (inlineLegacyFlow) {
            // Cleared before entering step 4, so a value left from an earlier run is not carried
            // into this one.
            quickMaxStep = 0;
            if (quickStepsOwner()) enterQuickStep(4);
            else {
                clearQuickStageAnchor();
                showQuickStep(4);
            }
        }
        if (stagePhotoCardMode) applyQuickCardMode(true);
        // Nothing can be used until a candidate is picked, so the use button starts disabled with
        // a prompt.
        if (btnStageUse != null) {
            btnStageUse.setText("\u8bf7\u5148\u9009\u4e00\u5f20");
            setStageButtonEnabled(btnStageUse, false);
        }
        setStageButtonEnabled(btnStageRegenerate, false);
        if (stageProgressBar != null) {
            stageProgressBar.setVisibility(quickOneTapFlow ? View.GONE : View.VISIBLE);
        }
        animateStageProgress(6.0f);
    }

    /**
     * The use button is reused as the retry button here. stageRetryMode records that switch for
     * later handling.
     */
    private void stageShowRetry() {
        stageRetryMode = true;
        setStageActionMode(false);
        setStageTitle("\u8fd9\u6b21\u6ca1\u505a\u51fa\u6765\uff0c\u53ef\u4ee5\u91cd\u8bd5", false);
        setStageStepState(tvStageIcon4, tvStageLabel4, 3);
        setStageGridDim(false);
        if (stageProgressBar != null) stageProgressBar.setVisibility(View.GONE);
        if (btnStageUse != null) {
            btnStageUse.setText("\u91cd\u8bd5");
            setStageButtonEnabled(btnStageUse, true);
        }
        // Regenerating only makes sense when earlier candidates exist.
        setStageButtonEnabled(btnStageRegenerate, !shapeCandidates.isEmpty());
    }

    /**
     * Returns without doing anything if the directory is missing or the job id is blank.
     */
    private void startEmotionBackgroundUpgrade(File markerDir, String jobId, String userId) {
        if (markerDir == null || !markerDir.exists() || jobId == null || jobId.trim().isEmpty()) return;
        // The upgrade details are written to preferences before the work is queued. apply() writes
        // them asynchronously. The job id is trimmed for storage but passed untrimmed to
        // prepareWorkDir, and a null user id is stored as an empty string.
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit()
                .putString("emotion_upgrade_job_id", jobId.trim())
                .putString("emotion_upgrade_package_dir", markerDir.getAbsolutePath())
                .putString("emotion_upgrade_user_id", userId == null ? "" : userId.trim())
                .apply();
        EMOTION_UPGRADE_EXECUTOR.execute(new CustomPetFileTask(this, markerDir, jobId, userId, 1));
    }

    private void startFastPreviewRequest(Uri sourceUri, long tokenAtStart) {
        PREVIEW_EXECUTOR.execute(() -> runFastPreviewRequest(sourceUri, tokenAtStart));
    }

    private void startFullGenerationFromConfirmedPreview() {
        if (isMockFlowEnabled()) {
            Log.i("AMiStage", "mock flow: skip real action generation");
            if (tvStageDetail2 != null) tvStageDetail2.setText("\u5f62\u8c61\u5df2\u751f\u6210");
            // In mock flow the screen leaves after 5 s. The destroyed check stops it from
            // navigating from an activity that has already gone.
            mainHandler.postDelayed(() -> {
                if (isDestroyed()) return;
                exitToMineAfterDelivery();
            }, 5000L);
            return;
        }
        String previewId = shapePreviewId == null ? "" : shapePreviewId.trim();
        // Duplicate guard. If the same preview already has a job that is running or delivered, the
        // screen mirrors that job instead of starting a second one. An empty preview id skips this
        // guard and the next one.
        if (!previewId.isEmpty() && previewId.equals(sharedGenerationPreviewId)) {
            boolean running = sharedGenerationRunning && sharedGenerationJobId != null && !sharedGenerationJobId.trim().isEmpty();
            boolean delivered = sharedGenerationJobId != null && !sharedGenerationJobId.trim().isEmpty()
                    && GenerationDeliveryStore.isDelivered(this, deliveryKey(sharedGenerationJobId));
            if (running || delivered) {
                Log.i("AMiStage", "skip duplicate from-preview start. job=" + sharedGenerationJobId + " inFlight=" + running + " delivered=" + delivered);
                applySharedGenerationState();
                return;
            }
        }
        // A preview that was already delivered is never generated again. The screen goes straight
        // to the exit path.
        if (!previewId.isEmpty() && previewId.equals(sharedDeliveredPreviewId)) {
            Log.i("AMiStage", "skip from-preview start: preview already delivered");
            exitToMineAfterDelivery();
            return;
        }
        // Without a usable approved preview there is nothing to generate from. The stage panel
        // shows retry if it is visible, otherwise a toast is shown and the buttons are restored.
        if (!ensureApprovedShapePreviewReady()) {
            if (generationStagePanel != null && generationStagePanel.getVisibility() == View.VISIBLE) stageShowRetry();
            else {
                Toast.makeText(this, "\u5f62\u8c61\u9884\u89c8\u5df2\u5931\u6548\uff0c\u8bf7\u70b9\u300c\u91cd\u65b0\u751f\u6210\u300d", Toast.LENGTH_SHORT).show();
                setButtonsForGenerating(false);
            }
            return;
        }
        // Shared state is reset before the request is queued, so a screen reading it never sees
        // the previous run's result paths or failure flag.
        enterGenerationStage();
        stageShowActionRunning();
        isGenerating = true;
        generationPhase = "full_running";
        generationCancelled = false;
        sharedGenerationRunning = true;
        sharedGenerationCancelled = false;
        sharedGenerationFailed = false;
        sharedGenerationStartedAtMs = System.currentTimeMillis();
        sharedGenerationProgress = 0;
        sharedGenerationStatus = "\u6b63\u5728\u4e3a\u5b83\u5236\u4f5c\u52a8\u4f5c";
        sharedGeneratedPackagePath = "";
        sharedGeneratedPreviewPath = "";
        // Every start gets a fresh attempt id. The job id stays empty here and is filled in
        // elsewhere.
        String attemptId = AssetIds.newRequestId("PET");
        currentGenerationAttemptId = attemptId;
        sharedGenerationAttemptId = attemptId;
        sharedGenerationJobId = "";
        currentGenerationJobId = "";
        // Recording the preview id here is what lets the duplicate guard above catch a second
        // start for the same preview.
        sharedGenerationPreviewId = shapePreviewId == null ? "" : shapePreviewId.trim();
        currentGenerationCall = null;

        sharedGenerationStatus = "\u6b63\u5728\u4e3a\u5b83\u5236\u4f5c\u52a8\u4f5c";

        clearPendingGeneratedPet();

        generatedPackageDir = null;
        generatedPreviewFile = null;

        // Persisted before the request is queued, so the saved state already reflects this run.
        persistTwoStageGenerationState();

        startGenerationStatusTicker("\u6b63\u5728\u4e3a\u5b83\u5236\u4f5c\u52a8\u4f5c");
        publishCreatePetRunning();

        setButtonsForGenerating(true);
        showShapePreview();

        emptyUploadState.setVisibility(View.GONE);
        hidePetNameInput();

        btnAddToConsole.setVisibility(View.GONE);
        hideGeneratedShareButton();

        if (staticEscapePanel != null) staticEscapePanel.setVisibility(View.GONE);
        showLegacyProgressPanel();
        // Starts at 55 because the upload and shape steps are already marked done just below.
        setProgress(55, "\u6b63\u5728\u4e3a\u5b83\u5236\u4f5c\u52a8\u4f5c");

        setGenerationRunningAffordances(true);
        setStepState(tvUploadStep, progressUploadStep, "\u5f62\u8c61\u5df2\u786e\u8ba4", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, "\u900f\u660e\u5f62\u8c61\u5df2\u751f\u6210", "done");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "\u6b63\u5728\u751f\u6210\u52a8\u4f5c", "loading");
        tvActionGenerateDetail.setText("\u5c06\u4f7f\u7528\u5f53\u524d\u786e\u8ba4\u7684\u5f62\u8c61\u5236\u4f5c\u684c\u5ba0");


        trackCustomPetEvent("custom_pet_full_generation_start", "start full pet from preview", "start", null);
        enqueueFullGenerationRequest();
    }

    private void startGenerationStatusTicker(String baseText) {
        generationUiStartedAtMs = System.currentTimeMillis();
        generationTickerFrame = 0;
        generationStatusBase = baseText == null ? "" : baseText;
        // Removing any pending callback first keeps a single ticker loop running when this is
        // called again.
        mainHandler.removeCallbacks(generationStatusTicker);
        mainHandler.post(generationStatusTicker);
    }

    /**
     * One-tap entry. It needs at least one selected photo, and a negative slot means none was
     * found.
     */
    private void startQuickOneTapGeneration() {
        int slot = firstFilledSlot();
        if (slot < 0 || selectedUris[slot] == null) {
            Toast.makeText(this, "\u8bf7\u5148\u9009\u62e9\u4e00\u5f20\u56fe\u7247", Toast.LENGTH_SHORT).show();
            return;
        }
        quickEntryDismissed = true;
        quickOneTapFlow = true;
        trackCreatePath("one_tap");
        // This flag is written to preferences so the one-tap run is recorded outside this activity
        // instance.
        getSharedPreferences("custom_pet_creator", MODE_PRIVATE).edit().putBoolean("quick_one_tap_running", true).apply();
        applyQuickEntry(false);
        // The one-tap flow uses fixed choices: the chibi style, a 3-second action, a cover, and an
        // empty name.
        setCustomStyle("chibi");
        setActionDuration(3);
        setMakeCover(true);
        if (etPetNameInline != null) etPetNameInline.setText("");
        trackCustomPetEvent("custom_quick_one_tap", "quick one-tap generate", "start", null);
        startQuickOneTapLegacyGeneration();
    }

    private void startQuickOneTapLegacyGeneration() {
        stageRetryMode = false;
        int slot = firstFilledSlot();
        if (slot < 0 || selectedUris[slot] == null) {
            Toast.makeText(this, "\u8bf7\u5148\u9009\u62e9\u4e00\u5f20\u56fe\u7247", Toast.LENGTH_SHORT).show();
            return;
        }
        // Expressions fall back to the defaults because the one-tap flow never shows the
        // expression picker.
        selectDefaultExpressions();
        final Uri sourceUri = selectedUris[slot];
        activeSlot = slot;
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
        String attemptId = AssetIds.newRequestId("PET");
        currentGenerationAttemptId = attemptId;
        sharedGenerationAttemptId = attemptId;
        sharedGenerationJobId = "";
        currentGenerationJobId = "";
        currentGenerationCall = null;
        generationPhase = "full_running";
        // This path records single-stage state, unlike the from-preview path, which records
        // two-stage state.
        persistSingleStageGenerationState();
        publishCreatePetRunning();
        // Marks the create task as unfinished until generation reports an outcome.
        CreatePetDotStore.setCreateTaskUnfinished(this, true);

        // 3) 接力提交前清理上次结果
        clearPendingGeneratedPet();

        generatedPackageDir = null;
        generatedPreviewFile = null;

        // 4) UI 切换到生成态
        setButtonsForGenerating(true);

        // 快速入口：先隐藏宠物名字输入
        hidePetNameInput();

        if (cardPreview != null) cardPreview.setVisibility(View.GONE);
        if (ivPreview != null) {
            ivPreview.setImageDrawable(null);
            ivPreview.setVisibility(View.GONE);
        }
        if (tvAigcPreviewBadge != null) tvAigcPreviewBadge.setVisibility(View.GONE);
        if (emptyUploadState != null) emptyUploadState.setVisibility(View.GONE);

        // 创建期间不展示“添加到页面”和分享按钮
        btnAddToConsole.setVisibility(View.GONE);
        hideGeneratedShareButton();

        if (staticEscapePanel != null) staticEscapePanel.setVisibility(View.GONE);
        showLegacyProgressPanel();
        setGenerationRunningAffordances(true);
        enterGenerationStage();
        stageShowCandidatesRunning();

        trackCreatePath("custom");
        HashMap<String, Object> params = new HashMap<>();
        params.put("path", createPathForTracking());
        params.put("style_id", customStyleId);
        params.put("action_duration_seconds", actionDurationSeconds);
        params.put("make_cover", makeCover);
        params.put("expressions", TextUtils.join(",", selectedExpressions));
        params.put("expression_count", selectedExpressions.size());
        params.put("expressions_default", expressionsUsedDefault);
        // Counts the non-null slots, so the value is between 0 and 3.
        int photoCount = 0;
        for (Uri each : selectedUris) {
            if (each != null) photoCount++;
        }
        params.put("photo_count", photoCount);
        trackCustomPetEvent("pet_create_submit", "\u751f\u6210\u63d0\u4ea4", "start", params);
        trackCustomPetEvent("custom_pet_image_process_start", "start image processing", "start", null);

        // Runs on the shared single-thread executor, so it starts only after earlier queued tasks
        // finish.
        GENERATION_EXECUTOR.execute(new CustomPetUriRunnable(this, sourceUri, 0));
    }

    private void startShapePreviewGeneration() {
        int slot = firstFilledSlot();
        if (slot < 0 || selectedUris[slot] == null) {
            Toast.makeText(this, "请先选择一张图片", Toast.LENGTH_SHORT).show();
            return;
        }

        // All of this state is reset before persistTwoStageGenerationState, so the saved state
        // shows a new attempt with an empty job id and no earlier package or preview.
        clearShapePreview(true);
        isGenerating = true;
        // Both the instance and the shared cancel flags are cleared, so a cancel from an earlier
        // run cannot stop this one.
        generationCancelled = false;
        sharedGenerationCancelled = false;
        generationPhase = "preview_running";
        currentGenerationJobId = "";
        currentGenerationAttemptId = AssetIds.newRequestId("PET");
        generatedPackageDir = null;
        generatedPreviewFile = null;
        persistTwoStageGenerationState();
        setButtonsForGenerating(true);
        hidePetNameInput();
        if (cardPreview != null) {
            cardPreview.setVisibility(View.GONE);
        }
        if (ivPreview != null) {
            ivPreview.setImageDrawable(null);
            ivPreview.setVisibility(View.GONE);
        }
        if (tvAigcPreviewBadge != null) {
            tvAigcPreviewBadge.setVisibility(View.GONE);
        }
        showLegacyProgressPanel();
        publishCreatePetRunning();
        setProgress(20, "正在生成宠物形象");
        setStepState(tvUploadStep, progressUploadStep, "图片已准备", "done");
        setStepState(tvImageProcessStep, progressImageProcessStep, "正在生成透明形象", "loading");
        setStepState(tvActionGenerateStep, progressActionGenerateStep, "", "pending");
        tvActionGenerateDetail.setText("这一步不会生成动作");
        trackCustomPetEvent("custom_pet_preview_start", "start pet shape preview", "start", null);

        final Uri uri = selectedUris[slot];
        // A null style falls back to "auto", and only "auto" turns on the quick one-tap flow.
        final String styleId = customStyleId != null ? customStyleId : "auto";
        final String promptTweak = etCustomPetPrompt != null
                ? h_2.trimmedText(etCustomPetPrompt) : "";
        final boolean quickOneTap = "auto".equals(styleId);
        final boolean regenerateOnly = !"keep".equals(styleId);
        // The pick is reset before any candidate arrives, so a selection from the previous run
        // cannot enable the use button.
        candidatePickSettled = false;
        candidateSelectedIndex = -1;

        enterGenerationStage();
        stageShowCandidatesRunning();

        // The task gets values read on the main thread now, so later edits to the page do not
        // change this run.
        PREVIEW_EXECUTOR.execute(new ShapeGenerationTask(this, regenerateOnly, uri, styleId, promptTweak, quickOneTap));
    }


    /**
     * Steps up to 3, including zero and negatives, map to station 1. Steps 4 to 5 map to station
     * 2, and anything higher maps to station 3.
     */
    private int stationOfStep(int step) {
        if (step <= 3) return 1;
        if (step <= 5) return 2;
        return 3;
    }

    private void stopGenerationStatusTicker() {
        mainHandler.removeCallbacks(generationStatusTicker);
        // The frame is reset so the next run starts from the first dot pattern.
        generationTickerFrame = 0;
    }

    private boolean summonNewPetToDesktop(File packageDir, File sourceFile) {
        try {
            if (packageDir == null || sourceFile == null || !sourceFile.exists()) {
                return false;
            }
            // The detail screen is started only while this page has focus and is not finishing or
            // destroyed.
            if (!hasWindowFocus() || isFinishing() || isDestroyed()) {
                return false;
            }
            Intent detailIntent = new Intent(this, CustomPetDetailActivity.class);
            detailIntent.putExtra("extra_package_dir", packageDir.getAbsolutePath());
            detailIntent.putExtra("expected_pet_id",
                    PetIdentity.resolve(packageDir, ""));
            detailIntent.putExtra("summon_after_detail_display", true);
            startActivity(detailIntent);
            return true;
        } catch (Exception e) {
            Log.w("CustomPetActivity", "summon new pet failed", e);
            return false;
        }
    }

    private void syncCandidatePicker() {
        if (stageGridRoot == null) return;
        // Every view list and the current row are cleared first, so a rebuild never duplicates
        // cells. A null row forces a new row for the first cell.
        stageGridRoot.removeAllViews();
        candidateViews.clear();

        candidateTileImages.clear();
        candidateCellViews.clear();
        candidateGridRow = null;
        int cols = 2;
        pendingCandidateSlots = 0;
        // 生成中为尚未返回的候选图预留占位格，凑满 4 格
        if (isGenerating && !quickOneTapFlow && !"full_running".equals(generationPhase)) {
            // Placeholders top the grid up to four cells and never go below zero. With 1 ready and
            // 1 failed there are 2 pending cells, and with 5 ready there are none.
            pendingCandidateSlots = Math.max(0, 4
                    - shapeCandidates.size() - candidateFailedSlots.size());
        }
        for (int i = 0; i < shapeCandidates.size(); i++) {
            if (i % cols == 0 || candidateGridRow == null) {
                candidateGridRow = new LinearLayout(this);
                candidateGridRow.setOrientation(LinearLayout.HORIZONTAL);
                stageGridRoot.addView(candidateGridRow);
            }
            appendCandidateCell(candidateGridRow, i);
        }
        for (FailedCandidateSlot failed : candidateFailedSlots) {
            // Row breaks follow the size of candidateCellViews, not a loop index, so failed and
            // pending cells continue a partly filled row. This only holds if each appended cell is
            // added to that list.
            if (candidateGridRow == null || candidateCellViews.size() % cols == 0) {
                candidateGridRow = new LinearLayout(this);
                candidateGridRow.setOrientation(LinearLayout.HORIZONTAL);
                stageGridRoot.addView(candidateGridRow);
            }
            appendFailedCandidateCell(candidateGridRow, failed);
        }
        for (int i = 0; i < pendingCandidateSlots; i++) {
            if (candidateGridRow == null || candidateCellViews.size() % cols == 0) {
                candidateGridRow = new LinearLayout(this);
                candidateGridRow.setOrientation(LinearLayout.HORIZONTAL);
                stageGridRoot.addView(candidateGridRow);
            }
            appendPendingCandidateCell(candidateGridRow);
        }

        // In the full_running phase the detail text and stage progress are left alone, so
        // candidate counts do not overwrite full-generation progress.
        if (tvStageDetail2 != null && !"full_running".equals(generationPhase)) {
            if (isGenerating) {
                tvStageDetail2.setText(quickOneTapFlow
                        ? "正在生成"
                        : candidateProgressText(shapeCandidates.size()));
            } else if (!candidateFailedSlots.isEmpty()) {
                tvStageDetail2.setText(shapeCandidates.size() + " 张可用，"
                        + candidateFailedSlots.size() + " 张生成失败，点选可用的一张后按「用这张，继续」");
            } else {
                tvStageDetail2.setText(shapeCandidates.size() + " 张已出齐");
            }
        }
        if (isGenerating && !shapeCandidates.isEmpty() && !"full_running".equals(generationPhase)) {
            // Candidates fill the progress bar from 6 to 50 in steps of 11. One ready candidate
            // gives 11 + 6 = 17, and all four give 44 + 6 = 50.
            float pct = shapeCandidates.size() * 44.0F / 4.0F;
            animateStageProgress(Math.round(pct) + 6.0F);
        }

        updateStageUseEnabled();
        if (btnStageRegenerate != null) {
            setStageButtonEnabled(btnStageRegenerate, !isGenerating && !shapeCandidates.isEmpty());
        }
        if (stageGridScroll != null) {
            stageGridScroll.post(new CustomPetActivityTask(this, 11));
        }
        refreshCandidateSelection();
    }

    private void syncCreatePetDotForVisibleResult() {
        // Only the instance currently in front clears the dot. Other instances leave it as it is.
        if (foregroundActivity != this) {
            return;
        }
        CreatePetDotStore.clear(this);
    }

    private void syncResultCleanLayout() {
        // A result counts as visible only when both are set and the preview file exists on disk.
        boolean resultVisible = generatedPackageDir != null && generatedPreviewFile != null && generatedPreviewFile.exists();
        boolean stageCardMode = isStageCardMode();
        boolean finalOutputVisible = resultVisible || stageCardMode;
        int clutterVisibility = finalOutputVisible ? View.GONE : View.VISIBLE;
        int optionalVisibility = finalOutputVisible ? View.GONE : View.VISIBLE;

        if (imageSlotRow != null) imageSlotRow.setVisibility(clutterVisibility);
        if (tvImageSlotHint != null) tvImageSlotHint.setVisibility(clutterVisibility);
        View uploadTitle = findViewById(R.id.tv_upload_section_title);
        if (uploadTitle != null) uploadTitle.setVisibility(clutterVisibility);
        if (llStyleSelector != null) llStyleSelector.setVisibility(clutterVisibility);
        if (llBodyTypeSelector != null) llBodyTypeSelector.setVisibility(clutterVisibility);
        if (llActionDuration != null) llActionDuration.setVisibility(finalOutputVisible ? View.GONE : View.VISIBLE);

        View coverOption = findViewById(R.id.ll_cover_option);
        if (coverOption != null) coverOption.setVisibility(clutterVisibility);
        View promptTweak = findViewById(R.id.ll_prompt_tweak);
        if (promptTweak != null) promptTweak.setVisibility(clutterVisibility);
        View petNameInput = findViewById(R.id.ll_pet_name_input);
        if (petNameInput != null) petNameInput.setVisibility(clutterVisibility);
        if (llExpressionOption != null) llExpressionOption.setVisibility(optionalVisibility);

        View resumeHint = findViewById(R.id.tv_generation_resume_hint);
        if (resumeHint != null) resumeHint.setVisibility(clutterVisibility);

        if (finalOutputVisible) {
            View progressPanel = findViewById(R.id.progress_panel);
            if (progressPanel != null) progressPanel.setVisibility(View.GONE);
        }
    }

    // 供回调类使用的静态转发方法
    public static void relayGenerationFailed(CustomPetActivity host, Exception e) {
        host.showFailureForException(e);
    }

    public static void relayFullGenerationStart(CustomPetActivity host) {
        host.startFullGenerationFromConfirmedPreview();
    }

    public static void relayCandidateClick(CustomPetActivity host, int index, View v) {
        host.onCandidateCellTap(index, v);
    }

    private void toggleExpression(String expr) {
        // Expressions cannot change while generating.
        if (isGenerating) return;
        if (selectedExpressions.contains(expr)) {
            selectedExpressions.remove(expr);
        } else {
            selectedExpressions.add(expr);
        }
        refreshExpressionUi();
        // Any manual toggle marks the expressions as no longer the defaults.
        expressionsUsedDefault = false;

        Map<String, Object> p = new HashMap<>();
        // LinkedHashSet keeps insertion order, so the joined list follows the order the
        // expressions were chosen.
        p.put("expressions", TextUtils.join(",", selectedExpressions));
        p.put("count", selectedExpressions.size());
        p.put("path", createPathForTracking());
        trackCustomPetEvent("custom_expressions_chosen", "expressions chosen", "success", p);
    }

    private void trackCreatePath(String path) {
        if (path == null || path.isEmpty()) return;
        // Only the first path chosen is recorded, and later choices are ignored. createPathChosen
        // must be non-null here.
        if (!createPathChosen.isEmpty()) return;
        createPathChosen = path;
        Map<String, Object> p = new HashMap<>();
        p.put("path", path);
        trackCustomPetEvent("pet_create_path_chosen", "生成方式选择", "success", p);
    }

    private void trackCustomPetEvent(String eventName, String label, String status, Map<String, Object> extra) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("source", "custom_pet_page");
        payload.put("result_status", status == null ? "unknown" : status);
        // activeSlot must index a row of selectedSizes that holds the width at 0 and the height at
        // 1.
        payload.put("image_width", selectedSizes[activeSlot][0]);
        payload.put("image_height", selectedSizes[activeSlot][1]);
        payload.put("output_size_px", 512);
        payload.put("supported_formats", "jpg,png,webp,bmp");
        payload.put("overlay_enabled", Settings.canDrawOverlays(this));
        if (extra != null) {
            // Keys in extra are added after the defaults, so they override source, result_status
            // and the image fields.
            payload.putAll(extra);
        }
        // Ids passed in extra take precedence. Otherwise the instance job id is used before the
        // shared one, and blank ids are left out.
        if (!payload.containsKey("generation_attempt_id")) {
            String attemptId = activeGenerationAttemptId();
            if (!attemptId.isEmpty()) {
                payload.put("generation_attempt_id", attemptId);
            }
        }
        if (!payload.containsKey("job_id")) {
            String scopedJobId;
            if (currentGenerationJobId != null && !currentGenerationJobId.trim().isEmpty()) {
                scopedJobId = currentGenerationJobId;
            } else {
                scopedJobId = sharedGenerationJobId;
            }
            if (scopedJobId != null && !scopedJobId.trim().isEmpty()) {
                payload.put("job_id", scopedJobId.trim());
            }
        }
        PetSummonHelpers.logEventLocally(this, eventName, payload);
        OperationTracker.track(this, eventName, label, 0L, payload, null);
    }

    public static void relayCreateButtonClick(CustomPetActivity host, View v) {
        host.onUseCandidateClick(v);
    }

    public static void relayGenerationFailedCleanup(CustomPetActivity host) {
        host.finishRehearsalDemo();
    }

    public static void relayBodyTypeClick(CustomPetActivity host, View v) {
        host.onBodyTypeButtonClicked(v);
    }

    private void updateGenerateButtonLabel() {
        if (btnGenerate == null) {
            return;
        }

        btnGenerate.setText("开始生成");
    }

    private void updateGenerationStatusText() {
        if (tvStatus == null) {
            return;
        }
        // Without a running generation or a start time, the plain base text is shown and the dot
        // frame does not advance.
        if (!isGenerating || generationUiStartedAtMs <= 0L) {
            tvStatus.setText(generationStatusBase);
            return;
        }
        // Elapsed time is floored at zero in case the clock moves backwards.
        long elapsedSec = Math.max(0, (System.currentTimeMillis() - generationUiStartedAtMs) / 1000L);
        String[] dotFrames = new String[]{" .", " ..", " ...", " .."};
        StringBuilder status = new StringBuilder();
        status.append(generationStatusBase != null ? generationStatusBase : "");
        // Frames cycle every four ticks, so frame 5 shows " ..".
        status.append(dotFrames[generationTickerFrame % dotFrames.length]);
        status.append("\n已等待 ").append(formatElapsed(elapsedSec));
        // The 600 second check comes first so the longer wait message wins. At 200 seconds only
        // the 180 second message shows.
        if (elapsedSec >= 600L) {
            status.append("，生成时间较长，请稍后再看");
        } else if (elapsedSec >= 180L) {
            status.append("，AI 还在生成中，可以先切到别的 App");
        }
        tvStatus.setText(status.toString());
        generationTickerFrame++;
    }


    private void updateStageUseEnabled() {
        if (btnStageUse == null || stageRetryMode) {
            return;
        }
        // Use needs generation finished, at least one candidate and a selection. In retry mode the
        // button is left untouched.
        boolean enabled = !isGenerating && !shapeCandidates.isEmpty() && candidateSelectedIndex >= 0;
        setStageButtonEnabled(btnStageUse, enabled);
        btnStageUse.setText(enabled ? "用这张，继续" : "请先选一张");
    }

    // Maps a generation failure code to the message shown to the user, with the support code appended.
    private String userFacingGenerationError(String rawError, String fallback) {
        if (rawError == null || rawError.trim().isEmpty()) {
            return fallback + "（AMI-N13-UNKNOWN）";
        }
        String code = generationSupportCode(rawError);
        // Exact matches are tested before the prefix and substring tests below. A code that
        // matches both an exact value and a substring test gets the message of the earlier branch.
        if ("input_image_sensitive".equals(rawError)) {
            return "照片没通过平台审核，换一张照片再试试（" + code + "）";
        }
        if ("daily_limit_exceeded".equals(rawError)) {
            return "免费生成次数已用完。AMi 目前还在内测阶段，可通过反馈入口联系开发者领取免费次数码。（" + code + "）";
        }
        if ("provider_account_unavailable".equals(rawError)) {
            return "生成服务账户暂时不可用，已停止重复扣次数，请稍后重试（" + code + "）";
        }
        if ("generation_upstream_temporarily_unavailable".equals(rawError)
                || "generation_provider_rate_limited".equals(rawError)) {
            return "生成服务暂时波动，请稍后重试（" + code + "）";
        }
        // This is a prefix match, so codes carrying extra detail after the name still land here.
        if (rawError.startsWith("missing_verified_action_frames")) {
            return "动作素材不完整，请重新生成一次（" + code + "）";
        }
        if (rawError.contains("required_action_generation_failed")
                || rawError.contains("wrong_frame_count")) {
            return "动作生成规则不匹配，请稍后重试（" + code + "）";
        }
        if (rawError.contains("area_popping")
                || rawError.contains("near_full_cell")
                || rawError.contains("width_popping")
                || rawError.contains("height_popping")) {
            return "动作变化过大，已自动拦截，请重新生成（" + code + "）";
        }
        if (rawError.contains("idle_action_pipeline_failed")) {
            return "AI 动作生成未完成，请稍后重试（" + code + "）";
        }
        if ("upload_too_large".equals(rawError)) {
            return "图片过大，请换一张更小的图片重试（" + code + "）";
        }
        // The http_ codes split two ways: isServerUnavailableFailure picks the service-unavailable
        // message, otherwise the network message is shown.
        if ("network_error".equals(rawError) || rawError.startsWith("http_")) {
            return isServerUnavailableFailure(rawError)
                    ? "生成服务暂时不可用，请稍后重试（" + code + "）"
                    : "网络连接失败，请检查网络后重试（" + code + "）";
        }
        if ("cutout_exception".equals(rawError)) {
            return "图片处理异常，请换一张图片重试（" + code + "）";
        }
        if ("invalid_cutout_image".equals(rawError)) {
            return "生成结果不可用，请换一张图片重试（" + code + "）";
        }
        if ("missing_upload_image".equals(rawError)) {
            return "请先选择一张宠物图片（" + code + "）";
        }
        if ("candidate_generation_failed".equals(rawError)
                || "preview_failed".equals(rawError)
                || "missing_preview_id".equals(rawError)) {
            return "形象没生成出来，请稍后重试（" + code + "）";
        }
        // Unrecognised codes get a generic message but still carry their support code.
        return "这次没做出来，请稍后重试（" + code + "）";
    }

    /**
     * Checks a written package against the server ids before use. It throws if a manifest id
     * differs from entityIds, if a required image is missing or empty, or if any frame of a
     * produced action is missing or empty.
     */
    private void validateGeneratedPackage(File packageDir, CutoutResult result) throws Exception {
        JSONObject ids = result.entityIds;
        JSONObject coCreate = readJsonObject(new File(packageDir, "co_create_manifest.json"));
        String petId = AssetIds.requireServerId(ids.getString("pet_id"));
        AssetIds.guardSame("pet", coCreate.getString("pet_id"), petId);
        AssetIds.guardSame("appearance", coCreate.getString("default_asset_id"), ids.getString("base_asset_id"));
        AssetIds.guardSame("pet", readJsonObject(new File(packageDir, "pet.json")).getString("id"), petId);
        String[] required = new String[]{"preview.webp", "base_transparent.webp", "illustration.webp"};
        for (String name : required) {
            if (!new File(packageDir, name).isFile() || new File(packageDir, name).length() == 0L) {
                throw new IOException("incomplete_generated_package");
            }
        }
        for (String action : ACTION_FOLDERS) {
            // Actions without frames are skipped, so only actions that were produced need a
            // folder.
            if (!hasActionFrames(result.actionFrames, action)) continue;
            File actionDir = new File(packageDir, "actions/" + action);
            JSONObject actionManifest = readJsonObject(new File(actionDir, "manifest.json"));
            AssetIds.guardSame("action", actionManifest.getString("id"), ids.getJSONObject("action_ids").getString(action));
            AssetIds.guardSame("appearance", actionManifest.getString("base_asset_id"), ids.getString("base_asset_id"));
            List<Bitmap> frames = result.actionFrames.get(action);
            for (int index = 0; index < frames.size(); index++) {
                // Frame names are 1-based and three digits: index 0 becomes 001.webp. Locale.US
                // keeps the digits ASCII. This must match the naming in writeActionFolder.
                File frame = new File(actionDir, String.format(Locale.US, "%03d.webp", index + 1));
                if (!frame.isFile() || frame.length() == 0L) throw new IOException("incomplete_generated_action");
            }
        }
    }

    /**
     * Throws when the result has no frames for this action, so callers should only call it for
     * actions that have frames.
     */
    private void writeActionFolder(File packageDir, String action, CutoutResult result) throws Exception {
        File dir = new File(new File(packageDir, "actions"), action);
        List<Bitmap> frames = result == null || result.actionFrames == null ? null : result.actionFrames.get(action);
        if (frames == null || frames.isEmpty()) throw new IllegalStateException("missing " + action + " frames");
        // Frames are written before the manifest. A failure part-way leaves frames without a
        // manifest.json, which validateGeneratedPackage then rejects.
        for (int i = 0; i < frames.size(); i++) {
            writeWebp(frames.get(i), new File(dir, String.format(Locale.US, "%03d.webp", i + 1)));
        }
        JSONObject ids = result.entityIds;
        String actionId = AssetIds.requireServerId(ids.getJSONObject("action_ids").getString(action));
        JSONObject manifest = new JSONObject()
                .put("id", actionId)
                .put("action_id", actionId)
                .put("role", action)
                .put("base_asset_id", ids.getString("base_asset_id"))
                .put("status", "active")
                .put("files", new JSONObject().put("dir", "actions/" + action));
        int[] durations = result.actionFrameDurations == null ? null : result.actionFrameDurations.get(action);
        // frame_durations is omitted entirely when no durations exist for this action.
        if (durations != null) {
            JSONArray durationArray = new JSONArray();
            for (int duration : durations) durationArray.put(duration);
            manifest.put("frame_durations", durationArray);
        }
        try (FileOutputStream stream = new FileOutputStream(new File(dir, "manifest.json"))) {
            stream.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes nothing when there are no ACT_IDLE_NORMAL durations.
     */
    private void writeAppIdleMetadata(File packageDir, CutoutResult result) throws Exception {
        Map<String, int[]> actionDurations = result == null ? null : result.actionFrameDurations;
        int[] idleDurations = result == null || result.actionFrameDurations == null
                ? null
                : result.actionFrameDurations.get("ACT_IDLE_NORMAL");
        if (idleDurations == null) return;
        // Durations [80, 80, 120] become "durations_ms": [80, 80, 120] with "frame_count": 3.
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < idleDurations.length; i++) {
            if (i > 0) values.append(", ");
            values.append(idleDurations[i]);
        }
        StringBuilder json = new StringBuilder();
        // A null or empty pipelineId falls back to the fixed default id.
        String pipelineId = result == null || result.pipelineId == null || result.pipelineId.isEmpty()
                ? "ACT_IDLE_NORMAL_APP_PIPELINE_V002"
                : result.pipelineId;
        json.append("{\n")
                .append("  \"pipeline_id\": \"").append(pipelineId).append("\",\n")
                .append("  \"frame_count\": ").append(idleDurations.length).append(",\n")
                .append("  \"durations_ms\": [").append(values).append("],\n")
                .append("  \"actions\": ")
                .append(buildActionMetadataJson(actionDurations))
                .append(",\n")
                .append("  \"color_balance\": {\n")
                .append("    \"enabled\": true,\n")
                .append("    \"reference\": \"medoid\",\n")
                .append("    \"strength\": 1.0\n")
                .append("  }\n")
                .append("}\n");
        try (FileOutputStream stream = new FileOutputStream(new File(packageDir, "app_idle_metadata.json"))) {
            stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writeCoCreateManifest(File dir, CutoutResult result) throws Exception {
        String petId = AssetIds.requireServerId(result.entityIds.getString("pet_id"));
        String ownerUserId = result.account.userId;
        String ownerDisplayName = UserDisplayNamePolicy.resolve(
                ownerUserId,
                UserSessionManager.getInstance().getNickname());
        JSONArray owners = new JSONArray();
        JSONObject ownerJson = new JSONObject().put("user_id", ownerUserId).put("role", "creator");
        ownerJson.put("display_name", ownerDisplayName);
        ownerJson.put("user_phone", UserSessionManager.getInstance().getPhone() == null
                ? "" : UserSessionManager.getInstance().getPhone());
        ownerJson.put("status", "active");
        ownerJson.put("joined_at", System.currentTimeMillis());
        owners.put(ownerJson);
        JSONArray actions = new JSONArray();
        for (String action : ACTION_FOLDERS) {
            if (!hasActionFrames(result.actionFrames, action)) continue;
            actions.put(new JSONObject()
                    .put("id", result.entityIds.getJSONObject("action_ids").getString(action))
                    .put("role", action)
                    .put("name", action)
                    .put("status", "active")
                    .put("base_asset_id", result.entityIds.getString("base_asset_id"))
                    .put("files", new JSONObject().put("dir", "actions/" + action)));
        }
        JSONObject manifest = new JSONObject();
        manifest.put("pet_id", petId);
        manifest.put("entity_ids", result.entityIds);
        manifest.put("default_asset_id", result.entityIds.getString("base_asset_id"));
        manifest.put("pet_version", 1);
        manifest.put("creator_user_id", ownerUserId);
        manifest.put("allow_co_create", true);
        manifest.put("owners", owners);
        manifest.put("image_assets", new JSONArray());
        manifest.put("actions", actions);
        manifest.put("created_at", System.currentTimeMillis());
        // Creation options are best-effort. Any failure here is logged and the manifest is still
        // written without the "creation" block.
        try {
            JSONObject creation = new JSONObject();
            creation.put("style_id", customStyleId == null ? "auto" : customStyleId);
            creation.put("duration_seconds", actionDurationSeconds);
            creation.put("requested_cover", makeCover);
            creation.put("requested_expression_count", selectedExpressions.size());
            String tweak = currentPromptTweak();
            // An empty in-screen tweak falls back to the last saved preference. A blank result is
            // not recorded.
            if (tweak.isEmpty()) {
                tweak = getSharedPreferences("custom_pet_creator", MODE_PRIVATE).getString("custom_prompt_tweak", "");
                tweak = tweak == null ? "" : tweak.trim();
            }
            if (!tweak.isEmpty()) creation.put("prompt_tweak", tweak);
            manifest.put("creation", creation);
        } catch (Exception err) {
            Log.w("CustomPetActivity", "creation options not recorded into co_create_manifest", err);
        }
        // The job id is added after this call and the manifest is written after that, so the
        // shared fields see the manifest without generation_job_id.
        PetDataBridge.ensureSharedPetFields(manifest, dir, ownerUserId, ownerDisplayName);
        // The result's job id wins. The volatile field is read only when the result carries none,
        // and the key is omitted if both are blank.
        String generationJobId = result.jobId == null ? "" : result.jobId.trim();
        if (generationJobId.isEmpty() && currentGenerationJobId != null) {
            generationJobId = currentGenerationJobId.trim();
        }
        if (!generationJobId.isEmpty()) manifest.put("generation_job_id", generationJobId);
        try (FileOutputStream stream = new FileOutputStream(new File(dir, "co_create_manifest.json"))) {
            stream.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writeJsonObject(File file, JSONObject object) throws Exception {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(object.toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * activeSlot must index a valid entry of selectedSizes. Both timestamp keys get the same
     * value.
     */
    private void writePetManifest(File dir, CutoutResult result) throws Exception {
        String petId = AssetIds.requireServerId(result.entityIds.getString("pet_id"));
        long now = System.currentTimeMillis();
        String json = "{\n" +
                "  \"id\": \"" + petId + "\",\n" +
                "  \"name\": \"自定义桌宠\",\n" +
                "  \"version\": 1,\n" +
                "  \"status\": \"COMPLETE\",\n" +
                "  \"type\": \"generated_action_frames\",\n" +
                "  \"aigc\": true,\n" +
                "  \"aigc_label\": \"AI生成\",\n" +
                "  \"content_origin\": \"用户上传图片经 AI 生成/编辑得到的 AMi 桌宠素材\",\n" +
                "  \"createdAt\": " + now + ",\n" +
                "  \"created_at\": " + now + ",\n" +
                "  \"updated_at\": " + now + ",\n" +
                "  \"source_image_width\": " + selectedSizes[activeSlot][0] + ",\n" +
                "  \"source_image_height\": " + selectedSizes[activeSlot][1] + ",\n" +
                "  \"preview\": \"preview.webp\",\n" +
                "  \"illustration\": \"illustration.webp\",\n" +
                "  \"cutout\": {\n" +
                "    \"enabled\": " + result.success + ",\n" +
                "    \"provider\": \"" + result.provider + "\",\n" +
                "    \"fallback_used\": " + result.fallbackUsed + "\n" +
                "  },\n" +
                "  \"action_generation\": {\n" +
                "    \"enabled\": true,\n" +
                "    \"provider\": \"" + result.generationProvider + "\"\n" +
                "  },\n" +
                "  \"actions\": " + buildPetManifestActionsJson(result.actionFrames) + "\n" +
                "}\n";
        try (FileOutputStream stream = new FileOutputStream(new File(dir, "pet.json"))) {
            // The text is parsed before writing, so malformed JSON throws here. By then the stream
            // is already open, so pet.json is left empty.
            JSONObject manifest = new JSONObject(json);
            // The id fields are added after parsing as JSON objects, not spliced into the text.
            manifest.put("entity_ids", result.entityIds);
            manifest.put("default_asset_id", result.entityIds.getString("base_asset_id"));
            stream.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writePng(Bitmap bitmap, File file) throws Exception {
        File parent = file.getParentFile();
        // mkdirs returns false when creation fails. A directory that already exists is skipped by
        // the exists() check.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("mkdir failed");
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // Android ignores the quality argument for PNG, which is always lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private void writeWebp(Bitmap bitmap, File file) throws Exception {
        PetMediaFiles.writeLosslessWebp(bitmap, file);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserSessionManager.getInstance().initialize(getApplicationContext());
        // Both the app session and the Bmob user must be logged in. Otherwise the login screen
        // opens and this one finishes. The return keeps any view from being bound on a finishing
        // activity.
        if (!UserSessionManager.getInstance().isLoggedIn() || !BmobUser.isLogin()) {
            Toast.makeText(this, "请先登录，再制作桌宠", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // 白色状态栏 + 深色状态栏图标。
        getWindow().setStatusBarColor(0xFFFFFFFF);
        getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_custom_pet);

        // The root stays invisible while views are bound and saved state is restored. It is shown
        // again through a posted call further down. A missing root view or an exception here must
        // not stop creation.
        try {
            View root0 = findViewById(R.id.custom_pet_root);
            if (root0 != null) {
                root0.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ignored) {
        }

        WindowInsetUtil.padBottom(findViewById(R.id.bottom_action_bar));
        WindowInsetUtil.padBottom(findViewById(R.id.generation_stage_panel));
        findViewById(R.id.iv_back).setOnClickListener(this::onBackButtonClick);
        // The toolbar back icon and system back both go through `handleBackNavigation`, so they
        // behave the same.
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                CustomPetActivity.this.handleBackNavigation();
            }
        });

        cardPreview = findViewById(R.id.card_preview);
        imageSlotRow = findViewById(R.id.image_slot_row);
        slotCards = new MaterialCardView[]{
                findViewById(R.id.card_image_slot_1),
                findViewById(R.id.card_image_slot_2),
                findViewById(R.id.card_image_slot_3)
        };
        slotImages = new ImageView[]{
                findViewById(R.id.iv_image_slot_1),
                findViewById(R.id.iv_image_slot_2),
                findViewById(R.id.iv_image_slot_3)
        };
        slotLabels = new TextView[]{
                findViewById(R.id.tv_image_slot_1),
                findViewById(R.id.tv_image_slot_2),
                findViewById(R.id.tv_image_slot_3)
        };
        slotRemoveButtons = new TextView[]{
                findViewById(R.id.btn_remove_image_slot_1),
                findViewById(R.id.btn_remove_image_slot_2),
                findViewById(R.id.btn_remove_image_slot_3)
        };
        ivPreview = findViewById(R.id.iv_custom_pet_preview);
        tvAigcPreviewBadge = findViewById(R.id.tv_aigc_preview_badge);
        emptyUploadState = findViewById(R.id.empty_upload_state);
        if (cardPreview != null) {
            cardPreview.setVisibility(View.GONE);
        }
        tvStatus = findViewById(R.id.tv_custom_pet_status);
        tvUploadStep = findViewById(R.id.tv_upload_step);
        tvImageProcessStep = findViewById(R.id.tv_image_process_step);
        tvActionGenerateStep = findViewById(R.id.tv_action_generate_step);
        tvActionGenerateDetail = findViewById(R.id.tv_action_generate_detail);
        progressMain = findViewById(R.id.progress_custom_pet);
        progressUploadStep = findViewById(R.id.progress_upload_step);
        progressImageProcessStep = findViewById(R.id.progress_image_process_step);
        progressActionGenerateStep = findViewById(R.id.progress_action_generate_step);
        btnGenerate = findViewById(R.id.btn_one_click_generate);
        btnCancelGeneration = findViewById(R.id.btn_cancel_generation);
        btnRegeneratePreview = findViewById(R.id.btn_regenerate_preview);
        btnCreatePetFromPreview = findViewById(R.id.btn_create_pet_from_preview);
        btnCancelPreview = findViewById(R.id.btn_cancel_preview);

        generationStagePanel = findViewById(R.id.generation_stage_panel);
        tvStageTitle = findViewById(R.id.tv_stage_title);

        tvStageIcon2 = findViewById(R.id.tv_stage_icon2);
        tvStageLabel2 = findViewById(R.id.tv_stage_label2);
        tvStageDetail2 = findViewById(R.id.tv_stage_detail2);

        tvStageIcon3 = findViewById(R.id.tv_stage_icon3);
        tvStageLabel3 = findViewById(R.id.tv_stage_label3);

        tvStageIcon4 = findViewById(R.id.tv_stage_icon4);
        tvStageLabel4 = findViewById(R.id.tv_stage_label4);

        tvStation1 = findViewById(R.id.tv_station1);
        tvStation2 = findViewById(R.id.tv_station2);
        tvStation3 = findViewById(R.id.tv_station3);

        tvStationDot1 = findViewById(R.id.tv_station_dot1);
        tvStationDot2 = findViewById(R.id.tv_station_dot2);
        tvStationDot3 = findViewById(R.id.tv_station_dot3);

        tvStageIcon5 = findViewById(R.id.tv_stage_icon5);
        tvStageLabel5 = findViewById(R.id.tv_stage_label5);

        tvStageIcon6 = findViewById(R.id.tv_stage_icon6);
        tvStageLabel6 = findViewById(R.id.tv_stage_label6);

        tvStageIcon7 = findViewById(R.id.tv_stage_icon7);
        tvStageLabel7 = findViewById(R.id.tv_stage_label7);

        tvStageIcon8 = findViewById(R.id.tv_stage_icon8);
        tvStageLabel8 = findViewById(R.id.tv_stage_label8);

        stageProgressBar = findViewById(R.id.stage_progress_bar);

        stageGridRoot = findViewById(R.id.stage_grid_root);

        stageGridScroll = findViewById(R.id.stage_grid_scroll);

        svStageSteps = findViewById(R.id.sv_stage_steps);
        rowStageStep3 = findViewById(R.id.row_stage_step3);

        ivStagePhotoThumb = findViewById(R.id.iv_stage_photo_thumb);
        ivStageShape = findViewById(R.id.iv_stage_shape);

        llStageSteps = findViewById(R.id.ll_stage_steps);

        llStageBottomBar = findViewById(R.id.ll_stage_bottom_bar);

        stageActionPanel = findViewById(R.id.stage_action_panel);
        tvDiscoveryGuide = findViewById(R.id.tv_discovery_guide);
        if (tvDiscoveryGuide != null) {
            tvDiscoveryGuide.setOnClickListener(v -> {
                // Opens the search tab and closes this screen instead of stacking on top of it.
                Intent intent = MainActivity.createBottomTabIntent(this, MainActivity.TAB_SEARCH);
                startActivity(intent);
                finish();
            });
        }
        stageActionPreview = findViewById(R.id.stage_action_preview);
        btnStageRegenerate = findViewById(R.id.btn_stage_regenerate);
        btnStageCancel = findViewById(R.id.btn_stage_cancel);
        btnStageUse = findViewById(R.id.btn_stage_use);

        btnAddToConsole = findViewById(R.id.btn_add_to_console);
        btnShareGeneratedPet = findViewById(R.id.btn_share_generated_pet);

        resultActionPanel = findViewById(R.id.result_action_panel);

        previewActionPanel = findViewById(R.id.preview_action_panel);

        tvPetNameLabel = findViewById(R.id.tv_pet_name_label);
        etPetName = findViewById(R.id.et_custom_pet_name);
        // The name field's filter list is replaced entirely by the code-point filter. The inline
        // name field below gets the same filter.
        etPetName.setFilters(new InputFilter[]{new CodePointLengthFilter()});

        creationFlowContent = findViewById(R.id.creation_flow_content);
        staticEscapePanel = findViewById(R.id.static_escape_panel);
        btnStaticReselect = findViewById(R.id.btn_static_reselect);
        btnStaticSwitchAi = findViewById(R.id.btn_static_switch_ai);
        tvImageSlotHint = findViewById(R.id.tv_image_slot_hint);
        // Reselecting always clears the static escape state, but only opens the photo picker
        // outside AIGC mode.
        btnStaticReselect.setOnClickListener(v -> {
            resetStaticEscapeState();
            if (!isAigcMode()) {
                ensureSourcePhotoOrPick();
            }
        });
        btnStaticSwitchAi.setOnClickListener(v -> switchFromStaticToAiMode());

        llStyleSelector = findViewById(R.id.ll_style_selector);
        btnStyleAuto = findViewById(R.id.btn_style_auto);
        btnStyleKeep = findViewById(R.id.btn_style_keep);
        btnStylePixel = findViewById(R.id.btn_style_pixel);
        btnStyleChibi = findViewById(R.id.btn_style_chibi);
        btnStylePicturebook = findViewById(R.id.btn_style_picturebook);

        llBodyTypeSelector = findViewById(R.id.ll_body_type_selector);
        btnBodyFull = findViewById(R.id.btn_body_full);
        btnBodyHalf = findViewById(R.id.btn_body_half);
        btnBodyBust = findViewById(R.id.btn_body_bust);

        llActionDuration = findViewById(R.id.ll_action_duration);
        btnDuration2 = findViewById(R.id.btn_duration_2);
        btnDuration3 = findViewById(R.id.btn_duration_3);
        btnDuration4 = findViewById(R.id.btn_duration_4);
        btnDuration5 = findViewById(R.id.btn_duration_5);
        cbMakeCover = findViewById(R.id.cb_make_cover);

        llExpressionOption = findViewById(R.id.ll_expression_option);
        btnExpressionHappy = findViewById(R.id.btn_expression_happy);
        btnExpressionOk = findViewById(R.id.btn_expression_ok);
        btnExpressionProud = findViewById(R.id.btn_expression_proud);
        etCustomPetPrompt = findViewById(R.id.et_custom_pet_prompt);
        if (etCustomPetPrompt != null) {
            // This replaces any filters from the layout with the single length cap.
            etCustomPetPrompt.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(MAX_PROMPT_TWEAK_CHARS)
            });
        }
        etPetNameInline = findViewById(R.id.et_pet_name_inline);

        llQuickEntry = findViewById(R.id.ll_quick_entry);
        ivQuickPhoto = findViewById(R.id.iv_quick_photo);
        stageScrim = findViewById(R.id.stage_scrim);
        btnQuickMake = findViewById(R.id.btn_quick_make);
        btnQuickNext = findViewById(R.id.btn_quick_next);
        if (btnQuickMake != null) {
            btnQuickMake.setOnClickListener(v -> startQuickMake());
        }
        if (btnQuickNext != null) {
            btnQuickNext.setOnClickListener(v -> {
                // The quick entry is hidden before the style hall opens.
                hideQuickEntry();
                openStyleHallActivity(MainActivity.TAB_PETS);
            });
        }
        if (etPetNameInline != null) {
            etPetNameInline.setFilters(new InputFilter[]{new CodePointLengthFilter()});
        }

        bindStyleSelector();
        bindBodyTypeSelector();
        bindActionDurationSelector();
        bindExpressionSelector();

        android.content.SharedPreferences flowPrefs =
                getSharedPreferences(PREFS_CUSTOM_PET, MODE_PRIVATE);
        // 风格每次进入都重置为 auto。
        customStyleId = STYLE_AUTO;
        // An unknown stored body type falls back to full instead of leaving no option selected.
        String restoredBodyType = flowPrefs.getString(KEY_CUSTOM_BODY_TYPE, BODY_FULL);
        customBodyType = isKnownBodyType(restoredBodyType) ? restoredBodyType : BODY_FULL;
        // The duration must be 2..5 seconds, one per duration button. A stored 7 or 0 becomes 2.
        int restoredDurationSeconds = flowPrefs.getInt("custom_action_duration_seconds", 2);
        actionDurationSeconds = (restoredDurationSeconds >= 2 && restoredDurationSeconds <= 5)
                ? restoredDurationSeconds
                : 2;
        // The cover option defaults to on and is written back on every checkbox click, so it
        // survives the next entry.
        makeCover = flowPrefs.getBoolean("custom_make_cover", true);
        if (cbMakeCover != null) {
            cbMakeCover.setChecked(makeCover);
            cbMakeCover.setOnClickListener(v -> {
                makeCover = cbMakeCover.isChecked();
                SharedPreferences.Editor editor =
                        getSharedPreferences(PREFS_CUSTOM_PET, MODE_PRIVATE).edit();
                editor.putBoolean("custom_make_cover", makeCover).apply();
            });
        }
        if (etCustomPetPrompt != null) {
            String restoredPrompt = flowPrefs.getString("custom_prompt_tweak", "");
            // An empty draft is not set, which leaves the field's hint visible.
            if (restoredPrompt != null && !restoredPrompt.isEmpty()) {
                etCustomPetPrompt.setText(restoredPrompt);
            }
        }
        if (etPetNameInline != null) {
            String restoredName = flowPrefs.getString("custom_pet_name_draft", "");
            if (restoredName != null && !restoredName.isEmpty()) {
                etPetNameInline.setText(restoredName);
            }
        }
        refreshStyleSelectorUi();
        refreshBodyTypeSelectorUi();
        refreshActionDurationUi();

        // The slot card, image, label and remove-button arrays share indices 0..2. This loop
        // indexes `slotRemoveButtons` by `slotCards`' length, so they must stay the same size.
        for (int i = 0; i < slotCards.length; i++) {
            final int index = i;
            // Any active preview is stopped and a fresh draft session started before media for
            // that slot is picked.
            slotCards[i].setOnClickListener(v -> {
                stopActivePreview();
                CustomPetEditStore.startFreshDraftSession(CustomPetActivity.this);
                ensureMediaReadyThen(index);
            });
            slotRemoveButtons[i].setOnClickListener(v -> removeSlotImage(index));
        }

        // The preview card does not react to taps; actions go through the preview and stage
        // buttons.
        cardPreview.setClickable(false);
        btnGenerate.setOnClickListener(v -> {
            // AIGC 模式：生成预览
            if (isAigcMode()) {
                generateAigcPreview();
                return;
            }
            // 普通模式
            generateCustomPet();
        });
        btnCancelGeneration.setOnClickListener(v -> cancelGeneration());

        btnRegeneratePreview.setOnClickListener(new CustomPetClickListener(this, 0));

        btnCreatePetFromPreview.setOnClickListener(v -> {
            // 点击后立即禁用，防止连点。
            btnCreatePetFromPreview.setEnabled(false);
            createPetFromAigcPreview();
            // 预览面板仍可见时恢复可点，允许重试。
            mainHandler.postDelayed(() -> {
                if (previewActionPanel != null && previewActionPanel.getVisibility() == View.VISIBLE) {
                    setBusy(false);
                }
            }, 2500L);
        });

        btnCancelPreview.setOnClickListener(v -> cancelAigcPreview());

        if (btnStageRegenerate != null) {
            btnStageRegenerate.setOnClickListener(new CustomPetClickListener(this, 0));
        }

        if (btnStageCancel != null) {
            btnStageCancel.setOnClickListener(v -> cancelAigcPreview());
        }

        if (btnStageUse != null) {
            btnStageUse.setOnClickListener(v -> createPetFromAigcPreview());
        }

        btnAddToConsole.setOnClickListener(this::addGeneratedPetClick);
        btnShareGeneratedPet.setOnClickListener(v -> openDecorationFromGeneratedPet());

        // Progress is reset before drafts and any pending generated pet are restored, so restored
        // state is drawn over a clean panel.
        hidePetNameInput();
        resetProgress();
        restoreDraftImages();
        refreshSlots();
        restorePendingGeneratedPet();

        // 恢复上一次会话保存的生成状态。
        SharedPreferences p = getSharedPreferences(PREFS_CUSTOM_PET, MODE_PRIVATE);
        // Runs before the saved phase is read below.
        GenCardStore.retireDeliveredTask(this);
        String phaseStr = p.getString(KEY_GENERATION_PHASE, "");
        p.getString("active_attempt_id", "");
        String jobId = p.getString(KEY_ACTIVE_JOB_ID, "");
        long startedAtMs = p.getLong("generation_started_at_ms", 0L);

        // A leftover `full_failed` phase counts as still running only while a job id is stored.
        // For example, `full_failed` with a blank job id falls through to the two-stage restore.
        boolean hasRunningJob = "full_running".equals(phaseStr)
                || (PHASE_FULL_FAILED.equals(phaseStr) && !jobId.trim().isEmpty());
        boolean noShapePreview = p.getString("shape_preview_id", "").trim().isEmpty();

        // Only the single-stage path needs both conditions: a running job and no shape preview id.
        // Any saved `shape_preview_id` means the two-stage restore.
        if (hasRunningJob && noShapePreview) {
            // full_running / full_failed 且无 shape_preview_id：按单阶段流程恢复。

            restoreSingleStageGenerationState();

        } else {
            // 其余情况按两阶段流程恢复。
            restoreTwoStageGenerationState();
        }
        applySharedGenerationState();
        // If the screen is already finishing or destroyed here, the remaining setup, the reveal of
        // the root view and the probe reporting are all skipped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Gets the phase and start time as read before either restore path ran, not values those
        // paths may have changed.
        restoreQuickOneTapCardIfNeeded(phaseStr, startedAtMs);

        try {
            // Posting makes the root visible only after the restore work above has been applied,
            // so the user does not see intermediate states.
            final android.view.View root2 = findViewById(R.id.custom_pet_root);
            if (root2 != null) {
                root2.post(() -> root2.setVisibility(android.view.View.VISIBLE));
            }
        } catch (Exception ignored) {
        }

        // These run after restoration and after the reveal is posted. `ensureSourcePhotoOrPick`
        // comes after `applyIncomingSourcePhoto`, so a photo passed with the intent is applied
        // before the pick check.
        applyCreationModeUi();
        applyIncomingSourcePhoto();
        maybeShowQuickEntry();
        ensureSourcePhotoOrPick();
        resumeEmotionUpgradeIfPending();

        androidx.work.a0_2.startFirstPetFlow(this, "custom_pet_page_open");

        // 既无待接管标记、也无入场探针时直接返回。
        boolean hadTakeover = false;
        try {
            hadTakeover = getApplicationContext().getSharedPreferences("AMI_GEN_STAGE_PROBE", MODE_PRIVATE)
                    .getBoolean("pending_takeover", false);
        } catch (Throwable ignored) {
        }
        if (!hadTakeover) {
            // Starts as true and is cleared when `enter_wall` is not positive or cannot be read.
            boolean hasPendingProbe = true;
            try {
                if (getApplicationContext().getSharedPreferences("AMI_GEN_STAGE_PROBE", MODE_PRIVATE)
                        .getLong("enter_wall", 0L) <= 0L) {
                    hasPendingProbe = false;
                }
            } catch (Throwable ignored) {
                hasPendingProbe = false;
            }
            if (!hasPendingProbe) return;
        }
        // The takeover result is resolved before the probe entries are read again, and it is only
        // reported when `pending_takeover` is set.
        String takeoverResult = resolveTakeoverResult();
        try {
            android.content.SharedPreferences ap =
                    getApplicationContext().getSharedPreferences("AMI_GEN_STAGE_PROBE", MODE_PRIVATE);
            long enterWall = ap.getLong("enter_wall", 0L);
            boolean pendingTakeover = ap.getBoolean("pending_takeover", false);
            // Checked again after the re-read. When neither marker is present, nothing is reported
            // and nothing is cleared.
            if (enterWall <= 0L && !pendingTakeover) return;

            // 有入场探针：上报疑似生成中被杀，停留时长限制在 0 ~ 24 小时。
            if (enterWall > 0L) {
                // The stay is clamped to 0 .. 86,400,000 ms. With `enter_wall` 30,500 ms ago this
                // gives 30500 ms and 30 s. A wall clock set back gives 0, and a probe older than a
                // day reports exactly one day.
                long stayedMillis = Math.max(0L,
                        Math.min(System.currentTimeMillis() - enterWall, 86400000L));
                java.util.HashMap<String, Object> killedExtra = new java.util.HashMap<>();
                killedExtra.put("stage", ap.getString("stage", ""));
                killedExtra.put("job_id", ap.getString("job_id", ""));
                killedExtra.put("generation_attempt_id", ap.getString("attempt_id", ""));
                killedExtra.put("stayed_before_kill_ms", stayedMillis);
                // Integer division truncates, so 1999 ms is reported as 1 second.
                killedExtra.put("stayed_before_kill_seconds", stayedMillis / 1000L);
                killedExtra.put("detected_by", "no_leave_record");
                OperationTracker.trackEvent(this, "generation_killed_suspected",
                        "疑似生成中被杀", stayedMillis, killedExtra, null);
            }

            if (pendingTakeover) {
                java.util.HashMap<String, Object> takeoverExtras = new java.util.HashMap<>();
                takeoverExtras.put("takeover_result", AnalyticsTracker.normalizeValue(takeoverResult));
                takeoverExtras.put("stage", ap.getString("stage", ""));
                takeoverExtras.put("job_id", ap.getString("job_id", ""));
                takeoverExtras.put("generation_attempt_id", ap.getString("attempt_id", ""));
                OperationTracker.trackEvent(this, "generation_resumed_takeover",
                        "生成产物接管结果", 0L, takeoverExtras, null);
            }

            // 清掉探针与待接管标记。
            ap.edit().remove("enter_elapsed").remove("enter_wall").remove("stage")
                    .remove("job_id").remove("attempt_id")
                    .putBoolean("hint_shown", false).putBoolean("pending_takeover", false).apply();
        } catch (Throwable throwable) {
            // Failures in reporting or clearing are only logged, and the rest of setup has already
            // run.
            Log.w("AMiStageProbe", "onTakeoverResolved failed", throwable);
        }
    }

    @Override
    public void onDestroy() {
        // Releases all three slot bitmaps before the superclass teardown.
        for (int i = 0; i < selectedBitmaps.length; i++) {
            clearSlotBitmap(i);
        }
        stopGenerationStatusTicker();
        // The stage progress creep and the quick-wait ticker repost themselves while their panel
        // shows, so they are dropped with the screen.
        stageProgressHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacks(quickWaitTicker);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cleared only while it still points here, so a newer instance that already registered in
        // onResume is not unset.
        if (foregroundActivity == this) {
            foregroundActivity = null;
        }
        persistPromptTweak();
        CreatePetDotStore.setCreateTaskUnfinished(this, isCreateTaskUnfinishedPhase());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        foregroundActivity = this;
        applySharedGenerationState();
        // The foreground registration and shared-state apply above still happen; only the view
        // refresh below is skipped when the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        ensureQuickShapeImageVisible();
        publishCreatePetRunning();
        CreatePetDotStore.setCreateTaskUnfinished(this, isCreateTaskUnfinishedPhase());
        // Only the "failure" and "candidates" states are cleared on return; any other stored state
        // survives.
        if ("failure".equals(CreatePetDotStore.getState(this))
                || "candidates".equals(CreatePetDotStore.getState(this))) {
            CreatePetDotStore.clear(this);
        }
        retryPendingGenerationCancel();
    }

    @Override
    public void onStop() {
        // Reports generating if either this instance or the shared flag says a run is in progress.
        AnalyticsTracker.reportAppState(this, "background", isGenerating || sharedGenerationRunning);
        super.onStop();
    }

    private void enqueueFullGenerationRequest(boolean variant) {
        GENERATION_EXECUTOR.execute(new GenerationTask(this, variant, 0));
    }

    private void exitToMineAfterDelivery(boolean delivered) {
        Log.i("AMiStage", "delivered -> exit creation screen keepScreen=" + delivered);
        leavingCreatorAfterCancel = true;
        try {
            // A failed preference write is ignored; apply() writes asynchronously.
            getSharedPreferences("AMI_PREFS", MODE_PRIVATE)
                    .edit()
                    .putBoolean("discover_selected", false)
                    .putBoolean("open_mine_after_return", true)
                    .apply();
        } catch (Exception ignored) {
        }
        // Quick card mode is switched off only when nothing was delivered.
        if (!delivered) {
            applyQuickCardMode(false);
        }
        notifyForegroundGenerationStateChanged();
        finish();
        // Called after finish() to suppress the exit animation; failures are ignored.
        try {
            overridePendingTransition(0, 0);
        } catch (Exception ignored) {
        }
    }

    private void renderGenerationCard(GenCardState state, boolean resetInputPanel) {
        // A null state is rebuilt from the current data.
        if (state == null) {
            state = buildGenCardState();
        }
        // Updated before the stale check, so it holds the new mode even when rendering exits
        // early.
        stagePhotoCardMode = state.cardMode;
        File shapeFile = state.shapeFile;
        Log.i("AMiStage", "render card=" + state.cardMode + " step=" + state.step
                + " quick=" + state.quick + " shape=" + (shapeFile == null ? "none" : shapeFile.getName()));
        // A card that is not running, not in an unfinished phase, back at "input" and with no
        // pending pet is stale, so the screen exits instead of redrawing.
        if (resetInputPanel && state.cardMode && !state.running
                && !isCreateTaskUnfinishedPhase() && "input".equals(state.phase) && !hasPendingGeneratedPet()) {
            Log.i("AMiStage", "render -> card is stale (not running) -> exit to mine");
            exitToMineAfterDelivery(true);
            return;
        }
        View scrollView = findViewById(R.id.custom_pet_scroll);
        if (state.cardMode) {
            applyStagePhotoBackdrop();
            if (scrollView != null) {
                scrollView.setVisibility(View.VISIBLE);
            }
        } else if (scrollView != null) {
            scrollView.setVisibility(View.GONE);
        }
        applyQuickCardMode(state.cardMode);
        applyStageShapeFromState(state);
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception propagates
        // unchanged. The RuntimeException return type lets callers write "throw rethrow$(e)" so
        // the compiler treats the path as ending; this method never returns normally.
        throw (T) thrown;
    }

    // ================= 屏幕辅助：进度、阶段卡、选择器 =================

    /** One row of the progress panel: the label takes the text, its colour and the spinner follow state (done, loading, pending, failed). */
    private void setStepState(TextView label, ProgressBar spinner, String text, String state) {
        if (label != null) {
            label.setText(text == null ? "" : text);
            label.setTextColor(Color.parseColor("done".equals(state) ? "#639922" : "loading".equals(state)
                    ? "#185FA5" : "failed".equals(state) ? "#A32D2D" : "#97A3AC"));
        }
        if (spinner != null) spinner.setVisibility("loading".equals(state) ? View.VISIBLE : View.GONE);
    }

    /** Main bar and status line; the status also becomes the ticker's base text and the shared mirror. */
    private void setProgress(int percent, String status) {
        String text = status == null ? "" : status;
        if (progressMain != null) progressMain.setProgress(Math.max(0, Math.min(100, percent)));
        if (tvStatus != null) tvStatus.setText(text);
        generationStatusBase = text;
        rememberSharedGenerationProgress(percent, text);
    }

    /** While generating, the photo slots and every option are locked and only cancel is offered. */
    private void setButtonsForGenerating(boolean generating) {
        if (btnGenerate != null) btnGenerate.setEnabled(!generating && firstFilledSlot() >= 0);
        if (btnCancelGeneration != null) btnCancelGeneration.setVisibility(generating ? View.VISIBLE : View.GONE);
        if (slotCards != null) {
            for (int i = 0; i < slotCards.length; i++) {
                slotCards[i].setEnabled(!generating);
                slotRemoveButtons[i].setEnabled(!generating);
            }
        }
        View[] options = {btnStyleAuto, btnStyleKeep, btnStylePixel, btnStyleChibi, btnStylePicturebook,
                btnBodyFull, btnBodyHalf, btnBodyBust, btnDuration2, btnDuration3, btnDuration4, btnDuration5,
                btnExpressionHappy, btnExpressionOk, btnExpressionProud, cbMakeCover, etCustomPetPrompt,
                btnQuickMake, btnRegeneratePreview, btnCreatePetFromPreview, btnCancelPreview};
        for (View option : options) {
            if (option != null) option.setEnabled(!generating);
        }
    }

    private void setGenerationRunningAffordances(boolean running) {
        View hint = findViewById(R.id.tv_generation_resume_hint);
        if (hint != null && running && !isQuickEntryShowing()) hint.setVisibility(View.VISIBLE);
        if (!running) hideResumeChip();
    }

    private void hideResumeChip() {
        View hint = findViewById(R.id.tv_generation_resume_hint);
        if (hint != null) hint.setVisibility(View.GONE);
    }

    private void showLegacyProgressPanel() {
        View panel = findViewById(R.id.progress_panel);
        if (panel != null && !isStageCardMode()) panel.setVisibility(View.VISIBLE);
    }

    private void showPetNameInput() {
        if (resultActionPanel != null) resultActionPanel.setVisibility(View.VISIBLE);
        if (tvPetNameLabel != null) tvPetNameLabel.setVisibility(View.VISIBLE);
        if (etPetName != null) etPetName.setVisibility(View.VISIBLE);
        if (btnAddToConsole != null) btnAddToConsole.setVisibility(View.VISIBLE);
        if (btnShareGeneratedPet != null) btnShareGeneratedPet.setVisibility(View.VISIBLE);
    }

    /** A stage image in the form's preview card; the one-tap card shows its own. */
    private void showFormPreview(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || isOneTapCardMode()) return;
        if (cardPreview != null) cardPreview.setVisibility(View.VISIBLE);
        ivPreview.setImageBitmap(bitmap);
        ivPreview.setVisibility(View.VISIBLE);
    }

    /** Entry without a photo: the empty upload state, and the picker opens for slot 1. */
    private void showUploadPage() {
        if (isFinishing() || isDestroyed() || hasAnySourcePhoto()) return;
        if (emptyUploadState != null) emptyUploadState.setVisibility(View.VISIBLE);
        activeSlot = 0;
        refreshSlots();
        openImagePicker();
    }

    private void setStageTitle(String title, boolean needsChoice) {
        if (tvStageTitle == null) return;
        tvStageTitle.setText(title);
        tvStageTitle.setTextColor(Color.parseColor(needsChoice ? "#185FA5" : "#245A78"));
    }

    private void setStageButtonEnabled(MaterialButton button, boolean enabled) {
        if (button == null) return;
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.45f);
    }

    /** Action mode swaps the candidate grid for the chosen shape while the actions are made. */
    private void setStageActionMode(boolean actionMode) {
        if (stageActionPanel != null) stageActionPanel.setVisibility(actionMode ? View.VISIBLE : View.GONE);
        if (stageGridScroll != null) stageGridScroll.setVisibility(actionMode ? View.GONE : View.VISIBLE);
        if (actionMode) {
            if (llStageBottomBar != null) llStageBottomBar.setVisibility(View.GONE);
            showStageActionPreview();
        } else {
            clearStageActionPreview();
        }
    }

    private void setStageRootBackground(boolean cardMode) {
        View root = findViewById(R.id.custom_pet_root);
        if (root != null) root.setBackgroundColor(cardMode ? Color.BLACK : Color.WHITE);
    }

    private void setStageGridDim(boolean dim) {
        if (stageGridRoot != null) stageGridRoot.setAlpha(dim ? 0.4f : 1f);
    }

    /** Rows up to step are shown: earlier steps done, step active; later rows keep their state. */
    private void showQuickStep(int step) {
        quickActiveStep = step;
        quickMaxStep = Math.max(quickMaxStep, step);
        applyQuickStepLabels();
        showStation(stationOfStep(step));
        for (int i = 1; i <= 8; i++) {
            View row = findViewById(quickStepRowId(i));
            if (i <= step && row != null) row.setVisibility(View.VISIBLE);
            if (i <= step) paintQuickStep(i, step);
        }
        refreshQuickActiveLabel();
        scrollStageStepsToShapeOrRow(step);
    }

    private File shapePreviewStorageFile() {
        return GenCardStore.shapePreviewFile(this);
    }

    /** Frames are drawn on the delivered canvas, so a square server image with actions keeps its geometry. */
    private boolean shouldKeepServerGeneratedCanvas(CutoutResult result, Bitmap src) {
        return hasGeneratedActionFrames(result) && src != null && src.getWidth() == src.getHeight();
    }

    private String shortReasonTag(String category) {
        String tag = a0_2.normalizedCode(category);
        return tag.length() > 24 ? tag.substring(0, 24) : tag;
    }

    private void setCustomStyle(String styleId) {
        if (isGenerating) return;
        customStyleId = isKnownStyle(styleId) ? styleId : STYLE_AUTO;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_STYLE_ID, customStyleId).apply();
        refreshStyleSelectorUi();
        updateGenerateButtonLabel();
    }

    private void setBodyType(String bodyType) {
        if (isGenerating || !isKnownBodyType(bodyType)) return;
        customBodyType = bodyType;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_BODY_TYPE, bodyType).apply();
        refreshBodyTypeSelectorUi();
    }

    private void setMakeCover(boolean enabled) {
        makeCover = enabled;
        if (cbMakeCover != null) cbMakeCover.setChecked(enabled);
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(KEY_MAKE_COVER, enabled).apply();
    }

    private void onStyleButtonClicked(View v) {
        int id = v.getId();
        if (id == R.id.btn_style_keep) handleKeepStyle(v);
        else if (id == R.id.btn_style_pixel) handlePixelStyle(v);
        else if (id == R.id.btn_style_chibi) handleChibiStyle(v);
        else if (id == R.id.btn_style_picturebook) handlePictureBookStyle(v);
        else handleAutoStyle(v);
    }

    private void onDurationButtonClicked(View v) {
        int id = v.getId();
        if (id == R.id.btn_duration_3) onActionDuration3Click(v);
        else if (id == R.id.btn_duration_4) onActionDuration4Click(v);
        else if (id == R.id.btn_duration_5) onActionDuration5Click(v);
        else onActionDuration2Click(v);
    }

    private void onBodyTypeButtonClicked(View v) {
        int id = v.getId();
        if (id == R.id.btn_body_half) onBodyTypeHalfClick(v);
        else if (id == R.id.btn_body_bust) onBodyTypeBustClick(v);
        else onBodyTypeFullClick(v);
    }

    private void onExpressionButtonClicked(View v) {
        int id = v.getId();
        if (id == R.id.btn_expression_ok) handleOkExpression(v);
        else if (id == R.id.btn_expression_proud) handleProudExpression(v);
        else handleHappyExpression(v);
    }

    // ================= 失败弹窗 =================

    /** Failure text with its support code; retry, contact the developer, or close. */
    private void showGenerationFailureDialog(String rawError) {
        if (isFinishing() || isDestroyed()) return;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.bg_calm_panel);
        box.setPadding(dp(22), dp(18), dp(22), dp(14));
        TextView title = new TextView(this);
        title.setText("这次没有做成");
        title.setTextColor(Color.parseColor("#245A78"));
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        box.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView desc = new TextView(this);
        desc.setText(userFacingGenerationError(rawError, "生成没有成功，请稍后重试"));
        desc.setTextColor(Color.parseColor("#5C8FB0"));
        desc.setTextSize(14);
        desc.setTextIsSelectable(true);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(-1, -2);
        descLp.setMargins(0, dp(8), 0, 0);
        box.addView(desc, descLp);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END);
        String[] labels = {"关闭", "联系开发者", "重试"};
        MaterialButton[] actions = new MaterialButton[3];
        for (int i = 0; i < 3; i++) {
            actions[i] = new MaterialButton(this, null);
            actions[i].setText(labels[i]);
            actions[i].setTextColor(i == 2 ? Color.WHITE : Color.parseColor("#5F8EAE"));
            actions[i].setBackgroundTintList(ColorStateList.valueOf(i == 2 ? Color.parseColor("#2F9DE2") : Color.TRANSPARENT));
            actions[i].setElevation(0f);
            buttons.addView(actions[i], new LinearLayout.LayoutParams(-2, dp(46)));
        }
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.setMargins(0, dp(18), 0, 0);
        box.addView(buttons, rowLp);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(box).create();
        actions[0].setOnClickListener(new CustomPetDialogButtonListener(dialog, 1));
        actions[1].setOnClickListener(v -> {
            dialog.dismiss();
            showSupportDialog();
        });
        actions[2].setOnClickListener(new CustomPetClickListener2(this, dialog, 0));
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    // ================= onCreate 绑定的入口 =================

    /** Two-stage generation (shape candidates first) is the mode this screen runs. */
    private boolean isAigcMode() {
        return TWO_STAGE_GENERATION_ENABLED;
    }

    private void generateAigcPreview() {
        startShapePreviewIfIdle(btnGenerate);
    }

    private void generateCustomPet() {
        if (!isGenerating) generatePet();
    }

    private void createPetFromAigcPreview() {
        if (isGenerationStageVisible()) onUseCandidateClick(btnStageUse);
        else new CustomPetClickListener(this, 1).onClick(btnCreatePetFromPreview);
    }

    private void cancelAigcPreview() {
        if (isGenerationStageVisible()) onExitStageClick(btnStageCancel);
        else cancelShapePreviewIfIdle(btnCancelPreview);
    }

    private void startQuickMake() {
        startQuickOneTapClick(btnQuickMake);
    }

    private void hideQuickEntry() {
        quickEntryNextClick(btnQuickNext);
    }

    private void openStyleHallActivity(int tab) {
        startActivity(MainActivity.createBottomTabIntent(this, tab));
    }

    private void ensureMediaReadyThen(int slot) {
        selectSlotClick(slot, slotCards[slot]);
    }

    private void removeSlotImage(int slot) {
        clearSlotClick(slot, slotRemoveButtons[slot]);
    }

    private void stopActivePreview() {
        clearStageActionPreview();
    }

    private void resetStaticEscapeState() {
        reselectStaticClick(btnStaticReselect);
    }

    private void switchFromStaticToAiMode() {
        switchStaticToAiClick(btnStaticSwitchAi);
    }

    private void setBusy(boolean busy) {
        setButtonsForGenerating(busy);
    }

    /** Opens the generated pet in the detail screen for dressing up, once the server has the result confirmed. */
    private void openDecorationFromGeneratedPet() {
        File dir = generatedPackageDir;
        if (dir == null || !dir.isDirectory()) {
            Toast.makeText(this, "请先生成宠物", Toast.LENGTH_SHORT).show();
            return;
        }
        requestGenerationConfirmation("accepted", () -> startActivity(new Intent(this, CustomPetDetailActivity.class)
                .putExtra("extra_package_dir", dir.getAbsolutePath())
                .putExtra("expected_pet_id", PetIdentity.resolve(dir, ""))));
    }

    // ================= 计时器与进度爬升的访问 =================

    static boolean isStatusTickerRunning(CustomPetActivity a) { return a.isGenerating && !a.isDestroyed(); }
    static void tickGenerationStatus(CustomPetActivity a) { a.updateGenerationStatusText(); }
    static Handler tickerHandler(CustomPetActivity a) { return a.mainHandler; }
    static boolean isQuickOneTapWaiting(CustomPetActivity a) { return a.quickOneTapFlow; }
    static boolean isQuickInlineWaiting(CustomPetActivity a) { return a.quickInlineMode; }
    static int quickWaitStep(CustomPetActivity a) { return a.quickActiveStep; }
    static void advanceQuickWait(CustomPetActivity a) { a.maybeAdvanceToActionStage(); }
    static void refreshQuickWaitStatus(CustomPetActivity a) { a.refreshQuickActiveLabel(); }
    // The quick card follows the shared run; one that finished in another instance is applied here.
    static void refreshQuickWaitProgress(CustomPetActivity a) { a.reconcileFinishedSharedRunIfNeeded(); }
    static String getGenerationPhase(CustomPetActivity a) { return a.generationPhase; }
    static View getGenerationStagePanel(CustomPetActivity a) { return a.generationStagePanel; }
    static List<ShapeCandidate> getShapeCandidates(CustomPetActivity a) { return a.shapeCandidates; }
    static ProgressBar getStageProgressBar(CustomPetActivity a) { return a.stageProgressBar; }
    static float getStageProgressValue(CustomPetActivity a) { return a.stageProgressValue; }
    static float getStageProgressTarget(CustomPetActivity a) { return a.stageProgressTarget; }
    static void setStageProgressValue(CustomPetActivity a, float value) { a.stageProgressValue = value; }
    static void rescheduleStageProgressCreep(CustomPetActivity a) { a.scheduleStageProgressCreep(); }

    // ================= 回调类调用的静态入口 =================
    // Each one hands a dispatcher case to the method that holds the work.

    public static void forwardRedeemCode94(CustomPetActivity a) { a.showRedeemFailedToast(); }
    public static void forwardRequestStagedGeneration81(CustomPetActivity a) { a.showUploadRetryProgress(); }
    public static void onRedeemCodeComplete(CustomPetActivity a) { a.showRedeemErrorToast(); }
    public static void invokeShowRedeemCodeDialog(CustomPetActivity a) { a.showRedeemCodeDialog(); }
    public static void forwardRequestStagedGeneration82(CustomPetActivity a) { a.clearGenerationOffline(); }
    public static void refreshPetSelectorShelf(CustomPetActivity a) { applySharedGenerationStateIfAlive(a); }
    public static void dispatchDuplicateDelivery(CustomPetActivity a) { a.handleDuplicateDeliveryQuietly(); }
    public static void forwardCandidatesComplete(CustomPetActivity a) { a.applyFirstCandidateIfStaged(); }
    public static void forwardResumeShapePreviewJob(CustomPetActivity a) { a.resumeShapePreviewIfGenerating(); }
    public static void forwardEnqueueFullGeneration(CustomPetActivity a) { a.showImageProcessedProgress(); }
    public static void invokePollEmotionBackgroundUpgrade(CustomPetActivity a) { a.showEmotionUpgradeDoneToast(); }
    public static void finalizeAddGeneratedPetBridge(CustomPetActivity a) { a.finalizeAddGeneratedPetToConsoleClean(); }
    public static void invokeRequestStagedGenerationFromPreview(CustomPetActivity a) { a.showActionRetryProgress(); }
    public static void openImagePickerBridge(CustomPetActivity a) { a.openImagePicker(); }
    public static void dispatchFullGenerationFlag(CustomPetActivity a, boolean autoConfirm) { a.runFullGenerationRequest(autoConfirm); }

    public static void forwardRequestStagedGeneration86(CustomPetActivity a, int progress) { a.onIdleActionGenerated(progress); }
    public static void forwardRequestStagedGeneration87(CustomPetActivity a, int progress) { a.onGreenScreenGenerating(progress); }
    public static void forwardPollFromPreviewGenerationJob(CustomPetActivity a, int progress) { a.showPollProgress(progress); }
    public static void forwardRequestStagedGeneration83(CustomPetActivity a, Bitmap b, long t, int p) { a.onFrontImageGenerated(b, t, p); }
    public static void forwardRequestStagedGeneration84(CustomPetActivity a, Bitmap b, long t, int p) { a.onTopdownImageGenerated(b, t, p); }

    public static void forwardImageProcessFailed(CustomPetActivity a, String s) { a.showImageProcessFailureDetail(s); }
    public static void reportShapePreviewFailure(CustomPetActivity a, String s) { a.showShapePreviewFailure(s); }
    public static void dispatchStagedGeneration(CustomPetActivity a, String stage) { a.onShapeGeneratedStartAction(stage); }
    public static void dispatchRedeemCode(CustomPetActivity a, String code) { a.redeemCodeInBackground(code); }
    public static void onPendingCancelRetried(CustomPetActivity a, String jobId) { a.sendPendingGenerationCancel(jobId); }
    public static void forwardResumeFullGenerationJob(CustomPetActivity a, String jobId) { a.resumeFullGenerationJobInBackground(jobId); }
    public static void completeStagedGeneration(CustomPetActivity a, String jobId, boolean acknowledged) { a.onPendingCancelResult(acknowledged, jobId); }

    public static void forwardShapePreviewGeneration55(CustomPetActivity a, List list) { a.deliverCandidatesComplete(list); }
    public static void forwardResumeShapePreviewJob(CustomPetActivity a, List list) { a.onResumedCandidatesComplete(list); }
    public static void resumeShapePreviewJobBridge(CustomPetActivity a, List list) { a.onResumedCandidateProgress(list); }
    public static void forwardPickedImageCallback(CustomPetActivity a, Uri uri) { a.onImagePicked(uri); }
    public static void onShapePreviewResult(CustomPetActivity a, List list) { a.postCandidateProgress(list); }
    public static void forwardShapePreviewList(CustomPetActivity a, List list) { a.postResumedCandidateProgress(list); }

    public static void invokeStartShapePreviewGeneration(CustomPetActivity a, PreviewResult r) { a.deliverShapePreview(r); }
    public static void forwardShapePreviewResult(CustomPetActivity a, PreviewResult r) { a.deliverShapePreviewFailure(r); }
    public static void handlePreviewResult(CustomPetActivity a, PreviewResult r) { a.deliverFastPreviewFailure(r); }
    public static void dispatchFastPreviewResult(CustomPetActivity a, PreviewResult r) { a.deliverFastPreview(r); }
    public static void dispatchGenerationFailure(CustomPetActivity a, Exception e) { a.showFailureMessage(e); }

    public static void forwardSingleStageResult(CustomPetActivity a, File dir, File preview, CutoutResult r) { a.onSingleStagePetGenerated(dir, preview, r); }
    public static void dispatchLegacyOneTapCutout(CustomPetActivity a, File dir, File preview, CutoutResult r) { a.deliverLegacyPetGenerated(dir, preview, r); }
    public static void dispatchFullGenerationQueued(CustomPetActivity a, File dir, File preview, CutoutResult r) { a.onResumedJobPetGenerated(dir, preview, r); }
    public static void resumeFullGenerationJobBridge(CustomPetActivity a, CutoutResult r) { a.onResumedJobImageProcessFailed(r); }
    public static void forwardQuickOneTapLegacyGeneration43(CustomPetActivity a, CutoutResult r) { a.deliverLegacyCutoutFailure(r); }
    public static void dispatchFullGenerationResult(CustomPetActivity a, CutoutResult r) { a.handleImageProcessFailed(r); }
    public static void forwardSingleStageFailure50(CustomPetActivity a, CutoutResult r, Exception e) { a.onSingleStageGenerationFailed(r, e); }
    public static void forwardQuickOneTapLegacyFailure45(CustomPetActivity a, CutoutResult r, Exception e) { a.deliverLegacyGenerationFailure(r, e); }

    public static void dispatchLegacyOneTapUri(CustomPetActivity a, Uri uri) { a.runQuickOneTapLegacyGeneration(uri); }
    public static void forwardRunSingleStageGeneration51(CustomPetActivity a, Uri uri) { a.runSingleStageGenerationInBackground(uri); }
    public static void handleUri(CustomPetActivity a, Uri uri, long startedAt) { a.runFastPreviewRequest(uri, startedAt); }
    public static void dispatchGenerationConfirmation(CustomPetActivity a, String jobId, String decision, Runnable onConfirmed) { a.sendGenerationConfirmation(jobId, decision, onConfirmed); }
    public static void forwardRequestGenerationConfirmation(CustomPetActivity a, boolean confirmed, Runnable onConfirmed, String message) { a.onGenerationConfirmationResult(confirmed, onConfirmed, message); }
    public static void onFileResult(CustomPetActivity a, File packageDir, String token) { a.recoverExpressionsQuietly(packageDir, token); }
    public static void forwardAutoAddGeneratedPetAndReturn() { autoAddGeneratedPetAndReturnDone(); }

    public static void handleViewClick(CustomPetActivity a, View scroll) { a.scrollResultPreviewNow(scroll); }
    public static void forwardShowQuickStepClick(CustomPetActivity a, View row, ScrollView scroll) { a.scrollQuickStepOld(scroll, row); }
    public static boolean handleQuickEntryTouch(View v, MotionEvent e) { return consumeQuickEntryTouch(v, e); }
    public static void forwardDecodeBitmapWithImageDecoder(int maxEdge, ImageDecoder d, ImageDecoder.ImageInfo i, ImageDecoder.Source s) { decodeScaledBitmap(maxEdge, d, i, s); }
    public static boolean shouldPruneQuickPreview(File dir, String name) { return isQuickShapePreviewFile(dir, name); }

    public static void dispatchRedeemCodeDialogClick(CustomPetActivity a, EditText input, AlertDialog d, View v) { a.submitRedeemCode(input, d, v); }
    public static void handleRedeemCodeClick(AlertDialog d, View v) { dismissRedeemDialog(d, v); }
    public static void onDialogNeutralClick(AlertDialog d, View v) { dismissFailureDialog(d, v); }
    public static void forwardConfirmAbandonPhotoThenLeave(AlertDialog d, View v) { dismissAbandonDialog(d, v); }
    public static void onDialogCloseClick(AlertDialog d, View v) { dismissExitDialog(d, v); }
    public static void onConfirmDialogClick(CustomPetActivity a, AlertDialog d, View v) { a.confirmAbandonAndLeave(d, v); }
    public static void handleSupportClick(CustomPetActivity a, AlertDialog d, View v) { a.copyWechatAndDismiss(d, v); }
    public static void confirmExitGenerationStageBridge(CustomPetActivity a, AlertDialog d, View v) { a.confirmExitAndCancel(d, v); }

    public static void forwardOnCreateClick8(CustomPetActivity a, int slot, View v) { a.selectSlotClick(slot, v); }
    public static void onIndexedItemClick(CustomPetActivity a, int slot, View v) { a.clearSlotClick(slot, v); }
    public static void dispatchDurationOptionTapAlt(CustomPetActivity a, View v) { a.onDurationButtonClicked(v); }
    public static void dispatchDurationOptionTap(CustomPetActivity a, View v) { a.onDurationButtonClicked(v); }
    public static void forwardBindStyleSelectorClick2(CustomPetActivity a, View v) { a.onStyleButtonClicked(v); }
    public static void onStyleButtonClicked(CustomPetActivity a, View v) { a.onStyleButtonClicked(v); }
    public static void forwardBindStyleSelectorClick(CustomPetActivity a, View v) { a.onStyleButtonClicked(v); }
    public static void bodyTypeSelectorClickBridge30(CustomPetActivity a, View v) { a.onBodyTypeButtonClicked(v); }
    public static void bodyTypeSelectorClickBridge31(CustomPetActivity a, View v) { a.onBodyTypeButtonClicked(v); }
    public static void forwardOnCreateClick(CustomPetActivity a, View v) { a.onBackButtonClick(v); }
    public static void forwardOnCreateClick1(CustomPetActivity a, View v) { a.startShapePreviewIfIdle(v); }
    public static void forwardOnCreateClick2(CustomPetActivity a, View v) { a.onCancelGenerationClick(v); }
    public static void forwardOnCreateClick3(CustomPetActivity a, View v) { a.regenerateShapePreviewClick(v); }
    public static void forwardOnCreateClick4(CustomPetActivity a, View v) { a.generatePetIfIdle(v); }
    public static void forwardOnCreateClick5(CustomPetActivity a, View v) { a.cancelShapePreviewIfIdle(v); }
    public static void dispatchOnCreateViewClickThird(CustomPetActivity a, View v) { a.retryShapePreviewClick(v); }
    public static void invokeOnCreateClick(CustomPetActivity a, View v) { a.onExitStageClick(v); }
    public static void dispatchOnCreateViewClick(CustomPetActivity a, View v) { a.addGeneratedPetClick(v); }
    public static void relayOnCreateClick(CustomPetActivity a, View v) { a.deleteGeneratedResultClick(v); }
    public static void onCreateClickBridge(CustomPetActivity a, View v) { a.openDiscoveryClick(v); }
    public static void forwardOnCreateSecondClick(CustomPetActivity a, View v) { a.reselectStaticClick(v); }
    public static void forwardOnCreateClick14(CustomPetActivity a, View v) { a.switchStaticToAiClick(v); }
    public static void dispatchOnCreateViewClickAlt(CustomPetActivity a, View v) { a.startQuickOneTapClick(v); }
    public static void invokeOnCreateLambda(CustomPetActivity a, View v) { a.quickEntryNextClick(v); }
}
