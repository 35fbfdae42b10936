/*
 * Plays action id 100 on entry and returns no follow-up action when it finishes. Interaction is
 * refused throughout.
 */
package com.example.jishu_yanzheng.pet;

class StateInit implements IState {
    public StateInit() {}

    @Override
    public PetAction onEnter(PetStatus status) {
        return ActionRepository.get(100);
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
