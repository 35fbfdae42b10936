/*
 * Plays action id 503 once on entry. onAnimFinished returns null rather than a next action, and
 * canInteract reports false.
 */
package com.example.jishu_yanzheng.pet;

class StatePeek implements IState {
    public StatePeek() {
    }

    @Override
    public PetAction onEnter(PetStatus status) {
        return ActionRepository.get(503);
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
    public void onExit() {
    }
}
