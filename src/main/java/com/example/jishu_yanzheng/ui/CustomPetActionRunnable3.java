/*
 * Runnable that carries an activity, a label and a flag to one of two static staged-generation
 * handlers on CustomPetActivity, with kind choosing the handler.
 */
package com.example.jishu_yanzheng.ui;

@SuppressWarnings("ALL")
public final class CustomPetActionRunnable3
        implements Runnable {
    public final int kind;
    public final CustomPetActivity activity;
    public final boolean enabled;
    public final String label;

    @Override
    public final void run() {
        // kind 0 completes the staged generation. Every other value, including negatives,
        // dispatches it, so the constructor's last argument alone picks the path.
        switch (kind) {
            case 0:
                CustomPetActivity.completeStagedGeneration(activity, label, enabled);
                break;
            default:
                CustomPetActivity.dispatchStagedGeneration(activity, label, enabled);
        }
    }

    public CustomPetActionRunnable3(CustomPetActivity activity, boolean enabled, String label, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.enabled = enabled;
        this.label = label;
    }
}
