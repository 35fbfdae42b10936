/*
 * Controls account-refresh retries for one (user, generation, token) key: begin hands out at most
 * one outstanding Ticket, up to MAX_ATTEMPTS per key, and none after a success or close, while
 * finish releases the ticket and reports whether another try is allowed.
 */
package com.example.jishu_yanzheng.ui;

import java.util.Objects;

/** Retry owner for account refreshes: one active ticket per user, generation and token. */
final class MainAccountRefreshScope {
    static final int MAX_ATTEMPTS = 3;
    public static final class Ticket { final long sequence; public Ticket(long sequence) { this.sequence = sequence; } }

    private String user, token;
    private long generation, sequence;
    private int attempts;
    private boolean closed, completed;
    private Ticket active;

    public MainAccountRefreshScope() {}

    /**
     * Any key change clears the active ticket, attempts and success; after three failed tries with
     * one key, begin returns null until the key changes.
     */
    public synchronized Ticket begin(String user, long generation, String token) {
        if (closed) return null;
        if (!Objects.equals(this.user, user) || this.generation != generation || !Objects.equals(this.token, token)) {
            active = null;
            attempts = 0;
            completed = false;
        }
        this.user = user;
        this.generation = generation;
        this.token = token;
        if (active != null || completed || attempts >= MAX_ATTEMPTS) return null;
        attempts++;
        active = new Ticket(++sequence);
        return active;
    }

    public synchronized boolean finish(Ticket ticket, boolean successful) {
        // Reference comparison rejects stale tickets, including one issued before a key change
        // reset active.
        if (closed || active != ticket) return false;
        active = null;
        if (successful) completed = true;
        return !successful && attempts < MAX_ATTEMPTS;
    }

    public synchronized void close() {
        closed = true;
        active = null;
    }
}
