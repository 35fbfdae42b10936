/*
 * Returns false whenever the service is inactive. For a "mili" request it is true only if the
 * owner is "mili" and not paused by the pet. Otherwise it is true only if the interaction is
 * paused by the pet, the owner is "custom_local_pet", and a non-empty expected pet id equals the
 * current one.
 */
package com.example.jishu_yanzheng.ui;

final class DetailSummonPolicy {
    private DetailSummonPolicy() {
    }

    public static boolean shouldClose(
            boolean serviceActive,
            boolean requestedMili,
            String interactionOwnerId,
            boolean interactionPausedByPet,
            String currentPetId,
            String expectedPetId) {
        if (!serviceActive) {
            return false;
        }
        if (requestedMili) {
            return "mili".equals(interactionOwnerId) && !interactionPausedByPet;
        }
        return interactionPausedByPet
                && "custom_local_pet".equals(interactionOwnerId)
                && expectedPetId != null
                && !expectedPetId.isEmpty()
                && expectedPetId.equals(currentPetId);
    }
}
