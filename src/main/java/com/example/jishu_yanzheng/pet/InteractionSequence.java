/*
 * Chooses the next interaction ID. Ordinary IDs are handed out in passes, either in the given
 * order or reshuffled for each pass, and a special ID may replace one after enough ordinary
 * completions. Each choice is a two-step transaction: begin proposes one ID and blocks further
 * proposals until completed commits it or cancel discards it. Only completed work moves the
 * cursor, the counter and the cooldown, so a cancelled ordinary ID is offered again.
 */
package com.example.jishu_yanzheng.pet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public final class InteractionSequence {
    private final List<String> ordinary;
    private final List<String> cycle = new ArrayList<>();
    private final boolean ordered;
    private final String specialId;
    private final int threshold, probabilityPercent;
    private final long cooldownMs;
    private final Random random;
    private int cursor, completedOrdinary;
    private long lastSpecialCompletedAt;
    private boolean specialCompleted;
    private String pending;
    private boolean pendingSpecial;

    /**
     * Rejects null lists, thresholds below 1, probabilities outside 0 to 100, negative cooldowns,
     * and ordinary IDs that are blank, padded or duplicated. It also rejects a special ID that
     * repeats an ordinary one. A null or empty special ID disables the special.
     */
    public InteractionSequence(List<String> ordinaryIds,
                               boolean ordered, String specialId,
                               int threshold, int probabilityPercent,
                               long specialCooldownMs, Random random) {
        if (ordinaryIds == null || random == null || threshold < 1
                || probabilityPercent < 0 || probabilityPercent > 100
                || specialCooldownMs < 0) {
            throw new IllegalArgumentException("Invalid sequence parameters");
        }
        HashSet<String> seen = new HashSet<>();
        for (String id : ordinaryIds) {
            if (!validId(id) || !seen.add(id)) {
                throw new IllegalArgumentException("Ordinary IDs must be nonblank and unique");
            }
        }
        if (specialId != null && !specialId.isEmpty()
                && (!validId(specialId) || seen.contains(specialId))) {
            throw new IllegalArgumentException("Special ID must be distinct from ordinary IDs");
        }
        ordinary = new ArrayList<>(ordinaryIds);
        this.ordered = ordered;
        this.specialId = specialId == null ? "" : specialId;
        this.threshold = threshold;
        this.probabilityPercent = probabilityPercent;
        cooldownMs = specialCooldownMs;
        this.random = random;
    }

    /**
     * Open until the first special completes. After that it needs cooldownMs since that
     * completion, and a clock earlier than the recorded time keeps it closed.
     */
    private boolean cooldownReady(long now) {
        if (!specialCompleted) return true;
        if (now < lastSpecialCompletedAt) return false;
        long elapsed = now - lastSpecialCompletedAt;
        return elapsed < 0 || elapsed >= cooldownMs;
    }

    private static boolean validId(String id) {
        return id != null && !id.trim().isEmpty() && id.equals(id.trim());
    }

    public String begin(long now) {
        if (pending != null || ordinary.isEmpty()) return null;
        // Example with threshold 3 and 30 percent: after three ordinary completions, each begin
        // rolls nextInt(100) and offers the special below 30. At 100 percent the roll is skipped,
        // so no random value is consumed.
        if (!specialId.isEmpty() && completedOrdinary >= threshold && cooldownReady(now)
                && probabilityPercent > 0
                && (probabilityPercent == 100
                || random.nextInt(100) < probabilityPercent)) {
            pending = specialId;
            pendingSpecial = true;
            return pending;
        }
        // A finished pass, or the very first call when both values are zero, refills the cycle.
        if (cursor == cycle.size()) {
            cycle.clear();
            cycle.addAll(ordinary);
            if (!ordered) Collections.shuffle(cycle, random);
            cursor = 0;
        }
        pending = cycle.get(cursor);
        pendingSpecial = false;
        return pending;
    }

    public void cancel() {
        pending = null;
        pendingSpecial = false;
    }

    /**
     * An ordinary completion advances the cursor and counts toward the threshold, capped there; a
     * special completion resets the count and starts the cooldown. Without a pending ID it does
     * nothing.
     */
    public void completed(long completedAt) {
        if (pending == null) return;
        if (pendingSpecial) {
            completedOrdinary = 0;
            specialCompleted = true;
            lastSpecialCompletedAt = completedAt;
        } else {
            cursor += 1;
            if (completedOrdinary < threshold) completedOrdinary += 1;
        }
        pending = null;
        pendingSpecial = false;
    }

    public boolean isPending() { return pending != null; }
}
