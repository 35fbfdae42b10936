/*
 * Shows the signed-in account's creator statistics and the list of its pets that are public.
 * loadOverview resets the screen to placeholders and starts a background thread. requestOverview
 * makes a blocking GET, parses the response envelope into a CreatorOverview, and posts either the
 * overview or the caught exception back through runOnUiThread. The loading flag is set when a load
 * starts and cleared by renderOverview or showLoadFailure, so a refresh while a request is pending
 * is ignored. onPetRowClicked opens the detail screen for a row and passes the ids of every listed
 * pet along with it.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AppSessionClient;
import com.example.jishu_yanzheng.data.GalleryPet;
import com.ywc.AMi.R;

import host.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account-specific creation overview.
 */
public class CreatorCenterActivity extends BaseActivity {
    /**
     * Snapshot of one overview response, built on the worker thread and read on the UI thread.
     * publicPets and publicMetrics are parallel lists: metrics entry i belongs to pet i. A metrics
     * entry is null when its item had no "metrics" object.
     */
    public static final class CreatorOverview {
        final int createdCount;
        final int publicCount;
        final int addedByOthersCount;
        final int interactionCount;
        final int likeCount;
        final List<GalleryPet> publicPets;
        final List<JSONObject> publicMetrics;

        public CreatorOverview(int createdCount, int publicCount, int addedByOthersCount,
                               int interactionCount, int likeCount,
                               List<GalleryPet> publicPets, List<JSONObject> publicMetrics) {
            // Negative counts from the server are clamped to zero, so -3 becomes 0. The two lists
            // are stored as passed, with no null check.
            this.createdCount = Math.max(0, createdCount);
            this.publicCount = Math.max(0, publicCount);
            this.addedByOthersCount = Math.max(0, addedByOthersCount);
            this.interactionCount = Math.max(0, interactionCount);
            this.likeCount = Math.max(0, likeCount);
            this.publicPets = publicPets;
            this.publicMetrics = publicMetrics;
        }
    }

