package com.example.jishu_yanzheng.ui;

import android.os.Bundle;
import android.view.View;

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        String phone = getIntent().getStringExtra("phone");
        if (phone != null) {
            ((TextInputEditText) findViewById(R.id.et_reset_phone)).setText(phone);
        }
        findViewById(R.id.iv_back).setOnClickListener(new ResetPasswordClickListener(this, 0));
        findViewById(R.id.btn_get_reset_code).setOnClickListener(new ResetPasswordClickListener(this, 1));
        findViewById(R.id.btn_confirm_reset).setOnClickListener(new ResetPasswordClickListener(this, 2));
    }

    static void onBackClick(ResetPasswordActivity activity, View view) {
        activity.finish();
    }

    static void onGetCodeClick(ResetPasswordActivity activity, View view) {
        onSendResetCodeClick(activity, activity.findViewById(R.id.et_reset_phone), (MaterialButton) view, view);
    }

    static void onConfirmClick(ResetPasswordActivity activity, View view) {
        onConfirmResetClick(activity, activity.findViewById(R.id.et_reset_code),
                activity.findViewById(R.id.et_new_password), (MaterialButton) view,
                activity.findViewById(R.id.et_reset_phone), null, view);
    }
}
