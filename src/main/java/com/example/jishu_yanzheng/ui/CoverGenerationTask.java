/*
 * Packs the arguments of one deferred cover or publication call into a Runnable so it can be
 * queued and run later. Each constructor stores a fixed kind and spreads its arguments over Object
 * fields whose meaning differs by kind. run switches on kind, casts the fields back to the types
 * that constructor took, and makes one static call. The constructors are told apart only by their
 * parameter types, so the kind and the casts always agree. Adding a variant means adding a
 * constructor with a new kind and a matching case.
 */
package com.example.jishu_yanzheng.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.function.BooleanSupplier;

// Runs one of several cover and publication steps; each constructor fixes kind and field types.
public final class CoverGenerationTask implements Runnable {
    /**
     * Set only by the constructors, to 0, 1, 2, 3 or 4; run sends 4 to the default branch.
     */
    public final int kind;
    /**
     * Holds a different type for each kind: CustomPetDetailActivity for kinds 2 and 3, but a
     * CoverGenerationClient.Session for kind 4.
     */
    public final Object owner;
    /**
     * The only field that is a String for every kind, so run reads it directly without a cast.
     */
    public final String text;
    public final Object extra;
    public final Object title;
    public final Object callback;
    public final Object session;
    public final Object file;

    public CoverGenerationTask(CustomPetDetailActivity$24 owner, ImageView session, PetRecord extra, File file, String text, String title, String callback) {
        this.kind = 0;
        this.owner = owner;
        this.session = session;
        this.extra = extra;
        this.file = file;
        this.text = text;
        this.title = title;
        this.callback = callback;
    }

    /**
     * In kind 1, session and file hold Strings, not a session or a File; run casts them back to
     * String before the call.
     */
    public CoverGenerationTask(SharedPreferences owner, String text, PetRecord extra, String title, String callback, String session, String file) {
        this.kind = 1;
        this.owner = owner;
        this.text = text;
        this.extra = extra;
        this.title = title;
        this.callback = callback;
        this.session = session;
        this.file = file;
    }

    /**
     * Kind 3 carries a BooleanSupplier in session, which run passes to updatePublicationItem
     * without evaluating it.
     */
    public CoverGenerationTask(CustomPetDetailActivity owner, PetRecord extra, File file, String text, java.util.function.BooleanSupplier session, String title, PublicationItemUpdateCoordinator.Callback callback) {
        this.kind = 3;
        this.owner = owner;
        this.extra = extra;
        this.file = file;
        this.text = text;
        this.session = session;
        this.title = title;
        this.callback = callback;
    }

    public CoverGenerationTask(CustomPetDetailActivity owner, CoverGenerationClient.Session session, File file, MaterialButton extra, String text, AlertDialog title, Runnable callback) {
        this.kind = 2;
        this.owner = owner;
        this.session = session;
        this.file = file;
        this.extra = extra;
        this.text = text;
        this.title = title;
        this.callback = callback;
    }

    /**
     * Kind 4 keeps the Session in owner and the callback in session, so the field names do not
     * describe the values here; run maps them back when it builds the call.
     */
    public CoverGenerationTask(File file, String text, CoverGenerationClient.Session owner, PublicationItemUpdateCoordinator.Callback session, Context extra, InteractionPreviewState callback, String title) {
        this.kind = 4;
        this.file = file;
        this.text = text;
        this.owner = owner;
        this.session = session;
        this.extra = extra;
        this.callback = callback;
        this.title = title;
    }

    @Override
    public final void run() {
        // Each branch casts to exactly the types its constructor accepted. A type change in one
        // constructor needs the same change in its branch, or the cast throws ClassCastException
        // when the task runs.
        switch (kind) {
            case 0 -> { CustomPetDetailActivity$24 owner = (CustomPetDetailActivity$24) this.owner; ImageView session = (ImageView) this.session; PetRecord extra = (PetRecord) this.extra; File file = (File) this.file; String title = (String) this.title; String callback = (String) this.callback; CustomPetDetailActivity$24.showCoverResult(owner, session, extra, file, text, title, callback); }
            case 1 -> { SharedPreferences owner = (SharedPreferences) this.owner; PetRecord extra = (PetRecord) this.extra; String title = (String) this.title; String callback = (String) this.callback; String session = (String) this.session; String file = (String) this.file; InlinePlaybackDispatcher.savePlaybackState(owner, text, extra, title, callback, session, file); }
            case 2 -> { CustomPetDetailActivity owner = (CustomPetDetailActivity) this.owner; CoverGenerationClient.Session session = (CoverGenerationClient.Session) this.session; File file = (File) this.file; MaterialButton extra = (MaterialButton) this.extra; AlertDialog title = (AlertDialog) this.title; Runnable callback = (Runnable) this.callback; CustomPetDetailActivity.handleCoverSessionResult(owner, session, file, extra, text, title, callback); }
            case 3 -> { CustomPetDetailActivity owner = (CustomPetDetailActivity) this.owner; PetRecord extra = (PetRecord) this.extra; File file = (File) this.file; java.util.function.BooleanSupplier session = (java.util.function.BooleanSupplier) this.session; String title = (String) this.title; PublicationItemUpdateCoordinator.Callback callback = (PublicationItemUpdateCoordinator.Callback) this.callback; CustomPetDetailActivity.updatePublicationItem(owner, extra, file, text, session, title, callback); }
            default -> { File file = (File) this.file; CoverGenerationClient.Session owner = (CoverGenerationClient.Session) this.owner; PublicationItemUpdateCoordinator.Callback session = (PublicationItemUpdateCoordinator.Callback) this.session; Context extra = (Context) this.extra; InteractionPreviewState callback = (InteractionPreviewState) this.callback; String title = (String) this.title; PublicationItemUpdateCoordinator.runItemUpdate(file, text, owner, session, extra, callback, title); }
        }
    }
}
