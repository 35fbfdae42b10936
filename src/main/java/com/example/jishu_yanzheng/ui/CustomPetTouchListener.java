/*
 * Forwards every touch to a static quick-entry handler and returns its result, which Android
 * treats as whether the touch was consumed; the listener holds no state.
 */
package com.example.jishu_yanzheng.ui;

import android.view.MotionEvent;
import android.view.View;

public final class CustomPetTouchListener implements View.OnTouchListener {
    public CustomPetTouchListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return CustomPetActivity.handleQuickEntryTouch(view, motionEvent);
    }
}
