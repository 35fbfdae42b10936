/*
 * Posts a gallery replay step for a given id: run calls the static GalleryPetDetailActivity method
 * chosen by kind, with the activity and the id.
 */
package com.example.jishu_yanzheng.ui;

// Runs one of the gallery replay steps, selected by kind.
public final class GalleryPetTask2 implements Runnable {
    public final int kind;
    public final GalleryPetDetailActivity activity;
    public final long id;

    public GalleryPetTask2(GalleryPetDetailActivity activity, long id, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final void run() {
        // Kinds 0 to 2 are explicit; every other value runs runLegacyPackageReplay.
        switch (kind) {
            case 0 -> GalleryPetDetailActivity.runLegacyReplay(activity, id);
            case 1 -> GalleryPetDetailActivity.onReplayPrepared(activity, id);
            case 2 -> GalleryPetDetailActivity.runPrepareLegacyReplay(activity, id);
            default -> GalleryPetDetailActivity.runLegacyPackageReplay(activity, id);
        }
    }
}
