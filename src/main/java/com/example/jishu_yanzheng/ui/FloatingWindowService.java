/*
 * Runs the desktop pet as a foreground service that owns one overlay window, and keeps its
 * position, edge-docked state and analytics. onCreate enters the foreground, checks the privacy
 * flag, restores the saved pet selection, and then builds the window, the view, the PetBrain and
 * the battery and visibility monitors in that order. onStartCommand re-enters the foreground,
 * confirms or replaces the pet to play, and then dispatches on the intent action. The touch
 * listener drags the window, docks it to a side when it is flung or pushed past the screen, and
 * wakes it from the edge on a short hold. Static fields record the most recent instance and a
 * generation counter, and PlaybackToken uses them to check on the main thread that an outside
 * request still matches the pet that is playing.
 */
package com.example.jishu_yanzheng.ui;

import android.animation.ValueAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.example.jishu_yanzheng.MyApplication;
import com.example.jishu_yanzheng.config.DeviceIdProvider;
import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.ShareLinks;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.ExpressionAnimActions;
import com.example.jishu_yanzheng.data.PetFeedbackEventClient;
import com.example.jishu_yanzheng.im.MessageConnectionManager;
import com.example.jishu_yanzheng.im.MessageEvent;
import com.example.jishu_yanzheng.im.MessagePoller;
import com.example.jishu_yanzheng.pet.ActionRepository;
import com.example.jishu_yanzheng.pet.FrameAnimPlayer;
import com.example.jishu_yanzheng.pet.IPetMover;
import com.example.jishu_yanzheng.pet.PetBrain;
import com.example.jishu_yanzheng.pet.PlaybackPetSelection;
import com.example.jishu_yanzheng.sync.PetFeedbackEventWorker;
import com.example.jishu_yanzheng.utils.AnalyticsEvent;
import com.example.jishu_yanzheng.utils.BackgroundWorker;
import com.example.jishu_yanzheng.utils.CommonParams;
import com.example.jishu_yanzheng.utils.InteractionState;
import com.example.jishu_yanzheng.utils.OperationTracker;
import com.example.jishu_yanzheng.utils.PetBubbleLayouter;
import com.example.jishu_yanzheng.utils.PetGeometry;
import com.example.jishu_yanzheng.utils.PetPackageAnalytics;
import com.example.jishu_yanzheng.utils.PetUsageTracker;
import com.example.jishu_yanzheng.utils.TrackingTask;
import com.example.jishu_yanzheng.utils.UiActionTask;
import com.example.jishu_yanzheng.utils.WindowBinding;
import com.google.gson.Gson;
import com.ywc.AMi.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import app.support.PetSummonHelpers;
import interaction.InteractionConfig;
import tasks.MessageTask;

/**
 * Methods that change position go through updateLayoutSafe, which moves the window and the bubble
 * together. State shared between instances is held in the static fields at the end of the class,
 * and only the instance that owns the playback clears it when it is destroyed.
 */
public class FloatingWindowService extends Service {
    /**
     * After the pet docks, scheduleEdgeFade waits this long before edgeFadeRunnable dims it. Any
     * touch or state change that calls restorePetAlpha cancels the wait.
     */
    private static final long EDGE_FADE_DELAY_MS = 10_000L;
    private static final long EDGE_ALPHA_FADE_DURATION_MS = 250L;
    private static final long EDGE_ALPHA_RESTORE_DURATION_MS = 120L;
    /**
     * The dimmed alpha is max(normal × 0.55, 0.25). A normal alpha of 80% dims to 0.44, and a
     * normal alpha of 30% gives 0.165, which is raised to the 0.25 floor.
     */
    private static final float EDGE_FADE_FACTOR = 0.55f;
    private static final float EDGE_FADE_MIN_ALPHA = 0.25f;
    private static final String[] OPENCLAW_PACKAGE_CANDIDATES = new String[]{
            "com.openclaw.app",
            "com.openclaw"
    };
    private static final String CO_CARE_TAG = "AMiCoCare";
    /**
     * The encoded PlaybackPetSelection is written here with commit() in bindRequestedPlayback and
     * read back in onCreate. onDestroy removes it unless PlaybackPetSelection.retainAfterClose
     * says to keep it.
     */
    private static final String RUNTIME_SELECTION_PREFS = "ami_running_pet_v1";
    private static final String RUNTIME_SELECTION_KEY = "selection";
    /**
     * onStartCommand saves this extra as the diagnostic start reason, and it is also passed to
     * PlaybackPetSelection.requestsSelection to decide whether this start chooses a new pet.
     */
    public static final String EXTRA_START_REASON = "ami_start_reason";
    public static final String ACTION_CODEX_DEBUG_POST_CO_CARE_TAP = "com.ywc.AMi.action.CODEX_DEBUG_POST_CO_CARE_TAP";
    public static final String EXTRA_CODEX_DEBUG_CLIENT_EVENT_ID = "client_event_id";
    /**
     * These volatile timestamps can be read from any thread through the public static accessors. A
     * value of 0 means the event has not happened for the current owner, and the owning instance
     * resets them in onDestroy.
     */
    private static volatile long sWindowAttachedAtMs = 0L;
    /**
     * Records which instance attached its window, so that destroying a different instance leaves
     * the attach timestamp alone.
     */
    private static volatile int sAttachedInstanceId = 0;
    private static volatile long sAutoSummonAckedAtMs = 0L;
    /** startForeground 成功调用时的时间戳，0 表示尚未进入前台。 */
    private static volatile long sForegroundContractAtMs = 0L;
    /**
     * Instance ids start at 1, so 0 in sAttachedInstanceId or lastActivePlaybackInstanceId means
     * no instance.
     */
    private static final AtomicInteger sNextInstanceId = new AtomicInteger(1);

    private WindowManager windowManager;
    private View floatingView;
    private ImageView imageView;
    private TextView edgeWakeHintView;

    private WindowManager.LayoutParams layoutParams;
    private IPetMover petMover;
    private PetBrain petBrain;
    private WindowBinding batteryMonitor;
    private BackgroundWorker visibilityRadar; // 👉 可见性雷达
    /**
     * Makes petBrain.start run once per brain. bindRequestedPlayback resets it when it builds a
     * new brain.
     */
    private boolean brainStarted = false;
    /**
     * Width of the strip that stays visible when the pet is docked. getDockTargetX pushes the rest
     * of the window off screen.
     */
    private final int TARGET_EDGE_WIDTH_DP = 48;

    /**
     * isEdgeIdling is the live docked flag read by the touch handlers. isOnLeftEdge keeps the last
     * docked side, and restorePosition and the flip logic use it even after the pet leaves the
     * edge.
     */
    private boolean isEdgeIdling = false;
    private boolean isOnLeftEdge = false;

    private PetBubbleLayouter bubbleUI; // 👉 小气泡专属的定位引擎

    // 坐标与状态探针
    private int screenWidth, screenHeight;
    /**
     * Set in onCreate from ViewConfiguration. Dragging starts once a move passes this distance, or
     * three times it while docked.
     */
    private int touchSlop;

    // 👉 拖拽起点坐标
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;
    private boolean isDragging = false;
    /**
     * Becomes true only after addView succeeds. updateLayoutSafe, the foreground guard and the
     * static visibility checks depend on it.
     */
    private boolean isViewAdded = false;
    private final int windowInstanceId = sNextInstanceId.getAndIncrement();
    /**
     * Status bar height in pixels. updateLayoutSafe and the clamps never place the window's top
     * above it.
     */
    private int minSafeY = 0;

    // 👉 贴边状态下按下时的高亮滤色
    private final int BRIGHT_TOUCH_FILTER = Color.argb(255, 255, 255, 255);
    //👉 边缘回血动画引擎
    private android.animation.ValueAnimator snapAnimator;
    private android.animation.ValueAnimator edgeAlphaAnimator;

    //👉 呼吸与警戒心跳引擎
    private final android.os.Handler heartbeatHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final android.os.Handler edgeFadeHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final android.os.Handler edgeHintHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final android.os.Handler coCareHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private int coCarePendingPlayRetryCount = 0;

    private static final int MAX_CO_CARE_PENDING_PLAY_RETRY = 20;

    /**
     * isEdgeIdling is checked again when the timer fires, because the pet may have left the edge
     * during the 10 s wait without this callback being removed.
     */
    private final Runnable edgeFadeRunnable = new Runnable() {
        @Override
        public void run() {
            if (isEdgeIdling) {
                animatePetAlpha(getEdgeDimmedAlpha(), EDGE_ALPHA_FADE_DURATION_MS);
            }
        }
    };

    private final Runnable hideEdgeHintRunnable = new FloatingWindowRunnable(this, 4);

    /**
     * Writes a liveness timestamp into the lifecycle prefs and posts itself again every 60 s. The
     * chain ends only when stopHeartbeat removes it.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {

            Context context = FloatingWindowService.this;
            if (context != null) {
                SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(
                        "AMI_FLOATING_LIFECYCLE",
                        Context.MODE_PRIVATE
                );
                preferences.edit()
                        .putLong("floating_last_heartbeat_at", System.currentTimeMillis())
                        .apply();
            }

            heartbeatHandler.postDelayed(this, 60000);
        }
    };
    private final Runnable coCarePollRunnable = new Runnable() {
        @Override
        public void run() {
            pollSharedInteractionEvents();
            coCareHandler.postDelayed(this, 2000L);
        }
    };
    private String coCarePetId = "";
    private boolean coCarePollInFlight = false;
    private int coCareResolveRetryCount = 0;
    /**
     * The pet chosen for this run. It stays null when nothing was saved or the saved value could
     * not be restored, and bindRequestedPlayback then refuses to play unless the intent asks for a
     * new selection.
     */
    private PlaybackPetSelection runtimeSelection;
    private SharedPreferences.OnSharedPreferenceChangeListener runtimeAccountListener;
    /**
     * floatingWindowStartedAt is 0 until startFloatingAnalytics runs. Both recordFloatingSummary
     * and the check in onStartCommand use that 0 to tell whether analytics have started.
     */
    private long floatingWindowStartedAt;
    /**
     * Start time and edge flag of the state segment that is open now. recordEdgeStateSegment
     * closes the segment and adds its length to edgeDurationMs or nonEdgeDurationMs.
     */
    private long edgeStateStartedAt;
    private boolean trackedEdgeState;
    private long edgeDurationMs;
    private long nonEdgeDurationMs;
    private int nonEdgeInteractionCount;
    /**
     * Session snapshot, summon attempt id and pet identity fields, captured by
     * captureRunningFeedbackIdentity and used by startFloatingAnalytics to emit the summon success
     * event.
     */
    private PetRecord runningSummonAccount;
    private String runningSummonAttempt = "";
    private Map<String, Object> runningSummonAnalytics;
    /**
     * Owner and pet id of the running pet. isPetVisible, refreshPlaybackIfRunning, PlaybackToken
     * and commitExplicitSelection compare requests against them.
     */
    private String runningFeedbackPetId = "";
    private String runningFeedbackOwner = "";

    /** 0 = 未确定, 1 = 贴边时仅上下移动, 3 = 非贴边全轴移动 */
    private int dragAxis = 0;
    /**
     * Obtained on ACTION_DOWN and recycled on ACTION_UP or ACTION_CANCEL. Between gestures it is
     * null.
     */
    private android.view.VelocityTracker velocityTracker = null;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Bumping the generation makes any PlaybackToken captured before this instance existed
        // fail isPlaybackTokenCurrent. It also clears the transition flag that
        // commitExplicitSelection sets before it restarts the service.
        playbackGeneration++;
        playbackTransitionPending = false;
        playbackInstance = this;
        playbackContext = getApplicationContext();
        lastActivePlaybackInstanceId = windowInstanceId;

        // The listener is static and is registered once per process on the application context's
        // prefs. Later instances find it set and skip registering it again.
        if (playbackCloseListener == null) {
            playbackCloseListener = new FloatingWindowPrefsListener();

            Context appContext = playbackContext;

            SharedPreferences preferences = appContext.getSharedPreferences(
                    "AMI_FLOATING_LIFECYCLE",
                    Context.MODE_PRIVATE
            );

            preferences.registerOnSharedPreferenceChangeListener(playbackCloseListener);
        }
        // 1. 建立前台契约
        createForegroundNotification();

