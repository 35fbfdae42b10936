/*
 * A Runnable that defers one of four GalleryImportHelper import calls. Every call gets the same
 * seven captured values in the same order. Kind 0 imports a temporary copy for an account, 1
 * imports to the console with an account, 2 does the deferred console import and any other kind
 * imports a temporary copy immediately. The two constructors set the same fields and differ only
 * in where config appears.
 */
package com.example.jishu_yanzheng.ui;

import android.content.Context;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;

public final class GalleryImportTask implements Runnable {
    /**
     * Selects the import call. Only 0, 1 and 2 have their own cases.
     */
    public final int kind;

    public final Context context;
    public final File file;
    public final String name;
    public final String alias;
    public final String tag;
    public final PetRecord config;
    public final GalleryImportHelper.Listener listener;

    public GalleryImportTask(Context context, File file, String name, String alias, String tag,
            PetRecord config, GalleryImportHelper.Listener listener, int kind) {
        this.kind = kind;

        this.context = context;
        this.file = file;
        this.name = name;
        this.alias = alias;
        this.tag = tag;
        this.config = config;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // The local copies leave the values unchanged. All four branches pass context, file, name,
        // alias, tag, config and listener in that order.
        switch (kind) {
            case 0: {
                String tag = this.tag;
                GalleryImportHelper.Listener listener = this.listener;
                GalleryImportHelper.importTemporaryForAccount(context, file, name, alias, tag, config, listener);
                break;
            }
            case 1: {
                PetRecord config = this.config;
                GalleryImportHelper.Listener listener2 = this.listener;
                GalleryImportHelper.importToConsoleWithAccount(context, file, name, alias, tag, config, listener2);
                break;
            }
            case 2: {
                String tag = this.tag;
                GalleryImportHelper.Listener listener = this.listener;
                GalleryImportHelper.importToConsoleWithAccountDeferred(context, file, name, alias, tag, config, listener);
                break;
            }
            // Kind 3 ends up here, and so does any value other than 0 to 2.
            default: {
                PetRecord config = this.config;
                GalleryImportHelper.Listener listener2 = this.listener;
                GalleryImportHelper.importTemporaryNow(context, file, name, alias, tag, config, listener2);
                break;
            }
        }
    }

    /**
     * Config is taken first here, not after tag. Given equal arguments, both constructors produce
     * identical tasks.
     */
    public GalleryImportTask(PetRecord config, Context context, File file, String name, String alias, String tag,
            GalleryImportHelper.Listener listener, int kind) {
        this.kind = kind;

        this.config = config;
        this.context = context;
        this.file = file;
        this.name = name;
        this.alias = alias;
        this.tag = tag;
        this.listener = listener;
    }
}
