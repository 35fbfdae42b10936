/*
 * Hands a captured path to one of five CustomPetDetailActivity handlers when run. Kinds 0 to 3
 * select the export, import, save and share completions. Every other value passes the path to
 * showFailureMessage.
 */
package com.example.jishu_yanzheng.ui;

public final class CustomPetDetailRunnable3 implements Runnable {
    public final int kind;
    public final CustomPetDetailActivity activity;
    public final String path;

    public CustomPetDetailRunnable3(CustomPetDetailActivity activity, String path, int kind) {
        this.kind = kind; this.activity = activity; this.path = path;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: CustomPetDetailActivity.onExportFinished(activity, path); break;
            case 1: CustomPetDetailActivity.onImportFinished(activity, path); break;
            case 2: CustomPetDetailActivity.onSaveFinished(activity, path); break;
            case 3: CustomPetDetailActivity.onShareFinished(activity, path); break;
            default: CustomPetDetailActivity.showFailureMessage(activity, path);
        }
    }
}