        // 防御性检查：如果未同意隐私政策，直接撤退
        if (!hasPrivacyAgreement()) {
            stopSelf();
            return;
        }

        MyApplication.floatingServiceCreated = true;
        ShareLinks.initialize(this);
        ShareLinks.recordCheckpoint(this, "service_create_check");
        long startedAt = System.currentTimeMillis();
        // Marks the pet as expected to be running and removes any pending close reason, so that
        // playbackClosePending reports false again for tokens taken from now on.
        getApplicationContext().getSharedPreferences("AMI_FLOATING_LIFECYCLE", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("floating_expected_running", true)
                .putLong("floating_last_start_at", startedAt)
                .putLong("floating_last_heartbeat_at", startedAt)
                .remove("floating_pending_close_reason")
                .apply();

        startHeartbeat();

        Handler usageHandler = PetUsageTracker.mainHandler;
        SharedPreferences operationPrefs = getApplicationContext()
                .getSharedPreferences("USER_OPERATION_MONITOR", Context.MODE_PRIVATE);
        PetUsageTracker.rollOverDailyUsage(this, operationPrefs);
        long sessionNow = System.currentTimeMillis();
        // session_start is only written when none is stored, so a restart within the same session
        // keeps the earlier start time.
        if (operationPrefs.getLong("session_start", 0L) == 0L) {
            operationPrefs.edit().putLong("session_start", sessionNow).apply();
        }
        PetSummonHelpers.logEventLocally(this, "pet_session_start",
                PetUsageTracker.buildUsageParams(this, "service_create", operationPrefs));

        // Registering a subscriber that is already registered throws in EventBus, so the check
        // prevents that.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // If restore throws, runtimeSelection stays null. bindRequestedPlayback will then stop the
        // service unless the start intent itself requests a pet.
        try {
            String raw = getSharedPreferences(RUNTIME_SELECTION_PREFS, MODE_PRIVATE)
                    .getString(RUNTIME_SELECTION_KEY, "");
            runtimeSelection = PlaybackPetSelection.restore(this, raw);
        } catch (Exception error) {
            Log.w("AMiFgs", "Saved runtime pet is unavailable; refusing a default replacement");
        }
        ActionRepository.bindPlayback(this, runtimeSelection);
        runtimeAccountListener = new PreferenceChangeListener(this, 1);
        getSharedPreferences("user_session", MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(runtimeAccountListener);
        // Must run after runtimeSelection is restored, because it derives the feedback pet id and
        // the custom package identity from it.
        captureRunningFeedbackIdentity();
        playbackInstance = this;
        // 3. 初始化动作引擎
        ActionRepository.init(this);
        ExpressionAnimActions.clear();
        ExpressionAnimActions.prepare(this);
        minSafeY = getStatusBarHeight();

        // 4. 分离解耦执行 UI 层
        updateScreenSize();
        initWindow();
        initView();
        applyInitialSettings();
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        // Runs after initView, so the bubble engine can be given the brain that initView created.
        initMonitors();

        // 👉 消息连接：未在运行且已配对时才启动轮询
        MessageConnectionManager connectionManager = MessageConnectionManager.getInstance(this);
        Context managerContext = connectionManager.context;
        // Message polling starts only when privacy is agreed, no poller is running yet, and both
        // room_code and partner_device are set. running is set to true before the poller is
        // posted, so another onCreate will not post a second one.
        if (androidx.work.a0_2.isPrivacyAgreed(managerContext) && !connectionManager.running) {
            ShareLinks.initialize(managerContext);
            DeviceIdProvider.getInstance().init(managerContext);
            connectionManager.deviceId = DeviceIdProvider.getInstance().getDeviceId();
            SharedPreferences settingsPrefs = PetSettings.getInstance(managerContext).prefs;
            if (!settingsPrefs.getString("room_code", "").isEmpty()
                    && !settingsPrefs.getString("partner_device", "").isEmpty()) {
                connectionManager.running = true;
                MessagePoller poller = connectionManager.poller = new MessagePoller(connectionManager);
                connectionManager.handler.post(poller);
            }
        }

        startCoCarePollingIfAvailable();
    }
    /**
     * Removes any queued tick first, so repeated calls keep a single 60 s chain. It also writes
     * the timestamp at once, so the first tick is not 60 s late.
     */
    private void startHeartbeat() {

        heartbeatHandler.removeCallbacks(heartbeatRunnable);

        getApplicationContext()
                .getSharedPreferences(
                        "AMI_FLOATING_LIFECYCLE",
                        Context.MODE_PRIVATE
                )
                .edit()
                .putLong(
                        "floating_last_heartbeat_at",
                        System.currentTimeMillis()
                )
                .apply();

        heartbeatHandler.postDelayed(heartbeatRunnable, 60_000);
    }

    private void stopHeartbeat() {
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
    }

    private void startCoCarePollingIfAvailable() {
        int interactionMode = InteractionConfig.mode;
        stopCoCarePolling();
    }

    private void stopCoCarePolling() {
        coCareHandler.removeCallbacks(coCarePollRunnable);
        coCareHandler.removeCallbacks(coCarePendingPlayRunnable);
        coCarePollInFlight = false;
        coCarePendingPlayRetryCount = 0;
    }

    private final Runnable coCarePendingPlayRunnable = new Runnable() {
        @Override
        public void run() {
            String petId = coCarePetId != null && !coCarePetId.trim().isEmpty()
                    ? coCarePetId.trim()
                    : resolveSharedPetIdForInteraction();
            playPendingSharedInteractionIfAvailable(petId);
        }
    };

    private void pollSharedInteractionEvents() {
        // 共动轮询通道未启用，直接停止轮询
        int interactionMode = InteractionConfig.mode;
        stopCoCarePolling();
    }
    private void handleSharedInteractionEvents(String petId, List<Object> events) {
        int interactionMode = InteractionConfig.mode;
    }

    private void playPendingSharedInteractionIfAvailable(String petId) {
        int interactionMode = InteractionConfig.mode;
    }

    private void schedulePendingSharedInteractionRetry(String petId) {
        int interactionMode = InteractionConfig.mode;
    }
    /**
     * Only a custom pet that belongs to the signed-in account has a shared id. The id comes from
     * the first of co_create_manifest.json, share_manifest.json and pet.json that yields a
     * non-empty value, and "" means none was found.
     */
    private String resolveSharedPetIdForInteraction() {
        if (runtimeSelection == null
            || !runtimeSelection.custom
            || !runtimeSelection.isCurrentAccount()
        ) {
            return "";
        }
        String dir = runtimeSelection.packageDir;
        logCoCareDebug("resolve dir exists=" + (dir != null && !dir.trim().isEmpty()));
        if (dir == null || dir.trim().isEmpty()) return "";

        File root = new File(dir);

        String id = readPetIdFromManifest(new File(root, "co_create_manifest.json"));
        if (!id.isEmpty()) return id;

        id = readPetIdFromManifest(new File(root, "share_manifest.json"));
        if (!id.isEmpty()) return id;

        id = readPetIdFromManifest(new File(root, "pet.json"));
        if (!id.isEmpty()) return id;

        return "";
    }

    /**
     * Reads at most 256 KiB with a single read call. A longer file, or a short read, leaves
     * truncated JSON that fails to parse and returns "". The keys are tried in the order given,
     * and the first non-blank value wins after sanitizing.
     */
    private String readPetIdFromManifest(File file) {
        try {
            if (file == null || !file.exists() || file.length() <= 0L) return "";
            byte[] bytes = new byte[(int) Math.min(file.length(), 256 * 1024)];
            try (FileInputStream input = new FileInputStream(file)) {
                int read = input.read(bytes);
                if (read <= 0) return "";
                JSONObject object = new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
                String[] keys = new String[]{"pet_id", "share_id", "received_share_id", "origin_package_id", "source_package_id", "package_id", "id"};
                for (String key : keys) {
                    String value = object.optString(key, "").trim();
                    if (!value.isEmpty()) return sanitizeInteractionPetId(value);
                }
            }
        } catch (Exception e) {
            android.util.Log.d(CO_CARE_TAG, "read pet id failed: " + file, e);
        }
        return "";
    }

    /**
     * Keeps only letters, digits, '_' and '-', and stops once 80 characters have been kept. For
     * example, "ab c/1-2" becomes "abc1-2". isLetterOrDigit also accepts non-ASCII letters.
     */
    private String sanitizeInteractionPetId(String raw) {
        if (raw == null) return "";

        StringBuilder value = new StringBuilder();
        for (int index = 0; index < raw.length() && value.length() < 80; index++) {
            char current = raw.charAt(index);
            if (Character.isLetterOrDigit(current) || current == '_' || current == '-') {
                value.append(current);
            }
        }

        return value.toString();
    }

    private void logCoCareDebug(String message) {
    }

    private void reportSharedPetTap() {
        int interactionMode = InteractionConfig.mode;
    }

    private void reportDebugSharedPetTap(Intent intent) {
    }

    /**
     * getRealMetrics includes the system bar areas, so the size covers the whole display. If the
     * window service is missing, the previous size is kept.
     */
    private void updateScreenSize() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
    }

    // =========================================================================
    // ================= 1. 多状态调度器 (Dispatcher) =================
    // =========================================================================
    private void initMonitors() {
            // 初始化气泡定位引擎
            bubbleUI = new PetBubbleLayouter(this, windowManager, new PetGeometry() {
                @Override public int getPetWidth() { return layoutParams != null ? layoutParams.width : 0; }
                @Override public int getPetX() { return layoutParams != null ? layoutParams.x : 0; }
                @Override public int getPetY() { return layoutParams != null ? layoutParams.y : 0; }
                @Override public int getScreenWidth() { return screenWidth; }
                @Override public boolean isEdgeIdling() { return isEdgeIdling; }
            });
            // 延迟绑定大脑，防止时序错乱
            if (petBrain != null) {
                bubbleUI.brain = petBrain;
            }

            // 4. 初始化电池雷达：电量过低时停止服务
            batteryMonitor = new WindowBinding(this, () -> {
                ShareLinks.recordStopReason(this, "low_battery_stop");
                stopSelf();
            });

            // 5. 注册电量广播
            batteryMonitor.receiver = new InteractionState(batteryMonitor, 0);
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(batteryMonitor.receiver, batteryFilter);
            // The registered flag makes onDestroy unregister the receiver only if this
            // registration happened.
            batteryMonitor.registered = true;

            // 初始化可见性雷达并绑定回调
            visibilityRadar = new BackgroundWorker(this, new FloatingWindowHolder(this));
            // The worker thread is created only once. The launcher package list is built from
            // every activity that answers the HOME intent before the first check runs on that
            // thread.
            if (visibilityRadar.workerThread == null) {
                ArrayList<String> launcherPackages = new ArrayList<>();
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                for (ResolveInfo info : visibilityRadar.context.getPackageManager()
                        .queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    launcherPackages.add(info.activityInfo.packageName);
                }
                visibilityRadar.launcherPackages = launcherPackages;
                visibilityRadar.workerThread = new HandlerThread("VisibilityRadar");
                visibilityRadar.workerThread.start();
                visibilityRadar.handler = new Handler(visibilityRadar.workerThread.getLooper());
                visibilityRadar.handler.post(visibilityRadar.checkRunnable);
            }
        }


