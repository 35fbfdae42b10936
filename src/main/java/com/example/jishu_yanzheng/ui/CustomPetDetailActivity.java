package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountPlaybackClient;
import com.example.jishu_yanzheng.data.AccountReadyResources;
import com.example.jishu_yanzheng.data.AccountResourceOriginals;
import com.example.jishu_yanzheng.data.AiCoverStore;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.ExpressionAnimRunner;
import com.example.jishu_yanzheng.data.ExpressionRecovery;
import com.example.jishu_yanzheng.data.ExpressionStore;
import com.example.jishu_yanzheng.data.GalleryPet;
import com.example.jishu_yanzheng.data.GalleryRepository;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.data.PrivateAssetSemantics;
import com.example.jishu_yanzheng.data.StickerAssets;
import com.example.jishu_yanzheng.data.StickerDraft;
import com.example.jishu_yanzheng.data.StickerDraftStore;
import com.example.jishu_yanzheng.pipeline.PipelineFailure;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.ywc.AMi.R;

import host.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detail screen of a custom pet: the package (extra_package_dir) is read off the UI thread, then
 * its cover, appearances, actions (with the inline playback editor), expressions and files are
 * shown. The page summons the pet to the desktop, edits playback, manages expressions and package
 * files, chooses the body type, and is the entry to the publication strip and sheet.
 */
public class CustomPetDetailActivity extends BaseActivity {
    private static final String TAG = "CustomPetDetailActivity";
    public static final String EXTRA_PACKAGE_DIR = "extra_package_dir";
    public static final String EXTRA_EXPECTED_PET_ID = "expected_pet_id";
    public static final String EXTRA_SUMMON_AFTER_DISPLAY = "summon_after_detail_display";
    /** Result extras for the screen that opened this one (the home shelf). */
    public static final String RESULT_PACKAGE_DIR = "result_package_dir";
    public static final String RESULT_DELETED = "result_deleted";
    public static final String RESULT_RENAMED = "result_renamed";
    private static final long LOAD_ALL = 0xFL, LOAD_COVER = 1L, LOAD_ACTIONS = 2L, LOAD_EXPRESSIONS = 4L,
            LOAD_FILES = 8L;
    private static final String[] BODY_TYPES = {"full", "half", "bust"};
    private static final String[] BODY_TYPE_LABELS = {"全身", "半身", "胸像"};
    private static final Executor BACKGROUND = Executors.newSingleThreadExecutor();
    /** Idle-selection work handed to runIdleTask, one at a time on the background executor. */
    private static final List<Runnable> IDLE_TASKS = new ArrayList<>();

    // ==================== fields ====================
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable statusPoll = () -> requestPublicationStatus(this);
    private UserSessionManager sessions;
    private PetRecord account;
    private File petRoot;
    private String expectedPetId = "";
    private final DetailPlaybackRequest summonRequest = new DetailPlaybackRequest();
    private String petId = "";
    private String petName = "";
    private String packageId = "";
    private long loadGeneration;
    private long displayedGeneration = -1;
    private boolean busy;
    private int runningTasks;
    private Loaded loaded;
    private volatile Loaded pendingLoad;
    private boolean showAllFiles;
    private boolean[] exportFlags;
    private AlertDialog conflictDialog;
    private final Map<String, String> coverJobs = new HashMap<>();
    private JSONObject coManifest = new JSONObject();
    private JSONObject petJson = new JSONObject();
    private DetailRenderMetadata renderMetadata;
    private InteractionPreviewState previewState = new InteractionPreviewState(new ArrayList<>());
    private InteractionPreviewState playbackBaseline;
    private String selectedAppearance = "";
    private final Map<String, Long> playbackRevisions = new HashMap<>();
    private InlinePlaybackEditor inlineEditor;
    private final Set<String> displayedResources = new HashSet<>();
    private final List<File> packageFiles = new ArrayList<>();
    // publication
    private String publicationState = "unknown";
    private String reviewReason = "";
    private String pendingOperation;
    private boolean canPublish, ownershipKnown, permissionConfirmed, permissionPending, publishInFlight,
            publishing;
    private long permissionRequestId;
    private String permissionScopePetId = "", permissionScopeBaseUrl = "";
    private int currentRequest, currentPublishRequest;
    private String currentIdentity = "", currentPublishIdentity = "";
    private long publicationRevision = -1L, currentRevision = -1L;
    private InteractionPublicationPackage.Pending pendingPublication;
    private boolean publicationTitleKnown, requiresCoverChoice, pendingRetry, pendingCover, publicationListed;
    private String publicationTitle = "", coverId = "", coverPath = "", coverNotice = "",
            managementSelectedPath = "";
    private JSONObject publicationBaseline;
    private PublicationResourceChanges.Result publicationChanges;
    private PublicationResourceCatalog.Result coverCatalog;
    private final Set<String> publicationSelection = new LinkedHashSet<>();
    private ManagementFetch managementFetch;
    private CoverGenerationClient.Session currentSession;
    private PetInteractionPreviewSheet publicationSheet;
    private final Set<String> topicSelection = new LinkedHashSet<>();
    // imported (public) pet
    private GalleryPet publicPet;
    private File publicPetRoot;
    private PetRecord publicPetAccount;
    private boolean publicPetLoading;
    // expressions
    private StaticTile pendingTile;
    private File tileDirectory;
    private ExpressionStore expressionStore;
    private StickerDraftStore draftStore;
    private final Map<String, String> bodyTypeNotes = new HashMap<>();
    // views
    private TextView titleView, subtitleView, statusView, reviewView;
    private ImageView coverView;
    private ProgressBar progressView;
    private LinearLayout appearancesRow, playbackControls, actionsList, expressionsList, filesList;
    private HorizontalScrollView appearancesScroll;
    private MaterialButton publishButton;
    private final List<View> pageButtons = new ArrayList<>();
    // pickers: a Uri for import / replace, and the export document
    private ActivityResultLauncher<String> imagePicker;
    private ActivityResultLauncher<Intent> documentLauncher;
    private File pendingReplaceTarget;
    private File pendingExport;

    /** One package read off the UI thread (runDetailLoad), applied on it (applyPreviewLoadResult). */
    private static final class Loaded {
        long generation;
        long mask;
        JSONObject pet = new JSONObject();
        JSONObject manifest = new JSONObject();
        String petId = "";
        String name = "";
        File cover;
        long time;
        boolean addedTime;
        final List<InteractionPreviewState.Appearance> appearances = new ArrayList<>();
        final List<StaticTile> tiles = new ArrayList<>();
        final List<File> files = new ArrayList<>();
        String error;
        /** The public share this package was imported from or received through (share_manifest.json). */
        String shareId = "";
    }

