/*
 * Maps a pet package id string to its BuiltInPetPackageStore sort rank, used as an int sort key.
 */
package com.example.jishu_yanzheng.data;

import java.util.function.ToIntFunction;

public final class PetPackageIdMapper implements ToIntFunction {
    @Override
    public final int applyAsInt(Object value) {
        return BuiltInPetPackageStore.sortRank((String) value);
    }
}
