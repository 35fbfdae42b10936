/*
 * Acts as five different file filters, chosen by the id given at construction. Ids 0 to 3 delegate
 * to checks in ActionRepository, PetActionLoader or PetDataBridge, and every other id, negatives
 * included, applies the numbered-frame rule in the default branch.
 */
package com.example.jishu_yanzheng.pet;

import com.example.jishu_yanzheng.data.PetDataBridge;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public final class PetFileFilter implements FileFilter {
    public final int id;

    public PetFileFilter(int i) {
        this.id = i;
    }

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        switch (this.id) {
            case 0:
                return ActionRepository.isUserCustomActionDirV2(file);
            case 1:
                return ActionRepository.isUserCustomActionDir(file);
            case 2:
                return PetActionLoader.acceptFrameImage(file);
            case 3:
                return PetDataBridge.isImageFile(file);
            default:
                File file2 = file;
                if (file2.isFile() && PetDataBridge.isImageFile(file2)) {
                    // Locale.US keeps the lowercasing independent of the device locale. matches
                    // needs the whole name to fit, so "12.PNG" becomes "12.png" and passes, while
                    // "12a.png" and "frame.webp" fail.
                    String lowerCase = file2.getName().toLowerCase(Locale.US);
                    if (!lowerCase.startsWith("preview") && lowerCase.matches("\\d+\\.(webp|png|jpg|jpeg)")) {
                        return true;
                    }
                }
                return false;
        }
    }
}
