/*
 * Collects a help-and-feedback form from chip groups and text fields, validates it, and sends it
 * on FeedbackSupport.executor when the session snapshot holds a token. The outcome comes back into
 * onSubmitCompleted through the callback objects built in submit(). The submitting flag, set
 * through setSubmitting, blocks further submits until a result arrives. Analytics events are
 * recorded at page open, at submit start, and on success or failure. A success shows a dialog
 * whose button closes the page.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.feedback.FeedbackForm;
import com.example.jishu_yanzheng.feedback.FeedbackResultPoster;
import com.example.jishu_yanzheng.feedback.FeedbackSupport;
import com.example.jishu_yanzheng.utils.OperationTracker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.ywc.AMi.R;

import host.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** 用户主动提交的帮助与反馈表单页面。 */
public class FeedbackActivity extends BaseActivity {

    /**
     * typeGroup and detailInput are used without null checks, so the layout must contain them; the
     * optimize and interest groups and their inputs are treated as optional.
     */
    private ChipGroup typeGroup;
    private ChipGroup optimizeGroup;
    private ChipGroup interestGroup;
    private EditText optimizeInput;
    private EditText interestInput;
    private EditText detailInput;
    private MaterialButton submitButton;
    /**
     * True from the start of a validated submit until onSubmitCompleted runs; submit() returns at
     * once while it is set.
     */
    private boolean submitting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 状态栏使用浅色背景和深色状态图标。
        getWindow().setStatusBarColor(Color.parseColor("#FAFAF9"));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_feedback);
        typeGroup = findViewById(R.id.feedback_type_group);
        optimizeGroup = findViewById(R.id.feedback_optimize_group);
        interestGroup = findViewById(R.id.feedback_interest_group);
        optimizeInput = findViewById(R.id.feedback_optimize_detail);
        interestInput = findViewById(R.id.feedback_interest_detail);
        detailInput = findViewById(R.id.feedback_detail_input);
        submitButton = findViewById(R.id.feedback_submit);
        // ColorStateList picks the first row that matches. The disabled row (negated
        // state_enabled) must come before the empty catch-all row, or the disabled colours would
        // never apply.
        int[][] buttonStates = new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] {}
        };
        // The disabled button is light grey with grey text; the enabled button is near-black with
        // white text.
        submitButton.setBackgroundTintList(new ColorStateList(buttonStates, new int[] {
                Color.parseColor("#E5E5E5"),
                Color.parseColor("#202020")
        }));
        submitButton.setTextColor(new ColorStateList(buttonStates, new int[] {
                Color.parseColor("#666666"),
                Color.WHITE
        }));
        findViewById(R.id.iv_back).setOnClickListener(new FeedbackClickListener(this, 0));
        submitButton.setOnClickListener(new FeedbackClickListener(this, 1));
        // 记录反馈页打开事件，不附带任何参数。
        track("feedback_page_open", "打开帮助与反馈", null);
    }

    /**
     * Besides the flag, this disables the button, which switches it to the grey colours set in
     * onCreate, and swaps its label.
     */
    private void setSubmitting(boolean value) {
        submitting = value;
        submitButton.setEnabled(!value);
        submitButton.setText(value ? "提交中…" : "提交反馈");
    }

    static void onSubmitClicked(FeedbackActivity activity, View view) {
        activity.submit();
    }

    private void submit() {
        if (submitting) {
            return;
        }
        FeedbackForm form = new FeedbackForm();
        // reasonCode and feedbackType always hold the same value. It is an empty string when no
        // chip or an unknown chip is checked, and validate() decides whether that is allowed.
        form.reasonCode = form.feedbackType = resolveFeedbackType(typeGroup.getCheckedChipId());
        // A null Editable is sent as an empty string rather than failing.
        form.detail = detailInput.getText() == null ? "" : detailInput.getText().toString();
        // A missing group is passed as -1, which matches no chip id, so the direction becomes an
        // empty string.
        form.optimizationDirection = resolveOptimizationDirection(optimizeGroup == null ? -1 : optimizeGroup.getCheckedChipId());
        form.optimizationDetail = optimizeInput == null || optimizeInput.getText() == null ? "" : optimizeInput.getText().toString();
        form.interestTopics = collectInterestTopics();
        form.interestDetail = interestInput == null || interestInput.getText() == null ? "" : interestInput.getText().toString();
        // 帮助与反馈页不收集联系方式（表单没有联系方式字段）。
        form.downloadPurpose = "not_asked";
        form.triggerScene = "manual_feedback";
        // A non-empty result is an error message shown as a toast. Nothing is sent, and submitting
        // stays false, so the user can correct the form and retry.
        String error = form.validate();
        if (!error.isEmpty()) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The button is disabled before tracking and sending, so taps during the send are ignored.
        setSubmitting(true);
        // 记录开始提交，只带反馈类型、下载意向和访谈意向字段。
        Map<String, Object> submitParams = new HashMap<>();
        submitParams.put("feedback_type", form.feedbackType);
        submitParams.put("download_purpose", form.downloadPurpose);
        submitParams.put("interview_opt_in", false);
        track("feedback_submit_start", "开始提交用户反馈", submitParams);
        CallbackRouter callback = new CallbackRouter(this, 0, form);
        // The form is validated a second time. A failure here goes through the callback instead of
        // a toast, so onSubmitCompleted runs and clears the submitting state.
        String validationError = form.validate();
        if (!validationError.isEmpty()) {
            FeedbackSupport.postResult(callback, false, validationError, "");
            return;
        }
        // A null snapshot or a null or empty token skips the network path and ends in the
        // login-expired failure below.
        UserSessionManager sessionManager = UserSessionManager.getInstance();
        PetRecord record = sessionManager.getSessionSnapshot();
        String token = record == null ? null : record.token;
        if (token != null && !token.isEmpty()) {
            FeedbackResultPoster poster = new FeedbackResultPoster(sessionManager, record, callback);
            // The background send gets the application context, so the task holds no reference to
            // the Activity through its context.
            Context applicationContext = getApplicationContext();
            JSONObject payload;
            // The payload is built on the calling thread. A build exception is reported as a
            // failure through the poster, and no task is queued.
            try {
                payload = FeedbackSupport.buildPayload(form);
            } catch (Exception e) {
                FeedbackSupport.postResult(poster, false, "反馈内容无效", "");
                return;
            }
            // The send runs on the shared executor; record, payload and poster are effectively
            // final locals captured by the lambda.
            FeedbackSupport.executor.execute(() -> FeedbackSupport.send(record, applicationContext, payload, poster));
            return;
        }
        // 没有有效登录凭据时直接回调失败。
        FeedbackSupport.postResult(callback, false, "登录状态失效，请重新登录后再提交", "");
    }

    static void onSubmitCompleted(FeedbackActivity activity, FeedbackForm form, boolean success, String message, String cloudMessage) {
        activity.onSubmitCompleted(form, success, message, cloudMessage);
    }

    /**
     * If the page is finishing or destroyed, the result is dropped: no UI update and no analytics
     * event.
     */
    private void onSubmitCompleted(FeedbackForm form, boolean success, String message, String cloudMessage) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The button is re-enabled first, so after a failure the user can submit again.
        setSubmitting(false);
        // 记录成功或失败结果，不把具体错误文本作为分析维度。
        Map<String, Object> resultParams = new HashMap<>();
        resultParams.put("download_purpose", form.downloadPurpose);
        resultParams.put("feedback_type", form.feedbackType);
        resultParams.put("interview_opt_in", false);
        resultParams.put("result", success ? "success" : "failed");
        track(success ? "feedback_submit_success" : "feedback_submit_failed",
                success ? "用户反馈提交成功" : "用户反馈提交失败", resultParams);
        // A failure shows the message as a long toast and keeps the page open; only success shows
        // the dialog.
        if (!success) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        showSuccessDialog();
    }

    private void showSuccessDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("提交成功")
                .setMessage("感谢你的反馈，我们会认真查看每一条建议。")
                .setPositiveButton("完成", new DialogClickListener3(this, 5))
                .create();
        // The positive button is styled in the show listener, because the dialog's buttons can
        // only be fetched once it is shown.
        dialog.setOnShowListener(new DialogShowListener2(this, dialog, 17));
        dialog.show();
    }

    /**
     * The dialog interface and the button index are not used; the page simply finishes.
     */
    static void onSuccessDialogDismissed(FeedbackActivity activity, DialogInterface dialogInterface, int which) {
        activity.finish();
    }

    static void onSuccessDialogShown(FeedbackActivity activity, AlertDialog dialog, DialogInterface dialogInterface) {
        activity.onSuccessDialogShown(dialogInterface);
    }

    private void onSuccessDialogShown(DialogInterface dialogInterface) {
        Button button = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
        float density = getResources().getDisplayMetrics().density;
        // Clearing the tint and the state animator lets the drawable background appear without
        // theme tinting or elevation changes.
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setBackgroundResource(R.drawable.bg_profile_action_primary);
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
        button.setSingleLine(false);
        // Sizes are in dp. At density 2.0, for example, the max width is 480 px, the min height 96
        // px, and the padding 48 px horizontally and 24 px vertically.
        button.setMaxWidth((int) (240 * density));
        button.setMinHeight((int) (48 * density));
        int horizontal = (int) (24 * density);
        int vertical = (int) (12 * density);
        button.setPadding(horizontal, vertical, horizontal, vertical);
        // Height switches to WRAP_CONTENT so the label, allowed to wrap by setSingleLine(false),
        // can grow to more lines.
        ViewGroup.LayoutParams params = button.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        button.setLayoutParams(params);
    }

    /**
     * Any id that matches no chip, including -1 when nothing is checked, gives an empty string;
     * validate() decides whether that is allowed.
     */
    private String resolveFeedbackType(int checkedId) {
        if (checkedId == R.id.feedback_type_experience) return "experience_issue";
        if (checkedId == R.id.feedback_type_feature) return "feature_idea";
        if (checkedId == R.id.feedback_type_generation) return "generation_issue";
        if (checkedId == R.id.feedback_type_other) return "other";
        return "";
    }

    private String resolveOptimizationDirection(int checkedId) {
        if (checkedId == R.id.feedback_optimize_workflow) return "creation_flow";
        if (checkedId == R.id.feedback_optimize_browse) return "browsing";
        if (checkedId == R.id.feedback_optimize_creation_feedback) return "creation_feedback";
        if (checkedId == R.id.feedback_optimize_other) return "other";
        return "";
    }

    /**
     * Joins checked topics with commas in the order getCheckedChipIds returns them. For example,
     * fluffy and theme checked gives "fluffy,theme_series"; nothing checked gives "".
     */
    private String collectInterestTopics() {
        if (interestGroup == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (Integer id : interestGroup.getCheckedChipIds()) {
            String topic = "";
            // The Integer id is unboxed for ==, so values are compared, not references.
            if (id == R.id.feedback_interest_fluffy) topic = "fluffy";
            else if (id == R.id.feedback_interest_guofeng) topic = "guofeng";
            else if (id == R.id.feedback_interest_ugly_cute) topic = "ugly_cute";
            else if (id == R.id.feedback_interest_theme) topic = "theme_series";
            else if (id == R.id.feedback_interest_other) topic = "other";
            // Unknown ids are skipped before a separator is added, so no empty entries or stray
            // commas appear.
            if (topic.isEmpty()) {
                continue;
            }
            if (result.length() > 0) {
                result.append(",");
            }
            result.append(topic);
        }
        return result.toString();
    }

    static void onBackClicked(FeedbackActivity activity, View view) {
        activity.finish();
    }

    // 统一记录反馈页事件。
    private void track(String eventName, String eventZh, Map<String, Object> params) {
        // The duration is always 0 and params may be null, as on page open.
        OperationTracker.record(this, eventName, eventZh, 0L, params, null);
    }
}
