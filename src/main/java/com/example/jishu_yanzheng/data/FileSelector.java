/*
 * A FileFilter, usable for example with File.listFiles, that picks its test by kind. Kinds 0 to 3
 * map to the fixed tests below, and any other value, such as 4, uses the image-file test.
 */
package com.example.jishu_yanzheng.data;

import java.io.File;
import java.io.FileFilter;

/**
 * A file filter; {@link #kind} selects which predicate {@link #accept} applies.
 */
public final class FileSelector implements FileFilter {
    public final int kind;

    public FileSelector(int kind) {
        this.kind = kind;
    }

    @Override public final boolean accept(File pathname) {
        switch (kind) {
            case 0: {
                return com.example.jishu_yanzheng.data.AccountResourceCommitJournal.isRecordFile(pathname);
            }
            case 1: {
                return com.example.jishu_yanzheng.data.AccountResourceOriginals.isStageFile(pathname);
            }
            // Accepts directories only, so regular files are rejected.
            case 2: {
                return pathname.isDirectory();
            }
            case 3: {
                return BuiltInPetPackageStore.isWebpFile(pathname);
            }
            default: {
                return PetDataBridge.isImageFile(pathname);
            }
        }
    }
}
