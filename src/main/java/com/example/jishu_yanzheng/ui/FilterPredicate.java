/*
 * Adapts three matching checks to the raw Predicate interface, pairing a captured target with each
 * element tested.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.ImageView;

import java.io.File;
import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {
    // Selects which check test() forwards to.
    public final int variant;
    public final Object target;

    public FilterPredicate(Object target, int variant) {
        this.variant = variant;
        this.target = target;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        // The target and the tested element are cast per variant, and any value above 1 is treated
        // as case 2. Case 1 passes the element first and the target second, the reverse of the
        // other two cases.
        switch (this.variant) {
            case 0:
                return GalleryDisplayPreviewAndroidView.isRequestTarget((ImageView) this.target, (GalleryDisplayPreviewAndroidView.Request) obj);
            case 1:
                return GalleryImportHelper$1.valueContains(obj, (String) this.target);
            default:
                return GalleryResourceStore.entryMatchesFile((File) this.target, (GalleryResourceStore.Entry) obj);
        }
    }
}