    /**
     * Shared by every instance of the activity. A call fails after 10 s without a connection or 20
     * s without data, and the resulting exception takes the failure path.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private TextView publicCount;
    private TextView addedCount;
    private TextView interactionCount;
    private TextView likeCount;
    private TextView updatedAt;
    private TextView state;
    private LinearLayout petList;
    /**
     * True from loadOverview until renderOverview or showLoadFailure runs.
     */
    private boolean loading;
    /**
     * Holds the last rendered pets so that openPetDetail can build the sibling id array in row
     * order.
     */
    private final List<GalleryPet> overviewPets = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xFFFFFFFF);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_creator_center);

        publicCount = findViewById(R.id.tv_public_count);
        addedCount = findViewById(R.id.tv_added_count);
        interactionCount = findViewById(R.id.tv_interaction_count);
        likeCount = findViewById(R.id.tv_creator_like_count);
        updatedAt = findViewById(R.id.tv_updated_at);
        state = findViewById(R.id.tv_state);
        petList = findViewById(R.id.pet_list);

        findViewById(R.id.btn_back).setOnClickListener(new CreatorCenterClickListener(this, 0));
        findViewById(R.id.btn_refresh).setOnClickListener(new CreatorCenterClickListener(this, 1));
        // The first load runs once per creation. Later loads come only from the refresh button.
        loadOverview();
    }

    static void onBackClicked(CreatorCenterActivity activity, View view) {
        activity.finish();
    }

    static void onRefreshClicked(CreatorCenterActivity activity, View view) {
        activity.loadOverview();
    }

    private void loadOverview() {
        // Stops overlapping requests: repeated refresh taps while a load is pending start no extra
        // thread.
        if (loading) return;
        loading = true;
        publicCount.setText("--");
        addedCount.setText("--");
        interactionCount.setText("--");
        likeCount.setText("--");
        updatedAt.setText("正在读取当前账号的创作与公开数据");
        state.setVisibility(View.VISIBLE);
        state.setText("正在读取创作数据…");
        // Clears the old rows at once, so stale pets are not shown while the new data loads.
        petList.removeAllViews();
        fetchOverview();
    }

    private void fetchOverview() {
        String userId = UserSessionManager.getInstance().getUserId();
        // Uses the session's user id when it has one, and otherwise the value returned by
        // requireUserId for this activity.
        String requestUserId = TextUtils.isEmpty(userId)
                ? UserSessionManager.getInstance().requireUserId(this) : userId;
        // Each load starts a new named thread, which keeps the network call off the main thread.
        new Thread(new ActionDispatchRunnable(this, 18, requestUserId),
                "ami-creator-overview").start();
    }

    /**
     * Blocks on OkHttp's execute, so it must not run on the main thread. Every exception is caught
     * and posted to the UI thread as a failure: a non-2xx status, an envelope code other than 200,
     * missing totals or bad JSON. Only a complete parse posts a CreatorOverview.
     */
    static void requestOverview(CreatorCenterActivity activity, String userId) {
        try {
            // nonEmpty turns null into "" and trims whitespace, so both query parameters are
            // always present.
            Uri endpoint = Uri.parse("https://service.example/v1/creator/overview")
                    .buildUpon()
                    .appendQueryParameter("user_id", nonEmpty(userId))
                    .appendQueryParameter("bmob_session_token", nonEmpty(
                            UserSessionManager.getInstance().getCurrentSessionToken()))
                    .build();
            Request.Builder request = new Request.Builder()
                    .url(endpoint.toString()).get();
            AppSessionClient.applyHeader(request);
            try (Response response = HTTP.newCall(request.build()).execute()) {
                // The body is read before the status check. The try-with-resources closes the
                // response on every path, including the throws below.
                String body = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    throw new IllegalStateException("HTTP " + response.code());
                }
                JSONObject envelope = new JSONObject(body);
                // The envelope carries its own status. A missing "code" reads as 0 and counts as a
                // failure, and the server's "message" becomes the error text.
                if (envelope.optInt("code", 0) != 200) {
                    throw new IllegalStateException(envelope.optString("message", "请求失败"));
                }
                JSONObject data = envelope.optJSONObject("data");
                JSONObject totals = data == null ? null : data.optJSONObject("totals");
                // The response is rejected without totals, even if it lists pets. A missing "data"
                // object also ends here.
                if (totals == null) throw new IllegalStateException("创作统计缺失");

                List<GalleryPet> pets = new ArrayList<>();
                List<JSONObject> metrics = new ArrayList<>();
                JSONArray array = data.optJSONArray("pets");
                if (array != null) {
                    // Items that are not objects or that lack "pet" are skipped together with
                    // their metrics, which keeps the two lists index-aligned.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        JSONObject pet = item == null ? null : item.optJSONObject("pet");
                        if (pet != null) {
                            pets.add(GalleryPet.fromJson(pet, "https://service.example"));
                            metrics.add(item.optJSONObject("metrics"));
                        }
                    }
                }
                CreatorOverview overview = new CreatorOverview(
                        totals.optInt("created_pet_count", 0),
                        totals.optInt("public_pet_count", 0),
                        totals.optInt("added_by_others_count", 0),
                        totals.optInt("interaction_count", 0),
                        totals.optInt("like_count", 0), pets, metrics);
                // Views may only be touched on the UI thread, so the result is handed over there.
                activity.runOnUiThread(new ActionDispatchRunnable(activity, 2, overview));
            }
        } catch (Exception exception) {
            activity.runOnUiThread(new ActionDispatchRunnable(activity, 19, exception));
        }
    }

    static void onOverviewReceived(CreatorCenterActivity activity, CreatorOverview overview) {
        // Drops a result that arrives after the activity is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.renderOverview(overview);
    }

    static void onOverviewFailed(CreatorCenterActivity activity, Exception exception) {
        // The message may be null. showLoadFailure then shows a generic network text in its place.
        activity.showLoadFailure(exception.getMessage());
    }

    private void renderOverview(CreatorOverview overview) {
        loading = false;
        publicCount.setText(String.valueOf(overview.publicCount));
        addedCount.setText(String.valueOf(overview.addedByOthersCount));
        interactionCount.setText(String.valueOf(overview.interactionCount));
        likeCount.setText(String.valueOf(overview.likeCount));
        updatedAt.setText("我的创作 " + overview.createdCount
                + " 只 · 已公开到发现 " + overview.publicCount
                + " 只 · 获得喜欢 " + overview.likeCount + " 次");
        petList.removeAllViews();
        overviewPets.clear();
        overviewPets.addAll(overview.publicPets);

        // With no public pets the state text stays visible and no rows are added.
        if (overview.publicPets.isEmpty()) {
            state.setVisibility(View.VISIBLE);
            state.setText("还没有公开到发现的宠物");
            return;
        }
        state.setVisibility(View.GONE);
        for (int index = 0; index < overview.publicPets.size(); index++) {
            GalleryPet pet = overview.publicPets.get(index);
            // Guards against a metrics list shorter than the pet list. Missing metrics show 0
            // added, 0 interactions and pet.likeCount likes. For example, metrics {"like_count":
            // 5} shows 0, 0, 5, and metrics {} falls back to pet.likeCount for likes.
            JSONObject metrics = index < overview.publicMetrics.size()
                    ? overview.publicMetrics.get(index) : null;
            // The stats text is set after addView, on the row just inserted.
            View row = createPetRow(pet, index);
            petList.addView(row);
            ((TextView) row.findViewById(R.id.tv_pet_stats)).setText(
                    "其他用户添加 " + (metrics == null ? 0 : metrics.optInt("added_by_others_count", 0))
                            + " 人 · 主动互动 " + (metrics == null ? 0 : metrics.optInt("interaction_count", 0))
                            + " 次 · 获得喜欢 " + (metrics == null
                            ? pet.likeCount : metrics.optInt("like_count", pet.likeCount)) + " 次");
        }
    }

    private View createPetRow(GalleryPet pet, int index) {
        // Inflated with petList as the layout parent but not attached (false); the caller adds the
        // row itself.
        View row = LayoutInflater.from(this).inflate(
                R.layout.item_creator_pet, petList, false);
        ImageView image = row.findViewById(R.id.iv_pet);
        TextView title = row.findViewById(R.id.tv_pet_name);
        TextView content = row.findViewById(R.id.tv_pet_content);
        title.setText(pet.name);
        content.setText(String.format(
                Locale.CHINA, "%d 张图片 · %d 个动作", pet.imageCount, pet.actionCount));
        // Prefers the WebP cover thumbnail and falls back to previewUrl when the thumbnail is null
        // or empty.
        String imageUrl = TextUtils.isEmpty(pet.coverThumbnailWebp)
                ? pet.previewUrl : pet.coverThumbnailWebp;
        Glide.with(this).load(imageUrl).centerCrop().into(image);
        row.setOnClickListener(new OperationTracker(this, pet, index, 0));
        return row;
    }

    static void onPetRowClicked(CreatorCenterActivity activity, GalleryPet pet, int index, View view) {
        activity.openPetDetail(pet, index);
    }

    private void openPetDetail(GalleryPet pet, int index) {
        Intent intent = new Intent(this, GalleryPetDetailActivity.class);
        intent.putExtra("gallery_id", pet.galleryId);
        intent.putExtra("share_id", pet.shareId);
        intent.putExtra("package_id", pet.packageId);
        intent.putExtra("pet_name", pet.name);
        intent.putExtra("creator_user_id", pet.creatorUserId);
        intent.putExtra("creator_name", pet.creatorName);
        intent.putExtra("preview_url", pet.previewUrl);
        intent.putExtra("package_url", pet.packageUrl);
        intent.putExtra("image_count", pet.imageCount);
        intent.putExtra("action_count", pet.actionCount);
        intent.putExtra("like_count", pet.likeCount);
        intent.putExtra("creation_style", pet.creation.styleId);
        intent.putExtra("creation_duration_seconds", pet.creation.durationSeconds);
        intent.putExtra("creation_prompt_tweak", pet.creation.promptTweak);
        // The sibling array and index are only added when index points inside the current list.
        if (index >= 0 && index < overviewPets.size()) {
            String[] siblingIds = new String[overviewPets.size()];
            for (int itemIndex = 0; itemIndex < overviewPets.size(); itemIndex++) {
                GalleryPet item = overviewPets.get(itemIndex);
                // Each sibling id is the shareId, or the packageId when shareId is empty; a null
                // item gives "". For example, shareId "" and packageId "p1" give "p1". Position i
                // matches row i, so sibling_index selects the tapped pet.
                siblingIds[itemIndex] = item == null ? "" :
                        item.shareId.isEmpty() ? item.packageId : item.shareId;
            }
            intent.putExtra("sibling_ids", siblingIds);
            intent.putExtra("sibling_index", index);
        }
        startActivity(intent);
    }

    /**
     * Shows the failure state and keeps the "--" placeholders set by loadOverview.
     */
    private void showLoadFailure(String message) {
        loading = false;
        state.setVisibility(View.VISIBLE);
        state.setText("暂时无法读取创作数据，点击右上角刷新");
        updatedAt.setText(TextUtils.isEmpty(message) ? "网络暂时不可用" : message);
    }

    /**
     * Never returns null: null becomes "" and other values are trimmed.
     */
    private static String nonEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
