/*
 * Sends the system back press through the detail page's shared back handler with a
 * LifecycleRunnable, and finishOnBack is the static step that finishes the host activity.
 */
package com.example.jishu_yanzheng.ui;

import androidx.activity.OnBackPressedCallback;

    // 返回键交由详情页统一处理，处理完成后关闭页面。
    class CustomPetDetailActivity$4 extends OnBackPressedCallback {
        final CustomPetDetailActivity host;

        public CustomPetDetailActivity$4(final CustomPetDetailActivity host, final boolean b) {
            // The flag passed to super sets whether this callback starts enabled.
            super(b);
            this.host = host;
        }

        @Override
        public void handleOnBackPressed() {
            CustomPetDetailActivity.runBackAction(this.host, new LifecycleRunnable(this, 3));
        }

        public static void finishOnBack(CustomPetDetailActivity$4 callback) {
            callback.host.finish();
        }
    }
