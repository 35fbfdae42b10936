package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.GalleryPet;
import com.example.jishu_yanzheng.data.GalleryRepository;
import com.example.jishu_yanzheng.data.PetCreationOptions;
import com.example.jishu_yanzheng.data.PetFeedbackClient;
import com.example.jishu_yanzheng.data.PetIdentity;
import com.example.jishu_yanzheng.data.PetProvenance;
import com.example.jishu_yanzheng.feedback.FeedbackForm;
import com.example.jishu_yanzheng.feedback.FeedbackSupport;
import com.example.jishu_yanzheng.pet.InteractionSequence;
import com.example.jishu_yanzheng.pet.PetCharacter;
import com.example.jishu_yanzheng.pet.PetRepository;
import com.google.android.material.button.MaterialButton;
import com.ywc.AMi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import host.BaseActivity;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The detail page of a public pet: header (name, creator, likes, creation options), hero cover,
 * the public preview (a negotiated display preview, a publication with its signature and
 * interactions, or a legacy catalog with package replays), export of a preview medium, add to
 * the console or remove the imported copy, summon, withdraw for the creator, report, and the swipe
 * to the next sibling. The page's steps are statics that the dispatchers and the $N callbacks
 * call; each async step checks the page epoch, which moves whenever the shown pet changes.
 */
