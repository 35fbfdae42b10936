package com.example.jishu_yanzheng.ui;

/** Removes cross-call ordering ambiguity from public share reads. */
final class GalleryPublicReadGate {
    private long epoch;
    private long revision;
    private long legacyUpdatedAt;

    public GalleryPublicReadGate() {
    }

    /**
     * Each read takes a new epoch; only the latest epoch passes current.
     */
    public long begin() {
        return ++epoch;
    }

    public void invalidate() {
        // Makes every outstanding epoch stale without starting a read.
        epoch++;
    }

    /** Accepts a positive revision that is not older than the last accepted one. */
    public boolean accept(long publishedRevision) {
        // An equal revision is accepted again, so re-reading the same publication passes.
        if (publishedRevision <= 0 || publishedRevision < revision) return false;
        revision = publishedRevision;
        return true;
    }

    /** Accepts legacy timestamps in order, only while no revision has been accepted. */
    public boolean acceptLegacy(long updatedAt) {
        // Once any revision is accepted, legacy timestamps are always refused.
        if (revision > 0 || updatedAt < 0 || updatedAt < legacyUpdatedAt) return false;
        legacyUpdatedAt = updatedAt;
        return true;
    }

    public boolean current(long candidateEpoch, String expected, String actual, boolean active) {
        // expected must not be null.
        return active && candidateEpoch == epoch && expected.equals(actual);
    }
}
