/*
 * Forwards a delay and a follow-up action to runIfCurrentOnResourceReady (kind 0) or
 * runIfCurrentOnLoadFailed (any other kind), passing the same player, delay and action to either
 * one.
 */
package com.example.jishu_yanzheng.ui;

public final class PlayerTaskRunnable implements Runnable {
    public final int kind;
    public final GalleryPublicationPreview$Player$2 player;
    /**
     * Passed through unchanged; the handler decides its unit and use.
     */
    public final long delay;
    public final Runnable action;

    public PlayerTaskRunnable(GalleryPublicationPreview$Player$2 player, long delay, Runnable action, int kind) {
        this.kind = kind; this.player = player; this.delay = delay; this.action = action;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: GalleryPublicationPreview$Player$2.runIfCurrentOnResourceReady(player, delay, action); break;
            default: GalleryPublicationPreview$Player$2.runIfCurrentOnLoadFailed(player, delay, action);
        }
    }
}
