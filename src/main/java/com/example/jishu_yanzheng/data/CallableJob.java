package com.example.jishu_yanzheng.data;

/**
 * A deferred operation on a single captured value; {@link #kind} selects
 * which operation {@link #produce} performs.
 */
public final class CallableJob implements AccountResourceClient.StageCommit
        , AccountResourceClient.Checked
        , GalleryRepository.PublicPageLoader, GalleryTopicClient.Work {
    /** Selects the operation performed by {@link #produce}. */
    public final int kind;
    /**
     * The value's type depends on how the job is used: Edit or Session for produce(),
     * PreparedIndex for run(), String for load(), Scope for publish().
     */
    public final Object value;

    /**
     * Only produce() looks at kind. Kind 3 submits an edit, and every other kind fetches the
     * topics.
     */
    @Override public Object produce() throws Exception {
        switch (kind) {
            case 3: {
                return com.example.jishu_yanzheng.data.GalleryTopicClient.submitEdit((com.example.jishu_yanzheng.data.GalleryTopicClient.Edit) value);
            }
            default: {
                return com.example.jishu_yanzheng.data.GalleryTopicClient.fetchMyTopics((com.example.jishu_yanzheng.data.CoverGenerationClient.Session) value);
            }
        }
    }

    @Override public void run() throws Exception {
        ((com.example.jishu_yanzheng.data.AccountResourceOriginals.PreparedIndex) value).commit();
    }

    /**
     * The value must match the interface the job is handed to. A mismatch fails with
     * ClassCastException only when that method runs.
     */
    public CallableJob(Object field0, int kind) {
        this.kind = kind;
        this.value = field0;
    }

    /**
     * Paging arguments and the callback are forwarded unchanged.
     */
    @Override public void load(int page, int pageSize, boolean favoritesOnly, GalleryRepository.Callback callback) {
        GalleryRepository.refreshPublicPetsDirect((String) value, page, pageSize, favoritesOnly, callback);
    }

    @Override public void publish(AccountResourceClient.Checked action) throws Exception {
        ((com.example.jishu_yanzheng.data.AccountReadyResources.Scope) value).run(action);
    }
}
