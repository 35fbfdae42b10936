/*
 * Builds and drives a full-screen dialog for editing a working copy of an InteractionPreviewState,
 * either as local playback settings or as a publication form. Each change of mode flags (loading,
 * submitting, cover picker, signature picker, preview, publishing) is followed by render(), which
 * throws away the whole view tree and rebuilds it from those flags. In the publication flow a
 * caller typically opens the sheet with loading(), updates it through showLoading or
 * showGenerationWaiting, then hands over state and PublicationOptions with ready(). publish()
 * validates and passes a copy of the state to OnPublish; the PublishResult outcome comes back
 * through finishPublish. PublicationOptions is shared with the caller, which is handed
 * statusChanged and topicChanged hooks that re-render the sheet or refresh its submit button.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.ywc.AMi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The constructor is private, so instances come only from the static show overloads and loading();
 * the static helpers near the end are the entry points that listener classes use to reach private
 * members.
 */
final class PetInteractionPreviewSheet {
    /**
     * Receives edit.copy() when local playback settings are saved; an exception from it keeps the
     * dialog open and shows a failure toast instead of dismissing.
     */
    public interface OnApply { void apply(InteractionPreviewState state) throws Exception; }
    /**
     * Called with a copy of the state, the selected appearance id and restoreDefault; when
     * restoreDefault is true, activate() skips the per-appearance playback validation before
     * calling it.
     */
    public interface OnActivate { void apply(InteractionPreviewState state, String appearanceId, boolean restoreDefault) throws Exception; }
    /**
     * Gets a copy of the state plus a PublishResult; the sheet stays in its submitting state until
     * finishPublish runs.
     */
    public interface OnPublish { void publish(InteractionPreviewState state, PublishResult result); }
    /**
     * In finishPublish a null error means success and dismisses the dialog, while a non-null error
     * re-renders the form and shows the error as a toast.
     */
    public interface PublishResult { void finished(String error); }
    /**
     * A selectable public cover: id is matched against PublicationOptions.coverId, and path is
     * loaded as a local file by thumbnail().
     */
    public static final class CoverCandidate {
        final String id; final String path;
        public CoverCandidate(String id, String path) { this.id = id; this.path = path; }
    }
    /**
     * Mutable publication settings shared between the caller and the sheet. The sheet writes
     * title, coverId, coverExplicitlyChosen, coverNotice, hasChanges and changeSummary as the user
     * edits. show(options) and ready() overwrite statusChanged and topicChanged with the sheet's
     * own handlers, so any value the caller put there is replaced.
     */
    public static final class PublicationOptions {
        String title;
        String coverId;
        final List<CoverCandidate> candidates;
        PublicationManagementState state;
        PublicationResourceChanges.Result resourceChanges;
        boolean changesKnown;
        boolean quickSubmit;
        /**
         * One-shot latch for consumeQuickSubmit; nothing in this class clears it once it is set.
         */
        private boolean quickSubmitConsumed;
        Runnable withdraw;
        Runnable refreshStatus;
        Runnable statusChanged;
        boolean topicAvailable;
        /**
         * Starts true, so a caller that never handles topics does not block submitReady or
         * isLatest.
         */
        boolean topicReady = true;
        Runnable topicChanged;
        JSONObject topicIntent;
        Consumer<LinearLayout> bindTopic;
        boolean requireCoverChoice;
        boolean coverExplicitlyChosen;
        String currentCoverPath = "";
        boolean pendingCover;
        boolean pendingRetry;
        boolean hasChanges;
        String changeSummary = "";
        String coverNotice = "";
        Consumer<InteractionPreviewState> signatureChanged;
        Consumer<PublicationResourceChanges.Item> onResourceSelected;
        /**
         * Takes a new ArrayList copy of candidates, so later adds or removes on the caller's list
         * do not change which covers the picker shows.
         */
        public PublicationOptions(String title, String coverId, List<CoverCandidate> candidates, PublicationManagementState state) {
            this.title = title; this.coverId = coverId; this.candidates = new ArrayList<>(candidates); this.state = state;
        }
        /**
         * Returns true at most once per options object. It returns true only when quickSubmit is
         * requested, there is no pending retry, the status is "public" and submitReady passes. For
         * example, with quickSubmit true, status "public" and all readiness flags true, the first
         * call sets the latch and returns true, and any later call returns false.
         */
        public boolean consumeQuickSubmit(boolean generationComplete, boolean validSignature, boolean pending) {
            if (!quickSubmit || quickSubmitConsumed || pendingRetry || state == null || !"public".equals(state.status)) return false;
            if (!submitReady(generationComplete, validSignature, pending)) return false;
            quickSubmitConsumed = true; return true;
        }
        /**
         * Returns the message for the first check that fails, in this fixed order: topic not
         * loaded, state not writable or not public, pending cover, generation incomplete, pending
         * retry, already latest, short title, invalid signature, pending false. It returns null
         * when none applies. The title check trims first, so " a " counts as one character and
         * fails.
         */
        public String directUpdateError(boolean generationComplete, boolean validSignature, boolean pending) {
            if (!topicReady) return "\u4e3b\u9898\u9009\u62e9\u5c1a\u672a\u8bfb\u53d6\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u7ba1\u7406\u516c\u5f00\u5185\u5bb9";
            if (state == null || !state.writable || !"public".equals(state.status)) return "\u516c\u5f00\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u67e5\u770b\u540e\u64cd\u4f5c";
            if (pendingCover) return "\u4e0a\u6b21\u5c01\u9762\u66f4\u65b0\u5c1a\u672a\u786e\u8ba4\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
            if (!generationComplete) return "\u8d44\u6e90\u5c1a\u672a\u540c\u6b65\u5b8c\u6574\uff0c\u8bf7\u91cd\u8bd5";
            if (pendingRetry) return "\u4e0a\u6b21\u66f4\u65b0\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\uff0c\u8bf7\u5728\u7ba1\u7406\u516c\u5f00\u5185\u5bb9\u4e2d\u786e\u8ba4";
            if (isLatest()) return "\u5df2\u662f\u6700\u65b0\uff0c\u65e0\u9700\u66f4\u65b0";
            if (title == null || title.trim().length() < 2) return "\u8bf7\u5728\u7ba1\u7406\u516c\u5f00\u5185\u5bb9\u4e2d\u5b8c\u5584\u5c55\u793a\u6807\u9898";
            if (!validSignature) return "\u62db\u724c\u52a8\u4f5c\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u91cd\u8bd5";
            if (!pending) return "\u516c\u5f00\u8d44\u6e90\u5c1a\u672a\u540c\u6b65\u5b8c\u6574\uff0c\u8bf7\u91cd\u8bd5";
            return null;
        }

        /**
         * Marks the options as changed and replaces changeSummary with a fixed message; nothing in
         * this class resets hasChanges, so isLatest stays false afterwards.
         */
        public void displayChanged() {
            hasChanges = true;
            changeSummary = "\u5c55\u793a\u4fe1\u606f\u6216\u62db\u724c\u5df2\u66f4\u6539\uff0c\u5f85\u66f4\u65b0\u5230\u53d1\u73b0";
        }

        /**
         * True only when all six conditions hold. If changesKnown is false, the content never
         * counts as latest, so an unverified comparison is treated as possibly out of date.
         */
        public boolean isLatest() {
            return state != null && "public".equals(state.status) && changesKnown && !hasChanges && topicIntent == null && topicReady;
        }

        /**
         * Priority order: the already-latest label, then the sync-all label when the state is
         * writable, public and known to have changes or a pending topic intent, and otherwise the
         * label from PublicationManagementState.submitLabel().
         */
        public String submitLabel() {
            if (state.writable && isLatest()) return "\u5df2\u662f\u6700\u65b0";
            if (state.writable && "public".equals(state.status) && changesKnown && (hasChanges || topicIntent != null))
                return "\u540c\u6b65\u5168\u90e8\u66f4\u65b0";
            return state.submitLabel();
        }

        /**
         * The sheet passes edit.scanComplete, edit.validSignature() and onPublish != null as the
         * three arguments. A cover choice is needed only when requireCoverChoice is set, and the
         * title must be at least two characters after trimming. The button is disabled once
         * isLatest() holds, so a fully synced publication cannot be resubmitted.
         */
        public boolean submitReady(boolean generationComplete, boolean validSignature, boolean pending) {
            return state != null && state.writable && topicReady && !pendingCover
                    && !isLatest()
                    && (!requireCoverChoice || coverExplicitlyChosen)
                    && title != null && title.trim().length() >= 2
                    && generationComplete && validSignature && pending;
        }

        /**
         * The first matching case wins. An unread topic beats everything; a pending topic intent
         * beats unknown changes; a non-blank changeSummary is shown trimmed unless it equals the
         * fixed synced text while isLatest holds. For example, after displayChanged() the summary
         * returns that method's message, as long as the topic is ready and there is no topic
         * intent.
         */
        public String summaryLabel() {
            if (!topicReady) return "\u4e3b\u9898\u9009\u62e9\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00";
            if (topicIntent != null) return "\u4e3b\u9898\u5f85\u53d1\u5e03";
            if (!changesKnown) return "\u53d8\u5316\u5c1a\u672a\u6838\u5bf9";
            if ("\u5df2\u540c\u6b65".equals(changeSummary) && isLatest()) return "\u516c\u5f00\u5185\u5bb9\u5df2\u540c\u6b65";
            if (changeSummary != null && !changeSummary.trim().isEmpty()) return changeSummary.trim();
            if (hasChanges) return "\u6709\u5185\u5bb9\u5f85\u66f4\u65b0\u5230\u53d1\u73b0";
            if (isLatest()) return "\u516c\u5f00\u5185\u5bb9\u5df2\u662f\u6700\u65b0";
            return "\u6682\u65e0\u5185\u5bb9\u53d8\u5316";
        }
    }
    /**
     * Integer setter used by selector() with the chosen position and by number() with the parsed
     * field value.
     */
    public interface IntValue { void set(int value); }

