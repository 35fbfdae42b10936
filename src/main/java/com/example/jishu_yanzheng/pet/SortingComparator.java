/*
 * A raw Comparator whose id chooses what it orders. Id 0 orders Strings via
 * PetActionLoader.compareNameOrder, 1 orders Files by name ignoring case, and any other id orders
 * byte arrays. Elements of another type make the cast throw ClassCastException.
 */
package com.example.jishu_yanzheng.pet;

import java.io.File;
import java.util.Comparator;

public final class SortingComparator implements Comparator {
    public final int id;

    public SortingComparator(int i) {
        this.id = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.id) {
            case 0:
                return PetActionLoader.compareNameOrder((String) obj, (String) obj2);
            case 1:
                File firstFile = (File) obj;
                File secondFile = (File) obj2;
                return firstFile.getName().compareToIgnoreCase(secondFile.getName());
            default:
                byte[] first = (byte[]) obj;
                byte[] second = (byte[]) obj2;
                // Shorter arrays sort first, whatever they contain. Equal lengths compare at the
                // first differing byte as a signed value, so {1, 2} against {1, -1} gives 3, and
                // 0x80 (-128) sorts before 0x7F.
                if (first.length == second.length) {
                    for (int index = 0; index < first.length; index++) {
                        if (first[index] != second[index]) {
                            return first[index] - second[index];
                        }
                    }
                    return 0;
                }
                return first.length - second.length;
        }
    }
}
