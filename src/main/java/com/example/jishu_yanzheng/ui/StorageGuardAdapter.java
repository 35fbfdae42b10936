/*
 * Implements three small interfaces from different features, each delegating to a static helper.
 * check runs the private-share restore hook, validate requires a decodable image, and write
 * performs an atomic write through AiCoverStore.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.AccountResourceCommitJournal;
import com.example.jishu_yanzheng.data.AiCoverStore;

import java.io.File;

@SuppressWarnings("ALL")
public final class StorageGuardAdapter
        implements InteractionPublicationPackage.Pending.RecordWriter,
        PrivateShareRestoreSafety.Guard,
        GalleryImportHelper.ImageDecoder {

    @Override
    public final void check() {
        PrivateShareRestoreSafety.runReadObjectHook();
    }

    @Override
    public final void validate(File file) {
        GalleryImportHelper.requireDecodableImage(file);
    }

    @Override
    public final void write(File file, byte[] bytes)
            throws Exception {
        AiCoverStore.atomicWrite(file, bytes);
    }

    /** Syncs a directory after a rename or creation inside it; the journal holds the logic. */
    public static void fsyncDirectory(File directory) {
        AccountResourceCommitJournal.fsyncDirectory(directory);
    }
}
