/*
 * Plays action id 300 on entry and returns null instead of a follow-up when it ends. Interaction
 * is refused while this state is active.
 */
package com.example.jishu_yanzheng.pet;

class StateInteract implements IState {
    public StateInteract() {}

    @Override
    public PetAction onEnter(PetStatus status) {
        return ActionRepository.get(300);
    }

    @Override
    public PetAction onAnimFinished(PetStatus status) {
        return null;
    }

    @Override
    public boolean canInteract() {
        return false;
    }

    @Override
    public void onExit() {}
}
