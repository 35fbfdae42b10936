/*
 * Steps through a looping list of preview frames, each shown for its own duration in the caller's
 * clock units. Callers poll advance with the current time and whether the next frame is decoded.
 * window and nextIndex tell them which frames to prepare.
 */
package com.example.jishu_yanzheng.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Deterministic frame timing driven by a caller-supplied clock. */
final class GalleryPreviewSequence {
    final List<String> urls;
    private final List<Integer> durations;
    /**
     * -1 means no frame has started yet; nextIndex and window then begin at frame 0.
     */
    private int index = -1;
    private long deadline;
    private long lastNow = -1;
    private boolean buffering;
    private boolean cancelled;

    public GalleryPreviewSequence(List<String> urls, List<Integer> durations) {
        if (urls.isEmpty() || urls.size() > 2000 || urls.size() != durations.size()) {
            throw new IllegalArgumentException("sequence");
        }
        for (int duration : durations) {
            if (duration < 1 || duration > 60000) throw new IllegalArgumentException("timing");
        }
        this.urls = Collections.unmodifiableList(new ArrayList<>(urls));
        this.durations = Collections.unmodifiableList(new ArrayList<>(durations));
    }

    public int index() {
        return index;
    }

    public boolean buffering() {
        return buffering;
    }

    public long deadline() {
        return deadline;
    }

    public void cancel() {
        cancelled = true;
    }

    /** Current frame plus up to three following frames. */
    public List<Integer> window() {
        ArrayList<Integer> value = new ArrayList<>();
        int base = index < 0 ? 0 : index;
        for (int offset = 0; offset < Math.min(4, urls.size()); offset++) {
            // With six frames and index 4 the window is 4, 5, 0, 1; with two frames it holds only
            // two entries.
            value.add((base + offset) % urls.size());
        }
        return value;
    }

    /** Index of the frame after the current one, wrapping to the start. */
    public int nextIndex() {
        return index < 0 ? 0 : (index + 1) % urls.size();
    }

    /** @return true only when a newly started frame requires rendering. */
    public boolean advance(long now, boolean decoded) {
        if (now < lastNow) throw new IllegalArgumentException("non_monotonic_clock");
        lastNow = now;
        // A running frame holds until its deadline, and a cancelled sequence never advances again.
        if (cancelled || (index >= 0 && now < deadline)) {
            return false;
        }
        // An undecoded next frame keeps the current one showing and only sets buffering. The
        // deadline stays passed, so the next poll tries again.
        if (!decoded) {
            buffering = true;
            return false;
        }
        index = nextIndex();
        buffering = false;
        // A frame starting at now 1000 with duration 250 ends at 1250; addExact throws instead of
        // wrapping on overflow.
        deadline = Math.addExact(now, durations.get(index));
        return true;
    }
}
