/*
 * Adapts one stored target and two stored arguments to seven callback interfaces, so a single
 * object can be handed to a gallery store, a save routine, a session check or a feedback client.
 * When called back, it forwards to a static handler on an activity or helper. Each handler
 * receives target, firstArgument and secondArgument, cast to the types it expects, followed by the
 * callback's own values. Only complete and the session onResult look at kind. The stored values
 * must match the handler they will reach, or the casts throw ClassCastException.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Activity;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.GalleryPet;
import com.example.jishu_yanzheng.data.PetFeedbackClient;
import com.example.jishu_yanzheng.data.SessionCheckRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class CallbackBridge
implements CustomPetDetailActivity.StickerOriginalsConsumer.Saver,
InlinePlaybackEditor.SaveCompletion,
GalleryResourceStore.Listener,
PetInteractionPreviewSheet.IntValue,
CoverGenerationClient.Checked,
SessionCheckRepository.Callback,
PetFeedbackClient.Callback {
    public final Object firstArgument;
    public final int kind;
    public final Object target;
    public final Object secondArgument;

    /**
     * Stores the arguments in a different order from the parameter list: the trailing int is the
     * kind and the first object becomes the target.
     */
    public CallbackBridge(Object object, Object object2, Object object3, int n) {
        this.kind = n;
        this.target = object;
        this.firstArgument = object2;
        this.secondArgument = object3;
    }

    @Override
    public void changed(GalleryResourceStore.Snapshot snapshot) {
        MainActivity.onSummonDiscoveryResult((MainActivity)this.target, (String)this.firstArgument, (GalleryPet)this.secondArgument, snapshot);
    }

    @Override
    public void complete(InlinePlaybackSession.SaveResult saveResult, Exception exception) {
        // Kind 1 matches an empty case and falls to the reorder handler after the switch. Any
        // other kind, for example 0, sends the save result and exception to onSaveReceipt.
        switch (this.kind) {
            default: {
                InlinePlaybackEditor.onSaveReceipt((InlinePlaybackEditor)this.target, (InteractionPreviewState)this.firstArgument, (InlinePlaybackEditor.SaveCompletion)this.secondArgument, saveResult, exception);
                return;
            }
            case 1: 
        }
        InlinePlaybackEditor.onReorderSaved((InlinePlaybackEditor)this.target, (InteractionPreviewState.Playback)this.firstArgument, (Consumer)this.secondArgument, saveResult, exception);
    }

    @Override
    public void onResult(SessionCheckRepository.Result result) {
        // Kind 6 falls to runInitialSessionCheckResult. Every other kind goes to
        // promptIfConfirmedInvalid, where the target is itself a SessionCheckRepository.Result
        // rather than an activity.
        switch (this.kind) {
            default: {
                SessionExpiryHelper.promptIfConfirmedInvalid((SessionCheckRepository.Result)this.target, (Activity)this.firstArgument, (String)this.secondArgument, result);
                return;
            }
            case 6: 
        }
        MainActivity.runInitialSessionCheckResult((MainActivity)this.target, (String)this.firstArgument, (SessionCheckRepository.Result)this.secondArgument, result);
    }

    @Override
    public void run() throws Exception {
        PublicationTopicDraftStore.runSave((PublicationTopicDraftStore)this.target, (String)this.firstArgument, (String)this.secondArgument);
    }

    @Override
    public void save(JSONObject jSONObject, String string, String string2, String string3, String string4) {
        CustomPetDetailActivity.saveStickerOriginals((CustomPetDetailActivity)this.target, (PetRecord)this.firstArgument, (File)this.secondArgument, jSONObject, string, string2, string3, string4);
    }

    @Override
    public void set(int n) {
        PetInteractionPreviewSheet.setSpecialId((PetInteractionPreviewSheet)this.target, (InteractionPreviewState.Playback)this.firstArgument, (ArrayList)this.secondArgument, n);
    }

    @Override
    public void onResult(boolean bl, int n, String string) {
        MainActivity.onFeedbackResult((MainActivity)this.target, (PetRecord)this.firstArgument, (String)this.secondArgument, bl, n, string);
    }
}
