/*
 * Answers by calling CustomPetDetailActivity.validatePetFile with the activity, pet, file, name
 * and container captured at construction.
 */
package com.example.jishu_yanzheng.ui;

import android.widget.LinearLayout;

import com.example.jishu_yanzheng.config.PetRecord;

import java.io.File;
import java.util.function.BooleanSupplier;

public final class ValidatingBooleanSupplier implements BooleanSupplier {
    public final CustomPetDetailActivity activity;
    public final PetRecord pet;
    public final File file;
    public final String name;
    public final LinearLayout container;

    public ValidatingBooleanSupplier(CustomPetDetailActivity activity, PetRecord pet, File file, String name, LinearLayout container) {
        this.activity = activity;
        this.pet = pet;
        this.file = file;
        this.name = name;
        this.container = container;
    }

    @Override
    public final boolean getAsBoolean() {
        String name = this.name;
        LinearLayout container = this.container;
        // Nothing is cached: each getAsBoolean call runs the validation again with the same
        // captured arguments, so answers differ between calls only if validatePetFile's outcome
        // does.
        return CustomPetDetailActivity.validatePetFile(activity, pet, file, name, container);
    }
}
