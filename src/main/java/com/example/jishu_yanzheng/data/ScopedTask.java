/*
 * Carries the arguments for one of six resource, cover or sticker steps and runs the one that kind
 * selects, using four Object or String slots whose meaning changes per kind. The general
 * constructors take kind from the caller, while the two typed ones fix it at 5 and 2. run() casts
 * each slot to the type its branch expects, so a caller using the general constructors must put
 * each value in the slot that branch reads.
 */
package com.example.jishu_yanzheng.data;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

public final class ScopedTask
        implements AccountResourceClient.Checked,
                CoverGenerationClient.Checked {
    // Selects which deferred call run() dispatches to.
    public final int kind;
    public final Object file;
    public final String tag;
    public final Object extra;
    public final Object scope;

    /**
     * For kinds 0, 1, 3 and 4 the caller chooses what goes in each slot; kind 4, for instance,
     * reads its ExpressionStore from file and its StickerDraft.Attempt from scope.
     */
    public ScopedTask(int kind,
              Object file,
              Object extra,
              Object scope,
              String tag) {
        this.kind = kind;
        this.file = file;
        this.tag = tag;
        this.extra = extra;
        this.scope = scope;
    }

    /**
     * Sets the same fields as the constructor above with a different parameter order: scope first,
     * then file, tag, extra and kind.
     */
    public ScopedTask(AccountReadyResources.Scope scope,
              File store,
              String tag,
              Object original,
              int kind) {
        this.kind = kind;
        this.scope = scope;
        file = store;
        this.tag = tag;
        extra = original;
    }

    /**
     * Sets kind 5, which run() reaches through its default branch, storing the draft in extra and
     * the sticker draft in scope.
     */
    public ScopedTask(ExpressionStore draft,
              String original,
              StickerDraft readySticker,
              File target) {
        kind = 5;
        extra = draft;
        tag = original;
        scope = readySticker;
        file = target;
    }

    /**
     * Sets kind 2, storing the context in extra and the session in scope.
     */
    public ScopedTask(Context context,
              File draft,
              CoverGenerationClient.Session original,
              String target) {
        kind = 2;
        extra = context;
        file = draft;
        scope = original;
        tag = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                AccountReadyResources.seedStageManifests(
                        (File)file,
                        tag,
                        (JSONObject)extra,
                        (AccountReadyResources.Scope)scope);
                break;
            case 1:
                AccountResourceOriginals.recordOriginal(
                        (AccountReadyResources.Scope)scope,
                        (File)file,
                        tag,
                        (AccountResourceClient.Checked)extra);
                break;
            case 2:
                AiCoverStore.attachGeneratedJobNow(
                        (Context)extra,
                        (File)file,
                        (CoverGenerationClient.Session)scope,
                        tag);
                break;
            case 3:
                ExpressionAnimRunner.projectReadyIndexes(
                        (AccountReadyResources.Scope)scope,
                        (File)file,
                        tag,
                        (StickerAssets.ReadySticker)extra);
                break;
            case 4:
                ExpressionAnimRunner.setAnimJob(
                        (ExpressionStore)file,
                        tag,
                        (StickerDraft)extra,
                        (StickerDraft.Attempt)scope);
                break;
            default:
                ExpressionAnimRunner.saveAnimated(
                        (ExpressionStore)extra,
                        tag,
                        (StickerDraft)scope,
                        (File)file);
                break;
        }
    }
}
