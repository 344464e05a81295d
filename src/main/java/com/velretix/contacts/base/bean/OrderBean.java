/*
 * Mutable bean for one order as the server returns it; OrderAdapter reads its title, price, id and
 * creation time.
 */
package com.velretix.contacts.base.bean;

import java.math.BigDecimal;

/**
 * An order as the server keeps it; status 0 unpaid, 1 paid.
 */
public class OrderBean {
    private String orderId;
    private String title;
    /**
     * BigDecimal keeps the paid amount exact, and OrderAdapter prints it with its stored scale.
     */
    private BigDecimal payPrice;
    private int days;
    private int status;
    /**
     * Kept as a string and shown without formatting.
     */
    private String createTime;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BigDecimal getPayPrice() {
        return payPrice;
    }

    public void setPayPrice(BigDecimal payPrice) {
        this.payPrice = payPrice;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
