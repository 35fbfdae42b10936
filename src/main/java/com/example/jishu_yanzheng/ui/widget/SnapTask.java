package com.example.jishu_yanzheng.ui.widget;

/**
 * The pager's snap runnables: kind 0 polls until the scroll settles, any other kind snaps at once.
 */
public final class SnapTask implements Runnable {
    public final GalleryScrollView view;
    public final int kind;

    public SnapTask(GalleryScrollView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            GalleryScrollView.dispatchScrollCheck(view);
        } else {
            GalleryScrollView.dispatchSnap(view);
        }
    }
}