    private final Context context;
    private final Dialog dialog;
    /**
     * Working copy that every page edits; ready() replaces it, and callbacks are handed
     * edit.copy() rather than this reference.
     */
    private InteractionPreviewState edit;
    /**
     * publishing is fixed at construction and picks renderPublishing over renderPlayback. preview
     * switches to the summary page, and appearanceId selects which appearance the tabs and
     * playback page show.
     */
    private final boolean publishing; private boolean preview; private String appearanceId;
    private final OnApply onApply; private final OnActivate onActivate; private OnPublish onPublish;
    private LinearLayout page;
    private ScrollView scroll;
    /**
     * Null for plain show() calls; set by show(options) or ready(), and most publication branches
     * check it before use.
     */
    private PublicationOptions publication;
    /**
     * Reset to null at the start of every render and set only by renderPublishing, so
     * refreshSubmitButton does nothing while another page is showing.
     */
    private MaterialButton publicationSubmit;
    /**
     * Scroll offset of the main page, saved when a picker opens and restored by navigateBack.
     */
    private int parentScroll;
    private LinearLayout body;
    private LinearLayout footer;
    /**
     * Page flags read by render(); loadingMessage is also compared in showLoading to skip
     * rebuilding when nothing changed.
     */
    private boolean loading; private boolean submitting; private boolean loadingFailed; private boolean coverPicker; private boolean signaturePicker; private String loadingMessage = "\u6b63\u5728\u51c6\u5907\u53d1\u5e03"; private Runnable retryLoading; private Runnable useCompletedContent;

    /**
     * Falls back to the first appearance, or to "" when there are none, when the requested id is
     * not in the state; renderPlayback relies on appearanceId naming an existing appearance
     * whenever the list is not empty.
     */
    private PetInteractionPreviewSheet(Context context, InteractionPreviewState state, String appearanceId,
            boolean publishing, OnApply onApply, OnActivate onActivate, OnPublish onPublish) {
        this.context = context; this.edit = state.copy();
        this.onApply = onApply; this.onActivate = onActivate; this.onPublish = onPublish; this.publishing = publishing;
        this.appearanceId = edit.appearance(appearanceId) == null ? (edit.appearances.isEmpty() ? "" : edit.appearances.get(0).id) : appearanceId;
        dialog = new Dialog(context, R.style.Theme_Jishu_yanzheng);
        // Feature id 1 is Window.FEATURE_NO_TITLE, so the dialog has no title bar and the sheet
        // draws its own top row.
        dialog.requestWindowFeature(1);
        // The listener returns true for both halves of a Back press but acts only on a
        // non-canceled ACTION_UP, so one press navigates exactly one level and the key-down cannot
        // also dismiss the dialog.
        dialog.setOnKeyListener((currentDialog, code, event) -> {
            if (code != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) navigateBack();
            return true;
        });
    }

    public Dialog dialog() {
        return dialog;
    }

    /**
     * Content is rendered before show() so the dialog never appears empty. From API 33 a
     * PetSheetBackCallback on the dispatcher handles predictive back. The window is then set to
     * MATCH_PARENT (-1) in both directions with ADJUST_RESIZE, so the keyboard shrinks the scroll
     * area rather than covering the footer.
     */
    private void open() {
        render(false);
        dialog.show();
        if (Build.VERSION.SDK_INT >= 33) {
            dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, new PetSheetBackCallback(this));
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.white);
            window.setLayout(-1, -1);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setStatusBarColor(Color.WHITE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // Runs after show() because the posted quick-submit task bails out unless
        // dialog.isShowing() is already true.
        scheduleQuickSubmit();
    }

    /**
     * Rebuilds the whole page. The scroll offset is captured from the old ScrollView before it is
     * replaced, and it is used only when keepScroll is set. Body content is chosen in this
     * priority: loading, submitting, no appearances, cover picker, signature picker, preview,
     * publishing, playback.
     */
    private void render(boolean keepScroll) {
        int y = keepScroll && scroll != null ? scroll.getScrollY() : 0;
        page = column(); publicationSubmit = null; page.setBackgroundColor(Color.WHITE);
        LinearLayout top = row(); top.setPadding(dp(8), dp(8), dp(12), dp(8));
        ImageButton back = icon("\u8fd4\u56de", 0); back.setOnClickListener(new SheetViewClick(this, 0));
        top.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        // The nested ternary yields the preview title first; otherwise, in publishing mode, one
        // title for a publication whose state is "public" and another for a new one; otherwise the
        // playback settings title.
        TextView title = text(preview ? "\u53d1\u5e03\u9884\u89c8" : publishing
                ? publication != null && publication.state != null && "public".equals(publication.state.status)
                ? "\u7f16\u8f91\u53d1\u5e03" : "\u53d1\u5e03\u5ba0\u7269" : "\u64ad\u653e\u8bbe\u7f6e", 18, true);
        title.setGravity(Gravity.CENTER); top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // The overflow button shows only when withdrawal is possible and no submit, load, retry or
        // cover confirmation is pending. Otherwise a 48dp blank view takes its place so the
        // weighted title keeps roughly the same centre.
        if (!publishing && !loading && !submitting && publication != null && publication.withdraw != null
                && !publication.pendingRetry && !publication.pendingCover && publication.state.canWithdraw()) {
            ImageButton more = icon("\u66f4\u591a", 0); more.setImageResource(R.drawable.abc_ic_menu_overflow_material);
            more.setOnClickListener(new DispatchClickListener(this, 4, more));
            top.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        else top.addView(new View(context), new LinearLayout.LayoutParams(dp(48), dp(48)));
        page.addView(top);
        // Picks one of three notes: for a complete scan, one text when a publisher is attached in
        // publishing mode and another for local settings; for an incomplete scan, a warning that
        // saving is unavailable.
        TextView note = text(edit.scanComplete ? publishing && onPublish != null
            ? "\u6cbf\u7528\u5404\u5f62\u8c61\u5df2\u4fdd\u5b58\u7684\u64ad\u653e\u8bbe\u7f6e" : "\u672c\u5730\u8bbe\u7f6e \u00b7 \u53d1\u5e03\u540e\u624d\u66f4\u65b0\u53d1\u73b0\u9875" : "\u7d20\u6750\u672a\u5b8c\u6574\u8bfb\u53d6 \u00b7 \u6682\u4e0d\u53ef\u4fdd\u5b58\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165", 12, false);
        note.setTextColor(Color.rgb(132, 94, 28)); note.setPadding(dp(16), dp(8), dp(16), dp(8));
        note.setBackgroundColor(Color.rgb(255, 247, 228));
        // In publishing mode only the incomplete-scan warning is shown, and no note appears at all
        // while loading.
        if (!loading && (!publishing || !edit.scanComplete)) page.addView(note);
        scroll = new ScrollView(context); scroll.setFillViewport(true);
        body = column(); body.setPadding(dp(16), dp(8), dp(16), dp(24));
        scroll.addView(body); page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        footer = row(); footer.setPadding(dp(16), dp(10), dp(16), dp(16)); page.addView(footer);
        // The spinner is left out once loading has failed. The retry button needs both a failure
        // and a retry action, and the publish-completed-content button appears whenever
        // showGenerationWaiting supplied one. The footer always holds a disabled confirm button in
        // this state.
        if (loading) {
            LinearLayout loadingRow = row(); if (!loadingFailed) loadingRow.addView(new ProgressBar(context), new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView loadingText = text(loadingMessage, 14, false); loadingText.setPadding(dp(12), dp(16), 0, dp(16));
            loadingRow.addView(loadingText, new LinearLayout.LayoutParams(0, -2, 1)); body.addView(loadingRow);
            if (loadingFailed && retryLoading != null) body.addView(button("\u91cd\u65b0\u8bfb\u53d6", false, retryLoading), new LinearLayout.LayoutParams(-1, dp(48)));
            if (useCompletedContent != null) body.addView(button("\u4ec5\u53d1\u5e03\u5df2\u5b8c\u6210\u5185\u5bb9", false, useCompletedContent), new LinearLayout.LayoutParams(-1, dp(48)));
            MaterialButton disabled = button("\u786e\u8ba4\u53d1\u5e03", true, null); disabled.setEnabled(false); footer.addView(disabled, new LinearLayout.LayoutParams(-1, dp(48)));
        } else if (submitting) {
            body.addView(text("\u6b63\u5728\u6574\u7406\u5e76\u4e0a\u4f20\u672c\u6b21\u53d1\u5e03\u5185\u5bb9", 15, true));
            body.addView(text("\u53d1\u5e03\u4efb\u52a1\u5728\u540e\u53f0\u7ee7\u7eed", 13, false));
            footer.addView(new ProgressBar(context), new LinearLayout.LayoutParams(dp(28), dp(28)));
        } else if (edit.appearances.isEmpty()) {
            body.addView(text("\u6682\u65e0\u53ef\u7528\u5f62\u8c61", 15, false));
            footer.addView(button("\u8fd4\u56de", false, dialog::dismiss), new LinearLayout.LayoutParams(-1, dp(48)));
        } else if (coverPicker) renderCoverPicker();
        else if (signaturePicker) renderSignaturePicker();
        else if (preview) renderSummary();
        else if (publishing) renderPublishing(); else renderPlayback();
        // When the footer holds two or more buttons, only the first one gets a 10dp end margin,
        // separating it from the one after it.
        if (footer.getChildCount() > 1) ((LinearLayout.LayoutParams) footer.getChildAt(0).getLayoutParams()).setMarginEnd(dp(10));
        // Replaces the dialog's previous content tree in full, so views from the last render are
        // detached and their listeners no longer fire.
        dialog.setContentView(page);
        // Posted so the saved offset is applied after the new content has been laid out; applying
        // it earlier would clamp against an empty scroll range.
        scroll.post(new ScrollTaskRunnable(y, 1, this));
    }

    /**
     * The selected appearance gets a blue fill and stroke, and the others get white with a grey
     * stroke. Labels are numbered from one by list position, so the second appearance reads "2. "
     * plus its name. Each tap goes through a DispatchClickListener with the appearance.
     */
    private void appearanceTabs() {
        HorizontalScrollView shelf = new HorizontalScrollView(context);
        shelf.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = row();
        for (InteractionPreviewState.Appearance appearance : edit.appearances) {
            LinearLayout tab = column(); tab.setGravity(Gravity.CENTER); tab.setPadding(dp(6), dp(6), dp(6), dp(6));
            tab.setBackground(background(appearance.id.equals(appearanceId) ? "#E4F3FC" : "#FFFFFF", appearance.id.equals(appearanceId) ? "#2998D1" : "#E7EDF3"));
            tab.addView(thumbnail(appearance.imagePath), new LinearLayout.LayoutParams(dp(64), dp(64)));
            TextView label = text((edit.appearances.indexOf(appearance) + 1) + ". " + appearance.name, 12, false);
            label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); label.setGravity(Gravity.CENTER);
            tab.addView(label, new LinearLayout.LayoutParams(-1, dp(36)));
            tab.setContentDescription("\u5207\u6362\u5f62\u8c61\uff1a" + appearance.name);
            tab.setFocusable(true);
            tab.setOnClickListener(new DispatchClickListener(this, 5, appearance));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(96), dp(112)); params.rightMargin = dp(10); tabs.addView(tab, params);
        }
        shelf.addView(tabs); body.addView(shelf);
    }

