/*
 * Stores two captured values and exposes them through four entry points: run(), produce(), load()
 * and check(). Only run() switches on kind. produce(), load() and check() cast the same two slots
 * the same way whatever kind holds, so the values supplied must suit the interface the job is
 * passed as. If they do not, for example a Store in first reaching load(), the call fails with a
 * ClassCastException.
 */
package com.example.jishu_yanzheng.data;

import java.io.File;

import org.json.JSONObject;

/**
 * A deferred operation on a pair of captured arguments; {@link #kind} selects
 * which operation {@link #run} performs.
 */
public final class MultiJob implements AccountResourceClient.Checked
        , GalleryRepository.PublicPageLoader
        , GalleryTopicClient.Work
        , AccountResourceCommitJournal.Guard
        , CoverGenerationClient.Checked {
    /** Selects the operation performed by {@link #run}. */
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Cases 0, 1 and 5 are named. Any other kind writes the JSON object in second to the File in
     * first.
     */
    @Override public void run() {
        switch (kind) {
            case 1: {
                com.example.jishu_yanzheng.data.AccountResourceClient.Store.captureState((com.example.jishu_yanzheng.data.AccountResourceClient.Store) first, (org.json.JSONObject[]) second);
                return;
            }
            case 5: {
                com.example.jishu_yanzheng.data.AiCoverStore.projectPrivateCoverNow((File) first, (CoverGenerationClient.Session) second);
                return;
            }
            case 0: {
                com.example.jishu_yanzheng.data.AccountResourceClient.bindEmptyPending((AccountResourceClient.Store) first, (String) second);
                return;
            }
            default: {
                com.example.jishu_yanzheng.data.ExpressionAnimRunner.writeJsonAtomically((File) first, (JSONObject) second);
                return;
            }
        }
    }

    /**
     * Reads first as a Session and second as a selection String, whatever kind holds.
     */
    @Override public Object produce() throws Exception {
        return com.example.jishu_yanzheng.data.GalleryTopicClient.fetchSelection((CoverGenerationClient.Session) first, (String) second);
    }

    /**
     * The arguments go in the order (first, kind, second), so kind sits between the two captured
     * values.
     */
    public MultiJob(Object field0, int kind, Object field1) {
        this.kind = kind;
        this.first = field0;
        this.second = field1;
    }

    /**
     * Passes page, pageSize and favoritesOnly through unchanged and adds the captured request and
     * category.
     */
    @Override public void load(int page, int pageSize, boolean favoritesOnly, GalleryRepository.Callback callback) {
        GalleryReadRequest request = (GalleryReadRequest) first;
        String category = (String) second;
        GalleryRepository.refreshPublicPetsCancellableNow(page, pageSize, category, favoritesOnly, request, callback);
    }

    /**
     * Reads first as the session manager and second as the pet record.
     */
    @Override public void check() {
        com.example.jishu_yanzheng.data.AccountResourceCommitJournal.requireAccountUnchanged((com.example.jishu_yanzheng.config.UserSessionManager) first, (com.example.jishu_yanzheng.config.PetRecord) second);
    }
}
