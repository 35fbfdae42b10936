/*
 * Lets three screens share one View.OnLayoutChangeListener class: target holds the object for the
 * chosen handler, and every layout change forwards the view and all eight coordinates unchanged.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

// Forwards layout changes to the handler selected by kind.
public final class PullLayoutListener implements View.OnLayoutChangeListener {
    public final int kind;
    /**
     * Typed Object so one field can serve all kinds. Its runtime type must match kind:
     * PetSiblingPullState for 0, MainActivity for 1, and NewUserGuideActivity for any other value.
     */
    public final Object target;

    public PullLayoutListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (kind) {
            case 0 -> PetSiblingPullGesture.onLayoutChanged((PetSiblingPullState) target, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            case 1 -> MainActivity.initializeMainListFor((MainActivity) target, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            default -> NewUserGuideActivity.onGuideLayoutChanged((NewUserGuideActivity) target, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        }
    }
}
