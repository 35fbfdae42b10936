/*
 * Positions a floating speech bubble above the pet window, centred on the pet and kept within a 16
 * dp margin of the screen edges. PetGeometry supplies the pet's position and the screen width, and
 * relayout moves the bubble through WindowManager only while it is visible.
 */
package com.example.jishu_yanzheng.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.jishu_yanzheng.pet.PetBrain;
import com.example.jishu_yanzheng.ui.FloatingWindowService;

public final class PetBubbleLayouter {
    public final FloatingWindowService service;
    public final WindowManager windowManager;
    public final PetGeometry geometry;
    public PetBrain brain;
    public View bubbleView;
    public TextView bubbleText;
    public WindowManager.LayoutParams bubbleParams;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Hides the bubble (UiActionTask kind 1); MessageTask schedules it after each message. */
    public final Runnable relayoutTask = new UiActionTask(this, 1);

    public PetBubbleLayouter(FloatingWindowService service, WindowManager windowManager, PetGeometry geometry) {
        this.service = service;
        this.windowManager = windowManager;
        this.geometry = geometry;
    }

    public int dp(float value) {
        // Converts dp to pixels with rounding; 8 dp at density 2.75 gives 22.0 + 0.5 = 22.5,
        // truncated to 22.
        return (int) (value * this.service.getResources().getDisplayMetrics().density + 0.5f);
    }

    public final void relayout() {
        if (this.bubbleView == null || this.bubbleParams == null) {
            return;
        }
        if (this.bubbleView.getVisibility() != View.VISIBLE) {
            return;
        }
        // Sizes come from the last measure pass and are 0 if the view has not been measured yet.
        int bubbleW = this.bubbleView.getMeasuredWidth();
        int bubbleH = this.bubbleView.getMeasuredHeight();
        // Centred over the pet: pet x 100, pet width 200 and bubble width 120 give 100 + 100 - 60
        // = 140.
        this.bubbleParams.x = (this.geometry.getPetX() + (this.geometry.getPetWidth() / 2)) - (bubbleW / 2);
        this.bubbleParams.y = this.geometry.getPetY() - bubbleH - dp(8);
        if (this.bubbleParams.x < dp(16)) {
            this.bubbleParams.x = dp(16);
        }
        int screenW = this.geometry.getScreenWidth();
        // Runs after the left clamp, so a bubble wider than the space between the margins ends up
        // against the right margin.
        if (this.bubbleParams.x + bubbleW > screenW - dp(16)) {
            this.bubbleParams.x = (screenW - bubbleW) - dp(16);
        }
        try {
            // Errors from updateViewLayout, such as a detached view, are ignored.
            this.windowManager.updateViewLayout(this.bubbleView, this.bubbleParams);
        } catch (Exception ignored) {
        }
    }
}
