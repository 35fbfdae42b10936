/*
 * Shows the user's gallery topics in a list dialog built in code, with buttons to create, rename
 * and delete topics. show builds the dialog and opens it only when the caller's current check
 * passes. Opening starts a load through GalleryTopicClient.mine, and each load or edit result is
 * posted to the main looper before it touches any view. A generation counter discards load results
 * that are superseded or that arrive after dismissal. A busy flag blocks new loads and edits while
 * a create, rename or delete request is pending, and each successful edit runs the changed
 * callback and reloads the list.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.support.PetSummonHelpers;

import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.GalleryRepository;
import com.example.jishu_yanzheng.data.GalleryTopic;
import com.example.jishu_yanzheng.data.GalleryTopicClient;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

final class TopicManagementDialog {
    private final Context context;
    private final CoverGenerationClient.Session session;
    /**
     * Checked before opening, inside isActive before any load result is applied, and again before
     * an edit is sent; false makes each of these steps return silently.
     */
    private final BooleanSupplier current;
    /**
     * Run after a create, rename or delete succeeds while the session is still current, even if
     * this dialog was closed in the meantime.
     */
    private final Runnable changed;
    private final AlertDialog dialog;
    private final LinearLayout list;
    private final ScrollView scroll;
    /**
     * Cap for the list's height: the smaller of 340dp and half the screen height. At density 2 on
     * a 1600px-tall screen, 340dp is 680px and half the screen is 800px, so the cap is 680px.
     */
    private final int maxListHeight;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Bumped on every load and on dismiss so stale load results are ignored.
    private int generation;
    /**
     * Holds only the most recently opened child dialog, so that one closes when the main dialog is
     * dismissed.
     */
    private AlertDialog editor;
    /**
     * True from the moment an edit request is sent until its result is handled; while it is set,
     * reloads, new edits and closing the editor through its neutral button are ignored.
     */
    private boolean busy;

    private TopicManagementDialog(Context context, CoverGenerationClient.Session session,
                                  BooleanSupplier current, Runnable changed) {
        this.context = context;
        this.session = session;
        this.current = current;
        this.changed = changed;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(8), dp(20), dp(8));
        MaterialButton create = new MaterialButton(context, null);
        create.setText("新建主题");
        create.setIconResource(android.R.drawable.ic_input_add);
        PetUiButtons.style(create, PetUiButtons.Kind.SECONDARY);
        create.setOnClickListener(new TopicDialogClickListener(this, 0));
        content.addView(create, new LinearLayout.LayoutParams(-1, dp(48)));
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.addView(list);
        int listMaxHeight = Math.min(dp(340),
                context.getResources().getDisplayMetrics().heightPixels / 2);
        this.maxListHeight = listMaxHeight;
        // The list area starts at 72dp, the same height showNote uses for a single message;
        // onSuccessOnUi resizes it once rows exist.
        content.addView(scroll, new LinearLayout.LayoutParams(-1, dp(72)));
        dialog = new AlertDialog.Builder(context).setTitle("我的主题").setView(content)
                .setNegativeButton("关闭", null).setNeutralButton("重新加载", null).create();
        dialog.setOnDismissListener(new DismissHandler(this, 0));
    }

    public static void show(Context context, CoverGenerationClient.Session session,
                            BooleanSupplier current, Runnable changed) {
        new TopicManagementDialog(context, session, current, changed).open();
    }

    private void open() {
        // If the caller's scope is no longer current, the dialog is never shown and nothing is
        // loaded.
        if (!current.getAsBoolean()) {
            return;
        }
        dialog.show();
        // getButton only returns usable buttons after show, so styling and listener wiring must
        // follow it.
        styleActions(dialog);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new TopicDialogClickListener(this, 1));
        reloadTopics();
    }

    private void reloadTopics() {
        if (!isActive() || busy) {
            return;
        }
        // Each load takes a new id; the result handlers compare it with generation, so only the
        // newest load's result is applied, and none after dismissal, which also bumps the counter.
        int request = ++generation;
        showNote("正在读取主题…");
        GalleryTopicClient.mine(session, new GalleryRepository.Callback<List<GalleryTopic.Managed>>() {
            @Override
            public void onSuccess(List<GalleryTopic.Managed> value) {
                postToUi(new DisplayRetryTask(TopicManagementDialog.this, request, 5, value));
            }

            @Override
            public void onFailure(String message) {
                postToUi(new DisplayRetryTask(TopicManagementDialog.this, request, 6, message));
            }
        });
    }

    // Static forms of the dialog's callbacks, for the dispatcher classes it hands out.
    static void onTopicListLoaded(TopicManagementDialog dialog, int request, List<GalleryTopic.Managed> topics) {
        dialog.onSuccessOnUi(request, topics);
    }

    static void onTopicListFailed(TopicManagementDialog dialog, int request, String message) {
        dialog.onFailureOnUi(request, message);
    }

    static void onCreateClick(TopicManagementDialog dialog, View view) { dialog.onCreateClick(view); }

    static void onReloadClick(TopicManagementDialog dialog, View view) { dialog.onReloadClick(view); }

    static void onDismissed(TopicManagementDialog dialog, DialogInterface dismissed) { dialog.onDismissed(dismissed); }

    /**
     * Rename and delete use the same guard and the same editor; only the delete flag differs.
     */
    static void onRenameClick(TopicManagementDialog dialog, GalleryTopic.Managed topic, View view) {
                    if (!dialog.busy && dialog.isActive()) {
                        dialog.edit(topic, false);
                    }
    }

    static void onDeleteClick(TopicManagementDialog dialog, GalleryTopic.Managed topic, View view) {
                    if (!dialog.busy && dialog.isActive()) {
                        dialog.edit(topic, true);
                    }
    }

    /**
     * Closes the editor and refreshes the main list, but not while a request started from that
     * editor is still pending.
     */
    static void onEditDismissClick(TopicManagementDialog dialog, AlertDialog child, View view) {
            if (!dialog.busy) {
                child.dismiss();
                dialog.reloadTopics();
            }
    }

    private void onSuccessOnUi(int request, List<GalleryTopic.Managed> topics) {
        // A result from an older load, or one arriving after dismissal or after the scope changed,
        // is dropped without touching the list.
        if (!isActive() || generation != request) {
            return;
        }
        list.removeAllViews();
        if (topics.isEmpty()) {
            showNote("暂无创建的主题");
            return;
        }
        for (GalleryTopic.Managed topic : topics) {
            addTopicRow(topic);
        }
        ViewGroup.LayoutParams params = scroll.getLayoutParams();
        // Each row is budgeted 56dp. At density 2, three topics give 336px, under a 680px cap, so
        // the list fits exactly; ten topics give 1120px, which is capped at 680px and the
        // ScrollView scrolls.
        params.height = Math.min(maxListHeight, topics.size() * dp(56));
        scroll.requestLayout();
    }

    private void onFailureOnUi(int request, String message) {
        if (!isActive() || generation != request) {
            return;
        }
        showNote(message);
    }

    /**
     * Replaces every row with one message and shrinks the list area back to 72dp.
     */
    private void showNote(String message) {
        list.removeAllViews();
        TextView note = new TextView(context);
        note.setText(message);
        note.setPadding(0, dp(20), 0, dp(16));
        list.addView(note);
        scroll.getLayoutParams().height = dp(72);
        scroll.requestLayout();
    }

    private void addTopicRow(GalleryTopic.Managed topic) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = new TextView(context);
        name.setText(topic.name);
        name.setTextSize(15f);
        name.setTextColor(Color.parseColor("#283744"));
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the name take whatever width remains after the two 48dp
        // icons.
        row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(icon(android.R.drawable.ic_menu_edit, "重命名主题：" + topic.name,
                new TopicClickListener(this, topic, 0)), new LinearLayout.LayoutParams(dp(48), dp(48)));
        row.addView(icon(android.R.drawable.ic_menu_delete, "删除主题：" + topic.name,
                new TopicClickListener(this, topic, 1)), new LinearLayout.LayoutParams(dp(48), dp(48)));
        list.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    private ImageButton icon(int resource, String label, View.OnClickListener listener) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(resource);
        button.setColorFilter(Color.parseColor("#667784"));
        button.setBackgroundColor(Color.TRANSPARENT);
        // The same label serves as the accessibility description and, through the helper, as the
        // tooltip.
        button.setContentDescription(label);
        PetSummonHelpers.setTooltipText(button, label);
        button.setOnClickListener(listener);
        return button;
    }

    private void onCreateClick(View view) {
        if (!busy && isActive()) {
            edit(null, false);
        }
    }

    /**
     * Delete mode reads target.name for its confirmation text, so it needs a non-null target; a
     * null target with delete false means create.
     */
    private void edit(GalleryTopic.Managed target, boolean delete) {
        EditText name = new EditText(context);
        name.setSingleLine(true);
        name.setHint("主题名称");
        name.setText(target == null ? "" : target.name);
        name.setSelection(name.length());
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(4), dp(20), dp(4));
        TextView error = new TextView(context);
        error.setTextColor(Color.parseColor("#B44444"));
        // In delete mode the confirmation text replaces the name field, which is still built but
        // never shown.
        if (delete) {
            TextView confirm = new TextView(context);
            confirm.setText("删除“" + target.name + "”后，它将从主题列表移除；使用该主题的宠物仍保留，不会删除任何宠物或素材。");
            content.addView(confirm);
        } else {
            content.addView(name, new LinearLayout.LayoutParams(-1, -2));
        }
        content.addView(error, new LinearLayout.LayoutParams(-1, -2));
        // Null listeners again keep the editor from closing on its own; the real listeners are
        // attached after show.
        AlertDialog child = new AlertDialog.Builder(context)
                .setTitle(delete ? "删除主题" : (target == null ? "新建主题" : "重命名主题"))
                .setView(content).setNegativeButton("取消", null)
                .setNeutralButton("重新加载", null)
                .setPositiveButton(delete ? "删除" : "保存", null).create();
        editor = child;
        child.show();
        styleActions(child);
        // Built once and reused, so a retry resends the same edit.
        GalleryTopicClient.Edit[] holder = new GalleryTopicClient.Edit[1];
        child.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new DispatchClickListener(this, 10, child));
        child.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (busy || !isActive() || !current.getAsBoolean()) {
                return;
            }
            try {
                // If the builder rejects the input with IllegalArgumentException, its message is
                // shown and holder stays null, so the next press rebuilds the request from the
                // edited text.
                if (holder[0] == null) {
                    holder[0] = delete ? GalleryTopicClient.delete(session, target)
                            : (target == null
                            ? GalleryTopicClient.create(session, name.getText().toString())
                            : GalleryTopicClient.rename(session, target, name.getText().toString()));
                }
            } catch (IllegalArgumentException e) {
                error.setText(e.getMessage());
                return;
            }
            // From here until the result arrives, the field and the save and reload buttons are
            // disabled and busy blocks every other action.
            busy = true;
            name.setEnabled(false);
            error.setText("");
            child.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            child.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            GalleryTopicClient.execute(holder[0], new GalleryRepository.Callback<GalleryTopic.Managed>() {
                @Override
                public void onSuccess(GalleryTopic.Managed value) {
                    postToUi(new DeferredActivityTask(TopicManagementDialog.this, child, delete, target, 1));
                }

                @Override
                public void onFailure(String message) {
                    postToUi(new DeferredActionRunnable(6, TopicManagementDialog.this, child, error, message));
                }
            });
        });
    }

    static void finishTopicAction(TopicManagementDialog dialog, AlertDialog child, boolean delete,
                                  GalleryTopic.Managed target) {
                        // busy is cleared before any check, so a result arriving after the scope
                        // changed cannot leave the dialog locked.
                        dialog.busy = false;
                        if (!dialog.isScopeCurrent()) {
                            return;
                        }
                        // changed runs whenever the session is still current, even if the main
                        // dialog is gone; closing the editor, reloading and the toast happen only
                        // while the dialog is active.
                        dialog.changed.run();
                        if (dialog.isActive()) {
                            child.dismiss();
                            dialog.reloadTopics();
                            Toast.makeText(dialog.context, delete ? "主题已删除"
                                            : (target == null ? "主题已创建" : "主题已改名"),
                                    Toast.LENGTH_SHORT).show();
                        }
    }

    /**
     * On failure the busy flag is cleared and, if the editor is still open, the error is shown and
     * the save button becomes a retry that resends the held request.
     */
    static void handleTopicAction(TopicManagementDialog dialog, AlertDialog child, TextView error, String message) {
                        dialog.busy = false;
                        if (!dialog.isActive()) {
                            return;
                        }
                        if (child.isShowing()) {
                            error.setText(message);
                            child.getButton(AlertDialog.BUTTON_POSITIVE).setText("重试");
                            child.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            child.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                        } else {
                            // The editor was closed while the request was pending, so the list is
                            // reloaded to reflect whatever the server now holds.
                            dialog.reloadTopics();
                        }
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded; for example, 48dp at density 2.75 is 132px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private void onReloadClick(View view) {
        reloadTopics();
    }

    private void styleActions(AlertDialog target) {
        for (int action : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL}) {
            TextView button = target.getButton(action);
            // Null-checked so the loop can also run over a dialog that lacks one of the three
            // buttons.
            if (button != null) {
                button.setTextColor(Color.parseColor("#26779F"));
                button.setAllCaps(false);
            }
        }
    }

    private boolean isActive() {
        // Requires all three conditions: the main dialog is showing, the session is current and
        // the caller still reports itself as current.
        return dialog.isShowing() && isScopeCurrent() && current.getAsBoolean();
    }

    private boolean isScopeCurrent() {
        // requireCurrent signals a stale session with IOException, which is turned into false
        // here.
        try {
            session.requireCurrent();
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    private void onDismissed(DialogInterface dismissed) {
        // Bumping the counter makes any load still in flight stale, so its result is ignored.
        generation++;
        if (editor != null) {
            editor.dismiss();
        }
    }

    private void postToUi(Runnable action) {
        // Every network callback comes through here, so views are touched only on the main thread.
        main.post(action);
    }
}
