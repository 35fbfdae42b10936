/*
 * One adapter class implements eleven callback interfaces from the data layer, forwarding each
 * method to a static method elsewhere. kind matters only for sync, check and run, which have more
 * than one target; the remaining methods always forward to the same call whatever kind is. A
 * caller builds an instance with the kind whose branch it needs.
 */
package com.example.jishu_yanzheng.data;

import java.io.File;

import okhttp3.Request;

import org.json.JSONObject;

public final class TransportAdapter
        implements AccountPlaybackClient.Transport,
                AccountProfileClient.Transport,
                AccountResourceClient.Checked,
                AccountResourceCommitJournal.DirectorySync,
                AccountResourceCommitJournal.Injection,
                AccountResourceClient.StageCommit,
                ExpressionActionMaterializer.CommitGuard,
                GalleryRepository.PublicPageLoader,
                GalleryRepository.StatusTransport,
                GalleryTopicClient.Work,
                AccountResourceCommitJournal.Guard

 {
    // Selects the target for the methods that have more than one implementation.
    public final int kind;

    public TransportAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public void sync(File file) {
        // Only kind 4 fsyncs the directory; every other kind, including 2, 3 and 9, uses the
        // fixture file checkpoint.
        switch (kind) {
            case 4:
                AccountResourceCommitJournal.fsyncDirectory(file);
                break;
            default:
                AccountResourceCommitJournal.fixtureFileCheckpoint(file);
                break;
        }
    }

    @Override
    public void at(String path) {
        AccountResourceCommitJournal.checkpoint(path);
    }

    @Override
    public void check() {
        // Kind 9 runs the commit-frames step; all other kinds run the fixture checkpoint.
        switch (kind) {
            case 9:
                ExpressionActionMaterializer.runCommitFramesStep();
                break;
            default:
                AccountResourceCommitJournal.fixtureCheckpoint();
                break;
        }
    }

    @Override
    public void run() {
        // Kinds 2 and 3 wait on the store's prepared state and source revision; any other kind
        // rebuilds the prepared index.
        switch (kind) {
            case 2:
                AccountResourceClient.Store.awaitPrepared();
                break;
            case 3:
                AccountResourceClient.Store.awaitSourceRevision();
                break;
            default:
                AccountResourceOriginals.PreparedIndex.rebuild();
                break;
        }
    }

    /**
     * Exceptions from executing the request propagate to the caller unchanged.
     */
    @Override
    public AccountPlaybackClient.Reply send(Request request) throws Exception {
        return AccountPlaybackClient.executeRequest(request);
    }

    @Override
    public void publish(AccountResourceClient.Checked callback) {
        AccountResourceOriginals.publishStage(callback);
    }

    @Override
    public JSONObject execute(Request request) {
        return GalleryRepository.requestJson(request);
    }

    @Override
    public void load(int page,
                     int size,
                     boolean includeMine,
                     GalleryRepository.Callback callback) {
        GalleryRepository.listPublicPets(page, size, includeMine, callback);
    }

    /**
     * Returns the topic list as an untyped Object, so callers must cast the result.
     */
    @Override
    public Object produce() throws Exception {
        return GalleryTopicClient.fetchAllTopics();
    }

     @Override
     public AccountProfile read(Request request) throws Exception {
         return AccountProfileClient.readProfile(request);
     }
 }
