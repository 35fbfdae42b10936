/*
 * A raw Function whose mapping is fixed by kind, so one class can serve as several String-keyed
 * factories and as a File-to-name mapper. Kinds 0 to 6 treat the input as a String and pass it to
 * a factory or key method, and any other kind treats it as a File.
 */
package com.example.jishu_yanzheng.data;

import java.io.File;
import java.util.function.Function;

/**
 * A single-argument mapping; {@link #kind} selects which mapping
 * {@link #apply} performs.
 */
public final class ValueMapper implements Function {
    public final int kind;

    public ValueMapper(int kind) {
        this.kind = kind;
    }

    /**
     * The input is cast without checks, so an input of the wrong type for kind throws a
     * ClassCastException.
     */
    @Override public final Object apply(Object input) {
        switch (kind) {
            case 0: {
                return PetFeedbackClient.Reconciliation.createState((String) input);
            }
            case 1: {
                return com.example.jishu_yanzheng.data.AccountResourceClient.newUploadLock((String) input);
            }
            case 2: {
                return com.example.jishu_yanzheng.data.AccountResourceClient.Store.newLockToken((String) input);
            }
            case 3: {
                return com.example.jishu_yanzheng.data.AccountResourceCommitJournal.createLock((String) input);
            }
            case 4: {
                return com.example.jishu_yanzheng.data.AccountResourceOriginals.keyOf((String) input);
            }
            case 5: {
                return com.example.jishu_yanzheng.data.AccountResourceOriginals.pathOf((String) input);
            }
            case 6: {
                return BuiltInPetPackageStore.identity((String) input);
            }
            // Any kind other than 0 to 6 expects a File and returns its last path element; for
            // example, a File for covers/a.webp maps to a.webp.
            default: {
                File value = (File) input;
                return value.getName();
            }
        }
    }
}
