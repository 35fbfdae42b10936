/*
 * A FileFilter that hands each file to one of nine CustomPetDetailActivity predicates, chosen by
 * kind. The file is accepted exactly when that predicate returns true. Kinds 0 to 7 map to cover,
 * frame, sticker, draft, preview, export, cache and temp checks, and every other kind to the media
 * check.
 */
package com.example.jishu_yanzheng.ui;

import java.io.File;
import java.io.FileFilter;

public final class CustomPetFileFilter implements FileFilter {
    public final int kind;

    /**
     * Every predicate gets this activity as its first argument, so the result can depend on that
     * activity's state as well as on the file.
     */
    public final CustomPetDetailActivity activity;

    public CustomPetFileFilter(CustomPetDetailActivity activity, int kind) {
        this.kind = kind;

        this.activity = activity;
    }

    @Override
    public final boolean accept(File file) {

        // No case falls through. Each case returns its predicate's result directly, so exactly one
        // check runs per file.
        switch (kind) {
            case 0: {
                return CustomPetDetailActivity.acceptsCoverFile(activity, file);
            }
            case 1:
                return CustomPetDetailActivity.acceptsFrameFile(activity, file);
            case 2:
                return CustomPetDetailActivity.acceptsStickerFile(activity, file);
            case 3:
                return CustomPetDetailActivity.acceptsDraftFile(activity, file);
            case 4: {
                return CustomPetDetailActivity.acceptsPreviewFile(activity, file);
            }
            case 5: {
                return CustomPetDetailActivity.acceptsExportFile(activity, file);
            }
            case 6: {
                return CustomPetDetailActivity.acceptsCacheFile(activity, file);
            }
            case 7: {
                return CustomPetDetailActivity.acceptsTempFile(activity, file);
            }
            // Kind 8 ends up here, and so does any value outside 0 to 7, including negatives.
            // Media is therefore the fallback test.
            default: {
                return CustomPetDetailActivity.acceptsMediaFile(activity, file);
            }
        }
    }
}
