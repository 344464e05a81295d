/*
 * Plain holder for one payment option: int id, days, price and discounts, a title and content
 * text, a selection flag, and two BigDecimal prices for the original and the discounted amount.
 * None of these fields is derived from another. The int price and both BigDecimal prices are set
 * independently, so keeping them consistent is up to whoever fills the bean.
 */
package com.velretix.contacts.base.bean;

import java.math.BigDecimal;

/**
 * @description: 付款bean
 */

public class PayBean {
    private int discounts;
    private int id;
    private int days;
    private int price;
    private String content;
    /**
     * Read through isCheck() and written through setCheck(), so the property pair is named
     * "check".
     */
    private boolean isCheck;
    private String title;
    //原价
    private BigDecimal priceOriginal;
    //折扣后
    private BigDecimal priceDecimal;

    public String getContent() {
        return content;
    }

    public int getDays() {
        return days;
    }

    public int getDiscounts() {
        return discounts;
    }

    public int getId() {
        return id;
    }

    public int getPrice() {
        return price;
    }

    public BigDecimal getPriceDecimal() {
        return priceDecimal;
    }

    public BigDecimal getPriceOriginal() {
        return priceOriginal;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setDiscounts(int discounts) {
        this.discounts = discounts;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setPriceDecimal(BigDecimal priceDecimal) {
        this.priceDecimal = priceDecimal;
    }

    public void setPriceOriginal(BigDecimal priceOriginal) {
        this.priceOriginal = priceOriginal;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
