/*
 * Pairs an int image with a text label and an int orientation, which defaults to 1.
 */
package com.velretix.contacts.base.bean;

/**
 * @description: 通用图片+文字结构
 */

public class ImgText {
    private int img;
    /**
     * 图片相对位置
     */
    private int orientation = 1;
    /**
     * 图标文字
     */
    private String text;

    /**
     * Leaves orientation at its default value of 1.
     */
    public ImgText(int img, String text) {
        this.img = img;
        this.text = text;
    }

    /**
     * The only constructor that sets orientation, and it takes it as the first argument.
     */
    public ImgText(int orientation, int img, String text) {
        this.orientation = orientation;
        this.img = img;
        this.text = text;
    }

    public int getImg() {
        return img;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getText() {
        return text;
    }

    public void setImg(int img) {
        this.img = img;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setText(String text) {
        this.text = text;
    }
}
