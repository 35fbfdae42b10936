/*
 * Runnable that holds the many arguments of one of two publication-flow calls and replays them
 * when run. Kind 0 submits a publication through CustomPetDetailActivity, and kind 1 forwards a
 * playback success through CustomPetDetailActivity$13. The pet config, id, name, flag, preview
 * state, session id and tag set are common to both. payload, extras and text are reused with a
 * different type for each kind.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object owner;
    /**
     * Holds a PublicationSubmissionTracker.Task for kind 0 and a JSONObject for kind 1.
     */
    public final Object payload;
    public final PetRecord config;
    public final int petId;
    public final String petName;
    public final boolean enabled;
    public final InteractionPreviewState previewState;
    public final String sessionId;
    public final HashSet selectedTags;
    /**
     * Holds a PublicationResourceCatalog.Result for kind 0 and a LinkedHashMap for kind 1.
     */
    public final Object extras;
    /**
     * Typed as Serializable so it can hold either kind 0's ArrayList of urls or kind 1's String,
     * since both types implement it.
     */
    public final Serializable text;

    /**
     * The argument order differs from the field order: target is stored in payload, result in
     * extras and urls in text.
     */
    public DispatchTask(CustomPetDetailActivity owner, PetRecord config, int petId, String petName, PublicationSubmissionTracker.Task target, boolean enabled, InteractionPreviewState previewState, PublicationResourceCatalog.Result result, HashSet tags, String sessionId, ArrayList urls) {
        this.kind = 0;
        this.owner = owner;
        this.config = config;
        this.petId = petId;
        this.petName = petName;
        this.payload = target;
        this.enabled = enabled;
        this.previewState = previewState;
        this.extras = result;
        this.selectedTags = tags;
        this.sessionId = sessionId;
        this.text = urls;
    }

    /**
     * Kind 1 stores the JSONObject in payload, the map in extras and the String in text.
     */
    public DispatchTask(CustomPetDetailActivity$13 owner, PetRecord config, int petId, String petName, boolean enabled, InteractionPreviewState previewState, JSONObject payload, String sessionId, LinkedHashMap result, HashSet tags, String text) {
        this.kind = 1;
        this.owner = owner;
        this.config = config;
        this.petId = petId;
        this.petName = petName;
        this.enabled = enabled;
        this.previewState = previewState;
        this.payload = payload;
        this.sessionId = sessionId;
        this.extras = result;
        this.selectedTags = tags;
        this.text = text;
    }

    @Override
    public final void run() {
        // The casts mirror what each constructor stored. Kind 1 is handled by the default branch.
        switch (kind) {
            case 0:
                CustomPetDetailActivity.submitPublication(
                        (CustomPetDetailActivity) owner,
                        config,
                        petId,
                        petName,
                        (PublicationSubmissionTracker.Task) payload,
                        enabled,
                        previewState,
                        (PublicationResourceCatalog.Result) extras,
                        selectedTags,
                        sessionId,
                        (ArrayList) this.text
                );
                break;
            default:
                CustomPetDetailActivity$13.forwardPlaybackSuccess(
                        (CustomPetDetailActivity$13) owner,
                        config,
                        petId,
                        petName,
                        enabled,
                        previewState,
                        (JSONObject) payload,
                        sessionId,
                        (LinkedHashMap) extras,
                        selectedTags,
                        (String) text
                );
                break;
        }
    }
}
