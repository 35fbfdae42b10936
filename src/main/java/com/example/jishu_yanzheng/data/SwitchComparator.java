/*
 * Compares two objects in a way chosen by mode: mode 0 orders AiCoverStore pending covers with
 * comparePending, and any other mode compares strings in natural order.
 */
package com.example.jishu_yanzheng.data;

import java.util.Comparator;

public final class SwitchComparator implements Comparator {
    public final int mode;

    public SwitchComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                return AiCoverStore.comparePending((AiCoverStore.PendingCover) first, (AiCoverStore.PendingCover) second);
            default:
                // String.compareTo is case-sensitive and orders by UTF-16 code units, so "B" sorts
                // before "a".
                return ((String) first).compareTo((String) second);
        }
    }
}
