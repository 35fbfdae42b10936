/*
 * Extends the Bmob user record with profile text, a coin balance, owned pet ids and a map of
 * adoption times. The getters return the stored list and map themselves, so changes to what they
 * return change this object.
 */
package com.example.jishu_yanzheng.data;

import cn.bmob.v3.BmobUser;

import java.util.List;
import java.util.Map;

public class MyUser extends BmobUser {
    private String nickname;
    private String avatarUrl;
    private String signature;
    private Integer coins;
    private List<String> ownedPets;
    private Map<String, Long> petAdoptionDates;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Integer getCoins() {
        // A null balance reads as 0, but the field stays null until setCoins stores a value.
        return coins != null ? coins : 0;
    }

    public void setCoins(Integer coins) {
        this.coins = coins;
    }

    public List<String> getOwnedPets() {
        return ownedPets;
    }

    public void setOwnedPets(List<String> ownedPets) {
        this.ownedPets = ownedPets;
    }

    public Map<String, Long> getPetAdoptionDates() {
        return petAdoptionDates;
    }

    public void setPetAdoptionDates(Map<String, Long> petAdoptionDates) {
        this.petAdoptionDates = petAdoptionDates;
    }
}
