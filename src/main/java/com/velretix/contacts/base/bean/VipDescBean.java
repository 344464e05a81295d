package com.velretix.contacts.base.bean;

/**
 * A VIP perk: text and icon.
 */
public class VipDescBean extends ImgText {

    public VipDescBean(String text, int img) {
        super(img, text);
    }
}
