/*
 * Forwards a click to one of thirty static handlers on CustomPetActivity, chosen by the variant
 * number given at construction, so the activity can wire many buttons with one listener type. Each
 * handler gets the bound activity and the clicked view, and nothing is returned or stored here.
 * Variants 0 through 28 each name a handler, and every other value reaches the default.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class CustomPetClickDispatcher implements View.OnClickListener {
    // Selects which handler onClick() forwards to.
    public final int variant;
    /**
     * Handed unchanged to every handler as its first argument. Because it is final, a listener
     * stays tied to the activity it was built with.
     */
    public final CustomPetActivity activity;

    public CustomPetClickDispatcher(CustomPetActivity customPetActivity, int variant) {
        this.variant = variant;
        this.activity = customPetActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The number is not checked against anything. A variant that is out of step with where the
        // activity creates these listeners silently runs a different handler instead of raising an
        // error.
        switch (this.variant) {
            case 0:
                CustomPetActivity.forwardOnCreateClick5(this.activity, view);
                return;
            case 1:
                CustomPetActivity.forwardOnCreateClick(this.activity, view);
                return;
            case 2:
                CustomPetActivity.dispatchOnCreateViewClickThird(this.activity, view);
                return;
            case 3:
                // Variants 3 to 7 reach the handlers named for the action duration selector and
                // the duration options.
                CustomPetActivity.onActionDurationSelectorClick(this.activity, view);
                return;
            case 4:
                CustomPetActivity.forwardActionDurationClick(this.activity, view);
                return;
            case 5:
                CustomPetActivity.forwardBindActionDurationSelectorClick(this.activity, view);
                return;
            case 6:
                CustomPetActivity.dispatchDurationOptionTapAlt(this.activity, view);
                return;
            case 7:
                CustomPetActivity.dispatchDurationOptionTap(this.activity, view);
                return;
            case 8:
                // Variants 8 to 12 reach the style selector handlers.
                CustomPetActivity.forwardBindStyleSelectorClick2(this.activity, view);
                return;
            case 9:
                CustomPetActivity.onStyleButtonClicked(this.activity, view);
                return;
            case 10:
                CustomPetActivity.dispatchStyleSelectorClick(this.activity, view);
                return;
            case 11:
                CustomPetActivity.onChibiStyleClick(this.activity, view);
                return;
            case 12:
                CustomPetActivity.forwardBindStyleSelectorClick(this.activity, view);
                return;
            case 13:
                // Variants 13 to 15 reach the body type handlers.
                CustomPetActivity.bodyTypeSelectorClickBridge30(this.activity, view);
                return;
            case 14:
                CustomPetActivity.bodyTypeSelectorClickBridge31(this.activity, view);
                return;
            case 15:
                CustomPetActivity.relayBodyTypeClick(this.activity, view);
                return;
            case 16:
                // Variants 16 to 18 reach the expression handlers.
                CustomPetActivity.onHappyExpressionClick(this.activity, view);
                return;
            case 17:
                CustomPetActivity.onOkExpressionClick(this.activity, view);
                return;
            case 18:
                CustomPetActivity.dispatchExpressionSelectorClick(this.activity, view);
                return;
            case 19:
                // Variants 19 to 28 and the default reach on-create handlers, several of which
                // differ only by a numeric or Alt suffix, so match the exact method name when
                // changing a case.
                CustomPetActivity.forwardOnCreateClick1(this.activity, view);
                return;
            case 20:
                CustomPetActivity.relayCreateButtonClick(this.activity, view);
                return;
            case 21:
                CustomPetActivity.invokeOnCreateClick(this.activity, view);
                return;
            case 22:
                CustomPetActivity.dispatchOnCreateViewClick(this.activity, view);
                return;
            case 23:
                CustomPetActivity.forwardOnCreateClick14(this.activity, view);
                return;
            case 24:
                CustomPetActivity.relayOnCreateClick(this.activity, view);
                return;
            case 25:
                CustomPetActivity.onCreateClickBridge(this.activity, view);
                return;
            case 26:
                CustomPetActivity.forwardOnCreateSecondClick(this.activity, view);
                return;
            case 27:
                CustomPetActivity.dispatchOnCreateViewClickAlt(this.activity, view);
                return;
            case 28:
                CustomPetActivity.invokeOnCreateLambda(this.activity, view);
                return;
            default:
                // Reached by 29 and by any number outside 0 to 28, for example -1 or 40.
                CustomPetActivity.forwardOnCreateClick2(this.activity, view);
                return;
        }
    }
}
