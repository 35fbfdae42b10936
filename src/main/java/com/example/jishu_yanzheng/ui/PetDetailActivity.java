/*
 * Shows one pet character, looked up from an intent extra, with its name, artist id, description,
 * a companionship day count, a like button backed by PetLike records in Bmob, and two idle-action
 * cards. A like click goes through toggleLike into like or unlike, and each cloud callback re-runs
 * queryMyLike and refreshLikeCount. Those two set the shared liked, currentLikeObjectId and
 * likeCount fields and then call renderLikeState. The idle-action choice is written to PetSettings
 * preferences and read back by renderIdleActionState. Views, likes and idle selections are logged
 * both locally and through OperationTracker, and onDestroy logs the time spent on the screen.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.support.PetSummonHelpers;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.MyUser;
import com.example.jishu_yanzheng.data.PetLike;
import com.example.jishu_yanzheng.pet.PetCharacter;
import com.example.jishu_yanzheng.pet.PetRepository;
import com.example.jishu_yanzheng.utils.OperationTracker;
import com.google.android.material.button.MaterialButton;
import com.ywc.AMi.R;

import host.BaseActivity;

import java.util.HashMap;
import java.util.List;

/**
 * 桌宠详情页：展示指定桌宠的详细信息、点赞状态和待机动作入口。
 *
 * <p>通过 {@link PetLike} 记录点赞关系，待机动作的选择保存在 {@link PetSettings} 中。</p>
 */
public class PetDetailActivity extends BaseActivity {

    /**
     * Intent extra key holding the pet id read in onCreate; when PetRepository finds no pet for
     * it, the activity finishes at once.
     */
    public static final String EXTRA_PET_ID = "extra_pet_id";

