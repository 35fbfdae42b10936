/*
 * Holds at most one key in preparation plus its finished action, with every method synchronized on
 * the instance. begin starts a new key, issues a ticket and drops the old result. The preparing
 * side hands that ticket back to complete, and read returns the stored action only for the current
 * key.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.pet.PetAction;

import java.util.Objects;

/** One cancellable prepared Idle action per key; stale completions are ignored. */
final class PreparedIdleSlot {
    public static final class Ticket {
        final String key;

        public Ticket(String key) {
            this.key = key;
        }
    }

    private Ticket current;
    private PetAction ready;

    public PreparedIdleSlot() {
    }

    public synchronized Ticket begin(String key) {
        // Beginning the same key again returns null and keeps any result already stored. Null keys
        // compare equal through Objects.equals.
        if (current != null && Objects.equals(current.key, key)) return null;
        current = new Ticket(key);
        ready = null;
        return current;
    }

    public synchronized boolean complete(Ticket ticket, PetAction action) {
        // Tickets are compared by identity, so one issued before a clear or a newer begin is
        // rejected.
        if (ticket != current) return false;
        ready = action;
        return true;
    }

    public synchronized PetAction read(String key) {
        // Null is returned both while the key is still pending and for any other key.
        return current != null && Objects.equals(current.key, key) ? ready : null;
    }

    public synchronized boolean current(Ticket ticket) {
        return current == ticket;
    }

    public synchronized void clear() {
        current = null;
        ready = null;
    }
}
