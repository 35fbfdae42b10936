/*
 * Bottom-sheet dialog that edits one account field, chosen at creation by a type constant:
 * nickname, signature or password. Arguments carry the type and a starting value. For nickname and
 * signature, onViewCreated swaps that value for the cached account profile and its revision, and
 * fetches the profile from the server when no revision is cached. Confirm validates the trimmed
 * input and routes it by type: profile fields go through AccountProfileClient.update with the
 * session snapshot and revision captured when the view was built, while the password goes through
 * a Bmob user update. On success the listener receives the saved value and the sheet dismisses
 * itself.
 */
package com.example.jishu_yanzheng.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AccountDataStore;
import com.example.jishu_yanzheng.data.AccountProfile;
import com.example.jishu_yanzheng.data.AccountProfileClient;
import com.example.jishu_yanzheng.data.GalleryRepository;
import com.example.jishu_yanzheng.data.MyUser;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ywc.AMi.R;

public class EditProfileBottomSheetFragment extends BottomSheetDialogFragment {

    // 常量：定义编辑类型
    public static final int TYPE_NICKNAME = 1;
    public static final int TYPE_SIGNATURE = 2;
    public static final int TYPE_PASSWORD = 3;

    // Bundle 参数key
    private static final String ARG_TYPE = "type";
    private static final String ARG_VALUE = "currentValue";

    /**
     * Edit mode, one of the TYPE_ constants; it stays 0 when no arguments were set, and 0 matches
     * no switch case.
     */
    private int type;
    /**
     * For the two profile types this is replaced from the cached profile in onViewCreated before
     * it is used to prefill the input.
     */
    private String currentValue;
    private OnSaveListener listener;
    /**
     * Session captured when the view is built and passed to every fetch and update;
     * saveAccountProfile refuses to save once the live session no longer matches it.
     */
    private PetRecord editingSnapshot;
    /**
     * Server revision the edit is based on and sent with each update. A value of 0 means unknown:
     * it triggers a fetch on open and blocks saving until a fetch or a conflict supplies one.
     */
    private long editingRevision;
    /**
     * Blocks a second update while one is in flight; it is changed only through setProfileSaving.
     */
    private boolean profileSaving;

    // 回调接口
    public interface OnSaveListener {
        void onSave(String newValue);
    }

