/*
 * Runs the login screen with four paths. The SMS path goes from the phone page to a six-cell code
 * page, with a 60 s resend cooldown. The password path can pre-fill a remembered credential. A
 * reset-password form is also handled here. The WeChat path sends an authorization code to a
 * backend, which returns tokens for a Bmob third-party login. Each SMS send and each login attempt
 * takes a fresh serial and a main-thread timeout, and callbacks that no longer match the current
 * serial or in-flight flag are dropped. The static methods let listener and callback classes reach
 * private state. A successful login records session data, then either returns RESULT_OK to the
 * caller or opens MainActivity.
 */
package com.example.jishu_yanzheng.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatCheckBox;

import cn.bmob.v3.BmobSMS;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.LogInListener;
import cn.bmob.v3.listener.QueryListener;
import cn.bmob.v3.listener.UpdateListener;

import com.example.jishu_yanzheng.MyApplication;
import com.example.jishu_yanzheng.config.DeviceIdProvider;
import com.example.jishu_yanzheng.config.PetSettings;
import com.example.jishu_yanzheng.config.ShareLinks;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.AppSessionClient;
import com.example.jishu_yanzheng.data.LoginCredentialStore;
import com.example.jishu_yanzheng.data.MyUser;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ywc.AMi.R;

import host.BaseActivity;
import app.support.PetSummonHelpers;

