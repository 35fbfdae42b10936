package com.example.jishu_yanzheng.config;

/**
 * Immutable holder. The constructor takes updatedAt first, unlike the field order.
 */
public final class PetRecord {

    public final String name;

    public final long updatedAt;

    public final String imagePath;

    public PetRecord(long updatedAt, String name, String imagePath) {
        this.name = name;
        this.updatedAt = updatedAt;
        this.imagePath = imagePath;
    }
}
