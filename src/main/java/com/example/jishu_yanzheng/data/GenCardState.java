/*
 * Mutable generation snapshot: GenCardStore.load fills phase, step, stage start, attempt, job and
 * shape file, and known() is true only for a non-blank phase.
 */
package com.example.jishu_yanzheng.data;

import java.io.File;

/** Persisted generation UI state. */
public final class GenCardState {
    public String phase = "";
    public int step;
    public long stageStartedAtMs;
    public String attemptId = "";
    public String jobId = "";
    public File shapeFile;
    public boolean shapeFromMemory;

    public int chosenIndex = -1;
    public boolean running;
    public int candidateCount;
    public boolean quick;
    public boolean cardMode;

    public boolean known() {
        return phase != null && !phase.trim().isEmpty();
    }
}
