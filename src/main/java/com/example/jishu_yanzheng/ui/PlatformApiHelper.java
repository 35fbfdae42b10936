/*
 * Gathers thin static wrappers around platform calls for precomputed text, job scheduling and
 * animated images, each passing its argument straight to one framework method.
 */
package com.example.jishu_yanzheng.ui;

import android.app.job.JobInfo;
import android.graphics.drawable.AnimatedImageDrawable;
import android.net.NetworkRequest;
import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class PlatformApiHelper {
    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static void markImportantWhileForeground(JobInfo.Builder builder) {
        builder.setImportantWhileForeground(true);
    }

    public static void setRequiredNetwork(JobInfo.Builder builder, NetworkRequest networkRequest) {
        builder.setRequiredNetwork(networkRequest);
    }

    /**
     * A repeat count of 0 makes the drawable play its animation once, without repeating.
     */
    public static void disableAnimationRepeat(AnimatedImageDrawable animatedImageDrawable) {
        animatedImageDrawable.setRepeatCount(0);
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
