/*
 * Plays action id 101 on entry and replays it until MAX_PLAYS runs have finished, then returns
 * null. Interaction is allowed.
 */
package com.example.jishu_yanzheng.pet;

class StateSayHello implements IState {
    private int playCount = 0;
    private static final int MAX_PLAYS = 1;

    public StateSayHello() {}

    @Override
    public PetAction onEnter(PetStatus status) {
        playCount = 0;
        return ActionRepository.get(101);
    }

    @Override
    public PetAction onAnimFinished(PetStatus status) {
        playCount++;
        // With MAX_PLAYS at 1, the first finish makes playCount 1, which is not below 1, so the
        // action plays exactly once.
        if (playCount < MAX_PLAYS) {
            return ActionRepository.get(101);
        }
        return null;
    }

    @Override
    public boolean canInteract() {
        return true;
    }

    @Override
    public void onExit() {
        playCount = 0;
    }
}