    /**
     * Re-renders without keeping scroll, because the new appearance's list has a different height.
     */
    private void selectAppearance(InteractionPreviewState.Appearance appearance) {
        appearanceId = appearance.id; render(false);
    }

    /**
     * Builds the playback editor for the current appearance. The loop walks playback.order but
     * skips missing media, idle actions and, while the special response is on, the special action.
     * Numbers come from the position in ordinary(): if ordinary() is [a, b], action b is labelled
     * "2. " plus its name, and an action not in ordinary gets index 0 and therefore no number.
     */
    private void renderPlayback() {
        appearanceTabs();
        InteractionPreviewState.Appearance appearance = edit.appearance(appearanceId);
        InteractionPreviewState.Playback playback = edit.playback.get(appearanceId);
        heading(appearance.name + " \u00b7 \u666e\u901a\u52a8\u4f5c");
        LinearLayout modes = row();
        modes.addView(button("\u968f\u673a\u4e0d\u91cd\u590d", !playback.ordered, new InteractionPreviewTask(this, playback, 0)), new LinearLayout.LayoutParams(0, dp(48), 1));
        modes.addView(button("\u81ea\u5b9a\u4e49\u987a\u5e8f", playback.ordered, new InteractionPreviewTask(this, playback, 1)), new LinearLayout.LayoutParams(0, dp(48), 1));
        body.addView(modes);
        List<String> ordinary = playback.ordinary();
        for (String actionId : playback.order) {
            InteractionPreviewState.Media action = edit.media(appearanceId, actionId);
            if (action == null || playback.isIdle(actionId) || (playback.specialEnabled && actionId.equals(playback.specialId))) continue;
            int indexOfPlaying = ordinary.indexOf(actionId) + 1;
            String label = playback.ordered && indexOfPlaying > 0 ? indexOfPlaying + ". " + action.name : action.name;
            LinearLayout row = mediaRow(action, label);
            MaterialCheckBox enabled = new MaterialCheckBox(context, null);
            enabled.setContentDescription("\u53c2\u4e0e\u8f6e\u64ad\uff1a" + action.name); enabled.setChecked(playback.enabled.contains(actionId));
            // Each toggle updates the enabled set and re-renders with scroll kept, because
            // enabling or disabling changes ordinary() and with it the numbering and the up/down
            // arrows.
            enabled.setOnCheckedChangeListener((button, value) -> {
                if (value) {
                    playback.enabled.add(actionId);
                } else {
                    playback.enabled.remove(actionId);
                }
                render(true);
            });
            row.addView(enabled, 0, new LinearLayout.LayoutParams(dp(44), dp(48)));
            // Arrows appear only in ordered mode and only for actions in the ordinary list. The
            // first row's up and the last row's down are disabled and dimmed to 0.3 alpha, so
            // playback.move is never asked to move past an end.
            if (playback.ordered && ordinary.contains(actionId)) {
                int index = ordinary.indexOf(actionId);
                View up = icon("\u4e0a\u79fb" + action.name, 90), down = icon("\u4e0b\u79fb" + action.name, -90);
                up.setEnabled(index > 0); down.setEnabled(index < ordinary.size() - 1);
                up.setAlpha(up.isEnabled() ? 1 : .3f); down.setAlpha(down.isEnabled() ? 1 : .3f);
                up.setOnClickListener(new PetInteractionClickListener(this, playback, actionId, 0));
                down.setOnClickListener(new PetInteractionClickListener(this, playback, actionId, 1));
                row.addView(up, new LinearLayout.LayoutParams(dp(40), dp(48)));
                row.addView(down, new LinearLayout.LayoutParams(dp(40), dp(48)));
            }
            body.addView(row);
        }
        if (playback.order.isEmpty()) body.addView(text("\u5f53\u524d\u5f62\u8c61\u6682\u65e0\u53ef\u7528\u4e92\u52a8\u52a8\u4f5c", 14, false));
        MaterialSwitch special = new MaterialSwitch(context);
        // The special-response switch is disabled when the appearance has no actions, since there
        // would be nothing to pick as the special action.
        special.setText("\u7279\u522b\u56de\u5e94"); special.setChecked(playback.specialEnabled); special.setEnabled(!playback.order.isEmpty());
        special.setPadding(0, dp(16), 0, dp(12));
        special.setOnCheckedChangeListener(new CheckedChangeDispatcher(this, 0, playback));
        body.addView(special);
        if (playback.specialEnabled) {
            // Index 0 of both lists is a placeholder whose id is "". Only animated media are
            // offered. Math.max maps a specialId that is not in the list (indexOf = -1) to the
            // placeholder, so the spinner still shows a valid row.
            ArrayList<String> names = new ArrayList<>(), ids = new ArrayList<>();
            names.add("\u9009\u62e9\u7279\u522b\u56de\u5e94\u52a8\u4f5c"); ids.add("");
            for (InteractionPreviewState.Media media : appearance.media) if (media.animated) { names.add(media.name); ids.add(media.id); }
            selector("\u7279\u522b\u56de\u5e94\u52a8\u4f5c", names, Math.max(0, ids.indexOf(playback.specialId)), new CallbackBridge(this, playback, ids, 0));
            selector("\u89e6\u53d1\u6761\u4ef6", Arrays.asList("\u5b8c\u6210\u6307\u5b9a\u6b21\u6570\u540e\u89e6\u53d1", "\u5b8c\u6210\u6307\u5b9a\u6b21\u6570\u540e\u6309\u6982\u7387\u89e6\u53d1"),
                    playback.probabilityTrigger ? 1 : 0, new CallbackRouter(this, 0, playback));
            // Allowed ranges are 1 to 50 for the count, 1 to 100 for the probability (shown only
            // for the probability trigger) and 1 to 1440 minutes for cooldown. number() only flags
            // values outside these ranges; it does not reject them.
            number("\u666e\u901a\u4e92\u52a8\u6b21\u6570", playback.interactionCount, 1, 50, new PlaybackIntSetter(playback, 1));
            if (playback.probabilityTrigger) number("\u89e6\u53d1\u6982\u7387\uff08%\uff09", playback.probability, 1, 100, new PlaybackIntSetter(playback, 2));
            number("\u51b7\u5374\u65f6\u95f4\uff08\u5206\u949f\uff09", playback.cooldownMinutes, 1, 1440, new PlaybackIntSetter(playback, 0));
        }
        if (onActivate != null) body.addView(button("\u6062\u590d\u9ed8\u8ba4\u64ad\u653e", false, () -> activate(true)),
                new LinearLayout.LayoutParams(-1, dp(48)));
        footer.addView(button("\u53d6\u6d88", false, dialog::dismiss), new LinearLayout.LayoutParams(0, dp(48), 1));
        // The save label depends on whether an activation handler exists, and save stays disabled
        // until the scan is complete.
        MaterialButton save = button(onActivate == null ? "\u4fdd\u5b58\u9884\u89c8" : "\u4fdd\u5b58\u8bbe\u7f6e", true, this::applyPlayback);
        save.setEnabled(edit.scanComplete);
        footer.addView(save, new LinearLayout.LayoutParams(0, dp(48), 1));
    }

    /**
     * Validates every appearance's playback, not only the visible one, and reports the first
     * invalid appearance by name. An invalid signature is cleared before onApply is called. On an
     * exception the dialog stays open for another try; on success it is dismissed.
     */
    private void applyPlayback() {
        page.clearFocus();
        if (onActivate != null) { activate(false); return; }
        for (String id : edit.playback.keySet()) if (!edit.validPlayback(id)) {
            Toast.makeText(context, edit.appearance(id).name
                    + "\uff1a\u8bf7\u68c0\u67e5\u7279\u522b\u52a8\u4f5c\u3001\u666e\u901a\u52a8\u4f5c\u548c\u89e6\u53d1\u6570\u503c",
                    Toast.LENGTH_LONG).show(); return;
        }
        // An invalid signature is not saved with the preview
        if (!edit.validSignature()) { edit.signatureAppearance = ""; edit.signatureMedia = ""; }
        try {
            onApply.apply(edit.copy());
        } catch (Exception error) {
            Toast.makeText(context, "\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4\u5df2\u767b\u5f55\u540e\u91cd\u8bd5", Toast.LENGTH_LONG).show(); return;
        }
        dialog.dismiss();
        Toast.makeText(context, "\u9884\u89c8\u5df2\u4fdd\u5b58\uff0c\u5b9e\u9645\u64ad\u653e\u672a\u66f4\u6539", Toast.LENGTH_SHORT).show();
    }

