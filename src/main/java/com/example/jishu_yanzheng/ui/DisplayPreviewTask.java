/*
 * Captures the details of one display request: its index, request id, key, version and pet record.
 * Later it returns the answer of one of two static checks that receive them, picked by variant.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;

import java.util.function.BooleanSupplier;

public final class DisplayPreviewTask implements BooleanSupplier {
    // Selects which check getAsBoolean() forwards to.
    public final int variant;
    public final Object owner;
    public final int index;
    public final long requestId;
    public final String key;
    public final long version;
    public final PetRecord record;

    public DisplayPreviewTask(Object owner, int index, long requestId, String key, long version, PetRecord record, int variant) {
        this.variant = variant;
        this.owner = owner;
        this.index = index;
        this.requestId = requestId;
        this.key = key;
        this.version = version;
        this.record = record;
    }

    @Override // java.util.function.BooleanSupplier
    public final boolean getAsBoolean() {
        switch (this.variant) {
            case 0:
                // With variant 0 the owner must be a GalleryPetDetailActivity$5, otherwise the
                // cast throws ClassCastException when the supplier is evaluated.
                GalleryPetDetailActivity$5 callback = (GalleryPetDetailActivity$5) this.owner;
                return GalleryPetDetailActivity$5.isRequestCurrent(callback, this.index, this.requestId, this.key, this.version, this.record);
            default:
                GalleryPetDetailActivity galleryPetDetailActivity = (GalleryPetDetailActivity) this.owner;
                // Arguments are ordered differently from case 0, with the activity fifth and key
                // last. Each call must keep matching its own method's signature.
                return GalleryPetDetailActivity.isDisplayRequestCurrent(this.index, this.requestId, this.version, this.record, galleryPetDetailActivity, this.key);
        }
    }
}
