/*
 * Binds a target object and a long token into a BooleanSupplier, so a check can run later against
 * the token captured now.
 */
package com.example.jishu_yanzheng.ui;

import java.util.function.BooleanSupplier;

public final class ConditionalBooleanSupplier implements BooleanSupplier {
    // Selects which check getAsBoolean() forwards to.
    public final int variant;
    public final Object target;
    public final long token;

    public ConditionalBooleanSupplier(Object target, long token, int variant) {
        this.variant = variant;
        this.target = target;
        this.token = token;
    }

    @Override // java.util.function.BooleanSupplier
    public final boolean getAsBoolean() {
        // Variant 0 casts target to GalleryDisplayPreviewAndroidView and any other value casts it
        // to MainActivity. A mismatched pair therefore throws ClassCastException only when
        // getAsBoolean() runs, not at construction.
        switch (this.variant) {
            case 0:
                return GalleryDisplayPreviewAndroidView.isFresh((GalleryDisplayPreviewAndroidView) this.target, this.token);
            default:
                return MainActivity.runReadLegacyDiscoveryContents((MainActivity) this.target, this.token);
        }
    }
}
