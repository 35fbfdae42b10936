/*
 * Implements two callback interfaces over four untyped slots, and which method fires decides how
 * the slots are read. onResult casts them to MainActivity, GalleryPet, DiscoveryHolder and
 * TextView; complete casts them to InlinePlaybackEditor, boolean array, Playback and a further
 * SaveCompletion.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.TextView;

import com.example.jishu_yanzheng.data.GalleryPet;
import com.example.jishu_yanzheng.data.PetFeedbackClient;

public final class SaveCallbackAdapter implements InlinePlaybackEditor.SaveCompletion, PetFeedbackClient.Callback {
    public final Object owner;

    public final Object payload;

    public final Object state;

    public final Object listener;

    /**
     * The slots must match the interface the instance serves, because the other method would cast
     * them to different types.
     */
    public SaveCallbackAdapter(Object owner, Object payload, Object state, Object listener) {
        this.owner = owner;
        this.payload = payload;
        this.state = state;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean selected, int messageResId, String message) {
        MainActivity activity = (MainActivity) this.owner;
        GalleryPet pet = (GalleryPet) this.payload;
        MainActivity.DiscoveryHolder holder = (MainActivity.DiscoveryHolder) this.state;
        // The handler takes messageResId first and selected last, reversing the callback's
        // parameter order.
        MainActivity.bindDiscoveryCardEntry(messageResId, (TextView) this.listener, pet, holder, activity, message, selected);
    }

    @Override
    public void complete(InlinePlaybackSession.SaveResult result, Exception error) {
        InlinePlaybackEditor.onParticipationSaved((InlinePlaybackEditor) this.owner, (boolean[]) this.payload,
                (InteractionPreviewState.Playback) this.state, (InlinePlaybackEditor.SaveCompletion) this.listener, result, error);
    }
}
