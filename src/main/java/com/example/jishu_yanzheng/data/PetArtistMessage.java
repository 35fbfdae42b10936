/*
 * Holds a Bmob-backed message record linking a pet id and an artist id to content, a timestamp and
 * a user key; it has plain getters and setters only.
 */
package com.example.jishu_yanzheng.data;

import cn.bmob.v3.BmobObject;

public class PetArtistMessage extends BmobObject {
    private String petId;
    private String artistId;
    private String content;
    /**
     * Boxed Long, so an unset timestamp reads back as null rather than 0.
     */
    private Long timestamp;
    private String userKey;

    public String getPetId() { return petId; }
    public void setPetId(String petId) { this.petId = petId; }
    
    public String getArtistId() { return artistId; }
    public void setArtistId(String artistId) { this.artistId = artistId; }
    
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    
    public Long getTimestamp() { return timestamp; }
    public void setTimestamp(Long timestamp) { this.timestamp = timestamp; }
    
    public String getUserKey() { return userKey; }
    public void setUserKey(String userKey) { this.userKey = userKey; }
}
