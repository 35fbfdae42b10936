/*
 * Defers one of two calls with many arguments: kind 0 publishes a snapshot through the gallery
 * repository, and any other kind applies a prepared package to a custom pet detail activity. Both
 * constructors fix kind and pack their values into shared fields, so a field such as config holds
 * a String for one kind and a PetRecord for the other. run() casts each field back to match.
 */
package com.example.jishu_yanzheng.data;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.ui.CustomPetDetailActivity;
import com.example.jishu_yanzheng.ui.InteractionPreviewState;

import java.io.File;
import java.util.List;

public final class SessionTask implements Runnable {
    // Selects which deferred call run() dispatches to.
    public final int kind;
    public final Object session;
    public final String tag;
    /**
     * Publication time for kind 0, package version for kind 1.
     */
    public final long timestamp;
    public final String path;
    public final File file;
    public final String label;
    public final Object config;
    public final Object callback;
    public final Object onDone;

    public SessionTask(CoverGenerationClient.Session session,
                String publicId,
                long publishedAt,
                String token,
                File sourceSnapshot,
                String title,
                String extraTags,
                GalleryRepository.Callback callback,
                Runnable onDone) {
        kind = 0;
        this.session = session;
        tag = publicId;
        timestamp = publishedAt;
        path = token;
        file = sourceSnapshot;
        label = title;
        config = extraTags;
        this.callback = callback;
        this.onDone = onDone;
    }

    /**
     * Reuses the slots: the activity goes in session, the card in config, the action id list in
     * callback and the preview state in onDone, while path and label hold the public id and
     * generation token.
     */
    public SessionTask(CustomPetDetailActivity activity,
                PetRecord card,
                File image,
                long version,
                String packageMd5,
                List actionIds,
                InteractionPreviewState interactionState,
                String publicId,
                String generationToken) {
        kind = 1;
        session = activity;
        config = card;
        file = image;
        timestamp = version;
        tag = packageMd5;
        callback = actionIds;
        onDone = interactionState;
        path = publicId;
        label = generationToken;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // config is cast to String here because for kind 0 it carries the extra tags
                // stored by the first constructor.
                GalleryRepository.publishSnapshotNow(
                        (CoverGenerationClient.Session) session,
                        tag, timestamp, path, file, label, (String) config,
                        (GalleryRepository.Callback) callback,
                        (Runnable) onDone);
                break;
            default:
                CustomPetDetailActivity.applyPreparedPackage(
                        (CustomPetDetailActivity) session, (PetRecord) config,
                        file, timestamp, tag, (List) callback,
                        (InteractionPreviewState) onDone, path, label);
                break;
        }
    }
}
