/*
 * Embeds an editor for one appearance's playback settings into an existing resource list, and
 * saves every change as soon as it is made. Construction wraps each matching resource card in a
 * row with a drag handle, appends the rows to `resources` in `session.playback().order`, and
 * builds a shared mode button plus a warning label in `controls`. Drags, the mode menu, the order
 * dialog and participation switches change the session's playback, then call `save`. Saving goes
 * through `Listener.save` and waits for a receipt: success makes the edit the new committed
 * baseline and offers undo, while failure restores the committed playback. `dispose` puts the
 * cards back where it found them.
 */
package com.example.jishu_yanzheng.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.ywc.AMi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Keeps all state on the calling thread; no field is synchronized. The flags `saving`, `disposed`
 * and `unbound` gate every mutating path through `canSaveNow`.
 */
final class InlinePlaybackEditor {
    private static final String DRAG_TAG = "InlinePlaybackDrag";
    /**
     * Compile-time switch; no code here reads it.
     */
    private static final boolean SHOW_SPECIAL_RESPONSE_CONTROLS = false;
    private final Context context;
    private final LinearLayout controls, resources;

    /**
     * Wrapper row for each bound id, keyed by resource id. `reorder` re-adds these wrappers in
     * playback order, and `resourceName` reads the card back as child 0.
     */
    private final Map<String, LinearLayout> rows = new LinkedHashMap<>();
    private final List<View> handles = new ArrayList<>();
    /**
     * Ids that are in the playback order but have no bindable card. While this list is non-empty,
     * `canSaveNow` and the non-immediate `save` refuse to save.
     */
    private final List<String> unbound = new ArrayList<>();
    /**
     * One entry per card that was moved, so that `dispose` can restore each card's original
     * parent, index and layout params.
     */
    private final List<CardPlacement> placements = new ArrayList<>();
    private final Map<String, MaterialSwitch> participation =
            new LinkedHashMap<>();
    private ModeButton modeButton;
    private TextView unavailable;
    /**
     * Set to true only while `update` changes the switches' checked state.
     */
    private boolean updating;
    private boolean saving;
    private final Listener listener;
    private final ButtonFactory buttons;
    final InlinePlaybackSession session;
    private Snackbar undo;
    private PopupMenu modeMenu;
    /**
     * Counts undo offers. An undo click whose captured revision is older than this value is
     * ignored.
     */
    private long editRevision;
    private boolean disposed;
    private boolean bound;
    private final SharedPreferences syncPreferences;
    private final SharedPreferences.OnSharedPreferenceChangeListener
            syncChanges;
    /**
     * True when the cloud sync key already existed at construction, or when the last successful
     * receipt reported cloud work pending. `refreshSyncFeedback` does nothing while this is false.
     */
    private boolean cloudDeliveryExpected;
    /**
     * Last known cloud-pending state. It is re-read from the preferences whenever the sync key
     * changes.
     */
    private boolean cloudPending;

    /**
     * Host callbacks. `save` receives a copy of the edit together with the appearance id. The
     * completion it is given leads back to `onSaveReceipt`.
     */
    public interface Listener {
        void save(
                InteractionPreviewState edit, String id, boolean immediate,
                SaveCompletion completion);
        /**
         * Key in the `inline_playback_dirty_v1` preferences whose presence means cloud delivery is
         * still pending. Null turns off sync feedback.
         */
        default String syncKey() { return null; }
        void cancel();
    }

    public interface ButtonFactory {
        MaterialButton create(String text, String role);
    }

    /**
     * Receives either a receipt or an error. A null receipt, or one without `localSuccess`, counts
     * as failure.
     */
    public interface SaveCompletion {
        void complete(
                InlinePlaybackSession.SaveResult receipt, Exception error);
    }

    /**
     * Shared view type for the mode control, so that the view can be recognised by tag and class.
     */
    public static final class ModeButton extends MaterialButton {
        /**
         * The editor currently driving this button, or null. Code checks `owner == this` before it
         * touches the button, so a stale editor leaves a newer editor's button alone.
         */
        Object owner;

        public ModeButton(Context context) {
            super(context, null);
        }
    }

    /**
     * Tag object on a resource card view. `collect` uses its identity flags to decide whether the
     * card binds to this editor. `name` and `titleRow` are read for labels and for placing the
     * handle.
     */
    public static final class ResourceRef {
        final String id, appearance;
        final boolean canonical;
        boolean displayOnly, ownershipUncertain, defaultIdle;
        String name = "";
        File source, preview;
        TextView idleBadge;
        LinearLayout titleRow, commandsRow;
        public ResourceRef(
                String id, String appearance, boolean canonical) {
            this.id = id;
            this.appearance = appearance;
            this.canonical = canonical;
        }
    }

    public interface NumberValue { void set(int value); }

    /**
     * Must be built while the card is still attached to its original parent. The constructor casts
     * `getParent()` and reads the child index from it.
     */
    public static final class CardPlacement {
        final View card;
        final ViewGroup parent;
        final int index;
        final ViewGroup.LayoutParams params;
        LinearLayout wrapper;
        boolean hidden;

        public CardPlacement(View card) {
            this.card = card;
            parent = (ViewGroup) card.getParent();
            index = parent.indexOfChild(card);
            params = card.getLayoutParams();
        }
    }

    /**
     * Local state for drag-and-drop. Drop targets accept only tokens whose owner is this editor,
     * so drags from another editor instance are ignored.
     */
    public static final class DragToken {
        final InlinePlaybackEditor owner;
        final String id;

