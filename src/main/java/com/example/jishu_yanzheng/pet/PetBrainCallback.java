/*
 * Bridges FrameAnimPlayer events to one PetBrain. A finished animation goes to
 * PetBrain.notifyAnimFinished. A failure goes to PetBrain.cancelConfiguredAndIdle, and its boolean
 * result is handed back unchanged to the player.
 */
package com.example.jishu_yanzheng.pet;

public final class PetBrainCallback implements FrameAnimPlayer.Callback, FrameAnimPlayer.FailureCallback {
    public final PetBrain brain;

    public PetBrainCallback(PetBrain brain) {
        this.brain = brain;
    }

    @Override // com.example.jishu_yanzheng.pet.FrameAnimPlayer.Callback
    public void onFinished() {
        PetBrain.notifyAnimFinished(this.brain);
    }

    @Override // com.example.jishu_yanzheng.pet.FrameAnimPlayer.FailureCallback
    public boolean onFailed() {
        return PetBrain.cancelConfiguredAndIdle(this.brain);
    }
}
