/*
 * Holds only the nested Result enum of four outcome constants, with no fields or methods.
 */
package com.example.jishu_yanzheng.utils;

/**
 * Automatic pet summon.
 */
public final class PetAutoSummon {
    public enum Result {
        STARTED,
        NO_PERMISSION,
        BACKGROUND_BLOCKED,
        FAILED
    }
}
