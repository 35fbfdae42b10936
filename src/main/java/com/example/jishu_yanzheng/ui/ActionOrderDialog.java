/*
 * Shows action labels in a scrolling list with up and down buttons, reorders a private copy and
 * hands it to a save callback. Rows are rebuilt from scratch by a renderer kept in a one-element
 * array, which row buttons and a failed save run again. The save handler is set after showing, so
 * a click does not dismiss the dialog by default. show adapts a synchronous Commit into an
 * AsyncCommit and reuses showAsync.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/** Dialog for reordering actions with move up and move down buttons. */
final class ActionOrderDialog {
    public ActionOrderDialog() {}

    public interface Commit {
        /** Persist the new order and report success; false keeps the dialog. */
        boolean save(List<String> order);
    }

    public interface AsyncCommit {
        /** Persist the order and call completion with the result. */
        void save(List<String> order, Consumer<Boolean> completion);
    }

    public static AlertDialog show(Context context, List<String> source,
                               Function<String, String> labels,
                               Commit commit) {
        return showAsync(context, source, labels,
                new ActivityCallbackRouter(commit, 0));
    }

    /**
     * Runs the blocking save on the caller's thread; if save throws, completion is not called.
     */
    static void saveAndReport(Commit commit, List<String> order, Consumer<Boolean> completion) {
        completion.accept(commit.save(order));
    }

    /** The dialog stays open while saving. A failed save leaves the list
     *  intact and offers a retry, while a completion arriving after dismissal
     *  is ignored. */
    public static AlertDialog showAsync(Context context, List<String> source,
                                    Function<String, String> labels,
                                    AsyncCommit commit) {
        // The copy is reordered instead of source and is shared by the rows and the save.
        ArrayList<String> order = new ArrayList<>(source);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        ScrollView scroller = new ScrollView(context);
        scroller.addView(content);
        // The array holder is filled after construction, so click handlers and the save failure
        // path can run whatever renderer it holds.
        Runnable[] renderer = new Runnable[1];
        renderer[0] = new MultiTaskRunnable(content, order, labels, context,
                renderer, 0);
        renderer[0].run();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
        builder.setTitle("调整动作顺序");
        builder.setView(scroller);
        // Null listeners still create the buttons, and the positive one gets its handler once
        // shown, when buttons exist.
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("保存", null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(shown -> {
            Rect visible = new Rect();
            dialog.getWindow().getDecorView()
                    .getWindowVisibleDisplayFrame(visible);
            // Half the visible height, kept between 112dp and 360dp: at density 2 a 1600px frame
            // gives 800px, capped to 720px.
            int maxHeight = Math.min(dp(context, 360),
                    Math.max(dp(context, 112), visible.height() / 2));
            content.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1,
                            visible.width() - dp(context, 80)),
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(maxHeight,
                            View.MeasureSpec.AT_MOST));
            ViewGroup.LayoutParams params = scroller.getLayoutParams();
            params.height = Math.max(1, Math.min(maxHeight,
                    content.getMeasuredHeight()));
            scroller.setLayoutParams(params);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(new ActionClickListener(dialog, content, commit, order,
                                renderer, 0));
        });
        dialog.show();
        return dialog;
    }

    /** Returns with the dialog still open. Success dismisses it; failure
     *  restores every control and rebuilds rows from the unchanged order. */
    static void beginAsyncSave(AlertDialog dialog, LinearLayout content,
                               AsyncCommit commit, List<String> order,
                               Runnable[] renderer, View button) {
        // Back, outside taps and both buttons are locked while the save runs.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("保存中");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        enableChildren(content, false);
        // Saves a snapshot of the order. On failure the row buttons are not re-enabled one by one:
        // running the renderer again builds them anew.
        commit.save(new ArrayList<>(order), succeeded -> {
            if (!dialog.isShowing()) return;
            if (succeeded) {
                dialog.dismiss();
            } else {
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setEnabled(true);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setText("重试保存");
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setEnabled(true);
                renderer[0].run();
            }
        });
    }

    /**
     * Only ImageButtons, in nested rows too, are toggled; labels stay as they are.
     */
    private static void enableChildren(ViewGroup group, boolean enabled) {
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child instanceof ImageButton) child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                enableChildren((ViewGroup) child, enabled);
            }
        }
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel: 16dp at density 2.75 gives 44px.
        return Math.round(value * context.getResources()
                .getDisplayMetrics().density);
    }

    /** Rebuilds one row per action with move up and move down buttons. */
    static void populateRows(LinearLayout content, ArrayList<String> order,
                              Function<String, String> labels, Context context,
                              Runnable[] renderer) {
        // Every render rebuilds all rows, so each captured rowIndex matches the current list.
        content.removeAllViews();
        for (int index = 0; index < order.size(); index++) {
            final String key = order.get(index);
            String label = labels.apply(key);
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = new TextView(context);
            name.setText(label);
            name.setTextSize(15);
            name.setMaxLines(3);
            name.setTextColor(0xFF243746);
            row.addView(name, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            final int rowIndex = index;
            for (int dir : new int[]{-1, 1}) {
                ImageButton move = new ImageButton(context);
                move.setImageResource(dir < 0
                        ? android.R.drawable.arrow_up_float
                        : android.R.drawable.arrow_down_float);
                String description = (dir < 0 ? "上移：" : "下移：") + label;
                move.setContentDescription(description);
                move.setTooltipText(description);
                TypedValue effect = new TypedValue();
                context.getTheme().resolveAttribute(
                        android.R.attr.selectableItemBackgroundBorderless,
                        effect, true);
                move.setBackgroundResource(effect.resourceId);
                int target = index + dir;
                // The first up and last down buttons are disabled, so a swap stays in range; one
                // item disables both.
                move.setEnabled(target >= 0 && target < order.size());
                move.setOnClickListener(ignored -> {
                    Collections.swap(order, rowIndex, rowIndex + dir);
                    renderer[0].run();
                });
                row.addView(move, new LinearLayout.LayoutParams(dp(context, 48),
                        dp(context, 56)));
            }
            content.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
