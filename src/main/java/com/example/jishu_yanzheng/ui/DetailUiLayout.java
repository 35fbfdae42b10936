/*
 * Resizes the cover view after each layout pass of the root, using the root's height as the
 * measure.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;
import android.view.ViewGroup;

final class DetailUiLayout {
    private DetailUiLayout() {
    }

    public static void bindCoverHeight(View root, View cover, int actionReserveDp) {
        final float density = root.getResources().getDisplayMetrics().density;

        // 封面高度取扣除预留区域后可用高度的 20%，并限制在 110dp 到 156dp 之间。
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            int viewport = bottom - top;
            // Worked example at density 2 with a 72dp reserve: reserve is 240 px, and a viewport
            // of 2000 leaves 1760 available. 20% of that is 352, which is clamped to the range 220
            // to 312, giving 312 px.
            int reserve = Math.round((actionReserveDp + 48) * density);
            int available = viewport - reserve;
            if (available <= 0) {
                return;
            }
            int target = Math.max(
                    Math.round(110 * density),
                    Math.min(Math.round(156 * density), Math.round(available * 0.20f)));
            ViewGroup.LayoutParams params = cover.getLayoutParams();
            // Returning when the height already matches stops setLayoutParams from asking for
            // another layout on every pass.
            if (params == null || params.height == target) {
                return;
            }
            params.height = target;
            cover.setLayoutParams(params);
        });
    }
}
