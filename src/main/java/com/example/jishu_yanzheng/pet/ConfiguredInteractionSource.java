/*
 * Contract for a supplier of interaction actions: active, next, idle, completed, cancel.
 */
package com.example.jishu_yanzheng.pet;

public interface ConfiguredInteractionSource {
    boolean active();

    PetAction next();

    PetAction idle();

    void completed();

    void cancel();
}