    /**
     * Unless restoreDefault is set, it stops at the first appearance whose playback fails
     * validation. The dialog is dismissed only after onActivate returns without throwing, so a
     * failure keeps the user's edits on screen.
     */
    private void activate(boolean restoreDefault) {
        page.clearFocus();
        if (!restoreDefault) for (String id : edit.playback.keySet()) if (!edit.validPlayback(id)) {
            Toast.makeText(context, "\u8bf7\u68c0\u67e5\u52a8\u4f5c\u548c\u89e6\u53d1\u6761\u4ef6", Toast.LENGTH_LONG).show(); return;
        }
        try {
            onActivate.apply(edit.copy(), appearanceId, restoreDefault);
            dialog.dismiss();
            Toast.makeText(context, restoreDefault ? "\u5df2\u6062\u590d\u539f\u64ad\u653e" : "\u5df2\u5e94\u7528\u5230\u6b64\u5f62\u8c61\u7684\u684c\u5ba0\u64ad\u653e", Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            Toast.makeText(context, "\u672a\u80fd\u5e94\u7528\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u5e76\u68c0\u67e5\u7d20\u6750", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lists only the current appearance's playable-signature media, while the tabs let the user
     * switch appearance. A radio is checked only when both the appearance id and the media id
     * match the stored signature. The row and its radio share one listener, so tapping anywhere on
     * the row selects.
     */
    private void renderSignaturePicker() {
        appearanceTabs();
        for (InteractionPreviewState.Appearance appearance : edit.appearances) {
            if (!appearance.id.equals(appearanceId)) continue;
            body.addView(text(appearance.name, 13, true));
            InteractionPreviewState.Playback playback = edit.playback.get(appearance.id);
            boolean hasAction = false;
            for (InteractionPreviewState.Media media : appearance.media) {
                if (!media.isPlayableSignature()) continue;
                hasAction = true;
                LinearLayout row = mediaRow(media);
                MaterialRadioButton check = new MaterialRadioButton(context, null);
                check.setContentDescription("\u62db\u724c\uff1a" + appearance.name + " " + media.name);
                check.setChecked(appearance.id.equals(edit.signatureAppearance) && media.id.equals(edit.signatureMedia));
                View.OnClickListener selectSignature = new MultiActionClickListener(this, appearance, media, check, 1);
                check.setOnClickListener(selectSignature);
                row.setOnClickListener(selectSignature);
                row.addView(check, new LinearLayout.LayoutParams(dp(48), dp(48)));
                body.addView(row);

            }
            if (!hasAction) body.addView(text("\u6b64\u5f62\u8c61\u6682\u65e0\u53ef\u64ad\u653e\u52a8\u4f5c\uff0c\u65e0\u6cd5\u9009\u62e9\u62db\u724c", 14, false));
        }
        footer.addView(button("\u8fd4\u56de", false, this::navigateBack), new LinearLayout.LayoutParams(-1, dp(48)));
    }

    /**
     * Static bridge for MultiActionClickListener; the clicked view is ignored.
     */
    static void selectSignature(PetInteractionPreviewSheet sheet, InteractionPreviewState.Appearance appearance,
                                InteractionPreviewState.Media media, MaterialRadioButton check, View view) {
        sheet.selectSignature(appearance, media, check);
    }

    /**
     * A published publication with a visible submission and an empty coverId refuses any different
     * signature: the radio is unchecked again and a toast explains why. Choosing the signature
     * already stored changes nothing but still returns to the form.
     */
    private void selectSignature(InteractionPreviewState.Appearance appearance, InteractionPreviewState.Media media,
                                 MaterialRadioButton check) {
        if (publication != null && publication.state.hasVisibleSubmission() && publication.coverId.isEmpty()
                && (!appearance.id.equals(edit.signatureAppearance)
                || !media.id.equals(edit.signatureMedia))) {
            check.setChecked(false);
            Toast.makeText(context, "\u8fd9\u7248\u5c01\u9762\u4ecd\u6cbf\u7528\u62db\u724c\u753b\u9762\uff0c\u8bf7\u5148\u5355\u72ec\u9009\u62e9\u5c01\u9762\uff0c\u518d\u66f4\u6362\u62db\u724c\u52a8\u4f5c", Toast.LENGTH_LONG).show();
            return;
        }
        // Only a real change marks the publication as changed, so re-tapping the current signature
        // does not turn isLatest false.
        if (publication != null && (!appearance.id.equals(edit.signatureAppearance)
                || !media.id.equals(edit.signatureMedia))) publication.displayChanged();
        edit.signatureAppearance = appearance.id;
        edit.signatureMedia = media.id;
        // signatureChanged receives a copy made after both ids are updated, so the caller sees the
        // new selection.
        if (publication != null && publication.signatureChanged != null)
            publication.signatureChanged.accept(edit.copy());
        navigateBack();
    }

    /**
     * Three equal columns: each cell has width 0 with a column weight of 1, so cells share the row
     * width evenly. The selected cover gets the blue fill. Each tap goes through
     * DispatchClickListener with the candidate.
     */
    private void renderCoverPicker() {
        heading("\u9009\u62e9\u516c\u5171\u5c01\u9762");
        GridLayout grid = new GridLayout(context); grid.setColumnCount(3);
        for (CoverCandidate candidate : publication.candidates) {
            ImageView image = thumbnail(candidate.path); image.setContentDescription("\u516c\u5171\u5c01\u9762\uff1a" + candidate.id);
            image.setBackground(background(candidate.id.equals(publication.coverId) ? "#E4F3FC" : "#FFFFFF", "#CCE9F6"));
            image.setOnClickListener(new DispatchClickListener(this, 6, candidate));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0; params.height = dp(104); params.columnSpec = GridLayout.spec(
                    GridLayout.UNDEFINED, 1); params.setMargins(dp(3), dp(3), dp(3), dp(3));
            grid.addView(image, params);
        }
        body.addView(grid);
        if (publication.candidates.isEmpty()) body.addView(text("\u6682\u65e0\u53ef\u9009\u516c\u5171\u5c01\u9762", 13, false));
        footer.addView(button("\u8fd4\u56de", false, this::navigateBack), new LinearLayout.LayoutParams(-1, dp(48)));
    }

    /**
     * Picking the current cover again does not mark changes, but it still sets
     * coverExplicitlyChosen, which satisfies requireCoverChoice, and clears coverNotice.
     */
    private void selectCover(CoverCandidate candidate) {
        if (!candidate.id.equals(publication.coverId)) publication.displayChanged();
        publication.coverExplicitlyChosen = true; publication.coverNotice = ""; publication.coverId = candidate.id; navigateBack();
    }

    /**
     * Any sub-page returns to the main page: all three flags are cleared together, the page is
     * rendered at the top, and a posted task restores parentScroll. Only from the main page does
     * Back dismiss the dialog. Opening preview does not save parentScroll, so leaving it restores
     * the last value a picker saved.
     */
    private void navigateBack() {
        if (coverPicker || signaturePicker || preview) {
            coverPicker = false; signaturePicker = false; preview = false; render(false);
            scroll.post(new ScrollTaskRunnable(parentScroll, 1, this));
        } else dialog.dismiss();
    }

    /**
     * With a pending retry, the page shows only the status, an explanation and a single button,
     * then returns early so the title, cover and signature cannot be edited. The button stays
     * disabled while a cover submission is unconfirmed, the scan is incomplete, no publisher is
     * attached, a submit is running, or the state is read-only or withdrawn.
     */
    private void renderPublishing() {
        if (publication != null && publication.pendingRetry) {
            renderPublicationStatus();
            body.addView(text(publication.pendingCover
                    ? "\u4e0a\u6b21\u516c\u5171\u5c01\u9762\u63d0\u4ea4\u5c1a\u672a\u786e\u8ba4\uff0c\u6682\u4e0d\u80fd\u63d0\u4ea4\u65b0\u53d1\u5e03\u3002\u8bf7\u5148\u5728\u539f\u5c01\u9762\u7f16\u8f91\u6d41\u7a0b\u786e\u8ba4\u4e0a\u6b21\u7ed3\u679c\uff0c\u518d\u91cd\u65b0\u6253\u5f00\u7ba1\u7406\u53d1\u5e03\u3002"
                    : "\u4e0a\u6b21\u53d1\u5e03\u5c1a\u672a\u786e\u8ba4\u3002\u5148\u6062\u590d\u4e0a\u6b21\u53d1\u5e03\uff0c\u518d\u91cd\u65b0\u6253\u5f00\u7f16\u8f91\u6807\u9898\u3001\u5c01\u9762\u548c\u62db\u724c\u3002", 14, false));
            MaterialButton retry = button(publication.pendingCover ? "\u7b49\u5f85\u516c\u5171\u5c01\u9762\u7ed3\u679c\u786e\u8ba4" : "\u6062\u590d\u4e0a\u6b21\u53d1\u5e03",
                    true, () -> publish());
            retry.setEnabled(!publication.pendingCover && edit.scanComplete && onPublish != null && !submitting
                    && publication.state.writable && !"withdrawn".equals(publication.state.status));
            footer.addView(retry, new LinearLayout.LayoutParams(-1, dp(48))); return;
        }
        if (publication != null) {
            renderPublicationStatus();
            renderResourceOverview();
            heading("\u7f16\u8f91\u5c55\u793a\u4fe1\u606f");
            if (!publication.coverNotice.isEmpty()) body.addView(text(publication.coverNotice, 13, false));
            if (publication.requireCoverChoice && !publication.coverExplicitlyChosen)
                body.addView(text("\u8bf7\u70b9\u51fb\u66f4\u6362\u5c01\u9762\uff0c\u660e\u786e\u9009\u62e9\u672c\u6b21\u53d1\u5e03\u4f7f\u7528\u7684\u56fe\u7247\u3002", 13, false));
            // The cover shown is the candidate whose id matches coverId; if no candidate matches,
            // currentCoverPath is used instead. An empty path clears the drawable so no earlier
            // image stays visible.
            LinearLayout row = row(); CoverCandidate selectedCover = null;
            for (CoverCandidate candidate : publication.candidates) if (candidate.id.equals(publication.coverId)) selectedCover = candidate;
            String coverPath = selectedCover == null ? publication.currentCoverPath : selectedCover.path;
            LinearLayout coverColumn = column(); ImageView cover = thumbnail(coverPath); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (coverPath == null || coverPath.isEmpty()) cover.setImageDrawable(null);
            cover.setContentDescription("\u516c\u5171\u5c01\u9762"); coverColumn.addView(cover, new LinearLayout.LayoutParams(-1, dp(100)));
            MaterialButton changeCover = button("\u66f4\u6362\u5c01\u9762", PetUiButtons.Kind.TEXT, this::openCoverPicker);
            changeCover.setMinWidth(0); changeCover.setMinimumWidth(0); changeCover.setSingleLine(true);
            changeCover.setPaddingRelative(dp(4), 0, dp(4), 0); changeCover.setContentDescription("\u66f4\u6362\u516c\u5171\u5c01\u9762");
            coverColumn.addView(changeCover, new LinearLayout.LayoutParams(-1, dp(48)));
            row.addView(coverColumn, new LinearLayout.LayoutParams(dp(80), -2)); row.setGravity(Gravity.TOP);
            LinearLayout right = column(); right.setPadding(dp(14), 0, 0, 0);
            TextView label = text("\u5c55\u793a\u6807\u9898", 14, true); label.setPadding(0, 0, 0, dp(8)); right.addView(label);
            // The text is set before the watcher is attached, so filling the field does not mark
            // the publication as changed. Input is capped at 24 characters.
            EditText titleInput = new EditText(context); titleInput.setText(publication.title);
            titleInput.setTextSize(15); titleInput.setMinHeight(dp(80));
            titleInput.setPadding(dp(12), dp(10), dp(12), dp(10));
            titleInput.setGravity(Gravity.TOP | Gravity.START);
            titleInput.setBackground(background("#F8FCFF", "#E7EDF3")); titleInput.setMaxLines(2);
            titleInput.setContentDescription("\u5c55\u793a\u6807\u9898"); titleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
            titleInput.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                // Every keystroke writes the title back, marks changes and refreshes the submit
                // button, so its enabled state follows the two-character minimum at once.
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                    publication.title = text.toString(); publication.displayChanged(); refreshSubmitButton();
                }
                @Override public void afterTextChanged(android.text.Editable editable) {}
            }); right.addView(titleInput, new LinearLayout.LayoutParams(-1, -2));
            row.addView(right, new LinearLayout.LayoutParams(0, -2, 1));
            body.addView(row);
            LinearLayout topicRow = row(); topicRow.addView(text("\u4e3b\u9898", 13, false), new LinearLayout.LayoutParams(0, -2, 1));
            // The topic button is a disabled placeholder and is added only when topics are
            // available.
            MaterialButton topicButton = button(publication.topicAvailable ? "\u6dfb\u52a0\u4e3b\u9898\uff08\u53ef\u9009\uff09" : "\u4e3b\u9898\u6682\u4e0d\u53ef\u7f16\u8f91",
                    PetUiButtons.Kind.TEXT, new StaticActionRunnable(6));
            topicButton.setEnabled(false);
            if (publication.topicAvailable) topicRow.addView(topicButton, new LinearLayout.LayoutParams(-2, dp(48)));
            topicRow.setMinimumHeight(dp(48)); body.addView(topicRow,
                    new LinearLayout.LayoutParams(-1, -2));
            // The posted task is queued only when topics are available, the state is writable and
            // a bindTopic consumer exists; it runs after topicRow has been added to the body.
            if (publication.topicAvailable && publication.state.writable && publication.bindTopic != null)
                topicRow.post(new ActionDispatchRunnable(this, 15, topicRow));
        }
        // Runs before the signature ids are read below, so the row shows whatever signature this
        // call leaves in edit.
        PublicationSignaturePolicy.resolve(edit);
        heading("\u62db\u724c\u52a8\u4f5c");
        body.addView(text("\u9009\u62e9\u6700\u80fd\u4ee3\u8868\u5ba0\u7269\u7684\u52a8\u4f5c\u6216\u8868\u60c5\uff0c\u7528\u6237\u6253\u5f00\u516c\u5f00\u8be6\u60c5\u65f6\u4f1a\u4f18\u5148\u5c55\u793a\u3002", 13, false));
        InteractionPreviewState.Media signature = edit.media(edit.signatureAppearance, edit.signatureMedia);
        LinearLayout signatureRow = signature == null ? row() : mediaRow(signature); signatureRow.setPadding(dp(12), dp(10), dp(8), dp(10));
        signatureRow.setBackground(background("#EAF5FC", "#CCE9F6"));
        signatureRow.addView(button("\u66f4\u6362", PetUiButtons.Kind.TEXT, this::openSignaturePicker),
                new LinearLayout.LayoutParams(-2, dp(48)));
        signatureRow.setMinimumHeight(dp(64));
        signatureRow.setContentDescription("\u9009\u62e9\u62db\u724c\u52a8\u4f5c\uff1a" + (signature == null ? "\u672a\u9009\u62e9" : signature.name));
        signatureRow.setFocusable(true);
        signatureRow.setOnClickListener(new SheetViewClick(this, 1)); body.addView(signatureRow);
        // Starts hidden, and the toggle button flips its visibility.
        LinearLayout previewDetails = column(); previewDetails.setVisibility(View.GONE);
        MaterialButton playbackToggle = button("\u67e5\u770b\u64ad\u653e\u6458\u8981", PetUiButtons.Kind.TEXT,
                new ToggleVisibilityClick(previewDetails, 0)); body.addView(playbackToggle, new LinearLayout.LayoutParams(-2, dp(48)));
        // For every appearance, selectAppearance(id, true) is called on edit before that
        // appearance's playback is read. The summary gives the mode, the number of actions in
        // rotation and the idle choice; the idle text falls back on idleChoiceSet when no idle
        // media resolves.
        for (InteractionPreviewState.Appearance appearance : edit.appearances) {
            edit.selectAppearance(appearance.id, true);
            InteractionPreviewState.Playback playback = edit.playback.get(appearance.id);
            InteractionPreviewState.Media idle = edit.media(appearance.id, playback.idleActionId);
            TextView summary = text(appearance.name + " \u00b7 " + (playback.ordered ? "\u987a\u5e8f\u64ad\u653e" : "\u968f\u673a\u64ad\u653e")
                    + " \u00b7 \u8f6e\u64ad " + playback.ordinary().size() + " \u4e2a\u52a8\u4f5c", 13, false);
            summary.setPadding(0, dp(6), 0, dp(2)); previewDetails.addView(summary);
            previewDetails.addView(text("\u8bbe\u5907\u5f85\u673a\uff1a" + (idle != null ? idle.name : playback.idleChoiceSet
                    ? "\u4e0d\u4f7f\u7528\u52a8\u4f5c" : "\u9ed8\u8ba4\u5f85\u673a"), 12, false));
        }
        body.addView(previewDetails);
        // The label and enabled state are set by refreshSubmitButton, which later title and topic
        // changes call again.
        publicationSubmit = button(publication == null ? "\u786e\u8ba4\u53d1\u5e03" : publication.submitLabel(), true,
                () -> publish());
        refreshSubmitButton();
        if (publication != null && publication.withdraw != null && publication.state.canWithdraw()) {
            // The click re-checks every condition, because the state may have changed since this
            // button was rendered.
            MaterialButton withdraw = button("\u64a4\u56de\u5c55\u793a", PetUiButtons.Kind.TEXT, () -> {
                if (!submitting && !loading && !publication.pendingRetry && !publication.pendingCover
                        && publication.state.canWithdraw()) publication.withdraw.run();
            }); withdraw.setTextColor(Color.parseColor("#B44444"));
            // When the withdraw button is created, it is disabled while a retry or a cover result
            // is unconfirmed.
            withdraw.setEnabled(!publication.pendingRetry && !publication.pendingCover);
            footer.addView(withdraw, new LinearLayout.LayoutParams(-2, dp(48)));
        }
        footer.addView(publicationSubmit, new LinearLayout.LayoutParams(0, dp(48), 1));
    }

    /**
     * Flips between VISIBLE and GONE; any other visibility, such as INVISIBLE, is treated as
     * hidden and becomes VISIBLE.
     */
    static void toggleVisibility(LinearLayout layout) {
        layout.setVisibility(layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    static void toggleResourceGroup(LinearLayout group) {
        group.setVisibility(group.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Shown only for a publication whose state is "public". If the change comparison is missing or
     * not known, only a notice is shown, so the counts are never reported from unverified data.
     */
    private void renderResourceOverview() {
        if (publication.state == null || !"public".equals(publication.state.status)) return;
        heading("\u5185\u5bb9\u66f4\u65b0\u603b\u89c8");
        body.addView(text("\u91c7\u7528\u6574\u4f53\u66f4\u65b0\uff1a\u5c06\u5df2\u5b8c\u6210\u4e14\u6709\u5dee\u5f02\u7684\u5185\u5bb9\u4e00\u6b21\u540c\u6b65\u5230\u53d1\u73b0\uff0c\u65e0\u9700\u9010\u9879\u64cd\u4f5c\u3002\u751f\u6210\u4e2d\u6216\u5931\u8d25\u7684\u5185\u5bb9\u4e0d\u8ba1\u5165\u53ef\u66f4\u65b0\u6570\u91cf\u3002", 13, false));
        PublicationResourceChanges.Result changes = publication.resourceChanges;
        if (changes == null || !changes.known) {
            body.addView(text("\u53ef\u66f4\u65b0\u6570\u91cf\u5c1a\u672a\u786e\u8ba4\uff0c\u8bf7\u91cd\u65b0\u6838\u5bf9\u8d44\u6e90\uff1b\u8fd9\u4e0d\u4ee3\u8868\u6ca1\u6709\u66f4\u65b0\u3002", 14, true)); return;
        }
        body.addView(text(changes.summary, 13, false));
        if (changes.globalChanges) body.addView(text("\u6574\u4f53\u53d1\u5e03\u8bbe\u7f6e\u5f85\u66f4\u65b0\uff1a\u6807\u9898\u3001\u5c01\u9762\u3001\u62db\u724c\u6216\u64ad\u653e\u8bbe\u7f6e\u6709\u5dee\u5f02\u3002\u5b83\u4eec\u4f1a\u968f\u540c\u6b65\u5168\u90e8\u66f4\u65b0\u4e00\u8d77\u63d0\u4ea4\uff0c\u4e0d\u5f71\u54cd\u5355\u9879\u5185\u5bb9\u7684\u5df2\u540c\u6b65\u72b6\u6001\u3002", 13, false));
        String[] kinds = new String[]{"appearance", "expression", "action"};
        for (String kindName : kinds) {
            String label = "appearance".equals(kindName) ? "\u5f62\u8c61"
                    : "expression".equals(kindName) ? "\u8868\u60c5" : "\u52a8\u4f5c";
            // Counts only items of this kind that are in the proposed content and not UNCHANGED.
            // For example, three action items (one UNCHANGED, one ADDED, one REMOVED with
            // inProposed false) give a count of 1.
            int pending = 0;
            for (PublicationResourceChanges.Item item : changes.entities.values())
                if (kindName.equals(item.kind) && item.inProposed
                        && item.change != PublicationResourceChanges.Change.UNCHANGED) pending++;
            // Each group starts collapsed. It still lists every item of its kind, including
            // unchanged ones, with a label for each state.
            LinearLayout group = column(); group.setVisibility(View.GONE);
            MaterialButton groupToggle = button(label + " \u00b7 " + pending + " \u9879\u53ef\u66f4\u65b0 \u25be",
                    PetUiButtons.Kind.TEXT, new ToggleVisibilityClick(group, 1));
            groupToggle.setContentDescription("\u5c55\u5f00" + label + "\u66f4\u65b0\u660e\u7ec6");
            body.addView(groupToggle, new LinearLayout.LayoutParams(-1, dp(48)));
            for (PublicationResourceChanges.Item item : changes.entities.values()) {
                if (!kindName.equals(item.kind)) continue;
                InteractionPreviewState.Appearance appearance =
                        edit.appearance(item.appearanceId);
                InteractionPreviewState.Media media = edit.media(item.appearanceId, item.id);
                // Appearance items use the appearance's name and image; other items use the
                // media's, and when the media is not found locally the name falls back to the raw
                // id and the path is left empty.
                String name = "appearance".equals(kindName) && appearance != null ? appearance.name
                        : media == null ? item.id : media.name;
                String path = "appearance".equals(kindName) && appearance != null ? appearance.imagePath
                        : media == null ? "" : media.imagePath;
                String state = item.change == PublicationResourceChanges.Change.UNCHANGED
                        ? "\u5df2\u540c\u6b65\u5230\u53d1\u73b0"
                        : item.change == PublicationResourceChanges.Change.REMOVED ? "\u672c\u6b21\u6574\u4f53\u66f4\u65b0\u5c06\u79fb\u9664"
                        : item.change == PublicationResourceChanges.Change.ADDED ? "\u5c1a\u672a\u66f4\u65b0\u5230\u53d1\u73b0"
                                : "\u6709\u66f4\u65b0\u5f85\u540c\u6b65";
                LinearLayout row = row(); row.setMinimumHeight(dp(64));
                row.addView(thumbnail(path), new LinearLayout.LayoutParams(dp(52), dp(52)));
                TextView info = text(name + "\n" + state, 14, false); info.setPadding(dp(12), 0, dp(8), 0);
                row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
                row.setContentDescription(name + "\uff0c" + state + "\uff0c\u67e5\u770b\u8be6\u60c5");
                row.setFocusable(true);
                row.setOnClickListener(new DispatchClickListener(this, 7, item));
                group.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
            body.addView(group);
        }
    }

    private void openSignaturePickerFromView(View view) { openSignaturePicker(); }

    /**
     * The recheck button runs the caller's refreshStatus and appears only when the state is not
     * writable.
     */
    private void renderPublicationStatus() {
        LinearLayout row = row(); row.setPadding(0, dp(4), 0, dp(4));
        row.addView(text("\u72b6\u6001", 13, false), new LinearLayout.LayoutParams(dp(48), -2));
        TextView value = text(publication.state.label(), 13, true);
        value.setContentDescription("\u53d1\u5e03\u72b6\u6001\uff1a" + publication.state.label());
        row.addView(value, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(row);
        if (!publication.state.writable) body.addView(button("\u91cd\u65b0\u68c0\u67e5\u72b6\u6001", PetUiButtons.Kind.SECONDARY,
                publication.refreshStatus), new LinearLayout.LayoutParams(-1, dp(48)));
    }

    /**
     * Does nothing when the submit button is absent. Without publication options, enabling needs a
     * publisher, a complete scan and a valid signature; with them, the decision goes to
     * submitReady. A running submit always disables the button.
     */
    private void refreshSubmitButton() {
        if (publicationSubmit == null) return;
        publicationSubmit.setText(publication == null ? "\u786e\u8ba4\u53d1\u5e03" : publication.submitLabel());
        publicationSubmit.setEnabled(!submitting && (publication == null
                ? onPublish != null && edit.scanComplete && edit.validSignature()
                : publication.submitReady(edit.scanComplete,
                edit.validSignature(), onPublish != null)));
    }

    /**
     * Hands the live row to the caller's consumer.
     */
    private void bindTopicLayout(LinearLayout topicRow) {
        publication.bindTopic.accept(topicRow);
    }

    /**
     * Items missing from the proposed content, or a missing handler, only get a toast. Otherwise
     * the dialog is dismissed before the caller receives the item.
     */
    private void onResourceSelected(PublicationResourceChanges.Item item) {
        if (publication.onResourceSelected == null || !item.inProposed) {
            Toast.makeText(context, "\u8be5\u5185\u5bb9\u5728\u672c\u673a\u5c1a\u4e0d\u53ef\u67e5\u770b", Toast.LENGTH_SHORT).show(); return;
        }
        dialog.dismiss(); publication.onResourceSelected.accept(item);
    }

    /**
     * Re-checks the same conditions that gate the overflow button, because this runs later than
     * the render that created it. The menu has one item, labelled by the state's withdrawLabel.
     */
    private void showMoreMenu(View anchor) {
        if (submitting || loading || publication.pendingRetry || publication.pendingCover
                || !publication.state.canWithdraw()) return;
        PopupMenu menu = new PopupMenu(context, anchor);
        menu.getMenu().add(0, 0, 0, publication.state.withdrawLabel()).setOnMenuItemClickListener(new MenuClickListener(this, 2));
        menu.show();
    }

    /**
     * Checks everything once more when the menu item is clicked, also making sure withdraw is set.
     * It returns true so the menu treats the click as handled even when nothing runs.
     */
    static boolean onWithdrawMenuItem(PetInteractionPreviewSheet sheet, android.view.MenuItem item) {
            if (!sheet.submitting && !sheet.loading && !sheet.publication.pendingRetry && !sheet.publication.pendingCover
                    && sheet.publication.state.canWithdraw() && sheet.publication.withdraw != null)
                sheet.publication.withdraw.run();
            return true;
    }

    /**
     * The scroll offset is saved before render replaces the ScrollView.
     */
    private void openCoverPicker() {
        parentScroll = scroll == null ? 0 : scroll.getScrollY();
        coverPicker = true; signaturePicker = false; render(false);
    }

    /**
     * Clears the cover flag, so only one picker can be active and render's priority order stays
     * clear.
     */
    private void openSignaturePicker() {
        parentScroll = scroll == null ? 0 : scroll.getScrollY();
        signaturePicker = true; coverPicker = false; render(false);
    }

    private void heading(String text) {
        TextView view = text(text, 16, true); view.setPadding(0, dp(18), 0, dp(10)); body.addView(view);
    }

    /**
     * A large signature image is shown when the stored ids resolve. Only appearances listed in
     * publishedAppearances appear, each with its mode, its ordinary actions in order and, when
     * enabled, its special action or a not-selected text.
     */
    private void renderSummary() {
        InteractionPreviewState.Media signature = edit.media(edit.signatureAppearance, edit.signatureMedia);
        if (signature != null) {
            ImageView art = thumbnail(signature.imagePath); body.addView(art, new LinearLayout.LayoutParams(-1, dp(190)));
            heading("\u62db\u724c \u00b7 " + signature.name);
        }
        for (InteractionPreviewState.Appearance appearance : edit.appearances) {
            if (!edit.publishedAppearances.contains(appearance.id)) continue;
            heading(appearance.name);
            InteractionPreviewState.Playback playback = edit.playback.get(appearance.id);
            body.addView(text(playback.ordered ? "\u81ea\u5b9a\u4e49\u987a\u5e8f" : "\u968f\u673a\u4e0d\u91cd\u590d", 14, false));
            for (String id : playback.ordinary()) body.addView(mediaRow(edit.media(appearance.id, id)));
            if (playback.specialEnabled) {
                InteractionPreviewState.Media media = edit.media(appearance.id, playback.specialId);
                body.addView(text("\u7279\u522b\u56de\u5e94 \u00b7 " + (media == null ? "\u672a\u9009\u62e9" : media.name), 14, false));
            }
        }
        footer.addView(button("\u8fd4\u56de\u7f16\u8f91", false, new PreviewSheetRunnable(this, 2)), new LinearLayout.LayoutParams(-1, dp(48)));
    }

    private LinearLayout mediaRow(InteractionPreviewState.Media media) { return mediaRow(media, media.name); }
    /**
     * The kind line uses isActionContent() to tell actions from appearance expressions.
     */
    private LinearLayout mediaRow(InteractionPreviewState.Media media, String title) {
        LinearLayout row = row(); row.setPadding(0, dp(8), 0, dp(8));
        row.addView(thumbnail(media.imagePath), new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout texts = column(); texts.setPadding(dp(10), 0, dp(4), 0);
        TextView name = text(title, 14, false); name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END); texts.addView(name);
        texts.addView(text(media.isActionContent() ? "\u52a8\u4f5c" : "\u5f62\u8c61\u8868\u60c5", 11, false));
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1)); return row;
    }

    /**
     * previous starts at the initial selection, and setSelection is called without animation. The
     * spinner's own callback for that initial position therefore does not call apply. This matters
     * because most callers re-render in apply, and without the guard every rebuild would re-fire
     * the setter and render again.
     */
    private void selector(String name, List<String> items, int selected, IntValue apply) {
        heading(name); Spinner spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter); spinner.setSelection(selected, false); spinner.setContentDescription(name);
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            private int previous = selected;
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
                if (previous != pos) { previous = pos; apply.set(pos); }
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
        body.addView(spinner, new LinearLayout.LayoutParams(-1, dp(48)));
    }

    /**
     * The starting text is set before the watcher is attached, so building the field does not call
     * apply.
     */
    private void number(String name, int initial, int min, int max, IntValue apply) {
        TextView label = text(name, 13, false); label.setPadding(0, dp(12), 0, dp(6)); body.addView(label);
        EditText input = new EditText(context); input.setTextSize(16); input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER); input.setSelectAllOnFocus(true); input.setText(String.valueOf(initial));
        input.setContentDescription(name); input.setPadding(dp(12), 0, dp(12), 0); input.setBackground(background("#FFFFFF", "#CCE9F6"));
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Text that does not parse, such as an empty field or a number beyond int range,
                // is stored as 0. Values are written even when out of range; only an error showing
                // min–max is raised. For example, with limits 1–50, clearing the field stores 0
                // and shows the error.
                int value; try { value = Integer.parseInt(text.toString()); } catch (NumberFormatException ignored) { value = 0; }
                apply.set(value); input.setError(value < min || value > max ? min + "\u2013" + max : null);
            }
            @Override public void afterTextChanged(android.text.Editable editable) {}
        }); body.addView(input, new LinearLayout.LayoutParams(-1, dp(48)));
    }

