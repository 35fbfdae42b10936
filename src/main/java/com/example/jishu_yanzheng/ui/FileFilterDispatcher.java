/*
 * A FileFilter with no captured state that applies one of six tests chosen by kind. 0 keeps
 * directories, 1 resource files, 2 regular files, 3 legacy images and 4 imported pet packages. Any
 * other kind keeps account resource files.
 */
package com.example.jishu_yanzheng.ui;

import java.io.File;
import java.io.FileFilter;

public final class FileFilterDispatcher implements FileFilter {
    public final int kind;

    public FileFilterDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File file) {

        switch (kind) {
            case 0: {
                // Both isDirectory and isFile return false for a path that does not exist, so
                // kinds 0 and 2 reject such paths.
                return file.isDirectory();
            }
            case 1:
                return CustomPetDetailActivity.acceptsResourceFile(file);
            case 2: {
                return file.isFile();
            }
            case 3: {
                return GalleryImportHelper.isLegacyImageFile(file);
            }
            case 4:
                return MainActivity.isValidImportedPetPackage(file);
            // Kind 5 and any unlisted value, such as -1 or 9, use this check.
            default: {
                return MainActivity.isValidAccountResourceFile(file);
            }
        }
    }
}
