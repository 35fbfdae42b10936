package com.example.jishu_yanzheng.config;

/**
 * Immutable holder. The constructor takes updatedAt first, unlike the field order.
 */
public final class PetRecord {

    public final String name;

    public final long updatedAt;

    public final String imagePath;

    /** name (the user id) and imagePath (the app-session token) under the names their readers use. */
    public final String userId, id, accountId, username, token, appSessionToken;

    public PetRecord(long updatedAt, String name, String imagePath) {
        this.name = userId = id = accountId = username = name;
        this.updatedAt = updatedAt;
        this.imagePath = token = appSessionToken = imagePath;
    }
}
