/*
 * Routes clicks on MainActivity controls to fourteen static handlers, with one listener built per
 * control and kind fixed at construction. Each handler receives the activity and the clicked view.
 * No state is kept beyond the activity reference, so reusing an instance across views still runs
 * the same handler.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    /**
     * Kind is taken last, after the activity; it is the only thing that tells listeners on
     * different controls apart.
     */
    public MainActivityClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 through 12 each map to one handler. Kind 13 and any value outside 0 to 13 reach
        // onCloseClick. For example, kind 7 calls onStickerClick(activity, view).
        switch (kind) {
            case 0:
                MainActivity.onMenuClick(activity, view);
                break;
            case 1:
                MainActivity.onGalleryClick(activity, view);
                break;
            case 2:
                MainActivity.onProfileClick(activity, view);
                break;
            case 3:
                MainActivity.onSettingsClick(activity, view);
                break;
            case 4:
                MainActivity.onCustomPetClick(activity, view);
                break;
            case 5:
                MainActivity.onShareClick(activity, view);
                break;
            case 6:
                MainActivity.onImportClick(activity, view);
                break;
            case 7:
                MainActivity.onStickerClick(activity, view);
                break;
            case 8:
                MainActivity.onRefreshClick(activity, view);
                break;
            case 9:
                MainActivity.onHelpClick(activity, view);
                break;
            case 10:
                MainActivity.onStartPetClick(activity, view);
                break;
            case 11:
                MainActivity.onStopPetClick(activity, view);
                break;
            case 12:
                MainActivity.onLoginClick(activity, view);
                break;
            default:
                MainActivity.onCloseClick(activity, view);
                break;
        }
    }
}
