/*
 * Carries a finished result for CustomPetDetailActivity$21 as a Runnable, so it can be posted and
 * delivered later.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;

// Delivers a result to the owning callback; kind selects which variant.
public final class CustomPetDetailDelayedTask implements Runnable {
    public final int kind;
    /**
     * Receives the pet, file, title and message when the task runs.
     */
    public final CustomPetDetailActivity$21 owner;
    public final PetRecord pet;
    /**
     * Taken as the caller supplies it; this class passes it on without reading it.
     */
    public final File file;
    public final String title;
    public final String message;

    public CustomPetDetailDelayedTask(CustomPetDetailActivity$21 owner, PetRecord pet, File file, String title, String message, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.pet = pet;
        this.file = file;
        this.title = title;
        this.message = message;
    }

    @Override
    public final void run() {
        // Both branches receive identical arguments; only kind 0 calls applyResult, and every
        // other kind calls applyFallbackResult.
        switch (kind) {
            case 0 -> { String title = this.title; String message = this.message; CustomPetDetailActivity$21.applyResult(owner, pet, file, title, message); }
            default -> { String title = this.title; String message = this.message; CustomPetDetailActivity$21.applyFallbackResult(owner, pet, file, title, message); }
        }
    }
}
