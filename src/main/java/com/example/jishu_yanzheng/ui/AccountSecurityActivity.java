/*
 * Shows the signed-in user's account screen, filling the header and the account card from the
 * session and the cached AccountProfile on each resume, and again after a background refresh.
 * Clicks and editor saves reach static dispatch methods through AccountSecurityClickListener and
 * AccountSecuritySaveListener, which each carry a kind number, and most of those methods hand off
 * to an instance method. Edits open EditProfileBottomSheetFragment with a mode and a starting
 * value. A saved nickname, signature or avatar re-renders the screen, while a password save logs
 * the user out. Logout and account deletion both stop FloatingWindowService, end the session,
 * clear stored credentials and restart LoginActivity in a cleared task. Deletion does this only
 * after the remote user update succeeds.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FetchUserInfoListener;
import cn.bmob.v3.listener.UpdateListener;

import com.bumptech.glide.Glide;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AppSessionClient;
import com.example.jishu_yanzheng.data.LoginCredentialStore;
import com.example.jishu_yanzheng.data.MyUser;
import com.example.jishu_yanzheng.data.UserDisplayNamePolicy;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ywc.AMi.R;

import host.BaseActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class AccountSecurityActivity extends BaseActivity {

    private TextView tvUserId;
    private TextView tvSignature;
    private MaterialButton btnDeleteAccount;
    private ImageView ivEditNickname;
    private ImageView ivEditSignature;
    private LinearLayout llEditNickname;
    private LinearLayout llEditSignature;
    private ImageView ivUserAvatar;
    private MaterialButton btnLogout;
    private MaterialCardView cardAccountManage;
    private TextView tvAccountNickname;
    private TextView tvAccountSignature;
    private TextView tvAccountPhone;
    private TextView tvAccountUserId;
    private TextView tvAccountRegisterTime;
    /**
     * Set back to false by RegisterTimeFetchListener whenever a user fetch finishes, whether or
     * not it failed.
     */
    private boolean registerTimeLoading;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 白色状态栏，深色状态栏图标
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        setContentView(R.layout.activity_account_security);

        // The number given to AccountSecurityClickListener picks the static handler it calls, so
        // these numbers must stay in step with that listener's dispatch.
        findViewById(R.id.iv_back).setOnClickListener(new AccountSecurityClickListener(this, 3));

        // Views are bound only after setContentView has inflated the layout. Filling in data waits
        // for onResume, which runs right after onCreate.
        initUserProfileUI();
    }

    // Click handlers, reached through AccountSecurityClickListener by kind.

    static void onBackClicked(AccountSecurityActivity activity, View v) {
        activity.finish();
        activity.overridePendingTransition(0, 0); // 禁用动画
    }

    /** The account card's nickname row: the editor starts from the cached profile. */
    static void onNicknameRowClicked(AccountSecurityActivity activity, View v) {
        if (activity.profileLoggedIn()) {
            // Mode 1 is shown under the tag edit_nickname, and mode 2 under edit_signature.
            EditProfileBottomSheetFragment fragment = EditProfileBottomSheetFragment.newInstance(
                    1,
                    activity.currentNickname()
            );
            // Save kind 3 is the same one that onNicknameRowClick uses, so both nickname entry
            // points reach the same save handler.
            fragment.setOnSaveListener(new AccountSecuritySaveListener(activity, 3));
            fragment.show(activity.getSupportFragmentManager(), "edit_nickname");
        } else {
            // LoginActivity is stacked on top without finishing this screen. On return, onResume
            // re-renders with the new session.
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    /** The account card's signature row. */
    static void onSignatureRowClicked(AccountSecurityActivity activity, View v) {
        if (activity.profileLoggedIn()) {
            EditProfileBottomSheetFragment fragment = EditProfileBottomSheetFragment.newInstance(
                    2,
                    activity.currentSignature()
            );
            fragment.setOnSaveListener(new AccountSecuritySaveListener(activity, 1));
            fragment.show(activity.getSupportFragmentManager(), "edit_signature");
        } else {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    static void onLogoutClicked(AccountSecurityActivity activity, View v) {
        activity.performLogout();
    }

    static void onDeleteAccountClicked(AccountSecurityActivity activity, View v) {
        activity.showDeleteAccountDialog();
    }

    /** The header's name (ll_edit_nickname, holding tv_user_id). */
    static void onUserIdClicked(AccountSecurityActivity activity, View v) {
        // The header path seeds the editor from the displayed text, with placeholders filtered
        // out, instead of from the cache.
        activity.onNicknameRowClick(v);
    }

    /** The header's signature (ll_edit_signature). */
    static void onEditSignatureClicked(AccountSecurityActivity activity, View v) {
        activity.onSignatureRowClick(v);
    }

    static void onLoginRequiredRowClicked(AccountSecurityActivity activity, View v) {
        activity.onLoginRequiredRowClick(v);
    }

    static void onPasswordRowClicked(AccountSecurityActivity activity, View v) {
        activity.onPasswordRowClick(v);
    }

    // Save results of EditProfileBottomSheetFragment, reached through AccountSecuritySaveListener.

    static void onNicknameSaved(AccountSecurityActivity activity, String value) {
        activity.onNicknameSaved(value);
    }

    static void onSignatureSaved(AccountSecurityActivity activity, String value) {
        activity.onSignatureSaved(value);
    }

    static void onPasswordChanged(AccountSecurityActivity activity, String value) {
        activity.onPasswordChanged(value);
    }

    /** A saved avatar re-renders the screen, as the other saved fields do. */
    static void onAvatarSaved(AccountSecurityActivity activity, String value) {
        activity.refreshUserData();
    }

    /** A saved password ends the session like a changed one. */
    static void onPasswordSaved(AccountSecurityActivity activity, String value) {
        activity.onPasswordChanged(value);
    }

    static void confirmDeleteAccount(AccountSecurityActivity activity, DialogInterface dialog, int which) {
        // The dialog and the button index are ignored, so any call here starts deletion at once.
        activity.handleDeleteAccountConfirm(dialog, which);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first show and after coming back from LoginActivity or another screen, so
        // visibility and text always follow the current session.
        refreshUserData();
    }

    private void initUserProfileUI() {
        tvUserId = findViewById(R.id.tv_user_id);
        tvSignature = findViewById(R.id.tv_signature);
        btnDeleteAccount = findViewById(R.id.btn_delete_account);
        ivEditNickname = findViewById(R.id.iv_edit_nickname);
        ivEditSignature = findViewById(R.id.iv_edit_signature);
        llEditNickname = findViewById(R.id.ll_edit_nickname);
        llEditSignature = findViewById(R.id.ll_edit_signature);
        ivUserAvatar = findViewById(R.id.iv_user_avatar);
        btnLogout = findViewById(R.id.btn_logout);
        cardAccountManage = findViewById(R.id.card_account_manage);
        tvAccountNickname = findViewById(R.id.tv_account_nickname);
        tvAccountSignature = findViewById(R.id.tv_account_signature);
        tvAccountPhone = findViewById(R.id.tv_account_phone);
        tvAccountUserId = findViewById(R.id.tv_account_user_id);
        tvAccountRegisterTime = findViewById(R.id.tv_account_register_time);

        // Kind 5 is used only here and kind 0 only on the next line. The header rows below use
        // different kinds for the same two fields.
        findViewById(R.id.row_account_nickname).setOnClickListener(new AccountSecurityClickListener(this, 5));
        findViewById(R.id.row_account_signature).setOnClickListener(new AccountSecurityClickListener(this, 0));

        btnLogout.setOnClickListener(new AccountSecurityClickListener(this, 7));

        btnDeleteAccount.setOnClickListener(new AccountSecurityClickListener(this, 4));

        // 编辑昵称（账号管理内）
        llEditNickname.setOnClickListener(new AccountSecurityClickListener(this, 8));

        // 编辑签名
        llEditSignature.setOnClickListener(new AccountSecurityClickListener(this, 6));

        // 未登录时点击头像进入登录页
        ivUserAvatar.setOnClickListener(new AccountSecurityClickListener(this, 1));

        // 设置密码
        findViewById(R.id.ll_set_password).setOnClickListener(new AccountSecurityClickListener(this, 2));

    }

    private void onNicknameSaved(String value) {
        refreshUserData();
    }

    private void onSignatureSaved(String value) {
        refreshUserData();
    }

    /**
     * Renders from the cache at once, then asks AccountProfileClient to refresh. The callback
     * ignores its profile argument and re-reads through renderAccountProfile, which takes its data
     * from AccountProfileClient.cached.
     */
    private void refreshUserData() {
        renderAccountProfile();
        com.example.jishu_yanzheng.data.AccountProfileClient.refresh(this,
                new com.example.jishu_yanzheng.data.AccountProfileClient.Callback() {
                    @Override
                    public void onSuccess(com.example.jishu_yanzheng.data.AccountProfile profile) {
                        // The refresh can finish after the user has left the screen. Glide.with
                        // throws for a destroyed activity, so rendering then is skipped.
                        if (!isFinishing() && !isDestroyed()) {
                            renderAccountProfile();
                        }
                    }
                });
    }

    private void renderAccountProfile() {
        UserSessionManager session = UserSessionManager.getInstance();
        com.example.jishu_yanzheng.data.AccountProfile profile =
                com.example.jishu_yanzheng.data.AccountProfileClient.cached(this);
        String uid = session.getUserId();
        // Here "logged in" means the session holds a user id. The click handlers ask
        // UserSessionManager.isLoggedIn instead.
        boolean loggedIn = uid != null;
        // With no cached profile, nickname and signature become empty strings, and the empty
        // checks below then show the placeholders.
        String nickname = profile == null ? "" : profile.nickname;
        String signature = profile == null ? "" : profile.signature;

        // The logged-out prompt written here is one of the strings that onNicknameRowClick removes
        // before opening the editor.
        tvUserId.setText(loggedIn ? UserDisplayNamePolicy.resolve(uid, nickname) : "登录/注册");
        tvSignature.setText(signature.isEmpty() ? "让陪伴跨越屏幕..." : signature);
        ivEditNickname.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        ivEditSignature.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        // Only the signature row is made unclickable when logged out. llEditNickname stays
        // clickable, so the header name can still lead to LoginActivity.
        llEditSignature.setClickable(loggedIn);
        btnLogout.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        btnDeleteAccount.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        cardAccountManage.setVisibility(loggedIn ? View.VISIBLE : View.GONE);

        // These card views are null-checked because findViewById returns null when the layout
        // lacks the id.
        if (tvAccountNickname != null) {
            tvAccountNickname.setText(nickname.isEmpty() ? "未设置" : nickname);
        }
        if (tvAccountSignature != null) {
            tvAccountSignature.setText(signature.isEmpty() ? "未设置" : signature);
        }
        if (tvAccountUserId != null) {
            tvAccountUserId.setText(loggedIn ? uid : "-");
        }
        if (tvAccountPhone != null) {
            tvAccountPhone.setText(loggedIn && session.getPhone() != null
                    ? session.getPhone() : "-");
        }
        // The register time comes only from the local Bmob current user, and only when its
        // objectId matches the session uid. Otherwise, or if that lookup throws, it shows "-".
        if (tvAccountRegisterTime != null) {
            String createdAt = null;
            try {
                MyUser current = BmobUser.getCurrentUser(MyUser.class);
                if (current != null && TextUtils.equals(uid, current.getObjectId())) {
                    createdAt = current.getCreatedAt();
                }
            } catch (Exception ignored) {
            }
            tvAccountRegisterTime.setText(formatRegisterTime(createdAt));
        }
        // Clearing first cancels any earlier load into this view, so a slow older request can't
        // overwrite the new avatar. The load tries avatarModel first, then profile.avatarUrl, and
        // falls back to the bundled illustration if both fail or the profile is null.
        Glide.with(this).clear(ivUserAvatar);
        Glide.with(this)
                .load(com.example.jishu_yanzheng.data.AccountProfileClient.avatarModel(this, profile))
                .centerCrop()
                .placeholder(R.drawable.home_pet_illustration)
                .error(Glide.with(this)
                        .load(profile == null ? null : profile.avatarUrl)
                        .centerCrop()
                        .error(R.drawable.home_pet_illustration))
                .into(ivUserAvatar);

    }

    private void onPasswordChanged(String value) {
        // 密码修改后清理本地会话并强制重新登录
        Toast.makeText(this, "密码已修改，请重新登录", Toast.LENGTH_LONG).show();
        // performLogout also finishes this activity, so nothing runs here afterward.
        performLogout();
    }

    /**
     * Unlike onNicknameRowClick, these two read the cache and give an empty string when no profile
     * is cached.
     */
    private String currentNickname() {
        com.example.jishu_yanzheng.data.AccountProfile profile =
                com.example.jishu_yanzheng.data.AccountProfileClient.cached(this);
        return profile == null ? "" : profile.nickname;
    }

    private String currentSignature() {
        com.example.jishu_yanzheng.data.AccountProfile profile =
                com.example.jishu_yanzheng.data.AccountProfileClient.cached(this);
        return profile == null ? "" : profile.signature;
    }

    private void onLoginRequiredRowClick(View view) {
        if (!profileLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    private void onPasswordRowClick(View view) {
        // Checks UserSessionManager directly. A logged-out user gets a toast as well as the login
        // screen, which the other rows do not show.
        if (!UserSessionManager.getInstance().isLoggedIn()) {
            Toast.makeText(this, "请先登录后再设置密码", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        // Mode 3 always opens empty, because the current password is never shown. Its save arrives
        // through kind 0 and ends in a logout.
        EditProfileBottomSheetFragment fragment = EditProfileBottomSheetFragment.newInstance(
                3,
                ""
        );
        fragment.setOnSaveListener(new AccountSecuritySaveListener(this, 0));
        fragment.show(getSupportFragmentManager(), "edit_password");
    }

    private void onNicknameRowClick(View view) {
        if (profileLoggedIn()) {
            // The header may hold the login prompt, the default resident name, or a masked name
            // such as "138****5678". All of these are reset to empty so the editor doesn't prefill
            // a value that isn't the real nickname.
            String name = tvUserId.getText().toString();
            // 占位文本和打码的默认名不作为初始昵称
            if (name.equals("登录/注册") || name.equals("AMi 居民") || name.contains("****")) name = "";
            EditProfileBottomSheetFragment fragment = EditProfileBottomSheetFragment.newInstance(
                    1,
                    name
            );
            fragment.setOnSaveListener(new AccountSecuritySaveListener(this, 3));
            fragment.show(getSupportFragmentManager(), "edit_nickname");
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    private void onSignatureRowClick(View view) {
        if (profileLoggedIn()) {
            String sig = tvSignature.getText().toString();
            // The default slogan shown when no signature is set is dropped for the same reason.
            if (sig.equals("让陪伴跨越屏幕...")) sig = "";
            EditProfileBottomSheetFragment fragment = EditProfileBottomSheetFragment.newInstance(
                    2,
                    sig
            );
            fragment.setOnSaveListener(new AccountSecuritySaveListener(this, 1));
            fragment.show(getSupportFragmentManager(), "edit_signature");
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    private boolean profileLoggedIn() {
        return UserSessionManager.getInstance().isLoggedIn();
    }

    private void handleDeleteAccountConfirm(DialogInterface dialog, int which) {
        performAccountDeletion();
    }

    private void performAccountDeletion() {
        // Deletion checks only for a Bmob current user, not UserSessionManager. With no user, it
        // stops after a toast.
        MyUser user = BmobUser.getCurrentUser(MyUser.class);
        if (user == null) {
            Toast.makeText(this, "当前未登录，无需注销", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, "正在为您注销并清理云端数据...", Toast.LENGTH_LONG).show();

        // 覆盖昵称、签名等资料
        user.setNickname("已注销用户");
        // The signature records the day of deletion, formatted in the same yyyy-MM-dd pattern that
        // formatRegisterTime outputs.
        user.setSignature("账号已于 " + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()) + " 注销");
        // 用时间戳生成占位手机号和用户名
        String timeSuffix = String.valueOf(System.currentTimeMillis());
        // This gives 11 characters: "10" followed by the last 9 digits of the millisecond clock.
        // For example, 1234567890123 becomes "10567890123", and the username becomes
        // "deleted_1234567890123".
        user.setMobilePhoneNumber("10" + timeSuffix.substring(timeSuffix.length() - 9));
        user.setUsername("deleted_" + timeSuffix);

        // 清空宠物、金币并重置为随机密码
        user.setOwnedPets(null);
        user.setPetAdoptionDates(null);
        user.setCoins(0);
        // The new password is a random UUID that is not kept anywhere in this code.
        user.setPassword(UUID.randomUUID().toString());

        // Local cleanup happens only inside the success branch. If the update fails, the account,
        // files and session stay as they were and only an error toast appears.
        user.update(new UpdateListener() {
            @Override
            public void done(BmobException e) {
                if (e == null) {
                    PetSettings settings = PetSettings.getInstance(AccountSecurityActivity.this);
                    // The package directory list is copied before the editor below removes the
                    // stored keys, so the directories can still be deleted from disk afterward.
                    ArrayList<String> customPackageDirs = new ArrayList<>(settings.loadCustomPetDirs());
                    ArrayList<String> customPetNames = settings.loadCustomPetDirs();
                    SharedPreferences.Editor remover = settings.prefs.edit();
                    PetSettings.removeAccountKey(remover, "key_current_pet_id");
                    PetSettings.removeAccountKey(remover, "key_selected_summon_pet_id");
                    PetSettings.removeAccountKey(remover, "key_selected_custom_pet_package_dir");
                    PetSettings.removeAccountKey(remover, "key_selected_custom_pet_image_path");
                    PetSettings.removeAccountKey(remover, "key_custom_pet_enabled");
                    PetSettings.removeAccountKey(remover, "key_custom_pet_name");
                    PetSettings.removeAccountKey(remover, "key_custom_pet_image_path");
                    PetSettings.removeAccountKey(remover, "key_custom_pet_package_dir");
                    PetSettings.removeAccountKey(remover, "key_custom_pet_updated_at");
                    PetSettings.removeAccountKey(remover, "key_console_custom_pet_order");
                    PetSettings.removeAccountKey(remover, "key_console_custom_pet_dirs");
                    // Removes the per-pet name keys, which are built as key_custom_pet_name_ plus
                    // the entry. Null or blank entries are skipped.
                    for (String petName : customPetNames) {
                        if (petName != null && !petName.trim().isEmpty()) {
                            PetSettings.removeAccountKey(remover, "key_custom_pet_name_" + petName);
                        }
                    }
                    // apply() writes the removals in the background. The files are deleted right
                    // after, without waiting for that write.
                    remover.apply();
                    for (String customPackageDir : customPackageDirs) {
                        deleteRecursively(new File(customPackageDir));
                    }
                    BmobUser.logOut();
                    UserSessionManager.getInstance().logout();
                    LoginCredentialStore.clear(AccountSecurityActivity.this);
                    // These two keys in the AMI_PREFS file are cleared as well, so the next
                    // account starts without this device's first-run flag and pet choice.
                    getSharedPreferences("AMI_PREFS", MODE_PRIVATE).edit()
                            .remove("local_first_time")
                            .remove("current_pet_id")
                            .apply();
                    stopService(new Intent(AccountSecurityActivity.this, FloatingWindowService.class));
                    Toast.makeText(AccountSecurityActivity.this, "您的账号已注销", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(AccountSecurityActivity.this, LoginActivity.class);
                    // Clearing the task keeps Back from returning to this now-signed-out screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(AccountSecurityActivity.this, "注销失败，请检查网络：" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /** 真实的退出逻辑 */
    private void performLogout() {
        // Stops the floating window first, then revokes the app session, clears
        // UserSessionManager, logs out of Bmob and erases the saved credentials. It then opens
        // LoginActivity with require_login set to true, in a cleared task.
        stopService(new Intent(this, FloatingWindowService.class));
        AppSessionClient.revokeOnLogout(this);
        UserSessionManager.getInstance().logout();
        BmobUser.logOut();
        LoginCredentialStore.clear(this);
        Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("require_login", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The positive button goes through DialogClickListener3 with kind 2. The negative button has
     * no listener, so it only dismisses the dialog.
     */
    private void showDeleteAccountDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("确认注销账号？")
                .setMessage("账号注销为不可逆操作，注销后数据无法恢复。")
                .setPositiveButton("确认注销", new DialogClickListener3(this, 2))
                .setNegativeButton("再想想", null)
                .show();

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // The buttons are recolored after show(), because AlertDialog.getButton returns null
        // before the dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Color.parseColor("#B3261E"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(Color.parseColor("#666666"));
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has children. A
     * null listFiles result is skipped, and failed deletes are ignored.
     */
    private void deleteRecursively(File target) {
        if (target == null || !target.exists()) {
            return;
        }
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
     * Blank input gives "-", and values shorter than 11 characters are returned trimmed but
     * unmasked. "13812345678" becomes "138****5678".
     */
    private String maskPhone(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "-";
        }
        String phone = raw.trim();
        if (phone.length() < 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * Expects the "yyyy-MM-dd HH:mm:ss" form and keeps only the date part. Blank input, a null
     * result or any parse exception gives "-".
     */
    private String formatRegisterTime(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "-";
        }
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            Date date = parser.parse(raw);
            if (date == null) {
                return "-";
            }
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
        } catch (Exception ignored) {
            return "-";
        }
    }

    /** 拉取用户信息后回填注册时间 */
    class RegisterTimeFetchListener extends FetchUserInfoListener<MyUser> {
        @Override
        public void done(MyUser user, BmobException e) {
            registerTimeLoading = false;
            if (e == null && user != null && tvAccountRegisterTime != null) {
                tvAccountRegisterTime.setText(formatRegisterTime(user.getCreatedAt()));
            }
        }
    }
}
