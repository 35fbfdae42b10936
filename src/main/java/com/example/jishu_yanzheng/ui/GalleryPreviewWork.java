/*
 * Holds preview ids waiting for a single worker, plus a byte budget for what that worker writes.
 * take hands out one id at a time and hands out none while one is active, until finish clears it.
 * reset drops all work and bumps the epoch, so a worker holding an older epoch ticket can no
 * longer finish. Every queue method is synchronized on the instance.
 */
package com.example.jishu_yanzheng.ui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Bounded single-worker queue with an epoch, plus a byte budget. */
final class GalleryPreviewWork {
    static final int LIMIT = 4096;
    /**
     * Kept in insertion order; the value marks an id as prioritized.
     */
    private final LinkedHashMap<String, Boolean> waiting = new LinkedHashMap<>();
    private String active;
    private long epoch;

    public GalleryPreviewWork() {
    }

    /** Prioritized ids are taken before others; the waiting set is bounded. */
    public synchronized boolean offer(String id, boolean prioritized) {
        if (id.equals(active)) return true;
        if (!waiting.containsKey(id) && waiting.size() == LIMIT) return false;
        // Offering an id again keeps its place in line and never clears an earlier priority.
        waiting.put(id, prioritized || Boolean.TRUE.equals(waiting.get(id)));
        return true;
    }

    public synchronized String take() {
        if (active != null || waiting.isEmpty()) return null;
        // Falls back to the oldest waiting id when none is prioritized.
        String id = waiting.keySet().iterator().next();
        for (Map.Entry<String, Boolean> item : waiting.entrySet()) {
            if (item.getValue()) {
                id = item.getKey();
                break;
            }
        }
        waiting.remove(id);
        active = id;
        return id;
    }

    public synchronized boolean finish(long ticket, String id) {
        if (epoch != ticket || !id.equals(active)) return false;
        active = null;
        return true;
    }

    public synchronized void retainWaiting(Set<String> sources) {
        waiting.keySet().retainAll(sources);
    }

    public synchronized long epoch() {
        return epoch;
    }

    public synchronized boolean current(long ticket) {
        return epoch == ticket;
    }

    public synchronized long reset() {
        waiting.clear();
        active = null;
        return ++epoch;
    }

    public synchronized int pending() {
        return waiting.size();
    }

    public static final class Budget {
        final long limit;
        private long used;
        private long reserved;

        public Budget(long limit) {
            this.limit = limit;
        }

        public synchronized boolean reserve(long amount) {
            // Free space is limit minus used minus reserved; with limit 100, used 60 and reserved
            // 30, reserving 11 fails and reserving 10 succeeds.
            if (amount < 0 || amount > limit - used - reserved) return false;
            reserved += amount;
            return true;
        }

        public synchronized void settle(long reservedAmount, long actualAmount) {
            // Turns a reservation into actual usage and returns any unused part to free space;
            // actual may not exceed what was reserved.
            if (reservedAmount > reserved || actualAmount < 0 || actualAmount > reservedAmount) {
                throw new IllegalStateException("budget");
            }
            reserved -= reservedAmount;
            used += actualAmount;
        }

        public synchronized void release(long amount) {
            if (amount < 0 || amount > used) throw new IllegalStateException("budget");
            used -= amount;
        }

        public synchronized long used() {
            return used;
        }

        public synchronized long reserved() {
            return reserved;
        }
    }
}
