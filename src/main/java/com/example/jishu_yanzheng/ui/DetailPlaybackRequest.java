/*
 * Holds one playback request as a one-shot token. begin records an account generation object and a
 * pet id. consume reports whether the same generation object and a non-empty equal pet id are
 * given, then always clears both, so a second consume returns false.
 */
package com.example.jishu_yanzheng.ui;

final class DetailPlaybackRequest {
    private Object account;
    private String pet;

    public void begin(Object generation, String petId) {
        account = generation;
        pet = petId;
    }

    public boolean consume(Object generation, String petId) {
        // The generation is compared by reference, so an equal but different object does not
        // match.
        boolean current = account != null
                && account == generation
                && pet != null
                && !pet.isEmpty()
                && pet.equals(petId);
        invalidate();
        return current;
    }

    public void invalidate() {
        account = null;
        pet = null;
    }
}
