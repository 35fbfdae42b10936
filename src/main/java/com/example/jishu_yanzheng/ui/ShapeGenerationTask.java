/*
 * Defers one of two static calls, StickerAssetSheet.runStickerExport or
 * CustomPetActivity.dispatchShapePreviewStart. It keeps their differing arguments in shared Object
 * fields, which run() casts back according to the variant.
 */
package com.example.jishu_yanzheng.ui;

import android.app.Activity;
import android.net.Uri;

import com.example.jishu_yanzheng.utils.MediaExportTracker;

import java.io.File;
import java.lang.ref.WeakReference;

public final class ShapeGenerationTask implements Runnable {
    // Selects which handler run() forwards to.
    public final int variant;
    public final Object owner;
    public final boolean flag;
    public final Object target;
    public final Object helper;
    public final Object reference;
    public final boolean extraFlag;

    /**
     * Always sets variant 1. The activity goes in owner, the Uri in target, and the two strings in
     * helper and reference.
     */
    public ShapeGenerationTask(CustomPetActivity customPetActivity, boolean flag, Uri uri, String str, String str2, boolean extraFlag) {
        this.variant = 1;
        this.owner = customPetActivity;
        this.flag = flag;
        this.target = uri;
        this.helper = str;
        this.reference = str2;
        this.extraFlag = extraFlag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.variant) {
            case 0:
                // Expects the layout set by the second constructor: a File in owner, an Activity
                // in target, a MediaExportTracker in helper and a WeakReference in reference.
                // Objects stored any other way throw ClassCastException here.
                StickerAssetSheet.runStickerExport(this.flag, (File) this.owner, (Activity) this.target, (MediaExportTracker) this.helper, this.extraFlag, (WeakReference) this.reference);
                return;
            default:
                CustomPetActivity.dispatchShapePreviewStart((CustomPetActivity) this.owner, this.flag, (Uri) this.target, (String) this.helper, (String) this.reference, this.extraFlag);
                return;
        }
    }

    /**
     * Always sets variant 0. Here the Activity is kept in target while the File takes owner.
     */
    public ShapeGenerationTask(boolean flag, File file, Activity activity, MediaExportTracker mediaExportTracker, boolean extraFlag, WeakReference weakReference) {
        this.variant = 0;
        this.flag = flag;
        this.owner = file;
        this.target = activity;
        this.helper = mediaExportTracker;
        this.extraFlag = extraFlag;
        this.reference = weakReference;
    }
}
