/*
 * Defers one of eight static handlers behind a single Runnable so it can be posted or run later
 * with its arguments captured up front. Each constructor stores up to nine values in the shared
 * Object slots, and run() casts those slots back according to mode. The same slot can hold
 * different types in different modes: for example, owner holds an activity in most modes but an
 * AtomicInteger in mode 4. The values stored for a mode must match the casts in that mode's
 * branch, otherwise run() throws ClassCastException.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.config.UserSessionManager;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.ui.GalleryLegacyReplay.Budget;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** Runs one of several callbacks; the mode picks the target and the meaning of the stored values. */
public final class CustomPetActionRunnable implements Runnable {
    /**
     * Selects the branch in run(). The typed constructors fix modes 0, 1, 3, 4 and 5; modes 2, 6
     * and every other value are set only through the general constructor.
     */
    public final int mode;
    /**
     * The Object slots have no fixed meaning of their own; only the branch in run() that matches
     * mode gives each slot its type.
     */
    public final Object owner;
    public final String text;
    public final Object context;
    public final Object config;
    public final Object key;
    public final Object file;
    public final Object session;
    public final Object editor;

    /**
     * General constructor that takes mode from the caller. context and editor are typed
     * KeyEvent.Callback, and both Dialog and View implement that interface. So this one signature
     * can carry the two AlertDialogs of modes 2 and 7 and the two MaterialButtons of mode 6.
     */
    public CustomPetActionRunnable(CustomPetDetailActivity activity,
            PetRecord config, File file, String text, Object key,
            Object session, KeyEvent.Callback context,
            KeyEvent.Callback editor, int mode) {
    this.mode = mode;
        this.owner = activity;
        this.config = config;
        this.file = file;
        this.text = text;
        this.key = key;
        this.session = session;
        this.context = context;
        this.editor = editor;
    }

    /**
     * Fixes mode 1, where context holds the IdleChoice and editor holds the InlinePlaybackEditor.
     */
    public CustomPetActionRunnable(CustomPetDetailActivity owner, PetRecord config, File file, String text,
    String key, String session, InlinePlaybackEditor editor, IdleChoice context) {
        mode = 1;
        this.owner = owner;
        this.config = config;
        this.file = file;
        this.text = text;
        this.key = key;
        this.session = session;
        this.editor = editor;
        this.context = context;
    }

    /**
     * Fixes mode 0, which passes a Context in the context slot rather than a dialog or button.
     */
    public CustomPetActionRunnable(CustomPetDetailActivity owner, File file, String text,
    Context context, PetRecord config, String key, String session, InlinePlaybackEditor editor) {
        mode = 0;
        this.owner = owner;
        this.file = file;
        this.text = text;
        this.context = context;
        this.config = config;
        this.key = key;
        this.session = session;
        this.editor = editor;
    }

    /**
     * Fixes mode 3 for the CustomPetDetailActivity$18 owner, with a JSONObject in config and the
     * AlertDialog in context.
     */
    public CustomPetActionRunnable(CustomPetDetailActivity$18 owner, CoverGenerationClient.Session session, File file,
    AlertDialog context, JSONObject config, String text, InteractionPublicationPackage.Pending editor, String key) {
        mode = 3;
        this.owner = owner;
        this.session = session;
        this.file = file;
        this.editor = editor;
        this.config = config;
        this.text = text;
        this.context = context;
        this.key = key;
    }

    /**
     * Fixes mode 4, where none of the slots hold an activity. The KeySetView stored in editor is
     * later cast to Set, which it implements.
     */
    public CustomPetActionRunnable(AtomicInteger owner, List key, Budget session, String text,
    AtomicBoolean context, File file, String[] config, ConcurrentHashMap.KeySetView editor) {
        mode = 4;
        this.owner = owner;
        this.key = key;
        this.session = session;
        this.text = text;
        this.context = context;
        this.file = file;
        this.config = config;
        this.editor = editor;
    }

    /**
     * Fixes mode 5, in which file holds SharedPreferences and the session, context and editor
     * slots all hold Strings.
     */
    public CustomPetActionRunnable(String text, PetRecord config, String key,
    UserSessionManager owner, SharedPreferences file, String session, String context, String editor) {
        mode = 5;
        this.text = text;
        this.config = config;
        this.key = key;
        this.owner = owner;
        this.file = file;
        this.session = session;
        this.context = context;
        this.editor = editor;
    }

    @Override
    public final void run() {
    // Each branch casts the slots back in the order its target method expects. For example, mode 2
    // reads context and editor as AlertDialogs and session as a View.
    switch (mode) {
        case 0:
            CustomPetDetailActivity.applyInlinePlaybackEdit((CustomPetDetailActivity) owner, (File) file, text,
                    (Context) context, (PetRecord) config, (String) key, (String) session, (InlinePlaybackEditor) editor);
            break;
        case 1:
            CustomPetDetailActivity.applyIdleChoice((CustomPetDetailActivity) owner, (PetRecord) config, (File) file, text,
                    (String) key, (String) session, (InlinePlaybackEditor) editor, (IdleChoice) context);
            break;
        case 2:
            CustomPetDetailActivity.applyStaticTile((AlertDialog) context, (AlertDialog) editor, (View) session, (PetRecord) config,
                    (CustomPetDetailActivity.StaticTile) key, (CustomPetDetailActivity) owner, (File) file, text);
            break;
        case 3:
            CustomPetDetailActivity$18.invokeSuccessOnUi((CustomPetDetailActivity$18) owner, (CoverGenerationClient.Session) session, (File) file,
                        (AlertDialog) context, (JSONObject) config, text,
                        (InteractionPublicationPackage.Pending) editor, (String) key);
            break;
        case 4:
            GalleryLegacyReplay.startPrefetchWorker((AtomicInteger) owner, (List) key,
                        (Budget) session, text, (AtomicBoolean) context,
                        (File) file, (String[]) config, (Set) editor);
            break;
        case 5:
            InlinePlaybackDispatcher.deferPending(text, (PetRecord) config, (String) key,
                        (UserSessionManager) owner, (SharedPreferences) file, (String) session,
                        (String) context, (String) editor);
            break;
        // key carries the Exception here, while the default branch reads it from session instead.
        case 6:
            CustomPetDetailActivity.onTaskFailedWithButtons((CustomPetDetailActivity) owner, (PetRecord) config, (File) file, text,
                        (Exception) key, (AlertDialog) session, (MaterialButton) context, (MaterialButton) editor);
            break;
        // Reached for mode 7 and for any value outside 0 to 6, including negative values.
        default:
            CustomPetDetailActivity.onTaskFailedInDialog((CustomPetDetailActivity) owner, (PetRecord) config, (File) file, text,
                        (View) key, (Exception) session, (AlertDialog) context, (AlertDialog) editor);
            break;
    }
    }
}