// Entered before the anonymous classes below are numbered, so javac gives those other names.
import com.example.jishu_yanzheng.ui.LoginActivity$2;
import com.example.jishu_yanzheng.ui.LoginActivity$6;
import com.example.jishu_yanzheng.ui.LoginActivity$7;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    public static final String EXTRA_REQUIRE_LOGIN = "require_login";
    public static final String EXTRA_SESSION_EXPIRED = "session_expired";
    public static final String EXTRA_SESSION_REASON = "session_expired_reason";
    public static final String EXTRA_WECHAT_ERR_CODE = "wechat_err_code";
    public static final String EXTRA_WECHAT_AUTH_CODE = "wechat_auth_code";
    public static final String EXTRA_WECHAT_ERR_MSG = "wechat_err_msg";
    public static final String EXTRA_WECHAT_STATE = "wechat_state";
    private static final String TAG = "LoginActivity";
    private static final String EXTRA_DEBUG_PREVIEW_STATE = "debug_preview_state";
    private static final String EXTRA_DEBUG_PREVIEW_PHONE = "debug_preview_phone";
    /**
     * While false, onCreate hides the WeChat button.
     */
    private static final boolean WECHAT_LOGIN_VISIBLE = false;
    private static final String WECHAT_PROVIDER = "weixin";
    private static final String WECHAT_SCOPE = "snsapi_userinfo";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Static, so one client with its timeouts is shared by every instance of this screen for the
     * WeChat code exchange.
     */
    private static final OkHttpClient AUTH_HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    private boolean isPasswordMode = false;
    private boolean requireLogin = false;
    private boolean passwordVisible = false;
    /**
     * The in-flight flags block repeated requests. The two serials count attempts, so a late
     * callback or timeout can tell whether it still belongs to the newest one.
     */
    private boolean smsRequestInFlight = false;
    private boolean loginRequestInFlight = false;
    /**
     * Seconds left before another SMS may be sent. While above zero, the get-code action only
     * reopens the code page and does not send.
     */
    private int smsCooldownSeconds = 0;
    private long smsRequestSerial = 0L;
    private long loginRequestSerial = 0L;

    private AppCompatCheckBox cbRememberPassword;
    private AppCompatCheckBox cbPrivacyAgreeQuick;
    private AppCompatCheckBox cbPrivacyAgreePassword;

    private EditText etPhone;
    private EditText etPasswordPhone;
    private EditText etCode;
    private EditText etPassword;
    private View pageQuickLogin;
    private View pagePasswordLogin;

    /**
     * resetTimer counts down the reset form's resend button and timer counts down the login resend
     * cooldown; onDestroy cancels both.
     */
    private CountDownTimer resetTimer;
    private CountDownTimer timer;

    /**
     * Kept so that a result arriving first can remove the matching pending timeout from
     * smsHandler.
     */
    private Runnable smsRequestTimeout;
    private Runnable loginRequestTimeout;

    private TextView[] codeCells;
    private TextView tvGetCode;
    private ImageButton btnTogglePasswordVisibility;
    private MaterialButton btnLogin;
    private MaterialButton btnWechatLogin;
    private LinearLayout llCodeMode;
    private TextView tvToggleMode;
    private TextView tvForgotPassword;
    private TextView tvCodeSentTo;
    private TextView tvResendCode;
    private TextView tvLoginError;
    private View pageSmsCode;
    private IWXAPI wxApi;
    /**
     * Main-looper handler that runs both the SMS request timeout and the login timeout.
     */
    private final Handler smsHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_login);
        // When true, Skip is hidden and does nothing, Back sends the task to the background
        // instead of finishing, and a successful login starts MainActivity in a cleared task.
        requireLogin = getIntent() != null && getIntent().getBooleanExtra(EXTRA_REQUIRE_LOGIN, false);
        // Back goes through handleBackNavigation, so the code page and the password page step back
        // to the phone page before the screen can close.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackNavigation();
            }
        });
        ImageView ivBack = findViewById(R.id.iv_back);

        UserSessionManager.getInstance().initialize(getApplicationContext());

        pageQuickLogin = findViewById(R.id.page_quick_login);
        pagePasswordLogin = findViewById(R.id.page_password_login);
        pageSmsCode = findViewById(R.id.page_sms_code);
        etPhone = findViewById(R.id.et_phone);
        etPasswordPhone = findViewById(R.id.et_password_phone);
        etCode = findViewById(R.id.et_code);
        etPassword = findViewById(R.id.et_password);
        llCodeMode = findViewById(R.id.ll_code_mode);
        tvGetCode = findViewById(R.id.tv_get_code);
        tvToggleMode = findViewById(R.id.tv_toggle_mode);
        tvLoginError = findViewById(R.id.tv_login_error);
        tvCodeSentTo = findViewById(R.id.tv_code_sent_to);
        tvResendCode = findViewById(R.id.tv_resend_code);
        // The six cells only display etCode's text, one character each. The watcher in
        // setupLoginFieldStates keeps them in sync.
        codeCells = new TextView[]{
                findViewById(R.id.tv_code_1),
                findViewById(R.id.tv_code_2),
                findViewById(R.id.tv_code_3),
                findViewById(R.id.tv_code_4),
                findViewById(R.id.tv_code_5),
                findViewById(R.id.tv_code_6)
        };
        tvForgotPassword = findViewById(R.id.tv_forgot_password);
        cbRememberPassword = findViewById(R.id.cb_remember_password);
        cbPrivacyAgreeQuick = findViewById(R.id.cb_privacy_agree_quick);
        cbPrivacyAgreePassword = findViewById(R.id.cb_privacy_agree_password);
        btnTogglePasswordVisibility = findViewById(R.id.btn_toggle_password_visibility);
        btnLogin = findViewById(R.id.btn_login);
        btnWechatLogin = findViewById(R.id.btn_wechat_login);

        LoginCredentialStore.SavedCredential savedCredential = LoginCredentialStore.load(this);
        String lastLoginPhone = UserSessionManager.getInstance().getLastLoginPhone();
        // A saved credential's phone takes priority over the last login phone. For example, with a
        // saved credential for one number and a last login on another, both fields show the saved
        // number.
        String prefilledPhone = savedCredential != null ? savedCredential.phone : lastLoginPhone;
        if (!TextUtils.isEmpty(prefilledPhone)) {
            String formattedPhone = formatPhone(prefilledPhone);
            if (etPhone != null) {
                etPhone.setText(formattedPhone);
            }
            if (etPasswordPhone != null) {
                etPasswordPhone.setText(formattedPhone);
            }
        }
        // Both phone fields were filled above, so either mode starts ready; only the password
        // field takes the saved password.
        if (savedCredential != null && etPassword != null) {
            etPassword.setText(savedCredential.password);
        }
        if (cbRememberPassword != null) {
            // The remember box starts checked on every open, even when nothing was saved.
            cbRememberPassword.setChecked(true);
            cbRememberPassword.setOnCheckedChangeListener(new CheckedChangeListener(this, 0));
        }
        TextView tvSkip = findViewById(R.id.tv_skip);
        if (tvSkip != null) {
            tvSkip.setVisibility(requireLogin ? View.GONE : View.VISIBLE);
        }
        if (btnWechatLogin != null) {
            btnWechatLogin.setVisibility(WECHAT_LOGIN_VISIBLE ? View.VISIBLE : View.GONE);
        }

        tvForgotPassword.setOnClickListener(new ClickDispatchListener(this, 1));

        setupPrivacyPolicyLink();
        // Code mode is the starting page. An expired session that has a saved credential then
        // moves to password mode, so the stored password can be used directly.
        switchToCodeMode();
        boolean sessionExpired = getIntent() != null && getIntent().getBooleanExtra(EXTRA_SESSION_EXPIRED, false);
        // This can be null. The comparison below calls equals on the literal, so null simply
        // selects the second message.
        String sessionExpiredReason = getIntent() == null ? "" : getIntent().getStringExtra(EXTRA_SESSION_REASON);
        if (sessionExpired && savedCredential != null) {
            switchToPasswordMode();
        }
        // This runs after the possible switch to password mode, because each mode switch calls
        // hideLoginError and would wipe the message.
        if (sessionExpired && tvLoginError != null) {
            tvLoginError.setText("mismatch".equals(sessionExpiredReason)
                    ? "\u8d26\u53f7\u72b6\u6001\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55"
                    : "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
            tvLoginError.setVisibility(View.VISIBLE);
        }

        tvToggleMode.setOnClickListener(new ClickDispatchListener(this, 2));
        tvGetCode.setOnClickListener(new ClickDispatchListener(this, 3));
        btnLogin.setOnClickListener(new ClickDispatchListener(this, 4));
        findViewById(R.id.tv_code_login).setOnClickListener(new ClickDispatchListener(this, 5));
        findViewById(R.id.iv_code_back).setOnClickListener(new ClickDispatchListener(this, 6));
        if (ivBack != null) {
            ivBack.setOnClickListener(new ClickDispatchListener(this, 7));
        }
        findViewById(R.id.btn_clear_phone).setOnClickListener(new ClickDispatchListener(this, 8));
        findViewById(R.id.btn_clear_password_phone).setOnClickListener(new ClickDispatchListener(this, 9));
        // Variant 10 is skipped here because it is attached to llCodeMode in
        // setupLoginFieldStates.
        findViewById(R.id.btn_clear_password).setOnClickListener(new ClickDispatchListener(this, 11));
        btnTogglePasswordVisibility.setOnClickListener(new ClickDispatchListener(this, 12));
        tvResendCode.setOnClickListener(new ClickDispatchListener(this, 13));

        // The watchers are added after all pre-filling, so that text triggers none of them. The
        // pre-fill is formatted with formatPhone directly, and the clear buttons are not updated
        // until the first edit.
        setupLoginFieldStates();
        setupPhoneFormatting(etPhone);
        setupPhoneFormatting(etPasswordPhone);
        if (tvSkip != null) {
            tvSkip.setOnClickListener(new ClickDispatchListener(this, 0));
        }
    }

    // Click handlers of the views above, reached through ClickDispatchListener by variant.

    static void onSkipClick(LoginActivity activity, View view) {
        // Skip only closes the screen when login is optional. With requireLogin it does nothing,
        // and the view is hidden as well.
        if (!activity.requireLogin) {
            activity.finish();
        }
    }

    static void onResetPasswordClick(LoginActivity activity, View view) {
        activity.openResetPasswordPage();
    }

    static void onModeToggleClick(LoginActivity activity, View view) {
        if (activity.isPasswordMode) {
            activity.switchToCodeMode();
        } else {
            activity.switchToPasswordMode();
        }
    }

    static void onQuickLoginClick(LoginActivity activity, View view) {
        // The phone page's main action asks for a code, which requires the privacy box on that
        // page to be ticked.
        if (activity.ensurePrivacyAgreed(activity.cbPrivacyAgreeQuick)) {
            activity.requestSmsCode();
        }
    }

    static void onPasswordLoginClick(LoginActivity activity, View view) {
        // The shared login button logs in only from password mode. On the code path, login starts
        // automatically once six characters are typed.
        if (activity.isPasswordMode && activity.ensurePrivacyAgreed(activity.cbPrivacyAgreePassword)) {
            activity.performPasswordLogin();
        }
    }

    static void onLoginCodeClick(LoginActivity activity, View view) {
        activity.switchToCodeMode();
    }

    static void onCodeBackClick(LoginActivity activity, View view) {
        activity.switchToCodeMode();
    }

    static void onBackIconClick(LoginActivity activity, View view) {
        activity.switchToCodeMode();
    }

    static void onClearPhoneClick(LoginActivity activity, View view) {
        activity.etPhone.setText("");
    }

    static void onClearPasswordPhoneClick(LoginActivity activity, View view) {
        activity.etPasswordPhone.setText("");
    }

    static void onCodeFieldFocusClick(LoginActivity activity, View view) {
        activity.etCode.requestFocus();
    }

    static void onClearPasswordClick(LoginActivity activity, View view) {
        activity.etPassword.setText("");
    }

    static void onTogglePasswordClick(LoginActivity activity, View view) {
        activity.togglePasswordVisibility();
    }

    static void onRequestSmsClick(LoginActivity activity, View view) {
        // Taps during a send or the cooldown are ignored here. requestSmsCode would reject the
        // send anyway, or would only reopen the code page during cooldown.
        if (!activity.smsRequestInFlight && activity.smsCooldownSeconds <= 0) {
            activity.requestSmsCode();
        }
    }

    static void onRememberCheckedChange(LoginActivity activity, CompoundButton button, boolean isChecked) {
        // Unchecking wipes stored credentials at once. Checking saves nothing until the next
        // successful password login or password reset.
        if (!isChecked) {
            LoginCredentialStore.clear(activity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops every countdown and pending timeout so none of them touches the views of a
        // destroyed activity. Request callbacks check isDestroyed themselves.
        if (timer != null) {
            timer.cancel();
        }
        if (resetTimer != null) {
            resetTimer.cancel();
        }
        cancelSmsRequestTimeout();
        cancelLoginTimeout();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent reads, such as profile_reauthenticate in
        // finishLoginFlow, see the newest extras.
        setIntent(intent);
    }

    /**
     * Back unwinds one level at a time: the code page or password page returns to the phone page.
     * After that the task is backgrounded when login is required, and otherwise the activity
     * finishes.
     */
    private void handleBackNavigation() {
        if (pageSmsCode != null && pageSmsCode.getVisibility() == View.VISIBLE) {
            switchToCodeMode();
            return;
        }
        if (isPasswordMode) {
            switchToCodeMode();
            return;
        }
        if (requireLogin) {
            moveTaskToBack(true);
            return;
        }
        finish();
    }

    // Puts the screen into a fixed state for previews.
    private void applyDebugPreviewState(String previewState, String previewPhone) {
        if (TextUtils.isEmpty(previewState)) {
            return;
        }
        // An empty state name has already returned. An unknown name still clears these fields but
        // switches no page.
        etPhone.setText("");
        etPasswordPhone.setText("");
        etPassword.setText("");
        etCode.setText("");
        if ("quick_empty".equals(previewState)) {
            switchToCodeMode();
        } else if ("quick_filled".equals(previewState)) {
            switchToCodeMode();
            if (isValidPhone(previewPhone)) {
                etPhone.setText(previewPhone);
            }
        } else if ("password_empty".equals(previewState)) {
            switchToPasswordMode();
        } else if ("password_filled".equals(previewState)) {
            // The number goes into etPhone before the switch, because switchToPasswordMode copies
            // etPhone into the password-mode phone field.
            if (isValidPhone(previewPhone)) {
                etPhone.setText(previewPhone);
            }
            switchToPasswordMode();
            etPassword.setText("12345678");
        } else if ("sms_empty".equals(previewState)) {
            if (isValidPhone(previewPhone)) {
                etPhone.setText(previewPhone);
            }
            // The cooldown is started as well, so the resend line shows its countdown as it would
            // after a real send.
            showSmsCodePage();
            startCountDown();
        }
    }

    private void setupLoginFieldStates() {
        // One watcher serves all three fields, so any edit recomputes every clear button, the
        // get-code state and the login button, whichever field changed.
        TextWatcher phoneWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                findViewById(R.id.btn_clear_phone).setVisibility(etPhone.length() > 0 ? View.VISIBLE : View.GONE);
                findViewById(R.id.btn_clear_password_phone).setVisibility(etPasswordPhone.length() > 0 ? View.VISIBLE : View.GONE);
                findViewById(R.id.btn_clear_password).setVisibility(etPassword.length() > 0 ? View.VISIBLE : View.GONE);
                refreshSmsRequestUi();
                // Login needs 11 digits starting with 1 and any non-empty password. For example,
                // "138 0013 8000" with password "a" enables it, because the spaces are stripped
                // before validating.
                btnLogin.setEnabled(isValidPhone(etPasswordPhone.getText().toString()) && etPassword.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        etPhone.addTextChangedListener(phoneWatcher);
        etPasswordPhone.addTextChangedListener(phoneWatcher);
        etPassword.addTextChangedListener(phoneWatcher);

        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                for (int i = 0; i < codeCells.length; i++) {
                    // Cell i shows character i, or is blanked past the end. For example, "123"
                    // fills cells 0–2 and clears cells 3–5.
                    codeCells[i].setText(i < s.length() ? String.valueOf(s.charAt(i)) : "");
                }
                // Exactly six characters submit the code. performSmsLogin refuses while a login is
                // in flight, and setLoginLoading disables etCode, so one code is not sent twice.
                if (s.length() == 6) {
                    performSmsLogin();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        llCodeMode.setOnClickListener(new ClickDispatchListener(this, 10));
    }

    private void setupPhoneFormatting(EditText targetEditText) {
        // Reformats on every edit. The per-watcher formatting flag stops the setText below from
        // re-entering this method and formatting again.
        targetEditText.addTextChangedListener(new TextWatcher() {
            private boolean formatting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                // Non-digits are dropped and the text is cut to 11 digits before formatting. For
                // example, "+86 13800138000" keeps "86138001380".
                String digits = normalizePhone(s.toString());
                String formatted = formatPhone(digits);
                // Text is only rewritten when formatting changed it, which also ends the cycle
                // once the text is stable.
                if (!formatted.equals(s.toString())) {
                    formatting = true;
                    targetEditText.setText(formatted);
                    // The cursor is always moved to the end, so an edit in the middle of the
                    // number jumps the cursor there.
                    targetEditText.setSelection(formatted.length());
                    formatting = false;
                }
            }
        });
    }

    private void switchToCodeMode() {
        isPasswordMode = false;
        hideLoginError();
        // This also clears loginRequestInFlight. A login still pending when the user leaves the
        // page is then ignored by its callback and by its timeout, since both require the flag.
        setLoginLoading(false);
        if (pageQuickLogin != null) {
            pageQuickLogin.setVisibility(View.VISIBLE);
        }
        if (pagePasswordLogin != null) {
            pagePasswordLogin.setVisibility(View.GONE);
        }
        if (pageSmsCode != null) {
            pageSmsCode.setVisibility(View.GONE);
        }
        // Only a non-empty password-mode number is copied back, so an empty one never wipes the
        // quick-login number.
        if (etPasswordPhone != null && etPasswordPhone.length() > 0) {
            etPhone.setText(etPasswordPhone.getText());
            etPhone.setSelection(etPhone.length());
        }
        refreshSmsRequestUi();
    }

    private void switchToPasswordMode() {
        isPasswordMode = true;
        hideLoginError();
        setLoginLoading(false);
        if (pageQuickLogin != null) {
            pageQuickLogin.setVisibility(View.GONE);
        }
        if (pagePasswordLogin != null) {
            pagePasswordLogin.setVisibility(View.VISIBLE);
        }
        if (pageSmsCode != null) {
            pageSmsCode.setVisibility(View.GONE);
        }
        // Unlike the reverse direction this copy is unconditional, so an empty etPhone also
        // empties the password-mode phone.
        etPasswordPhone.setText(etPhone.getText());
        etPasswordPhone.setSelection(etPasswordPhone.length());
    }

    private void showSmsCodePage() {
        // Loading state is left alone. Clearing isPasswordMode makes toUserMessage and the login
        // event label treat what follows as the code path.
        isPasswordMode = false;
        if (pageQuickLogin != null) {
            pageQuickLogin.setVisibility(View.GONE);
        }
        if (pagePasswordLogin != null) {
            pagePasswordLogin.setVisibility(View.GONE);
        }
        if (pageSmsCode != null) {
            pageSmsCode.setVisibility(View.VISIBLE);
        }
        // The number is normalized before formatting, so the caption shows the same digits that
        // were sent.
        String phone = normalizePhone(etPhone.getText().toString());
        tvCodeSentTo.setText("验证码已发送至 " + formatPhone(phone));
        etCode.requestFocus();
        etCode.post(new LifecycleRunnable(this, 16));
    }

    static void showSoftKeyboardForCode(LoginActivity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(activity.etCode, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void togglePasswordVisibility() {
        passwordVisible = !passwordVisible;
        // Setting a transformation method resets the cursor, so its old position is saved and
        // restored afterwards, clamped to the text length.
        int selectionStart = etPassword.getSelectionStart();
        // A null method shows the password as plain text.
        etPassword.setTransformationMethod(passwordVisible ? null : PasswordTransformationMethod.getInstance());
        btnTogglePasswordVisibility.setImageResource(passwordVisible ? R.drawable.ic_login_eye : R.drawable.ic_login_eye_off);
        btnTogglePasswordVisibility.setContentDescription(passwordVisible ? "隐藏密码" : "显示密码");
        if (selectionStart >= 0) {
            etPassword.setSelection(Math.min(selectionStart, etPassword.length()));
        }
    }

    private void setupPrivacyPolicyLink() {
        applyAgreementNotice(R.id.tv_agreement_quick);
        applyAgreementNotice(R.id.tv_agreement_password);
    }

    /**
     * Styles the policy notice so that everything from the first occurrence of the searched title
     * to the end of the text is colored and tappable. A missing view, missing text or missing
     * title leaves the notice as it is.
     */
    private void applyAgreementNotice(int viewId) {
        TextView tvAgreement = findViewById(viewId);
        if (tvAgreement == null) {
            return;
        }
        CharSequence original = tvAgreement.getText();
        if (original == null) {
            return;
        }
        String text = original.toString();
        int privacyIndex = text.indexOf("\u300a\u9690\u79c1\u653f\u7b56\u300b");
        if (privacyIndex < 0) {
            return;
        }
        SpannableString spannable = new SpannableString(text);
        // Both spans run from the title to the end of the text, so any words after the title are
        // part of the link too.
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#2F86F6")), privacyIndex, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(LoginActivity.this, PrivacyPolicyActivity.class));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#177CF4"));
                ds.setUnderlineText(false);
            }
        }, privacyIndex, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvAgreement.setText(spannable);
        // ClickableSpan receives taps only with LinkMovementMethod. The transparent highlight
        // removes the press tint.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvAgreement.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * When the given box is ticked, sets both privacyAgreed flags and runs the share-link,
     * device-id and session initializations, again on every call, then returns true. Otherwise it
     * shows a toast and returns false.
     */
    private boolean ensurePrivacyAgreed(AppCompatCheckBox targetCheckBox) {
        if (targetCheckBox != null && targetCheckBox.isChecked()) {
            androidx.work.a0_2.privacyAgreed = true;
            MyApplication.privacyAgreed = true;
            ShareLinks.initialize(this);
            DeviceIdProvider.getInstance().initialize(this);
            UserSessionManager.getInstance().initialize(getApplicationContext());
            return true;
        }
        toast("请先阅读并同意《隐私政策》");
        return false;
    }

    private boolean isValidPhone(String phone) {
        String normalized = normalizePhone(phone);
        // The check runs on the normalized text, which is cut to 11 digits. A longer input whose
        // first 11 digits fit also passes, for example "138001380001234".
        return normalized.matches("^1\\d{10}$");
    }

    private boolean isValidSmsCode(String smsCode) {
        // Accepts 4 to 6 digits, although the code page only submits at six.
        return smsCode != null && smsCode.matches("^\\d{4,6}$");
    }

    private String formatPhone(String raw) {
        return PhoneInputFormatter.format(raw);
    }

    private void requestSmsCode() {
        if (!androidx.work.a0_2.isPrivacyAgreed(this)) {
            return;
        }
        final String phone = normalizePhone(etPhone.getText().toString());
        if (!isValidPhone(phone)) {
            toast("请输入正确的 11 位手机号");
            return;
        }
        // Checks run in this order: the phone is validated first, then a send already in flight is
        // ignored, then a running cooldown only reopens the code page without sending.
        if (smsRequestInFlight) {
            return;
        }
        if (smsCooldownSeconds > 0) {
            showSmsCodePage();
            return;
        }
        setSmsCodeLoading(true);
        // Each send takes a new serial. The callback drops replies from earlier sends, but a reply
        // with this serial is still applied after the 15 s timeout has cleared loading.
        final long requestSerial = ++smsRequestSerial;
        smsRequestTimeout = new LoginDelayedRunnable(this, requestSerial, phone, 0);
        smsHandler.postDelayed(smsRequestTimeout, 15000L);
        try {
            BmobSMS.requestSMSCode(phone, "", new QueryListener<Integer>() {
            @Override
            public void done(Integer smsId, BmobException exception) {
                // Results of an outdated request are ignored.
                if (isFinishing() || isDestroyed() || requestSerial != smsRequestSerial) {
                    return;
                }
                cancelSmsRequestTimeout();
                setSmsCodeLoading(false);
                if (exception == null) {
                    Log.i(TAG, "sms request accepted smsId=" + smsId + ", phone=" + maskPhone(phone));
                    etCode.setText("");
                    toast("验证码请求已提交，请留意短信");
                    showSmsCodePage();
                    // The cooldown starts only once the backend accepted the request, so a failed
                    // send can be retried immediately.
                    startCountDown();
                } else {
                    logBmobError("request sms code failed", exception);
                    toast(toUserMessage(exception, "验证码发送失败，请稍后重试"));
                }
            }
            });
        } catch (Exception ex) {
            // A synchronous throw never reaches the callback, so the timeout and the loading state
            // are undone here.
            cancelSmsRequestTimeout();
            setSmsCodeLoading(false);
            Log.w(TAG, "request sms code crashed before callback", ex);
            toast("验证码发送失败，请检查网络后重试");
        }
    }

    private void startCountDown() {
        if (timer != null) {
            timer.cancel();
        }
        // Set right away rather than on the first tick, so refreshSmsRequestUi shows the cooldown
        // state at once. A running cooldown is replaced, not extended.
        smsCooldownSeconds = 60;
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Rounds up and never goes below 1, so 0 is never shown while ticking. For
                // example, 59 400 ms left shows 60 and 500 ms shows 1.
                smsCooldownSeconds = Math.max(1, (int) Math.ceil(millisUntilFinished / 1000.0));
                tvResendCode.setEnabled(false);
                tvResendCode.setText(smsCooldownSeconds + " 秒后重新发送验证码");
                tvResendCode.setTextColor(Color.parseColor("#8E8E93"));
                refreshSmsRequestUi();
            }

            @Override
            public void onFinish() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Clearing the reference and the seconds makes the next tap send a new code
                // instead of reopening the page.
                timer = null;
                smsCooldownSeconds = 0;
                tvResendCode.setEnabled(true);
                tvResendCode.setText("重新发送验证码");
                tvResendCode.setTextColor(Color.parseColor("#2F86F6"));
                refreshSmsRequestUi();
            }
        }.start();
    }

    private void refreshSmsRequestUi() {
        if (tvGetCode == null) {
            return;
        }
        // Sending disables the button. During cooldown it stays enabled with another label, so a
        // tap returns to the code page. When idle it is enabled only for a valid phone.
        if (smsRequestInFlight) {
            tvGetCode.setEnabled(false);
            tvGetCode.setText("\u53d1\u9001\u4e2d...");
        } else if (smsCooldownSeconds > 0) {
            tvGetCode.setEnabled(true);
            tvGetCode.setText("\u8f93\u5165\u9a8c\u8bc1\u7801");
        } else {
            tvGetCode.setEnabled(isValidPhone(valueOf(etPhone)));
            tvGetCode.setText("\u83b7\u53d6\u77ed\u4fe1\u9a8c\u8bc1\u7801");
        }
    }

    private void setSmsCodeLoading(boolean loading) {
        smsRequestInFlight = loading;
        refreshSmsRequestUi();
    }

    private void performSmsLogin() {
        // Refuses while another login is pending. The serial from beginLoginTimeout travels with
        // the callback, so a timed-out or superseded attempt is ignored when it answers.
        if (!androidx.work.a0_2.isPrivacyAgreed(this) || loginRequestInFlight) {
            return;
        }
        final String phone = normalizePhone(etPhone.getText().toString());
        final String code = androidx.activity.h_2.trimmedText(etCode);
        if (!isValidPhone(phone)) {
            showLoginError("请输入正确的 11 位手机号");
            return;
        }
        if (!isValidSmsCode(code)) {
            showLoginError("请输入正确的验证码");
            return;
        }
        hideLoginError();
        setLoginLoading(true);
        // Loading is set before the timeout begins, because the callback and the timeout both
        // require loginRequestInFlight to be true.
        final long requestSerial = beginLoginTimeout("sms");
        try {
            BmobUser.signOrLoginByMobilePhone(phone, code, new LoginActivity$6(this, requestSerial, phone));
        } catch (Exception ex) {
            // A throw before the callback is treated like a failed attempt: the timeout is removed
            // and the form is re-enabled.
            cancelLoginTimeout();
            setLoginLoading(false);
            Log.w(TAG, "sms login crashed before callback", ex);
            showLoginError("登录失败，请检查网络后重试");
        }
    }

    private void performPasswordLogin() {
        if (!androidx.work.a0_2.isPrivacyAgreed(this) || loginRequestInFlight) {
            return;
        }
        // Reads the password-mode phone field, not etPhone, so a number typed on this page is used
        // even though the mode switch copied it.
        final String phone = normalizePhone(etPasswordPhone.getText().toString());
        final String password = androidx.activity.h_2.trimmedText(etPassword);
        if (!isValidPhone(phone)) {
            showLoginError("请输入正确的 11 位手机号");
            return;
        }
        // Only emptiness is checked here. Any length is sent, and the backend decides.
        if (TextUtils.isEmpty(password)) {
            showLoginError("请输入密码");
            return;
        }
        hideLoginError();
        setLoginLoading(true);
        final long requestSerial = beginLoginTimeout("password");
        try {
            BmobUser.loginByAccount(phone, password, new LoginActivity$7(this, requestSerial, phone, password));
        } catch (Exception ex) {
            cancelLoginTimeout();
            setLoginLoading(false);
            Log.w(TAG, "password login crashed before callback", ex);
            showLoginError("登录失败，请检查网络后重试");
        }
    }

    /**
     * Records consent, the session, the nickname and first-launch completion, queues pending
     * syncs, then leaves. The session stores the masked phone, for example 13800138000 as
     * 138****8000, while the last-login phone is stored in full for later pre-filling.
     */
    private void onLoginSuccess(MyUser user, String phone) {
        String maskedPhone = maskPhone(phone);
        getSharedPreferences("AMI_PREFS", MODE_PRIVATE)
                .edit()
                .putBoolean("agreed_privacy_policy", true)
                .apply();
        MyApplication.privacyAgreed = true;
        // The full number is kept so onCreate can pre-fill it on the next visit.
        UserSessionManager.getInstance().setLastLoginPhone(phone);
        UserSessionManager.getInstance().login(user.getObjectId(), maskedPhone);
        UserSessionManager.getInstance().setNickname(user.getNickname());
        PetSettings.getInstance(getApplicationContext()).markFirstLaunchDone();
        MainActivity.enqueuePendingPetSyncsAfterLogin(getApplicationContext());
        AppSessionClient.issueAfterLogin(getApplicationContext());

        getSharedPreferences("AMI_PREFS", MODE_PRIVATE)
                .edit()
                .putBoolean("show_post_register_intro", false)
                .apply();

        // The event label is read from isPasswordMode at success time, and only the masked phone
        // goes into the event payload.
        PetSummonHelpers.trackLocalizedEvent(
                getApplicationContext(),
                "user_login",
                isPasswordMode ? "密码登录" : "验证码登录",
                "{\"phone\":\"" + maskedPhone + "\"}"
        );
        toast("欢迎来到 AMi");
        finishLoginFlow();
    }

    private void finishLoginFlow() {
        // A caller that asked for re-authentication just receives RESULT_OK and is returned to.
        if (getIntent().getBooleanExtra("profile_reauthenticate", false)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        // With login required, MainActivity starts in a fresh, cleared task. Otherwise an existing
        // MainActivity is brought to the top and reused.
        if (requireLogin) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Like onLoginSuccess, but without a phone. The session is logged in with an empty phone, and
     * the nickname comes from the current Bmob user, falling back to the given default.
     */
    private void onSocialLoginSuccess(String userId, String defaultNickname, String eventName) {
        getSharedPreferences("AMI_PREFS", MODE_PRIVATE)
                .edit()
                .putBoolean("agreed_privacy_policy", true)
                .apply();
        MyApplication.privacyAgreed = true;
        UserSessionManager.getInstance().login(userId, "");
        AppSessionClient.issueAfterLogin(getApplicationContext());
        MyUser bmobUser = BmobUser.getCurrentUser(MyUser.class);
        String displayName = bmobUser != null && !TextUtils.isEmpty(bmobUser.getNickname())
                ? bmobUser.getNickname()
                : defaultNickname;
        UserSessionManager.getInstance().setNickname(displayName);
        PetSettings.getInstance(getApplicationContext()).markFirstLaunchDone();
        PetSummonHelpers.trackLocalizedEvent(
                getApplicationContext(),
                "user_login",
                eventName,
                "{\"provider\":\"wechat\"}"
        );
        toast("欢迎来到 AMi");
        finishLoginFlow();
    }

    private void setWechatLoading(boolean loading) {
        if (btnWechatLogin == null) {
            return;
        }
        btnWechatLogin.setEnabled(!loading);
        btnWechatLogin.setText(loading ? "微信登录中..." : "微信登录");
    }

    private void startWechatLogin() {
        if (!ensurePrivacyAgreed(isPasswordMode ? cbPrivacyAgreePassword : cbPrivacyAgreeQuick)) {
            return;
        }
        if (TextUtils.isEmpty("")) {
            toast("微信登录尚未配置");
            return;
        }
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "", true);
            wxApi.registerApp("");
        }
        if (!wxApi.isWXAppInstalled()) {
            toast("请先安装微信");
            return;
        }
        // The state value is unique per request because it carries the current time in
        // milliseconds.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = WECHAT_SCOPE;
        req.state = "ami_wechat_login_" + System.currentTimeMillis();
        setWechatLoading(true);
        // A false result means the authorization screen could not be opened, so loading is undone.
        // On success, loading stays on until the result comes back.
        if (!wxApi.sendReq(req)) {
            setWechatLoading(false);
            toast("无法打开微信授权");
        }
    }

    private void handleWechatAuthResult(Intent intent) {
        if (!androidx.work.a0_2.isPrivacyAgreed(this) || intent == null || !intent.hasExtra(EXTRA_WECHAT_ERR_CODE)) {
            return;
        }

        int errCode = intent.getIntExtra(EXTRA_WECHAT_ERR_CODE, -1);
        String code = intent.getStringExtra(EXTRA_WECHAT_AUTH_CODE);
        // The result extras are removed after reading, so the same authorization is not handled
        // twice if the intent is read again.
        intent.removeExtra(EXTRA_WECHAT_ERR_CODE);
        intent.removeExtra(EXTRA_WECHAT_AUTH_CODE);
        intent.removeExtra(EXTRA_WECHAT_ERR_MSG);
        intent.removeExtra(EXTRA_WECHAT_STATE);

        // Only ERR_OK together with a non-empty code continues. A user cancel gets its own
        // message, and everything else gets the generic failure text.
        if (errCode != BaseResp.ErrCode.ERR_OK || TextUtils.isEmpty(code)) {
            setWechatLoading(false);
            if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                toast("已取消微信登录");
            } else {
                toast("微信授权失败");
            }
            return;
        }

        exchangeWechatCode(code);
    }

    private void exchangeWechatCode(String code) {
        setWechatLoading(true);
        try {
            JSONObject body = new JSONObject();
            body.put("code", code);
            Request request = new Request.Builder()
                    .url("https://api.example/v1/auth/wechat")
                    .post(RequestBody.create(JSON_MEDIA_TYPE, body.toString()))
                    .build();
            // The response is handled by LoginActivity$2. A synchronous failure while building the
            // request, such as a JSON error, lands in the catch below.
            AUTH_HTTP_CLIENT.newCall(request).enqueue(new LoginActivity$2(this));
        } catch (Exception e) {
            setWechatLoading(false);
            Log.w(TAG, "wechat request build failed", e);
            toast("微信登录参数异常");
        }
    }

    /**
     * Checks three layers in order: an HTTP status in the 2xx range, a body field code of 200 (a
     * missing field counts as 500), and a data object with non-empty access_token, expires_in and
     * openid. Each failure clears loading and shows its own message.
     */
    private void handleWechatTokenResponse(int httpCode, String responseText) {
        try {
            if (httpCode < 200 || httpCode >= 300) {
                setWechatLoading(false);
                toast("微信登录服务暂时不可用");
                return;
            }
            JSONObject root = new JSONObject(responseText);
            // For example, HTTP 200 with {"code":401,"message":"missing_wechat_code"} stops here
            // and shows the missing-parameter text from toWechatUserMessage.
            if (root.optInt("code", 500) != 200) {
                setWechatLoading(false);
                toast(toWechatUserMessage(root.optString("message", "")));
                return;
            }
            JSONObject data = root.optJSONObject("data");
            if (data == null) {
                setWechatLoading(false);
                toast("微信登录返回数据异常");
                return;
            }
            String accessToken = data.optString("access_token", "");
            // optString also turns a numeric expires_in into text, which matches the String
            // parameter of the auth object below.
            String expiresIn = data.optString("expires_in", "");
            String openId = data.optString("openid", "");
            if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(expiresIn) || TextUtils.isEmpty(openId)) {
                setWechatLoading(false);
                toast("微信登录返回数据不完整");
                return;
            }
            loginBmobWithWechat(accessToken, expiresIn, openId);
        } catch (Exception e) {
            setWechatLoading(false);
            Log.w(TAG, "wechat token response parse failed", e);
            toast("微信登录解析失败");
        }
    }

    private void loginBmobWithWechat(String accessToken, String expiresIn, String openId) {
        BmobUser.BmobThirdUserAuth authInfo =
                new BmobUser.BmobThirdUserAuth(WECHAT_PROVIDER, accessToken, expiresIn, openId);
        BmobUser.loginWithAuthData(authInfo, new LogInListener<JSONObject>() {
            @Override
            public void done(JSONObject json, BmobException exception) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                setWechatLoading(false);
                if (exception == null) {
                    MyUser currentUser = BmobUser.getCurrentUser(MyUser.class);
                    // The current Bmob user's id comes first, and the objectId in the returned
                    // JSON is the fallback. With neither, loading is already cleared and only a
                    // notice is shown.
                    String objectId = currentUser != null
                            ? currentUser.getObjectId()
                            : json.optString("objectId", "");
                    if (TextUtils.isEmpty(objectId)) {
                        toast("微信登录成功，但账号信息未同步");
                        return;
                    }
                    onSocialLoginSuccess(objectId, "微信用户", "微信登录");
                } else {
                    logBmobError("wechat bmob login failed", exception);
                    toast(toUserMessage(exception, "微信登录失败，请稍后重试"));
                }
            }
        });
    }

    /**
     * Maps the backend's message codes to user text. Unknown codes, including an empty one, get
     * the generic failure text.
     */
    private String toWechatUserMessage(String code) {
        if ("wechat_auth_not_configured".equals(code)) {
            return "微信登录尚未开通";
        }
        if ("missing_wechat_code".equals(code)) {
            return "微信授权参数缺失";
        }
        if ("wechat_token_exchange_failed".equals(code)) {
            return "微信授权失败，请重试";
        }
        if ("wechat_token_request_failed".equals(code)) {
            return "微信登录服务异常";
        }
        return "微信登录失败，请稍后重试";
    }

    private void setLoginLoading(boolean loading) {
        // This is the only place that writes loginRequestInFlight. Callbacks and timeouts rely on
        // it to tell whether an attempt is still live.
        loginRequestInFlight = loading;
        btnLogin.setEnabled(!loading);
        btnLogin.setText(loading ? "登录中..." : "登录");
        if (etCode != null) {
            etCode.setEnabled(!loading);
        }
        if (etPassword != null) {
            etPassword.setEnabled(!loading);
        }
        if (tvResendCode != null) {
            // Resend is disabled while loading and also throughout the cooldown.
            tvResendCode.setEnabled(!loading && smsCooldownSeconds <= 0);
        }
    }

    private long beginLoginTimeout(String method) {
        final long requestSerial = ++loginRequestSerial;
        // The serial is bumped first, and then any older pending timeout is removed, so at most
        // one login timeout is queued. The returned serial must travel with the callback.
        cancelLoginTimeout();
        loginRequestTimeout = new LoginDelayedRunnable(this, requestSerial, method, 1);
        smsHandler.postDelayed(loginRequestTimeout, 20000L);
        return requestSerial;
    }

    /** The SMS request timeout, run by LoginDelayedRunnable kind 0. */
    static void applyDelayedUpdate(LoginActivity activity, long requestSerial, String phone) {
        activity.handleSmsRequestTimeout(requestSerial, phone);
    }

    /** The login timeout, run by LoginDelayedRunnable kind 1. */
    static void applyDelayedFinish(LoginActivity activity, long requestSerial, String method) {
        activity.handleLoginTimeout(requestSerial, method);
    }

    private void cancelLoginTimeout() {
        if (loginRequestTimeout != null) {
            smsHandler.removeCallbacks(loginRequestTimeout);
            loginRequestTimeout = null;
        }
    }

    private void handleLoginTimeout(long requestSerial, String method) {
        // A timeout from an older attempt, or one arriving after loading was already cleared, does
        // nothing.
        if (requestSerial != loginRequestSerial || !loginRequestInFlight) {
            return;
        }
        // Bumping the serial makes a late callback of this request be ignored.
        loginRequestSerial++;
        setLoginLoading(false);
        showLoginError("登录请求超时，请检查网络后重试");
        Log.w(TAG, "login timeout method=" + method);
    }

    private void cancelSmsRequestTimeout() {
        if (smsRequestTimeout != null) {
            smsHandler.removeCallbacks(smsRequestTimeout);
            smsRequestTimeout = null;
        }
    }

    private void handleSmsRequestTimeout(long requestSerial, String phone) {
        // Unlike the login timeout, this does not bump the serial, so a late successful reply for
        // this send still opens the code page.
        if (requestSerial != smsRequestSerial || !smsRequestInFlight) {
            return;
        }
        setSmsCodeLoading(false);
        toast("验证码请求超时，请检查网络后重试");
        Log.w(TAG, "request sms code timeout phone=" + maskPhone(phone));
    }

    /**
     * Shows the message both inline and as a toast. An empty or null message is ignored entirely.
     */
    private void showLoginError(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (tvLoginError != null) {
            tvLoginError.setText(message);
            tvLoginError.setVisibility(View.VISIBLE);
        }
        toast(message);
    }

    private void hideLoginError() {
        if (tvLoginError == null) {
            return;
        }
        tvLoginError.setText("");
        tvLoginError.setVisibility(View.GONE);
    }

    private void toast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Known Bmob codes map to fixed texts, and a null exception gives the fallback. For other
     * codes the message text is scanned. For example, "network timeout for sms" gives the
     * code-expired text, because the sms/code check runs before the network check.
     */
    private String toUserMessage(BmobException e, String fallback) {
        if (e != null) {
            switch (e.getErrorCode()) {
                case 209:
                case 210:
                case 207:
                case 301:
                    return "验证码错误或已过期，请重新获取";
                case 101:
                    // Code 101 depends on the current mode: password mode gets the wrong-password
                    // text, and the code path gets the code-expired text.
                    return isPasswordMode ? "手机号未注册，或密码错误" : "验证码错误或已过期，请重新获取";
                case 10007:
                    return "账号服务暂不可用，请稍后再试（10007）";
                case 9010:
                case 9015:
                case 9020:
                    return "登录服务暂时不可用，请稍后再试";
                case 10010:
                case 10011:
                case 10012:
                case 10013:
                    return "验证码发送太频繁，请稍后再试";
                case 9016:
                case 9019:
                    return "网络连接异常，请检查网络后重试";
                default:
                    String message = e.getMessage();
                    if (message != null) {
                        String lower = message.toLowerCase();
                        // The Chinese term for a verification code is matched on the original
                        // message, because lower-casing does not affect it.
                        if (lower.contains("sms") || lower.contains("code") || message.contains("验证码")) {
                            return "验证码错误或已过期，请重新获取";
                        }
                        if (lower.contains("network") || lower.contains("timeout")) {
                            return "网络连接异常，请检查网络后重试";
                        }
                    }
                    return fallback;
            }
        }
        return fallback;
    }

    private void logBmobError(String context, BmobException e) {
        if (e == null) {
            Log.w(TAG, context + ": null exception");
            return;
        }
        Log.w(TAG, context + ": code=" + e.getErrorCode() + ", msg=" + e.getMessage(), e);
    }

    private String maskPhone(String phone) {
        if (phone == null || phone.length() < 11) {
            return phone == null ? "" : phone;
        }
        // Shorter input is returned unchanged, and null becomes empty. Longer input keeps its
        // first three and last four characters.
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    private void openResetPasswordPage() {
        if (!ensurePrivacyAgreed(cbPrivacyAgreePassword)) {
            return;
        }
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        // The phone is passed as 11 plain digits, and only when it is valid. Otherwise the reset
        // page opens empty.
        String phone = normalizePhone(valueOf(etPasswordPhone));
        if (isValidPhone(phone)) {
            intent.putExtra("phone", phone);
        }
        startActivity(intent);
    }

    private void showForgotPasswordDialog() {
        // The dialog reads edge-to-edge from the theme attribute itself (false when absent).
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, 0);
        View view = getLayoutInflater().inflate(R.layout.dialog_forgot_password, null);
        bottomSheetDialog.setContentView(view);

        // Clears the sheet container's background so the inflated layout's own background shows
        // through.
        if (bottomSheetDialog.getWindow() != null) {
            bottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet)
                    .setBackgroundResource(android.R.color.transparent);
        }

        TextInputEditText etResetPhone = view.findViewById(R.id.et_reset_phone);
        TextInputEditText etResetCode = view.findViewById(R.id.et_reset_code);
        TextInputEditText etNewPassword = view.findViewById(R.id.et_new_password);
        MaterialButton btnGetResetCode = view.findViewById(R.id.btn_get_reset_code);
        MaterialButton btnConfirmReset = view.findViewById(R.id.btn_confirm_reset);

        // Pre-filled from the quick-login field, not the password-mode one, and copied as shown
        // only when it validates.
        String qPhone = androidx.activity.h_2.trimmedText(etPhone);
        if (isValidPhone(qPhone)) {
            etResetPhone.setText(qPhone);
        }

        btnGetResetCode.setOnClickListener(new ClickActionRouter(this, etResetPhone, btnGetResetCode, 12));
        btnConfirmReset.setOnClickListener(new PublicationUpdateClickListener(this, etResetCode, etNewPassword,
                btnConfirmReset, etResetPhone, bottomSheetDialog, 7));
        bottomSheetDialog.setOnDismissListener(new DismissHandler(this, 1));
        bottomSheetDialog.show();
    }

    /**
     * The reset form's "get code" button, in the sheet (ClickActionRouter) and on
     * ResetPasswordActivity.
     */
    static void onSendResetCodeClick(LoginActivity activity, TextInputEditText etResetPhone,
            MaterialButton btnGetResetCode, View view) {
        activity.sendResetCode(etResetPhone, btnGetResetCode);
    }

    private void sendResetCode(TextInputEditText etResetPhone, MaterialButton btnGetResetCode) {
        String phone = normalizePhone(valueOf(etResetPhone));
        if (!isValidPhone(phone)) {
            toast("请输入正确的 11 位手机号");
            return;
        }
        // The button stays disabled until the send fails or the reset countdown ends. This path
        // has no serial or timeout.
        btnGetResetCode.setEnabled(false);
        BmobSMS.requestSMSCode(phone, "", new QueryListener<Integer>() {
            @Override
            public void done(Integer smsId, BmobException e) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (e == null) {
                    toast("验证码已发送");
                    startResetCountDown(btnGetResetCode);
                } else {
                    btnGetResetCode.setEnabled(true);
                    logBmobError("request reset sms code failed", e);
                    toast(toUserMessage(e, "验证码发送失败，请稍后重试"));
                }
            }
        });
    }

    /**
     * The reset form's confirm button, in the sheet (PublicationUpdateClickListener) and on
     * ResetPasswordActivity, which has no sheet and passes null.
     */
    static void onConfirmResetClick(LoginActivity activity, TextInputEditText etResetCode,
            TextInputEditText etNewPassword, MaterialButton btnConfirmReset, TextInputEditText etResetPhone,
            BottomSheetDialog bottomSheetDialog, View view) {
        activity.confirmReset(etResetCode, etNewPassword, btnConfirmReset, etResetPhone, bottomSheetDialog);
    }

    private void confirmReset(TextInputEditText etResetCode, TextInputEditText etNewPassword,
            MaterialButton btnConfirmReset, TextInputEditText etResetPhone, BottomSheetDialog bottomSheetDialog) {
        String code = valueOf(etResetCode);
        String newPwd = valueOf(etNewPassword);
        if (!isValidSmsCode(code)) {
            toast("请输入正确的验证码");
            return;
        }
        // Validates locally first: a 4–6 digit code and a new password of at least six characters.
        // The reset call itself carries only the code and the new password.
        if (newPwd.length() < 6) {
            toast("新密码至少 6 位");
            return;
        }
        btnConfirmReset.setEnabled(false);
        btnConfirmReset.setText("重置中...");
        BmobUser.resetPasswordBySMSCode(code, newPwd, new UpdateListener() {
            @Override
            public void done(BmobException e) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (e == null) {
                    String resetPhone = normalizePhone(valueOf(etResetPhone));
                    // Stored credentials follow the main screen's remember box. When it is checked
                    // and the phone is valid, the new password is saved; otherwise anything stored
                    // is cleared.
                    if (cbRememberPassword != null && cbRememberPassword.isChecked() && isValidPhone(resetPhone)) {
                        LoginCredentialStore.save(LoginActivity.this, resetPhone, newPwd);
                    } else {
                        LoginCredentialStore.clear(LoginActivity.this);
                    }
                    toast("密码重置成功，请登录");
                    // The new password is also placed in the login form, so the user can log in
                    // right away.
                    etPassword.setText(newPwd);
                    // The resend countdown is cancelled before closing, so it cannot update the
                    // reset button afterwards.
                    if (resetTimer != null) {
                        resetTimer.cancel();
                    }
                    if (bottomSheetDialog != null) {
                        bottomSheetDialog.dismiss();
                    } else {
                        finish();
                    }
                } else {
                    btnConfirmReset.setEnabled(true);
                    btnConfirmReset.setText("确认重置密码");
                    logBmobError("reset password failed", e);
                    toast(toUserMessage(e, "重置失败，请稍后重试"));
                }
            }
        });
    }

    /**
     * Closing the sheet stops its resend countdown. resetTimer itself is not set to null here.
     */
    static void onForgotDialogDismiss(LoginActivity activity, DialogInterface dialog) {
        if (activity.resetTimer != null) {
            activity.resetTimer.cancel();
        }
    }

    private void startResetCountDown(MaterialButton btn) {
        if (resetTimer != null) {
            resetTimer.cancel();
        }
        resetTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Seconds are rounded down here, unlike the login cooldown. For example, 59 400 ms
                // left shows 59.
                btn.setText((millisUntilFinished / 1000) + "s 后重发");
                btn.setTextColor(Color.parseColor("#BCAAA4"));
            }

            @Override
            public void onFinish() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Only onFinish re-enables the button that sendResetCode disabled.
                resetTimer = null;
                btn.setEnabled(true);
                btn.setText("获取验证码");
                btn.setTextColor(Color.parseColor("#FF9F43"));
            }
        }.start();
    }

    private String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }
        // Every non-digit is stripped and at most the first 11 digits are kept, and null gives an
        // empty string. For example, "138-0013-8000" becomes 13800138000.
        String normalized = phone.replaceAll("\\D", "");
        if (normalized.length() > 11) {
            return normalized.substring(0, 11);
        }
        return normalized;
    }

    /**
     * Returns an empty string for a null field or null text, so callers can treat the result as
     * non-null.
     */
    private String valueOf(EditText editText) {
        if (editText == null || editText.getText() == null) {
            return "";
        }
        return androidx.activity.h_2.trimmedText(editText);
    }

    // Accessors for the listener classes in this package

    public static AppCompatCheckBox getRememberPasswordCheckBox(LoginActivity activity) {
        return activity.cbRememberPassword;
    }

    public static TextView[] getCodeCells(LoginActivity activity) {
        return activity.codeCells;
    }

    public static EditText getCodeInput(LoginActivity activity) {
        return activity.etCode;
    }

    public static EditText getPasswordInput(LoginActivity activity) {
        return activity.etPassword;
    }

    public static EditText getPasswordPhoneInput(LoginActivity activity) {
        return activity.etPasswordPhone;
    }

    public static EditText getPhoneInput(LoginActivity activity) {
        return activity.etPhone;
    }

    public static boolean isLoginRequestInFlight(LoginActivity activity) {
        return activity.loginRequestInFlight;
    }

    public static long getLoginRequestSerial(LoginActivity activity) {
        return activity.loginRequestSerial;
    }

    public static CountDownTimer getResetTimer(LoginActivity activity) {
        return activity.resetTimer;
    }

    public static int getSmsCooldownSeconds(LoginActivity activity) {
        return activity.smsCooldownSeconds;
    }

    public static long getSmsRequestSerial(LoginActivity activity) {
        return activity.smsRequestSerial;
    }

    public static TextView getResendCodeView(LoginActivity activity) {
        return activity.tvResendCode;
    }

    public static MaterialButton getLoginButton(LoginActivity activity) {
        return activity.btnLogin;
    }

    /**
     * Only clears the reference and does not cancel a running countdown; clearTimer below behaves
     * the same way.
     */
    public static void clearResetTimer(LoginActivity activity) {
        activity.resetTimer = null;
    }

    public static void setSmsCooldownSeconds(LoginActivity activity, int seconds) {
        activity.smsCooldownSeconds = seconds;
    }

    public static void clearTimer(LoginActivity activity) {
        activity.timer = null;
    }

    public static void stopLoginTimeout(LoginActivity activity) {
        activity.cancelLoginTimeout();
    }

    public static void stopSmsRequestTimeout(LoginActivity activity) {
        activity.cancelSmsRequestTimeout();
    }

    public static String formatPhoneOf(LoginActivity activity, String phone) {
        return activity.formatPhone(phone);
    }

    public static void handleBackNavigationOf(LoginActivity activity) {
        activity.handleBackNavigation();
    }

    public static void handleWechatTokenResponseOf(LoginActivity activity, int code, String msg) {
        activity.handleWechatTokenResponse(code, msg);
    }

    public static boolean isPhoneValid(LoginActivity activity, String phone) {
        return activity.isValidPhone(phone);
    }

    public static void logBmobFailure(BmobException e, LoginActivity activity, String ctx) {
        activity.logBmobError(ctx, e);
    }

    public static String maskPhoneNumber(LoginActivity activity, String phone) {
        return activity.maskPhone(phone);
    }

    public static String normalizePhoneNumber(LoginActivity activity, String phone) {
        return activity.normalizePhone(phone);
    }

    public static void finishLoginWithUser(LoginActivity activity, MyUser user, String phone) {
        activity.onLoginSuccess(user, phone);
    }

    public static void onWechatLoginSuccess(LoginActivity activity, String userId) {
        activity.onSocialLoginSuccess(userId, "微信用户", "微信登录");
    }

    public static void runSmsLogin(LoginActivity activity) {
        activity.performSmsLogin();
    }

    public static void refreshSmsRequestUiOf(LoginActivity activity) {
        activity.refreshSmsRequestUi();
    }

    public static void resetLoginLoading(LoginActivity activity) {
        activity.setLoginLoading(false);
    }

    public static void resetWechatLoading(LoginActivity activity) {
        activity.setWechatLoading(false);
    }

    public static void resetSmsLoading(LoginActivity activity) {
        activity.setSmsCodeLoading(false);
    }

    public static void showLoginErrorMessage(LoginActivity activity, String msg) {
        activity.showLoginError(msg);
    }

    public static void showSmsCodePageNow(LoginActivity activity) {
        activity.showSmsCodePage();
    }

    public static void startCountDownNow(LoginActivity activity) {
        activity.startCountDown();
    }

    public static void startResetCountDownNow(LoginActivity activity, MaterialButton btn) {
        activity.startResetCountDown(btn);
    }

    public static String toUserMessageOf(BmobException e, LoginActivity activity, String fallback) {
        return activity.toUserMessage(e, fallback);
    }

    public static void toastMessage(LoginActivity activity, String msg) {
        activity.toast(msg);
    }

    public static String valueOfEditText(LoginActivity activity, EditText et) {
        return activity.valueOf(et);
    }
}
