package tasks;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.jishu_yanzheng.utils.PetBubbleLayouter;

/**
 * Shows a message text (kind 3) in the pet's bubble: its own overlay window above the pet, made
 * once and reused, that neither takes focus nor touches. Each message shows for 5 s; one that
 * comes while another still shows waits its turn, so messages show in the order they were posted.
 */
public final class MessageTask implements Runnable {
    public final PetBubbleLayouter layouter;
    public final int kind;
    public final String text;

    public MessageTask(PetBubbleLayouter layouter, int kind, String text) {
        this.layouter = layouter;
        this.kind = kind;
        this.text = text;
    }

    @Override
    public void run() {
        PetBubbleLayouter b = layouter;
        // The bubble's tag holds the time the shown message's 5 s end.
        if (b.bubbleView != null && b.bubbleView.getTag() instanceof Long
                && (Long) b.bubbleView.getTag() > SystemClock.uptimeMillis()) {
            b.handler.postAtTime(this, (Long) b.bubbleView.getTag());
            return;
        }
        if (b.bubbleView == null) {
            TextView bubble = new TextView(b.service);
            bubble.setTextColor(Color.BLACK);
            bubble.setTextSize(14f);
            bubble.setMaxWidth(b.dp(240));
            bubble.setPadding(b.dp(12), b.dp(8), b.dp(12), b.dp(8));
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(b.dp(12));
            background.setStroke(b.dp(1), Color.LTGRAY);
            bubble.setBackground(background);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.START | Gravity.TOP;
            try {
                b.windowManager.addView(bubble, params);
            } catch (Exception e) {
                return;
            }
            b.bubbleText = bubble;
            b.bubbleView = bubble;
            b.bubbleParams = params;
        }
        b.bubbleText.setText(text == null ? "" : text);
        b.bubbleView.setVisibility(View.VISIBLE);
        // Measured here, since relayout places the bubble by its measured size.
        b.bubbleView.measure(View.MeasureSpec.makeMeasureSpec(b.geometry.getScreenWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        b.relayout();
        long shownUntil = SystemClock.uptimeMillis() + 5000L;
        b.bubbleView.setTag(shownUntil);
        b.handler.removeCallbacks(b.relayoutTask);
        b.handler.postAtTime(b.relayoutTask, shownUntil);
    }
}
