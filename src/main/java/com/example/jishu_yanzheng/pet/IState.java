/*
 * State hooks returning the next PetAction, plus an interaction flag.
 */
package com.example.jishu_yanzheng.pet;

public interface IState {
    void onExit();
    PetAction onEnter(PetStatus petStatus);
    PetAction onAnimFinished(PetStatus petStatus);
    boolean canInteract();
}