    /** The visibility radar's report (FloatingWindowHolder): hides or shows and resumes the pet. */
    private void applyRadarVisibility(boolean visible) {
        if (floatingView == null || layoutParams == null) return;
        if (visible) {
            // On becoming visible again, resume_mode chooses the layout. Mode 1 re-docks on the
            // last side at the saved edge y. Mode 2 wakes to the saved free position or the
            // centre. Any other value leaves the position as it was, and nothing is moved while
            // the intro is playing.
            if (petBrain != null) {
                petBrain.resumeBrain();
                if (!petBrain.isDoingIntro()) {
                    PetSettings settings = PetSettings.getInstance(this);
                    String resumeKey = settings.resolveKey("resume_mode");
                    int resumeMode = resumeKey == null ? 0 : settings.prefs.getInt(resumeKey, 0);
                    if (resumeMode == 1) {
                        petBrain.onEventFlingToEdge(isOnLeftEdge, "resume_mode_auto");
                        if (snapAnimator != null) snapAnimator.cancel();
                        imageView.animate().cancel();
                        layoutParams.x = getDockTargetX(isOnLeftEdge);
                        int savedY = isLandscape()
                                ? PetSettings.getInstance(this).getIntPref(-1, "key_pet_edge_y_land")
                                : PetSettings.getInstance(this).getIntPref(-1, "key_pet_edge_y");
                        if (savedY != -1) layoutParams.y = savedY;
                        float edgeVisualScale = getEdgeVisualScale();
                        imageView.setScaleX(isOnLeftEdge ? edgeVisualScale : -edgeVisualScale);
                        imageView.setScaleY(edgeVisualScale);
                        imageView.setTranslationX(getDockTranslationX(isOnLeftEdge));
                    } else if (resumeMode == 2) {
                        petBrain.awakeFromEdge();
                        imageView.animate().cancel();
                        int savedX = isLandscape()
                                ? PetSettings.getInstance(this).getIntPref(-1, "key_pet_x_land")
                                : PetSettings.getInstance(this).getIntPref(-1, "key_pet_x");
                        int savedFreeY = isLandscape()
                                ? PetSettings.getInstance(this).getIntPref(-1, "key_pet_y_land")
                                : PetSettings.getInstance(this).getIntPref(-1, "key_pet_y");
                        // A stored -1 means no saved position, so the window is centred. For
                        // example, screen width 1080 and window width 315 give x = 382.
                        layoutParams.x = savedX == -1 ? (screenWidth - layoutParams.width) / 2 : savedX;
                        layoutParams.y = savedFreeY == -1 ? (screenHeight - layoutParams.height) / 2 : savedFreeY;
                        imageView.setScaleX(PetSettings.getInstance(this).isFaceRight() ? -1.0f : 1.0f);
                        imageView.setScaleY(1.0f);
                        imageView.setTranslationX(0f);
                    }
                }
            }
            floatingView.setVisibility(View.VISIBLE);
            updateLayoutSafe();
            restorePetAlpha(false);
            if (isEdgeIdling) {
                scheduleEdgeFade();
            }
            // This fades the whole window back in. The pet's own alpha on imageView, which dims on
            // the edge, is set separately by restorePetAlpha above.
            floatingView.animate().alpha(1f).setDuration(200).start();
            return;
        }
        if (petBrain != null) {
            petBrain.pauseBrain();
        }
        // Pauses the brain first, then fades the window out over 150 ms. The end action runs only
        // after the fade finishes.
        floatingView.animate().alpha(0f).setDuration(150)
                .withEndAction(new FloatingWindowRunnable(this, 0)).start();
    }

