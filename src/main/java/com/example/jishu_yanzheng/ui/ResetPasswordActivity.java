package com.example.jishu_yanzheng.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.ywc.AMi.R;

/**
 * Reset-password screen opened from the login page's "forgot password" link (extra "phone" when
 * the password page held a valid one). It shows LoginActivity's reset form as a page of its own and
 * runs that form's code: an SMS code, then BmobUser.resetPasswordBySMSCode; on success the screen
 * closes.
 */
public class ResetPasswordActivity extends LoginActivity {
    private View form;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login page stays in the window, hidden under the form: the form's code (and the
        // login page's field watchers it triggers) still reach the login page's views.
        ViewGroup content = findViewById(android.R.id.content);
        content.getChildAt(0).setVisibility(View.GONE);
        form = getLayoutInflater().inflate(R.layout.activity_reset_password, content, false);
        content.addView(form);
        String phone = getIntent().getStringExtra("phone");
        if (phone != null) {
            ((TextInputEditText) form.findViewById(R.id.et_reset_phone)).setText(phone);
        }
        form.findViewById(R.id.iv_back).setOnClickListener(new ResetPasswordClickListener(this, 0));
        form.findViewById(R.id.btn_get_reset_code).setOnClickListener(new ResetPasswordClickListener(this, 1));
        form.findViewById(R.id.btn_confirm_reset).setOnClickListener(new ResetPasswordClickListener(this, 2));
    }

    static void onBackClick(ResetPasswordActivity activity, View view) {
        activity.finish();
    }

    static void onGetCodeClick(ResetPasswordActivity activity, View view) {
        onSendResetCodeClick(activity, activity.form.findViewById(R.id.et_reset_phone), (MaterialButton) view, view);
    }

    static void onConfirmClick(ResetPasswordActivity activity, View view) {
        onConfirmResetClick(activity, activity.form.findViewById(R.id.et_reset_code),
                activity.form.findViewById(R.id.et_new_password), (MaterialButton) view,
                activity.form.findViewById(R.id.et_reset_phone), null, view);
    }
}