public class GalleryPetDetailActivity extends BaseActivity {
    private static final String TAG = "GalleryPetDetail";
    static final String GALLERY_BASE = "https://gallery.example";
    /** Bytes of images the viewer may hold at once (32 MiB). */
    private static final long IMAGE_BUDGET_BYTES = 32L << 20;
    private static final long IMAGE_VIEWER_RESERVE = 16L << 20;
    private static final long LEGACY_FRAME_MS = 100L;
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).build();
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2,
            task -> new Thread(task, "ami-gallery-detail"));
    private static final String[] REPORT_REASONS = {"色情低俗", "暴力血腥", "侵犯版权或肖像", "政治敏感", "广告引流", "其他"};
    private static final String[] REPORT_CODES = {"porn", "violence", "infringement", "politics", "spam", "other"};

    /** What the package download is for. */
    private static final int RESOURCE_NONE = 0, RESOURCE_ADD = 1, RESOURCE_SUMMON = 2, RESOURCE_REPLAY = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GalleryPreviewWork.Budget imageBudget = new GalleryPreviewWork.Budget(IMAGE_BUDGET_BYTES);

    // Views
    private TextView titleText;
    private ImageView heroPreview;
    private View assetsSkeletonRow;
    private TextView nameText;
    private TextView creatorText;
    private TextView creationText;
    private MaterialButton likeButton;
    private MaterialButton replayButton;
    private MaterialButton nextButton;
    private TextView assetsState;
    private HorizontalScrollView imageScroll;
    private LinearLayout imageStrip;
    private TextView dynamicAssetsState;
    private TextView staticAssetsState;
    private LinearLayout actionStrip;
    private LinearLayout staticStrip;
    private MaterialButton addButton;
    private MaterialButton summonButton;

    // The shown pet and its page
    private GalleryPet pet;
    private String[] siblingIds = new String[0];
    private int siblingIndex = -1;
    private boolean returnToDiscover;
    private long pageEpoch;
    private boolean pageStarted;
    private boolean siblingSwitchInFlight;
    private boolean metadataReady;

    // Management (the creator may withdraw the public display)
    private long managementRequest;
    private boolean managementInFlight;
    private boolean managementKnown;
    private boolean managementAllowed;
    private boolean withdrawingPublic;

    // Console state of this pet
    private File localDir;
    private boolean importedCopy;
    private int resourceAction = RESOURCE_NONE;
    private GalleryResourceStore.Subscription resourceSubscription;
    private int downloadPercent = -1;
    private boolean summonPending;
    private int displayedStartChecks;

    // Display preview ($5)
    private GalleryDisplayPreview boundDisplayPreview;
    private GalleryDisplayPreviewAndroidView displayView;
    private BooleanSupplier displayRenderCurrent;
    private int displayRenderEpoch;
    private String boundDisplayWire;
    private DiscoveryDisplayPreviewDialogs displayDialogs;
    private GalleryDisplayPreview.Summary displaySummary;
    private int displayRequestEpoch;

    // Publication preview
    private GalleryPublicationPreview publication;
    private GalleryPublicationPreview.Appearance selectedAppearance;
    private GalleryPublicationPreview.Player heroPlayer;
    private long interactionToken;
    private PlaybackSignatureListener signature;

    // Legacy catalog and replay
    private JSONObject legacyCatalog;
    private String legacyHash = "";
    private final List<JSONObject> legacyTiles = new ArrayList<>();
    private String legacyAppearance = "";
    private List<String> legacyFrames = new ArrayList<>();
    private File legacyReplayDir;
    private AtomicBoolean legacyCancel = new AtomicBoolean();

    // Likes
    private boolean liked;
    private int likeCount;
    private boolean likeInFlight;

    // Report
    private String reportReason = "";
    private String reportDetail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_pet_detail);
        titleText = findViewById(R.id.tv_title);
        heroPreview = findViewById(R.id.iv_hero);
        assetsSkeletonRow = findViewById(R.id.assets_skeleton_row);
        nameText = findViewById(R.id.tv_pet_name);
        creatorText = findViewById(R.id.tv_creator_name);
        creationText = findViewById(R.id.tv_creation);
        likeButton = findViewById(R.id.btn_like);
        replayButton = findViewById(R.id.btn_replay);
        nextButton = findViewById(R.id.btn_next);
        assetsState = findViewById(R.id.tv_assets_state);
        imageScroll = findViewById(R.id.image_scroll);
        imageStrip = findViewById(R.id.image_strip);
        dynamicAssetsState = findViewById(R.id.tv_dynamic_assets_state);
        staticAssetsState = findViewById(R.id.tv_static_assets_state);
        actionStrip = findViewById(R.id.action_strip);
        staticStrip = findViewById(R.id.static_strip);
        addButton = findViewById(R.id.btn_add);
        summonButton = findViewById(R.id.btn_summon);
        heroPlayer = new GalleryPublicationPreview.Player(heroPreview);

        assetsState.setOnClickListener(new GalleryPetClickListener(this, 0));
        findViewById(R.id.btn_back).setOnClickListener(new GalleryPetClickListener(this, 1));
        findViewById(R.id.btn_report).setOnClickListener(new GalleryPetClickListener(this, 2));
        heroPreview.setOnClickListener(new GalleryPetClickListener(this, 3));
        likeButton.setOnClickListener(new GalleryPetClickListener(this, 4));
        nextButton.setOnClickListener(new GalleryPetClickListener(this, 5));
        addButton.setOnClickListener(new GalleryPetClickListener(this, 6));
        summonButton.setOnClickListener(new GalleryPetClickListener(this, 7));
        replayButton.setOnClickListener(new GalleryPetClickListener(this, 8));
        // Pulling past the bottom of the page opens the next sibling.
        PetSiblingPullGesture.attach(findViewById(R.id.detail_scroll), new GalleryActionRunnable2(this, 3));
        dynamicAssetsState.setOnClickListener(new ToggleClickListener(this, true, 1));
        staticAssetsState.setOnClickListener(new ToggleClickListener(this, false, 1));

        Intent intent = getIntent();
        returnToDiscover = intent.getBooleanExtra(GalleryReturnPolicy.RETURN_EXTRA, false);
        String[] siblings = intent.getStringArrayExtra("sibling_ids");
        int index = intent.getIntExtra("sibling_index", -1);
        if (siblings != null && index >= 0 && index < siblings.length) {
            siblingIds = siblings;
            siblingIndex = index;
        }
        GalleryPet provisional = new GalleryPet(intent.getStringExtra("gallery_id"), intent.getStringExtra("share_id"),
                intent.getStringExtra("package_id"), intent.getStringExtra("pet_name"), "",
                intent.getStringExtra("creator_user_id"), intent.getStringExtra("creator_name"), "", "public",
                intent.getStringExtra("preview_url"), "", 0L, "", "", intent.getStringExtra("package_url"),
                intent.getIntExtra("image_count", -1), intent.getIntExtra("action_count", -1), false, false, 0L, "",
                intent.getIntExtra("like_count", 0),
                new PetCreationOptions(intent.getStringExtra("creation_style"),
                        intent.getIntExtra("creation_duration_seconds", 0), intent.getStringExtra("creation_prompt_tweak")));
        if (provisional.shareId.isEmpty() && provisional.packageId.isEmpty()) {
            Toast.makeText(this, "公开分享暂不可用或已撤下", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        bindPet(provisional);
    }

    @Override
    protected void onStart() {
        super.onStart();
        pageStarted = true;
        if (pet == null) return;
        loadLikes();
        requestManagementStatus();
        lookUpLocalCopy();
        if (!metadataReady) loadMetadata();
        updateSummonButtonStep(this);
    }

    @Override
    protected void onStop() {
        pageStarted = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        closePageWork();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (returnToDiscover) {
            Intent main = new Intent(this, MainActivity.class);
            main.addFlags(GalleryReturnPolicy.mainFlags(true));
            main.putExtra(GalleryReturnPolicy.ORIGIN_EXTRA, getIntent().getStringExtra(GalleryReturnPolicy.ORIGIN_EXTRA));
            startActivity(main);
        }
        finish();
    }

    // =============================================================================================
    // Page: binding a pet, metadata, state the $N callbacks read
    // =============================================================================================

    /** Shows pet as a new page: every request of the former page becomes stale. */
    private void bindPet(GalleryPet next) {
        pageEpoch++;
        closePageWork();
        pet = next;
        metadataReady = false;
        localDir = null;
        importedCopy = false;
        managementKnown = false;
        managementAllowed = false;
        managementInFlight = false;
        withdrawingPublic = false;
        resourceAction = RESOURCE_NONE;
        downloadPercent = -1;
        summonPending = false;
        publication = null;
        selectedAppearance = null;
        legacyCatalog = null;
        legacyHash = "";
        legacyTiles.clear();
        legacyFrames = new ArrayList<>();
        legacyAppearance = "";
        displaySummary = next.displayPreview;
        imageStrip.removeAllViews();
        actionStrip.removeAllViews();
        staticStrip.removeAllViews();
        dynamicAssetsState.setText("");
        staticAssetsState.setText("");
        assetsState.setEnabled(false);
        assetsState.setVisibility(View.VISIBLE);
        assetsState.setText("公开资源加载中");
        replayButton.setVisibility(View.GONE);
        if (assetsSkeletonRow != null) assetsSkeletonRow.setVisibility(View.VISIBLE);
        nextButton.setVisibility(siblingIds.length > 1 && siblingIndex + 1 < siblingIds.length ? View.VISIBLE : View.GONE);
        liked = PetFeedbackClient.isCachedLiked(this, likeKey());
        likeCount = next.likeCount;
        likeInFlight = false;
        renderHeader();
        renderLike();
        showLegacyCoverStep(this);
        updateAddButtonStep(this);
        logDetailLatencyStep(this, "page_bound share=" + next.shareId);
        if (pageStarted) {
            loadLikes();
            requestManagementStatus();
            lookUpLocalCopy();
            loadMetadata();
        }
    }

    /** Ends the page's previews, playbacks, dialogs and downloads. */
    private void closePageWork() {
        closeDisplayPreviewAction(this);
        interactionToken++;
        if (heroPlayer != null) heroPlayer.stop();
        if (heroPreview != null && !isDestroyed()) Glide.with(this).clear(heroPreview);
        if (signature != null) signature.close();
        signature = null;
        legacyCancel.set(true);
        legacyCancel = new AtomicBoolean();
        if (legacyReplayDir != null) GalleryLegacyReplay.deleteCache(legacyReplayDir);
        legacyReplayDir = null;
        if (resourceSubscription != null) resourceSubscription.close();
        resourceSubscription = null;
    }

    private void renderHeader() {
        titleText.setText(pet.displayTitle);
        nameText.setText(pet.displayTitle);
        creatorText.setText("创作者：" + pet.creatorName);
        String creation = pet.creation.hasAny()
                ? (pet.creation.styleAndDurationLine() + (pet.creation.promptTweak.isEmpty() ? "" : "\n" + pet.creation.promptTweakLine()))
                : "";
        creationText.setText(creation);
        creationText.setVisibility(creation.trim().isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The public pet as the gallery has it now; then its preview of the kind it has. */
    private void loadMetadata() {
        String key = galleryPackageKeyOf(this);
        long epoch = pageEpoch;
        GalleryRepository.fetchPublicPet(key, new MetadataCallback(this, epoch));
    }

    /** Result of loadMetadata. */
    static final class MetadataCallback implements GalleryRepository.Callback<GalleryPet> {
        final GalleryPetDetailActivity host;
        final long epoch;

        MetadataCallback(GalleryPetDetailActivity host, long epoch) {
            this.host = host;
            this.epoch = epoch;
        }

        @Override
        public void onSuccess(GalleryPet value) {
            host.runOnUiThread(() -> host.applyMetadata(epoch, value));
        }

        @Override
        public void onFailure(String message) {
            host.runOnUiThread(() -> host.applyMetadataFailure(epoch, message));
        }
    }

    private void applyMetadata(long epoch, GalleryPet value) {
        if (epoch != pageEpoch || isFinishing() || isDestroyed() || value == null) return;
        pet = value;
        metadataReady = true;
        displaySummary = value.displayPreview;
        likeCount = liked || likeInFlight ? likeCount : value.likeCount;
        renderHeader();
        renderLike();
        showLegacyCoverStep(this);
        logDetailLatencyStep(this, "metadata_ready");
        if (value.displayPreview != null) {
            loadDisplayPreviewAt(this, 0);
        } else if (value.displayPreviewDeclined) {
            assetsState.setText("创作者未开放公开资源预览");
            if (assetsSkeletonRow != null) assetsSkeletonRow.setVisibility(View.GONE);
        } else {
            loadCatalog();
        }
        updateAddButtonStep(this);
        updateSummonButtonStep(this);
    }

    private void applyMetadataFailure(long epoch, String message) {
        if (epoch != pageEpoch || isFinishing() || isDestroyed()) return;
        assetsState.setEnabled(true);
        assetsState.setText(message != null && message.contains("404")
                ? "公开分享暂不可用或已撤下" : "公开信息加载失败，点击重试");
    }

    public static String cleanText(String value) {
        return value == null ? "" : value.trim();
    }

    public static boolean isPageStarted(GalleryPetDetailActivity host) {
        return host.pageStarted;
    }

    public static long getPageEpoch(GalleryPetDetailActivity host) {
        return host.pageEpoch;
    }

    /** The key the gallery knows the shown pet by: its share id, else its package id. */
    public static String galleryPackageKeyOf(GalleryPetDetailActivity host) {
        return host.pet.shareId.isEmpty() ? host.pet.packageId : host.pet.shareId;
    }

    public static void logDetailLatencyStep(GalleryPetDetailActivity host, String step) {
        Log.d("PetLatency", "gallery_detail " + step + " page=" + host.pageEpoch);
    }

    public static Handler getMainHandler(GalleryPetDetailActivity host) {
        return host.mainHandler;
    }

    public static OkHttpClient getHttpClient() {
        return HTTP;
    }

    private String accountId() {
        return cleanText(UserSessionManager.getInstance().getUserId());
    }

    private String likeKey() {
        return pet.packageId.isEmpty() ? pet.shareId : pet.packageId;
    }

    // =============================================================================================
    // Siblings (the swipe to the next pet)
    // =============================================================================================

    /** Loads the next sibling; $3 opens it when the page and the user are unchanged. */
    public static void onSiblingPull(GalleryPetDetailActivity host) {
        if (host.siblingSwitchInFlight) return;
        int next = host.siblingIndex + 1;
        if (next <= 0 || next >= host.siblingIds.length || host.siblingIds[next].isEmpty()) {
            Toast.makeText(host, "已经是最后一只了", Toast.LENGTH_SHORT).show();
            return;
        }
        host.siblingSwitchInFlight = true;
        GalleryRepository.fetchPublicPet(host.siblingIds[next], new GalleryPetDetailActivity$3(host,
                host.pageEpoch, host.accountId(), next));
    }

    public static void openSiblingPetAt(GalleryPetDetailActivity host, GalleryPet next, int index) {
        host.siblingSwitchInFlight = false;
        host.siblingIndex = index;
        host.bindPet(next);
    }

    public static void clearSiblingSwitchInFlight(GalleryPetDetailActivity host) {
        host.siblingSwitchInFlight = false;
    }

    // =============================================================================================
    // Clicks (GalleryPetClickListener modes 0-8)
    // =============================================================================================

    /** The assets state line: a retry once it offers one. */
    public static void onAssetsPanelClick(GalleryPetDetailActivity host, View view) {
        if (!view.isEnabled()) return;
        view.setEnabled(false);
        host.assetsState.setText("公开资源加载中");
        if (!host.metadataReady) host.loadMetadata();
        else if (host.pet.displayPreview != null) loadDisplayPreviewAt(host, 0);
        else host.loadCatalog();
    }

    /** Back. */
    public static void onHeaderClick(GalleryPetDetailActivity host, View view) {
        host.onBackPressed();
    }

    /** Report. */
    public static void onHeaderClicked(GalleryPetDetailActivity host, View view) {
        if (UserSessionManager.getInstance().getSessionSnapshot() == null) {
            Toast.makeText(host, "登录后才能举报", Toast.LENGTH_SHORT).show();
            return;
        }
        host.showReportSheet();
    }

    /** The hero: the cover in the image viewer. */
    public static void onContentClick(GalleryPetDetailActivity host, View view) {
        String url = host.coverUrl();
        if (url.isEmpty()) return;
        host.openImageViewer(url);
    }

    /** Like or unlike. */
    public static void forwardBuildContentClick(GalleryPetDetailActivity host, View view) {
        if (host.likeInFlight) return;
        if (UserSessionManager.getInstance().getSessionSnapshot() == null) {
            Toast.makeText(host, "登录后才能点赞", Toast.LENGTH_SHORT).show();
            return;
        }
        host.likeInFlight = true;
        host.likeButton.setEnabled(false);
        PetFeedbackClient.setLiked(host, host.likeKey(), !host.liked, new ResultCallbackAdapter(host, 0));
    }

    /** Next sibling. */
    public static void onContentClick2(GalleryPetDetailActivity host, View view) {
        host.mainHandler.post(new GalleryActionRunnable2(host, 3));
    }

    /** The console button: add, remove the imported copy, or withdraw the public display. */
    public static void onBottomBarClick(GalleryPetDetailActivity host, View view) {
        switch (host.action()) {
            case ADD_TO_CONSOLE:
                if (UserSessionManager.getInstance().getSessionSnapshot() == null) {
                    Toast.makeText(host, "请先登录后再加入控制台", Toast.LENGTH_SHORT).show();
                    return;
                }
                host.requestPackage(RESOURCE_ADD);
                return;
            case REMOVE_IMPORTED_COPY:
                new AlertDialog.Builder(host).setTitle("移出控制台")
                        .setMessage("将删除这只从公开展示加入的桌宠副本，公开展示不受影响。")
                        .setPositiveButton("移出", new GalleryDialogClickListener(host, 0))
                        .setNegativeButton("取消", null).show();
                return;
            case CANCEL_PUBLIC_DISPLAY:
                new AlertDialog.Builder(host).setTitle("取消公开展示")
                        .setMessage("取消后其他人将看不到这只桌宠，你控制台中的宠物会保留。")
                        .setPositiveButton("取消公开", new GalleryDialogClickListener(host, 1))
                        .setNegativeButton("再想想", null).show();
                return;
            default:
        }
    }

    /** Summon. */
    public static void onBottomBarClicked(GalleryPetDetailActivity host, View view) {
        if (UserSessionManager.getInstance().getSessionSnapshot() == null) {
            Toast.makeText(host, "请先登录后再召唤", Toast.LENGTH_SHORT).show();
            return;
        }
        if (host.summonPending) return;
        if (host.isBuiltin()) {
            host.mainHandler.post(new GalleryActionRunnable2(host, 0));
            return;
        }
        if (host.localDir != null) {
            summonCustomPackageStep(host, host.localDir, false, host.previewOf(host.localDir));
            return;
        }
        host.requestPackage(RESOURCE_SUMMON);
    }

    /** Replay: the package's idle action in the hero (legacy items). */
    public static void onBottomBarClick2(GalleryPetDetailActivity host, View view) {
        host.mainHandler.post(new GalleryPetTask2(host, host.pageEpoch, 3));
    }

    // =============================================================================================
    // Likes (PetFeedbackClient -> ResultCallbackAdapter -> GalleryTextRunnable)
    // =============================================================================================

    private void loadLikes() {
        if (UserSessionManager.getInstance().getSessionSnapshot() == null || likeKey().isEmpty()) return;
        PetFeedbackClient.loadVisible(this, likeKey(), new ResultCallbackAdapter(this, 1));
    }

    private void renderLike() {
        likeButton.setText((liked ? "已赞 " : "点赞 ") + likeCount);
        likeButton.setTextColor(getResources().getColor(liked ? R.color.gallery_liked : R.color.gallery_text_primary));
        likeButton.setEnabled(!likeInFlight);
    }

    public static void applyLoadedLikeState(int count, GalleryPetDetailActivity host, String error, boolean active) {
        host.runOnUiThread(new GalleryTextRunnable(host, error, active, count, 0));
    }

    /** A read like state: shown unless it failed or a toggle is on its way. */
    public static void relayLikeState(int count, GalleryPetDetailActivity host, String error, boolean active) {
        if (host.isFinishing() || host.isDestroyed() || host.likeInFlight || !TextUtils.isEmpty(error)) return;
        host.liked = active;
        host.likeCount = count;
        host.renderLike();
    }

    public static void applyLikeToggleSecond(int count, GalleryPetDetailActivity host, String error, boolean active) {
        host.runOnUiThread(new GalleryTextRunnable(host, error, active, count, 1));
    }

    /** The answer to a toggle: the server's state and count, or the old state and a message. */
    public static void applyLikeToggleFirst(int count, GalleryPetDetailActivity host, String error, boolean active) {
        if (host.isFinishing() || host.isDestroyed()) return;
        host.likeInFlight = false;
        if (!TextUtils.isEmpty(error)) {
            Toast.makeText(host, error, Toast.LENGTH_SHORT).show();
        } else {
            host.liked = active;
            host.likeCount = count;
        }
        host.renderLike();
    }

    // =============================================================================================
    // Management status and withdraw ($10, $11)
    // =============================================================================================

    private void requestManagementStatus() {
        PetRecord account = UserSessionManager.getInstance().getSessionSnapshot();
        if (account == null || pet.packageId.isEmpty() || managementInFlight) return;
        managementInFlight = true;
        long request = ++managementRequest;
        GalleryRepository.getStatus(pet.packageId, new GalleryPetDetailActivity$10(this, request, pageEpoch,
                galleryPackageKeyOf(this), account));
    }

    public static long getManagementRequest(GalleryPetDetailActivity host) {
        return host.managementRequest;
    }

    public static void clearManagementInFlight(GalleryPetDetailActivity host) {
        host.managementInFlight = false;
    }

    public static void setManagementKnown(GalleryPetDetailActivity host, boolean known) {
        host.managementKnown = known;
    }

    public static void setManagementAllowed(GalleryPetDetailActivity host, boolean allowed) {
        host.managementAllowed = allowed;
    }

    public static void clearWithdrawingPublic(GalleryPetDetailActivity host) {
        host.withdrawingPublic = false;
    }

    public static void onWithdrawConfirmed(GalleryPetDetailActivity host, DialogInterface dialog, int which) {
        if (host.withdrawingPublic) return;
        CoverGenerationClient.Session session;
        try {
            session = CoverGenerationClient.capture(UserSessionManager.getInstance().getSessionSnapshot());
        } catch (IOException error) {
            Toast.makeText(host, "登录状态已失效，请重新登录后再取消公开", Toast.LENGTH_LONG).show();
            return;
        }
        host.withdrawingPublic = true;
        updateAddButtonStep(host);
        GalleryRepository.withdraw(session, host.pet.packageId, new GalleryPetDetailActivity$11(host));
    }

    // =============================================================================================
    // The console button (GalleryDetailActionPolicy)
    // =============================================================================================

    private boolean isBuiltin() {
        for (PetCharacter character : PetRepository.getAllPets()) {
            if (character.getId().equals(pet.packageId)) return true;
        }
        return false;
    }

    private GalleryDetailActionPolicy.Action action() {
        boolean hasPublicDisplay = managementKnown && managementAllowed && !"private".equals(pet.status);
        return GalleryDetailActionPolicy.resolve(isBuiltin(), localDir != null, importedCopy, hasPublicDisplay);
    }

    public static void updateAddButtonStep(GalleryPetDetailActivity host) {
        if (host.pet == null) return;
        MaterialButton button = host.addButton;
        switch (host.action()) {
            case ADD_TO_CONSOLE:
                boolean busy = host.resourceAction == RESOURCE_ADD;
                button.setEnabled(!busy);
                button.setText(!busy ? "加入控制台"
                        : host.downloadPercent >= 0 ? "下载中 " + host.downloadPercent + "%" : "正在加入…");
                break;
            case REMOVE_IMPORTED_COPY:
                button.setEnabled(true);
                button.setText("移出控制台");
                break;
            case CANCEL_PUBLIC_DISPLAY:
                button.setEnabled(!host.withdrawingPublic);
                button.setText(host.withdrawingPublic ? "正在取消公开…" : "取消公开");
                break;
            case ALREADY_IN_CONSOLE:
                button.setEnabled(false);
                button.setText("已在控制台");
                break;
            default:
                button.setEnabled(false);
                button.setText("内置桌宠");
        }
    }

    /** Finds this pet in the account's console (as the creator's own or an imported copy). */
    private void lookUpLocalCopy() {
        PetRecord account = UserSessionManager.getInstance().getSessionSnapshot();
        if (account == null) return;
        long epoch = pageEpoch;
        String packageId = pet.packageId;
        ArrayList<String> dirs = PetSettings.getInstance(this).loadCustomPetDirs();
        WORK.execute(() -> {
            File found = null;
            for (String path : dirs) {
                File dir = new File(path);
                if (dir.isDirectory() && !packageId.isEmpty() && packageId.equals(PetIdentity.resolve(dir, ""))) {
                    found = dir;
                    break;
                }
            }
            PetProvenance provenance = found == null ? null : PetProvenance.read(found);
            File dir = found;
            boolean imported = provenance != null && provenance.isImported();
            runOnUiThread(() -> {
                if (epoch != pageEpoch || !UserSessionManager.getInstance().matchesSession(account)) return;
                localDir = dir;
                importedCopy = imported;
                updateAddButtonStep(this);
            });
        });
    }

    public static void onConfirmRemove(GalleryPetDetailActivity host, DialogInterface dialog, int which) {
        File dir = host.localDir;
        PetRecord account = UserSessionManager.getInstance().getSessionSnapshot();
        if (dir == null || account == null) return;
        long epoch = host.pageEpoch;
        host.addButton.setEnabled(false);
        GalleryImportHelper.Listener listener = (ok, removed, message) -> {
            if (epoch != host.pageEpoch || host.isFinishing()) return;
            Toast.makeText(host, message, Toast.LENGTH_SHORT).show();
            if (ok) {
                host.localDir = null;
                host.importedCopy = false;
            }
            updateAddButtonStep(host);
            updateSummonButtonStep(host);
        };
        GalleryImportHelper.newImportThread(new MultiTaskRunnable(account, host.pet.packageId, dir,
                host.getApplicationContext(), listener, 10)).start();
    }

    // =============================================================================================
    // The public package (GalleryResourceStore) for add, summon and replay
    // =============================================================================================

    private void requestPackage(int purpose) {
        PetRecord account = UserSessionManager.getInstance().getSessionSnapshot();
        if (account == null || pet.shareId.isEmpty()) return;
        resourceAction = purpose;
        downloadPercent = -1;
        if (purpose == RESOURCE_SUMMON) summonPending = true;
        GalleryResourceStore store = GalleryResourceStore.get(this);
        if (resourceSubscription != null) resourceSubscription.close();
        resourceSubscription = store.subscribe(pet.shareId,
                new GalleryResourceListener(pageEpoch, account, this, pet.shareId));
        store.requestPet(pet);
        updateAddButtonStep(this);
        updateSummonButtonStep(this);
    }

    /** A change of the package download; ready packages go to the step that asked for them. */
    public static void onResourceChanged(GalleryPetDetailActivity host, long epoch, PetRecord account, String key,
            GalleryResourceStore.Snapshot snapshot) {
        if (epoch != host.pageEpoch || host.isFinishing() || host.isDestroyed()
                || !key.equals(host.pet.shareId) || host.resourceAction == RESOURCE_NONE) return;
        if (!UserSessionManager.getInstance().matchesSession(account)) {
            host.resourceAction = RESOURCE_NONE;
            host.summonPending = false;
            updateAddButtonStep(host);
            updateSummonButtonStep(host);
            return;
        }
        if (!snapshot.ready() && !snapshot.failed()) {
            host.downloadPercent = snapshot.percent();
            updateAddButtonStep(host);
            return;
        }
        int purpose = host.resourceAction;
        host.resourceAction = RESOURCE_NONE;
        host.downloadPercent = -1;
        if (host.resourceSubscription != null) host.resourceSubscription.close();
        host.resourceSubscription = null;
        if (snapshot.failed()) {
            host.summonPending = false;
            Toast.makeText(host, GalleryLegacyPublicAssets.failureDetail(snapshot.error), Toast.LENGTH_LONG).show();
            if (purpose == RESOURCE_REPLAY) host.assetsState.setText(GalleryLegacyPublicAssets.failureLabel(snapshot.error));
            updateAddButtonStep(host);
            updateSummonButtonStep(host);
            return;
        }
        GalleryPet shown = host.pet;
        if (purpose == RESOURCE_ADD) {
            host.addButton.setText("正在加入…");
            GalleryImportHelper.importToConsoleWithAccount(host, snapshot.file, shown.name, shown.shareId,
                    shown.packageId, account, (ok, dir, message) -> host.onImported(epoch, account, ok, dir, message));
        } else if (purpose == RESOURCE_SUMMON) {
            GalleryImportHelper.importTemporaryForAccount(host, snapshot.file, shown.name, shown.shareId,
                    shown.packageId, account, (ok, dir, message) -> {
                        if (epoch != host.pageEpoch || host.isFinishing()) return;
                        if (!ok || dir == null) {
                            host.summonPending = false;
                            Toast.makeText(host, message, Toast.LENGTH_LONG).show();
                            updateSummonButtonStep(host);
                            return;
                        }
                        host.mainHandler.post(new DeferredActivityTask(host, dir, host.previewOf(dir), true, 4));
                    });
        } else if (purpose == RESOURCE_REPLAY) {
            File cache = new File(host.getCacheDir(), "public_replay");
            new Thread(new DeferredActivityTask2(host, snapshot.file, "", cache, epoch, host.legacyCancel,
                    null, 0L), "ami-gallery-replay").start();
        }
        updateAddButtonStep(host);
    }

    private void onImported(long epoch, PetRecord account, boolean ok, File dir, String message) {
        if (isFinishing() || isDestroyed()) return;
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        if (epoch != pageEpoch) return;
        if (ok && dir != null) {
            localDir = dir;
            importedCopy = true;
            GalleryImportHelper.cachePublicCover(this, dir, pet, account);
        }
        updateAddButtonStep(this);
        updateSummonButtonStep(this);
    }

    /** The pet's preview image in a package folder (pet.json "preview", else preview.webp/png). */
    private File previewOf(File dir) {
        JSONObject petJson = PetIdentity.readJson(new File(dir, PetIdentity.LEGACY_PET_JSON));
        String named = petJson == null ? "" : petJson.optString("preview", "");
        for (String name : new String[] {named, "preview.webp", "preview.png", "base_transparent.webp", "base_transparent.png"}) {
            if (!name.isEmpty() && !name.contains("..") && new File(dir, name).isFile()) return new File(dir, name);
        }
        return new File(dir, "preview.webp");
    }

    // =============================================================================================
    // Summon (FloatingWindowService.commitExplicitSelection)
    // =============================================================================================

    /** The summon button: disabled while a summon runs, "已在桌面" while this pet shows. */
    public static void updateSummonButtonStep(GalleryPetDetailActivity host) {
        if (host.pet == null) return;
        String petId = host.isBuiltin() ? host.pet.packageId
                : host.localDir == null ? host.pet.packageId : PetIdentity.resolve(host.localDir, host.pet.packageId);
        boolean visible = FloatingWindowService.isPetVisible(host.accountId(), petId);
        host.summonButton.setEnabled(!host.summonPending);
        host.summonButton.setText(host.summonPending ? "正在召唤…" : visible ? "已在桌面" : "召唤到桌面");
    }

    public static void summonBuiltinStep(GalleryPetDetailActivity host) {
        String petId = host.pet.packageId;
        host.commitSummon(petId, () -> {
            PetSettings settings = PetSettings.getInstance(host);
            settings.setCurrentPetId(petId);
            settings.setSelectedSummonPetId(petId);
        });
    }

    /** Summons the package in dir (temporary: unpacked only for this start). */
    public static void summonCustomPackageStep(GalleryPetDetailActivity host, File dir, boolean temporary, File preview) {
        String petId = PetIdentity.resolve(dir, "");
        if (petId.isEmpty() || !preview.isFile()) {
            host.summonPending = false;
            Toast.makeText(host, "这只桌宠的资源不完整，暂时无法召唤", Toast.LENGTH_SHORT).show();
            updateSummonButtonStep(host);
            return;
        }
        String name = host.pet.displayTitle;
        host.commitSummon(petId, () -> {
            PetSettings settings = PetSettings.getInstance(host);
            settings.setCustomPetEnabled(true);
            settings.setCustomPetPackageDir(dir.getAbsolutePath());
            settings.setCustomPetImagePath(preview.getAbsolutePath());
            settings.setSelectedCustomPet(dir.getAbsolutePath(), preview.getAbsolutePath());
            settings.setCustomPetName(name);
            settings.setCurrentPetId("custom_local_pet");
            if (!temporary) settings.promoteCustomPetDir(dir.getAbsolutePath());
        });
    }

    /** Asks for the overlay permission first; then switches the desktop pet to petId. */
    private void commitSummon(String petId, Runnable selection) {
        PetRecord account = UserSessionManager.getInstance().getSessionSnapshot();
        FloatingWindowService.PlaybackToken token = FloatingWindowService.capturePlaybackToken();
        if (account == null || token == null) {
            summonPending = false;
            updateSummonButtonStep(this);
            return;
        }
        if (!Settings.canDrawOverlays(this)) {
            summonPending = false;
            updateSummonButtonStep(this);
            showOverlayPrompt(account, petId, token);
            return;
        }
        boolean ready = GalleryDetailLatencyPolicy.readyForExplicitSelection(
                UserSessionManager.getInstance().matchesSession(account), !petId.isEmpty(), metadataReady, true);
        boolean[] committed = {false};
        boolean accepted = ready && FloatingWindowService.commitExplicitSelection(this, token, account.name, petId,
                new ActionDispatchRunnable(selection, 26, committed));
        summonPending = false;
        if (!accepted) {
            Toast.makeText(this, metadataReady ? "桌宠正在切换，请稍后再试" : "公开信息加载完成后再召唤", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, committed[0] ? "已召唤到桌面" : "这只桌宠已在桌面", Toast.LENGTH_SHORT).show();
            displayedStartChecks = 0;
            mainHandler.postDelayed(new GalleryActionRunnable2(this, 1), 500L);
        }
        updateSummonButtonStep(this);
    }

    public static void commitSummonSelection2(Runnable selection, boolean[] committed) {
        selection.run();
        committed[0] = true;
    }

    /** After a start: waits (up to 10 s) until the pet shows, then refreshes the summon button. */
    public static void consumeDisplayedStartStep(GalleryPetDetailActivity host) {
        if (host.isFinishing() || host.isDestroyed()) return;
        updateSummonButtonStep(host);
        if (!"已在桌面".contentEquals(host.summonButton.getText()) && ++host.displayedStartChecks < 20) {
            host.mainHandler.postDelayed(new GalleryActionRunnable2(host, 1), 500L);
        }
    }

    private void showOverlayPrompt(PetRecord account, String petId, FloatingWindowService.PlaybackToken token) {
        LinearLayout content = column(this);
        TextView message = text(this, "桌宠需要“显示在其他应用上层”的权限才能出现在桌面上。", 15);
        content.addView(message);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END);
        TextView later = text(this, "暂不开启", 15);
        TextView open = text(this, "去开启", 15);
        open.setTag("open_overlay_setting");
        buttons.addView(later);
        buttons.addView(open);
        content.addView(buttons);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("开启悬浮窗权限").setView(content).create();
        later.setOnClickListener(new ActionClickListener(this, dialog, account, petId, token, 3));
        open.setOnClickListener(new ActionClickListener(this, dialog, account, petId, token, 3));
        dialog.show();
    }

    /** The overlay prompt: "去开启" opens the system setting, the other choice closes it. */
    public static void onOverlayPermissionChoice(GalleryPetDetailActivity host, AlertDialog dialog, PetRecord account,
            String petId, FloatingWindowService.PlaybackToken token, View view) {
        dialog.dismiss();
        if (!"open_overlay_setting".equals(view.getTag())) {
            Toast.makeText(host, "未开启悬浮窗权限，桌宠无法显示在桌面", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!UserSessionManager.getInstance().matchesSession(account)) return;
        host.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + host.getPackageName())));
    }

    public static void onDialogCloseClick(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    // =============================================================================================
    // Display preview ($5)
    // =============================================================================================

    public static void loadDisplayPreviewAt(GalleryPetDetailActivity host, int attempt) {
        GalleryDisplayPreview.Summary expected = host.pet.displayPreview;
        if (expected == null) return;
        UserSessionManager sessions = UserSessionManager.getInstance();
        PetRecord snapshot = sessions.getSessionSnapshot();
        long generation = sessions.getGeneration();
        String account = host.accountId();
        int request = ++host.displayRequestEpoch;
        BooleanSupplier current = new DisplayPreviewTask(host, request, host.pageEpoch, account, generation, snapshot, 1);
        logDetailLatencyStep(host, "display_metadata_start attempt=" + attempt);
        GalleryRepository.fetchPublicDisplayMetadata(expected.shareId, new GalleryPetDetailActivity$5(host, current,
                SystemClock.uptimeMillis(), expected, host.pageEpoch, account, generation, snapshot, attempt));
    }

    public static boolean isDisplayRequestCurrent(int request, long page, long generation, PetRecord snapshot,
            GalleryPetDetailActivity host, String account) {
        return request == host.displayRequestEpoch && page == host.pageEpoch && host.pageStarted
                && !host.isFinishing() && !host.isDestroyed()
                && currentDisplayAccount(generation, snapshot, host, account);
    }

    /** The same login, of the same generation, as when the request was made. */
    public static boolean currentDisplayAccount(long generation, PetRecord snapshot, GalleryPetDetailActivity host,
            String account) {
        UserSessionManager sessions = UserSessionManager.getInstance();
        return generation == sessions.getGeneration()
                && (snapshot == null ? sessions.getSessionSnapshot() == null : sessions.matchesSession(snapshot))
                && account.equals(host.accountId());
    }

    public static GalleryDisplayPreview getBoundDisplayPreview(GalleryPetDetailActivity host) {
        return host.boundDisplayPreview;
    }

    public static void setBoundDisplayPreview(GalleryPetDetailActivity host, GalleryDisplayPreview preview) {
        host.boundDisplayPreview = preview;
    }

    public static GalleryDisplayPreviewAndroidView getDisplayView(GalleryPetDetailActivity host) {
        return host.displayView;
    }

    public static void setDisplayView(GalleryPetDetailActivity host, GalleryDisplayPreviewAndroidView view) {
        host.displayView = view;
    }

    public static BooleanSupplier getDisplayRenderCurrent(GalleryPetDetailActivity host) {
        return host.displayRenderCurrent;
    }

    public static void setDisplayRenderCurrent(GalleryPetDetailActivity host, BooleanSupplier current) {
        host.displayRenderCurrent = current;
    }

    public static int getDisplayRenderEpoch(GalleryPetDetailActivity host) {
        return host.displayRenderEpoch;
    }

    public static void setDisplayRenderEpoch(GalleryPetDetailActivity host, int epoch) {
        host.displayRenderEpoch = epoch;
    }

    public static String getBoundDisplayWire(GalleryPetDetailActivity host) {
        return host.boundDisplayWire;
    }

    public static void setBoundDisplayWire(GalleryPetDetailActivity host, String wire) {
        host.boundDisplayWire = wire;
    }

    public static DiscoveryDisplayPreviewDialogs getDisplayDialogs(GalleryPetDetailActivity host) {
        return host.displayDialogs;
    }

    public static void setDisplayDialogs(GalleryPetDetailActivity host, DiscoveryDisplayPreviewDialogs dialogs) {
        host.displayDialogs = dialogs;
    }

    /** The display summary of the shown pet; its counts label the asset rows. */
    public static void setDisplaySummary(GalleryPetDetailActivity host, GalleryDisplayPreview.Summary summary) {
        host.displaySummary = summary;
        if (summary == null || host.displayView != null) return;
        host.dynamicAssetsState.setText("动作 " + GalleryDisplayPreview.countLabel(summary.contents.actions));
        host.staticAssetsState.setText("表情 " + GalleryDisplayPreview.countLabel(summary.contents.expressions));
    }

    public static TextView getAssetsState(GalleryPetDetailActivity host) {
        return host.assetsState;
    }

    public static TextView getDynamicAssetsState(GalleryPetDetailActivity host) {
        return host.dynamicAssetsState;
    }

    public static TextView getStaticAssetsState(GalleryPetDetailActivity host) {
        return host.staticAssetsState;
    }

    public static LinearLayout getImageStrip(GalleryPetDetailActivity host) {
        return host.imageStrip;
    }

    public static LinearLayout getActionStrip(GalleryPetDetailActivity host) {
        return host.actionStrip;
    }

    public static LinearLayout getStaticStrip(GalleryPetDetailActivity host) {
        return host.staticStrip;
    }

    public static ImageView getHeroPreview(GalleryPetDetailActivity host) {
        return host.heroPreview;
    }

    public static View getAssetsSkeletonRow(GalleryPetDetailActivity host) {
        return host.assetsSkeletonRow;
    }

    /** Ends the bound display preview and its dialogs. */
    public static void closeDisplayPreviewAction(GalleryPetDetailActivity host) {
        host.displayRenderEpoch++;
        host.displayRenderCurrent = null;
        if (host.displayView != null) host.displayView.close();
        host.displayView = null;
        if (host.displayDialogs != null) host.displayDialogs.close();
        host.displayDialogs = null;
        host.boundDisplayPreview = null;
        host.boundDisplayWire = null;
    }

    /** The list cover in the hero (only the exact public preview path is loaded). */
    public static void showLegacyCoverStep(GalleryPetDetailActivity host) {
        String url = host.coverUrl();
        if (url.isEmpty()) return;
        host.heroPlayer.image(url, new StaticActionRunnable(13), new StaticActionRunnable(12));
    }

    private String coverUrl() {
        String key = galleryPackageKeyOf(this);
        String url = GalleryDetailLatencyPolicy.publicListCover(GALLERY_BASE, key, pet.previewUrl);
        return url.isEmpty() ? GalleryDetailLatencyPolicy.publicListCover(GALLERY_BASE, key, pet.coverThumbnailWebp) : url;
    }

    // =============================================================================================
    // The public catalog: publication (modern) or legacy assets
    // =============================================================================================

    private void loadCatalog() {
        long epoch = pageEpoch;
        String shareId = pet.shareId;
        WORK.execute(() -> {
            JSONObject catalog = null;
            GalleryPublicationPreview preview = null;
            String hash = "";
            String failure = "";
            try {
                String body;
                try (Response response = HTTP.newCall(new Request.Builder()
                        .url(GalleryPublicCatalogClient.countsUrl(GALLERY_BASE, shareId))
                        .header("Cache-Control", "no-cache").get().build()).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException(GalleryResourceErrors.httpError(response.code(),
                                response.body() == null ? null : response.body().byteStream()));
                    }
                    body = response.body().string();
                }
                catalog = GalleryPublicResourcePolicy.parseCatalogResponse(body);
                long revision = catalog.optLong("publication_revision", 0L);
                if (catalog.has("publication")) {
                    preview = GalleryPublicationPreview.parse(catalog.getJSONObject("publication"), revision,
                            GALLERY_BASE, shareId);
                } else {
                    hash = GalleryPublicResourcePolicy.legacy(catalog, GALLERY_BASE, shareId).displayHash;
                }
            } catch (Exception error) {
                Log.w(TAG, "public catalog unavailable", error);
                failure = error.getMessage() == null ? "public_catalog_unavailable" : error.getMessage();
            }
            JSONObject loaded = catalog;
            GalleryPublicationPreview parsed = preview;
            String legacyHash = hash;
            String error = failure;
            runOnUiThread(() -> applyCatalog(epoch, loaded, parsed, legacyHash, error));
        });
    }

    private void applyCatalog(long epoch, JSONObject catalog, GalleryPublicationPreview preview, String hash,
            String error) {
        if (epoch != pageEpoch || isFinishing() || isDestroyed()) return;
        if (assetsSkeletonRow != null) assetsSkeletonRow.setVisibility(View.GONE);
        if (!error.isEmpty()) {
            assetsState.setEnabled(true);
            assetsState.setText(GalleryLegacyPublicAssets.failureLabel(error));
            return;
        }
        if (preview != null) {
            publication = preview;
            renderPublication();
            startSignature();
            return;
        }
        legacyCatalog = catalog;
        legacyHash = hash;
        replayButton.setVisibility(View.VISIBLE);
        JSONArray appearances = catalog.optJSONArray("appearances");
        legacyAppearance = GalleryLegacyPublicAssets.selection(appearances, "");
        renderLegacyAssets();
    }

    // ---- publication ----

    private void renderPublication() {
        imageStrip.removeAllViews();
        for (GalleryPublicationPreview.Appearance appearance : publication.appearances) {
            View tile = tile(this, appearance.image, appearance.name);
            tile.setOnClickListener(new DispatchClickListener(this, 0, appearance));
            imageStrip.addView(tile);
        }
        assetsState.setText("公开预览 · 形象 " + publication.appearances.size());
        GalleryPublicationPreview.Appearance first = publication.appearance(publication.signatureAppearance);
        selectAppearance(first == null ? publication.appearances.get(0) : first);
    }

    private void selectAppearance(GalleryPublicationPreview.Appearance appearance) {
        selectedAppearance = appearance;
        actionStrip.removeAllViews();
        staticStrip.removeAllViews();
        for (GalleryPublicationPreview.Clip clip : appearance.actions.values()) {
            View tile = tile(this, clip.frames.get(0), clip.name);
            tile.setOnClickListener(new DispatchClickListener(this, 1, clip));
            actionStrip.addView(tile);
        }
        for (GalleryPublicationPreview.Expression expression : appearance.expressions) {
            View tile = tile(this, expression.url, expression.name);
            tile.setOnClickListener(new DispatchClickListener(this, 2, expression));
            staticStrip.addView(tile);
        }
        dynamicAssetsState.setText("动作 " + appearance.actions.size());
        staticAssetsState.setText("表情 " + appearance.expressions.size());
    }

    /** An appearance: its actions and expressions below, its interactions in the hero. */
    public static void onPublicationAppearanceClick(GalleryPetDetailActivity host,
            GalleryPublicationPreview.Appearance appearance, View view) {
        if (host.publication == null) return;
        host.selectAppearance(appearance);
        if (host.signature != null) host.signature.close();
        host.signature = null;
        Glide.with(host).clear(host.heroPreview);
        InteractionSequence sequence;
        try {
            sequence = host.publication.sequence(appearance.id, new Random());
        } catch (RuntimeException error) {
            host.heroPlayer.image(appearance.image, new StaticActionRunnable(12));
            return;
        }
        long token = ++host.interactionToken;
        host.mainHandler.post(new GalleryAppearanceRunnable(host, host.pageEpoch, token, appearance, sequence, 0));
    }

    /** Plays the appearance's next interaction in the hero; its end comes to onPublicationInteraction. */
    public static void runPublicationInteraction(GalleryPetDetailActivity host, long epoch, long token,
            GalleryPublicationPreview.Appearance appearance, InteractionSequence sequence) {
        if (epoch != host.pageEpoch || token != host.interactionToken || host.isFinishing()) {
            sequence.cancel();
            return;
        }
        String id = sequence.begin(System.currentTimeMillis());
        GalleryPublicationPreview.Clip clip = id == null ? null : appearance.actions.get(id);
        if (clip == null) {
            sequence.cancel();
            host.heroPlayer.image(appearance.image, new StaticActionRunnable(12));
            return;
        }
        GalleryAppearanceRunnable done = new GalleryAppearanceRunnable(host, epoch, token, appearance, sequence, 1);
        host.heroPlayer.clip(clip, false, done, done);
    }

    /** An interaction ended: the idle (or the appearance image) shows until the next one. */
    public static void onPublicationInteraction(GalleryPetDetailActivity host, long epoch, long token,
            GalleryPublicationPreview.Appearance appearance, InteractionSequence sequence) {
        if (epoch != host.pageEpoch || token != host.interactionToken || host.isFinishing()) return;
        sequence.completed(System.currentTimeMillis());
        if (appearance.idle != null) host.heroPlayer.clip(appearance.idle, true, new StaticActionRunnable(12), new StaticActionRunnable(12));
        else host.heroPlayer.image(appearance.image, new StaticActionRunnable(12));
        host.mainHandler.postDelayed(new GalleryAppearanceRunnable(host, epoch, token, appearance, sequence, 0), 3000L);
    }

    public static void onPublicationClipClick(GalleryPetDetailActivity host, GalleryPublicationPreview.Clip clip,
            View view) {
        host.showPublicationMedia(clip.name, clip, null, clip.frames.get(0), false);
    }

    public static void onExpressionClick(GalleryPetDetailActivity host, GalleryPublicationPreview.Expression expression,
            View view) {
        host.showPublicationMedia(expression.name, null, expression.animated ? expression.url : null, expression.url,
                expression.animated);
    }

    /** A medium of the publication in a dialog, with its export buttons. */
    private void showPublicationMedia(String title, GalleryPublicationPreview.Clip clip, String gifUrl, String stillUrl,
            boolean animated) {
        Dialog dialog = new Dialog(this);
        LinearLayout content = column(this);
        TextView heading = text(this, title, 17);
        ImageView media = new ImageView(this);
        media.setScaleType(ImageView.ScaleType.FIT_CENTER);
        media.setOnClickListener(new DialogCloseClickListener(dialog, 0));
        MaterialButton primary = new MaterialButton(this);
        MaterialButton secondary = new MaterialButton(this);
        primary.setText(animated ? "保存 GIF" : "保存图片");
        secondary.setText("保存为 PNG");
        TextView close = text(this, "关闭", 15);
        close.setOnClickListener(new DialogCloseClickListener(dialog, 1));
        content.addView(heading);
        content.addView(media, new LinearLayout.LayoutParams(-1, dp(this, 300)));
        content.addView(primary);
        if (animated) content.addView(secondary);
        content.addView(close);
        dialog.setContentView(content);
        AtomicBoolean cancelled = new AtomicBoolean();
        AtomicBoolean busy = new AtomicBoolean();
        long epoch = pageEpoch;
        String mediaUrl = animated ? gifUrl : stillUrl;
        primary.setOnClickListener(new PublicationMediaClickListener(this, dialog, epoch, mediaUrl, stillUrl, animated,
                cancelled, busy, primary, secondary, 0));
        secondary.setOnClickListener(new PublicationMediaClickListener(this, dialog, epoch, mediaUrl, stillUrl, animated,
                cancelled, busy, secondary, primary, 1));
        GalleryPublicationPreview.Player player = new GalleryPublicationPreview.Player(media);
        dialog.setOnDismissListener(new GalleryDismissListener(this, cancelled, player, dialog, 0));
        dialog.show();
        Runnable failure = new GalleryDialogRunnable(this, dialog, cancelled, 1);
        if (clip != null) player.clip(clip, true, new StaticActionRunnable(12), failure);
        else if (gifUrl != null) player.gif(gifUrl, true, new StaticActionRunnable(12), failure);
        else player.image(stillUrl, failure);
    }

    public static void releasePlayerOnDismiss(GalleryPetDetailActivity host, AtomicBoolean cancelled,
            GalleryPublicationPreview.Player player, Dialog dialog, DialogInterface dismissed) {
        cancelled.set(true);
        player.stop();
    }

    public static void releasePreviewOnDismiss(GalleryPetDetailActivity host, AtomicBoolean cancelled,
            GalleryPublicationPreview.Player player, Dialog dialog, DialogInterface dismissed) {
        cancelled.set(true);
        player.stop();
        host.mainHandler.post(new ActionDispatchRunnable(host, 27, dialog));
    }

    public static void dismissPublicationMediaDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    public static void onPublicationMediaClose(Dialog dialog, View view) {
        dialog.dismiss();
    }

    // ---- signature ----

    /** The publication's signature plays first: its frames downloaded, then shown in the hero. */
    private void startSignature() {
        GalleryPublicationPreview.Appearance appearance = publication.appearance(publication.signatureAppearance);
        if (appearance == null) return;
        AtomicBoolean cancelled = new AtomicBoolean();
        long epoch = pageEpoch;
        if (!"action".equals(publication.signatureKind)) {
            GalleryPublicationPreview.Expression expression = appearance.expression(publication.signatureMedia);
            if (expression != null && expression.animated) heroPlayer.gif(expression.url, true, new StaticActionRunnable(12), new StaticActionRunnable(12));
            else heroPlayer.image(expression != null ? expression.url : appearance.image, new StaticActionRunnable(12));
            return;
        }
        GalleryPublicationPreview.Clip clip = appearance.actions.get(publication.signatureMedia);
        PlaybackSignatureListener listener = new PlaybackSignatureListener(cancelled, clip, epoch);
        signature = listener;
        listener.ready = new GalleryPetTask(this, listener, 0);
        listener.frame = new GalleryPetTask(this, listener, 1);
        listener.accept = new GalleryPetTask(this, listener, 2);
        if (localDir != null) {
            mainHandler.post(new DeferredFileActionTask(this, cancelled, epoch, localDir, clip));
            return;
        }
        BiConsumer consumer = new GalleryFileListConsumer(this, cancelled, listener, clip, listener.ready,
                listener.frame, listener.accept, epoch);
        File cache = new File(getCacheDir(), "public_signature");
        WORK.execute(() -> {
            File dir = null;
            try {
                dir = GalleryLegacyReplay.createReplayDirectory(cache);
                List<String> paths = GalleryLegacyReplay.prefetch(clip.frames, dir, cancelled,
                        "signature\n" + galleryPackageKeyOf(this) + "\n" + publication.revision);
                mainHandler.post(new ActionDispatchRunnable2(consumer, dir, paths, 19));
            } catch (IOException | RuntimeException error) {
                Log.w(TAG, "signature frames unavailable", error);
                GalleryLegacyReplay.deleteCache(dir);
                mainHandler.post(() -> {
                    if (epoch == pageEpoch && !cancelled.get()) heroPlayer.clip(clip, true, new StaticActionRunnable(12), new StaticActionRunnable(12));
                });
            }
        });
    }

    public static void deliverFileList(BiConsumer consumer, File dir, List files) {
        consumer.accept(dir, files);
    }

    public static void startPublicationSignature(GalleryPetDetailActivity host, AtomicBoolean cancelled,
            PlaybackSignatureListener listener, GalleryPublicationPreview.Clip clip, GalleryPetTask ready,
            GalleryPetTask frame, GalleryPetTask accept, long epoch, File dir, List files) {
        if (cancelled.get() || epoch != host.pageEpoch || host.signature != listener || files == null || files.isEmpty()) {
            if (host.localDir == null || dir != host.localDir) GalleryLegacyReplay.deleteCache(dir);
            return;
        }
        if (dir != host.localDir) listener.directory = dir;
        listener.frames = new ArrayList<>();
        for (Object file : files) listener.frames.add(String.valueOf(file));
        listener.index = 0;
        listener.ready = ready;
        listener.frame = frame;
        listener.accept = accept;
        host.heroPlayer.stop();
        host.mainHandler.post(ready);
    }

    private boolean signatureCurrent(PlaybackSignatureListener listener) {
        return !listener.cancelled.get() && listener.epoch == pageEpoch && signature == listener
                && !isFinishing() && !isDestroyed();
    }

    public static void onPublicationSignatureReady(GalleryPetDetailActivity host, PlaybackSignatureListener listener) {
        if (!host.signatureCurrent(listener)) return;
        if (host.assetsSkeletonRow != null) host.assetsSkeletonRow.setVisibility(View.GONE);
        host.showLocalFrame(listener.frames.get(0));
        logDetailLatencyStep(host, "signature_ready frames=" + listener.frames.size());
        host.mainHandler.postDelayed(listener.frame, listener.clip.intervalMs);
    }

    public static void onPublicationSignatureFrame(GalleryPetDetailActivity host, PlaybackSignatureListener listener) {
        if (!host.signatureCurrent(listener)) return;
        listener.index++;
        if (listener.index >= listener.frames.size()) {
            listener.index = 0;
            if (!listener.accepted) host.mainHandler.post(listener.accept);
        }
        host.showLocalFrame(listener.frames.get(listener.index));
        host.mainHandler.postDelayed(listener.frame, listener.clip.intervalMs);
    }

    /** One full pass of the signature played. */
    public static void onPlaybackSignatureAccepted(GalleryPetDetailActivity host, PlaybackSignatureListener listener) {
        if (!host.signatureCurrent(listener)) return;
        listener.accepted = true;
        logDetailLatencyStep(host, "signature_accepted");
        updateSummonButtonStep(host);
    }

    private void showLocalFrame(String path) {
        Glide.with(this).load(new File(path)).dontAnimate().into(heroPreview);
    }

    // ---- legacy catalog ----

    private void renderLegacyAssets() {
        JSONObject catalog = legacyCatalog;
        String shareId = pet.shareId;
        long updatedAt = catalog.optLong("updated_at", pet.updatedAt);
        JSONArray appearances = catalog.optJSONArray("appearances");
        legacyTiles.clear();
        imageStrip.removeAllViews();
        actionStrip.removeAllViews();
        staticStrip.removeAllViews();
        try {
            if (appearances != null && appearances.length() > 1) {
                LinearLayout chips = new LinearLayout(this);
                for (int i = 0; i < appearances.length(); i++) {
                    JSONObject appearance = appearances.optJSONObject(i);
                    if (appearance == null) continue;
                    String id = appearance.optString("id", "");
                    TextView chip = text(this, GalleryLegacyPublicAssets.displayName(appearance), 14);
                    chip.setTextColor(id.equals(legacyAppearance) ? Color.rgb(255, 138, 61) : Color.DKGRAY);
                    chip.setOnClickListener(new OperationTracker(this, id, i, 1));
                    chips.addView(chip);
                }
                imageStrip.addView(chips);
            }
            JSONArray images = GalleryLegacyPublicAssets.filter(catalog.optJSONArray("images"), shareId, updatedAt, legacyHash);
            JSONArray actions = GalleryLegacyPublicAssets.filter(catalog.optJSONArray("actions"), shareId, updatedAt, legacyHash);
            JSONArray expressions = GalleryLegacyPublicAssets.expressions(catalog.optJSONArray("expressions"), shareId,
                    legacyHash, appearances);
            if (!legacyAppearance.isEmpty()) {
                actions = GalleryLegacyPublicAssets.group(actions, appearances, legacyAppearance, false);
                expressions = GalleryLegacyPublicAssets.group(expressions, appearances, legacyAppearance, false);
            }
            addLegacyTiles(imageStrip, images, "image");
            addLegacyTiles(actionStrip, actions, "action");
            addLegacyTiles(staticStrip, expressions, "expression");
            assetsState.setText(GalleryLegacyPublicAssets.categorySummary(catalog, "images", "形象", images.length()));
            dynamicAssetsState.setText(GalleryLegacyPublicAssets.localCount("动作", "动作", actions.length()));
            staticAssetsState.setText(GalleryLegacyPublicAssets.expressionVariantSummary(catalog, expressions.length(),
                    true, "表情", expressions.length()));
        } catch (Exception error) {
            Log.w(TAG, "legacy assets unusable", error);
            assetsState.setEnabled(true);
            assetsState.setText(GalleryLegacyPublicAssets.failureLabel(error.getMessage()));
        }
    }

    private void addLegacyTiles(LinearLayout strip, JSONArray items, String kind) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString()).put("tile_kind", kind);
            String thumb = item.optString("thumb_url", "");
            if (thumb.isEmpty() && item.optJSONObject("variants") != null) {
                JSONObject variants = item.getJSONObject("variants");
                JSONObject variant = variants.optJSONObject("static") != null
                        ? variants.getJSONObject("static") : variants.getJSONObject("animated");
                thumb = variant.optString("thumb_url", "");
            }
            View tile = tile(this, thumb.isEmpty() ? "" : GALLERY_BASE + thumb, GalleryLegacyPublicAssets.displayName(item));
            tile.setOnClickListener(new PetClickListener(this, legacyTiles.size(), 3));
            legacyTiles.add(item);
            strip.addView(tile);
        }
    }

    /** An appearance chip of a legacy catalog: its actions and expressions only. */
    public static void onRenderAssetsTab(GalleryPetDetailActivity host, String appearanceId, int position, View view) {
        if (host.legacyCatalog == null || appearanceId.equals(host.legacyAppearance)) return;
        host.legacyAppearance = appearanceId;
        host.mainHandler.post(new ScrollTaskRunnable(position, 5, host));
    }

    /** Renders the legacy assets again and keeps the chip at position in view. */
    public static void forwardRenderAssets(GalleryPetDetailActivity host, int position) {
        if (host.legacyCatalog == null) return;
        host.renderLegacyAssets();
        View chips = host.imageStrip.getChildCount() > 0 ? host.imageStrip.getChildAt(0) : null;
        if (chips instanceof LinearLayout && position < ((LinearLayout) chips).getChildCount()) {
            host.imageScroll.smoothScrollTo(((LinearLayout) chips).getChildAt(position).getLeft(), 0);
        }
    }

    /** A legacy tile: an image opens the viewer, an action its preview, an expression its dialog. */
    public static void onRenderAssetsClick(GalleryPetDetailActivity host, int index, View view) {
        if (index < 0 || index >= host.legacyTiles.size()) return;
        JSONObject item = host.legacyTiles.get(index);
        switch (item.optString("tile_kind")) {
            case "image":
                host.openImageViewer(GALLERY_BASE + item.optString("thumb_url"));
                return;
            case "action":
                host.showLegacyAction(item);
                return;
            default:
                host.showLegacyExpression(item);
        }
    }

    /** The two asset rows: actions (dynamic) or expressions (static). */
    public static void onAssetTabClick(GalleryPetDetailActivity host, boolean dynamic, View view) {
        host.mainHandler.post(new ActionDispatchRunnable2(host, dynamic ? host.actionStrip : host.staticStrip,
                dynamic ? host.staticStrip : host.actionStrip, 22));
        host.dynamicAssetsState.setTextColor(host.getResources().getColor(dynamic ? R.color.gallery_accent : R.color.gallery_text_secondary));
        host.staticAssetsState.setTextColor(host.getResources().getColor(dynamic ? R.color.gallery_text_secondary : R.color.gallery_accent));
    }

    public static void updateLayouts(GalleryPetDetailActivity host, LinearLayout shown, LinearLayout hidden) {
        shown.setVisibility(View.VISIBLE);
        hidden.setVisibility(View.GONE);
    }

    /** A state line and its detail, from a worker. */
    public static void onGalleryTextPair(GalleryPetDetailActivity host, String state, String detail) {
        if (host.isFinishing() || host.isDestroyed()) return;
        host.assetsState.setText(state);
        if (!TextUtils.isEmpty(detail)) Toast.makeText(host, detail, Toast.LENGTH_SHORT).show();
    }

    /** Shows a prepared dialog only while what it belongs to is current. */
    public static void onDialogTask(GalleryPetDetailActivity host, BooleanSupplier current, Dialog dialog) {
        if (current.getAsBoolean() && !host.isFinishing() && !host.isDestroyed()) dialog.show();
        else dialog.dismiss();
    }

    /** Closes a dialog of the page later, if the page still shows the same pet. */
    public static void handleDialogDelay(GalleryPetDetailActivity host, Dialog dialog, long epoch) {
        if (epoch == host.pageEpoch && dialog.isShowing() && !host.isFinishing()) dialog.dismiss();
    }

    // ---- legacy action preview ----

    private void showLegacyAction(JSONObject item) {
        List<String> frames = GalleryLegacyReplay.publicFrames(item, pet.shareId, legacyHash, GALLERY_BASE);
        if (frames.isEmpty()) {
            Toast.makeText(this, "这个动作的公开帧暂不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        Dialog dialog = new Dialog(this);
        LinearLayout content = column(this);
        content.addView(text(this, GalleryLegacyPublicAssets.displayName(item), 17));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(image, new LinearLayout.LayoutParams(-1, dp(this, 300)));
        TextView close = text(this, "关闭", 15);
        close.setOnClickListener(new DialogCloseClickListener(dialog, 5));
        content.addView(close);
        dialog.setContentView(content);
        AtomicBoolean cancelled = new AtomicBoolean();
        GalleryPublicationPreview.Player player = new GalleryPublicationPreview.Player(image);
        dialog.setOnDismissListener(new GalleryDismissListener(this, cancelled, player, dialog, 1));
        dialog.show();
        int interval = item.optInt("interval_ms", (int) LEGACY_FRAME_MS);
        player.clip(new GalleryPublicationPreview.Clip(item.optString("id"), item.optString("name"), frames,
                        Math.max(1, Math.min(60_000, interval))), true, new StaticActionRunnable(14),
                new GalleryDialogRunnable(this, dialog, cancelled, 1));
    }

    /** The action preview failed: it closes with a note. */
    public static void forwardActionPreviewDismiss(GalleryPetDetailActivity host, Dialog dialog, AtomicBoolean cancelled) {
        if (cancelled.get()) return;
        Toast.makeText(host, "预览加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    public static void closeActionPreview(Dialog dialog, View view) {
        dialog.dismiss();
    }

    public static void onActionPreviewDismissed(GalleryPetDetailActivity host, Dialog dialog) {
        logDetailLatencyStep(host, "action_preview_closed");
    }

    // ---- legacy expression ----

    private void showLegacyExpression(JSONObject item) {
        JSONObject variants = item.optJSONObject("variants");
        if (variants == null) return;
        JSONObject variant = variants.optJSONObject("animated") != null
                ? variants.optJSONObject("animated") : variants.optJSONObject("static");
        String url = GALLERY_BASE + variant.optString("source_url");
        Dialog dialog = new Dialog(this);
        LinearLayout content = column(this);
        content.addView(text(this, GalleryLegacyPublicAssets.displayName(item), 17));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(image, new LinearLayout.LayoutParams(-1, dp(this, 260)));
        TextView close = text(this, "关闭", 15);
        close.setOnClickListener(new DialogCloseClickListener(dialog, 4));
        content.addView(close);
        dialog.setContentView(content);
        AtomicBoolean cancelled = new AtomicBoolean();
        dialog.setOnDismissListener(d -> cancelled.set(true));
        dialog.show();
        String extension = url.contains(".gif?") ? ".gif" : ".img";
        File file = new File(new File(getCacheDir(), "public_expression"), "expression_" + pageEpoch + extension);
        WORK.execute(new GalleryPetLoadTask(this, file, UserSessionManager.getInstance().getSessionSnapshot(), url,
                cancelled, dialog, pageEpoch, SystemClock.uptimeMillis(), GalleryLegacyPublicAssets.displayName(item),
                new GalleryDialogRunnable(this, dialog, cancelled, 0), image));
    }

    /** Worker: downloads the expression to file and decodes it; the drawable goes to the dialog. */
    public static void runLegacyExpression(GalleryPetDetailActivity host, File file, PetRecord account, String url,
            AtomicBoolean cancelled, Dialog dialog, long epoch, long started, String label, GalleryDialogRunnable done,
            ImageView image) {
        Drawable drawable = null;
        try {
            File folder = file.getParentFile();
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("expression_cache_unavailable");
            try (Response response = HTTP.newCall(new Request.Builder().url(url).get().build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) throw new IOException("HTTP_" + response.code());
                try (InputStream input = response.body().byteStream(); FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16_384];
                    long total = 0;
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        total += read;
                        if (cancelled.get() || total > GalleryLegacyReplay.MAX_FRAME_BYTES) throw new IOException("expression_cancelled_or_too_large");
                        output.write(buffer, 0, read);
                    }
                }
            }
            drawable = Glide.with(host.getApplicationContext()).load(file).submit().get(15, TimeUnit.SECONDS);
        } catch (Exception error) {
            Log.w(TAG, "legacy expression unavailable", error);
        } finally {
            file.delete();
        }
        host.mainHandler.post(new GalleryPetLoadTask(host, account, url, cancelled, dialog, epoch, started, label,
                drawable, done, image));
    }

    public static void forwardLegacyExpression(GalleryPetDetailActivity host, PetRecord account, String url,
            AtomicBoolean cancelled, Dialog dialog, long epoch, long started, String label, Drawable drawable,
            Runnable done, ImageView image) {
        if (cancelled.get() || epoch != host.pageEpoch || host.isFinishing()
                || !UserSessionManager.getInstance().matchesSession(account)) return;
        if (drawable == null) {
            Toast.makeText(host, "表情加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            return;
        }
        image.setImageDrawable(drawable);
        if (drawable instanceof Animatable) ((Animatable) drawable).start();
        logDetailLatencyStep(host, "legacy_expression_ready elapsed_ms=" + (SystemClock.uptimeMillis() - started) + " " + label);
        done.run();
    }

    /** The expression shows: the dialog closes by itself after a while. */
    public static void onLegacyExpressionAction(GalleryPetDetailActivity host, Dialog dialog, AtomicBoolean cancelled) {
        if (cancelled.get()) return;
        host.mainHandler.postDelayed(new GalleryTaskRunnable(host, dialog, host.pageEpoch, 4), 15_000L);
    }

    public static void onLegacyExpressionClose(Dialog dialog, View view) {
        dialog.dismiss();
    }

    // ---- legacy package replay ----

    /** The replay button: prepared frames play again, else the package is fetched first. */
    public static void runLegacyPackageReplay(GalleryPetDetailActivity host, long epoch) {
        if (epoch != host.pageEpoch) return;
        if (!host.legacyFrames.isEmpty()) host.mainHandler.post(new GalleryPetTask2(host, epoch, 0));
        else host.mainHandler.post(new GalleryPetTask2(host, epoch, 2));
    }

    public static void runPrepareLegacyReplay(GalleryPetDetailActivity host, long epoch) {
        if (epoch != host.pageEpoch || host.resourceAction != RESOURCE_NONE) return;
        if (UserSessionManager.getInstance().getSessionSnapshot() == null) {
            Toast.makeText(host, "请先登录后再播放", Toast.LENGTH_SHORT).show();
            return;
        }
        host.assetsState.setText("动作准备中…");
        host.requestPackage(RESOURCE_REPLAY);
    }

    /** Worker: takes the frames of one action (entry, or the idle one) out of the package zip. */
    public static void runLegacyReplayAsset(GalleryPetDetailActivity host, File zip, String entry, File cache, long epoch,
            AtomicBoolean cancelled, GalleryResourceStore.Subscription subscription, long mask) {
        if (subscription != null) subscription.close();
        File dir = null;
        List<String> frames = new ArrayList<>();
        try (ZipFile archive = new ZipFile(zip)) {
            String folder = replayFolder(archive, entry);
            if (folder == null) throw new IOException("public_replay_frames_missing");
            dir = GalleryLegacyReplay.createReplayDirectory(cache);
            List<File> files = new ArrayList<>();
            long total = 0;
            for (Enumeration<? extends ZipEntry> entries = archive.entries(); entries.hasMoreElements(); ) {
                ZipEntry item = entries.nextElement();
                String name = item.getName();
                if (item.isDirectory() || !name.startsWith(folder) || name.substring(folder.length()).contains("/")
                        || !GalleryLegacyReplay.numberedFrame(name.substring(folder.length()))) continue;
                if (cancelled.get()) throw new IOException("public_replay_cancelled");
                File out = new File(dir, String.format(java.util.Locale.US, "%06d_%s", files.size(),
                        name.substring(folder.length())));
                try (InputStream input = archive.getInputStream(item); FileOutputStream output = new FileOutputStream(out)) {
                    total += GalleryLegacyReplay.copyFrame(input, output, GalleryLegacyReplay.MAX_REPLAY_BYTES - total, cancelled);
                }
                files.add(out);
            }
            files.sort(new SortComparator(1));
            for (File file : files) frames.add(file.getAbsolutePath());
            if (frames.isEmpty()) throw new IOException("public_replay_frames_missing");
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "legacy replay unavailable", error);
            GalleryLegacyReplay.deleteCache(dir);
            host.mainHandler.post(new ActionDispatchRunnable2(host, "动作预览暂不可用", "", 21));
            return;
        }
        File prepared = dir;
        host.mainHandler.post(() -> {
            if (epoch != host.pageEpoch || cancelled.get()) {
                GalleryLegacyReplay.deleteCache(prepared);
                return;
            }
            if (host.legacyReplayDir != null) GalleryLegacyReplay.deleteCache(host.legacyReplayDir);
            host.legacyReplayDir = prepared;
            host.legacyFrames = frames;
            host.mainHandler.post(new GalleryPetTask2(host, epoch, 1));
        });
    }

    /** The folder of entry's frames, or of the idle action, or of the first action with frames. */
    private static String replayFolder(ZipFile archive, String entry) {
        String idle = null;
        String first = null;
        for (Enumeration<? extends ZipEntry> entries = archive.entries(); entries.hasMoreElements(); ) {
            String name = entries.nextElement().getName();
            int slash = name.lastIndexOf('/');
            if (slash < 0 || name.contains("..") || !GalleryLegacyReplay.numberedFrame(name.substring(slash + 1))) continue;
            String folder = name.substring(0, slash + 1);
            if (!folder.matches("(?:[^/]+/)?actions/[A-Za-z0-9_-]+/(?:frames/)?")) continue;
            if (!entry.isEmpty() && folder.contains("/" + entry + "/")) return folder;
            if (idle == null && folder.contains("/ACT_IDLE_NORMAL/")) idle = folder;
            if (first == null) first = folder;
        }
        return entry.isEmpty() ? (idle != null ? idle : first) : null;
    }

    /** A clip of the publication from the package in dir (the pet is in the console already). */
    public static void runLegacyPackageReplay(GalleryPetDetailActivity host, AtomicBoolean cancelled, long epoch,
            File dir, GalleryPublicationPreview.Clip clip) {
        List<String> files = new ArrayList<>();
        String marker = "/file/";
        for (String url : clip.frames) {
            int at = url.indexOf(marker);
            int query = url.indexOf('?');
            String path = at < 0 ? "" : url.substring(at + marker.length(), query < 0 ? url.length() : query);
            File file = new File(dir, path);
            if (path.isEmpty() || path.contains("..") || !file.isFile()) {
                files.clear();
                break;
            }
            files.add(file.getAbsolutePath());
        }
        if (files.isEmpty()) {
            if (epoch == host.pageEpoch && !cancelled.get()) host.heroPlayer.clip(clip, true, new StaticActionRunnable(12), new StaticActionRunnable(12));
            return;
        }
        PlaybackSignatureListener listener = host.signature;
        if (listener == null) return;
        startPublicationSignature(host, cancelled, listener, clip, listener.ready, listener.frame, listener.accept,
                epoch, dir, files);
    }

    public static void onReplayPrepared(GalleryPetDetailActivity host, long epoch) {
        if (epoch != host.pageEpoch || host.legacyFrames.isEmpty()) return;
        host.assetsState.setText("动作预览 · " + host.legacyFrames.size() + " 帧");
        host.mainHandler.post(new GalleryPetTask2(host, epoch, 0));
    }

    public static void runLegacyReplay(GalleryPetDetailActivity host, long epoch) {
        if (epoch != host.pageEpoch || host.legacyFrames.isEmpty()) return;
        host.heroPlayer.stop();
        host.interactionToken++;
        host.mainHandler.post(new GalleryActionRunnable(host, epoch, 0L, host.legacyReplayDir.getAbsolutePath(), 0));
    }

    /** Shows frame index of the prepared replay and schedules the next. */
    public static void runLegacyIdleFrameAt(GalleryPetDetailActivity host, long epoch, long index, String replay) {
        if (epoch != host.pageEpoch || host.legacyReplayDir == null
                || !replay.equals(host.legacyReplayDir.getAbsolutePath()) || host.isFinishing()) return;
        host.showLocalFrame(host.legacyFrames.get((int) index));
        host.mainHandler.postDelayed(new GalleryActionRunnable(host, epoch, index + 1, replay, 1), LEGACY_FRAME_MS);
    }

    /** The next frame: after the last one the replay ends on the first frame. */
    public static void runLegacyIdleFrameWith(GalleryPetDetailActivity host, long epoch, long index, String replay) {
        if (epoch != host.pageEpoch || host.legacyFrames.isEmpty()) return;
        if (index >= host.legacyFrames.size()) {
            host.showLocalFrame(host.legacyFrames.get(0));
            return;
        }
        runLegacyIdleFrameAt(host, epoch, index, replay);
    }

    /** Frames in number order (000003_frame_2.png before 000004_frame_10.png), then by name. */
    public static int compareActionFrames(File first, File second) {
        int order = frameNumber(first.getName()).compareTo(frameNumber(second.getName()));
        return order != 0 ? order : first.getName().compareTo(second.getName());
    }

    private static BigInteger frameNumber(String name) {
        int underscore = name.indexOf('_');
        String stem = (underscore >= 0 ? name.substring(underscore + 1) : name).replaceAll("\\..*$", "");
        String digits = stem.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? BigInteger.ZERO : new BigInteger(digits);
    }

    // The no-op lambda bodies StaticActionRunnable names (a step with nothing to do).
    public static void runLegacyIdleFrame() {}

    public static void runLegacyExpression() {}

    public static void runPublicationMediaStep() {}

    public static void runPendingStep() {}

    public static void runActionPreview() {}

    // =============================================================================================
    // Export of a publication medium (AMi.gif / AMi.png)
    // =============================================================================================

    public static void onPublicationMediaAction(GalleryPetDetailActivity host, Dialog dialog, long epoch, String url,
            String stillUrl, boolean animated, AtomicBoolean cancelled, AtomicBoolean busy, MaterialButton button,
            MaterialButton other, View view) {
        host.startExport(dialog, epoch, url, animated, cancelled, busy, button, other);
    }

    public static void onPublicationMediaSecondaryAction(GalleryPetDetailActivity host, Dialog dialog, long epoch,
            String url, String stillUrl, boolean animated, AtomicBoolean cancelled, AtomicBoolean busy,
            MaterialButton button, MaterialButton other, View view) {
        host.startExport(dialog, epoch, stillUrl, false, cancelled, busy, button, other);
    }

    private void startExport(Dialog dialog, long epoch, String url, boolean gif, AtomicBoolean cancelled,
            AtomicBoolean busy, MaterialButton button, MaterialButton other) {
        if (publication == null || !busy.compareAndSet(false, true)) return;
        String label = button.getText().toString();
        button.setEnabled(false);
        other.setEnabled(false);
        button.setText("保存中…");
        File pictures = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File target = new File(pictures == null ? getFilesDir() : pictures, "AMi");
        File output = new File(target, gif ? "AMi.gif" : "AMi.png");
        new Thread(new GalleryDownloadRunnable(this, cancelled, busy, dialog, epoch, url, target, output, button, label,
                other, gif, true), "ami-publication-export").start();
    }

    /** Worker: the medium, checked and normalized, saved as AMi.gif or AMi.png. */
    public static void runPublicationExport(GalleryPetDetailActivity host, AtomicBoolean cancelled, AtomicBoolean busy,
            Dialog dialog, long epoch, String url, File target, File output, MaterialButton button, String label,
            MaterialButton other, boolean gif, boolean notify) {
        String result;
        boolean ok;
        try {
            File saved = GalleryPublicationPreview.prepareExport(GALLERY_BASE, galleryPackageKeyOf(host),
                    host.publication.revision, url, gif, target, () -> !shouldCancelExport(cancelled, url));
            result = saved.getAbsolutePath();
            ok = true;
        } catch (Exception error) {
            Log.w(TAG, "publication export failed", error);
            result = error.getMessage() == null ? "" : error.getMessage();
            ok = false;
        }
        host.mainHandler.post(new GalleryDownloadRunnable(host, epoch, url, gif, target, cancelled, label, busy, dialog,
                button, result, other, ok));
    }

    /** Whether an export should stop (its dialog was closed, or it names no medium). */
    public static boolean shouldCancelExport(AtomicBoolean cancelled, String url) {
        return cancelled.get() || url == null || url.isEmpty();
    }

    public static void onPublicationExportDone(GalleryPetDetailActivity host, long epoch, String url, boolean gif,
            File target, AtomicBoolean cancelled, String label, AtomicBoolean busy, Dialog dialog, MaterialButton button,
            String result, MaterialButton other, boolean ok) {
        if (host.isFinishing() || host.isDestroyed()) return;
        if (!cancelled.get()) {
            Toast.makeText(host, ok ? "已保存到 " + result : "保存失败，请稍后重试", Toast.LENGTH_LONG).show();
            button.setText(ok ? "已保存" : "保存失败");
        }
        host.mainHandler.postDelayed(new DeferredActionTask2(host, cancelled, dialog, busy, label, button), 1500L);
        other.setEnabled(true);
    }

    /** The export button is ready for another export. */
    public static void forwardPublicationExport(GalleryPetDetailActivity host, AtomicBoolean cancelled, Dialog dialog,
            AtomicBoolean busy, String label, MaterialButton button) {
        busy.set(false);
        if (cancelled.get() || !dialog.isShowing()) return;
        button.setText(label);
        button.setEnabled(true);
    }

    // =============================================================================================
    // Image viewer (bounded by a byte budget)
    // =============================================================================================

    private void openImageViewer(String url) {
        Dialog dialog = new Dialog(this);
        LinearLayout content = column(this);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new DialogCloseClickListener(dialog, 2));
        TextView close = text(this, "关闭", 15);
        close.setOnClickListener(new DialogCloseClickListener(dialog, 3));
        content.addView(image, new LinearLayout.LayoutParams(-1, dp(this, 420)));
        content.addView(close);
        dialog.setContentView(content);
        AtomicBoolean cancelled = new AtomicBoolean();
        CustomTarget<Drawable> target = new ViewerTarget(image);
        dialog.setOnDismissListener(new GalleryDismissListener(this, cancelled, target, dialog, 2));
        dialog.show();
        PetRecord account = UserSessionManager.getInstance().getSessionSnapshot();
        DialogCheckSupplier check = new DialogCheckSupplier(this, cancelled, pageEpoch, url, dialog, account,
                galleryPackageKeyOf(this));
        WORK.execute(new PetDetailDeferredTask(this, imageBudget, url, cancelled, check, SystemClock.uptimeMillis(),
                target, dialog));
    }

    /** The viewer's Glide target. */
    static final class ViewerTarget extends CustomTarget<Drawable> {
        final ImageView image;
        long charged;

        ViewerTarget(ImageView image) {
            this.image = image;
        }

        @Override
        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
            image.setImageDrawable(resource);
            if (resource instanceof Animatable) ((Animatable) resource).start();
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
            image.setImageDrawable(placeholder);
        }
    }

    /** Worker: the image's bytes within the budget; then onImageViewerLoaded. */
    public static void loadBudgetedImage(GalleryPetDetailActivity host, GalleryPreviewWork.Budget budget, String url,
            AtomicBoolean cancelled, DialogCheckSupplier check, long started, CustomTarget target, Dialog dialog) {
        if (!budget.reserve(IMAGE_VIEWER_RESERVE)) {
            host.mainHandler.post(new ActionDispatchRunnable2(host, host.assetsState.getText().toString(),
                    "图片太多，请关闭其他预览后再试", 21));
            return;
        }
        byte[] bytes = null;
        try (Response response = HTTP.newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new IOException("HTTP_" + response.code());
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try (InputStream input = response.body().byteStream()) {
                byte[] buffer = new byte[16_384];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (cancelled.get() || out.size() + read > IMAGE_VIEWER_RESERVE) throw new IOException("image_cancelled_or_too_large");
                    out.write(buffer, 0, read);
                }
            }
            bytes = out.toByteArray();
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "image viewer download failed", error);
        }
        budget.settle(IMAGE_VIEWER_RESERVE, bytes == null ? 0 : bytes.length);
        if (target instanceof ViewerTarget) ((ViewerTarget) target).charged = bytes == null ? 0 : bytes.length;
        host.mainHandler.post(new DeferredActionTask(host, check, started, bytes, target, dialog));
    }

    /** Whether the viewer still wants the image: open, same page, same login, same pet. */
    public static boolean shouldApplyImageViewer(GalleryPetDetailActivity host, AtomicBoolean cancelled, long epoch,
            String url, Dialog dialog, PetRecord account, String key) {
        return !cancelled.get() && dialog.isShowing() && epoch == host.pageEpoch && !host.isFinishing()
                && (account == null ? UserSessionManager.getInstance().getSessionSnapshot() == null
                        : UserSessionManager.getInstance().matchesSession(account))
                && key.equals(galleryPackageKeyOf(host));
    }

    public static void onImageViewerLoaded(GalleryPetDetailActivity host, BooleanSupplier current, long started,
            byte[] bytes, CustomTarget target, Dialog dialog) {
        if (!current.getAsBoolean()) return;
        if (bytes == null) {
            Toast.makeText(host, "图片加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            return;
        }
        logDetailLatencyStep(host, "image_viewer_ready elapsed_ms=" + (SystemClock.uptimeMillis() - started));
        Glide.with(host).load(bytes).apply(GalleryPublicImageRequest.options()).into(target);
    }

    /** The viewer closed: its load stops and its bytes leave the budget. */
    public static void clearTargetOnDismiss(GalleryPetDetailActivity host, AtomicBoolean cancelled, CustomTarget target,
            Dialog dialog, DialogInterface dismissed) {
        cancelled.set(true);
        if (!host.isDestroyed()) Glide.with(host).clear(target);
        if (target instanceof ViewerTarget && ((ViewerTarget) target).charged > 0) {
            host.imageBudget.release(((ViewerTarget) target).charged);
            ((ViewerTarget) target).charged = 0;
        }
    }

    public static void onImageViewerDialogClick(Dialog dialog, View view) {
        dialog.dismiss();
    }

    public static void onImageViewerAction(Dialog dialog, View view) {
        dialog.dismiss();
    }

    // =============================================================================================
    // Report (sent as a "report" feedback with the pet's id)
    // =============================================================================================

    private void showReportSheet() {
        Dialog dialog = new Dialog(this);
        LinearLayout content = column(this);
        content.addView(text(this, "举报这只桌宠", 17));
        LinearLayout options = column(this);
        ArrayList<TextView> rows = new ArrayList<>();
        int[] choice = {-1};
        for (int i = 0; i < REPORT_REASONS.length; i++) {
            TextView row = text(this, REPORT_REASONS[i], 15);
            row.setOnClickListener(new ReportOptionClickListener(choice, i, rows, options, 1));
            rows.add(row);
            options.addView(row);
        }
        content.addView(options);
        EditText detail = new EditText(this);
        detail.setHint("补充说明（选填）");
        content.addView(detail);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END);
        TextView cancel = text(this, "取消", 15);
        cancel.setOnClickListener(new DialogCloseClickListener(dialog, 6));
        TextView submit = text(this, "提交", 15);
        submit.setOnClickListener(new MultiActionClickListener(this, choice, detail, dialog, 5));
        buttons.addView(cancel);
        buttons.addView(submit);
        content.addView(buttons);
        dialog.setContentView(content);
        dialog.show();
    }

    public static void onReportSheetClick(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /** One reason chosen: it is marked, the others not. */
    public static void onReportSheetItemClicked(int[] choice, int index, ArrayList rows, LinearLayout options, View view) {
        choice[0] = index;
        for (int i = 0; i < rows.size(); i++) {
            ((TextView) rows.get(i)).setTextColor(i == index ? Color.rgb(255, 138, 61) : Color.DKGRAY);
        }
    }

    public static void onReportSubmit(GalleryPetDetailActivity host, int[] choice, EditText detail, Dialog dialog,
            View view) {
        if (choice[0] < 0) {
            Toast.makeText(host, "请选择举报原因", Toast.LENGTH_SHORT).show();
            return;
        }
        String text = detail.getText().toString().trim();
        if ("other".equals(REPORT_CODES[choice[0]]) && text.isEmpty()) {
            Toast.makeText(host, "请简单描述举报原因", Toast.LENGTH_SHORT).show();
            return;
        }
        host.reportReason = REPORT_CODES[choice[0]];
        host.reportDetail = text;
        dialog.dismiss();
        FeedbackSupport.executor.execute(new GalleryActionRunnable2(host, 4));
    }

    /** Worker: sends the report through the feedback endpoint. */
    public static void submitReportNow(GalleryPetDetailActivity host) {
        PetRecord account = UserSessionManager.getInstance().getSessionSnapshot();
        if (account == null) {
            host.mainHandler.post(new GenerationTask(host, false, 1));
            return;
        }
        FeedbackForm form = new FeedbackForm();
        form.feedbackType = "report";
        form.reasonCode = host.reportReason;
        form.detail = host.reportDetail;
        form.triggerScene = "gallery_detail:" + galleryPackageKeyOf(host);
        form.petId = host.pet.packageId.isEmpty() ? host.pet.shareId : host.pet.packageId;
        String invalid = form.validate();
        try {
            if (!invalid.isEmpty()) throw new IOException(invalid);
            FeedbackSupport.send(account, host.getApplicationContext(), FeedbackSupport.buildPayload(form),
                    (message, detail, success) -> new GenerationTask(host, success, 1).run());
        } catch (Exception error) {
            Log.w(TAG, "report not sent", error);
            host.mainHandler.post(new GenerationTask(host, false, 1));
        }
    }

    public static void onReportSubmitted(GalleryPetDetailActivity host, boolean ok) {
        if (host.isFinishing() || host.isDestroyed()) return;
        Toast.makeText(host, ok ? "举报已提交，我们会尽快处理" : "举报提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
    }

    // =============================================================================================
    // Small view helpers
    // =============================================================================================

    private static int dp(GalleryPetDetailActivity host, int value) {
        return (int) (value * host.getResources().getDisplayMetrics().density);
    }

    private static LinearLayout column(GalleryPetDetailActivity host) {
        LinearLayout column = new LinearLayout(host);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(host, 16);
        column.setPadding(padding, padding, padding, padding);
        return column;
    }

    private static TextView text(GalleryPetDetailActivity host, String value, int sp) {
        TextView text = new TextView(host);
        text.setText(value);
        text.setTextSize(sp);
        int padding = dp(host, 8);
        text.setPadding(padding, padding, padding, padding);
        return text;
    }

    /** A tile of an asset row: its thumbnail and its name. */
    private static View tile(GalleryPetDetailActivity host, String imageUrl, String label) {
        LinearLayout card = new LinearLayout(host);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView image = new ImageView(host);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.rgb(238, 241, 247));
        int size = dp(host, 88);
        card.addView(image, new LinearLayout.LayoutParams(size, size));
        card.addView(text(host, label, 13), new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!imageUrl.isEmpty()) Glide.with(host).load(imageUrl).apply(GalleryPublicImageRequest.options()).into(image);
        return card;
    }
}