        public DragToken(InlinePlaybackEditor owner, String id) {
            this.owner = owner;
            this.id = id;
        }
    }

    public InlinePlaybackEditor(Context context, LinearLayout controls,
                                LinearLayout resources, InteractionPreviewState edit,
                                String appearance, Listener listener) {
        this(context, controls, resources, edit, appearance, listener,
                new ActivityCallbackRouter(context, 0));
    }

    /**
     * Plain button factory. The `role` argument is accepted but only the text is applied.
     */
    static MaterialButton createButton(Context context, String text, String role) {
                    MaterialButton button = new MaterialButton(context, null);
                    button.setText(text);
                    return button;
    }

    public InlinePlaybackEditor(Context context, LinearLayout controls,
                                LinearLayout resources, InteractionPreviewState edit,
                                String appearance, Listener listener, ButtonFactory buttons) {
        this(context, controls, resources, edit, appearance, listener, buttons,
                null);
    }

    /**
     * The order of steps matters here. The session must exist before `buildControls` and
     * `bindExistingChildren` call `update`. `buildControls` must run first so that `modeButton` is
     * non-null when `update` reads it.
     */
    public InlinePlaybackEditor(Context context, LinearLayout controls,
                                LinearLayout resources, InteractionPreviewState edit,
                                String appearance, Listener listener, ButtonFactory buttons,
                                InteractionPreviewState.Playback baseline) {
        this.context = context;
        this.controls = controls;
        this.resources = resources;
        this.listener = listener;
        this.buttons = buttons;
        session = new InlinePlaybackSession(edit, appearance, baseline);
        // Uses the application context, so the preferences are not tied to an Activity.
        syncPreferences = context.getApplicationContext()
                .getSharedPreferences("inline_playback_dirty_v1", Context.MODE_PRIVATE);
        // The listener is kept in a field because `SharedPreferences` holds registered listeners
        // only weakly. Without a strong reference it could be collected and stop firing. `dispose`
        // unregisters it.
        syncChanges = new PreferenceChangeListener(this, 0);
        syncPreferences.registerOnSharedPreferenceChangeListener(syncChanges);
        String cloudKey = listener.syncKey();
        // Cloud feedback is expected only if the host gives a key and that key is already stored,
        // meaning an earlier change is still awaiting delivery.
        cloudDeliveryExpected = cloudKey != null
                && syncPreferences.contains(cloudKey);
        cloudPending = cloudDeliveryExpected;
        buildControls();
        bindExistingChildren();
    }

    /**
     * Reacts both to the sync key itself and to its `:failure` companion key, so a reported
     * failure also refreshes the snackbar.
     */
    static void onSyncPreferenceChanged(InlinePlaybackEditor editor, SharedPreferences preferences, String key) {
            String syncKey = editor.listener.syncKey();
            if (syncKey != null
                    && (syncKey.equals(key)
                    || (syncKey + ":failure").equals(key))) editor.refreshSyncFeedback();
    }

    /**
     * Returns true only when the mode actually changed. Callers skip saving when it did not.
     */
    public static boolean chooseMode(InteractionPreviewState.Playback playback,
                                     boolean ordered) {
        if (playback.ordered == ordered) return false;
        playback.ordered = ordered;
        return true;
    }

    /**
     * Compares squared distances, so no square root is needed. With slop 8 the limit is 64: a move
     * of (6, 6) gives 72 and crosses it, while (5, 5) gives 50 and does not. The threshold is
     * squared as a long, so a large slop cannot overflow an int.
     */
    public static boolean crossedDragThreshold(float dx, float dy, int slop) {
        long threshold = slop;
        return dx * dx + dy * dy > threshold * threshold;
    }