    // =========================================================================
    // ================= 3-B 悬浮窗 UI 层 =================
    // =========================================================================
    private void initView() {
        // 加载悬浮窗布局
        floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_window, null);
        imageView = floatingView.findViewById(R.id.iv_floating_anim);
        // The bubble message text view doubles as the "tap to come back" hint. It stays GONE until
        // the pet docks.
        edgeWakeHintView = floatingView.findViewById(R.id.tv_bubble_message);
        if (edgeWakeHintView != null) {
            edgeWakeHintView.setText("点我回来");
            edgeWakeHintView.setVisibility(View.GONE);
        }
        // 强制将图层硬件加速
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setAntiAlias(true);      // 防止图片边缘锯齿
        paint.setFilterBitmap(true);   // 开启双线性过滤，防止降采样失真
        // Draws the pet on a hardware layer, using a paint with antialiasing and bitmap filtering,
        // so the scaled-down edge view stays smooth.
        imageView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);


        // 宠物移动接口：供动作引擎驱动窗口位置与朝向
        petMover = new IPetMover() {
            @Override public int getX() { return layoutParams.x; }
            @Override public int getY() { return layoutParams.y; }
            @Override public int getScreenWidth() { return screenWidth; }
            @Override public int getScreenHeight() { return screenHeight; }

            @Override
            public void moveBy(int dx, int dy) {
                layoutParams.x += dx;
                layoutParams.y += dy;
                updateLayoutSafe();
            }

            @Override
            public void setRotation(float angle) {
                // 预留
            }

            // While docked, the brain's scale requests are ignored and the facing set by the side
            // is kept, so walking animations cannot flip a docked pet the wrong way.
            @Override
            public void setScaleX(float scaleX) {
                if (isEdgeIdling) {
                    float edgeVisualScale = getEdgeVisualScale();
                    imageView.setScaleX(isOnLeftEdge ? edgeVisualScale : -edgeVisualScale);
                } else {
                    imageView.setScaleX(scaleX);
                }
            }

            @Override
            public void restorePosition() {
                setEdgeState(false, "restore_position");
                PetSettings settings = PetSettings.getInstance(FloatingWindowService.this);
                applyNormalSizeFromConfig(settings, false);
                // Snaps back to the side the pet was last on. For example, on the right with
                // screen 1080 and width 315, x becomes 765, fully on screen.
                int recoverTargetX = isOnLeftEdge ? 0 : (screenWidth - layoutParams.width);
                snapTo(recoverTargetX, layoutParams.y);
                float recoverScaleX = settings.isFaceRight() ? -1.0f : 1.0f;
                imageView.animate().scaleX(recoverScaleX).scaleY(1.0f).translationX(0f).setDuration(250).setInterpolator(new DecelerateInterpolator(1.5f)).start();
            }

            @Override
            public void dockToEdge(boolean isLeft, boolean ignoreMemoryY, String reason) {
                setEdgeState(true, reason != null ? reason : "unknown");
                isOnLeftEdge = isLeft;
                PetSettings settings = PetSettings.getInstance(FloatingWindowService.this);
                // The docked side is saved per orientation, so onConfigurationChanged can dock on
                // the right side after a rotation.
                String edgeSideKey = settings.resolveKey(isLandscape() ? "key_edge_left_landscape" : "key_edge_left_portrait");
                if (edgeSideKey != null) {
                    settings.prefs.edit().putBoolean(edgeSideKey, isLeft).apply();
                }
                int targetX = getDockTargetX(isLeft);
                int targetY = layoutParams.y;
                // Unless ignoreMemoryY is set, the edge y saved by the last edge drag replaces the
                // current y.
                if (!ignoreMemoryY) {
                    int savedY = isLandscape()
                            ? PetSettings.getInstance(FloatingWindowService.this).getIntPref(-1, "key_pet_edge_y_land")
                            : PetSettings.getInstance(FloatingWindowService.this).getIntPref(-1, "key_pet_edge_y");
                    if (savedY != -1) targetY = savedY;
                }
                snapTo(targetX, targetY);
                float targetTransX = getDockTranslationX(isLeft);
                float edgeVisualScale = getEdgeVisualScale();
                // 跟随左右侧翻转
                imageView.animate().scaleX(isLeft ? edgeVisualScale : -edgeVisualScale).scaleY(edgeVisualScale).translationX(targetTransX).setDuration(200).start();
            }
        };
        // The brain is built with the selection restored in onCreate, which may be null.
        // bindRequestedPlayback rebuilds it when a start intent chooses a pet.
        this.petBrain = new PetBrain(new FrameAnimPlayer(imageView), petMover, new LocalInteractionPlayback(this, runtimeSelection));
        if (this.bubbleUI != null) {
            this.bubbleUI.brain = this.petBrain;
        }
        // 绑定手势（拖拽、拍打）
        setupTouchListener(imageView);
        // If adding the window fails, the service stops. isViewAdded stays false, so
        // updateLayoutSafe does nothing and the foreground guard stops the service.
        try {
            windowManager.addView(floatingView, layoutParams);
            isViewAdded = true;
            sAttachedInstanceId = windowInstanceId;
            sWindowAttachedAtMs = System.currentTimeMillis();
        } catch (Exception e) {
            stopSelf();
        }
    }
    // =========================================================================
    // ================= 4. 系统生命周期接管 =================
    // =========================================================================

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        android.util.Log.i(
                "AMiFgs",
                "onStartCommand startId=" +
                        startId +
                        " action=" +
                        (intent == null ? "null" : String.valueOf(intent.getAction())) +
                        " arriveCenter=" +
                        (intent != null && intent.getBooleanExtra("auto_summon_arrive_center", false))
        );
        // 记录本次启动原因，便于排查服务是从哪条路径拉起的
        try {
            // A null intent means the system restarted the sticky service. An empty extra falls
            // back to "action=" plus the intent action.
            String diagReason = (intent == null)
                    ? "system_restart"
                    : intent.getStringExtra(EXTRA_START_REASON);
            if (diagReason == null || diagReason.trim().isEmpty()) {
                diagReason = intent == null
                        ? "action=null"
                        : "action=" + intent.getAction();
            }
            try {
                getApplicationContext().getSharedPreferences(
                        "AMI_FLOATING_LIFECYCLE",
                        Context.MODE_PRIVATE
                ).edit()
                        .putString("floating_last_start_reason", diagReason == null ? "" : diagReason)
                        .apply();
            } catch (Exception ignored) {
                // SharedPreferences unavailable - continue without blocking startup
            }
            android.util.Log.i("AMiFgs", "start reason: " + diagReason);
        } catch (Throwable ignored) {
            // 日志埋点绝不能阻塞主流程
        }
        try {
            // The foreground notification is posted again on every start, because each
            // startForegroundService call expects startForeground to follow.
            createForegroundNotification();
        } catch (Throwable error) {
            android.util.Log.w("AMiFgs", "re-affirm foreground contract failed", error);
        }

        // 隐私政策扫描
        if (!hasPrivacyAgreement()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // If no pet selection belongs to the current account, the screen is blanked and the
        // service stops. START_NOT_STICKY keeps the system from restarting it.
        if (!bindRequestedPlayback(intent)) {
            if (petBrain != null) {
                petBrain.stop();
            }
            if (imageView != null) {
                imageView.setImageDrawable(null);
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        // Starts analytics only once per attached window. A later start with the same window keeps
        // the running counters.
        if (isViewAdded && floatingWindowStartedAt <= 0L) {
            startFloatingAnalytics();
        }
        // Starts the 3 s guard again. If the window still has not attached by then,
        // onForegroundGuardFired stops the service.
        ensureForegroundContractOrStopLater();

        // 宠物设置热更新 + AMI大脑启动

        if (intent != null) {
            String action = intent.getAction();
            // These actions return early, so they do not start the brain or reach the auto-summon
            // handling below.
            if ("UPDATE_SETTINGS".equals(action)) {
                applySettingsHotUpdate();
                return START_STICKY;
            }
            if ("REFRESH_LOCAL_INTERACTION".equals(action)) {
                refreshPlaybackIfRunning(
                        intent.getStringExtra("playback_owner"),
                        intent.getStringExtra("playback_pet_id")
                );
                return START_STICKY;
            }

            if ("ACTION_SHOW_SETTINGS_PREVIEW".equals(action)) {
                showSettingsPreviewAtLastPosition();
                return START_STICKY;
            }

            if ("ACTION_SUMMON_AMI".equals(action)) {

                // 桌面小组件唤醒点击埋点
                OperationTracker.track(
                        this,
                        "widget_summon_click",
                        "桌面组件唤醒点击",
                        0L,
                        null,
                        null
                );

                // Counts the summon as a non-edge interaction only if the pet was not docked.
                if (!isEdgeIdling) {
                    recordNonEdgeInteraction("widget_summon");
                }

                // A docked pet is woken in place. Its normal size and facing come back, and it
                // snaps to the centre of the screen.
                if (isEdgeIdling && petBrain != null) {
                    setEdgeState(false, "widget_summon");
                    imageView.clearColorFilter();
                    petBrain.awakeFromEdge();

                    if (snapAnimator != null) {
                        snapAnimator.cancel();
                    }

                    imageView.animate().cancel();

                    PetSettings settings = PetSettings.getInstance(FloatingWindowService.this);
                    applyNormalSizeFromConfig(settings, false);

                    float recoverScaleX = settings.isFaceRight() ? -1.0f : 1.0f;
                    imageView.setScaleX(recoverScaleX);
                    imageView.setScaleY(1.0f);
                    imageView.setTranslationX(0f);

                    // Example: screen 1080×2400 and window 315×315 give a target of (382, 1042).
                    int centerX = (screenWidth - layoutParams.width) / 2;
                    int centerY = (screenHeight - layoutParams.height) / 2;

                    snapTo(centerX, centerY);
                }

                // A summon starts a brain that is not running with the intro skipped.
                if (petBrain != null && !brainStarted) {
                    brainStarted = true;
                    petBrain.start(true);
                }

                return START_STICKY;
            }
            if (ACTION_CODEX_DEBUG_POST_CO_CARE_TAP.equals(action)) {
                reportDebugSharedPetTap(intent);
                return START_STICKY;
            }

            // 自动召唤：宠物停到屏幕正中央，并记录抵达时间
            if (intent.getBooleanExtra("auto_summon_arrive_center", false)) {
                arriveAtCenterForAutoSummon();
                if (isViewAdded) {
                    sAutoSummonAckedAtMs = System.currentTimeMillis();
                }
            }
        }

        // AMI 动作引擎启动（只在第一次启动时执行）
        if (petBrain != null && !brainStarted) {
            brainStarted = true;
            // 仅当启动 intent 携带 skip_intro 时跳过开场欢迎动画
            boolean skipIntro = intent != null && intent.getBooleanExtra("skip_intro", false);
            petBrain.start(skipIntro);
        }

        startCoCarePollingIfAvailable();

        // With START_STICKY the system may restart the service with a null intent, which is logged
        // as system_restart.
        return START_STICKY;
    }

    /**
     * Used for auto-summon. It leaves the edge if needed, cancels any snap or scale animation in
     * progress, restores normal size and facing, and snaps to the screen centre.
     */
    private void arriveAtCenterForAutoSummon() {
        if (imageView == null || layoutParams == null) return;
        if (isEdgeIdling) {
            setEdgeState(false, "auto_summon");
            imageView.clearColorFilter();
        }
        if (snapAnimator != null) {
            snapAnimator.cancel();
        }
        imageView.animate().cancel();
        PetSettings settings = PetSettings.getInstance(this);
        applyNormalSizeFromConfig(settings, false);
        imageView.setScaleX(settings.isFaceRight() ? -1.0f : 1.0f);
        imageView.setScaleY(1.0f);
        imageView.setTranslationX(0f);
        snapTo((screenWidth - layoutParams.width) / 2, (screenHeight - layoutParams.height) / 2);
    }

    /**
     * Shows the pet at its saved free position, or the centre, at full configured alpha. It then
     * resumes the brain and restarts it with the intro skipped.
     */
    private void showSettingsPreviewAtLastPosition() {
        if (imageView == null || layoutParams == null || floatingView == null) return;
        PetSettings settings = PetSettings.getInstance(this);
        setEdgeState(false, "settings_preview");
        if (snapAnimator != null) {
            snapAnimator.cancel();
        }
        imageView.animate().cancel();
        applyNormalSizeFromConfig(settings, false);
        restorePetAlpha(false);
        int savedX = isLandscape()
                ? settings.getIntPref(-1, "key_pet_x_land")
                : settings.getIntPref(-1, "key_pet_x");
        int savedY = isLandscape()
                ? settings.getIntPref(-1, "key_pet_y_land")
                : settings.getIntPref(-1, "key_pet_y");
        layoutParams.x = savedX == -1 ? (screenWidth - layoutParams.width) / 2 : savedX;
        layoutParams.y = savedY == -1 ? (screenHeight - layoutParams.height) / 2 : savedY;
        imageView.setScaleX(settings.isFaceRight() ? -1.0f : 1.0f);
        imageView.setScaleY(1.0f);
        imageView.setTranslationX(0f);
        floatingView.setVisibility(View.VISIBLE);
        updateLayoutSafe();
        if (petBrain != null) {
            petBrain.resumeBrain();
            petBrain.start(true);
        }
    }

    /**
     * Owner means the instance that playbackInstance points to. If no instance is current, it is
     * the last one marked active. onDestroy uses this, so that an older instance destroyed after a
     * newer onCreate leaves the shared state alone.
     */
    private boolean ownsPlaybackLifecycle() {
        return playbackInstance == this
                || (playbackInstance == null && lastActivePlaybackInstanceId == windowInstanceId);
    }

    /**
     * Returns whether there is a pet selection for the signed-in account. When the intent asks for
     * a pet, or asks for a summon while nothing is selected, it first captures and saves a new
     * selection and rebuilds the brain around it.
     */
    private boolean bindRequestedPlayback(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        String reason = intent == null
                ? null
                : intent.getStringExtra(EXTRA_START_REASON);
        boolean requestsPlayback =
                (
                intent != null
                        && PlaybackPetSelection.requestsSelection(
                        action,
                        reason,
                        intent.getBooleanExtra("auto_summon", false)
                )
        ) | (
                runtimeSelection == null
                        && "ACTION_SUMMON_AMI".equals(action)
        );

        try {
            if (requestsPlayback) {
                PlaybackPetSelection requested = PlaybackPetSelection.capture(this);
                // The save uses commit() so a failed write is detected. It becomes an IOException,
                // is caught below, and returns false, which stops the service.
                if (!getSharedPreferences(RUNTIME_SELECTION_PREFS, MODE_PRIVATE)
                        .edit()
                        .putString(RUNTIME_SELECTION_KEY, requested.encode())
                        .commit()) {
                    throw new IOException("runtime_selection_not_saved");
                }
                runtimeSelection = requested;
                ActionRepository.bindPlayback(this, requested);
                // Shared-interaction state and the old brain belong to the previous pet, so they
                // are cleared before the new brain is built.
                stopCoCarePolling();
                coCarePetId = "";
                if (petBrain != null) {
                    petBrain.stop();
                }
                brainStarted = false;
                FrameAnimPlayer player = new FrameAnimPlayer(imageView);
                petBrain = new PetBrain(
                        player,
                        petMover,
                        new LocalInteractionPlayback(this, requested)
                );
                if (bubbleUI != null) {
                    bubbleUI.brain = petBrain;
                }
                ExpressionAnimActions.clear();
                ExpressionAnimActions.prepare(this);
                captureRunningFeedbackIdentity();
                if (isViewAdded) {
                    startFloatingAnalytics();
                }
                applyInitialSettings();
            }
            // Even without a new request, a selection that belongs to another account returns
            // false, so onStartCommand stops the service.
            return runtimeSelection != null
                    && runtimeSelection.isCurrentAccount();
        } catch (Exception error) {
            Log.w("AMiFgs", "Runtime selection rejected; no other pet will be substituted", error);
            return false;
        }
    }

    /**
     * Clears any earlier guard and posts a new one 3 s later.
     */
    private void ensureForegroundContractOrStopLater() {
        foregroundGuardHandler.removeCallbacksAndMessages(null);
        foregroundGuardHandler.postDelayed(new FloatingWindowRunnable(this, 3), 3_000L);
    }

    /**
     * Does nothing if the window is attached. Otherwise it posts the notification once more, since
     * startForeground may not have been called, then leaves the foreground and stops.
     */
    private void onForegroundGuardFired() {
        Log.w("AMiFgs", "guard fired: isViewAdded=" + isViewAdded + " foregroundStarted=" + foregroundStarted);
        if (isViewAdded) return;

        try {
            createForegroundNotification();
        } catch (Throwable ignored) {
        }
        try {
            stopForeground(true);
        } catch (Throwable ignored) {
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The try/finally makes the static cleanup and super.onDestroy run even if a step of the
        // view teardown throws.
        try {
            if (runtimeAccountListener != null) {
                getSharedPreferences("user_session", MODE_PRIVATE)
                        .unregisterOnSharedPreferenceChangeListener(runtimeAccountListener);
            }
            // 停掉心跳
            stopHeartbeat();
            stopCoCarePolling();
            foregroundGuardHandler.removeCallbacksAndMessages(null);
            // 取消贴边淡出
            cancelEdgeFade();
            cancelEdgeAlphaAnimator();

            edgeHintHandler.removeCallbacksAndMessages(null);

            // Only the owning instance sends the session summary and session end, so a replaced
            // instance does not report the new pet's session.
            if (ownsPlaybackLifecycle()) {
                recordFloatingSummary();
                PetUsageTracker.reportSessionEnd(this);
            }
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            // The message poller is shared through MessageConnectionManager, so only the owner
            // stops it.
            if (ownsPlaybackLifecycle()) {
                MessageConnectionManager cm = MessageConnectionManager.getInstance(this);
                cm.running = false;
                if (cm.handler != null && cm.poller != null) {
                    cm.handler.removeCallbacks(cm.poller);
                }
            }
            // 注销电量广播
            if (batteryMonitor != null && batteryMonitor.registered) {
                if (batteryMonitor.receiver != null) {
                    batteryMonitor.context.unregisterReceiver(batteryMonitor.receiver);
                    batteryMonitor.registered = false;
                }
            }
            if (visibilityRadar != null) {
                if (visibilityRadar.handler != null) {
                    visibilityRadar.handler.removeCallbacks(visibilityRadar.checkRunnable);
                    visibilityRadar.handler = null;
                }
                if (visibilityRadar.workerThread != null) {
                    // quitSafely lets work already queued on the worker thread finish before its
                    // looper exits.
                    visibilityRadar.workerThread.quitSafely();
                    visibilityRadar.workerThread = null;
                }
            }
            if (bubbleUI != null) {
                if (bubbleUI.bubbleView != null) {
                    try { bubbleUI.windowManager.removeView(bubbleUI.bubbleView); } catch (Exception ignored) {}
                }
                bubbleUI.handler.removeCallbacksAndMessages(null);
            }
            // 销毁大脑与画笔引擎
            if (petBrain != null) petBrain.stop();

            // The window is removed only if addView succeeded, because removing a view that was
            // never added throws.
            if (isViewAdded && floatingView != null) {
                try {
                    windowManager.removeView(floatingView);
                } catch (Exception ignored) {}
            }
        } finally {
            try {
                if (ownsPlaybackLifecycle()) {
                    ActionRepository.releasePlayback(this);
                    String pendingCloseReason = getSharedPreferences(
                            "AMI_FLOATING_LIFECYCLE",
                            MODE_PRIVATE
                    ).getString("floating_pending_close_reason", "");
                    // The saved selection is kept only when PlaybackPetSelection.retainAfterClose
                    // approves the pending close reason and the selection belongs to the current
                    // account. Otherwise it is deleted, so the next start must choose a pet again.
                    boolean retainSelection =
                            PlaybackPetSelection.retainAfterClose(
                                    pendingCloseReason,
                                    runtimeSelection != null
                                            && runtimeSelection.isCurrentAccount()
                            );
                    if (!retainSelection) {
                        getSharedPreferences(RUNTIME_SELECTION_PREFS, MODE_PRIVATE)
                                .edit()
                                .remove(RUNTIME_SELECTION_KEY)
                                .apply();
                    }
                    // Bumping the generation makes every token captured while this service ran
                    // fail isPlaybackTokenCurrent.
                    playbackGeneration++;
                    if (playbackInstance == this) playbackInstance = null;
                    lastActivePlaybackInstanceId = 0;
                    // The attach fields are cleared only if this instance attached the window.
                    if (sAttachedInstanceId == windowInstanceId) {
                        sAttachedInstanceId = 0;
                        sWindowAttachedAtMs = 0L;
                    }
                    sForegroundContractAtMs = 0L;
                    sAutoSummonAckedAtMs = 0L;
                    ShareLinks.clearPlaybackState(this);
                }
            } finally {
                super.onDestroy();
            }
        }
    }

    /**
     * Removes any pending fade first, so each call restarts the full 10 s countdown.
     */
    private void scheduleEdgeFade() {

        edgeFadeHandler.removeCallbacks(edgeFadeRunnable);

        edgeFadeHandler.postDelayed(edgeFadeRunnable, EDGE_FADE_DELAY_MS);

    }

    private void cancelEdgeFade() {

        edgeFadeHandler.removeCallbacks(edgeFadeRunnable);

    }

    /**
     * Cancels any pending hide, then fades the hint in from 0 to 1 over 120 ms. The end action
     * passed to the animation runs after the fade-in.
     */
    private void showEdgeWakeHint() {
        if (edgeWakeHintView == null) {
            return;
        }
        edgeHintHandler.removeCallbacks(hideEdgeHintRunnable);
        edgeWakeHintView.setText("点我回来");
        edgeWakeHintView.setAlpha(0f);
        edgeWakeHintView.setVisibility(View.VISIBLE);
        edgeWakeHintView.animate().cancel();
        edgeWakeHintView.animate()
                .alpha(1f)
                .setDuration(EDGE_ALPHA_RESTORE_DURATION_MS)
                .withEndAction(new FloatingWindowRunnable(this, 1))
                .start();
    }

    /**
     * The hide fade runs only when the hint is visible. The end action runs after it fades to 0.
     */
    private void hideEdgeWakeHint() {
        edgeHintHandler.removeCallbacks(hideEdgeHintRunnable);
        if (edgeWakeHintView == null || edgeWakeHintView.getVisibility() != View.VISIBLE) {
            return;
        }
        edgeWakeHintView.animate().cancel();
        edgeWakeHintView.animate()
                .alpha(0f)
                .setDuration(EDGE_ALPHA_RESTORE_DURATION_MS)
                .withEndAction(new FloatingWindowRunnable(this, 2))
                .start();
    }

    /**
     * The change is treated as a transition when either the tracked flag or the live flag differs
     * from the new value. The old segment is closed before the flags change, and a new segment
     * starts now. If nothing changes, only isEdgeIdling is written and no analytics are sent.
     */
    private void setEdgeState(boolean edgeIdling, String transitionReason) {
        if (trackedEdgeState != edgeIdling || isEdgeIdling != edgeIdling) {
            recordEdgeStateSegment(transitionReason);
            isEdgeIdling = edgeIdling;
            trackedEdgeState = edgeIdling;
            if (edgeIdling) {
                // On entering the edge, the alpha is reset at once and the fade countdown and hint
                // start. On leaving, the alpha is animated back and the hint is hidden.
                restorePetAlpha(false);
                scheduleEdgeFade();
                showEdgeWakeHint();
            } else {
                restorePetAlpha(true);
                hideEdgeWakeHint();
                playPendingSharedInteractionIfAvailable(coCarePetId);
            }
            Gson gson = OperationTracker.gson;
            edgeStateStartedAt = System.currentTimeMillis();
            Map<String, Object> params = floatingAnalyticsParams("desktop_pet");
            params.put("edge_state", edgeIdling ? "edge" : "non_edge");
            params.put("transition_reason", transitionReason == null ? "unknown" : transitionReason);
            if (edgeIdling) {
                // Entering the edge counts as active only when the reason is "user_fling". Any
                // other reason is recorded as passive.
                params.put("edge_enter_source", "user_fling".equals(transitionReason) ? "active" : "passive");
            }
            OperationTracker.track(this, edgeIdling ? "floating_enter_edge_state" : "floating_enter_non_edge_state", edgeIdling ? "进入贴边状态" : "进入非贴边状态", 0L, params, null);
        } else {
            isEdgeIdling = edgeIdling;
        }
    }

    /**
     * Closes the open segment and adds its length to the edge or non-edge total. It does nothing
     * before startFloatingAnalytics sets edgeStateStartedAt. Example: a 90500 ms segment reports
     * 90 seconds.
     */
    private void recordEdgeStateSegment(String transitionReason) {
        if (edgeStateStartedAt <= 0L) return;
        Gson gson = OperationTracker.gson;
        long now = System.currentTimeMillis();
        long durationMs = Math.max(0L, now - edgeStateStartedAt);
        if (trackedEdgeState) {
            edgeDurationMs += durationMs;
        } else {
            nonEdgeDurationMs += durationMs;
        }
        Map<String, Object> params = floatingAnalyticsParams("desktop_pet");
        params.put("edge_state", trackedEdgeState ? "edge" : "non_edge");
        params.put("state_start_timestamp", edgeStateStartedAt);
        params.put("state_end_timestamp", now);
        params.put("state_start_hour", hourOfDay(edgeStateStartedAt));
        params.put("state_end_hour", hourOfDay(now));
        params.put("state_duration_ms", durationMs);
        params.put("state_duration_seconds", durationMs / 1000L);
        params.put("transition_reason", transitionReason == null ? "unknown" : transitionReason);
        OperationTracker.track(this, trackedEdgeState ? "floating_edge_state_duration" : "floating_non_edge_state_duration", trackedEdgeState ? "贴边状态时长" : "非贴边状态时长", durationMs, params, null);
    }

    /**
     * Resets the per-window counters and opens the first edge segment with the current state. When
     * the captured summon attempt matches the tracker's pending attempt, it cancels the pending
     * check and clears the attempt, so that check no longer fires for this attempt.
     */
    private void startFloatingAnalytics() {
        Gson gson = OperationTracker.gson;
        long now = System.currentTimeMillis();
        floatingWindowStartedAt = now;
        edgeStateStartedAt = now;
        trackedEdgeState = isEdgeIdling;
        edgeDurationMs = 0L;
        nonEdgeDurationMs = 0L;
        nonEdgeInteractionCount = 0;
        PetRecord account = runningSummonAccount;
        Map<String, Object> identity = runningSummonAnalytics;
        String attemptId = runningSummonAttempt;
        AnalyticsEvent summonEvent = null;
        if (attemptId != null && attemptId.equals(PetUsageTracker.summonAttemptId)) {
            PetUsageTracker.activeToken++;
            PetUsageTracker.cancelPendingCheck();
            PetUsageTracker.summonAttemptId = null;
            PetUsageTracker.summonSource = null;
            PetUsageTracker.cachedParams = null;
        }
        // pet_summon_succeeded is emitted only when the tracker allows it for this account, the
        // identity has a string pet_id that equals pet_instance_id or has none, the id is valid,
        // and the attempt id is a known reason. The dedupe key pairs the attempt id with the pet
        // id.
        if (PetUsageTracker.canSummon(this, account) && identity != null) {
            Object petId = identity.get("pet_id");
            Object instanceId = identity.get("pet_instance_id");
            if (petId instanceof String && (instanceId == null || petId.equals(instanceId))) {
                String trustedPetId = (String) petId;
                if (ShareLinks.isValidPetId(trustedPetId)
                        && ShareLinks.isKnownReason(attemptId)) {
                    String eventName = ShareLinks.isKnownReason("floating_service_start")
                            ? "floating_service_start"
                            : "summon";
                    LinkedHashMap<String, Object> summonParams =
                            ShareLinks.buildSummonParams(trustedPetId, eventName);
                    summonParams.put("interaction_type", "summon");
                    summonParams.put("success_definition", "window_attached");
                    summonParams.put("summon_attempt_id", attemptId);
                    summonParams.put("summon_session_id", attemptId);
                    summonParams.put("event_dedupe_key", "pet_summon_succeeded:" + attemptId + ":" + trustedPetId);
                    summonEvent = new AnalyticsEvent("pet_summon_succeeded", summonParams);
                }
                if (summonEvent != null) {
                    Map<String, Object> summonedAtParams = new HashMap<>(summonEvent.params);
                    summonedAtParams.put("summoned_at", System.currentTimeMillis());
                    String[] identityKeys = {
                            "pet_origin_type", "pet_owner_relation",
                            "pet_catalog_id", "pet_package_id"
                    };
                    for (String key : identityKeys) {
                        Object value = identity.get(key);
                        if (value instanceof String) summonedAtParams.put(key, value);
                    }
                    // The event is queued through runIfCurrent with the account captured at summon
                    // time. It runs only if that session is still the current one.
                    UserSessionManager.getInstance().runIfCurrent(
                            account,
                            new TrackingTask(this, summonEvent, summonedAtParams, 3)
                    );
                }
            }
        }
        Map<String, Object> params = floatingAnalyticsParams("floating_service");
        params.put("edge_state", isEdgeIdling ? "edge" : "non_edge");
        params.put("auto_edge_enabled", PetSettings.getInstance(this).isAutoEdgeEnabled());
        OperationTracker.track(this, "floating_window_start", "启动悬浮窗", 0L, params, null);
    }



    /**
     * Counts interactions while the pet is not docked. Each event carries the running total for
     * this window.
     */
    private void recordNonEdgeInteraction(String interactionType) {
        nonEdgeInteractionCount++;
        Map<String, Object> params = floatingAnalyticsParams(interactionType);
        params.put("interaction_type", interactionType == null ? "unknown" : interactionType);
        params.put("edge_state", "non_edge");
        params.put("non_edge_interaction_count", nonEdgeInteractionCount);
        OperationTracker.track(this, "floating_non_edge_interaction", "非贴边状态互动", 0L, params, null);
    }

    /** Enqueues a feedback event for the currently running pet. */
    private void reportRunningPetFeedback(String feedbackType) {
        // Failures are logged without the exception and swallowed, so a tap or long press is not
        // interrupted.
        try {
            PetFeedbackEventWorker.enqueue(
                    this,
                    runningFeedbackOwner,
                    runningFeedbackPetId,
                    feedbackType
            );
        } catch (RuntimeException error) {
            Log.w("PetFeedbackEvent", "enqueue_failed");
        }
    }

    /**
     * Closes the last segment and reports totals and percentages. Example: edge 30000 ms and
     * non-edge 90000 ms give 25% and 75%. The percentages use integer division, so 1:2 gives 33%
     * and 66%.
     */
    private void recordFloatingSummary() {
        if (floatingWindowStartedAt <= 0L) return;
        recordEdgeStateSegment("service_destroy");
        Gson gson = OperationTracker.gson;
        long endedAt = System.currentTimeMillis();
        long totalDurationMs = Math.max(0L, endedAt - floatingWindowStartedAt);
        long total = edgeDurationMs + nonEdgeDurationMs;
        int edgeRatio = total <= 0L ? 0 : (int) (edgeDurationMs * 100L / total);
        int nonEdgeRatio = total <= 0L ? 0 : (int) (nonEdgeDurationMs * 100L / total);
        Map<String, Object> params = floatingAnalyticsParams("service_destroy");
        params.put("floating_total_duration_ms", totalDurationMs);
        params.put("floating_total_duration_seconds", totalDurationMs / 1000L);
        params.put("edge_duration_ms", edgeDurationMs);
        params.put("edge_duration_seconds", edgeDurationMs / 1000L);
        params.put("non_edge_duration_ms", nonEdgeDurationMs);
        params.put("non_edge_duration_seconds", nonEdgeDurationMs / 1000L);
        params.put("edge_ratio_percent", edgeRatio);
        params.put("non_edge_ratio_percent", nonEdgeRatio);
        params.put("non_edge_interaction_count", nonEdgeInteractionCount);
        OperationTracker.track(this, "floating_window_summary", "悬浮窗使用汇总", totalDurationMs, params, null);
    }

    /**
     * Common fields added to every floating event: the base params for the given context, the
     * side, the auto-edge flag, the orientation, and the current window position, which is 0
     * before layoutParams exists.
     */
    private Map<String, Object> floatingAnalyticsParams(String fromContext) {
        Map<String, Object> params = OperationTracker.baseParams(CommonParams.buildCommonParams(this), fromContext == null ? "floating_service" : fromContext);
        params.put("object_type", "floating_pet");
        params.put("edge_side", isOnLeftEdge ? "left" : "right");
        params.put("auto_edge_enabled", PetSettings.getInstance(this).isAutoEdgeEnabled());
        params.put("orientation", isLandscape() ? "landscape" : "portrait");
        params.put("pet_x", layoutParams == null ? 0 : layoutParams.x);
        params.put("pet_y", layoutParams == null ? 0 : layoutParams.y);
        return params;
    }

    /**
     * Uses the device's default time zone.
     */
    private int hourOfDay(long timestamp) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar.get(java.util.Calendar.HOUR_OF_DAY);
    }

    /**
     * Also cancels the pending edge fade. With animate true, the alpha eases back from its current
     * value over 120 ms. Otherwise any alpha animation is stopped and the value is set at once.
     */
    private void restorePetAlpha(boolean animate) {
        cancelEdgeFade();
        float targetAlpha = getNormalPetAlpha();
        if (animate) {
            animatePetAlpha(targetAlpha, EDGE_ALPHA_RESTORE_DURATION_MS);
        } else {
            cancelEdgeAlphaAnimator();
            imageView.setAlpha(targetAlpha);
        }
    }

    private void applyInitialSettings() {
        if (imageView != null) {
            restorePetAlpha(false);

            PetSettings settings = PetSettings.getInstance(this);

            if (petBrain != null) {
                // The timeout setting is in seconds. For example, 30 gives 30000 ms. With
                // auto-edge off, Integer.MAX_VALUE ms, about 24.8 days, is passed.
                long idleDuration = settings.isAutoEdgeEnabled()
                        ? (settings.getIdleTimeout() * 1000L)
                        : Integer.MAX_VALUE;

                petBrain.setIdleTimeout(idleDuration);
            }
        }
    }

    /**
     * Applies new settings to a running pet. It resets the alpha, restarts the fade if docked, and
     * resizes and re-faces the pet only while it is not docked, so the edge scale is kept.
     */
    private void applySettingsHotUpdate() {
        if (imageView == null || layoutParams == null) return;

        PetSettings settings = PetSettings.getInstance(this);

        restorePetAlpha(false);

        if (isEdgeIdling) {
            scheduleEdgeFade();
        }

        if (!isEdgeIdling) {
            applyNormalSizeFromConfig(settings, true);

            float scaleX = settings.isFaceRight() ? -1.0f : 1.0f;
            imageView.setScaleX(scaleX);
            imageView.setScaleY(1.0f);
        }

        if (petBrain != null) {
            long idleDuration = settings.isAutoEdgeEnabled()
                    ? (settings.getIdleTimeout() * 1000L)
                    : Integer.MAX_VALUE;

            petBrain.setIdleTimeout(idleDuration);
        }
    }

    /**
     * Resizes only when the pixel size differs. With preserveCenter, the window grows around its
     * centre. For example, growing from 210 to 252 px moves x and y by -21.
     */
    private void applyNormalSizeFromConfig(PetSettings settings, boolean preserveCenter) {
        if (layoutParams == null) return;

        int newSize = dp2px(settings.getPetSize());

        if (layoutParams.width != newSize || layoutParams.height != newSize) {
            int oldWidth = layoutParams.width;
            int oldHeight = layoutParams.height;

            layoutParams.width = newSize;
            layoutParams.height = newSize;

            if (preserveCenter) {
                layoutParams.x -= (newSize - oldWidth) / 2;
                layoutParams.y -= (newSize - oldHeight) / 2;
            }

            updateLayoutSafe();
        }
    }

    /**
     * The service refuses to run until this flag is true in AMI_PREFS, and both onCreate and
     * onStartCommand check it.
     */
    private boolean hasPrivacyAgreement() {
        SharedPreferences appPrefs = getApplicationContext()
                .getSharedPreferences("AMI_PREFS", MODE_PRIVATE);
        return appPrefs.getBoolean("agreed_privacy_policy", false);
    }

    /**
     * After a rotation, the size is read again and the pet is placed for the new orientation: on
     * the edge, at the side and y saved for that orientation, or otherwise at the saved free
     * position or centre, clamped to the screen.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenSize();
        if (layoutParams == null || floatingView == null) return;

        PetSettings settings = PetSettings.getInstance(this);
        boolean isNowLandscape = isLandscape();

        if (isEdgeIdling) {
            String edgeSideKey = settings.resolveKey(isLandscape() ? "key_edge_left_landscape" : "key_edge_left_portrait");
            // With no saved side, the pet docks on the left.
            this.isOnLeftEdge = edgeSideKey != null ? settings.prefs.getBoolean(edgeSideKey, true) : true;
            float edgeVisualScale = getEdgeVisualScale();
            imageView.setScaleX(isOnLeftEdge ? edgeVisualScale : -edgeVisualScale);
            imageView.setTranslationX(getDockTranslationX(isOnLeftEdge));
            int savedY = isLandscape()
                    ? settings.getIntPref(-1, "key_pet_edge_y_land")
                    : settings.getIntPref(-1, "key_pet_edge_y");
            if (savedY != -1) layoutParams.y = savedY;
            layoutParams.x = getDockTargetX(isOnLeftEdge);
            int maxY = screenHeight - layoutParams.height;
            if (layoutParams.y > maxY) layoutParams.y = maxY;
            if (layoutParams.y < minSafeY) layoutParams.y = minSafeY;
        } else {
            int savedX = isNowLandscape
                    ? settings.getIntPref(-1, "key_pet_x_land")
                    : settings.getIntPref(-1, "key_pet_x");
            int savedY = isNowLandscape
                    ? settings.getIntPref(-1, "key_pet_y_land")
                    : settings.getIntPref(-1, "key_pet_y");
            layoutParams.x = savedX != -1 ? savedX : (screenWidth - layoutParams.width) / 2;
            layoutParams.y = savedY != -1 ? savedY : (screenHeight - layoutParams.height) / 2;
            int maxX = screenWidth - layoutParams.width;
            int maxY = screenHeight - layoutParams.height;
            if (layoutParams.x > maxX) layoutParams.x = maxX;
            if (layoutParams.x < 0) layoutParams.x = 0;
            if (layoutParams.y > maxY) layoutParams.y = maxY;
            if (layoutParams.y < minSafeY) layoutParams.y = minSafeY;
        }
        updateLayoutSafe();
    }
    // =========================================================================
    // ================= 5. 核心 UI 逻辑 =================
    // =========================================================================
    private void initWindow() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();

        // 1. 悬浮窗类型与格式
            layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            layoutParams.format = PixelFormat.RGBA_8888;

            // 不抢焦点、可延伸到状态栏与屏幕之外、硬件加速
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

            // 2. Android 9.0+ 异形屏适配
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Lets the window extend into the display cutout on the short edges, so docked
                // parts are not pushed away from the notch.
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }

            layoutParams.gravity = Gravity.START | Gravity.TOP;

            // 👉 从配置中读取上次大小
            PetSettings settings = PetSettings.getInstance(this);
            int sizeDp = settings.getPetSize();
            int pxSize = dp2px(sizeDp);

            layoutParams.width = pxSize;
            layoutParams.height = pxSize;

            // 👉 读取上次位置（横竖屏适配）
            boolean isLand = isLandscape();
            int savedX = isLand
                    ? settings.getIntPref(-1, "key_pet_x_land")
                    : settings.getIntPref(-1, "key_pet_x");
            int savedY = isLand
                    ? settings.getIntPref(-1, "key_pet_y_land")
                    : settings.getIntPref(-1, "key_pet_y");

            // 有记忆按记忆放置，否则居中
            layoutParams.x = savedX == -1 ? (screenWidth - pxSize) / 2 : savedX;
            layoutParams.y = savedY == -1 ? (screenHeight - pxSize) / 2 : savedY;
        }

    /**
     * Based on the real display size. A square screen counts as portrait.
     */
    private boolean isLandscape() { return screenWidth > screenHeight; }

    /**
     * Returns 0 when the platform has no status_bar_height dimension.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) return getResources().getDimensionPixelSize(resourceId);
        return 0;
    }

    /**
     * State that the touch callbacks must change is kept in one-element arrays, because the
     * anonymous classes can only capture final locals.
     */
    private void setupTouchListener(final View touchView) {
            final boolean[] gestureStartedOnEdge = {false};
            android.os.Handler edgeWakeHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            Runnable hapticAndEffectRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isEdgeIdling) {
                        touchView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                    }
                }
            };
            // Runs 150 ms after a press on the docked pet if no drag has started. It wakes the pet
            // at full size, centred under the finger and clamped to the screen. isDragging is set
            // and initialX/initialY re-anchored, so the same finger can carry the pet on.
            Runnable edgeWakeRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isEdgeIdling) {
                        setEdgeState(false, "edge_wake");
                        if (petBrain != null) {
                            PetUsageTracker.recordInteraction(FloatingWindowService.this, "edge_wake");
                            imageView.clearColorFilter();
                            petBrain.awakeFromEdge();
                            if (snapAnimator != null) snapAnimator.cancel();
                            imageView.animate().cancel();
                            PetSettings settings = PetSettings.getInstance(FloatingWindowService.this);
                            applyNormalSizeFromConfig(settings, false);
                            float restoredScaleX = settings.isFaceRight() ? -1.0f : 1.0f;
                            imageView.setScaleX(restoredScaleX);
                            imageView.setScaleY(1.0f);
                            imageView.setTranslationX(0f);
                            // Example: finger at (1050, 800) and width 315 give x = 892. That is
                            // then clamped to 1080 - 315 = 765.
                            layoutParams.x = (int) (initialTouchX - (layoutParams.width / 2.0f));
                            layoutParams.y = (int) (initialTouchY - (layoutParams.height / 2.0f));
                            if (layoutParams.x < 0) layoutParams.x = 0;
                            if (layoutParams.x > screenWidth - layoutParams.width) layoutParams.x = screenWidth - layoutParams.width;
                            if (layoutParams.y < minSafeY) layoutParams.y = minSafeY;
                            if (layoutParams.y > screenHeight - layoutParams.height) layoutParams.y = screenHeight - layoutParams.height;
                            updateLayoutSafe();
                            isDragging = true;
                            initialX = layoutParams.x;
                            initialY = layoutParams.y;
                        }
                    }
                }
            };
            // Long press is turned off for gestures that start on the edge. When it fires, it
            // records the interaction and opens the main screen.
            GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    if (gestureStartedOnEdge[0] || isEdgeIdling) return;
                    PetUsageTracker.recordInteraction(FloatingWindowService.this, "pet_long_press");
                    reportRunningPetFeedback("pet_long_press");
                    recordNonEdgeInteraction("pet_long_press");
                    touchView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                    launchOpenClawOrFallback();
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // A tap that began on the docked pet is consumed without triggering the brain.
                    // The wake is handled by the hold timer instead.
                    if (gestureStartedOnEdge[0]) return true;
                    if (petBrain != null && !isEdgeIdling) {
                        PetUsageTracker.recordInteraction(FloatingWindowService.this, "pet_tap");
                        reportRunningPetFeedback("pet_tap");
                        recordNonEdgeInteraction("pet_tap");
                        long now = SystemClock.uptimeMillis();
                        petBrain.onEventClick();
                        reportSharedPetTap();
                    }
                    return true;
                }
            });

            // Id of the pointer that started the gesture. Move events from other pointers are
            // ignored, so a second finger does not make the pet jump.
            final int[] activePointerId = {-1};
            touchView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch restarts the brain's idle countdown, which delays the automatic
                    // move to the edge.
                    if (petBrain != null) petBrain.resetIdleTimer();
                    // This runs before the detector sees ACTION_DOWN, so the long-press setting
                    // and the edge flag apply to the gesture that is starting.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        gestureStartedOnEdge[0] = isEdgeIdling;
                        if (isEdgeIdling) {
                            restorePetAlpha(true);
                        }
                        gestureDetector.setIsLongpressEnabled(!isEdgeIdling);
                    }
                    boolean gestureHandled = gestureDetector.onTouchEvent(event);

                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN: {
                            activePointerId[0] = event.getPointerId(0);
                            if (snapAnimator != null) snapAnimator.cancel();
                            if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
                            else velocityTracker.clear();
                            velocityTracker.addMovement(event);
                            isDragging = false;
                            dragAxis = 0;
                            initialX = layoutParams.x;
                            initialY = layoutParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();

                            // Pressing a docked pet brightens it and enlarges it by 1.3× with an
                            // overshoot, and arms the 150 ms wake timer.
                            if (isEdgeIdling) {
                                imageView.setColorFilter(BRIGHT_TOUCH_FILTER, android.graphics.PorterDuff.Mode.SRC_ATOP);
                                float scaleMultiplier = isOnLeftEdge ? 1f : -1f;
                                float edgeVisualScale = getEdgeVisualScale();
                                imageView.animate().scaleX(scaleMultiplier * edgeVisualScale * 1.3f).scaleY(edgeVisualScale * 1.3f).setDuration(150).setInterpolator(new OvershootInterpolator(1.5f)).start();
                                edgeWakeHandler.removeCallbacks(edgeWakeRunnable);
                                edgeWakeHandler.postDelayed(edgeWakeRunnable, 150);
                            }

                            return true;
                        }

                        case MotionEvent.ACTION_POINTER_DOWN:
                            return true;

                        case MotionEvent.ACTION_MOVE: {
                            int targetPointerId = activePointerId[0];
                            // MOVE events whose pointer at the action index is not the one that
                            // went down are skipped.
                            if (targetPointerId != -1 && event.getPointerId(event.getActionIndex()) != targetPointerId) {
                                return true;
                            }

                            if (velocityTracker != null) velocityTracker.addMovement(event);

                            float deltaX = event.getRawX() - initialTouchX;
                            float deltaY = event.getRawY() - initialTouchY;

                            // 首次越过阈值时锁定拖拽轴向
                            if (dragAxis == 0) {
                                // Docked pets need three times the slop before a drag starts. For
                                // example, with touchSlop 24 px a docked pet needs 72 px, which
                                // leaves room for the hold-to-wake.
                                int slopThreshold = isEdgeIdling ? touchSlop * 3 : touchSlop;
                                if (Math.abs(deltaX) > slopThreshold || Math.abs(deltaY) > slopThreshold) {
                                    // A real drag cancels the pending wake, so a vertical slide
                                    // along the edge stays docked.
                                    edgeWakeHandler.removeCallbacks(edgeWakeRunnable);
                                    isDragging = true;

                                    if (!isEdgeIdling) {
                                        dragAxis = 3; // 非贴边全轴移动

                                        // 👉 取消进行中的吸附动画
                                        if (snapAnimator != null) snapAnimator.cancel();
                                        imageView.animate().cancel();

                                        // 把残留的位移写回真实坐标
                                        float residualX = imageView.getTranslationX();
                                        if (Math.abs(residualX) > 0.1f) {
                                            layoutParams.x += (int) residualX;
                                            imageView.setTranslationX(0f);
                                        }
                                        initialX = layoutParams.x;
                                        initialY = layoutParams.y;

                                        // 重新锚定起点
                                        initialTouchX = event.getRawX();
                                        initialTouchY = event.getRawY();

                                        deltaX = 0;
                                        deltaY = 0;
                                    } else {
                                        dragAxis = 1; // 贴边时锁定为上下移动
                                        imageView.clearColorFilter();
                                        float scaleMultiplier = isOnLeftEdge ? 1f : -1f;
                                        float edgeVisualScale = getEdgeVisualScale();
                                        imageView.animate().scaleX(scaleMultiplier * edgeVisualScale).scaleY(edgeVisualScale).setDuration(150).setInterpolator(new DecelerateInterpolator()).start();
                                    }
                                } else {
                                    return true; // 未越过阈值前不移动
                                }
                            }

                            // isEdgeIdling may have changed mid-gesture through the wake timer. In
                            // that case dragAxis is still 0 here, so the next move that passes the
                            // slop takes the free-drag branch and re-anchors.
                            if (isEdgeIdling) {
                                // 贴边时仅沿 Y 轴移动
                                if (dragAxis == 1) layoutParams.y = initialY + (int) deltaY;
                            } else {
                                // 自由移动
                                layoutParams.x = initialX + (int) deltaX;
                                layoutParams.y = initialY + (int) deltaY;
                            }

                            updateLayoutSafe();
                            return true;
                        }

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            activePointerId[0] = -1;
                            edgeWakeHandler.removeCallbacks(edgeWakeRunnable);
                            if (velocityTracker != null) {
                                velocityTracker.addMovement(event);
                                velocityTracker.computeCurrentVelocity(1000);
                            }

                            // On release while docked, the press effect is undone and the pet
                            // snaps back to the dock x at its current y, and the fade countdown
                            // restarts. The y is saved only if the pet was dragged.
                            if (isEdgeIdling) {
                                imageView.clearColorFilter();
                                float scaleMultiplier = isOnLeftEdge ? 1f : -1f;
                                float edgeVisualScale = getEdgeVisualScale();
                                imageView.animate().scaleX(scaleMultiplier * edgeVisualScale).scaleY(edgeVisualScale).setDuration(150).setInterpolator(new DecelerateInterpolator()).start();
                                snapTo(getDockTargetX(isOnLeftEdge), layoutParams.y);
                                scheduleEdgeFade();
                                if (isDragging) {
                                    if (isLandscape()) {
                                        PetSettings.getInstance(FloatingWindowService.this).setIntPref(layoutParams.y, "key_pet_edge_y_land");
                                    } else {
                                        PetSettings.getInstance(FloatingWindowService.this).setIntPref(layoutParams.y, "key_pet_edge_y");
                                    }
                                }
                            } else {
                                imageView.clearColorFilter();
                                if (isDragging) {
                                    float xVelocity = velocityTracker != null ? velocityTracker.getXVelocity() : 0;
                                    float totalMovedX = event.getRawX() - initialTouchX;
                                    // After more than 50 px of net horizontal travel, a velocity
                                    // pointing the other way is set to 0, so a small flick back at
                                    // the end does not send the pet to the opposite edge.
                                    if (Math.abs(totalMovedX) > 50) {
                                        if (totalMovedX > 0 && xVelocity < 0) xVelocity = 0;
                                        else if (totalMovedX < 0 && xVelocity > 0) xVelocity = 0;
                                    }

                                    int distToLeft = -layoutParams.x;
                                    int distToRight = (layoutParams.x + layoutParams.width) - screenWidth;
                                    boolean dockToEdge = true;
                                    boolean isDockToLeft = false;

                                    // The pet docks left when more than a quarter of its width is
                                    // off the left edge or the velocity is below -1500 px/s, and
                                    // docks right by the mirror rule. Example: width 200 and x =
                                    // -60 give distToLeft 60 > 50, so it docks left.
                                    if (distToLeft > layoutParams.width / 4 || xVelocity < -1500) {
                                        isDockToLeft = true;
                                    } else if (distToRight > layoutParams.width / 4 || xVelocity > 1500) {
                                        isDockToLeft = false;
                                    } else {
                                        // Otherwise x is clamped onto the screen and the free
                                        // position is saved for the current orientation.
                                        dockToEdge = false;
                                        int maxX = screenWidth - layoutParams.width;
                                        if (layoutParams.x < 0) layoutParams.x = 0;
                                        if (layoutParams.x > maxX) layoutParams.x = maxX;
                                        updateLayoutSafe();
                                        if (isLandscape()) {
                                            PetSettings.getInstance(FloatingWindowService.this).setIntPref(layoutParams.x, "key_pet_x_land");
                                            PetSettings.getInstance(FloatingWindowService.this).setIntPref(layoutParams.y, "key_pet_y_land");
                                        } else {
                                            PetSettings.getInstance(FloatingWindowService.this).setIntPref(layoutParams.x, "key_pet_x");
                                            PetSettings.getInstance(FloatingWindowService.this).setIntPref(layoutParams.y, "key_pet_y");
                                        }
                                    }

                                    // Before the brain is told to fling, the release y is saved as
                                    // the edge y. The dock call reads that saved y back when it
                                    // runs.
                                    if (dockToEdge) {
                                        if (isLandscape()) {
                                            PetSettings.getInstance(FloatingWindowService.this).setIntPref(layoutParams.y, "key_pet_edge_y_land");
                                        } else {
                                            PetSettings.getInstance(FloatingWindowService.this).setIntPref(layoutParams.y, "key_pet_edge_y");
                                        }
                                        petBrain.onEventFlingToEdge(isDockToLeft);
                                    }
                                }
                            }
                            if (velocityTracker != null) {
                                velocityTracker.recycle();
                                velocityTracker = null;
                            }
                            return true;
                    }

                    // Other actions, such as ACTION_POINTER_UP, return whether the gesture
                    // detector used the event.
                    return gestureHandled;
                }
            });
        }

        /**
         * Opens MainActivity. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
         * context.
         */
        private void launchOpenClawOrFallback() {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    // 建立前台服务通知
    private void createForegroundNotification() {
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("pet_companion_channel", "桌宠陪伴", NotificationManager.IMPORTANCE_LOW);
            if (mgr != null) mgr.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "pet_companion_channel")
                .setContentTitle("桌宠陪伴中")
                .setContentText("AMi 正在屏幕上陪着你")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        startForeground(1001, builder.build());
        foregroundStarted = true;
        sForegroundContractAtMs = System.currentTimeMillis();
    }

    /**
     * Refreshes playback only on the main thread, while the window is attached, and when ownerId
     * and petId match both the running pet and the signed-in user. Any other request does nothing.
     */
    public static void refreshPlaybackIfRunning(String ownerId, String petId) {
            if (Looper.myLooper() != Looper.getMainLooper()) return;
            FloatingWindowService service = playbackInstance;
            if (service == null || !service.isViewAdded || service.petBrain == null) return;
            if (ownerId == null
                    || petId == null
                    || petId.isEmpty()
                    || !ownerId.equals(service.runningFeedbackOwner)
                    || !petId.equals(service.runningFeedbackPetId)
                    || !ownerId.equals(
                            UserSessionManager.getInstance().getUserId()
            )) {
                return;
            }
            service.petBrain.refreshConfiguredPlayback();
        }

        /**
         * Delivered on the main thread. It gives haptic feedback and posts the message to the
         * bubble, queuing a UI task first when the pet is docked and has a brain.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onNewMessageReceived(MessageEvent event) {
            if (imageView != null) {
                imageView.performHapticFeedback(0); // 0 = LONG_PRESS
            }
            if (bubbleUI != null) {
                String content = event.content;
                Handler bubbleHandler = bubbleUI.handler;
                if (bubbleUI.geometry.isEdgeIdling() && bubbleUI.brain != null) {
                    bubbleHandler.post(new UiActionTask(bubbleUI, 0));
                }
                bubbleHandler.post(new MessageTask(bubbleUI, 3, content));
            }
        }



    /**
     * Rounds to the nearest pixel. For example, 6 dp at density 2.625 is 15.75, and 15.75 + 0.5
     * truncates to 16.
     */
    private int dp2px(float dp) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return (int) (dp * dm.density + 0.5f);
    }

    /**
     * Scale that makes the pet look 80 dp wide on the edge, whatever its configured size. For
     * example, at density 2.625 a 120 dp pet (315 px) gets 210 / 315 ≈ 0.667.
     */
    private float getEdgeVisualScale() {
        if (layoutParams == null) return 1f;
        return (float) dp2px(80) / (float) layoutParams.width;
    }


    private float getEdgeDimmedAlpha() {
        return Math.max(getNormalPetAlpha() * EDGE_FADE_FACTOR, EDGE_FADE_MIN_ALPHA);
    }

    /**
     * The pet alpha setting is a percentage, with a floor of 0.1 so the pet cannot become
     * invisible. For example, 60 gives 0.6.
     */
    private float getNormalPetAlpha() {
        return Math.max(PetSettings.getInstance(this).getPetAlpha() / 100f, 0.1f);
    }

    private void cancelEdgeAlphaAnimator() {
        if (edgeAlphaAnimator != null) {
            edgeAlphaAnimator.cancel();
            edgeAlphaAnimator = null;
        }
    }

    /**
     * Animates from the current alpha rather than a fixed start, so a restore that cuts into a
     * fade continues from where the fade stopped.
     */
    private void animatePetAlpha(float targetAlpha, long duration) {
        if (imageView == null) return;
        cancelEdgeAlphaAnimator();
        edgeAlphaAnimator = android.animation.ValueAnimator.ofFloat(imageView.getAlpha(), targetAlpha);
        edgeAlphaAnimator.setDuration(duration);
        edgeAlphaAnimator.addUpdateListener(animation -> imageView.setAlpha((float) animation.getAnimatedValue()));
        edgeAlphaAnimator.start();
    }

    /**
     * A left dock puts all but the strip off screen on the left, and a right dock puts the strip
     * at the right edge. Example: width 315 and strip 126 give x = -189 on the left, or 1080 - 126
     * = 954 on the right.
     */
    private int getDockTargetX(boolean isLeft) {
        int edgeWidth = dp2px(TARGET_EDGE_WIDTH_DP);
        int dockOverflow = layoutParams.width - edgeWidth;
        return isLeft ? -dockOverflow : (screenWidth - edgeWidth);
    }

    /**
     * The view is moved toward the screen by half the overflow plus 6 dp. Example: (315 - 126) / 2
     * + 16 = 110.5 px, positive on the left and negative on the right, which together with the
     * edge scale keeps the shrunk pet near the visible strip.
     */
    private float getDockTranslationX(boolean isLeft) {
        int edgeWidth = dp2px(TARGET_EDGE_WIDTH_DP);
        float centeredOverflow = (layoutParams.width - edgeWidth) / 2f;
        float graceOffset = dp2px(6);
        float visibleOffset = centeredOverflow + graceOffset;
        return isLeft ? visibleOffset : -visibleOffset;
    }

    /**
     * Only y is clamped, between minSafeY and screen height minus window height, because docking
     * needs a negative or overflowing x. Errors from the window manager are swallowed.
     */
    private void updateLayoutSafe() {
        try {
            if (floatingView != null && layoutParams != null && isViewAdded) {
                if (layoutParams.y < minSafeY) layoutParams.y = minSafeY;
                if (layoutParams.y > screenHeight - layoutParams.height) layoutParams.y = screenHeight - layoutParams.height;
                windowManager.updateViewLayout(floatingView, layoutParams);
            }
            // 宠物移动/拖拽/瞬移时，同步触发小气泡贴身引擎
            if (bubbleUI != null) {
                bubbleUI.relayout();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves the window from its current position to the target over 200 ms with deceleration.
     * Example: from x = 500 to 954, halfway through the fraction x is 727. A new call cancels the
     * running snap and starts from wherever the window is.
     */
    private void snapTo(int targetX, int targetY) {
        if (snapAnimator != null && snapAnimator.isRunning()) snapAnimator.cancel();
        int startX = layoutParams.x; int startY = layoutParams.y;
        snapAnimator = android.animation.ValueAnimator.ofFloat(0f, 1f);
        snapAnimator.setDuration(200); snapAnimator.setInterpolator(new DecelerateInterpolator());
        snapAnimator.addUpdateListener(animation -> {
            float fraction = animation.getAnimatedFraction();
            layoutParams.x = (int) (startX + (targetX - startX) * fraction);
            layoutParams.y = (int) (startY + (targetY - startY) * fraction);
            updateLayoutSafe();
        });
        snapAnimator.start();
    }

    /**
     * Removing the app's task records task_removed as the reason and stops the service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        ShareLinks.recordStopReason(this, "task_removed");
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * True only on the main thread while the window is attached, and only when userId is the
     * signed-in user and userId and petId match the running pet.
     */
    public static boolean isPetVisible(String userId, String petId) {
        FloatingWindowService service = playbackInstance;
        return Looper.myLooper() == Looper.getMainLooper()
                && service != null
                && service.isViewAdded
                && userId != null
                && petId != null
                && !petId.isEmpty()
                && userId.equals(
                        UserSessionManager.getInstance().getUserId()
        )
                && userId.equals(service.runningFeedbackOwner)
                && petId.equals(service.runningFeedbackPetId);
    }

    public static boolean isPlaybackTokenCurrent(Context context, PlaybackToken token) {
        if (Looper.myLooper() != Looper.getMainLooper() || context == null || token == null) return false;
        UserSessionManager manager = UserSessionManager.getInstance();
        // Synchronizing on the session manager puts this check and commitExplicitSelection in one
        // order, so a switch cannot happen between reading the generation and reading the
        // instance.
        synchronized (manager) {
            FloatingWindowService service = playbackInstance;
            // A token is current when nothing has changed since it was taken: same generation and
            // instance, same session, no switch or close pending, and the running pet still
            // matches its owner and pet. A token taken when no service ran stays valid while none
            // runs.
            return token.generation == playbackGeneration
                    && token.instance == service
                    && manager.matchesSession(token.account)
                    && !playbackTransitionPending
                    && !playbackClosePending(context)
                    && (
                    service == null
                            || (token.owner.equals(service.runningFeedbackOwner)
                            && token.pet.equals(service.runningFeedbackPetId))
            );
        }
    }

    /**
     * A non-empty close reason in the lifecycle prefs means a close has been requested. onCreate
     * clears it.
     */
    private static boolean playbackClosePending(Context context) {
        return !context.getSharedPreferences("AMI_FLOATING_LIFECYCLE", Context.MODE_PRIVATE)
                .getString("floating_pending_close_reason", "")
                .isEmpty();
    }

    /**
     * Switches playback to petId for userId if the token is still current and the policy accepts
     * it. Returns true without restarting when that pet is already playing. Otherwise it runs
     * commit, stops any running service and starts a new one with reason explicit_selection.
     */
    public static boolean commitExplicitSelection(
            Context context,
            PlaybackToken token,
            String userId,
            String petId,
            Runnable commit
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()
                || context == null
                || token == null
                || commit == null) {
            return false;
        }
        UserSessionManager manager = UserSessionManager.getInstance();
        synchronized (manager) {
            if (!isPlaybackTokenCurrent(context, token)) return false;
            FloatingWindowService service = playbackInstance;
            boolean dispatchTokenMatches = manager.matchesSession(token.account)
                    && userId != null
                    && userId.equals(token.account.name);
            if (!ExplicitPlaybackSelectionPolicy.accepts(
                    token.generation,
                    playbackGeneration,
                    token.instance,
                    service,
                    dispatchTokenMatches,
                    playbackClosePending(context),
                    playbackTransitionPending,
                    userId,
                    petId
            )) {
                return false;
            }
            if (service != null && (
                    !token.owner.equals(service.runningFeedbackOwner)
                            || !token.pet.equals(service.runningFeedbackPetId)
            )) {
                return false;
            }
            if (service != null
                    && userId.equals(service.runningFeedbackOwner)
                    && petId.equals(service.runningFeedbackPetId)) {
                // 目标宠物已在播放
                return true;
            }

            // The generation is bumped and the transition marked before commit runs, so tokens
            // taken before this point stop validating. The new service's onCreate clears the
            // pending flag.
            playbackGeneration++;
            playbackTransitionPending = true;
            try {
                commit.run();
                Context appContext = context.getApplicationContext();
                if (service != null) {
                    ShareLinks.recordStopReason(appContext, "switch_pet");
                    appContext.stopService(new Intent(appContext, FloatingWindowService.class));
                }
                Intent intent = new Intent(appContext, FloatingWindowService.class);
                intent.putExtra(EXTRA_START_REASON, "explicit_selection");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appContext.startForegroundService(intent);
                } else {
                    appContext.startService(intent);
                }
                return true;
            } catch (RuntimeException error) {
                // On failure the pending flag is cleared and the error is thrown again. The
                // generation stays bumped, so old tokens stay invalid.
                playbackTransitionPending = false;
                Log.w("AMiFgs", "Explicit selection dispatch failed", error);
                throw error;
            }
        }
    }

    /**
     * Stops the service only when the pet is visible for this user and pet and the token is still
     * current. It records user_stop as the reason.
     */
    public static boolean stopExplicitSelection(
            Context context,
            PlaybackToken token,
            String userId,
            String petId
    ) {
        if (!isPetVisible(userId, petId) || !isPlaybackTokenCurrent(context, token)) return false;
        ShareLinks.recordStopReason(context, "user_stop");
        context.stopService(new Intent(context, FloatingWindowService.class));
        return true;
    }

    public static long autoSummonAckedAtMs() {
        return sAutoSummonAckedAtMs;
    }

    public static long windowAttachedAtMs() {
        return sWindowAttachedAtMs;
    }

    /** 前台契约 (startForeground) 建立的时间戳, 0 = 未进入. */
    public static long foregroundContractAtMs() {
        return sForegroundContractAtMs;
    }

    /**
     * 仅在主线程可获取当前播放令牌，其他线程返回 null。
     */
    public static PlaybackToken capturePlaybackToken() {
        return Looper.myLooper() == Looper.getMainLooper() ? new PlaybackToken() : null;
    }

    /**
     * Snapshots the session and reuses the tracker's summon attempt id, or makes a new UUID. For a
     * custom pet it reads identity fields from the package directory. If that directory is empty
     * or belongs to another account, the identity map is empty, so startFloatingAnalytics sends no
     * summon success.
     */
    private void captureRunningFeedbackIdentity() {
        PetSettings settings = PetSettings.getInstance(this);
        String localId = runtimeSelection == null ? "" : runtimeSelection.currentId;
        String customPetId = "";
        runningSummonAccount = UserSessionManager.getInstance().getSessionSnapshot();
        runningSummonAttempt = PetUsageTracker.summonAttemptId;
        if (runningSummonAttempt == null || runningSummonAttempt.isEmpty()) {
            runningSummonAttempt = UUID.randomUUID().toString();
        }
        String localPetName = settings.prefs.getString("pet_name", "米粒");
        runningSummonAnalytics = OperationTracker.petFields(
                localId,
                localPetName
        );
        if ("custom_local_pet".equals(localId)) {
            // localId here equals runtimeSelection.currentId, so runtimeSelection is non-null on
            // this branch.
            String packageDirectory = runtimeSelection.packageDir;
            if (!packageDirectory.isEmpty() && runtimeSelection.isCurrentAccount()) {
                HashMap<String, Object> customParams = PetPackageAnalytics.identityParams(
                        this,
                        new File(packageDirectory),
                        ""
                );
                runningSummonAnalytics = customParams;
                Object customId = customParams.get("pet_id");
                if (customId != null) {
                    customPetId = customId.toString();
                }
            } else {
                runningSummonAnalytics = Collections.emptyMap();
            }
        }
        runningFeedbackPetId = PetFeedbackEventClient.runningIdentity(
                localId,
                customPetId
        );
        runningFeedbackOwner = UserSessionManager.getInstance().getUserId();
    }

    /**
     * Every field is filled at construction, so a token is a snapshot of the generation, instance,
     * session and running pet at the moment capturePlaybackToken was called.
     */
    public static final class PlaybackToken {
        private final long generation = playbackGeneration;
        private final FloatingWindowService instance = playbackInstance;
        private final PetRecord account =
                UserSessionManager.getInstance().getSessionSnapshot();
        private final String owner = instance == null ? "" : instance.runningFeedbackOwner;
        private final String pet = instance == null ? "" : instance.runningFeedbackPetId;

        private PlaybackToken() {}
    }

    // Members the dispatchers (FloatingWindowRunnable, FloatingWindowPrefsListener,
    // PreferenceChangeListener, FloatingWindowHolder, FloatingWindowService$4) call.
    static void invokeHideFloatingView(FloatingWindowService service) {
        service.floatingView.setVisibility(View.GONE);
    }

    /**
     * Posts the hint's hide runnable to run 2600 ms later.
     */
    static void invokePostHideEdgeHint(FloatingWindowService service) {
        service.edgeHintHandler.postDelayed(service.hideEdgeHintRunnable, 2600L);
    }

    static void invokeHideEdgeWakeHintView(FloatingWindowService service) {
        if (service.edgeWakeHintView != null) {
            service.edgeWakeHintView.setVisibility(View.GONE);
        }
    }

    static void invokeForegroundGuard(FloatingWindowService service) {
        service.onForegroundGuardFired();
    }

    static void invokeHideEdgeWakeHint(FloatingWindowService service) {
        service.hideEdgeWakeHint();
    }

    /**
     * Static, so it works without an instance. A change to the pending close reason or to
     * floating_last_normal_close_at bumps the generation and makes outstanding tokens fail.
     */
    static void onLifecycleKeyChanged(SharedPreferences prefs, String key) {
        if ("floating_pending_close_reason".equals(key)
                || "floating_last_normal_close_at".equals(key)) {
            playbackGeneration++;
        }
    }

    /**
     * If the running selection no longer belongs to the signed-in account, the pet is blanked and
     * the service stops.
     */
    static void invokeRuntimeAccountChanged(FloatingWindowService service, SharedPreferences preferences, String key) {
        if (service.runtimeSelection != null && !service.runtimeSelection.isCurrentAccount()) {
            if (service.petBrain != null) {
                service.petBrain.stop();
            }
            if (service.imageView != null) {
                service.imageView.setImageDrawable(null);
            }
            service.stopSelf();
        }
    }

    static void invokePlaybackActiveState(FloatingWindowService service, boolean visible) {
        service.applyRadarVisibility(visible);
    }

    static void resetCoCarePollInFlight(FloatingWindowService service) {
        service.coCarePollInFlight = false;
    }

    static void invokeCoCareDebugLog(FloatingWindowService service, String message) {
        service.logCoCareDebug(message);
    }

    static void invokeSharedInteractionEvents(FloatingWindowService service, String petId, List<Object> events) {
        service.handleSharedInteractionEvents(petId, events);
    }

    /**
     * Shared by every instance. playbackInstance is the most recently created service, cleared by
     * its owner on destroy. playbackGeneration counts created instances, owner destroys, lifecycle
     * key changes and explicit switches, and tokens compare against it.
     */
    private static FloatingWindowService playbackInstance;
    private static int lastActivePlaybackInstanceId;
    private static SharedPreferences.OnSharedPreferenceChangeListener playbackCloseListener;
    private static Context playbackContext;
    private static long playbackGeneration;
    private static boolean playbackTransitionPending;
    /**
     * Posts the 3 s foreground guard. onDestroy and each new guard clear everything queued on it.
     */
    private final Handler foregroundGuardHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once createForegroundNotification has called startForeground, and logged when the guard
     * fires.
     */
    private volatile boolean foregroundStarted = false;

}
