/*
 * Adapts GalleryPackageValidation.Check so that run(file) checks a package with the captured
 * decoder. Kind 0 checks an imported pet package and every other kind checks a legacy package.
 */
package com.example.jishu_yanzheng.ui;

import java.io.File;

public final class GalleryImportCheck implements GalleryPackageValidation.Check {
    public final int kind;

    public final GalleryImportHelper.ImageDecoder decoder;

    public GalleryImportCheck(GalleryImportHelper.ImageDecoder decoder, int kind) {
        this.kind = kind;

        this.decoder = decoder;
    }

    /**
     * Returns nothing. Any outcome of the check comes from the helper itself.
     */
    @Override
    public final void run(File file) {

        switch (kind) {
            case 0: {
                GalleryImportHelper.checkImportedPetPackage(decoder, file);
                break;
            }
            default: {
                GalleryImportHelper.checkLegacyPackage(decoder, file);
                break;
            }
        }
    }
}
