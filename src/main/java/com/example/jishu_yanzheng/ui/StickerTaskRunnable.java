/*
 * Defers one of two long-running follow-ups, each carrying three object arguments and two long
 * values captured when the task is built. Kind 0 inspects a sticker asset and updates a label.
 * Kind 1 opens package detail on MainActivity. The two constructors fix kind and map their
 * parameters into the shared fields in different ways, and run reverses that mapping.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;
import java.util.ArrayList;

public final class StickerTaskRunnable implements Runnable {
    /**
     * Declared as KeyEvent.Callback because both a TextView and an Activity implement that
     * interface, so the one field can hold the target for either kind.
     */
    public final KeyEvent.Callback target;
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * Holds generation for kind 0 and generation for kind 1; the handlers can compare these
     * against current values.
     */
    public final long startOffset;
    public final long endOffset;
    public final int kind;

    /**
     * Kind-0 form: asset, file and activity fill first, second and third. The two generation
     * numbers fill startOffset and endOffset.
     */
    public StickerTaskRunnable(TextView target, Object asset, File file, Activity activity, long generation, long documentGeneration) {
        kind = 0;
        this.target = target;
        this.first = asset;
        this.second = file;
        this.third = activity;
        startOffset = generation;
        endOffset = documentGeneration;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                StickerAssetSheet.inspectAndUpdateLabel((TextView) target, first, (File) second, (Activity) third, startOffset, endOffset);
                break;
            default:
                // The longs are interleaved with the objects here: startOffset follows the record,
                // and endOffset comes last.
                MainActivity.onPackageDetailOpened((MainActivity) target, (PetRecord) first, startOffset, (String) second, (ArrayList) third, endOffset);
                break;
        }
    }

    /**
     * Kind-1 form: the record goes to first, sourceName to second and prepareWork to third,
     * matching the casts in the default branch of run.
     */
    public StickerTaskRunnable(MainActivity target, PetRecord record, long generation, String sourceName, ArrayList prepareWork, long workGeneration) {
        kind = 1;
        this.target = target;
        first = record;
        startOffset = generation;
        second = sourceName;
        third = prepareWork;
        endOffset = workGeneration;
    }
}
