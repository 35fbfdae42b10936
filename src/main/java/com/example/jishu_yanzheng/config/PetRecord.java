package com.example.jishu_yanzheng.config;

/**
 * Immutable holder. The constructor takes accountGeneration first, unlike the field order.
 */
public final class PetRecord {

    public final String name;

    public final long accountGeneration;

    public final String appSessionToken;

    /** name (the user id) and appSessionToken under the names their readers use. */
    public final String userId, id, accountId, username, token;

    public PetRecord(long accountGeneration, String name, String appSessionToken) {
        this.name = userId = id = accountId = username = name;
        this.accountGeneration = accountGeneration;
        this.appSessionToken = token = appSessionToken;
    }
}
