/*
 * Defers one detail-screen step as a Runnable. Two constructors fix kind 1 or kind 3 and take
 * typed arguments. The third takes Objects and an explicit kind, so its arguments must match the
 * kind it is given. run casts owner, session and payload back to the types each kind needs and
 * passes index through unchanged.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.ImageView;

import com.example.jishu_yanzheng.config.PetRecord;
import com.example.jishu_yanzheng.data.CoverGenerationClient;
import com.example.jishu_yanzheng.data.GalleryTopic;

import java.io.File;
import java.util.List;

// Runs one of several deferred detail-screen tasks, selected by kind.
public final class CustomPetDetailTask2 implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object session;
    public final Object payload;
    /**
     * Passed as an int to every handler; this class puts no range on it.
     */
    public final int index;

    /**
     * Fixes kind 1. This is the only path that casts owner to PublicationTopicDialog.TopicRow.
     */
    public CustomPetDetailTask2(PublicationTopicDialog.TopicRow owner, int index, GalleryTopic.Selection session, List payload) {
        this.kind = 1;
        this.owner = owner;
        this.index = index;
        this.session = session;
        this.payload = payload;
    }

    public CustomPetDetailTask2(CustomPetDetailActivity owner, CoverGenerationClient.Session session, File payload, int index) {
        this.kind = 3;
        this.owner = owner;
        this.session = session;
        this.payload = payload;
        this.index = index;
    }

    /**
     * Callers must pair kind with argument types: kind 0 needs a PetRecord and a
     * PetInteractionPreviewSheet.PublishResult, and kind 2 needs a File and an ImageView. Any
     * other kind goes to the default branch, which expects a CoverGenerationClient.Session and a
     * File.
     */
    public CustomPetDetailTask2(CustomPetDetailActivity owner, Object session, int index, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.session = session;
        this.index = index;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // A mismatched field type is not caught here: the cast in the chosen branch throws
        // ClassCastException when the task runs, not when it is built.
        switch (kind) {
            case 0 -> { CustomPetDetailActivity owner = (CustomPetDetailActivity) this.owner; PetRecord session = (PetRecord) this.session; PetInteractionPreviewSheet.PublishResult payload = (PetInteractionPreviewSheet.PublishResult) this.payload; CustomPetDetailActivity.applyPublishResult(owner, session, index, payload); }
            case 1 -> { PublicationTopicDialog.TopicRow owner = (PublicationTopicDialog.TopicRow) this.owner; GalleryTopic.Selection session = (GalleryTopic.Selection) this.session; List payload = (List) this.payload; PublicationTopicDialog.TopicRow.applyTopicSelection(owner, index, session, payload); }
            case 2 -> { CustomPetDetailActivity owner = (CustomPetDetailActivity) this.owner; File session = (File) this.session; ImageView payload = (ImageView) this.payload; CustomPetDetailActivity.bindImageFile(owner, session, index, payload); }
            default -> CustomPetDetailActivity.continueCoverGeneration((CustomPetDetailActivity) this.owner, (CoverGenerationClient.Session) this.session, (File) this.payload, index);
        }
    }
}
