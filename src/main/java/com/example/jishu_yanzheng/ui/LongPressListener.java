/*
 * Routes a long press to MainActivity for a discovery item (kind 0) or to CustomPetDetailActivity
 * for a file (any other kind). It returns the handler's boolean, which tells the platform whether
 * the press was consumed.
 */
package com.example.jishu_yanzheng.ui;

import android.view.View;

import java.io.File;

public final class LongPressListener implements View.OnLongClickListener {
    public final int kind;
    public final host.BaseActivity activity;
    /**
     * A MainActivity.DiscoveryHolder for kind 0 and a File otherwise.
     */
    public final Object target;

    public LongPressListener(host.BaseActivity activity, Object target, int kind) {
        this.kind = kind; this.activity = activity; this.target = target;
    }

    @Override
    public boolean onLongClick(View view) {
        switch (kind) {
            case 0: return MainActivity.onDiscoveryLongClick((MainActivity) activity, (MainActivity.DiscoveryHolder) target, view);
            default: return CustomPetDetailActivity.onFileLongClick((CustomPetDetailActivity) activity, (File) target, view);
        }
    }
}