    /**
     * Applies the flag to the view and recursively to every descendant of a ViewGroup.
     */
    private void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setEnabled(group.getChildAt(i), enabled);
        }
    }

    /**
     * One drawable serves as back, up and down arrow: rotation 0 for back, 90 for up, -90 for
     * down. The description doubles as the tooltip.
     */
    private ImageButton icon(String description, float rotation) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(R.drawable.ic_login_back);
        button.setRotation(rotation);
        button.setColorFilter(Color.rgb(37, 106, 148));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(dp(10), dp(10), dp(10), dp(10));
        button.setContentDescription(description);
        TooltipCompat.setTooltipText(button, description);
        return button;
    }

    private MaterialButton button(String label, boolean primary, Runnable action) {
        return button(label, primary ? PetUiButtons.Kind.PRIMARY : PetUiButtons.Kind.SECONDARY, action);
    }

    /**
     * A null action leaves the button without a click listener, which the disabled loading confirm
     * button depends on.
     */
    private MaterialButton button(String label, PetUiButtons.Kind kind, Runnable action) {
        MaterialButton button = new MaterialButton(context, null);
        button.setText(label);
        PetUiButtons.style(button, kind);
        if (action != null) button.setOnClickListener(new RunnableClickListener(1, action));
        return button;
    }

    /**
     * Runs the action and ignores the clicked view.
     */
    static void runOnClick(View view, Runnable action) {
        action.run();
    }

    /**
     * Rounded 8dp rectangle with a 1dp stroke; the colours must be strings Color.parseColor
     * accepts, or it throws.
     */
    private GradientDrawable background(String fill, String stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(fill));
        drawable.setCornerRadius(dp(8));
        drawable.setStroke(dp(1), Color.parseColor(stroke));
        return drawable;
    }

    private TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.parseColor(bold ? "#1F2D3D" : "#596B7C"));
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /**
     * Loads the path as a local file with Glide. A null or empty path leaves only the tinted
     * background, which callers use for missing media.
     */
    private ImageView thumbnail(String path) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setBackground(background("#F4FAFF", "#E7EDF3"));
        if (path != null && !path.isEmpty()) Glide.with(context).load(new File(path)).into(view);
        return view;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Rounds after scaling; for example, at density 2.75, dp(16) gives 44 pixels.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static Dialog show(Context context, InteractionPreviewState source, String appearanceId,
                               boolean publishing, OnApply applyHandler) {
        return show(context, source, appearanceId, publishing, applyHandler, null);
    }

    public static Dialog show(Context context, InteractionPreviewState source, String appearanceId,
            boolean publishing, OnApply applyHandler, OnActivate activateHandler) {
        return show(context, source, appearanceId, publishing, applyHandler, activateHandler, null);
    }

    /**
     * A handler for activating playback is accepted only in publishing mode; otherwise the call
     * throws before any dialog is created.
     */
    public static Dialog show(Context context, InteractionPreviewState source, String appearanceId,
            boolean publishing, OnApply applyHandler, OnActivate activateHandler, OnPublish publishHandler) {
        if (!publishing && activateHandler != null)
            throw new IllegalArgumentException("Use detail inline playback editing");
        PetInteractionPreviewSheet sheet = new PetInteractionPreviewSheet(context, source, appearanceId,
                publishing, applyHandler, activateHandler, publishHandler);
        sheet.open(); return sheet.dialog;
    }

    /**
     * Publication entry point: always publishing mode with no apply or activate handler. The hooks
     * are installed before open(), so status or topic changes reported during the first render
     * reach this sheet.
     */
    public static Dialog show(Context context, InteractionPreviewState source, String appearanceId,
            PublicationOptions options, OnPublish publishHandler) {
        PetInteractionPreviewSheet sheet = new PetInteractionPreviewSheet(context, source, appearanceId,
                true, null, null, publishHandler);
        sheet.publication = options;
        options.statusChanged = sheet::onShowReady;
        options.topicChanged = sheet::refreshSubmitButton;
        sheet.open(); return sheet.dialog;
    }

    /**
     * Starts with an empty state in the loading page. The sheet is returned instead of the dialog
     * so the caller can later call showLoading, showGenerationWaiting or ready on it.
     */
    public static PetInteractionPreviewSheet loading(Context context, Runnable retry) {
        PetInteractionPreviewSheet sheet = new PetInteractionPreviewSheet(context,
                new InteractionPreviewState(Collections.emptyList()), "", true,
                null, null, null);
        sheet.loading = true; sheet.retryLoading = retry; sheet.open(); return sheet;
    }

    /**
     * Skips the rebuild when the same message and failure flag are already shown. Any
     * completed-content action from showGenerationWaiting is dropped.
     */
    public void showLoading(String message, boolean failed) {
        if (loading && loadingFailed == failed && loadingMessage.equals(message) && page != null) return;
        loading = true; submitting = false; useCompletedContent = null;
        loadingMessage = message; loadingFailed = failed; render(false);
    }

    /**
     * When no completed content is available, the page is marked failed, which hides the spinner.
     */
    public void showGenerationWaiting(String message, boolean completedAvailable, Runnable completed) {
        loading = true; submitting = false; loadingMessage = message;
        loadingFailed = !completedAvailable; useCompletedContent = completed; render(false);
    }

    /**
     * Replaces the working state, options and publisher, choosing the appearance with the same
     * fallback as the constructor. It then takes over the option hooks and may trigger a quick
     * submit.
     */
    public void ready(InteractionPreviewState source, String selectedAppearanceId,
            PublicationOptions options, OnPublish publishHandler) {
        edit = source.copy(); publication = options; onPublish = publishHandler;
        appearanceId = edit.appearance(selectedAppearanceId) == null
                ? (edit.appearances.isEmpty() ? "" : edit.appearances.get(0).id)
                : selectedAppearanceId;
        loading = false; loadingFailed = false; submitting = false;
        options.statusChanged = this::onShowReady;
        options.topicChanged = this::refreshSubmitButton;
        render(false); scheduleQuickSubmit();
    }

    /**
     * Ignored while the dialog is hidden or a submit is running, so a status change cannot rebuild
     * the page over the busy footer.
     */
    private void onShowReady() {
        if (!dialog.isShowing() || submitting) return;
        render(true); scheduleQuickSubmit();
    }

    /**
     * Posted so it runs after the current render has been attached. The check is repeated inside
     * the task because the page may have changed before it runs, and consumeQuickSubmit makes sure
     * the automatic publish happens at most once.
     */
    private void scheduleQuickSubmit() {
        if (page == null || publication == null) return;
        page.post(() -> {
            if (!dialog.isShowing() || loading || submitting || preview || coverPicker
                    || signaturePicker || !publication.consumeQuickSubmit(
                    edit.scanComplete, edit.validSignature(), onPublish != null)) return;
            publish();
        });
    }

    /**
     * Check order matters. A pending retry skips the cover, latest, title and signature checks, so
     * an earlier submission can be resumed as it is. An already-latest publication returns
     * silently, and a read-only state refreshes its status instead of submitting.
     */
    private void publish() {
        if (publication != null && !publication.pendingRetry && publication.requireCoverChoice
                && !publication.coverExplicitlyChosen) {
            Toast.makeText(context, "\u8bf7\u5148\u9009\u62e9\u672c\u6b21\u4f7f\u7528\u7684\u5c01\u9762", Toast.LENGTH_SHORT).show(); return;
        }
        if (publication != null && (publication.pendingCover
                || (!publication.pendingRetry && publication.isLatest()))) return;
        if (publication != null && !publication.state.writable) {
            if (publication.refreshStatus != null) publication.refreshStatus.run();
            return;
        }
        if (publication != null && !publication.pendingRetry
                && publication.title.trim().length() < 2) {
            Toast.makeText(context, "\u6807\u9898\u81f3\u5c11 2 \u4e2a\u5b57", Toast.LENGTH_SHORT).show(); return;
        }
        if (submitting || onPublish == null || !edit.scanComplete
                || (publication == null || !publication.pendingRetry) && !edit.validSignature()) {
            Toast.makeText(context, "\u53d1\u5e03\u8d44\u6599\u5c1a\u672a\u51c6\u5907\u5b8c\u6210\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", Toast.LENGTH_LONG).show(); return;
        }
        // Only published appearances are validated here, unlike applyPlayback, which checks every
        // appearance.
        for (String id : edit.publishedAppearances) if (!edit.validPlayback(id)) {
            Toast.makeText(context, "\u64ad\u653e\u8bbe\u7f6e\u4e0e\u5f53\u524d\u8d44\u6e90\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u7ba1\u7406\u53d1\u5e03",
                    Toast.LENGTH_LONG).show(); return;
        }
        // render(true) shows the submitting page; its footer is then replaced by a spinner with a
        // label. setCancelable(true) keeps the dialog dismissible during the upload.
        submitting = true; dialog.setCancelable(true); render(true);
        footer.removeAllViews();
        LinearLayout busy = row(); busy.setGravity(Gravity.CENTER_VERTICAL);
        busy.addView(new ProgressBar(context), new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView label = text("\u6b63\u5728\u6574\u7406\u5e76\u4e0a\u4f20\uff0c\u8bf7\u7a0d\u5019", 14, false);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        labelParams.leftMargin = dp(12); label.setGravity(Gravity.CENTER_VERTICAL); busy.addView(label, labelParams);
        footer.addView(busy, new LinearLayout.LayoutParams(-1, dp(48)));
        onPublish.publish(edit.copy(), new ActivityCallbackRouter(this, 0));
    }

    /**
     * submitting is cleared before the isShowing check, so a dialog closed during upload does not
     * stay marked as busy. Success dismisses; an error re-renders the form with its scroll kept
     * and shows the message.
     */
    private void finishPublish(String error) {
        submitting = false; dialog.setCancelable(true);
        if (!dialog.isShowing()) return;
        if (error == null) { dialog.dismiss(); return; }
        render(true); Toast.makeText(context, error, Toast.LENGTH_LONG).show();
    }

    /**
     * Posts to the main looper so a publisher finishing on a background thread does not touch
     * views from that thread.
     */
    private void postToMainThread(String error) {
        new Handler(Looper.getMainLooper()).post(new ActionDispatchRunnable(this, 16, error));
    }

    // Static forms of the sheet's callbacks, for the dispatcher classes the sheet hands out.
    static void goBack(PetInteractionPreviewSheet sheet) { sheet.navigateBack(); }
    static void onBackClicked(PetInteractionPreviewSheet sheet, View view) { sheet.navigateBack(); }
    static void openSignaturePickerFromView(PetInteractionPreviewSheet sheet, View view) { sheet.openSignaturePickerFromView(view); }
    static void showMoreMenu(PetInteractionPreviewSheet sheet, ImageButton more, View view) { sheet.showMoreMenu(more); }
    static void selectAppearance(PetInteractionPreviewSheet sheet, InteractionPreviewState.Appearance appearance, View view) { sheet.selectAppearance(appearance); }
    static void selectCover(PetInteractionPreviewSheet sheet, CoverCandidate candidate, View view) { sheet.selectCover(candidate); }
    static void onResourceClicked(PetInteractionPreviewSheet sheet, PublicationResourceChanges.Item item, View view) { sheet.onResourceSelected(item); }
    /**
     * Uses whichever ScrollView the latest render created.
     */
    static void scrollTo(PetInteractionPreviewSheet sheet, int y) { sheet.scroll.scrollTo(0, y); }
    static void bindTopicLayout(PetInteractionPreviewSheet sheet, LinearLayout topicRow) { sheet.bindTopicLayout(topicRow); }
    static void finishPublish(PetInteractionPreviewSheet sheet, String error) { sheet.finishPublish(error); }
    static void postToMainThread(PetInteractionPreviewSheet sheet, String error) { sheet.postToMainThread(error); }
    static void doNothing() {}
    /**
     * Switching playback mode re-renders with scroll kept, because the arrows and numbering depend
     * on the mode.
     */
    static void disableOrdered(PetInteractionPreviewSheet sheet, InteractionPreviewState.Playback playback) { playback.ordered = false; sheet.render(true); }
    static void enableOrdered(PetInteractionPreviewSheet sheet, InteractionPreviewState.Playback playback) { playback.ordered = true; sheet.render(true); }
    static void moveMediaUp(PetInteractionPreviewSheet sheet, InteractionPreviewState.Playback playback, String actionId, View view) { playback.move(actionId, -1); sheet.render(true); }
    static void moveMediaDown(PetInteractionPreviewSheet sheet, InteractionPreviewState.Playback playback, String actionId, View view) { playback.move(actionId, 1); sheet.render(true); }
    static void setSpecialEnabled(PetInteractionPreviewSheet sheet, InteractionPreviewState.Playback playback, android.widget.CompoundButton button, boolean value) { playback.specialEnabled = value; sheet.render(true); }
    /**
     * Position 0 maps to the placeholder id "", which means no special action is chosen.
     */
    static void setSpecialId(PetInteractionPreviewSheet sheet, InteractionPreviewState.Playback playback, ArrayList<String> ids, int value) { playback.specialId = ids.get(value); sheet.render(true); }
    /**
     * Position 1 selects the probability trigger, which adds the probability field on the next
     * render.
     */
    static void setProbabilityTrigger(PetInteractionPreviewSheet sheet, InteractionPreviewState.Playback playback, int value) { playback.probabilityTrigger = value == 1; sheet.render(true); }
    /**
     * The numeric setters do not re-render, so the text field being edited keeps its focus and
     * cursor.
     */
    static void setInteractionCount(InteractionPreviewState.Playback playback, int value) { playback.interactionCount = value; }
    static void setProbability(InteractionPreviewState.Playback playback, int value) { playback.probability = value; }
    static void setCooldownMinutes(InteractionPreviewState.Playback playback, int value) { playback.cooldownMinutes = value; }
    // The preview page ("发布预览"): opened, closed and refreshed from the sheet's own state.
    static void refreshPreviewState(PetInteractionPreviewSheet sheet) { sheet.onShowReady(); }
    /**
     * Sets the preview flag without saving parentScroll, unlike the picker openers.
     */
    static void startPreviewPlayback(PetInteractionPreviewSheet sheet) { sheet.preview = true; sheet.render(false); }
    static void stopPreviewPlayback(PetInteractionPreviewSheet sheet) { sheet.preview = false; sheet.render(false); }
    /**
     * Re-shows the current loading message as not failed; showLoading skips the rebuild if that is
     * already on screen.
     */
    static void showPreviewLoading(PetInteractionPreviewSheet sheet) { sheet.showLoading(sheet.loadingMessage, false); }
    static void hidePreviewLoading(PetInteractionPreviewSheet sheet) { sheet.loading = false; sheet.render(false); }
    static void updatePreviewFrame(PetInteractionPreviewSheet sheet) { sheet.render(true); }
    static void dismissSheet(PetInteractionPreviewSheet sheet) { sheet.dialog.dismiss(); }
    /**
     * Clears both picker flags first, so the render done by stopPreviewPlayback lands on the main
     * page.
     */
    static void resetPreview(PetInteractionPreviewSheet sheet) { sheet.coverPicker = false; sheet.signaturePicker = false; stopPreviewPlayback(sheet); }
    static void showPreviewError(PetInteractionPreviewSheet sheet) { sheet.showLoading(sheet.loadingMessage, true); }
    static void applyPreviewResult(PetInteractionPreviewSheet sheet) { sheet.refreshSubmitButton(); }
    static void scheduleNextFrame(PetInteractionPreviewSheet sheet) { sheet.scheduleQuickSubmit(); }
    static void releasePreview(PetInteractionPreviewSheet sheet) { sheet.navigateBack(); }
    /**
     * Runs the same checks as the submit button before anything is sent.
     */
    static void finishPreview(PetInteractionPreviewSheet sheet) { sheet.publish(); }
}
