/*
 * Applies one of six static String-keyed helpers, chosen by the kind fixed at construction. The
 * argument is cast to String, so an input of any other type fails with ClassCastException.
 */
package com.example.jishu_yanzheng.ui;

import java.util.function.Function;

public final class SwitchFunction implements Function {
    public final int kind;

    public SwitchFunction(int n) {
        this.kind = n;
    }

    @Override
    public final Object apply(Object object) {
        switch (this.kind) {
            default: {
                return CustomPetDetailActivity.newEntryForKey((String)object);
            }
            case 4: {
                return VerifiedActionBindings.newAppearanceMap((String)object);
            }
            case 3: {
                return InteractionAssetIndex.newTombstoneSet((String)object);
            }
            case 2: {
                return GalleryLegacyReplay.identity((String)object);
            }
            case 1: {
                return GalleryLegacyReplay.parseFrameNumber((String)object);
            }
            // Case 0 has no body, so it leaves the switch and reaches the return below, which
            // calls GalleryLegacyPublicAssets.newEmptyList; kinds above 4 or below 0 use default
            // instead.
            case 0: 
        }
        return GalleryLegacyPublicAssets.newEmptyList((String)object);
    }
}
