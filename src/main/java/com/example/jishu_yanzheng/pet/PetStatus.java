/*
 * Mutable pet counters held in public fields, shared process-wide through one instance that get()
 * creates on its first call.
 */
package com.example.jishu_yanzheng.pet;

/**
 * 宠物的内部状态
 * 体力、状态值、连续点击次数等
 */
public class PetStatus {
    private static PetStatus instance;

    // 体力
    public float stamina = 100f;

    // 状态值
    public float stateValue = 60f;

    // 连续点击次数
    public int clickCombo = 0;

    // 上一次点击时间戳
    public long lastClickTime = 0;

    public static PetStatus get() {
        if (instance == null) instance = new PetStatus();
        return instance;
    }
}
