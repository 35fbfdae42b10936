/*
 * Shows a one-line summary of a pet's publication topic in a host row, with a dialog for picking a
 * different topic. TopicRow.reload fetches the pet's server selection, or builds a blank one when
 * publicationRevision is 0. accept then lays any stored draft from PublicationTopicDraftStore over
 * it and renders a summary with links. The change link opens the dialog, seeded with the row's
 * selected value. The dialog lists topics as radio buttons and hands the picked Choice to its
 * chosen function; TopicRow.stage persists that draft and reports its intent to the changed
 * consumer. Both sides number each load and post results to the main looper, dropping responses
 * that a newer load has superseded.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.GalleryRepository;
import com.example.jishu_yanzheng.data.GalleryTopic;
import com.example.jishu_yanzheng.data.GalleryTopicClient;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built only through TopicRow.showTopicPicker; open must run first, because reload and every
 * response check return early unless the dialog is showing.
 */
final class PublicationTopicDialog {
    private final Context context;
    private final CoverGenerationClient.Session session;
    private final String pet;
    /**
     * Checked before every action and every response; once it turns false, loads and saves stop
     * having any effect.
     */
    private final BooleanSupplier current;
    private final LinearLayout body;
    private final AlertDialog dialog;
    private final Handler main = new Handler(Looper.getMainLooper());

    private List<GalleryTopic> topics;
    /**
     * Null while a load is in flight or after a failure; save returns early until render has a
     * value to work with.
     */
    private GalleryTopic.Selection selection;
    private RadioGroup choices;
    // Request counter; responses from superseded loads are ignored.
    private int load;
    private boolean saving;
    /**
     * Receives the picked Choice, and a true result dismisses the dialog; while it is null, save
     * can only close the dialog when the current topic is re-picked.
     */
    private Function<PublicationTopicDraftStore.Choice, Boolean> chosen;
    /**
     * When set, onListLoaded renders against it instead of fetching the pet's selection from the
     * server.
     */
    private GalleryTopic.Selection stagedSelection;

    private PublicationTopicDialog(Context context, CoverGenerationClient.Session session,
                           String pet, BooleanSupplier current) {
        this.context = context;
        this.session = session;
        this.pet = pet;
        this.current = current;
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        // Converts 20dp to pixels; at density 2.0 this gives 40px of horizontal padding and 20px
        // of vertical padding.
        int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
        body.setPadding(padding, padding / 2, padding, padding / 2);
        // The null listeners are replaced in open with direct button click listeners, so save and
        // reload run without AlertDialog's automatic dismiss; cancel keeps the default dismiss.
        dialog = new AlertDialog.Builder(context)
                .setTitle("选择主题")
                .setView(body)
                .setNegativeButton("取消", null)
                .setNeutralButton("重新加载", null)
                .setPositiveButton("保存主题", null)
                .create();
    }

    public static void bind(LinearLayout row, Context context, CoverGenerationClient.Session session,
                            String pet, long publicationRevision, BooleanSupplier current,
                            Consumer<JSONObject> changed) {
        new TopicRow(row, context, session, pet, publicationRevision, current, changed).reload();
    }

