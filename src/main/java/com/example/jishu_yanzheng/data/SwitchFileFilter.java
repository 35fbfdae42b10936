/*
 * Filename filter whose mode picks the test. Mode 0 delegates to
 * ExpressionAnimActions.acceptFrameName, mode 1 to acceptAnimName, and any other value to
 * GenCardStore.acceptQuickShapeName.
 */
package com.example.jishu_yanzheng.data;

import java.io.File;
import java.io.FilenameFilter;

public final class SwitchFileFilter implements FilenameFilter {
    public final int mode;

    public SwitchFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(File file, String name) {
        switch (this.mode) {
            case 0:
                return ExpressionAnimActions.acceptFrameName(file, name);
            case 1:
                return ExpressionAnimActions.acceptAnimName(file, name);
            default:
                return GenCardStore.acceptQuickShapeName(file, name);
        }
    }
}
