/*
 * Describes one frame animation: its frame paths and their source, a loop flag, and a default
 * interval with optional per-frame durations.
 */
package com.example.jishu_yanzheng.pet;

public class PetAction {
    public enum SourceType {
        ASSET,
        FILE
    }

    private final String[] imagePaths;
    private final int intervalMs;
    private final boolean isLoop;
    private final SourceType sourceType;
    private final int[] frameDurationsMs;

    public PetAction(String[] imagePaths, int intervalMs, boolean isLoop) {
        this(imagePaths, intervalMs, isLoop, SourceType.ASSET);
    }

    public PetAction(String[] imagePaths, int intervalMs, boolean isLoop, SourceType sourceType) {
        this(imagePaths, intervalMs, isLoop, sourceType, null);
    }

    /**
     * Null paths become an empty array and a null source becomes ASSET.
     */
    public PetAction(String[] imagePaths, int intervalMs, boolean isLoop, SourceType sourceType,
                     int[] frameDurationsMs) {
        this.imagePaths = imagePaths == null ? new String[0] : imagePaths;
        this.intervalMs = intervalMs;
        this.isLoop = isLoop;
        this.sourceType = sourceType != null ? sourceType : SourceType.ASSET;
        this.frameDurationsMs = normalizeDurations(this.imagePaths, intervalMs, frameDurationsMs);
    }

    /**
     * Per-frame durations are kept only if there is exactly one per path. Nonpositive entries fall
     * back to the interval and every value is floored at 16 ms, so {0, 10, 120} with interval 80
     * becomes {80, 16, 120}.
     */
    private static int[] normalizeDurations(String[] imagePaths, int intervalMs, int[] durations) {
        if (imagePaths.length == 0 || durations == null || durations.length != imagePaths.length) return null;
        int[] normalized = new int[durations.length];
        for (int i = 0; i < durations.length; i++) {
            int value = durations[i] > 0 ? durations[i] : intervalMs;
            normalized[i] = Math.max(16, value);
        }
        return normalized;
    }

    /**
     * Without per-frame durations, or for an index outside them, the plain interval is returned
     * without the 16 ms floor.
     */
    public int getFrameDurationMs(int index) {
        return frameDurationsMs == null || index < 0 || index >= frameDurationsMs.length ? intervalMs : frameDurationsMs[index];
    }

    public int[] getFrameDurationsMs() { return frameDurationsMs; }

    public String[] getImagePaths() { return imagePaths; }
    public int getIntervalMs() { return intervalMs; }
    public boolean isLoop() { return isLoop; }
    public SourceType getSourceType() { return sourceType; }
}
