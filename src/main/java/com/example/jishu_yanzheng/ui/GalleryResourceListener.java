/*
 * Subscribes a gallery detail screen to changes in GalleryResourceStore for one item. The item id,
 * record and key are captured at construction. Each change notification forwards them, together
 * with the new snapshot, to a static handler on GalleryPetDetailActivity.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;

public final class GalleryResourceListener implements GalleryResourceStore.Listener {
    public final GalleryPetDetailActivity activity;
    public final long itemId;
    public final PetRecord profile;
    public final String key;

    /**
     * The constructor takes itemId and profile before the activity, while the call in changed
     * passes the activity first.
     */
    public GalleryResourceListener(long itemId, PetRecord profile, GalleryPetDetailActivity activity, String key) {
        this.activity = activity;
        this.itemId = itemId;
        this.profile = profile;
        this.key = key;
    }

    @Override
    public final void changed(GalleryResourceStore.Snapshot snapshot) {
        // A new call is made for each snapshot the store reports; nothing is cached or compared
        // here.
        GalleryPetDetailActivity.onResourceChanged(activity, itemId, profile, key, snapshot);
    }
}
