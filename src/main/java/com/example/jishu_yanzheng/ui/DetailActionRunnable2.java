/*
 * Deferred action on a CustomPetDetailActivity$37 owner. When run, kind 0 marks it as publishing
 * and any other kind prompts a relogin.
 */
package com.example.jishu_yanzheng.ui;

@SuppressWarnings("ALL")
public final class DetailActionRunnable2
        implements Runnable {
    public final int kind;
    public final CustomPetDetailActivity$37 owner;

    public DetailActionRunnable2(CustomPetDetailActivity$37 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Any kind other than 0 falls through to the relogin prompt.
        switch (kind) {
            case 0:
                CustomPetDetailActivity$37.markPublishing(owner);
                break;
            default:
                CustomPetDetailActivity$37.promptRelogin(owner);
        }
    }
}
