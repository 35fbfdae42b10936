/*
 * Exposes PetIdentity.isValid as a Predicate over strings, for code that expects a Predicate.
 */
package com.example.jishu_yanzheng.ui;

import com.example.jishu_yanzheng.data.PetIdentity;

import java.util.function.Predicate;

public final class PetIdValidator implements Predicate<String> {
    @Override
    public boolean test(String value) {
        return PetIdentity.isValid(value);
    }
}
