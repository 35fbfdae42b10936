/*
 * Filename filter whose rule is picked by kind: 0 selects quick previews that CustomPetActivity
 * should prune, 1 selects detail cache files, and other values select detail temp files.
 */
package com.example.jishu_yanzheng.ui;

import java.io.File;
import java.io.FilenameFilter;

@SuppressWarnings("ALL")
public final class TypedFileFilter implements FilenameFilter {
    public final int kind;

    public TypedFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file, String name) {
        // FilenameFilter passes the directory being listed as file and the entry name as name.
        switch (kind) {
            case 0:
                return CustomPetActivity.shouldPruneQuickPreview(file, name);
            case 1:
                return CustomPetDetailActivity.isDetailCacheFile(file, name);
            default:
                return CustomPetDetailActivity.isDetailTempFile(file, name);
        }
    }
}
