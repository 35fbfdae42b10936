/*
 * Installs an inset listener that rewrites only the bottom padding, then requests an inset pass so
 * the padding is applied right away.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps a view's original bottom padding plus the navigation-bar inset.
 * A null view is ignored.
 */
public final class WindowInsetUtil {
    private WindowInsetUtil() {}

    public static void padBottom(View view) {
        if (view == null) {
            return;
        }
        // Captured once, so repeated inset passes add the inset to the same base instead of piling
        // up; a second call made after insets were applied would take the already padded value as
        // its base.
        final int bottomPadding = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            int nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            int want = bottomPadding + nav;
            if (v.getPaddingBottom() != want) {
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                        v.getPaddingRight(), want);
            }
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }
}
