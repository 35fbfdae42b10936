/*
 * On entry, plays one random action from a fixed pool of four ids, preferring ids that are not
 * among the last two picked. It gives no follow-up action when the animation ends and refuses
 * interaction.
 */
package com.example.jishu_yanzheng.pet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Random;

class StateHappy implements IState {
    private static final int RECENT_ACTION_MEMORY_SIZE = 2;
    private static final int[] ACTION_POOL = {301, 302, 303, 304};
    private final Random random = new Random();
    /**
     * Static, so all StateHappy instances share this memory of recent picks, and it survives
     * leaving and re-entering the state.
     */
    private static final ArrayDeque<Integer> recentActions = new ArrayDeque<>();

    public StateHappy() {}

    @Override
    public PetAction onEnter(PetStatus status) {
        return nextRandomAction();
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

    private PetAction nextRandomAction() {
        java.util.List<Integer> pool = new ArrayList<>();
        for (int id : ACTION_POOL) {
            pool.add(id);
        }
        java.util.List<Integer> fresh = new ArrayList<>();
        for (int id : pool) {
            if (!recentActions.contains(id)) fresh.add(id);
        }
        // With four pool ids and at most two remembered, fresh always keeps at least two; recent
        // [302, 304] leaves [301, 303].
        java.util.List<Integer> candidates = fresh.isEmpty() ? pool : fresh;
        int id = candidates.get(random.nextInt(candidates.size()));
        rememberRecentAction(id);
        return ActionRepository.get(id);
    }

    private static void rememberRecentAction(int id) {
        recentActions.addLast(id);
        while (recentActions.size() > RECENT_ACTION_MEMORY_SIZE) {
            recentActions.removeFirst();
        }
    }
}
