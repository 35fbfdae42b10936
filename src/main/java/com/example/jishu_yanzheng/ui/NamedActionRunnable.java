/*
 * Runnable that applies a named outcome to a CustomPetDetailActivity$37$1 owner. Kind 0 applies a
 * failure, kind 1 the failure fallback and any other value a success.
 */
package com.example.jishu_yanzheng.ui;

@SuppressWarnings("ALL")
public final class NamedActionRunnable implements Runnable {
    public final int kind;
    public final CustomPetDetailActivity$37$1 owner;
    public final String name;

    @Override
    public final void run() {
        // Every branch receives the same name string, so only kind decides which outcome it is
        // used for.
        switch (kind) {
            case 0:
                CustomPetDetailActivity$37$1.applyFailure(owner, name);
                return;
            case 1:
                CustomPetDetailActivity$37$1.applyFailureFallback(owner, name);
                return;
            default:
                CustomPetDetailActivity$37$1.applySuccess(owner, name);
        }
    }

    public NamedActionRunnable(CustomPetDetailActivity$37$1 owner, String name, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.name = name;
    }
}