    // ==================== lifecycle ====================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_pet_detail);
        sessions = UserSessionManager.getInstance();
        titleView = findViewById(R.id.tv_detail_title);
        subtitleView = findViewById(R.id.tv_detail_subtitle);
        statusView = findViewById(R.id.tv_detail_status);
        reviewView = findViewById(R.id.tv_detail_review);
        coverView = findViewById(R.id.iv_detail_cover);
        progressView = findViewById(R.id.pb_detail_progress);
        appearancesRow = findViewById(R.id.ll_detail_appearances);
        appearancesScroll = findViewById(R.id.hsv_detail_appearances);
        playbackControls = findViewById(R.id.ll_detail_playback_controls);
        actionsList = findViewById(R.id.ll_detail_actions);
        expressionsList = findViewById(R.id.ll_detail_expressions);
        filesList = findViewById(R.id.ll_detail_files);
        publishButton = findViewById(R.id.btn_detail_publish);
        int[] buttons = {R.id.btn_detail_back, R.id.btn_detail_summon, R.id.btn_detail_publish,
                R.id.btn_detail_status, R.id.btn_detail_display_info, R.id.btn_detail_withdraw,
                R.id.btn_detail_order, R.id.btn_detail_idle, R.id.btn_detail_sticker,
                R.id.btn_detail_body_type, R.id.btn_detail_ai_cover, R.id.btn_detail_share,
                R.id.btn_detail_export, R.id.btn_detail_rename, R.id.btn_detail_import,
                R.id.btn_detail_refresh, R.id.btn_detail_delete, R.id.iv_detail_cover};
        for (int kind = 0; kind < buttons.length; kind++) {
            View button = findViewById(buttons[kind]);
            button.setOnClickListener(new CustomPetDetailClickListener3(this, kind));
            pageButtons.add(button);
        }
        DetailUiLayout.bindCoverHeight(findViewById(R.id.ll_detail_root), coverView, 56);
        getOnBackPressedDispatcher().addCallback(this, new CustomPetDetailActivity$4(this, true));
        imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(),
                new CustomPetDetailCallbacks(this, 1));
        documentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new CustomPetDetailCallbacks(this, 3));
        // Export copies of an earlier page are dropped here; picked images of this one on destroy.
        deleteAll(getCacheDir().listFiles(new TypedFileFilter(1)));
        handler.post(new DeferredActionRunnable(this, getIntent(), sessions.getSessionSnapshot(), "create"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (account != null) BACKGROUND.execute(new MultiTaskRunnable(this, "resume", account, petId, sessions, 4));
        if (petRoot != null && !"unknown".equals(publicationState)) schedulePublicationRefresh(this, 0L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(statusPoll);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        deleteAll(getCacheDir().listFiles(new TypedFileFilter(2)));
        if (inlineEditor != null) inlineEditor.dispose();
        inlineEditor = null;
        super.onDestroy();
    }

    // ==================== A state ====================
    public static Executor backgroundExecutor() { return BACKGROUND; }

    public static boolean canPublish(CustomPetDetailActivity a) { return a.canPublish; }

    public static PublicationResourceCatalog.Result coverCatalog(CustomPetDetailActivity a) { return a.coverCatalog; }

    public static String currentIdentity(CustomPetDetailActivity a) { return a.currentIdentity; }

    public static PetRecord currentPetRecord(CustomPetDetailActivity a) { return a.account; }

    public static String currentPublishIdentity(CustomPetDetailActivity a) { return a.currentPublishIdentity; }

    public static int currentPublishRequest(CustomPetDetailActivity a) { return a.currentPublishRequest; }

    public static int currentRequest(CustomPetDetailActivity a) { return a.currentRequest; }

    public static long currentRevision(CustomPetDetailActivity a) { return a.currentRevision; }

    public static CoverGenerationClient.Session currentSession(CustomPetDetailActivity a) { return a.currentSession; }

    public static String getAccountUserId(CustomPetDetailActivity a) { return a.account == null ? "" : a.account.name; }

    public static String getCurrentPet(CustomPetDetailActivity a) { return a.petId; }

    public static Handler getMainHandler(CustomPetDetailActivity a) { return a.handler; }

    /** The shared package archive of packageId in the cache, built from the pet directory. */
    public static File getPackageFile(CustomPetDetailActivity a, String packageId) throws IOException {
        File out = new File(new File(a.getCacheDir(), "detail_share"), safeName(packageId) + ".zip");
        zipDirectory(a.petRoot, out);
        return out;
    }

    public static String getPackageId(CustomPetDetailActivity a) { return a.packageId; }

    public static String getPendingOperation(CustomPetDetailActivity a) { return a.pendingOperation; }

    public static StaticTile getPendingTile(CustomPetDetailActivity a) { return a.pendingTile; }

    public static long getPermissionRequestId(CustomPetDetailActivity a) { return a.permissionRequestId; }

    public static String getPermissionScopeBaseUrl(CustomPetDetailActivity a) { return a.permissionScopeBaseUrl; }

    public static String getPermissionScopePetId(CustomPetDetailActivity a) { return a.permissionScopePetId; }

    public static String getPetId(CustomPetDetailActivity a) { return a.petId; }

    public static String getPetName(CustomPetDetailActivity a) { return a.petName; }

    public static File getPetRoot(CustomPetDetailActivity a) { return a.petRoot; }

    public static String getPublicationState(CustomPetDetailActivity a) { return a.publicationState; }

    public static String getPublishName(CustomPetDetailActivity a) {
        return a.publicationTitleKnown && !a.publicationTitle.isEmpty() ? a.publicationTitle : a.petName;
    }

    /** The manifest the publish metadata is built from (buildPublishMetadata). */
    public static JSONObject getPublishSource(CustomPetDetailActivity a) { return a.coManifest; }

    public static Runnable getStatusPollRunnable(CustomPetDetailActivity a) { return a.statusPoll; }

    public static File getTileDirectory(CustomPetDetailActivity a) { return a.tileDirectory; }

    public static boolean hasConfirmedPermission(CustomPetDetailActivity a) { return a.permissionConfirmed; }

    public static boolean hasPendingPublishRequest(CustomPetDetailActivity a) {
        return a.pendingPublication != null || a.publishInFlight;
    }

    /** A local playback edit of the appearance not yet acknowledged by the account. */
    public static boolean hasUnsyncedPlayback(CustomPetDetailActivity a, PetRecord account, String pet, String appearance) {
        String key = playbackStorageKey(a, account.name, pet, appearance);
        return key != null && playbackPreferences(a).contains(key);
    }

    public static InlinePlaybackEditor inlineEditor(CustomPetDetailActivity a) { return a.inlineEditor; }

    public static boolean isOwnershipKnown(CustomPetDetailActivity a) { return a.ownershipKnown; }

    public static Handler mainHandler(CustomPetDetailActivity a) { return a.handler; }

    public static ManagementFetch managementFetch(CustomPetDetailActivity a) { return a.managementFetch; }

    public static File petDirectory(CustomPetDetailActivity a) { return a.petRoot; }

    public static SharedPreferences playbackPreferences(CustomPetDetailActivity a) {
        return a.getApplicationContext().getSharedPreferences("inline_playback_dirty_v1", MODE_PRIVATE);
    }

    public static Map<String, Long> playbackRevisions(CustomPetDetailActivity a) { return a.playbackRevisions; }

    /** The dispatcher key of one appearance's playback (as LocalIdleSelectionStore writes it). */
    public static String playbackStorageKey(CustomPetDetailActivity a, String accountName, String pet, String appearance) {
        try {
            return "https://studio.example:" + InteractionPreviewDraftStore.key(accountName, pet) + ":" + appearance;
        } catch (Exception invalid) {
            return null;
        }
    }

    public static InteractionPreviewState previewState(CustomPetDetailActivity a) { return a.previewState; }

    public static boolean publicationListed(CustomPetDetailActivity a) { return a.publicationListed; }

    public static String publicationPetId(CustomPetDetailActivity a) { return a.petId; }

    public static Set<String> publicationSelection(CustomPetDetailActivity a) { return a.publicationSelection; }

    public static String publicationTarget(CustomPetDetailActivity a) { return a.managementSelectedPath; }

    public static boolean requiresCoverChoice(CustomPetDetailActivity a) { return a.requiresCoverChoice; }

    /** The display key of an action of the shown pet (prefs action_client_display_v1). */
    public static String resolveActionKey(CustomPetDetailActivity a, String actionId) {
        return a.account == null ? "" : a.account.name + ":" + a.petId + ":" + actionId;
    }

    /** Trusted role references (idle, special) of the pet's actions, per appearance. */
    public static Map<String, Map<String, String>> roleReferences(CustomPetDetailActivity a, String accountName, String pet) {
        try {
            return VerifiedActionBindings.load(a.petRoot, pet).roleReferences();
        } catch (Exception unavailable) {
            return new LinkedHashMap<>();
        }
    }

    // ==================== B setter ====================
    public static void clearPermissionPending(CustomPetDetailActivity a) { a.permissionPending = false; }

    public static void clearPublicPetLoading(CustomPetDetailActivity a) { a.publicPetLoading = false; }

    public static void resolvePendingOperation(CustomPetDetailActivity a, String state) {
        a.pendingOperation = null;
        a.publicationState = state;
    }

    public static void setBusy(CustomPetDetailActivity a, boolean busy) {
        a.busy = busy;
        for (View button : a.pageButtons) {
            if (button.getId() != R.id.btn_detail_back) button.setEnabled(!busy);
        }
        a.progressView.setVisibility(busy || a.runningTasks > 0 ? View.VISIBLE : View.GONE);
        refreshPublishButton(a); // publish and withdraw also follow the permission and state
    }

    public static void setCanPublish(CustomPetDetailActivity a, boolean value) { a.canPublish = value; }

    public static void setCoverId(CustomPetDetailActivity a, String value) { a.coverId = value; }

    public static void setCoverNotice(CustomPetDetailActivity a, String value) { a.coverNotice = value; }

    public static void setCoverPath(CustomPetDetailActivity a, String value) { a.coverPath = value; }

    public static void setManagementSelectedPath(CustomPetDetailActivity a, String value) { a.managementSelectedPath = value; }

    public static void setOwnershipKnown(CustomPetDetailActivity a, boolean value) { a.ownershipKnown = value; }

    public static void setPendingCover(CustomPetDetailActivity a, boolean value) { a.pendingCover = value; }

    public static void setPendingPublication(CustomPetDetailActivity a, InteractionPublicationPackage.Pending value) {
        a.pendingPublication = value;
    }

    public static void setPendingRetry(CustomPetDetailActivity a, boolean value) { a.pendingRetry = value; }

    public static void setPermissionConfirmed(CustomPetDetailActivity a, boolean value) {
        a.permissionConfirmed = value;
        if (value) {
            a.permissionScopePetId = a.packageId;
            a.permissionScopeBaseUrl = "https://pet-gallery.example";
        }
    }

    public static void setPlaybackBaseline(CustomPetDetailActivity a, InteractionPreviewState value) { a.playbackBaseline = value; }

    public static void setPreviewState(CustomPetDetailActivity a, InteractionPreviewState value) {
        a.previewState = value;
        if (a.selectedAppearance.isEmpty() && !value.appearances.isEmpty()) a.selectedAppearance = value.appearances.get(0).id;
    }

    public static void setPublicPet(CustomPetDetailActivity a, GalleryPet value) { a.publicPet = value; }

    public static void setPublicPetAccount(CustomPetDetailActivity a, PetRecord value) { a.publicPetAccount = value; }

    public static void setPublicPetRoot(CustomPetDetailActivity a, File value) { a.publicPetRoot = value; }

    public static void setPublicationBaseline(CustomPetDetailActivity a, JSONObject value) { a.publicationBaseline = value; }

    public static void setPublicationChanges(CustomPetDetailActivity a, PublicationResourceChanges.Result value) {
        a.publicationChanges = value;
    }

    public static void setPublicationRevision(CustomPetDetailActivity a, long value) { a.publicationRevision = value; }

    public static void setPublicationTitle(CustomPetDetailActivity a, String value) { a.publicationTitle = value == null ? "" : value; }

    public static void setPublicationTitleKnown(CustomPetDetailActivity a, boolean value) { a.publicationTitleKnown = value; }

    public static void setPublishInFlight(CustomPetDetailActivity a, boolean value) {
        a.publishInFlight = value;
        a.pendingOperation = value ? "publishing" : null;
    }

    public static void setPublishing(CustomPetDetailActivity a, boolean value) {
        a.publishing = value;
        setBusy(a, value);
    }

    public static void setRequiresCoverChoice(CustomPetDetailActivity a, boolean value) { a.requiresCoverChoice = value; }

    public static void setReviewReason(CustomPetDetailActivity a, String value) {
        a.reviewReason = value == null ? "" : value;
        refreshStatusViews(a);
    }

    // ==================== C guard ====================
    public static boolean isClosing(CustomPetDetailActivity a) { return a.isFinishing() || a.isDestroyed(); }

    /** The captured account and root are still the page's, and the login is unchanged. */
    public static boolean isCurrentContext(CustomPetDetailActivity a, PetRecord account, File root) {
        return !isClosing(a) && root != null && root == a.petRoot && account != null
                && account == a.account && a.sessions.matchesSession(account);
    }

    public static boolean isPublicScopeCurrent(CustomPetDetailActivity a, PetRecord account, File publicRoot) {
        return !isClosing(a) && publicRoot != null && sameFile(publicRoot, a.petRoot)
                && a.sessions.matchesSession(account);
    }

    public static boolean isScreenActive(CustomPetDetailActivity a) { return !isClosing(a); }

    public static boolean isUiActive(CustomPetDetailActivity a) { return !isClosing(a); }

    public static boolean isUiAlive(CustomPetDetailActivity a) { return !isClosing(a); }

    public static boolean sameFile(File first, File second) {
        if (first == null || second == null) return first == second;
        try {
            return first.getCanonicalFile().equals(second.getCanonicalFile());
        } catch (IOException error) {
            return first.getAbsoluteFile().equals(second.getAbsoluteFile());
        }
    }

    // ==================== D view ====================
    public static void applyDetailTexts(CustomPetDetailActivity a, PetRecord record, String title, String subtitle) {
        if (!a.sessions.matchesSession(record)) return;
        a.titleView.setText(title);
        a.subtitleView.setText(subtitle);
    }

    /** Shows a failure inside a dialog's text line (the dialog stays open for a retry). */
    public static void applyError(CustomPetDetailActivity a, AlertDialog dialog, TextView text, Exception error) {
        if (!dialog.isShowing()) return;
        text.setText(messageOf(error));
        text.setTextColor(Color.rgb(165, 54, 54));
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) positive.setEnabled(true);
    }

    /** flags: [0] appearances, [1] actions, [2] expressions, [3] files shown. */
    public static void applyFlags(CustomPetDetailActivity a, boolean[] flags) {
        View[] sections = {a.appearancesScroll, a.actionsList, a.expressionsList, a.filesList};
        for (int i = 0; i < sections.length && i < flags.length; i++) {
            sections[i].setVisibility(flags[i] ? View.VISIBLE : View.GONE);
        }
    }

    public static void applyGifResource(CustomPetDetailActivity a, ImageView image, String resourceId) {
        if (image.getDrawable() instanceof android.graphics.drawable.Animatable) {
            ((android.graphics.drawable.Animatable) image.getDrawable()).start();
        }
        onResourceDisplayed(a, resourceId);
    }

    public static void applyLabels(MaterialButton button, String[] labels) {
        if (labels.length > 0) button.setText(labels[0]);
        if (labels.length > 1) button.setContentDescription(labels[1]);
    }

    /** Puts a section built in code at the end of the page's content. */
    public static void applyLayout(CustomPetDetailActivity a, LinearLayout section) {
        if (section.getParent() != null) ((ViewGroup) section.getParent()).removeView(section);
        ((ViewGroup) a.filesList.getParent()).addView(section);
    }

    public static void applyPetFile(CustomPetDetailActivity a, File file) {
        if (!a.packageFiles.contains(file)) a.packageFiles.add(file);
        renderFiles(a);
    }

    public static void applyPreview(CustomPetDetailActivity a, PetRecord record, File file) {
        if (!isCurrentContext(a, record, a.petRoot) || !file.isFile()) return;
        loadImage(a, a.coverView, file);
    }

    /** Last step of a $32 preview: the loaded bitmap is on screen, or the failed state shows. */
    public static void applyPreviewImage(CustomPetDetailActivity a, File file, String entity, ImageView image, boolean loaded) {
        image.setAlpha(loaded ? 1f : 0.4f);
        image.setContentDescription(loaded ? entity : entity + " 加载失败");
        if (loaded) onResourceDisplayed(a, entity);
    }

    public static void applyPublicationState(CustomPetDetailActivity a, String state, boolean transitional) {
        a.publicationState = state == null ? "unknown" : state;
        if (transitional) a.pendingOperation = a.publicationState;
        refreshStatusViews(a);
        refreshPublishButton(a);
    }

    public static void applyStatus(CustomPetDetailActivity a, String status) {
        a.publicationState = status == null || status.isEmpty() ? "unknown" : status;
        if (!"withdrawing".equals(a.publicationState)) a.pendingOperation = null;
    }

    public static void applyTextPair(CustomPetDetailActivity a, String title, String subtitle) {
        a.titleView.setText(title);
        a.subtitleView.setText(subtitle);
    }

    /** Runs the step at the image's next draw while the scope holds; then the listener leaves. */
    public static void awaitAppearanceDraw(ImageView image, BooleanSupplier scope, DeferredActionRunnable step) {
        ViewTreeObserver.OnDrawListener[] draw = new ViewTreeObserver.OnDrawListener[1];
        View.OnAttachStateChangeListener[] attach = new View.OnAttachStateChangeListener[1];
        draw[0] = () -> image.post(() -> {
            new ActionDispatchRunnable2(image, draw, attach, 8).run();
            if (scope.getAsBoolean()) step.run();
        });
        attach[0] = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) {
                new ActionDispatchRunnable2(image, draw, attach, 8).run();
            }
        };
        image.getViewTreeObserver().addOnDrawListener(draw[0]);
        image.addOnAttachStateChangeListener(attach[0]);
        image.invalidate();
    }

    /** Thumbnails of an action's frames: from index start, count frames into the row below image. */
    public static void bindFrameImages(CustomPetDetailActivity a, File[] frames, int start, int count, PetRecord record,
            File root, ImageView image, File actionDir) {
        if (!isCurrentContext(a, record, root) || frames == null || frames.length == 0) return;
        ViewGroup row = (ViewGroup) image.getParent();
        for (int i = start; i < Math.min(frames.length, start + count); i++) {
            ImageView frame = new ImageView(a);
            row.addView(frame, new LinearLayout.LayoutParams(dp(a, 40), dp(a, 40)));
            bindImageFile(a, frames[i], i, frame);
        }
        loadImage(a, image, frames[start < frames.length ? start : 0]);
    }

    public static void bindImageFile(CustomPetDetailActivity a, File file, int slot, ImageView image) {
        image.setTag(slot);
        loadImage(a, image, file);
    }

    /** Buttons for the inline playback editor; role "selected" gets the accent colour. */
    public static MaterialButton createActionButton(CustomPetDetailActivity a, String text, String role) {
        MaterialButton button = new MaterialButton(a, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(text);
        button.setAllCaps(false);
        if (role != null && !role.isEmpty()) {
            button.setTextColor("selected".equals(role) ? a.getColor(R.color.detail_selected) : a.getColor(R.color.detail_text));
        }
        return button;
    }

    public static void detachImageListeners(ImageView image, ViewTreeObserver.OnDrawListener[] draw,
            View.OnAttachStateChangeListener[] attach) {
        if (draw[0] != null && image.getViewTreeObserver().isAlive()) image.getViewTreeObserver().removeOnDrawListener(draw[0]);
        if (attach[0] != null) image.removeOnAttachStateChangeListener(attach[0]);
        draw[0] = null;
        attach[0] = null;
    }

    public static void dismissProgress(CustomPetDetailActivity a) {
        a.runningTasks = 0;
        a.progressView.setVisibility(a.busy ? View.VISIBLE : View.GONE);
    }

    public static void finishDeferredWork(CustomPetDetailActivity a) {
        finishTask(a);
        refreshDetailViews(a);
    }

    public static void finishPetFile(CustomPetDetailActivity a, File file) {
        finishTask(a);
        if (!file.exists()) a.packageFiles.remove(file);
        renderFiles(a);
    }

    public static void finishTask(CustomPetDetailActivity a) {
        if (a.runningTasks > 0) a.runningTasks--;
        a.progressView.setVisibility(a.busy || a.runningTasks > 0 ? View.VISIBLE : View.GONE);
    }

    public static void hideProgress(CustomPetDetailActivity a) {
        a.progressView.setVisibility(a.busy ? View.VISIBLE : View.GONE);
    }

    public static void onResourceDisplayed(CustomPetDetailActivity a, String resourceId) {
        a.displayedResources.add(resourceId);
    }

    public static void refreshActionBar(CustomPetDetailActivity a) {
        boolean ready = a.petRoot != null && a.account != null;
        for (View button : a.pageButtons) {
            int id = button.getId();
            if (id != R.id.btn_detail_back && id != R.id.iv_detail_cover) button.setEnabled(ready && !a.busy);
        }
        if (ready) refreshPublishButton(a); // publish and withdraw also follow the permission and state
    }

    public static void refreshAnimationList(CustomPetDetailActivity a) { reloadStickers(a); }

    public static void refreshDetailViews(CustomPetDetailActivity a) {
        refreshSummary(a);
        refreshPreviewViews(a);
        refreshInteractionViews(a);
        refreshEmotionList(a);
        renderFiles(a);
        refreshStatusViews(a);
        refreshActionBar(a);
    }

    public static void refreshEmotionList(CustomPetDetailActivity a) {
        a.expressionsList.removeAllViews();
        List<StaticTile> tiles = a.loaded == null ? new ArrayList<>() : a.loaded.tiles;
        LinearLayout row = null;
        for (int i = 0; i < tiles.size(); i++) {
            if (i % 4 == 0) {
                row = androidx.activity.h_2.linearLayout(a, LinearLayout.HORIZONTAL);
                a.expressionsList.addView(row);
            }
            StaticTile tile = tiles.get(i);
            ImageView image = new ImageView(a);
            image.setBackgroundColor(a.getColor(R.color.detail_tile_bg));
            image.setContentDescription(tile.label);
            image.setOnClickListener(new CustomPetTileClickListener(a, tile, new AlertDialog[1], 0));
            image.setOnLongClickListener(v -> { new CustomPetTileClickListener(a, tile, new AlertDialog[1], 1).onClick(v); return true; });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(a, 72), 1f);
            params.setMargins(dp(a, 4), dp(a, 4), dp(a, 4), dp(a, 4));
            row.addView(image, params);
            if (tile.animated != null) loadImage(a, image, tile.animated);
            else loadSticker(a, image, tile.file);
        }
        if (tiles.isEmpty()) a.expressionsList.addView(label(a, "还没有表情，点「表情包」制作"));
    }

    public static void refreshFrameImages(CustomPetDetailActivity a, File[] frames, int start, int count, PetRecord record,
            File root, ImageView image, File actionDir) {
        ViewGroup row = (ViewGroup) image.getParent();
        for (int i = row.getChildCount() - 1; i >= 0; i--) {
            if (row.getChildAt(i) != image) row.removeViewAt(i);
        }
        bindFrameImages(a, frames, start, count, record, root, image, actionDir);
    }

    /** Rebuilds the action cards of the selected appearance and hands them to the inline editor. */
    public static void refreshInteractionViews(CustomPetDetailActivity a) {
        if (a.inlineEditor != null) a.inlineEditor.dispose();
        a.inlineEditor = null;
        a.actionsList.removeAllViews();
        InteractionPreviewState.Appearance appearance = a.previewState.appearance(a.selectedAppearance);
        if (appearance == null) {
            a.actionsList.addView(label(a, "没有可编辑的动作"));
            return;
        }
        for (InteractionPreviewState.Media media : appearance.media) {
            if (!media.isActionContent()) continue;
            a.actionsList.addView(resourceCard(a, appearance.id, media));
        }
        if (a.account != null && a.petRoot != null) {
            a.handler.post(new CustomPetActionRunnable(a, a.petRoot, appearance.id, a, a.account, a.petId,
                    playbackStorageKey(a, a.account.name, a.petId, appearance.id), null));
        }
    }

    public static void refreshOriginalsViews(CustomPetDetailActivity a) {
        boolean originals = a.petRoot != null && AccountResourceOriginals.hasOriginals(a.petRoot);
        a.subtitleView.setContentDescription(originals ? "账号资源已同步" : "本机资源");
    }

    public static void refreshPermissionViews(CustomPetDetailActivity a) {
        a.publishButton.setEnabled(!a.busy && (a.canPublish || !a.permissionConfirmed));
    }

    /** Cover: the first appearance's display image, else the package cover file. */
    public static void refreshPreviewViews(CustomPetDetailActivity a) {
        if (a.loaded == null) return;
        File cover = a.loaded.cover;
        if (cover != null && cover.isFile()) {
            Glide.with(a).asBitmap().load(cover).signature(new ObjectKey(cover.lastModified()))
                    .listener(new CustomPetDetailActivity$32(a, a.coverView, coverScope(a), cover, "cover"))
                    .into(a.coverView);
        } else {
            a.coverView.setImageDrawable(null);
        }
        a.appearancesRow.removeAllViews();
        List<InteractionPreviewState.Appearance> appearances = a.previewState.appearances;
        for (int i = 0; i < appearances.size(); i++) {
            InteractionPreviewState.Appearance appearance = appearances.get(i);
            MaterialCardView card = new MaterialCardView(a);
            LinearLayout column = androidx.activity.h_2.linearLayout(a, LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView image = new ImageView(a);
            column.addView(image, new LinearLayout.LayoutParams(dp(a, 72), dp(a, 72)));
            column.addView(label(a, appearance.name));
            card.addView(column);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(a, 4), dp(a, 4), dp(a, 4), dp(a, 4));
            a.appearancesRow.addView(card, params);
            card.setStrokeWidth(appearance.id.equals(a.selectedAppearance) ? dp(a, 2) : 0);
            card.setStrokeColor(a.getColor(R.color.detail_selected));
            int index = i;
            card.setOnClickListener(v -> new ScrollTaskRunnable(index, 3, a).run());
            loadImage(a, image, new File(appearance.imagePath));
        }
    }

    public static void refreshPublicationUi(CustomPetDetailActivity a) {
        refreshStatusViews(a);
        refreshPublishButton(a);
        if (a.publicationSheet != null && a.publicationSheet.dialog().isShowing()) {
            a.publicationSheet.showLoading(statusLabel(a.publicationState), false);
        }
    }

    public static void refreshPublishButton(CustomPetDetailActivity a) {
        boolean transitional = "publishing".equals(a.publicationState) || "withdrawing".equals(a.publicationState);
        a.publishButton.setText("public".equals(a.publicationState) || "pending".equals(a.publicationState)
                ? "管理发布" : "发布到发现");
        refreshPermissionViews(a);
        if (transitional) a.publishButton.setEnabled(false);
        findButton(a, R.id.btn_detail_withdraw).setEnabled(!a.busy && new PublicationManagementState(a.publicationState,
                true, a.canPublish || !a.permissionConfirmed).canWithdraw());
    }

    public static void refreshPublishState(CustomPetDetailActivity a) {
        refreshPublishButton(a);
        schedulePublicationRefresh(a, 2000L);
    }

    public static void refreshStatusText(CustomPetDetailActivity a) { refreshStatusViews(a); }

    public static void refreshStatusViews(CustomPetDetailActivity a) {
        a.statusView.setText(statusLabel(a.publicationState));
        a.reviewView.setText(a.reviewReason);
        a.reviewView.setVisibility(a.reviewReason.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Title and the added/created time line (PersonalPetDetailPresentation). */
    public static void refreshSummary(CustomPetDetailActivity a) {
        if (a.loaded == null || a.account == null) return;
        String title = PersonalPetDetailPresentation.name(false, "", a.petName, a.loaded.name,
                a.publicPet == null ? "" : a.publicPet.displayTitle, a.petName);
        long time = PersonalPetDetailPresentation.displayTime(a.loaded.addedTime, a.loaded.time, true, a.loaded.time);
        String subtitle = time > 0 ? PersonalPetDetailPresentation.timePrefix(a.loaded.addedTime) + " "
                + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new java.util.Date(time))
                : PersonalPetDetailPresentation.unknownTime(false);
        new CustomPetDetailTask(0, a.account, a, title, subtitle).run();
    }

    public static void refreshTopicViews(CustomPetDetailActivity a) {
        a.reviewView.setText(a.topicSelection.isEmpty() ? a.reviewReason : "主题：" + String.join("、", a.topicSelection));
        a.reviewView.setVisibility(a.reviewView.getText().length() == 0 ? View.GONE : View.VISIBLE);
    }

    public static void reloadCover(CustomPetDetailActivity a) { startLoad(a, LOAD_COVER); }

    /** After a 409 on the display editor: reads the public title and cover again ($17). */
    public static void reloadDisplayInformation(CustomPetDetailActivity a) {
        CoverGenerationClient.Session session = captureSession(a);
        if (session == null) return;
        GalleryRepository.readDisplayInformation(session, a.petId, new CustomPetDetailActivity$17(a));
    }

    public static void reloadPetFile(CustomPetDetailActivity a, File file) { startLoad(a, LOAD_FILES); }

    public static void reloadPetFile(CustomPetDetailActivity a, PetRecord record, File file) {
        if (isCurrentContext(a, record, a.petRoot)) startLoad(a, LOAD_ALL);
    }

    public static void reloadPlaybackList(CustomPetDetailActivity a) { startLoad(a, LOAD_ACTIONS); }

    public static void reloadStickers(CustomPetDetailActivity a) { startLoad(a, LOAD_EXPRESSIONS); }

    public static void removePetFile(CustomPetDetailActivity a, PetRecord record, File file) {
        if (!isCurrentContext(a, record, a.petRoot) || !insideRoot(a, file)) return;
        deleteRecursively(file);
        a.packageFiles.remove(file);
        renderFiles(a);
        Toast.makeText(a, "已删除 " + file.getName(), Toast.LENGTH_SHORT).show();
    }

    public static void renderPetFile(CustomPetDetailActivity a, PetRecord record, File file) {
        if (isCurrentContext(a, record, a.petRoot) && !a.packageFiles.contains(file)) a.packageFiles.add(file);
        renderFiles(a);
    }

    public static void resetCardState(MaterialCardView card) {
        card.setStrokeWidth(0);
        card.setChecked(false);
        card.setAlpha(1f);
    }

    /** Runs step when the image is laid out while the scope holds, else the fallback. */
    public static void runWhenReady(Runnable step, BooleanSupplier scope, ImageView image, Runnable fallback) {
        if (!scope.getAsBoolean()) {
            if (fallback != null) fallback.run();
        } else if (image.getWidth() > 0 && image.getHeight() > 0) {
            step.run();
        } else {
            image.post(() -> runWhenReady(step, scope, image, fallback));
        }
    }

    /** Saves a package file to the phone's picture gallery. */
    public static void savePetFile(CustomPetDetailActivity a, PetRecord record, File file) {
        if (!isCurrentContext(a, record, a.petRoot)) return;
        a.runningTasks++;
        BACKGROUND.execute(() -> {
            String message;
            try {
                message = exportToGallery(a, file) ? "已保存到相册" : "保存失败";
            } catch (Exception error) {
                message = "保存失败：" + messageOf(error);
            }
            a.runOnUiThread(new CustomPetDetailRunnable3(a, message, 2));
        });
    }

    public static void scrollToPosition(int position, HorizontalScrollView scroll) {
        ViewGroup row = (ViewGroup) scroll.getChildAt(0);
        if (row == null || position < 0 || position >= row.getChildCount()) return;
        scroll.smoothScrollTo(row.getChildAt(position).getLeft(), 0);
    }

    public static void selectPosition(CustomPetDetailActivity a, int position) {
        List<InteractionPreviewState.Appearance> appearances = a.previewState.appearances;
        if (position < 0 || position >= appearances.size()) return;
        a.selectedAppearance = appearances.get(position).id;
        refreshPreviewViews(a);
        refreshInteractionViews(a);
        a.appearancesScroll.post(new ScrollTaskRunnable(position, a.appearancesScroll));
    }

    public static void showBitmap(CustomPetDetailActivity a, Bitmap bitmap, ImageView image) {
        if (bitmap != null && !bitmap.isRecycled()) image.setImageBitmap(bitmap);
    }

    /** Frames extracted from an action: thumbnails of the list (or array) from index on. */
    public static void showExtractedFrames(CustomPetDetailActivity a, int index, PetRecord record, File actionDir,
            ImageView image, List frames, File first, File[] all) {
        File[] shown = all != null ? all : (File[]) frames.toArray(new File[0]);
        if (shown.length == 0 && first != null) shown = new File[]{first};
        new CustomPetImageRunnable(a, shown, index, 6, record, a.petRoot, image, actionDir, 1).run();
    }

    public static void showFailureMessage(CustomPetDetailActivity a, String message) {
        finishTask(a);
        Toast.makeText(a, message, Toast.LENGTH_LONG).show();
    }

    public static void showPreview(CustomPetDetailActivity a, PetRecord record, File file) {
        if (!isCurrentContext(a, record, a.petRoot)) return;
        ImageView image = new ImageView(a);
        image.setAdjustViewBounds(true);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle(file.getName()).setView(image)
                .setPositiveButton("关闭", null).create();
        dialog.setOnDismissListener(new DialogDismissListener(a, image, 1));
        dialog.show();
        loadImage(a, image, file);
    }

    public static void showProgress(CustomPetDetailActivity a) {
        a.runningTasks++;
        a.progressView.setVisibility(View.VISIBLE);
    }

    /** Shows one tile at its place in the expressions grid (progress or the finished image). */
    public static void showStaticTile(CustomPetDetailActivity a, StaticTile tile) {
        a.pendingTile = null;
        if (a.loaded == null) return;
        for (int i = 0; i < a.loaded.tiles.size(); i++) {
            if (sameFile(a.loaded.tiles.get(i).file, tile.file)) {
                a.loaded.tiles.set(i, tile);
                refreshEmotionList(a);
                return;
            }
        }
        a.loaded.tiles.add(tile);
        refreshEmotionList(a);
    }

    public static void syncPetFile(CustomPetDetailActivity a, PetRecord record, File file) {
        if (!isCurrentContext(a, record, a.petRoot)) return;
        renderPetFile(a, record, file);
        reloadPetFile(a, record, file);
    }

    public static void updateDetailTexts(CustomPetDetailActivity a, PetRecord record, String title, String subtitle) {
        applyDetailTexts(a, record, title, subtitle);
        a.setTitle(title);
    }

    public static void updateDialogText(CustomPetDetailActivity a, AlertDialog dialog, TextView text) {
        if (dialog.isShowing()) text.setText(statusLabel(a.publicationState));
    }

    public static void updatePetFile(CustomPetDetailActivity a, PetRecord record, File file) {
        if (!isCurrentContext(a, record, a.petRoot)) return;
        a.packageFiles.remove(file);
        if (file.exists()) a.packageFiles.add(file);
        renderFiles(a);
    }

    public static void updatePublicationStatus(CustomPetDetailActivity a, String status, boolean transitional) {
        applyPublicationState(a, status, transitional);
    }

    public static void updateStatusDisplay(CustomPetDetailActivity a, String status, boolean transitional) {
        if (a.publishInFlight) setPublishInFlight(a, false); // the silent publish ($37) has its answer
        applyPublicationState(a, status, transitional);
    }

    // ==================== E publication ====================
    /** A prepared snapshot (SessionTask kind 1): save the pending intent, then upload it ($15). */
    public static void applyPreparedPackage(CustomPetDetailActivity a, PetRecord record, File zip, long expectedRevision,
            String title, List actionIds, InteractionPreviewState state, String pet, String requestId) {
        if (!isCurrentContext(a, record, a.petRoot)) return;
        CoverGenerationClient.Session session = captureSession(a);
        PublicationSubmissionTracker.Task task = session == null ? null : beginTask(a);
        if (task == null) return;
        try {
            InteractionPublicationPackage.Pending pending = InteractionPublicationPackage.Pending.save(a, session, pet,
                    expectedRevision, title, zip);
            a.pendingPublication = pending;
            a.currentRevision = expectedRevision + 1;
            GalleryRepository.publishSnapshot(session, pending.zip, pet, title, expectedRevision, pending.requestId,
                    new CustomPetDetailActivity$15(a, pending, session, pet, task, (event, id) ->
                            Log.i(TAG, event + " " + id), record, a.currentPublishRequest, a.currentPublishIdentity,
                            expectedRevision, error -> onPublishFinished(a, 0, title, record,
                            error == null ? null : new IOException(error), null), false, state));
        } catch (Exception error) {
            showPublishFailure(a, new IllegalStateException(messageOf(error)));
        }
    }

    public static void applyPreviewRefresh(int request, PetRecord record, CustomPetDetailActivity a, String identity,
            String petId) {
        if (request != a.currentRequest || !identity.equals(a.currentIdentity) || !isCurrentContext(a, record, a.petRoot)) return;
        reloadPlaybackList(a);
    }

    /** After a single-item update: the preview state is refreshed while the page is current. */
    public static void applyPreviewUpdate(CustomPetDetailActivity a, BooleanSupplier current, File root,
            InteractionPreviewState state, String selectedId, PublicationItemUpdateCoordinator.Callback callback) {
        if (!current.getAsBoolean()) return;
        setPreviewState(a, state);
        refreshDetailViews(a);
        PublicationItemUpdateCoordinator.load(a, root, state, a.coverId, selectedId, callback);
    }

    public static void applyPreviewUpdate(int request, PetRecord record, CustomPetDetailActivity a, String identity,
            String petId) {
        applyPreviewRefresh(request, record, a, identity, petId);
        schedulePublicationRefresh(a, 0L);
    }

    /** Quick update of one public item: prepare, then the confirm button submits it. */
    public static void applyPublicationItemUpdate(CustomPetDetailActivity a, ValidatingBooleanSupplier current,
            MaterialButton button, TextView status, PetRecord record, File root, String coverId, String selectedId,
            PublicationItemUpdateCoordinator.Callback callback) {
        if (!current.getAsBoolean()) return;
        button.setEnabled(false);
        status.setText("正在读取公开内容…");
        PublicationItemUpdateCoordinator.load(a, root, a.previewState, coverId, selectedId, callback);
    }

    public static void applyPublicationOptions(CustomPetDetailActivity a, PetInteractionPreviewSheet.PublicationOptions options,
            boolean[] flags) {
        options.withdraw = () -> withdrawPublication(a);
        options.refreshStatus = () -> schedulePublicationRefresh(a, 0L);
        options.requireCoverChoice = a.requiresCoverChoice;
        options.pendingCover = a.pendingCover;
        options.pendingRetry = a.pendingRetry;
        options.coverNotice = a.coverNotice;
        options.currentCoverPath = a.coverPath;
        options.resourceChanges = a.publicationChanges;
        options.changesKnown = a.publicationChanges != null;
        options.topicAvailable = flags.length > 0 && flags[0];
        options.onResourceSelected = new JsonResultConsumer(a, 1);
        options.bindTopic = row -> {
            // Ready again once the row has read the pet's topic (its draft, or null for none).
            options.topicReady = false;
            CoverGenerationClient.Session session = captureSession(a);
            if (session != null) PublicationTopicDialog.bind(row, a, session, a.petId, a.publicationRevision,
                    () -> isUiAlive(a) && a.publicationSheet != null, new JsonResultConsumer(options, 0));
        };
    }

    public static void applyPublicationOptions(PetInteractionPreviewSheet.PublicationOptions options, JSONObject topicIntent) {
        options.topicIntent = topicIntent;
        options.topicReady = true;
        if (options.topicChanged != null) options.topicChanged.run();
    }

    public static void applyPublishResult(CustomPetDetailActivity a, PetRecord record, int request,
            PetInteractionPreviewSheet.PublishResult result) {
        if (result == null) return;
        boolean current = request == a.currentPublishRequest && a.sessions.matchesSession(record);
        result.finished(current ? null : "发布已被新的请求取代，请重新打开确认");
    }

    public static void applyPublishedPreview(CustomPetDetailActivity a, InteractionPreviewState state) {
        setPreviewState(a, state.copy());
        a.playbackBaseline = state.copy();
        a.publicationSelection.clear();
        a.publicationSelection.addAll(state.publishedAppearances);
    }

    public static JSONObject buildPublishMetadata(CustomPetDetailActivity a, JSONObject source) {
        JSONObject metadata = new JSONObject();
        try {
            metadata.put("pet_id", a.petId).put("pet_name", a.petName).put("title", getPublishName(a));
            JSONArray order = source == null ? null : source.optJSONArray("asset_order");
            if (order != null) metadata.put("asset_order", order);
            if (source != null && source.has("creator_user_id")) metadata.put("creator_user_id", source.optString("creator_user_id"));
        } catch (Exception ignored) {
        }
        return metadata;
    }

    public static void deliverJson(GalleryRepository.Callback callback, JSONObject value, Throwable error) {
        if (error != null) callback.onFailure(messageOf(error));
        else callback.onSuccess(value);
    }

    public static void deliverStatus(GalleryRepository.Callback callback, GalleryRepository.Status value, Throwable error) {
        if (error != null) callback.onFailure(messageOf(error));
        else callback.onSuccess(value);
    }

    /** End of the account playback sync ($13): the publication sheet continues with readiness. */
    public static void finishPlaybackSync(CustomPetDetailActivity a, String chosenPath, boolean publishingMode) {
        a.managementSelectedPath = chosenPath == null ? "" : chosenPath;
        setBusy(a, false);
        if (!publishingMode) {
            refreshInteractionViews(a);
            return;
        }
        CoverGenerationClient.Session session = captureSession(a);
        if (session == null || a.publicationSheet == null) return;
        int request = a.currentRequest;
        String identity = a.currentIdentity;
        PetRecord record = a.account;
        File root = a.petRoot;
        BACKGROUND.execute(() -> {
            PublicationGenerationReadiness.Result result = PublicationGenerationReadiness.check(a.getApplicationContext(),
                    root, session);
            a.runOnUiThread(new CustomPetTaskRunnable(a, request, identity, record, result));
        });
    }

    /** OnPublish of the sheet: the archive is built and the intent saved off the UI thread. */
    public static void handlePreviewPublish(CustomPetDetailActivity a, PetInteractionPreviewSheet.PublicationOptions options,
            PetRecord record, int request, String identity, boolean retry, PublicationSubmissionTracker.Task task,
            PublicationResourceCatalog.Result catalog, InteractionPreviewState state,
            PetInteractionPreviewSheet.PublishResult result) {
        CoverGenerationClient.Session session = captureSession(a);
        if (task == null && session != null) task = beginTask(a);
        if (session == null || task == null || !isCurrentContext(a, record, a.petRoot)) {
            result.finished("登录已变化，请重新打开发布");
            return;
        }
        PublicationSubmissionTracker.Task submission = task;
        a.currentPublishRequest++;
        a.currentPublishIdentity = identity;
        a.currentRevision = a.publicationRevision;
        int publishRequest = a.currentPublishRequest;
        long expected = Math.max(0L, a.publicationRevision);
        File root = a.petRoot;
        String pet = a.petId;
        String title = options.title == null || options.title.trim().isEmpty() ? getPublishName(a) : options.title.trim();
        BACKGROUND.execute(() -> {
            try {
                // The full package (pet.json) others download with the publication, on the server before it is listed.
                GalleryRepository.uploadPackageNow(getPackageFile(a, pet), pet, a.petName, session.account.name);
                File zip = InteractionPublicationPackage.build(a, root, state, session, options.coverId);
                InteractionPublicationPackage.Pending pending = InteractionPublicationPackage.Pending.save(a, session, pet,
                        expected, title, zip, options.topicIntent);
                a.runOnUiThread(() -> {
                    a.pendingPublication = pending;
                    a.currentRevision = expected + 1;
                    GalleryRepository.publishSnapshot(session, pending.zip, pet, title, expected, pending.requestId,
                            pending.topicIntent, new CustomPetDetailActivity$15(a, pending, session, pet, submission,
                                    (event, id) -> Log.i(TAG, event + " " + id), record, publishRequest, identity,
                                    expected, result, retry, state));
                });
            } catch (Exception error) {
                a.runOnUiThread(new DetailTaskRunnable2(a, publishRequest, identity, submission, retry, error));
                a.runOnUiThread(new PublishTask(a, publishRequest, title, record, error, result, 0));
            }
        });
    }

    public static void handlePublishFailure(CustomPetDetailActivity a, int request, String identity,
            PublicationSubmissionTracker.Task task, boolean retry, Exception error) {
        if (task != null) task.finish();
        Log.w(TAG, "publication not prepared", error);
        if (request == a.currentPublishRequest && identity.equals(a.currentPublishIdentity)) {
            a.currentRevision = -1L;
            refreshPublicationUi(a);
        }
    }

    public static void onGenerationReadinessResult(CustomPetDetailActivity a, int request, String identity, PetRecord record,
            PublicationGenerationReadiness.Result result) {
        if (request != a.currentRequest || !identity.equals(a.currentIdentity) || a.publicationSheet == null) return;
        if (!result.ready) {
            a.publicationSheet.showGenerationWaiting(result.message, false, null);
            if (result.retrySoon) a.handler.postDelayed(() -> finishPlaybackSync(a, a.managementSelectedPath, true), 5000L);
            return;
        }
        PublicationSubmissionTracker.Task task = beginTask(a);
        File root = a.petRoot;
        BACKGROUND.execute(() -> {
            try {
                PublicationResourceCatalog.Result catalog = PublicationResourceCatalog.prepare(a.getApplicationContext(), root, record);
                ArrayList<PetInteractionPreviewSheet.CoverCandidate> covers = new ArrayList<>(catalog.covers);
                // Expressions the readiness check just received are part of what is published.
                a.runOnUiThread(new DispatchTask(a, record, request, identity, task, false,
                        a.previewState.refreshed(catalog.appearances, true), catalog,
                        new HashSet<>(a.publicationSelection), a.petId, covers));
            } catch (Exception error) {
                if (task != null) task.finishPreparation();
                a.runOnUiThread(() -> showPublicationError(a, PublicationFailureMessages.read(messageOf(error))));
            }
        });
    }

    /** The display information dialog on show: its save button submits the title and cover. */
    public static void onPublicationDialogShown(CustomPetDetailActivity a, AlertDialog dialog, EditText input, boolean coverChanged,
            String existingTitle, InteractionPublicationPackage.Pending pending, String[] expectedCoverId, String[] coverIds,
            String coverFilePath, CoverGenerationClient.Session session, File coverFile, long revision, String pet,
            DialogInterface shown) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new CustomPetSaveClickListener(revision, dialog,
                input, session, a, pending, coverFile, existingTitle, coverFilePath, pet, false, expectedCoverId, coverIds));
        if (coverChanged) dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new CustomPetSaveClickListener(revision,
                dialog, input, session, a, pending, coverFile, existingTitle, coverFilePath, pet, true, expectedCoverId, coverIds));
    }

    public static void onPublicationUpdateClick(CustomPetDetailActivity a, EditText editor,
            PublicationItemUpdateCoordinator.Prepared[] prepared, TextView status, MaterialButton button,
            PublicationItemUpdateCoordinator.Callback callback, View view) {
        if (prepared[0] == null || !prepared[0].canSubmit) {
            status.setText("此项当前不能更新，请刷新状态");
            return;
        }
        button.setEnabled(false);
        status.setText("正在更新…");
        new MultiTaskRunnable(coverScope(a), status, button, prepared[0], callback, 5).run();
    }

    public static void onPublishDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(a.getColor(R.color.detail_accent));
    }

    public static void onPublishFinished(CustomPetDetailActivity a, int request, String title, PetRecord record,
            Exception error, PetInteractionPreviewSheet.PublishResult result) {
        if (request != a.currentPublishRequest || !a.sessions.matchesSession(record)) return;
        String message = error == null ? null : PublicationFailureMessages.submission(messageOf(error));
        if (result != null) result.finished(message);
        else if (message != null) Toast.makeText(a, message, Toast.LENGTH_LONG).show();
        refreshPublicationUi(a);
    }

    public static void onResourceChangeItem(CustomPetDetailActivity a, PublicationResourceChanges.Item item) {
        if (item == null) return;
        for (int i = 0; i < a.previewState.appearances.size(); i++) {
            if (a.previewState.appearances.get(i).id.equals(item.appearanceId)) selectPosition(a, i);
        }
    }

    /** Saves the display information: title and (when changed) the chosen public cover ($19). */
    public static void onSaveConfirmClick(CustomPetDetailActivity a, EditText input, boolean coverChanged, String existingTitle,
            InteractionPublicationPackage.Pending pending, String[] expectedCoverId, String[] coverIds, String coverFilePath,
            CoverGenerationClient.Session session, File coverFile, long revision, String pet, AlertDialog dialog, View view) {
        String title = input.getText().toString().trim();
        if (title.length() < 2) {
            input.setError("标题至少 2 个字");
            return;
        }
        dialog.setCancelable(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false); // 更换封面, where offered
        String cover = coverChanged && coverIds.length > 0 ? coverIds[0] : "";
        expectedCoverId[0] = cover;
        String sha = "";
        try {
            if (coverChanged && coverFile != null) sha = MainActivity.fileSha256(coverFile);
        } catch (Exception ignored) {
        }
        if (coverChanged && revision > 0 && !cover.isEmpty()) {
            // A published pet's cover, chosen with 更换封面: the public cover update ($18), which then saves the title.
            File root = a.petRoot;
            BACKGROUND.execute(() -> {
                try {
                    InteractionPublicationPackage.Pending saved = pending != null ? pending
                            : InteractionPublicationPackage.Pending.saveCover(a, session, pet, revision, title,
                                    InteractionPublicationPackage.coverDescriptor(root, cover));
                    GalleryRepository.updateSnapshotCover(session, pet, revision, saved.requestId, a, saved.coverBody,
                            new CustomPetDetailActivity$18(a, saved, session, root, dialog, pet, existingTitle, input));
                } catch (Exception error) {
                    new CustomPetDetailActivity$19(a, dialog, expectedCoverId, input).onFailure(messageOf(error));
                }
            });
            return;
        }
        GalleryRepository.updateDisplayInformation(session, pet, title, existingTitle, coverChanged ? coverFile : null,
                cover, sha, new CustomPetDetailActivity$19(a, dialog, expectedCoverId, input));
    }

    public static void onSharedIdentityConfirmed(CustomPetDetailActivity a) {
        if (a.publicPet != null && a.publicPet.packageId != null && !a.publicPet.packageId.isEmpty()) {
            a.packageId = a.publicPet.packageId;
        }
        schedulePublicationRefresh(a, 0L);
    }

    public static void onTopicRemove(CustomPetDetailActivity a, List topics, int[] index, View view) {
        if (index[0] >= 0 && index[0] < topics.size()) a.topicSelection.remove(String.valueOf(topics.get(index[0])));
        refreshTopicViews(a);
    }

    public static void onTopicSelected(CustomPetDetailActivity a, List topics, int[] index, View view) {
        a.topicSelection.clear();
        if (index[0] >= 0 && index[0] < topics.size()) a.topicSelection.add(String.valueOf(topics.get(index[0])));
        refreshTopicViews(a);
    }

    public static void onTopicToggle(CustomPetDetailActivity a, List topics, int[] index, View view) {
        if (index[0] < 0 || index[0] >= topics.size()) return;
        String topic = String.valueOf(topics.get(index[0]));
        if (!a.topicSelection.remove(topic)) a.topicSelection.add(topic);
        refreshTopicViews(a);
    }

    /** The shared package is gone on the server: upload it again, then it is published ($20). */
    public static void resharePackage(CustomPetDetailActivity a, String packageId, String title) {
        try {
            GalleryRepository.submit(a, getPackageFile(a, packageId), packageId, title, resolveSubmitMeta(a, a.petId),
                    new CustomPetDetailActivity$20(a, packageId, title));
        } catch (Exception error) {
            showPublishFailure(a, new IllegalStateException(messageOf(error)));
        }
    }

    public static JSONObject resolveSubmitMeta(CustomPetDetailActivity a, String pet) {
        JSONObject meta = buildPublishMetadata(a, a.coManifest);
        try {
            meta.put("source", "detail_resubmit").put("pet_id", pet);
        } catch (Exception ignored) {
        }
        return meta;
    }

    /** A public pet's gallery entry follows a local change: published again while still public ($37). */
    public static void refreshGallerySilently(CustomPetDetailActivity a) {
        if ("public".equals(a.publicationState)) GalleryRepository.getStatus(a.packageId, new CustomPetDetailActivity$37(a, a.packageId));
    }

    public static void retryStatusRequest(CustomPetDetailActivity a, long request, File root, String packageId, PetRecord record) {
        if (request != a.permissionRequestId || root != a.petRoot || !packageId.equals(a.packageId)) return;
        a.permissionPending = true;
        GalleryRepository.getStatus(packageId, new CustomPetDetailActivity$6(a, request, root, packageId, record));
    }

    public static void runPublicationItemUpdate(BooleanSupplier current, TextView status, MaterialButton button,
            PublicationItemUpdateCoordinator.Prepared prepared, PublicationItemUpdateCoordinator.Callback callback) {
        if (!current.getAsBoolean()) return;
        PublicationItemUpdateCoordinator.submit(prepared, callback);
    }

    public static void schedulePublicationRefresh(CustomPetDetailActivity a, long delayMs) {
        a.handler.removeCallbacks(a.statusPoll);
        a.handler.postDelayed(a.statusPoll, delayMs);
    }

    /** Opens the display information editor (title, public cover) filled from the server ($17). */
    public static void showDisplayInformationEditor(CustomPetDetailActivity a, String title, String coverAssetId, long revision) {
        CoverGenerationClient.Session session = captureSession(a);
        if (session == null || isClosing(a)) return;
        EditText input = new EditText(a);
        input.setText(title);
        input.setSingleLine(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(a).setTitle("展示信息").setView(input)
                .setNegativeButton("取消", null).setPositiveButton("保存", null);
        String[] expected = {coverAssetId};
        String[] covers = {coverAssetId};
        try {
            // The page's own cover, where it differs from the published one, is offered, not forced
            // (PublicationManagementPreparation.prepare): 保存 keeps the public cover, 更换封面 takes it.
            String local = PublicationManagementPreparation.initialCoverId(PrivateAssetSemantics.read(a.petRoot, a.petId),
                    AiCoverStore.readManifest(new File(a.petRoot, "co_create_manifest.json")),
                    a.coverCatalog == null ? new ArrayList<>() : a.coverCatalog.covers);
            if (!local.isEmpty()) covers[0] = local;
        } catch (Exception notReady) {
            Log.w(TAG, "local cover not ready", notReady);
        }
        boolean offered = !covers[0].equals(coverAssetId);
        if (offered) builder.setMessage("当前封面与已公开版本不同，可点击更换封面选用。").setNeutralButton("更换封面", null);
        AlertDialog dialog = builder.create();
        File cover = a.coverPath.isEmpty() ? (a.loaded == null ? null : a.loaded.cover) : new File(a.coverPath);
        dialog.setOnShowListener(new CustomPetDialogShowListener(revision, dialog, input, session, a, null, cover,
                title, cover == null ? "" : cover.getPath(), a.petId, offered, expected, covers));
        dialog.show();
    }

    public static void showPublicationError(CustomPetDetailActivity a, String message) {
        if (a.publicationSheet != null) a.publicationSheet.showLoading(message, true);
        else Toast.makeText(a, message, Toast.LENGTH_LONG).show();
    }

    public static void showPublishFailure(CustomPetDetailActivity a, IllegalStateException error) {
        setPublishing(a, false);
        setBusy(a, false);
        String message = error.getMessage();
        Toast.makeText(a, message == null || message.isEmpty() ? "发布失败，请稍后重试"
                : PublicationFailureMessages.submission(message), Toast.LENGTH_LONG).show();
        refreshPublishButton(a);
    }

    /** After readiness: the sheet gets its options (title, covers, state, topic) and publish handler. */
    public static void submitPublication(CustomPetDetailActivity a, PetRecord record, int request, String identity,
            PublicationSubmissionTracker.Task task, boolean retry, InteractionPreviewState state,
            PublicationResourceCatalog.Result catalog, HashSet readyIds, String pet, ArrayList covers) {
        if (request != a.currentRequest || !identity.equals(a.currentIdentity) || a.publicationSheet == null
                || !isCurrentContext(a, record, a.petRoot)) {
            if (task != null) task.finishPreparation();
            return;
        }
        a.coverCatalog = catalog;
        PetInteractionPreviewSheet.PublicationOptions options = new PetInteractionPreviewSheet.PublicationOptions(
                getPublishName(a), a.coverId, covers, new PublicationManagementState(a.publicationState,
                        true, a.canPublish || !a.permissionConfirmed));
        applyPublicationOptions(a, options, new boolean[]{true});
        options.signatureChanged = new PetStateConsumer(request, record, a, identity);
        if (task != null) task.finishPreparation();
        a.publicationSheet.ready(state, a.selectedAppearance, options,
                new PublishHandler(a, options, record, request, identity, retry, task, catalog));
    }

    public static void traceStage(int request, String pet, String stage, long startedAt) {
        Log.i("AMI_PUBLICATION_TIMING", stage + " request=" + request + " pet=" + pet + " ms="
                + (SystemClock.elapsedRealtime() - startedAt));
    }

    public static void updatePublicationItem(CustomPetDetailActivity a, PetRecord record, File root, String selectedId,
            BooleanSupplier current, String coverId, PublicationItemUpdateCoordinator.Callback callback) {
        if (!current.getAsBoolean() || !isCurrentContext(a, record, root)) return;
        PublicationItemUpdateCoordinator.load(a, root, a.previewState, coverId, selectedId, callback);
    }

    // ==================== F cover ====================
    /** A generated file for a cover job: written into the package cover slot when current. */
    public static void applyGeneratedFile(CustomPetDetailActivity a, int request, PetRecord record, File file, boolean retry,
            String message) {
        finishTask(a);
        if (!isCurrentContext(a, record, a.petRoot)) return;
        if (file != null && file.exists()) {
            Toast.makeText(a, message == null || message.isEmpty() ? "封面已生成" : message, Toast.LENGTH_SHORT).show();
            reloadCover(a);
        } else {
            Toast.makeText(a, message == null || message.isEmpty() ? "封面生成失败" : message, Toast.LENGTH_LONG).show();
        }
    }

    public static void applySessionFile(CustomPetDetailActivity a, CoverGenerationClient.Session session, File file, String name) {
        if (!a.sessions.matchesSession(session.account) || file == null) return;
        applyGeneratedFile(a, 0, session.account, file, false, name);
    }

    public static void checkCoverSession(CustomPetDetailActivity a, CoverGenerationClient.Session session, File root) {
        BACKGROUND.execute(() -> {
            ExpressionRecovery.Report report = new ExpressionRecovery.Report();
            report.checked = true;
            a.runOnUiThread(new DetailTaskRunnable2(a, session, root, 0, report, false));
        });
    }

    /** Polls the cover job until the image is delivered (complete / active) or the job ends. */
    public static void continueCoverGeneration(CustomPetDetailActivity a, CoverGenerationClient.Session session, File root, int attempt) {
        String jobId = a.coverJobs.get(root.getPath());
        if (jobId == null || attempt > 90) {
            finishTask(a);
            return;
        }
        BACKGROUND.execute(() -> {
            try {
                JSONObject status = CoverGenerationClient.status(jobId, session);
                String state = status.optString("status");
                if (("complete".equals(state) || "active".equals(state)) && !status.optString("image_base64").isEmpty()) {
                    a.runOnUiThread(new DeferredActionTask2(a, session, root, jobId, status.toString(),
                            new CustomPetDetailActionTask(a, 3), 2));
                } else if (AiCoverStore.isFailedTerminal(state)) {
                    a.runOnUiThread(() -> {
                        a.coverJobs.remove(root.getPath());
                        new CustomPetDetailRunnable3(a, "封面生成失败", 4).run();
                    });
                } else {
                    a.handler.postDelayed(new CustomPetDetailTask2(a, session, root, attempt + 1), 2000L);
                }
            } catch (Exception error) {
                a.runOnUiThread(new CustomPetDetailRunnable3(a, "封面状态读取失败：" + messageOf(error), 4));
            }
        });
    }

    public static void handleCoverSessionResult(CustomPetDetailActivity a, CoverGenerationClient.Session session, File root,
            MaterialButton button, String message, AlertDialog dialog, Runnable done) {
        button.setEnabled(true);
        if (dialog.isShowing()) dialog.setMessage(message);
        if (done != null) done.run();
    }

    /** The delivered cover is kept as the pet's candidate and applied when the store allows it. */
    public static void handleCoverSessionResult(CustomPetDetailActivity a, CoverGenerationClient.Session session, File root,
            String jobId, String delivery, Runnable done) {
        a.coverJobs.remove(root.getPath());
        Context context = a.getApplicationContext();
        BACKGROUND.execute(() -> {
            try {
                AiCoverStore.attachGeneratedJob(context, root, session, jobId, new JSONObject(delivery));
                boolean applied = AiCoverStore.autoApplyGeneratedCover(context, root, session);
                a.runOnUiThread(new DetailTaskRunnable2(a, 0, session.account, root, false,
                        applied ? "封面已更新" : "封面已生成，可在发布时选择"));
                if (done != null) a.runOnUiThread(done);
            } catch (Exception error) {
                a.runOnUiThread(new CustomPetDetailRunnable3(a, "封面保存失败：" + messageOf(error), 4));
            }
        });
    }

    public static void onCoverDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(a.getColor(R.color.detail_accent));
    }

    public static void onCoverFileReady(CustomPetDetailActivity a, PetRecord record, File root, String name, File file,
            AlertDialog progress, AlertDialog chooser, MaterialButton use, MaterialButton retry) {
        if (progress != null) progress.dismiss();
        if (!isCurrentContext(a, record, root)) return;
        use.setEnabled(file != null && file.isFile());
        retry.setEnabled(true);
        if (chooser != null && file != null) chooser.setMessage(name + "：" + file.getName());
    }

    public static void onCoverGenerated(CustomPetDetailActivity a, String jobId, String message,
            CoverGenerationClient.Session session, File root, String name, MaterialButton button, AlertDialog dialog,
            Runnable done) {
        a.coverJobs.put(root.getPath(), jobId);
        button.setEnabled(false);
        if (dialog.isShowing()) dialog.setMessage(message);
        new CustomPetDetailTask2(a, session, root, 0).run();
        if (done != null) done.run();
    }

    public static void onCoverSessionActionClick(CustomPetDetailActivity a, CoverGenerationClient.Session session, File root,
            Runnable retry, View view) {
        view.setEnabled(false);
        if (retry != null) retry.run();
    }

    public static void onCoverSessionFinished(CustomPetDetailActivity a, CoverGenerationClient.Session session, File root,
            int attempt, ExpressionRecovery.Report report, boolean automatic) {
        if (!a.sessions.matchesSession(session.account) || isClosing(a)) return;
        if (report.busy && attempt < 5) {
            a.handler.postDelayed(new CustomPetDetailSessionTask(a, session, root, 1), 3000L);
        } else if (!automatic && report.failed > 0) {
            Toast.makeText(a, "有 " + report.failed + " 项生成未完成", Toast.LENGTH_LONG).show();
        }
        if (report.received > 0 || report.displayChanged) startLoad(a, LOAD_ALL);
    }

    public static void onExpressionRecoveryReport(CustomPetDetailActivity a, int attempt, CoverGenerationClient.Session session,
            File root, ExpressionRecovery.Report report) {
        onCoverSessionFinished(a, session, root, attempt, report, true);
    }

    public static void processCoverSession(CustomPetDetailActivity a, CoverGenerationClient.Session session, File root, Object unused) {
        if (a.coverJobs.containsKey(root.getPath())) new CustomPetDetailTask2(a, session, root, 0).run();
        else checkCoverSession(a, session, root);
    }

    /** Starts an AI cover job from the appearance image (CoverGenerationClient.start, mode cover). */
    public static void runCoverGeneration(CustomPetDetailActivity a, CoverGenerationClient.Session session, boolean fromAppearance,
            File source, String prompt, String baseAssetId, String requestId) {
        showProgress(a);
        String pet = a.petId;
        File root = a.petRoot;
        BACKGROUND.execute(() -> {
            try {
                // The package's cover store follows one job at a time: a manual one begins there (under
                // its request id) and is recorded on it, or the job still in flight is followed.
                JSONObject state = AiCoverStore.begin(a, root, session.account.userId, prompt);
                String jobId = state.optString("job_id");
                if (jobId.isEmpty()) {
                    jobId = CoverGenerationClient.start(source, pet, baseAssetId, session,
                            state.optString("request_id", requestId), prompt).optString("job_id");
                    if (jobId.isEmpty()) throw new IOException("cover_start_failed");
                    AiCoverStore.update(a, root, session.account.userId, state.put("job_id", jobId));
                }
                String started = jobId;
                a.runOnUiThread(() -> {
                    a.coverJobs.put(root.getPath(), started);
                    Toast.makeText(a, "封面生成中…", Toast.LENGTH_SHORT).show();
                    a.handler.postDelayed(new CustomPetDetailTask2(a, session, root, 1), 2000L);
                });
            } catch (Exception error) {
                a.runOnUiThread(new CustomPetDetailRunnable3(a, "封面生成失败：" + messageOf(error), 4));
            }
        });
    }

    public static void runCoverGenerationTask(CustomPetDetailActivity a, CoverGenerationClient.Session session, File root,
            String prompt, Runnable done) {
        InteractionPreviewState.Appearance appearance = a.previewState.appearance(a.selectedAppearance);
        if (appearance == null) {
            Toast.makeText(a, "请先选择一个形象", Toast.LENGTH_SHORT).show();
            return;
        }
        new CoverGenerationRunnable(a, session, true, new File(appearance.imagePath), prompt, appearance.id,
                com.example.jishu_yanzheng.data.AssetIds.newRequestId("COVER")).run();
        if (done != null) done.run();
    }

    // ==================== G playback ====================
    /** Applies the default-idle choice through LocalIdleSelectionStore on the background executor. */
    public static void applyIdleChoice(CustomPetDetailActivity a, PetRecord record, File root, String appearance, String user,
            String pet, InlinePlaybackEditor editor, IdleChoice choice) {
        Context context = a.getApplicationContext();
        synchronized (IDLE_TASKS) {
            IDLE_TASKS.add(() -> {
                String message;
                try {
                    if (choice.mode == IdleChoice.Mode.ACTION) {
                        LocalIdleSelectionStore.select(context, record, root, appearance, choice.actionId);
                    } else if (choice.mode == IdleChoice.Mode.NONE) {
                        LocalIdleSelectionStore.selectNone(context, record, root, appearance);
                    } else {
                        LocalIdleSelectionStore.clear(context, record, root, appearance);
                    }
                    message = "默认待机已更新";
                } catch (Exception error) {
                    Log.w(TAG, "idle choice not saved", error);
                    message = "默认待机未保存：" + messageOf(error);
                }
                String shown = message;
                a.runOnUiThread(() -> {
                    if (!isCurrentContext(a, record, root)) return;
                    Toast.makeText(a, shown, Toast.LENGTH_SHORT).show();
                    reloadPlaybackList(a);
                });
            });
        }
        BACKGROUND.execute(new StaticActionRunnable(9));
    }

    /** Builds the inline playback editor over the action cards of one appearance. */
    public static void applyInlinePlaybackEdit(CustomPetDetailActivity a, File root, String appearance, Context context,
            PetRecord record, String pet, String localKey, InlinePlaybackEditor previous) {
        if (!isCurrentContext(a, record, root) || a.previewState.appearance(appearance) == null) return;
        if (previous != null) previous.dispose();
        if (a.inlineEditor != null) a.inlineEditor.dispose();
        InlinePlaybackEditor.Listener listener = new InlinePlaybackEditor.Listener() {
            @Override
            public void save(InteractionPreviewState edit, String id, boolean immediate,
                    InlinePlaybackEditor.SaveCompletion completion) {
                savePlayback(a, record, root, pet, id, localKey, edit, immediate, completion);
            }

            @Override
            public String syncKey() { return localKey; }

            @Override
            public void cancel() { reloadPlaybackList(a); }
        };
        InteractionPreviewState.Playback baseline = a.playbackBaseline == null ? null
                : a.playbackBaseline.playback.get(appearance);
        a.inlineEditor = new InlinePlaybackEditor(context, a.playbackControls, a.actionsList, a.previewState, appearance,
                listener, new CustomPetDetailCallbacks(a, 0), baseline);
    }

    /** The sheet's choice of signature (PetStateConsumer): kept as the draft the next preparation restores. */
    public static void applyInteractionState(CustomPetDetailActivity a, PetRecord record, int request, String identity,
            InteractionPreviewState state) {
        if (!a.sessions.matchesSession(record) || state == null) return;
        try {
            new PublicationSignatureDraftStore(a).save(record.name, a.petId, a.publicationRevision, state);
        } catch (Exception notSaved) {
            Log.w(TAG, "signature draft not saved", notSaved);
        }
        setPreviewState(a, state);
        refreshInteractionViews(a);
    }

    public static void onActionDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) { styleButtons(a, dialog); }

    public static void onDetailSaveFinished(CustomPetDetailActivity a, InlinePlaybackSession.SaveResult result, Exception error) {
        if (error != null) Toast.makeText(a, "播放设置未保存：" + messageOf(error), Toast.LENGTH_LONG).show();
        else if (result != null && result.cloudPending) Toast.makeText(a, "已保存在本机，正在同步", Toast.LENGTH_SHORT).show();
    }

    public static void onDetailSaved(CustomPetDetailActivity a, InlinePlaybackSession.SaveResult result, Exception error) {
        onDetailSaveFinished(a, result, error);
        if (error == null) refreshActionBar(a);
    }

    /** Resource dialog: saves the action's preview image to the gallery (outFile is the copy). */
    public static void onEditorButtonClick(CustomPetDetailActivity a, MaterialButton first, MaterialButton second, PetRecord record,
            File root, String pet, String appearance, File outFile, InlinePlaybackEditor.ResourceRef ref, AlertDialog dialog, View view) {
        first.setEnabled(false);
        second.setEnabled(false);
        BACKGROUND.execute(() -> {
            try {
                File source = ref.preview != null ? ref.preview : ref.source;
                if (source == null || !source.isFile()) throw new IOException("resource_preview_missing");
                copyFile(source, outFile);
                if (!exportToGallery(a, outFile)) throw new IOException("gallery_unavailable");
                a.runOnUiThread(new DetailActionRunnable(dialog, record, a, ref, first, second, root, outFile, pet, ref.name));
            } catch (Exception error) {
                a.runOnUiThread(new DetailActionRunnable(a, record, root, pet, error, dialog, null, outFile, first, second));
            }
        });
    }

    /** Resource dialog save: the edited playback of the appearance is saved and the dialog closes. */
    public static void onEditorSaveClick(CustomPetDetailActivity a, InlinePlaybackEditor.ResourceRef ref, PetRecord record, File root,
            String pet, String appearance, String localKey, InlinePlaybackEditor editor, AlertDialog dialog, File outFile, View view) {
        view.setEnabled(false);
        savePlayback(a, record, root, pet, appearance, localKey, a.previewState, true,
                new ActivityCallbackRouter((Runnable) dialog::dismiss, 1));
    }

    public static void onIdleDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) { styleButtons(a, dialog); }

    public static void onInteractionResourceSaved(AlertDialog dialog, PetRecord record, CustomPetDetailActivity a,
            InlinePlaybackEditor.ResourceRef ref, MaterialButton first, MaterialButton second, File root, File outFile,
            String pet, String label) {
        first.setEnabled(true);
        second.setEnabled(true);
        if (isCurrentContext(a, record, a.petRoot)) Toast.makeText(a, "已保存「" + label + "」到相册", Toast.LENGTH_SHORT).show();
    }

    public static void onInteractionSaveFailed(CustomPetDetailActivity a, PetRecord record, File root, String pet, Exception error,
            AlertDialog dialog, AlertDialog second, File outFile, MaterialButton first, MaterialButton secondButton) {
        first.setEnabled(true);
        secondButton.setEnabled(true);
        if (outFile != null) outFile.delete();
        if (second != null) second.dismiss();
        Toast.makeText(a, "保存失败：" + messageOf(error), Toast.LENGTH_LONG).show();
    }

    public static void onOrderDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) { styleButtons(a, dialog); }

    public static void onPlaybackDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) { styleButtons(a, dialog); }

    /** A switch of the resource dialog: participation in playback, or the default idle action. */
    public static void onPlaybackOptionChecked(CustomPetDetailActivity a, InlinePlaybackEditor.ResourceRef ref, AlertDialog dialog,
            PetRecord record, File root, String pet, String appearance, String localKey, InlinePlaybackEditor editor, String title,
            boolean enabled, MaterialSwitch participation, MaterialSwitch idle, MaterialButton save, TextView status,
            CompoundButton changed, boolean checked) {
        InteractionPreviewState.Playback playback = a.previewState.playback.get(appearance);
        if (playback == null || !enabled) return;
        CustomPetSaveCompletion done = new CustomPetSaveCompletion(dialog, status, record, a, ref, editor, save, root, pet,
                appearance, localKey, title, participation, idle, checked);
        if (changed == participation && editor != null) {
            // The editor owns participation (and its undo); its own update of the switch is no change.
            if (editor.participates(ref.id) == checked) return;
            status.setText("正在保存…");
            editor.changeParticipation(ref.id, checked, done);
            return;
        }
        if (changed == participation) {
            playback.setParticipation(ref.id, checked);
        } else if (checked) {
            playback.chooseIdle(ref.id);
        } else {
            playback.idleChoiceSet = false;
            playback.idleActionId = null;
        }
        participation.setEnabled(false);
        idle.setEnabled(false);
        save.setEnabled(false);
        status.setText("正在保存…");
        savePlayback(a, record, root, pet, appearance, localKey, a.previewState, true, done);
    }

    public static void onPlaybackSaveComplete(CustomPetDetailActivity a, AlertDialog dialog, PetRecord record, File root, String pet,
            String appearance, String localKey, InlinePlaybackEditor editor, MaterialSwitch participation,
            InlinePlaybackEditor.ResourceRef ref, String title, MaterialSwitch idle, MaterialButton save, TextView status,
            boolean checked, InlinePlaybackSession.SaveResult result, Exception error) {
        participation.setEnabled(true);
        idle.setEnabled(true);
        save.setEnabled(true);
        InteractionPreviewState.Playback playback = a.previewState.playback.get(appearance);
        if (error != null || result == null || !result.localSuccess) {
            status.setText("保存失败：" + (error == null ? "请重试" : messageOf(error)));
            if (playback != null) {
                participation.setChecked(playback.enabled.contains(ref.id));
                idle.setChecked(ref.id.equals(playback.effectiveIdleActionId()));
            }
            return;
        }
        status.setText(result.cloudPending ? "已保存，正在同步到账号" : "已保存");
        if (editor != null && playback != null) editor.acceptRemote(a.previewState);
    }

    /** Sets the action as the appearance's default idle. */
    public static void onResourceActionClick(CustomPetDetailActivity a, InlinePlaybackEditor.ResourceRef ref, View view) {
        if (a.account == null) return;
        try {
            IdleChoice choice = IdleChoice.read(new JSONObject().put("version", 1).put("account_id", a.account.name)
                    .put("pet_id", a.petId).put("appearance_id", ref.appearance).put("action_id", ref.id).toString(),
                    a.account.name, a.petId, ref.appearance);
            a.handler.post(new CustomPetActionRunnable(a, a.account, a.petRoot, ref.appearance, a.account.name, a.petId,
                    a.inlineEditor, choice));
        } catch (Exception error) {
            Toast.makeText(a, "这个动作不能设为待机", Toast.LENGTH_SHORT).show();
        }
    }

    public static void onResourceDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) { styleButtons(a, dialog); }

    /** Preview of the action: its frames in a dialog. */
    public static void onResourceItemClick(CustomPetDetailActivity a, InlinePlaybackEditor.ResourceRef ref, View view) {
        File dir = ref.source;
        File[] files = dir == null ? null : dir.listFiles(new FileFilterDispatcher(3));
        if (files == null || files.length == 0) {
            Toast.makeText(a, "这个动作没有可预览的帧", Toast.LENGTH_SHORT).show();
            return;
        }
        Arrays.sort(files);
        LinearLayout row = androidx.activity.h_2.linearLayout(a, LinearLayout.HORIZONTAL);
        ImageView image = new ImageView(a);
        row.addView(image, new LinearLayout.LayoutParams(dp(a, 96), dp(a, 96)));
        HorizontalScrollView scroll = new HorizontalScrollView(a);
        scroll.addView(row);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle(ref.name).setView(scroll).setPositiveButton("关闭", null).create();
        dialog.setOnShowListener(new DialogShowListener2(a, dialog, 4));
        dialog.show();
        new PublicationTaskRunnable(a, 0, a.account, dir, image, Arrays.asList(files), files[0], files).run();
    }

    /** The resource dialog: participation and default-idle switches, export and save buttons. */
    public static void onResourceOptionClick(CustomPetDetailActivity a, InlinePlaybackEditor.ResourceRef ref, View view) {
        InteractionPreviewState.Playback playback = a.previewState.playback.get(ref.appearance);
        if (playback == null || a.account == null) return;
        LinearLayout content = androidx.activity.h_2.linearLayout(a, LinearLayout.VERTICAL);
        content.setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0);
        // MaterialSwitch needs Material 3 attributes, which the app's MaterialComponents theme lacks.
        Context m3 = new android.view.ContextThemeWrapper(a, com.google.android.material.R.style.Theme_Material3_DayNight);
        MaterialSwitch participation = new MaterialSwitch(m3);
        participation.setText("参与互动播放");
        participation.setChecked(playback.enabled.contains(ref.id));
        MaterialSwitch idle = new MaterialSwitch(m3);
        idle.setText("作为默认待机");
        idle.setChecked(ref.id.equals(playback.effectiveIdleActionId()));
        TextView status = label(a, "");
        MaterialButton export = createActionButton(a, "保存到相册", "");
        MaterialButton save = createActionButton(a, "完成", "selected");
        content.addView(participation);
        content.addView(idle);
        content.addView(status);
        content.addView(export);
        content.addView(save);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle(ref.name).setView(content).create();
        String localKey = playbackStorageKey(a, a.account.name, a.petId, ref.appearance);
        File out = new File(a.getCacheDir(), "detail_" + safeName(ref.id) + ".png");
        participation.setOnCheckedChangeListener(new PlaybackCheckListener(dialog, status, a.account, a, ref, a.inlineEditor,
                save, a.petRoot, a.petId, ref.appearance, localKey, ref.name, participation, idle, true));
        idle.setOnCheckedChangeListener(new PlaybackCheckListener(dialog, status, a.account, a, ref, a.inlineEditor,
                save, a.petRoot, a.petId, ref.appearance, localKey, ref.name, participation, idle, true));
        if (a.inlineEditor != null) a.inlineEditor.bindParticipation(ref.id, participation);
        export.setOnClickListener(new ButtonClickListener(dialog, a.account, a, ref, export, save, a.petRoot, out, a.petId,
                ref.appearance));
        save.setOnClickListener(new ButtonClickListener(a, ref, a.account, a.petRoot, a.petId, ref.appearance, localKey,
                a.inlineEditor, dialog, out));
        dialog.setOnShowListener(new DialogShowListener2(a, dialog, 5));
        dialog.show();
    }

    public static void onSoundDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) { styleButtons(a, dialog); }

    public static void runAfterSave(Runnable then, InlinePlaybackSession.SaveResult result, Exception error) {
        if (error == null && result != null && result.localSuccess) then.run();
    }

    /** Runs the queued idle-selection tasks in order (on the background executor). */
    public static void runIdleTask() {
        while (true) {
            Runnable task;
            synchronized (IDLE_TASKS) {
                if (IDLE_TASKS.isEmpty()) return;
                task = IDLE_TASKS.remove(0);
            }
            task.run();
        }
    }

    /**
     * Restores the account's ready resources of the pet into a stage and commits it over root
     * when it differs; the failure lands in errors[0].
     */
    public static void writeAccountResources(CustomPetDetailActivity a, String oldHash, File root,
            AccountReadyResources.Scope scope, File stage, JSONObject restore, File backup, JSONObject excluded,
            String pet, Exception[] errors) {
        try {
            Set<String> skip = new HashSet<>();
            for (Iterator<String> keys = excluded.keys(); keys.hasNext(); ) skip.add(keys.next());
            AccountReadyResources.restoreIntoStage(scope, restore, stage, skip);
            AccountReadyResources.commitStageIfChanged(scope, root, stage, backup, pet, oldHash);
        } catch (Exception error) {
            errors[0] = error;
        }
    }

    // ==================== H expressions ====================
    /** Makes the tile's expression animated (ExpressionAnimRunner), reported through $26. */
    public static void applyStaticTile(AlertDialog first, AlertDialog second, View view, PetRecord record, StaticTile tile,
            CustomPetDetailActivity a, File root, String pet) {
        if (first != null) first.dismiss();
        if (second != null) second.dismiss();
        if (!isCurrentContext(a, record, root)) return;
        ExpressionStore store = expressionStore(a);
        if (tile.ready != null) {
            showProgress(a);
            if (!ExpressionAnimRunner.launchReady(a, tile.ready, pet, root, "", new CustomPetDetailActivity$26(a, record, root, pet, tile))) {
                finishTask(a);
            }
            return;
        }
        if (store == null || tile.emotion.isEmpty()) return;
        showProgress(a);
        a.pendingTile = tile;
        if (!ExpressionAnimRunner.launch(a, store, tile.emotion, tile.label, tile.file, pet, root, null,
                new CustomPetDetailActivity$25(a, tile, store, tile.emotion))) {
            finishTask(a);
            Toast.makeText(a, "动图正在生成中", Toast.LENGTH_SHORT).show();
        }
    }

    /** No saved draft (StickerDraftStore.load answers null), or its stickers are all made. */
    private static boolean isDone(StickerDraft draft) {
        return draft == null || draft.pruneFinishedQueue() && draft.next() == null;
    }

    public static void applyStickerDraft(StickerDraft draft, StickerDraftStore store, CustomPetDetailActivity a) {
        if (isClosing(a)) return;
        if (isDone(draft)) {
            // A new one starts.
            startStickerDraft(a, store);
            return;
        }
        String text = draft.emotion + (draft.description.isEmpty() ? "" : "：" + draft.description);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("表情草稿").setMessage(text.isEmpty() ? "未填写" : text)
                .setPositiveButton("继续生成", new DialogClickListener2(a, draft, store, 1))
                .setNeutralButton("删除草稿", new DialogClickListener2(a, draft, store, 1))
                .setNegativeButton("取消", null).create();
        dialog.setOnShowListener(new DialogShowListener2(a, dialog, 9));
        dialog.show();
    }

    public static void applyStickerDraftStore(CustomPetDetailActivity a, StickerDraftStore store, PetRecord record, long generation) {
        if (generation != a.loadGeneration || !a.sessions.matchesSession(record) || store == null) return;
        a.draftStore = store;
    }

    public static void onDraftDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) { styleButtons(a, dialog); }

    public static void onExpressionDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) { styleButtons(a, dialog); }

    /** An imported (public) expression: opened in the sticker sheet for saving and sharing. */
    public static void onImportedExpressionClicked(CustomPetDetailActivity a, PetRecord record, File root, String pet,
            ImportedExpressionPresentation.Entry entry, View view) {
        if (!isCurrentContext(a, record, root)) return;
        StickerAssetSheet.show(a, entry.file, null, entry.name, null);
    }

    public static void onStaticTileClick(CustomPetDetailActivity a, PetRecord record, File root, String pet, StaticTile tile,
            AlertDialog[] dialogs, View view) {
        if (dialogs[0] != null) dialogs[0].dismiss();
        if (!isCurrentContext(a, record, root)) return;
        openStickerSheet(a, tile);
    }

    public static void onStaticTileDialogClick(AlertDialog first, AlertDialog second, View view, PetRecord record, StaticTile tile,
            CustomPetDetailActivity a, File root, String pet) {
        a.handler.post(new CustomPetActionRunnable(a, record, root, pet, tile, view, first, second, 2));
    }

    public static void onStaticTilePrimaryClick(CustomPetDetailActivity a, StaticTile tile, AlertDialog[] dialogs, View view) {
        openStickerSheet(a, tile);
    }

    /** Long press on a tile: make animated, open, or delete. */
    public static void onStaticTileSecondaryClick(CustomPetDetailActivity a, StaticTile tile, AlertDialog[] dialogs, View view) {
        if (a.account == null) return;
        LinearLayout content = androidx.activity.h_2.linearLayout(a, LinearLayout.VERTICAL);
        content.setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0);
        MaterialButton open = createActionButton(a, "查看与分享", "");
        MaterialButton animate = createActionButton(a, tile.animated == null ? "做成动图" : "重新做动图", "selected");
        content.addView(open);
        content.addView(animate);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle(tile.label).setView(content).setNegativeButton("取消", null).create();
        dialogs[0] = dialog;
        open.setOnClickListener(new PublicationUpdateClickListener(a, a.account, a.petRoot, a.petId, tile, dialogs, 1));
        animate.setOnClickListener(new CustomPetDetailClickListener2(a, a.account, a.petRoot, a.petId, tile, dialog, null, 0));
        dialog.setOnShowListener(new DialogShowListener2(a, dialog, 3));
        dialog.show();
    }

    public static void onStickerDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) { styleButtons(a, dialog); }

    /** The draft button: the saved draft is offered, or a new one starts from a picked image. */
    public static void onStickerDraftClick(CustomPetDetailActivity a, PetRecord record, File root, StickerDraftStore store, View view) {
        if (!isCurrentContext(a, record, root)) return;
        BACKGROUND.execute(() -> {
            try {
                StickerDraft draft = store.load();
                a.runOnUiThread(new ActionDispatchRunnable2(a, draft, store, 16));
            } catch (Exception error) {
                a.runOnUiThread(() -> startStickerDraft(a, store));
            }
        });
    }

    public static void onStickerDraftDialogClick(CustomPetDetailActivity a, StickerDraft draft, StickerDraftStore store,
            DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            BACKGROUND.execute(() -> {
                try {
                    store.delete();
                    a.runOnUiThread(new CustomPetDetailRunnable3(a, "草稿已删除", 2));
                } catch (Exception error) {
                    a.runOnUiThread(new CustomPetDetailRunnable3(a, "草稿删除失败", 4));
                }
            });
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            generateSticker(a, draft, store);
        }
    }

    /** Records an animated expression file just produced for the page ($25). */
    public static void saveAnimationFile(CustomPetDetailActivity a, File file) throws IOException {
        if (file == null || !file.isFile()) throw new IOException("animation_missing");
        if (a.loaded != null) {
            for (int i = 0; i < a.loaded.tiles.size(); i++) {
                StaticTile tile = a.loaded.tiles.get(i);
                if (sameFile(tile.file, file)) {
                    a.loaded.tiles.set(i, new StaticTile(tile.file, tile.emotion, tile.label,
                            a.expressionStore == null ? null : a.expressionStore.animatedFile(tile.emotion), tile.ready));
                }
            }
            refreshEmotionList(a);
        }
    }

    /** Sticker originals delivered for the pet are kept with the package's resource originals. */
    public static void saveStickerOriginals(CustomPetDetailActivity a, PetRecord record, File root, JSONObject delivery,
            String entityId, String appearanceId, String label, String requestId) {
        BACKGROUND.execute(() -> {
            try {
                AccountResourceOriginals.saveReady(a.getApplicationContext(), root, delivery, record);
                a.runOnUiThread(() -> reloadStickers(a));
            } catch (Exception error) {
                Log.w(TAG, "sticker originals not saved " + entityId + " " + requestId, error);
            }
        });
    }

    // ==================== I files ====================
    public static boolean acceptsCacheFile(CustomPetDetailActivity a, File file) {
        return file.getName().endsWith(".cache") || "cache".equals(parentName(file));
    }

    public static boolean acceptsCoverFile(CustomPetDetailActivity a, File file) {
        String name = file.getName();
        return isImage(name) && (name.startsWith("illustration") || name.startsWith("preview") || name.startsWith("ai_cover"));
    }

    public static boolean acceptsDraftFile(CustomPetDetailActivity a, File file) {
        return "draft.json".equals(file.getName()) || "drafts".equals(parentName(file));
    }

    public static boolean acceptsExportFile(CustomPetDetailActivity a, File file) {
        return file.getName().endsWith(".zip") || "exports".equals(parentName(file));
    }

    public static boolean acceptsFrameFile(CustomPetDetailActivity a, File file) {
        return "frames".equals(parentName(file)) && isImage(file.getName());
    }

    public static boolean acceptsMediaFile(CustomPetDetailActivity a, File file) {
        return isImage(file.getName()) || file.getName().endsWith(".mp4");
    }

    public static boolean acceptsPreviewFile(CustomPetDetailActivity a, File file) {
        return file.getName().startsWith("preview") && isImage(file.getName());
    }

    public static boolean acceptsResourceFile(File file) {
        return file.isFile() && (file.getName().endsWith(".json") || isImage(file.getName()));
    }

    public static boolean acceptsStickerFile(CustomPetDetailActivity a, File file) {
        return "expressions".equals(parentName(file)) && isImage(file.getName());
    }

    public static boolean acceptsTempFile(CustomPetDetailActivity a, File file) {
        return file.getName().endsWith(".tmp") || file.getName().startsWith(".");
    }

    public static void applyFile(CustomPetDetailActivity a, AlertDialog dialog, File file, String message) {
        finishTask(a);
        if (dialog != null && dialog.isShowing()) dialog.setMessage(message);
        else Toast.makeText(a, message, Toast.LENGTH_SHORT).show();
        updatePetFile(a, a.account, file);
    }

    public static void applyFiles(CustomPetDetailActivity a, PetRecord record, File source, File target) {
        finishTask(a);
        if (!isCurrentContext(a, record, a.petRoot)) return;
        if (!a.packageFiles.contains(target) && target.getParentFile().equals(a.petRoot)) a.packageFiles.add(target);
        renderFiles(a);
        Toast.makeText(a, "已复制为 " + target.getName(), Toast.LENGTH_SHORT).show();
    }

    /** The rename dialog: the file takes the typed name (same folder, same extension). */
    public static void confirmFileInput(CustomPetDetailActivity a, File file, EditText input, AlertDialog dialog, View view) {
        String name = input.getText().toString().trim();
        String error = fileNameError(a, file, name);
        if (error != null) {
            input.setError(error);
            return;
        }
        File target = new File(file.getParentFile(), withExtension(name, file));
        if (!file.renameTo(target)) {
            input.setError("重命名失败");
            return;
        }
        dialog.dismiss();
        a.packageFiles.remove(file);
        a.packageFiles.add(target);
        renderFiles(a);
    }

    public static void handleFileImport(PetRecord record, CustomPetDetailActivity a, File source, File target, String label, String tag) {
        try {
            copyFile(source, target);
            source.delete();
            a.runOnUiThread(new CustomPetDetailRunnable3(a, label, 1));
        } catch (Exception error) {
            a.runOnUiThread(new CustomPetDetailRunnable3(a, "导入失败：" + messageOf(error), 4));
        }
    }

    /** Restores the package from the account's ready resources (keeping the old tree as backup). */
    public static void handleFileRestore(PetRecord record, CustomPetDetailActivity a, File root, File backup, String label, String tag) {
        Exception[] errors = new Exception[1];
        try {
            AccountReadyResources.Scope scope = AccountReadyResources.capture(a.getApplicationContext(), record);
            String pet = PetIdentity.of(root);
            JSONObject restore = AccountReadyResources.fetchOwnedPetAuthority(scope, root, pet);
            File stage = new File(a.getCacheDir(), "detail_restore_" + safeName(pet));
            deleteRecursively(stage);
            new DetailActionRunnable(a, com.example.jishu_yanzheng.data.AccountResourceCommitJournal.treeHash(root), root,
                    scope, stage, restore, backup, new JSONObject(), pet, errors).run();
        } catch (Exception error) {
            errors[0] = error;
        }
        a.runOnUiThread(new CustomPetDetailRunnable3(a, errors[0] == null ? label : "恢复失败：" + messageOf(errors[0]),
                errors[0] == null ? 1 : 4));
    }

    public static void handleFileTransfer(PetRecord record, CustomPetDetailActivity a, File source, File target, String label, String tag) {
        try {
            copyFile(source, target);
            a.runOnUiThread(new DeferredActionRunnable(a, record, source, target, 13));
        } catch (Exception error) {
            a.runOnUiThread(new CustomPetDetailRunnable3(a, label + "失败：" + messageOf(error), 4));
        }
    }

    public static boolean isDetailCacheFile(File dir, String name) { return name.startsWith("detail_") && name.endsWith(".png"); }

    public static boolean isDetailTempFile(File dir, String name) { return name.startsWith("detail_") && name.endsWith(".tmp"); }

    public static void onApplyFileClick(AlertDialog dialog, View view, CustomPetDetailActivity a, File file) {
        dialog.dismiss();
        if (!isImage(file.getName())) {
            Toast.makeText(a, "只有图片可以设为封面", Toast.LENGTH_SHORT).show();
            return;
        }
        BACKGROUND.execute(() -> {
            try {
                File petFile = new File(a.petRoot, "pet.json");
                JSONObject pet = petFile.isFile() ? new JSONObject(readText(petFile)) : new JSONObject();
                pet.put("preview", relative(a.petRoot, file));
                AiCoverStore.atomicWrite(petFile, pet.toString().getBytes(StandardCharsets.UTF_8));
                a.runOnUiThread(new CustomPetDetailActionTask(a, 3));
            } catch (Exception error) {
                a.runOnUiThread(new CustomPetDetailRunnable3(a, "设置封面失败：" + messageOf(error), 4));
            }
        });
    }

    public static void onCancelFileClick(AlertDialog dialog, View view, CustomPetDetailActivity a, File file) { dialog.dismiss(); }

    public static void onConfirmDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) { styleButtons(a, dialog); }

    public static void onConfirmFileClick(AlertDialog dialog, View view, CustomPetDetailActivity a, File file) {
        dialog.dismiss();
        new CustomPetFileTask2(a, file, 1).run();
    }

    public static void onCopyFileClick(AlertDialog dialog, View view, CustomPetDetailActivity a, File file) {
        dialog.dismiss();
        File target = uniqueFile(file.getParentFile(), baseName(file) + "_副本", extension(file));
        showProgress(a);
        BACKGROUND.execute(new CustomPetDetailRunnable(a, a.account, file, target, "复制", "copy", 0));
    }

    public static void onDeleteDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.rgb(165, 54, 54));
    }

    public static void onDeleteFileClick(AlertDialog dialog, View view, CustomPetDetailActivity a, File file) {
        dialog.dismiss();
        onDeleteFileClick(a, file, view);
    }

    public static void onDeleteFileClick(CustomPetDetailActivity a, File file, View view) {
        AlertDialog confirm = new AlertDialog.Builder(a).setTitle("删除文件").setMessage("删除「" + file.getName() + "」？")
                .setNegativeButton("取消", new CustomPetDetailClickListener(a, null, 1))
                .setPositiveButton("删除", new DialogClickListener(a, file, 0)).create();
        confirm.setOnShowListener(new DialogShowListener2(a, confirm, 1));
        confirm.show();
    }

    public static void onDetailFileResult(CustomPetDetailActivity a, File file, String message) {
        finishTask(a);
        Toast.makeText(a, message, Toast.LENGTH_SHORT).show();
        updatePetFile(a, a.account, file);
    }

    /** The rename-pet dialog: the typed name goes into pet.json and the console's name. */
    public static void onEditDialogConfirmClick(CustomPetDetailActivity a, PetRecord record, String name, File root, File petFile,
            String label, EditText input, AlertDialog dialog, View view) {
        String value = input.getText().toString().trim();
        if (value.isEmpty() || value.length() > 20) {
            input.setError("名字需 1-20 个字");
            return;
        }
        if (!isCurrentContext(a, record, root)) {
            dialog.dismiss();
            return;
        }
        try {
            JSONObject pet = petFile.isFile() ? new JSONObject(readText(petFile)) : new JSONObject();
            pet.put("name", value);
            AiCoverStore.atomicWrite(petFile, pet.toString().getBytes(StandardCharsets.UTF_8));
            PetSettings.getInstance(a).setCustomPetDisplayName(root.getAbsolutePath(), value);
        } catch (Exception error) {
            input.setError("保存失败：" + messageOf(error));
            return;
        }
        dialog.dismiss();
        a.petName = value;
        a.setResult(RESULT_OK, new Intent().putExtra(RESULT_PACKAGE_DIR, root.getAbsolutePath()).putExtra(RESULT_RENAMED, value));
        refreshSummary(a);
        refreshGallerySilently(a);
        Toast.makeText(a, label, Toast.LENGTH_SHORT).show();
    }

    public static void onExportDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) { styleButtons(a, dialog); }

    public static void onExportFileClick(AlertDialog dialog, View view, CustomPetDetailActivity a, File file) {
        dialog.dismiss();
        onExportFileClick(a, file, view);
    }

    /** Export through the system document picker; the copy is written in onActivityResultData. */
    public static void onExportFileClick(CustomPetDetailActivity a, File file, View view) {
        a.pendingExport = file;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeOf(file)).putExtra(Intent.EXTRA_TITLE, file.getName());
        try {
            a.documentLauncher.launch(intent);
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(a, "没有可用的导出位置", Toast.LENGTH_SHORT).show();
        }
    }

    public static void onExportFinished(CustomPetDetailActivity a, String message) {
        finishTask(a);
        Toast.makeText(a, message, Toast.LENGTH_SHORT).show();
    }

    /** Copy of one package file next to another (ClickActionRouter 6). */
    public static void onFileActionClick(CustomPetDetailActivity a, File source, File target, View view) {
        showProgress(a);
        BACKGROUND.execute(new CustomPetDetailRunnable(a, a.account, source, target, "复制", "copy", 0));
    }

    /** Cover chooser: the file becomes the cover; both dialogs close. */
    public static void onFileActionClick(CustomPetDetailActivity a, MaterialButton use, MaterialButton cancel, File file,
            AlertDialog dialog, AlertDialog parent, View view) {
        use.setEnabled(false);
        cancel.setEnabled(false);
        if (parent != null) parent.dismiss();
        onApplyFileClick(dialog, view, a, file);
    }

    public static void onFileCheckFinished(CustomPetDetailActivity a, File file, Runnable then, boolean ok) {
        finishTask(a);
        if (ok) then.run();
        else Toast.makeText(a, "文件不可用：" + file.getName(), Toast.LENGTH_SHORT).show();
    }

    /** Import conflict: replace the existing file (true) or keep both (false). */
    public static void onFileChoiceClick(CustomPetDetailActivity a, boolean replace, File source, File existing, View view) {
        File target = replace ? existing : uniqueFile(existing.getParentFile(), baseName(existing), extension(existing));
        showProgress(a);
        BACKGROUND.execute(new CustomPetDetailRunnable(a.account, a, source, target, "已导入 " + target.getName(), "import"));
        if (a.conflictDialog != null) a.conflictDialog.dismiss();
    }

    public static void onFileDialogClick(CustomPetDetailActivity a, File file, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) new CustomPetDetailRunnable2(7, a.account, a, file).run();
        dialog.dismiss();
    }

    public static void onFileDialogClick(CustomPetDetailActivity a, boolean keep, File file, AlertDialog dialog, View view) {
        dialog.dismiss();
        if (!keep) file.delete();
    }

    public static void onFileDialogPrimaryClick(CustomPetDetailActivity a, File file, JSONObject json, AlertDialog dialog, View view) {
        dialog.dismiss();
        onShareFileClick(a, file, view);
    }

    public static void onFileDialogSecondaryClick(CustomPetDetailActivity a, File file, JSONObject json, AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    public static boolean onFileLongClick(CustomPetDetailActivity a, File file, View view) {
        onDeleteFileClick(a, file, view);
        return true;
    }

    /** The actions of one package file. */
    public static void onFileRowClick(CustomPetDetailActivity a, File file, LinearLayout row, View view) {
        LinearLayout content = androidx.activity.h_2.linearLayout(a, LinearLayout.VERTICAL);
        content.setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle(file.getName()).setView(content).create();
        String[] labels = {"分享", "保存到相册", "删除", "重命名", "导出", "预览", "替换", "复制", "打开", "取消", "刷新",
                "重试", "设为封面", "恢复"};
        for (int kind = 0; kind < labels.length; kind++) {
            boolean image = isImage(file.getName());
            if ((kind == 1 || kind == 6 || kind == 12) && !image || kind == 5 && !image && !file.getName().endsWith(".json")) continue;
            MaterialButton button = createActionButton(a, labels[kind], kind == 2 ? "danger" : "");
            button.setOnClickListener(new FileDialogClickListener(a, dialog, file, kind));
            content.addView(button);
        }
        dialog.setOnShowListener(new DialogShowListener2(a, dialog, 11));
        dialog.show();
    }

    public static void onFilesReady(CustomPetDetailActivity a, File source, File target) {
        finishTask(a);
        updatePetFile(a, a.account, target);
    }

    public static void onImportDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) { styleButtons(a, dialog); }

    public static void onImportFinished(CustomPetDetailActivity a, String message) {
        finishTask(a);
        Toast.makeText(a, message, Toast.LENGTH_SHORT).show();
        startLoad(a, LOAD_ALL);
    }

    /** New sticker draft dialog, save: the description is kept in the draft. */
    public static void onInputDialogConfirm(AlertDialog dialog, View view, EditText input, CustomPetDetailActivity a,
            MaterialButton save, MaterialButton cancel) {
        saveDraftText(a, input, dialog, false);
    }

    /** New sticker draft dialog, submit: the description is kept and generation starts. */
    public static void onInputDialogSubmit(AlertDialog dialog, View view, EditText input, CustomPetDetailActivity a,
            MaterialButton save, MaterialButton cancel) {
        save.setEnabled(false);
        cancel.setEnabled(false);
        saveDraftText(a, input, dialog, true);
    }

    public static void onInputDialogShown(CustomPetDetailActivity a, AlertDialog dialog, PetRecord record, String name, File root,
            File petFile, String label, EditText input, DialogInterface shown) {
        input.requestFocus();
        input.setSelection(input.getText().length());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new CustomPetDetailEditClickListener(dialog, input, record, a, root, petFile, name, label));
    }

    public static void onOpenFileClick(AlertDialog dialog, View view, CustomPetDetailActivity a, File file) {
        dialog.dismiss();
        onOpenFileClick(a, file, view);
    }

    public static void onOpenFileClick(CustomPetDetailActivity a, File file, View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uriOf(a, file), mimeOf(file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            a.startActivity(intent);
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(a, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    public static void onPreviewFileClick(AlertDialog dialog, View view, CustomPetDetailActivity a, File file) {
        dialog.dismiss();
        onPreviewFileClick(a, file, view);
    }

    public static void onPreviewFileClick(CustomPetDetailActivity a, File file, View view) {
        if (isImage(file.getName())) {
            new CustomPetDetailRunnable2(0, a.account, a, file).run();
            return;
        }
        try {
            JSONObject json = new JSONObject(readText(file));
            LinearLayout content = androidx.activity.h_2.linearLayout(a, LinearLayout.VERTICAL);
            content.setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0);
            content.addView(label(a, json.toString(2)));
            ScrollView scroll = new ScrollView(a);
            scroll.addView(content);
            AlertDialog shown = new AlertDialog.Builder(a).setTitle(file.getName()).setView(scroll).create();
            LinearLayout buttons = androidx.activity.h_2.linearLayout(a, LinearLayout.HORIZONTAL);
            MaterialButton share = createActionButton(a, "分享", "");
            MaterialButton close = createActionButton(a, "关闭", "");
            share.setOnClickListener(new CustomPetDialogClickListener2(a, file, json, shown, 0));
            close.setOnClickListener(new CustomPetDialogClickListener2(a, file, json, shown, 1));
            buttons.addView(share);
            buttons.addView(close);
            content.addView(buttons);
            shown.show();
        } catch (Exception error) {
            Toast.makeText(a, "无法预览：" + messageOf(error), Toast.LENGTH_SHORT).show();
        }
    }

    public static void onRenameDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) { styleButtons(a, dialog); }

    public static void onRenameFileClick(AlertDialog dialog, View view, CustomPetDetailActivity a, File file) {
        dialog.dismiss();
        EditText input = new EditText(a);
        input.setText(baseName(file));
        input.setSingleLine(true);
        AlertDialog rename = new AlertDialog.Builder(a).setTitle("重命名").setView(input)
                .setNegativeButton("取消", null).setPositiveButton("确定", null).setNeutralButton("另存", null).create();
        rename.setOnShowListener(shown -> {
            rename.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new CustomPetDialogClickListener(a, file, input, rename, 0));
            rename.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new CustomPetDialogClickListener(a, file, input, rename, 1));
            new DialogShowListener2(a, rename, 0).onShow(shown);
        });
        rename.show();
    }

    /** Replace: an image picked by the user overwrites the file (the old one stays as .bak). */
    public static void onReplaceFileClick(AlertDialog dialog, View view, CustomPetDetailActivity a, File file) {
        dialog.dismiss();
        a.pendingReplaceTarget = file;
        a.imagePicker.launch("image/*");
    }

    /** Reset: the file gets back its content from before the last replace. */
    public static void onResetFileClick(AlertDialog dialog, View view, CustomPetDetailActivity a, File file) {
        dialog.dismiss();
        File backup = new File(file.getPath() + ".bak");
        if (!backup.isFile()) {
            Toast.makeText(a, "没有可恢复的旧版本", Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress(a);
        BACKGROUND.execute(new CustomPetDetailRunnable(a, a.account, backup, file, "已恢复 " + file.getName(), "reset", 2));
    }

    public static void onRetryFileClick(AlertDialog dialog, View view, CustomPetDetailActivity a, File file) {
        dialog.dismiss();
        startLoad(a, LOAD_FILES);
    }

    public static void onSaveFileClick(AlertDialog dialog, View view, CustomPetDetailActivity a, File file) {
        dialog.dismiss();
        onSaveFileClick(a, file, view);
    }

    public static void onSaveFileClick(CustomPetDetailActivity a, File file, View view) {
        new CustomPetDetailRunnable2(5, a.account, a, file).run();
    }

    public static void onSaveFinished(CustomPetDetailActivity a, String message) {
        finishTask(a);
        Toast.makeText(a, message, Toast.LENGTH_SHORT).show();
    }

    /** Share of the whole package (label) or one file through the system share sheet. */
    public static void onShareClick(CustomPetDetailActivity a, String label, File file, View view) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(mimeOf(file)).putExtra(Intent.EXTRA_STREAM, uriOf(a, file))
                .putExtra(Intent.EXTRA_TEXT, label).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            a.startActivity(Intent.createChooser(send, label));
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(a, "没有可用的分享应用", Toast.LENGTH_SHORT).show();
        }
    }

    public static void onShareDialogShown(CustomPetDetailActivity a, AlertDialog dialog, DialogInterface shown) { styleButtons(a, dialog); }

    public static void onShareFileClick(AlertDialog dialog, View view, CustomPetDetailActivity a, File file) {
        dialog.dismiss();
        onShareFileClick(a, file, view);
    }

    public static void onShareFileClick(CustomPetDetailActivity a, File file, View view) {
        onShareClick(a, "分享 " + file.getName(), file, view);
    }

    public static void onShareFinished(CustomPetDetailActivity a, String path) {
        finishTask(a);
        onShareClick(a, "分享「" + a.petName + "」", new File(path), null);
    }

    public static void onTextInputConfirmClick(CustomPetDetailActivity a, EditText input, String key, AlertDialog dialog, View view) {
        String value = input.getText().toString().trim();
        if (value.isEmpty()) {
            input.setError("请输入内容");
            return;
        }
        a.bodyTypeNotes.put(key, value);
        dialog.dismiss();
    }

    /** A file pair copied off the UI thread (MultiTaskRunnable 8). */
    public static void runPetFilePairTask(CustomPetDetailActivity a, File source, PetRecord record, File target, String label) {
        new CustomPetDetailRunnable(a, record, source, target, label, "pair", 0).run();
    }

    /** A timed file task: the duration is reported and the file re-read. */
    public static void runTimedPetFileTask(CustomPetDetailActivity a, long startedAt, PetRecord record, long endedAt, String event,
            File file, String key) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("pet_id", a.petId);
        params.put("file", file.getName());
        params.put("duration_ms", Math.max(0L, endedAt - startedAt));
        com.example.jishu_yanzheng.utils.OperationTracker.trackOperation(a, event, key, startedAt, params);
        if (file.isFile() && isCurrentContext(a, record, a.petRoot)) updatePetFile(a, record, file);
    }

    public static boolean shouldSkipFile(CustomPetDetailActivity a, Set skip, File file) {
        return skip.contains(file.getName()) || file.getName().startsWith(".");
    }

    /** The rename dialog's "save as": a copy under the typed name. */
    public static void submitFileInput(CustomPetDetailActivity a, File file, EditText input, AlertDialog dialog, View view) {
        String name = input.getText().toString().trim();
        String error = fileNameError(a, file, name);
        if (error != null) {
            input.setError(error);
            return;
        }
        dialog.dismiss();
        onFileActionClick(a, file, new File(file.getParentFile(), withExtension(name, file)), view);
    }

    public static boolean validatePetFile(CustomPetDetailActivity a, PetRecord record, File file, String name, LinearLayout container) {
        return isCurrentContext(a, record, a.petRoot) && file.exists() && container.isAttachedToWindow()
                && name.equals(a.petId);
    }

    // ==================== J dialog ====================
    public static void adjustDialogOnShow(AlertDialog dialog, DialogInterface shown) {
        if (dialog.getWindow() == null) return;
        Rect visible = new Rect();
        dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        if (visible.width() > 0) dialog.getWindow().setLayout(Math.round(visible.width() * 0.9f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void onAcknowledgeClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onBackButtonClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onBackClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onCancelButtonClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onCancelClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onCancelClick(CustomPetDetailActivity a, Runnable action, DialogInterface dialog, int which) { dialog.dismiss(); }

    public static void onCancelIconClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onCloseButtonClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onCloseClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onCloseIconClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onConfirmClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onConfirmClick(CustomPetDetailActivity a, Runnable action, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (action != null && !isClosing(a)) action.run();
    }

    public static void onDetailDialogDismissed(CustomPetDetailActivity a, Dialog dialog, PetRecord record, String title,
            String subtitle, DialogInterface dismissed) {
        if (isCurrentContext(a, record, a.petRoot)) applyTextPair(a, title, subtitle);
    }

    public static void onDialogActionClick(CustomPetDetailActivity a, AlertDialog dialog, Runnable action, View view) {
        dialog.dismiss();
        if (action != null) action.run();
    }

    public static void onDialogShown(CustomPetDetailActivity a, DialogInterface shown) {
        if (shown instanceof AlertDialog) styleButtons(a, (AlertDialog) shown);
    }

    public static void onDialogTaskResult(CustomPetDetailActivity a, int code, Dialog dialog, String message, PetRecord record) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        finishTask(a);
        if (isCurrentContext(a, record, a.petRoot) && message != null && !message.isEmpty()) {
            Toast.makeText(a, message, code == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        }
    }

    public static void onDismissButtonClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onDismissClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onDoneButtonClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onDoneClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    /** A suggestion chip: the value goes into the field. */
    public static void onEditFieldConfirm(EditText input, String key, String value, View view) {
        input.setText(value);
        input.setSelection(input.getText().length());
        input.setTag(key);
    }

    public static void onExitClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onFieldEntry(CustomPetDetailActivity a, PetRecord record, HashMap info, String prefix, String key, String value) {
        if (key != null && value != null && a.sessions.matchesSession(record)) info.put(prefix + key, value);
    }

    public static void onFinishClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onGotItClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onHideClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onImageDialogDismissed(CustomPetDetailActivity a, ImageView image, DialogInterface dismissed) {
        if (!isClosing(a)) Glide.with(a).clear(image);
    }

    public static void onLaterClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onNegativeClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onNestedDialogDismissed(CustomPetDetailActivity a, AlertDialog parent, DialogInterface dismissed) {
        if (parent != null && parent.isShowing()) parent.dismiss();
    }

    public static void onNeutralClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onNotNowClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onOkButtonClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onOkClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    /** Confirms a single-choice option dialog: the chosen value is the button's tag. */
    public static void onOptionConfirm(CustomPetDetailActivity a, String[] labels, String[] values, MaterialButton button,
            AlertDialog dialog, Runnable then, View view) {
        Object chosen = button.getTag();
        if (chosen == null) {
            Toast.makeText(a, "请选择一项", Toast.LENGTH_SHORT).show();
            return;
        }
        dialog.dismiss();
        if (then != null) then.run();
    }

    /** A row of an option list: the row's option is written into the JSON and the row list redrawn. */
    public static void onOptionRowClick(CustomPetDetailActivity a, String[] keys, JSONObject values, String[] options,
            ArrayList rows, LinearLayout container, Runnable then, View view) {
        int index = container.indexOfChild(view);
        if (index < 0 || index >= keys.length) return;
        try {
            values.put(keys[index], options[Math.min(index, options.length - 1)]);
        } catch (Exception ignored) {
        }
        for (Object row : rows) if (row instanceof View) ((View) row).setSelected(row == view);
        if (then != null) then.run();
    }

    public static void onOptionToggled(boolean[] flags, int index, TextView label, MaterialButton[] buttons, View view) {
        flags[index] = !flags[index];
        label.setTypeface(null, flags[index] ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        boolean any = false;
        for (boolean flag : flags) any |= flag;
        for (MaterialButton button : buttons) button.setEnabled(any);
    }

    public static void onOutsideClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    public static void onPositiveClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    /** Export selection confirm: the chosen files go into one archive that is then exported. */
    public static void onSelectionConfirm(CustomPetDetailActivity a, ArrayList files, boolean[] flags, ArrayList names,
            ArrayList chosen, AlertDialog dialog, View view) {
        chosen.clear();
        for (int i = 0; i < files.size() && i < flags.length; i++) if (flags[i]) chosen.add(files.get(i));
        if (chosen.isEmpty()) {
            Toast.makeText(a, "请至少选择一个文件", Toast.LENGTH_SHORT).show();
            return;
        }
        dialog.dismiss();
        showProgress(a);
        BACKGROUND.execute(() -> {
            try {
                File out = new File(new File(a.getCacheDir(), "detail_export"), safeName(a.petName) + ".zip");
                zipFiles(a.petRoot, (List<File>) chosen, out);
                a.runOnUiThread(() -> {
                    finishTask(a);
                    onExportFileClick(a, out, view);
                });
            } catch (Exception error) {
                a.runOnUiThread(new CustomPetDetailRunnable3(a, "导出失败：" + messageOf(error), 4));
            }
        });
    }

    public static void onSelectionPrimaryClick(CustomPetDetailActivity a, boolean[] flags, Runnable redraw, LinkedHashSet selected,
            View view) {
        Arrays.fill(flags, true);
        if (redraw != null) redraw.run();
    }

    public static void onSelectionSecondaryClick(CustomPetDetailActivity a, boolean[] flags, Runnable redraw, LinkedHashSet selected,
            View view) {
        Arrays.fill(flags, false);
        selected.clear();
        if (redraw != null) redraw.run();
    }

    public static void onSelectionToggleClick(CustomPetDetailActivity a, LinkedHashSet selected, String key, Map index, String label,
            TextView text, Runnable redraw, View view) {
        Object position = index.get(key);
        boolean on = position instanceof Integer && a.exportFlags != null ? !a.exportFlags[(Integer) position]
                : !selected.contains(key);
        if (on) selected.add(key);
        else selected.remove(key);
        text.setText((on ? "☑ " : "☐ ") + label);
        if (position instanceof Integer && a.exportFlags != null) a.exportFlags[(Integer) position] = on;
        if (redraw != null) redraw.run();
    }

    public static void onSkipClick(AlertDialog dialog, View view) { dialog.dismiss(); }

    /** Topic tags for the publication: the chosen tags plus the typed one. */
    public static void onTagSelectionConfirm(CustomPetDetailActivity a, EditText input, boolean[] flags, LinkedHashSet tags,
            HashMap byIndex, AlertDialog dialog, View view) {
        a.topicSelection.clear();
        for (int i = 0; i < flags.length; i++) if (flags[i] && byIndex.get(i) != null) a.topicSelection.add(String.valueOf(byIndex.get(i)));
        String typed = input.getText().toString().trim();
        if (!typed.isEmpty()) a.topicSelection.add(typed);
        tags.clear();
        tags.addAll(a.topicSelection);
        dialog.dismiss();
        refreshTopicViews(a);
    }

    public static void onTaskDialogClick(MultiTaskRunnable task, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) task.run();
    }

    public static void onTaskFailedInDialog(CustomPetDetailActivity a, PetRecord record, File root, String name, View retry,
            Exception error, AlertDialog dialog, AlertDialog parent) {
        finishTask(a);
        if (retry != null) retry.setEnabled(true);
        if (dialog != null && dialog.isShowing()) dialog.setMessage(name + "失败：" + messageOf(error));
        else Toast.makeText(a, name + "失败：" + messageOf(error), Toast.LENGTH_LONG).show();
    }

    public static void onTaskFailedWithButtons(CustomPetDetailActivity a, PetRecord record, File root, String name, Exception error,
            AlertDialog dialog, MaterialButton first, MaterialButton second) {
        finishTask(a);
        first.setEnabled(true);
        second.setEnabled(true);
        Toast.makeText(a, name + "失败：" + messageOf(error), Toast.LENGTH_LONG).show();
    }

    /** Copies a text (pet id, diagnostic code) to the clipboard. */
    public static void onTextActionClick(CustomPetDetailActivity a, String label, String value, View view) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) a.getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(android.content.ClipData.newPlainText(label, value));
        Toast.makeText(a, "已复制" + label, Toast.LENGTH_SHORT).show();
    }

    public static void onTextOptionClick(EditText input, String[] options, View view) {
        Object tag = view.getTag();
        int index = tag instanceof Integer ? (Integer) tag : 0;
        if (index >= 0 && index < options.length) {
            input.setText(options[index]);
            input.setSelection(input.getText().length());
        }
    }

    public static void onTextViewClick(CustomPetDetailActivity a, TextView text, View view) {
        text.setMaxLines(text.getMaxLines() == 2 ? Integer.MAX_VALUE : 2);
    }

    /** Shows all package files (true) or only the top level (false). */
    public static void onToggleClick(CustomPetDetailActivity a, boolean all, View view) {
        a.showAllFiles = all;
        startLoad(a, LOAD_FILES);
    }

    public static void styleDialogOnShow(AlertDialog dialog, DialogInterface shown) {
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) positive.setTextColor(Color.rgb(255, 138, 61));
    }

    // ==================== K load ====================
    /** Merges one checked JSON value into the manifest's asset name and re-reads the page's actions. */
    public static void applyCheckedResult(CustomPetDetailActivity a, File manifest, String name, JSONObject value) throws Exception {
        JSONObject json = manifest.isFile() ? new JSONObject(readText(manifest)) : new JSONObject();
        JSONObject assets = json.optJSONObject("assets");
        if (assets == null) json.put("assets", assets = new JSONObject());
        JSONObject asset = assets.optJSONObject(name);
        if (asset == null) assets.put(name, asset = new JSONObject());
        for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
            String key = keys.next();
            asset.put(key, value.get(key));
        }
        AiCoverStore.atomicWrite(manifest, json.toString().getBytes(StandardCharsets.UTF_8));
        a.runOnUiThread(new CustomPetDetailActionTask(a, 2));
    }

    /** Reads the extras (extra_package_dir, expected_pet_id, summon_after_detail_display) and loads. */
    public static void applyIntent(CustomPetDetailActivity a, Intent intent, PetRecord record, String reason) {
        String dir = intent == null ? null : intent.getStringExtra(EXTRA_PACKAGE_DIR);
        if (record == null) {
            Toast.makeText(a, "请先登录", Toast.LENGTH_SHORT).show();
            a.finish();
            return;
        }
        if (dir == null || dir.isEmpty() || !new File(dir).isDirectory()) {
            Toast.makeText(a, "宠物资源不存在", Toast.LENGTH_SHORT).show();
            a.finish();
            return;
        }
        a.account = record;
        a.petRoot = new File(dir);
        String expected = intent.getStringExtra(EXTRA_EXPECTED_PET_ID);
        a.expectedPetId = expected == null ? "" : expected;
        a.petId = PetIdentity.resolve(a.petRoot, a.expectedPetId);
        if (intent.getBooleanExtra(EXTRA_SUMMON_AFTER_DISPLAY, false)) a.summonRequest.begin(record, a.petId);
        else a.summonRequest.invalidate();
        a.packageId = a.petId;
        a.petName = PetSettings.getInstance(a).getCustomPetNameFor(dir);
        a.tileDirectory = null;
        a.setResult(RESULT_OK, new Intent().putExtra(RESULT_PACKAGE_DIR, dir));
        Log.i(TAG, "open " + reason + " pet=" + a.petId);
        startLoad(a, LOAD_ALL);
    }

    /** The package read by runDetailLoad is applied, unless the page moved on meanwhile. */
    public static void applyPreviewLoadResult(CustomPetDetailActivity a, long generation, UserSessionManager sessions,
            PetRecord record, File root, boolean ok, long elapsedMs) {
        Loaded result = a.pendingLoad;
        finishTask(a);
        if (isClosing(a) || generation != a.loadGeneration || root != a.petRoot || !sessions.matchesSession(record)
                || result == null || result.generation != generation) {
            return;
        }
        a.pendingLoad = null;
        if (!ok) {
            new PipelineFailureRunnable(a, record, root, new PipelineFailure(com.example.jishu_yanzheng.pipeline.PipelineNode.ENVIRONMENT,
                    "detail_load", result.error), 1).run();
            return;
        }
        if (!a.expectedPetId.isEmpty() && !result.petId.isEmpty() && !a.expectedPetId.equals(result.petId)) {
            Toast.makeText(a, "宠物资源已变化，请重新打开", Toast.LENGTH_LONG).show();
            a.finish();
            return;
        }
        Loaded previous = a.loaded;
        if (previous != null && (result.mask & LOAD_EXPRESSIONS) == 0) result.tiles.addAll(previous.tiles);
        if (previous != null && (result.mask & LOAD_FILES) == 0) result.files.addAll(previous.files);
        a.loaded = result;
        a.coManifest = result.manifest;
        a.petJson = result.pet;
        if (!result.petId.isEmpty()) a.petId = result.petId;
        // The console's name (typed in the creator, or renamed) wins over pet.json's.
        if (!result.name.isEmpty() && a.petName.equals(PetSettings.getInstance(a).getCustomPetNameFor(null))) a.petName = result.name;
        if ((result.mask & LOAD_ACTIONS) != 0) {
            InteractionPreviewState state = a.previewState.refreshed(result.appearances, true);
            bindStoredPlayback(a, state);
            setPreviewState(a, state);
            if (a.previewState.appearance(a.selectedAppearance) == null) {
                a.selectedAppearance = state.appearances.isEmpty() ? "" : state.appearances.get(0).id;
            }
            if (a.playbackBaseline == null) a.playbackBaseline = state.copy();
        }
        a.packageFiles.clear();
        a.packageFiles.addAll(result.files);
        a.displayedGeneration = generation;
        HashMap<String, String> info = new HashMap<>();
        for (Iterator<String> keys = result.pet.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = result.pet.opt(key);
            if (value instanceof String) new CustomPetDetailBiConsumer(a, record, info, "pet.").accept(key, value);
        }
        long now = System.currentTimeMillis();
        a.handler.post(new SafeTrackingRunnable(a, now - elapsedMs, record, now, "custom_pet_detail_load", root,
                "detail loaded, " + info.size() + " fields"));
        refreshDetailViews(a);
        // Asked for by the creator: once, for the pet it expected, while the same login shows it.
        if (a.summonRequest.consume(record, a.petId)) summonToDesktop(a);
        if (a.publicPet == null && !a.publicPetLoading && !result.shareId.isEmpty()) {
            a.publicPetLoading = true;
            GalleryRepository.fetchPublicPet(result.shareId,
                    new CustomPetDetailActivity$5(a, root, a.packageId, record));
        }
        schedulePublicationRefresh(a, 0L);
        a.handler.post(new ImportPackageRunnable(a, draftStore(a), record, generation, 1));
    }

    public static void handleImageUri(CustomPetDetailActivity a, Uri uri) {
        if (uri == null || a.petRoot == null) return;
        File replace = a.pendingReplaceTarget;
        a.pendingReplaceTarget = null;
        showProgress(a);
        BACKGROUND.execute(() -> {
            try {
                File picked = new File(a.getCacheDir(), "detail_picked_" + UUID.randomUUID() + ".tmp");
                try (InputStream input = a.getContentResolver().openInputStream(uri);
                     OutputStream output = new FileOutputStream(picked)) {
                    if (input == null) throw new IOException("image_unreadable");
                    copy(input, output);
                }
                if (BitmapFactory.decodeFile(picked.getPath()) == null) throw new IOException("not_an_image");
                if (replace != null) {
                    copyFile(replace, new File(replace.getPath() + ".bak"));
                    new CustomPetDetailRunnable(a.account, a, picked, replace, "已替换 " + replace.getName(), "replace").run();
                    return;
                }
                File target = new File(new File(a.petRoot, "imports"),
                        "import_" + StickerDraftStore.contentHash(picked).substring(0, 12) + ".png");
                if (target.exists()) {
                    a.runOnUiThread(() -> showImportConflict(a, picked, target));
                    return;
                }
                new CustomPetDetailRunnable(a.account, a, picked, target, "已导入图片", "import").run();
            } catch (Exception error) {
                a.runOnUiThread(new CustomPetDetailErrorTask(a, error, 0));
            }
        });
    }

    /** A pipeline failure (N21..N35) is shown with its diagnostic code, which can be copied. */
    public static void handlePipelineFailure(CustomPetDetailActivity a, PetRecord record, File root, PipelineFailure failure) {
        reportPipelineFailure(a, record, root, failure);
        if (isClosing(a)) return;
        TextView text = label(a, failure.getMessage() + "\n" + failure.getDiagnosticCode());
        text.setOnClickListener(new ClickActionRouter(a, "诊断码", failure.getDiagnosticCode(), 7));
        File backup = new File(root.getParentFile(), root.getName() + ".before_restore_" + System.currentTimeMillis());
        new AlertDialog.Builder(a).setTitle("读取失败").setView(text).setPositiveButton("知道了", null)
                .setNeutralButton("从账号恢复", (dialog, which) -> {
                    showProgress(a);
                    BACKGROUND.execute(new CustomPetDetailRunnable(a, record, root, backup, "已从账号恢复", "restore", 1));
                }).show();
    }

    public static void handleTaskError(CustomPetDetailActivity a, Exception error) {
        finishTask(a);
        Toast.makeText(a, "操作失败：" + messageOf(error), Toast.LENGTH_LONG).show();
    }

    public static void handleTaskFailure(CustomPetDetailActivity a, Exception error) {
        Log.w(TAG, "detail task failed", error);
        handleTaskError(a, error);
    }

    public static void handleViewTap(CustomPetDetailActivity a, View view) {
        ScrollView scroll = a.findViewById(R.id.sv_detail);
        scroll.smoothScrollTo(0, view.getTop());
    }

    public static Object newEntryForKey(String key) { return new LinkedHashSet<String>(); }

    public static void notifyCallbackDone(PublicationItemUpdateCoordinator.Callback callback) {
        callback.onFailure("页面已关闭");
    }

    /** The export document was chosen: the pending file is written to it. */
    public static void onActivityResultData(CustomPetDetailActivity a, ActivityResult result) {
        File export = a.pendingExport;
        a.pendingExport = null;
        if (result.getResultCode() != RESULT_OK || result.getData() == null || result.getData().getData() == null || export == null) return;
        Uri target = result.getData().getData();
        showProgress(a);
        BACKGROUND.execute(() -> {
            try (InputStream input = new FileInputStream(export);
                 OutputStream output = a.getContentResolver().openOutputStream(target)) {
                if (output == null) throw new IOException("export_target_unavailable");
                copy(input, output);
                a.runOnUiThread(new CustomPetDetailRunnable3(a, "已导出 " + export.getName(), 0));
            } catch (Exception error) {
                a.runOnUiThread(new CustomPetDetailRunnable3(a, "导出失败：" + messageOf(error), 4));
            }
        });
    }

    /** Back. */
    public static void onDetailClickCase0(CustomPetDetailActivity a, View v) { a.getOnBackPressedDispatcher().onBackPressed(); }

    /** Summon to the desktop. */
    public static void onDetailClickCase1(CustomPetDetailActivity a, View v) { summonToDesktop(a); }

    /** Publish / manage the publication (sheet). */
    public static void onDetailClickCase2(CustomPetDetailActivity a, View v) { openPublicationSheet(a); }

    /** Refresh the publication status. */
    public static void onDetailClickCase3(CustomPetDetailActivity a, View v) {
        a.permissionConfirmed = false;
        schedulePublicationRefresh(a, 0L);
    }

    /** Public display information (title, cover). */
    public static void onDetailClickCase4(CustomPetDetailActivity a, View v) { reloadDisplayInformation(a); }

    /** Withdraw from Discover. */
    public static void onDetailClickCase5(CustomPetDetailActivity a, View v) {
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("取消公开展示").setMessage("宠物会从「发现」撤下，本机内容不受影响。")
                .setNegativeButton("再想想", new CustomPetDetailClickListener(a, null, 1))
                .setPositiveButton("取消公开", new CustomPetDetailClickListener(a, () -> withdrawPublication(a), 0)).create();
        dialog.setOnShowListener(new DialogShowListener2(a, dialog, 16));
        dialog.show();
    }

    /** Order of the selected appearance's actions (ActionOrderDialog). */
    public static void onDetailClickCase6(CustomPetDetailActivity a, View v) {
        InteractionPreviewState.Appearance appearance = a.previewState.appearance(a.selectedAppearance);
        InteractionPreviewState.Playback playback = a.previewState.playback.get(a.selectedAppearance);
        if (appearance == null || playback == null || a.account == null) return;
        Map<String, String> names = new HashMap<>();
        for (InteractionPreviewState.Media media : appearance.media) names.put(media.id, media.name);
        ActionOrderDialog.showAsync(a, new ArrayList<>(playback.order), id -> names.getOrDefault(id, id), (order, done) -> {
            playback.order.clear();
            playback.order.addAll(order);
            savePlayback(a, a.account, a.petRoot, a.petId, appearance.id,
                    playbackStorageKey(a, a.account.name, a.petId, appearance.id), a.previewState, true,
                    (result, error) -> {
                        done.accept(error == null && result != null && result.localSuccess);
                        if (error == null) refreshInteractionViews(a);
                    });
        });
    }

    /** Default idle of the selected appearance. */
    public static void onDetailClickCase7(CustomPetDetailActivity a, View v) {
        InteractionPreviewState.Appearance appearance = a.previewState.appearance(a.selectedAppearance);
        if (appearance == null || a.account == null) return;
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        ids.add("");
        names.add("默认");
        ids.add(null);
        names.add("不待机");
        for (InteractionPreviewState.Media media : appearance.media) {
            if (media.isActionContent()) {
                ids.add(media.id);
                names.add(media.name);
            }
        }
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("默认待机").setItems(names.toArray(new String[0]), (d, which) -> {
            try {
                String id = ids.get(which);
                JSONObject record = new JSONObject().put("version", 1).put("account_id", a.account.name)
                        .put("pet_id", a.petId).put("appearance_id", appearance.id)
                        .put("action_id", id == null ? JSONObject.NULL : id);
                IdleChoice choice = IdleChoice.read(which == 0 ? null : record.toString(), a.account.name, a.petId, appearance.id);
                new CustomPetActionRunnable(a, a.account, a.petRoot, appearance.id, a.account.name, a.petId, a.inlineEditor,
                        choice).run();
            } catch (Exception error) {
                Toast.makeText(a, "这个动作不能设为待机", Toast.LENGTH_SHORT).show();
            }
        }).create();
        dialog.setOnShowListener(new DialogShowListener2(a, dialog, 13));
        dialog.show();
    }

    /** Expressions: the sticker draft (resume or start one). */
    public static void onDetailClickCase8(CustomPetDetailActivity a, View v) {
        StickerDraftStore store = draftStore(a);
        if (store == null) {
            Toast.makeText(a, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        new MultiActionClickListener(a, a.account, a.petRoot, store, 2).onClick(v);
    }

    /** Body type of the selected appearance. */
    public static void onDetailClickCase9(CustomPetDetailActivity a, View v) {
        if (a.previewState.appearance(a.selectedAppearance) == null) return;
        BodyTypeChooser chooser = new BodyTypeChooser(a.selectedAppearance, a.previewState.appearance(a.selectedAppearance).framing);
        LinearLayout content = androidx.activity.h_2.linearLayout(a, LinearLayout.VERTICAL);
        content.setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0);
        LinearLayout row = androidx.activity.h_2.linearLayout(a, LinearLayout.HORIZONTAL);
        TextView[] options = new TextView[BODY_TYPES.length];
        for (int i = 0; i < BODY_TYPES.length; i++) {
            options[i] = label(a, BODY_TYPE_LABELS[i]);
            options[i].setPadding(dp(a, 16), dp(a, 10), dp(a, 16), dp(a, 10));
            options[i].setOnClickListener(new ActionClickListener(a, chooser, BODY_TYPES[i], options, BODY_TYPES, 2));
            row.addView(options[i]);
        }
        EditText note = new EditText(a);
        note.setHint("形象名称（可不填）");
        note.setText(a.previewState.appearance(a.selectedAppearance).name);
        MaterialButton confirm = createActionButton(a, "保存", "selected");
        MaterialButton cancel = createActionButton(a, "取消", "");
        content.addView(row);
        content.addView(note);
        content.addView(confirm);
        content.addView(cancel);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("选择体型").setView(content).create();
        confirm.setOnClickListener(new PublicationUpdateClickListener(a, note, confirm, (Object) cancel, dialog, chooser, 0));
        cancel.setOnClickListener(new DialogButtonClickListener(dialog, 15));
        dialog.setOnShowListener(new DialogShowListener(dialog, 1));
        dialog.show();
        for (int i = 0; i < BODY_TYPES.length; i++) {
            if (BODY_TYPES[i].equals(chooser.selected)) onBodyTypeOptionClicked(a, chooser, BODY_TYPES[i], options, BODY_TYPES, options[i]);
        }
        if ("public".equals(a.publicationState) && a.account != null) quickUpdateSection(a, content, note);
    }

    /** A public appearance's quick update to Discover: its sync state and the button that sends just this item. */
    private static void quickUpdateSection(CustomPetDetailActivity a, LinearLayout content, EditText note) {
        TextView status = label(a, "");
        MaterialButton button = createActionButton(a, "更新到发现", "");
        PublicationItemUpdateCoordinator.Prepared[] prepared = new PublicationItemUpdateCoordinator.Prepared[1];
        PublicationItemUpdateCoordinator.Callback callback = new PublicationItemUpdateCoordinator.Callback() {
            @Override public void onReady(PublicationItemUpdateCoordinator.Prepared value) {
                prepared[0] = value;
                status.setText(value.statusLabel);
                button.setEnabled(value.canSubmit);
            }

            @Override public void onFailure(String message) {
                status.setText(message);
            }
        };
        button.setOnClickListener(new PublicationUpdateClickListener(a, note, prepared, status, button, callback));
        button.setEnabled(false);
        content.addView(status);
        content.addView(button);
        // Read against the package's inventory once the dialog's views are attached (the scope check
        // needs them on the window); no cover chosen on this page leaves the public cover as it is.
        readInventory(a, () -> true, () -> content.post(new DetailTaskRunnable(a, new ValidatingBooleanSupplier(a, a.account,
                a.petRoot, a.petId, content), button, status, a.account, a.petRoot, a.coverId.isEmpty() ? null : a.coverId,
                a.selectedAppearance, callback)), () -> { });
    }

    /** AI cover from the selected appearance. */
    public static void onDetailClickCase10(CustomPetDetailActivity a, View v) {
        CoverGenerationClient.Session session = captureSession(a);
        if (session == null) return;
        new MultiTaskRunnable(a, session, a.petRoot, "", null, 6).run();
    }

    /** Share the whole package (zip). */
    public static void onDetailClickCase11(CustomPetDetailActivity a, View v) {
        showProgress(a);
        BACKGROUND.execute(() -> {
            try {
                File zip = getPackageFile(a, a.petId.isEmpty() ? a.petRoot.getName() : a.petId);
                a.runOnUiThread(new CustomPetDetailRunnable3(a, zip.getPath(), 3));
            } catch (Exception error) {
                a.runOnUiThread(new CustomPetDetailRunnable3(a, "打包失败：" + messageOf(error), 4));
            }
        });
    }

    /** Export: chosen package files in one archive. */
    public static void onDetailClickCase12(CustomPetDetailActivity a, View v) {
        ArrayList<File> files = new ArrayList<>(a.packageFiles);
        a.exportFlags = new boolean[files.size()];
        Arrays.fill(a.exportFlags, true);
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        Map<String, Integer> index = new HashMap<>();
        LinearLayout content = androidx.activity.h_2.linearLayout(a, LinearLayout.VERTICAL);
        content.setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0);
        List<TextView> rows = new ArrayList<>();
        Runnable redraw = () -> {
            for (int i = 0; i < rows.size(); i++) rows.get(i).setText((a.exportFlags[i] ? "☑ " : "☐ ") + files.get(i).getName());
        };
        for (int i = 0; i < files.size(); i++) {
            String name = files.get(i).getName();
            index.put(name, i);
            selected.add(name);
            TextView row = label(a, "☑ " + name);
            row.setPadding(0, dp(a, 8), 0, dp(a, 8));
            row.setOnClickListener(new CustomPetDetailClickListener2(a, selected, name, index, name, row, redraw));
            rows.add(row);
            content.addView(row);
        }
        LinearLayout bar = androidx.activity.h_2.linearLayout(a, LinearLayout.HORIZONTAL);
        MaterialButton all = createActionButton(a, "全选", "");
        MaterialButton none = createActionButton(a, "全不选", "");
        all.setOnClickListener(new DetailClickListener2(a, a.exportFlags, redraw, selected, 0));
        none.setOnClickListener(new DetailClickListener2(a, a.exportFlags, redraw, selected, 1));
        bar.addView(all);
        bar.addView(none);
        content.addView(bar);
        ScrollView scroll = new ScrollView(a);
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("导出文件").setView(scroll)
                .setNegativeButton("取消", null).setPositiveButton("导出", null).create();
        dialog.setOnShowListener(shown -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PublicationUpdateClickListener((BaseActivity) a,
                    (Object) files, (Serializable) a.exportFlags, new ArrayList<>(selected), (Serializable) new ArrayList<File>(), dialog, 2));
            new DialogShowListener2(a, dialog, 11).onShow(shown);
        });
        dialog.show();
    }

    /** Rename the pet. */
    public static void onDetailClickCase13(CustomPetDetailActivity a, View v) {
        if (a.account == null) return;
        EditText input = new EditText(a);
        input.setSingleLine(true);
        input.setText(a.petName);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("重命名").setView(input)
                .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
        dialog.setOnShowListener(new CustomPetInputDialogShowListener(dialog, input, a.account, a, a.petRoot,
                new File(a.petRoot, "pet.json"), a.petName, "已重命名"));
        dialog.show();
    }

    /** Import an image into the package through the picker. */
    public static void onDetailClickCase14(CustomPetDetailActivity a, View v) {
        a.pendingReplaceTarget = null;
        a.imagePicker.launch("image/*");
    }

    /** Re-read the package. */
    public static void onDetailClickCase15(CustomPetDetailActivity a, View v) { startLoad(a, LOAD_ALL); }

    /** Delete the pet from this phone. */
    public static void onDetailClickCase16(CustomPetDetailActivity a, View v) {
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("删除宠物").setMessage("删除后本机的「" + a.petName + "」资源会被移除。")
                .setNegativeButton("取消", new CustomPetDetailClickListener(a, null, 1))
                .setPositiveButton("删除", new CustomPetDetailClickListener(a, () -> deletePet(a), 0)).create();
        dialog.setOnShowListener(new DialogShowListener2(a, dialog, 1));
        dialog.show();
    }

    /** The cover: shown large. */
    public static void onDetailClickCase17(CustomPetDetailActivity a, View v) {
        if (a.loaded != null && a.loaded.cover != null) new CustomPetDetailRunnable2(0, a.account, a, a.loaded.cover).run();
    }

    public static void onImagePicked(CustomPetDetailActivity a, Uri uri) {
        if (uri != null) a.handler.post(new ActionDispatchRunnable(a, 21, uri));
        else a.pendingReplaceTarget = null;
    }

    /** The login changed under the page: it follows the new one or closes. */
    public static void onPetRecordResult(CustomPetDetailActivity a, PetRecord record, String reason) {
        if (record == null) {
            a.finish();
            return;
        }
        if (a.account == null || !record.name.equals(a.account.name)) {
            Toast.makeText(a, "账号已变化，页面已关闭", Toast.LENGTH_SHORT).show();
            a.finish();
            return;
        }
        a.account = record;
        startLoad(a, LOAD_ALL);
    }

    public static void onSessionRecordReady(CustomPetDetailActivity a, UserSessionManager sessions, PetRecord record) {
        if (a.account != null && record != null && sessions.matchesSession(a.account)) return;
        onPetRecordResult(a, record, "session");
    }

    public static JSONObject projectImageMetadata(CustomPetDetailActivity a, File file, JSONObject persisted) {
        JSONObject metadata = readImageMetadata(a, file);
        try {
            if (persisted != null && persisted.has("cover_asset_id")) metadata.put("cover_asset_id", persisted.optString("cover_asset_id"));
        } catch (Exception ignored) {
        }
        return metadata;
    }

    public static JSONObject readImageMetadata(CustomPetDetailActivity a, File file) {
        JSONObject metadata = new JSONObject();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            metadata.put("path", file.getPath()).put("bytes", file.length()).put("width", bounds.outWidth)
                    .put("height", bounds.outHeight).put("modified", file.lastModified());
        } catch (Exception ignored) {
        }
        return metadata;
    }

    public static void reportPipelineFailure(CustomPetDetailActivity a, PetRecord record, File root, PipelineFailure failure) {
        Log.w(TAG, "pipeline " + failure.getDiagnosticCode() + " root=" + (root == null ? "" : root.getName()), failure);
        HashMap<String, Object> params = new HashMap<>();
        params.put("diagnostic_code", failure.getDiagnosticCode());
        params.put("pet_id", a.petId);
        com.example.jishu_yanzheng.utils.OperationTracker.trackOperation(a, "custom_pet_detail_failure",
                failure.getReason(), 0L, params);
    }

    /** Back: waits for a running playback save, then runs the continuation (finish). */
    public static void runBackAction(CustomPetDetailActivity a, Runnable then) {
        if (a.inlineEditor != null && a.inlineEditor.isSaving()) {
            Toast.makeText(a, "正在保存播放设置…", Toast.LENGTH_SHORT).show();
            a.handler.postDelayed(() -> runBackAction(a, then), 300L);
            return;
        }
        then.run();
    }

    public static void runDeferredPreview(CustomPetDetailActivity a, File root, String appearance, PetRecord record, long generation,
            String title, InteractionPreviewState state, String subtitle) {
        if (generation != a.loadGeneration || !isCurrentContext(a, record, root)) return;
        setPreviewState(a, state);
        a.selectedAppearance = state.appearance(appearance) == null ? a.selectedAppearance : appearance;
        applyTextPair(a, title, subtitle);
        refreshPreviewViews(a);
        refreshInteractionViews(a);
    }

    /** Worker: reads pet.json, the manifest, appearances with their actions, expressions and files. */
    public static void runDetailLoad(CustomPetDetailActivity a, long generation, File root, long mask, UserSessionManager sessions,
            PetRecord record, String expected, List files) {
        long started = SystemClock.elapsedRealtime();
        Loaded result = new Loaded();
        result.generation = generation;
        result.mask = mask;
        boolean ok = true;
        try {
            File petFile = new File(root, "pet.json");
            File manifestFile = new File(root, "co_create_manifest.json");
            if (!petFile.isFile() && !manifestFile.isFile()) throw new IOException("package_manifest_missing");
            result.pet = petFile.isFile() ? new JSONObject(readText(petFile)) : new JSONObject();
            result.manifest = manifestFile.isFile() ? new JSONObject(readText(manifestFile)) : new JSONObject();
            result.petId = PetIdentity.resolve(root, expected);
            JSONObject share = PetIdentity.readJson(new File(root, PetIdentity.SHARE_MANIFEST));
            if (share != null) result.shareId = share.optString(PetIdentity.KEY_RECEIVED_SHARE_ID, share.optString("share_id"));
            result.name = result.pet.optString("name", result.manifest.optString("pet_name", ""));
            result.addedTime = result.manifest.has("added_at");
            result.time = result.manifest.optLong(result.addedTime ? "added_at" : "created_at", root.lastModified());
            scanAppearances(root, result);
            result.cover = coverOf(root, result);
            if ((mask & LOAD_EXPRESSIONS) != 0) scanExpressions(a, root, record, result);
            if ((mask & LOAD_FILES) != 0) {
                Set<String> skip = new HashSet<>(Arrays.asList("account_scope.json"));
                File[] top = root.listFiles();
                if (top != null) for (File file : top) {
                    if (new GalleryRequestFilter(a, skip, 1).test(file)) continue;
                    if (file.isDirectory() && a.showAllFiles) {
                        File[] inner = file.listFiles(new FileFilterDispatcher(1));
                        if (inner != null) result.files.addAll(Arrays.asList(inner));
                    } else if (file.isFile()) {
                        result.files.add(file);
                    }
                }
                result.files.sort((x, y) -> x.getName().compareTo(y.getName()));
                files.addAll(result.files);
            }
        } catch (Exception error) {
            ok = false;
            result.error = messageOf(error);
            Log.w(TAG, "package not readable", error);
        }
        a.pendingLoad = result;
        a.runOnUiThread(new PreviewLoadTask(a, generation, sessions, record, root, ok, SystemClock.elapsedRealtime() - started));
    }

    /** Worker: checks the login the page was opened with; the page follows the result. */
    public static void runSessionPetTask(CustomPetDetailActivity a, String reason, PetRecord record, String pet,
            UserSessionManager sessions) {
        PetRecord current = sessions.getSessionSnapshot();
        if (current != null && record != null && sessions.matchesSession(record) && pet.equals(a.petId)) return;
        a.runOnUiThread(new ActionDispatchRunnable2(a, sessions, current, 15));
    }

    /** A dialog task (e.g. delete): the package leaves the console, then the dialog reports. */
    public static void runPetDialogTask(Dialog dialog, PetRecord record, CustomPetDetailActivity a, String dir, String label) {
        BACKGROUND.execute(() -> {
            int code = 0;
            String message = label;
            try {
                if (!a.sessions.matchesSession(record)) throw new IOException("login_changed");
                PetSettings settings = PetSettings.getInstance(a);
                ArrayList<String> order = settings.loadCustomPetDirs();
                order.remove(dir);
                settings.saveCustomPetOrder(order);
                if (dir.equals(settings.getSelectedCustomPetPackageDir())) settings.setSelectedCustomPet("", "");
                deleteRecursively(new File(dir));
            } catch (Exception error) {
                code = 1;
                message = "删除失败：" + messageOf(error);
            }
            a.runOnUiThread(new CustomPetTaskRunnable(a, code, dialog, message, record));
            if (code == 0) a.runOnUiThread(() -> {
                a.setResult(RESULT_OK, new Intent().putExtra(RESULT_PACKAGE_DIR, dir).putExtra(RESULT_DELETED, true));
                a.finish();
            });
        });
    }

    /** Counts a text up once a second while the runnable holder stays set (a running job's timer). */
    public static void runTextCounterTask(CustomPetDetailActivity a, TextView text, int[] seconds, String prefix, Runnable[] next) {
        if (next[0] == null || isClosing(a)) return;
        text.setText(prefix + " " + seconds[0] + " 秒");
        seconds[0]++;
        a.handler.postDelayed(next[0], 1000L);
    }

    public static void storeCheckedResult(CustomPetDetailActivity a, File file, String name, JSONObject value) throws Exception {
        AiCoverStore.atomicWrite(file, value.toString().getBytes(StandardCharsets.UTF_8));
        Log.i(TAG, "stored " + name);
    }

    // ==================== L body type ====================
    /** Saves the chosen body type (framing) and the typed name of the appearance into the manifest. */
    public static void onBodyTypeConfirm(CustomPetDetailActivity a, EditText note, MaterialButton confirm, MaterialButton cancel,
            AlertDialog dialog, BodyTypeChooser chooser, View view) {
        if (chooser.selected == null || chooser.selected.isEmpty()) {
            Toast.makeText(a, "请选择体型", Toast.LENGTH_SHORT).show();
            return;
        }
        confirm.setEnabled(false);
        cancel.setEnabled(false);
        File manifest = new File(a.petRoot, "co_create_manifest.json");
        BACKGROUND.execute(() -> {
            try {
                JSONObject value = new JSONObject().put("framing", chooser.selected);
                String name = note.getText().toString().trim();
                if (!name.isEmpty()) value.put("title", name);
                new CustomPetCheckedCallback(a, manifest, chooser.appearanceId, value, 0).run();
                a.runOnUiThread(() -> {
                    dialog.dismiss();
                    Toast.makeText(a, "体型已保存", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception error) {
                a.runOnUiThread(() -> {
                    confirm.setEnabled(true);
                    cancel.setEnabled(true);
                    Toast.makeText(a, "保存失败：" + messageOf(error), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    public static void onBodyTypeOptionClicked(CustomPetDetailActivity a, BodyTypeChooser chooser, String value, TextView[] options,
            String[] values, View view) {
        chooser.selected = value;
        for (int i = 0; i < options.length; i++) {
            boolean on = values[i].equals(value);
            options[i].setTextColor(on ? a.getColor(R.color.detail_selected) : a.getColor(R.color.detail_text));
            options[i].setBackgroundColor(on ? a.getColor(R.color.detail_tile_bg) : Color.TRANSPARENT);
        }
    }

    // ==================== nested types ====================
    /** One static expression tile: its still image, emotion key, label, animation and ready sticker. */
    public static final class StaticTile {
        public final File file;
        public final String emotion;
        public final String label;
        public final File animated;
        public final StickerAssets.ReadySticker ready;

        public StaticTile(File file, String emotion, String label, File animated, StickerAssets.ReadySticker ready) {
            this.file = file;
            this.emotion = emotion == null ? "" : emotion;
            this.label = label == null ? "" : label;
            this.animated = animated;
            this.ready = ready;
        }
    }

    /** The body-type dialog's state: which appearance, and the chosen framing. */
    public static final class BodyTypeChooser {
        final String appearanceId;
        String selected;

        BodyTypeChooser(String appearanceId, String selected) {
            this.appearanceId = appearanceId;
            this.selected = selected;
        }
    }

    /** The management fetch in flight: its request number and start time (for traces). */
    public static final class ManagementFetch {
        public final int request;
        public final long started;

        public ManagementFetch(int request, long started) {
            this.request = request;
            this.started = started;
        }
    }

    /** Receives the originals of stickers delivered for the pet. */
    public static final class StickerOriginalsConsumer {
        private StickerOriginalsConsumer() {
        }

        public interface Saver {
            void save(JSONObject delivery, String entityId, String appearanceId, String label, String requestId);
        }
    }

    // ==================== page helpers ====================
    /** Starts a background read of the package sections in mask (DeferredActivityTask2 mode 1). */
    private static void startLoad(CustomPetDetailActivity a, long mask) {
        if (a.petRoot == null || a.account == null) return;
        a.loadGeneration++;
        showProgress(a);
        BACKGROUND.execute(new DeferredActivityTask2(a, a.loadGeneration, a.petRoot, mask, a.sessions, a.account,
                a.expectedPetId, new ArrayList<File>()));
    }

    private static void scanAppearances(File root, Loaded result) throws Exception {
        JSONObject manifest = result.manifest;
        JSONObject assets = manifest.optJSONObject("assets");
        List<String> order = new ArrayList<>();
        JSONArray assetOrder = manifest.optJSONArray("asset_order");
        for (int i = 0; assetOrder != null && i < assetOrder.length(); i++) {
            if (!order.contains(assetOrder.optString(i))) order.add(assetOrder.optString(i));
        }
        if (assets != null) for (Iterator<String> keys = assets.keys(); keys.hasNext(); ) {
            String id = keys.next();
            if (!order.contains(id)) order.add(id);
        }
        String defaultId = manifest.optString("default_asset_id", order.isEmpty() ? "base" : order.get(0));
        if (order.isEmpty()) order.add(defaultId);
        for (String id : order) {
            JSONObject asset = assets == null ? null : assets.optJSONObject(id);
            if (id.isEmpty() || (asset != null && ("deleted".equals(asset.optString("status"))))) continue;
            JSONObject files = asset == null ? null : asset.optJSONObject("files");
            File image = files == null ? null : new File(root, files.optString("display", files.optString("transparent")));
            if (image == null || !image.isFile()) image = coverOf(root, result);
            if (image == null) image = new File(root, "preview.png");
            List<InteractionPreviewState.Media> media = new ArrayList<>();
            scanActions(root, manifest, new File(root, "assets/" + id + "/actions"), "assets/" + id + "/actions/", media);
            if (id.equals(defaultId)) scanActions(root, manifest, new File(root, "actions"), "actions/", media);
            String name = asset == null ? "" : asset.optString("title", "");
            result.appearances.add(new InteractionPreviewState.Appearance(id, name.isEmpty() ? "形象" : name,
                    image.getAbsolutePath(), asset == null ? "" : asset.optString("framing"), media));
        }
    }

    private static void scanActions(File root, JSONObject manifest, File dir, String prefix,
            List<InteractionPreviewState.Media> media) throws Exception {
        File[] actions = dir.listFiles(new FileFilterDispatcher(0));
        if (actions == null) return;
        Arrays.sort(actions);
        for (File action : actions) {
            // Built-in packages keep frames in frames/, the creator's beside the action's manifest.json.
            File frames = new File(action, "frames");
            File[] images = (frames.isDirectory() ? frames : action).listFiles(new FileFilterDispatcher(3));
            if (images == null || images.length == 0) continue;
            Arrays.sort(images);
            File manifestFile = new File(action, "manifest.json");
            JSONObject actionManifest = manifestFile.isFile() ? new JSONObject(readText(manifestFile)) : new JSONObject();
            String id = InteractionAssetIndex.actionId(manifest, actionManifest, prefix + action.getName());
            if (id.isEmpty()) id = action.getName();
            boolean known = false;
            for (InteractionPreviewState.Media item : media) known |= item.id.equals(id);
            if (known) continue;
            String name = ActionDisplayNamePolicy.label(actionManifest, null,
                    new JSONObject().put("entity_id", id).put("role", actionManifest.optString("role")), null);
            media.add(new InteractionPreviewState.Media(id, name, images[0].getAbsolutePath(), true));
        }
    }

    private static File coverOf(File root, Loaded result) {
        for (String key : new String[]{"preview", "illustration"}) {
            String name = result.pet.optString(key, "");
            if (!name.isEmpty() && new File(root, name).isFile()) return new File(root, name);
        }
        for (String name : new String[]{"preview.webp", "preview.png", "illustration.webp", "illustration.png"}) {
            if (new File(root, name).isFile()) return new File(root, name);
        }
        return null;
    }

    /** Expressions of the account's store for this pet, the package's ready stickers, imported ones. */
    private static void scanExpressions(CustomPetDetailActivity a, File root, PetRecord record, Loaded result) {
        Set<String> stored = new HashSet<>();
        try {
            ExpressionStore store = new ExpressionStore(a.getFilesDir(), record.name, result.petId.isEmpty() ? root.getName() : result.petId);
            a.expressionStore = store;
            a.tileDirectory = store.directory;
            for (ExpressionStore.Item item : store.list()) {
                result.tiles.add(new StaticTile(item.file, item.emotion, item.label, item.animated, null));
                stored.add(item.assetId);
            }
        } catch (Exception error) {
            Log.w(TAG, "expression store unavailable", error);
        }
        try {
            for (StickerAssets.ReadySticker sticker : StickerAssets.provenReady(root)) {
                // A sticker made on this device is already shown from the expression store.
                if (!stored.contains(sticker.entityId)) result.tiles.add(new StaticTile(sticker.still, "", sticker.label, sticker.animated, sticker));
            }
        } catch (Exception error) {
            Log.w(TAG, "ready stickers unavailable", error);
        }
        try {
            for (ImportedExpressionPresentation.Entry entry : ImportedExpressionPresentation.read(root, result.petId)) {
                result.tiles.add(new StaticTile(entry.file, "", entry.name, null, null));
            }
        } catch (Exception ignored) {
            // Not an imported pet, or nothing shared with it.
        }
    }

    /** The local playback applied for this pet (if any) replaces the scanned defaults. */
    private static void bindStoredPlayback(CustomPetDetailActivity a, InteractionPreviewState state) {
        try {
            LocalIdleSelectionStore.bindDefaultActions(a.petRoot, state);
            String applied = a.getSharedPreferences(LocalInteractionPlayback.PREFS, MODE_PRIVATE)
                    .getString(InteractionPreviewDraftStore.key(a.account.name, a.petId), null);
            if (applied == null) return;
            InteractionPreviewState stored = InteractionPreviewCodec.decode(new JSONObject(applied).getString("config"), state,
                    new LinkedHashMap<>(), new HashSet<>());
            for (Map.Entry<String, InteractionPreviewState.Playback> entry : stored.playback.entrySet()) {
                if (state.playback.containsKey(entry.getKey())) state.playback.put(entry.getKey(), entry.getValue().copy());
            }
        } catch (Exception error) {
            Log.i(TAG, "stored playback not applied: " + messageOf(error));
        }
    }

    /** An action card the inline editor binds to (tagged with its ResourceRef). */
    private static View resourceCard(CustomPetDetailActivity a, String appearance, InteractionPreviewState.Media media) {
        InlinePlaybackEditor.ResourceRef ref = new InlinePlaybackEditor.ResourceRef(media.id, appearance, true);
        ref.name = media.name;
        ref.preview = new File(media.imagePath);
        ref.source = ref.preview.getParentFile();
        LinearLayout card = androidx.activity.h_2.linearLayout(a, LinearLayout.VERTICAL);
        card.setTag(ref);
        card.setPadding(0, dp(a, 6), 0, dp(a, 6));
        LinearLayout title = androidx.activity.h_2.linearLayout(a, LinearLayout.HORIZONTAL);
        title.setGravity(Gravity.CENTER_VERTICAL);
        ImageView image = new ImageView(a);
        title.addView(image, new LinearLayout.LayoutParams(dp(a, 56), dp(a, 56)));
        TextView name = label(a, media.name);
        title.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ref.idleBadge = label(a, "");
        InteractionPreviewState.Playback playback = a.previewState.playback.get(appearance);
        ref.defaultIdle = playback != null && media.id.equals(playback.effectiveIdleActionId());
        ref.idleBadge.setText(ref.defaultIdle ? "待机" : "");
        title.addView(ref.idleBadge);
        ref.titleRow = title;
        LinearLayout commands = androidx.activity.h_2.linearLayout(a, LinearLayout.HORIZONTAL);
        String[] labels = {"设为待机", "设置", "预览"};
        for (int kind = 0; kind < labels.length; kind++) {
            MaterialButton button = createActionButton(a, labels[kind], "");
            button.setOnClickListener(new CustomPetDetailClickListener4(a, ref, kind));
            commands.addView(button);
        }
        ref.commandsRow = commands;
        card.addView(title);
        card.addView(commands);
        File root = a.petRoot;
        PetRecord account = a.account;
        BooleanSupplier scope = () -> isCurrentContext(a, account, root) && image.isAttachedToWindow();
        Glide.with(a).load(ref.preview).listener(new CustomPetDetailActivity$29(a, scope, ref, image)).into(image);
        if (!a.getSharedPreferences("action_client_display_v1", MODE_PRIVATE).getBoolean(resolveActionKey(a, media.id), false)) {
            image.getViewTreeObserver().addOnDrawListener(new CustomPetDetailActivity$24(a, image, account, root, a.petId,
                    resolveActionKey(a, media.id), media.id));
        }
        return card;
    }

    /** Saves an edited playback through InlinePlaybackSaveTask (local commit, then account sync). */
    private static void savePlayback(CustomPetDetailActivity a, PetRecord record, File root, String pet, String appearance,
            String localKey, InteractionPreviewState state, boolean immediate, InlinePlaybackEditor.SaveCompletion completion) {
        if (!isCurrentContext(a, record, root)) {
            completion.complete(null, new IOException("login_changed"));
            return;
        }
        InlinePlaybackSaveTask.submit(a, record, root, pet, appearance, localKey, state, immediate,
                InlinePlaybackDispatcher.revision(a, localKey), (saved, result, error) -> {
                    if (error == null && saved != null) {
                        setPreviewState(a, saved);
                        a.playbackBaseline = saved.copy();
                    }
                    completion.complete(result, error);
                }, null);
    }

    private static void renderFiles(CustomPetDetailActivity a) {
        a.filesList.removeAllViews();
        for (File file : a.packageFiles) {
            LinearLayout row = androidx.activity.h_2.linearLayout(a, LinearLayout.HORIZONTAL);
            row.setPadding(0, dp(a, 8), 0, dp(a, 8));
            TextView name = label(a, relative(a.petRoot, file));
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(label(a, sizeLabel(file.length())));
            row.setOnClickListener(new ClickActionRouter(a, file, row, 8));
            row.setOnLongClickListener(new LongPressListener(a, file, 1));
            a.filesList.addView(row);
        }
        MaterialButton toggle = createActionButton(a, a.showAllFiles ? "只看主要文件" : "显示全部文件", "");
        toggle.setOnClickListener(new ToggleClickListener(a, !a.showAllFiles, 0));
        a.filesList.addView(toggle);
    }

    /** Puts the pet on the desktop (FloatingWindowService explicit selection). */
    private static void summonToDesktop(CustomPetDetailActivity a) {
        if (a.account == null || a.petRoot == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(a)) {
            Toast.makeText(a, "请允许悬浮窗权限后再召唤", Toast.LENGTH_LONG).show();
            try {
                a.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + a.getPackageName())));
            } catch (ActivityNotFoundException ignored) {
            }
            return;
        }
        String dir = a.petRoot.getAbsolutePath();
        File cover = a.loaded == null ? null : a.loaded.cover;
        String image = cover == null ? "" : cover.getAbsolutePath();
        PetSettings settings = PetSettings.getInstance(a);
        boolean started = FloatingWindowService.commitExplicitSelection(a, FloatingWindowService.capturePlaybackToken(),
                a.account.name, a.petId, () -> {
                    settings.promoteCustomPetDir(dir);
                    settings.setSelectedCustomPet(dir, image);
                    settings.setCustomPetEnabled(true);
                    settings.setCustomPetPackageDir(dir);
                    settings.setCustomPetImagePath(image);
                    settings.setCustomPetName(a.petName);
                    settings.setCurrentPetId("custom_local_pet");
                });
        Toast.makeText(a, started ? "已召唤到桌面" : "暂时无法召唤，请稍后重试", Toast.LENGTH_SHORT).show();
    }

    private static void openPublicationSheet(CustomPetDetailActivity a) {
        CoverGenerationClient.Session session = captureSession(a);
        if (session == null) return;
        a.currentRequest++;
        a.currentIdentity = a.account.name + "|" + a.petId + "|" + a.petRoot.getAbsolutePath();
        a.managementFetch = new ManagementFetch(a.currentRequest, SystemClock.elapsedRealtime());
        a.currentSession = session;
        a.publicationSheet = PetInteractionPreviewSheet.loading(a, () -> openPublicationSheet(a));
        PublicationSubmissionTracker.Task task = beginTask(a);
        int request = a.currentRequest;
        readInventory(a, () -> request == a.currentRequest, () -> {
            GalleryRepository.getPublication(session, a.petId, new CustomPetDetailActivity$12(a, request,
                    a.currentIdentity, task, a.managementSelectedPath));
            AccountPlaybackClient.fetch(a, a.account, a.petId, new CustomPetDetailActivity$13(a, a.account, request,
                    a.currentIdentity, true, a.previewState.copy(), a.petId, a.managementSelectedPath));
        }, () -> {
            if (task != null) task.finishPreparation();
        });
    }

    /**
     * The package's publishable inventory (its covers, and expressions delivered after the page was
     * read) joins the page's state before a publication is prepared against it (next); stale runs
     * instead once the page has moved on.
     */
    private static void readInventory(CustomPetDetailActivity a, BooleanSupplier current, Runnable next, Runnable stale) {
        PetRecord record = a.account;
        File root = a.petRoot;
        BACKGROUND.execute(() -> {
            PublicationResourceCatalog.Result catalog = null;
            try {
                if (AccountResourceOriginals.hasOriginals(root)) {
                    catalog = PublicationResourceCatalog.prepare(a.getApplicationContext(), root, record);
                }
            } catch (Exception unavailable) {
                Log.w(TAG, "publication inventory not read", unavailable);
            }
            PublicationResourceCatalog.Result inventory = catalog;
            a.runOnUiThread(() -> {
                if (!current.getAsBoolean() || !isCurrentContext(a, record, root)) {
                    stale.run();
                    return;
                }
                if (inventory != null) {
                    a.coverCatalog = inventory;
                    setPreviewState(a, a.previewState.refreshed(inventory.appearances, true));
                }
                next.run();
            });
        });
    }

    private static PublicationSubmissionTracker.Task beginTask(CustomPetDetailActivity a) {
        try {
            String key = PublicationSubmissionTracker.key(a.currentSession == null ? "https://service.example"
                    : a.currentSession.base, a.account.name, a.petId);
            PublicationSubmissionTracker.Task task = PublicationSubmissionTracker.begin(key);
            return task != null ? task : PublicationSubmissionTracker.current(key);
        } catch (Exception invalid) {
            return null;
        }
    }

    private static void requestPublicationStatus(CustomPetDetailActivity a) {
        if (a.account == null || a.packageId.isEmpty() || isClosing(a)) return;
        a.permissionRequestId++;
        a.permissionPending = true;
        GalleryRepository.getStatus(a.packageId, new CustomPetDetailActivity$6(a, a.permissionRequestId, a.petRoot, a.packageId,
                a.account));
    }

    private static void withdrawPublication(CustomPetDetailActivity a) {
        CoverGenerationClient.Session session = captureSession(a);
        if (session == null) return;
        setBusy(a, true);
        applyPublicationState(a, "withdrawing", true);
        GalleryRepository.withdraw(session, a.petId, new CustomPetDetailActivity$21(a, a.account, a.petRoot, a.petId));
    }

    private static void deletePet(CustomPetDetailActivity a) {
        ProgressBar spinner = new ProgressBar(a);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("正在删除…").setView(spinner).setCancelable(false).create();
        dialog.setOnDismissListener(new DialogDismissListener2(dialog, a.account, a, a.petName, ""));
        dialog.show();
        new MultiTaskRunnable(a, a.petRoot.getAbsolutePath(), a.account, "已删除「" + a.petName + "」", dialog, 9).run();
    }

    private static CoverGenerationClient.Session captureSession(CustomPetDetailActivity a) {
        try {
            CoverGenerationClient.Session session = CoverGenerationClient.capture(a.account);
            a.currentSession = session;
            return session;
        } catch (Exception error) {
            SessionExpiryHelper.confirmAndGoLogin(a, "login_changed");
            return null;
        }
    }

    private static ExpressionStore expressionStore(CustomPetDetailActivity a) {
        if (a.expressionStore == null && a.account != null) {
            try {
                a.expressionStore = new ExpressionStore(a.getFilesDir(), a.account.name, a.petId);
            } catch (Exception ignored) {
            }
        }
        return a.expressionStore;
    }

    private static StickerDraftStore draftStore(CustomPetDetailActivity a) {
        if (a.draftStore == null && a.account != null) {
            try {
                a.draftStore = new StickerDraftStore(a.getFilesDir(), a.account.name, a.petId);
            } catch (Exception ignored) {
            }
        }
        return a.draftStore;
    }

    /** The sticker sheet of a tile: save, share, make animated, delete. */
    private static void openStickerSheet(CustomPetDetailActivity a, StaticTile tile) {
        StickerAssetSheet.show(a, tile.file, tile.animated, tile.label, new StickerAssetSheet.Callbacks() {
            @Override
            public void makeAnimated() {
                new CustomPetActionRunnable(a, a.account, a.petRoot, a.petId, tile, a.coverView, null, null, 2).run();
            }

            @Override
            public void redo() {
                StickerDraftStore store = draftStore(a);
                if (store != null) startStickerDraft(a, store);
            }

            @Override
            public void delete() {
                if (tile.emotion.isEmpty() || a.expressionStore == null) return;
                try {
                    a.expressionStore.file(tile.emotion).delete();
                    File animated = a.expressionStore.animatedFile(tile.emotion);
                    if (animated != null) animated.delete();
                } catch (IOException ignored) {
                }
                reloadStickers(a);
            }
        });
    }

    /** A new sticker draft: its description first, then the reference image is picked. */
    private static void startStickerDraft(CustomPetDetailActivity a, StickerDraftStore store) {
        EditText input = new EditText(a);
        input.setHint("想要的表情，例如：开心比心");
        MaterialButton save = createActionButton(a, "保存草稿", "");
        MaterialButton generate = createActionButton(a, "生成", "selected");
        LinearLayout content = androidx.activity.h_2.linearLayout(a, LinearLayout.VERTICAL);
        content.setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0);
        content.addView(input);
        String[] ideas = {"开心", "比心", "晚安", "生气"};
        LinearLayout chips = androidx.activity.h_2.linearLayout(a, LinearLayout.HORIZONTAL);
        for (int i = 0; i < ideas.length; i++) {
            TextView chip = label(a, ideas[i]);
            chip.setPadding(dp(a, 8), dp(a, 4), dp(a, 8), dp(a, 4));
            chip.setTag(i);
            chip.setOnClickListener(new DispatchClickListener(input, 11, ideas));
            chips.addView(chip);
        }
        content.addView(chips);
        content.addView(save);
        content.addView(generate);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("新表情").setView(content).create();
        save.setOnClickListener(new CustomPetInputClickListener(a, input, save, generate, dialog));
        generate.setOnClickListener(new CustomPetInputClickListener(a, save, generate, input, dialog));
        dialog.setOnShowListener(new DialogShowListener2(a, dialog, 2));
        dialog.show();
    }

    private static void saveDraftText(CustomPetDetailActivity a, EditText input, AlertDialog dialog, boolean generate) {
        String text = input.getText().toString().trim();
        StickerDraftStore store = draftStore(a);
        if (text.isEmpty() || store == null || a.account == null) {
            input.setError("请描述想要的表情");
            return;
        }
        dialog.dismiss();
        BACKGROUND.execute(() -> {
            try {
                StickerDraft draft;
                try {
                    draft = store.load();
                } catch (Exception none) {
                    draft = null;
                }
                if (isDone(draft)) draft = new StickerDraft();
                draft.owner = a.account.name;
                draft.pet = a.petId;
                draft.appearanceId = a.selectedAppearance;
                draft.description = text;
                InteractionPreviewState.Appearance appearance = a.previewState.appearance(a.selectedAppearance);
                if (appearance != null && new File(appearance.imagePath).isFile()) {
                    draft.reference = store.copyReference(new File(appearance.imagePath), "reference");
                }
                store.save(draft);
                StickerDraft saved = draft;
                a.runOnUiThread(() -> {
                    if (generate) generateSticker(a, saved, store);
                    else Toast.makeText(a, "草稿已保存", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception error) {
                a.runOnUiThread(new CustomPetDetailRunnable3(a, "草稿保存失败：" + messageOf(error), 4));
            }
        });
    }

    /** Generates the draft's static sticker (sticker service) and keeps it in the expression store. */
    private static void generateSticker(CustomPetDetailActivity a, StickerDraft draft, StickerDraftStore store) {
        ExpressionStore expressions = expressionStore(a);
        if (expressions == null || a.account == null) return;
        PetRecord record = a.account;
        StickerOriginalsConsumer.Saver originals = new CallbackBridge(a, record, a.petRoot, 0);
        showProgress(a);
        BACKGROUND.execute(() -> {
            try {
                com.example.jishu_yanzheng.data.StickerClient client = new com.example.jishu_yanzheng.data.StickerClient(record);
                StickerDraft.Attempt attempt = draft.enqueueStatic(draft.emotion, draft.description);
                JSONObject started = client.start(draft, attempt, store.file(draft.reference));
                attempt.apply(started);
                store.save(draft);
                for (int round = 0; round < 120; round++) {
                    JSONObject data = client.status(attempt.jobId);
                    String status = data.optString("status");
                    if ("failed".equals(status) || "interrupted".equals(status)) throw new IOException(data.optString("error", "sticker_failed"));
                    if ("complete".equals(status)) {
                        attempt.apply(data);
                        // The static sticker's originals go into the package: making it animated needs them.
                        originals.save(data, attempt.entityId, attempt.appearanceId, draft.description, attempt.requestId);
                        break;
                    }
                    Thread.sleep(1000L);
                }
                File out = store.file("display.png");
                client.export(attempt, out);
                String emotion = "s" + StickerDraftStore.contentHash(out).substring(0, 12);
                expressions.save(emotion, draft.description, Files.readAllBytes(out.toPath()));
                expressions.setAssetId(emotion, attempt.entityId);
                attempt.file = out.getName(); // the complete attempt's stored file: the draft's work is done
                store.save(draft);
                a.runOnUiThread(new CustomPetDetailRunnable3(a, "表情已生成", 1));
            } catch (Exception error) {
                a.runOnUiThread(new CustomPetDetailRunnable3(a, com.example.jishu_yanzheng.data.StickerClient.userMessage(error), 4));
            }
        });
    }

    /** An imported image whose name is taken: replace it, keep both, or drop the import. */
    private static void showImportConflict(CustomPetDetailActivity a, File picked, File existing) {
        finishTask(a);
        LinearLayout content = androidx.activity.h_2.linearLayout(a, LinearLayout.VERTICAL);
        content.setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0);
        MaterialButton replace = createActionButton(a, "替换", "selected");
        MaterialButton both = createActionButton(a, "保留两份", "");
        MaterialButton cancel = createActionButton(a, "取消", "");
        content.addView(replace);
        content.addView(both);
        content.addView(cancel);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("已有同样的图片").setView(content).create();
        a.conflictDialog = dialog;
        replace.setOnClickListener(new CustomPetFileClickListener(a, true, picked, existing, 0));
        both.setOnClickListener(new CustomPetFileClickListener(a, false, picked, existing, 0));
        cancel.setOnClickListener(new CustomPetFileClickListener(a, false, picked, dialog, 1));
        dialog.setOnShowListener(new DialogShowListener2(a, dialog, 10));
        dialog.show();
    }

    private static BooleanSupplier coverScope(CustomPetDetailActivity a) {
        File root = a.petRoot;
        PetRecord account = a.account;
        long generation = a.loadGeneration;
        return () -> isCurrentContext(a, account, root) && generation == a.loadGeneration;
    }

    private static void loadImage(CustomPetDetailActivity a, ImageView image, File file) {
        if (isClosing(a)) return;
        Glide.with(a).load(file).signature(new ObjectKey(file.lastModified())).diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(image);
    }

    /** Expression stills are shown cleaned of the generator's badge. */
    private static void loadSticker(CustomPetDetailActivity a, ImageView image, File file) {
        if (isClosing(a)) return;
        Glide.with(a).load(file).signature(new ObjectKey(file.lastModified())).diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(new StickerDisplayTransformation()).into(image);
    }

    private static void styleButtons(CustomPetDetailActivity a, AlertDialog dialog) {
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) positive.setTextColor(a.getColor(R.color.detail_accent));
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negative != null) negative.setTextColor(a.getColor(R.color.detail_text_secondary));
    }

    private static View findButton(CustomPetDetailActivity a, int id) { return a.findViewById(id); }

    private static String statusLabel(String state) { return new PublicationManagementState(state, true, true).label(); }

    private static TextView label(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(context.getColor(R.color.detail_text));
        return view;
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static String messageOf(Throwable error) {
        String message = error == null ? null : error.getMessage();
        return message == null || message.isEmpty() ? (error == null ? "" : error.getClass().getSimpleName()) : message;
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png") || lower.endsWith(".webp") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                || lower.endsWith(".gif");
    }

    private static String parentName(File file) { return file.getParentFile() == null ? "" : file.getParentFile().getName(); }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : "";
    }

    private static String withExtension(String name, File like) {
        return name.endsWith(extension(like)) ? name : name + extension(like);
    }

    private static String fileNameError(CustomPetDetailActivity a, File file, String name) {
        if (name.isEmpty() || name.length() > 60) return "名称需 1-60 个字符";
        if (name.contains("/") || name.contains("\\") || name.startsWith(".") || name.contains(":")) return "名称含有不允许的字符";
        if (new File(file.getParentFile(), withExtension(name, file)).exists()) return "已有同名文件";
        if ("pet.json".equals(file.getName()) || "co_create_manifest.json".equals(file.getName())) return "这个文件不能改名";
        return null;
    }

    private static File uniqueFile(File dir, String base, String ext) {
        File file = new File(dir, base + ext);
        for (int i = 2; file.exists(); i++) file = new File(dir, base + "_" + i + ext);
        return file;
    }

    private static String relative(File root, File file) {
        String top = root.getAbsolutePath() + File.separator;
        String path = file.getAbsolutePath();
        return path.startsWith(top) ? path.substring(top.length()) : file.getName();
    }

    private static boolean insideRoot(CustomPetDetailActivity a, File file) {
        try {
            return file.getCanonicalPath().startsWith(a.petRoot.getCanonicalPath() + File.separator);
        } catch (IOException error) {
            return false;
        }
    }

    private static String sizeLabel(long bytes) {
        return bytes < 1024 ? bytes + " B" : bytes < 1024 * 1024 ? (bytes / 1024) + " KB"
                : String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    private static String safeName(String value) {
        String safe = value == null ? "" : value.replaceAll("[^A-Za-z0-9_\\-\\u4e00-\\u9fa5]", "_");
        return safe.isEmpty() ? "pet" : safe;
    }

    private static String mimeOf(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    private static Uri uriOf(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    private static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[16384];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
    }

    private static void copyFile(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("target_dir_unavailable");
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(target)) {
            copy(input, output);
        }
    }

    private static void deleteAll(File[] files) {
        if (files != null) for (File file : files) file.delete();
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        file.delete();
    }

    private static void zipDirectory(File root, File out) throws IOException {
        List<File> files = new ArrayList<>();
        collectFiles(root, files);
        zipFiles(root, files, out);
    }

    private static void collectFiles(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collectFiles(child, out);
            else out.add(child);
        }
    }

    private static void zipFiles(File root, List<File> files, File out) throws IOException {
        File parent = out.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("zip_dir_unavailable");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(relative(root, file).replace(File.separatorChar, '/')));
                try (InputStream input = new FileInputStream(file)) {
                    copy(input, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /** Saves an image (or any media) into the phone's Pictures through MediaStore. */
    private static boolean exportToGallery(Context context, File file) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeOf(file));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/AMi");
        Uri target = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (target == null) return false;
        boolean saved = false;
        try (InputStream input = new FileInputStream(file); OutputStream output = context.getContentResolver().openOutputStream(target)) {
            if (output == null) return false;
            copy(input, output);
            saved = true;
        } finally {
            if (!saved) context.getContentResolver().delete(target, null, null);
        }
        return true;
    }
}
