package com.example.jishu_yanzheng.ui;

import android.content.Intent;

/** Intent extras and flags used when returning from the gallery. */
final class GalleryReturnPolicy {

    static final String RETURN_EXTRA = "return_to_discover";
    static final String ORIGIN_EXTRA = "return_to_discover_origin";

    public GalleryReturnPolicy() {}

    /** When returning from discover, reuse the existing main activity and clear above it. */
    public static int mainFlags(boolean fromDiscover) {
        // Outside discover no flags are set, so the launch uses default behaviour.
        return fromDiscover ? Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP : 0;
    }
}
