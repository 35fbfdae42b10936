/*
 * Holds a Bmob-backed record that pairs two device strings under a room code, with a status; it
 * has no logic beyond getters and setters.
 */
package com.example.jishu_yanzheng.data;

import cn.bmob.v3.BmobObject;

public class MatchRoom extends BmobObject {
    private String roomCode;
    private String userA_Device;
    private String userB_Device;
    /**
     * Boxed Integer, so an unset status reads back as null rather than 0.
     */
    private Integer status;

    public String getRoomCode() {
        return roomCode;
    }

    public void setRoomCode(String roomCode) {
        this.roomCode = roomCode;
    }

    public String getUserA_Device() {
        return userA_Device;
    }

    public void setUserA_Device(String userA_Device) {
        this.userA_Device = userA_Device;
    }

    public String getUserB_Device() {
        return userB_Device;
    }

    public void setUserB_Device(String userB_Device) {
        this.userB_Device = userB_Device;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
