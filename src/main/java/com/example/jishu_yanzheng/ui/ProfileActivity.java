/*
 * Runs a left-side slide-in drawer that shows the current account's name, bio and avatar, with
 * rows that open account, creator, privacy, feedback and about screens, plus a logout button.
 * onCreate sizes the panel and attaches integer-coded click dispatchers that reach the private
 * handlers through the static bridges. onResume calls refreshUserData, which rebinds the edit
 * entries by login state, renders the cached AccountProfile and asks AccountProfileClient for a
 * fresh copy. Text edits and avatar picks freeze the session snapshot and profile revision when
 * they start, and stop once UserSessionManager.matchesSession rejects that snapshot. The
 * avatarUploading flag, which the helper callback classes also set, blocks a second pick and keeps
 * rendering from replacing the preview during an upload.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountProfile;
import com.example.jishu_yanzheng.data.AccountProfileClient;
import com.example.jishu_yanzheng.data.AppSessionClient;
import com.example.jishu_yanzheng.data.GalleryRepository;
import com.example.jishu_yanzheng.data.LoginCredentialStore;
import com.example.jishu_yanzheng.data.MyUser;
import com.example.jishu_yanzheng.data.ProfileAvatarCache;
import com.example.jishu_yanzheng.data.UpdateCheckTask;
import com.example.jishu_yanzheng.data.UserDisplayNamePolicy;
import com.example.jishu_yanzheng.utils.SessionStateLogger;
import com.example.jishu_yanzheng.utils.UpdateChecker;
import com.example.jishu_yanzheng.utils.UpdateInfo;
import com.google.android.material.button.MaterialButton;
import com.ywc.AMi.R;

import app.support.PetSummonHelpers;
import host.BaseActivity;

// Entered before the anonymous classes below are numbered, so javac gives those other names.
import com.example.jishu_yanzheng.ui.ProfileActivity$1;
import com.example.jishu_yanzheng.ui.ProfileActivity$6;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;

public class ProfileActivity extends BaseActivity {

    private ImageView ivAvatar;
    private TextView tvUserId;
    private TextView tvSignature;
    private MaterialButton btnLogout;
    /**
     * Width is set in onCreate to 80% of the screen; translationX moves between minus that width
     * (hidden) and 0 (shown).
     */
    private View drawerPanel;
    /**
     * Dimming layer behind the panel; its alpha animates from 0 to 1 on open and back to 0 on
     * close, and a tap on it closes the page.
     */
    private View profileScrim;
    private LinearLayout llEditNickname;
    private LinearLayout llEditSignature;
    private ImageView ivEditNickname;
    /* 退出动画开始后置为 true，避免重复触发关闭。 */
    private boolean drawerClosing;
    /*
     * 头像处理与上传期间为 true：此时不再打开选图，渲染资料时也不覆盖正在显示的头像预览。
     */
    boolean avatarUploading;
    /*
     * 选图回调不能在返回时重新取值：系统弹窗返回时账号可能已经变化。
     * 打开弹窗前冻结当时的会话对象和资料 revision，只有会话仍匹配才允许上传。
     */
    private PetRecord debugPickerAccount;
    /**
     * Assigned in onAvatarClicked only after the readiness check passes, while debugPickerAccount
     * is assigned before that check, so a refused tap replaces only the snapshot.
     */
    private long debugPickerRevision;
    /** 启动图片选择器，选择结果交给 onAvatarPicked 处理 */
    private final ActivityResultLauncher<String> pickAvatarLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), new ProfileCallbacks(this));

    /** 创建抽屉、读取控件并绑定各行点击事件 */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        Window window = getWindow();
        window.setStatusBarColor(Color.parseColor("#FFFBF7"));
        // Dark status bar icons, so they stay visible on the light status bar color set above.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_profile);
        drawerPanel = findViewById(R.id.profile_drawer_panel);
        profileScrim = findViewById(R.id.profile_scrim);
        /*
         * 抽屉宽度取当前屏幕宽度的 80%。
         */
        int drawerWidth = Math.round(getResources().getDisplayMetrics().widthPixels * 0.8f);
        // Example: a 1080 px wide screen gives round(864.0) = 864 px, so the panel starts at
        // translationX -864 and slides to 0.
        ViewGroup.LayoutParams drawerLayout = drawerPanel.getLayoutParams();
        drawerLayout.width = drawerWidth;
        drawerPanel.setLayoutParams(drawerLayout);
        // Raises the panel above its siblings in the layout, so it draws over the scrim it shares
        // a parent with.
        drawerPanel.bringToFront();
        /*
         * 初始位置在屏幕左侧之外，位移量等于抽屉实际宽度。
         */
        drawerPanel.setTranslationX(-drawerWidth);
        // The scrim starts fully transparent; showDrawerPanel fades it in alongside the slide.
        profileScrim.setAlpha(0f);
        /*
         * 在首帧之后再开始从左到右的滑入动画。
         */
        drawerPanel.post(new ProfileActionRunnable(this, 1));

        ivAvatar = findViewById(R.id.iv_avatar);
        tvUserId = findViewById(R.id.tv_user_id);
        tvSignature = findViewById(R.id.tv_signature);
        btnLogout = findViewById(R.id.btn_logout);
        llEditNickname = findViewById(R.id.ll_edit_nickname);
        llEditSignature = findViewById(R.id.ll_edit_signature);
        ivEditNickname = findViewById(R.id.iv_edit_nickname);

        TextView tvAppVersion = findViewById(R.id.tv_app_version);
        // The regex strips a trailing -debug suffix only; the literal has none, so the label reads
        // v3.03.17.
        String currentVersion = "3.03.17".replaceFirst("-debug$", "");
        tvAppVersion.setText("v" + currentVersion);
        /* 点击半透明遮罩关闭抽屉。 */
        profileScrim.setOnClickListener(new ProfileClickListener(this, 3));

        btnLogout.setOnClickListener(new ProfileClickListener(this, 4));

        findViewById(R.id.row_account_security).setOnClickListener(new ProfileClickListener(this, 5));
        findViewById(R.id.row_owned_pets).setOnClickListener(new ProfileClickListener(this, 6));
        findViewById(R.id.row_privacy_permissions).setOnClickListener(new ProfileClickListener(this, 7));
        findViewById(R.id.row_notifications).setOnClickListener(new ProfileClickListener(this, 0));
        findViewById(R.id.row_help_feedback).setOnClickListener(new ProfileClickListener(this, 1));
        // The about row's listener is given currentVersion, the same string shown in tvAppVersion,
        // so the about dialog repeats it.
        findViewById(R.id.row_about_ami).setOnClickListener(new DispatchClickListener(this, 15, currentVersion));
    }

    // Entry points of the dispatchers (ProfileClickListener, ProfileLabelClickListener,
    // ProfileActionRunnable, ProfileCallbacks, DispatchClickListener) into the handlers below.

    static void showNotificationsUnavailable(ProfileActivity activity, View v) { activity.showNotificationsUnavailable(v); }

    static void openFeedback(ProfileActivity activity, View v) { activity.openFeedback(v); }

    static void onSignatureClicked(ProfileActivity activity, View v) { activity.onSignatureClicked(v); }

    static void onDrawerScrimClicked(ProfileActivity activity, View v) { activity.onDrawerScrimClicked(v); }

    static void onLogoutClicked(ProfileActivity activity, View v) { activity.onLogoutClicked(v); }

    static void openAccountSecurity(ProfileActivity activity, View v) { activity.openAccountSecurity(v); }

    static void openCreatorCenter(ProfileActivity activity, View v) { activity.openCreatorCenter(v); }

    static void openPrivacyPermissions(ProfileActivity activity, View v) { activity.openPrivacyPermissions(v); }

    /**
     * The session argument lets the handler check isLoggedIn when the click happens, rather than
     * relying on the visibility set at render time.
     */
    static void onNicknameClicked(ProfileActivity activity, UserSessionManager session, View v) {
        activity.onNicknameClicked(session, v);
    }

    static void onAvatarClicked(ProfileActivity activity, UserSessionManager session, View v) {
        activity.onAvatarClicked(session, v);
    }

    static void finishAfterAnimation(ProfileActivity activity) { activity.finishAfterAnimation(); }

    static void showDrawerPanel(ProfileActivity activity) { activity.showDrawerPanel(); }

    /**
     * Picker results arrive here; a null Uri from a cancelled pick is dropped later in
     * onDebugAvatarPicked.
     */
    static void handleAvatarPicked(ProfileActivity activity, Uri uri) { activity.onAvatarPicked(uri); }

    static void onAboutClicked(ProfileActivity activity, String currentVersion, View v) {
        activity.onAboutClicked(currentVersion, v);
    }
    /** 弹出昵称编辑框 */
    private void onNicknameRowClicked(View v) {
        // The current text of the name label seeds the dialog; showEditDialog blanks it when it is
        // a masked or placeholder value.
        String current = tvUserId.getText().toString();
        showEditDialog("修改昵称", current, true);
    }
    /** 弹出签名编辑框 */
    private void onSignatureRowClicked(View v) {
        String current = tvSignature.getText().toString();
        showEditDialog("编辑简介", current, false);
    }
    /**
     * 打开图片选择器选取头像
     * @param v 被点击的视图
     */
    private void onAvatarRowClicked(View v) {
        // Opens the picker without the login, upload and readiness checks of onAvatarClicked and
        // without freezing a new snapshot, so the result is compared against whichever snapshot
        // was frozen last.
        pickAvatarLauncher.launch("image/*");
    }

    /** 从资料页启动目标页面 */
    private void startIntentFromRow(Intent intent, View f) {
        startActivity(intent);
    }

    /** 从资料页启动目标页面 */
    private void startIntentFromRow2(Intent intent, View f) {
        startActivity(intent);
    }

    /** 关闭关于对话框并开始检查更新 */
    static void onCheckUpdateButtonClicked(ProfileActivity activity, AlertDialog aboutDialog, View f) {
        // The about dialog is closed before the check starts; the outcome later appears as a toast
        // or as AppUpdateActivity.
        aboutDialog.dismiss();
        activity.onCheckUpdateClicked();
    }

    /** 关闭关于对话框 */
    static void dismissAboutDialog(AlertDialog aboutDialog, View f) {
        aboutDialog.dismiss();
    }

    /** 关闭编辑对话框 */
    static void dismissEditDialog(AlertDialog editDialog, View f) {
        editDialog.dismiss();
    }

    private void finishWithPanelAnimation() {
        // Back press and scrim tap can both arrive during the exit. The flag is never reset, since
        // the page finishes when the animation ends.
        if (drawerClosing) return;
        drawerClosing = true;
        /*
         * 遮罩 180ms 淡出，抽屉 240ms 加速滑出，动画结束后关闭页面。
         */
        profileScrim.animate().alpha(0f).setDuration(180).start();
        // Slides back by the panel's measured width, for example to -864 px on a 1080 px screen,
        // which matches where onCreate placed it.
        drawerPanel.animate()
                .translationX(-drawerPanel.getWidth())
                .setDuration(240)
                .setInterpolator(new AccelerateInterpolator(1.4f))
                .withEndAction(new ProfileActionRunnable(this, 0))
                .start();
    }

    /**
     * True only while this activity is alive and the Bmob current user's objectId equals
     * accountId; a null accountId or no signed-in user gives false. Upload callbacks use it so a
     * result for an earlier account does not touch this screen.
     */
    private boolean isCurrentProfile(String accountId) {
        if (isFinishing() || isDestroyed()) return false;
        MyUser userNow = BmobUser.getCurrentUser(MyUser.class);
        return userNow != null && accountId != null && accountId.equals(userNow.getObjectId());
    }

    private void finishAfterAnimation() {
        finish();
        // Removes the window transition, because the panel has already animated out.
        overridePendingTransition(0, 0);
    }

    static void showUpdateResult(ProfileActivity activity, UpdateInfo result, String errorMessage) {
        // runOnUiThread runs the work at once on the main thread, or posts it there from any other
        // thread, so the toast and startActivity in handleUpdateCheckResult happen on the UI
        // thread.
        activity.runOnUiThread(new ActionDispatchRunnable2(activity, result, errorMessage, 26));
    }

    static void onUpdateInfo(ProfileActivity activity, UpdateInfo result, String errorMessage) {
        activity.handleUpdateCheckResult(result, errorMessage);
    }

    private void handleUpdateCheckResult(UpdateInfo result, String errorMessage) {
        // Only a versionCode above 82 opens AppUpdateActivity. Otherwise the choice rests on
        // errorMessage alone: null gives 已是最新版本 and anything else gives the failure toast, even
        // when result is null. Example: versionCode 83 opens the update page, while 82 with no
        // error shows the up-to-date toast.
        if (result != null && result.versionCode > 82) {
            /*
             * 把检查到的更新内容传给 AppUpdateActivity 显示。
             */
            Intent update = new Intent(this, AppUpdateActivity.class);
            update.putExtra("extra_version_name", result.versionName);
            update.putExtra("extra_version_code", result.versionCode);
            update.putExtra("extra_apk_url", result.apkUrl);
            update.putExtra("extra_size_bytes", result.sizeBytes);
            update.putExtra("extra_sha256", result.sha256);
            update.putExtra("extra_notes", result.notes);
            startActivity(update);
        } else if (errorMessage == null) {
            Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void showDrawerPanel() {
        /*
         * 抽屉 280ms 减速滑入，遮罩 220ms 淡入。
         */
        drawerPanel.animate()
                .translationX(0f)
                .setDuration(280)
                .setInterpolator(new DecelerateInterpolator(1.6f))
                .start();
        profileScrim.animate().alpha(1f).setDuration(220).start();
    }

    private void onDrawerScrimClicked(View v) {
        finishWithPanelAnimation();
    }

    private void onLogoutClicked(View v) {
        // Logout starts at once, with no confirmation dialog.
        performLogout();
    }

    /** 打开账户安全页 */
    private void openAccountSecurity(View v) {
        startActivity(new Intent(this, AccountSecurityActivity.class));
    }

    /** 打开创作者中心 */
    private void openCreatorCenter(View v) {
        startActivity(new Intent(this, CreatorCenterActivity.class));
    }

    /* 打开隐私与权限页。 */
    private void openPrivacyPermissions(View v) {
        startActivity(new Intent(this, PrivacyPermissionsActivity.class));
    }

    /** 通知设置尚未开放，只提示用户。 */
    private void showNotificationsUnavailable(View v) {
        Toast.makeText(this, "通知设置暂未开放", Toast.LENGTH_SHORT).show();
    }

    /** 打开帮助与反馈页 */
    private void openFeedback(View v) {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    /** 按钮点击事件：展示关于页信息和版本号 */
    private void onAboutClicked(String currentVersion, View v) {
        showAboutDialog(currentVersion);
    }

    /** 已登录时编辑昵称，未登录时进入登录页 */
    private void onNicknameClicked(UserSessionManager session, View f) {
        if (session.isLoggedIn()) {
            // Unlike the signature row, the nickname row keeps a listener while logged out and
            // leads to the login page instead.
            showEditDialog("修改昵称", tvUserId.getText().toString(), true);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /** 点击签名区域：弹出编辑框 */
    private void onSignatureClicked(View f) {
        String current = tvSignature.getText().toString();
        showEditDialog("编辑简介", current, false);
    }

    private void onAvatarClicked(UserSessionManager session, View f) {
        // 检查是否登录
        if (!session.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // Taps are ignored while an earlier avatar is still being processed or uploaded. The flag
        // is cleared by the upload callbacks, or by refreshDebugProfile once the frozen session no
        // longer matches.
        if (avatarUploading) return;
        AccountProfile profile = AccountProfileClient.cached(this);
        PetRecord session2 = session.getSessionSnapshot();
        // The snapshot is stored before the readiness check, so even a refused attempt replaces
        // the previously frozen session.
        debugPickerAccount = session2;
        // A missing cached profile, a missing snapshot or an empty token counts as not ready.
        // The user gets a refresh and a retry prompt instead of the picker.
        if (profile == null || session2 == null || session2.appSessionToken.isEmpty()) {
            // Requests a server refresh when logged in; the picker is not reopened automatically,
            // and the user must tap again.
            refreshDebugProfile();
            Toast.makeText(this, "正在获取最新资料，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        // This revision and the snapshot above are the pair that onDebugAvatarPicked later sends
        // with the upload.
        debugPickerRevision = profile.revision;
        pickAvatarLauncher.launch("image/*");
    }

    /**
     * 加载头像：占位图，失败时回退到原地址，再失败显示默认图
     * @param avatarUrl 头像地址
     */
    private void loadAvatar(String avatarUrl) {
        // Glide.with on a destroyed activity throws, so a closing page returns before any load.
        if (isFinishing() || isDestroyed()) return;
        // Cancels any pending request on the view, so a late result from an earlier load cannot
        // overwrite this one.
        Glide.with(this).clear(ivAvatar);
        if (TextUtils.isEmpty(avatarUrl)) {
            ivAvatar.setImageResource(R.drawable.home_pet_illustration);
            return;
        }
        MyUser avatarUser = BmobUser.getCurrentUser(MyUser.class);
        // For the current user's own URL the model comes from ProfileAvatarCache and may be a
        // File; any other URL is loaded as the string itself.
        Object avatarModel = avatarUser != null && avatarUrl.equals(avatarUser.getAvatarUrl())
                ? ProfileAvatarCache.model(this, avatarUser)
                : avatarUrl;
        Glide.with(this)
                .load(avatarModel)
                .placeholder(R.drawable.home_pet_illustration)
                .error(Glide.with(this)
                        .load(avatarModel instanceof File ? avatarUrl : null)
                        .error(R.drawable.home_pet_illustration)
                        .centerCrop())
                .centerCrop()
                .into(ivAvatar);
    }

    /**
     * 图片选择后回调：执行上传和更新逻辑
     * @param uri 选中的图片 Uri
     */
    private void onAvatarPicked(Uri uri) {
        // Every picker result goes through the session and revision checks in onDebugAvatarPicked.
        onDebugAvatarPicked(uri);
    }

    /** 按钮点击事件：在后台线程检查最新版本 */
    private void onCheckUpdateClicked() {
        Toast.makeText(this, "正在检查更新…", Toast.LENGTH_SHORT).show();
        OkHttpClient httpClient = UpdateChecker.httpClient;
        // A separate named thread keeps the network check off the main thread; the task is handed
        // a ProfileCallbacks built with this activity, and the daemon flag stops the thread from
        // holding the JVM open.
        Thread thread = new Thread(new UpdateCheckTask(this, false, new ProfileCallbacks(this)), "update-check");
        thread.setDaemon(true);
        thread.start();
    }

    /*
     * 选图返回后：压缩为临时 JPEG，先显示本地预览，再交给账户服务上传。
     */
    private void onDebugAvatarPicked(Uri uri) {
        // A cancelled pick (null Uri) or an upload already in progress ends here with nothing
        // changed.
        if (uri == null || avatarUploading) return;
        /*
         * 必须用 UserSessionManager 核对打开选图时冻结的会话是否仍是当前会话。
         */
        PetRecord snapshot = debugPickerAccount;
        // Both frozen values are copied into locals, so the callbacks below keep the pair from
        // this pick even if a later tap overwrites the fields.
        long revision = debugPickerRevision;
        // A mismatched session returns before the lock is set, so a stale pick never blocks the
        // picker.
        if (!UserSessionManager.getInstance().matchesSession(snapshot)) return;
        avatarUploading = true;
        /*
         * 按 512x512 解码，避免大图占用过多内存。
         */
        Glide.with(this)
                .asBitmap()
                .load(uri)
                .centerCrop()
                .override(512, 512)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Decoding is asynchronous, so the session is checked again here. On a
                        // mismatch nothing is written and avatarUploading stays true until
                        // refreshDebugProfile sees the mismatch and clears it.
                        if (isFinishing() || isDestroyed() || !UserSessionManager.getInstance().matchesSession(snapshot)) return;
                        /*
                         * 写入缓存目录中的临时文件；编码失败时删除该文件。
                         */
                        File avatarFile = null;
                        try {
                            // createTempFile picks a unique name of the form
                            // profile_avatar_<digits>.jpg in the cache directory, so picks made
                            // one after another do not collide.
                            avatarFile = File.createTempFile("profile_avatar_", ".jpg", getCacheDir());
                            try (FileOutputStream output = new FileOutputStream(avatarFile)) {
                                // A false result from compress is turned into an exception, so one
                                // catch deletes the partial file, releases the lock and redraws
                                // the saved avatar.
                                if (!resource.compress(Bitmap.CompressFormat.JPEG, 88, output)) {
                                    throw new IOException("avatar_encode_failed");
                                }
                            }
                        } catch (Exception error) {
                            if (avatarFile != null) avatarFile.delete();
                            avatarUploading = false;
                            renderDebugProfile();
                            Toast.makeText(ProfileActivity.this, "头像处理失败，请重试", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Clears any in-flight Glide request before showing the 512x512 preview.
                        // renderDebugProfile leaves the avatar alone while the flag is true, so
                        // the preview stays during the upload.
                        Glide.with(ProfileActivity.this).clear(ivAvatar);
                        ivAvatar.setImageBitmap(resource);
                        // Success and failure both go through finishAvatar, which releases the
                        // lock and re-renders from the profile state after the call. Failures show
                        // the service's message for a long toast.
                        AccountProfileClient.uploadAvatar(ProfileActivity.this, snapshot, revision, avatarFile, new AccountProfileClient.Callback() {
                            @Override public void onSuccess(AccountProfile saved) { finishAvatar("头像已保存"); }
                            @Override public void onFailure(String message) { finishAvatar(message); }
                            private void finishAvatar(String message) {
                                // On a closed page the flag stays set, which no longer matters
                                // because the activity is gone.
                                if (isFinishing() || isDestroyed()) return;
                                avatarUploading = false;
                                renderDebugProfile();
                                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    @Override public void onLoadCleared(Drawable placeholder) {}
                    // State is reset only when the pick still belongs to the current session and
                    // the page is alive; otherwise the lock is left for refreshDebugProfile to
                    // clear.
                    @Override public void onLoadFailed(Drawable errorDrawable) {
                        if (UserSessionManager.getInstance().matchesSession(snapshot) && !isFinishing() && !isDestroyed()) {
                            avatarUploading = false;
                            renderDebugProfile();
                            Toast.makeText(ProfileActivity.this, "无法读取这张图片", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void performLogout() {

        String uidAtLogout = UserSessionManager.getInstance().getUserId();
        PetSummonHelpers.trackLocalizedEvent(this, "user_logout", "退出登录", "{}");
        // Teardown runs in this order: the floating window service stops, then the app session is
        // revoked while the local session still exists, then the local session, the Bmob login and
        // the stored login credentials are cleared.
        stopService(new Intent(this, FloatingWindowService.class));
        AppSessionClient.revokeOnLogout(this);
        UserSessionManager.getInstance().logout();
        BmobUser.logOut();
        LoginCredentialStore.clear(this);

        Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();

        // 跳转登录页并清空任务栈：防止返回键回到资料页
        // FLAG_ACTIVITY_NEW_TASK   → 在新任务中打开
        // FLAG_ACTIVITY_CLEAR_TASK → 清除任务中的所有旧页面
        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("require_login", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        // Ends this activity directly, without the drawer exit animation.
        finish();
    }

    /**
     * 按登录状态绑定编辑入口，渲染缓存资料，并在已登录时向服务端刷新资料
     */
    private void refreshDebugProfile() {
        UserSessionManager session = UserSessionManager.getInstance();
        /*
         * 选图时冻结的会话已不是当前会话时，解除上传锁。
         */
        if (!session.matchesSession(debugPickerAccount)) avatarUploading = false;
        // Login state is read once and used for every binding below, so a state change between
        // renders shows up only on the next refresh.
        final boolean loggedIn = session.isLoggedIn();
        /*
         * 未登录时隐藏编辑铅笔和退出按钮；点击回调仍会重新检查登录。
         */
        ivEditNickname.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        btnLogout.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        // Listeners are rebuilt on every refresh. The nickname row and the avatar always get one,
        // and their handlers send a logged-out user to the login page, while the signature row has
        // no listener and is not clickable when logged out.
        llEditNickname.setOnClickListener(new ProfileLabelClickListener(this, session, 0));
        llEditSignature.setClickable(loggedIn);
        llEditSignature.setOnClickListener(loggedIn ? new ProfileClickListener(this, 2) : null);
        ivAvatar.setOnClickListener(new ProfileLabelClickListener(this, session, 1));
        // The page is drawn from the cache first so it fills at once. A successful server refresh
        // re-renders it, and a failure only shows a toast and keeps the cached view.
        renderDebugProfile();
        if (loggedIn) AccountProfileClient.refresh(this, new AccountProfileClient.Callback() {
            @Override public void onSuccess(AccountProfile authoritative) {
                // The callback ignores its argument and re-renders from
                // AccountProfileClient.cached.
                if (!isFinishing() && !isDestroyed()) renderDebugProfile();
            }

            @Override public void onFailure(String message) {
                if (!isFinishing() && !isDestroyed()) {
                    Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** 刷新页面上的用户信息展示 */
    void refreshUserData() {
        // Package-visible entry used by onResume and by ProfileActivity$6 after a save.
        refreshDebugProfile();
    }

    private void renderDebugProfile() {
        AccountProfile profile = AccountProfileClient.cached(this);
        String userId = UserSessionManager.getInstance().getUserId();
        // With no user id the label reads 尚未登录. Otherwise UserDisplayNamePolicy.resolve chooses
        // the name from the id and the cached nickname, using an empty nickname when no profile is
        // cached.
        tvUserId.setText(userId == null
                ? "尚未登录"
                : UserDisplayNamePolicy.resolve(userId, profile == null ? "" : profile.nickname));
        // An empty or missing signature shows 点击这里填写简介, which showEditDialog treats as a
        // placeholder and clears.
        tvSignature.setText(profile == null || profile.signature.isEmpty()
                ? "点击这里填写简介" : profile.signature);
        // During an upload the text fields still update, but the avatar view is left showing the
        // local preview.
        if (avatarUploading) return;
        Glide.with(this).clear(ivAvatar);
        // The primary load uses AccountProfileClient.avatarModel; on error it falls back to
        // profile.avatarUrl, and then to the default illustration.
        Glide.with(this)
                .load(AccountProfileClient.avatarModel(this, profile))
                .centerCrop()
                .placeholder(R.drawable.home_pet_illustration)
                .error(Glide.with(this)
                        .load(profile == null ? null : profile.avatarUrl)
                        .centerCrop()
                        .error(R.drawable.home_pet_illustration))
                .into(ivAvatar);
    }

    /**
     * 弹出关于应用的对话框：说明文字、版本号、关闭与检查更新按钮
     * @param currentVersion 当前版本号
     */
    private void showAboutDialog(String currentVersion) {
        final float density = getResources().getDisplayMetrics().density;
        // radius is 8 dp and also serves as the button padding and gaps, while horizontal is 20
        // dp; for example, density 3.0 gives 24 px and 60 px.
        final int radius = Math.round(8f * density);
        final int horizontal = Math.round(20f * density);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(horizontal, horizontal, horizontal, horizontal);

        TextView title = new TextView(this);
        title.setText("关于 AMi 桌宠");
        title.setTextSize(18f);
        title.setTextColor(Color.parseColor("#202020"));
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        content.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView info = new TextView(this);
        info.setText("把喜欢的形象放到桌面上。\n\n"
                + "当前版本：v" + currentVersion + "\n"
                + "备案号：京ICP备00000000号");
        info.setTextSize(14f);
        info.setTextColor(Color.parseColor("#555555"));
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        infoParams.topMargin = radius;
        content.addView(info, infoParams);

        /*
         * 两个按钮等宽并排；统一去掉描边、阴影和按压动画，并固定内边距。
         */
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        // Baseline alignment is off, so the buttons line up by their boxes even when one label
        // wraps to two lines.
        actions.setBaselineAligned(false);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = horizontal;
        content.addView(actions, actionsParams);

        MaterialButton closeButton = new MaterialButton(this, null);
        MaterialButton checkButton = new MaterialButton(this, null);
        closeButton.setText("关闭");
        checkButton.setText("检查更新");

        for (MaterialButton button : new MaterialButton[]{closeButton, checkButton}) {
            boolean primary = button == checkButton;
            int backgroundColor = Color.parseColor(primary ? "#202020" : "#F0F0F0");
            int textColor = primary ? Color.WHITE : Color.parseColor("#202020");
            button.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
            button.setTextColor(textColor);
            button.setCornerRadius(radius);
            button.setStrokeWidth(0);
            button.setInsetTop(0);
            button.setInsetBottom(0);
            button.setTextSize(14f);
            button.setAllCaps(false);
            button.setSingleLine(false);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            // Each button is at least 48 dp tall whatever its label length.
            button.setMinHeight(Math.round(48f * density));
            button.setPadding(radius, radius, radius, radius);
            button.setStateListAnimator(null);
            button.setElevation(0f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f);
            // Only the second button gets a start margin, so the gap between the two equal halves
            // is exactly radius.
            if (primary) params.setMarginStart(radius);
            actions.addView(button, params);
        }

        // Wrapping the content in a ScrollView lets the text scroll when the dialog is taller than
        // the screen.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(scrollView)
                .create();
        // Zero spacing removes the default padding AlertDialog adds around a custom view, so the
        // content's own padding is the only inset.
        dialog.setView(scrollView, 0, 0, 0, 0);
        closeButton.setOnClickListener(new MainDialogClickListener(dialog, 11));
        checkButton.setOnClickListener(new DispatchClickListener(this, 16, dialog));
        // The window background and width are set after show, once the dialog has a window to
        // size.
        dialog.show();

        /*
         * 窗口背景设为同样的白色圆角；宽度最多 320dp，且不超过窗口宽度减去 32dp（至少 1px）。
         */
        if (dialog.getWindow() != null) {
            GradientDrawable dialogBackground = new GradientDrawable();
            dialogBackground.setColor(Color.WHITE);
            dialogBackground.setCornerRadius(8f * density);
            dialog.getWindow().setBackgroundDrawable(dialogBackground);
            int screenWidth = getWindow().getDecorView().getWidth();
            // The decor view reports 0 width before its first layout; in that case the display
            // width is used instead.
            if (screenWidth <= 0) screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Example at density 3.0: a 1080 px window gives min(960, 1080 - 96 = 984) = 960,
            // while a 900 px window gives min(960, 804) = 804.
            int dialogWidth = Math.min((int) (320f * density),
                    Math.max(1, screenWidth - (int) (32f * density)));
            dialog.getWindow().setLayout(
                    dialogWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 弹出编辑框：编辑昵称或签名
     * @param isNickname true=编辑昵称 false=编辑签名
     */
    private void showEditDialog(String title, String current, boolean isNickname) {
        // The user id at opening time is kept so the save can detect an account switch.
        String accountId = UserSessionManager.getInstance().getUserId();
        PetRecord session = UserSessionManager.getInstance().getSessionSnapshot();
        AccountProfile profile = AccountProfileClient.cached(this);
        // Without a cached profile or a session snapshot there is no revision to send, so the
        // dialog does not open and a refresh is requested instead.
        if (profile == null || session == null) {
            refreshDebugProfile();
            Toast.makeText(this, "正在获取最新资料，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        // A one-element array lets the save callback store a newer revision after a conflict, so
        // the next save from the same dialog sends it.
        final long[] revision = {profile.revision};
        View root = getLayoutInflater().inflate(R.layout.dialog_profile_edit_simple, null);
        ((TextView) root.findViewById(R.id.profile_edit_title)).setText(title);

        EditText input = root.findViewById(R.id.profile_edit_value);
        input.setHint(isNickname ? "填写昵称" : "点击这里填写简介");

        /*
         * 当前显示的是脱敏文本或占位文案时，编辑框从空白开始。
         */
        boolean placeholder = current.contains("****") || current.equals("尚未登录")
                || current.equals("让陪伴跨越屏幕...")
                || current.equals("点击这里填写简介")
                || current.equals(UserDisplayNamePolicy.FALLBACK_NAME);
        // Example: 点击这里填写简介, which renderDebugProfile shows for an empty bio, starts the editor
        // blank, while a real bio is kept with the cursor placed at its end.
        if (placeholder) {
            input.setText("");
        } else {
            input.setText(current);
            input.setSelection(current.length());
        }
        // The nickname is edited on one line, while the signature becomes a multi-line field fixed
        // at three lines.
        input.setSingleLine(isNickname);
        if (!isNickname) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setMinLines(3);
            input.setMaxLines(3);
        }

        MaterialButton btnSave = root.findViewById(R.id.profile_edit_save);
        MaterialButton btnCancel = root.findViewById(R.id.profile_edit_cancel);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(root).show();
        if (dialog.getWindow() != null) {
            float d = getResources().getDisplayMetrics().density;
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(8f * d);
            dialog.getWindow().setBackgroundDrawable(background);
            int preferred = 360;
            // Example at density 3.0: a 1080 px screen gives min(1080, 1080 - 144 = 936) = 936,
            // while a 1440 px screen gives min(1080, 1296) = 1080.
            int max = getResources().getDisplayMetrics().widthPixels - (int) (48f * d);
            dialog.getWindow().setLayout(Math.min((int) (preferred * d), max),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        btnCancel.setOnClickListener(new MainDialogClickListener(dialog, 10));

        // 设置保存按钮点击事件
        btnSave.setOnClickListener(v -> {
            /*
             * 弹窗创建后登录身份仍可能变化，必须以创建编辑框时登记的会话核对。
             */
            if (!UserSessionManager.getInstance().matchesSession(session)) {
                dialog.dismiss();
                Toast.makeText(this, "登录状态已变化，请重新编辑", Toast.LENGTH_SHORT).show();
                return;
            }
            // The second check compares the user id captured at opening. Either failed check
            // closes the dialog and drops the input instead of saving under another account.
            if (!TextUtils.equals(accountId, UserSessionManager.getInstance().getUserId())) {
                dialog.dismiss();
                Toast.makeText(this, "账号已切换，请重新编辑", Toast.LENGTH_SHORT).show();
                return;
            }
            // 读取输入框内容
            String val = androidx.activity.h_2.trimmedText(input);
            // Only the nickname must be non-empty; an empty signature is sent as is.
            if (isNickname && TextUtils.isEmpty(val)) { input.setError("请填写昵称"); return; }
            // 保存中锁定输入与关闭，直到请求结束。
            btnSave.setEnabled(false);
            btnSave.setText("保存中…");
            btnCancel.setEnabled(false);
            dialog.setCancelable(false);
            input.setEnabled(false);
            /*
             * 交给账户服务保存，附带打开编辑框时的资料 revision；冲突时更新为服务端返回的 revision。
             */
            AccountProfileClient.update(this, session, revision[0],
                    isNickname ? "nickname" : "signature", val,
                    new AccountProfileClient.Callback() {
                        // Nothing happens once the dialog is closed. Otherwise the page is
                        // re-rendered and every control locked at save time is unlocked, keeping
                        // the typed text so the user can retry.
                        @Override public void onFailure(String message) {
                            if (isFinishing() || isDestroyed() || !dialog.isShowing()) return;
                            renderDebugProfile();
                            btnSave.setEnabled(true); btnSave.setText("保存");
                            btnCancel.setEnabled(true); dialog.setCancelable(true);
                            input.setEnabled(true);
                            Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_LONG).show();
                        }

                        // The server's revision is stored before the default handling runs, so a
                        // retry from this dialog sends it; a null authoritative keeps the old
                        // revision.
                        @Override public void onConflict(AccountProfile authoritative) {
                            if (authoritative != null) revision[0] = authoritative.revision;
                            super.onConflict(authoritative);
                        }

                        // Nothing happens once the dialog has already closed; otherwise the page
                        // shows the saved profile before the dialog closes.
                        @Override public void onSuccess(AccountProfile saved) {
                            if (isFinishing() || isDestroyed() || !dialog.isShowing()) return;
                            renderDebugProfile();
                            Toast.makeText(ProfileActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    });
        });
    }

    /** 保存结束：成功则关闭编辑框，失败则恢复按钮与输入框 */
    private void onEditSaveCompleted(AlertDialog dialog, MaterialButton btnSave, MaterialButton btnCancel,
            EditText input, Boolean saved) {
        // Nothing happens once the dialog is closed or the activity is ending.
        if (!dialog.isShowing() || isFinishing() || isDestroyed()) return;
        // TRUE closes the dialog, while FALSE restores the controls that were locked at save time,
        // keeping the text.
        if (saved) {
            dialog.dismiss();
            return;
        }
        btnSave.setEnabled(true);
        btnSave.setText("保存");
        btnCancel.setEnabled(true);
        dialog.setCancelable(true);
        input.setEnabled(true);
    }

    /** 把新的展示名同步到本机投稿索引中的各公开包。 */
    void syncGalleryCreatorNames(String name) {
        // Makes one renameCreator call per id in the local submitted index and ignores each
        // result, so one failing package affects neither the others nor the profile save; an empty
        // index makes no calls.
        for (String packageId : GalleryRepository.submittedPackageIds(this)) {
            GalleryRepository.renameCreator(this, packageId, name,
                    new GalleryRepository.Callback<String>() {
                        @Override public void onSuccess(String data) { }
                        @Override public void onFailure(String message) { /* 不阻断账户资料保存 */ }
                    });
        }
    }

    /** 更新昵称签名
     * isNickname = true：修改昵称
     * isNickname = false：修改签名
     * newValue：新的内容 */
    private void updateUserInfoToCloud(String newValue, boolean isNickname, Consumer<Boolean> completion) {
        // 获取当前登录用户
        MyUser user = BmobUser.getCurrentUser(MyUser.class);

        // 判断：如果用户没登录 → 不能保存
        if (user == null || !BmobUser.isLogin()) {
            // The login page gets require_login, and completion receives FALSE so the caller can
            // unlock its controls.
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            Intent login = new Intent(this, LoginActivity.class);
            login.putExtra("require_login", true);
            startActivity(login);
            completion.accept(Boolean.FALSE);
            return;
        }
        // The old value is read before the local field changes, so ProfileActivity$6 can put it
        // back if the update fails.
        String oldValue = isNickname ? user.getNickname() : user.getSignature();
        // requestId and the start time link this start log line to the result line written in
        // ProfileActivity$6.
        String requestId = UUID.randomUUID().toString();
        long requestStarted = SystemClock.elapsedRealtime();
        SessionStateLogger.logEvent(this,
                "profile_save_start",
                "rid=" + requestId + " field=" + (isNickname ? "nickname" : "signature")
                        + " request_bmob_fp=" + SessionStateLogger.fingerprint(user.getSessionToken()));

        // 根据不同类型设置内容
        if (isNickname) {
            // The user object is changed locally before the update call; only the selected field
            // is touched.
            user.setNickname(newValue);      // 修改昵称
        } else {
            user.setSignature(newValue);     // 修改签名
        }

        // 提交到 Bmob 后台
        user.update(new ProfileActivity$6(this, requestId, requestStarted, isNickname, newValue, completion,
                user, oldValue));
    }

    /** 上传头像到 Bmob 并更新用户信息 */
    void uploadAvatar(Bitmap bmp, MyUser user) {
        /*
         * 先记下账号 objectId 和旧头像地址；回调中只在该账号仍是当前用户时更新界面，失败时恢复旧头像。
         */
        final String accountId = user.getObjectId();
        final String oldAvatar = user.getAvatarUrl();
        /*
         * 文件名带时间戳，避免覆盖之前的临时文件。
         */
        final File f = new File(getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
        // The bitmap is compressed to JPEG at quality 88. A false result from compress becomes an
        // exception, so one catch releases the lock, deletes the file and stops.
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 88, out)) {
                throw new IllegalStateException("avatar_compress_failed");
            }
        } catch (Exception e) {
            avatarUploading = false;
            f.delete();
            Toast.makeText(this, "头像处理失败，请换一张图片", Toast.LENGTH_SHORT).show();
            return;
        }

        // The avatar view shows the local file as a preview while the upload is still running.
        Glide.with(this).load(f).centerCrop().into(ivAvatar);

        // The file is uploaded first; only after that is its URL written onto the account.
        BmobFile bfile = new BmobFile(f);
        bfile.uploadblock(new UploadFileListener() {
            @Override
            public void done(BmobException e) {
                if (e == null) {
                    final String fileUrl = bfile.getFileUrl();
                    // A success without a URL counts as a failure: the file is removed and, for
                    // the same account, the old avatar is shown again.
                    if (TextUtils.isEmpty(fileUrl)) {
                        avatarUploading = false;
                        f.delete();
                        if (isCurrentProfile(accountId)) {
                            loadAvatar(oldAvatar);
                            Toast.makeText(ProfileActivity.this, "上传未返回头像地址，请重试", Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    // The new URL is set on the user object only after the upload, then saved to
                    // the account by update.
                    user.setAvatarUrl(fileUrl);
                    user.update(new UpdateListener() {
                        @Override
                        public void done(BmobException e2) {
                            // The lock is released for both results, before the account check, so
                            // the picker works again even if the account changed meanwhile.
                            avatarUploading = false;
                            if (e2 == null) {
                                try {
                                    // ProfileAvatarCache.remember receives f while it still
                                    // exists; the file is deleted only after this branch. A cache
                                    // failure is only logged and does not undo the saved avatar.
                                    ProfileAvatarCache.remember(getApplicationContext(), accountId, fileUrl, f);
                                } catch (Exception cacheFailure) {
                                    Log.w("ProfileAvatar", "confirmed_avatar_cache_failed", cacheFailure);
                                }
                                if (isCurrentProfile(accountId)) {
                                    loadAvatar(fileUrl);
                                    Toast.makeText(ProfileActivity.this, "头像已更新", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Puts the old URL back on the in-memory user, so it matches the
                                // account that was not updated.
                                user.setAvatarUrl(oldAvatar);
                                Log.w("ProfileAvatar", "account_save_failed code=" + e2.getErrorCode());
                                if (isCurrentProfile(accountId)) {
                                    loadAvatar(oldAvatar);
                                    Toast.makeText(ProfileActivity.this, "头像未保存到账户（" + e2.getErrorCode() + "），请重试", Toast.LENGTH_LONG).show();
                                }
                            }
                            // The temporary file is removed after either account save result.
                            f.delete();
                        }
                    });
                } else {
                    // When the file upload itself fails, the account is never updated; the lock is
                    // released, the file is removed and the old avatar is restored for the same
                    // account.
                    avatarUploading = false;
                    f.delete();
                    Log.w("ProfileAvatar", "upload_failed code=" + e.getErrorCode());
                    if (isCurrentProfile(accountId)) {
                        loadAvatar(oldAvatar);
                        Toast.makeText(ProfileActivity.this, "头像上传失败（" + e.getErrorCode() + "），请重试", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Back press animates the drawer out instead of finishing at once; repeated presses are
     * absorbed by drawerClosing.
     */
    @Override
    public void onBackPressed() { finishWithPanelAnimation(); }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the page re-reads login state and the profile, for example after coming
        // back from LoginActivity or from reauthentication.
        refreshUserData();
    }
}
