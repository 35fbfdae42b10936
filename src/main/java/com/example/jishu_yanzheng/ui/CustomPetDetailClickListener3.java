/*
 * Lets the pet detail screen attach one listener class to many views. Each instance stores the
 * activity and a kind code, and onClick forwards the activity and the clicked view to the numbered
 * static handler for that code.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

// Routes a click to the detail screen handler selected by kind.
public final class CustomPetDetailClickListener3 implements View.OnClickListener {
    /**
     * Picks the handler: onDetailClickCaseN serves kind N for 0 to 16.
     */
    public final int kind;
    public final CustomPetDetailActivity activity;

    /**
     * Kind is the last argument, after the activity, as in the other kind-dispatched listeners in
     * this package.
     */
    public CustomPetDetailClickListener3(CustomPetDetailActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Any value outside 0 to 16, such as 17, 18 or -1, reaches onDetailClickCase17, so a new
        // handler needs its own case placed before the default.
        switch (kind) {
            case 0 -> CustomPetDetailActivity.onDetailClickCase0(activity, v);
            case 1 -> CustomPetDetailActivity.onDetailClickCase1(activity, v);
            case 2 -> CustomPetDetailActivity.onDetailClickCase2(activity, v);
            case 3 -> CustomPetDetailActivity.onDetailClickCase3(activity, v);
            case 4 -> CustomPetDetailActivity.onDetailClickCase4(activity, v);
            case 5 -> CustomPetDetailActivity.onDetailClickCase5(activity, v);
            case 6 -> CustomPetDetailActivity.onDetailClickCase6(activity, v);
            case 7 -> CustomPetDetailActivity.onDetailClickCase7(activity, v);
            case 8 -> CustomPetDetailActivity.onDetailClickCase8(activity, v);
            case 9 -> CustomPetDetailActivity.onDetailClickCase9(activity, v);
            case 10 -> CustomPetDetailActivity.onDetailClickCase10(activity, v);
            case 11 -> CustomPetDetailActivity.onDetailClickCase11(activity, v);
            case 12 -> CustomPetDetailActivity.onDetailClickCase12(activity, v);
            case 13 -> CustomPetDetailActivity.onDetailClickCase13(activity, v);
            case 14 -> CustomPetDetailActivity.onDetailClickCase14(activity, v);
            case 15 -> CustomPetDetailActivity.onDetailClickCase15(activity, v);
            case 16 -> CustomPetDetailActivity.onDetailClickCase16(activity, v);
            default -> CustomPetDetailActivity.onDetailClickCase17(activity, v);
        }
    }
}
