package com.velretix.contacts.base.bean;

/**
 * A pay method row: name, icon and whether it is the chosen one.
 */
public class PaymentBean {
    private final String name;
    private final int icon;
    private boolean check;

    public PaymentBean(String name, int icon, boolean check) {
        this.name = name;
        this.icon = icon;
        this.check = check;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
