/*
 * Shows resource previews in one reusable dialog that holds a single ImageView, and lays
 * transparent click overlays over the clickable children of given rows. Presenting a preview is
 * gated by the supplied BooleanSupplier. It clears the old image, shows and sizes the dialog, and
 * then clicks the trigger view. close dismisses the dialog and drops the drawable.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

final class DiscoveryDisplayPreviewDialogs implements AutoCloseable {
    private final Dialog dialog;
    final ImageView image;
    private final BooleanSupplier current;

    public DiscoveryDisplayPreviewDialogs(Context context, BooleanSupplier current) {
        this.current = current;
        dialog = new Dialog(context);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.rgb(247, 248, 251));
        dialog.setContentView(image);
        image.setOnClickListener(new NavigationClickListener(this, 0));
    }

    static void showPreview(DiscoveryDisplayPreviewDialogs dialogs, View dialogAnchor, View trigger, View clicked) {
        dialogs.presentPreview(dialogAnchor, trigger, clicked);
    }

    /**
     * Returns without showing anything when the supplier reports false. The window is sized after
     * show() to the full width and three quarters of the height of the anchor's visible frame,
     * with each side at least 1 pixel; a 1080x2000 frame gives 1080x1500.
     */
    private void presentPreview(View dialogAnchor, View trigger, View clicked) {
        if (!current.getAsBoolean()) return;
        image.setImageDrawable(null);
        dialog.show();
        if (dialog.getWindow() != null) {
            Rect frame = new Rect();
            dialogAnchor.getWindowVisibleDisplayFrame(frame);
            dialog.getWindow().setLayout(Math.max(1, frame.width()),
                    Math.max(1, frame.height() * 3 / 4));
        }
        trigger.performClick();
    }

    static void dismissPreview(DiscoveryDisplayPreviewDialogs dialogs, View view) {
        dialogs.dialog.dismiss();
    }

    @Override
    public void close() {
        dialog.dismiss();
        image.setImageDrawable(null);
    }

    /**
     * Each clickable child is replaced in place by a FrameLayout that holds the child plus a
     * full-size overlay. The overlay takes focus, clicks and the accessibility description, and
     * the child's subtree is hidden from accessibility. The wrapper takes the child's original
     * index and layout params. Because the wrapper itself has no click listener, the loop moves
     * past it at the next index.
     */
    public void wrap(LinearLayout... rows) {
        for (LinearLayout row : rows) for (int index = 0; index < row.getChildCount(); index++) {
            View child = row.getChildAt(index);
            if (!child.hasOnClickListeners()) continue;
            ViewGroup.LayoutParams params = child.getLayoutParams();
            row.removeViewAt(index);
            FrameLayout wrap = new FrameLayout(row.getContext());
            wrap.addView(child, new FrameLayout.LayoutParams(-1, -2));
            View overlay = new View(row.getContext());
            overlay.setContentDescription("查看公开资源：" + label(child));
            overlay.setFocusable(true);
            overlay.setClickable(true);
            child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            child.setFocusable(false);
            overlay.setOnClickListener(new ClickActionRouter(this, overlay, child, 1));
            wrap.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
            row.addView(wrap, index, params);
        }
    }

    /**
     * Uses the first non-empty text found by a depth-first search. A non-text view with no text
     * falls back to the generic preview word, while an empty TextView yields an empty label.
     */
    private static String label(View child) {
        String value = firstText(child);
        return value.isEmpty() && !(child instanceof TextView) ? "预览" : value;
    }

    private static String firstText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                String value = firstText(group.getChildAt(index));
                if (!value.isEmpty()) return value;
            }
        }
        return "";
    }
}
