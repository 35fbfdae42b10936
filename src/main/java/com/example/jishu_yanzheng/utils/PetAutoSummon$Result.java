package com.example.jishu_yanzheng.utils;

/**
 * Possible outcomes of an automatic pet summon attempt.
 */
public enum PetAutoSummon$Result {
    STARTED,
    NO_PERMISSION,
    BACKGROUND_BLOCKED,
    FAILED
}
