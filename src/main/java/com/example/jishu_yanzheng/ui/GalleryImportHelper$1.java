package com.example.jishu_yanzheng.ui;

import java.io.File;

/** The path test GalleryImportHelper removes an imported copy's entries with. */
final class GalleryImportHelper$1 {
    private GalleryImportHelper$1() {}

    /** Whether the path value is the folder dir or lies inside it. */
    static boolean valueContains(Object value, String dir) {
        String path = value == null ? "" : value.toString();
        return !dir.isEmpty() && (path.equals(dir) || path.startsWith(dir + File.separator));
    }
}
