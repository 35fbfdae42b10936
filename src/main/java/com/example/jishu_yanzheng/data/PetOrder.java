/*
 * Bmob data object for an order. It carries an order number, a linked MyUser, a pet id, an amount
 * and an integer status. Every field is a reference or boxed type, so each stays null until its
 * setter is called. It has no logic beyond plain accessors, and no status values are defined here.
 */
package com.example.jishu_yanzheng.data;

import cn.bmob.v3.BmobObject;

public class PetOrder extends BmobObject {
    private String orderNo;
    private MyUser user;
    private String petId;
    private Double amount;
    private Integer status;

    public Double getAmount() {
        return amount;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getPetId() {
        return petId;
    }

    public Integer getStatus() {
        return status;
    }

    public MyUser getUser() {
        return user;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setPetId(String petId) {
        this.petId = petId;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setUser(MyUser user) {
        this.user = user;
    }
}
