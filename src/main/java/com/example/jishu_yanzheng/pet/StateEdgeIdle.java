/*
 * Edge-docked state: entry returns action 500, its finish returns null so PetBrain leaves it
 * waiting, and it refuses clicks. PetBrain sets the side before each entry.
 */
package com.example.jishu_yanzheng.pet;

class StateEdgeIdle implements IState {
    private boolean isLeft;
    private final IPetMover mover;

    // 通过依赖注入传入 mover
    public StateEdgeIdle(IPetMover mover) {
        this.mover = mover;
    }

    /**
     * Called by PetBrain before every transition into this state.
     */
    public void setSide(boolean isLeft) {
        this.isLeft = isLeft;
    }

    @Override
    public PetAction onEnter(PetStatus status) {
        // 切换到吸边动画
        return ActionRepository.get(500);
    }

    @Override
    public PetAction onAnimFinished(PetStatus status) {
        // 吸边动画播完后不再接续新动画
        return null;
    }

    @Override
    public boolean canInteract() {
        return false; // 状态机层面，处于这个状态时，不响应普通的点击
    }

    @Override
    public void onExit() {
        // 退出吸边状态时无需收尾
    }
}
