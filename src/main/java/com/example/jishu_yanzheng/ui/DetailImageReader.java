/*
 * Binds a CustomPetDetailActivity and a file so the activity's image-metadata routines can serve
 * two DetailRenderMetadata interfaces: a fresh read for the file, and a projection of a given
 * JSONObject.
 */
package com.example.jishu_yanzheng.ui;

import java.io.File;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public final class DetailImageReader
        implements DetailRenderMetadata.ImageProjection, DetailRenderMetadata.FreshImageRead {
    public final CustomPetDetailActivity activity;
    public final File file;

    @Override
    public final JSONObject read() {
        return CustomPetDetailActivity.readImageMetadata(activity, file);
    }

    @Override
    public final JSONObject read(JSONObject object) {
        return CustomPetDetailActivity.projectImageMetadata(activity, file, object);
    }

    public DetailImageReader(CustomPetDetailActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }
}