    private void open() {
        if (!current.getAsBoolean()) {
            return;
        }
        // getButton returns null until the dialog is shown, so show must precede the button
        // styling and listener wiring below.
        dialog.show();
        for (int which : new int[]{
                android.content.DialogInterface.BUTTON_POSITIVE,
                android.content.DialogInterface.BUTTON_NEGATIVE,
                android.content.DialogInterface.BUTTON_NEUTRAL}) {
            TextView button = (TextView) dialog.getButton(which);
            if (button != null) {
                button.setTextColor(Color.parseColor("#26779F"));
            }
        }
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new PublicationTopicClickListener(this, 0));
        dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(new PublicationTopicClickListener(this, 1));
        reload();
    }

    /**
     * Each call takes a new request number, so the response of any earlier call fails
     * active(request) and is discarded.
     */
    private void reload() {
        if (saving || !dialog.isShowing() || !current.getAsBoolean()) {
            return;
        }
        int request = ++load;
        selection = null;
        note("正在读取主题…");
        // Save stays disabled until render confirms that the checked choice is enabled.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        // The callbacks may arrive off the main thread; ui posts the work to the main looper
        // before any view is touched.
        GalleryTopicClient.list(new GalleryRepository.Callback<List<GalleryTopic>>() {
            @Override public void onSuccess(List<GalleryTopic> result) {
                ui(new DisplayRetryTask(PublicationTopicDialog.this, request, 2, result));
            }

            @Override public void onFailure(String error) {
                failed(request, error);
            }
        });
    }

    /**
     * The list is stored first. A staged selection renders immediately; otherwise a second request
     * fetches the pet's selection under the same request number, so a later reload invalidates
     * both responses.
     */
    private void onListLoaded(int request, List<GalleryTopic> result) {
                    if (!active(request)) return;
                    topics = result;
                    if (stagedSelection != null) {
                        selection = stagedSelection;
                        render();
                        return;
                    }
                    GalleryTopicClient.get(session, pet,
                            new GalleryRepository.Callback<GalleryTopic.Selection>() {
                                @Override public void onSuccess(GalleryTopic.Selection value) {
                                    ui(new DisplayRetryTask(PublicationTopicDialog.this, request, 3, value));
                                }

                                @Override public void onFailure(String error) {
                                    failed(request, error);
                                }
                            });
    }

    // Static forms of the dialog's callbacks, for the dispatcher classes it hands out.
    static void onListLoaded(PublicationTopicDialog dialog, int request, List<GalleryTopic> result) {
        dialog.onListLoaded(request, result);
    }

    /**
     * Applies the fetched selection only if this is still the latest request and the dialog is
     * still visible.
     */
    static void onSelectionLoaded(PublicationTopicDialog dialog, int request, GalleryTopic.Selection value) {
                                        if (!dialog.active(request)) return;
                                        dialog.selection = value;
                                        dialog.render();
    }

    static void onSaveClicked(PublicationTopicDialog dialog, View view) { dialog.save(); }

    static void onReloadClicked(PublicationTopicDialog dialog, View view) { dialog.reload(); }

    static void reloadTopics(PublicationTopicDialog dialog) { dialog.reload(); }

    /**
     * Topic management can only open while no save is running and the owner is still current.
     */
    static void onManageClicked(PublicationTopicDialog dialog, View view) {
            if (!dialog.saving && dialog.current.getAsBoolean()) {
                TopicManagementDialog.show(dialog.context, dialog.session, dialog.current, new LifecycleRunnable(dialog, 10));
            }
    }

    /**
     * Re-evaluated on every check change, so save is enabled only when an enabled radio button is
     * checked.
     */
    static void onChoiceChanged(PublicationTopicDialog dialog, RadioGroup group, int id) {
                dialog.dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                        .setEnabled(!dialog.saving && dialog.availableChoice());
    }

    private void failed(int request, String error) {
        ui(new DisplayRetryTask(this, request, 1, error));
    }

    /**
     * Restores cancel and reload so the user can retry or leave; clearing selection and disabling
     * save keeps save blocked until a load succeeds.
     */
    static void showFailure(PublicationTopicDialog topics, int request, String error) {
            if (!topics.active(request)) return;
            topics.saving = false;
            topics.selection = null;
            topics.note(error);
            topics.dialog.setCancelable(true);
            topics.dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
            topics.dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
            topics.dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * For example, two reloads take numbers 1 and 2, and a late response for 1 is then ignored
     * because load is 2.
     */
    private boolean active(int request) {
        return dialog.isShowing() && request == load && current.getAsBoolean();
    }

    /**
     * Replaces all body content with a single status line, used for the loading text and for error
     * messages.
     */
    private void note(String message) {
        body.removeAllViews();
        TextView text = new TextView(context);
        text.setText(message);
        body.addView(text);
    }

    /**
     * Needs both topics and selection to be non-null; both are set on every path that reaches this
     * method.
     */
    private void render() {
        body.removeAllViews();
        choices = new RadioGroup(context);
        MaterialButton manage = new MaterialButton(context, null);
        manage.setText("新建与管理我的主题");
        PetUiButtons.style(manage, PetUiButtons.Kind.TEXT);
        manage.setOnClickListener(new PublicationTopicClickListener(this, 2));
        // An empty topicId means no topic is assigned, so no placeholder row is needed and nothing
        // starts checked.
        boolean found = selection.topicId.isEmpty();
        for (GalleryTopic topic : topics) {
            RadioButton choice = new RadioButton(context);
            choice.setId(android.view.View.generateViewId());
            choice.setMinimumHeight(Math.round(48
                    * context.getResources().getDisplayMetrics().density));
            // The tag carries the topic id that save reads back from the checked button.
            choice.setTag(topic.id);
            choice.setText(topic.name);
            choices.addView(choice);
            if (topic.id.equals(selection.topicId)) {
                choices.check(choice.getId());
                found = true;
            }
        }
        // The current topic is no longer listed: show it checked but disabled.
        if (!found) {
            RadioButton current = new RadioButton(context);
            current.setId(android.view.View.generateViewId());
            current.setMinimumHeight(Math.round(48
                    * context.getResources().getDisplayMetrics().density));
            current.setTag(selection.topicId);
            current.setText("当前主题（暂不可选）");
            choices.addView(current);
            // Disabled so that availableChoice returns false while this placeholder is checked,
            // which keeps save off.
            current.setEnabled(false);
            choices.check(current.getId());
        }
        ScrollView list = new ScrollView(context);
        list.addView(choices);
        // The list height is capped at the smaller of 340dp and half the screen height. Example at
        // density 2 with five rows: 5×48=240dp → 480px; the cap is min(680px, 800px on a 1600px
        // screen), so the list gets 480px.
        int width = Math.round(340 * context.getResources().getDisplayMetrics().density);
        int half = context.getResources().getDisplayMetrics().heightPixels / 2;
        int max = Math.min(width, half);
        int height = Math.round(Math.max(48, choices.getChildCount() * 48)
                * context.getResources().getDisplayMetrics().density);
        body.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.min(max, height)));
        // These padding values are raw pixels, not dp.
        manage.setPadding(0, 12, 0, 0);
        body.addView(manage, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .setEnabled(availableChoice());
        // Attached after the initial check() calls, so building the list fires no callback; the
        // save button state is set directly above.
        choices.setOnCheckedChangeListener(new RadioCheckListener(this, 0));
    }

    private boolean availableChoice() {
        // With nothing checked the id lookup finds no view, so this returns false.
        RadioButton value = choices.findViewById(choices.getCheckedRadioButtonId());
        return value != null && value.isEnabled();
    }

    private void save() {
        if (saving || selection == null || !current.getAsBoolean()) {
            return;
        }
        RadioButton value = choices.findViewById(choices.getCheckedRadioButtonId());
        if (value == null || !value.isEnabled()) {
            return;
        }
        String chosenId = (String) value.getTag();
        // Re-picking the topic already in selection with no handler installed simply closes the
        // dialog.
        if (chosenId.equals(selection.topicId) && chosen == null) {
            dialog.dismiss();
            return;
        }
        if (chosen == null) {
            return;
        }
        // The topic name comes from the loaded list, and the Choice keeps selection.revision so
        // the draft records which revision it was based on; an id absent from topics does nothing.
        for (GalleryTopic topic : topics) {
            if (topic.id.equals(chosenId)) {
                if (chosen.apply(new PublicationTopicDraftStore.Choice(
                        chosenId, topic.name, selection.revision))) {
                    dialog.dismiss();
                }
                return;
            }
        }
    }

    /**
     * Builds a Selection through the same JSON parser used for server data. For example,
     * ("p","t",3) becomes {"package_id":"p","topic_ids":["t"],"topic_revision":3}, and an empty
     * topicId gives an empty array.
     */
    private static GalleryTopic.Selection selection(String packageId, String topicId, long revision)
            throws Exception {
        return GalleryTopic.Selection.parse(new JSONObject()
                .put("package_id", packageId)
                .put("topic_ids", topicId.isEmpty() ? new JSONArray()
                        : new JSONArray().put(topicId))
                .put("topic_revision", revision), packageId);
    }

    /**
     * All view changes from network callbacks go through here so they run on the main thread.
     */
    private void ui(Runnable work) {
        main.post(work);
    }

    public static final class TopicRow {
        final LinearLayout row;
        final Context context;
        final CoverGenerationClient.Session session;
        final String pet;
        final BooleanSupplier current;
        final long publicationRevision;
        final Consumer<JSONObject> changed;
        final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Drafts are looked up by session, pet and publicationRevision.
         */
        final PublicationTopicDraftStore store;
        /**
         * The selection before any draft is applied; stage compares picks against it and copies
         * its revision.
         */
        GalleryTopic.Selection baseline;
        /**
         * What the row displays, including a draft; null means loading failed, and the link then
         * offers a retry.
         */
        GalleryTopic.Selection selected;
        // Request counter; responses from superseded loads are ignored.
        int epoch;

        public TopicRow(LinearLayout row, Context context,
                 CoverGenerationClient.Session session, String pet, long publicationRevision,
                 BooleanSupplier current, Consumer<JSONObject> changed) {
            this.row = row;
            this.context = context;
            this.session = session;
            this.pet = pet;
            this.current = current;
            this.publicationRevision = publicationRevision;
            this.changed = changed;
            store = new PublicationTopicDraftStore(context);
        }

        public void reload() {
            if (!current.getAsBoolean()) return;
            int request = ++epoch;
            // With revision 0 no server call is made; a blank selection is accepted directly, so a
            // stored draft can still apply.
            if (publicationRevision == 0) {
                try {
                    accept(selection(pet, "", 0));
                } catch (Exception ex) {
                    render("主题暂未读取", false);
                }
                return;
            }
            GalleryTopicClient.get(session, pet, new GalleryRepository.Callback<GalleryTopic.Selection>() {
                @Override public void onSuccess(GalleryTopic.Selection value) {
                    main.post(new DisplayRetryTask(TopicRow.this, request, 4, value));
                }
                @Override public void onFailure(String error) {
                    main.post(new ScrollTaskRunnable(request, 2, TopicRow.this));
                }
            });
        }

        /**
         * After accept, a shown topic has only a generic label, so the list is fetched to resolve
         * its name; a failed list load leaves that label in place.
         */
        static void onSelectionResult(TopicRow row, int request, GalleryTopic.Selection value) {
                        if (!row.active() || request != row.epoch) return;
                        row.accept(value);
                        GalleryTopic.Selection displayed = row.selected;
                        if (displayed != null && !displayed.topicId.isEmpty()) GalleryTopicClient.list(
                                new GalleryRepository.Callback<List<GalleryTopic>>() {
                                    @Override public void onSuccess(List<GalleryTopic> values) {
                                        row.main.post(new CustomPetDetailTask2(row, request, displayed, values));
                                    }
                                    @Override public void onFailure(String error) {}
                                });
        }

        static void applyTopicSelection(TopicRow row, int request, GalleryTopic.Selection displayed,
                                        List<GalleryTopic> values) {
                                            // The identity check drops this result if stage or a
                                            // newer accept has replaced selected since the lookup
                                            // began.
                                            if (!row.active() || request != row.epoch || row.selected != displayed) return;
                                            for (GalleryTopic topic : values) {
                                                if (topic.id.equals(displayed.topicId)) {
                                                    row.render("主题 · " + topic.name, true);
                                                    return;
                                                }
                                            }
                                            // The topic id is not in the fetched list, so the
                                            // summary says the current topic is unavailable while
                                            // keeping remove.
                                            row.render("主题 · 当前主题暂不可选", true);
        }

        /** Load failure of request: shows the retry summary unless a newer load superseded it. */
        static void applyPosition(TopicRow row, int request) {
                        if (!row.active() || request != row.epoch) return;
                        row.selected = null;
                        row.render("主题暂未读取", false);
        }

        /**
         * baseline keeps the undrafted value while selected gets the draft overlay. changed
         * receives the draft's intent, or null when there is no draft. A store or parse exception
         * clears selected, so render shows retry and hides remove.
         */
        public void accept(GalleryTopic.Selection value) {
            baseline = value;
            try {
                PublicationTopicDraftStore.Choice draft =
                        store.load(session, pet, publicationRevision);
                if (draft != null) value = selection(
                        pet, draft.id, draft.revision);
                selected = value;
                changed.accept(draft == null ? null : draft.intent());
                render(value.topicId.isEmpty() ? "主题" : "主题 · "
                        + (draft == null ? "已选择" : draft.name), !value.topicId.isEmpty());
            } catch (Exception ex) {
                selected = null;
                render("主题选择暂不可用", false);
            }
        }

        /**
         * requireCurrent throwing IOException counts as inactive; the row must also still be
         * attached to a window.
         */
        public boolean active() {
            try {
                session.requireCurrent();
                return current.getAsBoolean() && row.isAttachedToWindow();
            } catch (IOException ex) {
                return false;
            }
        }

        /**
         * The action link reads selected: null gives retry, an empty topic gives add, and anything
         * else gives change; remove appears only when canRemove is true.
         */
        public void render(String summary, boolean canRemove) {
            row.removeAllViews();
            TextView text = new TextView(context);
            text.setText(summary);
            text.setTextSize(13);
            text.setTextColor(Color.parseColor("#667784"));
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(text, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(link(selected == null ? "重试"
                    : selected.topicId.isEmpty() ? "添加主题（可选）" : "更改", new TopicRowRunnable(this, 0)), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            if (canRemove) row.addView(link("移除", new TopicRowRunnable(this, 1)),
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        /**
         * After a failed load, the change link reloads instead; otherwise the dialog is seeded
         * with selected, so it shows the draft without refetching it.
         */
        static void showTopicPicker(TopicRow row) {
                if (row.selected == null) { row.reload(); return; }
                PublicationTopicDialog dialog = new PublicationTopicDialog(
                        row.context, row.session, row.pet, row.current);
                dialog.stagedSelection = row.selected;
                dialog.chosen = new ValueMapper(row, 1);
                dialog.open();
        }

        static Boolean stageFromChoice(TopicRow row, PublicationTopicDraftStore.Choice choice) {
            return row.stage(choice.id, choice.name);
        }

        static void showRemoveConfirm(TopicRow row) { row.confirmRemove(); }

        /**
         * Every link action is ignored once the row is no longer active.
         */
        static void onLinkClicked(TopicRow row, Runnable action, View view) { if (row.active()) action.run(); }

        static void onRemoveConfirmed(TopicRow row, DialogInterface dialog, int which) { row.remove(); }

        public MaterialButton link(String label, Runnable action) {
            MaterialButton button = new MaterialButton(context, null);
            button.setText(label);
            PetUiButtons.style(button, PetUiButtons.Kind.TEXT);
            // Both minimum widths are zeroed so that short labels do not take MaterialButton's
            // default minimum width.
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            int pad = Math.round(10 * context.getResources().getDisplayMetrics().density);
            button.setPaddingRelative(pad, 0, pad, 0);
            button.setOnClickListener(new DispatchClickListener(this, 8, action));
            return button;
        }

        private void confirmRemove() {
            new AlertDialog.Builder(context)
                    .setTitle("移除宠物主题？")
                    .setMessage("确认发布后移除主题关联，不删除主题或宠物。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("移除", new DialogClickListener3(this, 1))
                    .show();
        }

        /**
         * Removal is staged as an empty id, and only when a topic is currently shown.
         */
        public void remove() {
            if (active() && selected != null && !selected.topicId.isEmpty()) stage("", "");
        }

        /**
         * Bumping epoch discards in-flight reloads and name lookups. Re-picking the baseline topic
         * saves a null draft: with baseline "a", stage("a", …) clears the draft, and stage("","")
         * stores a removal Choice. On failure a toast appears and false keeps the dialog open.
         */
        public boolean stage(String id, String name) {
            if (!active() || baseline == null) return false;
            try {
                ++epoch;
                PublicationTopicDraftStore.Choice choice = id.equals(baseline.topicId) ? null
                        : new PublicationTopicDraftStore.Choice(
                        id, name, baseline.revision);
                store.save(session, pet, publicationRevision, choice);
                selected = selection(pet, id, baseline.revision);
                changed.accept(choice == null ? null : choice.intent());
                render(id.isEmpty() ? "主题" : "主题 · " + name, !id.isEmpty());
                return true;
            } catch (Exception ex) {
                android.widget.Toast.makeText(
                        context, "主题选择未保存，请重试", android.widget.Toast.LENGTH_LONG).show();
                return false;
            }
        }
    }
}