    private PetCharacter pet;
    private TextView tvCompanionshipDays;
    private TextView tvLikeCount;
    private MaterialButton btnLike;
    private MaterialButton btnMessageArtist;
    private View cardIdleMuyu;
    private View cardIdleHuxi;
    private TextView tvIdleMuyu;
    private TextView tvIdleHuxi;
    /**
     * Bmob objectId of this user's PetLike record for the pet, or null when not liked or not yet
     * known; unlike needs it to delete the record.
     */
    private String currentLikeObjectId;
    private String userKey;
    /**
     * Set only from cloud callbacks and read by renderLikeState and trackPetEvent; it starts
     * false, so the button shows the unliked look until queryMyLike answers.
     */
    private boolean liked;
    private int likeCount;
    /**
     * Monotonic start time from elapsedRealtime, unaffected by wall-clock changes; 0 means
     * onCreate returned before setting it, and onDestroy then logs no stay event.
     */
    private long screenStartedAt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置状态栏为白色，适配顶部 UI
        getWindow().setStatusBarColor(Color.WHITE);
        // The light-status-bar flag draws dark status icons, so they stay visible on the white
        // bar.
        getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        String petId = getIntent().getStringExtra(EXTRA_PET_ID);
        // The pet must be resolved before anything else, because every later step dereferences
        // pet.
        pet = PetRepository.findById(petId);
        if (pet == null) {
            finish();
            return;
        }
        // The returned id is stored on each new PetLike record and used to filter the user's own
        // like.
        userKey = UserSessionManager.getInstance().requireUserId(this);
        screenStartedAt = SystemClock.elapsedRealtime();
        // The layout must be inflated before bindViews, since findViewById returns null without
        // it.
        setContentView(R.layout.activity_pet_detail);
        // 1. 绑定 UI 交互事件与填充数据
        bindViews();
        trackPetEvent("pet_detail_view");
        OperationTracker.trackEvent(this, "pet_detail_view", "查看插画详情", 0L, OperationTracker.withSource(OperationTracker.petFields(pet.getId(), pet.getName()), "pet_detail"), null);
        // 2. 加载当前用户是否为该插画点赞，以及全服该插画的总点赞数
        if (btnLike != null && tvLikeCount != null) {
            // Runs after bindViews has rendered the defaults (0 likes, not liked) and replaces
            // them with server data.
            loadLikeState();
        }
    }

    @Override
    public void onDestroy() {
        // Skips the stay event when onCreate finished early for a missing pet, because
        // screenStartedAt is still 0 then.
        if (pet != null && screenStartedAt > 0L) {
            HashMap<String, Object> stayFields = OperationTracker.withSource(OperationTracker.petFields(pet.getId(), pet.getName()), "pet_detail");
            // The difference is clamped at 0; for example, a start at 10,000 ms and a destroy at
            // 75,000 ms logs 65,000 ms.
            long stayDurationMs = screenStartedAt > 0L
                    ? Math.max(0L, SystemClock.elapsedRealtime() - screenStartedAt)
                    : 0L;
            OperationTracker.trackEvent(this, "pet_detail_stay", "插画详情停留", stayDurationMs, stayFields, null);
        }
        super.onDestroy();
    }

    /**
     * 绑定插画详情页的 UI，并初始化待机动作选择卡的点击交互。
     */
    private void bindViews() {
        findViewById(R.id.iv_back).setOnClickListener(new PetDetailClickListener(this, 0));
        TextView tvName = findViewById(R.id.tv_pet_name);
        TextView tvArtistId = findViewById(R.id.tv_artist_id);
        TextView tvDesc = findViewById(R.id.tv_pet_description);
        tvCompanionshipDays = findViewById(R.id.tv_companionship_days);
        
        // 绑定待机动作点击事件
        cardIdleMuyu = findViewById(R.id.card_idle_muyu);
        cardIdleHuxi = findViewById(R.id.card_idle_huxi);
        tvIdleMuyu = findViewById(R.id.tv_idle_muyu);
        tvIdleHuxi = findViewById(R.id.tv_idle_huxi);
        btnLike = findViewById(R.id.btn_like);
        tvLikeCount = findViewById(R.id.tv_like_count);
        // The button stays clickable here, but loadLikeState disables it right after, until the
        // user's like state has loaded.
        btnLike.setOnClickListener(v -> toggleLike());
        

        tvName.setText(pet.getName());
        tvArtistId.setText(pet.getArtistId());
        tvDesc.setText(pet.getDescription());
        // Calls calculateCompanionshipDays, which needs pet and, when logged in, the current Bmob
        // user.
        tvCompanionshipDays.setText("陪伴 " + calculateCompanionshipDays() + " 天");
        renderLikeState();
        renderIdleActionState();
        
        cardIdleMuyu.setOnClickListener(new PetDetailClickListener(this, 1));
        cardIdleHuxi.setOnClickListener(new PetDetailClickListener(this, 2));
    }

    static void onBackClicked(PetDetailActivity activity, View view) {
        activity.finish();
    }

    static void onMuyuClicked(PetDetailActivity activity, View view) {
        activity.selectIdleAction("ACT_MUYU", "敲木鱼");
    }

    /**
     * Does not change the stored setting; it only shows the unavailable dialog, so the Huxi card
     * is highlighted only if the stored value is already ACT_HUXI.
     */
    static void onHuxiClicked(PetDetailActivity activity, View view) {
        activity.showIdleActionUnavailableDialog("呼吸教练");
    }

    /**
     * 计算用户和该桌宠的陪伴天数。
     * @return 陪伴天数（从 1 开始计，不足一天记为 1）
     */
    private long calculateCompanionshipDays() {
        long adoptionTime = 0;
        if (BmobUser.isLogin()) {
            MyUser user = BmobUser.getCurrentUser(MyUser.class);
            // A per-pet adoption time on the logged-in user takes priority; a user who lacks this
            // pet's entry falls back to the account creation time instead.
            if (user != null && user.getPetAdoptionDates() != null && user.getPetAdoptionDates().containsKey(pet.getId())) {
                Long t = user.getPetAdoptionDates().get(pet.getId());
                if (t != null) {
                    adoptionTime = t;
                }
            } else if (user != null && user.getCreatedAt() != null) {
                try {
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
                    // A parse failure or a null parse result is caught and leaves adoptionTime at
                    // 0, which sends the code to the local fallback.
                    adoptionTime = sdf.parse(user.getCreatedAt()).getTime();
                } catch (Exception e) {
                   // 解析失败时回退到本地记录的时间
                }
            }
        }
        
        // Zero works as the "not found" marker, so a stored map value of 0 or null also falls back
        // to local preferences.
        if (adoptionTime == 0) {
            // Check SharedPreferences for local adoption, fallback to first-launch
            android.content.SharedPreferences adoptPrefs = getSharedPreferences("AMI_PREFS", MODE_PRIVATE);
            // Lookup order is the per-pet local key, then local_first_time, then now; when neither
            // key exists the result is 1 day.
            adoptionTime = adoptPrefs.getLong("pet_adopt_" + pet.getId(), adoptPrefs.getLong("local_first_time", System.currentTimeMillis()));
        }
        
        long diffMs = System.currentTimeMillis() - adoptionTime;
        // A clock set backwards or a future timestamp gives a negative gap, which is clamped so
        // the result is at least 1.
        if (diffMs < 0) diffMs = 0;
        // Integer division floors to whole days; for example, 36 hours is 129,600,000 ms, which
        // divides by 86,400,000 to 1, plus 1 gives 2.
        return (diffMs / (1000 * 60 * 60 * 24)) + 1;
    }

    private int dp(float value) {
        // Converts dp to pixels with rounding; for example, 22 dp at density 2.75 is 60.5, which
        // rounds to 61.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void selectIdleAction(String actionId, String actionName) {
        long startedAt = System.currentTimeMillis();
        PetSettings settings = PetSettings.getInstance(this);
        String key = settings.resolveKey("key_idle_action_id");
        // When resolveKey gives null nothing is saved, yet the toast and the tracking below still
        // run.
        if (key != null) {
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the renderIdleActionState call right after already sees the new id.
            settings.prefs.edit().putString(key, actionId).apply();
        }
        renderIdleActionState();
        Toast.makeText(this, "已选择：" + actionName, Toast.LENGTH_SHORT).show();
        
        java.util.HashMap<String, Object> fields = OperationTracker.withSource(OperationTracker.petFields(pet.getId(), pet.getName()), "pet_detail");
        fields.put("idle_action_id", actionId);
        fields.put("idle_action_name", actionName);
        trackPetEvent("pet_idle_action_select");
        OperationTracker.trackOperation(this, "pet_idle_action_select", "选择待机状态", startedAt, fields);
    }

    private void showIdleActionUnavailableDialog(String actionName) {
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = dp(22);
        root.setPadding(pad, dp(20), pad, dp(16));

        TextView title = new TextView(this);
        title.setText(actionName + "暂未完成");
        title.setTextColor(Color.parseColor("#245A78"));
        title.setTextSize(20f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        // The -1 and -2 arguments are MATCH_PARENT width and WRAP_CONTENT height.
        root.addView(title, new android.widget.LinearLayout.LayoutParams(-1, -2));

        TextView message = new TextView(this);
        message.setText("这个待机状态还在制作中，当前暂时不能选择。");
        message.setTextColor(Color.parseColor("#5C8FB0"));
        message.setTextSize(15f);
        // Adds dp(4) pixels of extra spacing between lines and keeps the line-height multiplier at
        // 1.
        message.setLineSpacing(dp(4), 1f);
        android.widget.LinearLayout.LayoutParams messageLp = new android.widget.LinearLayout.LayoutParams(-1, -2);
        messageLp.setMargins(0, dp(12), 0, 0);
        root.addView(message, messageLp);

        // Built in code with no XML attributes, so color, corner radius and size are all set by
        // hand below.
        MaterialButton ok = new MaterialButton(this, null);
        ok.setText("知道了");
        ok.setTextSize(15f);
        ok.setTextColor(Color.WHITE);
        ok.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#2F9DE2")));
        ok.setCornerRadius(dp(18));
        android.widget.LinearLayout.LayoutParams okLp = new android.widget.LinearLayout.LayoutParams(-1, dp(46));
        okLp.setMargins(0, dp(18), 0, 0);
        root.addView(ok, okLp);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(root)
                .create();
        // The dialog is created first so the button's listener can capture it.
        ok.setOnClickListener(new MainDialogClickListener(dialog, 9));
        dialog.show();
    }

    static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    private void renderIdleActionState() {
        // Guards against calls before bindViews has found the cards.
        if (cardIdleMuyu == null || cardIdleHuxi == null) {
            return;
        }
        PetSettings settings = PetSettings.getInstance(this);
        String key = settings.resolveKey("key_idle_action_id");
        // An unset key or a missing stored value both mean ACT_IDLE_NORMAL, in which case neither
        // card is highlighted.
        String actionId = "ACT_IDLE_NORMAL";
        if (key != null) {
            actionId = settings.prefs.getString(key, "ACT_IDLE_NORMAL");
        }
        boolean muyuSelected = "ACT_MUYU".equals(actionId);
        boolean huxiSelected = "ACT_HUXI".equals(actionId);
        cardIdleMuyu.setBackgroundResource(muyuSelected
                ? R.drawable.bg_idle_action_selected
                : R.drawable.bg_idle_action_unselected);
        cardIdleHuxi.setBackgroundResource(huxiSelected
                ? R.drawable.bg_idle_action_selected
                : R.drawable.bg_idle_action_unselected);
        cardIdleMuyu.setSelected(muyuSelected);
        cardIdleHuxi.setSelected(huxiSelected);
        if (tvIdleMuyu != null) {
            tvIdleMuyu.setTextColor(muyuSelected ? Color.parseColor("#D97706") : Color.parseColor("#5D4037"));
        }
        if (tvIdleHuxi != null) {
            tvIdleHuxi.setTextColor(huxiSelected ? Color.parseColor("#0284C7") : Color.parseColor("#5D4037"));
        }
    }

    private void loadLikeState() {
        if (btnLike == null || tvLikeCount == null) {
            return;
        }
        // Disabled until the queryMyLike callback re-enables it, so a click cannot act on the
        // default liked=false.
        btnLike.setEnabled(false);
        tvLikeCount.setText("点赞数加载中");
        queryMyLike();
        // The two queries run in parallel and either may finish first; if the user query finishes
        // first, renderLikeState replaces the loading text with the current likeCount, which is 0
        // at that point.
        refreshLikeCount();
    }

    /**
     * 处理用户的点赞或取消点赞逻辑。如果之前已点赞则取消，反之亦然。
     */
    private void toggleLike() {
        long startedAt = System.currentTimeMillis();
        // Stops repeat clicks while a save or delete is in flight; each callback enables the
        // button again.
        btnLike.setEnabled(false);
        if (liked) {
            unlike(startedAt);
        } else {
            like(startedAt);
        }
    }

    /**
     * 写入一条新的点赞记录到 Bmob 云端。
     * @param startedAt 开始计时，用于埋点记录
     */
    private void like(long startedAt) {
        PetLike like = new PetLike();
        like.setPetId(pet.getId());
        like.setUserKey(userKey);
        like.save(new SaveListener<String>() {
            @Override
            public void done(String objectId, BmobException e) {
                // Re-enabled before the error check, so a failed save leaves the button usable
                // with liked unchanged.
                btnLike.setEnabled(true);
                if (e != null) {
                    Toast.makeText(PetDetailActivity.this, "点赞失败", Toast.LENGTH_SHORT).show();
                    refreshLikeCount();
                    return;
                }
                liked = true;
                currentLikeObjectId = objectId;
                trackPetEvent("pet_like");
                OperationTracker.trackOperation(PetDetailActivity.this, "pet_like", "点赞插画", startedAt, OperationTracker.withSource(OperationTracker.petFields(pet.getId(), pet.getName()), "pet_detail"));
                // Re-reads the server instead of trusting local state, so the rendered state
                // matches what Bmob holds.
                queryMyLike();
                refreshLikeCount();
            }
        });
    }

    /**
     * 删除已有的点赞记录，取消点赞状态。
     * @param startedAt 开始计时，用于埋点记录
     */
    private void unlike(long startedAt) {
        // With no known record id, the state is reset to unliked and re-queried; if a record for
        // this pet and userKey exists, queryMyLike sets liked back to true and stores its id, so
        // the next click can delete it.
        if (currentLikeObjectId == null) {
            liked = false;
            btnLike.setEnabled(true);
            queryMyLike();
            refreshLikeCount();
            return;
        }
        PetLike like = new PetLike();
        like.setObjectId(currentLikeObjectId);
        like.delete(new UpdateListener() {
            @Override
            public void done(BmobException e) {
                btnLike.setEnabled(true);
                if (e != null) {
                    Toast.makeText(PetDetailActivity.this, "取消点赞失败", Toast.LENGTH_SHORT).show();
                    refreshLikeCount();
                    return;
                }
                liked = false;
                currentLikeObjectId = null;
                trackPetEvent("pet_unlike");
                OperationTracker.trackOperation(PetDetailActivity.this, "pet_unlike", "取消点赞插画", startedAt, OperationTracker.withSource(OperationTracker.petFields(pet.getId(), pet.getName()), "pet_detail"));
                queryMyLike();
                refreshLikeCount();
            }
        });
    }

    /**
     * 向 Bmob 发起查询，判断当前用户对此桌宠是否处于“已点赞”状态。
     */
    private void queryMyLike() {
        BmobQuery<PetLike> query = new BmobQuery<>();
        query.addWhereEqualTo("petId", pet.getId());
        query.addWhereEqualTo("userKey", userKey);
        // One row is enough to know whether any like exists and to get an objectId for unlike.
        query.setLimit(1);
        query.findObjects(new FindListener<PetLike>() {
            @Override
            public void done(List<PetLike> list, BmobException e) {
                // Re-enabled even on failure, so a load error does not leave the button stuck
                // disabled.
                btnLike.setEnabled(true);
                if (e != null) {
                    Toast.makeText(PetDetailActivity.this, "点赞状态加载失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A null or empty list counts as not liked, and the objectId is then cleared.
                liked = list != null && !list.isEmpty();
                currentLikeObjectId = liked ? list.get(0).getObjectId() : null;
                renderLikeState();
            }
        });
    }

    /**
     * 请求 Bmob 统计该桌宠的总点赞数量，并在界面刷新显示。
     */
    private void refreshLikeCount() {
        BmobQuery<PetLike> query = new BmobQuery<>();
        query.addWhereEqualTo("petId", pet.getId());
        query.count(PetLike.class, new CountListener() {
            @Override
            public void done(Integer count, BmobException e) {
                // On failure likeCount keeps its old value and only the label changes; the next
                // successful render overwrites the failure text.
                if (e != null || count == null) {
                    tvLikeCount.setText("点赞数加载失败");
                    return;
                }
                likeCount = count;
                renderLikeState();
            }
        });
    }

    /**
     * 渲染点赞状态、图标和按钮文案。
     */
    private void renderLikeState() {
        if (tvLikeCount != null) {
            // Always shows the cached likeCount, which stays at 0 until the first count query
            // succeeds.
            tvLikeCount.setText(likeCount + " 人点赞");
        }
        if (btnLike == null) {
            return;
        }
        btnLike.setText(liked ? "已点赞" : "点赞");
        btnLike.setIconResource(liked ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        btnLike.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor(liked ? "#FF9F43" : "#E0F2FE")));
        btnLike.setTextColor(liked ? Color.WHITE : Color.parseColor("#0284C7"));
        btnLike.setIconTint(android.content.res.ColorStateList.valueOf(liked ? Color.WHITE : Color.parseColor("#0284C7")));
    }

    /**
     * 埋点记录桌宠相关事件（浏览、点赞、取消点赞、待机状态切换）
     */
    private void trackPetEvent(String eventName) {
        // Captures liked and likeCount as they are at call time; in like, liked is already true
        // but likeCount still holds the count from before the new record.
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("pet_id", pet.getId());
        fields.put("pet_name", pet.getName());
        fields.put("artist_id", pet.getArtistId());
        fields.put("liked", liked);
        fields.put("like_count", likeCount);
        PetSummonHelpers.logEventLocally(this, eventName, fields);
    }
}
