/*
 * Defers one of two cover-related follow-ups behind the CoverGenerationClient.Checked interface:
 * each constructor fixes the mode and fills shared fields, and run() sends those fields to the
 * matching static handler.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.CoverGenerationClient;

import org.json.JSONObject;

public final class CoverCheckCallback implements CoverGenerationClient.Checked {
    public final int mode;
    /**
     * Holds an InteractionPublicationPackage.Pending in mode 0 and a PublicationTopicDraftStore in
     * mode 1; archive likewise holds an ArchiveProof or a JSONObject.
     */
    public final Object pending;
    public final Object archive;
    public final long timeout;
    public final CoverGenerationClient.Session session;
    public final String topic;

    public CoverCheckCallback(InteractionPublicationPackage.Pending pending, InteractionPublicationPackage.Pending.ArchiveProof archiveProof, long t, CoverGenerationClient.Session session, String string) {
        this.mode = 0;
        this.pending = pending;
        this.archive = archiveProof;
        this.timeout = t;
        this.session = session;
        this.topic = string;
    }

    /**
     * Takes the long before the JSON object, unlike the mode 0 constructor; the JSON object ends
     * up in archive.
     */
    public CoverCheckCallback(PublicationTopicDraftStore publicationTopicDraftStore, CoverGenerationClient.Session session, String string, long t, JSONObject jSONObject) {
        this.mode = 1;
        this.pending = publicationTopicDraftStore;
        this.session = session;
        this.topic = string;
        this.timeout = t;
        this.archive = jSONObject;
    }

    @Override
    public final void run() throws Exception {
        switch (this.mode) {
            case 0 -> InteractionPublicationPackage.Pending.commitQuarantineAsync((InteractionPublicationPackage.Pending)this.pending, (InteractionPublicationPackage.Pending.ArchiveProof)this.archive, this.timeout, this.session, this.topic);
            default -> PublicationTopicDraftStore.runAcknowledge((PublicationTopicDraftStore)this.pending, this.session, this.topic, this.timeout, (JSONObject)this.archive);
        }
    }
}
