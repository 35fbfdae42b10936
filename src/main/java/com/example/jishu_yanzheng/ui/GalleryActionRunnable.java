/*
 * Calls one of two static GalleryPetDetailActivity methods with a start time, an end time and a
 * label. Mode 0 runs runLegacyIdleFrameAt and any other value runs runLegacyIdleFrameWith, each
 * with identical arguments.
 */
package com.example.jishu_yanzheng.ui;

public final class GalleryActionRunnable implements Runnable {
    public final int mode;
    public final GalleryPetDetailActivity activity;
    /**
     * Both times are passed through as given; this class neither checks their order nor converts
     * units.
     */
    public final long startTime;
    public final long endTime;
    public final String label;

    public GalleryActionRunnable(GalleryPetDetailActivity activity, long startTime, long endTime, String label, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.startTime = startTime;
        this.endTime = endTime;
        this.label = label;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    long endTime = this.endTime;
                    String label = this.label;
                    GalleryPetDetailActivity.runLegacyIdleFrameAt(activity, startTime, endTime, label);
                    return;
                }
            default:
                {
                    long endTime = this.endTime;
                    String label = this.label;
                    GalleryPetDetailActivity.runLegacyIdleFrameWith(activity, startTime, endTime, label);
                    return;
                }
        }
    }
}
