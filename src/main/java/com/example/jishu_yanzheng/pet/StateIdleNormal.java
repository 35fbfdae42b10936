/*
 * Idle state that takes its action from the configured interaction source while that source is
 * present and active, and otherwise from ActionRepository's selected idle action. It checks the
 * choice on entry and again after each finished animation, and it allows interaction.
 */
package com.example.jishu_yanzheng.pet;

import android.util.Log;

class StateIdleNormal implements IState {
    private final ConfiguredInteractionSource configured;

    public StateIdleNormal(IPetMover mover) {
        this(mover, null);
    }

    public StateIdleNormal(IPetMover mover, ConfiguredInteractionSource configured) {
        this.configured = configured;
    }

    @Override
    public PetAction onEnter(PetStatus status) {
        // A null or inactive configured source falls back to the idle action chosen on the detail
        // screen (key_idle_action_id), normal idle by default.
        boolean useConfigured = configured != null && configured.active();
        // This is logged only on entry, not on each repeat in onAnimFinished.
        Log.i("AMiRotation", "StateIdleNormal source="
                + (useConfigured ? "configured_idle" : "default_idle")
                + " automatic_interaction=false");
        if (useConfigured) {
            return configured.idle();
        }
        return ActionRepository.getSelectedIdleAction();
    }

    @Override
    public PetAction onAnimFinished(PetStatus status) {
        // active() is checked again here, so a source that goes inactive during idling switches
        // the next loop to the selected idle action.
        if (configured != null && configured.active()) {
            return configured.idle();
        }
        return ActionRepository.getSelectedIdleAction();
    }

    @Override
    public boolean canInteract() {
        return true;
    }

    @Override
    public void onExit() {}
}
