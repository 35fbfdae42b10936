/*
 * Turns a CoverGenerationClient.Checked callback into a call to one of two static handlers on
 * CustomPetDetailActivity. Kind picks the handler, and the activity, file, name and JSON captured
 * at construction are passed on unchanged.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.CoverGenerationClient;

import java.io.File;

import org.json.JSONObject;

public final class CustomPetCheckedCallback implements CoverGenerationClient.Checked {
    /**
     * 0 applies the checked result. Any other value stores it instead.
     */
    public final int kind;

    public final CustomPetDetailActivity activity;
    public final File file;
    public final String name;
    public final JSONObject json;

    public CustomPetCheckedCallback(CustomPetDetailActivity activity, File file, String name, JSONObject json, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.file = file;
        this.name = name;
        this.json = json;
    }

    /**
     * Any exception thrown by either handler goes up to the code that invokes the Checked
     * callback.
     */
    @Override
    public final void run() throws Exception {

        switch (kind) {
            case 0: {
                String name = this.name;
                JSONObject json = this.json;
                CustomPetDetailActivity.applyCheckedResult(activity, file, name, json);
                break;
            }
            // Every kind except 0, such as 1 or -1, ends up here, so storing is the fallback.
            default: {
                String name2 = this.name;
                JSONObject json2 = this.json;
                CustomPetDetailActivity.storeCheckedResult(activity, file, name2, json2);
                break;
            }
        }
    }
}