    /**
     * Can be called repeatedly on the same container. A view with the mode tag is reused when it
     * is a `ModeButton`; otherwise it is removed and replaced. The button is always left disabled
     * and without an owner or click handler until an editor claims it.
     */
    public static void showLoadingControls(Context context, LinearLayout controls) {
        controls.setVisibility(View.VISIBLE);
        View existing = controls.findViewWithTag("inline_playback_modes");
        if (existing != null && !(existing instanceof ModeButton)) {
            ((ViewGroup) existing.getParent()).removeView(existing);
            existing = null;
        }
        ModeButton button = (ModeButton) existing;
        if (button == null) {
            button = new ModeButton(context);
            button.setTag("inline_playback_modes");
            button.setText("播放模式");
            button.setContentDescription("播放模式，正在读取");
            // 48dp converted to pixels, for example 132 px at density 2.75.
            int height = Math.round(48 * context.getResources()
                    .getDisplayMetrics().density);
            button.setMinHeight(height);
            button.setIconResource(R.drawable.ic_login_dropdown_triangle);
            button.setIconGravity(4);
            controls.addView(button,
                    new LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            height));
        }
        button.owner = null;
        button.setOnClickListener(null);
        button.setEnabled(false);
    }

    private void buildControls() {
        showLoadingControls(context, controls);
        // Safe to cast without a check, because `showLoadingControls` has just guaranteed that the
        // tagged view is a `ModeButton`.
        modeButton = controls.findViewWithTag("inline_playback_modes");
        modeButton.owner = this;
        modeButton.setTextColor(Color.rgb(37, 106, 148));
        modeButton.setStrokeWidth(0);
        modeButton.setBackgroundTintList(
                ColorStateList.valueOf(0xfff1f7fa));
        modeButton.setOnClickListener(new InlinePlaybackClickListener(this, 1));
        // Reuses a warning label left in `controls` by an earlier editor, so repeated editors do
        // not stack labels.
        unavailable = controls.findViewWithTag(
                "inline_playback_unavailable");
        if (unavailable == null) {
            unavailable = label("");
            unavailable.setTag("inline_playback_unavailable");
            unavailable.setTextColor(Color.rgb(165, 54, 54));
            controls.addView(unavailable);
        }
    }

    /**
     * Runs once per editor. Cards found under `resources` are first recorded in `placements`, then
     * duplicate cards are hidden, then each id in the playback order gets a wrapper row. Ids
     * without a card land in `unbound`. The final `update` shows the resulting state.
     */
    private void bindExistingChildren() {
        if (bound || disposed) return;
        bound = true;
        LinkedHashMap<String, View> views = new LinkedHashMap<>();
        collect(resources, views);
        for (View view : views.values()) placements.add(new CardPlacement(view));
        List<View> hidden = new ArrayList<>();
        // Hidden duplicates are found only after `views` is complete, so each check can tell
        // whether another view already owns the same id.
        collectHiddenDuplicates(resources, views, hidden);
        for (View view : hidden) placements.add(new CardPlacement(view));
        // Hides each duplicate by wrapping it in a `GONE` layout at its old index. The card keeps
        // its place so `dispose` can unwrap it, but it is no longer shown.
        for (CardPlacement placement : placements) {
            if (hidden.contains(placement.card)) {
                placement.hidden = true;
                placement.wrapper = new LinearLayout(context);
                placement.parent.removeView(placement.card);
                placement.wrapper.addView(placement.card);
                placement.parent.addView(placement.wrapper, Math.min(placement.index,
                        placement.parent.getChildCount()), placement.params);
                placement.wrapper.setVisibility(View.GONE);
            }
        }
        // Builds rows in playback order, so appending each wrapper to `resources` produces the
        // saved order.
        for (String id : session.playback().order) {
            View card = views.get(id);
            if (card == null) {
                unbound.add(id);
                continue;
            }
            ((ViewGroup) card.getParent()).removeView(card);
            LinearLayout wrapper = new LinearLayout(context);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            for (CardPlacement placement : placements) {
                if (placement.card == card) placement.wrapper = wrapper;
            }
            wrapper.addView(card);
            // Used only when the card has no `titleRow` to host the handle. It is added to the
            // wrapper only if something was placed in it.
            LinearLayout ownRow = row();
            ResourceRef ref = (ResourceRef) card.getTag();
            ImageButton handle = new ImageButton(context);
            handle.setImageResource(R.drawable.ic_action_drag_handle);
            TypedValue selectable = new TypedValue();
            context.getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless,
                    selectable, true);
            handle.setBackgroundResource(selectable.resourceId);
            handle.setContentDescription("调整顺序：" + resourceName(id));
            SystemApiHelper.setReorderTooltip(handle);
            handle.setOnClickListener(new InlinePlaybackClickListener(this, 0));
            final float[] down = new float[2];
            final boolean[] press = {false};
            final boolean[] started = {false};
            final int slop = ViewConfiguration.get(context)
                    .getScaledTouchSlop();
            // Starts a drag once the finger moves past the touch slop, without waiting for a long
            // press. Coordinates are raw screen values, so they stay comparable while the list
            // scrolls.
            handle.setOnTouchListener((touched, event) -> {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        started[0] = false;
                        // A press can turn into a drag only in ordered mode, and only when saving
                        // is currently allowed.
                        press[0] = canSaveNow()
                                && session.playback().ordered;
                        down[0] = event.getRawX();
                        down[1] = event.getRawY();
                        // Stops a scrolling parent from taking the gesture before the slop is
                        // crossed.
                        if (press[0]) touched.getParent()
                                .requestDisallowInterceptTouchEvent(true);
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        if (press[0] && crossedDragThreshold(
                                event.getRawX() - down[0],
                                event.getRawY() - down[1], slop)) {
                            // Clears `press` so that later move events cannot start a second drag.
                            press[0] = false;
                            started[0] = true;
                            touched.cancelLongPress();
                            startReorderDrag(touched, wrapper, card, id);
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_CANCEL:
                    // Consumes the release only if a drag started, so a drag does not also fire
                    // the handle's click. The parent may intercept touches again afterwards.
                    case MotionEvent.ACTION_UP:
                        press[0] = false;
                        touched.getParent()
                                .requestDisallowInterceptTouchEvent(false);
                        boolean intercepted = started[0];
                        started[0] = false;
                        if (intercepted) touched.setPressed(false);
                        return intercepted;
                    default:
                        return false;
                }
            });
            // A long press is a second way to start the same drag, for users who hold the handle
            // without moving.
            handle.setOnLongClickListener(touched -> {
                press[0] = false;
                return startReorderDrag(touched, wrapper, card, id);
            });
            handles.add(handle);
            handle.setTag(id);
            // The handle goes into the card's own title row when the card provides one, and
            // otherwise into a separate row below the card.
            LinearLayout handleHost = ref.titleRow != null ? ref.titleRow : ownRow;
            handleHost.addView(handle, new LinearLayout.LayoutParams(dp(48), dp(48)));
            if (ownRow.getChildCount() > 0) wrapper.addView(ownRow);
            // Each wrapper acts as a drop target. Returning true for every event it accepts keeps
            // it receiving the later events of the drag, including `DRAG_ENDED`.
            wrapper.setOnDragListener((target, event) -> {
                if (!(event.getLocalState() instanceof DragToken)) return false;
                DragToken drag = (DragToken) event.getLocalState();
                if (drag.owner != this
                        || !session.playback().ordered) return false;
                if (event.getAction() != DragEvent.ACTION_DRAG_LOCATION) {
                    dragLog("event=" + event.getAction() + " moving="
                            + drag.id + " target=" + id + " local="
                            + event.getX() + "," + event.getY() + " result="
                            + event.getResult() + " " + dragBounds(target));
                }
                // Re-checks `canSaveNow` on drop, because a save may have started after the drag
                // began.
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    if (!canSaveNow()) return false;
                    target.performHapticFeedback(
                            HapticFeedbackConstants.VIRTUAL_KEY);
                    // `moveTo` reports whether the order changed. Views are reordered and saved
                    // only then, so dropping a row onto itself does nothing.
                    boolean moved = session.moveTo(drag.id, id);
                    dragLog("drop moved=" + moved + " order="
                            + session.playback().order);
                    if (moved) {
                        reorder();
                        autoSave();
                    }
                    return true;
                }
                if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                    target.setBackgroundColor(0xffeaf3f1);
                }
                // `DRAG_ENDED` reaches every wrapper, including the dragged one. This undoes the
                // fade and shrink that `startReorderDrag` applied to the source.
                if (event.getAction() == DragEvent.ACTION_DRAG_EXITED
                        || event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                    target.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                    target.setAlpha(1F);
                    target.animate().scaleX(1F).scaleY(1F)
                            .setDuration(120).start();
                }
                return true;
            });
            rows.put(id, wrapper);
            resources.addView(wrapper);
        }
        update();
    }

    /**
     * Depth-first search for views tagged with `ResourceRef`. The search does not descend into a
     * tagged card. A later matching view replaces an earlier one for the same id only if it is
     * canonical, so the last canonical view wins.
     */
    private void collect(View view, Map<String, View> found) {
        Object tag = view.getTag();
        if (tag instanceof ResourceRef) {
            ResourceRef reference = (ResourceRef) tag;
            // Cards whose ownership is uncertain are treated like display-only cards.
            boolean displayOnly = reference.displayOnly
                    || reference.ownershipUncertain;
            if (ActionDisplayIdentity.canBind(
                    displayOnly, reference.appearance,
                    session.appearanceId,
                    session.playback().order.contains(reference.id))
                    && (!found.containsKey(reference.id)
                    || reference.canonical)) {
                found.put(reference.id, view);
            }
            return;
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            collect(group.getChildAt(index), found);
        }
    }

    /**
     * Walks the same tree as `collect`. The last argument to `hide` is true when `found` holds a
     * different view for this card's id, that is, when this card lost to another view.
     */
    private void collectHiddenDuplicates(View view, Map<String, View> found,
                                         List<View> hidden) {
        Object tag = view.getTag();
        if (tag instanceof ResourceRef) {
            ResourceRef reference = (ResourceRef) tag;
            if (ActionDisplayIdentity.hide(
                    reference.displayOnly, !reference.ownershipUncertain,
                    reference.appearance, session.appearanceId,
                    found.containsKey(reference.id)
                            && found.get(reference.id) != view)) {
                hidden.add(view);
            }
            return;
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            collectHiddenDuplicates(group.getChildAt(index), found, hidden);
        }
    }

    /**
     * Same gate as `canSaveNow`, plus the id must have a bound row.
     */
    public boolean canChangeParticipation(String id) {
        return !disposed && !saving && session.canSave()
                && unbound.isEmpty()
                && rows.containsKey(id);
    }

    public boolean canSaveNow() {
        return !disposed && !saving && session.canSave()
                && unbound.isEmpty();
    }

    public boolean isSaving() { return saving; }

    /**
     * Reports to `completion` on every path. An unbindable id reports an error. An unchanged
     * setting reports success at once. A save that is refused, or that fails during dispatch,
     * restores the committed playback.
     */
    public void changeParticipation(String id, boolean enabled,
                                    SaveCompletion completion) {
        if (!canChangeParticipation(id)) {
            completion.complete(null, new IllegalStateException(
                    "Playback resource unavailable"));
            return;
        }
        // Captured before the change, so that undo can return to it.
        InteractionPreviewState.Playback previous =
                session.committedPlayback();
        session.playback().setParticipation(id, enabled);
        if (!session.dirty()) {
            completion.complete(
                    new InlinePlaybackSession.SaveResult(true, cloudPending),
                    null);
            return;
        }
        // Set by `onParticipationSaved`. If `save` has already reported through it, the fallback
        // below must not complete a second time.
        final boolean[] finished = {false};
        if (!save(false, new SaveCallbackAdapter(this, finished, previous, completion)) && !finished[0]) {
            session.restoreCommitted();
            reorder();
            Toast.makeText(context, "未能保存，已恢复之前的设置",
                    Toast.LENGTH_LONG).show();
            completion.complete(null,
                    new IllegalStateException(
                            "Playback settings cannot be saved"));
        }
    }

    /**
     * Static entry point for the save adapter. The undo bar appears only after a local success.
     */
    static void onParticipationSaved(InlinePlaybackEditor editor, boolean[] finished,
            InteractionPreviewState.Playback previous, SaveCompletion completion,
            InlinePlaybackSession.SaveResult receipt, Exception error) {
            finished[0] = true;
            if (receipt != null && receipt.localSuccess) {
                editor.showUndo(previous);
            }
            completion.complete(receipt, error);
    }

    static String resolveResourceName(InlinePlaybackEditor editor, String id) {
        return editor.resourceName(id);
    }

    /**
     * Prefers the card's own name, then the media name, then a fixed placeholder. Blank names
     * count as missing. The card is child 0 because it is the first child added to its wrapper.
     */
    private String resourceName(String id) {
        InteractionPreviewState.Media media = session.edit.media(
                session.appearanceId, id);
        LinearLayout row = rows.get(id);
        ResourceRef tag = row == null ? null
                : (ResourceRef) row.getChildAt(0).getTag();
        if (tag != null && !tag.name.trim().isEmpty()) return tag.name;
        if (media != null && media.name != null
                && !media.name.trim().isEmpty()) return media.name;
        return "未命名动作";
    }

    public boolean participates(String id) {
        return session.playback().enabled.contains(id);
    }

    /**
     * A resource's participation switch (its settings dialog) joins the editor: update() keeps it
     * checked and enabled with the edited playback.
     */
    public void bindParticipation(String id, MaterialSwitch view) {
        if (disposed) return;
        participation.put(id, view);
        update();
    }

    /**
     * Adopts a remote playback only when nothing local is pending. That means no save is running,
     * no unsaved edit exists, the remote scan is complete, and the remote holds this appearance.
     * The remote playback then becomes both the current playback and the committed baseline.
     */
    public void acceptRemote(InteractionPreviewState remote) {
        if (disposed || saving || session.dirty()
                || !remote.scanComplete
                || remote.playback.get(session.appearanceId) == null) return;
        session.restorePlayback(remote.playback.get(session.appearanceId));
        session.acceptLocalCommit();
        reorder();
    }

    public boolean save(boolean immediate) {
        return save(immediate, null);
    }

    /**
     * An immediate save skips the `canSave` and unbound checks, but still refuses after disposal
     * or while another save is in flight. Returns false without calling `callback` when it
     * refuses. When dispatch throws, it reverts, calls `callback`, and then returns false.
     */
    public boolean save(boolean immediate, SaveCompletion callback) {
        if (disposed || saving
                || (!immediate && (!session.canSave() || !unbound.isEmpty())))
            return false;
        // The listener receives the result of `copy()`. `onSaveReceipt` later reads the new
        // baseline from that same object, so edits made in the meantime do not leak into the
        // baseline.
        InteractionPreviewState edit = session.edit.copy();
        // Controls are disabled through `update` before dispatch, so nothing can change the
        // playback mid-save.
        saving = true;
        update();
        try {
            listener.save(edit, session.appearanceId, immediate,
                    new CallbackBridge(this, edit, callback, 0));
            return true;
        } catch (Exception ex) {
            Log.w("InlinePlaybackSave",
                    InlinePlaybackSession.failureDiagnostic("editor_dispatch", ex));
            saving = false;
            session.restoreCommitted();
            reorder();
            Toast.makeText(context, "未能保存，已恢复之前的设置",
                    Toast.LENGTH_LONG).show();
            if (callback != null) callback.complete(null, ex);
            return false;
        }
    }

    static void onSaveReceipt(InlinePlaybackEditor editor, InteractionPreviewState edit,
            SaveCompletion callback, InlinePlaybackSession.SaveResult receipt, Exception error) {
        editor.onSaveReceipt(edit, callback, receipt, error);
    }

    /**
     * Once the editor is disposed, nothing runs, not even the callback. On failure, the last
     * committed playback is restored and views are reordered to match. On success, the saved
     * playback becomes the committed baseline and the cloud flags take the receipt's value.
     */
    private void onSaveReceipt(InteractionPreviewState edit,
                                SaveCompletion callback,
                                InlinePlaybackSession.SaveResult receipt,
                                Exception error) {
        if (disposed) return;
        saving = false;
        if (receipt == null || !receipt.localSuccess) {
            if (error != null) Log.w("InlinePlaybackSave",
                    InlinePlaybackSession.failureDiagnostic("editor_receipt", error));
            session.restoreCommitted();
            reorder();
            Toast.makeText(context, "未能保存，已恢复之前的设置",
                    Toast.LENGTH_LONG).show();
        } else {
            cloudDeliveryExpected = cloudPending = receipt.cloudPending;
            InteractionPreviewState.Playback baseline =
                    edit.playback.get(session.appearanceId);
            session.acceptLocalCommit(baseline);
        }
        update();
        if (callback != null) callback.complete(receipt, error);
    }

    /**
     * Called after each direct edit. An edit that changed nothing only refreshes the controls.
     */
    private void autoSave() {
        if (!session.dirty()) {
            update();
            return;
        }
        // The pre-edit committed playback is captured so the undo bar can restore it.
        InteractionPreviewState.Playback previous =
                session.committedPlayback();
        if (!save(false, new CallbackRouter(this, 0, previous))) {
            session.restoreCommitted();
            reorder();
        }
    }

    static void onAutoSaveResult(InlinePlaybackEditor editor, InteractionPreviewState.Playback previous,
            InlinePlaybackSession.SaveResult receipt, Exception error) {
            if (receipt != null && receipt.localSuccess) editor.showUndo(previous);
    }

    static void applyReorder(InlinePlaybackEditor editor, ArrayList expectedOrder, List reorderedIds,
                             Consumer callback) {
        editor.applyReorder(expectedOrder, reorderedIds, callback);
    }

    /**
     * Rejects the dialog's result if the live order changed since the dialog opened, or if saving
     * is blocked. The result must then be a permutation of the expected order: the set check
     * rejects [a,b,b] for [a,b,c], and the size check rejects [a,a,b,c].
     */
    private void applyReorder(List expectedOrder, List reorderedIds,
                              Consumer callback) {
        if (!canSaveNow() || !session.playback().order.equals(expectedOrder)) {
            Toast.makeText(context, "动作已更新，请重新打开排序",
                    Toast.LENGTH_SHORT).show();
            callback.accept(Boolean.FALSE);
            return;
        }
        if (!new LinkedHashSet<>(reorderedIds)
                .equals(new LinkedHashSet<>(expectedOrder))
                || reorderedIds.size() != expectedOrder.size()) {
            callback.accept(Boolean.FALSE);
            return;
        }
        // The order list is mutated in place, because the session owns the list object that
        // `playback()` returns.
        session.playback().order.clear();
        session.playback().order.addAll(reorderedIds);
        reorder();
        // A permutation equal to the current order is not dirty, so it reports success without
        // saving.
        if (!session.dirty()) {
            callback.accept(Boolean.TRUE);
            return;
        }
        InteractionPreviewState.Playback previous =
                session.committedPlayback();
        // When dispatch throws, save already invokes the callback. The flag stops a second
        // completion.
        final boolean[] finished = {false};
        Consumer tracked = value -> {
            finished[0] = true;
            callback.accept(value);
        };
        if (!save(false, new CallbackBridge(this, previous, tracked, 1)) && !finished[0]) {
            session.restoreCommitted();
            reorder();
            callback.accept(Boolean.FALSE);
        }
    }

    static void onReorderSaved(InlinePlaybackEditor editor, InteractionPreviewState.Playback previous,
            Consumer callback, InlinePlaybackSession.SaveResult receipt, Exception error) {
            boolean succeeded = receipt != null && receipt.localSuccess;
            if (succeeded) editor.showUndo(previous);
            callback.accept(succeeded);
    }

    /**
     * Removes every wrapper row and re-appends the rows in playback order. Ids without a row are
     * skipped. The rows end up after any other children of `resources`.
     */
    private void reorder() {
        for (LinearLayout row : rows.values()) resources.removeView(row);
        for (String id : session.playback().order) {
            if (rows.containsKey(id)) resources.addView(rows.get(id));
        }
        update();
    }

    /**
     * Keeps quiet during a save, after disposal, or when no cloud delivery is expected. When the
     * undo bar is showing, its text is rewritten in place. Otherwise a new bar appears only when a
     * failure message exists.
     */
    private void refreshSyncFeedback() {
        if (disposed || saving || !cloudDeliveryExpected) return;
        String key = listener.syncKey();
        if (key == null) return;
        // The key stays in the preferences until delivery completes, so its presence is the
        // pending flag.
        cloudPending = syncPreferences.contains(key);
        String failure = InlinePlaybackDispatcher.failure(context, key);
        String message = InlinePlaybackSession.syncFeedback(cloudPending, failure);
        if (undo != null && undo.isShown()) {
            ((SnackbarContentLayout) ((ViewGroup) undo.getView()).getChildAt(0))
                    .getMessageView().setText(message);
        } else if (!failure.isEmpty()) {
            undo = Snackbar.make(resources, message,
                    5000);
            undo.show();
        }
    }

    private void showUndo(InteractionPreviewState.Playback previous) {
        // The new revision is captured by this bar's undo handler. Any later offer or successful
        // undo makes older bars inert.
        long revision = ++editRevision;
        if (undo != null) undo.dismiss();
        undo = Snackbar.make(resources, "已保存", 4000);
        View.OnClickListener listener =
                new InlinePlaybackClickListener2(this, revision, previous);
        // The first child of the Snackbar view is its content layout, which holds the action
        // button.
        Button action = ((SnackbarContentLayout) ((ViewGroup) undo.getView()).getChildAt(0))
                .getActionView();
        if (!TextUtils.isEmpty("撤销")) {
            action.setVisibility(View.VISIBLE);
            action.setText("撤销");
            // Snackbar runs the listener, then dismisses the bar.
            undo.setAction("撤销",
                            listener);
        } else {
            action.setVisibility(View.GONE);
            action.setOnClickListener(null);
            undo.setAction(null, null);
        }
        // Sync feedback is refreshed right after showing, so a pending or failed cloud state can
        // replace the plain saved text.
        undo.show();
        refreshSyncFeedback();
        update();
    }

    static void onUndoClicked(InlinePlaybackEditor editor, long revision,
            InteractionPreviewState.Playback previous, View view) {
        editor.onUndoClicked(revision, previous, view);
    }

    static void onUndoSaved(InlinePlaybackEditor editor, InlinePlaybackSession.SaveResult receipt,
            Exception error) {
        editor.onUndoSaved(receipt, error);
    }

    static void showModeMenu(InlinePlaybackEditor editor, View view) {
        editor.showModeMenu(view);
    }

    static void showOrderDialog(InlinePlaybackEditor editor, View anchor) {
        editor.showOrderDialog(anchor);
    }

    /**
     * Works only for the latest undo offer, and only while no save is running. Restores the
     * captured playback and saves it like any edit. If that save is refused, the committed
     * playback comes back.
     */
    private void onUndoClicked(long revision,
                               InteractionPreviewState.Playback previous,
                               View view) {
        if (disposed || saving || revision != editRevision) return;
        session.restorePlayback(previous);
        if (!save(false, new ActivityCallbackRouter(this, 0))) {
            session.restoreCommitted();
            reorder();
        }
    }

    private void onUndoSaved(InlinePlaybackSession.SaveResult receipt,
                             Exception error) {
        // A successful undo bumps the revision, so the same bar cannot undo a second time.
        if (receipt != null && receipt.localSuccess) editRevision++;
        reorder();
    }

    /**
     * Builds a single-choice menu. Item 1 is random mode and item 2 is ordered mode, and the
     * current mode is pre-checked.
     */
    private void showModeMenu(View view) {
        if (disposed || saving || !canSaveNow()) return;
        modeMenu = new PopupMenu(context, modeButton);
        modeMenu.getMenu().add(1, 1, 0, "随机播放");
        modeMenu.getMenu().add(1, 2, 1, "顺序播放");
        modeMenu.getMenu().setGroupCheckable(1, true, true);
        modeMenu.getMenu().findItem(session.playback().ordered ? 2 : 1)
                .setChecked(true);
        modeMenu.setOnMenuItemClickListener(item -> {
            // Re-checks state on click, because the menu can stay open while a save starts or the
            // editor is disposed.
            if (!disposed && !saving && canSaveNow() && chooseMode(
                    session.playback(), item.getItemId() == 2)) {
                autoSave();
            }
            return true;
        });
        modeMenu.show();
    }

    /**
     * Offered only in ordered mode. The dialog gets its own copy of the current order, so the live
     * list is not handed out.
     */
    private void showOrderDialog(View anchor) {
        if (!canSaveNow() || !session.playback().ordered) return;
        anchor.performHapticFeedback(
                HapticFeedbackConstants.VIRTUAL_KEY);
        ArrayList<String> ids = new ArrayList<>(session.playback().order);
        ActionOrderDialog.showAsync(context, ids, new ValueMapper(this, 0),
                new CallbackRouter(this, 0, ids));
    }

    /**
     * Drags the whole wrapper, showing the card as the drag shadow. The token tells drop targets
     * which id is moving. If the system refuses the drag, the parent is allowed to intercept
     * touches again.
     */
    private boolean startReorderDrag(View source, LinearLayout wrapper,
                                     View card, String id) {
        if (!session.playback().ordered || !canSaveNow()) return false;
        boolean started = wrapper.startDragAndDrop(ClipData.newPlainText(
                        "playback", ""), new View.DragShadowBuilder(card),
                new DragToken(this, id), 0);
        if (!started) {
            source.getParent().requestDisallowInterceptTouchEvent(false);
            return false;
        }
        // The source is faded and shrunk until `DRAG_ENDED` restores it on the wrapper.
        source.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        wrapper.setAlpha(.55F);
        wrapper.animate().scaleX(.98F).scaleY(.98F)
                .setDuration(120).start();
        return true;
    }

    /**
     * Builds a one-line description of a view's screen position, size and visible area for drag
     * logs.
     */
    private static String dragBounds(View view) {
        Rect visible = new Rect();
        Rect window = new Rect();
        int[] screen = new int[2];
        boolean visibleCount = view.getGlobalVisibleRect(visible);
        view.getWindowVisibleDisplayFrame(window);
        view.getLocationOnScreen(screen);
        return "screen=" + screen[0] + "," + screen[1]
                + " size=" + view.getWidth() + "x" + view.getHeight()
                + " visible=" + visibleCount + ":" + visible.toShortString()
                + " window=" + window.toShortString();
    }

    // Drag diagnostics are switched off.
    private static void dragLog(String message) {
    }

    private void logOrderedHandles() {
        for (View handle : handles) {
            dragLog("ordered handle=" + handle.getContentDescription()
                    + " " + dragBounds(handle));
        }
    }

    /**
     * Pushes the current playback into every control: mode label, switch states, handle
     * visibility, the warning text and enabled states. Every mutation path calls it, directly or
     * through `reorder`.
     */
    private void update() {
        updating = true;
        if (modeButton.owner == this) {
            modeButton.setText(session.playback().ordered ? "顺序播放" : "随机播放");
            modeButton.setContentDescription("播放模式："
                    + (session.playback().ordered ? "顺序播放" : "随机播放")
                    + "，点击选择");
        }
        for (Map.Entry<String, MaterialSwitch> entry : participation.entrySet()) {
            entry.getValue().setChecked(
                    session.playback().enabled.contains(entry.getKey()));
        }
        updating = false;
        // Handles exist only for ordered playback, where position matters.
        for (View handle : handles) {
            handle.setVisibility(session.playback().ordered ? View.VISIBLE
                    : View.GONE);
        }
        boolean ordered = session.playback().ordered;
        boolean permit = ordered;
        if (unavailable != null) {
            // Missing resources are the union of ids the session reports, ids without a card, and
            // ordered ids whose media image file no longer exists. For example, if id `b` points
            // to a deleted image, `b` is listed and all controls are disabled.
            Set<String> missing = new LinkedHashSet<>(session.unavailable());
            missing.addAll(unbound);
            for (String id : session.playback().order) {
                InteractionPreviewState.Media media = session.edit.media(
                        session.appearanceId, id);
                if (media != null && !new File(media
                        .imagePath).isFile()) missing.add(id);
            }
            // A missing list takes priority. With nothing missing, an incomplete scan shows its
            // own warning, and a complete scan clears and hides the label.
            unavailable.setText(missing.isEmpty()
                    ? session.edit.scanComplete ? ""
                    : "资源读取不完整，原配置已保留，暂不可保存"
                    : "资源不可用（原配置保留，暂不可播放/保存）：\n"
                    + TextUtils.join("\n", missing));
            unavailable.setVisibility(unavailable.getText().length() == 0
                    ? View.GONE : View.VISIBLE);
            // Controls stay enabled only when no save is running, the session allows saving, and
            // no resource is missing.
            permit = !saving && session.canSave() && missing.isEmpty();
            if (modeButton.owner == this) modeButton.setEnabled(permit);
            for (MaterialSwitch spec : participation.values()) {
                spec.setEnabled(permit);
            }
            for (View handle : handles) handle.setEnabled(permit);
        }
    }

    /**
     * Can be called more than once. Stops the preference listener, closes the popups, releases the
     * shared mode button if this editor still owns it, and removes handles. Cards are then moved
     * out of their wrappers and back to their recorded positions.
     */
    public void dispose() {
        if (disposed) return;
        disposed = true;
        syncPreferences.unregisterOnSharedPreferenceChangeListener(
                syncChanges);
        if (undo != null) undo.dismiss();
        if (modeMenu != null) {
            modeMenu.setOnMenuItemClickListener(null);
            modeMenu.dismiss();
            modeMenu = null;
        }
        if (modeButton.owner == this) {
            modeButton.setOnClickListener(null);
            modeButton.owner = null;
        }
        for (View handle : handles) {
            handle.setOnClickListener(null);
            handle.setOnTouchListener(null);
            handle.setOnLongClickListener(null);
            if (handle.getParent() instanceof ViewGroup) {
                ((ViewGroup) handle.getParent()).removeView(handle);
            }
        }
        // Placements are tracked by identity, so two placements can never be merged even if they
        // compare equal.
        Set<CardPlacement> reusable =
                Collections.newSetFromMap(new IdentityHashMap<>());
        for (CardPlacement placement : placements) {
            LinearLayout wrapper = placement.wrapper;
            if (wrapper == null) continue;
            wrapper.setOnDragListener(null);
            wrapper.animate().cancel();
            // A hidden duplicate's wrapper sits in the card's original parent, while a bound
            // card's wrapper sits in `resources`.
            ViewGroup original = placement.hidden ? placement.parent : resources;
            ViewParent parent = original;
            boolean current = false;
            // Walks up the ancestors to confirm the container is still `resources` or lies inside
            // it. Cards whose container has been moved elsewhere are left untouched.
            while (parent != null && !current) {
                current = parent == resources;
                parent = parent.getParent();
            }
            if (!current) continue;
            // Unwraps a card only when the wrapper and the card are both still where this editor
            // put them.
            if (wrapper.getParent() == original
                    && placement.card.getParent() == wrapper) {
                wrapper.removeView(placement.card);
                original.removeView(wrapper);
                reusable.add(placement);
            }
        }
        // Cards are re-added in the order given by `InlineCardPriorityFunction`. Each goes to its
        // recorded index, clamped to the parent's current child count: index 5 in a parent now
        // holding 3 children lands at 3.
        List<CardPlacement> ordered = new ArrayList<>(placements);
        ordered.sort(Comparator.comparingInt(new InlineCardPriorityFunction()));
        for (CardPlacement placement : ordered) {
            if (reusable.contains(placement)) {
                placement.parent.addView(placement.card, Math.min(
                        placement.index, placement.parent.getChildCount()),
                        placement.params);
            }
        }
        handles.clear();
        rows.clear();
        placements.clear();
        participation.clear();
        unbound.clear();
    }

    /**
     * Exposes a placement's recorded original child index to helpers outside the class.
     */
    static int placementIndex(CardPlacement placement) {
        return placement.index;
    }

    /**
     * The save label gets the primary role and every other label gets the secondary role.
     */
    private MaterialButton command(String text, Runnable action) {
        MaterialButton button = buttons.create(text,
                "保存设置".equals(text) ? "primary" : "secondary");
        button.setOnClickListener(new RunnableClickListener(0, action));
        return button;
    }

    static void runOnClick(View view, Runnable action) {
        action.run();
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    private TextView label(String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(14);
        view.setPadding(dp(8), dp(6), dp(8), dp(6));
        return view;
    }

    /**
     * Adds a labelled numeric field. Every keystroke writes the parsed value to `destination` and
     * refreshes the controls. Empty or unparsable text, including numbers beyond the int range, is
     * written as 0.
     */
    private View number(LinearLayout parent, String description, int initial,
                        NumberValue destination) {
        LinearLayout row = row();
        row.addView(label(description), new LinearLayout
                .LayoutParams(0, -2, 1));
        EditText text = new EditText(context);
        text.setSingleLine(true);
        text.setInputType(InputType.TYPE_CLASS_NUMBER);
        text.setContentDescription(description);
        text.setText(Integer.toString(initial));
        text.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int
                    start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int
                    start, int before, int count) {
                int value;
                try {
                    value = Integer.parseInt(s.toString());
                } catch (NumberFormatException ignored) {
                    value = 0;
                }
                destination.set(value);
                update();
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        row.addView(text, new LinearLayout.LayoutParams(dp(80), dp(48)));
        parent.addView(row);
        return row;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 48 at density 2.75 gives
     * 132.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources()
                .getDisplayMetrics().density);
    }

}
