/*
 * Bmob data object holding a pet id and a user key string, exposed through plain getters and
 * setters.
 */
package com.example.jishu_yanzheng.data;

import cn.bmob.v3.BmobObject;

public class PetLike extends BmobObject {
    private String petId;
    private String userKey;

    public String getPetId() {
        return petId;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setPetId(String petId) {
        this.petId = petId;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
}
