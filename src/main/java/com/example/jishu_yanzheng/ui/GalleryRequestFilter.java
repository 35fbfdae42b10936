/*
 * Adapts two owner filter methods to a raw Predicate so they can be used wherever a predicate over
 * requests or files is expected.
 */
package com.example.jishu_yanzheng.ui;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/** Predicate that forwards to the owner's filter, chosen by {@code action}. */
public final class GalleryRequestFilter implements Predicate {
    public final int action;
    public final Object owner;
    public final Set entries;

    public GalleryRequestFilter(Object owner, Set entries, int action) {
        this.action = action;
        this.owner = owner;
        this.entries = entries;
    }

    @Override
    public final boolean test(Object obj) {
        // Code 0 needs a GalleryDisplayPreviewAndroidView owner, a HashSet of entries and Request
        // items. Any other code treats the owner as the detail activity and the items as Files,
        // and accepts any Set.
        switch (action) {
            case 0:
                return GalleryDisplayPreviewAndroidView.isRetired((GalleryDisplayPreviewAndroidView) owner,
                        (HashSet) entries, (GalleryDisplayPreviewAndroidView.Request) obj);
            default:
                return CustomPetDetailActivity.shouldSkipFile((CustomPetDetailActivity) owner, entries, (File) obj);
        }
    }
}