    /**
     * Values go into the arguments Bundle rather than fields, so they survive when the system
     * recreates the fragment.
     */
    public static EditProfileBottomSheetFragment newInstance(int type, String currentValue) {
        EditProfileBottomSheetFragment fragment = new EditProfileBottomSheetFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_VALUE, currentValue);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns empty extras instead of the default ones, so view-model factories get none of this
     * fragment's arguments through CreationExtras.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, type stays 0 and currentValue stays null.
        if (getArguments() != null) {
            type = getArguments().getInt(ARG_TYPE);
            currentValue = getArguments().getString(ARG_VALUE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_edit_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextInputLayout tilInput = view.findViewById(R.id.til_input);
        TextInputEditText etInput = view.findViewById(R.id.et_input);
        MaterialButton btnCancel = view.findViewById(R.id.btn_cancel);
        MaterialButton btnConfirm = view.findViewById(R.id.btn_confirm);

        // 缓存可编辑资料的会话和服务端版本
        if (type != TYPE_PASSWORD) {
            // Session and revision are captured before the layout is configured, which ties a
            // later save to the session that opened the sheet; with no cached profile the revision
            // is 0 and the value is empty.
            editingSnapshot = UserSessionManager.getInstance().getSessionSnapshot();
            AccountProfile profile = AccountProfileClient.cached(requireContext());
            editingRevision = profile == null ? 0 : profile.revision;
            currentValue = profile == null ? "" : (type == TYPE_NICKNAME ? profile.nickname : profile.signature);
        }

        // 根据type配置样式
        tilInput.setError(null); // 清除旧的错误状态
        tilInput.setErrorEnabled(false);

        switch (type) {
            case TYPE_NICKNAME:
                tvTitle.setText("修改昵称");
                tilInput.setHint("请输入昵称（1-20字）");
                tilInput.setCounterMaxLength(20);
                tilInput.setCounterEnabled(true);
                tilInput.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

                // 如果已有昵称不是默认占位（"登录/注册"、"AMi居民"），则预填
                if (!TextUtils.isEmpty(currentValue) && !currentValue.equals("登录/注册") && !currentValue.equals("AMi居民")) {
                    etInput.setText(currentValue);
                    // Puts the cursor after the prefilled text, for example at offset 5 for a
                    // five-character nickname.
                    etInput.setSelection(currentValue.length());
                } else {
                    etInput.setText(""); // 新用户清空，显示 Hint
                }
                break;

            case TYPE_SIGNATURE:
                tvTitle.setText("个性签名");
                tilInput.setHint("一句话介绍自己（最多50字）");
                tilInput.setCounterMaxLength(50);
                tilInput.setCounterEnabled(true);
                tilInput.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);

                // 如果是默认占位符，则视为空
                if (!TextUtils.isEmpty(currentValue) && !currentValue.equals("让陪伴跨越屏幕...")) {
                    etInput.setText(currentValue);
                    etInput.setSelection(currentValue.length());
                } else {
                    etInput.setText("");
                }
                break;

            case TYPE_PASSWORD:
                tvTitle.setText("修改登录密码");
                tilInput.setHint("请输入新密码（6-20位）");
                tilInput.setCounterMaxLength(20);
                tilInput.setCounterEnabled(true);
                tilInput.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
                etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                // 密码绝不预填
                etInput.setText("");
                break;
        }

        // Cancel and confirm are wired through listener objects that receive this fragment; the
        // static bridges below let them reach the private handlers.
        btnCancel.setOnClickListener(new NavigationClickListener(this, 3));
        btnConfirm.setOnClickListener(new ClickActionRouter(this, etInput, tilInput, 11));

        // The server profile is fetched only when no cached revision exists; with a cache, the
        // sheet edits the cached values directly.
        if (type != TYPE_PASSWORD && editingRevision == 0) loadInitialProfile();
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    /**
     * Package-visible bridge that lets other classes in this package invoke the private cancel
     * handler.
     */
    static void onCancelClicked(EditProfileBottomSheetFragment fragment, View v) {
        fragment.onCancelClicked(v);
    }

    static void onConfirmClicked(EditProfileBottomSheetFragment fragment, TextInputEditText etInput,
            TextInputLayout tilInput, View v) {
        fragment.onConfirmClicked(etInput, tilInput, v);
    }

    private void onConfirmClicked(TextInputEditText etInput, TextInputLayout tilInput, View v) {
        // Trimming comes before validation, so a nickname made only of spaces counts as empty and
        // spaces around a password are dropped before its length is checked.
        String content = etInput.getText().toString().trim();

        // 各类型校验
        if (TextUtils.isEmpty(content) && type != TYPE_SIGNATURE) { // 签名允许为空
            tilInput.setError("内容不能为空");
            return;
        }
        // Only the lower bound of 6 characters is checked here.
        if (type == TYPE_PASSWORD && content.length() < 6) {
            tilInput.setError("密码长度至少6位");
            return;
        }

        performSave(content);
    }

    /**
     * Fetches the server profile for the captured session. On success it records the revision and
     * fills the input only if it is still empty, so text the user has already typed is never
     * overwritten.
     */
    private void loadInitialProfile() {
        // Without a snapshot no fetch can be made, so the user is asked to reopen the sheet.
        if (editingSnapshot == null) {
            showProfileError("应用会话准备中，请稍后重新打开");
            return;
        }
        AccountProfileClient.fetch(requireContext(), editingSnapshot, new AccountProfileClient.Callback() {
            @Override public void onSuccess(AccountProfile profile) {
                // The reply can arrive after the sheet has closed, so the view is touched only
                // while the fragment is added and its view exists.
                if (isAdded() && getView() != null) {
                    editingRevision = profile.revision;
                    TextInputEditText input = getView().findViewById(R.id.et_input);
                    if (input.getText() != null && input.getText().length() == 0) {
                        input.setText(type == TYPE_NICKNAME ? profile.nickname : profile.signature);
                    }
                }
            }

            @Override public void onFailure(String message) {
                showProfileError(message);
            }
        });
    }

    /**
     * Nickname and signature leave here for the revision-checked path; only the password goes on
     * to the Bmob user update.
     */
    private void performSave(String newValue) {
        if (type != TYPE_PASSWORD) {
            saveAccountProfile(newValue);
            return;
        }
        MyUser currentUser = BmobUser.getCurrentUser(MyUser.class);
        // With no logged-in user there is nothing to update, so the sheet just closes.
        if (currentUser == null) {
            dismiss();
            return;
        }

        switch (type) {
            case TYPE_NICKNAME: currentUser.setNickname(newValue); break;
            case TYPE_SIGNATURE: currentUser.setSignature(newValue); break;
            case TYPE_PASSWORD:
                currentUser.setPassword(newValue);
                // When a phone number exists, the same update also sets the username to it.
                if (currentUser.getMobilePhoneNumber() != null) {
                    currentUser.setUsername(currentUser.getMobilePhoneNumber());
                }
                break;
        }

        currentUser.update(new UpdateListener() {
            @Override
            public void done(BmobException e) {
                // If the fragment was detached before the reply (getActivity returns null), the
                // result is dropped.
                if (getActivity() != null) {
                    if (e == null) {
                        if (type == TYPE_NICKNAME) {
                            UserSessionManager.getInstance().setNickname(newValue);
                            try { AccountDataStore.ensureAccount(getActivity()); } catch (Exception ignored) { }
                            syncGalleryCreatorNames(newValue);
                        }
                        if (listener != null) listener.onSave(newValue);
                        dismiss();
                    } else {
                        int code = e.getErrorCode();
                        String msg = e.getMessage();

                        // A session-expired reply is either error code 206 or a message saying to
                        // log in first or that login has expired. It closes the sheet and sends
                        // the user to log in instead of showing an inline error.
                        if (code == 206 || (msg != null && msg.contains("请先登录")) ||
                                (msg != null && msg.contains("登录") && msg.contains("过期"))) {
                            dismiss();
                            SessionExpiryHelper.confirmAndGoLogin(getActivity(), "invalid");
                            return;
                        }

                        // The view may already be gone, so the error is shown only if the input
                        // layout can still be found.
                        TextInputLayout tilInput = getView() == null ? null : getView().findViewById(R.id.til_input);
                        if (tilInput != null) tilInput.setError("保存失败：" + msg);
                    }
                }
            }
        });
    }

    private void saveAccountProfile(String value) {
        // Ignores repeat taps while a save is in flight, and any call made after the fragment is
        // detached.
        if (profileSaving || !isAdded()) return;
        // If the session changed after the sheet opened, the save is refused rather than sent with
        // the old snapshot.
        if (!UserSessionManager.getInstance().matchesSession(editingSnapshot)) {
            showProfileError("登录状态已变化，请重新打开编辑");
            return;
        }
        // A revision below 1 means no server version is known. A fetch is started, and the user
        // must check the refreshed value and press save again.
        if (editingRevision < 1) {
            loadInitialProfile();
            showProfileError("正在刷新资料，请核对后再次保存");
            return;
        }
        // Locks the input, both buttons and dismissal before the request, so the value cannot
        // change while it is being saved.
        setProfileSaving(true);
        AccountProfileClient.update(requireContext(), editingSnapshot, editingRevision,
                type == TYPE_NICKNAME ? "nickname" : "signature", value, new AccountProfileClient.Callback() {
            // The session, the gallery creator names and the listener all get the value returned
            // by the server, not the typed text.
            @Override public void onSuccess(AccountProfile profile) {
                if (!isAdded() || getView() == null) return;
                setProfileSaving(false);
                if (type == TYPE_NICKNAME) {
                    UserSessionManager.getInstance().setNickname(profile.nickname);
                    try { AccountDataStore.ensureAccount(getActivity()); } catch (Exception ignored) { }
                    syncGalleryCreatorNames(profile.nickname);
                }
                if (listener != null) listener.onSave(type == TYPE_NICKNAME ? profile.nickname : profile.signature);
                dismiss();
            }

            // On a conflict, the newer server revision is stored so the next save builds on it;
            // any further handling is left to the base callback.
            @Override public void onConflict(AccountProfile profile) {
                if (profile != null) EditProfileBottomSheetFragment.this.editingRevision = profile.revision;
                super.onConflict(profile);
            }

            @Override public void onFailure(String message) {
                if (!isAdded() || getView() == null) return;
                setProfileSaving(false);
                showProfileError(message);
            }
        });
    }

    /**
     * setCancelable(false) blocks dismissal by back press or outside touch while saving; the view
     * controls are toggled only if the view still exists.
     */
    private void setProfileSaving(boolean saving) {
        profileSaving = saving;
        setCancelable(!saving);
        if (getView() == null) return;
        getView().findViewById(R.id.btn_confirm).setEnabled(!saving);
        getView().findViewById(R.id.btn_cancel).setEnabled(!saving);
        getView().findViewById(R.id.et_input).setEnabled(!saving);
    }

    private void showProfileError(String message) {
        if (isAdded() && getView() != null) ((TextInputLayout) getView().findViewById(R.id.til_input)).setError(message);
    }

    /**
     * Sends one rename request for each package this user submitted to the gallery; the callbacks
     * do nothing, so the sheet never waits on them.
     */
    private void syncGalleryCreatorNames(String nickname) {
        for (String packageId : GalleryRepository.submittedPackageIds(getActivity())) {
            GalleryRepository.renameCreator(getActivity(), packageId, nickname,
                    new GalleryRepository.Callback<String>() {
                        @Override public void onSuccess(String result) {
                        }

                        @Override public void onFailure(String message) {
                        }
                    });
        }
    }

    /**
     * A null listener means the saved value is not passed on; it must be set before a save
     * completes to be notified.
     */
    public void setOnSaveListener(OnSaveListener listener) {
        this.listener = listener;
    }
}
